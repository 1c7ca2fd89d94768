/*
 * Starts an external ffmpeg process that pulls one camera's feed and re-encodes it as MJPEG on
 * standard output, then hands that output to the view that launched it. doInBackground builds the
 * argument list and starts the process off the UI thread. onPostExecute routes the stream by view
 * type: a single-image view draws one frame on a new thread and then tears the process down, while
 * a streaming view gets the stream wrapped in an MJPEGCameraStream, or null if the process could
 * not be started. cleanUp closes the streams and destroys the process; it runs on cancel and from
 * the views' stopPlayback.
 */
package eu.evmenia.videophoneV4.camera;

import android.os.AsyncTask;

import eu.evmenia.videophoneV4.VPMainActivity;
import eu.evmenia.videophoneV4.db.VPExternalUnitDB;

import java.io.InputStream;

public class AsyncGetFFMPEGStream extends AsyncTask<Void, Void, Void> {

	/**
	 * Global options placed before the input: no progress output, only errors logged, and -y so no
	 * overwrite prompt can block the process.
	 */
	private static final String COMMAND_PART1 = "-nostats -loglevel error -y";
	/**
	 * Added only for RTSP sources, so the stream is pulled over TCP with low-delay decoding.
	 */
	private static final String COMMAND_RTSP = "-flags +low_delay -rtsp_transport tcp";
	private static final String COMMAND_PATH = "-i";
	/**
	 * The trailing "-" sends the output to stdout, which process.getInputStream() reads. fps=5
	 * caps the output at five frames per second; eof_action=pass keeps the one frame of a JPEG camera.
	 */
	private static final String COMMAND_MJPEG_OUTPUT = "-filter:v fps=5:eof_action=pass -f mjpeg -threads 2 -";

	private CameraView cameraView = null;
	private VPExternalUnitDB cameraUnit = null;
	private int cameraIndex = 0;

	private Process process = null;
	private InputStream inputStream = null;

	public AsyncGetFFMPEGStream(CameraView cameraView, VPExternalUnitDB cameraUnit, int cameraIndex) {
		this.cameraView = cameraView;

		this.cameraUnit = cameraUnit;
		this.cameraIndex = cameraIndex;
	}

	@Override
	protected Void doInBackground(Void... params) {
		String params2ffmpeg = COMMAND_PART1;
		if (cameraUnit.getTransportProtocol(cameraView.getContext(), cameraIndex) == VPExternalUnitDB.TransportProtocol.RTSP) {
			params2ffmpeg += " " + COMMAND_RTSP;
		}
		// The request URL follows -i, so ffmpeg reads it as the input.
		params2ffmpeg += " " + COMMAND_PATH + " " + cameraUnit.generateRequestURL(cameraView.getContext(), cameraIndex);
		params2ffmpeg += " " + COMMAND_MJPEG_OUTPUT;

		String ffmpegCommand = VPMainActivity.ffmpegExecutablePath + " " + params2ffmpeg;
		// The command is joined with spaces and then split on single spaces, so neither the
		// executable path nor the request URL may contain a space, or it would become several
		// arguments.
		String[] commandSplit = ffmpegCommand.split(" ");

		try {
			// If exec fails, the exception is only printed, and process and inputStream stay null.
			process = Runtime.getRuntime().exec(commandSplit);
			inputStream = process.getInputStream();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (cameraView instanceof CameraViewSingleImage) {
			// Drawing waits for ffmpeg's frame, so it runs off the UI thread. In single-image mode
			// each process serves one frame, so it is torn down straight after drawing.
			new Thread(new Runnable() {
				public void run() {
					((CameraViewSingleImage) cameraView).drawFrameAndRequestNext(inputStream);
					cleanUp();
				}
			}).start();
		} else if (cameraView instanceof CameraViewStreaming) {
			// A null stream is passed on unwrapped, and the streaming loop then reports the camera
			// unreachable.
			if (inputStream != null) {
				((CameraViewStreaming) cameraView).consumeStream(new MJPEGCameraStream(inputStream));
			} else {
				((CameraViewStreaming) cameraView).consumeStream(inputStream);
			}

		}
	}

	@Override
	protected void onCancelled(Void result) {
		// Runs on the UI thread once doInBackground has returned after a cancel.
		cleanUp();
	}

	/**
	 * Each step has its own try, so a null field or a failing close does not skip the later steps.
	 * Errors are swallowed, so calling this twice on the same task is harmless.
	 */
	public void cleanUp() {
		try {
			inputStream.close();
		} catch (Exception e) {

		}
		try {
			process.getInputStream().close();
		} catch (Exception e) {

		}
		try {
			process.getOutputStream().close();
		} catch (Exception e) {

		}
		try {
			process.getErrorStream().close();
		} catch (Exception e) {

		}
		try {
			process.destroy();
		} catch (Exception e) {

		}
		System.gc();
	}

}
