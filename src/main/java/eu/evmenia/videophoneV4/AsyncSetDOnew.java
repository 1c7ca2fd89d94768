/*
 * Pulses one of four digital outputs on a background thread: the first parameter picks the output,
 * the second how long it stays on, after which the pin is switched off again.
 */
package eu.evmenia.videophoneV4;

import android.os.AsyncTask;
import android.os.GpioManager;

public class AsyncSetDOnew extends AsyncTask<Integer, Void, Void> {
	
	private static final int[] OUTPUT_PINS = new int[]{8,9,204,205};
	
	private GpioManager gpIO = null;
	
	
	
	
	@Override
	protected Void doInBackground(Integer... params) {
		int OutputNummer; // 1 tot 4
		int Duration;   // in milliseconden

		// Output 1 to 4 maps to index 0 to 3, so 3 selects pin 204; values outside 1 to 4 throw on
		// indexing.
		OutputNummer = params[0] - 1;
		Duration = params[1];
		gpIO = (GpioManager)VPMainActivity.context.getSystemService("gpio");
		if (gpIO != null && configurePins())
		{
		      switchDO (OUTPUT_PINS[OutputNummer], Duration);
		}
		return null;
	}
	
	private boolean configurePins ()
	{
		boolean result = false;
		for (int i = 0; i < OUTPUT_PINS.length; i++)
		{
			// Set pin mode to output
			result = gpIO.GpioSetMode(OUTPUT_PINS[i], 0);
		}
		return result;
	}

	
	/**
	 * A duration of 0 falls back to 2000 ms.
	 */
	private void switchDO (int pin, int Duration)
	{	
		try
		{
			// Set pin value to 1
			gpIO.GpioSetValue(pin, GPIO.GPIO_VALUE_OUTPUT_ON_A9);

			// Wait duration period
			Thread.sleep ((Duration == 0) ? 2000 : Duration);

			// Set pin value to 0
			gpIO.GpioSetValue(pin, GPIO.GPIO_VALUE_OUTPUT_OFF_A9);
		}	
		catch (Exception e) {
			e.printStackTrace();
		}	         
	}

}
