package eu.evmenia.videophoneV4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Listens to incoming calls
 */
public class VPCallReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (VPService.logger != null) VPService.logger.log("receiving call", "RECEIVER");
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// In do-not-disturb mode the call is dropped and no screen opens. The mode is off when the
		// preference is unset.
		boolean disturb = settings.getBoolean("doNotDisturbMode", false);
		if (!disturb){
			Intent vpintent = new Intent(context, VPMainActivity.class);
			vpintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); //Do not create an instance of the MainActivity if it is already alive, call onNewIntent() instead.
			vpintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); //Open in a new activity stack
			vpintent.addFlags(Intent.FLAG_FROM_BACKGROUND); //Started from a background operation
			// Extras are copied first so the "action" value set next replaces any "action" extra
			// in the incoming broadcast.
			vpintent.putExtras(intent);
			vpintent.putExtra(VPMainActivity.VP_ACTION, VPMainActivity.VP_CALL);
			context.startActivity(vpintent);
		}
	}

}
