package jp.co.norvirel.StarBook_WF;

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
        screen.commandInputs[1].setText(" mtgts? ");
        screen.sendButtons[1].performClick();
        assertTrue(Live.until(() -> screen.logView.getText().toString().contains("Rx> $MTGTS=700"), 5000));
        assertTrue(screen.logView.getText().toString().contains("Tx> $MTGTS?"));
        assertTrue(mount.received().contains("$MTGTS?"));
        c.pause().stop().destroy();
    }
}
