/*
 * Manages the intercom units stored through VPMainActivity.dbHandler, in two kinds picked by a top
 * spinner: external units and internal units. Each selection, save, cancel or delete clears the
 * scroll list and rebuilds it from the database. Editing or creating replaces the list with a
 * single editable row kept at index 0 of the matching static array, and the camera, ringtone and
 * picture dialogs read and write that row. The activity is the click and item-selected listener
 * for every row, and onClick routes by view id and row position. Saving replaces a record by
 * deleting it and then adding it, after checking that the VoIP ID is unique across both tables.
 */
package eu.evmenia.videophoneV4;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import eu.evmenia.videophoneV4.db.VPExternalUnitDB;
import eu.evmenia.videophoneV4.db.VPInternalUnitDB;

/**
 * One activity instance drives both unit kinds; isExternal decides which static array, dialog and
 * help text each shared handler uses.
 */
public class VPUnitsSettings extends Activity implements OnItemSelectedListener, View.OnClickListener {

	/**
	 * Positions in R.array.unitTypes, the top spinner; the item listener compares the selected
	 * position against these two values.
	 */
	static final int EXTERNAL_UNITS = 0;
	static final int INTERNAL_UNITS = 1;
	/**
	 * Dialog ids passed to showDialog and dispatched in onCreateDialog.
	 */
	static final int HELP_POPUP_EXTERNAL = 2;
	static final int HELP_POPUP_INTERNAL = 3;
	static final int PICTURE_DIALOG = 4;
	static final int CAMERA_DIALOG = 5;
	static final int DELETE_INTERNALUNIT = 6;
	static final int DELETE_EXTERNALUNIT = 7;
	static final int BACK = 8;
	static final int RINGTONE_DIALOG = 9;
	/**
	 * Also a dialog id; its value matches INTERNAL_UNITS but differs from every other dialog id (2
	 * to 9), and the two are only compared in different places.
	 */
	static final int INVALID_VOIPID = 1;
	
	/**
	 * Row i of the scroll list wraps the unit at index i of these arrays; each is null when its
	 * table is empty and holds one element while a unit is being edited or created.
	 */
	public static VPExternalUnit[] externalUnitList = null;
	public static VPInternalUnit[] internalUnitList = null;
	/**
	 * Container of the row views; a row's child index is used as its index into the static arrays.
	 */
	private LinearLayout scrollList = null;
	private ScrollView scrollView = null;
	LayoutInflater inflater = null;
	/**
	 * Gallery pick request, built once and started with request code 2 from the picture dialog.
	 */
	private Intent pictureIntent = null;
	/**
	 * True while the external list is shown; chooses help text, create target, ringtone target and
	 * whether onItemSelected acts.
	 */
	private boolean isExternal = true;
	/**
	 * Live camera dialog, set to null again on every close path.
	 */
	private AlertDialog cameraAlertdialog = null;
	/**
	 * VoIP ID chosen for deletion in onClick, read when OK is pressed in a delete dialog.
	 */
	private String deleteUnit = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(VPMainActivity.orientation);
		setContentView(R.layout.vpunits_list);
		
		// Runs once after the first layout, when the real width is known. On a screen wider than
		// 900 px with density below 1.1, the panel is halved; for example 1280 px at density 1.0
		// becomes 640 px.
		final LinearLayout vpUnits = (LinearLayout) findViewById(R.id.vpUnits);
		if(vpUnits != null) {
			ViewTreeObserver vto = vpUnits.getViewTreeObserver(); 
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
				@Override
				public void onGlobalLayout() {
					if(vpUnits != null) {
						// The listener is removed before the width changes, so the relayout caused
						// by setLayoutParams cannot halve the width again.
						vpUnits.getViewTreeObserver().removeGlobalOnLayoutListener(this);

						int width = vpUnits.getWidth();
						float density = getResources().getDisplayMetrics().density;
						
						if(width > 900 && density < 1.1f) {
							ViewGroup.LayoutParams lp = vpUnits.getLayoutParams();
							lp.width = width / 2;
							vpUnits.setLayoutParams(lp);
						}
					}
				}
			});
		}
		
		// The screen stays on while this screen is in front.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		scrollView = (ScrollView)findViewById(R.id.unitsScrollview);
		scrollList = (LinearLayout)findViewById(R.id.unitsList);
		// Inflater handed to each row's createView.
		inflater = LayoutInflater.from(getBaseContext());
		Spinner spinner = (Spinner)this.findViewById(R.id.unitTypeSpinner);
		ArrayAdapter<CharSequence> spinAdapter = ArrayAdapter.createFromResource(getBaseContext(), R.array.unitTypes, android.R.layout.simple_spinner_item);
		spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinAdapter);
		// onCreate never fills the list itself. The spinner reports this first selection to the
		// listener once it is laid out, and that call does the first load of the external units.
		spinner.setSelection(EXTERNAL_UNITS);
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The list is rebuilt before isExternal flips; the init methods do not read the
				// flag.
				if (position == EXTERNAL_UNITS) {
					initExternalUnits();
					isExternal = true;
				} else if (position == INTERNAL_UNITS) {
					initInternalUnits();
					isExternal = false;
				}				
				// Rebuilt lists may be shorter than the old one, so the view returns to the top.
				scrollView.fullScroll(ScrollView.FOCUS_UP);
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		Button button = (Button) findViewById(R.id.backButton);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// In edit mode, leaving asks for confirmation first because unsaved edits would be
				// lost.
				if (inEdit()) {
					showDialog(BACK);
				} else {
					finish();
				}
			}
		});

		button = (Button)findViewById(R.id.unitHelpButton);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isExternal) {
					showDialog(HELP_POPUP_EXTERNAL);
				} else {
					showDialog(HELP_POPUP_INTERNAL);
				}
			}
		});
		
		button = (Button)findViewById(R.id.createUnitButton);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(isExternal) {					
					// A null VoIP ID makes the editor build a blank unit when the database lookup
					// finds no record.
					showEditableExternalUnit(null);
				} else {
					showEditableInternalUnit(null);
				}
			}
		});
		
		// Prepared once here and reused every time the user browses the gallery.
		pictureIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	// -----------------------------------------------------------------------------------------------
	// External Units
	// -----------------------------------------------------------------------------------------------
	
	private void initExternalUnits() {
		// Old rows are cleared first, so an empty table leaves an empty list and a null array.
		scrollList.removeAllViews();
		
		// fetch external units from DB
		VPExternalUnitDB[] externalUnits = VPMainActivity.dbHandler.getAllExternalUnits();
		if(externalUnits == null || externalUnits.length == 0) {
			externalUnitList = null;
			return;
		}
		externalUnitList = new VPExternalUnit[externalUnits.length];
		for(int i=0; i<externalUnits.length; i++) {
			VPExternalUnitDB externalUnitDB = externalUnits[i];
			// The stored unit type is a value from intercom_types_value; the row spinner needs its
			// position in that array.
			int spinnerIndex = dbUnitTypeToSpinnerIndex(externalUnitDB.getUnitType());
			externalUnitList[i] = new VPExternalUnit(this, spinnerIndex, externalUnitDB.getVoipID(),
													externalUnitDB.getDtmfAccept(),
													externalUnitDB.getDtmfHangup(),
													externalUnitDB.getDtmfDooropener(),
													externalUnitDB.getDtmfAuxiliary(),
													externalUnitDB.getDisplayName(),
													externalUnitDB.getRingtone(),
													externalUnitDB.isQuickDial(),
													externalUnitDB.getCamera1Type(),
													externalUnitDB.getCamera1Url(),
													externalUnitDB.getCamera1Username(),
													externalUnitDB.getCamera1Password(),
													externalUnitDB.getCamera2Type(),
													externalUnitDB.getCamera2Url(),
													externalUnitDB.getCamera2Username(),
													externalUnitDB.getCamera2Password(),
													externalUnitDB.getCamera1RemoteUrl(),
													externalUnitDB.getCamera2RemoteUrl(),
													externalUnitDB.getCamera1ArchiveWait(),
													externalUnitDB.getCamera2ArchiveWait(),
													externalUnitDB.getCamera1Overlay(),
													externalUnitDB.getCamera2Overlay());
			// Rows start read-only. Every button of every row is wired to this activity, and
			// onClick tells them apart by id and by the row's position in scrollList.
			externalUnitList[i].createView(inflater, i);
			externalUnitList[i].setEditMode(false);
			externalUnitList[i].setSpinnerIndex(spinnerIndex);
			scrollList.addView(externalUnitList[i]);
			externalUnitList[i].spinner.setOnItemSelectedListener(this);
			externalUnitList[i].ringtone_edittext.setOnClickListener(this);
			externalUnitList[i].camera_button.setOnClickListener(this);
			externalUnitList[i].edit_button.setOnClickListener(this);
			externalUnitList[i].delete_button.setOnClickListener(this);
			externalUnitList[i].save_button.setOnClickListener(this);
			externalUnitList[i].cancel_button.setOnClickListener(this);
		}
	}
	
	/**
	 * Shows one unit alone in edit mode. That single row at index 0 is what the camera and
	 * ringtone dialogs and inEdit look at.
	 */
	private void showEditableExternalUnit(String voipID) {
		scrollList.removeAllViews();
		
		VPExternalUnitDB externalUnitDB = VPMainActivity.dbHandler.getExternalUnitByVoipID(voipID);
		externalUnitList = new VPExternalUnit[1];

		if(externalUnitDB != null) {
			int spinnerIndex = dbUnitTypeToSpinnerIndex(externalUnitDB.getUnitType());
			externalUnitList[0] = new VPExternalUnit(this, spinnerIndex, externalUnitDB.getVoipID(),
					externalUnitDB.getDtmfAccept(),
					externalUnitDB.getDtmfHangup(),
					externalUnitDB.getDtmfDooropener(),
					externalUnitDB.getDtmfAuxiliary(),
					externalUnitDB.getDisplayName(),
					externalUnitDB.getRingtone(),
					externalUnitDB.isQuickDial(),
					externalUnitDB.getCamera1Type(),
					externalUnitDB.getCamera1Url(),
					externalUnitDB.getCamera1Username(),
					externalUnitDB.getCamera1Password(),
					externalUnitDB.getCamera2Type(),
					externalUnitDB.getCamera2Url(),
					externalUnitDB.getCamera2Username(),
					externalUnitDB.getCamera2Password(),
					externalUnitDB.getCamera1RemoteUrl(),
					externalUnitDB.getCamera2RemoteUrl(),
					externalUnitDB.getCamera1ArchiveWait(),
					externalUnitDB.getCamera2ArchiveWait(),
					externalUnitDB.getCamera1Overlay(),
					externalUnitDB.getCamera2Overlay());
			externalUnitList[0].createView(inflater, 0);
			externalUnitList[0].setEditMode(true);
			externalUnitList[0].setSpinnerIndex(spinnerIndex);
		} else {
			// Defaults for a new unit: type position 0 and a null VoIP ID, which the save path
			// treats as having no old record. Camera 1 starts at the intercom camera index, camera
			// 2 at type "0", both archive waits at 0 and both overlays at the fisheye value.
			externalUnitList[0] = new VPExternalUnit(this, 0, null, "", "", "", "", "", "", false, VPMainActivity.CAMERA_CONFIG_INTERCOM_INDEX, "", "", "", "0", "", "", "", "", "", 0, 0, VPExternalUnit.CAMERA_OVERLAY_FISHEYE, VPExternalUnit.CAMERA_OVERLAY_FISHEYE);
			externalUnitList[0].createView(inflater, 0);
			externalUnitList[0].setEditMode(true);
			externalUnitList[0].setSpinnerIndex(0);
		}
		
		scrollList.addView(externalUnitList[0]);
		externalUnitList[0].spinner.setOnItemSelectedListener(this);
		externalUnitList[0].ringtone_edittext.setOnClickListener(this);
		externalUnitList[0].camera_button.setOnClickListener(this);
		externalUnitList[0].edit_button.setOnClickListener(this);
		externalUnitList[0].delete_button.setOnClickListener(this);
		externalUnitList[0].save_button.setOnClickListener(this);
		externalUnitList[0].cancel_button.setOnClickListener(this);
	}

	/**
	 * Returns true only when a record was written. On false the invalid-ID dialog is shown and the
	 * caller leaves the row in edit mode.
	 */
	private boolean saveExternalUnitToDB(VPExternalUnit externalUnit) {
		boolean successful = false;		

		String oldVoipID = externalUnit.getVoipID();
				
		// The row spinner position is mapped back to the stored unit type through
		// intercom_types_value.
		int dbUnitType = spinnerIndexToDBUnitType(externalUnit.spinner.getSelectedItemPosition());
		
		// Camera settings come from fields on the unit, not from views; the camera dialog writes
		// them there when OK is pressed.
		VPExternalUnitDB externalUnitDB = new VPExternalUnitDB(	null,
																dbUnitType,
																externalUnit.displayName_edittext.getText().toString(),
																externalUnit.ringtone_edittext.getText().toString(),
																externalUnit.quickdial_checkbox.isChecked(),
																externalUnit.dtmfAccept_edittext.getText().toString(),
																externalUnit.dtmfHangup_edittext.getText().toString(),
																externalUnit.dtmf1_edittext.getText().toString(),
																externalUnit.dtmf2_edittext.getText().toString(),
																externalUnit.camera1Type,
																externalUnit.camera1Url,
																externalUnit.camera1Username,
																externalUnit.camera1Password,
																externalUnit.camera2Type,
																externalUnit.camera2Url,
																externalUnit.camera2Username,
																externalUnit.camera2Password,
																externalUnit.camera1RemoteUrl,
																externalUnit.camera2RemoteUrl,
																externalUnit.camera1ArchiveWait,
																externalUnit.camera2ArchiveWait,
																externalUnit.camera1Overlay,
																externalUnit.camera2Overlay);
		// This is an existing unit whose ID is unchanged. Its own record must not count as a
		// duplicate, so the entry is simply replaced by delete and add.
		if(oldVoipID != null && externalUnit.voipID_edittext.getText().toString().equals(oldVoipID)) {
			// no voipID was changed -> just replace the database entry
			externalUnitDB.setVoipID(oldVoipID);
			VPMainActivity.dbHandler.deleteExternalUnit(oldVoipID);
			VPMainActivity.dbHandler.addExternalUnit(externalUnitDB);
			successful = true;
		} else if (externalUnit.voipID_edittext.getText().toString().length() != 0) {
			// voipID was changed
			String newVoipID = externalUnit.voipID_edittext.getText().toString();
			// A new or renamed ID is refused if any external or internal unit already has it. This
			// keeps IDs unique across both kinds; for example, renaming an external unit to an ID
			// an internal unit uses shows the error and returns false.
			if(newVoipID == null || newVoipID.length() <= 0 ||
					VPMainActivity.dbHandler.existsExternalUnitWithVoipID(newVoipID) ||
					VPMainActivity.dbHandler.existsInternalUnitWithVoipID(newVoipID)) {
				// the external unit voip id is invalid or already in use
				showDialog(INVALID_VOIPID);
			} else {
				externalUnitDB.setVoipID(newVoipID);
				VPMainActivity.dbHandler.deleteExternalUnit(oldVoipID);
				VPMainActivity.dbHandler.addExternalUnit(externalUnitDB);
				successful = true;
			}
		} else {
			// the external unit voip id is invalid or already in use
			showDialog(INVALID_VOIPID);
		}
		
		return successful;
	}
	
	// -----------------------------------------------------------------------------------------------
	// INTERNAL UNITS
	// -----------------------------------------------------------------------------------------------
	
	private void initInternalUnits() {
		scrollList.removeAllViews();
		
		// fetch internal units from DB
		VPInternalUnitDB[] internalUnits = VPMainActivity.dbHandler.getAllInternalUnits();
		if(internalUnits == null || internalUnits.length == 0) {
			internalUnitList = null;
			return;
		}
		internalUnitList = new VPInternalUnit[internalUnits.length];
		for(int i=0; i<internalUnits.length; i++) {
			VPInternalUnitDB internalUnitDB = internalUnits[i];
			internalUnitList[i] = new VPInternalUnit(this, internalUnitDB.getVoipID(), internalUnitDB.getImageFile(),
												  internalUnitDB.getDisplayName(), internalUnitDB.getRingtone(),
												  internalUnitDB.isQuickDial());
			internalUnitList[i].createView(inflater, i);
			internalUnitList[i].setEditMode(false);
			scrollList.addView(internalUnitList[i]);
			internalUnitList[i].ringtone_edittext.setOnClickListener(this);
			internalUnitList[i].picture_edittext.setOnClickListener(this);
			internalUnitList[i].edit_button.setOnClickListener(this);
			internalUnitList[i].delete_button.setOnClickListener(this);
			internalUnitList[i].save_button.setOnClickListener(this);
			internalUnitList[i].cancel_button.setOnClickListener(this);
		}
	}
	
	/**
	 * Single editable internal row; the picture dialog, the gallery result and the ringtone dialog
	 * write into index 0.
	 */
	private void showEditableInternalUnit(String voipID) {
		scrollList.removeAllViews();

		VPInternalUnitDB internalUnitDB = VPMainActivity.dbHandler.getInternalUnitByVoipID(voipID);
		internalUnitList = new VPInternalUnit[1];
		
		if(internalUnitDB != null) {
			internalUnitList[0] = new VPInternalUnit(this, internalUnitDB.getVoipID(), internalUnitDB.getImageFile(),
												  internalUnitDB.getDisplayName(), internalUnitDB.getRingtone(),
												  internalUnitDB.isQuickDial());
		} else {
			// create new empty internal unit
			internalUnitList[0] = new VPInternalUnit(this, null, "", "", "", false);
		}
		
		internalUnitList[0].createView(inflater, 0);
		internalUnitList[0].setEditMode(true);

		scrollList.addView(internalUnitList[0]);
		internalUnitList[0].ringtone_edittext.setOnClickListener(this);
		internalUnitList[0].picture_edittext.setOnClickListener(this);
		internalUnitList[0].edit_button.setOnClickListener(this);
		internalUnitList[0].delete_button.setOnClickListener(this);
		internalUnitList[0].save_button.setOnClickListener(this);
		internalUnitList[0].cancel_button.setOnClickListener(this);
	}

	/**
	 * Same three cases as saveExternalUnitToDB. The record is built from the row's picture, name,
	 * ringtone and quick-dial views, and the same cross-table uniqueness check applies.
	 */
	private boolean saveInternalUnitToDB(VPInternalUnit internalUnit) {
		boolean successful = false;
		
		String oldVoipID = internalUnit.getVoipID();

		VPInternalUnitDB internalUnitDB = new VPInternalUnitDB(	null,
																internalUnit.picture_edittext.getText().toString(),
																internalUnit.displayName_edittext.getText().toString(),
																internalUnit.ringtone_edittext.getText().toString(),
																internalUnit.quickdial_checkbox.isChecked());
		if(oldVoipID != null && internalUnit.voipID_edittext.getText().toString().equals(oldVoipID)) {
			// no voipID was changed -> just replace the database entry
			internalUnitDB.setVoipID(oldVoipID);
			VPMainActivity.dbHandler.deleteInternalUnit(oldVoipID);
			VPMainActivity.dbHandler.addInternalUnit(internalUnitDB);
			successful = true;
		} else if (internalUnit.voipID_edittext.getText().toString().length() != 0) {
			// voipID was changed
			String newVoipID = internalUnit.voipID_edittext.getText().toString();
			// The branch already ensures the field is non-empty, so only duplicates in either
			// table are rejected here.
			if(newVoipID == null || VPMainActivity.dbHandler.existsExternalUnitWithVoipID(newVoipID) ||
				VPMainActivity.dbHandler.existsInternalUnitWithVoipID(newVoipID)) {
				// the internal unit voip id is invalid or already in use
				showDialog(INVALID_VOIPID);
			} else {
				internalUnitDB.setVoipID(newVoipID);
				VPMainActivity.dbHandler.deleteInternalUnit(oldVoipID);
				VPMainActivity.dbHandler.addInternalUnit(internalUnitDB);
				successful = true;
			}
		} else {
			// the internal unit voip id is invalid or already in use
			showDialog(INVALID_VOIPID);
		}
		
		return successful;
	}
	
	/**
	 * Resolves a content URI to the file path in MediaStore's DATA column, reading the first row
	 * of an activity-managed cursor. Used for images picked from the gallery.
	 */
	public String getRealPathFromURI(Uri contentURI) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentURI, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}
	
	// -----------------------------------------------------------------------------------------------
	// Dialogs
	// -----------------------------------------------------------------------------------------------
	
	@SuppressLint("InflateParams")
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog alertDialog = null;
		switch(id) {
		case DELETE_INTERNALUNIT: {
			alertDialog = new AlertDialog.Builder(this)
					.setMessage(getString(R.string.deleteInternalUnit))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The record is looked up again before deleting, and the list is
							// reloaded only if something was removed.
							if(VPMainActivity.dbHandler.getInternalUnitByVoipID(deleteUnit) != null) {
								VPMainActivity.dbHandler.deleteInternalUnit(deleteUnit);
								initInternalUnits();
							}
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					.create();
			break;
		}
		case DELETE_EXTERNALUNIT: {
			alertDialog = new AlertDialog.Builder(this)
					.setMessage(getString(R.string.deleteExternalUnit))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if(VPMainActivity.dbHandler.getExternalUnitByVoipID(deleteUnit) != null) {
								VPMainActivity.dbHandler.deleteExternalUnit(deleteUnit);
								initExternalUnits();
							}
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					.create();
			break;
		}
		case INVALID_VOIPID:
			alertDialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.error21Title))
			.setMessage(getString(R.string.error21Message))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create();
			break;
		case HELP_POPUP_INTERNAL:
			alertDialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.help))
			.setMessage(getString(R.string.internalUnitHelpMessage))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create();
			// The dialog is shown here so its content views exist and the message TextView can be
			// found and set to 15 dip.
			alertDialog.show();
			TextView tv_int = (TextView)alertDialog.findViewById(android.R.id.message);
			if(tv_int != null)
				tv_int.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			break;
		case HELP_POPUP_EXTERNAL:
			alertDialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.help))
			.setMessage(getString(R.string.externalUnitHelpMessage))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create();
			alertDialog.show();
			TextView tv_ext = (TextView)alertDialog.findViewById(android.R.id.message);
			if(tv_ext != null)
				tv_ext.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			break;
		// The field is prefilled from the edited internal row. OK copies the text back; Browse
		// starts the gallery pick, whose result arrives in onActivityResult with request code 2.
		case PICTURE_DIALOG: {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.picture_dialog, null);
			final EditText picPath = (EditText)layout.findViewById(R.id.pictureEdittext);
			picPath.setText(internalUnitList[0].picture_edittext.getText());
			alertDialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.pictureFile))
			.setView(layout)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					internalUnitList[0].picture_edittext.setText(picPath.getText().toString());
					removeDialog(PICTURE_DIALOG);
				}
			})
			.setNeutralButton(R.string.browseGallery, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					startActivityForResult(pictureIntent, 2);
					removeDialog(PICTURE_DIALOG);
				}
			}).create();
			break;
		}
		// Camera 1 gets the full type list unless the unit type is CAMERA_FREE; camera 2 always
		// gets the limited list.
		case CAMERA_DIALOG:
			final LayoutInflater cameraInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			final View cameraLayout = cameraInflater.inflate(R.layout.camera_dialog, null);
			// adapter with all camera types
			ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(getBaseContext(), R.array.cameraTypes,
					android.R.layout.simple_spinner_item);
			spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// adapter with the limited camera types
			ArrayAdapter<CharSequence> spinnerAdapterLimited = ArrayAdapter.createFromResource(getBaseContext(), R.array.cameraTypes_limited,
					android.R.layout.simple_spinner_item);
			spinnerAdapterLimited.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			final EditText camera1URL_edittext = (EditText)cameraLayout.findViewById(R.id.camera1URLEdittext);
			final EditText camera1RemoteURL_edittext = (EditText)cameraLayout.findViewById(R.id.camera1RemoteURLEdittext);
			final TextView camera1IP_textview = (TextView)cameraLayout.findViewById(R.id.camera1IPTextview);
			final TextView camera1Prefix_textview = (TextView)cameraLayout.findViewById(R.id.camera1PrefixTextview);
			final TextView camera1RemotePrefix_textview = (TextView)cameraLayout.findViewById(R.id.camera1RemotePrefixTextview);
			final Spinner camera1Type_spinner = (Spinner)cameraLayout.findViewById(R.id.camera1TypeSpinner);
			final EditText camera1Username_edittext = (EditText)cameraLayout.findViewById(R.id.camera1UsernameEdittext);
			final EditText camera1Password_edittext = (EditText)cameraLayout.findViewById(R.id.camera1PasswordEdittext);
			final EditText camera1ArchiveWait_edittext = (EditText)cameraLayout.findViewById(R.id.camera1ArchiveWaitEdittext);
			final LinearLayout camera1OverlayLayout = (LinearLayout)cameraLayout.findViewById(R.id.camera1OverlayLayout);
			final Spinner camera1OverlaySpinner = (Spinner)cameraLayout.findViewById(R.id.camera1OverlaySpinner);
			final EditText camera2URL_edittext = (EditText)cameraLayout.findViewById(R.id.camera2URLEdittext);
			final EditText camera2RemoteURL_edittext = (EditText)cameraLayout.findViewById(R.id.camera2RemoteURLEdittext);
			final TextView camera2IP_textview = (TextView)cameraLayout.findViewById(R.id.camera2IPTextview);
			final TextView camera2Prefix_textview = (TextView)cameraLayout.findViewById(R.id.camera2PrefixTextview);
			final TextView camera2RemotePrefix_textview = (TextView)cameraLayout.findViewById(R.id.camera2RemotePrefixTextview);
			final Spinner camera2Type_spinner = (Spinner)cameraLayout.findViewById(R.id.camera2TypeSpinner);
			final EditText camera2Username_edittext = (EditText)cameraLayout.findViewById(R.id.camera2UsernameEdittext);
			final EditText camera2Password_edittext = (EditText)cameraLayout.findViewById(R.id.camera2PasswordEdittext);
			final EditText camera2ArchiveWait_edittext = (EditText)cameraLayout.findViewById(R.id.camera2ArchiveWaitEdittext);
			// initialize data depending on intercom type
			camera1URL_edittext.setText(externalUnitList[0].camera1Url);
			camera1RemoteURL_edittext.setText(externalUnitList[0].camera1RemoteUrl);
			// The row's unit type spinner position is mapped through intercom_types_value to
			// decide which list camera 1 may use.
			int unitTypeSpinnerPosition = externalUnitList[0].spinner.getSelectedItemPosition();
			if(getResources().getStringArray(R.array.intercom_types_value)[unitTypeSpinnerPosition].contentEquals(VPMainActivity.CAMERA_FREE)) {
				camera1Type_spinner.setAdapter(spinnerAdapterLimited);
				// A stored camera 1 type equal to the intercom camera index is reset to position 0
				// under the limited list, with a large red warning toast.
				if(Integer.valueOf(externalUnitList[0].camera1Type) == Integer.valueOf(VPMainActivity.CAMERA_CONFIG_INTERCOM_INDEX)) {
					camera1Type_spinner.setSelection(0);
					Toast toast = Toast.makeText(this, R.string.cameraWarning, Toast.LENGTH_LONG);
					TextView v = (TextView)toast.getView().findViewById(android.R.id.message);
					v.setBackgroundColor(Color.RED);
					v.setGravity(Gravity.CENTER);
					v.setTextSize(24);
					toast.show();
				} else
					camera1Type_spinner.setSelection(Integer.valueOf(externalUnitList[0].camera1Type));
			} else {
				camera1Type_spinner.setAdapter(spinnerAdapter);
				camera1Type_spinner.setSelection(Integer.valueOf(externalUnitList[0].camera1Type));
			}
			camera1Username_edittext.setText(externalUnitList[0].camera1Username);
			camera1Password_edittext.setText(externalUnitList[0].camera1Password);
			camera1ArchiveWait_edittext.setText(String.valueOf(externalUnitList[0].camera1ArchiveWait));
			camera2URL_edittext.setText(externalUnitList[0].camera2Url);
			camera2RemoteURL_edittext.setText(externalUnitList[0].camera2RemoteUrl);
			camera2Type_spinner.setAdapter(spinnerAdapterLimited);
			camera2Type_spinner.setSelection(Integer.valueOf(externalUnitList[0].camera2Type));
			camera2Username_edittext.setText(externalUnitList[0].camera2Username);
			camera2Password_edittext.setText(externalUnitList[0].camera2Password);
			camera2ArchiveWait_edittext.setText(String.valueOf(externalUnitList[0].camera2ArchiveWait));
			// Overlay values start at 1 and spinner positions at 0; for example, overlay 1 selects
			// position 0, and OK adds 1 back.
			camera1OverlaySpinner.setSelection(externalUnitList[0].camera1Overlay - 1);
			
			// The overlay row is shown only when camera 1 is at type 3 and the unit isCircle();
			// the type listener re-applies this rule on each change.
			if(Integer.valueOf(externalUnitList[0].camera1Type) != 3 || !externalUnitList[0].isCircle())
				camera1OverlayLayout.setVisibility(LinearLayout.GONE);
			
			camera1Type_spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					
					if(position == 3 && externalUnitList[0].isCircle())
						camera1OverlayLayout.setVisibility(LinearLayout.VISIBLE);
					else
						camera1OverlayLayout.setVisibility(LinearLayout.GONE);

					// Each type sets the description, the URL prefix labels for the local and
					// remote fields, the input type and the example hints. The setSelection above
					// triggers this once the spinner is laid out, so the labels match the stored
					// type.
					switch(position) {
					case 0:
						if(camera1IP_textview != null && camera1URL_edittext != null) {
							camera1IP_textview.setText(R.string.cameraMJPGDescription);
							camera1Prefix_textview.setText(R.string.cameraPrefixHTTP);
							camera1URL_edittext.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
							camera1URL_edittext.setHint(R.string.cameraMJPGExample);
							camera1RemotePrefix_textview.setText(R.string.cameraPrefixHTTP);
							camera1RemoteURL_edittext.setHint(R.string.cameraMJPGExample);
						}
						break;
					case 1:
						if(camera1IP_textview != null && camera1URL_edittext != null) {
							camera1IP_textview.setText(R.string.cameraJPGDescription);
							camera1Prefix_textview.setText(R.string.cameraPrefixHTTP);
							camera1URL_edittext.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
							camera1URL_edittext.setHint(R.string.cameraJPGExample);
							camera1RemotePrefix_textview.setText(R.string.cameraPrefixHTTP);
							camera1RemoteURL_edittext.setHint(R.string.cameraJPGExample);
						}
						break;
					case 2:
						if(camera1IP_textview != null && camera1URL_edittext != null) {
							camera1IP_textview.setText(R.string.cameraRTSPDescription);
							camera1Prefix_textview.setText(R.string.cameraPrefixRTSP);
							camera1URL_edittext.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
							camera1URL_edittext.setHint(R.string.cameraRTSPExample);
							camera1RemotePrefix_textview.setText(R.string.cameraPrefixRTSP);
							camera1RemoteURL_edittext.setHint(R.string.cameraRTSPExample);
						}
						break;
					case 3:
						if(camera1IP_textview != null && camera1URL_edittext != null) {
							String prefix = getString(R.string.cameraPrefixHTTP);
							// In the type 3 case, the prefix follows the stored camera1Type
							// string, not the new position; "4" selects the RTSP prefix.
							if("4".equals(externalUnitList[0].camera1Type))
								prefix = getString(R.string.cameraPrefixRTSP);
							camera1IP_textview.setText(R.string.cameraIntercomDescription);
							camera1Prefix_textview.setText(prefix);
							camera1URL_edittext.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
							camera1URL_edittext.setHint(R.string.cameraIntercomExample);
							camera1RemotePrefix_textview.setText(prefix);
							camera1RemoteURL_edittext.setHint(R.string.cameraIntercomExample);
						}
						break;
					default:
						break;					
					}
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
			
			camera2Type_spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Camera 2 handles only positions 0 to 2, matching its limited list.
					switch(position) {
					case 0:
						if(camera2IP_textview != null && camera2URL_edittext != null) {
							camera2IP_textview.setText(R.string.cameraMJPGDescription);
							camera2Prefix_textview.setText(R.string.cameraPrefixHTTP);
							camera2URL_edittext.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
							camera2URL_edittext.setHint(R.string.cameraMJPGExample);
							camera2RemotePrefix_textview.setText(R.string.cameraPrefixHTTP);
							camera2RemoteURL_edittext.setHint(R.string.cameraMJPGExample);
						}
						break;
					case 1:
						if(camera2IP_textview != null && camera2URL_edittext != null) {
							camera2IP_textview.setText(R.string.cameraJPGDescription);
							camera2Prefix_textview.setText(R.string.cameraPrefixHTTP);
							camera2URL_edittext.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
							camera2URL_edittext.setHint(R.string.cameraJPGExample);
							camera2RemotePrefix_textview.setText(R.string.cameraPrefixHTTP);
							camera2RemoteURL_edittext.setHint(R.string.cameraJPGExample);
						}
						break;
					case 2:
						if(camera2IP_textview != null && camera2URL_edittext != null) {
							camera2IP_textview.setText(R.string.cameraRTSPDescription);
							camera2Prefix_textview.setText(R.string.cameraPrefixRTSP);
							camera2URL_edittext.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
							camera2URL_edittext.setHint(R.string.cameraRTSPExample);
							camera2RemotePrefix_textview.setText(R.string.cameraPrefixRTSP);
							camera2RemoteURL_edittext.setHint(R.string.cameraRTSPExample);
						}
						break;
					default:
						break;
					}
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
			
			cameraAlertdialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.cameraConfig))
			.setView(cameraLayout)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				// Writes the dialog back into the edited row's fields only. Nothing reaches the
				// database until that row's save button is pressed.
				public void onClick(DialogInterface dialog, int whichButton) {
					// An empty archive-wait field stores 0.
					int camera1ArchiveWait = 0;
					String camera1ArchiveWaitString = camera1ArchiveWait_edittext.getText().toString();
					if(camera1ArchiveWaitString != null && camera1ArchiveWaitString.length() != 0)
						camera1ArchiveWait = Integer.parseInt(camera1ArchiveWait_edittext.getText().toString());
					int camera2ArchiveWait = 0;
					String camera2ArchiveWaitString = camera2ArchiveWait_edittext.getText().toString();
					if(camera2ArchiveWaitString != null && camera2ArchiveWaitString.length() != 0)
						camera2ArchiveWait = Integer.parseInt(camera2ArchiveWait_edittext.getText().toString());					
					// The selected position is stored back as a string, the same form read when
					// the dialog opens.
					externalUnitList[0].camera1Type = String.valueOf(camera1Type_spinner.getSelectedItemPosition());
					externalUnitList[0].camera1Url = camera1URL_edittext.getText().toString();
					externalUnitList[0].camera1Username = camera1Username_edittext.getText().toString();
					externalUnitList[0].camera1Password = camera1Password_edittext.getText().toString();
					externalUnitList[0].camera2Type = String.valueOf(camera2Type_spinner.getSelectedItemPosition());
					externalUnitList[0].camera2Url = camera2URL_edittext.getText().toString();
					externalUnitList[0].camera2Username = camera2Username_edittext.getText().toString();
					externalUnitList[0].camera2Password = camera2Password_edittext.getText().toString();
					externalUnitList[0].camera1RemoteUrl = camera1RemoteURL_edittext.getText().toString();
					externalUnitList[0].camera2RemoteUrl = camera2RemoteURL_edittext.getText().toString();
					externalUnitList[0].camera1ArchiveWait = camera1ArchiveWait;
					externalUnitList[0].camera2ArchiveWait = camera2ArchiveWait;
					externalUnitList[0].camera1Overlay = camera1OverlaySpinner.getSelectedItemPosition() + 1;
					externalUnitList[0].camera2Overlay = camera1OverlaySpinner.getSelectedItemPosition() + 1;
					// Each close path removes the cached dialog, so reopening it rereads the row's
					// current camera fields.
					removeDialog(CAMERA_DIALOG);
					cameraAlertdialog = null;
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					removeDialog(CAMERA_DIALOG);
					cameraAlertdialog = null;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				// Covers Back and touches outside the dialog, which bypass both buttons.
				public void onCancel(DialogInterface dialog) {
					removeDialog(CAMERA_DIALOG);
					cameraAlertdialog = null;
				}				
			}).create();
			// Keeps the keyboard hidden until a field is tapped.
			cameraAlertdialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			alertDialog = cameraAlertdialog;
			break;
		case BACK: {
			alertDialog = new AlertDialog.Builder(this)
			.setMessage(getString(R.string.back_warning))
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Yes leaves the screen and drops any unsaved edits in the open row.
					finish();
				}
			})
			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			})
			.create();
			break;
		}
		case RINGTONE_DIALOG: {
			// open a ringtone selection dialog
			String[] evmeniaRingtoneList = getResources().getStringArray(R.array.evmenia_ringtones);
			String[] evmeniaRingtoneFiles = getResources().getStringArray(R.array.evmenia_ringtones_files);
			RingtoneManager ringtoneManager = new RingtoneManager(this);
			ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);
			Cursor cursor = ringtoneManager.getCursor();
			cursor.getCount();
			// Bundled ringtones come first and system ringtones follow, in two parallel arrays
			// that share indices. Example: 3 bundled and 20 system ringtones give 23 entries, with
			// the system ones starting at index 3. evmenia_ringtones_files needs at least as many
			// entries as evmenia_ringtones.
			final String[] ringtoneList = new String[cursor.getCount() + evmeniaRingtoneList.length];
			final String[] ringtoneFiles = new String[ringtoneList.length];
			
			// first add the evmenia ringtones
			for(int i=0; i<evmeniaRingtoneList.length; i++) {
				ringtoneList[i] = evmeniaRingtoneList[i];
				ringtoneFiles[i] = evmeniaRingtoneFiles[i];
			}
			
			int i = evmeniaRingtoneList.length;
			// System ringtones use their title for display and their content URI, found from the
			// cursor position, as the stored value.
			while(cursor.moveToNext()) {
				ringtoneList[i] = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
				ringtoneFiles[i] = ringtoneManager.getRingtoneUri(cursor.getPosition()).toString();
				i++;
			}
			
			// Each built dialog has its own preview player. Every close path releases it, so the
			// dialog is removed and rebuilt with a new player on the next open.
			final MediaPlayer ringtoneMP = new MediaPlayer();
			ringtoneMP.setAudioStreamType(AudioManager.STREAM_MUSIC);
			
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View ringtoneLayout = inflater.inflate(R.layout.ringtone_dialog, null);
			final ListView ringtoneListview = (ListView)ringtoneLayout.findViewById(R.id.ringtoneListview);
			ringtoneListview.setAdapter(new ArrayAdapter<String>(this,
					android.R.layout.select_dialog_singlechoice, ringtoneList));
			ringtoneListview.setBackgroundColor(Color.WHITE);
			ringtoneListview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			
			ringtoneListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						// The tapped position is kept in the list view's tag, and OK reads it from
						// there.
						parent.setSelection(position);
						ringtoneListview.setTag(position);
						
						// play a preview of the selected ringtone
						if(ringtoneMP.isPlaying())
							ringtoneMP.stop();
						// reset() is called before setDataSource so a player that already played a
						// preview can take a new source; prepare() blocks until the file is ready.
						ringtoneMP.reset();
						ringtoneMP.setDataSource(VPUnitsSettings.this, Uri.parse(ringtoneFiles[position]));
						ringtoneMP.prepare();
						ringtoneMP.start();
					} catch(Exception e) {
						// A ringtone that fails to load is only logged, and the dialog stays open.
						e.printStackTrace();
					}
				}
			});
			
			alertDialog = new AlertDialog.Builder(this)
			.setView(ringtoneLayout)
			.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// stop media player and dismiss dialog
					if(ringtoneMP.isPlaying())
						ringtoneMP.stop();
					ringtoneMP.reset();
					ringtoneMP.release();
					removeDialog(RINGTONE_DIALOG);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Back closes the dialog as Cancel does.
					ringtoneMP.release();
					removeDialog(RINGTONE_DIALOG);
				}
			})
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				// The player is released before the choice is stored, since the dialog is removed
				// right after.
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// stop media player
					if(ringtoneMP.isPlaying())
						ringtoneMP.stop();
					ringtoneMP.reset();
					ringtoneMP.release();
					// write selected ringtone to edit text
					String ringtone = getString(R.string.default_ringtone);
					if(ringtoneListview.getTag() != null && ringtoneListview.getTag().toString().length() > 0) {
						ringtone = ringtoneFiles[Integer.valueOf(ringtoneListview.getTag().toString())];
					}
					// The choice goes into the ringtone field of the row being edited, in
					// whichever list is shown; it is saved later with that row.
					if(isExternal) {
						externalUnitList[0].ringtone_edittext.setText(ringtone);
					} else {
						internalUnitList[0].ringtone_edittext.setText(ringtone);
					}
					removeDialog(RINGTONE_DIALOG);
				}
			})
			.create();
			break;
		}
		default:
			// An unknown id returns null to showDialog.
			alertDialog = null;
		}
		return alertDialog;
	}
	
	/**
	 * Listener for the type spinner inside external rows. It always updates row 0, the row shown
	 * in edit mode, and does nothing while the internal list is shown.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		if(isExternal) {
			externalUnitList[0].setSpinnerIndex(position);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back, and the Home key code, go through the same unsaved-edit check as the back button
		// before the event is passed on.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			if (inEdit()) {
				showDialog(BACK);
			} else {
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		String voipID = null;
		int index = 0;
		switch(v.getId()) {
		case R.id.ringtoneEdittext_external:
			showDialog(RINGTONE_DIALOG);
			break;
		case R.id.cameraButton:
			showDialog(CAMERA_DIALOG);
			break;
		case R.id.editButton_external:
			// Row buttons sit three levels below the row view, so three getParent calls reach the
			// row, and its index in scrollList is its array index. For example, delete on the
			// third row gives index 2. Changing the row layout's nesting would break this.
			index = scrollList.indexOfChild((View)v.getParent().getParent().getParent());
			voipID = externalUnitList[index].getVoipID();
			showEditableExternalUnit(voipID);
			break;
		case R.id.deleteButton_external:
			index = scrollList.indexOfChild((View)v.getParent().getParent().getParent());
			voipID = externalUnitList[index].getVoipID();
			deleteUnit = voipID;
			showDialog(DELETE_EXTERNALUNIT);
			break;
		case R.id.saveButton_external:
			index = scrollList.indexOfChild((View)v.getParent().getParent().getParent());
			// The VoIP ID is trimmed in the field itself before saving, so " 101 " is compared and
			// stored as "101".
			externalUnitList[index].voipID_edittext.setText(externalUnitList[index].voipID_edittext.getText().toString().trim());
			// The list is reloaded only on success; after a rejected ID the row stays editable so
			// the user can correct it.
			if(saveExternalUnitToDB(externalUnitList[index])) {
				initExternalUnits();
			}
			break;
		case R.id.cancelButton_external:
			// Cancel reloads from the database, which drops the edits and leaves edit mode.
			initExternalUnits();
			break;
		// Id of the picture field on an internal row.
		case R.id.pictureEdittext:
			showDialog(PICTURE_DIALOG);
			break;
		case R.id.ringtoneEdittext_internal:
			showDialog(RINGTONE_DIALOG);
			break;
		case R.id.editButton_internal:
			index = scrollList.indexOfChild((View)v.getParent().getParent().getParent());
			voipID = internalUnitList[index].getVoipID();
			showEditableInternalUnit(voipID);
			break;
		case R.id.deleteButton_internal:
			index = scrollList.indexOfChild((View)v.getParent().getParent().getParent());
			voipID = internalUnitList[index].getVoipID();
			deleteUnit = voipID;
			showDialog(DELETE_INTERNALUNIT);
			break;
		case R.id.saveButton_internal:
			index = scrollList.indexOfChild((View)v.getParent().getParent().getParent());
			internalUnitList[index].voipID_edittext.setText(internalUnitList[index].voipID_edittext.getText().toString().trim());
			if(saveInternalUnitToDB(internalUnitList[index])) {
				initInternalUnits();
			}
			break;
		case R.id.cancelButton_internal:
			initInternalUnits();
			break;
		}
	}
	
	/**
	 * Handles the gallery pick started with request code 2. The chosen image's content URI is
	 * turned into a file path and written to the edited internal row's picture field.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent mResult) {

		// result of the gallery picker started from the picture dialog
		if (requestCode == 2 && mResult != null) {
			Uri selectedImage = mResult.getData();
			if (selectedImage != null) {
		        String picturePath = getRealPathFromURI(selectedImage);
		        internalUnitList[0].picture_edittext.setText(picturePath);
		    }
		}

	}
	
	/**
	 * Edit mode means the visible array holds exactly one row whose VoIP ID field is enabled.
	 * Length alone is not enough, because a table with one unit also gives a one-element array.
	 */
	private boolean inEdit() {
		boolean result = false;
		if (!isExternal && internalUnitList != null && internalUnitList.length == 1 && internalUnitList[0].voipID_edittext.isEnabled()) {
			result = true;
		} else if (isExternal && externalUnitList != null && externalUnitList.length == 1 && externalUnitList[0].voipID_edittext.isEnabled()) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Linear search for the unit type's decimal string in intercom_types_value. The last match
	 * wins and no match gives 0; for example, if the array held "3","5","7", type 5 maps to
	 * position 1.
	 */
	private int dbUnitTypeToSpinnerIndex(int dbUnitType) {
		int spinnerIndex = 0;

		String[] intercomTypesValues = getResources().getStringArray(R.array.intercom_types_value);
		String dbUnitString = String.valueOf(dbUnitType);
		for(int i=0; i<intercomTypesValues.length; i++) {
			if(dbUnitString.contentEquals(intercomTypesValues[i])) {
				spinnerIndex = i;
			}
		}
		
		return spinnerIndex;
	}
	
	/**
	 * Inverse of dbUnitTypeToSpinnerIndex. The position must lie inside intercom_types_value, and
	 * the entry there must be an integer string.
	 */
	private int spinnerIndexToDBUnitType(int spinnerIndex) {
		
		String[] intercomTypesValues = getResources().getStringArray(R.array.intercom_types_value);

		return Integer.valueOf(intercomTypesValues[spinnerIndex]);
	}
}
