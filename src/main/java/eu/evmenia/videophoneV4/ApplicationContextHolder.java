/*
 * Application subclass that publishes itself through a static field at construction and registers
 * the activity lifecycle handler, so every activity is counted from the start.
 */
package eu.evmenia.videophoneV4;

import android.app.Application;

public class ApplicationContextHolder extends Application {

    private static ApplicationContextHolder instance;

    public ApplicationContextHolder() {
        super();
        instance = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleHandler());
    }

    public static ApplicationContextHolder getAppInstance() {
        return instance;
    }
}
