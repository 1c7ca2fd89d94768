/*
 * Persists per-interface external camera settings as strings in the application's default
 * SharedPreferences. Each key is a field prefix followed by the one-based interface number. A
 * single save method writes any field, selected by an integer field id, and one getter per field
 * reads it back. Unset type and archive-wait fields read back as "0", and every other field reads
 * back as an empty string.
 */
package eu.evmenia.videophoneV4;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class DioPreferences {
	/**
	 * These are the field ids accepted by save. Each id selects one key prefix below.
	 */
	public static final int EXTERNAL_CAMERA1TYPE = 0;
	public static final int EXTERNAL_CAMERA1URL = 1;
	public static final int EXTERNAL_CAMERA1USERNAME = 2;
	public static final int EXTERNAL_CAMERA1PASSWORD = 3;
	public static final int EXTERNAL_CAMERA2TYPE = 4;
	public static final int EXTERNAL_CAMERA2URL = 5;
	public static final int EXTERNAL_CAMERA2USERNAME = 6;
	public static final int EXTERNAL_CAMERA2PASSWORD = 7;
	public static final int EXTERNAL_CAMERA1REMOTEURL = 8;
	public static final int EXTERNAL_CAMERA2REMOTEURL = 9;
	public static final int EXTERNAL_CAMERA1ARCHIVEWAIT = 10;
	public static final int EXTERNAL_CAMERA2ARCHIVEWAIT = 11;
	
	/**
	 * The key prefixes are kept private, so the stored key names can only be reached through save
	 * and the matching getter.
	 */
	private static final String PREF_PREFIX_CAMERA1TYPE = "CAMERA1TYPE_DI_";
	private static final String PREF_PREFIX_CAMERA1URL = "CAMERA1URL_DI_";
	private static final String PREF_PREFIX_CAMERA1USERNAME = "CAMERA1USERNAME_DI_";
	private static final String PREF_PREFIX_CAMERA1PASSWORD = "CAMERA1PASSWORD_DI_";
	private static final String PREF_PREFIX_CAMERA2TYPE = "CAMERA2TYPE_DI_";
	private static final String PREF_PREFIX_CAMERA2URL = "CAMERA2URL_DI_";
	private static final String PREF_PREFIX_CAMERA2USERNAME = "CAMERA2USERNAME_DI_";
	private static final String PREF_PREFIX_CAMERA2PASSWORD = "CAMERA2PASSWORD_DI_";
	private static final String PREF_PREFIX_CAMERA1REMOTEURL = "CAMERA1REMOTEURL_DI_";
	private static final String PREF_PREFIX_CAMERA2REMOTEURL = "CAMERA2REMOTEURL_DI_";
	private static final String PREF_PREFIX_CAMERA1ARCHIVEWAIT = "CAMERA1ARCHIVEWAIT_DI_";
	private static final String PREF_PREFIX_CAMERA2ARCHIVEWAIT = "CAMERA2ARCHIVEWAIT_DI_";

	/**
	 * This field is assigned once by the constructor and is shared by save and all the getters.
	 */
	SharedPreferences preferences = null;

	public DioPreferences(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Writes value under prefix + (interfaceIndex + 1). For example, EXTERNAL_CAMERA2URL with
	 * interfaceIndex 0 stores the key "CAMERA2URL_DI_1". An unknown fieldType matches no case, so
	 * commit runs with nothing changed.
	 */
	public void save(int fieldType, int interfaceIndex, String value) {
		SharedPreferences.Editor editor = preferences.edit();
		switch (fieldType) {
			case EXTERNAL_CAMERA1TYPE:editor.putString(PREF_PREFIX_CAMERA1TYPE + (interfaceIndex + 1), value);break;
			case EXTERNAL_CAMERA1URL:editor.putString(PREF_PREFIX_CAMERA1URL + (interfaceIndex + 1), value);break;
			case EXTERNAL_CAMERA1USERNAME:editor.putString(PREF_PREFIX_CAMERA1USERNAME + (interfaceIndex + 1), value);break;
			case EXTERNAL_CAMERA1PASSWORD:editor.putString(PREF_PREFIX_CAMERA1PASSWORD + (interfaceIndex + 1), value);break;
			case EXTERNAL_CAMERA2TYPE:editor.putString(PREF_PREFIX_CAMERA2TYPE + (interfaceIndex + 1), value);break;
			case EXTERNAL_CAMERA2URL:editor.putString(PREF_PREFIX_CAMERA2URL + (interfaceIndex + 1), value);break;
			case EXTERNAL_CAMERA2USERNAME:editor.putString(PREF_PREFIX_CAMERA2USERNAME + (interfaceIndex + 1), value);break;
			case EXTERNAL_CAMERA2PASSWORD:editor.putString(PREF_PREFIX_CAMERA2PASSWORD + (interfaceIndex + 1), value);break;
			case EXTERNAL_CAMERA1REMOTEURL:editor.putString(PREF_PREFIX_CAMERA1REMOTEURL + (interfaceIndex + 1), value);break;
			case EXTERNAL_CAMERA2REMOTEURL:editor.putString(PREF_PREFIX_CAMERA2REMOTEURL + (interfaceIndex + 1), value);break;
			case EXTERNAL_CAMERA1ARCHIVEWAIT:editor.putString(PREF_PREFIX_CAMERA1ARCHIVEWAIT + (interfaceIndex + 1), value);break;
			case EXTERNAL_CAMERA2ARCHIVEWAIT:editor.putString(PREF_PREFIX_CAMERA2ARCHIVEWAIT + (interfaceIndex + 1), value);break;
		}
		// commit writes synchronously and returns whether the write succeeded. That result is
		// ignored here.
		editor.commit();
	}

	/**
	 * The interfaceIndex must use the same zero-based numbering as save, or the keys will not
	 * match. Returns "0" when the type has never been saved.
	 */
	public String getCamera1TypePref(int interfaceIndex) { return preferences.getString(PREF_PREFIX_CAMERA1TYPE + (interfaceIndex + 1), "0"); }

	/**
	 * Returns an empty string when no URL has been saved for this interface.
	 */
	public String getCamera1UrlPref(int interfaceIndex) { return preferences.getString(PREF_PREFIX_CAMERA1URL + (interfaceIndex + 1), ""); }

	public String getCamera1UsernamePref(int interfaceIndex) { return preferences.getString(PREF_PREFIX_CAMERA1USERNAME + (interfaceIndex + 1), ""); }

	public String getCamera1PasswordPref(int interfaceIndex) { return preferences.getString(PREF_PREFIX_CAMERA1PASSWORD + (interfaceIndex + 1), ""); }

	/**
	 * Same key scheme as camera 1, with the camera 2 prefix and the same "0" default.
	 */
	public String getCamera2TypePref(int interfaceIndex) { return preferences.getString(PREF_PREFIX_CAMERA2TYPE + (interfaceIndex + 1), "0"); }

	public String getCamera2UrlPref(int interfaceIndex) { return preferences.getString(PREF_PREFIX_CAMERA2URL + (interfaceIndex + 1), ""); }

	public String getCamera2UsernamePref(int interfaceIndex) { return preferences.getString(PREF_PREFIX_CAMERA2USERNAME + (interfaceIndex + 1), ""); }

	public String getCamera2PasswordPref(int interfaceIndex) { return preferences.getString(PREF_PREFIX_CAMERA2PASSWORD + (interfaceIndex + 1), ""); }

	/**
	 * The remote URL is a separate key from the URL saved under EXTERNAL_CAMERA1URL.
	 */
	public String getCamera1RemoteUrlPref(int interfaceIndex) { return preferences.getString(PREF_PREFIX_CAMERA1REMOTEURL + (interfaceIndex + 1), ""); }

	public String getCamera2RemoteUrlPref(int interfaceIndex) { return preferences.getString(PREF_PREFIX_CAMERA2REMOTEURL + (interfaceIndex + 1), ""); }

	/**
	 * The wait is stored and returned as text, with "0" as the default when unset.
	 */
	public String getCamera1ArchiveWaitPref(int interfaceIndex) { return preferences.getString(PREF_PREFIX_CAMERA1ARCHIVEWAIT + (interfaceIndex + 1), "0"); }

	public String getCamera2ArchiveWaitPref(int interfaceIndex) { return preferences.getString(PREF_PREFIX_CAMERA2ARCHIVEWAIT + (interfaceIndex + 1), "0"); }
}
