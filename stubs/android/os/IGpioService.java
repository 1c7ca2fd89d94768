// Stand-in for the wall panel's GPIO system service interface (the "gpio" service; not on this machine).
package android.os;

public interface IGpioService {
    boolean Gpio_set_mode(int gpio, int mode) throws RemoteException;
    int Gpio_get_mode(int gpio) throws RemoteException;
    boolean Gpio_set_value(int gpio, int val) throws RemoteException;
    int Gpio_get_value(int gpio) throws RemoteException;
}
