package android.os;

import android.util.Log;

/**
 * Client-side wrapper around the GPIO system service.
 *
 * <p>
 * GPIO Service provides the ability to control the GPIO feature.
 */

public class GpioManager {

    /** For Debugging */
    private static final String TAG = "GpioManager";

    /** Service Manager */
    private IGpioService mGpioService;

    public GpioManager(IGpioService service)
    {
        mGpioService = service;

        if(mGpioService != null)
        {
            Log.i(TAG, "The GpioManager object is ready.");
        }
    }

    /**
     * Set GPIO pin mode<p>
     *
     * @param gpio - the selected pin
     * @param mode - the selected mode
     *               0 : output mode
     *               1 : input mode
     * @return  True: If successful
     *          False: If the query call fails
     */
    public boolean GpioSetMode(int gpio, int mode)
    {
        boolean ret = false;

        try {
            ret = mGpioService.Gpio_set_mode(gpio, mode);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in GpioManager.Gpio_set_mode:", e);
        }

        return ret;
    }


    /**
     * Get GPIO pin mode<p>
     * @param gpio - the selected pin
     *
     * @return  0: output mode (also if the query call fails)
     *          1: input mode
     */
    public int GpioGetMode(int gpio)
    {
        int ret = 0;

        try {
            ret = mGpioService.Gpio_get_mode(gpio);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in GpioManager.Gpio_get_mode:", e);
        }

        return ret;
    }

    /**
     * Set GPIO pin value<p>
     *
     * @param gpio - the selected pin
     * @param val - output value
     *               0 : Logic 0
     *               1 : Logic 1
     * @return  True: If successful
     *          False: If the query call fails
     */
    public boolean GpioSetValue(int gpio, int val)
    {
        boolean ret = false;

        try {
            ret = mGpioService.Gpio_set_value(gpio, val);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in GpioManager.Gpio_set_value:", e);
        }

        return ret;
    }

    /**
     * Get GPIO pin value<p>
     *
     * @param gpio - the selected pin
     *
     * @return  0/1: Logical value
     *          0: If the query call fails
     */
    public int GpioGetValue(int gpio)
    {
        int ret = 0;

        try {
            ret = mGpioService.Gpio_get_value(gpio);
        } catch (RemoteException e) {
            Log.e(TAG, "RemoteException in GpioManager.Gpio_get_value:", e);
        }

        return ret;
    }

}
