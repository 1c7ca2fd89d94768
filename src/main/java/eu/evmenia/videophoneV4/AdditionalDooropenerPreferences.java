/*
 * Persists settings for numbered additional door openers in the app's default SharedPreferences,
 * one key per setting and opener, formed by appending the opener number to a fixed prefix. Each
 * getter reads with its own default when the key is absent, and each setter writes a single value
 * and commits it at once. Durations are kept as text, the same form in which AsyncSendKnx and
 * AsyncSendSoap take their duration parameter.
 */
package eu.evmenia.videophoneV4;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AdditionalDooropenerPreferences {
    
    /**
     * The opener number is appended to each prefix, so opener 2's text is stored under
     * "ADDITIONAL_DOOROPENER_TEXT_2"; openers with different numbers never share a key, and any
     * int, including 0 or a negative one, forms a valid key.
     */
    private static final String PREF_PREFIX_AD_TEXT = "ADDITIONAL_DOOROPENER_TEXT_";
    private static final String PREF_PREFIX_AD_ENABLED = "ADDITIONAL_DOOROPENER_ENABLED_";
    private static final String PREF_PREFIX_AD_ICONPREFIX = "ADDITIONAL_DOOROPENER_ICONPREFIX_";
    private static final String PREF_PREFIX_AD_TYPE = "ADDITIONAL_DOOROPENER_TYPE_";
    private static final String PREF_PREFIX_AD_KNXIP = "ADDITIONAL_DOOROPENER_KNXIP_";
    private static final String PREF_PREFIX_AD_KNXREMOTEIP = "ADDITIONAL_DOOROPENER_KNXREMOTEIP_";
    private static final String PREF_PREFIX_AD_KNXUSERNAME = "ADDITIONAL_DOOROPENER_KNXUSERNAME_";
    private static final String PREF_PREFIX_AD_KNXPASSWORD = "ADDITIONAL_DOOROPENER_KNXPASSWORD_";
    private static final String PREF_PREFIX_AD_KNXID = "ADDITIONAL_DOOROPENER_KNXID_";
    private static final String PREF_PREFIX_AD_KNXDURATION = "ADDITIONAL_DOOROPENER_KNXDURATION_";
    private static final String PREF_PREFIX_AD_DIGITALOUTPUT = "ADDITIONAL_DOOROPENER_DIGITALOUTPUT_";
    private static final String PREF_PREFIX_AD_DIGITALOUTPUTDURATION = "ADDITIONAL_DOOROPENER_DIGITALOUTPUTDURATION_";

    
    /**
     * Default shared preferences, the same store BootReceiver reads "autostart" from, so these
     * keys live next to the app's other settings.
     */
    private SharedPreferences prefs = null;
    
    public AdditionalDooropenerPreferences(Context c)
    {
        // All getters and setters depend on this being set, so an instance is only usable with a
        // valid Context.
        prefs = PreferenceManager.getDefaultSharedPreferences(c);
    }
    
    // TEXT
    public String getText(int doorOpenerNr)
    {
        // Null when no text has been saved for this opener.
        return prefs.getString(PREF_PREFIX_AD_TEXT + doorOpenerNr, null);
    }
    
    
    public void saveText(int doorOpenerNr, String s)
    {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PREF_PREFIX_AD_TEXT + doorOpenerNr, s);
        // commit writes synchronously on the calling thread; its boolean result is ignored, so a
        // failed write goes unnoticed by the caller.
        edit.commit();
    }
    

    // ENABLED
    public boolean getEnabled(int doorOpenerNr)
    {
        // An opener that was never configured reads as disabled.
        return prefs.getBoolean(PREF_PREFIX_AD_ENABLED + doorOpenerNr, false);
    }
    
    
    public void saveEnabled(int doorOpenerNr, boolean enabled)
    {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(PREF_PREFIX_AD_ENABLED + doorOpenerNr, enabled);
        edit.commit();
    }
    
    
    
    // ICON PREFIX
    public String getIconPrefix(int doorOpenerNr)
    {
        // Falls back to "door" when no prefix was saved.
        return prefs.getString(PREF_PREFIX_AD_ICONPREFIX + doorOpenerNr, "door");
    }
    
    
    public void saveIconPrefix(int doorOpenerNr, String iconPrefix)
    {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PREF_PREFIX_AD_ICONPREFIX + doorOpenerNr, iconPrefix);
        edit.commit();
    }
    
    
    // TYPE
    public int getType(int doorOpenerNr)
    {
        // Type 0 is returned for an opener whose type was never saved.
        return prefs.getInt(PREF_PREFIX_AD_TYPE + doorOpenerNr, 0);
    }
    
    
    public void saveType(int doorOpenerNr, int type)
    {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(PREF_PREFIX_AD_TYPE + doorOpenerNr, type);
        edit.commit();
    }
    
    
    // KNX IP
    public String getKNXIP(int doorOpenerNr)
    {
        // Null when unset; callers must handle the missing address.
        return prefs.getString(PREF_PREFIX_AD_KNXIP + doorOpenerNr, null);
    }
    
    
    public void saveKNXIP(int doorOpenerNr, String knxIP)
    {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PREF_PREFIX_AD_KNXIP + doorOpenerNr, knxIP);
        edit.commit();
    }
    
    
    // KNX REMOTE IP
    public String getKNXRemoteIP(int doorOpenerNr)
    {
        return prefs.getString(PREF_PREFIX_AD_KNXREMOTEIP + doorOpenerNr, null);
    }
    
    
    public void saveKNXRemoteIP(int doorOpenerNr, String knxRemoteIP)
    {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PREF_PREFIX_AD_KNXREMOTEIP + doorOpenerNr, knxRemoteIP);
        edit.commit();
    }
    
    
    // KNX USERNAME
    public String getKNXUsername(int doorOpenerNr)
    {
        return prefs.getString(PREF_PREFIX_AD_KNXUSERNAME + doorOpenerNr, null);
    }
    
    
    public void saveKNXUsername(int doorOpenerNr, String knxUsername)
    {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PREF_PREFIX_AD_KNXUSERNAME + doorOpenerNr, knxUsername);
        edit.commit();
    }
    
    
    // KNX PASSWORD
    public String getKNXPassword(int doorOpenerNr)
    {
        return prefs.getString(PREF_PREFIX_AD_KNXPASSWORD + doorOpenerNr, null);
    }
    
    
    public void saveKNXPassword(int doorOpenerNr, String knxPassword)
    {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PREF_PREFIX_AD_KNXPASSWORD + doorOpenerNr, knxPassword);
        edit.commit();
    }
    
    
    // KNX ID
    public String getKNXID(int doorOpenerNr)
    {
        return prefs.getString(PREF_PREFIX_AD_KNXID + doorOpenerNr, null);
    }
    
    
    public void saveKNXID(int doorOpenerNr, String knxID)
    {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PREF_PREFIX_AD_KNXID + doorOpenerNr, knxID);
        edit.commit();
    }
    
    
    // KNX DURATION
    public String getKNXDuration(int doorOpenerNr)
    {
        // Stored as text rather than int; null when unset, which a consumer such as AsyncSendKnx
        // treats like an empty duration.
        return prefs.getString(PREF_PREFIX_AD_KNXDURATION + doorOpenerNr, null);
    }
    
    
    public void saveKNXDuration(int doorOpenerNr, String knxDuration)
    {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PREF_PREFIX_AD_KNXDURATION + doorOpenerNr, knxDuration);
        edit.commit();
    }
    
    
    // DIGITALOUTPUTNUMBER
    public int getDigitalOutput(int doorOpenerNr)
    {
        // Unlike the other getters, the default is a concrete output number, 1, rather than null
        // or 0.
        return prefs.getInt(PREF_PREFIX_AD_DIGITALOUTPUT + doorOpenerNr, 1);
    }
    
    
    public void saveDigitalOutput(int doorOpenerNr, int digitalOutput)
    {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(PREF_PREFIX_AD_DIGITALOUTPUT + doorOpenerNr, digitalOutput);
        edit.commit();
    }
    
    
    // DIGITALOUTPUTDURATION
    public String getDigitalOutputDuration(int doorOpenerNr)
    {
        // Text form, null when unset; it has to be parsed into milliseconds by whoever uses it.
        return prefs.getString(PREF_PREFIX_AD_DIGITALOUTPUTDURATION + doorOpenerNr, null);
    }
    
    
    public void saveDigitalOutputDuration(int doorOpenerNr, String digitalOutputDuration)
    {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PREF_PREFIX_AD_DIGITALOUTPUTDURATION + doorOpenerNr, digitalOutputDuration);
        edit.commit();
    }
    
}
