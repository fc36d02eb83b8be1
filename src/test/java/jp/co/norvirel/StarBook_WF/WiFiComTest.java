/*
 * Checks WiFiCom against a MountStandIn that answers on this machine: each test starts a fresh
 * mount on a free port, hands that port to Live.linkTo and takes the link from
 * WiFiCom.getInstance. The tests send queued commands by calling onTimer, so tick calls it every
 * 20 ms until the awaited state holds, and replies are then taken from responses with readMessage.
 * Expected replies follow the mount's starting values, such as $MTGTS=700 and $MTVER=2.00. The
 * last test checks HttpPostTask against a local HttpServer instead of the mount.
 */
package jp.co.norvirel.StarBook_WF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.util.List;
import java.util.function.BooleanSupplier;

import mount.MountStandIn;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class WiFiComTest {
    private MountStandIn mount;
    private WiFiCom com;

    @Before
    public void setUp() throws Exception {
        // Port 0 asks for any free port; MountStandIn binds its UDP socket to the same number as
        // its TCP one, so mount.port() serves both.
        mount = new MountStandIn(0);
        Live.linkTo(mount.port());
        com = WiFiCom.getInstance();
    }

    @After
    public void tearDown() {
        mount.close();
    }

    /** Calls onTimer every 20 ms, as the screens' timers do, until the condition holds. */
    private boolean tick(BooleanSupplier done, long ms) throws InterruptedException {
        // The condition is checked before each onTimer, so one already true returns at once with
        // no call. On time-out it returns false rather than throwing, which is why callers wrap it
        // in assertTrue. With ms 5000 there are at most about 250 calls (5000 / 20), fewer since
        // onTimer itself takes time.
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            com.onTimer();
            Thread.sleep(20);
        }
        return true;
    }

    @Test
    public void queuedQueryGoesOutThroughOnTimerAndItsReplyComesBack() throws Exception {
        com.enqueue("$MTGTS?");
        assertTrue(tick(() -> com.timeoutCounter == 0 && !com.responses.isEmpty(), 5000));
        assertEquals("$MTGTS=700", com.readMessage());
        assertEquals(1, com.transportMode); // the first probe is UDP, and it answered
        assertEquals(28, com.nRetrySt);
    }

    @Test
    public void probingMovesToTcpWhenUdpGetsNoAnswer() throws Exception {
        // The mount binds only the address from InetAddress.getLoopbackAddress, so a UDP probe to
        // this other loopback address gets no reply.
        AppSettings.udpHost = "127.0.0.2"; // nothing answers there
        com.enqueue("$MTVER?");
        assertTrue(tick(() -> com.timeoutCounter == 0 && !com.responses.isEmpty(), 15000));
        assertEquals("$MTVER=2.00", com.readMessage());
        assertEquals(2, com.transportMode);
        assertFalse(com.retryLimitReached);
    }

    @Test
    public void onTimerAcceptsItsOwnKeyAndNgButWaitsOnAnotherKeyAndResends() throws Exception {
        com.enqueue("$MTPWR=2");
        assertTrue(tick(() -> com.timeoutCounter == 0 && !com.responses.isEmpty(), 5000));
        assertEquals("$MTPWR=2", com.readMessage());
        assertEquals("$MTPWR=2", mount.answer("$MTPWR?"));

        com.enqueue("$ZZZZZ?");
        assertTrue(tick(() -> com.timeoutCounter == 0 && !com.responses.isEmpty(), 5000));
        // $ZZZZZ has no stored value, so the mount answers $NG, and that is taken as the reply to
        // $ZZZZZ?.
        assertEquals("$NG", com.readMessage());

        // A reply under another key neither ends the wait nor lets anything else out.
        com.enqueue("$SYLED?");
        com.enqueue("$MTBLC?");
        // Waits until timeoutCounter rises, then 300 ms more so that the mount's own reply has
        // come in; clearing responses drops it, leaving only the planted reply under the $MTPWR
        // key.
        tick(() -> com.timeoutCounter > 0, 1000);
        Thread.sleep(300);
        com.responses.clear();
        com.responses.add("$MTPWR=2");
        com.onTimer();
        assertEquals(1, com.timeoutCounter);
        assertEquals("$MTPWR=2", com.readMessage());
        // Once the stray reply is read, the unanswered command goes out again.
        List<String> before = mount.received();
        assertTrue(tick(() -> mount.received().size() > before.size(), 3000));
        assertEquals("$SYLED?", mount.received().get(before.size()));
    }

    @Test
    public void sendsThatOverlapEachGetTheirReply() throws Exception {
        // Five rounds of two TCP and two UDP sends, started without waiting for replies, must give
        // 20 replies in all.
        for (int round = 0; round < 5; round++) {
            com.sendTcp("$MTGTS?", false);
            com.sendTcp("$MTPWR?", false);
            com.sendUdp("$SYVER?", false);
            com.sendUdp("$MTVER?", false);
        }
        assertTrue(com.responses.toString(), tick(() -> com.responses.size() == 20, 5000));
    }

    @Test
    public void httpPostSendsTheWholeBodyAndATimeoutReachesTheCallbackOnce() throws Exception {
        HttpServer server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            byte[] body = x.getRequestBody().readAllBytes();
            // Only the body "slow" is held 1500 ms, five times the 300 ms time-out set below.
            if (new String(body, "UTF-8").equals("slow")) {
                try { Thread.sleep(1500); } catch (InterruptedException e) { return; }
            }
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        List<String> results = new java.util.concurrent.CopyOnWriteArrayList<>();
        HttpPostTask.Callback callback = new HttpPostTask.Callback() {
            // String.valueOf turns a null result into the text null, which is how the time-out
            // shows in the list below.
            public void onResult(String result) { results.add(String.valueOf(result)); }
        };
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            HttpPostTask post = new HttpPostTask();
            post.setCallback(callback);
            post.execute(url, "$MTTGT=3,1.0,2.0,北極星");
            assertTrue(Live.until(() -> results.size() == 1, 5000));
            assertEquals("$MTTGT=3,1.0,2.0,北極星", results.get(0));

            HttpPostTask slow = new HttpPostTask();
            slow.timeout = 300;
            slow.setCallback(callback);
            slow.execute(url, "slow");
            // 2500 ms runs past the server's 1500 ms delay, so a second callback for the slow
            // post, once its reply came, would show as a third entry.
            Live.run(2500);
            assertEquals("[$MTTGT=3,1.0,2.0,北極星, null]", results.toString());
        } finally {
            server.stop(0);
        }
    }
}
