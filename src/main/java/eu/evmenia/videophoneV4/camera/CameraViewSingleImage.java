/*
 * Shows a camera by taking one frame from each ffmpeg process. Each AsyncGetFFMPEGStream ends in
 * drawFrameAndRequestNext, which decodes one image from the stream with a timeout, archives and
 * draws it, and then, while continueStream is true, posts the next task to the main thread.
 * Playback is therefore a chain of one-shot tasks, not a loop. stopPlayback breaks the chain by
 * clearing the flag and by cancelling and cleaning up the current task.
 */
package eu.evmenia.videophoneV4.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CameraViewSingleImage extends CameraView {

    /**
     * Written by the decode worker thread and read by the calling thread after the waits on the
     * worker.
     */
    private Bitmap bitmap = null;

    public CameraViewSingleImage(Context context) {
        super(context);
        getHolder().addCallback(this);

    }

    public CameraViewSingleImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);

        stopPlayback();
    }

    public void stopPlayback() {
        // Cleared first, so a frame thread that is already running will not post another task.
        continueStream = false;

        if (asyncGetStream != null) {
            asyncGetStream.cancel(true);
            asyncGetStream.cleanUp();
        }
    }

    /**
     * Called on a thread that onPostExecute starts, not on the UI thread. It can block for up to
     * 30 s: 15 s in future.get plus 15 s in awaitTermination.
     */
    public void drawFrameAndRequestNext(InputStream inputStream) {
        if (inputStream != null) {
            // Reset so that a failed or timed-out decode leaves null rather than an older frame.
            bitmap = null;

            try {
                // The decode runs on a worker so that future.get can bound the wait. A new pool is
                // made for each frame.
                final ExecutorService service = Executors.newFixedThreadPool(4);
                final Future<?> future = service.submit(
                        new Runnable() {
                            public void run() {
                                try {
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inMutable = true;

                                    bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                );
                // The submitted task may still finish, but no more are accepted, so
                // awaitTermination can return.
                service.shutdown();
                try {
                    future.get(CONNECTION_TIMEOUT, TimeUnit.SECONDS);
                } catch (final TimeoutException e) {
                    getToastHandler().sendEmptyMessage(CameraView.HANLDER_ERROR_CONNECTION_TIMEOUT);
                    // Interrupting does not necessarily end a blocked read on the process stream,
                    // which is why the wait below allows up to another 15 s.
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
                // An incoming screenshot is taken only once the archive wait for camera 0 or
                // camera 1 has passed since playbackStart. Example: with a 3000 ms wait, a frame
                // at 2 s is not archived, while one at 4 s is and clears the flag.
                if (takeIncomingScreenshot && ((cameraIndex == 0 && (System.currentTimeMillis() - playbackStart) > cameraUnit.getCamera1ArchiveWait()) || (cameraIndex == 1 && (System.currentTimeMillis() - playbackStart) > cameraUnit.getCamera2ArchiveWait()))) {
                    takeScreenshot(bitmap, true);
                }

                if (takeManualScreenshot) {
                    takeScreenshot(bitmap, false);
                }

                SurfaceHolder holder = getHolder();
                // lockCanvas returns null if the surface is gone. The frame is still recycled in
                // that case.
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
            } else if (continueStream) {
                // A stop kills the process, which ends the decode without a frame; that is no error.
                getToastHandler().sendEmptyMessage(CameraView.HANLDER_ERROR_PARSING);
            }

            try {
                // Closes only the stream. The process itself is torn down by cleanUp on the thread
                // started in onPostExecute.
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // A null stream means the ffmpeg process could not be started.
            getToastHandler().sendEmptyMessage(CameraView.HANLDER_ERROR_UNREACHABLE);
        }

        if (continueStream) {
            // With no delay, the next task starts as soon as the main thread runs the posted
            // runnable.
            int delay = 0;

            Handler handler = new Handler(Looper.getMainLooper());
            // This is posted so that the next task is created, assigned and started on the UI
            // thread.
            handler.postDelayed(new Runnable() {

                public void run() {
                    asyncGetStream = new AsyncGetFFMPEGStream(CameraViewSingleImage.this, cameraUnit, cameraIndex);
                    asyncGetStream.execute();
                }
            }, delay);
        }
    }

}
