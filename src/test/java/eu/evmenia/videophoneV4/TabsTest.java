/*
 * Robolectric tests of the tab screen. Each test launches the main screen on a Device, taps a
 * main-screen button and builds the tab activity from the intent the main screen started. A tab's
 * choice is carried back by handing the tab activity's result code and intent to the main screen
 * by hand. The number dialled is then read from the calls recorded by the stub SIP SDK of the
 * running service. The helpers share the fields main, started and tabs, so launch must run before
 * openTabs, and openTabs before returnToMain or deliverResult.
 */
package eu.evmenia.videophoneV4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.evmenia.videophoneV4.archiving.Archiver;
import eu.evmenia.videophoneV4.archiving.MissedCallsManager;
import eu.evmenia.videophoneV4.db.VPDatabaseHandler;
import eu.evmenia.videophoneV4.tabs.VPTabActivity;
import eu.evmenia.videophoneV4.tabs.VPTabArchiveHolder;
import eu.evmenia.videophoneV4.tabs.VPTabSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    private VPMainActivity main;
    /**
     * The intent the main screen used to open the tabs; the result is delivered back under it.
     */
    private Intent started;
    private VPTabActivity tabs;

    private void launch(Device device) {
        main = device.install().withSipAccount().launch();
    }

    /** Taps a main-screen button and opens the tab screen with the intent the main screen started. */
    private void openTabs(int buttonId, String expectedTab) {
        main.findViewById(buttonId).performClick();
        // This takes the next intent from the main screen's queue of started activities, so it is
        // the one the click just started.
        started = shadowOf(main).getNextStartedActivity();
        // setup() drives the activity through create, start and resume, so its tab host and lists
        // exist before the checks.
        tabs = Robolectric.buildActivity(VPTabActivity.class, started).setup().get();
        Device.idle();
        // The activity is expected to publish itself in the static VPTabActivity.self while it is
        // set up.
        assertEquals(tabs, VPTabActivity.self);
        assertEquals(expectedTab, tabs.getTabHost().getCurrentTabTag());
    }

    /** The finished tab screen hands its result to the main screen. */
    private void returnToMain() {
        assertTrue(tabs.isFinishing());
        deliverResult();
    }

    /** Under Robolectric a finishing child does not finish its parent: the parent's result is what reaches the main screen. */
    private void deliverResult() {
        // The result code and intent that the tab activity set are passed on as if the system
        // returned them to main.
        shadowOf(main).receiveResult(started, shadowOf(tabs).getResultCode(), shadowOf(tabs).getResultIntent());
        Device.idle();
    }

    private String called() {
        // The values come back in call order, because the map is a LinkedHashMap, and print as a
        // list; one call to 201 gives "[201]", two calls would give "[201, 102]".
        return Device.service().sipSDK.calls.values().toString();
    }

    private void press(View keypad, String keys) {
        for (char key : keys.toCharArray())
            findButton(keypad, String.valueOf(key)).performClick();
    }

    /**
     * Depth-first search that returns the first Button whose text matches exactly, in child order.
     * It returns null when none matches, so press fails with NullPointerException on a key the
     * keypad lacks.
     */
    private static Button findButton(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text))
            return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void quickdialTapCallsThatUnit() {
        Device device = new Device();
        VPDatabaseHandler db = new VPDatabaseHandler(device.app);
        // Three units are added, and the list below is expected to show two rows, with Kitchen at
        // index 1.
        db.addExternalUnit("101", "0", "Front door", "", true);
        db.addExternalUnit("102", "0", "Back door", "", false);
        db.addInternalUnit("201", "", "Kitchen", "", true);
        launch(device);
        openTabs(R.id.phonebookButton, VPMainActivity.VP_TAB_QUICKDIAL);
        ListView list = (ListView) tabs.findViewById(R.id.tabQuickdialListView);
        assertEquals(2, list.getAdapter().getCount());
        // getView builds the row straight from the adapter, without laying out the ListView.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Kitchen", ((TextView) row.findViewById(R.id.tabQuickdialItemTextView)).getText().toString());
        // Clicking the row is expected to set the quick-dial result code on the tab activity, and
        // finish it, at once.
        row.performClick();
        assertEquals(VPMainActivity.ACTIVITY_QUICKDIAL_CALL, shadowOf(tabs).getResultCode());
        returnToMain();
        assertEquals("[201]", called());
    }

    @Test
    public void typedNumberIsDialled() {
        Device device = new Device();
        launch(device);
        openTabs(R.id.acceptCallButton, VPMainActivity.VP_TAB_DIALPAD);
        View dialpad = tabs.findViewById(R.id.tabDialpadLinearLayout);
        // Traced: pressing "1034" shows 1034, the backspace drops the last digit to leave 103, and
        // "5" makes 1035, the number expected to be dialled.
        press(dialpad, "1034");
        tabs.findViewById(R.id.dialpadBackspaceImageButton).performClick();
        press(dialpad, "5");
        tabs.findViewById(R.id.dialpadConfirmImageButton).performClick();
        assertEquals(VPMainActivity.ACTIVITY_DIALPAD_CALL, shadowOf(tabs).getResultCode());
        returnToMain();
        assertEquals("[1035]", called());
    }

    @Test
    public void missedCallShowsItsLocalTimeAndIsCalledBackFromTheList() {
        TimeZone zone = TimeZone.getDefault();
        // Changing the JVM default zone affects every later test, so the finally block below puts
        // it back.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin")); // the panel's clock is not in UTC
        try {
            Device device = new Device();
            launch(device);
            // recorded as the main screen's HANGUP handler records a call nobody answered
            long at = System.currentTimeMillis();
            MissedCallsManager.addMissedCall(main, "101", "Front door");
            MissedCallsManager.addMissedCall(main, "102", "");
            // Setting the flag first lets the check after openTabs show that opening the
            // missed-calls tab clears it.
            VPMainActivity.missedCalls = true;
            openTabs(R.id.archiveButton, VPMainActivity.VP_TAB_MISSEDCALLS);
            assertEquals(false, VPMainActivity.missedCalls);
            ListView list = (ListView) tabs.findViewById(R.id.tabMissedCallsListView);
            assertEquals(2, list.getAdapter().getCount());
            // The newest missed call is expected first, so 101, added first, is row 1. A unit with
            // a name shows as "name [number]", and one with an empty name as "[number]" alone.
            assertEquals("Front door [101]", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tabMissedCallsUnitTextView)).getText().toString());
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("[102]", ((TextView) row.findViewById(R.id.tabMissedCallsUnitTextView)).getText().toString());
            String shown = ((TextView) row.findViewById(R.id.tabMissedCallsDateTextView)).getText().toString();
            SimpleDateFormat local = new SimpleDateFormat("HH:mm | dd.MM.yyyy");
            // The shown time has minute precision, so the test accepts either the time before
            // recording or the time now; a recording at 09:59:59 checked at 10:00:00 must pass as
            // 09:59 or 10:00.
            assertTrue(shown, shown.equals(local.format(at)) || shown.equals(local.format(System.currentTimeMillis())));
            row.performClick();
            assertEquals(VPMainActivity.ACTIVITY_MISSEDCALLS, shadowOf(tabs).getResultCode());
            returnToMain();
            // Row 0 was clicked, so the call is expected to go to 102, the newest missed call.
            assertEquals("[102]", called());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void archiveShowsScreenshotsNewestFirst() throws Exception {
        Device device = new Device();
        Archiver.deleteFolder(); // FOLDER_PATH is fixed once per JVM, so earlier tests' screenshots stay there
        File folder = new File(Archiver.FOLDER_PATH);
        folder.mkdirs();
        // The expected order names[1], names[2], names[0] is newest first by the leading
        // timestamps. It differs from the creation order, 0, 1, 2.
        String[] names = {"2026-01-02_10-00-00_101_Front door_0.jpg", "2026-03-01_08-30-00_102_Back door_1.jpg", "2026-02-10_23-59-59_101_Front door_2.jpg"};
        for (String name : names)
            new FileOutputStream(new File(folder, name)).close();
        launch(device);
        openTabs(R.id.archiveButton, VPMainActivity.VP_TAB_ARCHIVE);
        RecyclerView archive = (RecyclerView) tabs.findViewById(R.id.tabArchiveRecyclerView);
        // A RecyclerView creates no child views until it is measured and laid out. The large fixed
        // size is there so that every item gets a child view.
        archive.measure(View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        archive.layout(0, 0, 3000, 400);
        String[] shown = new String[archive.getChildCount()];
        for (int i = 0; i < shown.length; i++)
            shown[i] = new File(((VPTabArchiveHolder) archive.getChildViewHolder(archive.getChildAt(i))).getFullPathToImage()).getName();
        assertArrayEquals(new String[] {names[1], names[2], names[0]}, shown);
    }

    @Test
    public void archiveShowsOtherPicturesOfTheFolder() throws Exception {
        Device device = new Device();
        Archiver.deleteFolder();
        File folder = new File(Archiver.FOLDER_PATH);
        folder.mkdirs();
        // Unlike the empty files in the test above, these files hold a real 64 by 48 JPEG.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        for (String name : new String[] {"1.jpg", "garden_3.jpg"}) { // no state suffix, and one the app does not write
            FileOutputStream out = new FileOutputStream(new File(folder, name));
            picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        }
        launch(device);
        openTabs(R.id.archiveButton, VPMainActivity.VP_TAB_ARCHIVE);
        RecyclerView archive = (RecyclerView) tabs.findViewById(R.id.tabArchiveRecyclerView);
        archive.measure(View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        archive.layout(0, 0, 3000, 400);
        // Both files are expected as rows even though their names lack the pattern of the files
        // above.
        assertEquals(2, archive.getChildCount());
    }

    private VPTabSettings openKeypad() {
        openTabs(R.id.phonebookButton, VPMainActivity.VP_TAB_QUICKDIAL);
        // The settings tab's content intent is read from the tab host's spec and the activity is
        // built by hand, because the tab host does not start it here.
        Intent keypad = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("VP_TAB_SETTINGS")).getContentAsIntent();
        ActivityController<VPTabSettings> controller = Robolectric.buildActivity(VPTabSettings.class, keypad);
        // The parent is set before setup, so the result the keypad sets is recorded on the tab
        // activity, where the checks below read it.
        shadowOf(controller.get()).setParent(tabs);
        return controller.setup().get();
    }

    @Test
    public void keypadOpensTheSettingsOnlyWithTheRightPassword() {
        Device device = new Device().set("password", "4711");
        launch(device);
        VPTabSettings keypad = openKeypad();
        assertEquals(View.GONE, tabs.findViewById(android.R.id.tabs).getVisibility());
        View keys = keypad.findViewById(R.id.tabSettingsLinearLayout);
        // 4712 is one digit off from the 4711 stored just above, so a toast is expected and the
        // tab activity's result code stays 0.
        press(keys, "4712");
        keypad.findViewById(R.id.dialpadConfirmImageButton).performClick();
        assertEquals(keypad.getString(R.string.wrongPassword), ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(tabs).getResultCode());
        press(keys, "4711");
        keypad.findViewById(R.id.dialpadConfirmImageButton).performClick();
        // The result code 6 on the tab activity is what makes the main screen start VPSettings, as
        // checked at the end.
        assertEquals(6, shadowOf(tabs).getResultCode());
        assertTrue(keypad.isFinishing());
        // deliverResult is called directly because this test checks that the keypad is finishing,
        // not the tab activity.
        deliverResult();
        assertEquals(VPSettings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
