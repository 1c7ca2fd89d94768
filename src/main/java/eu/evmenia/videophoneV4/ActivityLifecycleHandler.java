/*
 * Counts resumed activities minus paused ones in a static counter and, a fixed delay after each
 * resume or pause, broadcasts a theme intent. The intent asks for a custom theme with a pull-down
 * color while any activity is resumed, and asks for a reset once none is. Every callback posts the
 * same runnable, which reads the counter only when it finally runs. So when one activity pauses
 * and another resumes quickly, each pending run sees the settled count.
 */
package eu.evmenia.videophoneV4;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class ActivityLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    private static final String CUSTOM_THEME_BROADCAST = "eu.evmenia.CUSTOM_THEME_COLORS";
    private static final String CUSTOM_THEME_SET_KEY = "themeSet";
    private static final String CUSTOM_THEME_RESET_KEY = "themeReset";
    private static final String CUSTOM_THEME_PULL_DOWN_COLOR_KEY = "themePullDownColor";
    private static final String CUSTOM_THEME_PULL_DOWN_COLOR = "#939393";

    // delay before theme intent is sent, to allow time for onPause() to occur if one activity is
    // to be paused and another is to be resumed
    private static final int BROADCAST_DELAY_MS = 700;

    /**
     * Static, so it is shared by every instance; it is raised on resume and lowered on pause, and
     * with balanced callbacks it equals the number of activities currently resumed.
     */
    private static int COUNTER = 0;
    /**
     * Created without an explicit Looper, so it posts to the Looper of the thread that constructs
     * this handler, and the runnable runs there.
     */
    private Handler handler = new Handler();
    private Runnable runnable= new Runnable() {

        @Override
        public void run() {
            Intent intent = new Intent(CUSTOM_THEME_BROADCAST);
            // A count of zero or less means nothing is resumed. For example, A pauses (1 to 0) and
            // B resumes (0 to 1) within 700 ms: both pending runs fire after B's resume, both see
            // 1, and both send the set intent.
            if (COUNTER <= 0) {
                intent.putExtra(CUSTOM_THEME_RESET_KEY, true);
            }
            else {
                intent.putExtra(CUSTOM_THEME_SET_KEY, true);
                intent.putExtra(CUSTOM_THEME_PULL_DOWN_COLOR_KEY, CUSTOM_THEME_PULL_DOWN_COLOR);
            }
            ApplicationContextHolder.getAppInstance().sendBroadcast(intent);
        }
    };


    public ActivityLifecycleHandler() {
        super();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        COUNTER++;
        // Each call adds another pending run; earlier posts are not removed, so one broadcast is
        // sent per callback.
        handler.postDelayed(runnable, BROADCAST_DELAY_MS);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        COUNTER--;
        handler.postDelayed(runnable, BROADCAST_DELAY_MS);
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
