/*
 * Opens an HTTP request to one camera, optionally with basic credentials, and hands the response
 * stream to that camera's view on the UI thread. doInBackground builds a client with a short
 * timeout and arms a timer that aborts the request. It returns the body stream only for a 200
 * status. onPostExecute either shows a throttled error toast or gives the stream to the view, then
 * closes the connection unless a live MJPG stream still reads from it. It then chains the next
 * task: JPEG cameras poll again after every request, while MJPG cameras retry only after a
 * failure.
 */
package eu.evmenia.videophoneV4;

import android.os.AsyncTask;
import android.widget.Toast;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.StatusLine;
import cz.msebera.android.httpclient.auth.AuthScope;
import cz.msebera.android.httpclient.auth.UsernamePasswordCredentials;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.CredentialsProvider;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.protocol.HttpClientContext;
import cz.msebera.android.httpclient.impl.client.BasicCredentialsProvider;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;

import java.io.InputStream;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

public class AsyncGetMjpg extends AsyncTask<Void, Void, InputStream> {

    /**
     * Minimum gap between two error toasts, and one timeout used for connecting, leasing a
     * connection, socket reads and the abort timer.
     */
    private static final int TOAST_TIMEOUT_MS=13000, CONNECTION_TIMEOUT = 3000;
    /**
     * Static, so the toast and its throttle are shared by every task and every chained retry.
     */
    private static Toast toast = null;
    private static long toastTimestamp = 0;
    /**
     * Holds the status code of a non-200 response; it stays 0 when an exception caused the
     * failure, so that toast ends in 0.
     */
    private int errorCode=0;
    /**
     * Kept in fields so onPostExecute can close the response and client after doInBackground has
     * returned.
     */
    private CloseableHttpClient httpClient=null;
    private HttpGet httpget=null;
    private CloseableHttpResponse response = null;
    /**
     * Kept so each chained task can derive its URL again from the original.
     */
    private String cameraUrlOriginal=null;
    private String cameraUrl=null;
    private String cameraUser=null;
    private String cameraPassword=null;
    private String cameraType=null;
    private int cameraIndex=0;

    /**
     * When replaceURL is true, the url argument is ignored and replaced by
     * Utils.replaceHostnameWithIP applied to urlOrig.
     */
    public AsyncGetMjpg(int index, String urlOrig, String url, String username, String password, String type, boolean replaceURL) {
        this.cameraUrlOriginal = urlOrig;
        this.cameraIndex=index;
        this.cameraUrl=url;
        this.cameraUser=username;
        this.cameraPassword=password;
        this.cameraType=type;
        
        if(replaceURL){
           this.cameraUrl=Utils.replaceHostnameWithIP(urlOrig); 
        }
    }
    
    @Override
    protected InputStream doInBackground(Void... params) {
        InputStream inputStream = null;
        response=null;

        final Timer timer = new Timer();
        
        try {
            // Create a new HttpClient
            RequestConfig config = RequestConfig.custom().setConnectTimeout(CONNECTION_TIMEOUT).setConnectionRequestTimeout(CONNECTION_TIMEOUT).setSocketTimeout(CONNECTION_TIMEOUT).build(); 
            httpClient = HttpClientBuilder.create().setDefaultRequestConfig(config).build();

            httpget = new HttpGet(URI.create(cameraUrl));
            HttpClientContext localContext = null;

            // Credentials are set only when both user and password are non-empty; otherwise
            // localContext stays null and the client uses its default context.
            if(!cameraUser.contentEquals("") && !cameraPassword.contentEquals("")){
                CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                // AuthScope.ANY offers these credentials to a challenge from any host or realm.
                credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(cameraUser, cameraPassword)); 
                localContext = HttpClientContext.create();
                localContext.setCredentialsProvider(credentialsProvider);
            }
            
            // abort the request if the camera does not respond in time
            timer.schedule(new TimerTask() {
                @Override
                public void run() {          
                    if(httpget!=null){
                        httpget.abort();
                    }
                }
            }, CONNECTION_TIMEOUT);

            // Execute HTTP Get Request
            response = httpClient.execute(httpget, localContext);
            StatusLine responseStatus = response.getStatusLine();
      
            // Only 200 counts as success; a 401, for example, sets errorCode to 401 and returns
            // null.
            if(responseStatus.getStatusCode()==HttpStatus.SC_OK){
                HttpEntity entity = response.getEntity();
                // The stream is not closed here; whoever receives it in onPostExecute reads from
                // it.
                inputStream = entity.getContent();
            }
            else{
                errorCode=responseStatus.getStatusCode();
                inputStream=null;
            }
        }
        catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Any failure leaves inputStream null, which onPostExecute treats as an error.
            e.printStackTrace();
        }finally{
            // cancel timer
            timer.cancel();
            // Cancelling in finally keeps the abort from firing 3000 ms later on a stream that is
            // still being read.
            timer.purge();
        }

        return inputStream;        
    }

    @Override
    protected void onPostExecute(InputStream result) {
        if(result==null){
            // Toasts are throttled: if one was shown at t=0, a failure at 5000 ms is silent, and
            // one at 13000 ms or later may show again.
            if(System.currentTimeMillis()-toastTimestamp >= TOAST_TIMEOUT_MS) {
                // A toast that is still on screen is not replaced, even after the gap has passed.
                if(toast==null || !toast.getView().isShown()){
                    toastTimestamp = System.currentTimeMillis();
                    toast = Toast.makeText(VPMainActivity.context, VPMainActivity.context.getString(R.string.cameraError5)+" "+errorCode,  Toast.LENGTH_LONG); 
                    toast.show(); 
                }
            }
        }
        else{
            if(VPMainActivity.cameraViews!=null){
                if(VPMainActivity.cameraViews.get(cameraIndex)!=null){
                    VPCamView cv = VPMainActivity.cameraViews.get(cameraIndex);
                    
                    // update display
                    if(cameraType.contentEquals(VPMainActivity.CAMERA_MJPG)){
                        // When the view has asked for an update, the flag is cleared and the new
                        // stream replaces the old one in place, so each request is used once.
                        if(cv.isRequestUpdate()){
                            cv.setRequestUpdate(false);
                            cv.updateStream(new VPCamStream(result));
                        }else{
                            cv.setSource(new VPCamStream(result), cameraType);
                        }
                    }
                    else if(cameraType.contentEquals(VPMainActivity.CAMERA_JPEG)){
                        cv.setSource(result, cameraType);
                    }
                    
                    // reset VPCamView
                    cv.setDisplayMode(VPCamView.SIZE_BEST_FIT);
                    cv.showFps(false);
                }
            }
        }
        
        //close client connection
        try {
            // Type "3" and every failed request release the response and client here. For a
            // successful type "2" they stay open, since the stream was handed to a VPCamStream.
            if(cameraType.contentEquals(VPMainActivity.CAMERA_JPEG) || result==null){
                // response is null when the request failed before any response arrived.
                if(response!=null){
                    // Drains the body before closing, so the connection is released cleanly.
                    response.getEntity().consumeContent();
                    response.close();
                }

                if(httpClient!=null){
                    httpClient.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } 
        
        System.gc();       
        
        // JPEG cameras poll: each finished request, successful or not, starts the next one while
        // video is ready and this camera is still the current one.
        if(cameraType.contentEquals(VPMainActivity.CAMERA_JPEG)){
            // start new check
            
            boolean replaceURL = (result==null);

            if(VPMainActivity.isVideoReady && cameraIndex==VPMainActivity.currentCameraIndex){
                AsyncGetMjpg nextTask = new AsyncGetMjpg(cameraIndex, cameraUrlOriginal, cameraUrl, cameraUser, cameraPassword, cameraType, replaceURL);
                nextTask.execute();
                
                this.cancel(true);
            }
        }        
        else if(cameraType.contentEquals(VPMainActivity.CAMERA_MJPG)){
            // continue update loop
            
            if(result==null){
                // An MJPG camera retries only after a failure, at once and always re-resolving the
                // host; a working stream needs no new task.
                AsyncGetMjpg nextTask = new AsyncGetMjpg(cameraIndex, cameraUrlOriginal, cameraUrl, cameraUser, cameraPassword, cameraType, true);
                // Records the replacement in cameraTasks, so the slot for this camera refers to
                // the live task.
                VPMainActivity.cameraTasks.set(cameraIndex, nextTask);
                nextTask.execute();
                
                this.cancel(true);
            }
        }      
    }

    public String getCameraUrlOriginal() {
        return cameraUrlOriginal;
    }

    public String getCameraUrl() {
        return cameraUrl;
    }

    public String getCameraUser(){
        return cameraUser;
    }

    public String getCameraPassword(){
        return cameraPassword;
    }
    
    public String getCameraType(){
        return cameraType;
    }

    public int getCameraIndex() {
        return cameraIndex;
    }
    
}
