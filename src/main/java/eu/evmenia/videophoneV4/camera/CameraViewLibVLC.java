/*
 * Plays one camera stream of a contact through LibVLC into a TextureView. The TextureView sits in
 * a RelativeLayout with an optional black mask overlay and a hidden connection error image.
 * setCameraUnit must run before startPlayback or a screenshot, since both read the contact and
 * camera index it stores. The stream size comes from the contact's last known values or from the
 * playing video track, and feeds calculateCameraScaleFactors. That method derives the regular and
 * fill zoom factors and ends in setCameraZoom, which resizes the texture, the LibVLC window and
 * the padding and rebuilds the overlay through addOverlay. Media events drive two Handler timers,
 * one that restarts playback and one that reveals the error image, and both are cancelled on state
 * 3.
 */
package eu.evmenia.videophoneV4.camera;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import eu.evmenia.videophoneV4.R;
import eu.evmenia.videophoneV4.Utils;
import eu.evmenia.videophoneV4.VPService;
import eu.evmenia.videophoneV4.archiving.Archiver;
import eu.evmenia.videophoneV4.db.ContactDB;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;

public class CameraViewLibVLC implements CameraInterface {
    /**
     * Delay before stopPlayback and startPlayback are rerun; each new non-playing media event
     * pushes it back, because scheduling first removes the pending callback.
     */
    private static final int CONNECTION_TIMEOUT_MS = 5000;
    /**
     * Delay before the error image appears; shorter than the reconnection delay, so the image
     * shows about 3 seconds before the first restart.
     */
    private static final int CONNECTION_ERROR_TIMEOUT_MS = 2000;

    private Context context = null;
    /**
     * Starts as REGULAR; setCameraUnit replaces it with the contact's stored zoom for index 0 or
     * 1.
     */
    private CAMERA_ZOOM currentCameraZoom = CAMERA_ZOOM.REGULAR;

    private View parent = null;
    private RelativeLayout relativeLayout = null;
    private TextureView textureView = null;
    private View overlay = null;

    private LibVLC libVLC = null;
    private MediaPlayer mediaPlayer = null;
    private Media media = null;

    /**
     * Set only by setCameraUnit; takeManualScreenshot, startPlayback and addOverlay dereference
     * it, so they need that call first.
     */
    private ContactDB cameraUnit = null;
    private int cameraIndex = 0;
    private boolean takeIncomingScreenshot = false;
    /**
     * Counts events of type 267 while an incoming screenshot is pending; it goes back to 0 after
     * the fifth.
     */
    private int incomingScreenshotCameraCounter = 0;

    /**
     * Static, so the view size is shared by every instance and the most recent constructor sets it
     * for all of them.
     */
    private static int width = 0;
    private static int height = 0;
    /**
     * Factors applied to the view size: Regular and Fill come from calculateCameraScaleFactors,
     * and setCameraZoom copies one of them into cameraScaleFactor; 1.0 means the texture is
     * exactly width by height.
     */
    private double cameraScaleFactorRegular = 1.0;
    private double cameraScaleFactorFill = 1.0;
    private double cameraScaleFactor = 1.0;
    /**
     * Fraction of the stream width left visible by the overlay, set by calculateCameraOverlaySize;
     * 1.0 means no cropping.
     */
    private double cameraOverlayFactor = 1.0;

    private int cameraStreamWidth = 0;
    private int cameraStreamHeight = 0;
    /**
     * Stream size with the width multiplied by cameraOverlayFactor; the height is kept as is.
     */
    private int cameraStreamWidthOverlayAdjusted = 0;
    private int cameraStreamHeightOverlayAdjusted = 0;

    /**
     * Never reassigned in this class, so it stays all zero and the padding in setCameraZoom is
     * just the negated half growth.
     */
    private Rect cameraPaddingRectBase = new Rect();
    private Rect cameraPaddingRect = new Rect();

    private Utils.CircleType circleType = null;

    /**
     * Both Handlers are created with the Looper of the thread that constructs this object, so
     * their posted Runnables run on that thread.
     */
    private Handler reconnectionHandler = new Handler();
    private Handler connectionErrorHandler = new Handler();

    private AsyncLibVLC asyncLibVLC = null;
    private ImageView connectionErrorImageView = null;

    /**
     * Builds the view tree and the LibVLC player but starts nothing; no overlay exists until
     * setCameraZoom reaches addOverlay.
     */
    public CameraViewLibVLC(Context context,View parent){
        this.context = context;
        this.parent = parent;

        //take size preference inside layout, otherwise take whole screen
        if( this.parent.getWidth() > 0 ){
            width = this.parent.getWidth();
        }
        if( this.parent.getHeight() > 0 ){
            height = this.parent.getHeight();
        }

        // If only one parent dimension is positive, the value just copied is overwritten here too,
        // so width and height always come from the same source.
        if( this.parent.getWidth() <= 0 || this.parent.getHeight() <= 0 || width <= 0 || height <= 0 ){
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            width = metrics.widthPixels;    //screen width
            height = metrics.heightPixels;  //screen height

            //subtract header and status areas from the screen height
            height -= context.getResources().getDimensionPixelSize(R.dimen.headerLine1Size);
            height -= context.getResources().getDimensionPixelSize(R.dimen.headerMargin);
            height -= context.getResources().getDimensionPixelSize(R.dimen.headerMarginSmall);
            height -= context.getResources().getDimensionPixelSize(R.dimen.statusBigTextSize);
        }

        //main container holding the texture view, overlay and connection error image
        final RelativeLayout.LayoutParams relativeParentParams = new RelativeLayout.LayoutParams(width, height);
        // cameraScaleFactor is still 1.0 and the padding rect is empty, so the texture starts at
        // exactly width by height with zero padding.
        relativeLayout = new RelativeLayout(this.context);
        //cameraPaddingRect defined by camera scale factor
        relativeLayout.setPadding(cameraPaddingRect.left, cameraPaddingRect.top, cameraPaddingRect.right, cameraPaddingRect.bottom);
        relativeLayout.setLayoutParams(relativeParentParams);

        final RelativeLayout.LayoutParams textureParams = new RelativeLayout.LayoutParams(
                (int) ((width)*cameraScaleFactor),
                (int) ((height)*cameraScaleFactor)
        );
        textureParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        textureView = new TextureView(this.context);
        textureView.setLayoutParams(textureParams);

        libVLC = new LibVLC(this.context);
        mediaPlayer = new MediaPlayer(libVLC);
        mediaPlayer.setVolume(0);

        // Added before the error image, so the image lies above the video in the child order.
        relativeLayout.addView(textureView);

        RelativeLayout.LayoutParams fullParams = new RelativeLayout.LayoutParams(width, height);
        fullParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        connectionErrorImageView = new ImageView(this.context);
        connectionErrorImageView.setBackgroundColor(ContextCompat.getColor(this.context, android.R.color.black));
        connectionErrorImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        connectionErrorImageView.setImageResource(R.drawable.connection_error);
        // Stays hidden until the timer of scheduleCameraConnectionError fires; the media listener
        // hides it again on state 3.
        connectionErrorImageView.setVisibility(View.GONE);
        connectionErrorImageView.setLayoutParams(fullParams);
        relativeLayout.addView(connectionErrorImageView);
    }

    @Override
    public void takeManualScreenshot() {
        // Grabs the frame currently rendered on the TextureView; the name is "cam" plus the
        // one-based index plus "_2", so index 0 gives "cam1_2".
        Bitmap bitmap = textureView.getBitmap();
        final String screenshotName = "cam" +
            (cameraIndex+1) +
            "_2";
        Archiver.saveScreenshot(bitmap,cameraUnit.getSipID(),cameraUnit.getDisplayName(),screenshotName);
    }

    @Override
    public void startPlayback() {
        // Detaching first means a repeated call, as from the reconnection timer, rebinds the
        // output to the texture from a detached state.
        mediaPlayer.getVLCVout().detachViews();
        mediaPlayer.getVLCVout().setVideoView(textureView);
        mediaPlayer.getVLCVout().attachViews();
        // LibVLC renders at the scaled texture size, the same size setCameraZoom gives the
        // texture's layout params.
        mediaPlayer.getVLCVout().setWindowSize(
            (int) ((width)*this.cameraScaleFactor),
            (int) ((height)*this.cameraScaleFactor));

        boolean rtpOverRtspPreference = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("rtpOverRtspPreference", context.getResources().getBoolean(R.bool.rtpOverRtspDefaultValue));
        // A new Media is built on every call, from the contact's camera URL with its hostname
        // replaced by an IP.
        media = new Media(libVLC, Uri.parse(Utils.replaceHostnameWithIP(cameraUnit.generateFullCameraURL(context,cameraIndex))));
        media.setHWDecoderEnabled(true, false); //hardware decoding enabled, not forced
        if( rtpOverRtspPreference ){
            media.addOption(":rtsp-tcp");
        }
        media.addOption(":network-caching=100"); //little lag

        // AsyncLibVLC receives the player and media; stopPlayback cancels it.
        asyncLibVLC = new AsyncLibVLC(mediaPlayer,media);
        asyncLibVLC.execute();

        mediaPlayer.setEventListener(new MediaPlayer.EventListener() {
            @Override
            public void onEvent(MediaPlayer.Event event) {
                // Each event of type 267 recalculates the scale factors. Without a pending
                // screenshot the listener removes itself after the first such event. With one
                // pending, it stays for five events and takes the screenshot on the fifth.
                if( event.type == 267 ){
                    calculateCameraScaleFactors();
                    //incoming screenshot is taken on the fifth event
                    if( takeIncomingScreenshot ){
                        incomingScreenshotCameraCounter++;
                        if( incomingScreenshotCameraCounter == 5 ){
                            takeManualScreenshot();
                            takeIncomingScreenshot = false;
                            incomingScreenshotCameraCounter = 0;
                            mediaPlayer.setEventListener(null);
                        }
                    }else{
                        mediaPlayer.setEventListener(null);
                    }
                }
            }
        });

        media.setEventListener(new IMedia.EventListener() {
            @Override
            public void onEvent(IMedia.Event event) {
                //state 3 = playing; otherwise reconnect and show the error image after timeouts
                if( media.getState() != 3 ){
                    // Each non-playing event restarts both timers, so the error image appears 2 s
                    // and the restart 5 s after the last such event, not the first.
                    scheduleCameraReconnection();
                    scheduleCameraConnectionError();
                }else{
                    //State "playing" reached, stop all timers for reconnection
                    reconnectionHandler.removeCallbacksAndMessages(null);
                    connectionErrorHandler.removeCallbacksAndMessages(null);
                    connectionErrorImageView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void stopPlayback() {
        //remove callback to prevent a scheduled reconnection
        if( media != null )
            media.setEventListener(null);

        reconnectionHandler.removeCallbacksAndMessages(null);
        if( asyncLibVLC != null )
            asyncLibVLC.cancel(true);

        if( media != null )
            media.release();
        mediaPlayer.stop();

        //sets video window on surface to nil without stopping.
        mediaPlayer.detachViews();

        // Setting overlay to null forces the next calculateCameraScaleFactors on a playing stream
        // to recompute, even when the track size is unchanged.
        if( overlay != null ) {
            relativeLayout.removeView(overlay);
            overlay = null;
        }

        System.gc();
    }

    @Override
    public ContactDB getCameraUnit() {
        return cameraUnit;
    }

    @Override
    public void setCameraUnit(ContactDB cameraUnit,int cameraIndex,boolean takeIncomingScreenshot) {
        // Index 0 and 1 load that camera's stored zoom and last known stream size; any other index
        // keeps the previous zoom and size.
        this.cameraUnit = cameraUnit;
        this.cameraIndex = cameraIndex;
        this.takeIncomingScreenshot = takeIncomingScreenshot;

        if( this.cameraIndex == 0 ){
            currentCameraZoom = CAMERA_ZOOM.fromValue(cameraUnit.getCamera1Zoom());
            this.cameraStreamWidth = cameraUnit.getCamera1LastKnownWidth();
            this.cameraStreamHeight = cameraUnit.getCamera1LastKnownHeight();
        }
        else if( this.cameraIndex == 1) {
            currentCameraZoom = CAMERA_ZOOM.fromValue(cameraUnit.getCamera2Zoom());
            this.cameraStreamWidth = cameraUnit.getCamera2LastKnownWidth();
            this.cameraStreamHeight = cameraUnit.getCamera2LastKnownHeight();
        }

        //for overlay dimensions, presume camera1 is round (if configured and camera1)
        if( this.cameraIndex == 0 && cameraUnit.getOverlayType(context,cameraIndex) != ContactDB.OverlayType.NONE ){
            circleType = Utils.CircleType.CIRCLE_SMALL;
        }
        String cameraURL = cameraUnit.getCameraURL(this.cameraIndex);
        VPService.logger.log("camera"+this.cameraIndex+" configured with url: " +cameraURL, "CAM");
        // A non-empty URL replaces circleType with the type derived from the base URL, overriding
        // the CIRCLE_SMALL set above.
        if( cameraURL != null && cameraURL.length() != 0 ){
            circleType = Utils.getCircleType(cameraUnit.generateBaseURL(context,this.cameraIndex));
        }
        // circleType is never cleared here, so a value from an earlier call stays when neither
        // branch above sets it.
        if( circleType != null )
            calculateCameraOverlaySize();

        // Without a playing stream this uses the last known size; if that is zero it returns
        // early, and no zoom or overlay is applied until the track reports a size.
        calculateCameraScaleFactors();
    }

    @Override
    public View getView() {
        return this.relativeLayout;
    }

    @Override
    public IMPLEMENTATION_TYPE getImplementationType() {
        return IMPLEMENTATION_TYPE.LIBVLC;
    }

    @Override
    public CAMERA_ZOOM getCurrentCameraZoom() {
        return currentCameraZoom;
    }

    @Override
    public void setCameraZoom(CAMERA_ZOOM cameraZoom) {
        this.currentCameraZoom = cameraZoom;
        // Any other zoom value leaves cameraScaleFactor unchanged.
        if( cameraZoom == CAMERA_ZOOM.REGULAR )
            cameraScaleFactor = cameraScaleFactorRegular;
        else if( cameraZoom == CAMERA_ZOOM.FILL )
            cameraScaleFactor = cameraScaleFactorFill;

        // Half the growth of the scaled size; the cast applies before halving, so width 1000 at
        // factor 1.5 gives (int)500.0/2 = 250.
        int diffWidth = ((int) (width*cameraScaleFactor - width)/2);
        int diffHeight = ((int) (height*cameraScaleFactor - height)/2);
        // With the zero base rect the padding turns negative on every side, e.g. (-250, -150,
        // -250, -150) for a 1000x600 view at 1.5, matching the centered 1500x900 texture.
        cameraPaddingRect = new Rect(
            cameraPaddingRectBase.left - diffWidth,
            cameraPaddingRectBase.top - diffHeight,
            cameraPaddingRectBase.right - diffWidth,
            cameraPaddingRectBase.bottom - diffHeight
        );
        relativeLayout.setPadding(
            cameraPaddingRect.left,
            cameraPaddingRect.top,
            cameraPaddingRect.right,
            cameraPaddingRect.bottom
        );

        //textureview subelement
        final RelativeLayout.LayoutParams textureParams = new RelativeLayout.LayoutParams(
                (int) ((width) * cameraScaleFactor),
                (int) ((height) * cameraScaleFactor)
        );
        textureParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        textureView.setLayoutParams(textureParams);

        // The error image keeps the unscaled view size at any zoom.
        RelativeLayout.LayoutParams fullParams = new RelativeLayout.LayoutParams(width, height);
        fullParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        connectionErrorImageView.setLayoutParams(fullParams);

        mediaPlayer.getVLCVout().setWindowSize(
                (int) (width*cameraScaleFactor),
                (int) (height*cameraScaleFactor)
        );
        // The overlay is rebuilt on every zoom change, since its bitmap has the scaled size.
        addOverlay();
    }

    @Override
    public int getCameraStreamWidth() {
        return cameraStreamWidth;
    }

    @Override
    public int getCameraStreamHeight() {
        return cameraStreamHeight;
    }

    private void addOverlay(){
        // The static view size is not known yet, so no overlay is built.
        if( width <= 0 || height <= 0 )
            return;

        Bitmap bitmap = null;
        if( cameraUnit.getOverlayType(context,cameraIndex) == ContactDB.OverlayType.FISHEYE ){
            bitmap = Bitmap.createBitmap(
                (int) ((width)*cameraScaleFactor),
                (int) ((height)*cameraScaleFactor),
                Bitmap.Config.ARGB_8888
            );
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(ContextCompat.getColor(context,android.R.color.black));

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.TRANSPARENT);
            // SRC_OUT with a transparent source leaves zero alpha wherever the oval is drawn,
            // cutting a clear hole through the black fill.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

            // Example: bitmap 1000x600 with inset 200 gives an oval 600 wide and 780 high. Its top is (600-780)/2
            // = -90 and its bottom 690, so the oval can reach past the top and bottom edges.
            int inset = calculateOverlayWidthOffsetToStream();
            //transparent oval cut out of the black overlay, oval height 1.3 times its width
            RectF rectF = new RectF(
                inset,
                (bitmap.getHeight() - (int)(((bitmap.getWidth() - inset * 2) * 1.3))) / 2,
                bitmap.getWidth() - inset,
                bitmap.getHeight() - (bitmap.getHeight() - (int)(((bitmap.getWidth() - inset * 2) * 1.3))) / 2
            );
            canvas.drawOval(rectF, paint);
        }else if( cameraUnit.getOverlayType(context,cameraIndex) == ContactDB.OverlayType.ZOOM ){
            bitmap = Bitmap.createBitmap(
                (int) ((width)*cameraScaleFactor),
                (int) ((height)*cameraScaleFactor),
                Bitmap.Config.ARGB_8888
            );
            //black bars on the left and right side
            int insetPart = calculateOverlayWidthOffsetToStream();
            // Each bar is insetPart wide, so the visible middle band is the bitmap width minus
            // twice the inset.
            Rect rectBlackLeft = new Rect(0, 0, insetPart, bitmap.getHeight() );
            Rect rectBlackRight = new Rect(bitmap.getWidth() - insetPart, 0, bitmap.getWidth(), bitmap.getHeight());

            Paint blackRectPaint = new Paint();
            blackRectPaint.setColor(Color.BLACK);

            Canvas canvas = new Canvas(bitmap);
            canvas.drawRect(rectBlackLeft, blackRectPaint);
            canvas.drawRect(rectBlackRight, blackRectPaint);
        }

        // The old overlay is removed even when the current type draws nothing, so a type without a
        // mask leaves none on screen.
        if( overlay != null ) {
            relativeLayout.removeView(overlay);
        }
        if( bitmap != null ){
            final RelativeLayout.LayoutParams fullParams = new RelativeLayout.LayoutParams(
                    (int) ((width)*cameraScaleFactor),
                    (int) ((height)*cameraScaleFactor)
            );
            fullParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            overlay = new View(context);
            overlay.setLayoutParams(fullParams);
            overlay.setBackground(new BitmapDrawable(context.getResources(), bitmap));
            relativeLayout.addView(overlay);
            // bringToFront also puts the mask above the error image; scheduleCameraConnectionError
            // brings the image forward again when its timer fires.
            overlay.bringToFront();
        }
    }

    private void calculateCameraOverlaySize(){
        // Reset first, so any combination not listed below means no cropping.
        cameraOverlayFactor = 1.0;

        if( circleType != null ){
            // For these types the HD and LD templates give the same factor, except CORIAN with
            // ZOOM (0.9 against 0.85).
            String templateID = String.valueOf(cameraUnit.getTemplateID());

            if( cameraUnit.getOverlayType(context,cameraIndex) == ContactDB.OverlayType.FISHEYE ) {
                if( circleType == Utils.CircleType.CIRCLE_BIG &&
                        templateID.contentEquals(context.getString(R.string.intercomTemplateCircleHDID))){
                    cameraOverlayFactor = 0.75;
                }else if( circleType == Utils.CircleType.CIRCLE_BIG &&
                        templateID.contentEquals(context.getString(R.string.intercomTemplateCircleLDID))){
                    cameraOverlayFactor = 0.75;
                }else if( circleType == Utils.CircleType.CIRCLE_SMALL &&
                        templateID.contentEquals(context.getString(R.string.intercomTemplateCircleHDID))){
                    cameraOverlayFactor = 0.6;
                }else if( circleType == Utils.CircleType.CIRCLE_SMALL &&
                        templateID.contentEquals(context.getString(R.string.intercomTemplateCircleLDID))){
                    cameraOverlayFactor = 0.6;
                }else if( circleType == Utils.CircleType.CIRCLE_CORIAN &&
                        templateID.contentEquals(context.getString(R.string.intercomTemplateCircleHDID))){
                    cameraOverlayFactor = 1.0;
                } else if( circleType == Utils.CircleType.CIRCLE_CORIAN &&
                        templateID.contentEquals(context.getString(R.string.intercomTemplateCircleLDID))){
                    cameraOverlayFactor = 1.0;
                }
            }else if( cameraUnit.getOverlayType(context,cameraIndex) == ContactDB.OverlayType.ZOOM ){
                if( circleType == Utils.CircleType.CIRCLE_BIG &&
                        templateID.contentEquals(context.getString(R.string.intercomTemplateCircleHDID))){
                    cameraOverlayFactor = 0.65;
                }else if( circleType == Utils.CircleType.CIRCLE_BIG &&
                        templateID.contentEquals(context.getString(R.string.intercomTemplateCircleLDID))){
                    cameraOverlayFactor = 0.65;
                }else if( circleType == Utils.CircleType.CIRCLE_SMALL &&
                        templateID.contentEquals(context.getString(R.string.intercomTemplateCircleHDID))){
                    cameraOverlayFactor = 0.5;
                }else if( circleType == Utils.CircleType.CIRCLE_SMALL &&
                        templateID.contentEquals(context.getString(R.string.intercomTemplateCircleLDID))){
                    cameraOverlayFactor = 0.5;
                }else if( circleType == Utils.CircleType.CIRCLE_CORIAN &&
                        templateID.contentEquals(context.getString(R.string.intercomTemplateCircleHDID))){
                    cameraOverlayFactor = 0.9;
                } else if( circleType == Utils.CircleType.CIRCLE_CORIAN &&
                        templateID.contentEquals(context.getString(R.string.intercomTemplateCircleLDID))){
                    cameraOverlayFactor = 0.85;
                }
            }
        }
    }

    private void scheduleCameraReconnection() {
        reconnectionHandler.removeCallbacksAndMessages(null);
        // The Thread is used only as a Runnable and is never started; run executes on the
        // Handler's Looper thread after 5000 ms.
        reconnectionHandler.postDelayed(new Thread(){
            @Override
            public void run(){
                // startPlayback builds a new Media with new listeners, so if that media reports a
                // non-playing state the cycle repeats.
                stopPlayback();
                startPlayback();
            }
        }, CONNECTION_TIMEOUT_MS);
    }

    private void scheduleCameraConnectionError(){
        connectionErrorHandler.removeCallbacksAndMessages(null);
        connectionErrorHandler.postDelayed(new Thread(){
            @Override
            public void run(){
                connectionErrorImageView.setVisibility(View.VISIBLE);
                connectionErrorImageView.bringToFront();    //Is above video surface of libVLC
            }
        }, CONNECTION_ERROR_TIMEOUT_MS);
    }

    /**
     * When playing, this proceeds only if the track reports a positive size that is new or that no
     * overlay is shown for (stopPlayback removes it). When not playing, it proceeds only with a
     * positive last known size. Either way it ends in setCameraZoom.
     */
    private void calculateCameraScaleFactors(){
        if( mediaPlayer.isPlaying() ){
            //no video track selected yet, stream size unknown
            if( mediaPlayer.getCurrentVideoTrack() == null )
                return;
            System.out.println("stream from mediaplayer: " +
                mediaPlayer.getCurrentVideoTrack().width +
                "x" +
                mediaPlayer.getCurrentVideoTrack().height
            );
            if(
                (
                    mediaPlayer.getCurrentVideoTrack().width != cameraStreamWidth
                        || mediaPlayer.getCurrentVideoTrack().height != cameraStreamHeight
                        || overlay == null
                )
                    && mediaPlayer.getCurrentVideoTrack().width > 0
                    && mediaPlayer.getCurrentVideoTrack().height > 0
            ){
                cameraStreamWidth = mediaPlayer.getCurrentVideoTrack().width;
                cameraStreamHeight = mediaPlayer.getCurrentVideoTrack().height;
            }else{
                //stream size unchanged with its overlay shown, or unknown, nothing to recalculate
                return;
            }
        }else{
            if( cameraStreamWidth <= 0 || cameraStreamHeight <= 0 ){
                return;
            }
        }
        cameraStreamWidthOverlayAdjusted = (int) (cameraStreamWidth * this.cameraOverlayFactor);
        cameraStreamHeightOverlayAdjusted = cameraStreamHeight;

        // Ratios of view to stream size; a ratio below 1 means the stream is larger than the view
        // in that dimension.
        double scaleTestWidth = ((width * 1.0) / (cameraStreamWidth * 1.0));
        double scaleTestHeight = ((height * 1.0) / (cameraStreamHeight * 1.0));
        double scaleTestWidthCropped = ((width * 1.0) / (cameraStreamWidthOverlayAdjusted * 1.0));
        double scaleTestHeightCropped = ((height * 1.0) / (cameraStreamHeightOverlayAdjusted * 1.0));

        // Larger ratio over smaller. For a 1000x600 view, a 1280x720 stream and overlay factor 1,
        // the ratios are 0.78125 and 0.8333. Fill is then 1.0667, so the 1066x640 texture covers
        // the view and crops the sides.
        cameraScaleFactorFill = Math.max(scaleTestWidthCropped,scaleTestHeightCropped) / Math.min(scaleTestWidthCropped,scaleTestHeightCropped);

        cameraScaleFactorRegular = 1;
        // Regular drops below 1 only when the adjusted stream fits inside the view. A 640x360
        // stream in a 1000x600 view gives 1/1.5625 = 0.64, a 640x384 texture near the stream's own
        // size; otherwise Regular stays 1.
        if( cameraStreamWidthOverlayAdjusted <= width &&
            cameraStreamHeightOverlayAdjusted <= height ){
            cameraScaleFactorRegular = 1 / Math.min(scaleTestWidthCropped,scaleTestHeightCropped);
        }

        //correct the factors for overlays cropping the stream
        if( circleType != null && (
                cameraUnit.getOverlayType(context,cameraIndex) == ContactDB.OverlayType.FISHEYE  ||
                cameraUnit.getOverlayType(context,cameraIndex) == ContactDB.OverlayType.ZOOM
           )
        ){
            // When width is the tighter fit, both factors are divided by the overlay factor, so
            // the part left visible by the mask is enlarged to fill the view.
            if( scaleTestWidthCropped < scaleTestHeightCropped ){
                cameraScaleFactorFill = cameraScaleFactorFill / this.cameraOverlayFactor;
                cameraScaleFactorRegular = cameraScaleFactorRegular / this.cameraOverlayFactor;
            }else if( scaleTestWidth < scaleTestHeight && width > height ){
                cameraScaleFactorFill = Math.max(scaleTestWidthCropped,scaleTestHeight) / Math.min(scaleTestWidth,scaleTestHeight);
                cameraScaleFactorRegular = scaleTestHeight/scaleTestWidth;
            }
        }

        //apply / resize overlay once to ensure scale factor
        setCameraZoom(currentCameraZoom);
    }

    /**
     * Width of each side mask in overlay bitmap pixels, used by both overlay types; fillFactor is
     * how much the adjusted stream is scaled to fit the scaled view.
     */
    private int calculateOverlayWidthOffsetToStream(){
        double fillFactor = Math.min(
                (width*cameraScaleFactor) / (cameraStreamWidthOverlayAdjusted * 1.0),
                (height*cameraScaleFactor) / (cameraStreamHeightOverlayAdjusted * 1.0)
        );

        int streamRealWidthAfterFilling = (int) (fillFactor * cameraStreamWidthOverlayAdjusted);
        // The local width shadows the field; this.width is the unscaled view width.
        int width = 0;
        // When the fitted stream is no wider than the unscaled view, the inset is half the gap
        // between the scaled width and the fitted stream.
        if( this.width >= streamRealWidthAfterFilling ){
            //screen width bigger than stream after fill
            width = Math.abs((int)((this.width*cameraScaleFactor - streamRealWidthAfterFilling) / 2));
        }else{
            // Continuing the 0.6 example at Fill 1.667: fillFactor is min(1666.7/768, 1000/720) =
            // 1.389. The stream then spans 1066 px, wider than the 1000 view, so this gives
            // 768*1.389*0.4/2 = 213 px per side.
            width = (int) ((cameraStreamWidthOverlayAdjusted*fillFactor*(1.0-cameraOverlayFactor)) / 2);
        }
        return width;
    }
}
