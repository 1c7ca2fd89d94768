/*
 * Pulses a gateway element over SOAP: it sends a SETVALUE call with payload "1", sleeps, then
 * sends the same call with payload "0" to the gateway's dpadws endpoint. Parameters are IP,
 * element ID and duration in milliseconds, and all three must be non-null since contentEquals is
 * called on them.
 */
package eu.evmenia.videophoneV4;

import android.os.AsyncTask;
import android.webkit.URLUtil;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;


public class AsyncSendSoap extends AsyncTask<String, Void, Void> {

	private static String NAMESPACE = "urn:xmethods-dpadws";
	private static String SOAP_ACTION = "urn:xmethods-dpadws";
	
	private static String METHOD_NAME = "service-runonelement";
	private static String OPERATION = "SETVALUE";
	
	/**
	 * Sent as the "waittime" property text, separate from the on/off duration.
	 */
	private static String WAIT_TIME = "5";
	private static String DEFAULT_OPT = "NO-OPTIONALS";
	private static String HASHCODE = "NO-HASHCODE";
	private static String CALLSOURCE = "REMOTE";
	
	
	@Override
    protected Void doInBackground(String... params) {
	    // 0 => IP
	    // 1 => ID
	    // 2 => duration
	    runOnElement(params[0], params[1], params[2]);
	    return null;
    }
	
	
	/**
	 * An empty duration stays 0 here and only becomes the 2000 ms default after the on call
	 * succeeds.
	 */
	private void runOnElement( String ip, String id, String duration_s ) {
		int duration = 0;
		
		// A non-numeric duration throws NumberFormatException, which is outside the try, so no
		// call is made.
		if(!duration_s.contentEquals(""))
			duration = Integer.parseInt(duration_s);
		
		
		if( id.contentEquals("") || ip.contentEquals("") ) {
			return;
		}

		// Disable SSL-Certificate verification
        HttpsURLConnection.setDefaultHostnameVerifier( new HostnameVerifier() {
            public boolean verify( String hostname, SSLSession session ) {
                return true;
            }
        } );

        
		SoapObject request_on = new SoapObject(NAMESPACE, METHOD_NAME);
		SoapObject request_off = new SoapObject(NAMESPACE, METHOD_NAME);
		
		// Properties positioning is relevant.
		request_on.addProperty("idobject",id);
		request_on.addProperty("operation",OPERATION);
		request_on.addProperty("payload","1");
		request_on.addProperty("optionals",DEFAULT_OPT);
		request_on.addProperty("hashcode",HASHCODE);
		request_on.addProperty("callsource",CALLSOURCE);
		request_on.addProperty("waittime",WAIT_TIME);
		
		// again same for the turn off request
		request_off.addProperty("idobject",id);
		request_off.addProperty("operation",OPERATION);
		request_off.addProperty("payload","0");
		request_off.addProperty("optionals",DEFAULT_OPT);
		request_off.addProperty("hashcode",HASHCODE);
		request_off.addProperty("callsource",CALLSOURCE);
		request_off.addProperty("waittime",WAIT_TIME);
				
		SoapSerializationEnvelope envelope_ON, envelope_OFF;
		
		envelope_ON = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope_OFF = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				
		envelope_ON.setOutputSoapObject(request_on);
		envelope_OFF.setOutputSoapObject(request_off);
		
		
		String url = ip + "/cgi-bin/dpadws";
		
		if(! URLUtil.isValidUrl(url))
		{
		    url = "http://" + url;
		}
		
		HttpTransportSE androidHttpTransport = new HttpTransportSE(url);
		// With debug on, ksoap2 keeps the raw request and response dumps on the transport object.
		androidHttpTransport.debug = true;
		

		try {
			// ## TURN ON ##
			try {VPService.logger.log("turning on KNX with ID " + id + " for " + duration +"ms", "KNX");} catch (Exception e) {}
			
			// If this call throws, the catch skips both the sleep and the off call, so the element
			// is left in whatever state the gateway set.
			androidHttpTransport.call(SOAP_ACTION, envelope_ON);

			// ## DELAY ##
			if(duration == 0) duration = 2000;
			
			// Blocks the task's background thread for the whole pulse.
			Thread.sleep(duration);

			// ## TURN OFF ##
			try {VPService.logger.log("turning off KNX with ID " + id, "KNX");} catch (Exception e) {}
			
			androidHttpTransport.call(SOAP_ACTION, envelope_OFF);

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}

}
