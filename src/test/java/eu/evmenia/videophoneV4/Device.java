package eu.evmenia.videophoneV4;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Boots the app under Robolectric the way a device does: install, service, launcher. */
public final class Device {

    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<VPMainActivity> mainController;

    /** A new process: no services running, and the app's statics as a fresh start has them. */
    public Device() {
        SystemShadow.running.clear();
        VPMainActivity.isInCall = VPMainActivity.isRunning = VPMainActivity.isVideoReady = VPMainActivity.missedCalls = false;
        VPMainActivity.callerID = VPMainActivity.callerName = "";
        VPMainActivity.context = null;
        VPMainActivity.dbHandler = null;
        VPMainActivity.ffmpegExecutablePath = null;
        VPMainActivity.orientation = -1;
        eu.evmenia.videophoneV4.tabs.VPTabActivity.self = null;
        setStatic(VPMainActivity.class, "isDialogActive", false);
        setStatic(VPService.class, "connectionType", Utils.ConnectionType.LOCAL);
        setStatic(GPIO.class, "gpioType", getStatic(GPIO.class, "NO_GPIO"));
        setStatic(ActivityLifecycleHandler.class, "COUNTER", 0);
        setStatic(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        VPService.logger = null;
        setStatic(SelfRestartAlarm.class, "restartTimestamp", -1L);
        ((java.util.Map<?, ?>) getStatic(android.support.v4.app.JobIntentService.class, "sClassWorkEnqueuer")).clear();
    }

    public static Object getStatic(Class<?> type, String name) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app is installed now: the trial of LicenseChecker starts at this moment. */
    public Device install() {
        return installed(0);
    }

    /** Installed that many days ago; the user granted the permissions that the app asked for at its first start. */
    public Device installed(int daysAgo) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = System.currentTimeMillis() - daysAgo * 86400000L;
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.USE_SIP,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION);
        return this;
    }

    /** The SIP account set in Settings: user 100 on a server at this machine. */
    public Device withSipAccount() {
        return set("voipIP", "127.0.0.1").set("voipPort", "5060").set("voipUsername", "100").set("voipPassword", "secret");
    }

    /** Preferences as a user would have set them in Settings, one key=value a line. */
    public Device loadPreferences(String path) throws IOException {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            for (String line; (line = reader.readLine()) != null; ) {
                int eq = line.indexOf('=');
                if (eq > 0 && !line.startsWith("#")) {
                    String value = line.substring(eq + 1).trim();
                    if (value.equals("true") || value.equals("false"))
                        editor.putBoolean(line.substring(0, eq).trim(), Boolean.parseBoolean(value));
                    else
                        editor.putString(line.substring(0, eq).trim(), value);
                }
            }
        }
        editor.commit();
        return this;
    }

    public Device set(String key, Object value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else editor.putString(key, String.valueOf(value));
        editor.commit();
        return this;
    }

    /** The running VPService, once the app has started it. */
    public static VPService service() {
        return (VPService) SystemShadow.running.get(VPService.class.getName()).get();
    }

    /** Launches VPMainActivity by the launcher intent. */
    public VPMainActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        mainController = Robolectric.buildActivity(VPMainActivity.class, intent).setup();
        idle();
        return mainController.get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
