/*
 * Robolectric tests of Utils' address parsing, hostname resolution inside URLs and connection-type
 * choice from the preferences set on a Device.
 */
package eu.evmenia.videophoneV4;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void localVoipAddressKeepsTheHostOnly() {
        // Surrounding spaces, the scheme, the user part and the port are stripped. A bare host is
        // returned unchanged.
        assertEquals("10.0.0.2", Utils.parseLocalVoipAddress(" sip:100@10.0.0.2:5060 "));
        assertEquals("pbx.local", Utils.parseLocalVoipAddress("pbx.local"));
    }

    @Test
    public void hostnamesAreReplacedByTheirAddressInsideURLs() {
        assertEquals("http://user:pw@127.0.0.1:8080/video.cgi", Utils.replaceHostnameWithIP("http://user:pw@localhost:8080/video.cgi"));
        assertEquals("127.0.0.1", Utils.replaceHostnameWithIP("localhost"));
        assertEquals("http://no-such-host.invalid/x", Utils.replaceHostnameWithIP("http://no-such-host.invalid/x"));
    }

    @Test
    public void connectionIsRemoteOnlyWithARemoteServerOutsideTheLocalNetwork() {
        Device device = new Device();
        ConnectivityManager connectivity = (ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // An active, connected Wi-Fi network is set first, before connection type is checked.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        device.set("voipIP", "127.0.0.1");
        assertEquals(Utils.ConnectionType.LOCAL, Utils.getConnectionType(device.app));
        device.set("remote_voipIP", "intercom.example.org");
        // Setting a remote server alone does not make the connection remote while voipIP is the
        // loopback address.
        assertEquals(Utils.ConnectionType.LOCAL, Utils.getConnectionType(device.app));
        device.set("voipIP", "203.0.113.1");
        assertEquals(Utils.ConnectionType.REMOTE, Utils.getConnectionType(device.app));
    }
}
