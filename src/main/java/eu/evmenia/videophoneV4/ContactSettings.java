/*
 * Shows the stored contacts and switches between that list and an edit form for a single contact.
 * onCreate looks up and wires every view, then calls showContactList. The add button (and any
 * other caller of showContactConfig) loads a ContactDB into contactInConfig and copies its values
 * into the form. Save checks that the SIP ID is unique, copies the form back into the contact,
 * then deletes and re-adds the record in VPMainActivity.dbHandler. Cancel returns to the list. The
 * inner dialog builders for ringtone, camera, image and network scan write either into form fields
 * or straight into contactInConfig, whose non-null value marks an open form that back, home and up
 * must confirm before leaving.
 */
package eu.evmenia.videophoneV4;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import eu.evmenia.videophoneV4.camera.CameraInterface;
import eu.evmenia.videophoneV4.db.ContactDB;
import eu.evmenia.videophoneV4.device_discovery.DeviceDiscoveryListAdapter;
import eu.evmenia.videophoneV4.device_discovery.DeviceDiscoveryRequest;
import eu.evmenia.videophoneV4.device_discovery.DeviceDiscoveryResponse;

import java.util.ArrayList;
import java.util.HashMap;

import javax.jmdns.ServiceInfo;

/**
 * Besides the Activity lifecycle, the contact list and the dialogs reach back into this class
 * through the protected showContactList and showContactConfig, and through the shared fields
 * contactInConfig and the form views.
 */
public class ContactSettings extends Activity
{
	/**
	 * Chooses the SIP ID rule on save: NEW rejects any ID already stored, while EDIT also accepts
	 * the contact's own current ID.
	 */
	public enum ConfigType
	{
		NEW,
		EDIT
	}
	
	/**
	 * Request code passed to startActivityForResult in openGalleryForContactImage and matched
	 * again in onActivityResult.
	 */
	private static final int SELECT_CONTACT_IMAGE_FROM_GALLERY = 1;
	
	// Screen settings
	private static final int SCREEN_WIDTH_THRESHOLD = 900;
	/**
	 * Used with SCREEN_WIDTH_THRESHOLD in adjustWidth, and both must hold: a layout 1280 px wide
	 * at density 1.0 is halved to 640, while the same width at density 1.5 is left alone.
	 */
	private static final float DISPLAY_DENSITY_THRESHOLD = (float) 1.1;
	
	// Top-level button area
	private LinearLayout contactTopButtonLayout = null;
	private Button addContactButton = null;
	private Button scanContactButton = null;
	private Button helpContactButton = null;
	
	// Contacts list
	private ListView contactListView = null;
	private TextView noContactsTextView = null;
	
	// Configuration area
	private View contactConfigLayout = null;
	private TextView contactTitleTextView = null;
	private EditText contactSipIDEditText = null;
	private EditText contactDisplayNameEditText = null;
	private EditText contactRingtoneEditText = null;
	private CheckBox contactQuickdialCheckBox = null;
	private CheckBox contactOutdoorStationCheckBox = null;
	private Spinner contactTemplateIDSpinner = null;
	private EditText contactDtmfPrimaryEditText = null;
	private EditText contactDtmfAuxiliaryEditText = null;
	private EditText contactDtmfAcceptEditText = null;
	private EditText contactDtmfHangupEditText = null;
	private TextView contactImagePathTextView = null;
	private Spinner contactMediaTypeSpinner = null;
	private Button contactCameraButton = null;
	private EditText contactImagePathEditText = null;
	private Button saveContactConfigButton = null;
	private Button cancelContactConfigButton = null;
	
	/**
	 * Contact being edited, or null while the list is shown. showContactConfig sets it,
	 * showContactList clears it, and back, home and up test it to decide between finishing and
	 * asking for confirmation. CameraDialogBuilder writes its values into this object directly, so
	 * they reach the database only when the main form is saved.
	 */
	private ContactDB contactInConfig = null;
	/**
	 * Set together with contactInConfig in showContactConfig but never cleared, so it keeps its
	 * last value while the list is shown.
	 */
	private ConfigType contactInConfig_ConfigType = null;
	/**
	 * Created once in configureContactListView; showContactList asks it to reload before it checks
	 * the count.
	 */
	private ContactListAdapter contactListAdapter = null;
	
	/**
	 * The order matters: loadViews must fill the fields before any configure method uses them, and
	 * showContactList needs the adapter created by configureContactListView. adjustWidth only
	 * registers a listener, so its work happens after the first layout.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Takes the orientation from the static field on VPMainActivity, so this screen follows
		// whatever the main activity has set.
		setRequestedOrientation(VPMainActivity.orientation);
		setContentView(R.layout.contact_settings);
		adjustWidth();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		loadViews();
		configureAddContactButton();
		configureScanContactButton();
		configureHelpContactButton();
		configureContactListView();
		configureContactRingtoneEditText();
		configureContactOutdoorStationCheckBox();
		configureContactTemplateIDSpinner();
		configureContactMediaTypeSpinner();
		configureContactCameraButton();
		configureContactImagePathEditText();
		configureSaveContactConfigButton();
		configureCancelContactConfigButton();
		
		showContactList();
	}
	
	/**
	 * Handles only the gallery pick started by openGalleryForContactImage. The chosen URI is
	 * turned into a file path by Utils and put into the form's image path field. It is written to
	 * the contact only when Save is pressed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
	{
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		
		if (requestCode == SELECT_CONTACT_IMAGE_FROM_GALLERY && imageReturnedIntent != null)
		{
			Uri selectedImageUri = imageReturnedIntent.getData();
			// A returned intent without data is ignored, and the field keeps its previous text.
			if (selectedImageUri != null)
				contactImagePathEditText.setText(Utils.getAbsolutePathOfURI(this, selectedImageUri));
		}
	}
	
	/**
	 * The action bar's up arrow follows the same rule as the back key in onKeyDown: it finishes at
	 * once from the list but asks for confirmation while a contact is open.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Create warning dialog to ask if the user wants to exit without saving the contact
				if (contactInConfig == null)
					finish();
				else
				{
					AlertDialog dialog = new InConfigWarningDialogBuilder(this).create();
					dialog.show();
				}
				// Returning true consumes the event, so the default up navigation never runs.
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Back and home are always consumed. With a form open, confirming the dialog returns to the
	 * list without finishing, so a second press is needed to leave the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)
		{
			// Create warning dialog to ask if the user wants to exit without saving the contact
			if (contactInConfig == null)
				finish();
			else
			{
				AlertDialog dialog = new InConfigWarningDialogBuilder(this).create();
				dialog.show();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The width is only known after layout, so the check runs in a global layout callback.
	 */
	private void adjustWidth()
	{
		// Halves the width of the main layout on wide screens with a low display density
		final View mainLayout = findViewById(R.id.contactMainLayout);
		ViewTreeObserver vto = mainLayout.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// The listener is removed first because setLayoutParams triggers a new layout
				// pass; if it stayed registered, a 2000 px layout would be halved to 1000 and then
				// again to 500.
				mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				
				int layoutWidth = mainLayout.getWidth();
				
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				float logicalDensity = metrics.density;
				
				if (layoutWidth > SCREEN_WIDTH_THRESHOLD && logicalDensity < DISPLAY_DENSITY_THRESHOLD)
				{
					ViewGroup.LayoutParams layoutParams = mainLayout.getLayoutParams();
					layoutParams.width = layoutWidth / 2;
					mainLayout.setLayoutParams(layoutParams);
				}
			}
		});
	}
	
	/**
	 * Must run after setContentView, because every lookup goes through the inflated
	 * contact_settings layout.
	 */
	private void loadViews()
	{
		contactTopButtonLayout = (LinearLayout)findViewById(R.id.contactTopButtonLayout);
		addContactButton = (Button)findViewById(R.id.addContactButton);
		scanContactButton = (Button)findViewById(R.id.scanContactButton);
		helpContactButton = (Button)findViewById(R.id.helpContactButton);
		
		contactListView = (ListView)findViewById(R.id.contactListView);
		noContactsTextView = (TextView)findViewById(R.id.noContactsTextView);
		
		contactConfigLayout = findViewById(R.id.contactConfigLayout);
		contactTitleTextView = (TextView)findViewById(R.id.contactTitleTextView);
		contactSipIDEditText = (EditText)findViewById(R.id.contactSipIDEditText);
		contactDisplayNameEditText = (EditText)findViewById(R.id.contactDisplayNameEditText);
		contactRingtoneEditText = (EditText)findViewById(R.id.contactRingtoneEditText);
		contactQuickdialCheckBox = (CheckBox)findViewById(R.id.contactQuickdialCheckBox);
		contactOutdoorStationCheckBox = (CheckBox)findViewById(R.id.contactOutdoorStationCheckBox);
		contactTemplateIDSpinner = (Spinner)findViewById(R.id.contactTemplateIDSpinner);
		contactDtmfPrimaryEditText = (EditText)findViewById(R.id.contactDtmfPrimaryEditText);
		contactDtmfAuxiliaryEditText = (EditText)findViewById(R.id.contactDtmfAuxiliaryEditText);
		contactDtmfAcceptEditText = (EditText)findViewById(R.id.contactDtmfAcceptEditText);
		contactDtmfHangupEditText = (EditText)findViewById(R.id.contactDtmfHangupEditText);
		contactImagePathTextView = (TextView)findViewById(R.id.contactImagePathTextView);
		contactMediaTypeSpinner = (Spinner)findViewById(R.id.contactMediaTypeSpinner);
		contactCameraButton = (Button)findViewById(R.id.contactCameraButton);
		contactImagePathEditText = (EditText)findViewById(R.id.contactImagePathEditText);
		saveContactConfigButton = (Button)findViewById(R.id.saveContactConfigButton);
		cancelContactConfigButton = (Button)findViewById(R.id.cancelContactConfigButton);
	}
	
	/**
	 * A null SIP ID makes showContactConfig build an empty ContactDB in NEW mode.
	 */
	private void configureAddContactButton()
	{
		addContactButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showContactConfig(null); // null means new contact
			}
		});
	}
	
	/**
	 * The dialog builder also serves as the discovery callback, so the request can pass its
	 * results back to the dialog it created. The dialog is shown before discovery starts so the
	 * progress bar is visible during the scan.
	 */
	private void configureScanContactButton()
	{
		scanContactButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DeviceDiscoveryDialogBuilder dialogBuilder = new DeviceDiscoveryDialogBuilder(ContactSettings.this);
				AlertDialog dialog = dialogBuilder.create();
				dialog.show();
				
				// Send the scanning request to find devices on the current network
				DeviceDiscoveryRequest request = new DeviceDiscoveryRequest(ContactSettings.this, dialogBuilder);
				// Results come back through DeviceDiscoveryDialogBuilder.deviceDiscoveryDone once
				// the scan ends.
				request.startDiscovery(DeviceDiscoveryRequest.TIMEOUT_MS);
			}
		});
		
		// Visibility is decided once in onCreate, so changing the VoIP mode takes effect only when
		// this screen is opened again.
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// The scan button is only shown in direct SIP mode
		if (sharedPrefs.getString("voipMode", getString(R.string.localVoipSipModeValueDefault)).contentEquals(getString(R.string.localVoipSipModeValueDirect)))
			scanContactButton.setVisibility(View.VISIBLE);
		else
			scanContactButton.setVisibility(View.GONE);
	}
	
	private void configureHelpContactButton()
	{
		helpContactButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(ContactSettings.this);
				builder.setTitle(R.string.help);
				builder.setMessage(R.string.contactHelpMessage);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
		            @Override
		        	public void onClick(DialogInterface dialog, int which)
		        	{
		                dialog.dismiss();
		        	}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
	}
	
	/**
	 * The list adapter is built once here and reused; showContactList refreshes its data rather
	 * than replacing it.
	 */
	private void configureContactListView()
	{
		contactListAdapter = new ContactListAdapter(this, this);
		contactListView.setAdapter(contactListAdapter);
	}
	
	/**
	 * The ringtone field opens a picker instead of being edited. The picker's OK button writes
	 * either a resource path or a ringtone URI string back into this field.
	 */
	private void configureContactRingtoneEditText()
	{
		contactRingtoneEditText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				RingtoneDialogBuilder dialogBuilder = new RingtoneDialogBuilder(ContactSettings.this);
				AlertDialog dialog = dialogBuilder.create();
				dialog.show();
			}
		});
	}
	
	/**
	 * The listener shows or hides the template spinner and the four DTMF fields together with
	 * their labels. GONE also frees their space in the layout. CompoundButton only calls it when
	 * the checked state really changes, so until the first change the visibility comes from the
	 * layout.
	 */
	private void configureContactOutdoorStationCheckBox()
	{
		contactOutdoorStationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				int visibility;
				if (isChecked == true)
				{
					contactOutdoorStationCheckBox.setText(R.string.contactOutdoorStationEnabled);
					visibility = View.VISIBLE;
				}
				else
				{
					contactOutdoorStationCheckBox.setText(R.string.contactOutdoorStationDisabled);
					visibility = View.GONE;
				}
				
				findViewById(R.id.contactTemplateTextView).setVisibility(visibility);
				contactTemplateIDSpinner.setVisibility(visibility);
				findViewById(R.id.contactDtmfPrimaryTextView).setVisibility(visibility);
				contactDtmfPrimaryEditText.setVisibility(visibility);
				findViewById(R.id.contactDtmfAuxiliaryTextView).setVisibility(visibility);
				contactDtmfAuxiliaryEditText.setVisibility(visibility);
				findViewById(R.id.contactDtmfAcceptTextView).setVisibility(visibility);
				contactDtmfAcceptEditText.setVisibility(visibility);
				findViewById(R.id.contactDtmfHangupTextView).setVisibility(visibility);
				contactDtmfHangupEditText.setVisibility(visibility);
			}
		});
	}
	
	/**
	 * Also called again from showContactConfig after the adapter has been cleared. The entries and
	 * values arrays must have the same length and order, because the position selected in one is
	 * used as an index into the other.
	 */
	private void configureContactTemplateIDSpinner()
	{
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.intercomTemplateEntries, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		contactTemplateIDSpinner.setAdapter(adapter);
		contactTemplateIDSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// The template ID at the selected position picks the template; the four DTMF
				// fields are then filled from the template array at indexes taken from integer
				// resources. Any DTMF text the user typed is overwritten each time a template is
				// selected.
				String templateID = getResources().getStringArray(R.array.intercomTemplateValues)[position];
				String[] template = Utils.getIntercomTemplate(ContactSettings.this, templateID);
				
				contactDtmfPrimaryEditText.setText(template[getResources().getInteger(R.integer.intercomTemplateDtmfPrimaryIndex)]);
				contactDtmfAuxiliaryEditText.setText(template[getResources().getInteger(R.integer.intercomTemplateDtmfAuxiliaryIndex)]);
				contactDtmfAcceptEditText.setText(template[getResources().getInteger(R.integer.intercomTemplateDtmfAcceptIndex)]);
				contactDtmfHangupEditText.setText(template[getResources().getInteger(R.integer.intercomTemplateDtmfHangupIndex)]);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
	}
	
	/**
	 * Shows the image path for the image type, the camera button for the camera stream type, and
	 * neither for no media. A value that matches none of the three leaves the visibility
	 * unchanged.
	 */
	private void configureContactMediaTypeSpinner()
	{
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.mediaTypeEntries, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		contactMediaTypeSpinner.setAdapter(adapter);
		contactMediaTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				String mediaType = getResources().getStringArray(R.array.mediaTypeValues)[position];
				
				if (mediaType.contentEquals(getString(R.string.mediaTypeValueNoMedia)) == true)
				{
					// INVISIBLE rather than GONE keeps the label's space in the layout, so the
					// rows below it don't move when switching types.
					contactImagePathTextView.setVisibility(View.INVISIBLE);
					contactCameraButton.setVisibility(View.GONE);
					contactImagePathEditText.setVisibility(View.GONE);
				}
				else if (mediaType.contentEquals(getString(R.string.mediaTypeValueImage)) == true)
				{
					contactImagePathTextView.setVisibility(View.VISIBLE);
					contactCameraButton.setVisibility(View.GONE);
					contactImagePathEditText.setVisibility(View.VISIBLE);
				}
				else if (mediaType.contentEquals(getString(R.string.mediaTypeValueCameraStream)) == true)
				{
					contactImagePathTextView.setVisibility(View.INVISIBLE);
					contactCameraButton.setVisibility(View.VISIBLE);
					contactImagePathEditText.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
	}
	
	/**
	 * The camera dialog edits the camera settings of contactInConfig directly rather than any
	 * field of the main form.
	 */
	private void configureContactCameraButton()
	{
		contactCameraButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CameraDialogBuilder dialogBuilder = new CameraDialogBuilder(ContactSettings.this);
				AlertDialog dialog = dialogBuilder.create();
				dialog.show();
			}
		});
	}
	
	/**
	 * Clicking the image path field opens a dialog that is pre-filled with the field's text and
	 * can also start the gallery picker.
	 */
	private void configureContactImagePathEditText()
	{
		contactImagePathEditText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ImageDialogBuilder dialogBuilder = new ImageDialogBuilder(ContactSettings.this);
				AlertDialog dialog = dialogBuilder.create();
				dialog.show();
			}
		});
	}
	
	private void configureSaveContactConfigButton()
	{
		saveContactConfigButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The ID is valid when the trimmed text is non-empty and either no stored contact
				// has it or, in EDIT mode, it equals the contact's current ID. For example,
				// keeping "door1" while editing "door1" passes, renaming it to a "door2" that
				// already exists fails, and a new contact named "door1" fails if "door1" exists.
				boolean sipIDIsValid = false;
				String sipIDText = contactSipIDEditText.getText().toString().trim();
				if (sipIDText != null && sipIDText.length() != 0)
				{
					if (contactInConfig_ConfigType == ConfigType.NEW)
					{
						sipIDIsValid = !VPMainActivity.dbHandler.existsContactWithSipID(sipIDText);
					}
					else if (contactInConfig_ConfigType == ConfigType.EDIT)
					{
						sipIDIsValid = !VPMainActivity.dbHandler.existsContactWithSipID(sipIDText) ||
								(VPMainActivity.dbHandler.existsContactWithSipID(sipIDText) && sipIDText.contentEquals(contactInConfig.getSipID()));
					}
				}
				
				if (sipIDIsValid == true)
				{
					// The ID is captured before it is overwritten, so the old database record can
					// be deleted and the spy camera preference compared against it.
					String oldSipID = contactInConfig.getSipID();
					
					contactInConfig.setSipID(sipIDText);
					contactInConfig.setDisplayName(contactDisplayNameEditText.getText().toString());
					contactInConfig.setRingtone(contactRingtoneEditText.getText().toString());
					contactInConfig.setQuickdial(contactQuickdialCheckBox.isChecked());
					contactInConfig.setOutdoorStation(contactOutdoorStationCheckBox.isChecked());
					// The spinner position is mapped through the values array and parsed as an
					// int; a value that is not numeric would throw NumberFormatException here.
					contactInConfig.setTemplateID(Integer.parseInt(getResources().getStringArray(R.array.intercomTemplateValues)[contactTemplateIDSpinner.getSelectedItemPosition()]));
					contactInConfig.setDtmfPrimary(contactDtmfPrimaryEditText.getText().toString());
					contactInConfig.setDtmfAuxiliary(contactDtmfAuxiliaryEditText.getText().toString());
					contactInConfig.setDtmfAccept(contactDtmfAcceptEditText.getText().toString());
					contactInConfig.setDtmfHangup(contactDtmfHangupEditText.getText().toString());
					// showContactConfig restores this with setSelection(getMediaType()), treating
					// the stored value as a position, so the round trip holds only while each
					// media type value equals its position.
					contactInConfig.setMediaType(Integer.parseInt(getResources().getStringArray(R.array.mediaTypeValues)[contactMediaTypeSpinner.getSelectedItemPosition()]));
					contactInConfig.setImagePath(contactImagePathEditText.getText().toString());
					
					// Since camera type intercom can only be used when intercom is also used, this correction makes sure that this is the case
					if (contactInConfig.getCamera1Type().contentEquals(getString(R.string.cameraTypeValueIntercom)) == true &&
							(contactInConfig.getTemplateID() == Integer.parseInt(getString(R.string.intercomTemplateManualConfigID)) || contactInConfig.isOutdoorStation() == false))
					{
						contactInConfig.setCamera1Type(getString(R.string.cameraTypeValueRtsp));
					}
					
					// Delete then add, so a renamed contact replaces its old record instead of
					// leaving a copy under the old ID.
					VPMainActivity.dbHandler.deleteContact(oldSipID); // Contacts are uniquely identified by SIP ID
					VPMainActivity.dbHandler.addContact(contactInConfig);
					
					SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ContactSettings.this);
					// The spy camera preference follows a renamed contact. If it pointed at
					// "door1" and the contact is saved as "door2" with the camera stream media
					// type, it becomes "door2"; with any other media type it falls back to the
					// automatic entry.
					if (sharedPrefs.getString("spyCamera", getString(R.string.spyCameraAutoEntryValue)).contentEquals(oldSipID) == true)
					{
						SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
						// The media type is stored as an int, so it is turned back into a string
						// to compare it with the resource value.
						if (String.valueOf(contactInConfig.getMediaType()).contentEquals(getString(R.string.mediaTypeValueCameraStream)) == true)
							prefsEditor.putString("spyCamera", contactInConfig.getSipID()); // Update the spy camera device
						else
							prefsEditor.putString("spyCamera", getString(R.string.spyCameraAutoEntryValue)); // Set the spy camera device to "automatic"
						// commit writes the preference synchronously before the list is shown
						// again.
						prefsEditor.commit();
					}
					
					// Clears contactInConfig, so back and up no longer ask for confirmation.
					showContactList();
				}
				else
				{
					// Shown for an empty or duplicate ID; the form stays open with the user's
					// input untouched.
					AlertDialog.Builder sipIDErrorDialogBuilder = new AlertDialog.Builder(ContactSettings.this);
					sipIDErrorDialogBuilder.setTitle(R.string.voipID);
					sipIDErrorDialogBuilder.setMessage(R.string.error21Message);
					sipIDErrorDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();
						}
					});
					AlertDialog sipIdErrorDialog = sipIDErrorDialogBuilder.create();
					sipIdErrorDialog.show();
				}
			}
		});
	}
	
	/**
	 * Nothing is written to dbHandler here; leaving the form only drops the reference in
	 * contactInConfig.
	 */
	private void configureCancelContactConfigButton()
	{
		cancelContactConfigButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showContactList();
			}
		});
	}
	
	/**
	 * Also called from the discovery dialog after scanned devices are saved. Clearing
	 * contactInConfig here is what ends the form state for the back, home and up handlers.
	 */
	protected void showContactList()
	{
		// Reset configuration to be sure
		contactInConfig = null;
		
		// Hide configuration area
		contactConfigLayout.setVisibility(View.GONE);
		
		// Show button area
		contactTopButtonLayout.setVisibility(View.VISIBLE);
		
		// Update contact list
		contactListAdapter.updateAndNotify();
		// With zero contacts the list view is not made visible again, so it keeps the GONE state
		// that showContactConfig gave it.
		if (contactListAdapter.getCount() == 0)
			noContactsTextView.setVisibility(View.VISIBLE);
		else
		{
			noContactsTextView.setVisibility(View.GONE);
			contactListView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * A null or empty ID starts a new contact; any other ID is looked up in dbHandler. If the
	 * lookup returns null, contactInConfig becomes null and the form is not shown, while the
	 * config type is still set to EDIT.
	 */
	protected void showContactConfig(String contactListItemSipID)
	{
		if (contactListItemSipID == null || contactListItemSipID.length() == 0)
		{
			contactInConfig = new ContactDB("");
			contactInConfig_ConfigType = ConfigType.NEW;
		}
		else
		{
			contactInConfig = VPMainActivity.dbHandler.getContactBySipID(contactListItemSipID);
			contactInConfig_ConfigType = ConfigType.EDIT;
		}
		
		if (contactInConfig != null)
		{
			// Hide button area
			contactTopButtonLayout.setVisibility(View.GONE);
			
			// Hide contact list
			contactListView.setVisibility(View.GONE);
			noContactsTextView.setVisibility(View.GONE);
			
			// Load contact values
			if (contactInConfig_ConfigType == ConfigType.NEW)
				contactTitleTextView.setText(R.string.newContact);
			else if (contactInConfig_ConfigType == ConfigType.EDIT)
			{
				// Example: display name "Front door" with ID "door1" gives the edit prefix
				// followed by " Front door (door1)"; without a display name only the ID follows
				// the prefix.
				String contactIDToUse = contactInConfig.getSipID();
				String displayName = contactInConfig.getDisplayName();
				if (displayName != null && displayName.length() != 0)
					contactIDToUse = displayName + " (" + contactIDToUse + ")";
				contactIDToUse = getString(R.string.editContactPrefix) + " " + contactIDToUse;
				
				contactTitleTextView.setText(contactIDToUse);
			}
			contactSipIDEditText.setText(contactInConfig.getSipID());
			contactDisplayNameEditText.setText(contactInConfig.getDisplayName());
			// An empty stored ringtone shows the default_ringtone string. Saving then stores that
			// string as the ringtone.
			if (contactInConfig.getRingtone() != null && contactInConfig.getRingtone().length() != 0)
				contactRingtoneEditText.setText(contactInConfig.getRingtone());
			else
				contactRingtoneEditText.setText(R.string.default_ringtone);
			contactQuickdialCheckBox.setChecked(contactInConfig.isQuickdial());
			contactOutdoorStationCheckBox.setChecked(contactInConfig.isOutdoorStation());
			
			// Clearing and rebuilding the adapter makes the following setSelection a fresh
			// selection, so the template listener fills the DTMF fields for the loaded contact's
			// template.
			contactTemplateIDSpinner.setAdapter(null);
			configureContactTemplateIDSpinner();
			contactTemplateIDSpinner.setSelection(Utils.getIntercomTemplateIndex(this, contactInConfig.getTemplateID()));
			if (contactInConfig_ConfigType == ConfigType.EDIT)
			{
				// For an edited contact, the stored DTMF values are put back 250 ms later so they
				// replace the template defaults that the spinner callback writes. This relies on
				// the callback having run within that delay. A new contact keeps the template
				// defaults.
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						// These values must be loaded with a time delay, otherwise the setOnItemSelectedListener method of the spinner overwrites them
						contactDtmfPrimaryEditText.setText(contactInConfig.getDtmfPrimary());
						contactDtmfAuxiliaryEditText.setText(contactInConfig.getDtmfAuxiliary());
						contactDtmfAcceptEditText.setText(contactInConfig.getDtmfAccept());
						contactDtmfHangupEditText.setText(contactInConfig.getDtmfHangup());
					}
				}, 250);
			}
			
			// The stored media type is used directly as the spinner position.
			contactMediaTypeSpinner.setSelection(contactInConfig.getMediaType());
			contactImagePathEditText.setText(contactInConfig.getImagePath());
			
			// Show configuration area
			contactConfigLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Yes clicks the form's cancel button, which returns to the list without finishing the
	 * activity; No only closes the dialog.
	 */
	public class InConfigWarningDialogBuilder extends AlertDialog.Builder
	{
		public InConfigWarningDialogBuilder(Context context)
		{
			super(context);
			configureDialogUI();
		}
		
		private void configureDialogUI()
		{
			setMessage(R.string.inConfigWarning);
			setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					// Perform the same task as the 'cancel' button
					cancelContactConfigButton.performClick();
					
					dialog.dismiss();
				}
			});
			setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					// Do nothing, just close the dialog
					dialog.dismiss();
				}
			});
		}
	}
	
	// Ringtone Dialog
	public class RingtoneDialogBuilder extends AlertDialog.Builder
	{
		private Context context = null;
		private ListView ringtoneListView = null;
		/**
		 * Created in the constructor after the dialog UI is set up, used to preview the clicked
		 * ringtone, and released when the dialog is dismissed.
		 */
		private MediaPlayer ringtoneMediaPlayer = null;
		/**
		 * Titles shown in the list; ringtoneFiles holds the playable path or URI at the same
		 * index.
		 */
		private String[] ringtoneList = null;
		private String[] ringtoneFiles = null;
		
		protected RingtoneDialogBuilder(Context context)
		{
			super(context);
			this.context = context;
			loadRingtones();
			configureDialogUI();
			ringtoneMediaPlayer = new MediaPlayer();
			ringtoneMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		
		/**
		 * App ringtones come first, then system ringtones from RingtoneManager. For example, 3 app
		 * entries and 20 system ringtones give 23 entries, with the system ones at indexes 3 to
		 * 22.
		 */
		private void loadRingtones()
		{
			String[] evmenia_ringtones = context.getResources().getStringArray(R.array.evmenia_ringtones); 
			String[] evmenia_ringtones_files = context.getResources().getStringArray(R.array.evmenia_ringtones_files);
			
			RingtoneManager ringtoneManager = new RingtoneManager(context);
			ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);
			Cursor cursor = ringtoneManager.getCursor();
			cursor.getCount();
			
			ringtoneList = new String[evmenia_ringtones.length + cursor.getCount()];
			ringtoneFiles = new String[ringtoneList.length];
			int i = 0;
			for (; i < evmenia_ringtones.length; i++)
			{
				ringtoneList[i] = evmenia_ringtones[i];
				// evmenia_ringtones_files must be at least as long as evmenia_ringtones.
				ringtoneFiles[i] = evmenia_ringtones_files[i];
			}
			while (cursor.moveToNext() == true)
			{
				ringtoneList[i] = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
				// System entries store the ringtone URI at the cursor's position as a string, so
				// the same Uri.parse call plays both kinds of entry.
				ringtoneFiles[i] = ringtoneManager.getRingtoneUri(cursor.getPosition()).toString();
				i++;
			}
			// The cursor is closed once both arrays are filled; the titles and URIs stay in the
			// two arrays.
			cursor.close();
		}
		
		private void configureDialogUI()
		{
			// LAYOUT_INFLATER_SERVICE is the Context constant, visible here through the enclosing
			// Activity.
			LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(R.layout.ringtone_dialog, null);
			setView(view);
			
			setTitle(R.string.ringtone);
			
			ringtoneListView = (ListView)view.findViewById(R.id.ringtoneListview);
			ringtoneListView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.select_dialog_singlechoice, ringtoneList));
			ringtoneListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			ringtoneListView.setBackgroundColor(Color.WHITE);
			ringtoneListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					try
					{
						parent.setSelection(position);
						// The clicked position is kept in the list view's tag for the OK button.
						// It is set before playback, so it is recorded even if playback fails.
						ringtoneListView.setTag(position);
						
						// The player is stopped and reset before the new source, since MediaPlayer
						// accepts setDataSource only from its idle state. prepare blocks until the
						// file is ready.
						if (ringtoneMediaPlayer.isPlaying() == true)
							ringtoneMediaPlayer.stop();
						ringtoneMediaPlayer.reset();
						ringtoneMediaPlayer.setDataSource(context, Uri.parse(ringtoneFiles[position]));
						ringtoneMediaPlayer.prepare();
						ringtoneMediaPlayer.start();
					}
					catch (Exception e)
					{
					}
				}
			});
			// Runs for every way the dialog closes, both buttons included, so the preview stops
			// and the player's resources are freed. A later click on the ringtone field builds a
			// new builder with its own player.
			setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					if (ringtoneMediaPlayer.isPlaying() == true)
						ringtoneMediaPlayer.stop();
					ringtoneMediaPlayer.reset();
					ringtoneMediaPlayer.release();
				}
			});
			
			setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
				}
			});
			setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					// With no item clicked the tag is null and the default_ringtone string is
					// written; otherwise the path or URI at the tagged index is written.
					String selectedRingtone = context.getString(R.string.default_ringtone);
					
					if (ringtoneListView.getTag() != null && ringtoneListView.getTag().toString().length() > 0)
						selectedRingtone = ringtoneFiles[Integer.parseInt(ringtoneListView.getTag().toString())];
					
					contactRingtoneEditText.setText(selectedRingtone);
					
					dialog.dismiss();
				}
			});
		}
	}
	
	// Camera config Dialog
	public class CameraDialogBuilder extends AlertDialog.Builder
	{
		/**
		 * The camera fields come in two parallel groups. Camera 2 has no overlay controls, while
		 * camera 1 adds the overlay layout and spinner.
		 */
		private Context context = null;
		
		private Spinner camera1TypeSpinner = null;
		private TextView camera1PrefixTextView = null;
		private EditText camera1UrlEditText = null;
		private TextView camera1UrlTextView = null;
		private LinearLayout camera1RemoteLinearLayout = null;
		private TextView camera1RemotePrefixTextView = null;
		private EditText camera1RemoteUrlEditText = null;
		private EditText camera1UsernameEditText = null;
		private EditText camera1PasswordEditText = null;
		private EditText camera1ArchiveDelayEditText = null;
		private LinearLayout camera1OverlayLinearLayout = null;
		private Spinner camera1OverlaySpinner = null;
		
		private CheckBox camera2CheckBox = null;
		private LinearLayout camera2LinearLayout = null;
		private Spinner camera2TypeSpinner = null;
		private TextView camera2PrefixTextView = null;
		private EditText camera2UrlEditText = null;
		private TextView camera2UrlTextView = null;
		private LinearLayout camera2RemoteLinearLayout = null;
		private TextView camera2RemotePrefixTextView = null;
		private EditText camera2RemoteUrlEditText = null;
		private EditText camera2UsernameEditText = null;
		private EditText camera2PasswordEditText = null;
		private EditText camera2ArchiveDelayEditText = null;
		
		public CameraDialogBuilder(Context context)
		{
			super(context);
			this.context = context;
			configureDialogUI();
		}
		
		/**
		 * Loads the dialog from contactInConfig and writes it back on OK. It reads the main form's
		 * template spinner and outdoor station box to decide whether camera 1 may use the intercom
		 * type.
		 */
		private void configureDialogUI()
		{
			LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(R.layout.camera_dialog, null);
			setView(view);
			
			// Not cancelable, so the dialog closes only through OK or Cancel.
			setCancelable(false);
			setTitle(R.string.cameraConfig);
			
			// AlertDialog.Builder has no getWindow, so this is the activity's window; it keeps the
			// soft keyboard hidden when the dialog opens.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			
			camera1TypeSpinner = (Spinner)view.findViewById(R.id.camera1TypeSpinner);
			camera1PrefixTextView = (TextView)view.findViewById(R.id.camera1PrefixTextview);
			camera1UrlEditText = (EditText)view.findViewById(R.id.camera1URLEdittext);
			camera1UrlTextView = (TextView)view.findViewById(R.id.camera1IPTextview);
			camera1RemoteLinearLayout = (LinearLayout)view.findViewById(R.id.camera1RemoteLinearLayout);
			camera1RemotePrefixTextView = (TextView)view.findViewById(R.id.camera1RemotePrefixTextview);
			camera1RemoteUrlEditText = (EditText)view.findViewById(R.id.camera1RemoteURLEdittext);
			camera1UsernameEditText = (EditText)view.findViewById(R.id.camera1UsernameEdittext);
			camera1PasswordEditText = (EditText)view.findViewById(R.id.camera1PasswordEdittext);
			camera1ArchiveDelayEditText = (EditText)view.findViewById(R.id.camera1ArchiveWaitEdittext);
			camera1OverlayLinearLayout = (LinearLayout)view.findViewById(R.id.camera1OverlayLayout);
			camera1OverlaySpinner = (Spinner)view.findViewById(R.id.camera1OverlaySpinner);
			
			camera2CheckBox = (CheckBox)view.findViewById(R.id.camera2CheckBox);
			camera2LinearLayout = (LinearLayout)view.findViewById(R.id.camera2LinearLayout);
			camera2TypeSpinner = (Spinner)view.findViewById(R.id.camera2TypeSpinner);
			camera2PrefixTextView = (TextView)view.findViewById(R.id.camera2PrefixTextview);
			camera2UrlEditText = (EditText)view.findViewById(R.id.camera2URLEdittext);
			camera2UrlTextView = (TextView)view.findViewById(R.id.camera2IPTextview);
			camera2RemoteLinearLayout = (LinearLayout)view.findViewById(R.id.camera2RemoteLinearLayout);
			camera2RemotePrefixTextView = (TextView)view.findViewById(R.id.camera2RemotePrefixTextview);
			camera2RemoteUrlEditText = (EditText)view.findViewById(R.id.camera2RemoteURLEdittext);
			camera2UsernameEditText = (EditText)view.findViewById(R.id.camera2UsernameEdittext);
			camera2PasswordEditText = (EditText)view.findViewById(R.id.camera2PasswordEdittext);
			camera2ArchiveDelayEditText = (EditText)view.findViewById(R.id.camera2ArchiveWaitEdittext);
			
			// Two adapters: camera 1 gets the full list only when intercom is allowed, and camera
			// 2 always gets the limited one.
			ArrayAdapter<CharSequence> adapterFull = ArrayAdapter.createFromResource(context, R.array.cameraTypes, android.R.layout.simple_spinner_item);
			adapterFull.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			ArrayAdapter<CharSequence> adapterLimited = ArrayAdapter.createFromResource(context, R.array.cameraTypes_limited, android.R.layout.simple_spinner_item);
			adapterLimited.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Shared by both type spinners; the parent's ID picks which camera's views are
			// updated. Positions are compared with camera type values parsed as ints, so each type
			// value must equal its position in the list.
			AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
				{
					TextView currentPrefixTextview = camera1PrefixTextView;
					EditText currentURLEdittext = camera1UrlEditText;
					TextView currentIPTextview = camera1UrlTextView;
					TextView currentRemotePrefixTextview = camera1RemotePrefixTextView;
					EditText currentRemoteURLEdittext = camera1RemoteUrlEditText;
					
					if (parent.getId() == R.id.camera2TypeSpinner)
					{
						currentPrefixTextview = camera2PrefixTextView;
						currentURLEdittext = camera2UrlEditText;
						currentIPTextview = camera2UrlTextView;
						currentRemotePrefixTextview = camera2RemotePrefixTextView;
						currentRemoteURLEdittext = camera2RemoteUrlEditText;
					}
					
					// Example: selecting the HTTP MJPEG position shows the HTTP prefix on both the
					// local and remote URL rows and sets their MJPEG example hints.
					if (pos == Integer.parseInt(context.getString(R.string.cameraTypeValueHttpMjpeg)))
					{
						currentPrefixTextview.setVisibility(View.VISIBLE);
						currentPrefixTextview.setText(R.string.cameraPrefixHTTP);
						currentURLEdittext.setHint(R.string.cameraMJPGExample);
						currentIPTextview.setText(R.string.cameraMJPGDescription);
						currentRemotePrefixTextview.setVisibility(View.VISIBLE);
						currentRemotePrefixTextview.setText(R.string.cameraPrefixHTTP);
						currentRemoteURLEdittext.setHint(R.string.cameraMJPGExample);
					}
					else if (pos == Integer.parseInt(context.getString(R.string.cameraTypeValueHttpJpeg)))
					{
						currentPrefixTextview.setVisibility(View.VISIBLE);
						currentPrefixTextview.setText(R.string.cameraPrefixHTTP);
						currentURLEdittext.setHint(R.string.cameraJPGExample);
						currentIPTextview.setText(R.string.cameraJPGDescription);
						currentRemotePrefixTextview.setVisibility(View.VISIBLE);
						currentRemotePrefixTextview.setText(R.string.cameraPrefixHTTP);
						currentRemoteURLEdittext.setHint(R.string.cameraJPGExample);
					}
					else if (pos == Integer.parseInt(context.getString(R.string.cameraTypeValueRtsp)))
					{
						currentPrefixTextview.setVisibility(View.VISIBLE);
						currentPrefixTextview.setText(R.string.cameraPrefixRTSP);
						currentURLEdittext.setHint(R.string.cameraRTSPExample);
						currentIPTextview.setText(R.string.cameraRTSPDescription);
						currentRemotePrefixTextview.setVisibility(View.VISIBLE);
						currentRemotePrefixTextview.setText(R.string.cameraPrefixRTSP);
						currentRemoteURLEdittext.setHint(R.string.cameraRTSPExample);
					}
					else if (pos == Integer.parseInt(context.getString(R.string.cameraTypeValueIntercom)))
					{
						currentPrefixTextview.setVisibility(View.GONE);
						currentURLEdittext.setHint(R.string.cameraIntercomExample);
						currentIPTextview.setText(R.string.cameraIntercomDescription);
						currentRemotePrefixTextview.setVisibility(View.GONE);
						currentRemoteURLEdittext.setHint(R.string.cameraIntercomExample);
					}
					
					// Show the overlay option
					if (parent.getId() == R.id.camera1TypeSpinner)
					{
						String currentTemplateIDText = String.valueOf(contactInConfig.getTemplateID());
						
						if (pos == Integer.parseInt(context.getString(R.string.cameraTypeValueIntercom)) &&
								(currentTemplateIDText.contentEquals(context.getString(R.string.intercomTemplateCircleHDID)) == true
								|| currentTemplateIDText.contentEquals(context.getString(R.string.intercomTemplateCircleLDID)) == true))
							camera1OverlayLinearLayout.setVisibility(View.VISIBLE);
						else
							camera1OverlayLinearLayout.setVisibility(View.GONE);
					}
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
				}
			};
			camera1TypeSpinner.setOnItemSelectedListener(itemSelectedListener);
			camera2TypeSpinner.setOnItemSelectedListener(itemSelectedListener);
			
			// If intercom support is disabled, exclude this option from the selector
			if (getResources().getStringArray(R.array.intercomTemplateValues)[contactTemplateIDSpinner.getSelectedItemPosition()].contentEquals(context.getString(R.string.intercomTemplateManualConfigID)) == false &&
					contactOutdoorStationCheckBox.isChecked() == true)
			{
				camera1TypeSpinner.setAdapter(adapterFull);
				// The stored camera type string is parsed and used as the spinner position.
				camera1TypeSpinner.setSelection(Integer.parseInt(contactInConfig.getCamera1Type()));
			}
			else
			{
				camera1TypeSpinner.setAdapter(adapterLimited);
				// A stored intercom type that is no longer allowed is shown as RTSP with a red
				// warning toast. The contact keeps intercom until OK writes the new selection.
				if (contactInConfig.getCamera1Type().contentEquals(context.getString(R.string.cameraTypeValueIntercom)) == true)
				{
					camera1TypeSpinner.setSelection(Integer.parseInt(context.getString(R.string.cameraTypeValueRtsp)));
					
					Toast toast = Toast.makeText(context, R.string.cameraWarning, Toast.LENGTH_LONG);
					// The toast is styled through its view, so this depends on makeText returning
					// a toast that has a view.
					toast.getView().setBackgroundColor(Color.RED);
					((TextView)toast.getView().findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
					((TextView)toast.getView().findViewById(android.R.id.message)).setTextSize(24f);
					((TextView)toast.getView().findViewById(android.R.id.message)).setTextColor(Color.WHITE);
					toast.show();
				}
				else
					camera1TypeSpinner.setSelection(Integer.parseInt(contactInConfig.getCamera1Type()));
			}
			camera2TypeSpinner.setAdapter(adapterLimited);
			camera2TypeSpinner.setSelection(Integer.parseInt(contactInConfig.getCamera2Type()));
			
			// Remote camera URLs are only configurable when remote access is enabled
			if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableRemote", false) == false)
			{
				camera1RemoteLinearLayout.setVisibility(View.GONE);
				camera2RemoteLinearLayout.setVisibility(View.GONE);
			}
			
			// Unchecking clears every camera 2 field and sets the delay to "0", so OK then saves
			// an empty camera 2 URL and the box stays unchecked the next time the dialog opens.
			camera2CheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked == true)
						camera2LinearLayout.setVisibility(View.VISIBLE);
					else
					{
						camera2LinearLayout.setVisibility(View.GONE);
						camera2UrlEditText.setText("");
						camera2RemoteUrlEditText.setText("");
						camera2UsernameEditText.setText("");
						camera2PasswordEditText.setText("");
						camera2ArchiveDelayEditText.setText("0");
					}
				}
			});
			
			// The listener is registered first so that checking the box here also shows the camera
			// 2 layout. Camera 2 counts as configured only when its stored URL is non-empty.
			if (contactInConfig.getCamera2Url() != null && contactInConfig.getCamera2Url().length() != 0)
				camera2CheckBox.setChecked(true); // Triggers the visibility of the layout as well
			
			camera1UrlEditText.setText(contactInConfig.getCamera1Url());
			camera1RemoteUrlEditText.setText(contactInConfig.getCamera1RemoteUrl());
			camera1UsernameEditText.setText(contactInConfig.getCamera1Username());
			camera1PasswordEditText.setText(contactInConfig.getCamera1Password());
			camera1ArchiveDelayEditText.setText(String.valueOf(contactInConfig.getCamera1ArchiveDelay()));
			// The overlay value is turned into a spinner index by Utils, which
			// cameraOverlayFromIndex reverses on OK.
			camera1OverlaySpinner.setSelection(Utils.cameraOverlayToIndex(context, contactInConfig.getCamera1Overlay()));
			camera2UrlEditText.setText(contactInConfig.getCamera2Url());
			camera2RemoteUrlEditText.setText(contactInConfig.getCamera2RemoteUrl());
			camera2UsernameEditText.setText(contactInConfig.getCamera2Username());
			camera2PasswordEditText.setText(contactInConfig.getCamera2Password());
			camera2ArchiveDelayEditText.setText(String.valueOf(contactInConfig.getCamera2ArchiveDelay()));
			
			setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					String[] cameraTypesValues = context.getResources().getStringArray(R.array.cameraTypesValues);
					// An empty delay field counts as 0 and "15" gives 15; text that is not a
					// number makes parseInt throw.
					int camera1Delay = camera1ArchiveDelayEditText.getText().toString() == null
							|| camera1ArchiveDelayEditText.getText().toString().length() == 0 ? 0 : Integer.parseInt(camera1ArchiveDelayEditText.getText().toString());
					int camera2Delay = camera2ArchiveDelayEditText.getText().toString() == null
							|| camera2ArchiveDelayEditText.getText().toString().length() == 0 ? 0 : Integer.parseInt(camera2ArchiveDelayEditText.getText().toString());
					
					// The same values array serves whichever adapter the spinner uses, so the
					// limited list must keep the full list's order for the types it contains.
					contactInConfig.setCamera1Type(cameraTypesValues[camera1TypeSpinner.getSelectedItemPosition()]);
					contactInConfig.setCamera1Url(camera1UrlEditText.getText().toString());
					contactInConfig.setCamera1RemoteUrl(camera1RemoteUrlEditText.getText().toString());
					contactInConfig.setCamera1Username(camera1UsernameEditText.getText().toString());
					contactInConfig.setCamera1Password(camera1PasswordEditText.getText().toString());
					contactInConfig.setCamera1ArchiveDelay(camera1Delay);
					contactInConfig.setCamera1Overlay(Utils.cameraOverlayFromIndex(context, camera1OverlaySpinner.getSelectedItemPosition()));
					// Reset zoom to FILL and the last known size
					contactInConfig.setCamera1Zoom(CameraInterface.CAMERA_ZOOM.FILL);
					contactInConfig.setCamera1LastKnownWidth(0);
					contactInConfig.setCamera1LastKnownHeight(0);
					
					contactInConfig.setCamera2Type(cameraTypesValues[camera2TypeSpinner.getSelectedItemPosition()]);
					contactInConfig.setCamera2Url(camera2UrlEditText.getText().toString());
					contactInConfig.setCamera2RemoteUrl(camera2RemoteUrlEditText.getText().toString());
					contactInConfig.setCamera2Username(camera2UsernameEditText.getText().toString());
					contactInConfig.setCamera2Password(camera2PasswordEditText.getText().toString());
					contactInConfig.setCamera2ArchiveDelay(camera2Delay);
					contactInConfig.setCamera2Overlay(Utils.cameraOverlayFromIndex(context, camera1OverlaySpinner.getSelectedItemPosition()));
					// Reset zoom to FILL and the last known size
					contactInConfig.setCamera2Zoom(CameraInterface.CAMERA_ZOOM.FILL);
					contactInConfig.setCamera2LastKnownWidth(0);
					contactInConfig.setCamera2LastKnownHeight(0);
					
					// These changes are now in contactInConfig but reach dbHandler only when the
					// main form is saved; cancelling the form drops them along with the rest.
					dialog.dismiss();
				}
			});
			setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
				}
			});
		}
	}
	
	// Image Dialog
	public class ImageDialogBuilder extends AlertDialog.Builder
	{
		/**
		 * Activity context that the dialog's views and the keyboard helper run in.
		 */
		private Context context = null;
		private EditText imagePathEditText = null;
		
		public ImageDialogBuilder(Context context)
		{
			super(context);
			this.context = context;
			configureDialogUI();
		}
		
		/**
		 * Edits a copy of the main form's image path: OK copies it back, Cancel discards it, and
		 * Browse hands the choice over to the gallery picker.
		 */
		private void configureDialogUI()
		{
			LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);
			final View view = layoutInflater.inflate(R.layout.picture_dialog, null);
			setView(view);
			
			// Not cancelable, so the keyboard is closed through the buttons. Browse dismisses
			// without closing it.
			setCancelable(false);
			setTitle(R.string.pictureFile);
			
			imagePathEditText = (EditText)view.findViewById(R.id.pictureEdittext);
			imagePathEditText.setText(contactImagePathEditText.getText().toString());
			
			this.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
	            public void onClick(DialogInterface dialog, int id)
	            {
					contactImagePathEditText.setText(imagePathEditText.getText().toString());
					Utils.closeKeyboard(view, context);
					dialog.dismiss();
	            }
			});
			this.setNeutralButton(R.string.browseGallery, new DialogInterface.OnClickListener()
			{
				@Override
	            public void onClick(DialogInterface dialog, int id)
	            {
	            	// The gallery result arrives later in onActivityResult, which writes the path
	            	// into the main form's field rather than this dialog.
	            	openGalleryForContactImage();
	            	dialog.dismiss();
	            }
			});
			this.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
			    public void onClick(DialogInterface dialog, int id)
			    {
					Utils.closeKeyboard(view, context);
			        dialog.dismiss();
			    }
			});
		}
	}
	
	/**
	 * Opens the system picker for external images; the chosen URI comes back in onActivityResult
	 * under SELECT_CONTACT_IMAGE_FROM_GALLERY.
	 */
	private void openGalleryForContactImage()
	{
		Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(galleryIntent, SELECT_CONTACT_IMAGE_FROM_GALLERY);
	}
	
	// Device discovery (scan) Dialog
	public class DeviceDiscoveryDialogBuilder extends AlertDialog.Builder implements DeviceDiscoveryRequest.DeviceDiscoveryCallback
	{
		/**
		 * Context used to inflate the dialog and to build the result adapter.
		 */
		private Context context = null;
		
		private ProgressBar deviceDiscoveryProgressBar = null;
		private TextView deviceDiscoveryNoResultsTextView = null;
		private TextView deviceDiscoveryHintTextView = null;
		private ListView deviceDiscoveryListView = null;
		
		public DeviceDiscoveryDialogBuilder(Context context)
		{
			super(context);
			this.context = context;
			configureDialogUI();
		}
		
		/**
		 * The list, hint and no-results views start in their layout state; deviceDiscoveryDone
		 * hides the progress bar and reveals either the results or the no-results text.
		 */
		private void configureDialogUI()
		{
			LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = layoutInflater.inflate(R.layout.device_discovery_dialog, null);
			
			deviceDiscoveryProgressBar = (ProgressBar)view.findViewById(R.id.deviceDiscoveryProgressBar);
			deviceDiscoveryNoResultsTextView = (TextView)view.findViewById(R.id.deviceDiscoveryNoResultsTextView);
			deviceDiscoveryHintTextView = (TextView)view.findViewById(R.id.deviceDiscoveryHintTextView);
			deviceDiscoveryListView = (ListView)view.findViewById(R.id.deviceDiscoveryListView);
			
			setView(view);
			
			setCancelable(false);
			setTitle(R.string.scan);
			
			setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					// Any running discovery is stopped through its static instance before the
					// selection is read, so results cannot arrive after the dialog closes.
					if (DeviceDiscoveryRequest.getInstance() != null)
						DeviceDiscoveryRequest.getInstance().stopDiscovery(true);
					
					DeviceDiscoveryListAdapter adapter = (DeviceDiscoveryListAdapter)deviceDiscoveryListView.getAdapter();
					// The adapter is null until discovery reports at least one device; then
					// nothing is saved and the list is not refreshed.
					if (adapter != null)
					{
						ArrayList<ServiceInfo> selectedDevices = adapter.getSelectedDevices();
						if (selectedDevices != null && selectedDevices.size() > 0)
						{
							ContactDB discoveredDeviceContact;
							// Save each selected device as a contact
							for (ServiceInfo currentService : selectedDevices)
							{
								String discoveredSipID = currentService.getPropertyString(DeviceDiscoveryResponse.ATTRIBUTE_SIP_ID);
								String discoveredSipDisplayName = currentService.getPropertyString(DeviceDiscoveryResponse.ATTRIBUTE_SIP_DISPLAY_NAME);
								
								// Each selected device replaces any stored contact with the same
								// SIP ID, so scanning the same device twice leaves one contact.
								VPMainActivity.dbHandler.deleteContact(discoveredSipID); // Delete contact with the same name, because it will be overwritten
								discoveredDeviceContact = new ContactDB(discoveredSipID, discoveredSipDisplayName, "", true, false);
								VPMainActivity.dbHandler.addContact(discoveredDeviceContact);
							}
						}
						
						showContactList();
					}
					
					dialog.dismiss();
				}
			});
			this.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					if (DeviceDiscoveryRequest.getInstance() != null)
						DeviceDiscoveryRequest.getInstance().stopDiscovery(true);
					
					dialog.dismiss();
				}
			});
		}

		/**
		 * Called by the discovery request when the scan ends. The UI work goes through
		 * runOnUiThread so the views are only touched on the UI thread, whichever thread delivers
		 * the result.
		 */
		@Override
		public void deviceDiscoveryDone(final HashMap<String, ServiceInfo> devices)
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					deviceDiscoveryProgressBar.setVisibility(View.GONE);
					
					// A null or empty map shows the no-results text and sets no adapter, so OK
					// then saves nothing.
					if (devices != null && devices.size() > 0)
					{
						DeviceDiscoveryListAdapter adapter = new DeviceDiscoveryListAdapter(context, devices);
						deviceDiscoveryListView.setAdapter(adapter);
						
						deviceDiscoveryHintTextView.setVisibility(View.VISIBLE);
						deviceDiscoveryListView.setVisibility(View.VISIBLE);
					}
					else
						deviceDiscoveryNoResultsTextView.setVisibility(View.VISIBLE);
				}
			});
		}
	}
}
