/*
 * Builds one external-unit (intercom) entry row as a LinearLayout. The constructors only store the
 * unit's settings. createView inflates the layout, binds every widget and fills the widgets from
 * those settings. setEditMode then switches the row between a compact read view and an editable
 * form. The selected intercom type drives the DTMF fields: a preset entry of the intercom_dtmf
 * array is split into four codes and hidden, while the index one past that array shows the stored
 * codes. createView must run before setDtmf, setEditMode or setSpinnerIndex, because those methods
 * use widget fields that are null until then.
 */
package eu.evmenia.videophoneV4;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Lint is silenced because the constructors need unit settings besides the Context, so this view
 * cannot be inflated from XML.
 */
@SuppressLint("ViewConstructor")
public class VPExternalUnit extends LinearLayout {
    /**
     * Overlay codes for camera1Overlay and camera2Overlay; the field default 0 matches neither.
     */
    public static final int CAMERA_OVERLAY_FISHEYE = 1;
    public static final int CAMERA_OVERLAY_ZOOM = 2;
    /**
     * Separates the four codes inside each intercom_dtmf entry, in the order accept, hangup, key1,
     * key2, as passed to setDtmf.
     */
    public static final String DTMF_SEPARATOR = "_";
    private String voipID = null;
    private String dtmf1 = null;
    private String dtmf2 = null;
    private String dtmfAccept = null;
    private String dtmfHangup = null;
    private String displayName = null;
    /**
     * Stays -1 until a constructor sets it; it indexes resource arrays in createView,
     * setSpinnerIndex and isCircle, so it must be a valid position before those run.
     */
    private int spinnerIndex = -1;
    private String ringtone = null;
    private boolean quickdial = false;
    public EditText voipID_edittext = null;
    public EditText dtmf1_edittext = null;
    public EditText dtmf2_edittext = null;
    public EditText dtmfAccept_edittext = null;
    public EditText dtmfHangup_edittext = null;
    public EditText displayName_edittext = null;
    public EditText ringtone_edittext = null;
    public CheckBox quickdial_checkbox = null;
    private TextView title_textview = null;
    private TextView dtmf1_textview = null;
    private TextView dtmf2_textview = null;
    private TextView dtmfAccept_textview = null;
    private TextView dtmfHangup_textview = null;
    public Spinner spinner = null;
    public Button camera_button = null;
    public Button edit_button = null;
    public Button delete_button = null;
    public Button save_button = null;
    public Button cancel_button = null;
    // CAMERAS
    public String camera1Type = null;
    /**
     * Only the full constructor sets the camera fields; the short constructor leaves the strings
     * null and the ints 0.
     */
    public String camera1Url = null;
    public String camera1Username = null;
    public String camera1Password = null;
    public String camera2Type = null;
    public String camera2Url = null;
    public String camera2Username = null;
    public String camera2Password = null;
    public String camera1RemoteUrl = null;
    public String camera2RemoteUrl = null;
    public int camera1ArchiveWait = 0;
    public int camera2ArchiveWait = 0;
    public int camera1Overlay = 0;
    public int camera2Overlay = 0;

    /**
     * Stores settings only; no widgets exist until createView. ringtone must be non-null, because
     * createView calls contentEquals on it.
     */
    public VPExternalUnit(Context context, int spinnerIndex, String voipID, String dtmfAccept, String dtmfHangup, String dtmfCode1, String dtmfCode2, String displayName, String ringtone, boolean quickdial)
    {
        super(context);
        this.voipID = voipID;
        this.dtmfAccept = dtmfAccept;
        this.dtmfHangup = dtmfHangup;
        this.dtmf1 = dtmfCode1;
        this.dtmf2 = dtmfCode2;
        this.spinnerIndex = spinnerIndex;
        this.displayName = displayName;
        this.ringtone = ringtone;
        this.quickdial = quickdial;
    }

    /**
     * Same as the short constructor, plus both cameras' connection details, archive waits and
     * overlay codes (see the CAMERA_OVERLAY constants).
     */
    public VPExternalUnit(Context context, int spinnerIndex, String voipID, String dtmfAccept, String dtmfHangup, String dtmfCode1, String dtmfCode2,String displayName, String ringtone, boolean quickdial,
                          String cam1Type, String cam1Url, String cam1Username, String cam1Password, String cam2Type, String cam2Url, String cam2Username, String cam2Password, String cam1RemoteUrl, String cam2RemoteUrl,
                          int camera1ArchiveWait, int camera2ArchiveWait, int camera1Overlay, int camera2Overlay)
    {
        super(context);
        this.voipID = voipID;
        this.dtmfAccept = dtmfAccept;
        this.dtmfHangup = dtmfHangup;
        this.dtmf1 = dtmfCode1;
        this.dtmf2 = dtmfCode2;
        this.spinnerIndex = spinnerIndex;
        this.displayName = displayName;
        this.ringtone = ringtone;
        this.quickdial = quickdial;
        this.camera1Type = cam1Type;
        this.camera1Url = cam1Url;
        this.camera1Username = cam1Username;
        this.camera1Password = cam1Password;
        this.camera2Type = cam2Type;
        this.camera2Url = cam2Url;
        this.camera2Username = cam2Username;
        this.camera2Password = cam2Password;
        this.camera1RemoteUrl = cam1RemoteUrl;
        this.camera2RemoteUrl = cam2RemoteUrl;
        this.camera1ArchiveWait = camera1ArchiveWait;
        this.camera2ArchiveWait = camera2ArchiveWait;
        this.camera1Overlay = camera1Overlay;
        this.camera2Overlay = camera2Overlay;
    }
    
    /**
     * Must run once before any method that touches widgets. index is zero-based and shown
     * one-based in the title, so index 0 gives a title ending in " 1".
     */
    public void createView(LayoutInflater inflater, int index)
    {
        // attachToRoot is true, so the inflated children become children of this LinearLayout,
        // which is why findViewById on this view finds them below.
        inflater.inflate(R.layout.externalunit, this, true);
        title_textview = (TextView)findViewById(R.id.titleTextview);
        dtmfAccept_textview=(TextView)findViewById(R.id.dtmfAcceptTextview);
        dtmfHangup_textview=(TextView)findViewById(R.id.dtmfHangupTextview);
        dtmf1_textview = (TextView)findViewById(R.id.dtmf1Textview);
        dtmf2_textview = (TextView)findViewById(R.id.dtmf2Textview);
        voipID_edittext = (EditText)findViewById(R.id.voipIDEdittext);
        dtmf1_edittext = (EditText)findViewById(R.id.dtmf1Edittext);
        dtmf2_edittext = (EditText)findViewById(R.id.dtmf2Edittext);
        dtmfAccept_edittext=(EditText)findViewById(R.id.dtmfAcceptEdittext);
        dtmfHangup_edittext=(EditText)findViewById(R.id.dtmfHangupEdittext);
        displayName_edittext = (EditText)findViewById(R.id.displayNameEdittext);
        ringtone_edittext = (EditText)findViewById(R.id.ringtoneEdittext_external);
        quickdial_checkbox = (CheckBox)findViewById(R.id.quickdialCheckbox);
        spinner = (Spinner)findViewById(R.id.typeSpinner);
        camera_button = (Button)findViewById(R.id.cameraButton);
        edit_button = (Button)findViewById(R.id.editButton_external);
        delete_button = (Button)findViewById(R.id.deleteButton_external);
        save_button = (Button)findViewById(R.id.saveButton_external);
        cancel_button = (Button)findViewById(R.id.cancelButton_external);
        // intercom type adapter
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this.getContext(), R.array.intercom_types, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The type cannot be changed until setEditMode(true) enables the spinner.
        spinner.setEnabled(false);
        spinner.setAdapter(adapter);
        title_textview.setText(getResources().getString(R.string.externalUnitTitle) + " " + (index + 1));
        voipID_edittext.setText(voipID);
        displayName_edittext.setText(displayName);
        // An empty ringtone shows the default-ringtone label in the editor while the stored field
        // stays empty.
        if (ringtone.contentEquals("")) {
            ringtone_edittext.setText(getContext().getString(R.string.default_ringtone));
        } else {
            ringtone_edittext.setText(ringtone);
        }
        // Not focusable, so the ringtone text cannot be typed into directly.
        ringtone_edittext.setFocusable(false);
        quickdial_checkbox.setChecked(quickdial);
        spinner.setSelection(spinnerIndex);
        // preset dtmf codes for intercom models
        String[] intercomDtmfCodes = getResources().getStringArray(R.array.intercom_dtmf);
        // The unknown-intercom choice sits at the index equal to the preset array's length, one
        // past its last entry. Example: with 3 presets, index 3 shows the stored codes, while
        // index 1 splits entry 1, such as "A_H_K1_K2", into accept A, hangup H, key1 K1 and key2
        // K2. Each preset needs at least four tokens, or the token reads throw.
        if (spinnerIndex != intercomDtmfCodes.length) { // spinner selected model --> set dtmf codes and hide them
            String[] tokens = intercomDtmfCodes[spinnerIndex].split(DTMF_SEPARATOR);
            // Preset codes are filled in but hidden.
            setDtmf(GONE, tokens[0], tokens[1], tokens[2], tokens[3]);
        } else { // intercom unknown --> show dtmfs
            // The user's codes are shown for editing.
            setDtmf(VISIBLE, dtmfAccept, dtmfHangup, dtmf1, dtmf2);
        }
    }

    /**
     * Writes the four codes to both the stored fields and their editors, and applies one
     * visibility to all eight DTMF widgets. Because it overwrites the stored codes, choosing a
     * preset replaces earlier user codes held by this object.
     */
    public void setDtmf(int visibility, String accept, String hangup, String key1, String key2) {
        dtmfAccept_edittext.setVisibility(visibility);
        dtmfAccept_edittext.setText(accept);
        dtmfHangup_edittext.setVisibility(visibility);
        dtmfHangup_edittext.setText(hangup);
        dtmf1_edittext.setVisibility(visibility);
        dtmf1_edittext.setText(key1);
        dtmf2_edittext.setVisibility(visibility);
        dtmf2_edittext.setText(key2);
        dtmfAccept_textview.setVisibility(visibility);
        dtmfHangup_textview.setVisibility(visibility);
        dtmf1_textview.setVisibility(visibility);
        dtmf2_textview.setVisibility(visibility);
        this.dtmfAccept = accept;
        this.dtmfHangup = hangup;
        this.dtmf1 = key1;
        this.dtmf2 = key2;
    }

    /**
     * Toggles all editable widgets together. Edit mode shows every DTMF widget, even ones setDtmf
     * hid for a preset. Read mode hides every labelled setting and shows edit and delete, leaving
     * the voip id field visible but disabled.
     */
    public void setEditMode(boolean editMode) {
        if (editMode) {
            voipID_edittext.setEnabled(true);
            dtmf1_edittext.setEnabled(true);
            dtmf2_edittext.setEnabled(true);
            dtmfAccept_edittext.setEnabled(true);
            dtmfHangup_edittext.setEnabled(true);
            displayName_edittext.setEnabled(true);
            ringtone_edittext.setEnabled(true);
            quickdial_checkbox.setEnabled(true);
            spinner.setEnabled(true);
            camera_button.setEnabled(true);
            edit_button.setVisibility(GONE);
            delete_button.setVisibility(GONE);
            save_button.setVisibility(VISIBLE);
            cancel_button.setVisibility(VISIBLE);
            findViewById(R.id.typeTextview).setVisibility(VISIBLE);
            spinner.setVisibility(VISIBLE);
            camera_button.setVisibility(VISIBLE);
            findViewById(R.id.dtmfAcceptTextview).setVisibility(VISIBLE);
            dtmfAccept_edittext.setVisibility(VISIBLE);
            findViewById(R.id.dtmfHangupTextview).setVisibility(VISIBLE);
            dtmfHangup_edittext.setVisibility(VISIBLE);
            findViewById(R.id.dtmf1Textview).setVisibility(VISIBLE);
            dtmf1_edittext.setVisibility(VISIBLE);
            findViewById(R.id.dtmf2Textview).setVisibility(VISIBLE);
            dtmf2_edittext.setVisibility(VISIBLE);
            findViewById(R.id.displayNameTextview).setVisibility(VISIBLE);
            displayName_edittext.setVisibility(VISIBLE);
            findViewById(R.id.ringtoneTextview).setVisibility(VISIBLE);
            ringtone_edittext.setVisibility(VISIBLE);
            findViewById(R.id.quickdialTextview).setVisibility(VISIBLE);
            quickdial_checkbox.setVisibility(VISIBLE);
        } else {
            voipID_edittext.setEnabled(false);
            dtmf1_edittext.setEnabled(false);
            dtmf2_edittext.setEnabled(false);
            dtmfAccept_edittext.setEnabled(false);
            dtmfHangup_edittext.setEnabled(false);
            displayName_edittext.setEnabled(false);
            ringtone_edittext.setEnabled(false);
            quickdial_checkbox.setEnabled(false);
            spinner.setEnabled(false);
            camera_button.setEnabled(false);
            edit_button.setVisibility(VISIBLE);
            delete_button.setVisibility(VISIBLE);
            save_button.setVisibility(GONE);
            cancel_button.setVisibility(GONE);
            findViewById(R.id.typeTextview).setVisibility(GONE);
            spinner.setVisibility(GONE);
            camera_button.setVisibility(GONE);
            findViewById(R.id.dtmfAcceptTextview).setVisibility(GONE);
            dtmfAccept_edittext.setVisibility(GONE);
            findViewById(R.id.dtmfHangupTextview).setVisibility(GONE);
            dtmfHangup_edittext.setVisibility(GONE);
            findViewById(R.id.dtmf1Textview).setVisibility(GONE);
            dtmf1_edittext.setVisibility(GONE);
            findViewById(R.id.dtmf2Textview).setVisibility(GONE);
            dtmf2_edittext.setVisibility(GONE);
            findViewById(R.id.displayNameTextview).setVisibility(GONE);
            displayName_edittext.setVisibility(GONE);
            findViewById(R.id.ringtoneTextview).setVisibility(GONE);
            ringtone_edittext.setVisibility(GONE);
            findViewById(R.id.quickdialTextview).setVisibility(GONE);
            quickdial_checkbox.setVisibility(GONE);
        }
    }

    /**
     * Returns the id given to the constructor; text typed into voipID_edittext is not copied back
     * by this class.
     */
    public String getVoipID() {
        return voipID;
    }

    /**
     * Repeats the preset-or-stored choice from createView for a newly selected type, and it also
     * requires createView first. A preset hides the DTMF widgets even in edit mode. Switching back
     * to the unknown type after a preset shows the preset codes, because setDtmf stored them.
     */
    public void setSpinnerIndex(int spinnerIndex) {
        this.spinnerIndex = spinnerIndex;
        // preset dtmf codes for intercom models
        String[] intercomDtmfCodes = getResources().getStringArray(R.array.intercom_dtmf);
        if (spinnerIndex != intercomDtmfCodes.length) { // spinner selected model --> set dtmf codes and hide them
            String[] tokens = intercomDtmfCodes[spinnerIndex].split(DTMF_SEPARATOR);
            setDtmf(GONE, tokens[0], tokens[1], tokens[2], tokens[3]);
        } else { // intercom unknown --> show dtmfs
            setDtmf(VISIBLE, dtmfAccept, dtmfHangup, dtmf1, dtmf2);
        }
    }

    /**
     * True when the type value at spinnerIndex equals either the circleHDID or the circleLDID
     * string resource. spinnerIndex must lie within intercom_types_value, so the initial -1 would
     * throw.
     */
    public boolean isCircle() {
        boolean isCircle = false;
        if (getResources().getStringArray(R.array.intercom_types_value)[spinnerIndex].contentEquals(getResources().getString(R.string.circleHDID)) || getResources().getStringArray(R.array.intercom_types_value)[spinnerIndex].contentEquals(getResources().getString(R.string.circleLDID))) {
            isCircle = true;
        }
        return isCircle;
    }
}
