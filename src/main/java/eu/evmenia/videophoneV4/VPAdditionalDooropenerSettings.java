/*
 * Lets the user configure four additional door opener buttons, each stored in
 * AdditionalDooropenerPreferences under a number from 1 to 4. Tapping an edit button calls
 * enableEditLayout, which records that number in the edit field, shows a shared edit panel and
 * fills it from the stored preferences. Save writes the panel back through save() for that same
 * number, and both save and cancel reset edit to -1 and hide the panel. The type spinner switches
 * the panel between KNX fields and digital output fields, and the digital output list depends on
 * the detected GPIO hardware. Closing or switching buttons while edit is not -1 asks for
 * confirmation first, because unsaved input would be lost.
 */
package eu.evmenia.videophoneV4;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Allows to modify settings of the additional door opener buttons
 */
public class VPAdditionalDooropenerSettings extends Activity {

	//Declaration of GUI elements
	private Button editDooropener1Button = null;
	private Button editDooropener2Button = null;
	private Button editDooropener3Button = null;
	private Button editDooropener4Button = null;
	private LinearLayout editLayout = null;
	private TextView titleTextview = null;
	private LinearLayout knxLayout = null;
	private LinearLayout doLayout = null;
	private EditText textEdittext = null;
	private CheckBox enabledCheckbox = null;
	private Spinner iconSpinner = null;
	private Spinner typeSpinner = null;
	private EditText knxIPEdittext = null;
	private EditText knxRemoteIPEdittext = null;
	private EditText knxUsernameEdittext = null;
	private EditText knxPasswordEdittext = null;
	private EditText knxIDEdittext = null;
	private EditText knxDurationEdittext = null;
	private RadioGroup doRadiogroup = null;
	private RadioButton do1RadioButton = null;
	private RadioButton do2RadioButton = null;
	private RadioButton do3RadioButton = null;
	private RadioButton do4RadioButton = null;
	private EditText doDurationEdittext = null;
	private Button saveButton = null;
	private Button cancelButton = null;
	private Button backButton = null;
	private Button helpButton = null;

	/**
	 * Number of the door opener open in the edit panel (1 to 4), or -1 when the panel is closed;
	 * closeApp uses it to decide whether to warn, and save() uses it as the preference key.
	 */
	private int edit = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.additionaldooropener);
		
		//Binding of GUI elements
        editDooropener1Button = (Button) findViewById(R.id.editDooropener1Button);
        editDooropener2Button = (Button) findViewById(R.id.editDooropener2Button);
        editDooropener3Button = (Button) findViewById(R.id.editDooropener3Button);
        editDooropener4Button = (Button) findViewById(R.id.editDooropener4Button);
        editLayout = (LinearLayout) findViewById(R.id.editLayout);
        titleTextview= (TextView) findViewById(R.id.titleTextview);
        knxLayout = (LinearLayout) findViewById(R.id.knxLayout);
        doLayout = (LinearLayout) findViewById(R.id.doLayout);
        textEdittext = (EditText) findViewById(R.id.textEdittext);
        enabledCheckbox = (CheckBox) findViewById(R.id.enabledCheckbox);
        iconSpinner = (Spinner) findViewById(R.id.iconSpinner);
        typeSpinner = (Spinner) findViewById(R.id.typeSpinner);
        knxIPEdittext = (EditText) findViewById(R.id.knxIPEdittext);
        knxRemoteIPEdittext = (EditText) findViewById(R.id.knxRemoteIPEdittext);
        knxUsernameEdittext = (EditText) findViewById(R.id.knxUsernameEdittext);
        knxPasswordEdittext = (EditText) findViewById(R.id.knxPasswordEdittext);
        knxIDEdittext = (EditText) findViewById(R.id.knxIDEdittext);
        knxDurationEdittext = (EditText) findViewById(R.id.knxDurationEdittext);
        doRadiogroup = (RadioGroup) findViewById(R.id.doRadioGroup);
        do1RadioButton = (RadioButton) findViewById(R.id.do1Radiobutton);
        do2RadioButton = (RadioButton) findViewById(R.id.do2Radiobutton);
        do3RadioButton = (RadioButton) findViewById(R.id.do3Radiobutton);
        do4RadioButton = (RadioButton) findViewById(R.id.do4Radiobutton);
        doDurationEdittext = (EditText) findViewById(R.id.doDurationEdittext);
        saveButton = (Button) findViewById(R.id.saveButton);
        cancelButton = (Button) findViewById(R.id.cancelButton);
        backButton = (Button) findViewById(R.id.backButton);
        helpButton = (Button) findViewById(R.id.helpButton);

        //Initialisation of GUI elements
        setEditButtonListeners();

        saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// save() reads edit, so it has to run before edit is reset to -1 below.
				save();				
				//Fade out editing box
				edit = -1;
				editLayout.setVisibility(View.GONE);
			}
		});
        
        cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//Fade out editing box
				edit = -1;
				editLayout.setVisibility(View.GONE);
			}
		});

        backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeApp();
			}
		});

		helpButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(VPAdditionalDooropenerSettings.this);
				builder.setMessage(R.string.additionalDooropenerHelp);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});

        //Initialisation of the type spinner
    	ArrayAdapter<CharSequence> spinnerAdapter;
        // Without GPIO hardware a restricted type list is loaded, so the spinner may hold fewer
        // entries; enableEditLayout relies on getCount() to catch stored types beyond this list.
        if (!GPIO.gpioPresent()){
        	spinnerAdapter = ArrayAdapter.createFromResource(getBaseContext(), R.array.additionalDooropener_restricted, android.R.layout.simple_spinner_item);
        } else {
        	spinnerAdapter = ArrayAdapter.createFromResource(getBaseContext(), R.array.additionalDooropener, android.R.layout.simple_spinner_item);
        }
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_multiline);
		typeSpinner.setAdapter(spinnerAdapter);
        typeSpinner.setSelection(0);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// Position 0 is the KNX type and position 1 the digital output type, matching the
				// integer that save() stores with saveType.
				if (position == 0){
					//KNX selected
					knxLayout.setVisibility(View.VISIBLE);
					doLayout.setVisibility(View.GONE);
				} else if (position == 1){
					//Digital output selected
					doLayout.setVisibility(View.VISIBLE);
					knxLayout.setVisibility(View.GONE);
					// These two GPIO types expose four selectable outputs, while the two types
					// below expose only output 1. INVISIBLE hides the other buttons but keeps
					// their space, so the layout does not shift. Any other GPIO type leaves the
					// radio buttons as they were.
					if (GPIO.getGpioType() == GPIO.GPIO_A9 || GPIO.getGpioType() == GPIO.GPIO_TZA53){
						do1RadioButton.setVisibility(View.VISIBLE);
						do2RadioButton.setVisibility(View.VISIBLE);
						do3RadioButton.setVisibility(View.VISIBLE);
						do4RadioButton.setVisibility(View.VISIBLE);
					} else if (GPIO.getGpioType() == GPIO.GPIO_CTP08A53){
						do1RadioButton.setVisibility(View.VISIBLE);
						do2RadioButton.setVisibility(View.INVISIBLE);
						do3RadioButton.setVisibility(View.INVISIBLE);
						do4RadioButton.setVisibility(View.INVISIBLE);
					} else if (GPIO.getGpioType() == GPIO.GPIO_KIQ08A53){
						do1RadioButton.setVisibility(View.VISIBLE);
						do2RadioButton.setVisibility(View.INVISIBLE);
						do3RadioButton.setVisibility(View.INVISIBLE);
						do4RadioButton.setVisibility(View.INVISIBLE);
					}
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
				//Do nothing			
			}
		});
	}	
		
    @Override
    public void onPause(){
    	super.onPause();
    	// The activity finishes as soon as it leaves the foreground, so an open edit is discarded
    	// without the warning from closeApp.
    	finish();
    }

	@Override //Handles back button
	public void onBackPressed() {
		closeApp();
	}

    //Allows to close the app, displays a user warning if data is about to be lost
    public void closeApp(){
    	// Any value other than -1 means the panel holds possibly unsaved input. OK finishes
    	// without saving, and Cancel keeps the activity open.
    	if (edit != -1){			        	
        	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setMessage(R.string.additionalDooropenerEditWarning);
        	builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        	    public void onClick(DialogInterface dialog, int which) {
        	    	finish();
        	    }
        	});
        	builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
        	    public void onClick(DialogInterface dialog, int which) {
            	    dialog.dismiss();
        	    }
        	});
        	builder.create().show();
    	} else {
    		finish();
    	}    	
    }
    
    /**
     * Sets listeners for edit buttons
     */
	public void setEditButtonListeners(){
		View.OnClickListener clickListener = new View.OnClickListener(){
			public void onClick(View v) {
				// This local variable shadows the edit field, so the field changes only when
				// enableEditLayout runs, and only if the user confirms any warning. An id outside
				// the four cases keeps the default of 1.
				int edit = 1;
				switch(v.getId()){
				case R.id.editDooropener1Button:
					edit = 1;
					break;
				case R.id.editDooropener2Button:
					edit = 2;
					break;
				case R.id.editDooropener3Button:
					edit = 3;
					break;
				case R.id.editDooropener4Button:
					edit = 4;
					break;
				}
				
				//If an edit layout is already visible, we have to display a warning
				if (editLayout.getVisibility() == View.VISIBLE){			        	
		        	// A final copy is needed so the dialog callback can use the chosen number
		        	// after onClick has returned.
		        	final int i = edit;
		        	final AlertDialog.Builder builder = new AlertDialog.Builder(VPAdditionalDooropenerSettings.this);
		        	builder.setMessage(R.string.additionalDooropenerEditWarning);
		        	builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		        	    public void onClick(DialogInterface dialog, int which) {
		            	    enableEditLayout(i);
		        	    }
		        	});
		        	builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		        	    public void onClick(DialogInterface dialog, int which) {
	                	    dialog.dismiss();
		        	    }
		        	});
		        	builder.create().show();
				} else {
					enableEditLayout(edit);
				}
			}			
		};
		// One shared listener serves all four buttons and tells them apart by view id.
		editDooropener1Button.setOnClickListener(clickListener);
        editDooropener2Button.setOnClickListener(clickListener);
        editDooropener3Button.setOnClickListener(clickListener);
        editDooropener4Button.setOnClickListener(clickListener);
	}
	
	/**
	 * Enables the edit layout
	 * @param additionalDooropener The button to edit: 1-4
	 */
	public void enableEditLayout(int additionalDooropener){
		// Setting edit here marks the panel as open for closeApp and the edit-button warning. It
		// also selects the preference slot that both the getters below and save() use.
		edit = additionalDooropener;
		editLayout.setVisibility(View.VISIBLE);
		// The title resource is looked up by a name built from the number, so 2 resolves to
		// additionalDooropener2Edit; a matching string must exist for each number from 1 to 4.
		int stringID = getResources().getIdentifier("additionalDooropener" + additionalDooropener + "Edit", "string", getPackageName());
		titleTextview.setText(getResources().getString(stringID));
		AdditionalDooropenerPreferences adPreferences = new AdditionalDooropenerPreferences(this);
		textEdittext.setText(adPreferences.getText(edit));
		enabledCheckbox.setChecked(adPreferences.getEnabled(edit));
		
		// The stored icon prefix is matched against doorOpenerSymbolValues to find its spinner
		// position. A null prefix or no match keeps index 0, the first icon. The loop stops at the
		// first equal entry.
		String iconPrefix = adPreferences.getIconPrefix(edit);
		String[] iconPrefixes = getResources().getStringArray(R.array.doorOpenerSymbolValues);
		int index = 0;
		boolean match = false;
		if (iconPrefix != null){
			for (int i = 0; i < iconPrefixes.length && !match; i++){
				if (iconPrefixes[i].contentEquals(iconPrefix)){
					index = i;
					match = true;
				}
			}
		}
		iconSpinner.setSelection(index);
		
		int typeIndex = adPreferences.getType(edit);
		// A stored type can exceed the spinner range, for example a digital output type loaded
		// where the restricted list is in use; such a value falls back to position 0, the KNX
		// type.
		if (typeIndex >= typeSpinner.getCount()){ //If type is not available in the spinner
			typeSpinner.setSelection(0);
		} else {
			// Changing the selection triggers the type listener in onCreate, which shows the KNX
			// or digital output panel for this type.
			typeSpinner.setSelection(typeIndex);
		}
		knxIPEdittext.setText(adPreferences.getKNXIP(edit));
		knxRemoteIPEdittext.setText(adPreferences.getKNXRemoteIP(edit));
		knxUsernameEdittext.setText(adPreferences.getKNXUsername(edit));
		knxPasswordEdittext.setText(adPreferences.getKNXPassword(edit));
		knxIDEdittext.setText(adPreferences.getKNXID(edit));
		knxDurationEdittext.setText(adPreferences.getKNXDuration(edit));
		// The radio button id is resolved by name from the stored output number, so an output of 3
		// selects do3Radiobutton.
		int radioButtonID = getResources().getIdentifier("do" + adPreferences.getDigitalOutput(edit) + "Radiobutton", "id", getPackageName());
		doRadiogroup.check(radioButtonID);
		doDurationEdittext.setText(adPreferences.getDigitalOutputDuration(edit));
	}
	
	/**
	 * Saves changed settings
	 */
	public void save(){
		// Every field is written for the slot in edit, whatever the type is, so the values for the
		// inactive type are kept too.
		AdditionalDooropenerPreferences adPreferences = new AdditionalDooropenerPreferences(this);
		adPreferences.saveText(edit, textEdittext.getText().toString());
		adPreferences.saveEnabled(edit, enabledCheckbox.isChecked());
		String[] iconPrefixes = getResources().getStringArray(R.array.doorOpenerSymbolValues);
		// The spinner position is used as an index into doorOpenerSymbolValues, so the icon
		// spinner entries must be listed in the same order as that array.
		String iconPrefix = iconPrefixes[iconSpinner.getSelectedItemPosition()];
		adPreferences.saveIconPrefix(edit, iconPrefix);
		// The position is saved as the type, which is the same index that enableEditLayout passes
		// to setSelection when the panel is reopened.
		adPreferences.saveType(edit, typeSpinner.getSelectedItemPosition());
		adPreferences.saveKNXIP(edit, knxIPEdittext.getText().toString());
		adPreferences.saveKNXRemoteIP(edit, knxRemoteIPEdittext.getText().toString());
		adPreferences.saveKNXUsername(edit, knxUsernameEdittext.getText().toString());
		adPreferences.saveKNXPassword(edit, knxPasswordEdittext.getText().toString());
		adPreferences.saveKNXID(edit, knxIDEdittext.getText().toString());
		adPreferences.saveKNXDuration(edit, knxDurationEdittext.getText().toString());
		int radioButtonID = doRadiogroup.getCheckedRadioButtonId();
		switch(radioButtonID){
		case R.id.do1Radiobutton:
			adPreferences.saveDigitalOutput(edit, 1);
			break;
		case R.id.do2Radiobutton:
			adPreferences.saveDigitalOutput(edit, 2);
			break;
		case R.id.do3Radiobutton:
			adPreferences.saveDigitalOutput(edit, 3);
			break;
		case R.id.do4Radiobutton:
			adPreferences.saveDigitalOutput(edit, 4);
			break;
		// getCheckedRadioButtonId returns -1 when no button is checked, and that case, like any
		// unknown id, stores output 1.
		default:
			adPreferences.saveDigitalOutput(edit, 1); //Set to default value
		}
		adPreferences.saveDigitalOutputDuration(edit, doDurationEdittext.getText().toString());
	}
	
}
