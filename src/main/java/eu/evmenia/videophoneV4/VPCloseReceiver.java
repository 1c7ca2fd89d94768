package eu.evmenia.videophoneV4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Closes the videophone app
 */
public class VPCloseReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The logger may be null here, so logging is skipped rather than failing.
		if (VPService.logger != null) VPService.logger.log("close received", "CLOSE");
		//Stop service
		Intent vpservice = new Intent(context, VPService.class);
		context.stopService(vpservice);
		
		//Close Main activity, if running
		if (VPMainActivity.isRunning){
			Intent vpintent = new Intent(context, VPMainActivity.class);
			vpintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); //Do not create an instance of the MainActivity if it is already alive, call onNewIntent() instead.
			vpintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //Open in a new activity stack
			vpintent.addFlags(Intent.FLAG_FROM_BACKGROUND); //Started from a background operation
			vpintent.putExtra(VPMainActivity.VP_ACTION, VPMainActivity.VP_CLOSE); //Flag to kill VideophoneV4 Activity
			context.startActivity(vpintent);
		}
		
	}

}
