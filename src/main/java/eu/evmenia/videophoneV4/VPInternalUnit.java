/*
 * Builds one internal-unit entry row as a LinearLayout. The constructor stores the unit's
 * settings, and createView inflates the layout into this view, binds its widgets and fills them.
 * setEditMode switches the row between a read view with edit and delete buttons and an editable
 * form with save and cancel. createView must run first, because the widget fields stay null until
 * then.
 */
package eu.evmenia.videophoneV4;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Lint is silenced because the constructor needs unit settings besides the Context, so this view
 * cannot be inflated from XML.
 */
@SuppressLint("ViewConstructor")
public class VPInternalUnit extends LinearLayout {
    private String voipID = null;
    private String picture = null;
    private String displayName = null;
    private String ringtone = null;
    private boolean quickdial = false;
    public EditText voipID_edittext = null;
    public EditText picture_edittext = null;
    public EditText displayName_edittext = null;
    public EditText ringtone_edittext = null;
    public CheckBox quickdial_checkbox = null;
    public Button edit_button = null;
    public Button delete_button = null;
    public Button save_button = null;
    public Button cancel_button = null;
    private TextView title_textview = null;

    /**
     * Stores settings only; ringtone must be non-null, because createView calls contentEquals on
     * it.
     */
    public VPInternalUnit(Context context, String voipID, String pic, String displayName, String ringtone, boolean quickdial)
    {
        super(context);
        this.voipID = voipID;
        this.picture = pic;
        this.displayName = displayName;
        this.ringtone = ringtone;
        this.quickdial = quickdial;
    }
    
    /**
     * index is zero-based and shown one-based in the title, so index 0 gives a title ending in "
     * 1".
     */
    public void createView(LayoutInflater inflater, int index)
    {
        inflater.inflate(R.layout.internalunit, this, true);
        title_textview = (TextView)findViewById(R.id.titleTextview);
        voipID_edittext = (EditText)findViewById(R.id.voipIDEdittext);
        picture_edittext = (EditText)findViewById(R.id.pictureEdittext);
        displayName_edittext = (EditText)findViewById(R.id.displayNameEdittext);
        ringtone_edittext = (EditText)findViewById(R.id.ringtoneEdittext_internal);
        quickdial_checkbox = (CheckBox) findViewById(R.id.quickdialCheckbox);
        edit_button = (Button)findViewById(R.id.editButton_internal);
        delete_button = (Button)findViewById(R.id.deleteButton_internal);
        save_button = (Button)findViewById(R.id.saveButton_internal);
        cancel_button = (Button)findViewById(R.id.cancelButton_internal);
        title_textview.setText(getResources().getString(R.string.internalUnitTitle) + " " + (index + 1));
        voipID_edittext.setText(voipID);
        picture_edittext.setText(picture);
        displayName_edittext.setText(displayName);
        // An empty ringtone shows the default-ringtone label in the editor while the stored field
        // stays empty.
        if (ringtone.contentEquals("")) {
            ringtone_edittext.setText(getContext().getString(R.string.default_ringtone));
        } else {
            ringtone_edittext.setText(ringtone);
        }
        // Both fields are made non-focusable, so their text cannot be typed into directly.
        ringtone_edittext.setFocusable(false);
        picture_edittext.setFocusable(false);
        quickdial_checkbox.setChecked(quickdial);
    }

    /**
     * Read mode hides every labelled setting and shows edit and delete, leaving the voip id field
     * visible but disabled; edit mode reverses this.
     */
    public void setEditMode(boolean editMode) {
        if (editMode) {
            voipID_edittext.setEnabled(true);
            picture_edittext.setEnabled(true);
            displayName_edittext.setEnabled(true);
            ringtone_edittext.setEnabled(true);
            quickdial_checkbox.setEnabled(true);
            edit_button.setVisibility(GONE);
            delete_button.setVisibility(GONE);
            save_button.setVisibility(VISIBLE);
            cancel_button.setVisibility(VISIBLE);
            findViewById(R.id.pictureTextview).setVisibility(VISIBLE);
            picture_edittext.setVisibility(VISIBLE);
            findViewById(R.id.displayNameTextview).setVisibility(VISIBLE);
            displayName_edittext.setVisibility(VISIBLE);
            findViewById(R.id.ringtoneTextview).setVisibility(VISIBLE);
            ringtone_edittext.setVisibility(VISIBLE);
            findViewById(R.id.quickdialTextview).setVisibility(VISIBLE);
            quickdial_checkbox.setVisibility(VISIBLE);
        } else {
            voipID_edittext.setEnabled(false);
            picture_edittext.setEnabled(false);
            displayName_edittext.setEnabled(false);
            ringtone_edittext.setEnabled(false);
            quickdial_checkbox.setEnabled(false);
            edit_button.setVisibility(VISIBLE);
            delete_button.setVisibility(VISIBLE);
            save_button.setVisibility(GONE);
            cancel_button.setVisibility(GONE);
            findViewById(R.id.pictureTextview).setVisibility(GONE);
            picture_edittext.setVisibility(GONE);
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
}
