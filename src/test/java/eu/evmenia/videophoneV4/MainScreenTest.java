/*
 * Tests the main screen's theme and icons, volume, mute and do-not-disturb controls, options menu,
 * first-start and trial dialogs, and the idle auto-close. Each test builds a Device, either
 * freshly installed or installed some days ago with a SIP account, launches the main activity,
 * acts on views or service callbacks, and checks drawables by resource id, preferences, audio
 * state and started activities. Helpers idle the main looper after actions so posted work and
 * dialogs exist before assertions read them.
 */
package eu.evmenia.videophoneV4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Every image button that must show a drawable in each theme, symbol set and state
     * combination.
     */
    private static final int[] BUTTONS = {R.id.acceptCallButton, R.id.rejectCallButton, R.id.phonebookButton, R.id.archiveButton,
            R.id.mainDooropenerButton, R.id.auxiliaryDooropenerButton, R.id.cameraButton, R.id.volumedownButton, R.id.volumeButton, R.id.volumeupButton};

    /** A fresh start where the user granted the permissions that the app asks for. */
    private static Device fresh() {
        return new Device().install();
    }

    private static Device registered(int installedDaysAgo) {
        // The install age drives the trial check; the SIP IP, username and password make the
        // screen register as "100".
        return new Device().installed(installedDaysAgo).set("voipIP", "127.0.0.1").set("voipUsername", "100").set("voipPassword", "secret");
    }

    private static int icon(VPMainActivity main, int button) {
        // Drawables compare by the resource id they were loaded from, not by pixels.
        return shadowOf(((ImageButton) main.findViewById(button)).getDrawable()).getCreatedFromResId();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(VPMainActivity.context);
    }

    private static AlertDialog dialog() {
        Device.idle();
        // Idles first so a dialog shown from a posted message is present; gives null when none was
        // shown.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Device.idle();
    }

    private static String startedActivity(VPMainActivity main) {
        Intent next = shadowOf(main).getNextStartedActivity();
        // Consumes the next started activity; null when none was started.
        return next == null ? null : next.getComponent().getClassName();
    }

    private static void invite(long session) {
        // Simulates an incoming call on the given session from extension 101.
        Device.service().onInviteIncoming(session, "Door", "sip:101@127.0.0.1", "", "", "", "", true, false);
        Device.idle();
    }

    @Test
    public void themeSymbolSetAndBackgroundDressTheScreen() throws Exception {
        // Theme "3" gives the blue background and black-on-white status checked below.
        Device device = registered(0).set("themeListPreference", "3");
        VPMainActivity main = device.launch();
        assertEquals(R.drawable.icon_accept_1, icon(main, R.id.acceptCallButton));
        assertEquals(R.drawable.icon_key_1, icon(main, R.id.mainDooropenerButton));
        // Colour compared as ARGB with full alpha.
        assertEquals(0xFF00A5D2, ((ColorDrawable) main.findViewById(R.id.mainView).getBackground()).getColor());
        TextView status = main.findViewById(R.id.sipStatusTextview);
        assertEquals(Color.BLACK, status.getCurrentTextColor());
        assertEquals(Color.WHITE, ((ColorDrawable) status.getBackground()).getColor());

        File picture = new File(main.getFilesDir(), "wall.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 5x3 picture; its width of 5 identifies it as the background below.
            Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        device.set("themeListPreference", "0").set("symbolsetListPreference", "1")
                .set("backgroundListPreference", "1").set("backgroundPath", picture.getPath());
        // Pause and resume reapply the changed settings to the same activity.
        device.mainController.pause().resume();
        // Symbol set "1" keeps the accept icon while the theme changes.
        assertEquals(R.drawable.icon_accept_1, icon(main, R.id.acceptCallButton));
        assertEquals(5, ((BitmapDrawable) main.findViewById(R.id.mainView).getBackground()).getBitmap().getWidth());
        // Theme "0" turns the status text white.
        assertEquals(Color.WHITE, status.getCurrentTextColor());
    }

    @Test
    public void aMissedCallPutsTheBadgeOnTheArchiveButton() {
        VPMainActivity main = registered(0).launch();
        assertEquals(R.drawable.icon_archive_2, icon(main, R.id.archiveButton));
        // An invite that is closed without being taken counts as missed.
        invite(1);
        Device.service().onInviteClosed(1);
        Device.idle();
        assertEquals(R.drawable.icon_archive_badge_2, icon(main, R.id.archiveButton));
    }

    @Test
    public void everyOfferedThemeAndSymbolSetHasItsIcons() {
        Device device = registered(0);
        VPMainActivity main = device.launch();
        // Every theme, symbol set and door icon, each in three states: 0 normal, 1 muted with
        // missed calls, 2 also do-not-disturb.
        for (String theme : main.getResources().getStringArray(R.array.themeValues))
            for (String symbols : main.getResources().getStringArray(R.array.settingsValuesTo2))
                for (String door : main.getResources().getStringArray(R.array.doorOpenerSymbolValues))
                    for (int state = 0; state < 3; state++) {
                        device.set("themeListPreference", theme).set("symbolsetListPreference", symbols).set("vp_mute_mode", state > 0)
                                .set("doNotDisturbMode", state > 1).set("mainDoorOpenerSymbolPreference", door).set("auxiliaryDoorOpenerSymbolPreference", door);
                        // Set directly so the archive button takes its badge variant.
                        VPMainActivity.missedCalls = state > 0;
                        main.setDesign();
                        main.initStandardButtons();
                        for (int button : BUTTONS)
                            assertNotNull(theme + "/" + symbols + "/" + door + "/" + state, ((ImageButton) main.findViewById(button)).getDrawable());
                        // The camera click swaps the icon; the new one must also exist.
                        main.findViewById(R.id.cameraButton).performClick();
                        assertNotNull(theme + "/" + symbols, ((ImageButton) main.findViewById(R.id.cameraButton)).getDrawable());
                    }
    }

    @Test
    public void volumeButtonsAdjustMuteAndKeepTheMute() {
        VPMainActivity main = registered(0).launch();
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // Flags 0 change the volume without showing any UI.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        main.findViewById(R.id.volumeupButton).performClick();
        // One step per click: 5 up to 6, then two steps down to 4.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        main.findViewById(R.id.volumedownButton).performClick();
        main.findViewById(R.id.volumedownButton).performClick();
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Muting sets the preference, mutes the SIP speaker and the music stream, swaps the icon
        // and disables both volume steps.
        main.findViewById(R.id.volumeButton).performClick();
        assertTrue(prefs().getBoolean(VPMainActivity.VP_MUTE_MODE, false));
        assertTrue(Device.service().sipSDK.speakerMuted);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.icon_volumeoff_2, icon(main, R.id.volumeButton));
        assertFalse(main.findViewById(R.id.volumeupButton).isEnabled());
        assertFalse(main.findViewById(R.id.volumedownButton).isEnabled());

        // A new launch restores the mute from the saved preference.
        main = registered(0).launch();
        assertTrue(Device.service().sipSDK.speakerMuted);
        assertEquals(R.drawable.icon_volumeoff_2, icon(main, R.id.volumeButton));
        assertFalse(main.findViewById(R.id.volumeupButton).isEnabled());
        main.findViewById(R.id.volumeButton).performClick();
        assertFalse(prefs().getBoolean(VPMainActivity.VP_MUTE_MODE, true));
        assertFalse(Device.service().sipSDK.speakerMuted);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertTrue(main.findViewById(R.id.volumeupButton).isEnabled());
        assertTrue(main.findViewById(R.id.volumedownButton).isEnabled());
    }

    @Test
    public void longPressOnVolumeTogglesDoNotDisturbWhichKeepsCallsOut() {
        VPMainActivity main = registered(0).launch();
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        ImageButton volume = main.findViewById(R.id.volumeButton);
        volume.performLongClick();
        assertTrue(prefs().getBoolean("doNotDisturbMode", false));
        assertEquals(R.drawable.icon_volume_donotdisturb_2, icon(main, R.id.volumeButton));
        assertFalse(main.findViewById(R.id.volumeupButton).isEnabled());
        // A short click during do-not-disturb leaves mute off.
        volume.performClick();
        assertFalse(prefs().getBoolean(VPMainActivity.VP_MUTE_MODE, false));

        // Counted before the call so no new notification can be shown.
        int shown = shadowOf(notifications).getAllNotifications().size();
        invite(1);
        // With do-not-disturb on, the receiver starts no screen and adds no notification.
        new VPCallReceiver().onReceive(main, new Intent());
        assertNull(startedActivity(main));
        assertEquals(shown, shadowOf(notifications).getAllNotifications().size());

        volume.performLongClick();
        assertFalse(prefs().getBoolean("doNotDisturbMode", true));
        assertEquals(R.drawable.icon_volumeon_2, icon(main, R.id.volumeButton));
        assertTrue(main.findViewById(R.id.volumeupButton).isEnabled());
        new VPCallReceiver().onReceive(main, new Intent());
        // Once do-not-disturb is off, the same receiver brings up the main screen.
        assertEquals(VPMainActivity.class.getName(), startedActivity(main));
    }

    @Test
    public void optionsMenuOffersSettingsAndAboutWithTheVersion() {
        VPMainActivity main = registered(0).launch();
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        // Item 0 opens settings and item 1 the about dialog.
        assertEquals(2, menu.size());
        assertEquals(main.getString(R.string.appSettings), menu.getItem(0).getTitle());
        main.onOptionsItemSelected(menu.getItem(1));
        assertEquals("Version 4.0 rev. 1\n" + main.getString(R.string.appAboutMessage2), shadowOf(dialog()).getMessage().toString());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        main.onOptionsItemSelected(menu.getItem(0));
        // Settings are behind the password dialog.
        assertEquals(main.getString(R.string.passwordDialogTitle), shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void firstAccessDialogLeadsToTheSettingsOrClosesTheApp() {
        // The first-access dialog's positive button opens settings with the service stopped.
        VPMainActivity main = fresh().install().launch();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(VPSettings.class.getName(), startedActivity(main));
        assertTrue(SystemShadow.running.isEmpty());

        main = fresh().install().launch();
        // The negative button closes the app.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void afterTwentyDaysWithoutAValidKeyTheTrialExpiredDialogStopsTheApp() {
        // Day 19 is still inside the trial: no dialog, and the service runs.
        registered(19).launch();
        assertNull(dialog());
        assertNotNull(Device.service());

        Device device = registered(21);
        // The service is started before launch, so the check below shows the expired trial stops
        // it.
        device.app.startService(new Intent(device.app, VPService.class));
        Device.idle();
        VPMainActivity main = device.launch();
        assertTrue(SystemShadow.running.isEmpty());
        assertEquals(main.getString(R.string.trialExpiredDialogTitle), shadowOf(dialog()).getTitle().toString());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(VPSettings.class.getName(), startedActivity(main));

        // This license value does not lift the block: after resume the dialog is still up and the
        // service still stopped.
        device.set("license", "0123456789ABCDEF").mainController.pause().resume();
        assertTrue(dialog().isShowing());
        assertTrue(SystemShadow.running.isEmpty());
        // The neutral button closes the app.
        click(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(main.isFinishing());
    }

    @Test
    public void idleScreenClosesAfterAutohideSeconds() throws Exception {
        // Autohide of 1 s; the loop waits up to 10 s in 100 ms steps.
        VPMainActivity main = registered(0).set("autohide", "1").launch();
        for (int i = 0; i < 100 && !main.isFinishing(); i++)
            Thread.sleep(100);
        assertTrue(main.isFinishing());
    }

    /** Each resume restarts the idle timer: one timer thread runs however often the screen was paused. */
    @Test
    public void pausingAndResumingKeepsOneIdleTimer() throws Exception {
        Device device = registered(0);
        device.launch();
        long timers = idleTimers();
        for (int i = 0; i < 3; i++)
            device.mainController.pause().resume();
        assertEquals(timers, idleTimers());
    }

    private static long idleTimers() throws InterruptedException {
        // The pause lets a stopped timer thread end and a new one start before counting.
        Thread.sleep(200);
        // Counts live threads with a frame of a method named run in VPMainActivity itself.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().equals(VPMainActivity.class.getName()) && frame.getMethodName().equals("run"))).count();
    }

    @Test
    public void idleScreenStaysWhileADialogADoorCallOrACallIsActive() throws Exception {
        // Lets the door call's ringtone player be prepared without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        Device device = registered(0).set("autohide", "1");
        VPMainActivity main = device.launch();
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        // Opens the about dialog; 2.5 s is well past the 1 s autohide.
        main.onOptionsItemSelected(menu.getItem(1));
        Device.idle();
        Thread.sleep(2500);
        assertFalse(main.isFinishing());

        // Each phase starts from a user interaction so the idle timer restarts.
        main.onUserInteraction();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // A door call arrives through an intent, as the service would send it.
        device.mainController.pause().newIntent(new Intent(device.app, VPMainActivity.class).putExtra("action", "doorcall")).resume();
        Device.idle();
        Thread.sleep(2500);
        assertFalse(main.isFinishing());

        main.onUserInteraction();
        // Ends the door call, then an incoming call keeps the screen.
        main.findViewById(R.id.rejectCallButton).performClick();
        invite(1);
        Thread.sleep(2500);
        assertFalse(main.isFinishing());
    }
}
