package jp.co.norvirel.StarBook_WF;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.GeomagneticField;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.ScaleGestureDetector;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import jp.co.norvirel.StarBook_WF.StarChart.StarChartGLSurfaceView;
import jp.co.norvirel.StarBook_WF.StarChart.CoordinateConverter;
import jp.co.norvirel.StarBook_WF.StarChart.CatalogSet;
import jp.co.norvirel.StarBook_WF.StarChart.ChartSession;
import unnamed.ObservationState;
import unnamed.AppSettings;
import unnamed.Catalog;
import unnamed.ChartViewState;

/**
 * Main screen; it receives dialog button clicks, sensor readings and selection callbacks from
 * CommandClient.
 */
public class StarBook_WF extends Activity implements DialogInterface.OnClickListener, SensorEventListener, CommandClient.SelectionListener {

    /** Steps of the on-screen guide. */
    public enum GuideStep {
        NON,
        Info1,
        ShowList,
        ListTap,
        Gakaku,
        Forcal,
        Settings,
        Slider,
        NowTime1,
        NowTime2,
        SelectEnd,
        Settings2,
        InfoEnd
    }
    /**
     * Static, so the array is shared by every instance of this activity and outlives a recreated
     * activity while the process lives.
     */
    public static ObjectCatalog.CatalogEntry[] celestialObjects;
    /**
     * Index 0 is January; February always reads 28 here, so a leap-year February is not covered by
     * this table.
     */
    public static final int[] DAYS_IN_MONTH = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    public int startYear;
    public Button goButton;
    public int selectedCatalogIndex;
    public int startMonth;
    public TextView targetText;
    public ObjectCatalog.CatalogEntry selectedTarget;
    public boolean dateChanged;
    public TextView headerText;
    public Calendar currentTime;
    public boolean onTop;
    public int listPosition;
    public float textScale;
    public int listCount;
    public ImageView guideImage;
    public int startDay;
    public int scrollOffset;
    public TextView guideText;
    public int startHour;
    public boolean listVisible;
    public Button guideButton;
    public boolean paused;
    public String pendingText;
    public boolean hasLocation;
    public boolean guideShowing;
    public int startMinute;
    public int screenMode;
    public double latitude;
    public CommandClient.Command pendingCommand;
    public boolean sensorEnabled;
    public double longitude;
    public double savedRa;
    public int retryCount;
    public double savedDec;
    public ListView listView;
    public int connectionState;
    public Calendar baseTime;
    public AlertDialog alertDialog;
    public Calendar displayDate;
    public int selectedItem;
    public int selectedSubItem;
    public boolean dialogShowing;
    public int sliderValue;
    public boolean soundLoaded;
    public int sliderMax;
    public SoundPool soundPool;
    public boolean dragging;
    public Timer timer;
    public int soundClick;
    public int touchStartX;
    public int soundError;
    public int touchStartY;
    public boolean flipped;
    public int messageId;
    public int messageType;
    public int touchLastX;
    public int touchLastY;
    public int touchMoveX;
    public boolean locationSet;
    public int touchMoveY;
    public CoordinateConverter.Coordinates currentPosition;
    public ImageButton closeButton;
    public ImageButton zoomButton;
    public ImageButton settingsButton;
    public ProgressBar progressBar;
    public CatalogSet.SeizaEntry selectedEntry;
    public TextView hintText;
    public int lockDepth;
    public ImageView headerBar;
    public ImageView chartImageView;
    public CoordinateConverter.Coordinates targetPosition;
    public ImageView centerImage;
    public boolean isLocked;
    public ImageView iconView;
    public VerticalSeekBar zoomSeekBar;
    public ImageView hintImage;
    public ImageView[] allowArrows;
    public ImageView compassImage;
    public Point[][] arrowPositions;
    public ImageView markerImage;
    public int minY;
    public ImageView footerImage;
    public LocationManager locationManager;
    public int speedLevel;
    public TextView altAzText;
    public CommandClient.Command lastSentCommand;
    public int maxY;
    public SensorManager sensorManager;
    public int speedStep;
    public TextView footerText;
    public Button actionButton;
    public ProgressBar loadingBar;
    public List accelerometerSensors;
    public int speedMax;
    public TextView statusText;
    public Boolean cachedFlag;
    public List magneticSensors;
    public Button cancelButton;
    public TextView dateText;
    public List orientationSensors;
    public float pinchStartX;
    public Button lockButton;
    public TextView timeText;
    public float pinchStartY;
    public ImageButton backButton;
    public ListView eventList;
    public ImageButton helpIcon;
    public Button unlockButton;
    public ImageButton zoomInButton;
    public ImageView overlayImage;
    public float sensorX;
    public EditText searchEdit;
    public CommandClient commandClient;
    public TextView coordText;
    public float sensorY;
    public TextView titleText;
    public CatalogSet.SeizaEntry[] selectedObjects;
    public int guideIndex;
    public float sensorZ;
    public TextView firstLabel;
    public int objectCount;
    /**
     * Singletons are fetched while the activity object is being built, so the same instances are
     * shared with the rest of the process.
     */
    public WiFiCom wifiCom = WiFiCom.getInstance();
    public AppSettings settings = AppSettings.getInstance();
    public String cacheKey = "";
    public String lastResponse = "";
    public boolean finished = false;
    public StarChartGLSurfaceView chartView = null;
    public ScaleGestureDetector scaleDetector = null;
    public ChartViewState chartRenderer = null;
    public CoordinateConverter chartState = new CoordinateConverter();
    public int frameCounter = 0;
    /**
     * Starts equal to minZoom, so the first view is fully zoomed out.
     */
    public float zoom = 1.0F;
    public float minZoom = 1.0F;
    /**
     * -1 marks that no previous distance has been measured yet.
     */
    public float lastDistance = -1.0F;
    public final int maxDimension;
    public final int maxZoom;
    public boolean ready;
    public GeomagneticField geomagneticField;
    public float declination;
    public boolean useCompass;
    public final float defaultLatitude;
    public final float defaultLongitude;
    public final float defaultTimeZone;
    public final float filterFactor;
    public boolean compassReady;
    public int sensorAccuracy;
    public boolean hasAccel;
    public float[] gravity;
    public float[] geomagnetic;
    public boolean autoTrack;
    public boolean showHorizon;
    public boolean showLabels;
    public boolean hasFocus;
    public double azimuthDeg;
    public double altitudeDeg;
    public double rollDeg;
    public int viewWidth;
    public int viewHeight;
    public double baseAzimuth;
    public double baseAltitude;
    public double viewAzimuth;
    public double viewAltitude;
    public int touchMode;
    public int tapCount;
    public int holdCount;
    public double mountAltitude;
    public double mountAzimuth;
    public float fontScale;
    public boolean pinching;
    public boolean zoomed;
    public final int maxRetry;
    public int sampleCount;
    public int historyIndex;
    public final int longPressMillis;
    public String[] moveCommands;
    public final String versionName;
    public String firmwareVersion;
    public int cometIndex;
    public final int listPageSize;
    public boolean needSettingsReset;
    public Bitmap chartBitmap;
    public String statusMessage;
    public boolean busy;
    public boolean menuOpen;
    public int menuIndex;
    public int countdown;
    public ChartSession chartConfig;
    public float dragStartX;
    public float dragStartY;
    public float accumX;
    public float accumY;
    public boolean moved;
    public final int panelWidth;
    public final int panelHeight;
    public boolean longPressed;
    public long lastTapTime;
    public int tapState;
    public int pressedButton;
    public int lastPressedButton;
    public int repeatCount;
    public int activeButton;
    public CommandClient.Command currentCommand;
    public CommandClient.Command previousCommand;
    public boolean commandSent;
    public boolean commandBusy;
    public int commandState;
    public boolean connected;
    public Map commandMap;
    public int selectedRow;
    public int selectedColumn;
    public int selectedGroup;
    public boolean firstLaunch;
    public boolean settingsChanged;
    public int slewSpeed;
    public float swipeThreshold;
    public float tapThreshold;
    public float flingThreshold;
    public boolean flinging;
    public int flingCount;
    public String searchText;
    public int searchIndex;
    public int maxResults;
    public int resultOffset;
    public int pageSize;
    public boolean syncing;
    public boolean syncDone;
    public Toast toast;
    public boolean alignPending;
    public boolean alignDone;
    public boolean timeSynced;
    public boolean locationSynced;
    public boolean trackingRequested;
    public boolean trackingActive;
    public final int intervalMillis;
    public int lastAzimuthIndex;
    public int lastAltitudeIndex;
    public Catalog catalog;
    public GuideStep guideStep;
    public ObservationState observationState;
    public final int historySize;
    public float[] alp;
    public float[] azi;
    public int historyPos;
    public PointF touchPoint;
    public final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener;
    public final LocationListener locationListener;
    public ArrayList displayedEntries;
    public ArrayList hiddenEntries;

    /**
     * Runs before onCreate, so only plain values and singletons are set here; views, sensors and
     * the location manager are not available yet.
     */
    public StarBook_WF() {
        maxDimension = 4;
        maxZoom = 3;
        ready = false;
        geomagneticField = null;
        // Starting declination in degrees; geomagneticField starts null.
        declination = 7.0F;
        useCompass = true;
        // Fallback position in degrees (35.7 north, 139.7 east) with a zone offset of 9 hours;
        // they are final and cannot be changed after construction.
        defaultLatitude = 35.7F;
        defaultLongitude = 139.7F;
        defaultTimeZone = 9.0F;
        filterFactor = 0.01F;
        compassReady = false;
        sensorAccuracy = 0;
        hasAccel = false;
        gravity = new float[3];
        geomagnetic = new float[3];
        autoTrack = false;
        showHorizon = true;
        showLabels = true;
        hasFocus = false;
        azimuthDeg = 0.0;
        altitudeDeg = 0.0;
        rollDeg = 0.0;
        // Starting size of 480 by 320 before any layout has been measured.
        viewWidth = 480;
        viewHeight = 320;
        baseAzimuth = 0.0;
        baseAltitude = 0.0;
        viewAzimuth = 0.0;
        viewAltitude = 0.0;
        touchMode = 0;
        tapCount = 0;
        holdCount = 0;
        mountAltitude = 0.0;
        mountAzimuth = 0.0;
        fontScale = 1.0F;
        pinching = false;
        zoomed = false;
        maxRetry = 10;
        sampleCount = 0;
        // -1 means no history entry has been chosen yet.
        historyIndex = -1;
        // A press must last 400 ms to count as long.
        longPressMillis = 400;
        // Indexed 0 to 2; any other index is out of range.
        moveCommands = new String[]{"$MTMV0", "$MTMV1", "$MTMV2"};
        versionName = "1.0";
        firmwareVersion = "1.0";
        cometIndex = 2;
        listPageSize = 25;
        needSettingsReset = true;
        chartBitmap = null;
        statusMessage = "";
        busy = false;
        menuOpen = false;
        menuIndex = 0;
        countdown = 0;
        chartConfig = new ChartSession();
        dragStartX = 0.0F;
        dragStartY = 0.0F;
        accumX = 0.0F;
        accumY = 0.0F;
        moved = false;
        // Fixed panel size of 194 by 576.
        panelWidth = 194;
        panelHeight = 576;
        longPressed = false;
        lastTapTime = 0L;
        tapState = 0;
        // -1 means no button is pressed; valid buttons start at 0.
        pressedButton = -1;
        lastPressedButton = -1;
        repeatCount = 0;
        activeButton = -1;
        // Both start at NON and so compare equal until a command is set.
        previousCommand = currentCommand = CommandClient.Command.NON;
        commandSent = false;
        commandBusy = false;
        commandState = 0;
        connected = false;
        commandMap = new HashMap<>();
        // -1 means nothing is selected.
        selectedRow = -1;
        selectedColumn = -1;
        selectedGroup = -1;
        firstLaunch = true;
        settingsChanged = false;
        slewSpeed = 0;
        swipeThreshold = 5.0F;
        tapThreshold = 3.0F;
        flingThreshold = 50.0F;
        flinging = false;
        flingCount = 0;
        searchText = "";
        searchIndex = -1;
        maxResults = 20;
        resultOffset = 0;
        pageSize = 10;
        syncing = false;
        syncDone = false;
        toast = null;
        alignPending = false;
        alignDone = false;
        timeSynced = false;
        locationSynced = false;
        trackingRequested = false;
        trackingActive = false;
        // 1000 ms gives one cycle per second.
        intervalMillis = 1000;
        lastAzimuthIndex = -1;
        lastAltitudeIndex = -1;
        catalog = Catalog.getInstance();
        guideStep = GuideStep.NON;
        observationState = new ObservationState();
        historySize = 20;
        // Both arrays are sized with the literal 20 rather than historySize, so a change to
        // historySize must be made here too or indexing past 19 will throw.
        alp = new float[20];
        azi = new float[20];
        // Starts at -1 so the first sample can be told apart from slot 0 already holding data.
        historyPos = -1;
        touchPoint = new PointF(0.0F, 0.0F);
        scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // SimpleOnScaleGestureListener returns false here, so the detector treats each
                // scale event as unhandled and keeps measuring the scale factor from the start of
                // the pinch.
                return super.onScale(detector);
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Pinch zoom is not supported; tell the user instead
                Toast.makeText(StarBook_WF.this, R.string.warning_pinch, Toast.LENGTH_LONG).show();
                // The base class returns true, so the gesture goes on to onScaleEnd; the warning
                // is shown once per pinch, not once per scale event.
                return super.onScaleBegin(detector);
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                super.onScaleEnd(detector);
            }
        };
        // Both callbacks route every location change through updateLocation.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                updateLocation(location);
            }

            @Override
            public void onProviderDisabled(String provider) {
                // Disabling the provider passes null, so updateLocation must treat null as "no
                // position" rather than dereference it.
                updateLocation(null);
            }

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}
        };
        displayedEntries = new ArrayList<>();
        hiddenEntries = new ArrayList<>();
    }
}
