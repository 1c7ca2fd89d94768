/*
 * Listens for connectivity broadcasts, logs the active network state and the network type before
 * and after, and asks the VPService to refresh each time. The last detected type is cached so
 * other code can read it without querying again.
 */
package eu.evmenia.videophoneV4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import eu.evmenia.videophoneV4.Utils.NetworkType;

public class NetworkStateBroadcastReceiver extends BroadcastReceiver {
	private static final String LOG_TAG = "NETWORK_STATE_RECEIVER";
	
	private VPService vpService = null;
	
	private NetworkType currentNetworkType = null;
	
	public NetworkStateBroadcastReceiver(Context context, VPService vpService_) {
		VPService.logger.log("initializing", LOG_TAG);
		vpService = vpService_;
		
		// Seeded at construction so the first broadcast can log a real old type.
		currentNetworkType = Utils.getNetworkType(context);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		VPService.logger.log("network state change detected", LOG_TAG);

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Used only for logging; the cached type comes from Utils.getNetworkType.
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null)
			VPService.logger.log("network state: " + networkInfo.getDetailedState(), LOG_TAG);
		else
			VPService.logger.log("network state: no active network", LOG_TAG);
		
		NetworkType newNetworkType = Utils.getNetworkType(context);
		VPService.logger.log("old network type: " + currentNetworkType, LOG_TAG);
		VPService.logger.log("new network type: " + newNetworkType, LOG_TAG);
		currentNetworkType = newNetworkType;
		
		// Runs on every broadcast, even when the type is unchanged.
		vpService.refresh();
	}

	public NetworkType getCurrentNetworkType() {
		return currentNetworkType;
	}
}
