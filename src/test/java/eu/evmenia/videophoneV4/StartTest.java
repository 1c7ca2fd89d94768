/*
 * Start-up tests under Robolectric. Each test builds a Device, optionally with a SIP account and a
 * remote server address, and launches the main screen. It then checks the SIP status text, the
 * user, server and port handed to the service's SIP object, and whether the first-access dialog
 * appears.
 */
package eu.evmenia.videophoneV4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withSipSettingsTheMainScreenReportsTheRegistration() {
        Device device = new Device().install().withSipAccount();
        VPMainActivity main = device.launch();
        assertEquals("Registered [100]", ((TextView) main.findViewById(R.id.sipStatusTextview)).getText().toString());
        assertEquals("100", Device.service().sipSDK.user);
        // No dialog of any kind may have shown; with SIP settings present the first-access dialog
        // must stay away.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** On mobile data with a remote server set, and its port left unset, the SIP port 5060 is used. */
    @Test
    public void inRemoteModeWithoutARemotePortTheServiceRegistersOnPort5060() {
        Device device = new Device().install().withSipAccount().set("remote_voipIP", "127.0.0.2");
        VPMainActivity main = device.launch();
        assertEquals("Registered [100]", ((TextView) main.findViewById(R.id.sipStatusTextview)).getText().toString());
        assertEquals("127.0.0.2", Device.service().sipSDK.server);
        // The port comes out as 5060 here because the remote_voipPort setting is absent, unlike
        // the network test that sets it to 5070.
        assertEquals(5060, Device.service().sipSDK.serverPort);
    }

    @Test
    public void withoutSipSettingsTheFirstAccessDialogShows() {
        VPMainActivity main = new Device().install().launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.firstAccessTitle), shadowOf(dialog).getTitle().toString());
        // Without an account the status text shows the registration-failed string alongside the
        // dialog.
        assertEquals(main.getString(R.string.registrationFailed), ((TextView) main.findViewById(R.id.sipStatusTextview)).getText().toString());
    }
}
