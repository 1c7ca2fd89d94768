/*
 * Switches a gateway element on, waits, and switches it off again by sending two HTTP GET requests
 * to a JSON wrapper endpoint on a background thread. The gateway address, element ID, duration,
 * username and password arrive as task parameters; the query URL is built from them and two
 * variants differ only in the payload value. Both requests go through one Volley queue, made for
 * this task only, and the off response or error stops that queue. Each send, response and error is
 * written to VPService.logger under the "KNX" tag, with the password masked.
 */
package eu.evmenia.videophoneV4;

import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.URLUtil;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class AsyncSendKnx extends AsyncTask<String, Void, Void> {
	
	// define some constants used for the API connection
	private static final String URL_PREFIX_HTTPS = "https://";
	/**
	 * The wrapper path plus a fixed query; the username, password, function, ID and payload parts
	 * are appended in this order to form the full URL.
	 */
	private static final String URL_SUFFIX_BASE = "/ikon/modules/system/soapwrapper.php?format=json";
	private static final String URL_SUFFIX_USERNAME = "&username=";
	private static final String URL_SUFFIX_PASSWORD = "&password=";
	private static final String URL_SUFFIX_FUNCTION_ACTION = "&function=runonelement&action=SETVALUE";
	private static final String URL_SUFFIX_ID = "&id=";
	private static final String URL_SUFFIX_PAYLOAD = "&payload=";
	private static final String URL_PAYLOAD_ON = "1";
	private static final String URL_PAYLOAD_OFF = "0";
	
	/**
	 * Expects at least five parameters in the order listed; fewer throws
	 * ArrayIndexOutOfBoundsException on the background thread.
	 */
	@Override
    protected Void doInBackground(String... params) {
	    // 0 => IP
	    // 1 => ID
	    // 2 => duration
	    // 3 => username
        // 4 => password
	    runOnElement(params[0], params[1], params[2], params[3], params[4]);
	    return null;
    }
	
	
	/**
	 * Works synchronously on the task's thread: the sleep between on and off blocks that thread
	 * for the whole duration.
	 */
	private void runOnElement( String ip, String id, String durationText, String username, String password ) {
		
		// the default duration is 2 seconds.
		int duration = 2000;
		
		// if we got a duration use this one for the waiting
		if(durationText != null && durationText.length() != 0)
		{
		     // Duration is in milliseconds, for example "500" gives a half-second pulse; a
		     // non-numeric text throws NumberFormatException here, which is not caught, so nothing
		     // is sent.
		     duration = Integer.parseInt(durationText);
		}
		
		
		// Checked after the duration is parsed, so a bad duration fails even when the IP is empty;
		// an empty IP or ID sends nothing.
		if( ip==null || ip.length()==0 ) {
			return;
		}
		
		if( id==null || id.length()==0 ) {
			return;
		}
		
		
		// Disable SSL-Certificate verification for the gateway's connections only
		final HostnameVerifier anyHostname = new HostnameVerifier() {
            public boolean verify( String hostname, SSLSession session ) {
                return true;
            }
        };
		SSLSocketFactory trustAllFactory = null;
		try {


	        // Create a trust manager that does not validate certificate chains
            X509TrustManager[] trustAllCerts = new X509TrustManager[] {new X509TrustManager() {
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                    public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    }
                    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    }
                }
            };

            // The all-trusting trust manager, for this task's request queue
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());
            trustAllFactory = sc.getSocketFactory();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
		
        // A new queue is built for every task run, so state from one pulse never carries over into
        // the next.
        final RequestQueue queue = Utils.newRequestQueue(VPMainActivity.context, trustAllFactory, anyHostname);
        
        // user name and password are sent as query values
        username = Uri.encode(username);
        password = Uri.encode(password);
        // The IP goes first unchanged, so it may already carry a scheme and port.
        String url_base = ip + URL_SUFFIX_BASE + URL_SUFFIX_USERNAME + username + URL_SUFFIX_PASSWORD + password + URL_SUFFIX_FUNCTION_ACTION + URL_SUFFIX_ID + id;
        
        if(! URLUtil.isValidUrl(url_base))
        {
            url_base = URL_PREFIX_HTTPS + url_base;
        }
        
        String url_on = url_base + URL_SUFFIX_PAYLOAD + URL_PAYLOAD_ON;
        String url_off = url_base + URL_SUFFIX_PAYLOAD + URL_PAYLOAD_OFF;
        
        // the password is masked in the logged URLs
        String url_masked = url_base.replace(URL_SUFFIX_PASSWORD + password + URL_SUFFIX_FUNCTION_ACTION,
                URL_SUFFIX_PASSWORD + "***" + URL_SUFFIX_FUNCTION_ACTION);
        
        // The on request's listeners only log; they do not stop the queue, since the off request
        // still has to go through it.
        StringRequest stringRequestOn = new StringRequest(Request.Method.GET, url_on,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // response
                        VPService.logger.log("response from turning on: " + response, "KNX");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        VPService.logger.log("error turning on: " + error.getMessage(), "KNX");
                    }
                }
        );
        
        StringRequest stringRequestOff = new StringRequest(Request.Method.GET, url_off,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // response
                        VPService.logger.log("response from turning off: " + response, "KNX");
                        // Stopping here ends the queue once the off command is answered; the error
                        // path below does the same.
                        queue.stop();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        VPService.logger.log("error turning off: " + error.getMessage(), "KNX");
                        queue.stop();
                    }
                }
        );

        
        
        try {
            // ## TURN ON ##
            // add request to queue
            VPService.logger.log("sending command to turn on: " + url_masked + URL_SUFFIX_PAYLOAD + URL_PAYLOAD_ON, "KNX");
            queue.add(stringRequestOn);
            
            // The delay is measured between enqueuing the two requests, not between responses,
            // since Volley sends them asynchronously.
            Thread.sleep(duration);
            
            // ## TURN OFF ##
            // add request to queue
            VPService.logger.log("sending command to turn off: " + url_masked + URL_SUFFIX_PAYLOAD + URL_PAYLOAD_OFF, "KNX");
            queue.add(stringRequestOff);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
		
	}

}
