/*
 * Runs the WirelessTest screen under Robolectric against a MountStandIn on a free port: the tests
 * type into its command and interval fields, click or tap its buttons, then check the log view,
 * the commands the mount received, the screen's intervalMs and AppSettings.intervalValue.
 * Live.until and Live.run let the screen and the link work while the test waits.
 */
package jp.co.norvirel.StarBook_WF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import mount.MountStandIn;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WirelessConsoleTest {
    private MountStandIn mount;

    @Before
    public void setUp() throws Exception {
        mount = new MountStandIn(0);
        Live.linkTo(mount.port());
    }

    @After
    public void tearDown() {
        mount.close();
    }

    @Test
    public void typedCommandReachesTheMountAndItsReplyShowsInTheLog() {
        ActivityController<WirelessTest> c = Robolectric.buildActivity(WirelessTest.class).setup();
        WirelessTest screen = c.get();
        // Typed in lower case with spaces; the asserts below expect the trimmed, upper-cased
        // $MTGTS? in both the log and the mount's list.
        screen.commandInputs[1].setText(" mtgts? ");
        screen.sendButtons[1].performClick();
        assertTrue(Live.until(() -> screen.logView.getText().toString().contains("Rx> $MTGTS=700"), 5000));
        assertTrue(screen.logView.getText().toString().contains("Tx> $MTGTS?"));
        assertTrue(mount.received().contains("$MTGTS?"));

        // each typed command goes out once, its reply taken by the link before the log
        screen.commandInputs[2].setText("wfsid?");
        screen.sendButtons[2].performClick();
        screen.commandInputs[3].setText("mtpwr=2");
        screen.sendButtons[3].performClick();
        // Waits until the second command reached the mount; on failure the message shows what it
        // did receive.
        assertTrue(mount.received().toString(), Live.until(() -> mount.received().contains("$MTPWR=2"), 5000));
        Live.run(2000); // longer than the link waits before it sends again
        assertEquals(mount.received().toString(), 1, java.util.Collections.frequency(mount.received(), "$WFSID?"));
        assertEquals(1, java.util.Collections.frequency(mount.received(), "$MTGTS?"));
        c.pause().stop().destroy();
    }

    @Test
    public void anIntervalThatIsNoNumberGivesTheDefaultAndIsKeptWithoutACrash() {
        ActivityController<WirelessTest> c = Robolectric.buildActivity(WirelessTest.class).setup();
        WirelessTest screen = c.get();
        screen.onWindowFocusChanged(true); // the window gets the focus and lays the screen out
        Live.run(100);
        Live.tapOnScreen(screen.modeButton); // the continuous-send rows show
        screen.intervalInput.setText(" ");
        Live.tapOnScreen(screen.continuousButton);
        assertEquals(500, screen.intervalMs);
        Live.tapOnScreen(screen.continuousButton);
        Live.tapOnScreen(screen.modeButton); // back to the plain rows
        assertEquals(500, unnamed.AppSettings.intervalValue);
        Live.tapOnScreen(screen.backButton); // stores the blank interval
        c.pause().stop().destroy();

        // 0 goes in first so that 500 after the next screen's setup and teardown can only come
        // from that screen.
        unnamed.AppSettings.intervalValue = 0;
        Robolectric.buildActivity(WirelessTest.class).setup().pause().stop().destroy();
        assertEquals(500, unnamed.AppSettings.intervalValue);
    }
}
