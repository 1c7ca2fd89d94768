/*
 * Base surface for showing one camera of a unit. It holds the unit and camera index, starts an
 * AsyncGetFFMPEGStream for them, and gives subclasses the shared drawing helpers: best-fit
 * scaling, the fisheye or zoom overlay and archive screenshots. Subclasses decide how frames are
 * read, and they must implement stopPlayback, which startPlayback calls before it creates a new
 * task. Error toasts from every view go through one static handler, which uses the context of the
 * last view built and shows at most one toast every 13 seconds.
 */
package eu.evmenia.videophoneV4.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import eu.evmenia.videophoneV4.R;
import eu.evmenia.videophoneV4.archiving.Archiver;
import eu.evmenia.videophoneV4.db.VPExternalUnitDB;

public abstract class CameraView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Minimum gap between two toasts. Messages that arrive inside the gap are dropped, not queued.
	 */
	private static final long TOAST_TIMEOUT_MS = 1000 * 13;
	/**
	 * In seconds. Subclasses use it both for the frame wait and for the executor shutdown wait.
	 */
	public static final int CONNECTION_TIMEOUT = 15;

	/**
	 * Codes sent in msg.what. Any other code shows the literal text "error".
	 */
	public static final int HANLDER_ERROR_CONNECTION_TIMEOUT = 0;
	public static final int HANLDER_ERROR_UNREACHABLE = 1;
	public static final int HANLDER_ERROR_PARSING = 2;

	private static long lastToastTimestamp = 0;

	/**
	 * Static and overwritten by each constructor, so toasts use the context of the view built
	 * last.
	 */
	private static Context context = null;

	/**
	 * Created during class initialisation, so it is bound to the looper of the thread that first
	 * loads CameraView. Background frame threads reach it through sendEmptyMessage.
	 */
	private static Handler handler = new Handler() {
		@SuppressLint("NewApi")
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			// The timestamp starts at 0, so the first message always shows a toast.
			if (System.currentTimeMillis() - lastToastTimestamp > TOAST_TIMEOUT_MS) {
				String message = "error";

				if (msg.what == HANLDER_ERROR_CONNECTION_TIMEOUT) {
					message = context.getString(R.string.cameraErrorTimeout);
				} else if (msg.what == HANLDER_ERROR_UNREACHABLE) {
					message = context.getString(R.string.cameraErrorUnreachable);
				} else if (msg.what == HANLDER_ERROR_PARSING) {
					message = context.getString(R.string.cameraErrorParsing);
				}

				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				lastToastTimestamp = System.currentTimeMillis();
			}
		}
	};

	protected VPExternalUnitDB cameraUnit = null;
	protected int cameraIndex = 0;
	protected boolean takeManualScreenshot = false;
	private Bitmap overlayBitmap = null;
	protected boolean takeIncomingScreenshot = false;
	/**
	 * Set only while it is still 0, so restarts after failures keep the first start time for the
	 * archive delay.
	 */
	protected long playbackStart = 0;
	/**
	 * Frame threads read this to decide whether to keep going; stopPlayback clears it.
	 */
	protected boolean continueStream = false;
	protected AsyncGetFFMPEGStream asyncGetStream = null;

	public CameraView(Context context) {
		super(context);
		CameraView.context = context;
		getHolder().addCallback(this);
	}

	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		CameraView.context = context;
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		drawBackground();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	public static Handler getToastHandler() {
		return handler;
	}

	public void setCameraUnit(VPExternalUnitDB cameraUnit, int cameraIndex, boolean takeIncomingScreenshot) {
		this.cameraUnit = cameraUnit;
		this.cameraIndex = cameraIndex;
		this.takeIncomingScreenshot = takeIncomingScreenshot;

		// If archiving is turned off in preferences (it defaults to on), no incoming screenshot is
		// taken, whatever the caller asked for.
		if (!PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("enableArchive", true)) {
			this.takeIncomingScreenshot = false;
		}
	}

	public VPExternalUnitDB getCameraUnit() {
		return cameraUnit;
	}

	/**
	 * lockCanvas may fail or return null while the surface is not ready. The error is swallowed,
	 * and the canvas is unlocked only if it was locked.
	 */
	private void drawBackground() {
		SurfaceHolder holder = getHolder();
		Canvas canvas = null;
		try {
			canvas = holder.lockCanvas();

			canvas.drawColor(ContextCompat.getColor(getContext(), android.R.color.black));
		} catch (Exception e) {

		} finally {
			if (canvas != null) {
				holder.unlockCanvasAndPost(canvas);
			}
		}
	}

	/**
	 * Scales by the smaller ratio, which keeps the aspect ratio, and centres the result. Example:
	 * a 640x480 frame on a 1080x1920 surface gives xScale 1.6875 and yScale 4.0, so the size is
	 * 1080x810 with a top offset of 555, and the rect is (0,555,1080,1365). Right and bottom
	 * mirror the offsets, so an odd leftover makes the rect one pixel larger than the scaled size.
	 */
	public Rect calculateBestFitRect(int binaryWidth, int binaryHeight, int surfaceWidth, int surfaceHeight) {
		double xScale = ((surfaceWidth * 1.0) / (binaryWidth * 1.0));
		double yScale = ((surfaceHeight * 1.0) / (binaryHeight * 1.0));
		double scale = Math.min(xScale, yScale);

		int targetWidth = (int) (binaryWidth * scale);
		int targetHeight = (int) (binaryHeight * scale);
		int targetLeftOffset = (surfaceWidth - targetWidth) / 2;
		int targetTopOffset = (surfaceHeight - targetHeight) / 2;
		return new Rect(targetLeftOffset, targetTopOffset, surfaceWidth - targetLeftOffset, surfaceHeight - targetTopOffset);
	}

	/**
	 * Names are "cam" plus the 1-based index, then "_0" for an incoming call or "_2" for a manual
	 * shot; for example, index 1 incoming gives "cam2_0". The matching flag is cleared only after
	 * a save, so a null bitmap leaves the request pending for the next frame.
	 */
	protected void takeScreenshot(Bitmap bitmap, boolean isIncomingCall) {
		if (bitmap != null) {
			String screenshotName = "cam" + (cameraIndex + 1);
			if (isIncomingCall) {
				screenshotName += "_0";
			} else {
				screenshotName += "_2";
			}
			Archiver.saveScreenshot(bitmap, cameraUnit.getVoipID(), cameraUnit.getDisplayName(), screenshotName);

			if (isIncomingCall) {
				takeIncomingScreenshot = false;
			} else {
				takeManualScreenshot = false;
			}
		}
	}

	/**
	 * Grows targetRect in place on every side by 18% (fisheye) or 38% (zoom) of its size, so the
	 * frame spills past the surface and is cropped. Example: a width of 1080 with fisheye adds 194
	 * to each side, giving 1468.
	 */
	protected void createOverlay(Bitmap bitmap, Rect targetRect) {
		int widthIncrease = 0;
		int heightIncrease = 0;

		if (cameraUnit.getOverlayType(getContext(), cameraIndex) == VPExternalUnitDB.OverlayType.FISHEYE) {
			widthIncrease = (int) (((targetRect.right - targetRect.left) * 0.18));
			heightIncrease = (int) (((targetRect.bottom - targetRect.top) * 0.18));
			drawOverlay(bitmap);
		} else if (cameraUnit.getOverlayType(getContext(), cameraIndex) == VPExternalUnitDB.OverlayType.ZOOM) {
			widthIncrease = (int) (((targetRect.right - targetRect.left) * 0.38));
			heightIncrease = (int) (((targetRect.bottom - targetRect.top) * 0.38));
		}

		targetRect.left -= widthIncrease;
		targetRect.right += widthIncrease;
		targetRect.top -= heightIncrease;
		targetRect.bottom += heightIncrease;
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void drawOverlay(Bitmap bitmap) {
		if (cameraUnit.getOverlayType(getContext(), cameraIndex) == VPExternalUnitDB.OverlayType.FISHEYE) {
			if (overlayBitmap == null) {
				overlayBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

				Canvas drawCanvas = new Canvas(overlayBitmap);
				drawCanvas.drawColor(ContextCompat.getColor(getContext(), android.R.color.black));

				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setColor(Color.TRANSPARENT);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
				// Before Lollipop, only the RectF overload of drawOval exists.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					drawCanvas.drawOval(new RectF(bitmap.getWidth() * 0.16f, -bitmap.getHeight() * 0.16f, bitmap.getWidth() - bitmap.getWidth() * 0.16f, bitmap.getHeight() + bitmap.getHeight() * 0.16f), paint);
				} else {
					drawCanvas.drawOval(bitmap.getWidth() * 0.16f, -bitmap.getHeight() * 0.16f, bitmap.getWidth() - bitmap.getWidth() * 0.16f, bitmap.getHeight() + bitmap.getHeight() * 0.16f, paint);
				}
			}
			Canvas bitmapCanvas = new Canvas(bitmap);
			bitmapCanvas.drawBitmap(overlayBitmap, 0, 0, null);
		}
	}

	public void takeManualScreenshot() {
		takeManualScreenshot = true;
	}

	/**
	 * Does nothing until setCameraUnit has supplied a unit.
	 */
	public void startPlayback() {
		if (cameraUnit != null) {
			stopPlayback();

			if (playbackStart == 0) {
				playbackStart = System.currentTimeMillis();
			}
			continueStream = true;
			asyncGetStream = new AsyncGetFFMPEGStream(this, cameraUnit, cameraIndex);
			asyncGetStream.execute();
		}
	}

	public abstract void stopPlayback();

}
