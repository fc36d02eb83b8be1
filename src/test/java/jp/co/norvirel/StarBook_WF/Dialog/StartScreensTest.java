/*
 * Runs the splash, launch and connection screens as the app starts them. They talk to MountStandIn
 * on a local port, and comet downloads go to a local HTTP server. open records each activity and
 * its controller, so tearDown can cancel the screens' public Timers and timerEndsAtDestroy can
 * destroy a screen as the system would. nextScreen and Live.until poll while real time and the
 * main looper advance together. Results are read from what the mount received and from the static
 * AppSettings and WiFiCom fields the screens write. Because those are shared statics, tests set
 * what they rely on before opening a screen.
 */
package jp.co.norvirel.StarBook_WF.Dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import jp.co.norvirel.StarBook_WF.Live;
import jp.co.norvirel.StarBook_WF.R;
import jp.co.norvirel.StarBook_WF.SplashActivity;
import jp.co.norvirel.StarBook_WF.StarBook_WF;
import jp.co.norvirel.StarBook_WF.WiFiCom;
import mount.MountStandIn;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import unnamed.AppSettings;
import unnamed.SkyCatalog;

/** The start and the connection screens, opened as the app opens them, with the stand-in mount. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreensTest {
    /**
     * The field stays null in tests that start no mount, and tearDown closes it only when set.
     */
    private MountStandIn mount;

    /**
     * Each string is a setting the mount starts with, in its own reply form. The handshake test
     * later finds those values in AppSettings.
     */
    private void mount(String... settings) throws Exception {
        mount = new MountStandIn(0, settings);
        Live.linkTo(mount.port());
    }

    /**
     * Every screen opened through open, in order, so tearDown can reach their timers.
     */
    private final java.util.List<Activity> opened = new java.util.ArrayList<>();
    /**
     * Maps each opened activity to its controller, so a test can later pause, stop and destroy it
     * through the lifecycle.
     */
    private final java.util.Map<Activity, org.robolectric.android.controller.ActivityController<?>> controllers = new java.util.HashMap<>();

    /** The screens' timers outlive a test and would drain the next test's command queue. */
    @After
    public void tearDown() throws Exception {
        // The chart's frame hook is dropped first, so the next test's waits draw nothing from this
        // one.
        Live.frame = null;
        for (Activity screen : opened) {
            // getFields returns only public fields, including inherited ones, so only public Timer
            // fields are cancelled. Null timers are skipped.
            for (java.lang.reflect.Field f : screen.getClass().getFields()) {
                if (f.getType() == java.util.Timer.class && f.get(screen) != null) ((java.util.Timer) f.get(screen)).cancel();
            }
        }
        if (mount != null) mount.close();
    }

    private <T extends Activity> T open(Class<T> screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("NightVision", false);
        // Focus is given after setup, as the system gives it once a window shows.
        org.robolectric.android.controller.ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true);
        T activity = controller.get();
        controllers.put(activity, controller);
        opened.add(activity);
        return activity;
    }

    /** The next screen the app opens, past the system's permission prompt. */
    private static String nextScreen(Activity from, long ms) {
        // A one-element array lets the lambda store the name it finds. It stays null if nothing
        // with a component starts within ms.
        String[] name = {null};
        Live.until(() -> {
            Intent next = shadowOf(from).getNextStartedActivity();
            // Each poll takes one intent off the started queue. An intent with no component is
            // dropped, and a later poll looks at the next one.
            if (next != null && next.getComponent() != null) name[0] = next.getComponent().getClassName();
            return name[0] != null;
        }, ms);
        return name[0];
    }

    /** The chart as the app opens it, its renderer driven as the launcher drives it. */
    private StarBook_WF chart() {
        // The chart screen is opened here without the splash, so the catalogues are loaded first.
        Live.loadCatalogues();
        // Any chart opened earlier in this test is finished before a new one opens.
        for (Activity screen : opened) if (screen instanceof StarBook_WF) screen.finish();
        StarBook_WF chart = open(StarBook_WF.class);
        // The GL callbacks are called by hand with null arguments and a 480 by 800 surface.
        // Live.frame then draws one frame each time until polls.
        chart.chartView.renderer.onSurfaceCreated(null, null);
        chart.chartView.renderer.onSurfaceChanged(null, 480, 800);
        Live.frame = () -> chart.chartView.renderer.onDrawFrame(null);
        return chart;
    }

    private static java.util.function.BooleanSupplier listsTheComet(StarBook_WF chart) {
        // comets holds CometElements. A match is any entry whose cometId equals the id in the
        // served list.
        return () -> chart.chartConfig.comets.stream().anyMatch(c -> ((jp.co.norvirel.StarBook_WF.StarChart.CometCatalog.CometElements) c).cometId.equals("C/2026 A1"));
    }

    /** Serves body[0] as the comet list on this machine, where the download asks for it. */
    private static HttpServer serveComets(String[] body) throws java.io.IOException {
        // Binding to port 0 on loopback gives a free port that only this machine can reach.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/comets.txt", exchange -> {
            // body[0] is read on every request, so a test can change the served text between
            // downloads. The length sent is the UTF-8 byte count.
            byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        http.start();
        // The download's URL is pointed at this server's chosen port.
        AppSettings.cometUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/comets.txt";
        return http;
    }

    /** Taps "Comet list" and the answer's OK on screen; returns what the download left for the chart. */
    private static String downloadCometList(ConnectDialog screen) {
        // tapOnScreen fails if the button is not wholly inside its window. The tap is also
        // delivered as real touch events.
        Live.tapOnScreen(screen.findViewById(R.id.button12));
        // Waits for downloadingElements to go false, which the tests take as the end of the
        // download.
        assertTrue(Live.until(() -> !screen.downloadingElements, 15000));
        Live.tapOnScreen(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        // pendingTap holds the downloaded list until the chart takes it. The tests expect it to be
        // empty when the list is refused.
        return AppSettings.pendingTap;
    }

    /** A finger's swipe, sent to the screen's window. */
    private static void swipe(Activity screen, float y, float dx) {
        long t = SystemClock.uptimeMillis();
        // ACTION_DOWN, then a move 50 ms later and dx pixels across. The finger stays down until
        // release.
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100 + dx, y + 2, 0));
    }

    private static void release(Activity screen) {
        long t = SystemClock.uptimeMillis();
        // The up event ends the gesture that swipe began.
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 0, 0));
    }

    @Test
    public void theSplashLoadsTheCataloguesAndOpensLaunchDialog() {
        // Clearing the instance makes the splash load the catalogue from its first chunk.
        // chunksLoaded then counts to 4.
        SkyCatalog.instance = null;
        SplashActivity splash = open(SplashActivity.class);
        assertEquals(LaunchDialog.class.getName(), nextScreen(splash, 30000));
        assertEquals(4, SkyCatalog.getInstance().chunksLoaded);
    }

    @Test
    public void theHandshakeStoresTheRepliesOpensTheChartAndRunsAgainWhenTheChartIsLeft() throws Exception {
        mount("$WFSID=OBS-NET", "$MTPWR=2");
        // With locActive off, the launch screen goes on to the chart without stopping at Next.
        AppSettings.locActive = false; // a place typed by hand would stop at Next
        LaunchDialog screen = open(LaunchDialog.class);
        ShadowActivity.IntentForResult[] chart = {null};
        // The chart is started for a result. The handshake must finish within 30 seconds for it to
        // appear.
        assertTrue(Live.until(() -> (chart[0] = shadowOf(screen).getNextStartedActivityForResult()) != null
                && chart[0].intent.getComponent() != null, 30000));
        assertEquals(StarBook_WF.class.getName(), chart[0].intent.getComponent().getClassName());
        assertEquals("OBS-NET", AppSettings.wifiSsid);
        assertEquals(2, AppSettings.mtPower);
        // The unit's version, 1.00, is read in the same handshake.
        assertEquals(1.0f, AppSettings.firmwareVersion, 1e-6);

        // Back on the chart: LaunchDialog asks the mount again and opens the chart again
        org.robolectric.android.controller.ActivityController<StarBook_WF> left = Robolectric.buildActivity(StarBook_WF.class, chart[0].intent).setup();
        left.get().onBackPressed();
        left.pause().stop().destroy();
        while (shadowOf(screen).getNextStartedActivity() != null) { } // only what comes after the return counts
        // The left chart's result code and intent are handed to the launch screen's result
        // handling, as the system would hand them.
        shadowOf(screen).receiveResult(chart[0].intent, shadowOf(left.get()).getResultCode(), shadowOf(left.get()).getResultIntent());
        // Handling that result must start the chart again.
        assertEquals(StarBook_WF.class.getName(), nextScreen(screen, 30000));
    }

    @Test
    public void thePlaceTypedByHandIsShown() {
        LaunchDialog screen = open(LaunchDialog.class);
        // The place segment opens SetPlaceDialog for a result, which is built from that intent.
        screen.findViewById(R.id.segmentPr).performClick();
        ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
        SetPlaceDialog place = Robolectric.buildActivity(SetPlaceDialog.class, next.intent).setup().get();
        ((EditText) place.findViewById(R.id.editViewLatiH)).setText("43");
        ((EditText) place.findViewById(R.id.editViewLatiM)).setText("30");
        // Confirming the place sets the dialog's result, which is then passed back to the launch
        // screen.
        place.findViewById(R.id.imageView1).performClick();
        shadowOf(screen).receiveResult(next.intent, shadowOf(place).getResultCode(), shadowOf(place).getResultIntent());
        // 43 degrees and 30 minutes give 43 + 30/60 = 43.5.
        assertEquals(43.5f, AppSettings.locLatitude, 1e-4);
        assertTrue(screen.placeInfoText.getText().toString().contains("43"));
    }

    @Test
    public void theSetUpSwipeMovesTheMountAndReleaseStopsIt() throws Exception {
        mount();
        LaunchDialog screen = open(LaunchDialog.class);
        // mode is set to 1 directly. The clock test shows that in mode 0 the same swipe sends
        // nothing.
        screen.mode = 1;
        swipe(screen, 200, 80); // over the mount's picture
        // The 80-pixel swipe to the right must send a move whose second field is negative.
        assertTrue(Live.until(() -> mount.received().stream().anyMatch(c -> c.startsWith("$MTMV0=1.0,-")), 10000));
        release(screen);
        // Lifting the finger must send a move with both speeds at zero.
        assertTrue(Live.until(() -> mount.received().contains("$MTMV0=1.0,0.0,0.0"), 10000));
    }

    @Test
    public void connectDialogReadsTheSsidPasswordAndChannel() throws Exception {
        // The mount starts with an SSID, a password and channel 11 to report.
        mount("$WFSID=FIELD-1", "$WFPWD=secret99", "$WFCHN=11");
        ConnectDialog screen = open(ConnectDialog.class);
        // Sets the screen's state straight to updateState 100 with nothing left to wait. The test
        // expects this to lead to reading the three values from the mount.
        screen.updateState = 100;
        screen.waitCounter = 0;
        // The channel is the last value checked, so the SSID and password are read from WiFiCom
        // once it has arrived.
        assertTrue(Live.until(() -> AppSettings.wifiChannel == 11, 15000));
        assertEquals("FIELD-1", WiFiCom.getInstance().sid);
        assertEquals("secret99", WiFiCom.getInstance().pdd);
    }

    @Test
    public void aDownloadedCometListReachesTheChartAndStaysAfterARefusedOneAndTheMpcElementsAreTaken() throws Exception {
        mount();
        // An array, so serveComets sees the later change to body[0].
        String[] body = {"STARBOOKCOMETFILE\nDate,2026/12/01\n1,C/2026 A1,Test,2026,4,10.5,130.1,0.51,45.6,210.5,0.998,,0,0\n"};
        HttpServer http = serveComets(body);
        try {
            ConnectDialog screen = open(ConnectDialog.class);
            screen.findViewById(R.id.button12).performClick();
            assertTrue(Live.until(() -> !screen.downloadingElements, 15000));
            // The first download is taken whole and kept in pendingTap.
            assertEquals(body[0], AppSettings.pendingTap);
            // Opening the chart merges pendingTap. The comet must then be listed within 30
            // seconds.
            assertTrue(Live.until(listsTheComet(chart()), 30000));

            // the same list again is refused, and the chart still has the one it stored
            screen.findViewById(R.id.button12).performClick();
            assertTrue(Live.until(() -> !screen.downloadingElements, 15000));
            // The same list again leaves pendingTap empty.
            assertEquals("", AppSettings.pendingTap);
            assertTrue(Live.until(listsTheComet(chart()), 30000));

            // the MPC elements, asked for and confirmed, are taken whole
            body[0] = "    CK26A010  2026 04 10.5000  0.512345  0.998765  130.1234  210.5678   45.6789  20260101  10.0  4.0  C/2026 A1 (Test)\n";
            // The MPC download is pointed at the same local path, which now serves one line of
            // elements.
            AppSettings.mpcUrl = AppSettings.cometUrl;
            ConnectDialog mpc = open(ConnectDialog.class);
            mpc.findViewById(R.id.button13).performClick();
            org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle(); // the dialog's button answers through the looper
            assertTrue(Live.until(() -> !mpc.downloadingMpc, 15000));
            // The elements must be stored exactly as served.
            assertEquals(body[0], AppSettings.mpcCometElString);
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void aCometListWithASpaceAfterItsDateIsTakenUntilTheChartHasItAndThenRefused() throws Exception {
        mount();
        // The same list as above, except for a space after its date line.
        String body = "STARBOOKCOMETFILE\nDate,2026/12/01 \n1,C/2026 A1,Test,2026,4,10.5,130.1,0.51,45.6,210.5,0.998,,0,0\n";
        HttpServer http = serveComets(new String[] {body});
        try {
            ConnectDialog screen = open(ConnectDialog.class);
            assertEquals(body, downloadCometList(screen));
            // Until the chart merges it, the same list is taken again.
            assertEquals(body, downloadCometList(screen)); // the chart has not merged it yet
            assertTrue(Live.until(listsTheComet(chart()), 30000)); // the chart merges and stores it
            // Once the chart has stored it, the list is refused, and pendingTap comes back empty.
            assertEquals("", downloadCometList(screen));
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void aMountClockAheadOfThePhoneStopsAtNextAndASwipeThereMovesNothing() throws Exception {
        java.util.Calendar ahead = java.util.Calendar.getInstance();
        // The mount's clock is set one hour ahead of this machine.
        ahead.add(java.util.Calendar.HOUR_OF_DAY, 1);
        mount(new java.text.SimpleDateFormat("'SYLTM='yyyy,M,d,H,m,s").format(ahead.getTime()));
        AppSettings.locActive = false;
        LaunchDialog screen = open(LaunchDialog.class);
        // The clock query must go out. The 3 seconds after it give the screen time to act on the
        // reply.
        assertTrue(Live.until(() -> mount.received().contains("$SYLTM?"), 15000));
        Live.run(3000);
        // No screen may start, and mode must stay 0.
        assertEquals(null, nextScreen(screen, 100));
        assertEquals(0, screen.mode);
        swipe(screen, 200, 80); // held on the start screen
        Live.run(2500);
        release(screen);
        Live.run(500);
        // No move command of any kind may have been sent. The message lists what the mount did
        // receive.
        assertFalse(mount.received().toString(), mount.received().stream().anyMatch(c -> c.startsWith("$MTMV")));
        assertTrue(timerEndsAtDestroy(screen));
    }

    /** Destroys the screen as the system does; true when its timer no longer drives the link. */
    private boolean timerEndsAtDestroy(Activity screen) {
        // The screen is destroyed through the controller kept in open, as the system would do it.
        controllers.get(screen).pause().stop().destroy();
        Live.run(300);
        // Counts the status queries already sent. One more is then queued directly on the link.
        int asked = java.util.Collections.frequency(mount.received(), "$MTGTS?");
        WiFiCom.getInstance().enqueue("$MTGTS?");
        Live.run(1500);
        // True only if the queued query was never sent within 1.5 seconds. For example, 3 before
        // and 3 after gives true, and 4 after gives false.
        return asked == java.util.Collections.frequency(mount.received(), "$MTGTS?");
    }

    @Test
    public void apDialogRateChangeAndMoveReachTheMount() throws Exception {
        // The mount reports its model, which the rate and move commands follow.
        mount("$MTMDL=6,1000,0");
        ApDialog screen = open(ApDialog.class);
        screen.findViewById(R.id.imageButton_tr).performClick();
        // The rate popup's wheel is set to index 1 and confirmed. It must send a rate other than
        // zero on both axes.
        SettingsScreensTest.pick(1);
        assertTrue(Live.until(() -> mount.received().stream().anyMatch(c -> c.startsWith("$MTRAT=") && !c.equals("$MTRAT=0.0,0.0")), 10000));
        swipe(screen, 420, -80); // below the arrows
        // The left swipe must send a move that is not all zero.
        assertTrue(Live.until(() -> mount.received().stream().anyMatch(c -> c.startsWith("$MTMV0=1.0,") && !c.endsWith(",0.0,0.0")), 10000));
        release(screen);
        assertTrue(Live.until(() -> mount.received().contains("$MTMV0=1.0,0.0,0.0"), 10000));
        assertTrue(timerEndsAtDestroy(screen));
    }
}
