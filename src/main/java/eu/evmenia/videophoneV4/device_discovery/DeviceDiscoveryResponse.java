/*
 * Advertises this device on the local network through Android's NsdManager so that
 * DeviceDiscoveryRequest on other devices can find it. The constructor builds the service record
 * and a registration listener. The record has a fixed name and type, port 5060, and TXT attributes
 * for the SIP id username@hostname, the display name and the type "internal". The listener logs
 * results and keeps the service name the system finally used. registerResponse and
 * unregisterResponse both pass that one listener to NsdManager, so each registration is paired
 * with one unregistration through it. Each new object replaces the one returned by getInstance.
 */
package eu.evmenia.videophoneV4.device_discovery;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import eu.evmenia.videophoneV4.VPService;

public class DeviceDiscoveryResponse {

    /**
     * NsdManager takes the type without a domain. The discovering side adds ".local." for JmDNS.
     */
    public static final String SERVICE_TYPE = "_p2psip._udp.";
    public static final String SERVICE_NAME = "P2PSIP";
    /**
     * 5060 is the standard SIP port.
     */
    public static final int SERVICE_PORT = 5060;
    /**
     * These keys are read back from the TXT record by DeviceDiscoveryRequest and by the device
     * list adapter, so both sides must use the same strings.
     */
    public static final String ATTRIBUTE_SIP_ID = "sip_id";
    public static final String ATTRIBUTE_SIP_DISPLAY_NAME = "sip_display_name";
    public static final String ATTRIBUTE_TYPE = "type";

    private static final String LOG_TAG = "DISCOVERY_RESPONSE";
    private static DeviceDiscoveryResponse instance = null;

    private NsdManager nsdManager = null;
    private NsdServiceInfo nsdServiceInfo = null;
    private NsdManager.RegistrationListener registrationListener = null;
    /**
     * Null until onServiceRegistered runs. It may differ from SERVICE_NAME when another device
     * already uses that name.
     */
    private String serviceName = null;


    /**
     * The values are the strings written to the "type" attribute. This class only writes INTERNAL.
     */
    public static enum TYPE {

        INTERNAL("internal"),
        EXTERNAL("external");

        private String value = "";

        TYPE(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }


    public DeviceDiscoveryResponse(Context context, String username, String hostname) {

        instance = this;
        VPService.logger.log("preparing discovery response as: " + username + "@" + hostname, LOG_TAG);

        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);

        nsdServiceInfo = new NsdServiceInfo();
        nsdServiceInfo.setServiceName(SERVICE_NAME);
        nsdServiceInfo.setServiceType(SERVICE_TYPE);
        nsdServiceInfo.setPort(SERVICE_PORT);
        nsdServiceInfo.setAttribute(ATTRIBUTE_SIP_ID, username + "@" + hostname);
        nsdServiceInfo.setAttribute(ATTRIBUTE_SIP_DISPLAY_NAME, username);
        nsdServiceInfo.setAttribute(ATTRIBUTE_TYPE, TYPE.INTERNAL.getValue());

        registrationListener = new NsdManager.RegistrationListener() {

            @Override
            public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {

                VPService.logger.log("registration failed: " + errorCode, LOG_TAG);
            }

            @Override
            public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {

                VPService.logger.log("unregistration failed: " + errorCode, LOG_TAG);
            }

            @Override
            public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                // Save the service name.  Android may have changed it in order to
                // resolve a conflict, so update the name you initially requested
                // with the name Android actually used.

                serviceName = serviceInfo.getServiceName();

                VPService.logger.log("registered as: " + serviceName, LOG_TAG);
            }

            @Override
            public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
                // Service has been unregistered.  This only happens when you call
                // NsdManager.unregisterService() and pass in this listener.

                VPService.logger.log("unregistered", LOG_TAG);
            }
        };
    }

    public static DeviceDiscoveryResponse getInstance() {

        return instance;
    }


    public void registerResponse() {

        VPService.logger.log("registering ....", LOG_TAG);
        // The call is asynchronous, and success or failure arrives through registrationListener.
        // NsdManager throws IllegalArgumentException if this listener is still registered, so a
        // second call needs an unregisterResponse in between.
        nsdManager.registerService(nsdServiceInfo,NsdManager.PROTOCOL_DNS_SD, registrationListener);
    }

    public void unregisterResponse() {

        VPService.logger.log("unregistering ....", LOG_TAG);

        // NsdManager throws for a listener that is not registered. The catch makes calling this
        // before registering, or twice in a row, a silent no-op.
        try {
            nsdManager.unregisterService(registrationListener);
        }
        catch (Exception e) {
        }
    }
}
