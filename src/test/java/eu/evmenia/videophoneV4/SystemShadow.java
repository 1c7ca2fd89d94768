/*
 * Keeps one ServiceController per service class name in the static running map, which every start,
 * bind and stop shares. A start creates the service before it returns, while a bind creates it
 * only when its queued task runs. Start commands, binder delivery and destruction are all queued
 * on the main looper, so they run only when that looper is idled. A stop removes the entry, so a
 * later start builds and creates the service anew.
 */
package eu.evmenia.videophoneV4;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The system's part in the app's services, which Robolectric leaves out: a start creates the service
 * (once) and hands it the sticky connectivity broadcast, then runs its start command on the main
 * looper; a bind is answered there with its binder, a stop destroys it.
 */
@Implements(className = "android.app.ContextImpl")
public class SystemShadow extends ShadowContextImpl {

    /**
     * Keyed by the component's class name. Because it is static, every ContextImpl shadow sees the
     * same services, and only stopService removes an entry.
     */
    static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    @Implementation
    protected ComponentName startService(Intent intent) {
        // The call to super keeps Robolectric's own record of started services and supplies the
        // name this method returns.
        ComponentName name = super.startService(intent);
        // The service is created at once, so a second start of the same class reuses the
        // controller and only queues another start command.
        ServiceController<? extends Service> controller = service(intent);
        // Every start command gets flags 0 and start id 1, however many starts came before.
        post(() -> controller.startCommand(0, 1));
        return name;
    }

    @Implementation
    protected ComponentName startForegroundService(Intent intent) {
        // A foreground start is treated exactly as a plain start, and nothing checks that the
        // service calls startForeground.
        return startService(intent);
    }

    @Implementation
    protected boolean stopService(Intent intent) {
        super.stopService(intent);
        post(() -> {
            // The lookup and removal happen when this task runs, so a start command queued before
            // the stop still runs before the destroy.
            ServiceController<? extends Service> controller = running.remove(intent.getComponent().getClassName());
            // A stop for a class that was never started does nothing.
            if (controller != null)
                controller.destroy();
        });
        // Returns true even when no such service was running.
        return true;
    }

    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        // The service is looked up, or created, only when this task runs, and the connection gets
        // whatever onBind returns, together with the intent's component.
        post(() -> connection.onServiceConnected(intent.getComponent(), service(intent).get().onBind(intent)));
        return true;
    }

    /**
     * Nothing happens on unbind: the service keeps running and its onUnbind is not called.
     */
    @Implementation
    protected void unbindService(ServiceConnection connection) {
    }

    /** The running service of the intent's class, created on first use. */
    @SuppressWarnings("unchecked")
    static ServiceController<? extends Service> service(Intent intent) {
        // Requires an explicit component; an intent without one throws NullPointerException here.
        String name = intent.getComponent().getClassName();
        if (!running.containsKey(name)) {
            try {
                running.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent));
            } catch (ClassNotFoundException e) {
                // A class name that cannot be loaded surfaces as IllegalStateException.
                throw new IllegalStateException(e);
            }
            // onCreate runs before the broadcast below, so any connectivity receivers it registers
            // are already in place to get it.
            running.get(name).create();
            Intent sticky = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
            for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(sticky))
                receiver.onReceive(RuntimeEnvironment.getApplication(), sticky);
        }
        return running.get(name);
    }

    private static void post(Runnable runnable) {
        // All tasks go to the main looper's queue, so they run in the order they were posted.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
