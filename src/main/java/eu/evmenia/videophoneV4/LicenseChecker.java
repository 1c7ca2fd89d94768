/*
 * Recognizes the vendor's touch-panel hardware from build properties and decides whether the app
 * is licensed or still inside its trial. Most hardware checks pair a Build.DISPLAY prefix with a
 * kernel version that starts with "EVMENIA"; isTZA72 instead uses manufacturer, model and a shell
 * property query. License checks compare a supplied key against Base64 forms of the Android ID and
 * the hardware serial. Trial checks count days from the package's first install time.
 */
package eu.evmenia.videophoneV4;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.util.Calendar;

public class LicenseChecker {
    /**
     * Fallback used by getDeviceID when the settings lookup returns null, so license comparisons
     * always get a non-null ID.
     */
    public static final String DEFAULT_ID = "564944454f50484f4e45";
	/**
	 * Added to the first install time to get the trial end, shared by trialVersionExpired and
	 * trialDaysLeft.
	 */
	public static final int TRIAL_DURATION_DAYS = 20;


    /**
     * isTZA53 needs no separate entry here, because a display starting with "A0-R4" also starts
     * with "A0" and so passes isTouchzone under the same kernel condition.
     */
    public static  boolean isEvmeniaTouchpanel(){
        return isTouchzone() || isKIQ() || isCTP08A53();
    }

    public static boolean isTouchzone() {
        boolean result = false;
        // Both prefixes must match; failing that, the rk3399 route is tried.
        if (Build.DISPLAY.startsWith("A0") && VPMainActivity.getFormattedKernelVersion().startsWith("EVMENIA")) {
            result = true;
        } else if(isTZA72()) {
            result = true;
        }
        return result;
    }

    public static boolean isTZA53() {
        boolean result = false;
        if (Build.DISPLAY.startsWith("A0-R4") && VPMainActivity.getFormattedKernelVersion().startsWith("EVMENIA")) {
            result = true;
        }
        return result;
    }

    public static boolean isKIQ() {
        boolean result = false;
        if (Build.DISPLAY.startsWith("K0") && VPMainActivity.getFormattedKernelVersion().startsWith("EVMENIA")) {
            result = true;
        }
        return result;
    }

    public static boolean isCTP08A53() {
        boolean result = false;
        if (Build.DISPLAY.startsWith("CTP-") && VPMainActivity.getFormattedKernelVersion().startsWith("EVMENIA")) {
            result = true;
        }
        return result;
    }

    public static boolean isTZA72() {
        boolean result = false;
        if (Build.MANUFACTURER.contentEquals("EVMENIA") && Build.MODEL.contentEquals("TOUCHZONE_V4")) {
            // The shell command only runs once manufacturer and model match, so other devices skip
            // spawning a process.
            String s = Utils.executeShellCommandStringResult("getprop ro.board.platform");

            if(s.contentEquals("rk3399")){
                result = true;
            }

        }
        return result;
    }


    /**
     * Accepts a key in any of three forms: Base64 of the device ID directly followed by Base64 of
     * the serial; a Base64 string that decodes to the raw device ID; or a string ending in Base64
     * of the serial. A null key returns false.
     */
    public static boolean isValidLicense (String licenseKey, Context context) {
        boolean result = false;
        if (licenseKey != null) {
	        String deviceID = getDeviceID(context);
	        // encode returns null for a null serial, which disables the first and third checks and
	        // leaves only the device ID form.
	        String encodedSerial = encode(getSerialNumber(context));

	        String encodedDeviceID = encode(deviceID);
	        // A key that is not valid Base64 yields null here, so the second branch is skipped
	        // instead of throwing.
	        String decodedLicenseKey = decode(licenseKey);

            if (encodedDeviceID != null && encodedSerial != null && licenseKey.contentEquals(encodedDeviceID + encodedSerial))
            {
                result = true;
            }
            else if (decodedLicenseKey != null && decodedLicenseKey.contentEquals(deviceID))
            {
                result = true;
            }
            else if (encodedSerial != null && licenseKey.endsWith(encodedSerial))
            {
                result = true;
            }
        }
        return result;
    }

    public static boolean trialVersionExpired (Context context) {
        // Starts as expired, so a failed package lookup counts as expired.
        boolean result = true;
        
        try {
        	// get the date the package was installed
	        long installTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
	        
	        // set the expiration date to the install date + trial duration
	        Calendar licenseExpiration = Calendar.getInstance();
        	licenseExpiration.setTimeInMillis(installTime);
        	// Adds calendar days, e.g. an install at 10:00 on the 1st expires at 10:00 on the
        	// 21st.
        	licenseExpiration.add(Calendar.DATE, TRIAL_DURATION_DAYS);
        	
	        // get current date
	        long currentTime = System.currentTimeMillis();
	        Calendar now = Calendar.getInstance();
	        now.setTimeInMillis(currentTime);
	        
	        // if current date is before expiration, the version is still valid
        	if (licenseExpiration.after(now)) {
        		result = false;
        	}
        } catch (Exception e) {
        	
        }

        return result;
    }

    public static int trialDaysLeft (Context context) {
        // Stays 0 if the package lookup throws.
        int result = 0;
        
        try {
        	// get the date the package was installed
	        long installTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
	        
	        Calendar licenseExpiration = Calendar.getInstance();
        	licenseExpiration.setTimeInMillis(installTime);
        	licenseExpiration.add(Calendar.DATE, TRIAL_DURATION_DAYS);
        	
	        long currentTime = System.currentTimeMillis();
	        Calendar now = Calendar.getInstance();
	        now.setTimeInMillis(currentTime);
	        
        	// Divides the millisecond gap by one day, truncates, then adds one; right after
        	// install the gap is just under 20 days, truncating to 19 and giving 20.
        	result = (int)((licenseExpiration.getTimeInMillis() - now.getTimeInMillis()) / (1000 * 60 * 60 * 24)) + 1;
        } catch (Exception e) {
        	
        }

        return result;
    }

    public static String getDeviceID (Context context) {
        String deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceID == null) {
            deviceID = DEFAULT_ID;
        }

        return deviceID;
    }


    @SuppressLint("NewApi")
    public static String getSerialNumber(Context ctx) {
        String serialNumber = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serialNumber = Build.getSerial();
            } else {
                serialNumber = Build.SERIAL;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty serial is treated as none, so isValidLicense never checks endsWith against an
        // empty suffix, which every key would satisfy.
        if (serialNumber != null && serialNumber.length() == 0)
            serialNumber = null;
        return serialNumber;
    }
	
    private static String encode (String string) {
    	String encodedString = null;
    	try {
    		// Base64.DEFAULT breaks output into lines and ends it with a newline; stripping them
    		// gives one line that can be concatenated and compared. A null input throws inside the
    		// try and returns null.
    		encodedString = Base64.encodeToString(string.getBytes("UTF-8"), Base64.DEFAULT);
    		encodedString = encodedString.replaceAll("\n", "");
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return encodedString;
    }
    
    private static String decode (String base64String) {
    	String decodedString = null;
    	try {
    		// Malformed Base64 throws IllegalArgumentException, caught here so the method returns
    		// null.
    		decodedString = new String(Base64.decode(base64String, Base64.DEFAULT), "UTF-8" );
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return decodedString;
    }

}
