package eu.evmenia.videophoneV4;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.URLUtil;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class AsyncSendHttpGet extends AsyncTask<Void, Void, Void> {

    private static final String URL_PREFIX_HTTP = "http://";
    private static final String LOG_TAG = "HTTP_GET";
    private Context context;
    private View view;
    /**
     * Milliseconds to wait between queuing the ON and OFF requests; used only when both addresses
     * are set.
     */
    private int pause_ms;
    private String addressOn;
    private String addressOff;

    public AsyncSendHttpGet(Context context, View view, String addressOn, String addressOff, int pause_ms) {
        this.context = context;
        this.view = view;
        this.addressOn = addressOn;
        this.addressOff = addressOff;
        this.pause_ms = pause_ms;
    }

    @Override
    protected Void doInBackground(Void... noArguments) {
        VPService.logger.log("setting up ....", LOG_TAG);

        // setup SSL connection, for this task's request queue only
        final HostnameVerifier anyHostname = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        };
        // Stays null if building the SSL context throws; the stack trace is printed and the null
        // factory is still passed to the queue.
        SSLSocketFactory trustAllFactory = null;
        try {

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new X509TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain,
                                               String authType) throws CertificateException {
                }

                public void checkServerTrusted(X509Certificate[] chain,
                                               String authType) throws CertificateException {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[]{};
                }
            }}, new SecureRandom());

            trustAllFactory = sslContext.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (addressOn != null && addressOn.length() != 0) {
            if (!URLUtil.isValidUrl(addressOn)) {
                addressOn = URL_PREFIX_HTTP + addressOn;
            }
        }
        if (addressOff != null && addressOff.length() != 0) {
            if (!URLUtil.isValidUrl(addressOff)) {
                addressOff = URL_PREFIX_HTTP + addressOff;
            }
        }

        VPService.logger.log("preparing ....", LOG_TAG);
        StringRequest requestOn = null;
        StringRequest requestOff = null;

        if (addressOn != null && addressOn.length() != 0) {
            requestOn = new StringRequest(Request.Method.GET, addressOn,
                    response -> {
                        VPService.logger.log("response from address ON: " + response, LOG_TAG);
                    },
                    error -> {
                        VPService.logger.log("error address ON: " + error.getMessage(), LOG_TAG);
                    });
        }
        if (addressOff != null && addressOff.length() != 0) {
            requestOff = new StringRequest(Request.Method.GET, addressOff,
                    response -> {
                        VPService.logger.log("response from address OFF: " + response, LOG_TAG);
                    },
                    error -> {
                        VPService.logger.log("error address OFF: " + error.getMessage(), LOG_TAG);
                    });
        }
        // Disabled before anything is queued, and it stays disabled until the final call below.
        setViewEnabled(false);

        if (requestOn != null || requestOff != null) {
            VPService.logger.log("sending commands ....", LOG_TAG);
            // A queue is created only when at least one request exists.
            RequestQueue requestQueue = Utils.newRequestQueue(context, trustAllFactory, anyHostname);
            if (requestOn != null) {
                VPService.logger.log("sending command ON: " + addressOn, LOG_TAG);
                requestQueue.add(requestOn);
            }
            // The sleep blocks only this background thread. The queue runs requests on its own
            // threads, so the pause separates when the two requests are queued, not when they
            // complete.
            if (requestOn != null && requestOff != null) {
                VPService.logger.log("waiting before sending next command", LOG_TAG);
                try {
                    Thread.sleep(pause_ms);
                } catch (Exception e) {
                }
            } else {
                // Reached when at most one request exists, so the single configured command is
                // queued at once.
                VPService.logger.log("one address is not configured, no pause", LOG_TAG);
            }
            if (requestOff != null) {
                VPService.logger.log("sending command OFF: " + addressOff, LOG_TAG);
                requestQueue.add(requestOff);
            }
        } else {
            VPService.logger.log("addresses not configured", LOG_TAG);
        }
        // Runs as soon as both requests are queued, usually before any response arrives, because
        // the queue works asynchronously.
        setViewEnabled(true);
        return null;
    }

    /**
     * View changes are posted to the UI thread. Nothing happens for a null view or for a context
     * that is not an activity, such as the application context.
     */
    private void setViewEnabled(boolean enable) {
        if (view != null && context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(enable);
                }
            });
        }
    }
}
