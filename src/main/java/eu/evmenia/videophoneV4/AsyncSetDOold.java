/*
 * Pulses one of four digital outputs on a background thread through a new GpioService: the first
 * parameter selects output 1 to 4, the second the on time in milliseconds.
 */
package eu.evmenia.videophoneV4;

import android.os.AsyncTask;

import com.gpiohw.server.GpioService;

public class AsyncSetDOold extends AsyncTask<Integer, Void, Void> {
	
	private static final int[] OUTPUT_PINS = new int[]{17,18,19,20};
	
	private GpioService gpIO = null;
	
	
	
	
	@Override
	protected Void doInBackground(Integer... params) {
		int OutputNummer; // 1 tot 4
		int Duration;   // in milliseconden

		// Output 1 selects pin 17 and output 4 pin 20; any other number throws when indexing
		// OUTPUT_PINS.
		OutputNummer = params[0] - 1;
		Duration = params[1];
		gpIO = new GpioService();
		if (gpIO != null)
		{
		      switchDO (OUTPUT_PINS[OutputNummer], Duration);
		}
		return null;
	}
	
	private void switchDO (int pin, int Duration)
	{	
		try
		{
			// Set pin value to 1
			gpIO.setOn(pin);

			// Wait duration period
			Thread.sleep ((Duration == 0) ? 2000 : Duration);

			// Set pin value to 0
			gpIO.setOff(pin);
		}	
		catch (Exception e) {
			e.printStackTrace();
		}	         
	}

}
