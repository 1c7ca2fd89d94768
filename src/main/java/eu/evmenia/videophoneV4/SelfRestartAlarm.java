/*
 * Schedules a daily restart of VPService through AlarmManager, gated by the selfRestartPreference
 * setting. setup cancels any pending alarm and, when enabled, schedules one for the next day at
 * the configured hour. When that alarm fires, restartTimestamp is still set in the running
 * process, so the receiver sets a second alarm five seconds ahead, stops the service and exits. In
 * the new process the static field is back to -1, so that second alarm starts the service.
 */
package eu.evmenia.videophoneV4;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import eu.evmenia.videophoneV4.logging.Logger;

import java.util.Calendar;

public class SelfRestartAlarm extends BroadcastReceiver {

	/**
	 * -1 means no restart is scheduled in this process; being static, it resets whenever the
	 * process starts over.
	 */
	private static long restartTimestamp = -1;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The receiver can run in a fresh process with no logger yet, so one is created and its
		// thread started before any logging.
		if(VPService.logger == null){
			VPService.logger = new Logger(PreferenceManager.getDefaultSharedPreferences(context));
			new Thread(VPService.logger).start();
		}
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean selfRestart =
				preferences.getBoolean("selfRestartPreference",
						context.getResources().getBoolean(R.bool.selfRestartDefaultValue));
		
		if (selfRestart) {
			Intent vpserviceIntent = new Intent(context, VPService.class);
	
			// Still -1 only in a process that has not scheduled the daily alarm, such as the one
			// started after System.exit.
			if(restartTimestamp == -1){
				VPService.logger.log("self restarting", "SELF_RESTART");
				restartTimestamp = -1;
				context.startService(vpserviceIntent);
				
			} else {
				VPService.logger.log("self stopping", "SELF_RESTART");
				AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				
				Intent intentToFire = new Intent(context, SelfRestartAlarm.class);
			    // Same request code and target as in setNextAlarm and cancelAlarm, so all three
			    // address the same pending alarm.
			    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentToFire, 0);
			    alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+5000, pendingIntent);
			    
			    restartTimestamp = -1;
			    context.stopService(vpserviceIntent);
				// Ends the process so static state, restartTimestamp included, starts fresh in the
				// next one.
				System.exit(0);
			}
		}
	}
	
	
	private static void cancelAlarm(Context context){
		VPService.logger.log("cancelling self restart", "SELF_RESTART");
		
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	
		Intent intentToFire = new Intent(context, SelfRestartAlarm.class);
	    // FLAG_CANCEL_CURRENT, then cancelling both the alarm and the PendingIntent, removes any
	    // alarm set with a matching intent.
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentToFire, PendingIntent.FLAG_CANCEL_CURRENT);
	    alarm.cancel(pendingIntent);
	    pendingIntent.cancel();
	}
	
	
	private static void setNextAlarm(Context context){
		VPService.logger.log("scheduling self restart", "SELF_RESTART");
		// Must run before alarm.set, which uses restartTimestamp as the trigger time.
		setupSelfRestartAlarmTimestamp(context);
		
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		Intent intentToFire = new Intent(context, SelfRestartAlarm.class);
	    PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intentToFire, 0);
	    alarm.set(AlarmManager.RTC_WAKEUP, restartTimestamp, alarmIntent);
	}
	
	
	public static void setup(Context context) {
		if(VPService.logger == null){
			VPService.logger = new Logger(PreferenceManager.getDefaultSharedPreferences(context));
			new Thread(VPService.logger).start();
		}
		VPService.logger.log("self restart setup", "SELF_RESTART");
		
		// Cancelling first means repeated setup calls leave at most one alarm pending.
		cancelAlarm(context);
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean selfRestart =
				preferences.getBoolean("selfRestartPreference",
						context.getResources().getBoolean(R.bool.selfRestartDefaultValue));
		
		if(selfRestart) {
			setNextAlarm(context);
		} else {
			restartTimestamp = -1;
		}
	}


	private static void setupSelfRestartAlarmTimestamp(Context context){
		// An already computed time is kept. Example: at 14:30 on the 10th with selfRestartTime 3,
		// the result is 03:00:00 on the 11th.
		if (restartTimestamp == -1) {
			int selfRestartTime = context.getResources().getInteger(R.integer.selfRestartTime);
			Calendar calendar = Calendar.getInstance();
			// Always tomorrow, even when today's restart hour is still ahead.
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.HOUR_OF_DAY, selfRestartTime);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			
			restartTimestamp = calendar.getTimeInMillis();
		}
	}
}
