/*
 * Plays an RTSP camera stream into that camera's view through a MediaPlayer. doInBackground only
 * registers a surface callback and returns at once. Once the view's surface exists, the player
 * gets the surface and play prepares the stream asynchronously, then starts it muted. For an
 * incoming call it also grabs one frame, which it archives when archiving is enabled. When the
 * surface is destroyed, the player is released.
 */
package eu.evmenia.videophoneV4;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.widget.Toast;

import eu.evmenia.videophoneV4.archiving.Archiver;

import java.io.IOException;
import java.util.HashMap;

public class AsyncGetRTSP extends AsyncTask<Void, Void, Void> {

    private String cameraUrlOriginal=null;
    private String cameraUrl=null;
    private int errorCode=0;
    private int cameraIndex=0;
    private boolean incoming=false;
    /**
     * Set even when the capture fails, so an incoming call takes at most one screenshot attempt
     * per task.
     */
    private boolean screenshotTaken=false;

    /**
     * As in the MJPG task, replace swaps the url argument for Utils.replaceHostnameWithIP applied
     * to urlOrig.
     */
    public AsyncGetRTSP(int index, String urlOrig, String url, boolean replace) {
        this.cameraUrlOriginal = urlOrig;
        this.cameraIndex=index;
        this.cameraUrl=url;
        
        if(replace){
           this.cameraUrl=Utils.replaceHostnameWithIP(urlOrig); 
        }
    }
    
    @Override
    protected Void doInBackground(Void... params) {

        VPCamView cv = VPMainActivity.cameraViews.get(cameraIndex);
        SurfaceHolder vidHolder1 = cv.getHolder();
        incoming=cv.isIncoming();
        // One player per task, final so the surface callback can capture it.
        final MediaPlayer mp = new MediaPlayer();

        vidHolder1.addCallback(new SurfaceHolder.Callback() {
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

            @SuppressLint("NewApi")
            public void surfaceCreated(SurfaceHolder holder) {
                // The display is attached before play, so the prepared stream has a surface to
                // draw on.
                mp.setDisplay(holder);
                play(mp, cameraUrl);
                
                // create screenshot
                if(incoming && !screenshotTaken && Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                    try {
                        // Camera labels are 1-based: index 0 becomes "cam1".
                        String camera = "cam"+(cameraIndex+1);

                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        // The retriever opens its own connection to the same URL, with no extra
                        // headers.
                        retriever.setDataSource(cameraUrl, new HashMap<String, String>());
                        // A negative time lets the retriever choose a representative frame, taken
                        // at a sync frame.
                        Bitmap frame = retriever.getFrameAtTime(-1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                        retriever.release();

                        // Archiving is on by default when the preference has never been set.
                        if(PreferenceManager.getDefaultSharedPreferences(VPMainActivity.context).getBoolean("enableArchive", true)) {
                            Archiver.saveScreenshot(frame,VPMainActivity.callerID,VPMainActivity.callerName, camera);
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    screenshotTaken=true;
                }
            }

            public void surfaceDestroyed(SurfaceHolder holder) {
                // Releasing the player and removing this callback stops a later surface from
                // reaching a player that is already released.
                mp.release();
                holder.removeCallback(this);
            }
        });

 
        // Returns at once; playback happens in the surface callbacks, not on this background
        // thread.
        return null;        
    }
    
    /**
     * Called from play, or from the player's error listener while it prepares, once an error code
     * is set. It shows a toast for every failure, without throttling.
     */
    protected void showErrorToast() {
       // An errorCode of 0 means no failure, so nothing is shown.
       if(errorCode!=0) {
            Toast.makeText(VPMainActivity.context, VPMainActivity.context.getString(R.string.cameraError5)+" "+errorCode, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Error codes: 803 is a bad URL argument, 802 a wrong player state, 801 an I/O failure. The
     * volume is set to 0, so the stream plays muted. The stream is prepared off the UI thread and
     * starts once it is prepared.
     */
    void play(MediaPlayer mp, String url) {
        try {
            mp.setDataSource(url);
            mp.setVolume(0, 0);
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer player) {
                    // Once prepared, the error listener is cleared, so later playback errors no
                    // longer show a toast.
                    player.setOnErrorListener(null);
                    player.start();
                }
            });
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer player, int what, int extra) {
                    errorCode=801;
                    showErrorToast();
                    // Returning true marks the error as handled, so the player does not go on to
                    // its completion callback.
                    return true;
                }
            });
            mp.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            errorCode=803;
            showErrorToast();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            errorCode=802;
            showErrorToast();
        } catch (IOException e) {
            e.printStackTrace();
            errorCode=801;
            showErrorToast();
        }
    }

    public String getCameraUrlOriginal() {
        return cameraUrlOriginal;
    }

    public String getCameraUrl() {
        return cameraUrl;
    }


    public int getCameraIndex() {
        return cameraIndex;
    }
    
}
