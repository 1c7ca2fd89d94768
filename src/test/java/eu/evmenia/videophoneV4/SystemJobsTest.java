/*
 * Robolectric tests for work that Android or another app starts, such as boot, alarms,
 * connectivity broadcasts, backup and import broadcasts, log writing, crash handling and theme
 * broadcasts. The nested Jobs shadow keeps each enqueued JobWorkItem in a static list, so a test
 * can replay a job's intent on a service it builds itself. Before each test, mountStorage marks
 * external storage as mounted and clears that list. The static flags drained and exitStatus are
 * shared across tests. trapExit turns a System.exit inside a test action into a recorded status,
 * so tests can follow the app through a process end.
 */
package eu.evmenia.videophoneV4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import eu.evmenia.videophoneV4.archiving.Archiver;
import eu.evmenia.videophoneV4.backup.BackupManager;
import eu.evmenia.videophoneV4.db.VPDatabaseHandler;
import eu.evmenia.videophoneV4.db.VPExternalUnitDB;
import eu.evmenia.videophoneV4.db.VPInternalUnitDB;
import eu.evmenia.videophoneV4.logging.Logger;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Jobs the system or another app starts: boot, self restart, network change, backup/import, logs, crashes, theme. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemJobsTest.Jobs.class)
public class SystemJobsTest {

    /** The job scheduler as the system has it: it keeps the work of each enqueued job for the job's run. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static so a test can read it without holding the shadow instance; mountStorage clears
         * it, so index 0 is the first item enqueued in the current test.
         */
        static final List<JobWorkItem> work = new ArrayList<>();

        /**
         * Records the item and then delegates, so the base shadow still registers the job that
         * getPendingJob later returns.
         */
        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(item);
            return super.enqueue(job, item);
        }
    }

    /**
     * Static so the long wait in mountStorage happens once per loaded class rather than before
     * every test.
     */
    private static boolean drained;
    /**
     * Written by trapExit's checkExit; null after trapExit means the action finished without
     * calling System.exit.
     */
    private static Integer exitStatus;

    @Before
    public void mountStorage() throws InterruptedException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Jobs.work.clear();
        if (!drained) { // loggers of earlier tests wait for the storage (5 s steps): let them write theirs first
            Thread.sleep(5500);
            drained = true;
        }
    }

    @Test
    public void bootStartsTheServiceThroughTheJobAndSetsUpTheSelfRestart() {
        Device device = new Device().install().withSipAccount().set("selfRestartPreference", true);
        device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(new ComponentName(device.app, BootReceiver.class)));
        Device.idle();
        // If the boot broadcast scheduled no job this is null and the next line fails with a
        // NullPointerException instead of an assertion message.
        JobInfo job = scheduler(device).getPendingJob(ServiceStarter.JOB_ID);
        assertEquals(ServiceStarter.class.getName(), job.getService().getClassName());
        // The shadow scheduler only records the job, so the test creates the starter and feeds it
        // the intent captured by Jobs.
        ServiceStarter starter = Robolectric.buildService(ServiceStarter.class).create().get();
        starter.onHandleWork(Jobs.work.get(0).getIntent()); // the job's run, as JobIntentService does it
        Device.idle();
        assertTrue(Device.service().sipSDK.registered);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms(device)).peekNextScheduledAlarm();
        assertTrue(shadowOf(alarm.operation).isBroadcast());
        assertEquals(SelfRestartAlarm.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // The self-restart alarm must lie in the future, on the hour given by
        // R.integer.selfRestartTime, at exactly 00 minutes and 00 seconds; since both fields are
        // non-negative, a zero sum means both are zero.
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        assertEquals(device.app.getResources().getInteger(R.integer.selfRestartTime), at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE) + at.get(Calendar.SECOND));

        // Second boot on a fresh Device that is not installed and has autostart and self restart
        // off; the receiver is called directly, not through a broadcast.
        device = new Device().set("autostart", false).set("selfRestartPreference", false);
        new BootReceiver().onReceive(device.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.idle();
        // Still only the item from the first boot, so this boot enqueued no job.
        assertEquals(1, Jobs.work.size());
        assertTrue(SystemShadow.running.isEmpty());
        assertTrue(shadowOf(alarms(device)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void selfRestartAlarmStopsTheServiceAndStartsItAgain() {
        Device device = new Device().install().withSipAccount().set("selfRestartPreference", true);
        device.launch();
        ShadowAlarmManager shadowAlarms = shadowOf(alarms(device));
        ShadowAlarmManager.ScheduledAlarm restart = shadowAlarms.peekNextScheduledAlarm();
        // Firing the restart alarm is expected to end the process with System.exit(0); trapExit
        // turns that into a recorded status so the test goes on.
        trapExit(() -> { shadowAlarms.fireAlarm(restart); Device.idle(); });
        assertEquals(Integer.valueOf(0), exitStatus);
        Device.idle();
        assertTrue(SystemShadow.running.isEmpty());
        ShadowAlarmManager.ScheduledAlarm start = shadowAlarms.peekNextScheduledAlarm();
        // The follow-up start alarm must be about 5000 ms ahead with 1000 ms tolerance: a trigger
        // 5300 ms ahead passes, one 6100 ms ahead fails.
        assertEquals(5000, start.triggerAtTime - System.currentTimeMillis(), 1000);

        new Device(); // the process ended: the alarm starts it again
        shadowAlarms.fireAlarm(start);
        Device.idle();
        assertTrue(Device.service().sipSDK.registered);
        // Once the service is back, the next alarm is more than 3,600,000 ms (one hour) away, so
        // it is no longer the 5 s start alarm.
        assertTrue(shadowAlarms.peekNextScheduledAlarm().triggerAtTime > System.currentTimeMillis() + 3600_000);
    }

    @Test
    public void networkChangeSwitchesBetweenLocalAndRemoteServer() throws Exception {
        // Removing the old log means the later waitForLog only matches lines written during this
        // test.
        new File(Logger.logPath).delete();
        Device device = new Device().install().withSipAccount().set("remote_voipIP", "127.0.0.2").set("remote_voipPort", "5070");
        // The network type is set before launch so the service starts on Wi-Fi and picks the local
        // server.
        network(device, ConnectivityManager.TYPE_WIFI);
        device.launch();
        assertEquals("127.0.0.1", Device.service().sipSDK.server);
        assertEquals(5060, Device.service().sipSDK.serverPort);

        network(device, ConnectivityManager.TYPE_MOBILE);
        device.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.idle();
        assertTrue(VPService.isRemote());
        assertEquals("127.0.0.2", Device.service().sipSDK.server);
        // The remote port comes from remote_voipPort, not the 5060 default used when that setting
        // is absent.
        assertEquals(5070, Device.service().sipSDK.serverPort);
        assertTrue(Device.service().sipSDK.registered);

        network(device, ConnectivityManager.TYPE_WIFI);
        device.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.idle();
        assertTrue(VPService.isLocal());
        assertEquals("127.0.0.1", Device.service().sipSDK.server);
        // The switch back logs MOBILE as the old type, and the returned text must also hold the
        // earlier switch's line naming MOBILE as the new type.
        assertTrue(waitForLog(new File(Logger.logPath), "[NETWORK_STATE_RECEIVER]: old network type: MOBILE\n").contains("new network type: MOBILE"));
    }

    @Test
    public void backupAndImportBringBackUnitsAndSettingsWithoutTheMainScreen() throws Exception {
        Device device = new Device().install().withSipAccount().set("defaultRingtone", ringtone("dingdong")).set("vp_mute_mode", false);
        device.app.startService(new Intent(device.app, VPService.class)); // as after boot: the main screen was never opened
        Device.idle();
        VPExternalUnitDB door = new VPExternalUnitDB("10", 2, "Front door", ringtone("chime"), true, "1", "2", "3", "4",
                "3", "http://127.0.0.1/c1", "u1", "p1", "1", "http://127.0.0.1/c2", "u2", "p2", "http://127.0.0.1/r1", "http://127.0.0.1/r2", 2, 3, 0, 2);
        VPInternalUnitDB kitchen = new VPInternalUnitDB("20", "/sdcard/kitchen.png", "Kitchen", "content://media/internal/audio/media/7", false);
        VPDatabaseHandler units = new VPDatabaseHandler(device.app);
        units.addExternalUnit(door);
        units.addInternalUnit(kitchen);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(device.app);
        // Snapshot of all settings taken before the backup; it is compared with the preferences
        // after they are cleared and imported.
        Map<String, ?> settings = new HashMap<>(preferences.getAll());
        device.app.sendBroadcast(backupImport("backup"));
        Device.idle();

        units.deleteAllExternalUnits();
        units.deleteAllInternalUnits();
        preferences.edit().clear().commit();
        new Device(); // the import comes into a process where nothing runs
        // The import is expected to end the process with status 0, which trapExit records.
        trapExit(() -> { device.app.sendBroadcast(backupImport("import")); Device.idle(); });
        assertEquals(Integer.valueOf(0), exitStatus);
        // Units are compared through fields(), getter by getter, so each stored value must survive
        // the backup and import round trip.
        assertEquals(fields(door), fields(units.getExternalUnitByVoipID("10")));
        assertEquals(fields(kitchen), fields(units.getInternalUnitByVoipID("20")));
        assertEquals(settings, preferences.getAll());
        Device.idle();
        // After the import, the next alarm targets VPService; firing it in a fresh process must
        // register with the imported user 100.
        ShadowAlarmManager.ScheduledAlarm restart = shadowOf(alarms(device)).peekNextScheduledAlarm();
        assertEquals(VPService.class.getName(), shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
        new Device(); // the process ended: the alarm starts the service with the imported settings
        shadowOf(alarms(device)).fireAlarm(restart);
        Device.idle();
        assertEquals("100", Device.service().sipSDK.user);
    }

    @Test
    public void importOfABackupWithARowCutShortKeepsTheUnits() throws Exception {
        Device device = new Device().install().withSipAccount();
        VPDatabaseHandler units = new VPDatabaseHandler(device.app);
        units.addExternalUnit("10", "0", "Front door", "", true);
        units.addInternalUnit("20", "", "Kitchen", "", false);
        // Backup files whose data rows are cut short: the external row has three of the header's
        // columns and the internal row three of six.
        Files.write(new File(BackupManager.PATH_EXTERNAL_UNITS).toPath(),
                (String.join(";", BackupManager.EXTERNAL_UNITS_BACKUP_HEADER) + "\n11;0;Side door\n").getBytes());
        Files.write(new File(BackupManager.PATH_INTERNAL_UNITS).toPath(),
                "iu_voipID;iu_imageFile;iu_displayName;iu_ringtone;iu_quickDial;iu_personalRingtone\n21;;Hall\n".getBytes());
        device.app.sendBroadcast(backupImport("import").putExtra("content", "devices"));
        Device.idle();
        // Both units added before the broken import must still exist afterwards.
        assertTrue(units.existsExternalUnitWithVoipID("10"));
        assertTrue(units.existsInternalUnitWithVoipID("20"));
    }

    @Test
    public void screenshotIsSavedWhenTheOldestEntryCannotBeDeleted() throws Exception {
        Device device = new Device().install();
        // No screen or service is launched in this test, so the static logger is assigned
        // directly.
        VPService.logger = new Logger(PreferenceManager.getDefaultSharedPreferences(device.app));
        Archiver.deleteFolder();
        File folder = new File(Archiver.FOLDER_PATH);
        File notes = new File(folder, "2019-12-31_23-59-59_notes"); // a folder that is not empty
        notes.mkdirs();
        new File(notes, "note.txt").createNewFile();
        // Nineteen JPEG names (seconds 10 to 28) plus the non-empty 2019 folder, which sorts first
        // by name.
        for (int i = 10; i < 29; i++)
            new File(folder, "2020-01-01_10-00-" + i + "_200_Door_cam1_0.jpg").createNewFile();
        // The save runs on a daemon thread joined for at most 10 s, so a hang fails the assertion
        // instead of blocking the test run.
        Thread save = new Thread(() -> Archiver.saveScreenshot(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888), "200", "Door", "cam1_2"));
        save.setDaemon(true);
        save.start();
        save.join(10000);
        assertFalse("saving hangs", save.isAlive());
        assertEquals(1, folder.list((dir, name) -> name.endsWith("_200_Door_cam1_2.jpg")).length);
    }

    @Test
    public void loggerWritesPreferencesAndMessagesOnlyWhenLogsAreOn() throws Exception {
        File log = new File(Logger.logPath);
        log.delete();
        Device device = new Device().install().withSipAccount().set("voipUsername", "4711");
        device.launch();
        String text = waitForLog(log, "[MAIN]: UI onResume");
        List<String> lines = Arrays.asList(text.split("\n"));
        assertEquals(Logger.PREFERENCES, lines.get(0));
        int username = lines.indexOf("voipUsername = 4711");
        // The username line must appear after the PREFERENCES heading and before the separator,
        // and the password key must not appear anywhere.
        assertTrue(username > 0 && username < lines.indexOf(Logger.SEPARATOR));
        assertFalse(text.contains("voipPassword"));
        assertTrue(lines.get(lines.indexOf(Logger.SEPARATOR) + 1).endsWith("]: [MAIN]: UI onCreate"));

        device.set("enableLogs", false);
        device.mainController.pause();
        BlockingQueue<?> queue = (BlockingQueue<?>) field(VPService.logger, "queue");
        // Waits at most 50 × 20 ms = 1 s for the logger's queue to empty, then 300 ms more for a
        // write that may still be in progress.
        for (int i = 0; i < 50 && !queue.isEmpty(); i++)
            Thread.sleep(20);
        Thread.sleep(300);
        assertFalse(new String(Files.readAllBytes(log.toPath())).contains("UI onPause"));
    }

    @Test
    public void uncaughtExceptionWritesACrashFileAndKeepsFive() throws Exception {
        new Device().install().withSipAccount().launch(); // the screen and the service set the handler
        File dir = Environment.getExternalStorageDirectory();
        // Five existing crash files stamped 20200101000001 through 20200101000005.
        for (int i = 1; i <= 5; i++)
            assertTrue(new File(dir, "VP4_crash_2020010100000" + i + ".txt").createNewFile());
        Thread thread = new Thread(() -> { throw new IllegalStateException("door jammed"); });
        // The thread's uncaught exception is expected to reach the app's handler and end the
        // process with status 1.
        trapExit(() -> { thread.start(); try { thread.join(); } catch (InterruptedException e) { throw new IllegalStateException(e); } });
        assertEquals(Integer.valueOf(1), exitStatus);
        File[] logs = dir.listFiles((d, name) -> name.startsWith("VP4_crash_"));
        // Still five files: the one stamped 20200101000001 is gone and the new crash file takes
        // its place.
        assertEquals(5, logs.length);
        assertFalse(new File(dir, "VP4_crash_20200101000001.txt").exists());
        // Sorted by path, the new file is expected last, at index 4, after the 2020 stamps.
        Arrays.sort(logs);
        String crash = new String(Files.readAllBytes(logs[4].toPath()));
        assertTrue(crash.startsWith("APP VERSION: 4.0 rev. 1\n\nMESSAGE:\ndoor jammed\n\nSTACK TRACE:\n"));
        // The crash file holds exactly one MESSAGE section.
        assertEquals(crash.indexOf("MESSAGE:"), crash.lastIndexOf("MESSAGE:"));
    }

    @Test
    public void themeIsSetWhileAScreenIsResumedAndResetAfterTheLastPauses() {
        Device device = new Device().install().withSipAccount();
        device.launch();
        // Advances the main looper clock by 700 ms so delayed theme broadcasts are sent.
        idleFor(700);
        Intent set = lastTheme(device);
        assertTrue(set.getBooleanExtra("themeSet", false));
        assertEquals("#939393", set.getStringExtra("themePullDownColor"));

        // Pausing and resuming at once leaves a screen resumed, so no reset broadcast may follow.
        device.mainController.pause().resume(); // another screen in between: no reset
        idleFor(700);
        assertFalse(lastTheme(device).hasExtra("themeReset"));
        device.mainController.pause();
        idleFor(700);
        assertTrue(lastTheme(device).getBooleanExtra("themeReset", false));
        assertFalse(lastTheme(device).hasExtra("themeSet"));
    }

    // ---- helpers ----

    private static String ringtone(String name) {
        // Builds an android.resource URI for a raw resource of the app's package.
        return "android.resource://eu.evmenia.videophoneV4/raw/" + name;
    }

    private static Intent backupImport(String command) {
        // Explicit broadcast to BackupImportReceiver; content defaults to all, and callers may
        // overwrite it with putExtra.
        return new Intent().setComponent(new ComponentName("eu.evmenia.videophoneV4", BackupImportReceiver.class.getName()))
                .putExtra("command", command).putExtra("content", "all");
    }

    private static AlarmManager alarms(Device device) {
        return (AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE);
    }

    private static ShadowJobScheduler scheduler(Device device) {
        return shadowOf((JobScheduler) device.app.getSystemService(Context.JOB_SCHEDULER_SERVICE));
    }

    private static void network(Device device, int type) {
        // Makes the given type the active, connected network that ConnectivityManager reports.
        shadowOf((ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static Intent lastTheme(Device device) {
        // Returns the newest CUSTOM_THEME_COLORS broadcast, or null when none was sent.
        Intent last = null;
        for (Intent intent : shadowOf(device.app).getBroadcastIntents())
            if ("eu.evmenia.CUSTOM_THEME_COLORS".equals(intent.getAction()))
                last = intent;
        return last;
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the action; a System.exit in it is recorded in exitStatus and ends the action instead of the JVM. */
    private static void trapExit(Runnable action) {
        // Cleared first so a status from an earlier call cannot be mistaken for one from this
        // action.
        exitStatus = null;
        // This security manager allows every permission check and vetoes only exit, recording its
        // status and throwing to unwind the action.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkPermission(Permission perm, Object context) { }
            @Override public void checkExit(int status) {
                exitStatus = status;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
        } catch (SecurityException e) {
            // the process ends here
        } finally {
            // Removed in finally so later tests run without the exit trap even if the action
            // throws something else.
            System.setSecurityManager(null);
        }
    }

    private static String waitForLog(File log, String expected) throws Exception {
        // Polls up to 100 times at 50 ms, about 5 s, and returns the whole log text once it
        // contains the expected string.
        for (int i = 0; i < 100; i++) {
            String text = log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
            if (text.contains(expected))
                return text;
            Thread.sleep(50);
        }
        throw new AssertionError("not in log: " + expected);
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // Reads a field declared on the object's own class, private ones included; inherited
        // fields are not found.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static Map<String, Object> fields(Object unit) throws Exception {
        Map<String, Object> values = new TreeMap<>();
        // Only methods declared on the unit's class are taken, and only those with no parameters
        // whose names start with get or is.
        for (Method method : unit.getClass().getDeclaredMethods())
            if (method.getParameterCount() == 0 && (method.getName().startsWith("get") || method.getName().startsWith("is")))
                values.put(method.getName(), method.invoke(unit));
        // The TreeMap keys results by method name, so two units with equal values give equal maps
        // whatever their equals method does.
        return values;
    }
}
