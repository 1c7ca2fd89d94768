package eu.evmenia.videophoneV4;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Loads the app's font from the assets once and hands it out.
 */
public class TypefaceProvider {

	private static TypefaceProvider instance = null;

	private final Typeface segoeUITypeface;

	private TypefaceProvider(Context context) {
		segoeUITypeface = Typeface.createFromAsset(context.getAssets(), "fonts/segoeui.ttf");
	}

	public static synchronized TypefaceProvider getInstance(Context context) {
		if (instance == null)
			instance = new TypefaceProvider(context.getApplicationContext());
		return instance;
	}

	public Typeface getSegoeUITypeface() {
		return segoeUITypeface;
	}
}
