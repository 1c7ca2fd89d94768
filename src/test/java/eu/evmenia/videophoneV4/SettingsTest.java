/*
 * Tests the settings reached from the main screen: the logo's password gate, SIP credential
 * changes, units created in the units screen, additional door openers and DTMF presets by model.
 * Helpers emulate navigation: next() takes the intent the last screen started and runs that
 * activity through its full lifecycle, and back() destroys a screen and restarts the main one so
 * it picks up new settings. clickEntry finds a preference row by its title. Dialogs are read as
 * ShadowAlertDialog's latest, so each step opens its dialog before it is read.
 */
package eu.evmenia.videophoneV4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import eu.evmenia.videophoneV4.db.VPDatabaseHandler;
import eu.evmenia.videophoneV4.db.VPExternalUnitDB;
import eu.evmenia.videophoneV4.db.VPInternalUnitDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The screen that the activity started last, run as the system would. */
    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // Consumes the started intent and fails at once if another screen was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, post-create and resume, as the system would.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        Device.idle();
        return controller;
    }

    /** Settings through the logo, with the password setting empty. */
    private static ActivityController<VPSettings> openSettings(Device device) {
        // With the password setting empty the logo opens settings directly.
        device.mainController.get().findViewById(R.id.vpImageview).performClick();
        Device.idle();
        // The main screen is paused and stopped as if settings covered it.
        device.mainController.pause().stop();
        return next(device.mainController.get(), VPSettings.class);
    }

    /** The user leaves the screen and comes back to the main screen. */
    private static void back(Device device, ActivityController<?> screen) {
        screen.pause().stop().destroy();
        // Restart and resume let the main screen apply what settings changed.
        device.mainController.restart().resume();
        Device.idle();
    }

    /** The units screen, from the main screen's settings with the password setting empty. */
    private static VPUnitsSettings openUnits() {
        // Empty password so the logo skips the dialog.
        Device device = new Device().install().withSipAccount().set("password", "");
        device.launch();
        ActivityController<VPSettings> settings = openSettings(device);
        clickEntry(settings.get(), R.string.set_units);
        return next(settings.get(), VPUnitsSettings.class).get();
    }

    private static void clickEntry(PreferenceActivity settings, int title) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (settings.getString(title).equals(String.valueOf(((Preference) list.getAdapter().getItem(i)).getTitle()))) {
                list.performItemClick(null, i, i);
                Device.idle();
                return;
            }
        // Reached only when no row has the title.
        fail("no entry " + settings.getString(title));
    }

    private static void type(View parent, int id, String text) {
        ((EditText) parent.findViewById(id)).setText(text);
    }

    private static void select(View parent, int id, int position) {
        ((Spinner) parent.findViewById(id)).setSelection(position);
        // Idles so the spinner's selection listener runs before the next step.
        Device.idle();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
    }

    private static void enterPassword(VPMainActivity main, String password) {
        main.findViewById(R.id.vpImageview).performClick();
        Device.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirms this is the password dialog and not another one shown last.
        assertEquals(main.getString(R.string.passwordDialogTitle), shadowOf(dialog).getTitle().toString());
        ((EditText) dialog.findViewById(R.id.passwordDialogEdittext)).setText(password);
        ok(dialog);
    }

    @Test
    public void theLogoOpensSettingsOnlyWithThePassword() {
        Device device = new Device().install().withSipAccount();
        VPMainActivity main = device.launch();
        enterPassword(main, "wrong");
        // A wrong password shows a toast, starts nothing and leaves the service running.
        assertEquals(main.getString(R.string.wrongPassword), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(SystemShadow.running.containsKey(VPService.class.getName()));

        enterPassword(main, main.getString(R.string.defaultPassword));
        assertEquals(VPSettings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The default password opens settings and stops the service.
        assertFalse(SystemShadow.running.containsKey(VPService.class.getName()));
    }

    @Test
    public void theMasterPasswordAndAnEmptyPasswordSettingAlsoOpenSettings() {
        Device device = new Device().install().withSipAccount().set("password", "own");
        VPMainActivity main = device.launch();
        // The master password is read by reflection and opens settings despite the own password
        // "own".
        enterPassword(main, (String) Device.getStatic(VPMainActivity.class, "MASTER_PASSWORD"));
        assertEquals(VPSettings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        device.set("password", "");
        // The settings menu id is read by reflection; with the password empty the menu opens
        // settings without asking.
        shadowOf(main).clickMenuItem((Integer) Device.getStatic(VPMainActivity.class, "VPSETTINGS"));
        Device.idle();
        assertEquals(VPSettings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newSipCredentialsFromSettingsRegisterWhenTheUserReturns() {
        Device device = new Device().install().withSipAccount().set("password", "");
        device.launch();
        ActivityController<VPSettings> settings = openSettings(device);
        clickEntry(settings.get(), R.string.set_voipUsername);
        ((EditTextPreference) settings.get().findPreference("voipUsername")).getEditText().setText("200");
        ok(ShadowAlertDialog.getLatestAlertDialog());
        back(device, settings);
        // Back on the main screen the service registers with the new user 200.
        assertEquals("200", Device.service().sipSDK.user);
        assertEquals("Registered [200]", ((TextView) device.mainController.get().findViewById(R.id.sipStatusTextview)).getText().toString());
    }

    @Test
    public void aDoorStationAddedInTheUnitsScreenIsStoredAndItsIdCannotBeUsedTwice() throws Exception {
        VPUnitsSettings units = openUnits();

        units.findViewById(R.id.createUnitButton).performClick();
        // A new unit appears at index 0 of the static list.
        VPExternalUnit unit = VPUnitsSettings.externalUnitList[0];
        type(unit, R.id.voipIDEdittext, "300");
        // Type position 2 is stored as unit type 10.
        select(unit, R.id.typeSpinner, 2);
        type(unit, R.id.displayNameEdittext, "Front door");
        unit.quickdial_checkbox.setChecked(true);
        unit.ringtone_edittext.performClick();
        AlertDialog ringtones = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = ringtones.findViewById(R.id.ringtoneListview);
        // Ringtone row 1, stored as the chime resource URI.
        list.performItemClick(null, 1, 1);
        ok(ringtones);
        unit.camera_button.performClick();
        AlertDialog cameras = ShadowAlertDialog.getLatestAlertDialog();
        // Camera 1 of type 3 with address, remote address, login and archive wait; camera 2 of
        // type 2 with an address only.
        select(cameras.getWindow().getDecorView(), R.id.camera1TypeSpinner, 3);
        type(cameras.getWindow().getDecorView(), R.id.camera1URLEdittext, "192.0.2.10");
        type(cameras.getWindow().getDecorView(), R.id.camera1RemoteURLEdittext, "door.example.org:8080");
        type(cameras.getWindow().getDecorView(), R.id.camera1UsernameEdittext, "cam");
        type(cameras.getWindow().getDecorView(), R.id.camera1PasswordEdittext, "pw");
        type(cameras.getWindow().getDecorView(), R.id.camera1ArchiveWaitEdittext, "500");
        select(cameras.getWindow().getDecorView(), R.id.camera2TypeSpinner, 2);
        type(cameras.getWindow().getDecorView(), R.id.camera2URLEdittext, "192.0.2.11:554/live");
        ok(cameras);
        unit.save_button.performClick();
        Device.idle();

        VPExternalUnitDB stored = new VPDatabaseHandler(units).getExternalUnitByVoipID("300");
        assertEquals(10, stored.getUnitType());
        assertEquals("Front door", stored.getDisplayName());
        assertTrue(stored.isQuickDial());
        assertEquals("android.resource://eu.evmenia.videophoneV4/raw/chime", stored.getRingtone());
        // Opens the stored URI to show it resolves to readable data.
        assertTrue(units.getContentResolver().openInputStream(Uri.parse(stored.getRingtone())).read() >= 0);
        // DTMF codes stored for this type without being typed.
        assertEquals("*|#|11|12", stored.getDtmfAccept() + "|" + stored.getDtmfHangup() + "|" + stored.getDtmfDooropener() + "|" + stored.getDtmfAuxiliary());
        assertEquals("3 192.0.2.10 door.example.org:8080 cam pw 500", stored.getCamera1Type() + " " + stored.getCamera1Url() + " "
                + stored.getCamera1RemoteUrl() + " " + stored.getCamera1Username() + " " + stored.getCamera1Password() + " " + stored.getCamera1ArchiveWait());
        assertEquals("2 192.0.2.11:554/live", stored.getCamera2Type() + " " + stored.getCamera2Url());

        // A second unit with the same id gets the error21 dialog and is not stored.
        units.findViewById(R.id.createUnitButton).performClick();
        type(VPUnitsSettings.externalUnitList[0], R.id.voipIDEdittext, "300");
        VPUnitsSettings.externalUnitList[0].save_button.performClick();
        Device.idle();
        assertEquals(units.getString(R.string.error21Title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(1, new VPDatabaseHandler(units).getAllExternalUnits().length);
    }

    @Test
    public void anIndoorUnitAddedInTheUnitsScreenIsStoredReadOnlyAndADoorStationsIdIsRefused() {
        VPUnitsSettings units = openUnits();
        // Stores a door station with id 300 directly, bypassing the screen.
        VPMainActivity.dbHandler.addExternalUnit(new VPExternalUnitDB("300", 10, "Front door", "", false));
        // Position 1 switches the screen to indoor units.
        select(units.getWindow().getDecorView(), R.id.unitTypeSpinner, 1);

        units.findViewById(R.id.createUnitButton).performClick();
        type(VPUnitsSettings.internalUnitList[0], R.id.voipIDEdittext, "300");
        VPUnitsSettings.internalUnitList[0].save_button.performClick();
        Device.idle();
        assertEquals(units.getString(R.string.error21Title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The refused id is not stored as an indoor unit.
        assertNull(new VPDatabaseHandler(units).getInternalUnitByVoipID("300"));

        units.findViewById(R.id.createUnitButton).performClick();
        VPInternalUnit unit = VPUnitsSettings.internalUnitList[0];
        type(unit, R.id.voipIDEdittext, "201");
        type(unit, R.id.displayNameEdittext, "Kitchen");
        unit.picture_edittext.performClick();
        AlertDialog picture = ShadowAlertDialog.getLatestAlertDialog();
        // The picture path is typed into the picture dialog.
        type(picture.getWindow().getDecorView(), R.id.pictureEdittext, "/sdcard/kitchen.png");
        ok(picture);
        unit.quickdial_checkbox.setChecked(true);
        unit.save_button.performClick();
        Device.idle();
        VPInternalUnitDB stored = new VPDatabaseHandler(units).getInternalUnitByVoipID("201");
        assertEquals("Kitchen /sdcard/kitchen.png true", stored.getDisplayName() + " " + stored.getImageFile() + " " + stored.isQuickDial());
        assertFalse(VPUnitsSettings.internalUnitList[0].voipID_edittext.isEnabled()); // listed read-only, as a door station is
        units.findViewById(R.id.backButton).performClick();
        assertTrue(units.isFinishing()); // nothing is being edited: no warning
    }

    @Test
    public void aSavedAdditionalDoorOpenerShowsOnTheMainScreenWithItsIcon() {
        Device device = new Device().install().withSipAccount().set("password", "");
        device.launch();
        ActivityController<VPSettings> settings = openSettings(device);
        clickEntry(settings.get(), R.string.set_additionalDoorOpeners);
        ActivityController<VPAdditionalDooropenerSettings> doors = next(settings.get(), VPAdditionalDooropenerSettings.class);
        View screen = doors.get().getWindow().getDecorView();
        // Edits opener 2 and leaves opener 1 as it was.
        screen.findViewById(R.id.editDooropener2Button).performClick();
        type(screen, R.id.textEdittext, "Garage");
        ((CheckBox) screen.findViewById(R.id.enabledCheckbox)).setChecked(true);
        // Icon position 1 shows as icon_door_2 on the main screen.
        select(screen, R.id.iconSpinner, 1);
        type(screen, R.id.knxIPEdittext, "192.0.2.20");
        type(screen, R.id.knxIDEdittext, "7");
        screen.findViewById(R.id.saveButton).performClick();
        // Closing the opener screen resumes the main screen; settings is destroyed after.
        back(device, doors);
        settings.pause().stop().destroy();

        VPMainActivity main = device.mainController.get();
        ImageButton button = main.findViewById(R.id.additionalDooropener2Button);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(R.drawable.icon_door_2, shadowOf(button.getDrawable()).getCreatedFromResId());
        // Opener 1 was never enabled and stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.additionalDooropener1Button).getVisibility());
        AdditionalDooropenerPreferences stored = new AdditionalDooropenerPreferences(main);
        // The text, type 0, address and id are read back from the stored preferences.
        assertEquals("Garage 0 192.0.2.20 7", stored.getText(2) + " " + stored.getType(2) + " " + stored.getKNXIP(2) + " " + stored.getKNXID(2));
    }

    @Test
    public void aModelPresetsAndHidesTheDtmfCodesWhileOtherKeepsTheUsersOwn() {
        VPUnitsSettings units = openUnits();
        units.findViewById(R.id.createUnitButton).performClick();
        VPExternalUnit unit = VPUnitsSettings.externalUnitList[0];
        type(unit, R.id.voipIDEdittext, "301");
        // Model position 5 fills in its DTMF codes and hides the fields.
        select(unit, R.id.typeSpinner, 5);
        assertEquals(View.GONE, unit.dtmfAccept_edittext.getVisibility());
        assertEquals("#1 #0 1 2", unit.dtmfAccept_edittext.getText() + " " + unit.dtmfHangup_edittext.getText() + " "
                + unit.dtmf1_edittext.getText() + " " + unit.dtmf2_edittext.getText());

        // Position 6 shows the fields again; its codes are the user's own.
        select(unit, R.id.typeSpinner, 6);
        assertEquals(View.VISIBLE, unit.dtmfAccept_edittext.getVisibility());
        type(unit, R.id.dtmfAcceptEdittext, "9");
        type(unit, R.id.dtmfHangupEdittext, "8");
        type(unit, R.id.dtmf1Edittext, "7");
        type(unit, R.id.dtmf2Edittext, "6");
        unit.save_button.performClick();
        Device.idle();
        VPExternalUnitDB stored = new VPDatabaseHandler(units).getExternalUnitByVoipID("301");
        // Position 6 is stored as unit type 0 with the four typed codes.
        assertEquals("0 9 8 7 6", stored.getUnitType() + " " + stored.getDtmfAccept() + " " + stored.getDtmfHangup() + " "
                + stored.getDtmfDooropener() + " " + stored.getDtmfAuxiliary());
    }
}
