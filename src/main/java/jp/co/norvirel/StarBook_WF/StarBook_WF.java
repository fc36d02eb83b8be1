/*
 * Runs the main screen of a star chart app that drives a mount over Wi-Fi: a GL star chart,
 * slide-in catalog lists, goto dialogs and a status panel. List rows reach onItemClick and
 * handleChartAction, which either fill StarCatalog.entries for a goto dialog or set currentEvent
 * for slideOutAndDispatch to open the next list. A confirmed goto ends in gotoTarget, which queues
 * "$MTTGT" on the shared WiFiCom. A 20 ms Timer posts refreshOnUiThread, which finishes start-up,
 * eases the view, advances the clock and hands one mount reply per tick to processDeviceMessage.
 * State lives in public fields, the static AppSettings and the "StarBookGLStartUp" preferences
 * written on every pause.
 */
package jp.co.norvirel.StarBook_WF;
import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import jp.co.norvirel.StarBook_WF.Dialog.SetCometElDialog;
import jp.co.norvirel.StarBook_WF.Dialog.SetUserObject;
import jp.co.norvirel.StarBook_WF.Dialog.UpdateFirmeware;
import jp.co.norvirel.StarBook_WF.ObjectListAdapter.ItemClickListener;
import jp.co.norvirel.StarBook_WF.ObjectListAdapter.SearchType;
import jp.co.norvirel.StarBook_WF.StarCatalog.Star;
import jp.co.norvirel.StarBook_WF.StarChart.CatalogSet;
import jp.co.norvirel.StarBook_WF.StarChart.ChartState;
import jp.co.norvirel.StarBook_WF.StarChart.CometCatalog;
import jp.co.norvirel.StarBook_WF.StarChart.PlanetEphemeris;
import jp.co.norvirel.StarBook_WF.StarChart.StarChartGLSurfaceView;
import unnamed.AppSettings;
import unnamed.Catalog;
import unnamed.ChartViewState;
import unnamed.ConstellationCatalog;
import unnamed.ObservationState;
import unnamed.ObservationTable;

/**
 * Main screen: the star chart, the mount's status and moves, the object lists and goto; it receives dialog button clicks, sensor readings and list-row clicks.
 */
public class StarBook_WF extends Activity implements DialogInterface.OnClickListener, SensorEventListener, ObjectListAdapter.ItemClickListener {


	// Goto targets, stored with the startup preferences
	public static StarCatalog.Star[] celestialObjects;
    /**
     * Days of each month in a common year. gregorianFromJulianDay adds February's leap day itself,
     * so February must stay at 28 here.
     */
    public static final int[] DAYS_IN_MONTH = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    public int startYear;
    public Button goButton;
    public int selectedCatalogIndex;
    public int startMonth;
    public TextView targetText;
    /**
     * The current goto target. gotoTarget stores a clone here and in the ObjTarget preferences,
     * status replies read its code and level to place the chart marker, and the align button and
     * the $ALCHK dialogs send its designation.
     */
    public StarCatalog.Star selectedTarget;
    public boolean dateChanged;
    public TextView headerText;
    public Calendar currentTime;
    /**
     * The status-query countdown that refreshOnUiThread runs while polling is active; one full
     * cycle of decrements and refill takes 11 ticks, about 220 ms.
     */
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
    /**
     * When set, the goto button and the start-up tick first drop the chosen object with
     * selectObject(true, NON) and then clear this flag.
     */
    public boolean paused;
    public String pendingText;
    /**
     * Set by setupChartView during onCreate. While true, each tick mirrors chartView.loadProgress
     * on the progress bar; when loading reaches 100 the tick sets the chart time, starts
     * pageCounter at 10 and clears this flag.
     */
    public boolean hasLocation;
    public boolean guideShowing;
    public int startMinute;
    public int screenMode;
    public ObjectListAdapter.SearchType pendingCommand;
    public boolean sensorEnabled;
    /**
     * The chart's view RA and Dec, saved by toggleAutoDirection when the sensor-driven direction
     * is switched on.
     */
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
    /**
     * True while the cross-meridian alert is on screen. hideDialog and showMeridianStop dismiss
     * alertDialog only when this is set; busy status replies dismiss it whenever it exists.
     */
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
    public int touchMoveY;
    public ChartState.SkyCoord currentPosition;
    public ImageButton closeButton;
    public ImageButton zoomButton;
    public ImageButton settingsButton;
    public ProgressBar progressBar;
    public CatalogSet.SeizaEntry selectedEntry;
    public TextView hintText;
    public int lockDepth;
    /**
     * Its on-screen height and width define the touch zones in onTouchEvent: touches above its
     * bottom edge pick the control mode by which third of its width they hit, and chart scrolling
     * and mount moves only count below it.
     */
    public ImageView headerBar;
    /**
     * Shows the flat chart bitmap that chartRenderer draws; refreshChartImage replaces it when the
     * view has moved or zoomed far enough.
     */
    public ImageView chartImageView;
    public ChartState.SkyCoord targetPosition;
    public ImageView centerImage;
    /**
     * Night mode as it was when onCreate chose the layout. A settings result whose night mode
     * differs from this value finishes the screen with ChangeMode set to true.
     */
    public boolean isLocked;
    public ImageView iconView;
    /**
     * The zoom slider. Its progress runs from lastKey at the low-zoom end down to 0, and
     * setZoomLevel receives lastKey minus the progress.
     */
    public VerticalSeekBar zoomSeekBar;
    public ImageView hintImage;
    /**
     * The four move arrows in the order up, right, down, left; updateDirectionIcons and
     * iconPositions use the same index order, and setLockMode shows them on lock and hides them on
     * unlock.
     */
    public ImageView[] allowArrows;
    /**
     * Rotated by applyCompassValue to minus the north angle carried in field 0 of each status
     * reply.
     */
    public ImageView compassImage;
    public Point[][] arrowPositions;
    public ImageView markerImage;
    public int minY;
    public ImageView footerImage;
    public LocationManager locationManager;
    public int speedLevel;
    public TextView altAzText;
    public ObjectListAdapter.SearchType lastSentCommand;
    /**
     * Holds the sound id of time_signal_2 loaded in onCreate (maxX holds time_signal_1).
     * processDeviceMessage plays it when the motor status changes away from 0 while pecStatus bit
     * 4 is set.
     */
    public int maxY;
    public SensorManager sensorManager;
    public int speedStep;
    public TextView footerText;
    public Button actionButton;
    public ProgressBar loadingBar;
    /**
     * Sensor lists filled in onCreate; onPause and onResume unregister and register this activity
     * as listener for each type whose list is non-null.
     */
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
	public Button backButton;
    public ListView eventList;
    public ImageButton helpIcon;
    public Button unlockButton;
    public ImageButton zoomInButton;
    public ImageView overlayImage;
    public float sensorX;
    public EditText searchEdit;
    public TextView coordText;
    public float sensorY;
    public TextView titleText;
    public CatalogSet.SeizaEntry[] selectedObjects;
    public int guideIndex;
    public float sensorZ;
    public TextView firstLabel;
    public int objectCount;
    /**
     * The shared connection object. Mount commands from this screen are queued on it through
     * enqueue or setPendingCommand, and replies are read back from its responses queue one per
     * tick.
     */
    public WiFiCom wifiCom = WiFiCom.getInstance();
	/**
	 * The same AppSettings instance as setting. Its cometElements object carries comet orbital
	 * elements to and from the comet editor opened as request 1005.
	 */
	public AppSettings settings = AppSettings.getInstance();
    public String cacheKey = "";
    public String lastResponse = "";
    public boolean finished = false;
    /**
     * The GL star chart, assigned in onCreate right after the layout is set; nearly every method
     * reads it, so none of them may run before that point.
     */
    public StarChartGLSurfaceView chartView = null;
    public ScaleGestureDetector scaleDetector = null;
    /**
     * Draws the flat overview chart as a Bitmap for chartImageView, sized to the screen in
     * onCreate; refreshChart passes it the chart zoom.
     */
    public ChartViewState chartRenderer = null;
	public ChartState chartState = new ChartState();
    public int frameCounter = 0;
    /**
     * Chart zoom factor from setZoomLevel, 10^(motor / 100) clamped to 1..400, or to 1..800 when
     * chartView.renderMode is 1 or more.
     */
    public float zoom = 1.0F;
    public float minZoom = 1.0F;
    public float lastDistance = -1.0F;
    public final int maxDimension;
    public final int maxZoom;
    public boolean ready;
    /**
     * Built by updateLocation from each GPS reading. onSensorChanged subtracts its declination
     * from the compass azimuth; while it is null no correction is made.
     */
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
    /**
     * Set when the link is confirmed at start or by the first status reply. The tick polls
     * "$MTSTA?" only while this is true, inDialog is true and camIndex is 2 or more.
     */
    public boolean autoTrack;
    public boolean showHorizon;
    public boolean showLabels;
    public boolean hasFocus;
    /**
     * Direction of the view in compass degrees, wrapped into 0..360 except after sensor averaging.
     * The sensors, target placement and status replies write it, and chart pointing reads it.
     */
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
    /**
     * Mount azimuth and altitude in degrees from fields 6 and 7 of the last "$MTSTA" reply.
     */
    public double mountAltitude;
    public double mountAzimuth;
    /**
     * The chart zoom at the last refreshChart; the tick calls refreshChart again once
     * chartView.zoom differs from it by more than 2.
     */
    public float fontScale;
    public boolean pinching;
    public boolean zoomed;
    public final int maxRetry;
    public int sampleCount;
    /**
     * Next slot to write in the 20-reading sensor history. -1 means the history is empty, and the
     * next reading then fills all 20 slots at once so the average starts at that reading.
     */
    public int historyIndex;
    public final int longPressMillis;
    /**
     * Move command names. Index 1 is used unless the motor status is 2 or mountFlags bit 4 is set,
     * which pick index 2; the name is followed by "=rate,x,y".
     */
    public String[] moveCommands;
    public final String versionName;
    /**
     * First argument of the move and stop commands: "1.0" normally and "0.3" while lock mode is
     * on.
     */
    public String moveRateText;
    /**
     * Selects which of moveCommands a stop or held move uses (1 or 2). It is set from the motor
     * status, forced to 2 by mountFlags bit 4, and set to 2 on lock.
     */
    public int cometIndex;
    public final int listPageSize;
    public boolean needSettingsReset;
    public Bitmap chartBitmap;
    public String statusMessage = "";
    public boolean busy;
    public boolean menuOpen;
    public int menuIndex;
    public int countdown;
	/**
	 * Planet and comet data shared with the chart as chartView.planetData. comets holds
	 * CometElements objects, positions holds per-body sky coordinates, and rotation turns catalog
	 * vectors into the chart's frame before toSpherical.
	 */
	public PlanetEphemeris chartConfig;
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
    public ObjectListAdapter.SearchType currentCommand;
    public ObjectListAdapter.SearchType previousCommand;
    public boolean commandSent;
    public boolean commandBusy;
    public int commandState;
    public boolean connected;
    /**
     * Maps mount-side short names (spaces turned to underscores, cut to 14 characters when longer
     * than 15) to display names, so names in status and align replies can be shown in full. Saved
     * as objNameKey and objNameObj pairs.
     */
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
    /**
     * Deep-sky catalog singleton: entries with indexByNumber for Messier numbers below 200, and
     * firstEntries and secondEntries searched for NGC and IC numbers.
     */
    public Catalog catalog;
    /**
     * The current guide step. setUiState shows or hides the matching observationState step; the
     * help icon and button alpha follow it.
     */
    public ScreenState uiState;
    public ObservationState observationState;
    public final int historySize;
    /**
     * Ring buffers of the last 20 altitude and azimuth readings; onSensorChanged averages all 20
     * each time to steady the view direction.
     */
    public float[] altitudeHistory;
    public float[] azimuthHistory;
    public PointF touchPoint;
    public final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener;
    public final LocationListener locationListener;
	/**
	 * Up to 100 NGC or IC entries found by searchObjects; row n of that list maps to index n - 1,
	 * which handleChartAction reads through mainCounter.
	 */
	public ArrayList matchingObjects;
	/**
	 * Named stars, filled and sorted once by populateStarList; row n of that list maps to index n
	 * - 1.
	 */
	public ArrayList namedStars;

	public Button thirdRectButton;
	public TextView pecValueText;
	public boolean invertMove;
	public TextView pecLabelText;
	public int displayMode = 0;
	public float dialogAlpha;
	public int pendingOffset;
	public int maxItems;
	public boolean ignoreNow;
	public Button hintButton;
	public Calendar seekStartTime;
	public int seekDay;
	public int seekMinute;
	public boolean nowTime;
	public int seekDayTmp;
	public int seekMinuteTmp;
	public boolean notCenterOffset;
	public int lastSelection;
	public boolean showTmEclipse;
	public int selectedIndex;
	public ChartState.SkyCoord centerCoord;
	public ImageButton moveModeButton;
	public ImageButton menuButton;
	public CatalogSet.SeizaEntry selectedObject;
	public ImageView listBackground;
	public ImageView chartBackground;
	public ChartState.SkyCoord lastCoord;
	public ImageView scopeBackground;
	public ImageView chartImage;
	public ImageView blankImage;
	public ImageView modeIcon;
	public TextView subHeaderText;
	public Button secondRectButton;
	public Button firstRectButton;
	public TextView objectNameText;
	public List gyroSensors;
	public Button objectButton;
	public TextView objectInfoText;
	public ImageButton tenMoveButton;
	public ImageButton dayModeButton;
	public Button fourthRectButton;
	public float latitude;
	public float longitude;
	public int tutorialLevel;
	public float timeZone;
	public String nextUpdate = "";
	public float scaleFactor = 1.0F;
	public float pinchFactorNormal = -1.0F;
	public boolean useNowLocation;
	public boolean isSamsung;
	public double motorStep;
	public int chartMode;
	public double shownDir;
	public double shownAngle;
	public boolean hasTarget;
	public boolean savedAutoDirAngle;
	public String locationName;
	public long lastClockMillis;
	public int focusKind;
	public int objectNo;
    public int bufferIndex = 0;
	public int frickObjKind;
	public int upDownMode;
	public Map objectNames;
	public int alignCount;
	public int alignMode;
	public int motorValue;
	public boolean anglePort;
	public int anglePortMode;
	public float focalLength;
	public int ccdSize;
	public int scrollPos;
	public boolean tenMoveActive;
	public boolean isAligning;
	public boolean searchPending;
	public boolean keepTracking;
	public int dayOffset;
	public int focusIndex;
	public boolean isDragging;
	public int mainCounter;
	public int pendingCount;
	public SearchType currentMode;
	public int itemLimit;
	public int angle;
	public int totalCount;
	public int endRow;
	public SearchType currentEvent;
	public TextView detailText;
	public ObjectListAdapter listAdapter;
	public int slotCount;
	public String lastCommand = "";
	public int counter = 0;
	public float baseScale = 1.0F;
	public float pinchStart = -1.0F;
	public int layoutMode;
	public boolean firstRun;
	public boolean dirty;
	public double julianDay;
	public int screenWidth;
	public int screenHeight;
	public int downX;
	public int downY;
	public int scrollX;
	public double heading;
	public boolean alignActive;
	public int englishFlag;
	public float pinchStartZoom;
	public long hintTimer;
	public int catIndex;
	public int secondaryIndex;
	public int selectedStarRow;
	public boolean eventsLoaded;
	public boolean pendingRefresh;
	public int objectFilter;
	public float halfFovX;
	public float halfFovY;
	public int camIndex;
	public int angleSelect;
	public Toast hintToast;
	public boolean autoStart;
	public boolean cancelled;
    public int lastKey;
    public int motorCount;
    public int extraCount;
    public Button alignButton;
    public float moveSpeed;
    public float savedMoveSpeed;
    public ImageButton gotoImageButton;
    public CatalogSet.SeizaEntry[] displayedEntries;
    public double radius;
    public float lastMagValue;
    public boolean inverted;
    public String lastTargetName;
    public int xPiPos;
    public int yPiPos;
    public boolean dlgViewMode;
    public boolean calFlag;
    public LocationListener mLocationListener;
    public int moveDirectionX;
    public int moveDirectionY;
    public Calendar moveStartTime;
    public int status;
    public double savedAngle;
    public int selectedId;
    public boolean meridianAlertShown;
    public int alertSoundId;
    public ImageButton infoButton;
    public VerticalSeekBar seekBar;
    public Point[][] iconPositions;
    public Button gotoButton;
    public TextView infoText;
    public Boolean startupFlag;
    public boolean showDialog;
    public boolean pendingFlag;
    public boolean hasHeading;
    public float[] gravityValues;
    public int updateCount;
    public int modeIndex;
    public double mountRaHours;
    public int activeDirection;
    public boolean autoSlew;
    public int pageIndex;
    public int pageCount;
    public boolean gotoActive;
    public int selectionIndex;
    public TextView pecStatusText2;
    public boolean scaling;
    public double viewAngle;
    public Timer chartTimer;
    public int gotoStep;
    public List itemList;
    public boolean targetSet;
    public double rotationAngle;
    public int frameCount;
    public boolean panelVisible;
    public boolean touchDown;
    public boolean multiTouch;
    public int touchSlop;
    public int touchCount;
    public float[] mAccelGyro;
    public int gotoRetries;
    public boolean soundEnabled;
    public Calendar calendar;
    public int focalIndex;
    public String lastModel;
    public boolean resumePending;
    public double raValue;
    public double decValue;
    public int focalStep;
    public int maxX;
    public int listSelection;
    public ImageView arrowImage;
    public ImageView iconTop;
    public ImageView iconView5;
    public int lastLedBrightness;
    public ImageView bitmapImageView;
    public TextView dateText2;
	public int lastTouchX;
	public int lastTouchY;
    public ImageView tutorialImage;
    public EditText ngcEditText;
    public int tutorialPage;
    public TextView dateText3;
    public int state = 0;
    public boolean started;
    public float motorState;
    public boolean portrait;
    public int baseX;
    public int baseY;
    public double altValue;
    public double azValue;
    public int bannerHeight;
    public int alignIndex;
    public int listHeight;
    public String[] itemNames;
    public String selectedName;
    public int gridStep;
    public boolean dataLoaded;
    public Bitmap iconBitmap;
    public boolean scrolling;
    public int eventIndex;
    public int listIndex;
    public String eventName;
    public int eventCount;
    public int lastLedMode;
    public int cursorIdx;
    public float[] accelValues;
    public float[] magneticValues;
	private static final int REQUEST_MULTI_PERMISSIONS = 101;
	public boolean moveLocked;
	public float lastAzimuth;
	public ImageButton zoomOutButton;
	public AppSettings setting = AppSettings.getInstance();
	public boolean animate;
	public boolean locationUpdating;
	public int locationCount;
	public float[] geomagneticValues;
	public boolean rotated;
	public boolean magneticPending;
	public boolean locationStale;
	public double targetAzimuth;
	public double targetAltitude;
	public int moveCommandIndex;
	public boolean directionChanged;
	public boolean redrawPending;
	public int initialMode;
	public boolean autoScrolling;
	public long lastGestureTime;
	public int selectedPosition;
	public ObjectListAdapter.SearchType currentListType;
	public ObjectListAdapter.SearchType lastListType;
	public boolean leftEdgeTouch;
	public boolean rightEdgeTouch;
	public int gridMode;
	public int controlMode;
	public int lastControlMode;
	public boolean slewing;
	public boolean settingsVisible;
	public boolean infoVisible;
	public boolean moveMode;
	public int settingsPage;
	public TextView messageText;
	public boolean gpsEnabled;
	public boolean pauseRequested;
	public Calendar pickedTime;
	public AlertDialog activeDialog;
	public int pageCounter;
	public int hourCounter;
	public int dayCounter;
	public boolean tracking;
	public boolean newData;
	public int lowerCounter;
	public int lastIndex;
	public int cometNumber;
	public int detailLevel;
	public boolean labelsShown;
	public ImageView arrowUp;
	public ImageView arrowDown;
	public ImageView arrowLeft;
	public ImageView arrowRight;
	public ImageView targetIcon;
	public ImageView connectIcon;
	public ImageView trackingIcon;
	public SearchType currentKind;
	public TextView clockText;
	public Button connectButton;
	public List objectList;
	public Button startButton;
	public List sensorList;
	public Button stopButton;
	public float touchX;
	public float touchY;
	public TextView versionText;
	public ChartViewState viewState = null;
	// The lock dialog's state, and the flags the move and export buttons keep.
	public boolean lockMenu;
	public boolean exportFlag;
	public boolean lockBusy;
	public float scaleY = 1.0F;
	public boolean sensorRegistered;
	public float[] orientation;
	public boolean magnetReady;
	public double sideralTime;
	public double baseLongitude;
	public double baseLatitude;
	public int pinchCount;
	public double pinchDist;
	public boolean hasHome;
	public int bannerWidth;
	public String[] localeNames;
	public boolean dialogShown;
	public boolean belowHorizon;
	public int dragCount;
	public PlanetEphemeris skyState;
	public float dragX;
	public float dragY;
	public long lastUpdateTime;
	public int hourValue;
	public int refreshCount;
	public SearchType activeEvent;
	public SearchType previousEvent;
	public boolean inDialog;
	public int zoomSliderPos;
	public boolean buttonsShown;
	public int yearValue;
	public int monthValue;
    public double mountDec;
    public int mountAlignCount;
    public int leftLimit;
    public int rightLimit;
    public int lastFocusStep;
    public int halfFrame;
    public float accelZ;
    public int zoomSteps;
    public boolean autoOrCompass;
    public float minDistance;
    public int gridCount;
    public boolean hasCompass;
    public boolean motorReady;
    public boolean gpsTimeFlag;
    public boolean alignReady;
    public double gpsLatitude;
    public double gpsLongitude;
    public double gpsAltitude;
    public int gpsAccuracy;
    public int markSelection;
    public double azimuthMin;
    public double altitudeMin;
    public boolean fastMode;
    public ImageView targetImage;
    public TextView infoLabel;
    public int settingsSendDelay = 0;
    public boolean pinchSeen;
    public boolean grabbed;
    public double azimuthMax;
    public int motionMode;
    public double altitudeMax;
    public int spinTarget;

    // Tracking mode values
    private static final int TRACK_ON = 1;
    private static final int TRACK_ANGLE = 2;
    public boolean portraitLocked;
    public boolean listShown;
    public int listMode;
    public ChartState.SkyCoord targetCoord;
    public int displayWidth;
    public String txt = "";
    public float arrDbl = -1.0F;
    public int sizeLimit;
    public float scaleStep;
    public float scaleMin;
    public float scaleMax;
    public float scaleDefault;
    public double lastAngle;
    public int updFrame;
    public int countTouch;
    public boolean finishTap;
    public int indxBkup;
    public int scrRate;

    public StarBook_WF() {
        maxDimension = 4;
        maxZoom = 3;
        ready = false;
        geomagneticField = null;
        declination = 7.0F;
        useCompass = true;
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
        historyIndex = -1;
        longPressMillis = 400;
        moveCommands = new String[]{"$MTMV0", "$MTMV1", "$MTMV2"};
        versionName = "1.0";
        moveRateText = "1.0";
        cometIndex = 2;
        listPageSize = 25;
        needSettingsReset = true;
        chartBitmap = null;
        statusMessage = "";
        busy = false;
        menuOpen = false;
        menuIndex = 0;
        countdown = 0;
        chartConfig = new PlanetEphemeris();
        dragStartX = 0.0F;
        dragStartY = 0.0F;
        accumX = 0.0F;
        accumY = 0.0F;
        moved = false;
        panelWidth = 194;
        panelHeight = 576;
        longPressed = false;
        lastTapTime = 0L;
        tapState = 0;
        pressedButton = -1;
        lastPressedButton = -1;
        repeatCount = 0;
        activeButton = -1;
        previousCommand = currentCommand = ObjectListAdapter.SearchType.NON;
        commandSent = false;
        commandBusy = false;
        commandState = 0;
        connected = false;
        commandMap = new HashMap<>();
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
        intervalMillis = 1000;
        lastAzimuthIndex = -1;
        lastAltitudeIndex = -1;
        catalog = Catalog.getInstance();
        uiState = ScreenState.NON;
        observationState = new ObservationState();
        historySize = 20;
        altitudeHistory = new float[20];
        azimuthHistory = new float[20];
        historyIndex = -1;
        touchPoint = new PointF(0.0F, 0.0F);
        scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                return super.onScale(detector);
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Pinch zoom is not supported; tell the user instead
                Toast.makeText(StarBook_WF.this, R.string.warning_pinch, Toast.LENGTH_LONG).show();
                return super.onScaleBegin(detector);
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                super.onScaleEnd(detector);
            }
        };
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                updateLocation(location);
            }

            @Override
            public void onProviderDisabled(String provider) {
                updateLocation(null);
            }

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}
        };
        matchingObjects = new ArrayList<>();
        namedStars = new ArrayList<>();
    }

	/**
	 * Writes the whole startup state to the "StarBookGLStartUp" preferences. chartView,
	 * seekStartTime, uiState, objectNames and celestialObjects must be non-null, or this
	 * throws before anything is committed.
	 */
	public final void saveStartupPrefs() {
		SharedPreferences sharedPreferences = getSharedPreferences("StarBookGLStartUp", 0);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("NightVision", AppSettings.nightMode);
		editor.putString("LocName", locationName);
		editor.putFloat("NowLatitude", latitude);
		editor.putFloat("NowLongitude", longitude);
		editor.putFloat("NowTimeZone", timeZone);
		editor.putBoolean("NowLocation", useNowLocation);
		editor.putBoolean("Samsung", isSamsung);
		editor.putBoolean("NightVision", AppSettings.nightMode);
		editor.putInt("RaDecLine", AppSettings.raDecLine);
		editor.putBoolean("StInvertMove", AppSettings.invertMove);
		editor.putFloat("ScaleFactor", scaleFactor);
		editor.putFloat("AngleFactor", chartView.angleFactor);
		editor.putBoolean("MoonDeform", chartView.detailMode);
		editor.putBoolean("MoonCenter", chartView.moonCenter);
		editor.putBoolean("ShowMoontexture", chartView.showMoonTexture);
		editor.putBoolean("ShowTmEclipsen", showTmEclipse);
		editor.putBoolean("AutoDirAngle", chartView.autoDirAngle);
		editor.putFloat("StartDir", (float) chartView.startDir);
		editor.putFloat("StartAngle", (float) chartView.startAngle);
		editor.putString("SeekStartTime",
				new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH).format(seekStartTime.getTime()));
		editor.putInt("SelPlanetNo", chartView.selPlanetNo);
		editor.putInt("SeekDay", seekDay);
		editor.putInt("SeekMinute", seekMinute);
		editor.putBoolean("NowTime", nowTime);
		editor.putInt("SeekDayTmp", seekDayTmp);
		editor.putInt("SeekMinuteTmp", seekMinuteTmp);
		editor.putInt("ObjKind", focusKind);
		editor.putInt("ObjectNo", objectNo);
		editor.putInt("FrickObjKind", frickObjKind);
		editor.putBoolean("CenterOffset", chartView.centerOffset);
		editor.putBoolean("NotCenterOffset", notCenterOffset);
		editor.putBoolean("FixRaDec", chartView.fixRaDec);
		ChartState.SkyCoord fixCoord = chartView.fixCoord;
		if (fixCoord != null) {
			editor.putFloat("FixRa", (float) fixCoord.longitude);
			editor.putFloat("FixDec", (float) chartView.fixCoord.latitude);
		}
		editor.putFloat("PinchFactorNormal", pinchFactorNormal);
		editor.putInt("UpDownMode", upDownMode);
		editor.putFloat("AglFocal", focalLength);
		editor.putBoolean("AnglePort", anglePort);
		editor.putInt("nAnglePort", anglePortMode);
		editor.putInt("CcdSize", ccdSize);
		editor.putBoolean("InvertMove", invertMove);
		editor.putInt("MountModel", AppSettings.mountModel);
		editor.putString("MtModelName", AppSettings.mountModelName);
		editor.putInt("GtSpeedIx", AppSettings.gtSpeedIx);
		editor.putInt("GtSpeed", AppSettings.gtSpeed);
		editor.putInt("GtMxSpeedX", AppSettings.gtMxSpeedX);
		editor.putInt("GtMxSpeedY", AppSettings.gtMxSpeedY);
		int[] speedMem = AppSettings.gtSpeedMem;
		for (int speedIndex = 0; speedIndex < speedMem.length; speedIndex++) {
			editor.putInt("GtSpeedMem" + speedIndex, speedMem[speedIndex]);
			editor.putInt("GtSpeedIxMem" + speedIndex, AppSettings.gtSpeedIxMem[speedIndex]);
		}
		editor.putInt("MtPower", AppSettings.mtPower);
		editor.putBoolean("MtPolarSet", AppSettings.mtPolarSet);
		editor.putInt("MtPolarLed", AppSettings.mtPolarLed);
		editor.putInt("MoOver", AppSettings.meridianOverAngle);
		editor.putInt("MoStep", AppSettings.meridianStepAngle);
		editor.putInt("MoOver2", AppSettings.moOver2);
		editor.putBoolean("MoEast", AppSettings.moEast);
		editor.putInt("MoGoto", AppSettings.moGoto);
		editor.putFloat("AtRa", AppSettings.atRa);
		editor.putFloat("AtDec", AppSettings.atDec);
		editor.putInt("BkRa", AppSettings.bkRa);
		editor.putInt("BkDec", AppSettings.bkDec);
		editor.putString("WfSsid", AppSettings.wifiSsid);
		editor.putString("WfPassword", AppSettings.wifiPassword);
		editor.putInt("WfChanel", AppSettings.wifiChannel);
		// The place set by hand and the last GPS fix, under LaunchDialog's keys.
		editor.putBoolean("LocActive", AppSettings.locActive);
		editor.putFloat("LocLatitude", AppSettings.locLatitude);
		editor.putFloat("LocLongitude", AppSettings.locLongitude);
		editor.putFloat("LocTimezoon", AppSettings.locTimezone);
		editor.putFloat("GpsLatitude", AppSettings.gpsLatitude);
		editor.putFloat("GpsLongitude", AppSettings.gpsLongitude);
		editor.putFloat("GpsTimezoon", AppSettings.gpsTimezone);
		editor.putString("Interval", AppSettings.intervalText);
		editor.putInt("LvlTutorial", tutorialLevel);
		// Stores the enum ordinal, so reordering or inserting ScreenState constants changes what
		// saved values mean.
		editor.putInt("Tutorial", uiState.ordinal());
		editor.putBoolean("ShowStarName", chartView.showConstellations);
		editor.putBoolean("ShowMessierName", chartView.showObjectLabels);
		editor.putBoolean("ShowSeizaName", chartView.showBrightStars);
		editor.putBoolean("ShowSeizaLine", chartView.showGrid);
		editor.putBoolean("ShowAzUnder", chartView.showDirectionLabels);
		editor.putString("NextUpdate", nextUpdate);
		ChartState.SkyCoord gotoCoord = this.centerCoord;
		if (gotoCoord != null) {
			editor.putFloat("PlrGotoPbjectPhi", (float) gotoCoord.latitude);
			editor.putFloat("PlrGotoPbjectTheta", (float) this.centerCoord.longitude);
			editor.putFloat("PlrGotoPbjectR", (float) this.centerCoord.distance);
		}
		editor.putInt("objNameCt", commandMap.size());
		int nameIndex = 0;
		for (String key : (Set<String>) commandMap.keySet()) {
			editor.putString("objNameKey" + nameIndex, key);
			editor.putString("objNameObj" + nameIndex, (String) commandMap.get(key));
			nameIndex++;
		}
		for (int gotoIndex = 0; gotoIndex < celestialObjects.length; gotoIndex++) {
			if (celestialObjects[gotoIndex] != null) {
				editor.putString("gotoObjNameJ" + gotoIndex, celestialObjects[gotoIndex].name);
				editor.putString("gotoObjNameE" + gotoIndex, celestialObjects[gotoIndex].designation);
				editor.putInt("gotoObjType" + gotoIndex, celestialObjects[gotoIndex].code);
				editor.putFloat("gotoObjRa" + gotoIndex, (float) celestialObjects[gotoIndex].ra);
				editor.putFloat("gotoObjDec" + gotoIndex, (float) celestialObjects[gotoIndex].dec);
			}
		}
		editor.commit();
	}

	public final void applyTheme() {
		if (AppSettings.nightMode) {
			int nightColor = Color.rgb(128, 64, 0);
			settingsButton.setImageResource(R.drawable.settings_320_73d);
			dayModeButton.setVisibility(View.INVISIBLE);
			headerText.setTextColor(nightColor);
			subHeaderText.setTextColor(nightColor);
			statusText.setTextColor(nightColor);
			firstRectButton.setTextColor(nightColor);
			secondRectButton.setTextColor(nightColor);
			thirdRectButton.setTextColor(nightColor);
			fourthRectButton.setTextColor(nightColor);
			firstRectButton.setBackground(getResources().getDrawable(R.drawable.rectangle_selector, null));
			secondRectButton.setBackground(getResources().getDrawable(R.drawable.rectangle_selector, null));
			thirdRectButton.setBackground(getResources().getDrawable(R.drawable.rectangle_selector, null));
			fourthRectButton.setBackground(getResources().getDrawable(R.drawable.rectangle_selector, null));
		} else {
			settingsButton.setImageResource(R.drawable.settings_320_73);
			headerText.setTextColor(Color.WHITE);
			subHeaderText.setTextColor(Color.WHITE);
			statusText.setTextColor(Color.WHITE);
			firstRectButton.setTextColor(Color.WHITE);
			secondRectButton.setTextColor(Color.WHITE);
			thirdRectButton.setTextColor(Color.WHITE);
			fourthRectButton.setTextColor(Color.WHITE);
			firstRectButton.setBackground(getResources().getDrawable(R.drawable.rectangle_w_selector, null));
			secondRectButton.setBackground(getResources().getDrawable(R.drawable.rectangle_w_selector, null));
			thirdRectButton.setBackground(getResources().getDrawable(R.drawable.rectangle_w_selector, null));
			fourthRectButton.setBackground(getResources().getDrawable(R.drawable.rectangle_w_selector, null));
		}
		updateMoveModeIcon();
		updatePanelTheme();
		updateMoveButton();
		readLabels();
		updateTutorialTheme();
	}

	public final void refreshChartImage() {
		Bitmap bitmap = chartRenderer.render((float) chartView.startDir, (float) chartView.startAngle, centerCoord,
				AppSettings.nightMode);
		chartImageView.setImageBitmap(bitmap);
		shownDir = chartView.startDir;
		shownAngle = chartView.startAngle;
	}

	public final void readLabels() {
		String[] labels = AppSettings.labels;
	}

	public final void openLocationSettings() {
		startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
	}

	public String cacheObjectName(StarCatalog.Star star) {
		String nameJp = star.name;
		String key = star.designation.replace(" ", "_");
		if (key.length() > 15) {
			key = key.substring(0, 14);
		}
		if (commandMap.containsKey(key)) {
			commandMap.put(key, nameJp);
			return key;
		}
		commandMap.put(key, nameJp);
		return key;
	}

	public final void showChartPanel() {
		listBackground.setVisibility(View.INVISIBLE);
		chartBackground.setVisibility(View.VISIBLE);
		scopeBackground.setVisibility(View.INVISIBLE);
		chartView.autoDirAngle = savedAutoDirAngle;
		nowCalendar();
		updateDateTime();
		iconView5.setVisibility(View.INVISIBLE);
		chartImageView.setVisibility(View.VISIBLE);
	}

	// Accepts names such as "NGC224" or "IC434"
	public final void showNgcIcObject(String name) {
		boolean isNgc = false;
		String number;
		if ("NGC".regionMatches(0, name, 0, 3)) {
			number = name.substring(3);
			isNgc = true;
		} else if ("IC".regionMatches(0, name, 0, 2)) {
			number = name.substring(2);
		} else {
			number = "";
		}
		if (!number.equals("")) {
			int catalogNumber = Integer.parseInt(number);
			chartView.setCatalogMode(isNgc, catalogNumber);
		}
	}

	// format 0: decimal degrees, 1: degrees/minutes/seconds, otherwise hours/minutes/seconds
	public final String formatAngle(double degrees, int format) {
		String text;
		if (format == 0) {
			text = String.format("%4.2f\u00b0", Double.valueOf(degrees));
		} else if (format == 1) {
			boolean negative;
			if (degrees < 0.0) {
				degrees = -degrees;
				negative = true;
			} else {
				negative = false;
			}
			int deg = (int) Math.floor(degrees);
			double minutesValue = (degrees - deg) * 60.0;
			int minutes = (int) Math.floor(minutesValue);
			int seconds = (int) Math.floor((minutesValue - minutes) * 60.0);
			text = String.format("%d\u00b0%d'%d\"", Integer.valueOf(negative ? -deg : deg), Integer.valueOf(minutes),
					Integer.valueOf(seconds));
		} else {
			int hours = (int) Math.floor(degrees / 15.0);
			double minutesValue = (degrees - hours * 15.0F) / 15.0 * 60.0;
			int minutes = (int) Math.floor(minutesValue);
			int seconds = (int) Math.floor((minutesValue - minutes) * 60.0);
			text = String.format("%dh%dm%ds", Integer.valueOf(hours), Integer.valueOf(minutes), Integer.valueOf(seconds));
		}
		return text;
	}

	public final void updateMoveButton() {
		if (AppSettings.nightMode) {
			tenMoveButton.setImageResource(tenMoveActive ? R.drawable.tenmove2_727_320d
					: R.drawable.tenmove_727_320d);
		} else {
			tenMoveButton.setImageResource(tenMoveActive ? R.drawable.tenmove2_727_320
					: R.drawable.tenmove_727_320);
		}
	}

	public final void clearChartImage(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(0, 0, 0));
		iconView5.setImageBitmap(bitmap);
	}

	public final void updateMoveModeIcon() {
		if (AppSettings.nightMode) {
			if (chartView.autoDirAngle) {
				moveModeButton.setImageResource(R.drawable.btn_mov_320_73d);
			} else {
				moveModeButton.setImageResource(R.drawable.btn_scr_320_73d);
			}
		} else if (chartView.autoDirAngle) {
			moveModeButton.setImageResource(R.drawable.btn_mov_320_73);
		} else {
			moveModeButton.setImageResource(R.drawable.btn_scr_320_73);
		}
	}

	// Angle of view in degrees for the given focal length and sensor size
	public final float fieldOfView(double focal, double sensorSize) {
		return (float) Math.toDegrees(Math.atan(sensorSize / (focal * 2.0)) * 2.0);
	}

	public final void applyTextColors(boolean redraw) {
		if (AppSettings.nightMode) {
			chartBackground.setAlpha(0.5F);
			objectNameText.setTextColor(Color.rgb(80, 0, 0));
			objectInfoText.setTextColor(Color.rgb(80, 0, 0));
			objectButton.setTextColor(Color.rgb(80, 0, 0));
		} else {
			chartBackground.setAlpha(1.0F);
			objectNameText.setTextColor(Color.WHITE);
			objectInfoText.setTextColor(Color.WHITE);
			objectButton.setTextColor(Color.WHITE);
		}
		if (redraw) {
			shiftTime(-1, -1);
			redrawChart();
		}
		applyTheme();
	}

	public String lookupObjectName(String key) {
		if (key.length() > 15) {
			key = key.substring(0, 14);
		}
		return commandMap.containsKey(key) ? (String) commandMap.get(key) : key;
	}

	public final void updatePecIndicator() {
		if (AppSettings.trackingMode >= 3 && AppSettings.pecValue >= 0) {
			bitmapImageView.setImageResource(AppSettings.nightMode ? R.drawable.bmp_scope_pecd
					: R.drawable.bmp_scope_pec);
			pecStatusText2.setText("" + AppSettings.pecValue);
			pecStatusText2.setVisibility(View.VISIBLE);
			firstLabel.setVisibility(View.VISIBLE);
			int pecColor;
			if (AppSettings.trackingMode >= 4) {
				pecColor = Color.RED;
			} else {
				pecColor = Color.GREEN;
			}
			if (AppSettings.nightMode) {
				if (AppSettings.trackingMode >= 4) {
					pecColor = Color.rgb(128, 0, 0);
				} else {
					pecColor = Color.rgb(0, 100, 0);
				}
			}
			pecStatusText2.setTextColor(pecColor);
			firstLabel.setTextColor(pecColor);
		} else {
			pecStatusText2.setVisibility(View.INVISIBLE);
			firstLabel.setVisibility(View.INVISIBLE);
			int mode = this.camIndex;
			if (mode == 0) {
				bitmapImageView.setImageResource(AppSettings.nightMode ? R.drawable.bmp_chartd
						: R.drawable.bmp_chart);
			} else if (mode == 1) {
				bitmapImageView.setImageResource(AppSettings.nightMode ? R.drawable.bmp_scope2d
						: R.drawable.bmp_scope2);
			} else {
				bitmapImageView.setImageResource(AppSettings.nightMode ? R.drawable.bmp_scoped
						: R.drawable.bmp_scope);
			}
		}
	}

	public final Calendar nowCalendar() {
		return Calendar.getInstance();
	}

	/**
	 * Points the chart at the focused object, or at the saved view when objectNo is negative.
	 * The assignment also writes objectNo into the chart's selectedObjectNo, and any planet
	 * selection is cleared.
	 */
	public final void moveToCalendarTarget(Calendar cal, boolean instant)
	{
		StarChartGLSurfaceView chart = this.chartView;
		int index = chart.selectedIndex = this.objectNo;
		chart.selPlanetNo = -1;

		if (index >= 0) {
			chart.setTime(currentTime, false);
			CatalogSet.SeizaEntry entry = this.selectedObject;
			int messierNumber = entry.messierNumber;

			if (messierNumber > 0) {
				if (messierNumber < 200) {
					Catalog catalog = this.catalog;
					Catalog.CatalogEntry catalogEntry = catalog.entries[catalog.indexByNumber[messierNumber]];
					ChartState state = this.chartState;
					float[] coords = catalogEntry.position;
					ChartState.Vector vector = state.vector(coords[0], coords[1], coords[2]);
					lastCoord = chartState.toSpherical(vector);
				} else {
					// The comet list and the positions array are indexed from objectNo - 2, so
					// those branches need objectNo of at least 2.
					lastCoord = ((CometCatalog.CometElements) chartConfig.comets.get(this.objectNo - 2)).style;
				}
			} else if (this.focusKind == 4) {
				lastCoord = chartConfig.positions[this.objectNo - 2];
			} else {
				lastCoord = chartState.spherical(1.0, Math.toRadians(entry.rightAscension), Math.toRadians(this.selectedObject.declination));
			}

			ChartState.SkyCoord target = lastCoord = this.chartView.applyPrecession(lastCoord);
			ChartState.SkyCoord azCoord = this.chartView.toHorizontal(Math.toDegrees(target.longitude), Math.toDegrees(lastCoord.latitude));
			centerCoord = azCoord;
			double azimuth = 360.0F - ((float) Math.toDegrees(azCoord.longitude) - 90.0F);
			azimuthDeg = azimuth;
			if (azimuth >= 360.0) {
				azimuthDeg = azimuth - 360.0;
			}
			double wrapped = azimuthDeg;
			if (wrapped < 0.0) {
				azimuthDeg = wrapped + 360.0;
			}
			double altitude = altitudeDeg = (float) Math.toDegrees(this.centerCoord.latitude);

			if (instant) {
				this.hasTarget = true;
			} else {
				this.hasTarget = false;
				StarChartGLSurfaceView view = this.chartView;

				if (view.fixRaDec) {
					ChartState.SkyCoord fixedCoord = view.convertToHorizontal(view.fixCoord);
					float fixedAz = 360.0F - ((float) Math.toDegrees(fixedCoord.longitude) - 90.0F);
					if (fixedAz >= 360.0F) {
						fixedAz -= 360.0F;
					}
					float azimuth2 = fixedAz < 0.0F ? fixedAz + 360.0F : fixedAz;
					float altitude2 = (float) Math.toDegrees(fixedCoord.latitude);
					this.chartView.lookAt(azimuth2, altitude2);
				} else if (view.autoDirAngle) {
					view.lookAt(view.startDir, view.startAngle);
				} else {
					view.lookAt(azimuthDeg, altitude);
				}

				this.chartView.refresh();
			}
		} else {
			double dir = this.azimuthDeg = chart.startDir;
			double angle = this.altitudeDeg = chart.startAngle;
			ChartState.SkyCoord fixCoord = chart.fixCoord;

			if (fixCoord == null) {
				chart.lookAt(dir, angle);
				this.chartView.refresh();
			} else {
				ChartState.SkyCoord azco = chart.convertToHorizontal(fixCoord);
				float fixedAz = 360.0F - ((float) Math.toDegrees(azco.longitude) - 90.0F);
				if (fixedAz >= 360.0F) {
					fixedAz -= 360.0F;
				}
				float azimuth2 = fixedAz < 0.0F ? fixedAz + 360.0F : fixedAz;
				float altitude2 = (float) Math.toDegrees(azco.latitude);
				this.chartView.lookAt(azimuth2, altitude2);
				this.chartView.refresh();
			}
		}
	}

	public final Point getScreenSize() {
		Display display = getWindowManager().getDefaultDisplay();
		Point screenSize = new Point(0, 0);
		display.getRealSize(screenSize); // (includes nav bar)
		return screenSize;
	}

	public final void updateListVisibility() {
		if (chartView.selectedIndex > 0) {
			objectNameText.setVisibility(View.VISIBLE);
			objectInfoText.setVisibility(View.VISIBLE);
		} else {
			objectNameText.setVisibility(View.VISIBLE);
			objectInfoText.setVisibility(View.VISIBLE);
		}
		updateLayout();
	}

	public boolean applyZoomLevel(float zoomLevel) {
		// sensor size of a 35mm frame divided by the crop factor of the selected CCD size
		float cropFactor = (new float[]{1.0f, 1.5f, 2.0f})[ccdSize];
		float sensorWidth = 36.0f / cropFactor;
		float sensorHeight = 24.0f / cropFactor;
		focalLength = zoomLevel;
		boolean valid;
		if (sensorWidth > 0.0f && sensorHeight > 0.0f && zoomLevel > 0.0f) {
			double focal = zoomLevel;
			float widthPx = fieldOfView(focal, sensorWidth);
			float heightPx = fieldOfView(focal, sensorHeight);
			halfFovX = widthPx / 2.0f;
			halfFovY = heightPx / 2.0f;
			valid = true;
		} else {
			halfFovY = -1.0f;
			halfFovX = -1.0f;
			valid = false;
		}
		return valid;
	}

	// Back leaves the chart as "BACK TO D-PAD" does: the screen below starts its handshake again.
	@Override
	public void onBackPressed() {
		finishWithMode(false);
	}

	public final void finishWithMode(boolean changeMode) {
		Intent result = new Intent();
		result.putExtra("ChangeMode", changeMode);
		setResult(RESULT_OK, result);
		finish();
	}

	public final float getTimeZoneHours() {
		TimeZone tz = TimeZone.getDefault();
		return tz.getRawOffset() / (1000.0f * 60 * 60);
	}

	public final void handleChartAction(SearchType mode, int selectedRow, String title) {
		SearchType none = SearchType.NON;
		currentEvent = none;
		resetSelection();
		int row = selectedRow - 1;
		mainCounter = row;

		if (mode == SearchType.ALIGN) {
			new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.dialog_align_title))
					.setMessage(title + getResources().getString(R.string.dialog_align_delete))
					.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							StarBook_WF.getWifiCom(StarBook_WF.this).enqueue("$ALDEL=" + StarBook_WF.getMainCounter(StarBook_WF.this));
							StarBook_WF.getWifiCom(StarBook_WF.this).enqueue("$ALLST?");
						}
					}).setNegativeButton(R.string.action_cancel, (DialogInterface.OnClickListener) null).show();
		} else if (mode == SearchType.SEIZA_BY) {
			pendingText = title;
			selectedIndex = row;
			currentEvent = SearchType.STAR_BY;
			slideOutAndDispatch(); // the constellation's stars take the list's place
		} else if (mode == SearchType.SEIZA_FR) {
			pendingText = title;
			selectedIndex = row;
			currentEvent = SearchType.STAR_FR;
			slideOutAndDispatch();
		} else if (mode == SearchType.STAR_BY) {
			currentEvent = SearchType.STAR_BY_END;
			selectedStarRow = row;
			CatalogSet cs = CatalogSet.getInstance();
			String actionLabel;
			if (AppSettings.language == 0) {
				actionLabel = "座 " + title;
			} else {
				actionLabel = " " + title + " ";
			}
			String gotoTitle = pendingText + actionLabel;
			CatalogSet.SeizaEntry entry = cs.otherObjects[mainCounter];
			showGotoConfirm(gotoTitle, entry.names[1], entry.catalogType);
		} else if (mode == SearchType.STAR_FR) {
			currentEvent = SearchType.STAR_FR_END;
			selectedStarRow = row;
			CatalogSet cs = CatalogSet.getInstance();
			String actionLabel;
			if (AppSettings.language == 0) {
				actionLabel = "座 " + title;
			} else {
				actionLabel = " " + title + " ";
			}
			String gotoTitle = pendingText + actionLabel;
			CatalogSet.SeizaEntry entry = cs.otherObjects[mainCounter];
			showGotoConfirm(gotoTitle, entry.names[1], entry.catalogType);
		} else {
			StarCatalog catalog = StarCatalog.getInstance();
			catalog.entries.clear();
			if (mode == SearchType.GOTOOBJ) {
				StarCatalog.Star star = celestialObjects[mainCounter];
				if (!star.name.equals("")) {
					double ra = star.ra;
					chartView.foundRa = ra;
					double dec = star.dec;
					chartView.foundDec = dec;
					catalog.entries.add(new StarCatalog.Star(ra, dec, star.name, star.designation, 3, 0));
					focusIndex = 0;
					showGotoDialog();
				}
			} else if (mode == SearchType.NGC || mode == SearchType.IC) {
				Catalog.CatalogEntry entry = (Catalog.CatalogEntry) matchingObjects.get(mainCounter);
				float[] position = entry.position;
				ChartState.Vector angles = chartState.vector(position[0], position[1], position[2]);
				ChartState.SkyCoord sc = chartState.toSpherical(chartState.apply(chartConfig.rotation, angles));
				chartView.foundRa = Math.toDegrees(sc.longitude);
				chartView.foundDec = Math.toDegrees(sc.latitude);
				String ngcName;
				if (mode == SearchType.NGC) {
					ngcName = "NGC" + entry.number;
				} else {
					ngcName = "IC" + entry.number;
				}
				catalog.entries.add(new StarCatalog.Star(chartView.foundRa, chartView.foundDec, ngcName, ngcName, 3, 0));
				focusIndex = 0;
				currentEvent = none;
				showGotoDialog();
			} else if (mode == SearchType.STAR_NAME) {
				unnamed.SkyCatalog sc = unnamed.SkyCatalog.getInstance();
				ObservationTable.StarEntry entry = (ObservationTable.StarEntry) namedStars.get(mainCounter);
				int starIndex = (int) entry.catalogIndex;
				double[] position = sc.stars[starIndex].coordinates;
				ChartState.Vector angles = chartState.vector(position[0], position[1], position[2]);
				ChartState.SkyCoord s = chartState.toSpherical(chartState.apply(chartConfig.rotation, angles));
				chartView.foundRa = Math.toDegrees(s.longitude);
				chartView.foundDec = Math.toDegrees(s.latitude);
				catalog.entries.add(new StarCatalog.Star(chartView.foundRa, chartView.foundDec, entry.names[AppSettings.language], entry.names[1], 3, 0));
				focusIndex = 0;
				showGotoDialog();
			} else if (mode == SearchType.SEIZA) {
				pendingText = title;
				selectedIndex = mainCounter;
				selectedObject = CatalogSet.getInstance().extraObjects[mainCounter];
				int cc = selectedObject.catalogType;
				ConstellationCatalog seizaCat = new ConstellationCatalog();
				double[] position = seizaCat.constellations[cc].coordinates;
				ChartState.Vector angles = chartState.vector(position[0], position[1], position[2]);
				ChartState.SkyCoord s = chartState.toSpherical(chartState.apply(chartConfig.rotation, angles));
				chartView.foundRa = Math.toDegrees(s.longitude);
				chartView.foundDec = Math.toDegrees(s.latitude);
				chartView.gridMode = cc;
				catalog.entries.add(new StarCatalog.Star(chartView.foundRa, chartView.foundDec, selectedObject.names[0], selectedObject.names[1], 3, 0));
				focusIndex = 0;
				showGotoDialog();
			} else if (mode == SearchType.COMET) {
				if (mainCounter < chartConfig.comets.size()) {
					CometCatalog.CometElements comet = (CometCatalog.CometElements) chartConfig.comets.get(mainCounter);
					ChartState.SkyCoord cc = comet.style;
					chartView.foundRa = Math.toDegrees(cc.longitude);
					chartView.foundDec = Math.toDegrees(cc.latitude);
					catalog.entries.add(new StarCatalog.Star(chartView.foundRa, chartView.foundDec, comet.altName, comet.cometId, 14, mainCounter));
					focusIndex = 0;
					currentEvent = none;
					showItemMenu();
				} else {
					// no comet at this row: open the editor for new orbital elements
					Intent intent = new Intent(this, SetCometElDialog.class);
					try {
						saveShowDialog(true);
						if (settings.cometElements == null) {
							settings.cometElements = new CometCatalog.CometElements();
						}
						settings.cometElements.cometId = "";
						settings.cometElements.name = "";
						settings.cometElements.epochJd = 0.0;
						settings.cometElements.ascendingNode = 0.0;
						settings.cometElements.argPerihelion = 0.0;
						settings.cometElements.inclination = 0.0;
						settings.cometElements.perihelionDistance = 1.0;
						settings.cometElements.eccentricity = 1.0;
						settings.cometElements.enabled = false;
						settings.cometElements.pinned = false;
						intent.putExtra("TmpPortrait", anglePort);
						startActivityForResult(intent, 1005);
					} catch (Exception e) {
						Toast.makeText(this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
						saveShowDialog(false);
					}
				}
			} else if (mode == SearchType.USER) {
				StarCatalog.Star userStar = StarCatalog.getInstance().stars[mainCounter];
				if (userStar != null && userStar.code >= 0) {
					chartView.setUserObject(userStar.code, new ChartState.SkyCoord(1.0, Math.toRadians(userStar.ra), Math.toRadians(userStar.dec)), userStar.name);
					showObjectMenu();
				} else {
					Intent intent = new Intent(this, SetUserObject.class);
					try {
						stopChartTimer();
						saveShowDialog(true);
						intent.putExtra("IxUserObject", mainCounter);
						intent.putExtra("NightVision", AppSettings.nightMode);
						intent.putExtra("Tablet", AppSettings.isTablet);
						intent.putExtra("TmpPortrait", anglePort);
						startActivityForResult(intent, 1006);
					} catch (Exception e) {
						Toast.makeText(this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
						saveShowDialog(false);
						startChartTimer();
					}
				}
			}
		}
		resetSelection();
		closeButton.setVisibility(View.INVISIBLE);
	}

	public final ScreenState getModeByOrdinal(int ordinal) {
		for (ScreenState mode : ScreenState.values()) {
			if (mode.ordinal() == ordinal) return mode;
		}
		return ScreenState.NON;
	}

	public final void updateModeIcons() {
		if ((AppSettings.mountFlags & 4) > 0) {
			camIndex = 2;
			chartView.cameraMode = 2;
			autoStart = true;
		}

		if (AppSettings.nightMode) {
			if (autoStart) {
				headerBar.setImageResource(R.drawable.mode_scope_d);
				centerImage.setImageResource(R.drawable.under_scope_d);
			} else {
				if (AppSettings.largeChart) {
					headerBar.setImageResource(R.drawable.mode_chart_2d);
				} else {
					headerBar.setImageResource(R.drawable.mode_chart_d);
				}
				centerImage.setImageResource(R.drawable.under_chart_d);
			}
		} else if (autoStart) {
			headerBar.setImageResource(R.drawable.mode_scope);
			centerImage.setImageResource(R.drawable.under_scope);
		} else {
			if (AppSettings.largeChart) {
				headerBar.setImageResource(R.drawable.mode_chart_2);
			} else {
				headerBar.setImageResource(R.drawable.mode_chart);
			}
			centerImage.setImageResource(R.drawable.under_chart);
		}

		refreshDisplay();
	}

	public final void centerOnTarget() {
		chartView.dragging = false;
		double altitude = chartView.altitude;

		if (!searchPending && altitude < 0.0) {
			Toast.makeText(this, R.string.warning_below_horizon, Toast.LENGTH_LONG).show();
		} else {
			hasTarget = false;
			alignActive = false;
			chartView.dragging = false;
			chartView.trackingEnabled = true;
			resetTouch();

			String[] descBuf = new String[2];
			double[] raDecResults = new double[2];
			if (searchPending) {
				int objNumber = selectedObject.messierNumber;
				// Messier numbers 1 to 199 are looked up through indexByNumber. The stored RA/Dec
				// of the object is replaced by the catalog position, rotated by chartConfig.rotation.
				if (objNumber > 0 && objNumber < 200) {
					Catalog.CatalogEntry entry = catalog.entries[catalog.indexByNumber[objNumber]];
					float[] position = entry.position;
					ChartState.Vector s = chartState.vector(position[0], position[1], position[2]);
					lastCoord = chartState.toSpherical(chartState.apply(chartConfig.rotation, s));
					selectedObject.rightAscension = (float) Math.toDegrees(lastCoord.longitude);
					selectedObject.declination = (float) Math.toDegrees(lastCoord.latitude);
					descBuf[0] = selectedObject.names[0];
				}
				descBuf[0] = selectedObject.names[0];
				descBuf[1] = selectedObject.names[1];
				raDecResults[0] = chartView.foundRa = selectedObject.rightAscension;
				raDecResults[1] = chartView.foundDec = selectedObject.declination;

				StarCatalog.Star star = new StarCatalog.Star();
				String objectName = star.name = selectedObject.names[AppSettings.language];
				star.designation = selectedObject.names[1];
				star.ra = chartView.foundRa;
				star.dec = chartView.foundDec;
				star.code = selectedObject.catalogType - 96;

				targetText.setText("TARGET\n" + objectName);
				gotoTarget(star);
				camIndex = 2;
				chartView.cameraMode = 2;
				cancelled = true;
				autoStart = true;

			} else {
				ChartState.SkyCoord z = chartView.toEquatorial(360.0 - chartView.azimuth + 90.0, chartView.altitude);
				raDecResults[0] = Math.toDegrees(z.longitude);
				raDecResults[1] = Math.toDegrees(z.latitude);
				descBuf = chartView.searchAt(raDecResults);
				StarCatalog.getInstance().entries.add(
						new StarCatalog.Star(
								raDecResults[0], raDecResults[1],
								this.getResources().getString(R.string.map_center),
								"Center",
								3,
								0
						)
				);
				populateCenterList();
			}

			if (camIndex == 0) {
				if (!descBuf[1].equals("---")) {
					chartView.setHorizonTime(cloneDisplayDate());
					ChartState.SkyCoord s = chartView.toHorizontal(raDecResults[0], raDecResults[1]);
					double azimuth = 360.0F - ((float) Math.toDegrees(s.longitude) - 90.0F);
					azimuthDeg = azimuth;
					if (azimuth >= 360.0) azimuthDeg = azimuth - 360.0;
					double wrapped = azimuthDeg;
					if (wrapped < 0.0) azimuthDeg = wrapped + 360.0;
					altitudeDeg = (float) Math.toDegrees(s.latitude);
					hasTarget = true;
				}
				hasFocus = true;
				resetTouch();
			}
		}

	}

	public final Calendar getStepBackCalendar() {
		// 14 days and 41 five-minute steps before the display time
		dayOffset = 14;
		angle = 41;
		baseTime = cloneDisplayDate();
		baseTime.add(Calendar.MINUTE, -(dayOffset * 1440 + angle * 5));
		return cloneDisplayDate();
	}

	// showSideList() The focal-length list slides in from the right edge; hideSideList takes it out
	public final void showSideList() {
		eventList.setVisibility(View.VISIBLE);
		ObjectAnimator.ofFloat(eventList, "translationX", eventList.getWidth(), 0.0F).setDuration(100).start();
	}

	public final void hideSideList() {
		float listWidth = eventList.getWidth();
		float endX = screenWidth - listWidth;
		ObjectAnimator animator = ObjectAnimator.ofFloat(eventList, "translationX", endX, listWidth + endX);
		animator.setDuration(100);
		animator.addListener(new AnimatorListenerAdapter() {
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				StarBook_WF.getEventList(StarBook_WF.this).setVisibility(View.INVISIBLE);
				StarBook_WF.updateStars(StarBook_WF.this);
				if (StarBook_WF.getScreenState(StarBook_WF.this) == ScreenState.Forcal) {
					StarBook_WF.setScreenState(StarBook_WF.this, ScreenState.Settings);
				}
			}
		});
		animator.start();
	}

	public final boolean showAlignList(String[] parts) {
		int listIdx, pos, whole;
		String pmatch;

		int count = Integer.parseInt(parts[0]);
		int[] list_stat = new int[count + 1];
		double[] list_jd = new double[count + 1];
		double jd2;
		String[] list_id = new String[count + 1];
		String[] list_area = new String[count + 1];
		String[] list_fov = new String[count + 1];
		pos = 1;

		// each alignment point takes three fields: status, Julian date, object name
		for (listIdx = 0; listIdx < count + 1; listIdx++) {
			if (listIdx == 0) {
				list_area[listIdx] = "●";
				list_fov[listIdx] = getResources().getString(R.string.dialog_align_delete_list);
			} else {
				list_stat[listIdx] = Integer.parseInt(parts[pos++]);
				if (list_stat[listIdx] == 1) {
					list_area[listIdx] = " " + "▲" + ": " + listIdx;
				} else {
					list_area[listIdx] = " " + "　" + ": " + listIdx;
				}

				pmatch = parts[pos++];
				pmatch.split("\\.");
				list_jd[listIdx] = Double.parseDouble(pmatch);
				pmatch = parts[pos++];
				list_id[listIdx] = lookupObjectName(pmatch);
				jd2 = list_jd[listIdx] + timeZone / 24.0;
				list_jd[listIdx] = jd2;

				whole = (int) jd2;

				int[] ymd = gregorianFromJulianDay(whole);

				double tmp = (jd2 - whole) * 24.0;

				int hour = (int) tmp;
				tmp = (tmp - hour) * 60.0;

				int minute = (int) tmp;

				int second = (int) ((tmp - minute) * 60.0);

				Calendar gc = Calendar.getInstance();
				gc.set(ymd[0], ymd[1] - 1, ymd[2], hour, minute, second);
				list_fov[listIdx] = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH).format(gc.getTime());
			}

		}

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.relativeLayout1);

		if (AppSettings.nightMode) {
			rl.setBackgroundColor(Color.rgb(5, 0, 0));
		}

		listAdapter = new ObjectListAdapter(
			this, SearchType.ALIGN, list_area, list_fov, list_id
			, this.getResources(), AppSettings.isTablet, AppSettings.nightMode);

		listAdapter.setListener(this);
		listView.setAdapter(listAdapter);

		if (AppSettings.nightMode) {
			listView.setBackgroundColor(Color.rgb(5, 0, 0));
		} else {
			listView.setBackgroundColor(Color.rgb(0, 20, 40));
		}
		listView.setVisibility(View.VISIBLE);

		slideInList();
		closeButton.setVisibility(View.VISIBLE);
		return false;
	}

	public final void hideToolbar() {
		ObjectAnimator anim1 = ObjectAnimator.ofFloat(hintImage, "translationX", touchPoint.x, screenWidth);
		ObjectAnimator anim2 = ObjectAnimator.ofFloat(hintText, "translationX", touchPoint.x, screenWidth);
		ObjectAnimator anim3 = ObjectAnimator.ofFloat(backButton, "translationX", touchPoint.x, screenWidth);
		AnimatorSet set = new AnimatorSet();
		set.playTogether(new Animator[]{anim1, anim2, anim3});
		set.addListener(new AnimatorListenerAdapter() {
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				StarBook_WF.getHintImage(StarBook_WF.this).setVisibility(View.INVISIBLE);
				StarBook_WF.getHintText(StarBook_WF.this).setVisibility(View.INVISIBLE);
				StarBook_WF.getBackButton(StarBook_WF.this).setVisibility(View.INVISIBLE);
			}
		});
		set.setDuration(500).start();
	}

    public final void populateSelectionList() {

        String[][] labels = new String[][]{{this.getResources().getString(R.string.selobj_0),
                this.getResources().getString(R.string.selobj_1),
                this.getResources().getString(R.string.selobj_2),
                this.getResources().getString(R.string.selobj_3),
                this.getResources().getString(R.string.selobj_4),
                this.getResources().getString(R.string.selobj_5),
                this.getResources().getString(R.string.selobj_6),
                this.getResources().getString(R.string.selobj_7),
                this.getResources().getString(R.string.selobj_8),
                this.getResources().getString(R.string.selobj_9),
                this.getResources().getString(R.string.selobj_10),
                this.getResources().getString(R.string.selobj_11),
                this.getResources().getString(R.string.selobj_12),
                this.getResources().getString(R.string.selobj_13)},
                {this.getResources().getString(R.string.selobj_0),
                        this.getResources().getString(R.string.selobj_1),
                        this.getResources().getString(R.string.selobj_2),
                        this.getResources().getString(R.string.selobj_3),
                        this.getResources().getString(R.string.selobj_4),
                        this.getResources().getString(R.string.selobj_5),
                        this.getResources().getString(R.string.selobj_6),
                        this.getResources().getString(R.string.selobj_7),
                        this.getResources().getString(R.string.selobj_8),
                        this.getResources().getString(R.string.selobj_9),
                        this.getResources().getString(R.string.selobj_10),
                        this.getResources().getString(R.string.selobj_11),
                        this.getResources().getString(R.string.selobj_13)}};
        StarCatalog.getInstance();
        int count = labels[0].length;
        String[] marks = new String[count];
        String[] names = new String[count];
        int[] icons = new int[count];
        this.itemLimit = 20;
        this.displayedEntries = null;

        for(int i = 0; i < count; ++i) {
            if(i == 0) {
                icons[i] = this.getResources().getIdentifier("empty1ln", "drawable", this.getPackageName());
                names[i] = labels[0][i];
                marks[i] = "";
            } else {
                names[i] = labels[0][i];
                icons[i] = this.getResources().getIdentifier("empty1ln", "drawable", this.getPackageName());
                String tmpStr = " \u2606 ";
                marks[i] = tmpStr;
            }
        }
        RelativeLayout layout = (RelativeLayout) this.findViewById(R.id.relativeLayout1);
        if(AppSettings.nightMode) {
            //RED
            layout.setBackgroundColor(Color.rgb(0x05, 0, 0));
        }

        this.listAdapter = new ObjectListAdapter(this, ObjectListAdapter.SearchType.OBJTYPE, marks, names, icons, this.getResources(), AppSettings.isTablet, AppSettings.nightMode);
        this.listAdapter.setListener(this);
        this.listView.setAdapter(this.listAdapter);

        this.listView.setBackgroundColor(AppSettings.nightMode ? Color.rgb(0x05, 0, 0) : Color.rgb(0, 0x14, 0x28));

        this.listView.setVisibility(View.VISIBLE);
        this.slideInList();
        this.closeButton.setVisibility(View.VISIBLE);
    }

    public int loadCatalogRange(int start, int count) {
        CatalogSet catalog = CatalogSet.getInstance();
        ObservationTable table = new ObservationTable();
        CatalogSet.SeizaEntry[] found = new CatalogSet.SeizaEntry[count];
        int foundCount = 0;

        for(int i = 0; i < count; ++i) {
            if(!table.entries[i + start].designation.equals("")) {
                CatalogSet.SeizaEntry entry = new CatalogSet.SeizaEntry();
                found[foundCount] = entry;
                foundCount++;
                entry.names[2] = table.entries[i + start].designation;
                entry.names[0] = table.entries[i + start].names[0];
                entry.names[1] = table.entries[i + start].names[1];
                entry.catalogType = (int) table.entries[i + start].catalogIndex;
            }
        }

        // The remaining slots are filled with empty placeholders
        for(int i = foundCount; i < count; ++i) {
            CatalogSet.SeizaEntry placeholder = new CatalogSet.SeizaEntry();
            found[i] = placeholder;
            placeholder.catalogType = -1;
        }
        catalog.otherObjects = new CatalogSet.SeizaEntry[foundCount];
        int index = 0;

        for(int i = 0; i < count; ++i) {
            CatalogSet.SeizaEntry entry = found[i];
            if(entry.catalogType > 0) {
                catalog.otherObjects[index] = entry;
                ++index;
            }
        }

        return foundCount;
    }

    public final void showCategory(ObjectListAdapter.SearchType type) {
        CatalogSet catalog = CatalogSet.getInstance();
        ObjectListAdapter.SearchType listType = ObjectListAdapter.SearchType.FAMOUSOBJ;
        String[] marks;
        String[] names;
        int[] icons;
        if(type == ObjectListAdapter.SearchType.FAMOUSOBJ) {
            CatalogSet.SeizaEntry[] entries = catalog.famousObjects;
            int count = entries.length;
            marks = new String[count];
            names = new String[count];
            icons = new int[count];
            this.displayedEntries = entries;
            listType = type;
        } else if(type == ObjectListAdapter.SearchType.MESSIER) {
            CatalogSet.SeizaEntry[] entries = catalog.messierObjects;
            int count = entries.length;
            marks = new String[count];
            names = new String[count];
            icons = new int[count];
            this.displayedEntries = entries;
            listType = type;
        } else if(type == ObjectListAdapter.SearchType.COMET) {
            CatalogSet.SeizaEntry[] entries = catalog.comets;
            int count = entries.length;
            marks = new String[count];
            names = new String[count];
            icons = new int[count];
            this.displayedEntries = entries;
            listType = type;
        } else if(type == ObjectListAdapter.SearchType.SOLAR) {
            CatalogSet.SeizaEntry[] entries = catalog.planets;
            int count = entries.length;
            marks = new String[count];
            names = new String[count];
            icons = new int[count];
            this.displayedEntries = entries;
            listType = type;
        } else {
            CatalogSet.SeizaEntry[] entries = catalog.famousObjects;
            int count = entries.length;
            marks = new String[count];
            names = new String[count];
            icons = new int[count];
            this.displayedEntries = entries;
        }

        for(int i = 0; i < names.length; ++i) {
            CatalogSet.SeizaEntry entry = this.displayedEntries[i];
            int number = entry.messierNumber;
            if(number == -1) {
                if(AppSettings.nightMode) {
                    //RED
                    icons[i] = this.getResources().getIdentifier("orange_ball1", "drawable", this.getPackageName());
                } else {
                    icons[i] = this.getResources().getIdentifier("blue_ball", "drawable", this.getPackageName());
                }
            } else if(number < -10) {
                icons[i] = this.getResources().getIdentifier(entry.iconName, "drawable", this.getPackageName());
            } else {
                icons[i] = this.getResources().getIdentifier(entry.iconName, "drawable", this.getPackageName());
            }

            if(entry.messierNumber < 0) {
                names[i] = entry.names[0];
                marks[i] = "";
            } else {
                names[i] = entry.names[0];
                String tmpStr;
                if(entry.flagged) {
                    tmpStr = " \u2606 ";
                } else {
                    tmpStr = " \u3000 ";
                }

                marks[i] = tmpStr;
            }
        }
        RelativeLayout layout = (RelativeLayout) this.findViewById(R.id.relativeLayout1);
        if(AppSettings.nightMode) {
            //RED
            layout.setBackgroundColor(Color.rgb(0x05, 0, 0));
        }
        this.listAdapter = new ObjectListAdapter(this, listType, marks, names, icons, this.getResources(), AppSettings.isTablet, AppSettings.nightMode);
        this.listAdapter.setListener(this);
        this.listView.setAdapter(listAdapter);

        this.listView.setBackgroundColor(AppSettings.nightMode ? Color.rgb(0x05, 0, 0) : Color.rgb(0, 0x14, 0x28));
    }

    public int loadRangeSortedByRank(int start, int count) {
        CatalogSet catalog = CatalogSet.getInstance();
        final ObservationTable table = new ObservationTable();
        CatalogSet.SeizaEntry[] found = new CatalogSet.SeizaEntry[count];
        int foundCount = 0;

        for(int i = 0; i < count; ++i) {
            if(table.entries[i + start].rank > 0) {
                CatalogSet.SeizaEntry entry = new CatalogSet.SeizaEntry();
                found[foundCount] = entry;
                foundCount++;
                entry.names[2] = table.entries[i + start].rank + ",  " + table.entries[i + start].designation;
                entry.names[0] = table.entries[i + start].names[0];
                entry.names[1] = table.entries[i + start].names[1];
                entry.catalogType = (int) table.entries[i + start].catalogIndex;
                entry.sizeMax = table.entries[i + start].rank;
            }
        }

        // The remaining slots are filled with empty placeholders
        for(int i = foundCount; i < count; ++i) {
            CatalogSet.SeizaEntry placeholder = new CatalogSet.SeizaEntry();
            found[i] = placeholder;
            placeholder.catalogType = -1;
        }
        catalog.otherObjects = new CatalogSet.SeizaEntry[foundCount];
        int index = 0;

        for(int i = 0; i < count; ++i) {
            CatalogSet.SeizaEntry entry = found[i];
            if(entry.catalogType > 0) {
                catalog.otherObjects[index] = entry;
                ++index;
            }
        }

        Arrays.sort(catalog.otherObjects, new Comparator<CatalogSet.SeizaEntry>() {
            @Override
            public int compare(CatalogSet.SeizaEntry first, CatalogSet.SeizaEntry second) {
                return Double.compare(first.sizeMax, second.sizeMax); // equal sizes compare as 0
            }
        });
        return foundCount;
    }

    public final void populateCenterList() {
        StarCatalog starCatalog = StarCatalog.getInstance();
        int count = starCatalog.entries.size() + 1;
        String[] names = new String[count];
        String[] marks = new String[count];
        int[] icons = new int[count];
        this.itemLimit = 10;
        this.displayedEntries = null;

        for(int i = 0; i < count; ++i) {
            if(i == 0) {
                if(AppSettings.nightMode) {
                    //RED
                    icons[i] = this.getResources().getIdentifier("orange_ball1", "drawable", this.getPackageName());
                } else {
                    icons[i] = this.getResources().getIdentifier("blue_ball", "drawable", this.getPackageName());
                }
                names[i] = this.getResources().getString(R.string.title_map_center);
                marks[i] = "";
            } else {
                names[i] = ((StarCatalog.Star) starCatalog.entries.get(i - 1)).name;
                icons[i] = this.getResources().getIdentifier("empty", "drawable", this.getPackageName());
                String tmpstr = " \u2606 ";
                marks[i] = tmpstr;
            }
        }

        RelativeLayout layout = (RelativeLayout) this.findViewById(R.id.relativeLayout1);
        if(AppSettings.nightMode) {
            //RED
            layout.setBackgroundColor(Color.rgb(0x05, 0, 0));
        }
        this.listAdapter = new ObjectListAdapter(this, ObjectListAdapter.SearchType.CHART_CENTER, marks, names, icons, this.getResources(), AppSettings.isTablet, AppSettings.nightMode);
        this.listAdapter.setListener(this);
        this.listView.setAdapter(this.listAdapter);

        this.listView.setBackgroundColor(AppSettings.nightMode ? Color.rgb(0x05, 0, 0) : Color.rgb(0, 0x14, 0x28));

        this.listView.setVisibility(View.VISIBLE);
        this.slideInList();
        this.closeButton.setVisibility(View.VISIBLE);
    }

    public void ensureSortedIndex() {
        CatalogSet catalog = CatalogSet.getInstance();
        if(catalog.extraObjects == null) {
            ConstellationCatalog source = new ConstellationCatalog();
            CatalogSet.SeizaEntry[] sorted = new CatalogSet.SeizaEntry[source.constellations.length];

            int i;
            CatalogSet.SeizaEntry entry;
            for(i = 0; i < sorted.length; ++i) {
                sorted[i] = entry = new CatalogSet.SeizaEntry();
                entry.names[0] = source.constellations[i].names[AppSettings.language];
                entry.names[1] = source.constellations[i].names[1];
                // The sort key column depends on the language
                entry.names[2] = (AppSettings.language == 0) ? source.constellations[i].names[8] : source.constellations[i].names[0];

                if(i <= 88) {
                    entry.iconName = "sz" + i;
                }

                entry.catalogType = i;
                // 1 below -30 degrees, 2 below -50 degrees
                boolean below = source.constellations[i].coordinates[2] < Math.toRadians(-30.0);
                entry.sizeMax = below ? 1 : 0;
                below = source.constellations[i].coordinates[2] < Math.toRadians(-50.0);
                entry.sizeMax = below ? 2 : entry.sizeMax;
            }

            if(AppSettings.language == 0) {
                Arrays.sort(sorted, new Comparator<CatalogSet.SeizaEntry>() {
                    @Override
                    public int compare(CatalogSet.SeizaEntry first, CatalogSet.SeizaEntry second) {
                        return first.names[2].compareTo(second.names[2]);
                    }
                });
            } else {
                Arrays.sort(sorted, new Comparator<CatalogSet.SeizaEntry>() {
                    @Override
                    public int compare(CatalogSet.SeizaEntry first, CatalogSet.SeizaEntry second) {
                        return first.names[0].compareTo(second.names[0]);
                    }
                });
            }

            catalog.extraObjects = new CatalogSet.SeizaEntry[sorted.length];

            for(i = 0; i < sorted.length; ++i) {
                catalog.extraObjects[i] = sorted[i];
            }

        }
    }

    public final void setViewCenter(double azimuth, double altitude) {
        // Azimuth is turned into the chart's direction within 0..360
        azimuth = 360.0D - (azimuth - 90.0D);
        if(azimuth >= 360.0D) {
            azimuth -= 360.0D;
        }

        if(azimuth < 0.0D) {
            azimuth += 360.0D;
        }

        this.chartView.setViewDirection(azimuth, altitude);
        this.chartView.refresh();
    }

    public final void sendSkyLocation() {
        String command = "$SYLOC=" + this.longitude + "," + this.latitude + "," + this.timeZone;
        wifiCom.enqueue(command);
        Calendar now = Calendar.getInstance();
        command = "$SYLTM=" + now.get(1) + "," + (now.get(2) + 1) + "," + now.get(5) + "," + now.get(11) + ","
                + now.get(12) + "," + now.get(13);
        wifiCom.enqueue(command);
        Log.d("Moon", "initWiFiModule: " + command);
    }

    public final void centerOnTouch(double touchX, double touchY, boolean keepTarget) {
        this.centerCoord = this.chartView.toHorizontal(touchX, touchY);
        double azimuth = 360.0F - ((float) Math.toDegrees(this.centerCoord.longitude) - 90.0F);
        this.azimuthDeg = azimuth;
        if(azimuth >= 360.0D) {
            this.azimuthDeg = azimuth - 360.0D;
        }

        if(this.azimuthDeg < 0.0D) {
            this.azimuthDeg += 360.0D;
        }

        this.altitudeDeg = (float) Math.toDegrees(this.centerCoord.latitude);
        if(keepTarget) {
            this.hasTarget = true;
        } else {
            this.hasTarget = false;
            if(this.chartView.tracking) {
                ChartState.SkyCoord coord = this.chartView.coordOf(this.chartView.trackedObject);
                float objectAzimuth = 360.0F - ((float) Math.toDegrees(coord.longitude) - 90.0F);
                if(objectAzimuth >= 360.0F) {
                    objectAzimuth -= 360.0F;
                }

                if(objectAzimuth < 0.0F) {
                    objectAzimuth += 360.0F;
                }

                float objectAltitude = (float) Math.toDegrees(coord.latitude);
                this.chartView.setViewDirection(objectAzimuth, objectAltitude);
            } else if(this.chartView.fixedView) {
                this.chartView.setViewDirection(this.chartView.fixedAzimuth, this.chartView.fixedAltitude);
            } else {
                this.chartView.fixedView = false;
                this.chartView.tracking = false;
                this.chartView.setViewDirection(this.azimuthDeg, this.altitudeDeg);
            }

            this.chartView.refresh();
        }
    }

    public final String loadCometElement() {
            SharedPreferences prefs = getSharedPreferences("CometBookElement", MODE_PRIVATE);
            String result = prefs.getString("CometElement","");
            return result;
    }

    public final void applyTime(Calendar calendar, boolean flag, boolean flag1) {
        this.chartView.setTime(this.currentTime, true);
        String node;
        Animation bl;
        node = selectedObject.names[AppSettings.language];
        if((focusKind >= 3) || (node.length() <= 12))
        {
        }
        else
        {
            node = node.substring(0,11);
        }
        bl = new AlphaAnimation(0.0F, 1.0F);
        bl.setDuration(1000L);
        bl.setFillEnabled(true);
        bl.setFillAfter(true);
        if(!flag1)
            this.chartView.tracking = false;

        setDisplayTime(this.currentTime, flag);
        updateButtons();
        hideSystemUi();
    }

    public final void setUiState(final ScreenState state) {
        if(state != ScreenState.NON) {
            this.observationState.showStep(state.ordinal());
        } else {
            this.uiState = ScreenState.NON;
            this.observationState.hide();
            this.updateButtons();
        }

        this.uiState = state;
        if(state != ScreenState.NON) {
            helpIcon.setImageResource(R.drawable.help150a);
        } else {
            helpIcon.setImageResource(R.drawable.help150);
        }
    }

    public final void loadUserObjects() {
        int index = 0;
        SharedPreferences prefs = this.getSharedPreferences("StarBookGLStartUp", 0);
        StarCatalog starCatalog = StarCatalog.getInstance();

        // Up to 100 user objects are stored under indexed keys
        while(index < 100) {
            StarCatalog.Star star = new StarCatalog.Star();
            star.code = prefs.getInt("UserObjectTyp" + index, -1);
            if(star.code >= 0) {
                star.ra = Double.longBitsToDouble(prefs.getLong("UserObjectRa" + index, -1L));
                star.dec = Double.longBitsToDouble(prefs.getLong("UserObjectDec" + index, 0L));
                star.name = prefs.getString("UserObjectLoc" + index, "---");
                star.designation = prefs.getString("UserObjectEng" + index, "---");
                star.code = prefs.getInt("UserObjectTyp" + index, 0);
                star.level = prefs.getInt("UserObjectAux" + index, 0);
                starCatalog.stars[index] = star;
            }

            ++index;
        }

    }

    /**
     * Reuses the existing selectedTarget object if there is one and overwrites every field. Missing keys
     * give 0 for numbers and "---" for names. The coordinates are stored as floats, so they carry
     * only float precision.
     */
    public final void loadObjectTarget() {
        if(this.selectedTarget == null) {
            this.selectedTarget = new StarCatalog.Star();
        }

        SharedPreferences prefs = this.getSharedPreferences("StarBookGLStartUp", 0);
        this.selectedTarget.ra = prefs.getFloat("ObjTargetRa", 0.0F);
        this.selectedTarget.dec = prefs.getFloat("ObjTargetDec", 0.0F);
        this.selectedTarget.name = prefs.getString("ObjTargetLoc", "---");
        this.selectedTarget.designation = prefs.getString("ObjTargetEng", "---");
        this.selectedTarget.code = prefs.getInt("ObjTargetTyp", 0);
        this.selectedTarget.level = prefs.getInt("ObjTargetAux", 0);
    }

    /**
     * Lock and unlock calls must alternate. Locking saves moveSpeed in savedMoveSpeed and motorCount
     * in extraCount, and unlocking restores them. A second lock in a row would overwrite the saved
     * moveSpeed with 0.5.
     */
    public final void setLockMode(boolean locked) {
        int visibility;
        if(locked) {
            visibility = 4;
        } else {
            visibility = 0;
        }

        this.zoomInButton.setVisibility(visibility);
        this.alignButton.setVisibility(visibility);
        this.zoomSeekBar.setVisibility(visibility);
        this.gotoImageButton.setVisibility(visibility);
        this.actionButton.setVisibility(visibility);
        if(locked) {
            this.lockButton.setText(this.getResources().getString(R.string.text_pecrecbtn2));
            this.savedMoveSpeed = this.moveSpeed;
            this.extraCount = this.motorCount;
            this.moveSpeed = 0.5F;
            this.cometIndex = 2;
            this.moveRateText = "0.3";
            this.zoomSeekBar.setSecondaryProgress(this.lastKey);
            this.zoomSeekBar.setProgress(0);
            this.setZoomLevel(this.lastKey);

            for(int i = 0; i < 4; ++i) {
                this.allowArrows[i].setVisibility(View.VISIBLE);
            }
        } else {
            this.lockButton.setText("LOCK\n ");
            this.moveSpeed = this.savedMoveSpeed;
            this.motorCount = this.extraCount;
            if(AppSettings.lastMotorStatus == 2) {
                this.cometIndex = 2;
            } else {
                this.cometIndex = 1;
            }

            this.moveRateText = "1.0";
            this.zoomSeekBar.setProgress(this.lastKey - this.motorCount);
            this.setZoomLevel(this.motorCount);

            for(int i = 0; i < 4; ++i) {
                this.allowArrows[i].setVisibility(View.INVISIBLE);
            }
        }

    }

    public final void refreshChart() {
        this.chartRenderer.update(this.chartView.zoom, AppSettings.nightMode);
        this.fontScale = this.chartView.zoom;
        this.refreshZoom();
    }

    public final void showMeridianStop(int i1) {

        final int[] meridianStopText = {
                jp.co.norvirel.StarBook_WF.R.string.forced_stop_over,
                jp.co.norvirel.StarBook_WF.R.string.forced_stop_below,
                jp.co.norvirel.StarBook_WF.R.string.forced_stop_moter,
                jp.co.norvirel.StarBook_WF.R.string.forced_stop_communication,
                jp.co.norvirel.StarBook_WF.R.string.forced_stop_goto};

        if (alertDialog != null) {
            if (dialogShowing) {
                alertDialog.dismiss();
                dialogShowing = false;
            }
        }

        if (moveDirectionX != 0 || moveDirectionY != 0) {
            if (AppSettings.lastMotorStatus == 2)
                cometIndex = 2;
            else
                cometIndex = 1;
            if ((AppSettings.mountFlags & 4) > 0)
                cometIndex = 2;
            wifiCom.setPendingCommand(moveCommands[cometIndex] + "=" + moveRateText + ",0.0,0.0");
            moveStartTime = Calendar.getInstance();
            moveDirectionY = 0;
            moveDirectionX = 0;

        }

        if (meridianAlertShown == false) {
            meridianAlertShown = true;
            new AlertDialog.Builder(this)
                    .setTitle(getResources().
                            getString(R.string.text_name_meridianoverStop))
                    .setMessage(getString(meridianStopText[i1]))
                    .setPositiveButton(jp.co.norvirel.StarBook_WF.R.string.action_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();
            soundPool.play(alertSoundId, 1.0F, 1.0F, 0, 0, 1.0F);
        }
    }

    @Override
    public
    void onItemClick(SearchType searchType, int selectedIndex, String label, boolean fromList) {
        if (selectedIndex == 0)
            return;
        chartView.setUserObject(0, null, null);

        if (!fromList) {
            handleChartAction(searchType, selectedIndex, label);
        } else {
            boolean goToObject = false;

            int objectIndex;

            currentEvent = SearchType.NON;

            if (searchType != SearchType.SOLAR && searchType != SearchType.MESSIER &&
                    searchType != SearchType.FAMOUSOBJ) {
                if (searchType == SearchType.OBJTYPE) {
                    SearchType[][] searchTypes1 = new SearchType[][]{
                            {SearchType.GOTOOBJ, SearchType.MESSIER, SearchType.NGC, SearchType.IC, SearchType.SOLAR, SearchType.STAR_NAME, SearchType.SEIZA_BY, SearchType.SEIZA_FR, SearchType.SEIZA, SearchType.FAMOUSOBJ, SearchType.COMET, SearchType.USER, SearchType.HOME},
                            {SearchType.GOTOOBJ, SearchType.MESSIER, SearchType.NGC, SearchType.IC, SearchType.SOLAR, SearchType.STAR_NAME, SearchType.SEIZA_BY, SearchType.SEIZA_FR, SearchType.SEIZA, SearchType.FAMOUSOBJ, SearchType.COMET, SearchType.HOME}};

                    if (selectedIndex >= 1) {
                        chartView.gridMode = -1;
                        currentEvent = searchTypes1[0][selectedIndex - 1];
                        if (currentEvent == SearchType.HOME) {
                            StarCatalog starCatalog1 = StarCatalog.getInstance();
                            starCatalog1.entries.clear();
                            chartView.foundRa = latitude >= 0.0F ? 270D : 90D;
                            chartView.foundDec = 0.0D;
                            starCatalog1.entries.add(new Star(chartView.foundRa, chartView.foundDec, "Home", "Home",
                                    1, 0));
                            focusIndex = 0;
                            showGotoDialog();
                            selectedIndex = 1;
                        }
                        slideOutAndDispatch();
                        closeButton.setVisibility(View.INVISIBLE);
                        goToObject = true;
                    }
                }
            } else {
                objectIndex = selectedIndex;

                focusIndex = objectIndex;
                StarCatalog starCatalog = StarCatalog.getInstance();
                starCatalog.entries.clear();
                int i1 = 3;
                if (!(searchType == SearchType.FAMOUSOBJ || searchType == SearchType.MESSIER)) {
                    if (searchType == SearchType.SOLAR) {
                        ChartState.SkyCoord skyCoord = chartConfig.positions[focusIndex - 1];
                        chartView.foundRa = Math.toDegrees(skyCoord.longitude);
                        chartView.foundDec = Math.toDegrees(skyCoord.latitude);
                        selectedObject = CatalogSet.getInstance().planets[focusIndex];
                        i1 = 3 + selectedIndex;
                    }
                } else {
                    CatalogSet sky = CatalogSet.getInstance();
                    if (searchType == SearchType.FAMOUSOBJ) {
                        selectedObject = sky.famousObjects[focusIndex];
                    } else {
                        selectedObject = sky.messierObjects[focusIndex];
                    }
                    objectIndex = selectedObject.messierNumber;
                    if (objectIndex > 0 && objectIndex < 200) {
                        Catalog.CatalogEntry catalogEntry = catalog.entries[catalog.indexByNumber[objectIndex]];
                        ChartState.Vector angles = chartState.vector(catalogEntry.position[0], catalogEntry.position[1], catalogEntry.position[2]);
                        lastCoord = chartState.toSpherical(chartState.apply(chartConfig.rotation, angles));
                        selectedObject.rightAscension = Math.toDegrees(lastCoord.longitude);
                        selectedObject.declination = Math.toDegrees(lastCoord.latitude);
                    }
                    chartView.foundRa = selectedObject.rightAscension;
                    chartView.foundDec = selectedObject.declination;
                }
                starCatalog.entries.add(new Star(chartView.foundRa, chartView.foundDec, selectedObject.names[0], selectedObject.names[1], i1, 0));
                selectedIndex = 1;
                goToObject = true;
            }
            if (displayedEntries != null && !goToObject || searchType == SearchType.OBJTYPE) {
                objectIndex = selectedIndex;
                if (displayedEntries != null) {
                    if (displayedEntries[objectIndex].messierNumber >= 0) {
                        focusIndex = objectIndex;
                        if (searchType == SearchType.FAMOUSOBJ) {
                            openObjectInfo();
                        } else {
                            selectObject(false, searchType);

                            listAdapter = null;
                        }
                    } else if (displayedEntries[objectIndex].messierNumber < -10) {
                        selectObject(true, SearchType.NON);
                    }
                }
            } else {
                if (searchType == SearchType.CHART_CENTER || goToObject) {
                    chartView.gridMode = -1;
                    focusIndex = selectedIndex - 1;

                    showGotoDialog();
                }
                slideOutAndDispatch();
                closeButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    // Converts a modified Julian day number to {year, month, day}.
    public final int[] gregorianFromJulianDay(long l) {
        int[] ai = new int[3];
        int i = (int) (l * 0.0027379093 + 1858.878);
        int j = (int) (l - julianDay(i, 1, 0));
        if (j == 0)
            i--;
        int k;
        if ((i % 4 == 0 && i % 100 != 0) || i % 400 == 0)
            k = 1;
        else
            k = 0;
        if (j == 0)
            j = k + 365;
        int l1 = 0;
        int i1 = 1;
        do {
            if (i1 > 12)
                break;
            l1 += DAYS_IN_MONTH[i1 - 1];
            if (k > 0 && i1 == 2)
                l1++;
            if (j <= l1)
                break;
            i1++;
        } while (true);
        int j1 = l1 - DAYS_IN_MONTH[i1 - 1];
        int k1 = k > 0 && i1 == 2 ? 1 : 0;
        int l2 = (j + k1) - j1;
        ai[0] = i;
        ai[1] = i1;
        ai[2] = l2;
        return ai;

    }

    public final void showCrossMeridianDialog() {
        if (alertDialog != null) {
            if (dialogShowing)
                alertDialog.dismiss();
        } else {
            soundPool.play(alertSoundId, 1F, 1F, 0, 0, 1F);
        }

        if (moveDirectionX != 0 || moveDirectionY != 0) {
            wifiCom.setPendingCommand(moveCommands[cometIndex] + "=" + moveRateText + ",0.0,0.0");
            moveDirectionY = 0;
            moveDirectionX = 0;
        }

        dialogShowing = true;

        alertDialog = new AlertDialog.Builder(this)
                .setTitle(getResources().
                        getString(R.string.cross_over_meridian_title))
                .setMessage(getString(R.string.cross_over_meridian))
                .setPositiveButton(jp.co.norvirel.StarBook_WF.R.string.action_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialoginterface, int i) {
                                StarBook_WF.getWifiCom(StarBook_WF.this).enqueue("$MTINV=1");
                                StarBook_WF.getWifiCom(StarBook_WF.this).enqueue("$MTSTA?");

                                StarBook_WF.setPendingFlag(StarBook_WF.this, false);

                            }
                        }).setNeutralButton(jp.co.norvirel.StarBook_WF.R.string.action_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialoginterface, int i) {
                        StarBook_WF.setPendingFlag(StarBook_WF.this, false);

                    }
                }).show();
    }

    public final void toggleAutoDirection() {

        if (!isDragging) {
            chartView.autoDirAngle = !chartView.autoDirAngle
            ;
            if (chartView.autoDirAngle) {
                chartView.freeScroll = false;
                chartView.inertia = false;
                hasTarget = false;
                autoSlew = false;
                savedRa = chartView.viewRa;
                savedDec = chartView.viewDec;
                updateMoveModeIcon();
                Toast.makeText(this, R.string.auto_dir_angle, Toast.LENGTH_SHORT).show();

            } else {
                updateMoveModeIcon();
                Toast.makeText(this, R.string.manual_dir_angle, Toast.LENGTH_SHORT).show();
            }
        } else chartView.autoDirAngle = false
        ;
    }

    public void updateDirectionIcons(int i, int j) {

        int l = -1;
        if ((AppSettings.mountFlags & 4) > 0) {
            if (i > 0) l = 1;
            if (i < 0) l = 3;
        } else {
            if (i > 0) l = 3;
            if (i < 0) l = 1;
        }
        if (j > 0) l = 2;
        if (j < 0) l = 0;
        if (l == activeDirection) return;

        Point pointP[] = new Point[4];
        for (int k = 0; k < 4; k++) {
            Point p = iconPositions[2][k];
            pointP[k] = new Point(p.x, p.y);
            Point point = iconPositions[2][k];
            Point point1 = iconPositions[0][k];
            point.x = point1.x;
            point.y = point1.y;
        }

        if (l >= 0 && l < 4) {
            Point point2 = iconPositions[2][l];
            Point point3 = iconPositions[1][l];
            point2.x = point3.x;
            point2.y = point3.y;
        }
        activeDirection = l;
        if (AppSettings.nightMode) {
            if (l == 0) allowArrows[l].setImageResource(R.drawable.allow_uad);
            if (activeDirection == 1)
                allowArrows[activeDirection].setImageResource(R.drawable.allow_rad);
            if (activeDirection == 2)
                allowArrows[activeDirection].setImageResource(R.drawable.allow_dad);
            if (activeDirection == 3)
                allowArrows[activeDirection].setImageResource(R.drawable.allow_lad);
        } else {
            if (l == 0) allowArrows[l].setImageResource(R.drawable.allow_ua);
            if (activeDirection == 1) allowArrows[activeDirection].setImageResource(R.drawable.allow_ra);
            if (activeDirection == 2) allowArrows[activeDirection].setImageResource(R.drawable.allow_da);
            if (activeDirection == 3) allowArrows[activeDirection].setImageResource(R.drawable.allow_la);

        }
        AnimatorSet animatorset = new AnimatorSet();
        animatorset.playTogether(new Animator[]{
                ObjectAnimator.ofFloat(allowArrows[0], "translationX", pointP[0].x, iconPositions[2][0].x),
                ObjectAnimator.ofFloat(allowArrows[0], "translationY", pointP[0].y, iconPositions[2][0].y),
                ObjectAnimator.ofFloat(allowArrows[1], "translationX", pointP[1].x, iconPositions[2][1].x),
                ObjectAnimator.ofFloat(allowArrows[1], "translationY", pointP[1].y, iconPositions[2][1].y),
                ObjectAnimator.ofFloat(allowArrows[2], "translationX", pointP[2].x, iconPositions[2][2].x),
                ObjectAnimator.ofFloat(allowArrows[2], "translationY", pointP[2].y, iconPositions[2][2].y),
                ObjectAnimator.ofFloat(allowArrows[3], "translationX", pointP[3].x, iconPositions[2][3].x),
                ObjectAnimator.ofFloat(allowArrows[3], "translationY", pointP[3].y, iconPositions[2][3].y)});

        animatorset.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);

                if (getSelectedId(StarBook_WF.this) < 0) {
                    updateInfo(StarBook_WF.this);
                }

            }
        });
        animatorset.setDuration(500).start();

        return;
    }

    public final void showRestartDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getResources().
                        getString(R.string.restart_title))
                .setMessage(getResources().
                        getString(R.string.appli_restart))
                .setPositiveButton(jp.co.norvirel.StarBook_WF.R.string.action_ok,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                setExportFlag(StarBook_WF.this, false);
                            }
                        }).show();
        soundPool.play(alertSoundId, 1.0F, 1.0F, 0, 0, 1.0F);
    }

    // Modified Julian day of the given date.
    public final long julianDay(int paramInt1, int paramInt2, int paramInt3) {
        // Months 1 and 2 are counted as months 13 and 14 of the year before, so a leap day falls
        // at the end of a counting year. For 2000-01-01, longitude=1999 and m=13: 730134 + 4 - 19 + 336 -
        // 678912 + 1 = 51544.
        if (paramInt2 <= 2) {
            paramInt2 += 12;
            paramInt1 -= 1;
        }
        return (int) (paramInt1 * 365.25D) + paramInt1 / 400 - paramInt1 / 100 + (int) ((paramInt2 - 2) * 30.59D) - 678912 + paramInt3;
    }

    public final void gotoTarget(Star selected) {
        this.selectedTarget = selected.clone();
        saveTargetObject();

        if (this.selectedTarget.code != 1) {
            insertObjectFront(selected.clone());
        }

        this.centerCoord = this.chartView.toHorizontal(this.selectedTarget.ra, this.selectedTarget.dec);
        this.chartView.setTarget(true, selected.ra, selected.dec, selectedTarget.code);


        // Send the goto command to the mount unless sending is disabled
        if (wifiCom.offline || AppSettings.gotoDisabled) {
            return;
        }

        String target_name = selected.designation.replace(" ", "_");
        if (target_name.length() > 15) {
            target_name = target_name.substring(0, 14);
        }

        if (selected.code == 14) {
            sendMeridianCommand(selected.level);
            String command = "$MTTGT=" + selected.code + ",0,0," + selected.designation;
            wifiCom.enqueue(command);
        } else {

            double ra = selected.code == 2 ? selected.ra : selected.ra * 24.0 / 360.0;
            String command = "$MTTGT=" + selected.code + "," + ra + "," + selected.dec + "," + target_name;
            wifiCom.enqueue(command);
        }

    }

    public final void showGotoConfirm(final String name, final String designation, final int index) {
        AlertDialog.Builder builder;
        ChartState.Vector angles1, angles2;
        final ChartState.SkyCoord skyCoord;

        unnamed.SkyCatalog myEphemeris = chartView.starCatalog;
        angles2 = chartState.vector(myEphemeris.stars[index].coordinates[0], myEphemeris.stars[index].coordinates[1], myEphemeris.stars[index].coordinates[2]);
        angles1 = chartState.apply(chartView.precession, angles2);
        ChartState.Vector angle1 = chartState.vector(angles1.x, angles1.y, angles1.z);
        skyCoord = chartState.toSpherical(angle1);
        Log.d("Moon", "Ra:" + Math.toDegrees(skyCoord.longitude) + " Dec:" + Math.toDegrees(skyCoord.latitude));
        builder = new AlertDialog.Builder(this).setTitle(getResources().getString(jp.co.norvirel.StarBook_WF.R.string.dialog_goto_title));
        if (AppSettings.language == 0) {
            builder.setMessage(name + " " + getResources().getString(jp.co.norvirel.StarBook_WF.R.string.dialog_goto_inquiry));
        } else {
            builder.setMessage(getResources().getString(jp.co.norvirel.StarBook_WF.R.string.dialog_goto_inquiry) + " " + name + "?");
        }
        final String name_ = name;
        builder.setPositiveButton(jp.co.norvirel.StarBook_WF.R.string.action_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Star t = new Star();
                        t.name = name_;
                        t.designation = designation;
                        t.ra = Math.toDegrees(skyCoord.longitude);
                        t.dec = Math.toDegrees(skyCoord.latitude);
                        t.code = 3;
                        String aname = t.name;
                        getTargetText(StarBook_WF.this).setText("TARGET" + "\n" + aname);
                        gotoTarget(StarBook_WF.this, t);
                        chartView.cameraMode = (camIndex = 2);
                        setAutoStart(StarBook_WF.this, true);
                        setAutoSlew(StarBook_WF.this, true);
                        updateModeIcons(StarBook_WF.this);
                    }
                }

        )
                .setNegativeButton(jp.co.norvirel.StarBook_WF.R.string.action_cancel, null

                ).show();
    }

    public final void saveShowDialog(boolean flag) {
        showDialog = flag;
        SharedPreferences.Editor editor = getSharedPreferences("StarBookGLStartUp", 0).edit();
        editor.putBoolean("ShowDialog", flag);
        editor.commit();
    }

    public enum ScreenState {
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
        InfoEnd;

        public static ScreenState[] allStates() {
            return new ScreenState[]{NON, Info1, ShowList, ListTap, Gakaku, Forcal, Settings, Slider, NowTime1, NowTime2, SelectEnd, Settings2, InfoEnd};
        }


    }

    public final void saveCometElement(String csv) {
        SharedPreferences prefs = getSharedPreferences("CometBookElement", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("CometElement", csv);
        editor.commit();
    }

    // Updates the star chart every 20 ms.
    public final void startChartTimer() {
        chartTimer = new Timer("StarChartUpdate");
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                StarBook_WF.refreshOnUiThread(StarBook_WF.this);
            }
        };
        chartTimer.schedule(task, 20L, 20L);
    }

    public final void saveTargetObject() {
        SharedPreferences prefs = getSharedPreferences("StarBookGLStartUp", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("ObjTargetRa", (float) selectedTarget.ra);
        editor.putFloat("ObjTargetDec", (float) selectedTarget.dec);
        editor.putString("ObjTargetLoc", selectedTarget.name);
        editor.putString("ObjTargetEng", selectedTarget.designation);
        editor.putInt("ObjTargetTyp", selectedTarget.code);
        editor.putInt("ObjTargetAux", selectedTarget.level);
        editor.commit();
    }

    public final void loadStartUpFlags() {
        SharedPreferences prefs = getSharedPreferences("StarBookGLStartUp", 0);
        finished = prefs.getBoolean("StartUp", false);
        targetSet = prefs.getBoolean("ShowDialog", false);
        if (finished) {
            SharedPreferences.Editor editor =
                    getSharedPreferences("StarBookGLStartUp", 0).edit();
            editor.putBoolean("StartUp", false);
            editor.putBoolean("ShowDialog", false);
            editor.commit();
        }
    }

    public final void saveUserObject(int idx) {
        if (idx < 0) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences("StarBookGLStartUp", 0);
        SharedPreferences.Editor editor = prefs.edit();
        StarCatalog.Star star = StarCatalog.getInstance().stars[idx];
        if (star == null) {
            return;
        }
        editor.putLong("UserObjectRa" + idx, Double.doubleToRawLongBits(star.ra));
        editor.putLong("UserObjectDec" + idx, Double.doubleToRawLongBits(star.dec));
        editor.putString("UserObjectLoc" + idx, star.name);
        editor.putString("UserObjectEng" + idx, star.designation);
        editor.putInt("UserObjectTyp" + idx, star.code);
        editor.putInt("UserObjectAux" + idx, star.level);
        editor.commit();
    }

    public final void stopChartTimer() {
        if (chartTimer != null) {
            chartTimer.cancel();
            chartTimer.purge();
            chartTimer = null;
        }
    }

    public final void showCometList(ObjectListAdapter.SearchType kind) {
        ensureSortedIndex();
        int count = chartConfig.comets.size() + 2;
        String[] stars = new String[count];
        String[] coords = new String[count];
        String[] names = new String[count];

        for (int i = 0; i < count; i++) {
            if (i == 0) {
                stars[i] = "●";
                names[i] = getResources().getString(R.string.selobj_11);
                if (AppSettings.language == 0) {
                    names[i] = names[i] + "  (☆印は、昇っている彗星)";
                }
            } else if (i <= chartConfig.comets.size()) {
                CometCatalog.CometElements el =
                        (CometCatalog.CometElements) chartConfig.comets.get(i - 1);
                ChartState.SkyCoord coord = el.style;
                ChartState.SkyCoord screen = chartView.toHorizontal(
                        Math.toDegrees(coord.longitude), Math.toDegrees(coord.latitude));
                stars[i] = "   ";
                if (el.enabled) {
                    stars[i] = "U ";
                }
                if (el.pinned) {
                    stars[i] = "M ";
                }
                if (screen.latitude > 0.0) {
                    stars[i] = stars[i] + " ☆ ";
                } else {
                    stars[i] = stars[i] + " 　 ";
                }
                coords[i] = el.cometId;
                names[i] = el.name;
            } else {
                stars[i] = " 　 ";
                coords[i] = "";
                names[i] = getResources().getString(R.string.add_comet);
            }
        }

        RelativeLayout layout =
                (RelativeLayout) findViewById(R.id.relativeLayout1);
        if (AppSettings.nightMode) {
            layout.setBackgroundColor(Color.rgb(5, 0, 0));
        }
        listAdapter = new ObjectListAdapter(StarBook_WF.this, kind,
                stars, coords, names,
                getResources(),
                AppSettings.isTablet,
                AppSettings.nightMode);
        listAdapter.setListener(StarBook_WF.this);
        listView.setAdapter(listAdapter);
        listView.setBackgroundColor(
                AppSettings.nightMode ? Color.rgb(5, 0, 0)
                        : Color.rgb(0, 20, 40));
        listView.setVisibility(View.VISIBLE);
        slideInList();
        closeButton.setVisibility(View.VISIBLE);
    }

    public final void doNothing() {
    }

    public final boolean showObjectList() {
        int count = celestialObjects.length + 1;
        int[] indices = new int[count];
        double[] coords = new double[count];
        String[] stars = new String[count];
        String[] coordStr = new String[count];
        String[] names = new String[count];

        for (int i = 0; i < count; i++) {
            if (i == 0) {
                stars[i] = "●";
                coordStr[i] = getResources().getString(R.string.selobj_1);
                if (AppSettings.language == 0) {
                    coordStr[i] = coordStr[i] + "\n(☆印は昇っている天体)";
                }
            } else {
                StarCatalog.Star star = celestialObjects[i - 1];
                if (!star.name.equals("")) {
                    if (chartView.isAboveHorizon(star.ra, star.dec)) {
                        stars[i] = " ☆ ";
                    } else {
                        stars[i] = " 　 ";
                    }
                    coordStr[i] = "";
                    names[i] = star.name;
                } else {
                    stars[i] = " 　 ";
                    coordStr[i] = "";
                    names[i] = "---";
                }
            }
        }

        RelativeLayout layout =
                (RelativeLayout) findViewById(R.id.relativeLayout1);
        if (AppSettings.nightMode) {
            layout.setBackgroundColor(Color.rgb(5, 0, 0));
        }
        listAdapter = new ObjectListAdapter(StarBook_WF.this,
                ObjectListAdapter.SearchType.GOTOOBJ,
                stars, coordStr, names,
                getResources(),
                AppSettings.isTablet,
                AppSettings.nightMode);
        listAdapter.setListener(StarBook_WF.this);
        listView.setAdapter(listAdapter);
        listView.setBackgroundColor(
                AppSettings.nightMode ? Color.rgb(5, 0, 0)
                        : Color.rgb(0, 20, 40));
        listView.setVisibility(View.VISIBLE);
        slideInList();
        closeButton.setVisibility(View.VISIBLE);
        return false;
    }

    public final void openFirmwareUpdate() {
        Intent intent = new Intent(StarBook_WF.this, UpdateFirmeware.class);
        try {
            intent.putExtra("NightViewColor", AppSettings.nightMode);
            intent.putExtra("ixEnglish", AppSettings.language);
            intent.putExtra("Tablet", AppSettings.isTablet);
            startActivityForResult(intent, 1007);
        } catch (Exception e) {
            Toast.makeText(StarBook_WF.this,
                    R.string.screen_changes_error,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 1001:
                break;
            case 1002:
                if (data.getBooleanExtra("PecStart", false)) {
                    wifiCom.enqueue("$MTPEC=3");
                    firstLabel.setVisibility(View.VISIBLE);
                    pecStatusText2.setVisibility(View.VISIBLE);
                    setLockMode(true);
                    updateViewport();
                    AppSettings.pecStatus |= 4;
                    updateModeIcons();
                } else {
                    boolean rotated =
                            data.getBooleanExtra("Rotate", false);
                    boolean slideChanged =
                            (isLocked != AppSettings.nightMode);

                    if (!rotated) {
                        ignoreNow = true;
                    }

                    String[] extras = AppSettings.extraNames;
                    StarChartGLSurfaceView view = chartView;
                    ChartState.SkyCoord coord = view.toEquatorial(
                            (360.0 - view.azimuth) + 90.0,
                            view.altitude);
                    chartView.setCenter(
                            Math.toDegrees(coord.longitude),
                            Math.toDegrees(coord.latitude));
                    applyLabelSettings();
                    chartView.refresh();

                    if (AppSettings.meridianSettingsChanged) {
                        int offset = AppSettings.moGoto;
                        if (!AppSettings.moEast) {
                            offset = -offset;
                        }
                        wifiCom.enqueue(
                                "$MTCOM=" + AppSettings.moOver2
                                        + "," + offset);
                    }

                    hideDialog();
                    zoomSeekBar.invalidate();
                    refreshChart();

                    if (objectNo > 0 && !rotated) {
                        applyTime(currentTime, true, false);
                        shiftTime(-1, -1);
                    } else {
                        shiftTime(-1, -1);
                    }

                    saveShowDialog(false);
                    if (slideChanged) {
                        finishWithMode(true);
                    }
                }
                break;
            case 1003:
                selectObject(false, ObjectListAdapter.SearchType.FAMOUSOBJ);
                break;
            case 1004:
                startChartTimer();
                break;
            case 1005:
                if (data.getBooleanExtra("ElemantOK", false)) {
                    boolean modify =
                            data.getBooleanExtra("CometElemantModify", false);
                    Log.d("Moon", "RetCometEl:" + modify);
                    if (modify || settings.cometElements.pinned) {
                        if (mainCounter >= chartConfig.comets.size()) {
                            chartConfig.comets.add(new CometCatalog.CometElements(
                                    settings.cometElements));
                        } else {
                            chartConfig.comets.set(mainCounter,
                                    settings.cometElements);
                        }
                        saveCometElement(chartConfig.toCsv());
                        chartConfig.computePositions();
                        chartView.requestCometRefresh();
                    }
                    showCometList(ObjectListAdapter.SearchType.COMET);
                }
                break;
            case 1006:
                int idx = data.getIntExtra("UserObjectOK", -1);
                if (idx >= 0) {
                    saveUserObject(idx);
                    showObjectMenu();
                }
                loadUserObjects();
                break;
            case 1007:
                wifiCom.updateMode = false;
                break;
            default:
                break;
        }
        hideSystemUi();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String currentModel = Build.BRAND;
        this.requestWindowFeature(1);
        this.getWindow().addFlags(1024);
        portrait = this.getResources().getConfiguration().orientation == 1;
        this.setRequestedOrientation(1);
        Display display = this.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        this.getIntent();
        this.getWindow().setSoftInputMode(3);
        if (AppSettings.isTablet) {
            if (portrait) {
                if (AppSettings.nightMode) {
                    this.setContentView(R.layout.star_book_tablet_portrate_night);
                } else {
                    this.setContentView(R.layout.star_book_tablet_portrate);
                }
            } else if (AppSettings.nightMode) {
                this.setContentView(R.layout.star_book_tablet_portrate_night);
            } else {
                this.setContentView(R.layout.star_book_tablet_portrate);
            }
        } else if (portrait) {
            if (AppSettings.nightMode) {
                this.setContentView(R.layout.star_book_portrate_night);
            } else {
                this.setContentView(R.layout.star_book_portrate);
            }
        } else if (AppSettings.nightMode) {
            this.setContentView(R.layout.star_book_portrate_night);
        } else {
            this.setContentView(R.layout.star_book_portrate);
        }

        CatalogSet.getInstance().localizePlanets(this);
        isLocked = AppSettings.nightMode;
        int[] names = new int[]{R.string.solar_sun, R.string.solar_moon, R.string.solar_mercury, R.string.solar_venus, R.string.solar_mars, R.string.solar_jupiter, R.string.solar_saturn, R.string.solar_uranus, R.string.solar_neptune, R.string.solar_pluto};
        int count = names.length;
        for (int i = 0; i < count; ++i) {
            PlanetEphemeris.Planet.setJapaneseName(i, this
                    .getResources()
                    .getString(names[i]));
        }

        chartView = findViewById(R.id.starchartGLSurfaceView1);
        chartView.planetData = chartConfig;
        chartView.loadComets(loadCometElement()); // the comet list stored at the last merge or edit
        this.chartView.largeScreen = AppSettings.isTablet;
        this.setupChartView();
        StarBook_WF.celestialObjects = new StarCatalog.Star[20];

        for (int index = 0; index < StarBook_WF.celestialObjects.length; ++index) {
            StarBook_WF.celestialObjects[index] = new StarCatalog.Star();
        }

        prepareObjects();
        prepareSite();
        prepareDisplay();
        lastLedMode = AppSettings.led1;
        this.lastLedBrightness = AppSettings.ledBrightness;
        cursorIdx = AppSettings.mtPolarLed;
        this.wifiCom.allowRetry = false;
        WiFiCom com = this.wifiCom;
        com.logPolling = true;
        com.waiting = false;
        com.skipPolling = true;
        lastSelection = -1;
        if (AppSettings.locActive) {
            latitude = AppSettings.locLatitude;
            longitude = AppSettings.locLongitude;
            timeZone = AppSettings.locTimezone;
        } else {
            latitude = AppSettings.gpsLatitude;
            longitude = AppSettings.gpsLongitude;
            timeZone = AppSettings.gpsTimezone;
        }

        iconBitmap = BitmapFactory
                .decodeResource(this.getResources(), R.drawable.img_moon_sip2);
        this.chartView.setMoonTexture(iconBitmap);
        float density = this.getResources().getDisplayMetrics().density;
        this.chartView.setLocation(timeZone, latitude, longitude);
        sensorManager = (SensorManager) this.getSystemService("sensor");
        accelerometerSensors = sensorManager.getSensorList(1);
        magneticSensors = sensorManager.getSensorList(2);
        gyroSensors = sensorManager.getSensorList(4);
        scaleDetector = new ScaleGestureDetector(this, scaleListener);
        zoomInButton = findViewById(R.id.imageButton1);
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StarBook_WF.refreshChart(StarBook_WF.this);
            }
        });
        zoomButton = findViewById(R.id.imageButton3);
        zoomButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                redrawChart();
            }
        });
        this.helpIcon = findViewById(R.id.imageButtonHelp);
        this.helpIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StarBook_WF.updateGrid(StarBook_WF.this);
            }
        });
        // INVISIBLE keeps the view's layout space but does not draw it.
        this.helpIcon.setVisibility(View.INVISIBLE);
        this.gotoImageButton = findViewById(R.id.imageButtonGoto);
        this.gotoImageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (StarBook_WF.getCamIndex(StarBook_WF.this) >= 0) {
                    if (StarBook_WF.isPaused(StarBook_WF.this)) {
                        selectObject(true, ObjectListAdapter.SearchType.NON);
                        StarBook_WF.setPaused(StarBook_WF.this, false);
                    }

                    StarBook_WF.centerOnTarget(StarBook_WF.this);
                }
            }
        });
        compassImage = findViewById(R.id.imageView1);
        arrowImage = findViewById(R.id.imageView2);
        arrowImage.setVisibility(View.INVISIBLE);
        iconTop = findViewById(R.id.imageView4);
        this.ngcEditText = findViewById(R.id.editViewNgc);
        EditText editText = this.ngcEditText;
        int editColor = AppSettings.nightMode ? Color.rgb(128, 0, 0) : -1;
        editText.setTextColor(editColor);
        this.ngcEditText.setText("");
        this.ngcEditText.setVisibility(View.INVISIBLE);
        this.ngcEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) StarBook_WF.this
                        .getSystemService("input_method");
                if (hasFocus) {
                    imm.showSoftInput(v, 2);
                } else if (currentEvent != ObjectListAdapter.SearchType.NGC_NO &&
                        currentEvent != ObjectListAdapter.SearchType.IC_NO) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

            }
        });
        this.ngcEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                int ngc = currentEvent == ObjectListAdapter.SearchType.NGC ||
                        currentEvent == ObjectListAdapter.SearchType.NGC_NO ? 1 : 0;
                currentEvent = ngc != 0 ? ObjectListAdapter.SearchType.NGC_NO : ObjectListAdapter.SearchType.IC_NO;
                StarBook_WF.slideOutAndDispatch(StarBook_WF.this);
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }
        });
        this.headerText = findViewById(R.id.textViewNgc);
        TextView header = this.headerText;
        int headerColor = AppSettings.nightMode ? Color.rgb(128, 0, 0) : -1;
        header.setTextColor(headerColor);
        this.headerText.setText("NGC");
        this.headerText.setVisibility(View.INVISIBLE);
        this.dateText3 = findViewById(R.id.textViewNgcBk);
        this.dateText3.setVisibility(View.INVISIBLE);
        this.chartImageView = findViewById(R.id.imageView8);
        this.chartImageView.setVisibility(View.INVISIBLE);
        this.chartRenderer = new ChartViewState(screenWidth, screenHeight);
        this.chartRenderer.setScale(1.0f, AppSettings.nightMode);
        Bitmap chartBitmap = this.chartRenderer.render((float) chartView.centerX, (float) chartView.centerY, this.centerCoord, AppSettings.nightMode);
        this.chartImageView.setImageBitmap(chartBitmap);
        float textSize = AppSettings.isTablet ? 16f : 12f;
        this.actionButton = findViewById(R.id.buttonKindSel);
        this.actionButton.setTextColor(Color.WHITE);
        Drawable actionBackground = AppSettings.nightMode ? this.getResources().getDrawable(R.drawable.rectangle_selector, null) :
                this.getResources().getDrawable(R.drawable.rectangle_w_selector, null);
        this.actionButton.setBackground(actionBackground);
        this.actionButton.setTextSize(1.4f * textSize);
        this.actionButton.setText(this.getResources().getString(R.string.btn_selobj));
        this.actionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StarBook_WF.populateSelectionList(StarBook_WF.this);
            }
        });
        float labelSize = AppSettings.isTablet ? 22f : 18f;
        this.headerBar = findViewById(R.id.imageViewMode);
        this.centerImage = findViewById(R.id.imageViewUnder);
        this.centerImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!AppSettings.apMode) {
                    if (chartView.cameraMode == 1) {
                        StarBook_WF.setAutoStart(StarBook_WF.this, true);
                        chartView.cameraMode = (camIndex = 2);
                    } else {
                        StarBook_WF.setAutoStart(StarBook_WF.this, false);
                        chartView.cameraMode = (camIndex = 1);
                    }

                    StarBook_WF.updateModeIcons(StarBook_WF.this);
                    updatePecIndicator();
                }

            }
        });
        this.bitmapImageView = findViewById(R.id.imageViewBmp);
        this.bitmapImageView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                if (!AppSettings.trackingDisabled) {
                    if ((AppSettings.pecStatus & 4) == 0) {
                        String message;
                        if (StarBook_WF.getMountAlignCount(StarBook_WF.this) >= 3) {
                            message = StarBook_WF.this
                                    .getResources()
                                    .getString(R.string.text_name_tracking2);
                        } else {
                            message = StarBook_WF.this
                                    .getResources()
                                    .getString(R.string.text_name_tracking3);
                        }

                        new AlertDialog.Builder(StarBook_WF.this).setTitle(StarBook_WF.this
                                .getResources()
                                .getString(R.string.text_name_tracking)).setMessage(message).setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (StarBook_WF.getMountAlignCount(StarBook_WF.this) >= 3) {
                                    StarBook_WF.getWifiCom(StarBook_WF.this).enqueue(String.format("$MTSTP=1"));
                                } else {
                                    wifiCom.enqueue(String.format(Locale.ROOT, "$MTTGT=3,%f,%f,TRACKING", mountRaHours, mountDec));
                                }

                            }
                        }).setNeutralButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                    }
                }

                return false;
            }
        });
        coordText = findViewById(R.id.textViewRaDec);
        coordText.setTextSize(labelSize * 0.8f);
        coordText.setText(getResources().getString(R.string.axis_dec) + ": \n" + getResources().getString(R.string.axis_ra) + ": ");
        altAzText = findViewById(R.id.textViewAltAz);
        altAzText.setTextSize(labelSize * 0.8f);
        altAzText.setText(getResources().getString(R.string.axis_alt) + ": \n" + getResources().getString(R.string.axis_az) + ": ");
        targetText = findViewById(R.id.textViewTarget);
        targetText.setTextSize(0.8f * labelSize);
        alignButton = findViewById(R.id.buttonAlign);
        alignButton.setTextColor(Color.WHITE);
        Drawable alignBackground = AppSettings.nightMode ? this.getResources().getDrawable(R.drawable.rectangle_selector, null) :
                this.getResources().getDrawable(R.drawable.rectangle_w_selector, null);
        alignButton.setBackground(alignBackground);
        alignButton.setTextSize(textSize);
        alignButton.setText("ALIGN\n0");
        alignButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // While an align list is pending, a tap only clears that. Otherwise the align
                // check is sent unless previewImage reports "---".
                if (StarBook_WF.isAlignPending(StarBook_WF.this)) {
                    StarBook_WF.setAlignPending(StarBook_WF.this, false);
                } else if (StarBook_WF.getSelectedTarget(StarBook_WF.this) != null &&
                            !StarBook_WF.this
                            .previewImage(StarBook_WF.getSelectedTarget(StarBook_WF.this))
                            .equals("---")) {
                    StarBook_WF.getWifiCom(StarBook_WF.this).enqueue("$ALCHK?0,0,0");
                }

            }
        });
        alignButton.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // The long press marks the align list pending and busy before requesting it.
                StarBook_WF.setAlignPending(StarBook_WF.this, true);
                StarBook_WF.setLockBusy(StarBook_WF.this, true);
                StarBook_WF.getWifiCom(StarBook_WF.this).enqueue("$ALLST?");
                return false;
            }
        });
        cancelButton = findViewById(R.id.buttonGoBack);
        cancelButton.setTextColor(Color.WHITE);
        cancelButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
        cancelButton.setTextSize(1.2f * textSize);
        cancelButton.setText(this.getResources().getString(R.string.text_name_goback_ap));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StarBook_WF.setExportFlag(StarBook_WF.this, false);
                finishWithMode(false);
            }
        });
        if (!AppSettings.apMode) {
            cancelButton.setVisibility(View.INVISIBLE);
        }

        this.settingsButton = findViewById(R.id.imageButtonScroll);
        this.settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openSettingsDialog();
            }
        });
        lockButton = findViewById(R.id.buttonLock);
        lockButton.setTextColor(Color.WHITE);
        Drawable lockBackground = AppSettings.nightMode ? this.getResources().getDrawable(R.drawable.rectangle_selector, null) :
                this.getResources().getDrawable(R.drawable.rectangle_w_selector, null);
        lockButton.setBackground(lockBackground);
        lockButton.setTextSize(textSize);
        lockButton.setText(AppSettings.apMode ? this.getResources().getString(R.string.text_name_goback_ap) : "LOCK\n ");
        lockButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!AppSettings.apMode) {
                    if ((AppSettings.pecStatus & 4) != 0) {
                        String title = (AppSettings.pecStatus & 1) == 0 ? StarBook_WF.this
                                .getResources()
                                .getString(R.string.text_pecrecpause) : StarBook_WF.this
                                .getResources()
                                .getString(R.string.text_pecrecstop);
                        String[] items = new String[]{StarBook_WF.this
                                .getResources()
                                .getString(R.string.text_pecrecbtn2), StarBook_WF.this
                                .getResources()
                                .getString(R.string.action_cancel)};
                        new AlertDialog.Builder(StarBook_WF.this).setTitle(title).setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d("Moon", " Selected:" + which);
                                if (which == 0) {
                                    StarBook_WF.getWifiCom(StarBook_WF.this).enqueue("$MTPEC=4");
                                    StarBook_WF.setDateChanged(StarBook_WF.this, false);
                                }

                            }
                        }).show();
                    } else if (StarBook_WF.isLockMenu(StarBook_WF.this)) {
                        Toast.makeText(StarBook_WF.this, R.string.warning_lock, Toast.LENGTH_LONG).show();
                    } else {
                        StarBook_WF.getZoomInButton(StarBook_WF.this).setVisibility(View.INVISIBLE);
                        StarBook_WF.getAlignButton(StarBook_WF.this).setVisibility(View.INVISIBLE);
                        StarBook_WF.getZoomSeekBar(StarBook_WF.this).setVisibility(View.INVISIBLE);
                        StarBook_WF.getGoButton(StarBook_WF.this).setVisibility(View.INVISIBLE);
                        StarBook_WF.getActionButton(StarBook_WF.this).setVisibility(View.INVISIBLE);
                        StarBook_WF.setLockMenu(StarBook_WF.this, true);
                        soundPool.play(alertSoundId, 1f, 1f, 0, 0, 1f);
                        new AlertDialog.Builder(StarBook_WF.this).setTitle(StarBook_WF.this
                                .getResources()
                                .getString(R.string.dialog_attention_title)).setMessage(StarBook_WF.this
                                .getResources()
                                .getString(R.string.message_lock)).setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                StarBook_WF.getZoomInButton(StarBook_WF.this).setVisibility(View.VISIBLE);
                                StarBook_WF.getAlignButton(StarBook_WF.this).setVisibility(View.VISIBLE);
                                StarBook_WF.getZoomSeekBar(StarBook_WF.this).setVisibility(View.VISIBLE);
                                StarBook_WF.getActionButton(StarBook_WF.this).setVisibility(View.VISIBLE);
                                StarBook_WF.setLockMenu(StarBook_WF.this, false);
                            }
                        }).setCancelable(false).show();
                    }
                }

            }
        });
        if (AppSettings.apMode) {
            lockButton.setVisibility(View.INVISIBLE);
        }

        this.allowArrows = new ImageView[4];
        this.allowArrows[0] = findViewById(R.id.imageViewAllowU);
        this.allowArrows[1] = findViewById(R.id.imageViewAllowR);
        this.allowArrows[2] = findViewById(R.id.imageViewAllowD);
        this.allowArrows[3] = findViewById(R.id.imageViewAllowL);

        for (int i = 0; i < 4; ++i) {
            this.allowArrows[i].setVisibility(View.INVISIBLE);
        }

        this.goButton = findViewById(R.id.buttonWuTest);
        this.goButton.setTextColor(Color.WHITE);
        Drawable goBackground = AppSettings.nightMode ? this.getResources().getDrawable(R.drawable.rectangle_selector, null) :
                this.getResources().getDrawable(R.drawable.rectangle_w_selector, null);
        goButton.setBackground(goBackground);
        goButton.setTextSize(textSize);
        goButton.setText("WU\nTEST");
        goButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(StarBook_WF.this, WirelessTest.class);

                try {
                    StarBook_WF.stopChartTimer(StarBook_WF.this);
                    StarBook_WF.saveShowDialog(StarBook_WF.this, true);
                    intent.putExtra("NightVision", AppSettings.nightMode);
                    intent.putExtra("Tablet", AppSettings.isTablet);
                    intent.putExtra("TmpPortrait", StarBook_WF.isAnglePort(StarBook_WF.this));
                    StarBook_WF.this.startActivityForResult(intent, 1004);
                } catch (Exception e) {
                    Toast.makeText(StarBook_WF.this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
                    StarBook_WF.saveShowDialog(StarBook_WF.this, false);
                    StarBook_WF.startChartTimer(StarBook_WF.this);
                }

            }
        });
        this.goButton.setVisibility(View.INVISIBLE);
        this.dateText2 = findViewById(R.id.textView5d);
        this.dateText2.setTextColor(Color.WHITE);
        this.dateText2.setTextSize(labelSize * 1f);
        this.dateText2.setVisibility(View.INVISIBLE);
        this.titleText = findViewById(R.id.textView5t);
        this.titleText.setTextColor(Color.WHITE);
        this.titleText.setTextSize(labelSize * 1f);
        this.titleText.setVisibility(View.INVISIBLE);
        this.iconView5 = findViewById(R.id.imageView50);
        clearChartImage(screenWidth, screenHeight);
        float titleSize = AppSettings.isTablet ? 28f : 18f;
        this.statusText = findViewById(R.id.textView1);
        this.statusText.setTextColor(Color.WHITE);
        this.statusText.setTextSize(titleSize);
        this.statusText.setText(this.getResources().getString(R.string.app_name));
        this.progressBar = findViewById(R.id.progressBar1);
        this.progressBar.setMax(100);
        this.progressBar.setProgress(chartView.loadProgress);
        lastKey = (int) (Math.log10(400) * 100.0);
        this.zoomSeekBar = findViewById(R.id.seekBar3);
        this.zoomSeekBar.setMax(lastKey);
        this.zoomSeekBar.setSecondaryProgress(lastKey);
        this.zoomSeekBar.setProgress(lastKey - motorCount);
        this.zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setZoomLevel(lastKey - progress);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        this.listView = findViewById(R.id.listView1obj);
        this.listView.setBackgroundColor(Color.rgb(0, 20, 40));
        this.closeButton = findViewById(R.id.imageButton1obj);
        this.closeButton.setBackgroundColor(Color.argb(0, 20, 20, 20));
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                currentEvent = ObjectListAdapter.SearchType.NON;
                StarBook_WF.slideOutAndDispatch(StarBook_WF.this);
            }
        });
        this.listView.setVisibility(View.INVISIBLE);
        this.closeButton.setVisibility(View.INVISIBLE);
        String[] focalLengths = new String[]{"レンズ焦点距離(mm)", "15", "20", "24", "28", "35", "50", "85", "100", "135", "150", "200", "300", "400", "500", "600", "700", "800", "900", "1000", "1200", "1500", "1800", "2000"};
        this.eventList = findViewById(R.id.listView1focal);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_expandable_list_item_1, focalLengths);
        this.eventList.setAdapter(adapter);
        this.eventList.setBackgroundColor(Color.argb(255, 0, 20, 40));
        this.eventList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AdapterView<?> lst = (ListView) parent;
                if (position > 0) {
                    float focal = Float.parseFloat((String) lst.getItemAtPosition(position));
                    StarBook_WF.this.applyZoomLevel(focal);
                    chartView.refresh();
                    StarBook_WF.hideSideList(StarBook_WF.this);
                }

            }
        });
        this.eventList.setVisibility(View.INVISIBLE);
        this.firstLabel = findViewById(R.id.textViewPec);
        this.firstLabel.setTextColor(Color.GREEN);
        this.firstLabel.setTextSize(18f);
        this.firstLabel.setText("480");
        this.pecStatusText2 = findViewById(R.id.textViewPec2);
        this.pecStatusText2.setTextColor(Color.GREEN);
        this.pecStatusText2.setTextSize(18f);
        this.pecStatusText2.setText("SEC");
        this.firstLabel.setVisibility(View.INVISIBLE);
        this.pecStatusText2.setVisibility(View.INVISIBLE);
        this.tutorialImage = findViewById(R.id.imageViewTutorial);
        this.tutorialImage.setVisibility(View.INVISIBLE);
        this.footerText = findViewById(R.id.textViewTutorial);
        this.footerText.setTextColor(Color.WHITE);
        if (!AppSettings.isTablet) {
            this.footerText.setTextSize(12f);
        }

        this.footerText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StarBook_WF.stopAnimation(StarBook_WF.this);
            }
        });
        this.footerText.setVisibility(View.INVISIBLE);
        String[] defaultNames = AppSettings.defaultNames;
        this.updateAllowArrows();
        this.chartView.setViewSize(screenWidth, screenHeight);
        this.chartView.setZoom(zoom, false);
        this.dragStartX = this.scrolling ? 1 : 0;
        this.dataLoaded = true;
        if (this.dragStartX == 0) {
            updateButtonVisibility(true);
        } else {
            updateButtonVisibility(false);
        }

        if (!this.scrolling) {
            this.resetChartModel();
        }

        this.hintImage = findViewById(R.id.imageViewProlog);
        this.hintImage.setVisibility(View.INVISIBLE);
        this.hintText = findViewById(R.id.textViewProlog);
        this.hintText.setTextColor(Color.argb(255, 0, 0, 150));
        float promptSize = AppSettings.isTablet ? 20f : 16f;
        this.hintText.setTextSize(promptSize);
        float cancelSize = 16f;
        if (AppSettings.smallScreen) {
            this.hintText.setTextSize(cancelSize);
        }
        this.hintText.setText("Wireless Unitと接続出来ません。\nシステムの設定で接続先をWirelessUnitに設定してください。");
        this.hintText.setVisibility(View.INVISIBLE);
        this.backButton = findViewById(R.id.buttonCansel);
        this.backButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
        this.backButton.setTextColor(Color.argb(255, 0, 0, 150));
        this.backButton.setTextSize(AppSettings.isTablet ? 20f : cancelSize);
        this.backButton.setText("今は接続しない");
        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Setting offline prevents the auto start: onCreate only auto-starts when
                // offline is false.
                StarBook_WF.getWifiCom(StarBook_WF.this).offline = true;
                StarBook_WF.hideToolbar(StarBook_WF.this);
            }
        });
        this.backButton.setVisibility(View.INVISIBLE);
        this.loadingBar = findViewById(R.id.progressbar);
        ProgressBar bar = this.loadingBar;
        bar.setMax(27);
        this.loadingBar.setProgress(1);
        this.loadingBar.setVisibility(View.INVISIBLE);

        AudioAttributes attributes = new AudioAttributes.Builder().setUsage(14).setContentType(1).build();
        this.soundPool = new SoundPool.Builder().setAudioAttributes(attributes).setMaxStreams(2).build();
        this.soundClick = this.soundPool.load(this, R.raw.sound1, 1);
        this.alertSoundId = this.soundPool.load(this, R.raw.sound2, 1);
        this.maxX = this.soundPool.load(this, R.raw.time_signal_1, 1);
        this.maxY = this.soundPool.load(this, R.raw.time_signal_2, 1);
        this.soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                Log.d("Moon", "sampleId=" + sampleId);
                Log.d("Moon", "status=" + status);
            }
        });
        this.locationManager = (LocationManager) this.getSystemService("location");
        // Auto start and tracking need the link ready, not offline, and AP mode off. camIndex
        // becomes 2 in that case and 0 otherwise.
        if (this.wifiCom.connectionConfirmed && !this.wifiCom.offline && !AppSettings.apMode) {
            this.autoStart = true;
            this.autoTrack = true;
            this.camIndex = 2;
        } else {
            this.autoStart = false;
            this.autoTrack = false;
            this.camIndex = 0;
        }
        applyTextColors(false); // day or night colours over the whole screen
        updatePecIndicator(); // the footer's mode image
        hideSystemUi();
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (accelerometerSensors != null) {
			// センサーマネージャリスナー登録解除
			sensorManager.unregisterListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
		}
		if (magneticSensors != null) {
			// センサーマネージャリスナー登録解除
			sensorManager.unregisterListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
		}
		if (gyroSensors != null) {
			// センサーマネージャリスナー登録解除
			sensorManager.unregisterListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE));
		}
		if (locationUpdating) {
			locationManager.removeUpdates(locationListener);
		}
		locationUpdating = false;
		resetDisplay();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_MULTI_PERMISSIONS:
				Log.d("debug", "REQUEST_MULTI_PERMISSIONS");
				if (grantResults.length > 0) {
					for (int i = 0; i < permissions.length; i++) {
						if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
							if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
								Log.d("debug", "ACCESS_FINE_LOCATION: GRANTED");
							} else {
								Toast.makeText(this, R.string.Location_Confarm, Toast.LENGTH_LONG)
										.show();
							}
						}
					}
					// 位置情報取得準備を再実行
					startLocationUpdates();
				}
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (accelerometerSensors != null) {
			// センサーマネージャリスナー登録
			sensorManager.registerListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
		if (magneticSensors != null) {
			// センサーマネージャリスナー登録
			sensorManager.registerListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
		if (gyroSensors != null) {
			// センサーマネージャリスナー登録
			sensorManager.registerListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
		if (settings.connected == false) {
			startConnection();
		}
		resumeUpdates();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] values = new float[3];
		// センサーの種別
		int type = event.sensor.getType();
		if (type == Sensor.TYPE_ACCELEROMETER) {
			gravityValues = event.values.clone();
		} else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
			// センサーの種別が磁場の場合
			geomagneticValues = event.values.clone();
			magneticPending = false;
		}


		float[] inR = new float[16];
		float[] I = new float[16];
		float[] outR = new float[16];

		if (gravityValues != null && geomagneticValues != null) {
			// 加速度センサーと地磁気センサーの両方から
			// センサーの値の取得が完了してから処理を実行
			// 現在の傾きを回転行列として取得
			SensorManager.getRotationMatrix(inR, I, gravityValues, geomagneticValues);
			// 画面の向きを取得
			portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
			Display display = ((WindowManager)getApplicationContext().getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			int rotate = display.getRotation();
			rotated = portrait && (rotate == Surface.ROTATION_90 || rotate == Surface.ROTATION_270);
			if (!portrait && (rotate == Surface.ROTATION_0 || rotate == Surface.ROTATION_180)) {
				rotated = true;
			}
			// 画面の縦方向が基準のセンサーの値(角度）に変換
			if (rotated || portrait) {
				SensorManager.remapCoordinateSystem(inR,
						SensorManager.AXIS_Y, SensorManager.AXIS_Z, outR);
			} else {
				SensorManager.remapCoordinateSystem(inR,
						SensorManager.AXIS_Z, SensorManager.AXIS_Y, outR);
			}
			// センサーの値から座標軸ごとの角度値を算出
			SensorManager.getOrientation(outR, values);
			// top方向の向きをラジアン値から度数法に変換

			boolean flip = false;

			if (portrait) {
				float d = (float) Math.toDegrees(values[0]);
				float azimuth;
				if (d >= 0) {
					azimuth = d-90;
					if (azimuth<0) azimuth += 360.0f;
				} else {
					azimuth = d+180+90;
				}
				azimuthDeg = azimuth;
				altitudeDeg = Math.toDegrees(values[2]);
				rollDeg = Math.toDegrees(values[1]);
			} else {
				if(rotated){
					altitudeDeg = (Math.toDegrees(values[2]));
				}else{
					altitudeDeg = -(Math.toDegrees(values[2]));
				}
				if (Math.abs(altitudeDeg) > 90d) {
					if(altitudeDeg>= 0d){
						altitudeDeg = 180d - altitudeDeg;
					}else{
						altitudeDeg = -180d - altitudeDeg;
					}
					flip = true;
				}
				float deg = (float) Math.toDegrees(values[0]);

				if (values[0] < 0.0f) {
					deg += 360.0f;
				}
				azimuthDeg = deg + 90.0;
				if(rotated){
					azimuthDeg+=180;
					if(azimuthDeg>=360)azimuthDeg-=360;
				}
				if (azimuthDeg >= 360d) azimuthDeg-=360d;
				if (flip) {
					azimuthDeg += 180d;
					if (azimuthDeg >= 360d) {
						azimuthDeg -= 360d;
					}
				}
				if(flip) {
					rollDeg = Math.toDegrees(values[1]);
				} else {
					rollDeg = -Math.toDegrees(values[1]);
				}
			}

			// 偏角を補正して真北基準に変換
			GeomagneticField geomagneticField = this.geomagneticField;
			if (geomagneticField != null) {
				azimuthDeg -= geomagneticField.getDeclination();
				if (azimuthDeg < 0d) {
					azimuthDeg += 360.0d;
				}
				if (azimuthDeg >= 360) {
					azimuthDeg -= 360d;
				}
			}

			if (historyIndex < 0) {
				for (int i = 0; i < 20; i++) {
					azimuthHistory[i] = (float)azimuthDeg;
					altitudeHistory[i] = (float)altitudeDeg;
				}
				historyIndex = 0; // 履歴記憶位置
			} else {
				if (Math.abs(lastAzimuth - azimuthDeg) > 300) { // 0度/360度をまたいだ場合

					if (lastAzimuth < 180.0f) {
						for (int i = 0; i < 20; i++) {
							azimuthHistory[i] += 360.0f;
						} // 実測値全て+360
					} else {
						for (int i = 0; i < 20; i++) {
							azimuthHistory[i] -= 360.0f;
						} // 実測値全て-360
					}
				}

				azimuthHistory[historyIndex] = (float)azimuthDeg; // 実測値を履歴に記憶
				altitudeHistory[historyIndex] = (float)altitudeDeg;
				historyIndex++; // 履歴記憶位置更新
				if (historyIndex >= 20) {
					historyIndex = 0; // 履歴記憶位置リセット
				}
			}
			// 新角度変換値保存
			lastAzimuth = (float)azimuthDeg;
			float azimuthSum = 0.0f;
			float altitudeSum = 0.0f;
			for (int i = 0; i < 20; i++) {
				azimuthSum += azimuthHistory[i];
				altitudeSum += altitudeHistory[i];
			}
			azimuthDeg = azimuthSum / 20.0f; // 20点平均化
			altitudeDeg = altitudeSum / 20.0f;
			if (chartView.pendingTap) {
				float azimuth = 450.0f - (float) azimuthDeg;
				if (azimuth >= 360) azimuth -= 360;
				if (Math.abs(targetAzimuth - azimuth) > 0.5f || Math.abs(targetAltitude - altitudeDeg) > 0.5f) {
					targetAzimuth = azimuth;
					targetAltitude = (float) altitudeDeg;
					directionChanged = true;
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		StarChartGLSurfaceView chartView = this.chartView;
		if (chartView.pendingTap) {
			chartView.pendingTap = false;
			onSensorModeOff();
		}
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP) {
			if (leftEdgeTouch) {
				if (event.getX() - lastTouchX > 50.0f) {
					reloadList();
				}
			} else if (rightEdgeTouch) {
				// From the right edge, more than 50 px to the left, the focal-length list slides in.
				if (lastTouchX - event.getX() > 50.0f) {
					showSideList();
				}
			} else if (!moveMode) {
				long timeInMillis = Calendar.getInstance().getTimeInMillis();
				StarChartGLSurfaceView view = this.chartView;
				if (timeInMillis - view.touchDownTime < 100L) {
					view.onTap(true);
				}
			}
			rightEdgeTouch = false;
			leftEdgeTouch = false;
			// 移動中なら速度0を送信して停止
			if (moveDirectionX != 0 || moveDirectionY != 0) {
				moveCommandIndex = AppSettings.lastMotorStatus == 2 ? 2 : 1;
				if ((AppSettings.mountFlags & 4) > 0) {
					moveCommandIndex = 2;
				}
				String command = moveCommands[moveCommandIndex] + "=" + moveRateText + ",0.0,0.0";
				wifiCom.setPendingCommand(command);
				moveDirectionY = 0;
				moveDirectionX = 0;
				updateDirectionIcons(0, 0);
			}
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (slewing) {
				wifiCom.enqueue("$MTSTP=1");
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.dialog_goto_restart).setCancelable(false)
						.setPositiveButton(R.string.action_ok,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						StarBook_WF wf = StarBook_WF.this;
						gotoTarget(selectedTarget);
					}
				});
				builder.setNegativeButton(R.string.action_cancel,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						StarBook_WF.setSlewing(StarBook_WF.this, false);
						dialog.cancel();
					}
				});
				builder.create().show();
			} else {
				if (eventList.getVisibility() == View.VISIBLE && event.getX() < screenWidth - eventList.getWidth()) {
					hideSideList();
				}
				StarChartGLSurfaceView view = this.chartView;
				if (view.pendingTap) {
					view.pendingTap = false;
					onSensorModeOff();
				}
				StarChartGLSurfaceView view2 = this.chartView;
				view2.pendingTap = false;
				directionChanged = false;
				autoScrolling = false;
				view2.animating = false;
				lastTouchX = downX = (int) event.getX();
				int y = (int) event.getY();
				downY = y;
				lastTouchY = y;
				if (y < headerBar.getHeight()) {
					// 上部バーの左側で望遠鏡操作、中央で星図操作
					if (lastTouchX < headerBar.getWidth() * 2 / 3 && !AppSettings.headerLocked) {
						if (lastTouchX < headerBar.getWidth() / 3) {
							moveMode = true;
							StarChartGLSurfaceView view3 = this.chartView;
							controlMode = 2;
							view3.touchMode = 2;
						} else {
							moveMode = false;
							StarChartGLSurfaceView view3 = this.chartView;
							controlMode = 1;
							view3.touchMode = 1;
						}
						updateModeDisplay();
					}
				} else {
					int x = lastTouchX;
					if (x < 20) {
						leftEdgeTouch = true;
					} else if (screenWidth - x < 20) {
						rightEdgeTouch = true;
					} else {
						this.chartView.onDown(event);
					}
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE && !moveLocked && !slewing) {
			if (moveMode && controlMode >= 2 && displayMode != 2) {
				boolean inArea = event.getY() > headerBar.getHeight() && event.getY() < settingsButton.getY();
				if (moveDirectionX == 0 && moveDirectionY == 0 && inArea) {
					int dx = (int) (event.getX() - downX);
					int dy = (int) (event.getY() - downY);
					int absX = Math.abs(dx);
					int absY = Math.abs(dy);
					// 縦横どちらかに十分動いたら移動方向を決定
					if ((absX > 5 || absY > 5) && Math.abs(absX - absY) > 10) {
						if (Math.abs(dx) > Math.abs(dy)) {
							int mountType;
							if ((AppSettings.mountFlags & 4) > 0) {
								mountType = 2;
							} else {
								mountType = AppSettings.lastMotorStatus;
							}
							if (dx > 0) {
								if (AppSettings.invertMove) {
									moveDirectionX = mountType != 2 ? 1 : -1;
								} else {
									moveDirectionX = mountType == 2 ? 1 : -1;
								}
							} else if (dx < 0) {
								if (AppSettings.invertMove) {
									moveDirectionX = mountType == 2 ? 1 : -1;
								} else {
									moveDirectionX = mountType != 2 ? 1 : -1;
								}
							} else {
								moveDirectionX = 0;
							}
						} else if (dy > 0) {
							moveDirectionY = !AppSettings.invertMove ? 1 : -1;
						} else if (dy < 0) {
							moveDirectionY = AppSettings.invertMove ? 1 : -1;
						} else {
							moveDirectionY = 0;
						}
						float speed = moveSpeed;
						int[][] speedLimits = AppSettings.gtSpeedTable;
						if (speed > speedLimits[AppSettings.mountModel][AppSettings.gtSpeedIx]) {
							moveSpeed = speedLimits[AppSettings.mountModel][AppSettings.gtSpeedIx];
						}
						moveCommandIndex = AppSettings.lastMotorStatus == 2 ? 2 : 1;
						if ((AppSettings.mountFlags & 4) > 0) {
							moveCommandIndex = 2;
						}
						String command = moveCommands[moveCommandIndex] + "=" + moveRateText + "," + moveDirectionX * moveSpeed + "," + moveDirectionY * moveSpeed;
						wifiCom.setPendingCommand(command);
						moveStartTime = Calendar.getInstance();
						updateDirectionIcons(moveDirectionX, moveDirectionY);
					}
				}
				lastTouchX = (int) event.getX();
				lastTouchY = (int) event.getY();
			} else if (!leftEdgeTouch && !rightEdgeTouch && event.getY() > headerBar.getHeight() && event.getY() < settingsButton.getY()) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				if (Calendar.getInstance().getTimeInMillis() - lastGestureTime > 100L) {
					Math.abs(downX - x);
					Math.abs(downY - y);
					if (invertMove) {
						this.chartView.onScroll(event, null, -(lastTouchX - x), -(lastTouchY - y));
					} else {
						this.chartView.onScroll(event, null, lastTouchX - x, lastTouchY - y);
					}
				}
				lastTouchX = x;
				lastTouchY = y;
			}
		}
		scaleDetector.onTouchEvent(event);
		return false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Point point = getScreenSize();
		screenWidth = point.x;
		screenHeight = point.y;
		Log.d("", "Rect = " + zoomSeekBar.getTop() + ", " + zoomSeekBar.getLeft() + ", " + zoomSeekBar.getWidth() + ", " + zoomSeekBar.getHeight());
		if (hasFocus) {
			layoutViews();
		}
	}

	public final void reloadList() {
		showList(currentListType);
	}

	public final void updateLocation(Location location) {
		if (location != null) {
			if (AppSettings.locActive) {
				latitude = AppSettings.locLatitude;
				longitude = AppSettings.locLongitude;
				timeZone = AppSettings.locTimezone;
				AppSettings.gpsLatitude = (float) location.getLatitude();
				AppSettings.gpsLongitude = (float) location.getLongitude();
				AppSettings.gpsTimezone = getTimeZoneHours();
			} else {
				latitude = AppSettings.gpsLatitude = (float) location.getLatitude();
				longitude = AppSettings.gpsLongitude = (float) location.getLongitude();
				timeZone = AppSettings.gpsTimezone = getTimeZoneHours();
			}
			Log.d("Moon", "updateLocation: " + latitude + ", " + longitude);
			locationStale = false;
			if (++locationCount > 10) {
				locationCount = 10;
			}
			float locationAltitude = (float) location.getAltitude();
			// The declination model uses the chosen latitude and longitude, but the fix's own
			// timeZone, at the current time in milliseconds.
			geomagneticField = new GeomagneticField(latitude, longitude, locationAltitude, new Date().getTime());
			if (AppSettings.locActive) {
				timeZone = AppSettings.locTimezone;
			} else {
				timeZone = getTimeZoneHours();
			}
			chartView.setLocation(timeZone, latitude, longitude);
		}
	}

	public final void showList(ObjectListAdapter.SearchType kind) {
		CatalogSet catalog = CatalogSet.getInstance();
		CatalogSet.SeizaEntry[] items = catalog.planets;
		currentListType = kind;

		switch (kind) {
			case FAMOUSOBJ:
				items = catalog.famousObjects;
				break;
			case MESSIER:
				items = catalog.messierObjects;
				break;
			case SOLAR:
				catalog.localizePlanets(this);
				items = catalog.planets;
				items[0].names[0] = getResources().getString(R.string.selobj_5);
				if (AppSettings.language==0) {
					items[0].names[0] += "\n(\u2606\u5370\u306f\u6607\u3063\u3066\u3044\u308b\u5929\u4f53)";
				}
				break;
			default:
				break;
		}
		if (kind == ObjectListAdapter.SearchType.SOLAR) {
			boolean[] isVisible = chartView.getPlanetRizeStat();
			for (int i=1; i<items.length; i++) {
				items[i].flagged = isVisible[i-1];
			}
		} else {
			for (int i=0; i<items.length; i++) {
				if (AppSettings.language>0) {
					items[i].names[0] = items[i].names[1];
				}
				chartView.updateVisibility(items[i]);
			}
		}
		if (lastListType != kind) selectedPosition=-1;
		showCategory(kind);

		listView.setVisibility(View.VISIBLE);
		slideInList();
		closeButton.setVisibility(View.VISIBLE);
		if (uiState == ScreenState.ShowList) {
			setUiState(ScreenState.ListTap);
		}
	}

	// One refresh tick of the chart, the clock and the mount connection, run on the UI thread
	public final void refreshOnUiThread() {
		runOnUiThread(new Runnable() {
			public String TAG = "Debug";
			public String EMPTY_MESSAGE = "Rx Message.";

			@Override
			public void run() {
				boolean gpsResolved = isHasLocation(StarBook_WF.this);
				if(gpsResolved) {
					progressBar.setProgress(chartView.loadProgress);
					if(getChartView(StarBook_WF.this).loadProgress == 100) {
						Calendar nowPlus1 = nowCalendar(StarBook_WF.this);
						chartView.setTime(nowPlus1, true);
						chartView.updateTime(nowPlus1);
						setPageCounter(StarBook_WF.this, 10);
						setHasLocation(StarBook_WF.this, false);
					}
				}

				int pageCount = getPageCounter(StarBook_WF.this);
				if(pageCount > 0) {
					if(decrementPage(StarBook_WF.this) == 0) {
						// The countdown has run out: rebuild the lists and the chart, then query the mount
						resetFilter(StarBook_WF.this);
						CatalogSet catalog = CatalogSet.getInstance();
						CatalogSet.SeizaEntry[] comets = catalog.comets;
						if(comets == null)
							catalog.loadComets(getChartConfig(StarBook_WF.this));
						else if(comets.length <= 0)
							catalog.loadComets(getChartConfig(StarBook_WF.this));

						if(getFocusKind(StarBook_WF.this) == 3) {
							if (!getChartConfig(StarBook_WF.this).hasComets()) {
								setFocusKind(StarBook_WF.this, 0);
								setCometNumber(StarBook_WF.this, -1);
								activeEvent = SearchType.NON;
								setObjectNo(StarBook_WF.this, -1);
								getChartView(StarBook_WF.this).selectedIndex = -1;
							}
						}
						if(getObjectNo(StarBook_WF.this) > 0) {
							if (getFocusKind(StarBook_WF.this) == 0) {
								selectedObject = catalog.famousObjects[objectNo];
							} else if (getFocusKind(StarBook_WF.this) == 1) {
								selectedObject = catalog.messierSubset[objectNo];
							} else if (getFocusKind(StarBook_WF.this) == 2) {
								selectedObject = catalog.messierObjects[objectNo];
							} else if (getFocusKind(StarBook_WF.this) == 3) {
								if (getObjectNo(StarBook_WF.this) >= catalog.comets.length)
									setObjectNo(StarBook_WF.this, 0);
								selectedObject = catalog.comets[objectNo];
							} else {
								selectedObject = catalog.messierObjects[objectNo];
							}
							applyTime(currentTime, true, true);
							getChartView(StarBook_WF.this).selectedIndex = getObjectNo(StarBook_WF.this);
						}
						requestLocationPermission();
						if (chartView.dragCenter == null)
							chartView.dragCenter = chartView.toEquatorial(90, 0);
						shiftTime(StarBook_WF.this, -1, -1);
						setInDialog(StarBook_WF.this, true);
						panelVisible = objectNo <= 0 ? true : false;
						setButtonsShown(StarBook_WF.this, true);
						refreshChart2(StarBook_WF.this);

						wifiCom.enqueue("$SYVER?");
						wifiCom.enqueue("$SYVER?");
						if (AppSettings.resetRequested) {
							resetSeekView(StarBook_WF.this);
							wifiCom.enqueue("$MTINI=1");
							StarBook_WF.this.alignMode = 1;
							AppSettings.resetRequested = false;
						}
						wifiCom.enqueue("$MTSTA?");
						wifiCom.enqueue("$SYLTM?");
						setZoomLevel(motorCount);

						//pause状態を解除
						if (isPaused(StarBook_WF.this)) {
							selectObject(true,  SearchType.NON);
							setPaused(StarBook_WF.this, false);
						}
						String currentSelection = describeSelection(StarBook_WF.this);
						getChartView(StarBook_WF.this).setSelectionLabel(currentSelection);
						if (!AppSettings.pendingTap.equals("")) {
							StarChartGLSurfaceView view = getChartView(StarBook_WF.this);
							currentSelection = view.updateComets(AppSettings.pendingTap, "");
							if (!currentSelection.equals("")) {
								saveCometElement(currentSelection); // the merged list, read back at the next start
								setStatusMessage(StarBook_WF.this, currentSelection);
								Toast.makeText(StarBook_WF.this, R.string.ElementUpdate, Toast.LENGTH_LONG).show();
							}
						}
						getChartConfig(StarBook_WF.this).computePositions();
						chartView.requestCometRefresh();
					}
				}

				if(!isHasLocation(StarBook_WF.this) && getPageCounter(StarBook_WF.this) <= 0) {

					int showFocus = decrementRefreshCount(StarBook_WF.this);
					if(showFocus < 0) {
						setRefreshCount(StarBook_WF.this, -1);
						if(isNewData(StarBook_WF.this)) {
							// Follow the drag until it has come to rest
							if(isDirectionChanged(StarBook_WF.this)) {
								if (Math.abs(getTouchX(StarBook_WF.this)) < 0.01f &&
										Math.abs(getTouchY(StarBook_WF.this)) < 0.01f) {
									setRefreshCount(StarBook_WF.this, 16);
									setDirectionChanged(StarBook_WF.this, false);
								} else {
									accumX += touchX;
									accumY += touchY;
									if (getCamIndex(StarBook_WF.this) < 2) {
										chartView.setViewDirection(accumX, accumY);
										getChartView(StarBook_WF.this).requestRender();
									}
								}
							}
						}
						else {
							// Move the view an eighth of the remaining way towards the target, wrapping at 360 degrees
							if(isDirectionChanged(StarBook_WF.this)) {
								double dT = targetAzimuth;
								if (dT - getSideralTime(StarBook_WF.this) > 300)
									addSideralTime(StarBook_WF.this, 360);
								else if (getSideralTime(StarBook_WF.this) - dT > 300)
									subtractSideralTime(StarBook_WF.this, 360);
								sideralTime = (dT - sideralTime) / 8 + sideralTime;

								double dL = (targetAltitude - baseLongitude) / 8 + baseLongitude;
								setBaseLongitude(StarBook_WF.this, dL);
								if (Math.abs(dT - getSideralTime(StarBook_WF.this)) < 0.005f &&
										Math.abs(targetAltitude - baseLongitude) < 0.005f) {
									setDirectionChanged(StarBook_WF.this, false);
									setRefreshCount(StarBook_WF.this, 16);
								} else {

									if (getCamIndex(StarBook_WF.this) < 2) {
										chartView.setViewDirection(sideralTime, baseLongitude);
										getChartView(StarBook_WF.this).requestRender();
										double rra = 360 - getSideralTime(StarBook_WF.this) + 90;
										chartView.dragCenter = chartView.toEquatorial(rra, baseLongitude);
									}
								}
							}

						}
					}

					//時間進行処理
					if((chartView.selectedIndex < 0 || chartView.selectedIndex >= 0) && inDialog) {
						if (isNowTime(StarBook_WF.this)) {
							if (incrementHour(StarBook_WF.this) > 100) {
								setHourValue(StarBook_WF.this, 0);
								currentTime = nowCalendar();
								chartView.updateSky(currentTime, true);
								shiftTime(StarBook_WF.this, -1, -1);
							}
							if (getHourValue(StarBook_WF.this) % 10 == 0) {
								Calendar c = Calendar.getInstance();
								SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);
								getDateText(StarBook_WF.this).setText(dateFormat.format(c.getTime()));
								SimpleDateFormat clockFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
								getTitleText(StarBook_WF.this).setText(clockFormat.format(c.getTime()));
								if (getCamIndex(StarBook_WF.this) == 1) {
									double rra = 360 - chartView.azimuth + 90;
									ChartState.SkyCoord vect = chartView.toEquatorial(rra, chartView.altitude);
									toChartPoint(Math.toDegrees(vect.longitude), Math.toDegrees(vect.latitude));
								}
							}
						}
					}
					if (chartView.scrolled) {
						chartView.scrolled = false;
						double rra = 360 - chartView.azimuth + 90;
						chartView.dragCenter = chartView.toEquatorial(rra, chartView.altitude);
					}

					if (Math.abs(fontScale - chartView.zoom) > 2) {
						refreshChart();
						setDayCounter(StarBook_WF.this, 0);
					}


					if (Math.abs(shownAngle - chartView.altitude) > 2 ||
							Math.abs(shownDir - chartView.azimuth) > 2) {
						if(incrementDay(StarBook_WF.this) > 2) {

							refreshChartImage(StarBook_WF.this);

							setDayCounter(StarBook_WF.this, 0);
						}

					}

					if (AppSettings.skipConnect) return;

					if (!wifiCom.offline && chartTimer != null
							&& !wifiCom.updateMode) {
						if (!getWifiCom(StarBook_WF.this).useHttp || getWifiCom(StarBook_WF.this).useLibraryTransport)
							getWifiCom(StarBook_WF.this).queryVersion();

						if(wifiCom.connectionConfirmed && wifiCom.useLibraryTransport) {
							getWifiCom(StarBook_WF.this).onTimer();
							ProgressBar loadingBar = getLoadingBar(StarBook_WF.this);
							loadingBar.setProgress((500 - AppSettings.countdown)/10 + 1);
							processDeviceMessage();
							sendPendingSettings(StarBook_WF.this);
							if(getWifiCom(StarBook_WF.this).closeCount > 30 && lastSelection != 0) {
								lastSelection = 0;
								finishLoad(StarBook_WF.this);
							}
							// The status query runs only once the chart has loaded (inDialog), with
							// autoTrack on and camIndex 2 or more. The counter counts down from 10, sends
							// "$MTSTA?" when it reaches zero, and is refilled on the next tick.
							if (!inDialog || !autoTrack || camIndex < 2) {
							} else if (getListPosition(StarBook_WF.this) > 0) {
								if (decrementListPosition(StarBook_WF.this) <= 0)
									wifiCom.enqueue("$MTSTA?");
							} else {
								setListPosition(StarBook_WF.this, 10);
							}

							if (moveDirectionX != 0 || moveDirectionY != 0) {
								long diffTime = Calendar.getInstance().getTimeInMillis() - getMoveStartTime(StarBook_WF.this).getTimeInMillis();
								if (diffTime > 200) {
									Log.d("Moon", "diffTime: " + diffTime + "-----------");
									cometIndex = AppSettings.lastMotorStatus == 2 ? 2 : 1;
									if ((AppSettings.mountFlags & 4) > 0)
										cometIndex = 2;
									String parm = moveCommands[cometIndex] + "=" + moveRateText + "," + moveDirectionX * moveSpeed + "," + moveDirectionY * moveSpeed;
									getWifiCom(StarBook_WF.this).setPendingCommand(parm);
									setMoveStartTime(StarBook_WF.this, Calendar.getInstance());
									StarBook_WF.this.updateDirectionIcons(moveDirectionX, moveDirectionY);
								}
							}
							setGotoStep(StarBook_WF.this, 0);
							setSliderValue(StarBook_WF.this, 0);
							setAutoSlew(StarBook_WF.this, true);
							// the "cannot connect" prompt slides away once a reply has come again
							if(hintText.getVisibility() == View.VISIBLE && wifiCom.closeCount == 0)
								hideToolbar(StarBook_WF.this);
						}
						else if(getWifiCom(StarBook_WF.this).useHttp) {
							wifiCom.connectionConfirmed = true;
						}
						else if (incrementGotoStep(StarBook_WF.this) > 50) {
							setGotoStep(StarBook_WF.this, 0);
							getWifiCom(StarBook_WF.this).restart();
							Log.d("Moon", "Start Connect!!! --------------------------");
						}
					}
				}
			}
		});
	}

	// Puts the object at the head of the list and shifts the others down, stopping at its old slot or at an empty one
	public final void insertObjectFront(StarCatalog.Star item) {
		if (item.name.equals(celestialObjects[0].name))
			return;
		StarCatalog.Star disbObj = celestialObjects[0];
		celestialObjects[0] = item;
		Log.d("Moon", "objct: " + item.name);
		boolean valid = false;
		boolean act = false;
		for (int i = 1; i < celestialObjects.length; i++) {
			if (!celestialObjects[i].name.equals(""))
				act = item.name.equals(celestialObjects[i].name);
			else
				valid = true;

			StarCatalog.Star nextObj = celestialObjects[i];
			celestialObjects[i] = disbObj;
			disbObj = nextObj;
			Log.d("Moon", i + ": " + celestialObjects[i].name);
			if (act || valid)
				break;
		}
	}

    // Shows the constellation list; row 0 is the header line.
    public final void showSeizaList(ObjectListAdapter.SearchType listType) {
        ensureSortedIndex();
        CatalogSet uranusCatalog = CatalogSet.getInstance();
        int totalLength = uranusCatalog.extraObjects.length + 1;
        String[] objectTypeLabels = new String[totalLength];
        String[] objectSubLabels = new String[totalLength];
        String[] objectNames = new String[totalLength];
        boolean[] risen = chartView.getSeizaRizeStat();
        for (int row = 0; row < totalLength; row++) {
            int index;
            if (row == 0) {
                objectTypeLabels[row] = "●";
                objectNames[row] = getResources().getString(R.string.selobj_9);
                objectNames[row] = objectNames[row] + (AppSettings.language > 0 ? "\n" : " ");
                if (listType == ObjectListAdapter.SearchType.SEIZA_BY) {
                    objectNames[row] = objectNames[row] + this.getResources().getString(R.string.selobj_7);
                } else if (listType == ObjectListAdapter.SearchType.SEIZA_FR) {
                    objectNames[row] = objectNames[row] + this.getResources().getString(R.string.selobj_8);
                }
                if (AppSettings.language == 0) {
                    objectNames[row] = objectNames[row] + "\n☆印は、ほぼ昇っている星座";
                }
            } else {
                index = row - 1;
                if (risen[index]) {
                    objectTypeLabels[row] = " ☆ ";
                } else {
                    objectTypeLabels[row] = " 　 ";
                }
                objectSubLabels[row] = "";
                objectNames[row] = uranusCatalog.extraObjects[index].names[0];
            }
        }

        RelativeLayout layout = (RelativeLayout) this.findViewById(R.id.relativeLayout1);
        if (AppSettings.nightMode) {
            layout.setBackgroundColor(Color.rgb(5, 0, 0));
        }

        this.listAdapter = new ObjectListAdapter(this, listType, objectTypeLabels, objectNames, objectSubLabels, this.getResources(), AppSettings.isTablet, AppSettings.nightMode);
        this.listAdapter.setListener(this);
        this.listView.setAdapter(this.listAdapter);
        this.listView.setBackgroundColor(AppSettings.nightMode ? Color.rgb(5, 0, 0) : Color.rgb(0, 20, 40));
        this.listView.setVisibility(View.VISIBLE);
        if (this.selectedIndex >= 0) {
            this.listView.setSelection(this.selectedIndex + 1);
        }
        slideInList();
        closeButton.setVisibility(View.VISIBLE);
    }

    // Handles one queued reply from the mount, if there is one.
    public final void processDeviceMessage() {
        if(wifiCom.responses.peek() != null) {
            String[] record = wifiCom.readMessage().split("=");
            if(record.length == 2){
                if(record[0].equals("$SYVER")) {
                    AppSettings.firmwareVersion = Float.parseFloat(record[1]);
                    if(!AppSettings.firmwareChecked) {
                        this.checkFirmwareUpdate();
                    }
                } else if(record[0].equals("$SYLTM")) {
                    String[] gpsDate = record[1].split(",");
                    Log.d("Moon", "col2.length:" + gpsDate.length);
                    if(gpsDate.length == 6){
                        long dt0 = this.elapsedSecondsSince(gpsDate);
                        if (Math.abs(dt0) > 864000L) {
                            this.sendSkyLocation();
                            if (!AppSettings.mountInitDone && AppSettings.mountPending <= 0 && AppSettings.autoInitEnabled) {
                                wifiCom.enqueue("$MTINI=1");
                            }
                        } else if (!this.belowHorizon && Math.abs(dt0) > 3L) {
                            this.sendSkyLocation();
                        } else {
                            AppSettings.syncState = 1;
                        }

                        wifiCom.enqueue("$ALLST?");
                        wifiCom.enqueue("$SYLED?");
                        wifiCom.enqueue("$MTSTA?");
                    }
                } else if(record[0].equals("$MTVER")) {
                    AppSettings.mountVersion = Float.parseFloat(record[1]);
                } else if(record[0].equals("$MTSTA")) {
                    // A status reply must have exactly 12 comma-separated fields or it is ignored.
                    // s[1] is the state, s[4] the axis angle, s[6]/s[7] azimuth/altitude, s[8] RA
                    // in hours, s[9] Dec, s[10] the tracking mode and s[11] a selectedTarget name or alarm
                    // keyword. A non-numeric field throws part way through, after the earlier
                    // fields have already been applied.
                    String[] s = record[1].split(",");
                    if(s.length == 12) {
                        boolean bBusy = s[1].equals("2");
                        double northDegSigned = Float.parseFloat(s[0]);
                        this.applyCompassValue(northDegSigned);
                        if(bBusy != this.busy) {
                            this.busy = bBusy;
                            this.onBusyChanged();
                            if(!this.busy) {
                                this.soundPool.play(this.alertSoundId, 1.0F, 1.0F, 0, 0, 1.0F);
                            }
                        }
                        AppSettings.pecStatus = Integer.parseInt(s[2]);

                        AppSettings.trackingMode = Integer.parseInt(s[10]);
                        if(s[1].equals("1") && AppSettings.trackingMode >= 3) {
                            this.belowHorizon = true;
                        } else {
                            this.belowHorizon = false;
                        }


                        int motorStatus = Integer.parseInt(s[3]);
                        if(AppSettings.lastMotorStatus != motorStatus) {
                            if((AppSettings.pecStatus & 4) > 0 && AppSettings.lastMotorStatus == 0) {
                                this.soundPool.play(this.maxY, 1.0F, 1.0F, 0, 0, 1.0F);
                            }
                            AppSettings.lastMotorStatus = motorStatus;
                            this.updateMotorLabels();
                        }

                        boolean showTrackingTarget = false;
                        double axisAngle = Double.parseDouble(s[4]);
                        Double.parseDouble(s[5]);
                        // These keywords are alarms, not selectedTarget names. They skip the selectedTarget
                        // display below and later replace the selectedTarget text with dashes.
                        if(s[11].equals("OVERMERIDIAN")) {
                            this.showMeridianStop(0);
                            showTrackingTarget = true;
                        } else if(s[11].equals("BELOWHORIZON")) {
                            Log.d("Moon", "BELOWHORIZON --------------------------");
                            this.showMeridianStop(1);
                            showTrackingTarget = true;
                        } else if(s[11].equals("MOTORSTEPOUT")) {
                            this.showMeridianStop(2);
                            showTrackingTarget = true;
                        }

                        double azimuth = Double.parseDouble(s[6]);
                        this.mountAzimuth = azimuth;
                        double altitude = this.mountAltitude = Double.parseDouble(s[7]);
                        double raHours = this.mountRaHours = Double.parseDouble(s[8]);
                        double dec = Double.parseDouble(s[9]);
                        this.mountDec = dec;
                        this.mountAlignCount = Integer.parseInt(s[10]);
                        double ra = raHours * 15.0D;
                        if(s[1].equals("4")) {
                            this.showMeridianStop(3);
                        } else if(!showTrackingTarget) {
                            if(AppSettings.trackingMode >= 2 && s[1].equals("1")) {
                                String nameStr = this.lookupObjectName(s[11]);
                                if(!nameStr.equals(this.lastTargetName)) {
                                    this.lastTargetName = nameStr;
                                    this.targetText.setText("TARGET\n" + this.selectedTarget.name);
                                } else {
                                    this.targetText.setText("TARGET\n" + nameStr);
                                }

                                int targetType = this.selectedTarget.code;

                                double ra0;
                                double dec0;
                                if(targetType == 2) {
                                    ra0 = azimuth;
                                    dec0 = altitude;
                                } else {
                                    ra0 = ra;
                                    dec0 = dec;
                                }

                                this.chartView.setTarget(true, ra0, dec0, targetType);
                                Log.d("Moon", "ra0:" + ra0 + " dec0:" + dec0);
                            } else if(s[1].equals("0")) {
                                this.targetText.setText("TARGET\n" + this.lookupObjectName(s[11]));
                                this.chartView.setTarget(false, 0.0D, 0.0D, AppSettings.trackingMode);
                            }

                            if(axisAngle > 0.0D && axisAngle < 180.0D) {
                                this.meridianAlertShown = false;
                            }
                        }

                        int displayMode;
                        if(Integer.parseInt(s[10]) >= 3) {
                            displayMode = 2;
                        } else {
                            displayMode = 1;
                        }

                        if(displayMode != this.lastSelection) {
                            this.lastSelection = displayMode;
                            this.updateMotorLabels();
                        }

                        if(showTrackingTarget) {
                            String letters;
                            if(displayMode == 2) {
                                letters = "  ---";
                            } else {
                                letters = "   --";
                            }

                            this.targetText.setText("TARGET\n" + letters);
                        }

                        int modeCode = AppSettings.trackingMode;
                        // For comets, selectedTarget.level must be below the comet list size. Modes 4 and
                        // above read positions[modeCode - 4], e.g. mode 5 reads positions[1], so
                        // modeCode - 4 must stay within that array.
                        if(modeCode == 14) {
                            if(this.selectedTarget.code == 14 && this.selectedTarget.level < this.chartConfig.comets.size()) {
                                CometCatalog.CometElements comet = (CometCatalog.CometElements) this.chartConfig.comets.get(this.selectedTarget.level);
                                this.chartView.setTarget(true, Math.toDegrees(comet.style.longitude), Math.toDegrees(comet.style.latitude), this.selectedTarget.code);
                            }
                        } else if(modeCode >= 4) {
                            ChartState.SkyCoord coord = this.chartConfig.positions[modeCode - 4];
                            this.chartView.setTarget(true, Math.toDegrees(coord.longitude), Math.toDegrees(coord.latitude), AppSettings.trackingMode);
                        }

                        Calendar cal = Calendar.getInstance();
                        this.chartView.setTime(cal, false);
                        ChartState.SkyCoord mountPos = this.chartView.toHorizontal(ra, dec);

                        this.showCoordinateLabels(ra, dec, azimuth, altitude);

                        if(this.camIndex == 2) {
                            this.setViewCenter(azimuth, altitude);
                        }

                        if(this.busy) {
                            if(this.alertDialog != null) {
                                this.alertDialog.dismiss();
                                this.dialogShowing = false;
                            }
                        } else {
                            int az;
                            if(AppSettings.moEast) {
                                az = AppSettings.moGoto;
                            } else {
                                az = -AppSettings.moGoto;
                            }

                            // When the axis angle lies strictly between az and az + 180 both
                            // limits are reset from it. For example, az = 10 and meridianOverAngle = 5
                            // give leftLimit 195 and rightLimit 5.
                            if(axisAngle > az && axisAngle < az + 180) {
                                this.leftLimit = AppSettings.meridianOverAngle + 180 + az;
                                this.rightLimit = 0 - AppSettings.meridianOverAngle + az;
                            } else {
                                // Once past leftLimit but still below moOver2 + 180, the limit moves
                                // up by meridianStepAngle before the dialog is shown. The cross-meridian
                                // dialog therefore comes back only after each further meridianStepAngle of
                                // travel, not on every status reply.
                                if(axisAngle < AppSettings.moOver2 + 180 && axisAngle > this.leftLimit) {
                                    this.leftLimit += AppSettings.meridianStepAngle;
                                    this.showCrossMeridianDialog();
                                } else if(axisAngle >= AppSettings.moOver2 + 180) {
                                    this.showMeridianStop(0);
                                }

                                // This mirrors the left side: rightLimit moves down by meridianStepAngle
                                // on each warning, and at or below -moOver2 the stop is shown.
                                if(axisAngle > -AppSettings.moOver2 && axisAngle < this.rightLimit) {
                                    this.rightLimit -= AppSettings.meridianStepAngle;
                                    this.showCrossMeridianDialog();
                                } else if(axisAngle <= -AppSettings.moOver2) {
                                    this.showMeridianStop(0);
                                }
                            }
                        }

                        this.chartView.setScope(true, ra, dec);
                        if(this.autoStart) {
                            this.azimuthDeg = 360.0F - (float)(Math.toDegrees(mountPos.longitude) - 90.0D);
                            this.altitudeDeg = (float)Math.toDegrees(mountPos.latitude);
                            this.hasTarget = true;
                        }

                        this.lastFocusStep = 10;
                        this.autoTrack = true;
                        if(this.camIndex == 0) {
                            this.camIndex = 2;
                            this.autoStart = true;
                            this.updateModeIcons();
                            this.updatePecIndicator();
                            this.showTenComButton();
                        }
                    }
                } else if(record[0].equals("$ALLST")) {
                    String[] alignData = record[1].split(",");
                    if(alignData.length >= 4) {
                        int count = this.alignCount = Integer.parseInt(alignData[0]);
                        this.alignButton.setText("ALIGN\n" + this.alignCount);
                        if(this.alignPending) {
                            if(alignData.length == count * 3 + 1) {
                                this.showAlignList(alignData);
                            }

                            this.alignPending = false;
                        }
                    } else {
                        this.alignButton.setText("ALIGN\n0");
                        Toast.makeText(this, R.string.alignment_is_not_set, Toast.LENGTH_SHORT).show();
                        if(this.alignMode == 1) {
                            this.commandMap.clear();
                            this.alignMode = 0;
                        }
                    }
                } else if(record[0].equals("$ALCHK")) {
                    // Replies "0" and "1" both offer to send an $ALIGN for the current selectedTarget and
                    // then re-query the list. Any other value shows a toast.
                    if(record[1].equals("0")) {
                        (new AlertDialog.Builder(StarBook_WF.this))
                                .setTitle(StarBook_WF.this.getResources().getString(R.string.dialog_align_title))
                                .setMessage(StarBook_WF.this.getResources().getString(R.string.dialog_align_align))
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String cmd = StarBook_WF.this.describeTarget(StarBook_WF.getSelectedTarget(StarBook_WF.this));
                                        StarBook_WF.getWifiCom(StarBook_WF.this).enqueue("$ALIGN=0,0,0," + cmd);
                                        StarBook_WF.getWifiCom(StarBook_WF.this).enqueue("$ALLST?");
                                    }
                                }).setNegativeButton("Cancel", (DialogInterface.OnClickListener)null).show();
                    } else if(record[1].equals("1")) {
                        (new AlertDialog.Builder(StarBook_WF.this)).setTitle(R.string.dialog_align_title).setMessage(R.string.dialog_align_error).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String cmd = StarBook_WF.this.describeTarget(StarBook_WF.getSelectedTarget(StarBook_WF.this));
                                StarBook_WF.getWifiCom(StarBook_WF.this).enqueue("$ALIGN=0,0,0," + cmd);
                                StarBook_WF.getWifiCom(StarBook_WF.this).enqueue("$ALLST?");
                            }
                        }).setNegativeButton("Cancel", (DialogInterface.OnClickListener)null).show();
                    } else {
                        Toast.makeText(StarBook_WF.this, R.string.alignment_is_not_set2, Toast.LENGTH_LONG).show();
                    }
                } else if(record[0].equals("$MTTGT")) {
                    if(record.length == 2 && record[1].equals("BELOWHORIZON")) {
                        this.showMeridianStop(4);
                    }
                } else if(record[0].equals("$MTCOM")) {
                    String[] compassData = record[1].split(",");
                    if(compassData.length == 2) {
                        AppSettings.moOver2 = Integer.parseInt(compassData[0]);
                        int offset = Integer.parseInt(compassData[1]);
                        if(offset >= 0) {
                            AppSettings.moEast = true;
                        } else {
                            AppSettings.moEast = false;
                        }

                        AppSettings.moGoto = Math.abs(offset);
                        AppSettings.meridianSettingsChanged = false;
                    }
                } else if(record[0].equals("$SYLED")) {
                    String[] ledData = record[1].split(",");
                    if(ledData.length == 2) {
                        AppSettings.led1 = this.lastLedMode = Integer.parseInt(ledData[0]);
                        AppSettings.ledBrightness = this.lastLedBrightness = Integer.parseInt(ledData[1]);
                    }
                } else if(record[0].equals("$MTBLC")) {
                    String[] backlashData = record[1].split(",");
                    if(backlashData.length == 2) {
                        AppSettings.bkRa = Integer.parseInt(backlashData[0]);
                        AppSettings.bkDec = Integer.parseInt(backlashData[1]);
                        AppSettings.bkPending = false;
                    }
                } else if(record[0].equals("$MTMDL")) {
                    String[] modelData = record[1].split(",");
                    if(modelData.length == 3) {
                        AppSettings.mountModel = Integer.parseInt(modelData[0]);
                        AppSettings.gtMxSpeedX = Integer.parseInt(modelData[1]);
                        AppSettings.gtMxSpeedY = Integer.parseInt(modelData[2]);
                        if(AppSettings.mountModel < 1) {
                            AppSettings.mountModel = 0;
                        }

                        if(AppSettings.mountModel > 15) {
                            AppSettings.mountModel = 0;
                        }

                        AppSettings.mountModelName = AppSettings.modelNames[AppSettings.mountModel];
                    }
                } else if(record[0].equals("$MTGTS")) {
                    if(record.length == 2) {
                        AppSettings.gtSpeed = Integer.parseInt(record[1]);
                        AppSettings.gtSpeedPending = false;
                    }
                } else if(record[0].equals("$MTPWR")) {
                    if(record.length == 2) {
                        AppSettings.mtPower = Integer.parseInt(record[1]);
                        AppSettings.mtPowerPending = false;
                    }
                } else if(record[0].equals("$MTTYP")) {
                    if(record.length == 2) {
                        AppSettings.mtPolarSet = Integer.parseInt(record[1]) == 0;
                        AppSettings.mtTypePending = false;
                    }
                } else if(record[0].equals("$MTAGS")) {
                    String[] angleData = record[1].split(",");
                    if(angleData.length == 2) {
                        AppSettings.atRa = Float.parseFloat(angleData[0]);
                        AppSettings.atDec = Float.parseFloat(angleData[1]);
                        AppSettings.atPending = false;
                    }
                } else if(record[0].equals("$WFSID")) {
                    if(record.length == 2) {
                        AppSettings.wifiSsid = record[1];
                    }
                } else if(record[0].equals("$WFPWD")) {
                    if(record.length == 2) {
                        AppSettings.wifiPassword = record[1];
                        AppSettings.wfPending = false;
                    }
                } else if(record[0].equals("$WFCHN")) {
                    if(record.length == 2) {
                        AppSettings.wifiChannel = Integer.parseInt(record[1]);
                        AppSettings.wfChannelPending = false;
                    }
                }
            }
        }
    }

    // Shows the stars of one constellation, ordered by Bayer or Flamsteed designation.
    public final void showStarList(ObjectListAdapter.SearchType listType, int starStyleIndex) {
        CatalogSet uranusCatalog = CatalogSet.getInstance();
        int catalogIndex = uranusCatalog.extraObjects[starStyleIndex].catalogType;

        int[] starOffsets = new ObservationTable().starOffsets;
        int firstStar = starOffsets[catalogIndex];
        this.angleSelect = firstStar;
        int span = starOffsets[catalogIndex + 1] - firstStar;
        int count;
        if (listType == ObjectListAdapter.SearchType.SEIZA_BY) {
            count = this.loadCatalogRange(firstStar, span);
        } else {
            count = this.loadRangeSortedByRank(firstStar, span);
        }

        int totalLength = count + 1;
        String[] objectTypeLabels = new String[totalLength];
        String[] objectSubLabels = new String[totalLength];
        String[] objectNames = new String[totalLength];
        boolean[] visible = this.chartView.getLineVisibility(this.angleSelect, count);
        for (int row = 0; row < totalLength; row++) {
            if (row == 0) {
                objectTypeLabels[row] = "●";
                if (AppSettings.language == 0) {
                    objectSubLabels[row] = uranusCatalog.extraObjects[starStyleIndex].names[0] + "座 恒星選択" + (listType == ObjectListAdapter.SearchType.SEIZA_BY ? "(バイエル)" : "(フラムスティード)") + "\n☆印は、昇っている恒星";
                } else {
                    objectSubLabels[row] = uranusCatalog.extraObjects[starStyleIndex].names[1] + " " + (listType == ObjectListAdapter.SearchType.SEIZA_BY ? getResources().getString(R.string.selobj_by) : getResources().getString(R.string.selobj_fr));
                }
            } else {
                int entryIndex = row - 1;
                if (visible[entryIndex]) {
                    objectTypeLabels[row] = " ☆ ";
                } else {
                    objectTypeLabels[row] = " 　 ";
                }
                objectSubLabels[row] = uranusCatalog.otherObjects[entryIndex].names[2];
                if (AppSettings.language == 0) {
                    objectNames[row] = uranusCatalog.otherObjects[entryIndex].names[0];
                } else {
                    objectNames[row] = uranusCatalog.otherObjects[entryIndex].names[1];
                }
            }
        }


        RelativeLayout layout = (RelativeLayout)this.findViewById(R.id.relativeLayout1);
        if (AppSettings.nightMode) {
            layout.setBackgroundColor(Color.rgb(5, 0, 0));
        }

        ObjectListAdapter.SearchType starListType = listType == ObjectListAdapter.SearchType.SEIZA_BY ? ObjectListAdapter.SearchType.STAR_BY : ObjectListAdapter.SearchType.STAR_FR;
        this.listAdapter = new ObjectListAdapter(this, starListType, objectTypeLabels, objectSubLabels, objectNames, this.getResources(), AppSettings.isTablet, AppSettings.nightMode);
        this.listAdapter.setListener(this);
        this.listView.setAdapter(this.listAdapter);
        this.listView.setBackgroundColor(AppSettings.nightMode ? Color.rgb(5, 0, 0) : Color.rgb(0, 20, 40));
        this.listView.setVisibility(View.VISIBLE);

        if (this.selectedStarRow >= 0 && this.currentEvent == starListType && this.selectedIndex == this.endRow) {
            this.listView.setSelection(this.selectedStarRow + 1);
        }

        this.currentEvent = starListType;
        this.endRow = this.selectedIndex;

        slideInList();
        this.closeButton.setVisibility(View.VISIBLE);
    }

    //=======================================================================
    // slideOutAndDispatch() Slides the list out, then reloads it for the current search type
    public final void slideOutAndDispatch() {
        ngcEditText.setVisibility(View.INVISIBLE);
        headerText.setVisibility(View.INVISIBLE);
        dateText3.setVisibility(View.INVISIBLE);
        float dx = listView.getWidth();
        ObjectAnimator slideOut = ObjectAnimator.ofFloat(listView, "translationX", 0.0F, -dx);
        slideOut.setDuration(200);
        slideOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                getObjectListView(StarBook_WF.this).setAdapter(null);
                getObjectListView(StarBook_WF.this).setVisibility(View.INVISIBLE);
                getCloseButton(StarBook_WF.this).setVisibility(View.INVISIBLE);
                updateStars(StarBook_WF.this);
                if (getCurrentMode(StarBook_WF.this) == SearchType.GOTOOBJ) {
                    showObjectList(StarBook_WF.this);
                } else if (getCurrentMode(StarBook_WF.this) == SearchType.SOLAR) {
                    showList(StarBook_WF.this, SearchType.SOLAR);
                } else if (getCurrentMode(StarBook_WF.this) == SearchType.MESSIER) {
                    showList(StarBook_WF.this, SearchType.MESSIER);
                } else if (getCurrentMode(StarBook_WF.this) == SearchType.FAMOUSOBJ) {
                    showList(StarBook_WF.this, SearchType.FAMOUSOBJ);
                } else if (getCurrentMode(StarBook_WF.this) == SearchType.NGC) {
                    searchObjects(SearchType.NGC, ngcEditText.getText().toString());
                } else if (getCurrentMode(StarBook_WF.this) == SearchType.IC) {
                    searchObjects(SearchType.IC, ngcEditText.getText().toString());
                } else if (getCurrentMode(StarBook_WF.this) == SearchType.NGC_NO) {
                    searchObjects(SearchType.NGC, ngcEditText.getText().toString());
                } else if (getCurrentMode(StarBook_WF.this) == SearchType.IC_NO) {
                    searchObjects(SearchType.IC, ngcEditText.getText().toString());
                } else if (getCurrentMode(StarBook_WF.this) == SearchType.STAR_NAME) {
                    populateStarList(StarBook_WF.this);
                } else if (getCurrentMode(StarBook_WF.this) == SearchType.SEIZA_BY) {
                    showSeizaList(StarBook_WF.this, SearchType.SEIZA_BY);
                } else if (getCurrentMode(StarBook_WF.this) == SearchType.SEIZA_FR) {
                    showSeizaList(StarBook_WF.this, SearchType.SEIZA_FR);
                } else if (getCurrentMode(StarBook_WF.this) == SearchType.SEIZA) {
                    showSeizaList(StarBook_WF.this, SearchType.SEIZA);
                } else if (getCurrentMode(StarBook_WF.this) == SearchType.COMET) {
                    showCometList(StarBook_WF.this, SearchType.COMET);
                } else if (getCurrentMode(StarBook_WF.this) == SearchType.USER) {
                    observationState(StarBook_WF.this, SearchType.USER);
                } else if (getCurrentMode(StarBook_WF.this) != SearchType.STAR_BY_END
                        && getCurrentMode(StarBook_WF.this) != SearchType.STAR_FR_END) {
                    if (getCurrentMode(StarBook_WF.this) == SearchType.STAR_BY) {
                        showStarList(SearchType.SEIZA_BY, mainCounter);
                    } else if (getCurrentMode(StarBook_WF.this) == SearchType.STAR_FR) {
                        showStarList(SearchType.SEIZA_FR, mainCounter);
                    }
                }
            }
        });
        slideOut.start();
    }

    // populateStarList() Named star list, sorted by the name in the current language
    public final boolean populateStarList() {
        int lang = AppSettings.language;
        if (namedStars.size() < 1) {
            ObservationTable table = new ObservationTable();
            for (int i = 0; i < table.entries.length; i++) {
                if (!table.entries[i].names[lang].equals("")) {
                    namedStars.add(table.entries[i]);
                }
            }
            Collections.sort(namedStars, new Comparator() {
                public int compareByLabel(ObservationTable.StarEntry a, ObservationTable.StarEntry b) {
                    return a.names[lang].compareTo(b.names[lang]);
                }
                @Override
                public int compare(Object o1, Object o2) {
                    return compareByLabel((ObservationTable.StarEntry) o1, (ObservationTable.StarEntry) o2);
                }
            });
        }
        int count = namedStars.size() + 1;
        String[] stars = new String[count];
        String[] consts = new String[count];
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            if (i == 0) {
                stars[i] = "\u25CF";
                consts[i] = getResources().getString(R.string.selobj_6);
            } else {
                ObservationTable.StarEntry entry = (ObservationTable.StarEntry) namedStars.get(i - 1);
                if (chartView.isStarAboveHorizon((int) entry.catalogIndex)) {
                    stars[i] = " \u2606 ";
                } else {
                    stars[i] = " \u3000 ";
                }
                consts[i] = "";
                names[i] = entry.names[lang];
            }
        }
        View container = (RelativeLayout) findViewById(R.id.relativeLayout1);
        if (AppSettings.nightMode) {
            container.setBackgroundColor(Color.rgb(5, 0, 0));
        }
        listAdapter = new ObjectListAdapter(this, SearchType.STAR_NAME, stars, consts, names,
                getResources(), AppSettings.isTablet, AppSettings.nightMode);
        listAdapter.setListener(this);
        listView.setAdapter(listAdapter);
        listView.setBackgroundColor(AppSettings.nightMode ? Color.rgb(5, 0, 0) : Color.rgb(0, 20, 40));
        listView.setVisibility(View.VISIBLE);
        slideInList();
        closeButton.setVisibility(View.VISIBLE);
        return false;
    }

    // slideInList() Simple Slide-In Animation
    public final void slideInList() {
        float dx = listView.getWidth();
        ObjectAnimator slideIn = ObjectAnimator.ofFloat(listView, "translationX", -dx, 0.0F);
        slideIn.setDuration(300);
        slideIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
        slideIn.start();
    }

    // observationState(SearchType) User object list
    public final void observationState(SearchType mode) {
        StarCatalog catalog = StarCatalog.getInstance();
        int count = catalog.stars.length + 1;
        String[] stars = new String[count];
        String[] consts = new String[count];
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            if (i == 0) {
                stars[i] = "\u25CF";
                names[i] = getResources().getString(R.string.usrobj_title);
                if (AppSettings.language == 0) {
                    names[i] = names[i] + "  (\u2606\u5370\u306F\u3001\u6607\u3063\u3066\u3044\u308B\u5929\u4F53)";
                }
            } else {
                StarCatalog.Star star = catalog.stars[i - 1];
                String flag;
                if (star == null) {
                    stars[i] = " \u3000 ";
                    consts[i] = "";
                    names[i] = "Point" + i;
                } else {
                    if (star.code == 3) {
                        if (chartView.toHorizontal(star.ra, star.dec).latitude > 0.0) {
                            flag = " \u2606 ";
                        } else {
                            flag = " \u3000 ";
                        }
                        stars[i] = flag;
                    } else {
                        if (star.dec >= 0.0) {
                            flag = " \u2606 ";
                        } else {
                            flag = " \u3000 ";
                        }
                        stars[i] = flag;
                    }
                    consts[i] = "";
                    names[i] = star.name;
                }
            }

        }
        View container = (RelativeLayout) findViewById(R.id.relativeLayout1);
        if (AppSettings.nightMode) {
            container.setBackgroundColor(Color.rgb(5, 0, 0));
        }
        listAdapter = new ObjectListAdapter(this, mode, stars, consts, names,
                getResources(), AppSettings.isTablet, AppSettings.nightMode);
        listAdapter.setListener(this);
        listView.setAdapter(listAdapter);
        listView.setBackgroundColor(AppSettings.nightMode ? Color.rgb(5, 0, 0) : Color.rgb(0, 20, 40));
        listView.setVisibility(View.VISIBLE);
        slideInList();
        closeButton.setVisibility(View.VISIBLE);
    }

    //=======================================================================
    // elapsedSecondsSince() Seconds from the given date and time until now
    public final long elapsedSecondsSince(String[] parts) {
        int year = Integer.parseInt(parts[0]);
        int month = Integer.parseInt(parts[1]);
        int day = Integer.parseInt(parts[2]);
        int hour = Integer.parseInt(parts[3]);
        int minute = Integer.parseInt(parts[4]);
        int second = (int) Float.parseFloat(parts[5]);
        if (AppSettings.epochMode == 1 && year <= 2000) {
            AppSettings.epochMode = 2;
            showRestartDialog();
        }
        Calendar cal = Calendar.getInstance();
        cal.set(year, month - 1, day, hour, minute, second);
        long now = Calendar.getInstance().getTimeInMillis();
        return (now - cal.getTimeInMillis()) / 1000L;
    }

    //=======================================================================
    // selectTarget() Selects the chosen user object as target
    public final void selectTarget() {
        StarCatalog.Star star = (StarCatalog.Star) StarCatalog.getInstance().entries.get(focusIndex);
        previewImage(star);
        String label = star.name;
        infoText(label);
        targetText.setText("TARGET\n" + label);
        if (!wifiCom.offline && !AppSettings.tenComMode) {
            gotoTarget(star);
            chartView.cameraMode = TRACK_ANGLE;
            // camIndex mirrors chartView.cameraMode on both paths.
            camIndex = TRACK_ANGLE;
            cancelled = true;
            autoStart = true;
            updateModeIcons();
        } else {
            chartView.setTarget(true, star.ra, star.dec, star.code);
            chartView.trackEnabled = false;
            chartView.alignEnabled = false;
            centerOnTouch(star.ra, star.dec, false);
            chartView.cameraMode = TRACK_ON;
            camIndex = TRACK_ON;
            cancelled = true;
            updateTrackingView();
        }
    }

    //=======================================================================
    // updateEpochMode() Epoch mode from the year of the given day number
    public final void updateEpochMode(double jd) {
        int[] ymd = gregorianFromJulianDay((long) (jd));
        int year = ymd[0];
        if (AppSettings.epochMode == 0) {
            if (year >= 2020) {
                AppSettings.epochMode = 1;
            }
        } else if (AppSettings.epochMode == 1 && year <= 2000) {
            AppSettings.epochMode = 2;
            showRestartDialog();
        }
    }

    //=======================================================================
    // sendMeridianCommand() Sends the comet's elements to the mount
    public final void sendMeridianCommand(int index) {
        CometCatalog.CometElements ce = (CometCatalog.CometElements) chartConfig.comets.get(index);
        long epochInt = (long) ce.epochJd;
        int[] ymd = gregorianFromJulianDay(epochInt);
        double dayFrac = ce.epochJd - epochInt;
        String cmd = String.format(Locale.ROOT, "$MTCMT=%d,%d,%f,%f,%f,%f,%f,%f",
                ymd[0], ymd[1], ymd[2] + dayFrac,
                Math.toDegrees(ce.ascendingNode),
                Math.toDegrees(ce.argPerihelion),
                Math.toDegrees(ce.inclination),
                ce.perihelionDistance,
                ce.eccentricity);
        wifiCom.enqueue(cmd);
    }

    //=======================================================================
    // requestLocationPermission() Requests the fine location permission, or starts location updates
    public final void requestLocationPermission() {
        int perm = checkSelfPermission("android.permission.ACCESS_FINE_LOCATION");
        ArrayList needed = new ArrayList();
        if (perm == 0) {
            Log.d("debug", "permissionLocation: GRANTED");
        } else {
            Log.d("debug", "request ACCESS_FINE_LOCATION");
            needed.add("android.permission.ACCESS_FINE_LOCATION");
        }

        if (!needed.isEmpty()) {
            String[] arr = (String[]) needed.toArray(new String[0]);
            requestPermissions(arr, 101);
        } else {
            startLocationUpdates();
        }
    }

    // sendPendingSettings() Sends changed settings to the mount, throttled by settingsSendDelay
    public final void sendPendingSettings() {
        if (settingsSendDelay > 0) {
            settingsSendDelay--;
            return;
        }
        if (AppSettings.meridianSettingsChanged) {
            int offset = AppSettings.moEast ? AppSettings.moGoto : -AppSettings.moGoto;
            wifiCom.enqueue("$MTCOM=" + AppSettings.moOver2 + "," + offset);
            settingsSendDelay = 10;
        }
        if (AppSettings.atPending) {
            String cmd = String.format(Locale.ROOT, "$MTAGS=%.1f,%.1f", AppSettings.atRa, AppSettings.atDec);
            wifiCom.enqueue(cmd);
            settingsSendDelay = 10;
        }
        if (AppSettings.bkPending) {
            wifiCom.enqueue("$MTBLC=" + AppSettings.bkRa + "," + AppSettings.bkDec);
            settingsSendDelay = 10;
        }
        if (AppSettings.gtSpeedPending) {
            wifiCom.enqueue("$MTGTS=" + AppSettings.gtSpeed);
            settingsSendDelay = 10;
            AppSettings.gtSpeedMem[AppSettings.mountModel] = AppSettings.gtSpeed;
            AppSettings.gtSpeedIxMem[AppSettings.mountModel] = AppSettings.gtSpeedIx;
        }
        if (AppSettings.mtPowerPending) {
            wifiCom.enqueue("$MTPWR=" + AppSettings.mtPower);
            settingsSendDelay = 10;
        }
        if (AppSettings.mtTypePending) {
            wifiCom.enqueue("$MTTYP=" + (AppSettings.mtPolarSet ? 0 : 1));
            settingsSendDelay = 10;
        }
        // A negative ledMode means no LED command is sent. lastLedMode and lastLedBrightness hold the last
        // sent mode and brightness, so the command goes out only when one of them changes.
        if (AppSettings.led1 >= 0 && (AppSettings.led1 != lastLedMode || AppSettings.ledBrightness != lastLedBrightness)) {
            wifiCom.enqueue("$SYLED=" + AppSettings.led1 + "," + AppSettings.ledBrightness);
            lastLedMode = AppSettings.led1;
            lastLedBrightness = AppSettings.ledBrightness;
        }
        if (AppSettings.wfPending) {
            wifiCom.enqueue("$WFSID=" + AppSettings.wifiSsid);
            wifiCom.enqueue("$WFPWD=" + AppSettings.wifiPassword);
            settingsSendDelay = 20;
        }
        if (AppSettings.wfChannelPending) {
            wifiCom.enqueue(String.format("$WFCHN=%d", AppSettings.wifiChannel));
            settingsSendDelay = 10;
        }
        if (AppSettings.mountVersion < 2.0F && AppSettings.mtPolarLed != cursorIdx) {
            wifiCom.enqueue("$MTPSL=" + AppSettings.mtPolarLed);
            cursorIdx = AppSettings.mtPolarLed;
        }
    }

    //===============================
    // checkFirmwareUpdate()
    public final void checkFirmwareUpdate() {
        UpdateFirmeware updater = new UpdateFirmeware();
        AppSettings.appFirmwareVersion = updater.readFirmwareVersion(getResources().getAssets());
        if (AppSettings.appFirmwareVersion > AppSettings.firmwareVersion) {
            // The notice shows once: the replies to the other $SYVER? queries find it checked.
            AppSettings.firmwareChecked = true;
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.dialog_attention_title))
                    .setMessage(getResources().getString(R.string.dialog_firmeware_update))
                    .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openFirmwareUpdate(StarBook_WF.this);
                        }
                    })
                    .setNeutralButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        }
    }

    //=======================================================================
    // updateAllowArrows() Arrow pad icons for night or day mode
    public final void updateAllowArrows() {
        if (AppSettings.nightMode) {
            allowArrows[0].setImageResource(R.drawable.allow_ud);
            allowArrows[1].setImageResource(R.drawable.allow_rd);
            allowArrows[2].setImageResource(R.drawable.allow_dd);
            allowArrows[3].setImageResource(R.drawable.allow_ld);
        } else {
            allowArrows[0].setImageResource(R.drawable.allow_u);
            allowArrows[1].setImageResource(R.drawable.allow_r);
            allowArrows[2].setImageResource(R.drawable.allow_d);
            allowArrows[3].setImageResource(R.drawable.allow_l);
        }
    }

    // 選択中の彗星に対する操作メニュー
    public void showItemMenu() {
        Object item = chartConfig.comets.get(mainCounter);
        CometCatalog.CometElements comet = (CometCatalog.CometElements) item;

        final CharSequence[] items = {
                getResources().getString(R.string.text_name_meridianoverGoto),
                getResources().getString(R.string.action_element_correction),
                getResources().getString(R.string.action_delete),
                getResources().getString(R.string.action_cancel)};
        new AlertDialog.Builder(this)
                .setTitle(comet.cometId + " " + comet.name)
                .setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("Moon", " Selected:" + which);
                        if (which == 0) {
                            StarCatalog catalog = StarCatalog.getInstance();
                            catalog.entries.clear();

                            CometCatalog.CometElements item2 = (CometCatalog.CometElements) StarBook_WF.getChartConfig(StarBook_WF.this)
                                    .comets
                                    .get(StarBook_WF.getMainCounter(StarBook_WF.this));
                            ChartState.SkyCoord coord = item2.style;

                            chartView.foundRa = Math.toDegrees(coord.longitude);
                            chartView.foundDec = Math.toDegrees(coord.latitude);

                            catalog.entries.add(new StarCatalog.Star(chartView.foundRa, chartView.foundDec,
                                    item2.name,
                                    item2.cometId,
                                    14,
                                    StarBook_WF.getMainCounter(StarBook_WF.this)
                            ));
                            StarBook_WF.setFocusIndex(StarBook_WF.this, 0);
                            currentEvent = ObjectListAdapter.SearchType.NON;
                            StarBook_WF.showGotoDialog(StarBook_WF.this);
                        } else if (which == 1) {
                            Intent intent2;
                            Object item3 = StarBook_WF.getChartConfig(StarBook_WF.this).comets.get(StarBook_WF.getMainCounter(StarBook_WF.this));

                            CometCatalog.CometElements comet2 = (CometCatalog.CometElements) item3;
                            intent2 = new Intent(StarBook_WF.this, SetCometElDialog.class);
                            try {
                                StarBook_WF.saveShowDialog(StarBook_WF.this, true);
                                intent2.putExtra("NightVision", AppSettings.nightMode);
                                if (settings.cometElements == null) {
                                    settings.cometElements = new CometCatalog.CometElements();
                                }
                                settings.cometElements.cometId = comet2.cometId;
                                settings.cometElements.name = comet2.name;
                                settings.cometElements.epochJd = comet2.epochJd;
                                settings.cometElements.eccentricity = comet2.eccentricity;
                                settings.cometElements.ascendingNode = comet2.ascendingNode;
                                settings.cometElements.inclination = comet2.inclination;
                                settings.cometElements.argPerihelion = comet2.argPerihelion;
                                settings.cometElements.perihelionDistance = comet2.perihelionDistance;
                                settings.cometElements.absMagnitude = comet2.absMagnitude;
                                settings.cometElements.slopeParam = comet2.slopeParam;
                                intent2.putExtra("TmpPortrait", StarBook_WF.isAnglePort(StarBook_WF.this));
                                StarBook_WF.this.startActivityForResult(intent2, 1005);
                            } catch (Exception error) {
                                Toast.makeText(StarBook_WF.this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
                                StarBook_WF.saveShowDialog(StarBook_WF.this, false);
                            }
                        } else if (which == 2) {
                            StarBook_WF.deleteSelected(StarBook_WF.this);
                        } else if (which == 3) {
                            currentEvent = ObjectListAdapter.SearchType.NON;
                        }
                    }
                })
                .show();
    }

    // 引数の値からズーム倍率と明るさを求める
    public final void setZoomLevel(int motorValue) {
        this.motorCount = motorValue; // モーター位値記録

        double maxLog = Math.log10(400.0);
        double minLog = Math.log10(800.0);

        // The names are used as they stand: minLog is log10(800) and maxLog is log10(400). The
        // final term is log10(2). At motor 0 moveSpeed is 10^(2.903-0.301) = 400. At motor about
        // 260 it falls to 0.5, where zoom reaches 400. moveSpeed is not clamped, so it keeps
        // falling past that point.
        double logMoveSpeed = minLog - (minLog / maxLog) * (motorValue / 100.0) - 0.301029995663981;
        moveSpeed = (float) Math.pow(10.0, logMoveSpeed);

        zoom = (float) Math.pow(10.0, motorValue / 100.0);
        // ズーム値をモーター位置から計算

        if (zoom < 1.0f) {
            zoom = 1.0f; // ズーム値の最小値を設定
        } else if (zoom > (chartView.renderMode >= 1 ? 800.0f : 400.0f)) {
            zoom = (chartView.renderMode >= 1 ? 800.0f : 400.0f);
        }
        chartView.setZoom(zoom, false); // ズーム値を設定
        chartView.requestRender(); // 再描画を要求
    }

    @Override
    public void onAccuracyChanged(Sensor arg0, int arg1) {
    }

    @Override
    public void onClick(DialogInterface dialog, int max) {
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
    }

    //=======================================================================
    // Small steps the screen's handlers call.

    // hideSystemUi() Full screen, as the other screens do
    public final void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    // showGotoDialog() Asks before the goto to the search result at focusIndex
    public final void showGotoDialog() {
        StarCatalog.Star star = (StarCatalog.Star) StarCatalog.getInstance().entries.get(focusIndex);
        new AlertDialog.Builder(this).setTitle(R.string.dialog_goto_title)
                .setMessage(AppSettings.language == 0 ? star.name + " " + getString(R.string.dialog_goto_inquiry)
                        : getString(R.string.dialog_goto_inquiry) + " " + star.name + "?")
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectTarget();
                    }
                })
                .setNegativeButton(R.string.action_cancel, null).show();
    }

    // cloneDisplayDate() A copy of the time the chart shows
    public final Calendar cloneDisplayDate() {
        return (Calendar) currentTime.clone();
    }

    // resetTouch() Ends a move and forgets a pending tap
    public final void resetTouch() {
        moveDirectionX = 0;
        moveDirectionY = 0;
        chartView.pendingTap = false;
    }

    // resetSelection() Leaves search mode before a new row is taken
    public final void resetSelection() {
        searchPending = false;
    }

    // updateStars(), refreshDisplay(), updateLayout() Redraw the chart
    public final void updateStars() {
        chartView.refresh();
    }

    public final void refreshDisplay() {
        chartView.refresh();
    }

    public final void updateLayout() {
        chartView.refresh();
    }

    // redrawChart() The flat chart and the GL chart again
    public final void redrawChart() {
        if (chartRenderer != null) {
            refreshChartImage();
        }
        chartView.refresh();
    }

    // updateButtons() The help icon shows whether the guide is on
    public final void updateButtons() {
        helpIcon.setAlpha(uiState == ScreenState.NON ? 1.0F : 0.5F);
    }

    // refreshZoom() The slider follows the zoom level
    public final void refreshZoom() {
        zoomSeekBar.setProgress(lastKey - motorCount);
        chartView.refresh();
    }

    // updatePanelTheme(), updateTutorialTheme() Day or night colours of the info panel and the guide
    public final void updatePanelTheme() {
        int color = AppSettings.nightMode ? Color.rgb(160, 0, 0) : Color.WHITE;
        statusText.setTextColor(color);
        targetText.setTextColor(color);
        if (AppSettings.nightMode) {
            coordText.setTextColor(color);
            altAzText.setTextColor(color);
            // the image buttons on a dark red ground instead of the grey one
            for (View button : new View[] {zoomInButton, zoomButton, gotoImageButton}) {
                button.setBackgroundColor(Color.rgb(40, 0, 0));
            }
        }
    }

    public final void updateTutorialTheme() {
        footerText.setTextColor(AppSettings.nightMode ? Color.rgb(160, 0, 0) : Color.WHITE);
    }

    // updateDateTime(), setDisplayTime() The date shown and the chart's time
    public final void updateDateTime() {
        dateText2.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ENGLISH).format(currentTime.getTime()));
    }

    public final void setDisplayTime(Calendar time, boolean redraw) {
        currentTime = time;
        chartView.setTime(time, redraw);
        updateDateTime();
    }

    // shiftTime(kind, index) Marks the restored list entry on the chart; -1, -1 clears it
    public final void shiftTime(int kind, int index) {
        if (kind >= 0) {
            focusKind = kind;
        }
        chartView.selectedIndex = index;
        chartView.refresh();
    }

    // showObjectMenu() Goto, edit or delete the user object at mainCounter
    public final void showObjectMenu() {
        final StarCatalog.Star star = StarCatalog.getInstance().stars[mainCounter];
        String[] items = {getString(R.string.menu_goto), getString(R.string.menu_edit), getString(R.string.menu_delete)};
        new AlertDialog.Builder(this).setTitle(star.name).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    StarCatalog.getInstance().entries.clear();
                    StarCatalog.getInstance().entries.add(star.clone());
                    focusIndex = 0;
                    showGotoDialog();
                } else if (which == 1) {
                    Intent intent = new Intent(StarBook_WF.this, SetUserObject.class);
                    intent.putExtra("IxUserObject", mainCounter);
                    startActivityForResult(intent, 1006);
                } else {
                    star.code = -1;
                    star.name = "";
                    saveUserObject(mainCounter);
                    loadUserObjects();
                }
            }
        }).show();
    }

    // selectObject(clear, kind) With clear, drops the chosen object; else chooses the kind's list
    // entry at focusIndex and centres the chart on it
    public final void selectObject(boolean clear, SearchType kind) {
        if (clear) {
            searchPending = false;
            selectedId = -1;
            chartView.setTarget(false, 0.0, 0.0, 0);
            chartView.refresh();
            return;
        }
        CatalogSet sky = CatalogSet.getInstance();
        CatalogSet.SeizaEntry[] list = kind == SearchType.FAMOUSOBJ ? sky.famousObjects
                : kind == SearchType.SOLAR ? sky.planets : sky.messierObjects;
        if (focusIndex < 0 || focusIndex >= list.length) return;
        selectedObject = list[focusIndex];
        selectedId = focusIndex;
        searchPending = true;
        centerOnTarget();
    }

    // openObjectInfo() The picture and description of the famous object at focusIndex
    public final void openObjectInfo() {
        Intent intent = new Intent(this, ObjectInfo.class);
        intent.putExtra("NightVision", AppSettings.nightMode);
        intent.putExtra("ObjectKind", 0);
        intent.putExtra("ObjectNo", focusIndex);
        startActivityForResult(intent, 1003);
    }

    // updateInfo() The object panel shows the chosen object's names
    public final void updateInfo() {
        if (selectedObject != null) {
            objectNameText.setText(selectedObject.names[Math.min(AppSettings.language, 1)]);
            objectInfoText.setText(selectedObject.names[2]);
        }
    }

    // setupChartView() The tick follows the chart's loading from here on
    public final void setupChartView() {
        bindChartPanel();
        hasLocation = true;
    }

    // prepareObjects(), prepareSite(), prepareDisplay() Read back what saveStartupPrefs wrote
    public final void prepareObjects() {
        SharedPreferences prefs = getSharedPreferences("StarBookGLStartUp", 0);
        focusKind = prefs.getInt("ObjKind", 0);
        objectNo = prefs.getInt("ObjectNo", -1);
        frickObjKind = prefs.getInt("FrickObjKind", 0);
        for (int i = 0; i < celestialObjects.length; i++) {
            celestialObjects[i].name = prefs.getString("gotoObjNameJ" + i, "");
            celestialObjects[i].designation = prefs.getString("gotoObjNameE" + i, "");
            celestialObjects[i].code = prefs.getInt("gotoObjType" + i, 0);
            celestialObjects[i].ra = prefs.getFloat("gotoObjRa" + i, 0.0F);
            celestialObjects[i].dec = prefs.getFloat("gotoObjDec" + i, 0.0F);
        }
        loadUserObjects();
        loadObjectTarget();
    }

    public final void prepareSite() {
        SharedPreferences prefs = getSharedPreferences("StarBookGLStartUp", 0);
        locationName = prefs.getString("LocName", locationName);
        latitude = prefs.getFloat("NowLatitude", latitude);
        longitude = prefs.getFloat("NowLongitude", longitude);
        timeZone = prefs.getFloat("NowTimeZone", timeZone);
        useNowLocation = prefs.getBoolean("NowLocation", useNowLocation);
        chartView.setLocation(timeZone, latitude, longitude);
    }

    public final void prepareDisplay() {
        SharedPreferences prefs = getSharedPreferences("StarBookGLStartUp", 0);
        AppSettings.nightMode = prefs.getBoolean("NightVision", AppSettings.nightMode);
        AppSettings.raDecLine = prefs.getInt("RaDecLine", AppSettings.raDecLine);
        chartView.detailMode = prefs.getBoolean("MoonDeform", chartView.detailMode);
        chartView.moonCenter = prefs.getBoolean("MoonCenter", chartView.moonCenter);
        chartView.showMoonTexture = prefs.getBoolean("ShowMoontexture", chartView.showMoonTexture);
        showTmEclipse = prefs.getBoolean("ShowTmEclipsen", showTmEclipse);
        chartView.autoDirAngle = prefs.getBoolean("AutoDirAngle", chartView.autoDirAngle);
        chartView.startDir = prefs.getFloat("StartDir", (float) chartView.startDir);
        chartView.startAngle = prefs.getFloat("StartAngle", (float) chartView.startAngle);
        chartView.selPlanetNo = prefs.getInt("SelPlanetNo", chartView.selPlanetNo);
        seekStartTime = Calendar.getInstance();
        try {
            seekStartTime.setTime(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH).parse(prefs.getString("SeekStartTime", "")));
        } catch (java.text.ParseException e) {
            // none stored yet: now
        }
        seekDay = prefs.getInt("SeekDay", 0);
        seekMinute = prefs.getInt("SeekMinute", 0);
        nowTime = prefs.getBoolean("NowTime", true);
        upDownMode = prefs.getInt("UpDownMode", upDownMode);
        focalLength = prefs.getFloat("AglFocal", focalLength);
        anglePort = prefs.getBoolean("AnglePort", anglePort);
        anglePortMode = prefs.getInt("nAnglePort", anglePortMode);
        ccdSize = prefs.getInt("CcdSize", ccdSize);
        invertMove = prefs.getBoolean("InvertMove", invertMove);
        tutorialLevel = prefs.getInt("LvlTutorial", tutorialLevel);
        uiState = getModeByOrdinal(prefs.getInt("Tutorial", 0)); // the guide goes on at the step it was left at
        AppSettings.showStarName = prefs.getBoolean("ShowStarName", AppSettings.showStarName);
        AppSettings.showMessierName = prefs.getBoolean("ShowMessierName", AppSettings.showMessierName);
        AppSettings.showConstellationName = prefs.getBoolean("ShowSeizaName", AppSettings.showConstellationName);
        AppSettings.showConstellationLine = prefs.getBoolean("ShowSeizaLine", AppSettings.showConstellationLine);
        AppSettings.showAzimuthDark = prefs.getBoolean("ShowAzUnder", AppSettings.showAzimuthDark);
        applyLabelSettings();
        loadStartUpFlags();
    }

    // applyLabelSettings() The chart draws the names, lines and dark ground that Advanced sets
    public final void applyLabelSettings() {
        chartView.showConstellations = AppSettings.showStarName;
        chartView.showObjectLabels = AppSettings.showMessierName;
        chartView.showBrightStars = AppSettings.showConstellationName;
        chartView.showGrid = AppSettings.showConstellationLine;
        chartView.showDirectionLabels = AppSettings.showAzimuthDark;
    }

    // updateButtonVisibility(show) The chart's controls
    public final void updateButtonVisibility(boolean show) {
        int visibility = show ? View.VISIBLE : View.INVISIBLE;
        zoomInButton.setVisibility(visibility);
        alignButton.setVisibility(visibility);
        zoomSeekBar.setVisibility(visibility);
        actionButton.setVisibility(visibility);
        lockButton.setVisibility(AppSettings.apMode ? View.INVISIBLE : visibility); // BACK TO D-PAD stands in its stead
        buttonsShown = show;
    }

    // resetChartModel(), updateViewport(), layoutViews() The chart at the screen's size again
    public final void resetChartModel() {
        chartView.setViewSize(screenWidth, screenHeight);
        chartView.refresh();
    }

    public final void updateViewport() {
        updateLayout();
    }

    // layoutViews() also sets the move arrows' offsets: row 0 at rest, row 1 pushed out along the
    // arrow's direction (up, right, down, left), row 2 where each arrow is now
    public final void layoutViews() {
        resetChartModel();
        if (iconPositions == null) {
            int[][] directions = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
            int push = screenWidth / 20;
            iconPositions = new Point[3][4];
            for (int k = 0; k < 4; k++) {
                iconPositions[0][k] = new Point(0, 0);
                iconPositions[1][k] = new Point(directions[k][0] * push, directions[k][1] * push);
                iconPositions[2][k] = new Point(0, 0);
            }
        }
    }

    // hideDialog() Closes an open alert
    public final void hideDialog() {
        if (alertDialog != null && dialogShowing) {
            alertDialog.dismiss();
            dialogShowing = false;
        }
    }

    // updateGrid(), stopAnimation() The help icon shows the guide, a tap on it hides it
    public final void updateGrid() {
        tutorialImage.setVisibility(View.VISIBLE);
        footerText.setVisibility(View.VISIBLE);
    }

    public final void stopAnimation() {
        tutorialImage.setVisibility(View.INVISIBLE);
        footerText.setVisibility(View.INVISIBLE);
    }

    // startConnection(), resumeUpdates(), resetDisplay() The link and the 20 ms tick; leaving stores the start-up state
    public final void startConnection() {
        wifiCom.restart();
    }

    public final void resumeUpdates() {
        stopChartTimer();
        startChartTimer();
        startLocationUpdates(); // onPause removed them
    }

    public final void resetDisplay() {
        stopChartTimer();
        saveStartupPrefs();
    }

    // startLocationUpdates() GPS fixes go to updateLocation once the permission is granted
    public final void startLocationUpdates() {
        if (checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0
                && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000L, 0.0F, locationListener);
            locationUpdating = true;
        }
    }

    // onSensorModeOff() A touch ends the sensor-driven direction
    public final void onSensorModeOff() {
        chartView.autoDirAngle = false;
        updateMoveModeIcon();
    }

    public final void updateModeDisplay() {
        updateMoveModeIcon();
    }

    public final void resetFilter() {
        objectFilter = 0;
    }

    public final void refreshChart2() {
        refreshChartImage();
    }

    // resetSeekView() The mount is reset, so the chart shows the present time
    public final void resetSeekView() {
        seekDay = 0;
        seekMinute = 0;
        nowTime = true;
    }

    // describeSelection() The chosen list object's name, for the chart's label
    public final String describeSelection() {
        return selectedObject == null ? "" : selectedObject.names[Math.min(AppSettings.language, 1)];
    }

    // toChartPoint(ra, dec) The view centre's RA and Dec, in degrees
    public final void toChartPoint(double ra, double dec) {
        coordText.setText("RA " + formatAngle(ra, 2) + "\nDec " + formatAngle(dec, 1));
    }

    // finishLoad() The mount can't be reached: the prompt with its back button
    public final void finishLoad() {
        hintImage.setVisibility(View.VISIBLE);
        hintText.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
    }

    // applyCompassValue(north) The compass follows the mount's north reading
    public final void applyCompassValue(double north) {
        compassImage.setRotation((float) -north);
    }

    public final void onBusyChanged() {
        slewing = busy; // a touch during a slew stops it
        updateModeIcons();
    }

    public final void updateTrackingView() {
        updateModeIcons();
    }

    // updateMotorLabels() The move commands follow the motor status
    public final void updateMotorLabels() {
        cometIndex = AppSettings.lastMotorStatus == 2 ? 2 : 1;
        updateModeIcons();
    }

    // showCoordinateLabels(ra, dec, az, alt) The mount's position, in degrees
    public final void showCoordinateLabels(double ra, double dec, double az, double alt) {
        toChartPoint(ra, dec);
        altAzText.setText("Az " + formatAngle(az, 1) + "\nAlt " + formatAngle(alt, 1));
    }

    public final void showTenComButton() {
        tenMoveButton.setVisibility(View.VISIBLE);
    }

    // previewImage(star), describeTarget(star) The target's name as the mount knows it
    public final String previewImage(StarCatalog.Star star) {
        return star.designation;
    }

    public final String describeTarget(StarCatalog.Star star) {
        String name = star.designation.replace(" ", "_");
        return name.length() > 15 ? name.substring(0, 14) : name;
    }

    public final void infoText(String text) {
        objectNameText.setText(text);
    }

    // searchObjects(kind, number) The NGC or IC objects whose number starts with the digits typed
    // in the field, listed to choose one for the goto (at most 100 rows)
    public final void searchObjects(SearchType kind, String number) {
        String prefix = kind == SearchType.IC ? "IC" : "NGC";
        ngcEditText.setVisibility(View.VISIBLE);
        headerText.setText(prefix);
        headerText.setVisibility(View.VISIBLE);
        matchingObjects.clear();
        for (Catalog.CatalogEntry entry : kind == SearchType.IC ? catalog.secondEntries : catalog.firstEntries) {
            if (matchingObjects.size() < 100 && String.valueOf(entry.number).startsWith(number.trim())) {
                matchingObjects.add(entry);
            }
        }
        int count = matchingObjects.size() + 1;
        String[] stars = new String[count];
        String[] types = new String[count];
        String[] names = new String[count];
        stars[0] = "\u25CF";
        types[0] = getResources().getString(kind == SearchType.IC ? R.string.selobj_4 : R.string.selobj_3);
        for (int i = 1; i < count; i++) {
            Catalog.CatalogEntry entry = (Catalog.CatalogEntry) matchingObjects.get(i - 1);
            // ☆ on the objects above the horizon, placed as selectObject places them
            ChartState.SkyCoord sc = chartState.toSpherical(chartState.apply(chartConfig.rotation,
                    chartState.vector(entry.position[0], entry.position[1], entry.position[2])));
            stars[i] = chartView.isAboveHorizon(Math.toDegrees(sc.longitude), Math.toDegrees(sc.latitude)) ? " \u2606 " : " \u3000 ";
            types[i] = "";
            names[i] = prefix + entry.number;
        }
        listAdapter = new ObjectListAdapter(this, kind, stars, types, names, getResources(), AppSettings.isTablet, AppSettings.nightMode);
        listAdapter.setListener(this);
        listView.setAdapter(listAdapter);
        listView.setVisibility(View.VISIBLE);
        slideInList();
        closeButton.setVisibility(View.VISIBLE);
    }

    // deleteSelected() Drops the comet at mainCounter and stores the list
    public final void deleteSelected() {
        chartConfig.comets.remove(mainCounter);
        saveCometElement(chartConfig.toCsv());
        chartView.refresh();
    }

    // bindChartPanel() The panel's views, and the move-mode button switches the auto direction
    public final void bindChartPanel() {
        objectNameText = findViewById(R.id.textViewObjName);
        objectInfoText = findViewById(R.id.textViewObjInfo);
        subHeaderText = findViewById(R.id.textViewSubHeader);
        objectButton = findViewById(R.id.buttonObject);
        firstRectButton = findViewById(R.id.buttonRect1);
        secondRectButton = findViewById(R.id.buttonRect2);
        thirdRectButton = findViewById(R.id.buttonRect3);
        fourthRectButton = findViewById(R.id.buttonRect4);
        listBackground = findViewById(R.id.imageViewListBk);
        chartBackground = findViewById(R.id.imageViewChartBk);
        scopeBackground = findViewById(R.id.imageViewScopeBk);
        dayModeButton = findViewById(R.id.imageButtonDayMode);
        tenMoveButton = findViewById(R.id.imageButtonTenMove);
        moveModeButton = findViewById(R.id.imageButtonMoveMode);
        moveModeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleAutoDirection();
            }
        });
        updateMoveModeIcon();
        updateMoveButton();
    }

    // openSettingsDialog() The settings button opens Settings, as the connection screens do
    public final void openSettingsDialog() {
        Intent intent = new Intent(this, jp.co.norvirel.StarBook_WF.Dialog.SettingsDialog.class);
        intent.putExtra("NightVision", AppSettings.nightMode);
        intent.putExtra("GuideLine", AppSettings.guideLine);
        intent.putExtra("RaDecLine", AppSettings.raDecLine);
        intent.putExtra("InvertMove", AppSettings.invertMove);
        intent.putExtra("TenCom", AppSettings.tenComMode ? 1 : 2);
        intent.putExtra("TmpPortrait", getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        saveShowDialog(true);
        startActivityForResult(intent, 1002);
    }

    // The listeners reach the screen's fields and methods through these.
    static double addSideralTime(StarBook_WF a, double v) { return a.sideralTime += v; }
    static void hideSideList(StarBook_WF a) { a.hideSideList(); }
    static void refreshOnUiThread(StarBook_WF a) { a.refreshOnUiThread(); }
    static void refreshChartImage(StarBook_WF a) { a.refreshChartImage(); }
    static int decrementRefreshCount(StarBook_WF a) { return --a.refreshCount; }
    static int decrementListPosition(StarBook_WF a) { return --a.listPosition; }
    static int decrementPage(StarBook_WF a) { return --a.pageCounter; }
    static void deleteSelected(StarBook_WF a) { a.deleteSelected(); }
    static String describeSelection(StarBook_WF a) { return a.describeSelection(); }
    static void hideToolbar(StarBook_WF a) { a.hideToolbar(); }
    static void observationState(StarBook_WF a, SearchType mode) { a.observationState(mode); }
    static void finishLoad(StarBook_WF a) { a.finishLoad(); }
    static StarCatalog.Star getSelectedTarget(StarBook_WF a) { return a.selectedTarget; }
    static Button getBackButton(StarBook_WF a) { return a.backButton; }
    static int getCamIndex(StarBook_WF a) { return a.camIndex; }
    static StarChartGLSurfaceView getChartView(StarBook_WF a) { return a.chartView; }
    static TextView getTitleText(StarBook_WF a) { return a.titleText; }
    static ImageButton getCloseButton(StarBook_WF a) { return a.closeButton; }
    static Calendar nowCalendar(StarBook_WF a) { return a.nowCalendar(); }
    static SearchType getCurrentMode(StarBook_WF a) { return a.currentEvent; }
    static TextView getDateText(StarBook_WF a) { return a.dateText2; }
    static Calendar getMoveStartTime(StarBook_WF a) { return a.moveStartTime; }
    static ListView getEventList(StarBook_WF a) { return a.eventList; }
    static Button getGoButton(StarBook_WF a) { return a.goButton; }
    static ImageView getHintImage(StarBook_WF a) { return a.hintImage; }
    static Button getAlignButton(StarBook_WF a) { return a.alignButton; }
    static int getHourValue(StarBook_WF a) { return a.hourValue; }
    static TextView getHintText(StarBook_WF a) { return a.hintText; }
    static int getObjectNo(StarBook_WF a) { return a.objectNo; }
    static int getListPosition(StarBook_WF a) { return a.listPosition; }
    static ProgressBar getLoadingBar(StarBook_WF a) { return a.loadingBar; }
    static int getFocusKind(StarBook_WF a) { return a.focusKind; }
    static int getMainCounter(StarBook_WF a) { return a.mainCounter; }
    static ImageButton getZoomInButton(StarBook_WF a) { return a.zoomInButton; }
    static ListView getObjectListView(StarBook_WF a) { return a.listView; }
    static int getMountAlignCount(StarBook_WF a) { return a.mountAlignCount; }
    static int getPageCounter(StarBook_WF a) { return a.pageCounter; }
    static VerticalSeekBar getZoomSeekBar(StarBook_WF a) { return a.zoomSeekBar; }
    static ScreenState getScreenState(StarBook_WF a) { return a.uiState; }
    static int getSelectedId(StarBook_WF a) { return a.selectedId; }
    static double getSideralTime(StarBook_WF a) { return a.sideralTime; }
    static PlanetEphemeris getChartConfig(StarBook_WF a) { return a.chartConfig; }
    static TextView getTargetText(StarBook_WF a) { return a.targetText; }
    static float getTouchX(StarBook_WF a) { return a.touchX; }
    static float getTouchY(StarBook_WF a) { return a.touchY; }
    static WiFiCom getWifiCom(StarBook_WF a) { return a.wifiCom; }
    static Button getActionButton(StarBook_WF a) { return a.actionButton; }
    static void sendPendingSettings(StarBook_WF a) { a.sendPendingSettings(); }
    static int incrementDay(StarBook_WF a) { return ++a.dayCounter; }
    static int incrementGotoStep(StarBook_WF a) { return ++a.gotoStep; }
    static int incrementHour(StarBook_WF a) { return ++a.hourValue; }
    static boolean isAnglePort(StarBook_WF a) { return a.anglePort; }
    static boolean populateStarList(StarBook_WF a) { return a.populateStarList(); }
    static boolean isHasLocation(StarBook_WF a) { return a.hasLocation; }
    static boolean isNewData(StarBook_WF a) { return a.newData; }
    static boolean isLockMenu(StarBook_WF a) { return a.lockMenu; }
    static boolean isNowTime(StarBook_WF a) { return a.nowTime; }
    static boolean isPaused(StarBook_WF a) { return a.paused; }
    static boolean isAlignPending(StarBook_WF a) { return a.alignPending; }
    static boolean showObjectList(StarBook_WF a) { return a.showObjectList(); }
    static boolean isDirectionChanged(StarBook_WF a) { return a.directionChanged; }
    static void shiftTime(StarBook_WF a, int kind, int index) { a.shiftTime(kind, index); }
    static void centerOnTarget(StarBook_WF a) { a.centerOnTarget(); }
    static void refreshChart(StarBook_WF a) { a.refreshChart(); }
    static void refreshChart2(StarBook_WF a) { a.refreshChart2(); }
    static void showSeizaList(StarBook_WF a, ObjectListAdapter.SearchType listType) { a.showSeizaList(listType); }
    static void openFirmwareUpdate(StarBook_WF a) { a.openFirmwareUpdate(); }
    static void stopChartTimer(StarBook_WF a) { a.stopChartTimer(); }
    static void gotoTarget(StarBook_WF a, Star selected) { a.gotoTarget(selected); }
    static void resetFilter(StarBook_WF a) { a.resetFilter(); }
    static void startChartTimer(StarBook_WF a) { a.startChartTimer(); }
    static void populateSelectionList(StarBook_WF a) { a.populateSelectionList(); }
    static void resetSeekView(StarBook_WF a) { a.resetSeekView(); }
    static boolean setAutoSlew(StarBook_WF a, boolean v) { return a.autoSlew = v; }
    static boolean setLockBusy(StarBook_WF a, boolean v) { return a.lockBusy = v; }
    static boolean setButtonsShown(StarBook_WF a, boolean v) { return a.buttonsShown = v; }
    static int setCometNumber(StarBook_WF a, int v) { return a.cometNumber = v; }
    static boolean setDateChanged(StarBook_WF a, boolean v) { return a.dateChanged = v; }
    static int setDayCounter(StarBook_WF a, int v) { return a.dayCounter = v; }
    static Calendar setMoveStartTime(StarBook_WF a, Calendar v) { return a.moveStartTime = v; }
    static void saveShowDialog(StarBook_WF a, boolean flag) { a.saveShowDialog(flag); }
    static boolean setAlignPending(StarBook_WF a, boolean v) { return a.alignPending = v; }
    static boolean setExportFlag(StarBook_WF a, boolean v) { return a.exportFlag = v; }
    static int setRefreshCount(StarBook_WF a, int v) { return a.refreshCount = v; }
    static int setGotoStep(StarBook_WF a, int v) { return a.gotoStep = v; }
    static boolean setHasLocation(StarBook_WF a, boolean v) { return a.hasLocation = v; }
    static int setHourValue(StarBook_WF a, int v) { return a.hourValue = v; }
    static boolean setInDialog(StarBook_WF a, boolean v) { return a.inDialog = v; }
    static int setObjectNo(StarBook_WF a, int v) { return a.objectNo = v; }
    static int setFocusIndex(StarBook_WF a, int v) { return a.focusIndex = v; }
    static int setListPosition(StarBook_WF a, int v) { return a.listPosition = v; }
    static boolean setAutoStart(StarBook_WF a, boolean v) { return a.autoStart = v; }
    static double setBaseLongitude(StarBook_WF a, double v) { return a.baseLongitude = v; }
    static int setFocusKind(StarBook_WF a, int v) { return a.focusKind = v; }
    static boolean setLockMenu(StarBook_WF a, boolean v) { return a.lockMenu = v; }
    static int setPageCounter(StarBook_WF a, int v) { return a.pageCounter = v; }
    static boolean setPaused(StarBook_WF a, boolean v) { return a.paused = v; }
    static boolean setPendingFlag(StarBook_WF a, boolean v) { return a.pendingFlag = v; }
    static void setScreenState(StarBook_WF a, ScreenState state) { a.setUiState(state); }
    static boolean setSlewing(StarBook_WF a, boolean v) { return a.slewing = v; }
    static int setSliderValue(StarBook_WF a, int v) { return a.sliderValue = v; }
    static String setStatusMessage(StarBook_WF a, String v) { return a.statusMessage = v; }
    static boolean setDirectionChanged(StarBook_WF a, boolean v) { return a.directionChanged = v; }
    static void slideOutAndDispatch(StarBook_WF a) { a.slideOutAndDispatch(); }
    static void showList(StarBook_WF a, ObjectListAdapter.SearchType kind) { a.showList(kind); }
    static void showCometList(StarBook_WF a, ObjectListAdapter.SearchType kind) { a.showCometList(kind); }
    static void stopAnimation(StarBook_WF a) { a.stopAnimation(); }
    static double subtractSideralTime(StarBook_WF a, double v) { return a.sideralTime -= v; }
    static void updateModeIcons(StarBook_WF a) { a.updateModeIcons(); }
    static void updateGrid(StarBook_WF a) { a.updateGrid(); }
    static void updateInfo(StarBook_WF a) { a.updateInfo(); }
    static void showGotoDialog(StarBook_WF a) { a.showGotoDialog(); }
    static void updateStars(StarBook_WF a) { a.updateStars(); }
}
