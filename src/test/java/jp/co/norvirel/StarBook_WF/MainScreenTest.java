/*
 * Runs the chart screen against a fresh MountStandIn for each test, which reports a site at 80
 * degrees north. The screen is opened with its GL renderer driven through Live.frame. setUp resets
 * the static AppSettings that other tests leave set, loads the catalogues and opens the screen.
 * tearDown clears the frame hook, destroys the screen and closes the mount. Tests act through
 * taps, touch, sensor and location events, and results handed back from child screens. They then
 * check the mount's received commands, the chart view's fields, dialogs and AppSettings. openKind,
 * tapRow and nextStarted hide the list's sliding and the location request the chart may start
 * first.
 */
package jp.co.norvirel.StarBook_WF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.norvirel.StarBook_WF.Dialog.SetCometElDialog;
import jp.co.norvirel.StarBook_WF.StarChart.StarChartGLSurfaceView;
import mount.MountStandIn;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;


/** The main screen as the connection screens open it, with the stand-in mount on this machine. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
    private MountStandIn mount;
    /**
     * Replaced whenever a test reopens the screen. tearDown destroys whichever controller is
     * current.
     */
    private ActivityController<StarBook_WF> controller;

    @Before
    public void setUp() throws Exception {
        // The site's latitude of 80 is what later checks build on: the pole at altitude 80 and the
        // rising and setting marks.
        mount = new MountStandIn(0, "SYLOC=139.0,80.0,9"); // far north: the test objects never set
        Live.linkTo(mount.port());
        Context ctx = RuntimeEnvironment.getApplication();
        // The screen is opened without the splash, so the catalogues are loaded here.
        Live.loadCatalogues();
        unnamed.AppSettings.nightMode = false; // other screens' tests leave these set
        unnamed.AppSettings.apMode = false;
        unnamed.AppSettings.moOver2 = 3;
        unnamed.AppSettings.resetRequested = false;
        unnamed.AppSettings.pecStatus = 0;
        unnamed.AppSettings.invertMove = false;
        unnamed.AppSettings.lastMotorStatus = 0;
        unnamed.AppSettings.gtSpeedIx = 4;
        unnamed.AppSettings.moEast = true;
        unnamed.AppSettings.moGoto = 0;
        unnamed.AppSettings.tenComMode = false;
        unnamed.AppSettings.language = 0;
        unnamed.AppSettings.locActive = false;
        unnamed.AppSettings.gpsLatitude = unnamed.AppSettings.gpsLongitude = 0; // a fix from the location test
        unnamed.AppSettings.firmwareChecked = true; // its notice only where a test asks for it
        open(new Intent(ctx, StarBook_WF.class).putExtra("NightVision", false));
    }

    /** Opens the screen with the chart's renderer driven, as the launcher does. */
    private void open(Intent intent) {
        // Focus is given after setup, as the system gives it when the window shows.
        controller = Robolectric.buildActivity(StarBook_WF.class, intent).setup().windowFocusChanged(true);
        StarChartGLSurfaceView chart = controller.get().findViewById(R.id.starchartGLSurfaceView1);
        // The GL callbacks are called by hand with null arguments and a 480 by 800 surface.
        // Live.frame then draws one frame each time until polls.
        chart.renderer.onSurfaceCreated(null, null);
        chart.renderer.onSurfaceChanged(null, 480, 800);
        Live.frame = () -> chart.renderer.onDrawFrame(null);
    }

    @After
    public void tearDown() {
        Live.frame = null;
        // The full lifecycle runs down, so timers stop and the screen stores what it stores on
        // leaving.
        controller.pause().stop().destroy();
        mount.close();
    }

    @Test
    public void chartLoadsAndTheFirstQueriesReachTheMount() {
        StarBook_WF screen = controller.get();
        // Waits for the chart's load to reach 100 before looking for the first queries.
        assertTrue(Live.until(() -> screen.chartView.loadProgress == 100, 20000));
        assertTrue(Live.until(() -> mount.received().contains("$SYLTM?"), 20000));
        // Once the clock query has gone out, the version and status queries must already have gone
        // too.
        assertTrue(mount.received().contains("$SYVER?"));
        assertTrue(mount.received().contains("$MTSTA?"));
    }

    @Test
    public void statusReplyShowsThePositionLabels() {
        StarBook_WF screen = controller.get();
        TextView raDec = screen.findViewById(R.id.textViewRaDec);
        TextView altAz = screen.findViewById(R.id.textViewAltAz);
        // The label's first line starts with "RA " once a status reply has been shown. Its second
        // line holds Dec.
        assertTrue(Live.until(() -> raDec.getText().toString().startsWith("RA "), 20000));
        // The stand-in starts pointing at the pole: Dec +90, Az 0, Alt = its latitude.
        assertEquals("Dec 90°0'0\"", raDec.getText().toString().split("\n")[1]);
        assertEquals("Az 0°0'0\"\nAlt 80°0'0\"", altAz.getText().toString());
    }

    /** Opens the Select list and taps the kind in this row; the list that follows takes its place. */
    private static ListView openKind(StarBook_WF screen, int row) {
        // Each tap is sent as touch events at the button's centre. It fails if the button is not
        // wholly on screen.
        Live.tapOnScreen(screen.findViewById(R.id.buttonKindSel));
        ListView list = screen.findViewById(R.id.listView1obj);
        tapRow(list, row);
        return list;
    }

    /** The next screen opened for a result, past the location question that the chart's load may ask first. */
    private static org.robolectric.shadows.ShadowActivity.IntentForResult nextStarted(StarBook_WF screen) {
        org.robolectric.shadows.ShadowActivity.IntentForResult next;
        // Request code 101 is the location prompt's, as the permission test passes it to
        // onRequestPermissionsResult. Those entries are skipped, and null is returned when nothing
        // else started.
        do next = shadowOf(screen).getNextStartedActivityForResult(); while (next != null && next.requestCode == 101);
        return next;
    }

    /** Taps the row where it shows, once the list has slid onto the screen. */
    private static void tapRow(ListView list, int row) {
        boolean ok = Live.until(() -> {
            // ListView children exist only for visible rows, so the row is turned into a child
            // index by subtracting the first visible position.
            android.view.View v = list.getChildAt(row - list.getFirstVisiblePosition());
            if (v != null && list.getAdapter() != null && Live.onScreen(v)) return true;
            // the finger scrolls down to a row below the screen's edge
            if (list.getAdapter() != null && row >= list.getLastVisiblePosition()) list.smoothScrollToPosition(row);
            return false;
        }, 5000);
        assertTrue("row " + row + " never came on screen", ok);
        // The child is looked up again, since the list may have moved between the poll and the
        // tap.
        Live.tapOnScreen(list.getChildAt(row - list.getFirstVisiblePosition()));
    }

    @Test
    public void theCloseButtonBesideTheListClosesIt() {
        StarBook_WF screen = controller.get();
        Live.tapOnScreen(screen.findViewById(R.id.buttonKindSel));
        ListView list = screen.findViewById(R.id.listView1obj);
        // Tapping Select must show the list before the close button is tried.
        assertTrue(list.isShown());
        Live.tapOnScreen(screen.findViewById(R.id.imageButton1obj));
        assertTrue(Live.until(() -> !list.isShown(), 2000));
    }

    private static ObjectListAdapter.SearchType kind(ListView list) {
        // Null while the adapter is not an ObjectListAdapter, so waits on kind keep polling.
        return list.getAdapter() instanceof ObjectListAdapter ? ((ObjectListAdapter) list.getAdapter()).searchType : null;
    }

    private void gotoM1(StarBook_WF screen) {
        ListView list = openKind(screen, 2); // Messier objects
        assertTrue(Live.until(() -> kind(list) == ObjectListAdapter.SearchType.MESSIER, 5000));
        tapRow(list, 1); // M1
        // The goto confirmation's OK is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Type 3 with the name "M1" last is the form a catalogue goto takes on the link.
        assertTrue(mount.received().toString(), Live.until(() -> mount.received().stream().anyMatch(c -> c.startsWith("$MTTGT=3,") && c.endsWith(",M1")), 20000));
    }

    @Test
    public void aMessierObjectChosenFromTheListIsSentAsTheGotoTargetAndTheSlewsEndChimes() {
        StarBook_WF screen = controller.get();
        scopeMode(screen);
        gotoM1(screen);
        // Scope mode keeps polling the mount, so the slew shows in slewing, and the sound at its
        // end can play.
        assertTrue(Live.until(() -> screen.slewing, 10000));
        assertTrue(Live.until(() -> shadowOf(screen.soundPool).wasResourcePlayed(R.raw.sound2), 10000));
    }

    @Test
    public void alignmentOnTheTargetIsCheckedThenAdded() {
        StarBook_WF screen = controller.get();
        gotoM1(screen);
        // once the slew is over the mount reports tracking, and the check says the point may be added
        String offer = screen.getString(R.string.dialog_align_align);
        assertTrue(Live.until(() -> {
            Live.tapOnScreen(screen.findViewById(R.id.buttonAlign));
            return Live.until(() -> dialogWith(offer) != null, 1500);
        }, 30000));
        dialogWith(offer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the offer must send the M1 point.
        assertTrue(mount.received().toString(), Live.until(() -> mount.received().contains("$ALIGN=0,0,0,M1"), 10000));
    }

    @Test
    public void whatTheScreenStoresOnLeavingIsReadBackAtTheNextStart() {
        StarBook_WF screen = controller.get();
        boolean auto = screen.chartView.autoDirAngle;
        // Toggles the chart view's automatic direction setting.
        screen.findViewById(R.id.imageButtonMoveMode).performClick(); // auto direction on or off
        assertEquals(!auto, screen.chartView.autoDirAngle);
        // Destroying the screen makes it store its state on leaving.
        controller.pause().stop().destroy();

        // A new screen from the same intent must read the stored setting back.
        controller = Robolectric.buildActivity(StarBook_WF.class, controller.getIntent()).setup();
        assertEquals(!auto, controller.get().chartView.autoDirAngle);
    }

    @Test
    public void inApModeBackToDPadClosesTheChartWithoutChangingMode() {
        controller.pause().stop().destroy();
        // AP mode is set while no screen is open, so the reopened screen starts in it.
        unnamed.AppSettings.apMode = true;
        open(controller.getIntent());
        StarBook_WF screen = controller.get();
        assertFalse(screen.findViewById(R.id.buttonLock).isShown()); // one BACK TO D-PAD, in the lock button's stead
        Live.tapOnScreen(screen.findViewById(R.id.buttonGoBack));
        // The go-back button must finish the screen at once, with ChangeMode false in its result.
        assertTrue(screen.isFinishing());
        assertFalse(shadowOf(screen).getResultIntent().getBooleanExtra("ChangeMode", true));
    }

    @Test
    public void theGuideGoesOnAtTheStepItWasLeftAtAndOpeningAListMovesItOn() {
        controller.pause().stop().destroy();
        // The guide's step is stored as the ShowList ordinal before the screen opens, so it
        // resumes there.
        RuntimeEnvironment.getApplication().getSharedPreferences("StarBookGLStartUp", 0).edit()
                .putInt("Tutorial", StarBook_WF.ScreenState.ShowList.ordinal()).commit();
        open(controller.getIntent());
        StarBook_WF screen = controller.get();
        assertEquals(StarBook_WF.ScreenState.ShowList, screen.uiState);
        openKind(screen, 2); // Messier objects
        // Opening a list moves the guide to ListTap, and the observation state records the same
        // step.
        assertTrue(Live.until(() -> screen.uiState == StarBook_WF.ScreenState.ListTap, 5000));
        assertEquals(StarBook_WF.ScreenState.ListTap.ordinal(), screen.observationState.step);
    }

    @Test
    public void aLongPressOnTheModeImageStartsTracking() {
        StarBook_WF screen = controller.get();
        // A long press on the footer mode image asks first. Its OK must send a goto with the name
        // TRACKING.
        screen.findViewById(R.id.imageViewBmp).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(mount.received().toString(), Live.until(() -> mount.received().stream().anyMatch(c -> c.startsWith("$MTTGT=3,") && c.endsWith(",TRACKING")), 10000));
    }

    @Test
    public void anOlderWirelessUnitIsOfferedTheBundledFirmwareOnce() {
        unnamed.AppSettings.firmwareChecked = false; // before the chart has loaded and asked
        StarBook_WF screen = controller.get();
        // the stand-in reports 1.00; the bundled image is 1.10
        assertTrue(Live.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals(screen.getString(R.string.dialog_firmeware_update)), 20000));
        Live.run(3000); // the replies to the other $SYVER? queries open no other notice
        // Across all dialogs shown so far, exactly one carries that message.
        assertEquals(1, ShadowAlertDialog.getShownDialogs().stream().filter(d -> d instanceof android.app.AlertDialog
                && String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()).equals(screen.getString(R.string.dialog_firmeware_update))).count());
        // Accepting must start UpdateFirmeware for a result, with request code 1007.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Live.run(100);
        org.robolectric.shadows.ShadowActivity.IntentForResult next = nextStarted(screen);
        assertEquals(jp.co.norvirel.StarBook_WF.Dialog.UpdateFirmeware.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(1007, next.requestCode);
    }

    @Test
    public void theZoomSliderZoomsTheChart() {
        StarBook_WF screen = controller.get();
        // Kept to check that the zoom grew, not only that it equals 10.
        float before = screen.chartView.zoom;
        screen.zoomSeekBar.setProgress(screen.lastKey - 100); // level 100: ten times
        // The slider change must set the chart's zoom at once, with no waiting.
        assertEquals(10.0f, screen.chartView.zoom, 1e-3);
        assertTrue(before < screen.chartView.zoom);
    }

    /** A finger's touch on the window: what no view takes reaches the screen's onTouchEvent. */
    private static void touch(StarBook_WF screen, int action, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        // Sent to the decor view, so views that take the touch get it first and only what is left
        // reaches the screen.
        screen.getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void inMoveModeADragMovesTheMountAndReleaseStopsIt() {
        StarBook_WF screen = controller.get();
        assertTrue(Live.until(() -> mount.received().contains("$MTSTA?"), 30000)); // the link is up
        touch(screen, android.view.MotionEvent.ACTION_DOWN, 10, 10); // left of the top bar: move mode
        touch(screen, android.view.MotionEvent.ACTION_UP, 10, 10);
        // The drag goes 80 pixels right and 2 down from (150, 100).
        touch(screen, android.view.MotionEvent.ACTION_DOWN, 150, 100);
        touch(screen, android.view.MotionEvent.ACTION_MOVE, 230, 102);
        // The regex matches a move whose last two fields are both zero, with or without a sign.
        // Such a move does not count as a real one here.
        assertTrue(mount.received().toString(), Live.until(() -> mount.received().stream().anyMatch(c -> c.startsWith("$MTMV") && !c.matches(".*,-?0\\.0,-?0\\.0")), 10000));
        touch(screen, android.view.MotionEvent.ACTION_UP, 230, 102);
        // Lifting the finger must send a move ending in two zero speeds.
        assertTrue(mount.received().toString(), Live.until(() -> mount.received().stream().anyMatch(c -> c.startsWith("$MTMV") && c.endsWith(",0.0,0.0")), 10000));
    }

    @Test
    public void theModeImageSwitchesBetweenChartAndScopeAndTheImagesFollow() {
        StarBook_WF screen = controller.get();
        android.widget.ImageView header = screen.findViewById(R.id.imageViewMode);
        android.widget.ImageView footer = screen.findViewById(R.id.imageViewBmp);
        int before = screen.chartView.cameraMode;
        // Visits the other camera mode first, then the starting one. Each tap must change the mode
        // and both images together.
        for (int mode : new int[] {before == 1 ? 2 : 1, before == 1 ? 1 : 2}) {
            Live.tapOnScreen(screen.findViewById(R.id.imageViewUnder));
            assertEquals(mode, screen.chartView.cameraMode);
            // Mode 2 pairs mode_scope with bmp_scope. Mode 1 pairs mode_chart with bmp_scope2.
            assertEquals(mode == 2 ? R.drawable.mode_scope : R.drawable.mode_chart, shadowOf(header.getDrawable()).getCreatedFromResId());
            assertEquals(mode == 2 ? R.drawable.bmp_scope : R.drawable.bmp_scope2, shadowOf(footer.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void nightViewChosenInSettingsReopensTheScreenInTheOtherTheme() {
        StarBook_WF screen = controller.get();
        // This button opens SettingsDialog for a result, which is built from the started intent.
        screen.findViewById(R.id.imageButtonScroll).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult next = nextStarted(screen);
        jp.co.norvirel.StarBook_WF.Dialog.SettingsDialog settings =
                Robolectric.buildActivity(jp.co.norvirel.StarBook_WF.Dialog.SettingsDialog.class, next.intent).setup().get();
        settings.findViewById(R.id.segment1r).performClick(); // night view on
        settings.findViewById(R.id.textView10).performClick(); // Close
        // The settings result goes to the chart. The chart must finish with ChangeMode true, so it
        // is opened again in the other theme.
        shadowOf(screen).receiveResult(next.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("ChangeMode", false));
    }

    @Test
    public void advancedsNamesAndLinesReachTheChartAfterClose() {
        StarBook_WF screen = controller.get();
        screen.findViewById(R.id.imageButtonScroll).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult toSettings = nextStarted(screen);
        jp.co.norvirel.StarBook_WF.Dialog.SettingsDialog settings =
                Robolectric.buildActivity(jp.co.norvirel.StarBook_WF.Dialog.SettingsDialog.class, toSettings.intent).setup().get();
        settings.findViewById(R.id.textView11).performClick(); // Advanced
        // The advanced screen is started for a result by the settings screen, not by the chart.
        org.robolectric.shadows.ShadowActivity.IntentForResult toAdvanced = shadowOf(settings).getNextStartedActivityForResult();
        jp.co.norvirel.StarBook_WF.Dialog.SettingsDialog2 advanced =
                Robolectric.buildActivity(jp.co.norvirel.StarBook_WF.Dialog.SettingsDialog2.class, toAdvanced.intent).setup().get();
        advanced.findViewById(R.id.segment1r).performClick(); // star names on
        advanced.findViewById(R.id.segment4r).performClick(); // constellation lines on
        advanced.findViewById(R.id.textView10).performClick(); // Close
        // Results travel back through both screens in order: advanced to settings, then settings
        // to the chart.
        shadowOf(settings).receiveResult(toAdvanced.intent, shadowOf(advanced).getResultCode(), shadowOf(advanced).getResultIntent());
        settings.findViewById(R.id.textView10).performClick(); // Close
        shadowOf(screen).receiveResult(toSettings.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertTrue(screen.chartView.showConstellations); // drawn as star names
        assertTrue(screen.chartView.showGrid); // drawn as constellation lines
        assertFalse(screen.chartView.showBrightStars); // the constellation names stay off
        // Both settings are static, so they are turned off again for later tests.
        unnamed.AppSettings.showStarName = unnamed.AppSettings.showConstellationLine = false;
    }

    @Test
    public void anNgcNumberTypedInTheFieldIsListedStarredWhenUpAndSentAsTheTarget() {
        StarBook_WF screen = controller.get();
        farNorth(screen);
        // Row 3 of the Select list is the NGC number search. Live.run lets the list slide in
        // before typing.
        ListView list = openKind(screen, 3); // NGC by number
        Live.run(500);
        android.widget.EditText number = screen.findViewById(R.id.editViewNgc);
        number.setText("104");
        // The typed number filters the list. The first entry, row 1, must be that NGC object.
        assertTrue(Live.until(() -> kind(list) == ObjectListAdapter.SearchType.NGC
                && "NGC104".equals(((ObjectListAdapter) list.getAdapter()).starNames[1]), 5000));
        // From 80 degrees north a Dec of -72 never rises, so its type mark is left blank.
        assertEquals(" \u3000 ", ((ObjectListAdapter) list.getAdapter()).typeNames[1]); // Dec -72: never rises there
        number.setText("224");
        assertTrue(Live.until(() -> "NGC224".equals(((ObjectListAdapter) list.getAdapter()).starNames[1]), 5000));
        // Dec +41 stays up at 80 degrees north, so it gets the star mark.
        assertEquals(" \u2606 ", ((ObjectListAdapter) list.getAdapter()).typeNames[1]); // Dec +41: never sets there
        tapRow(list, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Type 3 with the NGC name last must reach the mount.
        assertTrue(mount.received().toString(), Live.until(() -> mount.received().stream().anyMatch(c -> c.startsWith("$MTTGT=3,") && c.endsWith(",NGC224")), 20000));
    }

    private static String dialogMessage() {
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Empty when no dialog has been shown or the latest one is closed.
        return d != null && d.isShowing() ? shadowOf(d).getMessage().toString() : "";
    }

    /** The showing dialog with this message, whichever others came up after it (the firmware notice may). */
    private static android.app.AlertDialog dialogWith(String message) {
        // Scans every dialog shown so far and returns the first one still showing with exactly
        // this message. Returns null when there is none.
        for (android.app.Dialog d : ShadowAlertDialog.getShownDialogs()) {
            if (d instanceof android.app.AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()))) {
                return (android.app.AlertDialog) d;
            }
        }
        return null;
    }

    /** Waits for the first status reply, then leaves the screen in scope mode, which polls the mount. */
    private static void scopeMode(StarBook_WF screen) {
        TextView raDec = screen.findViewById(R.id.textViewRaDec);
        // The first status reply has arrived when the label starts with "RA ".
        assertTrue(Live.until(() -> raDec.getText().toString().startsWith("RA "), 20000));
        // camIndex 2 is taken as scope mode. One tap on the footer image switches from the chart
        // to it.
        if (screen.camIndex != 2) screen.findViewById(R.id.imageViewUnder).performClick();
    }

    @Test
    public void aTouchDuringASlewStopsTheMountAndOffersToGoAgain() {
        StarBook_WF screen = controller.get();
        scopeMode(screen);
        gotoM1(screen);
        assertTrue(Live.until(() -> screen.slewing, 10000));
        // A touch on the chart while slewing must send the stop command $MTSTP=1.
        touch(screen, android.view.MotionEvent.ACTION_DOWN, 150, 400);
        assertTrue(mount.received().toString(), Live.until(() -> mount.received().contains("$MTSTP=1"), 5000));
        assertEquals(screen.getString(R.string.dialog_goto_restart), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After OK the restart question must close, with no copy of it left showing.
        assertTrue(Live.until(() -> dialogWith(screen.getString(R.string.dialog_goto_restart)) == null, 2000)); // one question, none left behind
        // Going again must send the M1 goto a second time, for two in all.
        assertTrue(Live.until(() -> mount.received().stream().filter(c -> c.startsWith("$MTTGT=3,") && c.endsWith(",M1")).count() == 2, 10000));
    }

    @Test
    public void aMountStoppedPastTheMeridianLimitShowsTheStop() {
        StarBook_WF screen = controller.get();
        scopeMode(screen);
        // A long press asks to track where the mount points, and OK confirms it.
        screen.findViewById(R.id.imageViewBmp).performLongClick(); // track where it points, at the meridian
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Live.until(() -> mount.received().stream().anyMatch(c -> c.endsWith(",TRACKING")), 10000));
        unnamed.AppSettings.moOver2 = -100; // Settings' meridian limit moved to 10 degrees before the meridian
        // The raised flag makes the screen use the new limit. The mount's forced stop must then
        // appear as a dialog.
        unnamed.AppSettings.meridianSettingsChanged = true;
        assertTrue(mount.received().toString(), Live.until(() -> dialogWith(screen.getString(R.string.forced_stop_over)) != null, 20000));
    }

    @Test
    public void theMountIsInitialisedWhenTheStartAskedForIt() {
        controller.pause().stop().destroy();
        // Set before the screen opens, so the new screen must send $MTINI=1.
        unnamed.AppSettings.resetRequested = true; // LaunchDialog's "initialise the mount" answer
        open(controller.getIntent());
        assertTrue(mount.received().toString(), Live.until(() -> mount.received().contains("$MTINI=1"), 20000));
    }

    @Test
    public void theAlignmentListOffersToDeleteAPoint() {
        StarBook_WF screen = controller.get();
        // The mount will answer with one alignment point.
        mount.answer("$ALIGN=0,0,0,M1"); // one point already on the mount
        // A long press on Align lists the mount's points. Row 1 is that point, and OK must delete
        // point 0.
        screen.findViewById(R.id.buttonAlign).performLongClick();
        ListView list = screen.findViewById(R.id.listView1obj);
        assertTrue(Live.until(() -> kind(list) == ObjectListAdapter.SearchType.ALIGN, 10000));
        tapRow(list, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(mount.received().toString(), Live.until(() -> mount.received().contains("$ALDEL=0"), 10000));
    }

    @Test
    public void inScopeModeTheChartFollowsTheMount() {
        StarBook_WF screen = controller.get();
        scopeMode(screen);
        // the stand-in points at the pole, as high as its latitude
        assertTrue(Live.until(() -> Math.abs(screen.chartView.altitude - 80.0) < 0.5, 10000));
    }

    @Test
    public void theClockLabelAdvances() {
        TextView clock = controller.get().findViewById(R.id.textView5t);
        // Waits until the label shows a two-digit hours, minutes and seconds time. It must then
        // change within 3 seconds.
        assertTrue(Live.until(() -> clock.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"), 20000));
        String first = clock.getText().toString();
        assertTrue(Live.until(() -> !clock.getText().toString().equals(first), 3000));
    }

    private static void type(android.app.Activity screen, int id, String text) {
        ((android.widget.EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void aCometAddedInTheEditorIsListedItsGotoSendsItsElementsFirstAndItCanBeCorrectedAndDeleted() {
        StarBook_WF screen = controller.get();
        // Row 11 of the Select list is comets. The list's last row is the entry that adds a comet.
        ListView list = openKind(screen, 11); // comets
        assertTrue(Live.until(() -> kind(list) == ObjectListAdapter.SearchType.COMET, 5000));
        ObjectListAdapter comets = (ObjectListAdapter) list.getAdapter();
        tapRow(list, comets.getCount() - 1); // add a comet
        org.robolectric.shadows.ShadowActivity.IntentForResult edit = nextStarted(screen);
        // The editor is started with request code 1005.
        assertEquals(1005, edit.requestCode);
        SetCometElDialog editor = Robolectric.buildActivity(SetCometElDialog.class, edit.intent).setup().get();
        type(editor, R.id.editView1n, "C/2020 F3");
        type(editor, R.id.editView2n, "NEOWISE");
        type(editor, R.id.editView3n, "2020/07/03.6796"); // perihelion time
        type(editor, R.id.editView4n, "37.2785");
        type(editor, R.id.editView5n, "61.0107");
        type(editor, R.id.editView6n, "128.9375");
        type(editor, R.id.editView7n, "0.294654");
        type(editor, R.id.editView8n, "0.999176");
        editor.findViewById(R.id.textView10).performClick();
        // The editor's result is passed to the chart with RESULT_OK, as the system would pass it.
        shadowOf(screen).receiveResult(edit.intent, android.app.Activity.RESULT_OK, shadowOf(editor).getResultIntent());

        ObjectListAdapter listed = (ObjectListAdapter) list.getAdapter();
        assertEquals(ObjectListAdapter.SearchType.COMET, listed.searchType);
        // The new comet sits just above the add row, at count - 2.
        tapRow(list, listed.getCount() - 2); // the new comet, above "add"
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // goto
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The goto must use type 14 with the comet's id.
        assertTrue(mount.received().toString(), Live.until(() -> mount.received().stream().anyMatch(c -> c.startsWith("$MTTGT=14,0,0,C/2020 F3")), 20000));
        java.util.List<String> sent = mount.received();
        // indexOf("") gives -1 when no $MTCMT line was sent, so the check below also proves it was
        // sent, and before the type 14 goto.
        int elements = sent.indexOf(sent.stream().filter(c -> c.startsWith("$MTCMT=2020,")).findFirst().orElse(""));
        assertTrue(sent.toString(), elements >= 0 && elements < sent.indexOf(sent.stream().filter(c -> c.startsWith("$MTTGT=14,")).findFirst().get()));

        // The comet count before editing, to show that a correction replaces in place and a delete
        // removes one.
        int stored = screen.chartConfig.comets.size();
        assertTrue(Live.until(() -> kind(list) == ObjectListAdapter.SearchType.COMET, 5000)); // the list stays over the Select button
        Live.run(600); // the list slides back after the goto
        tapRow(list, list.getAdapter().getCount() - 2);
        // Menu item 1 corrects the comet. The editor must open filled with its current name.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // correct the elements
        edit = nextStarted(screen);
        editor = Robolectric.buildActivity(SetCometElDialog.class, edit.intent).setup().get();
        assertEquals("NEOWISE", ((TextView) editor.findViewById(R.id.editView2n)).getText().toString());
        type(editor, R.id.editView2n, "NEOWISE B");
        editor.findViewById(R.id.textView10).performClick();
        shadowOf(screen).receiveResult(edit.intent, android.app.Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        assertEquals(stored, screen.chartConfig.comets.size()); // replaced in place
        // The stored comet text must carry the new name.
        assertTrue(screen.loadCometElement().contains("NEOWISE B"));

        tapRow(list, list.getAdapter().getCount() - 2); // the list is shown again
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // delete
        // Menu item 2 deletes the comet from both the list and the stored text.
        assertEquals(stored - 1, screen.chartConfig.comets.size());
        assertTrue(screen.loadCometElement().indexOf("C/2020 F3") < 0); // and stored without it
    }

    @Test
    public void pecRecordingFromSettingsIsStartedAndTheLockButtonPausesIt() {
        StarBook_WF screen = controller.get();
        screen.findViewById(R.id.imageButtonScroll).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult settings = nextStarted(screen);
        // what SettingsDialog returns when its recording countdown ends (SettingsDialogTest drives that)
        shadowOf(screen).receiveResult(settings.intent, android.app.Activity.RESULT_OK, new Intent().putExtra("PecStart", true));
        // The result that starts recording must send $MTPEC=3 and show the PEC label.
        assertTrue(mount.received().toString(), Live.until(() -> mount.received().contains("$MTPEC=3"), 10000));
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.textViewPec).getVisibility());
        screen.findViewById(R.id.buttonLock).performClick();
        // The lock button's menu item 0 must send $MTPEC=4.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(mount.received().toString(), Live.until(() -> mount.received().contains("$MTPEC=4"), 10000));
    }

    private static void sense(android.hardware.SensorManager sensors, int type, float... values) {
        // Builds one event for the default sensor of that type and sends it to every registered
        // listener. The timestamp is now.
        shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(type)).setValues(values).setTimestamp(System.nanoTime()).build());
    }

    @Test
    public void afterAQuickTapPointingThePhoneTurnsTheChart() {
        // The sensors are added between pause and resume, so they exist when the screen resumes.
        controller.pause();
        android.hardware.SensorManager sensors = (android.hardware.SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_MAGNETIC_FIELD));
        controller.resume();
        StarBook_WF screen = controller.get();
        // Pointing mode is used from the chart mode.
        chartMode(screen);
        // a quick tap (released within 100 ms) starts pointing mode; a busy machine may take longer
        assertTrue(Live.until(() -> {
            touch(screen, android.view.MotionEvent.ACTION_DOWN, 160, 150);
            touch(screen, android.view.MotionEvent.ACTION_UP, 160, 150);
            return screen.chartView.pendingTap;
        }, 3000));
        double[] seen = new double[2];
        float[][] fields = {{0f, 30f, -30f}, {30f, 30f, 0f}}; // the phone upright, then turned a quarter
        for (int k = 0; k < 2; k++) {
            for (int i = 0; i < 20; i++) {
                // Twenty pairs of readings with gravity along the phone's y axis and the field
                // given in fields[k].
                sense(sensors, android.hardware.Sensor.TYPE_ACCELEROMETER, 0f, 9.8f, 0f);
                sense(sensors, android.hardware.Sensor.TYPE_MAGNETIC_FIELD, fields[k]);
            }
            // The chart's azimuth must settle within 0.1 of the screen's target before it is read.
            assertTrue(Live.until(() -> Math.abs(screen.chartView.azimuth - screen.targetAzimuth) < 0.1, 5000));
            seen[k] = screen.chartView.azimuth;
        }
        // The two field directions differ by a quarter turn, so the azimuths must differ by 90
        // degrees, within 1.
        assertEquals(90.0, Math.abs(seen[1] - seen[0]), 1.0);
    }

    @Test
    public void aRefusedLocationIsToldAndAGrantedFixMovesTheChartsSite() {
        StarBook_WF screen = controller.get();
        String fine = android.Manifest.permission.ACCESS_FINE_LOCATION;
        // The chart asks for location once it has loaded. Code 101 is then answered with a denial,
        // which must show the toast.
        assertTrue(Live.until(() -> shadowOf(screen).getLastRequestedPermission() != null, 20000)); // asked once the chart has loaded
        screen.onRequestPermissionsResult(101, new String[] {fine}, new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals(screen.getString(R.string.Location_Confarm), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(fine);
        android.location.LocationManager locations = (android.location.LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        // After a grant with GPS enabled, a simulated fix must move the chart's site.
        screen.onRequestPermissionsResult(101, new String[] {fine}, new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.9);
        fix.setLongitude(18.4);
        shadowOf(locations).simulateLocation(fix);
        Live.run(100);
        assertEquals(-33.9, screen.chartView.latitude, 1e-3);
        assertEquals(18.4, screen.chartView.longitude, 1e-3);

        unnamed.AppSettings.locActive = true; // a place set by hand goes before the fix, with its own time zone
        unnamed.AppSettings.locLatitude = 19.1f;
        unnamed.AppSettings.locLongitude = 72.9f;
        unnamed.AppSettings.locTimezone = 5.5f;
        fix.setLatitude(-34.0);
        // The listener is called directly with the changed fix.
        screen.locationListener.onLocationChanged(fix); // the next fix, a minute on
        Live.run(100);
        // With a place set by hand, its latitude and its 5.5-hour zone win over the fix.
        assertEquals(19.1, screen.chartView.latitude, 1e-3);
        assertEquals(5.5, screen.chartView.timeZone, 1e-3);
        controller.pause(); // leaving stores the fix for the next start
        // Pausing stores the latest fix, -34.0, in preferences and in AppSettings.
        assertEquals(-34.0, RuntimeEnvironment.getApplication().getSharedPreferences("StarBookGLStartUp", 0).getFloat("GpsLatitude", 0), 1e-3);
        assertEquals(-34.0, unnamed.AppSettings.gpsLatitude, 1e-3);
        controller.resume(); // and back, the fixes come again

        unnamed.AppSettings.locActive = false;
        fix.setLatitude(-35.0);
        // With the hand-set place off, the next fix moves the chart again.
        shadowOf(locations).simulateLocation(fix);
        Live.run(100);
        assertEquals(-35.0, screen.chartView.latitude, 1e-3);
    }

    @Test
    public void aLostMountBringsTheCannotConnectPromptAndWorkOfflineStopsTheLink() {
        StarBook_WF screen = controller.get();
        TextView raDec = screen.findViewById(R.id.textViewRaDec);
        // The link is up once a status reply is shown.
        assertTrue(Live.until(() -> raDec.getText().toString().startsWith("RA "), 20000));
        mount.close(); // the Wireless Unit is switched off
        android.view.View prompt = screen.findViewById(R.id.textViewProlog);
        // The prompt may take up to a minute to appear after the mount stops answering.
        assertTrue(Live.until(() -> prompt.getVisibility() == android.view.View.VISIBLE, 60000));
        Live.run(1000);
        assertEquals(android.view.View.VISIBLE, prompt.getVisibility()); // it stays while the mount is away
        screen.findViewById(R.id.buttonCansel).performClick(); // "not now"
        // Declining the prompt must set the link offline and hide the prompt.
        assertTrue(screen.wifiCom.offline);
        assertTrue(Live.until(() -> prompt.getVisibility() != android.view.View.VISIBLE, 2000));
    }

    @Test
    public void nightViewColoursTheWholeScreen() {
        unnamed.AppSettings.nightMode = true; // as Settings sets it before the screen is reopened
        controller.pause().stop().destroy();
        // The screen is reopened with the NightVision extra on.
        open(new Intent(RuntimeEnvironment.getApplication(), StarBook_WF.class).putExtra("NightVision", true));
        StarBook_WF screen = controller.get();
        for (int id : new int[] {R.id.textViewSubHeader, R.id.buttonRect1, R.id.buttonRect4}) {
            // These three controls must all use the same night text colour.
            assertEquals(android.graphics.Color.rgb(128, 64, 0), ((TextView) screen.findViewById(id)).getCurrentTextColor());
        }
        assertEquals(android.graphics.Color.rgb(80, 0, 0), ((TextView) screen.findViewById(R.id.textViewObjName)).getCurrentTextColor());
    }

    /** Waits for the chart, then leaves the screen in chart mode. */
    private static void chartMode(StarBook_WF screen) {
        TextView raDec = screen.findViewById(R.id.textViewRaDec);
        // Waits for inDialog and a status reply before switching modes.
        assertTrue(Live.until(() -> screen.inDialog && raDec.getText().toString().startsWith("RA "), 20000));
        // At most two taps are made, until camIndex reaches 1.
        for (int i = 0; i < 2 && screen.camIndex != 1; i++) screen.findViewById(R.id.imageViewUnder).performClick();
        assertEquals(1, screen.camIndex);
    }

    @Test
    public void theGotoButtonListsWhatIsAtTheChartCentreAndSendsIt() {
        StarBook_WF screen = controller.get();
        chartMode(screen);
        // The view is turned to azimuth 0, altitude 45, so what lies at the centre is above the
        // horizon.
        screen.chartView.setViewDirection(0.0, 45.0); // looking up, above the horizon
        screen.findViewById(R.id.imageButtonGoto).performClick();
        ListView list = screen.findViewById(R.id.listView1obj);
        // The Goto button lists what is near the centre. Row 1 is the nearest, and its goto must
        // be sent.
        assertTrue(Live.until(() -> kind(list) == ObjectListAdapter.SearchType.CHART_CENTER, 5000));
        tapRow(list, 1); // what is nearest the centre
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(mount.received().toString(), Live.until(() -> mount.received().stream().anyMatch(c -> c.startsWith("$MTTGT=")), 20000)); // a star, or a planet when one is nearest
    }

    @Test
    public void homeIsSentAsAHomeGoto() {
        StarBook_WF screen = controller.get();
        // Row 13 is the home position. It asks for confirmation straight away, with no list after
        // it.
        openKind(screen, 13); // home position
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Home is sent as type 1 with the name Home.
        assertTrue(mount.received().toString(), Live.until(() -> mount.received().stream().anyMatch(c -> c.startsWith("$MTTGT=1,") && c.endsWith(",Home")), 20000));
    }

    @Test
    public void aUserObjectIsWrittenInItsEditorThenSentFromItsMenu() {
        StarBook_WF screen = controller.get();
        ListView list = openKind(screen, 12); // user objects
        assertTrue(Live.until(() -> kind(list) == ObjectListAdapter.SearchType.USER, 5000));
        // Row 1 of the user objects is an empty slot, so tapping it opens the editor with request
        // code 1006.
        tapRow(list, 1); // an empty slot
        org.robolectric.shadows.ShadowActivity.IntentForResult edit = nextStarted(screen);
        assertEquals(1006, edit.requestCode);
        jp.co.norvirel.StarBook_WF.Dialog.SetUserObject editor =
                Robolectric.buildActivity(jp.co.norvirel.StarBook_WF.Dialog.SetUserObject.class, edit.intent).setup().get();
        type(editor, R.id.editView1n, "Mine");
        type(editor, R.id.editViewRaH, "5");
        type(editor, R.id.editViewRaM, "30");
        type(editor, R.id.editViewRaS, "0");
        type(editor, R.id.editViewDecH, "40");
        type(editor, R.id.editViewDecM, "0");
        type(editor, R.id.editViewDecS, "0");
        editor.findViewById(R.id.textView10).performClick();
        // The editor's own result code and intent go back to the chart.
        shadowOf(screen).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        controller.resume(); // back on this screen
        // Back on the chart, the slot's menu is showing. Item 0 is goto.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // goto, from the slot's menu
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // RA 5h 30m 0s is 5 + 30/60 = 5.5 hours, and Dec 40 degrees is 40.0. Both must lead the
        // goto.
        assertTrue(mount.received().toString(), Live.until(() -> mount.received().stream().anyMatch(c -> c.startsWith("$MTTGT=3,5.5,40.0,")), 20000));
    }

    @Test
    public void aSwipeFromTheRightEdgeOpensTheFocalLengthsAndOneSetsTheLens() {
        StarBook_WF screen = controller.get();
        chartMode(screen);
        int right = screen.screenWidth - 5; // above the zoom bar, which takes the edge below
        // A 150-pixel swipe to the left from the right edge opens the focal length list.
        touch(screen, android.view.MotionEvent.ACTION_DOWN, right, 100);
        touch(screen, android.view.MotionEvent.ACTION_MOVE, right - 150, 100);
        touch(screen, android.view.MotionEvent.ACTION_UP, right - 150, 100);
        ListView lenses = screen.findViewById(R.id.listView1focal);
        assertEquals(android.view.View.VISIBLE, lenses.getVisibility());
        lenses.performItemClick(null, 6, 6); // 50 mm
        // Choosing a lens sets the focal length and the two half fields of view from it.
        assertEquals(50.0f, screen.focalLength, 0.0f);
        assertTrue(screen.halfFovX > screen.halfFovY);
        // After the choice the list must hide again within 2 seconds.
        assertTrue(Live.until(() -> lenses.getVisibility() != android.view.View.VISIBLE, 2000));
    }

    @Test
    public void aMoveGoesTheWayTheMountTypeAndTheInvertOptionSayAtNoMoreThanTheModelAllows() {
        StarBook_WF screen = controller.get();
        assertTrue(Live.until(() -> screen.inDialog, 20000)); // loaded: the slider has set the speed
        // A tap at (10, 10) turns move mode on.
        touch(screen, android.view.MotionEvent.ACTION_DOWN, 10, 10); // move mode
        touch(screen, android.view.MotionEvent.ACTION_UP, 10, 10);
        // mount type, invert option, the sign a drag to the right gives
        int[][] cases = {{0, 0, -1}, {0, 1, 1}, {2, 0, 1}, {2, 1, -1}};
        // For each case the drag is the same 80 pixels right, and the sign and command form are
        // read before release.
        for (int[] c : cases) {
            unnamed.AppSettings.lastMotorStatus = c[0];
            unnamed.AppSettings.invertMove = c[1] == 1;
            touch(screen, android.view.MotionEvent.ACTION_DOWN, 150, 100);
            touch(screen, android.view.MotionEvent.ACTION_MOVE, 230, 102);
            assertEquals(c[2], screen.moveDirectionX);
            // Mount type 2 uses the $MTMV2= form and type 0 uses $MTMV1=. The message shows the
            // command actually queued.
            assertTrue(screen.wifiCom.pendingCommand, screen.wifiCom.pendingCommand.startsWith(c[0] == 2 ? "$MTMV2=" : "$MTMV1="));
            touch(screen, android.view.MotionEvent.ACTION_UP, 230, 102);
        }
        // The defaults are restored for the speed check below.
        unnamed.AppSettings.lastMotorStatus = 0;
        unnamed.AppSettings.invertMove = false;
        unnamed.AppSettings.gtSpeedIx = 0; // the slowest speed of this model: 50
        screen.zoomSeekBar.setProgress(screen.lastKey); // widest view, fastest move (400)
        touch(screen, android.view.MotionEvent.ACTION_DOWN, 150, 100);
        touch(screen, android.view.MotionEvent.ACTION_MOVE, 230, 102);
        // The widest view asks for 400, but the model's slowest chosen speed caps it at 50. The
        // right drag with type 0 and no invert gives -50.0, and Dec stays 0.0.
        assertTrue(screen.wifiCom.pendingCommand, screen.wifiCom.pendingCommand.endsWith(",-50.0,0.0"));
        touch(screen, android.view.MotionEvent.ACTION_UP, 230, 102);
    }

    /** A fix far north, where what is north of the equator never sets and what is south never rises. */
    private static void farNorth(StarBook_WF screen) {
        // inDialog shows the chart has loaded, so the site is moved only after that.
        assertTrue(Live.until(() -> screen.inDialog, 20000));
        android.location.Location north = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        north.setLatitude(80.0);
        north.setLongitude(139.0);
        // The fix is passed to the screen's listener directly.
        screen.locationListener.onLocationChanged(north);
        Live.run(2500); // the chart's sky follows the place on its next time step
    }

    @Test
    public void theMessierListStarsOnlyTheObjectsAboveTheHorizon() {
        StarBook_WF screen = controller.get();
        farNorth(screen);
        ListView list = openKind(screen, 2); // Messier objects
        assertTrue(Live.until(() -> kind(list) == ObjectListAdapter.SearchType.MESSIER, 5000));
        // Index 1 is M1 and index 7 is M7, in the list's row order.
        String[] marks = ((ObjectListAdapter) list.getAdapter()).subLabels;
        assertEquals(" \u2606 ", marks[1]); // M1, Dec +22: never sets there
        assertEquals(" \u3000 ", marks[7]); // M7, Dec -35: never rises
    }

    @Test
    public void aGotoBelowTheHorizonIsRefusedByTheMountAndTheStopIsShown() {
        StarBook_WF screen = controller.get();
        ListView list = openKind(screen, 2); // Messier objects
        assertTrue(Live.until(() -> kind(list) == ObjectListAdapter.SearchType.MESSIER, 5000));
        // The screen lets the goto go out, and the mount refuses it. Its forced stop must then be
        // shown.
        tapRow(list, 7); // M7, Dec -35: never up at the mount's 80 degrees north
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(mount.received().toString(), Live.until(() -> dialogWith(screen.getString(R.string.forced_stop_goto)) != null, 20000));
    }

    private static String clock(java.time.LocalDateTime t) {
        // Fields are written without padding, in the same form the mount reports its clock.
        return "$SYLTM=" + t.getYear() + "," + t.getMonthValue() + "," + t.getDayOfMonth() + "," + t.getHour() + "," + t.getMinute() + "," + t.getSecond();
    }

    @Test
    public void aMountClockTwoSecondsOffIsLeftAndFiveSecondsOffIsSetAgain() {
        mount.answer(clock(java.time.LocalDateTime.now().plusSeconds(2)));
        // $SYLED? is taken as the sign that the clock reply has been handled. No place may have
        // been sent by then.
        assertTrue(Live.until(() -> mount.received().contains("$SYLED?"), 30000)); // the clock reply has been handled
        assertTrue(mount.received().stream().noneMatch(c -> c.startsWith("$SYLOC=")));

        controller.pause().stop().destroy();
        // The new answer is set before the screen reopens, so the new screen reads the 5-second
        // offset.
        mount.answer(clock(java.time.LocalDateTime.now().plusSeconds(5)));
        open(controller.getIntent());
        // A 5-second offset must lead to $SYLOC= being sent.
        assertTrue(mount.received().toString(), Live.until(() -> mount.received().stream().anyMatch(c -> c.startsWith("$SYLOC=")), 30000));
    }

    @Test
    public void pastTheMeridianWarningLimitTheWarningShowsAndOkFlipsTheMount() {
        controller.pause().stop().destroy();
        // Set before reopening, so the new screen checks the meridian with it.
        unnamed.AppSettings.moGoto = 100; // Settings' meridian offset: the mount at the pole is past the warning line
        open(controller.getIntent());
        StarBook_WF screen = controller.get();
        assertTrue(mount.received().toString(), Live.until(() -> dialogWith(screen.getString(R.string.cross_over_meridian)) != null, 30000));
        dialogWith(screen.getString(R.string.cross_over_meridian)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK on the warning must send $MTINV=1.
        assertTrue(mount.received().toString(), Live.until(() -> mount.received().contains("$MTINV=1"), 10000));
    }

    @Test
    public void offlineAGotoOnlyCentresAndMarksTheChart() {
        controller.pause().stop().destroy();
        WiFiCom.getInstance().offline = true; // what LaunchDialog's "work offline" leaves
        // Set before reopening, together with the offline link.
        unnamed.AppSettings.tenComMode = true;
        open(controller.getIntent());
        StarBook_WF screen = controller.get();
        openKind(screen, 13); // home position
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Live.run(500);
        // The target is marked on the chart and the camera is in mode 1, with no goto sent.
        assertTrue(screen.chartView.targetPosition != null);
        assertEquals(1, screen.chartView.targetMode); // marked as the object sent: Home
        assertEquals(1, screen.chartView.cameraMode);
        assertTrue(mount.received().stream().noneMatch(c -> c.startsWith("$MTTGT")));
    }

    /** Opens a kind of the Select list, then taps the given rows of the lists that follow and confirms the goto. */
    private void pick(StarBook_WF screen, int kind, int... rows) {
        ListView list = openKind(screen, kind);
        for (int row : rows) {
            // Live.run lets each list slide in before its row is tapped.
            Live.run(600);
            tapRow(list, row);
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void namedStarsConstellationStarsAndCentresAreSentAsTargets() {
        StarBook_WF screen = controller.get();
        // Row 6 is named stars. Each pick must add exactly one type 3 goto, counted across the
        // whole test.
        pick(screen, 6, 1); // a named star
        assertTrue(mount.received().toString(), Live.until(() -> mount.received().stream().filter(c -> c.startsWith("$MTTGT=3,")).count() == 1, 20000));
        // Row 7 is constellations. Row 10 opens Taurus, and row 1 of its stars is alpha.
        pick(screen, 7, 10, 1); // Taurus, then its stars by Bayer letter: alpha
        assertTrue(mount.received().toString(), Live.until(() -> mount.received().stream().filter(c -> c.startsWith("$MTTGT=3,")).count() == 2, 20000));
        // Row 9 is constellation centres.
        pick(screen, 9, 1); // a constellation's centre
        assertTrue(mount.received().toString(), Live.until(() -> mount.received().stream().filter(c -> c.startsWith("$MTTGT=3,")).count() == 3, 20000));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void theButtonRowsWordsStandWhole() {
        StarBook_WF screen = controller.get();
        // SELECT, in its larger text, on one line; ALIGN, BACK TO D-PAD (AP mode's) and LOCK each over their second line
        int[] lines = {R.id.buttonKindSel, 1, R.id.buttonAlign, 2, R.id.buttonGoBack, 2, R.id.buttonLock, 2};
        for (int i = 0; i < lines.length; i += 2) {
            android.widget.TextView b = screen.findViewById(lines[i]);
            // The line count comes from the text's layout, and the message names the button's
            // text.
            assertEquals(b.getText().toString(), lines[i + 1], b.getLayout().getLineCount());
        }
    }

    @Test
    public void theLockButtonHidesTheControlsUntilItsNoticeIsClosed() {
        StarBook_WF screen = controller.get();
        Live.tapOnScreen(screen.findViewById(R.id.buttonLock));
        // Locking hides the Select button and shows the lock notice.
        assertEquals(android.view.View.INVISIBLE, screen.findViewById(R.id.buttonKindSel).getVisibility());
        assertEquals(screen.getString(R.string.message_lock), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Live.run(100);
        // After the notice's OK, the button must be visible again.
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.buttonKindSel).getVisibility());
    }
}
