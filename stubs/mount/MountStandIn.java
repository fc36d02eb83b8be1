/*
 * Stand-in for the telescope mount's Wi-Fi unit (a device, not rebuilt here). It listens on this
 * machine on TCP and UDP, answers each command the app sends from a state that it keeps, and moves
 * a simulated equatorial mount in time. TCP: one line in, one line out per connection. UDP: one
 * datagram in, one reply to the sender ending in '\r'.
 *
 * Run: java stubs/mount/MountStandIn.java [--port N] [KEY=VALUE ...]
 * e.g. MTMDL=6,1000,0 starts it as model 6; SYVER=0.90 with an older firmware version.
 * Comet positions are not worked out: a comet goto (code 14) is taken as RA 0h, Dec 0.
 */
package mount;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class MountStandIn implements Closeable {
    /** Degrees per second of a move rate of 1 (sidereal rate). */
    static final double SIDEREAL_DEG_PER_S = 15.0 / 3600.0;
    /** Goto slew speed per axis, degrees per second. */
    static final double SLEW_DEG_PER_S = 30.0;

    final Map<String, String> values = new TreeMap<>();
    final List<String[]> alignments = new ArrayList<>();
    final List<String> log = new ArrayList<>();
    final ServerSocket tcp;
    final DatagramSocket udp;
    volatile boolean running = true;

    // Mount state: hour angle and declination in degrees; tracking keeps RA fixed instead.
    double hourAngle = 0.0, dec = 90.0, raHours;
    boolean flipped, flipAtTarget; // the tube on the other side of the pier, for objects past the meridian limit
    boolean tracking;
    int state; // 0 idle, 1 tracking a target, 2 slewing
    int trackingMode;
    String targetName = "---";
    double targetRaHours, targetDec;
    double moveX, moveY;
    long lastUpdate = System.currentTimeMillis();
    long clockOffsetMs;
    String lastUpdateAddress = "00000000";

    public MountStandIn(int port, String... settings) throws Exception {
        values.put("$SYVER", "1.00");
        values.put("$MTVER", "2.00");
        values.put("$MTMDL", "2,1000,1000");
        values.put("$MTCOM", "3,0");
        values.put("$MTBLC", "0,0");
        values.put("$MTGTS", "700");
        values.put("$MTPWR", "3");
        values.put("$MTTYP", "1");
        values.put("$MTAGS", "1.0,1.0");
        values.put("$MTPSL", "5");
        values.put("$SYLED", "5,5");
        values.put("$WFSID", "MOUNT-WF");
        values.put("$WFPWD", "12345678");
        values.put("$WFCHN", "5");
        values.put("$MTPEC", "0");
        values.put("$MTRAT", "0.0,0.0");
        values.put("$SYLOC", "139.0,35.0,9"); // longitude, latitude, time zone
        for (String s : settings) {
            int eq = s.indexOf('=');
            values.put("$" + s.substring(0, eq).replace("$", ""), s.substring(eq + 1));
        }
        if (values.containsKey("$SYLTM")) setClock(values.get("$SYLTM")); // a starting clock, e.g. SYLTM=2020,1,1,0,0,0
        InetAddress loopback = InetAddress.getLoopbackAddress();
        tcp = new ServerSocket(port, 50, loopback);
        udp = new DatagramSocket(tcp.getLocalPort(), loopback);
        start(this::serveTcp, "mount-tcp");
        start(this::serveUdp, "mount-udp");
    }

    static void start(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return tcp.getLocalPort();
    }

    /** The commands received so far, in order. */
    public synchronized List<String> received() {
        return new ArrayList<>(log);
    }

    void serveTcp() {
        while (running) {
            try (Socket s = tcp.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                String line = in.readLine();
                if (line != null && !line.trim().isEmpty()) {
                    PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                    out.print(answer(line.trim()) + "\r\n");
                    out.flush();
                }
            } catch (Exception e) {
                if (running) System.err.println("tcp: " + e);
            }
        }
    }

    void serveUdp() {
        byte[] buf = new byte[2048];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                String cmd = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).trim();
                if (cmd.isEmpty()) continue;
                byte[] reply = (answer(cmd) + "\r").getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            } catch (Exception e) {
                if (running) System.err.println("udp: " + e);
            }
        }
    }

    /** Answers one command from the state. */
    public synchronized String answer(String cmd) {
        log.add(cmd);
        update();
        if (!cmd.startsWith("$") || cmd.length() < 7) return "$NG";
        String key = cmd.substring(0, 6);
        boolean query = cmd.charAt(6) == '?';
        if (!query && cmd.charAt(6) != '=') return "$NG";
        String arg = cmd.substring(7);
        try {
            switch (key) {
                case "$MTSTA": return key + "=" + status();
                case "$SYLTM": return query ? key + "=" + clock() : setClock(arg);
                case "$ALLST": return key + "=" + alignList();
                case "$ALCHK": return key + "=" + (state == 1 ? "0" : state == 2 ? "1" : "2");
                case "$ALIGN": return align(arg);
                case "$ALDEL": return alignDelete(arg);
                case "$MTSTP": moveX = moveY = 0; state = 0; tracking = false; trackingMode = 0; return key + "=" + arg;
                case "$MTINI": hourAngle = 0.0; flipped = false; dec = 90.0; state = 0; tracking = false; trackingMode = 0; targetName = "---"; return key + "=" + arg;
                case "$MTTGT": return query ? key + "=" + targetName : goTo(arg);
                case "$SYUPD": return query ? key + "=" + lastUpdateAddress : firmware(arg);
                default: break;
            }
            if (key.startsWith("$MTMV") && !query) return move(key, arg);
            if (query) {
                String v = values.get(key);
                return v == null ? "$NG" : key + "=" + v;
            }
            if (arg.isEmpty() || arg.contains("=")) return "$NG";
            values.put(key, arg);
            return key + "=" + arg;
        } catch (RuntimeException e) {
            return "$NG";
        }
    }

    ZonedDateTime now() {
        return ZonedDateTime.now().plus(clockOffsetMs, ChronoUnit.MILLIS);
    }

    String clock() {
        ZonedDateTime t = now();
        return t.getYear() + "," + t.getMonthValue() + "," + t.getDayOfMonth() + "," + t.getHour() + ","
                + t.getMinute() + "," + t.getSecond();
    }

    String setClock(String arg) {
        String[] f = arg.split(",");
        LocalDateTime set = LocalDateTime.of(Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()),
                Integer.parseInt(f[2].trim()), Integer.parseInt(f[3].trim()), Integer.parseInt(f[4].trim()),
                (int) Double.parseDouble(f[5].trim()));
        clockOffsetMs = ChronoUnit.MILLIS.between(LocalDateTime.now(), set);
        return "$SYLTM=" + arg;
    }

    double[] site() {
        String[] f = values.get("$SYLOC").split(",");
        return new double[] {Double.parseDouble(f[1]), Double.parseDouble(f[0])};
    }

    /** Local sidereal time in hours from the device clock and the site's longitude. */
    double siderealHours() {
        ZonedDateTime utc = now().withZoneSameInstant(ZoneId.of("UTC"));
        double jd = utc.toInstant().toEpochMilli() / 86400000.0 + 2440587.5;
        double gmst = 18.697374558 + 24.06570982441908 * (jd - 2451545.0);
        return norm(gmst + site()[1] / 15.0, 24.0);
    }

    static double norm(double v, double range) {
        v %= range;
        return v < 0 ? v + range : v + 0.0;
    }

    /** Advances moves, slews and the sky since the last call. */
    void update() {
        long t = System.currentTimeMillis();
        double dt = (t - lastUpdate) / 1000.0;
        lastUpdate = t;
        if (tracking) {
            // RA stays fixed: the hour angle follows the sky.
            hourAngle = norm((siderealHours() - raHours) * 15.0 + 180.0, 360.0) - 180.0;
        }
        if (state == 2) {
            double targetHa = norm((siderealHours() - targetRaHours) * 15.0 + 180.0, 360.0) - 180.0;
            double step = SLEW_DEG_PER_S * dt;
            hourAngle += clamp(targetHa - hourAngle, step);
            dec += clamp(targetDec - dec, step);
            if (Math.abs(targetHa - hourAngle) < 1e-6 && Math.abs(targetDec - dec) < 1e-6) {
                state = 1;
                tracking = true;
                raHours = targetRaHours;
                flipped = flipAtTarget;
            }
        } else if (moveX != 0 || moveY != 0) {
            hourAngle += moveX * SIDEREAL_DEG_PER_S * dt;
            dec = Math.max(-90.0, Math.min(90.0, dec + moveY * SIDEREAL_DEG_PER_S * dt));
            raHours = norm(siderealHours() - hourAngle / 15.0, 24.0);
        }
        if (!tracking) {
            raHours = norm(siderealHours() - hourAngle / 15.0, 24.0);
        }
        if (state == 1 && axisAngle() >= 180.0 + meridianLimit()) {
            state = 0;
            tracking = false;
            targetName = "OVERMERIDIAN";
        }
    }

    int meridianLimit() {
        return Integer.parseInt(values.get("$MTCOM").split(",")[0].trim());
    }

    /** The right-ascension axis angle: 90 at the meridian, rising as the sky turns west. */
    double axisAngle() {
        return norm(hourAngle + (flipped ? 0.0 : 180.0), 360.0) - 90.0;
    }

    static double clamp(double d, double max) {
        return Math.max(-max, Math.min(max, d));
    }

    /** Compass azimuth and altitude in degrees of an hour angle and declination. */
    double[] horizon(double ha, double decDeg) {
        double lat = Math.toRadians(site()[0]);
        double h = Math.toRadians(ha), d = Math.toRadians(decDeg);
        double alt = Math.asin(Math.sin(lat) * Math.sin(d) + Math.cos(lat) * Math.cos(d) * Math.cos(h));
        double az = Math.atan2(-Math.cos(d) * Math.sin(h), Math.sin(d) * Math.cos(lat) - Math.cos(d) * Math.sin(lat) * Math.cos(h));
        return new double[] {norm(Math.toDegrees(az), 360.0), Math.toDegrees(alt)};
    }

    String status() {
        int flags = values.get("$MTPEC").trim().equals("3") ? 4 : 0;
        double[] hz = horizon(hourAngle, dec);
        return String.format(Locale.US, "0.0,%d,%d,0,%.4f,%.4f,%.4f,%.4f,%.6f,%.4f,%d,%s", state, flags,
                axisAngle(), 90.0 - dec, hz[0], hz[1], raHours, dec, trackingMode, targetName);
    }

    String move(String key, String arg) {
        String[] f = arg.split(",");
        moveX = Double.parseDouble(f[1].trim());
        moveY = Double.parseDouble(f[2].trim());
        if (moveX != 0 || moveY != 0) {
            state = 0;
            tracking = false;
        }
        return key + "=" + arg;
    }

    String goTo(String arg) {
        String[] f = arg.split(",", 4);
        int code = Integer.parseInt(f[0].trim());
        double a = Double.parseDouble(f[1].trim()), b = Double.parseDouble(f[2].trim());
        String name = f.length > 3 ? f[3] : "---";
        double ra = a, d = b;
        if (code == 2) {
            // Azimuth and altitude in degrees: turn them into RA and Dec at this site and time.
            double lat = Math.toRadians(site()[0]), az = Math.toRadians(a), alt = Math.toRadians(b);
            double sd = Math.sin(alt) * Math.sin(lat) + Math.cos(alt) * Math.cos(lat) * Math.cos(az);
            d = Math.toDegrees(Math.asin(sd));
            double ha = Math.toDegrees(Math.atan2(-Math.sin(az) * Math.cos(alt), Math.sin(alt) * Math.cos(lat) - Math.cos(alt) * Math.sin(lat) * Math.cos(az)));
            ra = norm(siderealHours() - ha / 15.0, 24.0);
        }
        double ha = norm((siderealHours() - ra) * 15.0 + 180.0, 360.0) - 180.0;
        if (horizon(ha, d)[1] < 0) return "$MTTGT=BELOWHORIZON";
        flipAtTarget = ha + 90.0 >= 180.0 + meridianLimit(); // the side is changed on arrival
        targetRaHours = ra;
        targetDec = d;
        trackingMode = code;
        targetName = name;
        tracking = false;
        moveX = moveY = 0;
        state = 2;
        return "$MTTGT=" + arg;
    }

    String alignList() {
        StringBuilder sb = new StringBuilder().append(alignments.size());
        for (String[] a : alignments) sb.append(',').append(a[0]).append(',').append(a[1]).append(',').append(a[2]);
        return sb.toString();
    }

    String align(String arg) {
        String[] f = arg.split(",", 4);
        double mjd = System.currentTimeMillis() / 86400000.0 + 40587.0; // modified Julian date, UTC
        alignments.add(new String[] {"1", String.format(Locale.US, "%.5f", mjd), f.length > 3 ? f[3] : targetName});
        return "$ALIGN=" + arg;
    }

    String alignDelete(String arg) {
        int i = Integer.parseInt(arg.trim());
        if (i < 0 || i >= alignments.size()) return "$NG";
        alignments.remove(i);
        return "$ALDEL=" + arg;
    }

    /** One firmware packet: "address,data,checksum", or the end marker 00000000. */
    String firmware(String arg) {
        String[] f = arg.split(",");
        if (f.length == 1) {
            if (!f[0].equals("00000000")) return "$NG";
            return "$SYUPD=00000000";
        }
        if (f.length != 3 || f[1].length() != 256) return "$NG";
        int sum = 0;
        for (int i = 0; i < f[0].length(); i += 2) sum += Integer.parseInt(f[0].substring(i, i + 2).trim(), 16);
        for (int i = 0; i < 256; i += 2) sum += Integer.parseInt(f[1].substring(i, i + 2), 16);
        if ((sum & 0xFF) != Integer.parseInt(f[2], 16)) return "$NG";
        lastUpdateAddress = f[0];
        return "$SYUPD=" + f[0];
    }

    @Override
    public void close() {
        running = false;
        try {
            tcp.close();
        } catch (Exception ignored) {
        }
        udp.close();
    }

    public static void main(String[] args) throws Exception {
        int port = 60023;
        List<String> settings = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
            else settings.add(args[i]);
        }
        MountStandIn m = new MountStandIn(port, settings.toArray(new String[0]));
        System.out.println("mount stand-in on 127.0.0.1:" + m.port() + " (TCP and UDP)");
        while (true) Thread.sleep(60000);
    }
}
