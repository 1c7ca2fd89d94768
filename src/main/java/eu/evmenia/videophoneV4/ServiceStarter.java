/*
 * Runs service start requests as queued background work: enqueueWork hands an intent to
 * JobIntentService under a fixed job ID, and onHandleWork passes that intent to
 * startForegroundService.
 */
package eu.evmenia.videophoneV4;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

public class ServiceStarter extends JobIntentService {
    /**
     * JobIntentService expects the same job ID on every enqueue call for this class.
     */
    public static final int JOB_ID = 666;

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        startForegroundService(intent);

    }

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, ServiceStarter.class, JOB_ID, work);
    }
}
