/*
 * Robolectric tests check how the app shows door-station cameras and archives their frames. setUp
 * starts a loopback HTTP server that serves solid-colour JPEGs, either once or as an endless MJPEG
 * stream, and records every requested path; some tests use bare ServerSockets instead, to see a
 * camera that never replies or to read an RTSP request. Each activity test launches the main
 * activity through Device, stores a door station row, then delivers a call intent or clicks the
 * camera button. It then checks the shown CameraView, the recorded paths, the JPEGs in the archive
 * folder and the arguments of running ffmpeg processes. Because frames arrive on background
 * threads, the helpers poll while idling the main looper. The last few tests call
 * MJPEGCameraStream, Archiver and VPExternalUnitDB directly, without the HTTP server.
 */
package eu.evmenia.videophoneV4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import eu.evmenia.videophoneV4.archiving.Archiver;
import eu.evmenia.videophoneV4.camera.CameraView;
import eu.evmenia.videophoneV4.camera.CameraViewSingleImage;
import eu.evmenia.videophoneV4.camera.CameraViewStreaming;
import eu.evmenia.videophoneV4.camera.MJPEGCameraStream;
import eu.evmenia.videophoneV4.db.VPExternalUnitDB;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Native graphics mode makes Bitmap compress, decode and getPixel work on real pixels, which
 * jpeg() and assertServedColor rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {

    /**
     * Created on an ephemeral port in setUp; camera() reads the port back to build the URLs that
     * tests store.
     */
    private HttpServer server;
    /**
     * A cached pool gives every connection its own thread, so a 30-second stream handler never
     * delays a later request such as the second camera's.
     */
    private ExecutorService serverThreads;
    /** Paths the camera server was asked for, one per connection. */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Left null by tests that never call launch(), which is why tearDown checks it.
     */
    private Device device;
    private VPMainActivity main;

    /** Cameras on 127.0.0.1: "*.jpg" gives one JPEG, anything else an MJPEG stream; paths with "cam2" are blue, others red. */
    @Before
    public void setUp() throws Exception {
        // External storage is reported mounted, and the media player gets empty media info for any
        // source, so code that checks storage or opens media does not fail under Robolectric.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // The archive folder is removed and only its parent recreated, so listing and counting
        // screenshots sees only files from the current test; screenshot() copes with the folder
        // being absent.
        Archiver.deleteFolder();
        new File(Archiver.FOLDER_PATH).getParentFile().mkdirs();
        serverThreads = Executors.newCachedThreadPool();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(serverThreads);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // The colour depends on the path, so an archived frame shows which camera produced it,
            // e.g. red for "/cam1" and blue for "/cam2".
            byte[] jpeg = jpeg(path.contains("cam2") ? Color.BLUE : Color.RED);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.endsWith(".jpg")) {
                    exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
                    exchange.sendResponseHeaders(200, jpeg.length);
                    out.write(jpeg);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace;boundary=frame");
                    // A length of 0 makes HttpServer send a chunked body of unknown length, which
                    // the multipart stream needs.
                    exchange.sendResponseHeaders(200, 0);
                    // A part is written every 100 ms for up to 30 s, about 300 frames; the loop
                    // ends sooner when a write fails because the client closed, or when
                    // shutdownNow interrupts the sleep.
                    for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
                        // Each part is the boundary line, its own headers and a blank line, then
                        // the JPEG bytes and a closing CRLF.
                        out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes());
                        out.write(jpeg);
                        out.write("\r\n".getBytes());
                        out.flush();
                    }
                }
            } catch (Exception closedByClient) {
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // The activity goes through pause, stop and destroy in lifecycle order before the server
        // goes away.
        if (device != null && device.mainController != null)
            device.mainController.pause().stop().destroy();
        server.stop(0);
        // Interrupting the pool ends any handler still sleeping in the stream loop; its exception
        // is swallowed by the handler's catch.
        serverThreads.shutdownNow();
    }

    private String camera(String path) {
        return "127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static byte[] jpeg(int color) {
        // A 64x48 frame; mjpegStreamReadsSplitAndJoinedFramesWhole checks this width, and (32, 24)
        // is its centre.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private VPMainActivity launch() {
        // The Device constructor sets VPMainActivity.dbHandler to null, so addDoorStation is
        // called only after this launch.
        device = new Device().install().withSipAccount();
        return main = device.launch();
    }

    private static void addDoorStation(String voipID, int unitType, String camera1Type, String camera1Url, String camera2Type, String camera2Url) {
        // Only camera 1 and camera 2 type and URL vary; the camera types the tests use are "0"
        // HTTP stream, "1" single JPEG, "2" RTSP and "3" the door station's own camera.
        VPMainActivity.dbHandler.addExternalUnit(new VPExternalUnitDB(voipID, unitType, "Door", "", false, "*", "#", "1", "2",
                camera1Type, camera1Url, "", "", camera2Type, camera2Url, "", "", "", "", 0, 0, 0, 0));
    }

    /** The system brings the activity the service started to the front: pause, new intent, resume. */
    private void deliver(Intent intent) {
        device.mainController.pause().newIntent(intent).resume();
        Device.idle();
    }

    private void incomingCall(String voipID) {
        Device.service().onInviteIncoming(1, "Door", "sip:" + voipID + "@127.0.0.1", "Panel", "sip:100@127.0.0.1", "PCMU", "", true, false);
        deliver(shadowOf(device.app).getNextStartedActivity());
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 20 s, idling the main looper each round so work posted from
        // camera threads runs; fails naming what was awaited.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Device.idle();
        }
    }

    private GestureOverlayView overlay() {
        return main.findViewById(R.id.cameraGestureOverlay);
    }

    private CameraView shownCamera() {
        // The overlay holds the shown camera as its only child; null means no camera is shown.
        return overlay().getChildCount() == 0 ? null : (CameraView) overlay().getChildAt(0);
    }

    private static File screenshot(String nameEnd) {
        // listFiles returns null while the folder does not exist; the first file whose name ends
        // with the suffix is returned, in no guaranteed order.
        File[] files = new File(Archiver.FOLDER_PATH).listFiles();
        for (File file : files == null ? new File[0] : files)
            if (file.getName().endsWith(nameEnd))
                return file;
        return null;
    }

    private static File awaitScreenshot(String nameEnd) throws InterruptedException {
        await("screenshot " + nameEnd, () -> screenshot(nameEnd) != null);
        return screenshot(nameEnd);
    }

    /** The top half of a screenshot (the time stamp is written at the bottom) has the served colour. */
    private static void assertServedColor(int color, File screenshot) throws Exception {
        byte[] bytes = Files.readAllBytes(screenshot.toPath());
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // Sampled at half width and a quarter of the height, e.g. (32, 12) for 64x48; each channel
        // may differ by up to 39 to allow for JPEG loss, and the pixel's hex value is the failure
        // message.
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 4);
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - Color.red(color)) < 40
                && Math.abs(Color.green(pixel) - Color.green(color)) < 40 && Math.abs(Color.blue(pixel) - Color.blue(color)) < 40);
    }

    /** Running ffmpeg processes started by the app whose arguments contain the text. */
    private static List<ProcessHandle> ffmpegWith(String argument) {
        List<ProcessHandle> found = new java.util.ArrayList<>();
        // Only live descendants of the test process count; an app that has not spawned ffmpeg
        // yields an empty list.
        ProcessHandle.current().descendants().filter(ProcessHandle::isAlive).forEach(p -> {
            if (p.info().command().orElse("").endsWith("ffmpeg") && Arrays.toString(p.info().arguments().orElse(new String[0])).contains(argument))
                found.add(p);
        });
        return found;
    }

    private void swipe(float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        overlay().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 150, 0));
        // Fifteen evenly spaced moves 10 ms apart at constant y, e.g. from 170 to 20 in steps of
        // 10 px, then the up at 160 ms.
        for (int i = 1; i <= 15; i++)
            overlay().dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 15, 150, 0));
        overlay().dispatchTouchEvent(MotionEvent.obtain(t, t + 160, MotionEvent.ACTION_UP, toX, 150, 0));
        // Advancing the main looper by a second lets work posted by the gesture handling run
        // before the test looks at the shown camera.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void doubleTap() {
        long t = SystemClock.uptimeMillis();
        // Two 50 ms taps at the same point, starting 150 ms apart, fall within Android's default
        // double-tap timeout of 300 ms.
        overlay().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 90, 150, 0));
        overlay().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 90, 150, 0));
        overlay().dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 90, 150, 0));
        overlay().dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, 90, 150, 0));
    }

    @Test
    public void incomingCallFromAnMjpegDoorStationShowsCamera1LiveAndArchivesAFrame() throws Exception {
        launch();
        // Type "3" on unit type 10 appends "/video.mjpg" to the stored URL, so the server sees
        // "/door/video.mjpg"; one request means one connection.
        addDoorStation("200", 10, "3", camera("/door"), "0", "");
        incomingCall("200");
        assertTrue(shownCamera() instanceof CameraViewStreaming);
        // The suffix is _<voipID>_Door_cam1_0; the "_0" files are the ones saved without a double
        // tap.
        assertServedColor(Color.RED, awaitScreenshot("_200_Door_cam1_0.jpg"));
        assertEquals("[/door/video.mjpg]", requests.toString());
    }

    @Test
    public void incomingCallFromAJpegCameraShowsRefreshedSnapshots() throws Exception {
        launch();
        addDoorStation("201", 10, "1", camera("/snap.jpg"), "0", "");
        incomingCall("201");
        assertTrue(shownCamera() instanceof CameraViewSingleImage);
        assertServedColor(Color.RED, awaitScreenshot("_201_Door_cam1_0.jpg"));
        // A third request shows that the single image keeps being fetched again after the first
        // frames.
        await("a refreshed snapshot", () -> requests.size() >= 3);
        assertEquals("/snap.jpg", requests.get(2));
    }

    @Test
    public void aJpegCameraThatNeverAnswersLeavesTheScreenResponsive() throws Exception {
        try (ServerSocket camera = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The accept timeout makes the test fail after 20 s rather than hang if the app never
            // connects.
            camera.setSoTimeout(20000);
            launch();
            addDoorStation("207", 10, "1", "127.0.0.1:" + camera.getLocalPort() + "/snap.jpg", "0", "");
            long start = System.currentTimeMillis();
            incomingCall("207");
            // The connection is accepted but nothing is read or written, so the app's request
            // stays unanswered.
            try (Socket ffmpeg = camera.accept()) { // asked for the image, never answered
                for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(50))
                    Device.idle();
                assertTrue(shownCamera() instanceof CameraViewSingleImage);
                // Measured from before incomingCall, so the 10 s bound covers the call handling
                // and the two seconds of idling.
                long held = System.currentTimeMillis() - start;
                assertTrue("main thread held for " + held + " ms", held < 10000);
            }
        }
    }

    @Test
    public void rtspCameraRunsFfmpegOnTheRtspUrlOverTcp() throws Exception {
        try (ServerSocket rtsp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            rtsp.setSoTimeout(20000);
            launch();
            String url = "127.0.0.1:" + rtsp.getLocalPort() + "/live";
            addDoorStation("202", 10, "2", url, "0", "");
            incomingCall("202");
            assertTrue(shownCamera() instanceof CameraViewStreaming);
            try (Socket ffmpeg = rtsp.accept()) {
                String request = new BufferedReader(new InputStreamReader(ffmpeg.getInputStream())).readLine();
                assertEquals("OPTIONS rtsp://" + url + " RTSP/1.0", request);
                assertEquals("[-nostats, -loglevel, error, -y, -flags, +low_delay, -rtsp_transport, tcp, -i, rtsp://" + url
                        + ", -filter:v, fps=5:eof_action=pass, -f, mjpeg, -threads, 2, -]", Arrays.toString(ffmpegWith(url).get(0).info().arguments().get()));
            }
        }
    }

    @Test
    public void cameraButtonShowsTheSpyCameraAndHidesItAgain() throws Exception {
        launch();
        addDoorStation("203", 10, "0", camera("/spy"), "0", "");
        // The spyCamera preference holds the voipID of the unit whose camera the button shows.
        device.set("spyCamera", "203");
        ImageButton button = main.findViewById(R.id.cameraButton);
        button.performClick();
        Device.idle();
        assertTrue(button.isSelected());
        assertTrue(shownCamera() instanceof CameraViewStreaming);
        // Both the HTTP request and a live ffmpeg process are awaited, so the second click is
        // tested against a running stream.
        await("the spy camera's stream", () -> requests.contains("/spy") && !ffmpegWith("/spy").isEmpty());

        button.performClick();
        assertFalse(button.isSelected());
        assertNull(shownCamera());
        await("ffmpeg to end", () -> ffmpegWith("/spy").isEmpty());
        // No JPEG at all: showing and hiding this camera archived nothing.
        assertNull(screenshot(".jpg"));
    }

    @Test
    public void swipeSwitchesBetweenCamera1AndCamera2() throws Exception {
        launch();
        addDoorStation("204", 10, "0", camera("/cam1"), "0", camera("/cam2"));
        incomingCall("204");
        CameraView camera1 = shownCamera();
        awaitScreenshot("_204_Door_cam1_0.jpg");

        // From x 170 to x 20, moving left across the overlay.
        swipe(170, 20); // the gesture "left"
        CameraView camera2 = shownCamera();
        assertTrue(camera2 != camera1 && camera2 instanceof CameraViewStreaming);
        assertServedColor(Color.BLUE, awaitScreenshot("_204_Door_cam2_0.jpg"));
        // Exactly two paths: each camera was requested once, and switching did not reopen camera
        // 1.
        assertEquals("[/cam1, /cam2]", requests.toString());

        swipe(20, 170); // the gesture "right"
        // The same view object comes back, so camera 1's view is kept while camera 2 is shown.
        assertEquals(camera1, shownCamera());
    }

    @Test
    public void doubleTapSavesAManualScreenshotOfTheShownCamera() throws Exception {
        launch();
        addDoorStation("205", 10, "0", camera("/spy"), "0", "");
        device.set("spyCamera", "205");
        main.findViewById(R.id.cameraButton).performClick();
        await("the spy camera's stream", () -> requests.contains("/spy"));
        doubleTap();
        // Double-tap screenshots end in "_2".
        assertServedColor(Color.RED, awaitScreenshot("_205_Door_cam1_2.jpg"));
        // One file only: showing this camera saved no "_0" screenshot besides the double-tap one.
        assertEquals(1, new File(Archiver.FOLDER_PATH).list().length);
    }

    @Test
    public void withArchiveOffAnIncomingCallSavesNoScreenshot() throws Exception {
        launch();
        device.set("enableArchive", false);
        addDoorStation("206", 10, "0", camera("/door"), "0", "");
        incomingCall("206");
        await("the door camera", () -> requests.contains("/door"));
        doubleTap();
        // Waiting for the manual screenshot first gives the automatic one time to appear, so its
        // absence below is meaningful.
        awaitScreenshot("_206_Door_cam1_2.jpg");
        assertNull(screenshot("_206_Door_cam1_0.jpg"));
    }

    @Test
    public void archiveKeepsTheNewestTwentyScreenshots() throws Exception {
        launch();
        File folder = new File(Archiver.FOLDER_PATH);
        folder.mkdir();
        // This name uses colons in the time, unlike the hyphens in the names below.
        new File(folder, "2019-12-31_23:59:59_200_Door_cam1_0.jpg").createNewFile(); // the older name form
        // Nineteen more files make twenty in all, seconds 10 to 28.
        for (int i = 10; i < 29; i++) { // the time in the name counts, not the file's
            File file = new File(folder, "2020-01-01_10-00-" + i + "_200_Door_cam1_0.jpg");
            file.createNewFile();
            // Modification times fall as i rises, from 90 s for i = 10 to 72 s for i = 28, so
            // ordering by file time would pick other files than ordering by name.
            file.setLastModified(1000L * (100 - i));
        }
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        Archiver.saveScreenshot(frame, "200", "Door", "cam1_2");
        // Twenty-one files would exist, and the one with the older name form goes, so the count
        // stays at twenty.
        assertEquals(20, folder.list().length);
        assertFalse(new File(folder, "2019-12-31_23:59:59_200_Door_cam1_0.jpg").exists());
        Archiver.saveScreenshot(frame, "200", "Door", "cam2_2");
        assertEquals(20, folder.list().length);
        // Seconds 10 is now the earliest name, although it has the latest modification time, and
        // it is the one removed.
        assertFalse(new File(folder, "2020-01-01_10-00-10_200_Door_cam1_0.jpg").exists());
        assertTrue(screenshot("_200_Door_cam2_2.jpg") != null);
    }

    @Test
    public void doorCallFromADigitalInputWithVideoShowsThatInputsCamera() throws Exception {
        launch();
        // Camera settings are given for inputs 1 and 3; only input 3's should be used.
        device.set("CAMERA1TYPE_DI_1", "1").set("CAMERA1URL_DI_1", camera("/input1.jpg"))
                .set("CAMERA1TYPE_DI_3", "1").set("CAMERA1URL_DI_3", camera("/input3.jpg"));
        // what VPService sends when input 3 is set to "door call with video"
        Intent intent = new Intent(device.app, VPMainActivity.class).putExtra("action", "doorcall").putExtra("number", 2).putExtra("video", true);
        deliver(intent);
        // The number extra 2 is shown to the user as input 3.
        assertEquals(main.getString(R.string.incomingDoorcall) + " 3", ((TextView) main.findViewById(R.id.sipStatusTextview)).getText().toString());
        assertTrue(shownCamera() instanceof CameraViewSingleImage);
        // A call from an input has no voipID or name, so both parts of the screenshot name are
        // empty.
        assertServedColor(Color.RED, awaitScreenshot("___cam1_0.jpg"));
        assertEquals("/input3.jpg", requests.get(0));
        assertFalse(requests.contains("/input1.jpg"));
    }

    /** Hands out at most 7 bytes a read, so frames arrive in pieces. */
    private static InputStream trickle(byte[] data) {
        return new ByteArrayInputStream(data) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // Only multi-byte reads are capped; a 7-byte limit splits the part header and both
                // JPEG frames across many reads.
                return super.read(b, off, Math.min(len, 7));
            }
        };
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.write(part, 0, part.length);
        return out.toByteArray();
    }

    @Test
    public void mjpegStreamReadsSplitAndJoinedFramesWhole() throws Exception {
        byte[] red = jpeg(Color.RED);
        // a comment segment holding an end marker right after the start of the frame
        byte[] comment = {(byte) 0xFF, (byte) 0xFE, 0, 6, 'x', (byte) 0xFF, (byte) 0xD9, 'y'};
        // The comment segment goes right after the first two bytes of the red JPEG, so an end
        // marker appears early inside the frame.
        byte[] redWithComment = concat(Arrays.copyOf(red, 2), comment, Arrays.copyOfRange(red, 2, red.length));
        // The blue JPEG follows the red one with no boundary, so the reader must find where each
        // frame really ends.
        MJPEGCameraStream stream = new MJPEGCameraStream(trickle(concat("--frame\r\n\r\n".getBytes(), redWithComment, jpeg(Color.BLUE))));
        Bitmap first = stream.readMjpegFrame();
        assertEquals(64, first.getWidth());
        assertTrue(first.isMutable());
        assertTrue(Color.red(first.getPixel(32, 24)) > 200);
        assertTrue(Color.blue(stream.readMjpegFrame().getPixel(32, 24)) > 200);
        // After the last frame the stream is empty, and null is returned rather than an exception.
        assertNull(stream.readMjpegFrame());
    }

    @Test(expected = EOFException.class)
    public void mjpegStreamEndingInsideAFrameThrows() throws Exception {
        byte[] red = jpeg(Color.RED);
        // Cutting off the last 10 bytes ends the stream inside the frame, which must throw
        // EOFException rather than return null.
        new MJPEGCameraStream(trickle(Arrays.copyOf(red, red.length - 10))).readMjpegFrame();
    }

    @Test
    public void requestUrlsFollowTheCameraTypeAndTheConnection() {
        // A new Device resets the statics, including connectionType to LOCAL, before the URLs are
        // built.
        new Device();
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        VPExternalUnitDB unit = new VPExternalUnitDB("200", 10, "Door", "", false, "*", "#", "1", "2",
                "0", "10.0.0.5/video.cgi", "admin", "pw", "1", "10.0.0.6/snap.jpg", "", "", "door.example.org", "", 0, 0, 0, 0);
        assertEquals("http://admin:pw@10.0.0.5/video.cgi", unit.generateRequestURL(context, 0));
        assertEquals(VPExternalUnitDB.VideoProtocol.STREAMING, unit.getVideoProtocol(context, 0));
        assertEquals("http://10.0.0.6/snap.jpg", unit.generateRequestURL(context, 1));
        assertEquals(VPExternalUnitDB.VideoProtocol.SINGLE_IMAGE, unit.getVideoProtocol(context, 1));
        unit.setCamera1Type("2");
        assertEquals("rtsp://admin:pw@10.0.0.5/video.cgi", unit.generateRequestURL(context, 0));
        assertEquals(VPExternalUnitDB.TransportProtocol.RTSP, unit.getTransportProtocol(context, 0));
        // door station camera: scheme, player and path come from the door station's type
        unit.setCamera1Type("3");
        unit.setCamera1Url("10.0.0.5");
        assertEquals("http://admin:pw@10.0.0.5/video.mjpg", unit.generateRequestURL(context, 0));
        unit.setUnitType(11);
        assertEquals("http://admin:pw@10.0.0.5/image.jpg", unit.generateRequestURL(context, 0));
        assertEquals(VPExternalUnitDB.VideoProtocol.SINGLE_IMAGE, unit.getVideoProtocol(context, 0));
        unit.setUnitType(12);
        assertEquals("rtsp://admin:pw@10.0.0.5/live", unit.generateRequestURL(context, 0));
        // remote: the remote URL takes the local one's place
        Device.setStatic(VPService.class, "connectionType", Utils.ConnectionType.REMOTE);
        // With a remote connection the remote host replaces the local one, while the credentials
        // and path stay.
        assertEquals("rtsp://admin:pw@door.example.org/live", unit.generateRequestURL(context, 0));
    }

    @Test
    public void eachCircleCameraTakesItsOwnOverlay() {
        new Device();
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        VPExternalUnitDB unit = new VPExternalUnitDB("200", 1, "Door", "", false, "*", "#", "1", "2",
                "3", "10.0.0.5", "", "", "3", "10.0.0.6", "", "", "", "", 0, 0, 0, 2);
        // Both cameras have type "3" on unit type 1; with 2 as the last constructor argument, only
        // index 1 gets ZOOM.
        assertEquals(VPExternalUnitDB.OverlayType.NONE, unit.getOverlayType(context, 0));
        assertEquals(VPExternalUnitDB.OverlayType.ZOOM, unit.getOverlayType(context, 1));
    }
}
