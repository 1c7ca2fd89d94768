/*
 * Backs up or restores devices and/or settings when a broadcast arrives with command and content
 * extras. It first creates the shared logger, database handler and application context if they are
 * still null, so that it works even when no activity or service has set them. A missing content
 * means all. A missing or unrecognized command does nothing beyond logging. Importing settings
 * schedules the service to start again and then ends the process.
 */
package eu.evmenia.videophoneV4;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import eu.evmenia.videophoneV4.backup.BackupManager;
import eu.evmenia.videophoneV4.db.VPDatabaseHandler;
import eu.evmenia.videophoneV4.logging.Logger;

public class BackupImportReceiver extends BroadcastReceiver {

    private static final String COMMAND = "command";
    private static final String CONTENT = "content";

    private static final String COMMAND_BACKUP = "backup";
    private static final String COMMAND_IMPORT = "import";

    private static final String CONTENT_ALL = "all";
    private static final String CONTENT_SETTINGS = "settings";
    private static final String CONTENT_DEVICES = "devices";

    private static final String LOG_TAG = "BACKUP_IMPORT";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (VPService.logger == null) {
            VPService.logger = new Logger(PreferenceManager.getDefaultSharedPreferences(context));
            // The logger is a Runnable and is started on a thread of its own.
            new Thread(VPService.logger).start();
        }
        if (VPMainActivity.dbHandler == null)
            VPMainActivity.dbHandler = new VPDatabaseHandler(context);
        if (VPMainActivity.context == null)
            VPMainActivity.context = context.getApplicationContext();
        VPService.logger.log("received backup/import", LOG_TAG);

        Bundle bundle = intent.getExtras();
        // An intent without extras does nothing after the first log line; even "done" is not
        // logged.
        if (bundle != null) {
            String command = bundle.getString(COMMAND);
            String content = bundle.getString(CONTENT);

            VPService.logger.log("received command '" + command + "' with content '" + content + "'", LOG_TAG);

            // set "all" as default
            if (content == null) {
                content = CONTENT_ALL;
            }
            if (command != null) {
                BackupManager backupManager = new BackupManager();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

                // contentEquals is case-sensitive, so a command of "Backup" matches neither branch
                // and only "done" is logged.
                if (command.contentEquals(COMMAND_BACKUP)) {
                    if (content.contentEquals(CONTENT_DEVICES) || content.contentEquals(CONTENT_ALL)) {
                        backupManager.backupExternalUnits(context, true, true);
                        backupManager.backupInternalUnits(context, true, true);
                    }

                    if (content.contentEquals(CONTENT_SETTINGS) || content.contentEquals(CONTENT_ALL)) {
                        backupManager.backupPreferences(context, preferences, true);
                    }
                } else if (command.contentEquals(COMMAND_IMPORT)) {
                    if (content.contentEquals(CONTENT_DEVICES) || content.contentEquals(CONTENT_ALL)) {
                        // For "all", units are restored before preferences, because the preference
                        // step below ends the process.
                        backupManager.restoreExternalUnits(true);
                        backupManager.restoreInternalUnits(true);
                    }

                    if (content.contentEquals(CONTENT_SETTINGS) || content.contentEquals(CONTENT_ALL)) {
                        backupManager.restorePreferences(preferences);

                        // restart service
                        VPService.logger.log("restarting service", LOG_TAG);
                        // An RTC_WAKEUP alarm 5000 ms from now fires a pending intent that starts
                        // VPService. The alarm is set before the service is stopped and the
                        // process exits, so it still fires after this process is gone.
                        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        Intent service_intent = new Intent(context, VPService.class);
                        PendingIntent pendingIntent = PendingIntent.getService(context, 0, service_intent, 0);
                        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 5000, pendingIntent);
                        context.stopService(service_intent);

                        // Ends the process here, so "done" is never logged after a settings or all
                        // import.
                        System.exit(0);
                    }
                }
            }

            VPService.logger.log("done", LOG_TAG);
        }
    }

}
