/*
 * Searches the local network with multicast DNS for peers advertising the P2PSIP service, and
 * reports what it found after a timeout. The constructor creates a JmDNS instance and a listener
 * that fills a map keyed by SIP id. startDiscovery ends any earlier run, replaces the map, adds
 * the listener and schedules stopDiscovery(false) on a single-thread executor. That call removes
 * the listener and passes the map to the callback on the executor's thread, not the caller's. Each
 * new object replaces the one returned by getInstance.
 */
package eu.evmenia.videophoneV4.device_discovery;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import eu.evmenia.videophoneV4.Utils;
import eu.evmenia.videophoneV4.VPService;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class DeviceDiscoveryRequest {

    /**
     * JmDNS takes the type with the ".local." domain, while DeviceDiscoveryResponse registers the
     * same type through Android NSD without it.
     */
    public static final String SERVICE_TYPE = "_p2psip._udp.local.";
    /**
     * 3000 ms, that is 3 s, a value callers can pass to startDiscovery.
     */
    public static final int TIMEOUT_MS = 3000;

    private static final String LOG_TAG = "DISCOVERY_REQUEST";
    /**
     * Overwritten by every constructor call and null until the first one.
     */
    private static DeviceDiscoveryRequest instance;

    private Context context = null;
    private ScheduledExecutorService scheduledExecutorService = null;
    private DeviceDiscoveryCallback deviceDiscoveryCallback = null;
    private JmDNS jmdns = null;
    private ServiceListener serviceListener = null;
    /**
     * Null until the first startDiscovery, so getDevices returns null before then.
     */
    private HashMap<String, ServiceInfo> devices = null;


    public interface DeviceDiscoveryCallback {

        void deviceDiscoveryDone(HashMap<String, ServiceInfo> devices);
    }


    public DeviceDiscoveryRequest(Context context, DeviceDiscoveryCallback deviceDiscoveryCallback) {

        instance = this;
        VPService.logger.log("preparing discovery request", LOG_TAG);

        this.context = context;
        this.deviceDiscoveryCallback = deviceDiscoveryCallback;

        try {
            // JmDNS binds to the address InetAddress.getLocalHost returns.
            jmdns = JmDNS.create(InetAddress.getLocalHost());
        }
        catch (Exception e) {
            // Without mDNS the search finds nothing, and the timeout reports the empty list.
            VPService.logger.log("mDNS not available: " + e, LOG_TAG);
        }

        serviceListener = new ServiceListener() {

            @Override
            public void serviceAdded(ServiceEvent serviceEvent) {

                // Added events are only logged. Entries enter the map only in serviceResolved,
                // where the TXT properties are read and checked.
                String sipId = serviceEvent.getInfo().getPropertyString(DeviceDiscoveryResponse.ATTRIBUTE_SIP_ID);

                VPService.logger.log("service added: " + sipId, LOG_TAG);
            }

            @Override
            public void serviceRemoved(ServiceEvent serviceEvent) {

                String sipId = serviceEvent.getInfo().getPropertyString(DeviceDiscoveryResponse.ATTRIBUTE_SIP_ID);

                devices.remove(sipId);

                VPService.logger.log("service removed: " + sipId, LOG_TAG);
            }

            @Override
            public void serviceResolved(ServiceEvent serviceEvent) {

                String sipId = serviceEvent.getInfo().getPropertyString(DeviceDiscoveryResponse.ATTRIBUTE_SIP_ID);
                String sipDisplayName = serviceEvent.getInfo().getPropertyString(DeviceDiscoveryResponse.ATTRIBUTE_SIP_DISPLAY_NAME);

                // The old entry is dropped first so that a peer whose new record fails the checks
                // below does not stay in the list.
                devices.remove(sipId);


                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(DeviceDiscoveryRequest.this.context);
                String ipId = sharedPreferences.getString("voipUsername", "");

                ipId += "@" + Utils.getIPAddressOfActiveNetwork(DeviceDiscoveryRequest.this.context);

                // ... do not register ourself in the list
                if (sipId != null && sipDisplayName != null && sipId.startsWith(ipId) == false)
                    devices.put(sipId, serviceEvent.getInfo());

                VPService.logger.log("service resolved: " + sipId, LOG_TAG);
            }
        };
    }

    public static DeviceDiscoveryRequest getInstance() {

        return instance;
    }

    public HashMap<String, ServiceInfo> getDevices() {

        return devices;
    }


    /**
     * With a timeoutMs of zero or less, no timer is set. Discovery then runs until stopDiscovery
     * is called, and the callback fires only if that call passes false.
     */
    public void startDiscovery(long timeoutMs) {

        VPService.logger.log("interrupt ongoing discovery", LOG_TAG);

        // ... stop a previous discovery if it's running
        if (jmdns != null)
            jmdns.removeServiceListener(SERVICE_TYPE, serviceListener);

        if (scheduledExecutorService != null)
            scheduledExecutorService.shutdownNow();

        VPService.logger.log("starting discovery", LOG_TAG);

        // A fresh map per run, so a map already handed to the callback is not cleared or refilled
        // by a later run.
        devices = new HashMap<>();

        if (jmdns != null)
            jmdns.addServiceListener(SERVICE_TYPE, serviceListener);

        // ... will stop discovery after timeout period is reached
        if (timeoutMs > 0) {

            // The previous executor was shut down above. shutdownNow drops its pending timer, so
            // an earlier run cannot deliver a late callback.
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

            scheduledExecutorService.schedule(new Runnable() {
                public void run() {

                    stopDiscovery(false);
                }
            }, timeoutMs, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * true cancels the pending timer and reports nothing. false reports the current map, which is
     * how the timer ends a run.
     */
    public void stopDiscovery(boolean interrupted) {

        VPService.logger.log("stopping discovery", LOG_TAG);

        // ... stop the discovery procedure
        if (jmdns != null)
            jmdns.removeServiceListener(SERVICE_TYPE, serviceListener);

        if (interrupted) {

            if (scheduledExecutorService != null)
                scheduledExecutorService.shutdownNow();
        }
        else {

            if (deviceDiscoveryCallback != null)
                deviceDiscoveryCallback.deviceDiscoveryDone(devices);
        }
    }
}
