/*
 * Chooses a GPIO backend at construction and routes each mode or value call to it: the system
 * "gpio" service when the SDK is 21 or higher and the lookup returns a manager, otherwise static
 * native methods from the "gpio" library. The choice is not cached as a flag; each accessor
 * re-checks the SDK level and whether mGpioManager is null.
 */
package com.renrotix.lib;

import android.content.Context;
import android.os.Build;
import android.os.GpioManager;
import android.util.Log;

public class GpioController {


    private static final String TAG = "GpioController";

    private static final String GPIO_SERVICE = "gpio";

    public static final int LOLLIPOP_SDK_VERSION = 21;

    private GpioManager mGpioManager;

    static {
        // Runs once, when the class is first initialised, so the native library is loaded even on
        // devices that end up using the service.
        System.loadLibrary("gpio");
    }

    /**
     * These values match the modes GpioManager documents: 0 is output, 1 is input.
     */
    public static final int GPIO_OUTPUT = 0;
    public static final int GPIO_INPUT = 1;

    public GpioController(Context context) {

        if (Build.VERSION.SDK_INT >= LOLLIPOP_SDK_VERSION) {
            try {
                /* If lollipop, find service*/
                Log.d(TAG,"Find GpioService");
                // If the "gpio" service is not registered, getSystemService returns null and the
                // native fallback is used.
                mGpioManager = (GpioManager) context.getSystemService(GPIO_SERVICE);
            } catch (NoClassDefFoundError e) {
                // The error is caught here so that a missing GpioManager class on the device falls
                // back to the native code instead of failing construction.
                Log.e(TAG, "NoClassDefFoundError : " + e.toString());
                mGpioManager = null;
            }
        }
        if (mGpioManager == null) {
            Log.d(TAG, "GPIO Service not found.");
            Log.d(TAG, "Load Gpio jni");
        }
    }

    /* Each accessor uses the GPIO service when available, otherwise the native library.
       mode: GPIO_OUTPUT or GPIO_INPUT */
    public boolean setGpioMode(int gpio, int mode) {
        // Native path is taken below API 21 or when no manager was found, so both paths must
        // accept the same mode values.
        if (Build.VERSION.SDK_INT >= LOLLIPOP_SDK_VERSION && mGpioManager != null)
            return	mGpioManager.GpioSetMode(gpio, mode);
        else
            return Gpio_Set_Mode(gpio,mode);

    }
    private static native boolean Gpio_Set_Mode(int gpio,int mode);

    public int getGpioValue(int gpio) {
        if (Build.VERSION.SDK_INT >= LOLLIPOP_SDK_VERSION && mGpioManager != null)
            return mGpioManager.GpioGetValue(gpio);
        else
            return Gpio_Get_Value(gpio);
    }
    private static native int Gpio_Get_Value(int gpio);

    public boolean setGpioValue(int gpio, int val) {
        if (Build.VERSION.SDK_INT >= LOLLIPOP_SDK_VERSION && mGpioManager != null)
            return mGpioManager.GpioSetValue(gpio, val);
        else
            return Gpio_Set_Value(gpio, val);
    }
    private static native boolean Gpio_Set_Value(int gpio, int val);

    public int getGpioMode(int gpio) {
        if (Build.VERSION.SDK_INT >= LOLLIPOP_SDK_VERSION && mGpioManager != null)
            return mGpioManager.GpioGetMode(gpio);
        else
            return Gpio_Get_Mode(gpio);
    }
    private static native int Gpio_Get_Mode(int gpio);
}
