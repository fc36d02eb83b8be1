package unnamed;

/**
 * Settings and state shared by every screen: one static field per setting.
 */
public class AppSettings {
    public static AppSettings instance;

    // The mount's Wi-Fi unit: TCP and UDP hosts and their port, and the HTTP address.
    public static String tcpHost = "192.168.4.1";
    public static String udpHost = "192.168.6.1";
    public static int devicePort = 60023;
    public static String httpUrl = "http://192.168.4.1/";

    // Link timing: the adaptive reply wait in ms (WiFiCom moves it between 240 and 500) and the
    // reply wait in 20 ms ticks without the library transport.
    public static int waitAck = 300;
    public static int pollLimit = 50;

    // WirelessTest's interval: the text typed, its value in ms and in 20 ms ticks.
    public static String intervalText;
    public static int intervalValue;
    public static int intervalStep;

    // Display: night vision (red), the language (0 ja, 1 en, 2 fr, 3 de, 4 it, 5 es), the chart's
    // coordinate grid (0 none, 1 alt-az, 2 RA/Dec) and the names column of the named stars.
    public static boolean nightMode;
    public static int language;
    public static int horizonStyle;
    public static int PRIMARY_NAME_INDEX;
    public static String[] labels;
    // Jupiter's moons, named by the chart from the string resources.
    public static String[] moonNames = new String[4];

    public static AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }
}
