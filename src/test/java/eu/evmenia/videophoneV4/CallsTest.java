package eu.evmenia.videophoneV4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import com.portsip.PortSipSdk;

import eu.evmenia.videophoneV4.archiving.MissedCallsManager;
import eu.evmenia.videophoneV4.db.VPDatabaseHandler;
import eu.evmenia.videophoneV4.db.VPExternalUnitDB;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    private static final long SESSION = 7;
    private final List<MediaPlayer> players = new ArrayList<>();
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private Device device;
    private VPMainActivity main;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowPausedAsyncTask.overrideExecutor(background);
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        device = new Device().install().withSipAccount();
    }

    @After
    public void tearDown() {
        background.shutdownNow();
    }

    private static PortSipSdk sdk() {
        return Device.service().sipSDK;
    }

    private String status() {
        return ((TextView) main.findViewById(R.id.sipStatusTextview)).getText().toString();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        settle();
    }

    /** Lets the screen's background tasks (Hangup) finish and their results reach the screen. */
    private void settle() {
        Device.idle();
        try {
            background.submit(() -> { }).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Device.idle();
    }

    private void door(String ringtone, String accept, String opener, String auxiliary) {
        door(ringtone, accept, "x", opener, auxiliary);
    }

    private void door(String ringtone, String accept, String hangup, String opener, String auxiliary) {
        new VPDatabaseHandler(device.app).addExternalUnit(new VPExternalUnitDB("101", 0, "Door", ringtone, true, accept, hangup,
                opener, auxiliary, "0", "", "", "", "0", "", "", "", "", "", 0, 0, 1, 1));
    }

    /** The SDK reports a call from the VoIP id; a screen in front takes the call intent it opened. */
    private void ring(String sipName, String id) {
        Device.service().onInviteIncoming(SESSION, sipName, "sip:" + id + "@127.0.0.1", "", "sip:100@127.0.0.1", "PCMA", "", true, false);
        Device.idle();
        if (main != null) {
            Intent call = shadowOf(device.app).getNextStartedActivity();
            assertEquals("call", call.getStringExtra("action"));
            device.mainController.pause().newIntent(call).resume();
            Device.idle();
        }
    }

    private MediaPlayer playing() {
        for (MediaPlayer player : players)
            if (player.isPlaying())
                return player;
        return null;
    }

    private String[] onlyMissedCall() {
        String[][] calls = MissedCallsManager.getMissedCalls(device.app, 0);
        assertEquals(1, calls.length);
        return Arrays.copyOf(calls[0], 2);
    }

    // 1. Registration

    @Test
    public void aFailedRegistrationGoesOfflineAndReconnectsTenSecondsLater() {
        main = device.launch();
        Device.service().onRegisterFailure("Request Timeout", 408);
        Device.idle();
        assertEquals("Registration failed", status());
        assertEquals("Intercom (offline)", shadowOf(Device.service()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Device.idle();
        assertEquals("Registered [100]", status());
        assertEquals("Intercom (online)", shadowOf(Device.service()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    // 2. Incoming call

    @Test
    public void anIncomingCallRingsWithTheUnitsRingtoneAndShowsItsName() {
        door("android.resource://eu.evmenia.videophoneV4/raw/bell", "x", "x", "x");
        main = device.launch();
        ring("sip display name", "101");
        assertEquals("Incoming call Door [101]", status());
        assertEquals(DataSource.toDataSource("android.resource://eu.evmenia.videophoneV4/raw/bell"), shadowOf(playing()).getDataSource());
    }

    @Test
    public void anInternalUnitWithoutRingtoneRingsWithTheDefault() {
        new VPDatabaseHandler(device.app).addInternalUnit("102", "", "Flat", "", true);
        main = device.launch();
        ring("sip display name", "102");
        assertEquals("Incoming call Flat [102]", status());
        assertEquals(DataSource.toDataSource("android.resource://eu.evmenia.videophoneV4/raw/dingdong"), shadowOf(playing()).getDataSource());
    }

    @Test
    public void anIncomingCallOpensTheScreenWhenItIsNotRunning() {
        door("", "x", "x", "x");
        device.app.startService(new Intent(device.app, VPService.class));
        Device.idle();
        ring("Door", "101");
        Intent call = shadowOf(device.app).getNextStartedActivity();
        assertEquals("call", call.getStringExtra("action"));
        main = Robolectric.buildActivity(VPMainActivity.class, call).setup().get();
        Device.idle();
        assertEquals("Incoming call Door [101]", status());
        assertTrue(playing().isPlaying());
    }

    /** In the background on Q and later the notification rings; closing unanswered records a missed call. */
    @Test
    public void inTheBackgroundTheNotificationRingsAndAnUnansweredCallIsMissed() {
        ActivityManager.RunningAppProcessInfo cached = new ActivityManager.RunningAppProcessInfo();
        cached.pid = Process.myPid();
        cached.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) device.app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(cached));
        device.app.startService(new Intent(device.app, VPService.class));
        Device.idle();
        NotificationManager notifications = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);

        ring("Door", "101");
        assertNull(shadowOf(device.app).getNextStartedActivity());
        Notification incoming = shadowOf(notifications).getNotification(R.string.incomingCall);
        assertEquals("Incoming call", incoming.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Door [101]", incoming.extras.getString(Notification.EXTRA_TEXT));

        Device.service().onInviteClosed(SESSION);
        Device.idle();
        assertNull(shadowOf(notifications).getNotification(R.string.incomingCall));
        assertEquals(Arrays.asList("101", "Door"), Arrays.asList(onlyMissedCall()));
    }

    @Test
    public void aDoorCallWithAnUnplayableRingtoneStillShowsTheCall() {
        ShadowMediaPlayer.addException(DataSource.toDataSource("android.resource://eu.evmenia.videophoneV4/raw/dingdong"), new IOException("unreadable"));
        main = device.launch();
        device.mainController.pause().newIntent(new Intent(device.app, VPMainActivity.class).putExtra("action", "doorcall")).resume();
        Device.idle();
        assertEquals(main.getString(R.string.incomingDoorcall) + " 1", status());
        assertNull(playing());
    }

    @Test
    public void doNotDisturbOpensNothingForSipCallsNorCallBroadcasts() {
        device.set("doNotDisturbMode", true);
        main = device.launch();
        Device.service().onInviteIncoming(SESSION, "Door", "sip:101@127.0.0.1", "", "", "", "", true, false);
        new VPCallReceiver().onReceive(device.app, new Intent());
        Device.idle();
        assertNull(shadowOf(device.app).getNextStartedActivity());
        assertNull(shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.string.incomingCall));
    }

    // 3. Accept

    @Test
    public void acceptingAnswersConnectsAndGivesTheVolumeButtonToTheMicrophone() {
        door("", "5", "x", "x");
        main = device.launch();
        ring("sip display name", "101");
        click(R.id.acceptCallButton);
        assertEquals(Collections.singletonList(SESSION), sdk().answered);

        Device.service().onInviteConnected(SESSION);
        Device.idle();
        assertEquals("Connected with Door [101]", status());
        assertNull(playing());
        assertEquals(Collections.singletonList(5), sdk().dtmfTones);
        click(R.id.volumeButton);
        assertTrue(sdk().microphoneMuted);
        assertFalse(sdk().speakerMuted);
    }

    // 4. Hang up, reject, missed calls

    @Test
    public void rejectingWhileRingingRefusesTheCallAndRecordsNoMissedCall() {
        door("", "x", "x", "x");
        main = device.launch();
        ring("Door", "101");
        click(R.id.rejectCallButton);
        assertEquals(Collections.singletonList(SESSION), sdk().ended);
        assertFalse(Device.service().currentLine.getRecvCallState());
        assertEquals("Registered [100]", status());
        assertNull(playing());
        assertFalse(MissedCallsManager.existsMissedCallsFile(device.app));
    }

    @Test
    public void aCallClosedBeforeAnswerIsMissedOnTheMainScreen() {
        door("", "x", "x", "x");
        main = device.launch();
        ring("sip display name", "101");
        Device.service().onInviteClosed(SESSION);
        settle();
        assertEquals(Arrays.asList("101", "Door"), Arrays.asList(onlyMissedCall()));
        assertEquals("Registered [100]", status());
        assertNull(playing());
    }

    @Test
    public void withoutArchiveNoMissedCallIsRecorded() {
        device.set("enableArchive", false);
        main = device.launch();
        ring("Door", "101");
        Device.service().onInviteClosed(SESSION);
        settle();
        assertFalse(MissedCallsManager.existsMissedCallsFile(device.app));
    }

    private void inCall(String hangup, String opener, String auxiliary) {
        door("", "x", hangup, opener, auxiliary);
        main = device.launch();
        ring("Door", "101");
        click(R.id.acceptCallButton);
        Device.service().onInviteConnected(SESSION);
        Device.idle();
    }

    @Test
    public void hangingUpSendsTheUnitsHangupCodeThenEndsTheCall() {
        inCall("#", "x", "x");
        click(R.id.rejectCallButton);
        assertEquals(Collections.singletonList(11), sdk().dtmfTones);
        assertEquals(Collections.singletonList(SESSION), sdk().ended);
        assertFalse(VPMainActivity.isInCall);
        assertEquals("Registered [100]", status());
    }

    @Test
    public void anAnsweredCallClosedByTheUnitIsNotMissed() {
        inCall("x", "x", "x");
        Device.service().onInviteClosed(SESSION);
        settle();
        assertFalse(MissedCallsManager.existsMissedCallsFile(device.app));
        assertEquals("Registered [100]", status());
        assertNull(main.findViewById(R.id.volumeButton).getTag());
    }

    // 5. Door opening by DTMF

    @Test
    public void duringACallKeyAndLampSendTheUnitsDtmfCodes() {
        inCall("x", "1*#", "2");
        click(R.id.mainDooropenerButton);
        assertEquals(Arrays.asList(1, 10, 11), sdk().dtmfTones);
        click(R.id.auxiliaryDooropenerButton);
        assertEquals(Arrays.asList(1, 10, 11, 2), sdk().dtmfTones);
    }

    @Test
    public void whileRingingTheLampAnswersSendsItsCodeAndHangsUp() {
        door("", "x", "1", "34");
        main = device.launch();
        ring("Door", "101");
        click(R.id.auxiliaryDooropenerButton);
        assertEquals(Collections.singletonList(SESSION), sdk().answered);
        assertEquals(Arrays.asList(3, 4), sdk().dtmfTones);
        assertEquals(Collections.singletonList(SESSION), sdk().ended);
        assertEquals("Registered [100]", status());
    }

    @Test
    public void inRemoteModeTheWarningComesBeforeTheCodeIsSent() {
        inCall("x", "9", "x");
        Device.setStatic(VPService.class, "connectionType", Utils.ConnectionType.REMOTE);
        click(R.id.mainDooropenerButton);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.doorOpenerKNXremoteWarning), shadowOf(warning).getMessage().toString());
        assertTrue(sdk().dtmfTones.isEmpty());
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Collections.singletonList(9), sdk().dtmfTones);
    }

    @Test
    public void aUnitWithoutDtmfCodeGivesTheNoDtmfToast() {
        inCall("x", "x", "x");
        click(R.id.mainDooropenerButton);
        assertEquals(main.getString(R.string.noDTMF), ShadowToast.getTextOfLatestToast());
        assertTrue(sdk().dtmfTones.isEmpty());
    }

    // 6. Outgoing call

    @Test
    public void aCallFromTheTabsCallsThroughTheSdkPlaysTheWaitToneAndShowsThePicture() throws Exception {
        File picture = new File(device.app.getFilesDir(), "flat.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        new VPDatabaseHandler(device.app).addInternalUnit("102", picture.getPath(), "Flat", "", true);
        main = device.launch();
        click(R.id.phonebookButton);
        ShadowActivity.IntentForResult tabs = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(tabs.intent, VPMainActivity.ACTIVITY_QUICKDIAL_CALL,
                new Intent().putExtra(VPMainActivity.CALLER_NAME_KEY, "Flat").putExtra(VPMainActivity.CALLER_ID_KEY, "102"));
        Device.idle();

        assertEquals("102", sdk().calls.get(Device.service().currentLine.getSessionID()));
        assertEquals("Calling Flat [102]", status());
        assertEquals(DataSource.toDataSource("android.resource://eu.evmenia.videophoneV4/2131099660"), shadowOf(playing()).getDataSource());
        assertEquals(3, ((BitmapDrawable) main.findViewById(R.id.cameraGestureOverlay).getBackground()).getBitmap().getWidth());
        assertFalse(main.findViewById(R.id.cameraButton).isEnabled());
    }

    @Test
    public void aRefusedOutgoingCallStopsTheWaitToneAndResetsTheLine() {
        main = device.launch();
        main.initiateCall("102", "102");
        Device.idle();
        assertEquals("Calling [102]", status());
        Device.service().onInviteFailure(Device.service().currentLine.getSessionID(), "Busy Here", 486);
        settle();
        assertNull(playing());
        assertFalse(Device.service().currentLine.getSessionState());
        assertEquals("Registered [100]", status());
    }

    // 7. External call broadcast

    @Test
    public void theCallBroadcastOpensTheMainScreenWithItsExtras() {
        device.app.sendBroadcast(new Intent().setComponent(new ComponentName(device.app, VPCallReceiver.class)).putExtra("caller", "Door"));
        Device.idle();
        Intent opened = shadowOf(device.app).getNextStartedActivity();
        assertEquals(VPMainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("call", opened.getStringExtra("action"));
        assertEquals("Door", opened.getStringExtra("caller"));
        main = Robolectric.buildActivity(VPMainActivity.class, opened).setup().get();
        Device.idle();
        assertTrue(playing().isPlaying());
    }

    // 8. Closing

    @Test
    public void theNotificationClickStopsTheServiceAndClosesTheScreen() throws Exception {
        main = device.launch();
        shadowOf(Device.service()).getLastForegroundNotification().contentIntent.send();
        Device.idle();
        assertFalse(SystemShadow.running.containsKey(VPService.class.getName()));
        Intent close = shadowOf(device.app).getNextStartedActivity();
        device.mainController.newIntent(close);
        assertTrue(main.isFinishing());
    }

    @Test
    public void theAppGuardBroadcastStopsTheServiceAndFinishesTheScreen() {
        main = device.launch();
        device.app.sendBroadcast(new Intent(VPMainActivity.TERMINATE_FROM_APPGUARD));
        Device.idle();
        assertTrue(shadowOf(Device.service()).isStoppedBySelf());
        assertTrue(main.isFinishing());
    }
}
