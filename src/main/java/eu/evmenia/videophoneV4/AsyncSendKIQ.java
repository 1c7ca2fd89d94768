/*
 * Drives a door opener over MQTT using settings stored for the chosen opener: main, auxiliary, or
 * one of four additional ones. The constructor loads the settings, picks an IP and connects. With
 * a nonzero duration, doInBackground publishes ON and schedules OFF on the main thread after that
 * many milliseconds. With a zero duration, it requests the element's current status, and
 * subscribeCallback publishes the opposite value. On either path the view is disabled while the
 * command is pending, then re-enabled, and the client is disconnected.
 */
package eu.evmenia.videophoneV4;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;

import eu.evmenia.visionlibrary.mqttlibrary.Element;
import eu.evmenia.visionlibrary.mqttlibrary.Function;
import eu.evmenia.visionlibrary.mqttlibrary.FunctionStatus;
import eu.evmenia.visionlibrary.mqttlibrary.MqttLib;
import eu.evmenia.visionlibrary.mqttlibrary.SubscribeCallback;

import java.util.HashMap;
import java.util.List;

public class AsyncSendKIQ extends AsyncTask<Void, Void, Void> implements SubscribeCallback
{
    /**
     * Status values "0" and, case-insensitively, "false" count as off; every other value counts as
     * on.
     */
    private static final String VALUE_ON  = "1";
    private static final String VALUE_OFF = "0";
    private static final String VALUE_TRUE = "true";
    private static final String VALUE_FALSE = "false";

    private Context context;
    private View view;

    /**
     * Null when the constructor's connect threw. doInBackground then does nothing, and the view is
     * never disabled.
     */
    private MqttLib mqttLib = null;
    private KIQDooropenerPreferences.DOOROPENER dooropener;
    /**
     * Milliseconds between ON and OFF, used as the postDelayed delay; 0 selects toggle mode
     * instead of a pulse.
     */
    private int duration = 0;
    private String kiqHost = "";
    private String kiqIP = "";
    private String ip = "";
    private int kiqPort = 0;
    private String kiqUsername = "";
    private String kiqPassword = "";
    private String kiqInstallationID = "";
    private int kiqElementID = 0;
    private String kiqElementFunction = "";

    public AsyncSendKIQ(Context context, View view, KIQDooropenerPreferences.DOOROPENER dooropener)
    {
        this.context = context;
        this.view = view;
        this.dooropener = dooropener;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        AdditionalDooropenerPreferences additional_preferences = new AdditionalDooropenerPreferences(this.context);

        String duration_string = null;
        // Starts at 1, so an opener value matching none of the branches below reads the settings
        // of additional slot 1.
        int index = 1;
        if (this.dooropener == KIQDooropenerPreferences.DOOROPENER.MAIN) {
            duration_string = preferences.getString("mainDoorOpenerSignalDuration","0");
            kiqHost = preferences.getString("mainDoorOpenerKIQHostPreference","");
            kiqIP = preferences.getString("mainDoorOpenerKIQIPPreference","");
            kiqPort = preferences.getInt("mainDoorOpenerKIQPortPreference",0);
            kiqUsername = preferences.getString("mainDoorOpenerKIQUsernamePreference","");
            kiqPassword = preferences.getString("mainDoorOpenerKIQPasswordPreference","");
            kiqInstallationID = preferences.getString("mainDoorOpenerKIQInstallationIDPreference","");
            kiqElementID = preferences.getInt("mainDoorOpenerKIQElementIDPreference",0);
            kiqElementFunction = preferences.getString("mainDoorOpenerKIQElementFunctionPreference","");
        } else if (this.dooropener == KIQDooropenerPreferences.DOOROPENER.AUXILIARY) {
            duration_string = preferences.getString("auxiliaryDoorOpenerSignalDuration","0");
            kiqHost = preferences.getString("auxiliaryDoorOpenerKIQHostPreference","");
            kiqIP = preferences.getString("auxiliaryDoorOpenerKIQIPPreference","");
            kiqPort = preferences.getInt("auxiliaryDoorOpenerKIQPortPreference",0);
            kiqUsername = preferences.getString("auxiliaryDoorOpenerKIQUsernamePreference","");
            kiqPassword = preferences.getString("auxiliaryDoorOpenerKIQPasswordPreference","");
            kiqInstallationID = preferences.getString("auxiliaryDoorOpenerKIQInstallationIDPreference","");
            kiqElementID = preferences.getInt("auxiliaryDoorOpenerKIQElementIDPreference",0);
            kiqElementFunction = preferences.getString("auxiliaryDoorOpenerKIQElementFunctionPreference","");
        } else {
            // additional dooropener
            if (this.dooropener == KIQDooropenerPreferences.DOOROPENER.ADDITIONAL1) {
                index = 1;
            } else if (this.dooropener == KIQDooropenerPreferences.DOOROPENER.ADDITIONAL2) {
                index = 2;
            } else if (this.dooropener == KIQDooropenerPreferences.DOOROPENER.ADDITIONAL3) {
                index = 3;
            } else if (this.dooropener == KIQDooropenerPreferences.DOOROPENER.ADDITIONAL4) {
                index = 4;
            }

            duration_string = additional_preferences.getKIQDuration(index);
            kiqHost = additional_preferences.getKIQHost(index);
            kiqIP = additional_preferences.getKIQIP(index);
            kiqPort = additional_preferences.getKIQPort(index);
            kiqUsername = additional_preferences.getKIQUsername(index);
            kiqPassword = additional_preferences.getKIQPassword(index);
            kiqInstallationID = additional_preferences.getKIQInstallationID(index);
            kiqElementID = additional_preferences.getKIQElementID(index);
            kiqElementFunction = additional_preferences.getKIQElementFunction(index);
        }

        // The stored text must be a decimal integer, such as "3000" for a three-second hold. An
        // empty or null string leaves duration at 0, which selects toggle mode.
        if (duration_string != null && duration_string.length() != 0) {
            duration = Integer.parseInt(duration_string);
        }

        // prefer the IP resolved from the hostname, fall back to the configured IP
        ip = Utils.resolveKIQHostnameToIP(kiqHost);
        // A null or empty result from the resolver falls back to the configured IP; if that is
        // empty too, an empty host is passed on.
        if (ip == null || ip.length() == 0) {
            // no IP address for KIQ Hostname, use IP
            ip = kiqIP;
        }

        // init MQTT component
        MqttLib.setLogging(true);
        try {
            // Connecting happens here, on whatever thread constructs the task and before
            // execute(). Any exception is printed and leaves mqttLib null.
            mqttLib = new MqttLib(Utils.getDeviceIdForKIQ(),
                                  ip,
                                  kiqPort,
                                  kiqUsername,
                                  kiqPassword,
                                  kiqInstallationID);
            mqttLib.connect();
        } catch (Exception e) {
            e.printStackTrace();
            mqttLib = null;
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if (mqttLib != null) {
            setViewEnabled(false);

            if (duration == 0) {
                // distinguish between switch and a button
                // get actual status (switch) and toggle it
                mqttLib.subscribeGetElement(String.valueOf(kiqElementID), this);
                // Published only after the subscription above, so the reply to this request has a
                // listener. The view stays disabled until subscribeCallback handles that reply.
                mqttLib.publishGetElement(String.valueOf(kiqElementID));
            } else {
                Element element = generateElementForPublishing(VALUE_ON);
                // ON goes out immediately and OFF is posted to the main looper. doInBackground
                // therefore returns at once, while the view stays disabled for the duration; for
                // example, 3000 sends OFF about three seconds after ON.
                mqttLib.publishSetElement(element);

                // switch off after send duration
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread: it sends OFF, re-enables the view, then
                        // disconnects, and any disconnect error is ignored.
                        Element element = generateElementForPublishing(VALUE_OFF);
                        mqttLib.publishSetElement(element);

                        setViewEnabled(true);

                        // disconnect client
                        try {
                            mqttLib.disconnect();
                        } catch (Exception e) {
                        }
                    }
                }, duration);
            }
        }
        return null;
    }

    /**
     * Handles the reply to the status request. A value of "0" or "false" leads to publishing ON,
     * and anything else, such as "1" or "true", leads to publishing OFF. The view is re-enabled
     * and the client disconnected even when the configured function is absent.
     */
    @Override
    public void subscribeCallback(Mqtt5Publish publish, String topic, String payload) {
        // kiq callback
        List<Element> elements = Element.parseJsonPayload(topic, payload);
        Element element = elements.get(0); // only one element requested/expected
        // Null when the element has no function under the configured name; then nothing is
        // published, but cleanup below still runs.
        FunctionStatus status = (FunctionStatus) element.getFunctions().get(kiqElementFunction);

        if (status != null) {
            Element publish_element = null;

            if (status.getValue().contentEquals(VALUE_OFF) || status.getValue().toLowerCase().contentEquals(VALUE_FALSE)) {
                // button/switch off --> set ON
                publish_element = generateElementForPublishing(VALUE_ON);
            } else {
                // button/switch on  --> set OFF
                publish_element = generateElementForPublishing(VALUE_OFF);
            }

            if (publish_element != null) {
                // prevent reaction on actual response
                mqttLib.unsubscribe(topic);
                mqttLib.publishSetElement(publish_element);
            }
        }

        setViewEnabled(true);

        // disconnect client
        try {
            mqttLib.disconnect();
        } catch (Exception e) {
        }
    }

    /**
     * Builds an element with the configured element ID and one status entry, keyed and named by
     * the configured function, that carries the given value. The timestamp, description and groups
     * are null.
     */
    private Element generateElementForPublishing(String value) {
        FunctionStatus function_status = new FunctionStatus(kiqElementFunction,
                                                            null,   // no timestamp
                                                            value);
        HashMap<String, Function> functions = new HashMap<String, Function>();
        functions.put(kiqElementFunction, function_status);

        Element element = new Element(String.valueOf(kiqElementID),
                                      null,    // no description
                                      null,    // no groups
                                      functions);

        return element;
    }

    /**
     * Posts the change to the UI thread; it is skipped for a null view or a non-activity context.
     */
    private void setViewEnabled(boolean enable) {
        if (view != null && context instanceof Activity) {
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.setEnabled(enable);
                }
            });
        }
    }
}
