/*
 * Holds a digital output on for a given number of milliseconds: it switches the pin on and sleeps
 * in the background, then switches it off in onPostExecute on the main thread.
 */
package eu.evmenia.videophoneV4;

import android.os.AsyncTask;

public class AsyncTimedSetGPIO extends AsyncTask<Integer, Void, Void> {
	
	/**
	 * Kept in a field because onPostExecute needs the pin set in doInBackground; logs show it plus
	 * one.
	 */
	private int pin = -1;
	
	@Override
    protected Void doInBackground(Integer... params) {
		pin = params[0];
		int duration = params[1]; // in milliseconds
		
		try {VPService.logger.log("turning on digital output " + (pin+1) + " for " + duration +"ms", "GPIO");} catch (Exception e) {}
		
		GPIO.setGpioOutputOn(pin);
		
		// A zero duration becomes the 2000 ms default.
		if(duration == 0) duration = 2000;
		
		try {
			Thread.sleep(duration);
		} catch (Exception e) { }
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		try {VPService.logger.log("turning off digital output " + (pin+1), "GPIO");} catch (Exception e) {}
		
		GPIO.setGpioOutputOff(pin);
	}

}
