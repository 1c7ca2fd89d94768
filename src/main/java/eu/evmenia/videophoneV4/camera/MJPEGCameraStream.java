package eu.evmenia.videophoneV4.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads ffmpeg's "-f mjpeg" output: JPEG images back to back, each from SOI (FFD8) to EOI (FFD9).
 * Segments are skipped by their length, so bytes inside headers never end a frame early.
 */
public class MJPEGCameraStream extends BufferedInputStream {

	public MJPEGCameraStream(InputStream in) {
		super(in, 64 * 1024);
	}

	/**
	 * Returns the next frame as a mutable Bitmap (overlays draw on it), null at the end of the
	 * stream. Synchronized because a timed-out read may still run when the next one starts.
	 */
	public synchronized Bitmap readMjpegFrame() throws IOException {
		int prev = 0, b;
		while ((b = read()) >= 0 && !(prev == 0xFF && b == 0xD8))
			prev = b;
		if (b < 0)
			return null;
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream(64 * 1024);
		jpeg.write(0xFF);
		jpeg.write(0xD8);
		while (true) {
			if (copy(jpeg) != 0xFF)
				continue; // entropy-coded data
			int marker;
			do marker = copy(jpeg); while (marker == 0xFF);
			if (marker == 0xD9)
				break;
			if (marker == 0x00 || marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7))
				continue; // stuffed byte or marker without a length
			int length = (copy(jpeg) << 8) | copy(jpeg);
			for (int i = 2; i < length; i++)
				copy(jpeg);
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		return BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size(), options);
	}

	private int copy(ByteArrayOutputStream jpeg) throws IOException {
		int b = read();
		if (b < 0)
			throw new EOFException("stream ended inside a frame");
		jpeg.write(b);
		return b;
	}
}
