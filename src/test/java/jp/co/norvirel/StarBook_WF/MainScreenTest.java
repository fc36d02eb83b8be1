package jp.co.norvirel.StarBook_WF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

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
    private ActivityController<StarBook_WF> controller;

    @Before
    public void setUp() throws Exception {
        mount = new MountStandIn(0);
        Live.linkTo(mount.port());
        Context ctx = RuntimeEnvironment.getApplication();
        Live.loadCatalogues();
        unnamed.AppSettings.nightMode = false; // other screens' tests leave these set
        unnamed.AppSettings.apMode = false;
        Intent intent = new Intent(ctx, StarBook_WF.class).putExtra("NightVision", false);
        controller = Robolectric.buildActivity(StarBook_WF.class, intent).setup().windowFocusChanged(true);
        StarChartGLSurfaceView chart = controller.get().findViewById(R.id.starchartGLSurfaceView1);
        chart.renderer.onSurfaceCreated(null, null);
        chart.renderer.onSurfaceChanged(null, 480, 800);
        Live.frame = () -> chart.renderer.onDrawFrame(null);
    }

    @After
    public void tearDown() {
        Live.frame = null;
        controller.pause().stop().destroy();
        mount.close();
    }

    @Test
    public void chartLoadsAndTheFirstQueriesReachTheMount() {
        StarBook_WF screen = controller.get();
        assertTrue(Live.until(() -> screen.chartView.loadProgress == 100, 20000));
        assertTrue(Live.until(() -> mount.received().contains("$SYLTM?"), 20000));
        assertTrue(mount.received().contains("$SYVER?"));
        assertTrue(mount.received().contains("$MTSTA?"));
    }

    @Test
    public void statusReplyShowsThePositionLabels() {
        StarBook_WF screen = controller.get();
        TextView raDec = screen.findViewById(R.id.textViewRaDec);
        TextView altAz = screen.findViewById(R.id.textViewAltAz);
        assertTrue(Live.until(() -> raDec.getText().toString().startsWith("RA "), 20000));
        // The stand-in starts pointing at Dec +90, Az 0, Alt 35.
        assertEquals("Dec 90°0'0\"", raDec.getText().toString().split("\n")[1]);
        assertEquals("Az 0°0'0\"\nAlt 35°0'0\"", altAz.getText().toString());
    }

    @Test
    public void tappingARowOfTheSelectListReportsThatRow() {
        StarBook_WF screen = controller.get();
        screen.findViewById(R.id.buttonKindSel).performClick();
        ListView list = screen.findViewById(R.id.listView1obj);
        ObjectListAdapter adapter = (ObjectListAdapter) list.getAdapter();
        adapter.getView(2, null, list).performClick();
        assertEquals(ObjectListAdapter.SearchType.MESSIER, screen.currentEvent);
    }

    private void gotoM1(StarBook_WF screen) {
        screen.findViewById(R.id.buttonKindSel).performClick();
        ListView list = screen.findViewById(R.id.listView1obj);
        ((ObjectListAdapter) list.getAdapter()).getView(2, null, list).performClick(); // Messier objects
        assertTrue(Live.until(() -> ((ObjectListAdapter) list.getAdapter()).searchType == ObjectListAdapter.SearchType.MESSIER, 5000));
        ((ObjectListAdapter) list.getAdapter()).getView(1, null, list).performClick(); // M1
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(mount.received().toString(), Live.until(() -> mount.received().stream().anyMatch(c -> c.startsWith("$MTTGT=3,") && c.endsWith(",M1")), 20000));
    }

    @Test
    public void aMessierObjectChosenFromTheListIsSentAsTheGotoTarget() {
        gotoM1(controller.get());
    }

    @Test
    public void alignmentOnTheTargetIsCheckedThenAdded() {
        StarBook_WF screen = controller.get();
        gotoM1(screen);
        // once the slew is over the mount reports tracking, and the check says the point may be added
        String offer = screen.getString(R.string.dialog_align_align);
        assertTrue(Live.until(() -> screen.findViewById(R.id.buttonAlign).performClick()
                && Live.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                        && offer.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 1500), 30000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(mount.received().toString(), Live.until(() -> mount.received().contains("$ALIGN=0,0,0,M1"), 10000));
    }

    @Test
    public void whatTheScreenStoresOnLeavingIsReadBackAtTheNextStart() {
        StarBook_WF screen = controller.get();
        boolean auto = screen.chartView.autoDirAngle;
        screen.findViewById(R.id.imageButtonMoveMode).performClick(); // auto direction on or off
        assertEquals(!auto, screen.chartView.autoDirAngle);
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(StarBook_WF.class, controller.getIntent()).setup();
        assertEquals(!auto, controller.get().chartView.autoDirAngle);
    }

    @Test
    public void theSettingsButtonOpensSettingsWithItsRequestCode() {
        StarBook_WF screen = controller.get();
        screen.findViewById(R.id.imageButtonScroll).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(jp.co.norvirel.StarBook_WF.Dialog.SettingsDialog.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(1002, next.requestCode);
    }

    @Test
    public void aLongPressOnTheModeImageStartsTracking() {
        StarBook_WF screen = controller.get();
        screen.findViewById(R.id.imageViewBmp).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(mount.received().toString(), Live.until(() -> mount.received().stream().anyMatch(c -> c.startsWith("$MTTGT=3,") && c.endsWith(",TRACKING")), 10000));
    }

    @Test
    public void anOlderWirelessUnitIsOfferedTheBundledFirmware() {
        StarBook_WF screen = controller.get();
        // the stand-in reports 1.00; the bundled image is 1.10
        assertTrue(Live.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals(screen.getString(R.string.dialog_firmeware_update)), 20000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Live.run(100);
        org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(jp.co.norvirel.StarBook_WF.Dialog.UpdateFirmeware.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(1007, next.requestCode);
    }

    @Test
    public void theZoomSliderZoomsTheChart() {
        StarBook_WF screen = controller.get();
        float before = screen.chartView.zoom;
        screen.zoomSeekBar.setProgress(screen.lastKey - 100); // level 100: ten times
        assertEquals(10.0f, screen.chartView.zoom, 1e-3);
        assertTrue(before < screen.chartView.zoom);
    }

    private static void touch(StarBook_WF screen, int action, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        screen.onTouchEvent(android.view.MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void inMoveModeADragMovesTheMountAndReleaseStopsIt() {
        StarBook_WF screen = controller.get();
        assertTrue(Live.until(() -> mount.received().contains("$MTSTA?"), 30000)); // the link is up
        touch(screen, android.view.MotionEvent.ACTION_DOWN, 10, 10); // left of the top bar: move mode
        touch(screen, android.view.MotionEvent.ACTION_UP, 10, 10);
        touch(screen, android.view.MotionEvent.ACTION_DOWN, 150, 100);
        touch(screen, android.view.MotionEvent.ACTION_MOVE, 230, 102);
        assertTrue(mount.received().toString(), Live.until(() -> mount.received().stream().anyMatch(c -> c.startsWith("$MTMV") && !c.endsWith(",0.0,0.0")), 10000));
        touch(screen, android.view.MotionEvent.ACTION_UP, 230, 102);
        assertTrue(mount.received().toString(), Live.until(() -> mount.received().stream().anyMatch(c -> c.startsWith("$MTMV") && c.endsWith(",0.0,0.0")), 10000));
    }

    @Test
    public void aMountClockFarOffGetsThePlaceAndTheTimeAgain() {
        mount.answer("$SYLTM=2020,1,1,0,0,0"); // the mount's clock six years behind
        String year = "$SYLTM=" + java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) + ",";
        assertTrue(mount.received().toString(), Live.until(() -> mount.received().stream().anyMatch(c -> c.startsWith(year)), 30000));
        assertTrue(mount.received().stream().anyMatch(c -> c.startsWith("$SYLOC=")));
    }

    @Test
    public void theModeImageSwitchesBetweenChartAndScope() {
        StarBook_WF screen = controller.get();
        int before = screen.chartView.cameraMode;
        screen.findViewById(R.id.imageViewUnder).performClick();
        assertEquals(before == 1 ? 2 : 1, screen.chartView.cameraMode);
        screen.findViewById(R.id.imageViewUnder).performClick();
        assertEquals(before == 1 ? 1 : 2, screen.chartView.cameraMode);
    }

    @Test
    public void nightViewChosenInSettingsReopensTheScreenInTheOtherTheme() {
        StarBook_WF screen = controller.get();
        screen.findViewById(R.id.imageButtonScroll).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
        jp.co.norvirel.StarBook_WF.Dialog.SettingsDialog settings =
                Robolectric.buildActivity(jp.co.norvirel.StarBook_WF.Dialog.SettingsDialog.class, next.intent).setup().get();
        settings.findViewById(R.id.segment1r).performClick(); // night view on
        settings.findViewById(R.id.textView10).performClick(); // Close
        shadowOf(screen).receiveResult(next.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("ChangeMode", false));
    }

    @Test
    public void anNgcNumberTypedInTheFieldIsListedAndSentAsTheTarget() {
        StarBook_WF screen = controller.get();
        screen.findViewById(R.id.buttonKindSel).performClick();
        ListView list = screen.findViewById(R.id.listView1obj);
        ((ObjectListAdapter) list.getAdapter()).getView(3, null, list).performClick(); // NGC by number
        Live.run(500);
        ((android.widget.EditText) screen.findViewById(R.id.editViewNgc)).setText("224");
        assertTrue(Live.until(() -> ((ObjectListAdapter) list.getAdapter()).searchType == ObjectListAdapter.SearchType.NGC
                && "NGC224".equals(((ObjectListAdapter) list.getAdapter()).starNames[1]), 5000));
        ((ObjectListAdapter) list.getAdapter()).getView(1, null, list).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(mount.received().toString(), Live.until(() -> mount.received().stream().anyMatch(c -> c.startsWith("$MTTGT=3,") && c.endsWith(",NGC224")), 20000));
    }
}
