/*
 * Holds the app's settings and shared state as static fields that every screen reads and writes
 * directly, so a value set on one screen is seen by the next without being passed on. Mount
 * settings come as a value plus a pending flag that a screen raises for the polling screen to
 * send. Per-model arrays are indexed by the mount model, 0 to 15. Only connected belongs to the
 * instance, which is reached through getInstance.
 */
package unnamed;

import jp.co.norvirel.StarBook_WF.StarChart.CometCatalog;

/**
 * Settings and state shared by every screen: one static field per setting.
 */
public class AppSettings {
    /**
     * Null until the first getInstance call creates it.
     */
    public static AppSettings instance;

    // The mount's Wi-Fi unit: TCP and UDP hosts and their port, and the HTTP address.
    public static String tcpHost = "192.168.4.1";
    public static String udpHost = "192.168.6.1";
    public static int devicePort = 60023;
    public static String httpUrl = "http://192.168.4.1/";

    // Link timing: the adaptive reply wait in ms (WiFiCom moves it between 240 and 500) and the
    // reply wait in 20 ms ticks without the library transport.
    public static int waitAck = 300;
    /**
     * At 20 ms a tick, 50 ticks make a reply wait of one second.
     */
    public static int pollLimit = 50;

    // WirelessTest's interval: the text typed, its value in ms and in 20 ms ticks.
    public static String intervalText;
    public static int intervalValue;
    /**
     * The millisecond value counted in 20 ms ticks, so 100 ms gives 5.
     */
    public static int intervalStep;

    // Display: night vision (red) and the language (0 ja, 1 en, 2 fr, 3 de, 4 it, 5 es), which is
    // also the names column of the named stars.
    public static boolean nightMode;
    public static int language;
    public static String[] labels;
    // Jupiter's moons, named by the chart from the string resources.
    public static String[] moonNames = new String[4];

    // Layout: tablet layouts, phone text size on small screens, smaller text when above 0.
    public static boolean isTablet;
    public static boolean smallScreen;
    public static int textSizeMode;

    // Chart labels (Advanced settings).
    public static boolean showStarName;
    public static boolean showMessierName;
    public static boolean showConstellationName;
    public static boolean showConstellationLine;
    public static boolean showAzimuthDark;

    // Mount settings, each with the flag that asks the screen polling the mount to send it:
    // $MTAGS autoguider rates, $MTBLC backlash, $MTGTS goto speed, $MTPWR motor power,
    // $MTTYP polar setting (true sends 0), $SYLED LED brightness, $MTPSL polar-scope LED.
    public static float atRa = 1.0f, atDec = 1.0f;
    public static boolean atPending;
    public static int bkRa, bkDec;
    public static boolean bkPending;
    public static int gtSpeed = 700;
    /**
     * An index into a gtSpeedTable row: 4 selects 700 in {50, 100, 300, 500, 700}, matching
     * gtSpeed's default.
     */
    public static int gtSpeedIx = 4;
    public static boolean gtSpeedPending;
    public static int mtPower = 3;
    public static boolean mtPowerPending;
    public static boolean mtPolarSet;
    public static boolean mtTypePending;
    public static int ledBrightness = 5;
    public static int mtPolarLed = 5;
    /** Goto speeds (times sidereal) offered per mount model, ascending. */
    public static int[][] gtSpeedTable = new int[16][];
    static {
        // Each row gets its own array, so changing one model's speeds leaves the other models'
        // rows as they are.
        for (int i = 0; i < gtSpeedTable.length; i++) gtSpeedTable[i] = new int[] {50, 100, 300, 500, 700};
    }

    // The mount: model, its second axis' top speed (0: none), firmware; limitedMode hides the
    // goto speed and polar setting.
    public static int mountModel = 2;
    public static int gtMxSpeedY = 1000;
    public static float mountVersion;
    public static boolean limitedMode;
    public static String versionName = "";
    public static int gotoSpeedSeconds, gotoSpeedSecondsIndex;

    // Meridian over: the $MTCOM stop angle, goto angle and side, and the app's own warning angles.
    public static int moOver2 = 3;
    public static int moGoto;
    public static boolean moEast = true;
    public static boolean meridianSettingsChanged;
    // Hides the Settings screen's meridian-over row; nothing sets it yet.
    public static boolean meridianOverHidden;
    public static int meridianOverAngle;
    public static int meridianStepAngle = 2;
    public static String[] locationNames;

    // The mount's access point ($WFSID, $WFPWD, $WFCHN) and their pending flags.
    public static String wifiSsid = "";
    public static String wifiPassword = "";
    public static boolean wfPending;
    public static int wifiChannel = 5;
    public static boolean wfChannelPending;

    // Firmware: the Wi-Fi unit's ($SYVER) and the bundled file's versions; the reply-wait bar.
    public static float firmwareVersion;
    public static float appFirmwareVersion;
    public static int countdown = 240;
    public static String[] stringTable;

    // The observing place: set by hand (loc*) or from the GPS (gps*); degrees, zone in hours.
    public static float locLatitude, locLongitude, locTimezone;
    public static boolean locActive, locSetInit, noGps;
    public static float gpsLatitude, gpsLongitude, gpsTimezone;

    // Comets: the element set being edited, and the downloaded MPC list with its download times.
    public static CometCatalog.CometElements cometElements;
    public static String mpcCometElString = "";
    // Where the connection guide downloads the comet list and the MPC elements; runs point them here.
    public static String cometUrl = "https://downloads.example/application/cometbook/SBcomet.txt";
    public static String mpcUrl = "https://www.minorplanetcenter.net/iau/MPCORB/CometEls.txt";
    public static String downloadDateDmy = "";
    public static String downloadDateYmd = "";
    public static java.util.Calendar downloadCalendar;
    // The "New" marker on the connection guide's download button: taps so far, and dismissed.
    public static int newTapCount;
    public static boolean dismissNewTap;

    // The main screen: options and state it keeps between screens and starts.
    // The start-up handshake: clock in step, alignment count, mount parked at the pole.
    public static boolean timeSynced, atNorthPole;
    public static int allStatus;
    public static boolean apMode;              // the D-pad screen (mount model 6) leads
    public static boolean tenComMode;          // working without the mount
    public static boolean skipConnect;
    public static boolean resetRequested;      // initialise the mount ($MTINI=1) once
    public static boolean autoInitEnabled, mountInitDone;
    public static int mountPending;
    public static boolean firmwareChecked;
    public static boolean gotoDisabled, trackingDisabled, headerLocked, largeChart;
    public static boolean invertMove;
    public static boolean guideLine;
    public static int raDecLine; // the chart's coordinate grid: 0 none, 1 alt-az, 2 RA/Dec
    public static int epochMode;
    public static int syncState;
    public static String pendingTap = "";
    public static String[] defaultNames, extraNames;
    public boolean connected;

    // From the mount's status ($MTSTA): PEC bits, motor status, move-index override, tracking mode.
    public static int pecStatus, pecValue;
    public static int lastMotorStatus;
    public static int mountFlags;
    public static int trackingMode;

    // The mount model ($MTMDL) and its name, its top speeds, the goto speed remembered per model;
    // $SYLED's first value.
    public static String mountModelName = "---";
    public static String[] modelNames = new String[16];
    static {
        modelNames[0] = "---";
        // Entry 0 reads "---" like mountModelName's starting value; entries 1 to 15 read "Model "
        // followed by their number, for example "Model 3".
        for (int i = 1; i < modelNames.length; i++) modelNames[i] = "Model " + i;
    }
    public static int gtMxSpeedX = 1000;
    /**
     * One slot per model index, 0 to 15, the same length as gtSpeedTable and modelNames.
     */
    public static int[] gtSpeedMem = new int[16];
    public static int[] gtSpeedIxMem = new int[16];
    public static int led1 = 5;

    /**
     * The first call creates the instance, with connected false; later calls return that same
     * object.
     */
    public static AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }
}
