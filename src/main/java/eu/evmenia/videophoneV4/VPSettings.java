package eu.evmenia.videophoneV4;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;

import eu.evmenia.videophoneV4.db.VPDatabaseHandler;
import eu.evmenia.videophoneV4.db.VPExternalUnitDB;

/**
 * Settings screen over the default SharedPreferences (res/xml/preferences.xml). Adds the choices
 * of the spy camera and the entries of the four digital inputs and outputs.
 */
@SuppressWarnings("deprecation")
public class VPSettings extends PreferenceActivity {
	// DioPreferences keys of an input's door call cameras, followed by the input number
	private static final String[] DOORCALL_CAMERA_KEYS = { "CAMERA1TYPE_DI_", "CAMERA1URL_DI_", "CAMERA1REMOTEURL_DI_",
			"CAMERA1USERNAME_DI_", "CAMERA1PASSWORD_DI_", "CAMERA1ARCHIVEWAIT_DI_", "CAMERA2TYPE_DI_", "CAMERA2URL_DI_",
			"CAMERA2REMOTEURL_DI_", "CAMERA2USERNAME_DI_", "CAMERA2PASSWORD_DI_", "CAMERA2ARCHIVEWAIT_DI_" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// spy camera: "-1" or the VoIP ID of a door station
		VPExternalUnitDB[] units = new VPDatabaseHandler(this).getAllExternalUnits();
		int count = units == null ? 0 : units.length;
		String[] names = new String[count + 1];
		String[] ids = new String[count + 1];
		names[0] = getString(R.string.set_none);
		ids[0] = "-1";
		for (int i = 0; i < count; i++) {
			ids[i + 1] = units[i].getVoipID();
			names[i + 1] = units[i].getDisplayName() + " [" + units[i].getVoipID() + "]";
		}
		ListPreference spyCamera = (ListPreference) findPreference("spyCamera");
		spyCamera.setEntries(names);
		spyCamera.setEntryValues(ids);

		PreferenceScreen ioScreen = (PreferenceScreen) findPreference("ioScreen");
		String[] cameraTitles = getResources().getStringArray(R.array.settingsDoorcallCameraTitles);
		for (int n = 1; n <= 4; n++) {
			PreferenceCategory category = new PreferenceCategory(this);
			category.setTitle(getString(R.string.set_ioNumber, n));
			ioScreen.addPreference(category);
			category.addPreference(list("IOInput" + n, getString(R.string.set_input), R.array.settingsInputs, R.array.settingsValuesTo2));
			PreferenceScreen cameras = getPreferenceManager().createPreferenceScreen(this);
			cameras.setTitle(R.string.set_doorcallCameras);
			category.addPreference(cameras);
			for (int k = 0; k < DOORCALL_CAMERA_KEYS.length; k++) {
				String key = DOORCALL_CAMERA_KEYS[k];
				if (key.contains("TYPE"))
					cameras.addPreference(list(key + n, cameraTitles[k], R.array.cameraTypes_limited, R.array.settingsValuesTo2));
				else
					cameras.addPreference(text(key + n, cameraTitles[k], key.contains("ARCHIVEWAIT") ? "0" : null));
			}
			category.addPreference(list("IOOutput" + n, getString(R.string.set_output), R.array.settingsOutputs, R.array.settingsValuesTo3));
			category.addPreference(text("IOOutput" + n + "ActivationTime", getString(R.string.set_outputTime), "2000"));
		}
	}

	private ListPreference list(String key, String title, int entries, int values) {
		ListPreference p = new ListPreference(this);
		p.setKey(key);
		p.setTitle(title);
		p.setEntries(entries);
		p.setEntryValues(values);
		p.setDefaultValue("0");
		return p;
	}

	// a given default marks a number of milliseconds
	private EditTextPreference text(String key, String title, String defaultValue) {
		EditTextPreference p = new EditTextPreference(this);
		p.setKey(key);
		p.setTitle(title);
		if (defaultValue != null) {
			p.setDefaultValue(defaultValue);
			p.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		return p;
	}
}
