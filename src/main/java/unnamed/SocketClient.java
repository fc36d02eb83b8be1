/*
 * Sends text commands to a device on AppSettings.devicePort, either over TCP to
 * AppSettings.tcpHost or over UDP to AppSettings.udpHost, using one short-lived background thread
 * per call. Each call stores its command in lastTcpTxData or lastUdpTxData. It then opens a fresh
 * socket and publishes it in tcpSocket or udpSocket so that closeSocket can stop it, waits for one
 * reply line, and finally clears both fields. Subclasses supply isTransportReady and readMessage.
 */
package unnamed;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Sends run on their own threads, each with its own socket; replies are queued in responses (safe
 * across threads) and timeouts only set timedOut, so callers poll both.
 */
public abstract class SocketClient {
    /**
     * Set by the send threads when a read times out or, for TCP, when the connection ends before a
     * reply line arrives.
     */
    public boolean timedOut;
    public int attempts;
    public DatagramSocket udpSocket;
    public Socket tcpSocket;
    public AppSettings config;
    public final int timeoutMs;
    public Queue<String> responses;
    public Queue<String> pendingCommands;
    /** The command in flight on each transport, null when its thread has ended. */
    public String lastUdpTxData;
    public String lastTcpTxData;

    public SocketClient() {
        super();
        this.config = AppSettings.getInstance();
        timeoutMs = 50;
        this.responses = new ConcurrentLinkedQueue<String>();
        this.pendingCommands = new ArrayDeque<String>();
    }

    public static AppSettings getConfig(SocketClient client) {
        return client.config;
    }

    public abstract boolean isTransportReady();

    public abstract String readMessage();

    /**
     * Closes the newest socket of the chosen transport, clears its field and returns true, or
     * returns false when no socket is open. Closing a socket makes any send thread blocked on it
     * fail with an IOException, which that thread only prints.
     */
    public boolean closeSocket(boolean isUdp) {
        if (isUdp) {
            if (this.udpSocket != null) {
                this.udpSocket.close();
                this.udpSocket = null;
                return true;
            }
        } else if (this.tcpSocket != null) {
            try {
                this.tcpSocket.close();
            } catch (IOException e) {
                System.out.println(e.getMessage());
            } finally {
                this.tcpSocket = null;
            }
            return true;
        }
        return false;
    }

    public void sendTcp(final String cmd, final boolean isSeeking) {
        lastTcpTxData = cmd;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A seeking send waits fifty times as long for the reply. With waitAck at 100 ms
                // the read timeout is 5000 ms, and otherwise it is 100 ms.
                int timeoutMs = isSeeking ? AppSettings.waitAck * 50 : AppSettings.waitAck;
                // Each thread keeps its own socket; the field only names the newest for closeSocket.
                final Socket socket = new Socket();
                try {
                    String str;
                    InetSocketAddress sockAddress = new InetSocketAddress(AppSettings.tcpHost, AppSettings.devicePort);
                    // The socket is published before connecting, so closeSocket can also abort a
                    // connect that is still within its 500 ms limit.
                    SocketClient.this.tcpSocket = socket;
                    socket.connect(sockAddress, 500);
                    socket.setSoTimeout(timeoutMs);
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // The writer flushes on println, so the command and a line separator go out
                    // before the blocking read. readLine then waits for one full line until the
                    // read timeout expires.
                    new PrintWriter(socket.getOutputStream(), true).println(cmd);
                    if ((str = in.readLine()) != null) {
                        SocketClient.this.responses.add(str);
                        str.startsWith("$MTSTA");
                    } else {
                        // A null line means the server closed the stream without replying, and
                        // this is treated as a timeout.
                        SocketClient.this.timedOut = true;
                        Log.d("Moon", " Rx> str: null ------- TimeOut!");
                    }
                } catch (SocketTimeoutException exception) {
                    SocketClient.this.timedOut = true;
                    // Timeouts of commands that contain $MTSTA? still set timedOut but are not
                    // logged.
                    if (cmd.indexOf("$MTSTA?") < 0) {
                        Log.d("Moon", "TCP TimeOut! " + timeoutMs);
                    }
                } catch (IOException exception) {
                    System.out.println(exception.getMessage());
                } finally {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        System.out.println(e.getMessage());
                    } finally {
                        // Only this thread's own socket is forgotten, so a newer send that has
                        // since replaced the field stays reachable by closeSocket.
                        if (SocketClient.this.tcpSocket == socket) SocketClient.this.tcpSocket = null;
                    }
                    lastTcpTxData = null;
                }
            }
        }).start();
    }

    public void sendUdp(final String cmd, final boolean isSeeking) {
        lastUdpTxData = cmd;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int timeoutMs = isSeeking ? AppSettings.waitAck * 50 : AppSettings.waitAck;
                DatagramSocket socket = null;
                try {
                    byte[] buffer;
                    SocketClient.this.udpSocket = socket = new DatagramSocket();
                    InetAddress address = InetAddress.getByName(AppSettings.udpHost);
                    // Each UDP command ends with a carriage return, and replies are read up to
                    // one.
                    String msg = cmd + "\r";
                    DatagramPacket packet = new DatagramPacket(buffer = msg.getBytes("UTF-8"), buffer.length, address, AppSettings.devicePort);

                    if (socket != null) {
                        socket.send(packet);

                        byte[] buffer2 = new byte[2048];
                        DatagramPacket packet2 = new DatagramPacket(buffer2, 2048, address, 1112);

                        socket.setSoTimeout(timeoutMs);
                        // Blocks until a datagram arrives, or throws SocketTimeoutException when
                        // the timeout expires. The packet's address and port are replaced by the
                        // sender's.
                        socket.receive(packet2);
                        // The whole 2048-byte buffer is decoded, including its unused zero bytes.
                        // Cutting at the first carriage return removes them, so a datagram "OK\r"
                        // yields "OK", and a reply without a carriage return is dropped.
                        String receivedMessage = new String(buffer2, "UTF-8");
                        // the reply ends at the first carriage return
                        int iCRPos = receivedMessage.indexOf("\r");
                        if (iCRPos >= 0) {
                            StringBuilder msgBuf = new StringBuilder();
                            msgBuf.setLength(0);
                            msgBuf.append(receivedMessage);
                            msgBuf.delete(iCRPos, msgBuf.length());
                            SocketClient.this.responses.add(msgBuf.toString());
                        }
                    } else {
                        Log.d("Moon", "null Error!");
                    }
                } catch (SocketTimeoutException e) {
                    SocketClient.this.timedOut = true;
                    if (cmd.indexOf("$MTSTA?") < 0) {
                        Log.d("Moon", "UDP TimeOut! " + timeoutMs);
                    }
                } catch (IOException e) {
                    System.out.println(e.getMessage());
                } finally {
                    if (socket != null) {
                        socket.close();
                        // As in the TCP path, the field is cleared only if no newer send has
                        // replaced it.
                        if (SocketClient.this.udpSocket == socket) SocketClient.this.udpSocket = null;
                    }
                    lastUdpTxData = null;
                }
            }

        }).start();
    }
}
