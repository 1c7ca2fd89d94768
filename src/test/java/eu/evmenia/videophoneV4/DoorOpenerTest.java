/*
 * Tests that the main screen's door-opener buttons drive either a KNX gateway over HTTP or the
 * panel's GPIO outputs, and that a GPIO input or an incoming call pulses the ring output. A local
 * HttpServer gateway records each request's path, query and arrival time, and a fake A9 GPIO
 * service records each pin write with its time. A test clicks a button and then polls with await
 * until the expected on/off pair has arrived. Setup makes every media player playable and collects
 * each one the app creates, and every gateway made through gateway() is stopped after the test.
 */
package eu.evmenia.videophoneV4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.GpioManager;
import android.os.IGpioService;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DoorOpenerTest {

    /**
     * Request prefix every KNX assertion extends with the element id and "&payload=1" or
     * "&payload=0", so one pulse shows as exactly two requests, on then off; its username and
     * password match what the tests configure.
     */
    private static final String KNX = "/ikon/modules/system/soapwrapper.php?format=json&username=knx&password=pw&function=runonelement&action=SETVALUE&id=";

    /** A KNX gateway on 127.0.0.1: keeps each request's path and query. */
    static class Gateway {
        /**
         * The server's handler thread appends while the test thread reads, hence synchronized
         * lists; entry i of requests and of times describe the same request.
         */
        final List<String> requests = Collections.synchronizedList(new ArrayList<>());
        final List<Long> times = Collections.synchronizedList(new ArrayList<>());
        final HttpServer server;

        Gateway() throws Exception {
            // Port 0 lets the system pick a free port, so several gateways in one test never
            // clash; url() reads the bound port back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // The time is added before the request, so once await sees request i, its time i
                // is already there.
                times.add(System.currentTimeMillis());
                // Only path and query are kept, not the host, so one expected string fits any
                // gateway and any port.
                requests.add(exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getQuery());
                // The declared length 2 must equal the bytes of "{}" written next, or the exchange
                // cannot complete.
                exchange.sendResponseHeaders(200, 2);
                exchange.getResponseBody().write("{}".getBytes());
                exchange.close();
            });
            server.start();
        }

        String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort();
        }
    }

    /** The panel's "gpio" service of an A9: pins keep their value; each write is kept as {pin, value, time}. */
    static class A9Pins implements IGpioService {
        /**
         * Pins never written read as 0 through Gpio_get_value; a9Panel seeds the inputs.
         */
        final Map<Integer, Integer> values = new ConcurrentHashMap<>();
        /**
         * Each entry is {pin, value, epoch ms}; assertPulse reads consecutive pairs by index, so
         * pulses must not overlap.
         */
        final List<long[]> writes = Collections.synchronizedList(new ArrayList<>());

        /**
         * Mode calls always succeed and report mode 0; only pin values are modelled.
         */
        public boolean Gpio_set_mode(int gpio, int mode) { return true; }
        public int Gpio_get_mode(int gpio) { return 0; }
        public boolean Gpio_set_value(int gpio, int val) {
            values.put(gpio, val);
            writes.add(new long[] {gpio, val, System.currentTimeMillis()});
            return true;
        }
        public int Gpio_get_value(int gpio) { return values.getOrDefault(gpio, 0); }
    }

    private final List<Gateway> gateways = new ArrayList<>();
    private final List<MediaPlayer> players = new ArrayList<>();
    private Device device;

    @Before
    public void setUp() {
        // Gives every data source an empty MediaInfo so the shadow players can be prepared and
        // started without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Collects every MediaPlayer the app creates; the input test takes the last one as the
        // ring tone.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        device = new Device().install().withSipAccount();
    }

    @After
    public void stopGateways() {
        // Stops each gateway with no delay, also after a failed test.
        for (Gateway gateway : gateways)
            gateway.server.stop(0);
    }

    private Gateway gateway() throws Exception {
        Gateway gateway = new Gateway();
        gateways.add(gateway);
        return gateway;
    }

    /** Idles the main looper (Volley's answers, AsyncTask ends, timers' messages) until done, at most 10 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Checks every 20 ms, idling the looper in between; after 10 s it returns without failing,
        // so the assertion that follows reports the actual state, e.g. a request list of one entry
        // instead of two.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            Device.idle();
        }
    }

    /** What GPIO.init sets on a panel of type A9 (it runs only on a touch panel): inputs idle at OFF, which is 1 there. */
    private static A9Pins a9Panel() {
        A9Pins pins = new A9Pins();
        // Inputs 4 to 7 start at the A9 off level; a test raises one to the on level to simulate a
        // trigger.
        for (int input : new int[] {4, 5, 6, 7})
            pins.values.put(input, GPIO.GPIO_VALUE_INPUT_OFF_A9);
        // Sets GPIO's static service and type so later GPIO calls go to these pins and take the A9
        // path.
        Device.setStatic(GPIO.class, "gpioServiceA9", new GpioManager(pins));
        Device.setStatic(GPIO.class, "gpioType", GPIO.GPIO_A9);
        return pins;
    }

    /** Waits for the pulse from the write at index from on: the pin set to 1, then back to 0 no sooner than the duration. */
    private static void assertPulse(A9Pins pins, int from, int pin, long duration) throws InterruptedException {
        // Each pulse is two writes, so successive buttons start at indexes 0, 2 and 4.
        await(() -> pins.writes.size() >= from + 2);
        long[] on = pins.writes.get(from), off = pins.writes.get(from + 1);
        // Checks both writes at once: the pin set to 1, then the same pin set to 0.
        assertEquals(List.of((long) pin, 1L, (long) pin, 0L), List.of(on[0], on[1], off[0], off[1]));
        // Only a lower bound, as a timer may fire late: with duration 300, writes at t and t + 305
        // pass, writes at t and t + 290 fail.
        assertTrue(off[2] - on[2] >= duration);
    }

    private String status(VPMainActivity main) {
        return ((TextView) main.findViewById(R.id.sipStatusTextview)).getText().toString();
    }

    @Test
    public void mainKnxButtonSwitchesTheGatewayOnAndAfterTheSignalDurationOff() throws Exception {
        Gateway gateway = gateway();
        // Main opener type "1" with element id 42 and a 1500 ms signal; the gateway's own address
        // serves as the KNX IP.
        VPMainActivity main = device.set("mainDoorOpener", "1").set("mainDoorOpenerKNXIP", gateway.url()).set("mainDoorOpenerKNXID", "42")
                .set("mainDoorOpenerKNXusername", "knx").set("mainDoorOpenerKNXpassword", "pw").set("mainDoorOpenerSignalDuration", "1500").launch();
        // Saved before the click so the check below can compare the defaults by identity.
        HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        SSLSocketFactory socketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Taken before the click: the off request must arrive at least 1500 ms later.
        long click = System.currentTimeMillis();
        main.findViewById(R.id.mainDooropenerButton).performClick();
        await(() -> gateway.requests.size() >= 2);
        // Exact list, so any extra or repeated request fails the test.
        assertEquals(List.of(KNX + "42&payload=1", KNX + "42&payload=0"), gateway.requests);
        assertTrue(gateway.times.get(1) - click >= 1500);
        // the gateway's relaxed certificate checks stay with its own connections
        assertTrue(HttpsURLConnection.getDefaultHostnameVerifier() == hostnameVerifier && HttpsURLConnection.getDefaultSSLSocketFactory() == socketFactory);
    }

    @Test
    public void inRemoteModeTheAuxiliaryKnxButtonAsksFirstAndUsesTheRemoteGateway() throws Exception {
        // home is the local address and remote the remote one; in remote mode only remote may be
        // contacted.
        Gateway home = gateway(), remote = gateway();
        VPMainActivity main = device.set("auxiliaryDoorOpener", "1").set("auxiliaryDoorOpenerKNXIP", home.url()).set("remote_auxiliaryDoorOpenerKNXIP", remote.url())
                .set("auxiliaryDoorOpenerKNXID", "5").set("auxiliaryDoorOpenerKNXusername", "knx").set("auxiliaryDoorOpenerKNXpassword", "pw")
                .set("auxiliaryDoorOpenerSignalDuration", "100").set("ADDITIONAL_DOOROPENER_ENABLED_1", true)
                .set("ADDITIONAL_DOOROPENER_KNXIP_1", home.url()).set("ADDITIONAL_DOOROPENER_KNXREMOTEIP_1", remote.url()).set("ADDITIONAL_DOOROPENER_KNXID_1", "6")
                .set("ADDITIONAL_DOOROPENER_KNXUSERNAME_1", "knx").set("ADDITIONAL_DOOROPENER_KNXPASSWORD_1", "pw").set("ADDITIONAL_DOOROPENER_KNXDURATION_1", "100").launch();
        // Set after launch so the clicks below see remote mode.
        Device.setStatic(VPService.class, "connectionType", Utils.ConnectionType.REMOTE);
        // Same flow for the auxiliary opener (id 5) and additional opener 1 (id 6), both set up
        // with home and remote gateways.
        for (int button : new int[] {R.id.auxiliaryDooropenerButton, R.id.additionalDooropener1Button}) {
            main.findViewById(button).performClick();
            Device.idle();
            AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(main.getString(R.string.doorOpenerKNXremoteWarning), shadowOf(warning).getMessage().toString());
            // With the warning open, 200 ms pass without a new request, showing nothing is sent
            // before the user confirms.
            int before = remote.requests.size();
            Thread.sleep(200);
            assertEquals(before, remote.requests.size());
            warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Each confirmed click adds an on and an off request, hence before + 2.
            await(() -> remote.requests.size() >= before + 2);
        }
        assertEquals(List.of(KNX + "5&payload=1", KNX + "5&payload=0", KNX + "6&payload=1", KNX + "6&payload=0"), remote.requests);
        assertTrue(home.requests.isEmpty());
    }

    @Test
    public void additionalKnxButtonSendsItsOwnFieldsAndOneWithoutIdWarns() throws Exception {
        Gateway gateway = gateway();
        // Opener 2 is fully set with a password holding # and &; opener 3 is enabled with an
        // address but no element id.
        VPMainActivity main = device.set("ADDITIONAL_DOOROPENER_ENABLED_2", true).set("ADDITIONAL_DOOROPENER_KNXIP_2", gateway.url())
                .set("ADDITIONAL_DOOROPENER_KNXID_2", "9").set("ADDITIONAL_DOOROPENER_KNXUSERNAME_2", "knx").set("ADDITIONAL_DOOROPENER_KNXPASSWORD_2", "p#w&1")
                .set("ADDITIONAL_DOOROPENER_KNXDURATION_2", "100")
                .set("ADDITIONAL_DOOROPENER_ENABLED_3", true).set("ADDITIONAL_DOOROPENER_KNXIP_3", gateway.url()).launch();
        assertEquals(View.VISIBLE, main.findViewById(R.id.additionalDooropener2Button).getVisibility());
        main.findViewById(R.id.additionalDooropener3Button).performClick();
        // The opener without an id only warns; the exact list below shows it sent nothing.
        assertEquals(main.getString(R.string.additionalDooropenerClickWarning), ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.additionalDooropener2Button).performClick();
        await(() -> gateway.requests.size() >= 2);
        // getQuery returns the decoded query, so the password is expected in its raw form.
        String sent = KNX.replace("password=pw", "password=p#w&1");
        assertEquals(List.of(sent + "9&payload=1", sent + "9&payload=0"), gateway.requests);
    }

    @Test
    public void withoutThePanelsGpioDigitalOutputButtonsSaySo() {
        // Type "2" and type 1 select a digital output, and no GPIO service is set, as on a panel
        // without one.
        VPMainActivity main = device.set("mainDoorOpener", "2").set("IOOutput1", "2")
                .set("ADDITIONAL_DOOROPENER_ENABLED_1", true).set("ADDITIONAL_DOOROPENER_TYPE_1", 1).launch();
        main.findViewById(R.id.mainDooropenerButton).performClick();
        assertEquals(main.getString(R.string.featureTZOnly), ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.additionalDooropener1Button).performClick();
        assertEquals(main.getString(R.string.additionalDooropenerDIOWarning), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onAnA9PanelTheButtonsPulseTheirOutputs() throws Exception {
        // Main opener on output 3 for 300 ms, auxiliary on output 4 for 200 ms, additional opener
        // 1 on digital output 2 for 100 ms; the pins asserted below are 204, 205 and 9.
        VPMainActivity main = device.set("mainDoorOpener", "2").set("IOOutput3", "2").set("mainDoorOpenerSignalDuration", "300")
                .set("auxiliaryDoorOpener", "2").set("IOOutput4", "3").set("auxiliaryDoorOpenerSignalDuration", "200")
                .set("ADDITIONAL_DOOROPENER_ENABLED_1", true).set("ADDITIONAL_DOOROPENER_TYPE_1", 1)
                .set("ADDITIONAL_DOOROPENER_DIGITALOUTPUT_1", 2).set("ADDITIONAL_DOOROPENER_DIGITALOUTPUTDURATION_1", "100").launch();
        // Installed after launch, before any click reads GPIO.
        A9Pins pins = a9Panel();
        main.findViewById(R.id.mainDooropenerButton).performClick();
        assertPulse(pins, 0, 204, 300);
        main.findViewById(R.id.auxiliaryDooropenerButton).performClick();
        assertPulse(pins, 2, 205, 200);
        main.findViewById(R.id.additionalDooropener1Button).performClick();
        assertPulse(pins, 4, 9, 100);
    }

    @Test
    public void onAnA9PanelTheRingOutputPulsesOnAnIncomingCall() throws Exception {
        // Output 1 as ring output, held 200 ms.
        device.set("IOOutput1", "1").set("IOOutput1ActivationTime", "200").launch();
        A9Pins pins = a9Panel();
        // Simulates an incoming SIP call on session 7 from extension 101.
        Device.service().onInviteIncoming(7, "Door", "sip:101@127.0.0.1", "", "sip:100@127.0.0.1", "PCMA", "", true, false);
        Device.idle();
        // Hands the activity intent the service started to the running main screen, as the system
        // would; the pulse is checked after that.
        device.mainController.pause().newIntent(shadowOf(device.app).getNextStartedActivity()).resume();
        // Output 1 is pin 8 here, pulsed for at least 200 ms.
        assertPulse(pins, 0, 8, 200);
    }

    @Test
    public void onAnA9PanelAnInputAtItsOnLevelOpensADoorCallThatRingsAndEndsByItself() throws Exception {
        // Input 2 set to "1", output 1 rings for 200 ms, and the door call times out after setting
        // "1".
        VPMainActivity main = device.set("IOInput1", "2").set("IOInput2", "1").set("IOOutput1", "1").set("IOOutput1ActivationTime", "200")
                .set("doorcallTimeoutPreference", "1").launch();
        A9Pins pins = a9Panel();
        // Pin 5 at the on level triggers the input set above.
        pins.values.put(5, GPIO.GPIO_VALUE_INPUT_ON_A9);
        // The service's input poll task is run once directly, by reflection, instead of waiting
        // for its timer.
        java.lang.reflect.Field poll = VPService.class.getDeclaredField("checkDigitalInput");
        poll.setAccessible(true);
        ((TimerTask) poll.get(Device.service())).run();
        Intent[] doorCall = new Intent[1];
        // A one-element array lets the lambda keep the intent it found; each call consumes one
        // started activity.
        await(() -> (doorCall[0] = shadowOf(device.app).getNextStartedActivity()) != null);
        // Expected extras: action "doorcall", number 1 and no video; video defaults to true, so
        // false shows it was set.
        assertEquals(List.of("doorcall", 1, false), List.of(doorCall[0].getStringExtra("action"), doorCall[0].getIntExtra("number", -1), doorCall[0].getBooleanExtra("video", true)));
        device.mainController.pause().newIntent(doorCall[0]).resume();
        Device.idle();
        // The status names the door call as 2 while the intent carried number 1.
        assertEquals(main.getString(R.string.incomingDoorcall) + " 2", status(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.rejectCallButton).getVisibility());
        assertTrue(main.findViewById(R.id.rejectCallButton).isEnabled());
        // The last player created is the one started for the door call.
        MediaPlayer ring = players.get(players.size() - 1);
        assertTrue(ring.isPlaying());
        assertPulse(pins, 0, 8, 200);
        // After the door call timeout the status returns to the registered text, and the ring
        // player has ended.
        await(() -> status(main).equals("Registered [100]"));
        assertEquals("Registered [100]", status(main));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ring).getState());
    }
}
