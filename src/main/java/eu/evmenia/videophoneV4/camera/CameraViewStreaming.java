/*
 * Shows a camera as a continuous MJPEG stream from one long-running ffmpeg process. consumeStream
 * starts a thread that reads frames one at a time, each on a worker with a timeout, and draws each
 * frame. A successful read resets the failure count; after three failures in a row the loop ends,
 * reports a parsing error and restarts playback with a new process. stopPlayback clears
 * continueStream, interrupts the reader thread and cancels and cleans up the current task.
 */
package eu.evmenia.videophoneV4.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CameraViewStreaming extends CameraView {

	public static final int MAX_FAILED_ATTEMPTS = 3;

	private Bitmap bitmap = null;
	/**
	 * The reader thread from the latest consumeStream call, kept so that stopPlayback can
	 * interrupt it.
	 */
	private Thread thread = null;
	private Runnable runnable = null;

	public CameraViewStreaming(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public CameraViewStreaming(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);

		stopPlayback();
	}

	public void stopPlayback() {
		// The reader loop checks this flag before each frame and ends once it is cleared.
		continueStream = false;

		try {
			if (thread != null) {
				thread.interrupt();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (asyncGetStream != null) {
			asyncGetStream.cancel(true);
			asyncGetStream.cleanUp();
		}
	}

	public void consumeStream(final InputStream inputStream) {
		runnable = new Runnable() {

			// Belongs to this runnable, so each new stream starts counting failures from 0.
			private int attempts = 0;
			private boolean updateStream = false;

			@Override
			public void run() {
				updateStream = false;
				while (continueStream) {
					bitmap = null;

					try {
						final ExecutorService service = Executors.newFixedThreadPool(4);
						final Future<?> future = service.submit(
								new Runnable() {
									public void run() {
										try {
											// A null stream throws here. The exception is caught,
											// bitmap stays null, and the pass counts as a failure.
											bitmap = ((MJPEGCameraStream) inputStream).readMjpegFrame();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
						);
						service.shutdown();

						try {
							future.get(CONNECTION_TIMEOUT, TimeUnit.SECONDS);
						} catch (final TimeoutException e) {
							getToastHandler().sendEmptyMessage(CameraView.HANLDER_ERROR_CONNECTION_TIMEOUT);
							future.cancel(true);
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (!service.awaitTermination(CONNECTION_TIMEOUT, TimeUnit.SECONDS)) {
							service.shutdownNow();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (bitmap != null) {

						if (takeIncomingScreenshot && ((cameraIndex == 0 && (System.currentTimeMillis() - playbackStart) > cameraUnit.getCamera1ArchiveWait()) || (cameraIndex == 1 && (System.currentTimeMillis() - playbackStart) > cameraUnit.getCamera2ArchiveWait()))) {
							takeScreenshot(bitmap, true);
						}

						if (takeManualScreenshot) {
							takeScreenshot(bitmap, false);
						}

						SurfaceHolder holder = getHolder();
						Canvas surfaceCanvas = holder.lockCanvas();
						try {
							if (surfaceCanvas != null) {
								Rect targetRect = calculateBestFitRect(bitmap.getWidth(), bitmap.getHeight(), surfaceCanvas.getWidth(), surfaceCanvas.getHeight());
								createOverlay(bitmap, targetRect);

								surfaceCanvas.drawColor(ContextCompat.getColor(getContext(), android.R.color.black));

								surfaceCanvas.drawBitmap(bitmap, null, targetRect, null);
							}
							bitmap.recycle();
							bitmap = null;
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (surfaceCanvas != null) {
								holder.unlockCanvasAndPost(surfaceCanvas);
							}
						}

						// Only consecutive failures count. For example, fail, fail, success resets
						// the count to 0, while three failures in a row end the loop.
						attempts = 0;
					} else {
						attempts++;
					}

					// Sent on every pass while the stream is null. The 13 s toast gap shows at
					// most one of these.
					if (inputStream == null) {
						getToastHandler().sendEmptyMessage(CameraView.HANLDER_ERROR_UNREACHABLE);
					}

					if (attempts == MAX_FAILED_ATTEMPTS) {
						updateStream = true;
						break;
					}
				}

				// Restarts only if the loop ended through failures and no stop happened in the
				// meantime. stopPlayback interrupts this same thread and cleans up the old
				// process; startPlayback then starts a new task, whose onPostExecute calls
				// consumeStream again.
				if (updateStream && continueStream) {
					getToastHandler().sendEmptyMessage(CameraView.HANLDER_ERROR_PARSING);
					stopPlayback();
					startPlayback();
				}
			}
		};
		thread = new Thread(runnable);
		thread.start();
	}
}
