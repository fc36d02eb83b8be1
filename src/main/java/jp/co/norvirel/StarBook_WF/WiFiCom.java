/*
 * Drives a command-and-reply link to a device over Wi-Fi through one shared instance. Callers
 * queue commands or set one pending command, and a periodic onTimer call sends one at a time, then
 * inspects the inherited responses queue for the reply. If no matching reply arrives within a tick
 * limit, the last command is resent. While nRetrySt is below 14, these resends alternate between
 * UDP and TCP until a reply fixes transportMode. send picks the transport, tunes
 * AppSettings.waitAck from timeouts, and writes through the inherited UDP/TCP senders, an HTTP
 * task or the socket's output stream.
 */
package jp.co.norvirel.StarBook_WF;

import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

import unnamed.SocketClient;
import unnamed.AppSettings;

public class WiFiCom extends SocketClient {

    public static String lastTxData;
    public static int queueCapacity;
    /**
     * Created by the first getInstance call and null before it, so enqueue, sendNext, onTimer and
     * clearState need getInstance to have run.
     */
    public static Deque<String> commandQueue;
    public static final String LS =
            System.getProperty("line.separator");
    public static int ic = 0;
    public static boolean enabled = true;
    public static WiFiCom wi = null;

    public AppSettings gs = AppSettings.getInstance();

    public Socket socket;
    public OutputStream outputStream;

    public boolean suppressRetryLimit;
    public boolean bLong;
    public int writeError;
    public String pendingCommand;
    public String sCommand;
    /**
     * 0 means no command awaits a reply; from 1 up it counts onTimer ticks spent waiting.
     */
    public int timeoutCounter;
    public int resendCount;
    public int retryCount;
    public int retryTotal;
    public int rxCounter;
    /**
     * Counts socket closes after timeouts; any accepted reply resets it to 0.
     */
    public int closeCount;
    /**
     * Set by the first reply while probing: 1 for UDP, 2 for TCP. After probing, send uses UDP for
     * any value up to 1, including the initial 0.
     */
    public int transportMode;
    public boolean retryLimitReached;
    public boolean skipPolling;
    /** The user chose to work without the mount: nothing is sent. */
    public boolean offline;
    /** A firmware update runs: the other screens' timers leave the link to it. */
    public boolean updateMode;
    public boolean allowRetry;
    /** While set (WirelessTest is open), each command sent is also logged in pendingCommands. */
    public boolean debug;
    public boolean connecting;
    public boolean waiting;
    public boolean stopped;
    public boolean initialized;

    public boolean logPolling = true;

    public boolean useLibraryTransport = true;

    public boolean useUdp = false;

    /**
     * Below 14 the link is probing and send alternates transports. A reply during probing sets it
     * to 28, and the next resend brings it back to 14, where transportMode decides.
     */
    public int nRetrySt = 0;
    public final int nSt3 = 14;

    public boolean useHttp = false;

    public final String sHttp = "http://192.168.4.1/";

    public int status = 0;
    public boolean connectionConfirmed = false;
    public int version = 0;

    public String sid = null;
    public String pdd = null;
    public int nRetry = 5;
    public String label = "";
    public float lastValue = -1.0F;
    public StringBuilder rxBuffer = new StringBuilder();
    public boolean bufferReady = false;

    public final int cwi = 300;
    public final int cwm = 500;
    public final int cwn = 240;

    public boolean busy = false;

    public final int limit = 30;

    public int itimer = 0;

    public static String getLastTxData() {
        return lastTxData;
    }

    public static OutputStream getOutputStream(WiFiCom externalClass) {
        return externalClass.outputStream;
    }

    /**
     * Lazily creates the single instance and a queue sized for 50 commands; later calls return the
     * same object.
     */
    public static WiFiCom getInstance() {
        if (null == wi) {
            wi = new WiFiCom();
            queueCapacity = 50;
            commandQueue = new ArrayDeque<String>(queueCapacity);
        }
        return wi;
    }

    public boolean isLibraryTransport() {
        return useLibraryTransport;
    }

    /**
     * Meant to be called repeatedly as a counter. The 10th call queues "$SYVER?" (library
     * transport) or sends it directly, as does the 50th when the connection is unconfirmed. From
     * the 100th call on, version stays at 101, so nothing more is sent.
     */
    public void queryVersion() {
        if (useLibraryTransport) {
            this.connectionConfirmed = true;
            int i = this.version + 1;
            this.version = i;
            if (i < 100) {
                if (i == 10) {
                    enqueue("$SYVER?");
                }
            } else {
                this.version = 101;
            }
        } else if (!this.connectionConfirmed && this.socket != null && this.socket.isConnected()) {
            int i2 = this.version + 1;
            this.version = i2;
            if (i2 < 100) {
                if (i2 == 10 || i2 == 50) {
                    send("$SYVER?");
                }
            } else {
                this.version = 101;
            }
        }
    }

    @Override
    public boolean isTransportReady() {
        // Ready when the last-sent field of the protocol currently in use is null.
        return useUdp ? null == lastUdpTxData : null == lastTcpTxData;
    }

    @Override
    public String readMessage() {
        // Removes the oldest reply; "$MTSTA" replies are only logged when logPolling is set.
        if (this.responses.peek() == null) {
            return null;
        }
        String rx2 = this.responses.poll();
        if (this.useLibraryTransport && (!rx2.startsWith("$MTSTA") || this.logPolling)) {
            Log.d("Moon", retryTotal + " Rx> " + rx2 + " :" + rxCounter);
        }
        return rx2;
    }

    /**
     * Tick-driven state machine: when idle it sends the next command, and when waiting it either
     * accepts a reply, keeps waiting or resends sCommand.
     */
    public void onTimer() {
        if (this.timeoutCounter <= 0) {
            // Unread replies block new sends, so one reply is never taken for the next command's
            // answer.
            if (this.responses.peek() != null) {
                return; // 受信バッファが残っているので送信しない
            }
            // The pending command takes priority over the queue; null and "" both count as none.
            if (pendingCommand != null && !pendingCommand.equals("")) {
                send(pendingCommand);
                pendingCommand = "";
                this.timeoutCounter = 1;
                retryCount = 0;
                resendCount = 0;
            } else if (commandQueue.size() > 0) {
                sendNext();
                this.timeoutCounter = 1;
                retryCount = 0;
                resendCount = 0;
            }
            return;
        }
        // The reply is only peeked here; readMessage consumes it.
        String rStr = this.responses.peek();
        if (rStr != null) {
            // An HTTP timeout marker leaves the counter unchanged, so the same tick ends here
            // until it is read.
            if (rStr.indexOf("TimeOut") >= 0) {
                return;
            } else if (rStr.indexOf("$NG") >= 0) {
                this.timeoutCounter = 0;
                this.resendCount = 0;
                this.connectionConfirmed = true;
                this.closeCount = 0;
                Log.d("Moon", "---------- $NG 受信 ----------");
                return;
            } else {
                // For example "$WFSID=abc" stores "abc" in sid; text without exactly one "=", such
                // as "$X=a=b", keeps the command waiting.
                String[] parts = rStr.split("=");
                if (parts.length != 2) {
                    return; // コマンド受信できるまで待つ
                }
                if (parts[0].equals("$WFSID")) {
                    this.sid = parts[1];
                } else if (parts[0].equals("$WFPDD")) {
                    this.pdd = parts[1];
                }
                // A reply counts as the answer when no command is recorded, the command is a
                // status poll or move, or the command contains the reply key, as "$WFSID?"
                // contains "$WFSID".
                if (this.sCommand == null || this.sCommand.equals("$MTSTA?") || this.sCommand.indexOf("$MTMV") >= 0 || this.sCommand.indexOf(parts[0]) >= 0) {
                    this.timeoutCounter = 0;
                    this.resendCount = 0;
                    this.connectionConfirmed = true;
                    this.closeCount = 0;
                    // The transport that delivered the first reply during probing is kept.
                    if (this.nRetrySt < 14) {
                        this.transportMode = !this.useUdp ? 2 : 1;
                        this.nRetrySt = 28;
                        Log.d("Moon", this.useUdp ? "Connect UDP! -----" : "Connect TCP! -----");
                    }
                }
                return;
            }
        }
        // Long commands wait 1500 ticks, library sends 50 unless the inherited timeout flag is
        // set, and others wait AppSettings.pollLimit ticks.
        if (this.bLong) {
            this.timeoutCounter++;
            if (this.timeoutCounter <= 1500) { return; }
        } else if (this.useLibraryTransport) {
            if (!this.timedOut) {
                this.timeoutCounter++;
                if (this.timeoutCounter <= 50) { return; }
            }
            closeSocket(this.useUdp);
            this.closeCount++;
            Log.d("Moon", "Socket Close!");
            // With no command recorded, or with polling skipped for a status poll or move, the
            // wait is dropped instead of resent.
            if (this.sCommand == null) {
                Log.d("Moon", "Skip: null");
                this.timeoutCounter = 0;
                this.resendCount = 0;
                return;
            } else if (this.skipPolling && (this.sCommand.equals("$MTSTA?") || this.sCommand.indexOf("$MTMV") >= 0)) {
                Log.d("Moon", "Skip: " + this.sCommand);
                this.timeoutCounter = 0;
                this.resendCount = 0;
                return;
            }
            this.timeoutCounter = 1;
        } else {
            this.timeoutCounter++;
            if (this.timeoutCounter <= AppSettings.pollLimit) { return; }
        }
        // Capped at 14. retryLimitReached is only set when probing reaches 14 from 13, not when it
        // falls back from 28.
        this.nRetrySt++;
        if (this.nRetrySt >= 14) {
            if (this.nRetrySt == 14) {
                this.retryLimitReached = true;
            }
            this.nRetrySt = 14;
        }
        Log.d("Moon", "2 nChageTcp: " + this.nRetrySt);
        this.retryTotal++;
        this.retryCount++;
        send(this.sCommand);
        this.timeoutCounter = 1;
        // From the second retry on, retryCount jumps to 10 unless suppressRetryLimit is set.
        if (!this.suppressRetryLimit && this.retryCount >= 2) {
            this.retryCount = 10;
            if (this.connectionConfirmed) {
                Log.d("Moon", "nRetryCt >= 2");
            }
        }
    }

    /**
     * nRetrySt, transportMode and pendingCommand are kept, so the chosen transport survives a
     * reset.
     */
    public void clearState() {
        this.timeoutCounter = 0;
        this.retryCount = 0;
        this.retryTotal = 0;
        this.rxCounter = 0;
        this.writeError = 0;
        this.responses.clear();
        this.pendingCommands.clear();
        this.timedOut = false;
        commandQueue.clear();
    }

    public void sendNext() {
        if (commandQueue.size() > 0) {
            send(commandQueue.poll());
        }
    }

    /**
     * Records strTx as sCommand, which onTimer resends and matches replies against.
     */
    public void send(String strTx) {
        // While probing, nRetrySt 0 and 1 use UDP, then even values use TCP and odd values UDP: 2
        // TCP, 3 UDP, 4 TCP.
        this.useUdp = false;
        if (this.nRetrySt < 14) {
            if (this.nRetrySt > 1) {
                if ((this.nRetrySt & 1) == 1) {
                    this.useUdp = true;
                }
            } else {
                this.useUdp = true;
            }
            Log.d("Moon", "sendCommend: " + strTx + this.useUdp);
        } else if (this.transportMode <= 1) {
            this.useUdp = true;
        }
        String s = this.useUdp ? "UDP" : "TCP";
        // Status polls are logged only with logPolling, and logged text is cut to 100 characters.
        if (!strTx.equals("$MTSTA?") || this.logPolling) {
            String txStr = strTx;
            if (txStr.length() > 100) {
                txStr = txStr.substring(0, 100);
            }
            if (this.resendCount == 0) {
                Log.d("Moon", s + " Tx> " + txStr);
            } else {
                Log.d("Moon", s + " Tx> " + txStr + "                 再送");
            }
        }
        this.sCommand = strTx;
        if (this.debug) {
            this.pendingCommands.add(strTx);
        }
        // A timeout raises waitAck by 20 while it is below 500. Each 11 sends in a row without a
        // timeout lower it by 20 while it is above 240.
        if (this.timedOut) {
            if (AppSettings.waitAck < 500) {
                AppSettings.waitAck += 20;
                Log.d("Moon", "etc.nWaitAck: " + AppSettings.waitAck + " ↑");
            }
            this.attempts = 0;
            this.timedOut = false;
        } else {
            this.attempts++;
            if (this.attempts > 10) {
                if (AppSettings.waitAck > 240) {
                    AppSettings.waitAck -= 20;
                    Log.d("Moon", "etc.nWaitAck: " + AppSettings.waitAck + " ↓");
                }
                this.attempts = 0;
            }
        }
        if (this.useLibraryTransport) {
            if (this.useUdp) {
                // UDP gets the command with CRLF appended and stores that as lastTxData. TCP
                // stores and sends the bare command.
                sendUdp(lastTxData = (this.sCommand + "\r\n"), this.bLong);
            } else {
                lastTxData = this.sCommand;
                sendTcp(this.sCommand, this.bLong);
            }
        } else if (this.useHttp) {
            HttpPostTask httpPostTask = new HttpPostTask();
            // Long commands get the larger timeout, 6000 instead of 2000.
            httpPostTask.timeout = this.bLong ? 6000 : 2000;
            HttpPostTask jhtp = httpPostTask;
            jhtp.setCallback(new HttpPostTask.Callback() {
                public void onResult(String result) {
                    super.onResult(result);
                    // A null result puts "TimeOut" in responses, which onTimer waits on.
                    if (result == null) {
                        Log.d("Moon", "TimeOut Error -------------------------");
                        WiFiCom.this.responses.add("TimeOut");
                        return;
                    }
                    // Keeps the text from the first "$" to the next "<": "<p>$MTSTA=1</p>" gives
                    // "$MTSTA=1".
                    int idx = result.indexOf("$");
                    if (idx > 0) {
                        String rStr = result.substring(idx);
                        String rStr2 = rStr.substring(0, rStr.indexOf("<"));
                        WiFiCom.this.responses.add(rStr2);
                    }
                }
            });
            jhtp.execute(AppSettings.httpUrl, this.sCommand);
        } else {
            final String txData = lastTxData = this.sCommand + "\r\n";
            // The write runs off the calling thread, with this call's command. Only the first
            // failure changes writeError from 0.
            new Thread() {
                public void run() {
                    byte[] data = null;
                    try {
                        // Bytes are US-ASCII with CRLF, as in the UDP case.
                        data = txData.getBytes(StandardCharsets.US_ASCII);
                        getOutputStream(WiFiCom.this).write(data);
                        getOutputStream(WiFiCom.this).flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (WiFiCom.this.writeError == 0) {
                            WiFiCom.this.writeError = 1;
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Returns false only when the queue holds 50 entries. Any "$MTSTA" command is dropped while
     * "$MTSTA?" is queued, and an identical "$MTMV" command is dropped, both reporting true.
     */
    public boolean enqueue(String str) {
        if (str.indexOf("$MTSTA") >= 0 && commandQueue.contains("$MTSTA?")) {
            return true;
        }
        if (str.indexOf("$MTMV") >= 0 && commandQueue.contains(str)) {
            return true;
        }
        if (commandQueue.size() >= queueCapacity) {
            return false;
        }
        commandQueue.add(str);
        return true;
    }

    public void setPendingCommand(String str) {
        this.pendingCommand = str;
    }

    /**
     * Clears all queues and counters, then reports status 2.
     */
    public int restart() {
        clearState();
        this.status = 2;
        return this.status;
    }

    /**
     * Ignores the manager and always returns 2.
     */
    public int getWifiState(WifiManager wm) {
        return 2;
    }
}
