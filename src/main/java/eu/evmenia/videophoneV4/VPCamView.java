/*
 * Shows a camera feed on an Android SurfaceView, either as a continuous MJPEG stream drawn by a
 * background worker or as a single JPEG decoded once. setSource stores the stream and, depending
 * on the camera type, either starts the worker through startPlayback or draws one image through
 * setImage. The surface callbacks gate drawing with surfaceDone, pass the surface size to the
 * worker and stop playback when the surface is destroyed. Both paths fit the frame with destRect,
 * may mask it with a fisheye oval or a circle, and save archive screenshots: once per view for
 * incoming calls after archiveWait ms, and on demand after takeManualScreenshot. Errors are
 * reported through a static handler that throttles toasts, and repeated empty MJPEG frames make
 * the view replace the camera's download task.
 */
package eu.evmenia.videophoneV4;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import eu.evmenia.videophoneV4.archiving.Archiver;

import java.io.IOException;
import java.io.InputStream;

public class VPCamView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Set once the worker has replaced the camera task after repeated empty frames, so recovery
	 * runs only once until setRequestUpdate(false) clears it.
	 */
	private boolean requestUpdate = false;
	
	private Thread thread = null;
	private Runnable runnable = null;
	private InputStream inputStream = null;
	
	private boolean showFPS = false;
	/**
	 * Volatile because the worker thread polls it in its loop while the UI thread sets it in
	 * startPlayback and stopPlayback.
	 */
	private volatile boolean run = false;
	private boolean surfaceDone = false;
	
	private Paint overlayPaint = null;
	private int overlayTextColor = -1;
	private int overlayBackgroundColor = -1;
	/**
	 * Bit flags read in the worker: bit 1 selects the top edge and bit 8 the left edge, so 9 is
	 * upper left, 3 upper right, 12 lower left and 6 lower right.
	 */
	private int overlayPosition = -1;
	public static final int POSITION_UPPER_LEFT = 9;
	public static final int POSITION_UPPER_RIGHT = 3;
	public static final int POSITION_LOWER_LEFT = 12;
	public static final int POSITION_LOWER_RIGHT = 6;
	
	/**
	 * Updated from surfaceChanged through the worker, under the holder lock, and read by both
	 * destRect methods.
	 */
	private int displayWidth = -1;
	private int displayHeight = -1;
	private int displayMode = -1;
	public static final int SIZE_STANDARD = 1;
	public static final int SIZE_BEST_FIT = 4;
	public static final int SIZE_FULLSCREEN = 8;
	
	private String cameraType = null;
	public static final int FAILED_ATTEMPTS = 5;
	
	private boolean incoming = false;
	private boolean screenshotTaken = false;
	private long playbackStart = System.currentTimeMillis();
	private int archiveWait = 0;
	private boolean takeManualScreenshot = false;
	
	private boolean circleOverlay = false;
	private int cameraOverlay = 0;
	
	private Bitmap bitmap = null;
	
	private int cameraIndex = 0;
	
	private static final int TOAST_TIMEOUT_MS = 13000;
	private static Toast toast = null;
	private static long toastTimestamp = 0;
	
	/**
	 * Shared by all views; a toast is shown only when at least TOAST_TIMEOUT_MS have passed since
	 * the last one and no earlier toast is still on screen, so failures from several cameras do
	 * not stack toasts. A message with what 0 shows the error text with its code appended, and
	 * what 1 shows the not-responding text.
	 */
	private static Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			if((System.currentTimeMillis() - toastTimestamp >= TOAST_TIMEOUT_MS) && ((toast == null) || (!toast.getView().isShown()))){
				toastTimestamp = System.currentTimeMillis();
				
				if(msg.what == 0){
					int error_code = 702;
					toast = Toast.makeText(VPMainActivity.context, VPMainActivity.context.getString(R.string.cameraError8) + " " + error_code, Toast.LENGTH_LONG);
					toast.show();
				}
				else if(msg.what == 1){
					toast = Toast.makeText(VPMainActivity.context, R.string.cameraNotResponding, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}
	};
	
	public VPCamView(Context context, int index, boolean incoming, int archiveWait, boolean circleOverlay, int cameraOverlay) {
		super(context);
		this.incoming = incoming;
		this.archiveWait = archiveWait;
		this.circleOverlay = circleOverlay;
		this.cameraOverlay = cameraOverlay;
		init(context, index);
	}

	public VPCamView(Context context, AttributeSet attrs, int index, boolean incoming, int archiveWait, boolean circleOverlay, int cameraOverlay) {
		super(context, attrs);
		this.incoming = incoming;
		this.archiveWait = archiveWait;
		this.circleOverlay = circleOverlay;
		this.cameraOverlay = cameraOverlay;
		init(context, index);
	}

	/**
	 * Only views whose camera task is an AsyncGetMjpg register for surface callbacks and get a
	 * worker runnable; for the others runnable and thread stay null, so surfaceChanged and
	 * startPlayback do nothing for them. The sizes read here come from the view before it has been
	 * laid out.
	 */
	private void init(Context context, int index) {
		takeManualScreenshot = false;
		cameraIndex = index;
		if(VPMainActivity.cameraTasks.get(index) instanceof AsyncGetMjpg){
			SurfaceHolder holder = getHolder();
			holder.addCallback(this);
			runnable = new MjpegViewThread(holder, context);
			thread = new Thread(runnable);
		}
		setFocusable(true);
		overlayPaint = new Paint();
		overlayPaint.setTextAlign(Paint.Align.LEFT);
		overlayPaint.setTextSize(12);
		overlayPaint.setTypeface(Typeface.DEFAULT);
		overlayTextColor = Color.WHITE;
		overlayBackgroundColor = Color.BLACK;
		overlayPosition = POSITION_LOWER_RIGHT;
		displayMode = SIZE_STANDARD;
		displayWidth = getWidth();
		displayHeight = getHeight();
	}

	public boolean isIncoming(){
		return this.incoming;
	}
	
	/**
	 * A type containing the MJPEG marker starts the worker; one containing the JPEG marker draws a
	 * single frame at once; any other type only stores the stream.
	 */
	public VPCamView setSource(InputStream inputStream, String cameraType){
		this.inputStream = inputStream;
		this.cameraType = cameraType;
		
		if(this.cameraType.contains(VPMainActivity.CAMERA_MJPG)){
			startPlayback();
		} else if(this.cameraType.contains(VPMainActivity.CAMERA_JPEG)){
			setImage();
		}
		
		return this;
	}
	
	/**
	 * The flag is consumed by the next frame that is drawn with a non-null bitmap, and it is
	 * cleared again when the surface is created or destroyed.
	 */
	public void takeManualScreenshot(){
		takeManualScreenshot = true;
	}
	
	/**
	 * Decodes the whole stream into one bitmap on a helper thread while the caller waits up to two
	 * seconds for the bitmap to appear. Nothing is drawn unless the surface already exists. After
	 * a successful draw the bitmap is recycled and the stream is closed, so each setSource call
	 * shows exactly one image.
	 */
	private void setImage(){
		SurfaceHolder holder = getHolder();
		bitmap = null;
		try {
			Thread thread = new Thread(new Runnable(){
				@Override
				public void run(){
					bitmap = BitmapFactory.decodeStream(inputStream);
				}
			});
			thread.start();
			long tick = System.currentTimeMillis();
			// Wait up to two seconds for the image to be decoded
			while(System.currentTimeMillis() < tick + (2*1000) && bitmap == null);
			thread.interrupt();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		String cameraID = null;
		Canvas c = new Canvas();
		if(surfaceDone){
			try {
				c = holder.lockCanvas();
				synchronized(holder){
					// Screenshots are saved once archiveWait ms have passed since playback start. Incoming calls only
					if(screenshotTaken == false && incoming && System.currentTimeMillis() >= playbackStart + archiveWait && bitmap != null){
						// With cameraIndex 0 this builds "cam1_0"; the "_2" suffix below marks
						// manual screenshots, which are saved under the external unit's ID and
						// name instead of the caller's.
						cameraID = "cam" + (cameraIndex + 1) + "_0";
						
						if(PreferenceManager.getDefaultSharedPreferences(VPMainActivity.context).getBoolean("enableArchive", true)){
							Archiver.saveScreenshot(bitmap, VPMainActivity.callerID, VPMainActivity.callerName, cameraID);
						}
						screenshotTaken = true;
					}
					if(takeManualScreenshot && bitmap != null){
						cameraID = "cam" + (cameraIndex + 1) + "_2";
						Archiver.saveScreenshot(bitmap, VPMainActivity.camExternalUnitID, VPMainActivity.camExternalUnitName, cameraID);
						takeManualScreenshot = false;
					}
					
					// The view's own width and height are passed as the image size, so the JPEG is
					// drawn at view size and not at the bitmap's native size.
					Rect destRect = destRect(getWidth(), getHeight());
					if(c != null && bitmap != null){
						if(!circleOverlay){
							c.drawBitmap(bitmap, null, destRect, null);
						} else {
								if(cameraOverlay == VPExternalUnit.CAMERA_OVERLAY_FISHEYE){
									// Widens the rectangle symmetrically beyond the view: at a
									// width of 800, 800*100/80 = 1000, so 100 px are cropped on
									// each side (left -100, right 900); with the zoom overlay
									// 800*100/44 = 1818 gives left -509 and right 1309.
									destRect.left = -(((getWidth() * 100 / 80) - getWidth()) / 2);
									destRect.right = getWidth() + (((getWidth() * 100 / 80) - getWidth()) / 2);
								} else if(cameraOverlay == VPExternalUnit.CAMERA_OVERLAY_ZOOM){
									destRect.left = -(((getWidth() * 100 / 44) - getWidth()) / 2);
									destRect.right = getWidth() + (((getWidth() * 100 / 44) - getWidth()) / 2);
								}
								c.drawBitmap(bitmap, null, destRect, null);
								if(cameraOverlay == VPExternalUnit.CAMERA_OVERLAY_FISHEYE){
									// A black layer the size of the view is drawn with a
									// transparent SRC_OUT oval, which cuts a clear hole. The oval
									// is inset by 4% of the width on each side and reaches 12%
									// beyond the top and bottom, so only the image inside the oval
									// stays visible.
									Bitmap overlayBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
									Canvas overlayCanvas = new Canvas(overlayBitmap);
									overlayCanvas.drawColor(Color.BLACK);
									Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
									paint.setColor(Color.TRANSPARENT);
									paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
									overlayCanvas.drawOval(getWidth() * 0.04f, -getHeight() * 0.12f, (getWidth() - getWidth() * 0.04f), (getHeight() + getHeight() * 0.12f), paint);
									c.drawBitmap(overlayBitmap, 0, 0, null);	
								}
						}
					} else {
						// Returning here still runs the finally block, so the locked canvas is
						// posted, but the stream is not closed.
						int error_code = 701;
						Toast.makeText(VPMainActivity.context, VPMainActivity.context.getString(R.string.cameraError7) + " " + error_code, Toast.LENGTH_SHORT).show();
						return;
					}
					
					bitmap.recycle();
					bitmap = null;
					try {
						inputStream.close();
					} catch (Exception e) { }
				}
			} finally { if (c != null) holder.unlockCanvasAndPost(c); }
		}
	}
	
	/**
	 * Requires a stored stream. The thread built in init is never started itself; it is not alive,
	 * so the first call replaces it with a fresh one, and after stopPlayback the finished thread
	 * is replaced in the same way.
	 */
	public void startPlayback() {
		if(inputStream != null){
			run = true;
			if(thread != null && !thread.isAlive()){
				thread = new Thread(runnable);
				thread.start();
			}
		}
	}
	
	/**
	 * SIZE_STANDARD centres the image at its own size: 640x480 on an 800x480 surface gives
	 * Rect(80, 0, 720, 480). SIZE_BEST_FIT scales to the surface width, and if that is too tall,
	 * to the height instead while keeping the aspect ratio. SIZE_FULLSCREEN stretches to the whole
	 * surface, and any other mode returns null.
	 */
	private Rect destRect(int bitmapWidth, int bitmapHeight) {
		int tempx;
		int tempy;
		if (displayMode == SIZE_STANDARD) {
			tempx = (displayWidth / 2) - (bitmapWidth / 2);
			tempy = (displayHeight / 2) - (bitmapHeight / 2);
			return new Rect(tempx, tempy,
			                       bitmapWidth + tempx,
			                       bitmapHeight + tempy);
		}
		if (displayMode == SIZE_BEST_FIT) {
			float bmasp = (float) bitmapWidth / (float) bitmapHeight;
			bitmapWidth = displayWidth;
			bitmapHeight = (int) (displayWidth / bmasp);
			if (bitmapHeight > displayHeight) {
				bitmapHeight = displayHeight;
				bitmapWidth = (int) (displayHeight * bmasp);
			}
			tempx = (displayWidth / 2) - (bitmapWidth / 2);
			tempy = (displayHeight / 2) - (bitmapHeight / 2);
			return new Rect(tempx, tempy,
			                       bitmapWidth + tempx,
			                       bitmapHeight + tempy);
		}
		if (displayMode == SIZE_FULLSCREEN)
			return new Rect(0, 0, displayWidth, displayHeight);
		return null;
	}
	
	/**
	 * Clearing run ends the worker loop after its current pass. Closing the stream makes a blocked
	 * frame read fail with an IOException, which the worker treats as a quiet exit. The loop
	 * repeats until close succeeds.
	 */
	public void stopPlayback() {
		run = false;
		boolean retry = true;
		while(retry) {
			try {
				if (thread != null)
					thread.interrupt();
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
				retry = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public boolean getRun() {
		return run;
	}
	
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceDone = true;
		takeManualScreenshot = false;
		
		// Locks and posts the canvas once without drawing anything on it.
		Canvas c = holder.lockCanvas();
		holder.unlockCanvasAndPost(c);
	}

	public void surfaceChanged(SurfaceHolder holder, int f, int w, int h) {
		// Only MJPEG views have a runnable, so other views ignore size changes.
		if(runnable != null)
			((MjpegViewThread) runnable).setSurfaceSize(w, h);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceDone = false;
		takeManualScreenshot = false;
		stopPlayback();
	}

	/**
	 * Reads, draws and archives MJPEG frames while run is set. Its screenshotTaken and
	 * playbackStart shadow the outer fields, so the archive delay counts from when this runnable
	 * was built in init.
	 */
	public class MjpegViewThread implements Runnable {
		private SurfaceHolder surfaceHolder;
		private int frameCounter = 0;
		private long start = -1;
		private Bitmap overlay = null;
		private boolean screenshotTaken = false;
		private long playbackStart = System.currentTimeMillis();

		public MjpegViewThread(SurfaceHolder surfaceHolder, Context context) {
			this.surfaceHolder = surfaceHolder;
		}

		public void setSurfaceSize(int width, int height) {
			synchronized(surfaceHolder) {
				displayWidth = width;
				displayHeight = height;
			}
		}

		public void run() {
			start = System.currentTimeMillis();
			PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
			Bitmap bitmap = null;
			Canvas c = new Canvas();
			String cameraID = null;
			Paint p = new Paint();
			Rect destRect = null;
			p.setAntiAlias(false);
			p.setFilterBitmap(true);
			int failedCounter = 0;
			// While the surface does not exist, the loop keeps spinning without drawing until
			// surfaceDone is set or run is cleared.
			while (run) {
				if(surfaceDone) {
					try {
						c = surfaceHolder.lockCanvas();
						synchronized(surfaceHolder) {
							try {
								// The stored stream must be a VPCamStream; any other type fails
								// the cast, and the generic catch below then ends the thread with
								// an error toast.
								bitmap = ((VPCamStream)inputStream).readMjpegFrame();
								
								// Screenshots are saved once archiveWait ms have passed since playback start. Incoming calls only
								if(screenshotTaken == false && incoming && System.currentTimeMillis() >= playbackStart + archiveWait && bitmap != null){
									cameraID = "cam" + (cameraIndex + 1) + "_0";
									
									if(PreferenceManager.getDefaultSharedPreferences(VPMainActivity.context).getBoolean("enableArchive", true)){
										Archiver.saveScreenshot(bitmap, VPMainActivity.callerID, VPMainActivity.callerName, cameraID);
									}
									screenshotTaken = true;
								}
								if(takeManualScreenshot && bitmap != null){
									cameraID = "cam" + (cameraIndex + 1) + "_2";
									Archiver.saveScreenshot(bitmap, VPMainActivity.camExternalUnitID, VPMainActivity.camExternalUnitName, cameraID);
									takeManualScreenshot = false;
								}
								
								if(bitmap != null){
									failedCounter = 0;
									if(!circleOverlay){
										destRect = destRect(bitmap.getWidth(), bitmap.getHeight());
										c.drawBitmap(bitmap, null, destRect, null);
									} else {
											destRect = destRect(bitmap.getWidth(), bitmap.getHeight());
											c.drawBitmap(bitmap, null, destRect, null);
											Bitmap overlayBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
											Canvas overlayCanvas = new Canvas(overlayBitmap);
											overlayCanvas.drawColor(Color.BLACK);
											Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
											paint.setColor(Color.TRANSPARENT);
											paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
											int minSide = Math.min(getWidth(), getHeight());
											int radius = (int) ((minSide / 2.0) * 0.9);
											// The hole's radius is 90% of half the shorter side:
											// on an 800x480 view, 480/2*0.9 = 216, centred at
											// (400, 240).
											overlayCanvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, paint);
											c.drawBitmap(overlayBitmap, 0, 0, null);
									}
									if(showFPS) {
										p.setXfermode(mode);
										if (overlay != null) {
											int tempY;
											int tempX;
											
											// destRect is non-null here because a frame was just
											// drawn this pass, unless the display mode is unknown.
											if((overlayPosition & 1) == 1)
												tempY = destRect.top;
											else
												tempY = destRect.bottom - overlay.getHeight();
											
											if((overlayPosition & 8) == 8)
												tempX = destRect.left;
											else
												tempX = destRect.right - overlay.getWidth();
											
											c.drawBitmap(overlay, tempX, tempY, null);
										}
										p.setXfermode(null);
										frameCounter++; 
										// Counts the frames drawn in each interval of at least one
										// second and rebuilds the overlay bitmap; the new count is
										// shown from the next frame on.
										if ((System.currentTimeMillis() - start) >= 1000) { 
											String fps = frameCounter + "fps"; 
											frameCounter = 0; 
											start = System.currentTimeMillis(); 
											overlay = makeFpsOverlay(overlayPaint, fps); 
										}
									}
									bitmap.recycle();
								}
								else
									failedCounter++;
									
								// The counter resets on every good frame, so this fires on the
								// sixth empty read in a row. It shows the not-responding toast
								// and, only if no update was requested yet, cancels the camera's
								// task and starts a copy of it whose last argument is true.
								if(failedCounter > FAILED_ATTEMPTS){
									failedCounter = 0;
									handler.sendEmptyMessage(1);
									if(!requestUpdate){
										requestUpdate = true;
										if(runnable != null){
											AsyncGetMjpg cameraTask = (AsyncGetMjpg) VPMainActivity.cameraTasks.get(cameraIndex);
											cameraTask.cancel(true);
											cameraTask = new AsyncGetMjpg(cameraTask.getCameraIndex(), cameraTask.getCameraUrlOriginal(), cameraTask.getCameraUrl(), cameraTask.getCameraUser(), cameraTask.getCameraPassword(), cameraTask.getCameraType(), true);
											VPMainActivity.cameraTasks.set(cameraTask.getCameraIndex(), cameraTask);
											cameraTask.execute();
										}
									}
								}
							} catch (IOException e) {
								e.printStackTrace();
								// An IOException whose message contains "closed", as when
								// stopPlayback closes the stream, ends the thread without a toast;
								// any other failure also ends it but reports error 702.
								if(e.getMessage() == null || (e.getMessage() != null && !e.getMessage().toLowerCase().contains("closed"))) handler.sendEmptyMessage(0);
								return;
							} catch (Exception e) {
								e.printStackTrace();
								handler.sendEmptyMessage(0);
								return;
							} 
						}
					} finally { 
						// Each locked canvas is posted exactly once, including after the returns
						// in the catch blocks.
						if (c != null)
							surfaceHolder.unlockCanvasAndPost(c);
						c = null;
					}
				}
			}
		}

		private Rect destRect(int bitmapWidth, int bitmapHeight) {
			int tempx;
			int tempy;
			if (displayMode == VPCamView.SIZE_STANDARD) {
				tempx = (VPCamView.this.displayWidth / 2) - (bitmapWidth / 2);
				tempy = (VPCamView.this.displayHeight / 2) - (bitmapHeight / 2);
				return new Rect(tempx, tempy,
				                       bitmapWidth + tempx,
				                       bitmapHeight + tempy);
			}
			if (displayMode == VPCamView.SIZE_BEST_FIT) {
				float bmasp = (float) bitmapWidth / (float) bitmapHeight;
				bitmapWidth = VPCamView.this.displayWidth;
				bitmapHeight = (int) (VPCamView.this.displayWidth / bmasp);
				if (bitmapHeight > VPCamView.this.displayHeight) {
					bitmapHeight = VPCamView.this.displayHeight;
					bitmapWidth = (int) (VPCamView.this.displayHeight * bmasp);
				}
				tempx = (VPCamView.this.displayWidth / 2) - (bitmapWidth / 2);
				tempy = (VPCamView.this.displayHeight / 2) - (bitmapHeight / 2);
				return new Rect(tempx, tempy,
				                       bitmapWidth + tempx,
				                       bitmapHeight + tempy);
			}
			if (displayMode == VPCamView.SIZE_FULLSCREEN)
				return new Rect(0, 0, VPCamView.this.displayWidth, VPCamView.this.displayHeight);
			return null;
		}

		/**
		 * Measures the text, adds 2 px of padding, fills the background and draws the text 1 px in
		 * from the left edge, centred vertically through ascent and descent. The paint passed in
		 * is left set to the text colour.
		 */
		private Bitmap makeFpsOverlay(Paint paint, String text) {
			Rect b = new Rect();
			paint.getTextBounds(text, 0, text.length(), b);
			int bwidth  = b.width()+2;
			int bheight = b.height()+2;
			Bitmap bm = Bitmap.createBitmap(bwidth, bheight, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bm);
			paint.setColor(overlayBackgroundColor);
			c.drawRect(0, 0, bwidth, bheight, paint);
			paint.setColor(overlayTextColor);
			c.drawText(text, -b.left+1,
			             (bheight/2) - ((paint.ascent() + paint.descent()) / 2) + 1, paint);
			return bm;
		}
	}

	public void showFps(boolean b) {
		showFPS = b;
	}

	public void setOverlayPaint(Paint p) {
		overlayPaint = p;
	}

	public void setOverlayTextColor(int c) {
		overlayTextColor = c;
	}

	public void setOverlayBackgroundColor(int c) {
		overlayBackgroundColor = c;
	}

	public void setOverlayPosition(int p) {
		overlayPosition = p;
	}

	public void setDisplayMode(int s) {
		displayMode = s;
	}

	/**
	 * Swaps the stream that the running worker reads from the next frame on, without restarting
	 * playback.
	 */
	public void updateStream(InputStream inputStream){
		this.inputStream = inputStream;
	}

	public boolean isRequestUpdate(){
		return this.requestUpdate;
	}
	
	public void setRequestUpdate(boolean b){
		this.requestUpdate = b;
	}
}
