/*
 * Static access layer for the touchpanel's digital inputs and outputs. init detects the panel
 * hardware from LicenseChecker and the Android API level, keeps exactly one of two vendor GPIO
 * services, sets the pin modes, and records the result in gpioType. The read and set methods take
 * a logical index from 0 to 3, map it to a physical pin for the detected type, and convert between
 * raw pin values and on/off. All state is static and starts as NO_GPIO, so until init detects
 * hardware, reads return false and sets do nothing.
 */
package eu.evmenia.videophoneV4;

import android.content.Context;
import android.os.Build;
import android.os.GpioManager;

import com.renrotix.lib.GpioController;

public class GPIO {

	/**
	 * These are the possible values of gpioType. Each read and set method branches on them.
	 */
	public final static int NO_GPIO = -1;
	public final static int GPIO_A9 = 1; 
	public final static int GPIO_TZA53 = 2; 
	public final static int GPIO_CTP08A53 = 3; 
	public final static int GPIO_KIQ08A53 = 4; 
	public final static int GPIO_TZA72 = 5;

	
	/**
	 * The A9 inputs are inverted: a raw 0 reads as ON and a raw 1 as OFF. The A9 outputs and all
	 * other types treat 1 as ON.
	 */
	public final static int GPIO_VALUE_INPUT_ON_A9 = 0; 
	public final static int GPIO_VALUE_INPUT_OFF_A9 = 1; 
	public final static int GPIO_VALUE_OUTPUT_ON_A9 = 1; 
	public final static int GPIO_VALUE_OUTPUT_OFF_A9 = 0; 
	
	public final static int GPIO_VALUE_ON_A53 = 1; 
	public final static int GPIO_VALUE_OFF_A53 = 0; 
	
	public final static int GPIO_VALUE_ON_A72 = 1;
	public final static int GPIO_VALUE_OFF_A72 = 0;
	
	private final static String GPIO_SERVICE_A9 = "gpio"; 
	
    /**
     * Position in these arrays is the logical index used by the public methods, so reordering
     * entries changes which physical pin each index controls.
     */
    private final static int GPIO_INPUT_A9[] = {4,5,6,7};					
    private final static int GPIO_OUTPUT_A9[] = {8,9,204,205};
    
    
    private final static int GPIO_INPUT_CTP08A53 = 24; 
    /**
     * This evaluates to 119. The KIQ model uses the same input and output pins as CTP08.
     */
    private final static int GPIO_OUTPUT_CTP08A53 = 32*3+23;
    
    private final static int GPIO_INPUT_KIQ08A53 = 24;
    private final static int GPIO_OUTPUT_KIQ08A53 = 32*3+23;
    
    private final static int GPIO_INPUT_TZA53[] = {32*0+24,32*0+23,32*0+16,32*0+15};
    private final static int GPIO_OUTPUT_TZA53[] = {32*3+23,32*3+21,32*3+11,18};
    
    private final static int GPIO_INPUT_TZA72[] = {32*4+3,32*4+5,32*4+6,32*4+7};
    private final static int GPIO_OUTPUT_TZA72[] = {32*1+22, 32*1+24, 32*1+3, 32*1+4};
    
	/**
	 * These values are passed as the mode argument to the services' set-mode calls, with 1 for
	 * input and 0 for output.
	 */
	private static final int GPIO_INPUT_CONFIG_A9 = 1;
	private static final int GPIO_OUTPUT_CONFIG_A9 = 0;
	private static final int GPIO_INPUT_CONFIG_A53 = 1;
	private static final int GPIO_OUTPUT_CONFIG_A53 = 0;
	private static final int GPIO_INPUT_CONFIG_A72 = 1;
	private static final int GPIO_OUTPUT_CONFIG_A72 = 0;

  	
    /**
     * After init, at most one of these two services is used, and which one depends on gpioType.
     */
    private static GpioManager gpioServiceA9 = null;  //GPIO management
	private static GpioController gpioServiceA53_A72 = null; 
	private static int gpioType = NO_GPIO;
    
    /**
     * Detect the GPIO hardware of the touchpanel and configure its pins
     */
    public static void init(Context ctx) {
    	// Resetting first means a repeated init cannot keep a stale service, and a non-touchpanel
    	// device ends up with NO_GPIO.
    	gpioServiceA9 = null;
    	gpioServiceA53_A72 = null;
    	gpioType = NO_GPIO;
    	
    	if (LicenseChecker.isEvmeniaTouchpanel()) {
            GpioManager gpio9 = (GpioManager) ctx.getSystemService(GPIO_SERVICE_A9);
            GpioController gpio53_72 = new GpioController(ctx);
            
    		// The A9 backend is chosen only on API 17 or API 21, and only when the "gpio" system
    		// service exists.
    		if ((gpio9 != null) && ((Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) || (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP))) {
	            gpioServiceA9 = gpio9;
	        	gpioType = GPIO_A9;
	        	
	    		for (int i = 0; i < GPIO_INPUT_A9.length; i++) gpioServiceA9.GpioSetMode(GPIO_INPUT_A9[i], GPIO_INPUT_CONFIG_A9);
	    		for (int i = 0; i < GPIO_OUTPUT_A9.length; i++) gpioServiceA9.GpioSetMode(GPIO_OUTPUT_A9[i], GPIO_OUTPUT_CONFIG_A9);
    		} else {
	            
    			// On API 23 the model comes from LicenseChecker. If no model matches, the service
    			// is kept but gpioType stays NO_GPIO, so every read returns false and every set
    			// does nothing.
    			if ((gpio53_72 != null) && (Build.VERSION.SDK_INT == Build.VERSION_CODES.M)) {
    				gpioServiceA53_A72 = gpio53_72;
    				if (LicenseChecker.isTZA53()) {
		    			gpioType = GPIO_TZA53;
			    		for (int i = 0; i < GPIO_INPUT_TZA53.length; i++) gpioServiceA53_A72.setGpioMode(GPIO_INPUT_TZA53[i], GPIO_INPUT_CONFIG_A53);
			    		for (int i = 0; i < GPIO_OUTPUT_TZA53.length; i++) gpioServiceA53_A72.setGpioMode(GPIO_OUTPUT_TZA53[i], GPIO_OUTPUT_CONFIG_A53);
    				} else if (LicenseChecker.isCTP08A53()) {
		    			gpioType = GPIO_CTP08A53;
			    		gpioServiceA53_A72.setGpioMode(GPIO_INPUT_CTP08A53, GPIO_INPUT_CONFIG_A53);
			    		gpioServiceA53_A72.setGpioMode(GPIO_OUTPUT_CTP08A53, GPIO_OUTPUT_CONFIG_A53);
    				} else if (LicenseChecker.isKIQ()) {
		    			gpioType = GPIO_KIQ08A53;
			    		gpioServiceA53_A72.setGpioMode(GPIO_INPUT_KIQ08A53, GPIO_INPUT_CONFIG_A53);
			    		gpioServiceA53_A72.setGpioMode(GPIO_OUTPUT_KIQ08A53, GPIO_OUTPUT_CONFIG_A53);
    				}
    			} else if ((gpio53_72 != null) && (Build.VERSION.SDK_INT == Build.VERSION_CODES.P)) {
    				gpioServiceA53_A72 = gpio53_72;
	    			gpioType = GPIO_TZA72;
		    		for (int i = 0; i < GPIO_INPUT_TZA72.length; i++) gpioServiceA53_A72.setGpioMode(GPIO_INPUT_TZA72[i], GPIO_INPUT_CONFIG_A72);
		    		for (int i = 0; i < GPIO_OUTPUT_TZA53.length; i++) gpioServiceA53_A72.setGpioMode(GPIO_OUTPUT_TZA72[i], GPIO_OUTPUT_CONFIG_A72);
    			}
    		}
    	}
    }
    
    /**
     * Read GPIO input: true ON, false OFF
     */
    public static boolean readGpioInput(int index) {
    	// A raw value that is neither the ON nor the OFF constant leaves this at false.
    	boolean ret = false;
    	// Four entries per pin table bound the index. An out-of-range index returns false without
    	// touching the hardware.
    	if ((index >= 0) && (index < 4)) {
    		int val = -1;
			if (gpioType == GPIO_A9) {
				val = gpioServiceA9.GpioGetValue(GPIO_INPUT_A9[index]);
		    	// Because A9 inputs are inverted, a raw 0 returns true.
		    	if (val == GPIO_VALUE_INPUT_ON_A9) ret = true;
				else if (val == GPIO_VALUE_INPUT_OFF_A9) ret = false;
			} else if (gpioType == GPIO_TZA53) {
				val = gpioServiceA53_A72.getGpioValue(GPIO_INPUT_TZA53[index]);
		    	if (val == GPIO_VALUE_ON_A53) ret = true;
				else if (val == GPIO_VALUE_OFF_A53) ret = false;
			} else if ((index == 0) && (gpioType == GPIO_CTP08A53)) {
				val = gpioServiceA53_A72.getGpioValue(GPIO_INPUT_CTP08A53);
		    	if (val == GPIO_VALUE_ON_A53) ret = true;
				else if (val == GPIO_VALUE_OFF_A53) ret = false;
			} else if ((index == 0) && (gpioType == GPIO_KIQ08A53)) {
				val = gpioServiceA53_A72.getGpioValue(GPIO_INPUT_KIQ08A53);
		    	if (val == GPIO_VALUE_ON_A53) ret = true;
				else if (val == GPIO_VALUE_OFF_A53) ret = false;
			} else if (gpioType == GPIO_TZA72) {
				val = gpioServiceA53_A72.getGpioValue(GPIO_INPUT_TZA72[index]);
			 	if (val == GPIO_VALUE_ON_A72) ret = true;
				 else if (val == GPIO_VALUE_OFF_A72) ret = false;
			}
    	}
    	return ret;
    }
    
    /**
     * Read GPIO output: true ON, false OFF
     */
    public static boolean readGpioOutput(int index) {
    	boolean ret = false;
    	if ((index >= 0) && (index < 4)) {
    		int val = -1;
			if (gpioType == GPIO_A9) {
				// The A9 outputs use the non-inverted constants, so a raw 1 returns true.
				val = gpioServiceA9.GpioGetValue(GPIO_OUTPUT_A9[index]);
		    	if (val == GPIO_VALUE_OUTPUT_ON_A9) ret = true;
				else if (val == GPIO_VALUE_OUTPUT_OFF_A9) ret = false;
			} else if (gpioType == GPIO_TZA53) {
				val = gpioServiceA53_A72.getGpioValue(GPIO_OUTPUT_TZA53[index]);
		    	if (val == GPIO_VALUE_ON_A53) ret = true;
				else if (val == GPIO_VALUE_OFF_A53) ret = false;
			} else if ((index == 0) && (gpioType == GPIO_CTP08A53)) {
				// As with inputs, the single-pin models answer only index 0.
				val = gpioServiceA53_A72.getGpioValue(GPIO_OUTPUT_CTP08A53);
		    	if (val == GPIO_VALUE_ON_A53) ret = true;
				else if (val == GPIO_VALUE_OFF_A53) ret = false;
			} else if ((index == 0) && (gpioType == GPIO_KIQ08A53)) {
				val = gpioServiceA53_A72.getGpioValue(GPIO_OUTPUT_KIQ08A53);
		    	if (val == GPIO_VALUE_ON_A53) ret = true;
				else if (val == GPIO_VALUE_OFF_A53) ret = false;
			} else if (gpioType == GPIO_TZA72) {
				val = gpioServiceA53_A72.getGpioValue(GPIO_OUTPUT_TZA72[index]);
			 	if (val == GPIO_VALUE_ON_A72) ret = true;
				 else if (val == GPIO_VALUE_OFF_A72) ret = false;
			}
    	}
    	return ret;
    }
    
    /**
     * Set GPIO output ON 
     */
    public static void setGpioOutputOn(int index) {
    	// The index is mapped exactly as in readGpioOutput. If the index is out of range, the
    	// model has a single pin and the index is above 0, or gpioType is NO_GPIO, nothing is
    	// written.
    	if ((index >= 0) && (index < 4)) {
    		if (gpioType == GPIO_A9) gpioServiceA9.GpioSetValue(GPIO_OUTPUT_A9[index], GPIO_VALUE_OUTPUT_ON_A9);
    		else if (gpioType == GPIO_TZA53) gpioServiceA53_A72.setGpioValue(GPIO_OUTPUT_TZA53[index], GPIO_VALUE_ON_A53);
    		else if ((index == 0) && (gpioType == GPIO_CTP08A53)) gpioServiceA53_A72.setGpioValue(GPIO_OUTPUT_CTP08A53, GPIO_VALUE_ON_A53);
    		else if ((index == 0) && (gpioType == GPIO_KIQ08A53)) gpioServiceA53_A72.setGpioValue(GPIO_OUTPUT_KIQ08A53, GPIO_VALUE_ON_A53);
    		else if (gpioType == GPIO_TZA72) gpioServiceA53_A72.setGpioValue(GPIO_OUTPUT_TZA72[index], GPIO_VALUE_ON_A72);
    	}
    }
    
    /**
     * Set GPIO output OFF 
     */
    public static void setGpioOutputOff(int index) {
    	// This mirrors setGpioOutputOn and writes the OFF value for the detected type.
    	if ((index >= 0) && (index < 4)) {
    		if (gpioType == GPIO_A9) gpioServiceA9.GpioSetValue(GPIO_OUTPUT_A9[index], GPIO_VALUE_OUTPUT_OFF_A9);
    		else if (gpioType == GPIO_TZA53) gpioServiceA53_A72.setGpioValue(GPIO_OUTPUT_TZA53[index], GPIO_VALUE_OFF_A53);
    		else if ((index == 0) && (gpioType == GPIO_CTP08A53)) gpioServiceA53_A72.setGpioValue(GPIO_OUTPUT_CTP08A53, GPIO_VALUE_OFF_A53);
    		else if ((index == 0)&& (gpioType == GPIO_KIQ08A53)) gpioServiceA53_A72.setGpioValue(GPIO_OUTPUT_KIQ08A53, GPIO_VALUE_OFF_A53);
    		else if (gpioType == GPIO_TZA72) gpioServiceA53_A72.setGpioValue(GPIO_OUTPUT_TZA72[index], GPIO_VALUE_OFF_A72);
    	}
    }

    /**
     * Is GPIO available? 
     */
    public static boolean gpioPresent() {
    	// Returns true only after init has set a hardware type. An API 23 panel with no matching
    	// model still returns false.
    	boolean ret = false;
    	if (gpioType != NO_GPIO) ret = true;
    	return ret;
    }

    /**
     * Returns NO_GPIO or one of the GPIO_ type constants assigned by init.
     */
    public static int getGpioType() {
    	return gpioType;
    }
}
