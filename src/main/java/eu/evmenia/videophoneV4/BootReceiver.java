/*
 * Reacts to a broadcast by reading the "autostart" setting and, when it is on, starting VPService,
 * either directly or through ServiceStarter.enqueueWork depending on the SDK level. The
 * self-restart alarm is set up on every broadcast, whatever the setting.
 */
package eu.evmenia.videophoneV4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	    
		// load the configuration
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so on a fresh install the service starts unless autostart was turned
        // off.
        boolean startup = prefs.getBoolean("autostart", true);
		
        if(startup)
        {
            // android versions 9 and lower
            if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) 
            {
                Intent intent_service = new Intent(context, VPService.class);
                context.startService(intent_service);
            }    
            // android version 10 and higher
            else
            {
                Intent intent_service = new Intent(context, VPService.class);
                ServiceStarter.enqueueWork(context, intent_service);
            }
        }
        
        // Runs even when autostart is off.
        SelfRestartAlarm.setup(context);
		
	}

}
