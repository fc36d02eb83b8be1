package jp.co.norvirel.StarBook_WF.StarChart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.Calendar;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.norvirel.StarBook_WF.StarCatalog;
import unnamed.AppSettings;
import unnamed.ObservationTable;
import unnamed.Catalog;
import unnamed.EclipseRenderer;
import unnamed.ConstellationCatalog;
import unnamed.SkyCatalog;

/**
 * Acts as its own GestureDetector listener, but only onDown, onScroll and onSingleTapUp do any
 * work; the fling, long-press and show-press callbacks return false or do nothing.
 */
public class StarChartGLSurfaceView extends GLSurfaceView implements GestureDetector.OnGestureListener {
    /**
     * Target on the unit sphere in radians, set from degrees by setTarget and also overwritten by
     * applyPrecession; null means no target is placed this frame.
     */
    public ChartState.SkyCoord targetPosition;
    /**
     * A value above 0 lets onDrawFrame place the target marker; 3 or more means targetPosition is
     * RA/Dec and is first turned through horizonMatrix, while 1 and 2 use it as it stands.
     */
    public int targetMode;
    /**
     * Telescope position as RA/Dec in radians; onDrawFrame converts it through horizonMatrix every
     * frame, and null hides the scope marker.
     */
    public ChartState.SkyCoord scopePosition;
    /**
     * Result of searchAt; each later search source that matches overwrites the value an earlier
     * one wrote.
     */
    public double foundRa;
    public double foundDec;
    /**
     * Milliseconds on the toMillis scale (Modified Julian Day times 86400000, shifted by the time
     * zone), set by setTime and setHorizonTime.
     */
    public long timeMillis;
    /**
     * RGBA colour that nextBlinkColor rewrites in place; it is allocated in init just before the
     * first call to nextBlinkColor.
     */
    public float[] blinkColor;
    /**
     * Local sidereal time in radians, in [0, 2π) for times after the siderealAngle epoch; every
     * horizon matrix in this class is built from it.
     */
    public double siderealTime;
    /**
     * Rotation made in setTime as rotateY(-(siderealTime + π/2)) times rotateX(π/2 - latitude); it
     * is handed to the planet and moon layers.
     */
    public ChartState.Matrix equatorialMatrix;
    /**
     * Float form of equatorialMatrix; setViewDirection, onScroll and setTime pass the look and up
     * vectors through it, so it must exist before any of them runs.
     */
    public ChartState.FloatMatrix viewMatrix;
    /**
     * Equatorial-to-horizon rotation Rz(π)·Ry(π/2 - latitude)·Rz(-siderealTime)·base, rebuilt by
     * updateHorizonMatrix and setHorizonTime.
     */
    public ChartState.Matrix horizonMatrix;
    /**
     * Inverse of horizonMatrix, cached whenever horizonMatrix changes so toEquatorial does not
     * need to invert it on every call.
     */
    public ChartState.Matrix horizonInverse;
    /**
     * Point the camera at the origin looks toward; onDrawFrame feeds it to setLookAtM, so it has
     * to be non-null before the first frame and before setTime runs.
     */
    public ChartState.FloatVector lookDirection;
    /**
     * Picks the smaller viewport stretch (1.15 against 1.2), the smaller base star size and planet
     * scale 1.0, and keeps sizeScale from being capped at 1.
     */
    public boolean largeScreen;
    public ChartState.FloatVector upDirection;
    public ChartRenderer renderer;
    /**
     * Precession matrix from epoch 2000 to the fractional year at surface creation; the star,
     * constellation and deep-sky layers built in onSurfaceCreated all share it.
     */
    public ChartState.Matrix precession;
    public Context context;
    public PlanetEphemeris planetData;
    /**
     * Equatorial position under the view centre, updated on every scroll step.
     */
    public ChartState.SkyCoord dragCenter;
    /**
     * Set with catalogFlag and catalogMode by setCatalogMode; the next frame hands both to
     * objectCatalog.replaceSelected and clears this flag.
     */
    public boolean catalogModeChanged;
    public boolean catalogFlag;
    public int catalogMode;
    /**
     * Set by setUserObject when a name is given; the next frame pushes type, position and name to
     * the userObjects layer and clears it.
     */
    public boolean userObjectChanged;
    public int userObjectType;
    public ChartState.SkyCoord userObjectPosition;
    /**
     * Horizon coordinates of the pair marker, derived from markerEquatorial by updatePairMarker.
     */
    public ChartState.SkyCoord markerPosition;
    public String userObjectName;
    /**
     * Unit-sphere equatorial midpoint of the two planets picked by pairMode.
     */
    public ChartState.SkyCoord markerEquatorial;
    public SkyCatalog starCatalog;
    public Calendar currentTime;
    /**
     * Passed to the moon, Saturn and Jupiter layers when updateSky refreshes them.
     */
    public boolean detailMode;
    public boolean extraFlag;
    public AppSettings settings = AppSettings.getInstance();
    public ShaderManager shaders = new ShaderManager();
    /**
     * Width over height of the current GL viewport; updateProjection reads it.
     */
    public float aspect = 1.0F;
    public float offset = 0.0F;
    public final float nearSize;
    public final float farSize;
    /**
     * Field of view in degrees at zoom 1; fov is always baseFov divided by the zoom set by
     * setZoom, and many scale factors use the ratio fov / baseFov.
     */
    public float baseFov;
    public float zoom;
    /**
     * Comet tail scale handed to the comet layer together with the field of view.
     */
    public float tailScale;
    /**
     * Placeholder until init replaces it with the display density reported by the system.
     */
    public float density;
    /**
     * Scratch matrices for onDrawFrame: mvpMatrix is projection·lookAt·model for sky-fixed layers,
     * rotatedMvpMatrix is projection·rotation(altitude, azimuth) for horizon-fixed layers, and
     * screenMatrix is the projection alone for screen-fixed overlays.
     */
    public float[] modelMatrix;
    public float[] lookAtMatrix;
    public float[] projectionMatrix;
    public float[] mvpMatrix;
    public float[] tempMatrix;
    public float[] rotationMatrix;
    public float[] rotatedMvpMatrix;
    public float[] identityMatrix;
    public float[] screenMatrix;
    /**
     * Layers set to null here (constellations, grid, deepSky, objectCatalog, userObjects,
     * daylight, directionLabels) are created only in onSurfaceCreated, and saturn and jupiter in
     * init, so searchAt and the draw code depend on the surface having been created.
     */
    public StarField starField;
    public StarLayer constellations;
    public ConstellationCatalog database;
    public ConstellationRenderer grid;
    public StarLabelRenderer brightStars;
    public DeepSkyLayer deepSky;
    public DeepSkyRenderer objectCatalog;
    public UserObjectLayer userObjects;
    public CoordinateGrid horizonLine;
    public SolarSystemRenderer planets;
    public StarMarkerLayer comets;
    public EclipseRenderer moonModel;
    public MoonRenderer moon;
    public SaturnRing saturn;
    public JupiterLayer jupiter;
    public GlowRenderer milkyWay;
    public StarRenderer daylight;
    public ScaleBar finderCircle;
    public ScaleGrid scaleGrid;
    public ChartOverlay pairMarker;
    public TargetMarker scopeMarker;
    public TargetMarker targetMarker;
    /**
     * Starts at -1 so the first nextBlinkColor call moves it to hue 0.
     */
    public int blinkIndex;
    /**
     * Set in init to 1.33 / min(density, 2); layers multiply by it to size their content.
     */
    public float pixelScale;
    /**
     * Set in init to min(density, 2) / 1.33, and capped at 1 in onSurfaceCreated unless
     * largeScreen.
     */
    public float sizeScale;
    public boolean showFinder;
    public CompassRenderer ecliptic;
    public HorizonGrid directionLabels;
    public StarMarker redFilter;
    /**
     * While true, onScroll ignores drags completely.
     */
    public boolean scrollLocked;
    public boolean scrolled;
    public boolean updating;
    public boolean redrawing;
    /**
     * Six slots, but setEclipseTime fills only the first five.
     */
    public Calendar[] eclipseTimes;
    public boolean animating;
    public boolean recording;
    public boolean tracking;
    public boolean showScaleGrid;
    public boolean showPairMarker;
    public boolean pairMarkerChanged;
    public boolean showConstellations;
    public boolean showObjectLabels;
    public boolean showBrightStars;
    public boolean showGrid;
    public boolean showDirectionLabels;
    /**
     * View direction in degrees: azimuth is kept in [0, 360) by single wraps and altitude is
     * clamped to [-89, 89] so the tangent used for lookDirection stays finite.
     */
    public double azimuth;
    public double altitude;
    /**
     * Current field of view in degrees, equal to baseFov / zoom.
     */
    public float fov;
    public int viewWidth;
    public int viewHeight;
    /**
     * Eighty percent of viewHeight, recomputed at the end of setViewport.
     */
    public int scaledHeight;
    /**
     * Hours east of UTC, subtracted in toMillis; with latitude and longitude in degrees these
     * defaults hold until setLocation is called.
     */
    public double timeZone;
    public double latitude;
    public double longitude;
    public ChartState coordMath;
    /**
     * Sum of absolute scroll deltas since the last onDown; once it passes viewWidth / 40 pixels,
     * scrollState becomes 1.
     */
    public float scrollDistance;
    /**
     * Inertia speed: onScroll loads it with the previous step's deltas and updateInertia shrinks
     * it by 5% each step.
     */
    public float velocityX;
    public float velocityY;
    public float lastDx;
    public float lastDy;
    /**
     * Time of the last scroll step; a step coming more than 100 ms after it zeroes the velocity.
     */
    public long lastScrollTime;
    public boolean inertia;
    /**
     * Raised through 3, 30, 50, 80 and 100 as onSurfaceCreated loads its resources.
     */
    public int loadProgress;
    public float progressValue;
    public boolean loaded;
    /**
     * Result of moon.updateView in updateSky.
     */
    public boolean moonVisible;
    /**
     * Set by updateTime after a new moon bitmap is rendered; the next frame uploads the texture
     * and clears it, because the upload needs the GL thread.
     */
    public boolean moonChanged;
    /**
     * 0 after onDown or onSingleTapUp, 1 once a drag has moved past the threshold in onScroll.
     */
    public int scrollState;
    /**
     * The finer of the two grid steps, in degrees, picked by updateScaleGrid; searchAt also uses
     * it as its match radius.
     */
    public double gridStep;
    /**
     * Smaller view side divided by fov, times 5, as set by setZoom.
     */
    public double gridPixels;
    /**
     * At 2 or more, the scale grid lines are drawn green outside night mode.
     */
    public int alignLevel;
    /**
     * Frames drawn so far, stopping at 100.
     */
    public int frameCount;
    public boolean showMarkers;
    /**
     * Set by setViewport when it runs off the GL thread; the next frame calls glViewport with
     * pendingViewport and clears it.
     */
    public boolean viewportPending;
    public ViewportRect pendingViewport;
    /**
     * Set when updateScaleGrid picks a new step; the next frame that shows the scale grid resets
     * it.
     */
    public boolean scaleGridChanged;
    public boolean finderChanged;
    public boolean pairMarkerReset;
    /**
     * 2 places the pair marker between Saturn and Mars, any other value between Jupiter and Venus;
     * the marker shows only for values of 1 or more.
     */
    public int pairMode;
    public int extendIndex;
    public int extendLevel;
    /**
     * With extendLevel above 0, setViewport makes the viewport larger than the view along its
     * longer side.
     */
    public boolean extendViewport;
    public final int refreshFrames;
    /**
     * Frames left before the comet layer is rebuilt; loadComets, updateComets and
     * requestCometRefresh set it to 5.
     */
    public int cometRefreshCount;
    /**
     * Passed to both grid draw calls in onDrawFrame.
     */
    public int gridMode;

    // What the main screen keeps on the chart: display options it saves, the state of its
    // gestures and goto, and the flat chart's direction.
    public boolean autoDirAngle;
    public boolean fixRaDec;
    public boolean centerOffset;
    public boolean moonCenter;
    public boolean showMoonTexture;
    public boolean pendingTap;
    public boolean dragging;
    public boolean trackingEnabled;
    public boolean trackEnabled;
    public boolean alignEnabled;
    public boolean freeScroll;
    public boolean fixedView;
    public float angleFactor = 1.0F;
    public double startDir;
    public double startAngle;
    public double centerX;
    public double centerY;
    public double fixedAzimuth;
    public double fixedAltitude;
    public double viewRa;
    public double viewDec;
    public ChartState.SkyCoord fixCoord;
    public ChartState.SkyCoord trackedObject;
    public int selPlanetNo = -1;
    public int selectedIndex = -1;
    public int cameraMode;
    public int renderMode;
    public int touchMode;
    public long touchDownTime;
    public String selectionLabel;

    /** Compass azimuth and altitude of an RA/Dec (radians) at the chart's time and place. */
    public ChartState.SkyCoord coordOf(ChartState.SkyCoord raDec) {
        // horizonMatrix has to be built by setTime or setHorizonTime before this result means
        // anything.
        return convertToHorizontal(raDec);
    }

    /** Turns the view to an RA/Dec in degrees. */
    public void setCenter(double ra, double dec) {
        // The horizon longitude is mapped to the view azimuth as 450 minus its degrees, the
        // inverse of onScroll's 360 - azimuth + 90; a longitude of 90° gives 360, which
        // setViewDirection wraps to 0.
        ChartState.SkyCoord h = toHorizontal(ra, dec);
        setViewDirection(450.0 - Math.toDegrees(h.longitude), Math.toDegrees(h.latitude));
    }

    public void setSelectionLabel(String label) {
        selectionLabel = label;
    }

    /** A quick tap on the chart: pointing the phone turns the chart, until the next touch. */
    public void onTap(boolean search) {
        // Only stores the flag; nothing in this class reads it.
        pendingTap = search;
    }

    /**
     * Sets every default first and calls init last, so init's density-based pixelScale, sizeScale
     * and density replace the placeholder values assigned here.
     */
    public StarChartGLSurfaceView(Context context, AttributeSet set) {
        super(context, set);
        nearSize = 400.0F;
        farSize = 800.0F;
        baseFov = 90.0F;
        zoom = 1.0F;
        tailScale = 2.0F;
        density = 240.0F;
        modelMatrix = new float[16];
        lookAtMatrix = new float[16];
        projectionMatrix = new float[16];
        mvpMatrix = new float[16];
        tempMatrix = new float[16];
        rotationMatrix = new float[16];
        rotatedMvpMatrix = new float[16];
        identityMatrix = new float[16];
        screenMatrix = new float[16];
        starField = new StarField();
        constellations = null;
        database = ConstellationCatalog.getInstance();
        grid = null;
        brightStars = new StarLabelRenderer();
        deepSky = null;
        objectCatalog = null;
        userObjects = null;
        horizonLine = new CoordinateGrid();
        planets = new SolarSystemRenderer();
        comets = new StarMarkerLayer();
        moonModel = new EclipseRenderer();
        moon = new MoonRenderer(moonModel);
        saturn = null;
        jupiter = null;
        milkyWay = new GlowRenderer();
        daylight = null;
        finderCircle = new ScaleBar();
        scaleGrid = new ScaleGrid();
        pairMarker = new ChartOverlay();
        scopeMarker = new TargetMarker();
        targetMarker = new TargetMarker();
        blinkIndex = -1;
        pixelScale = 1.0F;
        sizeScale = 1.0F;
        showFinder = false;
        ecliptic = new CompassRenderer();
        directionLabels = null;
        redFilter = new StarMarker();
        scrollLocked = false;
        scrolled = false;
        updating = false;
        redrawing = false;
        eclipseTimes = new Calendar[6];
        animating = false;
        recording = false;
        tracking = false;
        showScaleGrid = true;
        showPairMarker = true;
        pairMarkerChanged = true;
        showConstellations = false;
        showObjectLabels = false;
        showBrightStars = false;
        showGrid = false;
        showDirectionLabels = false;
        azimuth = 0.0;
        altitude = 0.0;
        // Zoom starts at 1, so the view opens at the full base field.
        fov = baseFov;
        viewWidth = 480;
        viewHeight = 320;
        scaledHeight = 320;
        timeZone = 9.0;
        latitude = 35.7;
        longitude = 139.7;
        coordMath = new ChartState();
        scrollDistance = 0.0F;
        velocityX = 0.0F;
        velocityY = 0.0F;
        lastDx = 0.0F;
        lastDy = 0.0F;
        lastScrollTime = 0L;
        inertia = false;
        loadProgress = 0;
        progressValue = 0.0F;
        loaded = false;
        moonVisible = false;
        moonChanged = false;
        scrollState = 0;
        gridStep = 1.0;
        gridPixels = 10.0;
        alignLevel = 0;
        frameCount = 0;
        showMarkers = true;
        viewportPending = false;
        pendingViewport = new ViewportRect();
        scaleGridChanged = false;
        finderChanged = false;
        pairMarkerReset = false;
        pairMode = -1;
        extendIndex = -1;
        extendLevel = -1;
        extendViewport = false;
        // Frame count used by the comet refresh countdown.
        refreshFrames = 5;
        cometRefreshCount = 0;
        gridMode = -1;
        init(context);
    }

    // Milliseconds on a Modified Julian Day basis, converted from local time using the zone offset in hours
    public static long toMillis(Calendar calendar, double zoneHours) {
        // Calendar fields 1, 2, 5, 11, 12 and 13 are YEAR, the 0-based MONTH, DAY_OF_MONTH,
        // HOUR_OF_DAY, MINUTE and SECOND.
        int year = calendar.get(1);
        int monthIndex = calendar.get(2);
        int month = monthIndex + 1;
        int day = calendar.get(5);
        int hour = calendar.get(11);
        int minute = calendar.get(12);
        int second = calendar.get(13);
        // January and February count as months 13 and 14 of the year before, so a leap day falls
        // at the end of the counting year.
        if (month <= 2) {
            month = monthIndex + 13;
            year--;
        }
        // The day part is the Modified Julian Day; 2000-01-01 becomes year 1999, month 13: 730134
        // + 4 - 19 + 336 - 678912 + 1 = 51544, which is then scaled to milliseconds, has the time
        // of day added and has zoneHours subtracted.
        return (long) ((long) ((double) ((int) (year * 365.25) + year / 400 - year / 100 + (int) ((month - 2) * 30.59)
                - 678912) + day) * 86400000L + hour * 3600000 + minute * 60000 + second * 1000
                - zoneHours * 3600.0 * 1000.0);
    }

    // Local sidereal time in radians for the given time and longitude
    public static double siderealAngle(long millis, double longitudeDegrees) {
        // Days since MJD 40000 times 1.002737909 (sidereal turns per solar day), plus a constant
        // offset and the longitude as a fraction of a turn, gives sidereal time in turns.
        double turns = (millis / 1000.0 / 86400.0 - 40000.0) * 1.002737909 + 0.671262 + longitudeDegrees / 360.0;
        // Keeps the fraction of a turn and scales it by 2π; because the cast truncates toward
        // zero, a negative turn count gives a negative angle.
        return (turns - (int) turns) * 6.283185307179586;
    }

    /**
     * Returns the sun's altitude in degrees, building the horizon matrix afresh from siderealTime
     * and latitude instead of reading horizonMatrix.
     */
    private float getSunAngle() {
        ChartState.Matrix toHorizon = coordMath.multiply(coordMath.rotateZ(3.141592653589793),
                coordMath.multiply(coordMath.rotateY(1.5707963267948966 - Math.toRadians(latitude)),
                        coordMath.multiply(coordMath.rotateZ(-siderealTime), coordMath.base)));
        ChartState.SkyCoord sun = planetData.positions[PlanetEphemeris.Planet.SUN.ordinal()];
        return (float) Math.toDegrees(coordMath.normalize(
                coordMath.toSpherical(coordMath.apply(toHorizon, coordMath.toVector(sun)))).latitude);
    }

    /**
     * Each setter switches program, enables its vertex attributes and uploads the matrix; uniforms
     * belong to the program, so after a switch the matrix must be sent again before drawing.
     */
    private void setLineShader(float[] matrix) {
        GLES20.glUseProgram(shaders.line.program);
        GLES20.glEnableVertexAttribArray(shaders.line.positionLocation);
        GLES20.glUniformMatrix4fv(shaders.line.mvpMatrix, 1, false, matrix, 0);
    }

    private void setPointShader(float[] matrix) {
        GLES20.glUseProgram(shaders.point.program);
        GLES20.glEnableVertexAttribArray(shaders.point.positionLocation);
        GLES20.glEnableVertexAttribArray(shaders.point.texCoordLocation);
        GLES20.glUniformMatrix4fv(shaders.point.mvpMatrix, 1, false, matrix, 0);
    }

    private void setTexAnphaShader(float[] matrix) {
        GLES20.glUseProgram(shaders.textureAlpha.program);
        GLES20.glEnableVertexAttribArray(shaders.textureAlpha.positionLocation);
        GLES20.glEnableVertexAttribArray(shaders.textureAlpha.texCoordLocation);
        GLES20.glUniformMatrix4fv(shaders.textureAlpha.mvpMatrix, 1, false, matrix, 0);
    }

    private void setTexShader(float[] matrix) {
        GLES20.glUseProgram(shaders.texture.program);
        GLES20.glEnableVertexAttribArray(shaders.texture.positionLocation);
        GLES20.glEnableVertexAttribArray(shaders.texture.texCoordLocation);
        GLES20.glUniformMatrix4fv(shaders.texture.mvpMatrix, 1, false, matrix, 0);
    }

    /**
     * Returns in radians the slope, as the chart sees it, of a step from the given horizon point
     * toward the celestial equator.
     */
    public final double screenAngle(double azimuthDegrees, double altitudeDegrees) {
        // Only one wrap is applied, so azimuths more than a turn out of range stay out of range.
        if (azimuthDegrees >= 360.0) {
            azimuthDegrees -= 360.0;
        }
        if (azimuthDegrees < 0.0) {
            azimuthDegrees += 360.0;
        }
        ChartState.SkyCoord point = toEquatorial(azimuthDegrees, altitudeDegrees);
        double pointLatitude = point.latitude;
        // Moves the point 0.01745 rad (about 1°) in declination toward the equator, whichever
        // hemisphere it is in.
        if (pointLatitude >= 0.0) {
            point.latitude = pointLatitude - 0.01744999922811985;
        } else {
            point.latitude = pointLatitude + 0.01744999922811985;
        }
        ChartState.SkyCoord shifted = convertToHorizontal(point);
        double shiftedLongitude = Math.toDegrees(shifted.longitude);
        double shiftedLatitude = Math.toDegrees(shifted.latitude);
        // The atan of altitude change over azimuth change; when the azimuths come out equal, a
        // small term (altitude change / 300) is added to avoid dividing by zero.
        return Math.atan((shiftedLatitude - altitudeDegrees)
                / ((shiftedLongitude == azimuthDegrees
                        ? shiftedLongitude + (shiftedLatitude - altitudeDegrees) / 300.0
                        : shiftedLongitude) - azimuthDegrees));
    }

    /**
     * Order matters: sidereal time feeds equatorialMatrix, which feeds viewMatrix, which turns the
     * look vectors; any exception is swallowed, so a failure part way leaves the later fields as
     * they were.
     */
    public void setTime(Calendar time, boolean redraw) {
        try {
            this.currentTime = time;
            double sidereal = siderealTime = siderealAngle(timeMillis = toMillis(time, timeZone), longitude);
            ChartState.Matrix matrix = equatorialMatrix = coordMath.multiply(coordMath.rotateY(-(sidereal + 1.5707963267948966)),
                    coordMath.rotateX(1.5707963267948966 - Math.toRadians(latitude)));
            viewMatrix = coordMath.toFloatMatrix(matrix);
            updateHorizonMatrix();
            // Precession target is a rough fractional year from the 0-based month: 15 March 2024
            // gives 2024 + 2/12 + 15/365, about 2024.208.
            planetData.rotation = coordMath.precession(2000.0,
                    this.currentTime.get(1) + this.currentTime.get(2) / 12.0 + this.currentTime.get(5) / 365.0);
            // Rebuilds the look and up vectors the way setViewDirection does, but without wrapping
            // or clamping, so a time change keeps the same azimuth and altitude on screen.
            upDirection = coordMath.floatVector(0.0F, 1.0F, 0.0F);
            this.lookDirection.x = -(float) Math.cos(Math.toRadians(azimuth)) * 2.0F;
            this.lookDirection.z = (float) Math.sin(Math.toRadians(azimuth)) * 2.0F;
            this.lookDirection.y = (float) Math.tan(Math.toRadians(altitude)) * 2.0F;
            this.lookDirection = coordMath.transform(viewMatrix, this.lookDirection);
            upDirection = coordMath.transform(viewMatrix, upDirection);
            if (redraw) {
                refresh();
            }
        } catch (Exception e) {}
    }

    public ChartState.SkyCoord applyPrecession(ChartState.SkyCoord position) {
        ChartState.Vector vector = coordMath.toVector(position);
        ChartState.Vector precessed = coordMath.apply(this.precession, vector);
        // Goes through a fresh vector before converting back, and stores the result in
        // targetPosition as well as returning it.
        return targetPosition = coordMath.toSpherical(coordMath.vector(precessed.x, precessed.y, precessed.z));
    }

    public void updateSky(Calendar calendar, boolean refreshPlanets) {
        // A null calendar keeps the current time; setTime runs first so every layer below gets the
        // new matrices and sidereal time.
        setTime(calendar == null ? currentTime : calendar, false);
        planets.setState(equatorialMatrix, planetData, timeMillis, siderealTime, latitude, pixelScale);
        planets.updatePositions(refreshPlanets);
        moon.setParams(equatorialMatrix, planetData, timeMillis, siderealTime, latitude, pixelScale);
        moonVisible = moon.updateView(detailMode, baseFov, fov);
        saturn.setEphemeris(planetData, pixelScale);
        saturn.updateRing(detailMode, baseFov, fov);
        jupiter.setEphemeris(planetData, pixelScale);
        jupiter.updateRing(detailMode, baseFov, fov);
        updatePairMarker();
        // Comets are updated only when some are loaded and their layer exists.
        if (planetData.hasComets()) {
            StarMarkerLayer layer = comets;
            if (layer != null) {
                layer.setView(pixelScale, baseFov, fov, tailScale);
                comets.updateMarkers(planetData, false);
            }
        }
    }

    /**
     * Builds a frustum with near plane 0.1 whose half-height is 1 / (8·zoom), so the vertical
     * half-angle is atan(1.25 / zoom), about 51° at zoom 1.
     */
    public final void updateProjection() {
        float scale = zoom * 8.0F;
        float ratio = aspect;
        // In portrait the scale shrinks by the ratio so the narrower side keeps the extent: aspect
        // 0.5 at zoom 1 gives scale 4, left/right ±0.125 and bottom/top ±0.25.
        if (ratio < 1.0F) {
            scale *= ratio;
        }
        float left = -ratio / scale;
        float right = ratio / scale;
        float bottom = -1.0F / scale;
        float top = 1.0F / scale;
        Matrix.frustumM(projectionMatrix, 0, left, right, bottom, top, 0.1F, 100.0F);
    }

    // Places the marker halfway between two planets (Saturn/Mars in mode 2, otherwise Jupiter/Venus)
    public void updatePairMarker() {
        if (pairMode == 2) {
            ChartState.SkyCoord first = planetData.positions[PlanetEphemeris.Planet.SATURN.getIndex()];
            ChartState.SkyCoord second = planetData.positions[PlanetEphemeris.Planet.MARS.getIndex()];
            // The midpoint is the plain average of the two longitudes and of the two latitudes.
            ChartState.SkyCoord middle = coordMath.spherical(1.0, (first.longitude + second.longitude) / 2.0,
                    (first.latitude + second.latitude) / 2.0);
            markerEquatorial = coordMath.spherical(1.0, middle.longitude, middle.latitude);
        } else {
            ChartState.SkyCoord first = planetData.positions[PlanetEphemeris.Planet.JUPITER.getIndex()];
            ChartState.SkyCoord second = planetData.positions[PlanetEphemeris.Planet.VENUS.getIndex()];
            ChartState.SkyCoord middle = coordMath.spherical(1.0, (first.longitude + second.longitude) / 2.0,
                    (first.latitude + second.latitude) / 2.0);
            markerEquatorial = coordMath.spherical(1.0, middle.longitude, middle.latitude);
        }
        // Converted to horizon coordinates; pairMarkerChanged makes the next frame move the marker
        // there.
        markerPosition = coordMath.toSpherical(coordMath.apply(horizonMatrix, coordMath.toVector(markerEquatorial)));
        pairMarkerChanged = true;
    }

    public final boolean isNearCenter(float pointLongitude, float pointLatitude) {
        float viewAltitude = (float) Math.toRadians(altitude);
        // Distance in radians between the view centre (longitude 2π - (azimuth + π/2)) and the
        // point (longitude shifted by π), divided by fov / baseFov; at zoom 2 the 0.4 limit
        // therefore means 0.2 rad on the sky.
        return (float) Math.sqrt(Math.pow(normalizeAngle((float) (6.283185307179586
                - ((float) Math.toRadians(azimuth) + 1.5707963267948966)))
                - normalizeAngle((float) (pointLongitude - 3.141592653589793)), 2.0)
                + Math.pow(viewAltitude - pointLatitude, 2.0)) / (fov / baseFov) < 0.4;
    }

    /**
     * Sets entry.flagged to whether the entry's object is above the horizon at the current time.
     */
    public void updateVisibility(CatalogSet.SeizaEntry entry) {
        int index = entry.messierNumber;
        ChartState.Vector vector;
        // Numbers 1 to 199 come from the object catalog and are precessed with the planet
        // rotation, 200 and up index the loaded comets from 0, and 0 or less uses the entry's own
        // RA/Dec in degrees.
        if (index > 0) {
            if (index < 200) {
                Catalog catalog = Catalog.getInstance();
                int objectIndex = catalog.indexByNumber[entry.messierNumber];
                // A missing catalog index is logged.
                if (objectIndex < 0) {
                    Log.d("Moon", "obj.mindex:" + entry.messierNumber);
                }
                float[] xyz = catalog.entries[objectIndex].position;
                ChartState.Vector raw = coordMath.vector(xyz[0], xyz[1], xyz[2]);
                vector = coordMath.apply(planetData.rotation, raw);
            } else {
                CometCatalog.CometElements comet = (CometCatalog.CometElements) planetData.comets.get(index - 200);
                vector = coordMath.toVector(comet.style);
            }
        } else {
            ChartState.SkyCoord position = coordMath.spherical(1.0, Math.toRadians(entry.rightAscension), Math.toRadians(entry.declination));
            vector = coordMath.toVector(position);
        }
        ChartState.SkyCoord position = coordMath.toSpherical(coordMath.vector(vector.x, vector.y, vector.z));
        entry.flagged = coordMath.toSpherical(
                coordMath.apply(horizonMatrix, coordMath.toVector(position))).latitude > 0.0;
    }

    /**
     * Wraps by one turn at most into [0, 2π]: -1 gives 5.283, while exactly 2π is returned
     * unchanged.
     */
    public final float normalizeAngle(float angle) {
        if (angle < 0.0F) {
            angle = (float) (angle + 6.283185307179586);
        }
        double value = angle;
        return value > 6.283185307179586 ? (float) (value - 6.283185307179586) : angle;
    }

    public void updateTime(Calendar calendar) {
        // Planet-based updates run only once positions exist; the moon model is updated either
        // way.
        if (planetData.positions != null) {
            updateSky(calendar, true);
        }
        Calendar time = calendar == null ? currentTime : calendar;
        moonModel.calculateEvents(time, false);
        String[] labels = AppSettings.labels;
        // The new bitmap only reaches the GPU in the next frame, which sees moonChanged.
        moon.moonBitmap = moonModel.render(time, true, false, 1.0F, true);
        moonChanged = true;
    }

    /**
     * position is in and out: it gives the search point in degrees and is overwritten with the
     * coordinates of what is found.
     */
    public String[] searchAt(double[] position) {
        StarCatalog results = StarCatalog.getInstance();
        // The shared StarCatalog results list is cleared on every search, so it holds only this
        // search's planet matches.
        results.entries.clear();
        // The match radius is the current grid step, so the search area shrinks as the chart zooms
        // in.
        double radius = Math.toRadians(this.gridStep);
        ChartState.SkyCoord center = coordMath.spherical(1.0, Math.toRadians(position[0]), Math.toRadians(position[1]));
        for (int index = PlanetEphemeris.Planet.SUN.getIndex(); index <= PlanetEphemeris.Planet.PLUTO.getIndex(); index++) {
            // The longitude gap is folded to at most π and scaled by cos(latitude) so it
            // approximates an angle on the sky before the flat distance test.
            double deltaLongitude = Math.abs(planetData.positions[index].longitude - center.longitude);
            if (deltaLongitude > Math.PI) {
                deltaLongitude = 6.283185307179586 - deltaLongitude;
            }
            deltaLongitude *= Math.cos(Math.abs(planetData.positions[index].latitude));
            double deltaLatitude = Math.abs(planetData.positions[index].latitude - center.latitude);
            if (deltaLatitude > 6.283185307179586) {
                deltaLatitude -= 6.283185307179586;
            }
            if (Math.sqrt(deltaLongitude * deltaLongitude + deltaLatitude * deltaLatitude) < radius) {
                PlanetEphemeris.Planet body = PlanetEphemeris.Planet.fromIndex(index);
                body.label();
                body.subLabel();
                foundRa = position[0] = Math.toDegrees(planetData.positions[index].longitude);
                double dec = Math.toDegrees(planetData.positions[index].latitude);
                position[1] = dec;
                foundDec = dec;
                // Adds one result per matching body; the stored type value is the body index plus
                // 4.
                results.entries.add(new StarCatalog.Star(foundRa, dec, body.label(), body.subLabel(), index + 4, 0));
            }
        }
        // Each layer reports no match as "---" in its first string; a later match overwrites
        // foundRa and foundDec from an earlier one.
        if (!deepSky.search(radius, center, position)[0].equals("---")) {
            foundRa = deepSky.foundRa;
            foundDec = deepSky.foundDec;
        }
        if (!comets.findNearest(radius, center, position)[0].equals("---")) {
            foundRa = comets.selectedRa;
            foundDec = comets.selectedDec;
        }
        if (!objectCatalog.findObjectsNear(radius, center, position)[0].equals("---")) {
            foundRa = objectCatalog.selectedRa;
            foundDec = objectCatalog.selectedDec;
        }
        // Only the constellation-star result is returned; the other sources leave their mark in
        // foundRa, foundDec and position.
        String[] found = constellations.findNearestStar(radius, center, position, AppSettings.language);
        if (!found[0].equals("---")) {
            foundRa = constellations.selectedLongitude;
            foundDec = constellations.selectedLatitude;
        }
        return found;
    }

    public ChartState.SkyCoord toHorizontal(double ra, double dec) {
        ChartState.SkyCoord position = coordMath.spherical(1.0, Math.toRadians(ra), Math.toRadians(dec));
        return coordMath.toSpherical(coordMath.apply(horizonMatrix, coordMath.toVector(position)));
    }

    public ChartState.SkyCoord convertToHorizontal(ChartState.SkyCoord position) {
        return coordMath.toSpherical(coordMath.apply(horizonMatrix, coordMath.toVector(position)));
    }

    public void requestCometRefresh() {
        cometRefreshCount = 5;
    }

    /**
     * Inverse of toHorizontal: takes horizon degrees and returns equatorial radians through the
     * cached horizonInverse.
     */
    public ChartState.SkyCoord toEquatorial(double azimuthDegrees, double altitudeDegrees) {
        ChartState.SkyCoord position = coordMath.spherical(1.0, Math.toRadians(azimuthDegrees),
                Math.toRadians(altitudeDegrees));
        return coordMath.toSpherical(coordMath.apply(horizonInverse, coordMath.toVector(position)));
    }

    public void refresh() {
        try {
            // The view renders only when asked (render mode 0 set in init), so this is what makes
            // a change appear.
            requestRender();
        } catch (Exception e) {}
    }

    public boolean isAboveHorizon(double ra, double dec) {
        ChartState.SkyCoord position = coordMath.spherical(1.0, Math.toRadians(ra), Math.toRadians(dec));
        return coordMath.toSpherical(coordMath.apply(horizonMatrix, coordMath.toVector(position))).latitude > 0.0;
    }

    /**
     * Reads the star's stored unit-vector coordinates by catalog index and tests horizon latitude
     * above 0.
     */
    public boolean isStarAboveHorizon(int index) {
        double[] xyz = starCatalog.stars[index].coordinates;
        ChartState.SkyCoord star = coordMath.toSpherical(coordMath.vector(xyz[0], xyz[1], xyz[2]));
        return coordMath.normalize(coordMath.toSpherical(
                coordMath.apply(horizonMatrix, coordMath.toVector(star)))).latitude > 0.0F;
    }

    /**
     * Entries start to start + count - 1 of the ObservationTable must exist; each gives a star
     * index whose visibility fills one slot of the result.
     */
    public boolean[] getLineVisibility(int start, int count) {
        // Builds the same horizon rotation as updateHorizonMatrix from the current siderealTime
        // and latitude.
        ChartState.Matrix toHorizon = coordMath.multiply(coordMath.rotateZ(3.141592653589793),
                coordMath.multiply(coordMath.rotateY(1.5707963267948966 - Math.toRadians(latitude)),
                        coordMath.multiply(coordMath.rotateZ(-siderealTime), coordMath.base)));
        ObservationTable lines = ObservationTable.getInstance();
        boolean[] visible = new boolean[count];
        for (int n = 0; n < count; n++) {
            int star = (int) lines.entries[start + n].catalogIndex;
            double[] xyz = starCatalog.stars[star].coordinates;
            ChartState.SkyCoord position = coordMath.toSpherical(coordMath.vector(xyz[0], xyz[1], xyz[2]));
            visible[n] = coordMath.normalize(coordMath.toSpherical(
                    coordMath.apply(toHorizon, coordMath.toVector(position)))).latitude > 0.0F;
        }
        return visible;
    }

    // Continues the view movement after a drag, slowing it down each step
    public void updateInertia(boolean start) {
        try {
            if (start) {
                inertia = true;
            }
            if (inertia) {
                float currentVelocityX = this.velocityX;
                float currentVelocityY = this.velocityY;
                // The step scales with fov / baseFov, so one finger movement covers fewer degrees
                // when zoomed in.
                double newAzimuth = azimuth = azimuth - currentVelocityX * 0.1F * (fov / baseFov);
                double newAltitude = altitude = altitude - 0.1F * currentVelocityY * (fov / baseFov);
                this.velocityX = (float) (currentVelocityX * 0.95);
                this.velocityY = (float) (currentVelocityY * 0.95);
                setViewDirection(newAzimuth, newAltitude);
                refresh();
                if (Math.abs(this.velocityX) < 0.05F && Math.abs(this.velocityY) < 0.05F) {
                    inertia = false;
                }
            }
        } catch (Exception e) {}
    }

    public void init(Context context) {
        this.context = context;
        // The raw density is stored, but the scale factors use it capped at 2: density 3 gives
        // pixelScale 0.665 and sizeScale about 1.504.
        float screenDensity = getContext().getResources().getDisplayMetrics().density;
        density = screenDensity;
        if (screenDensity > 2.0F) {
            screenDensity = 2.0F;
        }
        pixelScale = 1.33F / screenDensity;
        sizeScale = screenDensity / 1.33F;
        renderer = new ChartRenderer();
        // The GL ES version has to be set before setRenderer, and render mode 0 renders only on
        // requestRender.
        setEGLContextClientVersion(2);
        setRenderer(renderer);
        setRenderMode(0);
        saturn = new SaturnRing(PlanetEphemeris.Planet.SATURN.getIndex(), planetData);
        // The four moon names are filled before JupiterLayer is built.
        AppSettings.moonNames[0] = context.getString(jp.co.norvirel.StarBook_WF.R.string.text_galileanmoon_io);
        AppSettings.moonNames[1] = context.getString(jp.co.norvirel.StarBook_WF.R.string.text_galileanmoon_europa);
        AppSettings.moonNames[2] = context.getString(jp.co.norvirel.StarBook_WF.R.string.text_galileanmoon_ganymede);
        AppSettings.moonNames[3] = context.getString(jp.co.norvirel.StarBook_WF.R.string.text_galileanmoon_callisto);
        jupiter = new JupiterLayer(planetData, AppSettings.language);
        // blinkColor must be allocated before nextBlinkColor writes into it.
        blinkColor = new float[4];
        nextBlinkColor();
    }

    public ChartState.AltAz getMoonPosition() {
        ChartState.SkyCoord position = planetData.positions[PlanetEphemeris.Planet.MOON.getIndex()];
        return moonModel.toHorizon(position);
    }

    /**
     * One slot per body from SUN up to but not including END, true when that body is above the
     * horizon now.
     */
    public boolean[] getPlanetRizeStat() {
        boolean[] states = new boolean[PlanetEphemeris.Planet.END.getIndex()];
        ChartState.Matrix toHorizon = coordMath.multiply(coordMath.rotateZ(3.141592653589793),
                coordMath.multiply(coordMath.rotateY(1.5707963267948966 - Math.toRadians(latitude)),
                        coordMath.multiply(coordMath.rotateZ(-siderealTime), coordMath.base)));
        for (int ordinal = PlanetEphemeris.Planet.SUN.ordinal(); ordinal < PlanetEphemeris.Planet.END.ordinal(); ordinal++) {
            ChartState.SkyCoord position = planetData.positions[ordinal];
            states[ordinal] = coordMath.normalize(coordMath.toSpherical(
                    coordMath.apply(toHorizon, coordMath.toVector(position)))).latitude > 0.0F;
        }
        return states;
    }

    /**
     * One slot per extra object in the CatalogSet, using each entry's catalogType as an index into
     * the constellation coordinates.
     */
    public boolean[] getSeizaRizeStat() {
        ChartState.Matrix toHorizon = coordMath.multiply(coordMath.rotateZ(3.141592653589793),
                coordMath.multiply(coordMath.rotateY(1.5707963267948966 - Math.toRadians(latitude)),
                        coordMath.multiply(coordMath.rotateZ(-siderealTime), coordMath.base)));
        CatalogSet list = CatalogSet.getInstance();
        boolean[] states = new boolean[list.extraObjects.length];
        for (int n = 0; n < list.extraObjects.length; n++) {
            int index = list.extraObjects[n].catalogType;
            double[] xyz = database.constellations[index].coordinates;
            ChartState.SkyCoord position = coordMath.toSpherical(coordMath.vector(xyz[0], xyz[1], xyz[2]));
            states[n] = coordMath.normalize(coordMath.toSpherical(
                    coordMath.apply(toHorizon, coordMath.toVector(position)))).latitude > 0.0F;
        }
        return states;
    }

    public void setMoonTexture(Bitmap bitmap) {
        moonModel.setMoonBitmap(bitmap);
    }

    public void loadComets(String data) {
        // The comet layer is rebuilt five rendered frames later, when onDrawFrame counts
        // cometRefreshCount down to 0.
        planetData.loadCsv(data);
        cometRefreshCount = 5;
    }

    public void updateHorizonMatrix() {
        // Rz(π)·Ry(π/2 - latitude)·Rz(-siderealTime)·base; the inverse is cached at the same time
        // so both always match.
        ChartState.Matrix matrix = horizonMatrix = coordMath.multiply(coordMath.rotateZ(3.141592653589793),
                coordMath.multiply(coordMath.rotateY(1.5707963267948966 - Math.toRadians(latitude)),
                        coordMath.multiply(coordMath.rotateZ(-siderealTime), coordMath.base)));
        horizonInverse = coordMath.inverse(matrix);
    }

    /**
     * Updates sidereal time and the horizon matrices only; equatorialMatrix, viewMatrix and the
     * look vectors keep their old values.
     */
    public void setHorizonTime(Calendar calendar) {
        siderealTime = siderealAngle(timeMillis = toMillis(calendar, timeZone), longitude);
        ChartState.Matrix matrix = horizonMatrix = coordMath.multiply(coordMath.rotateZ(3.141592653589793),
                coordMath.multiply(coordMath.rotateY(1.5707963267948966 - Math.toRadians(latitude)),
                        coordMath.multiply(coordMath.rotateZ(-siderealTime), coordMath.base)));
        horizonInverse = coordMath.inverse(matrix);
    }

    // Applies the viewport now, or stores it for the next frame when not on the GL thread
    public void setViewport(int width, int height, boolean apply) {
        // A later call cancels any viewport that was still waiting.
        viewportPending = false;
        if (extendViewport && extendLevel > 0) {
            viewWidth = width;
            viewHeight = height;
            float factor = 1.2F;
            // In landscape the width grows and the extra runs off the right edge.
            if (width > height) {
                width = (int) (width * (largeScreen ? 1.15F : factor));
                if (apply) {
                    GLES20.glViewport(0, 0, width, height);
                } else {
                    ViewportRect rect = this.pendingViewport;
                    rect.x = 0;
                    rect.y = 0;
                    rect.width = width;
                    rect.height = height;
                    viewportPending = true;
                }
            } else {
                // In portrait the height grows and y goes negative, so the extra runs below the
                // bottom in GL's bottom-left origin: height 1000 gives 1200 and y = -200.
                int extendedHeight = (int) (height * (largeScreen ? 1.15F : factor));
                if (apply) {
                    GLES20.glViewport(0, height - extendedHeight, width, extendedHeight);
                } else {
                    ViewportRect rect = this.pendingViewport;
                    rect.x = 0;
                    rect.y = height - extendedHeight;
                    rect.width = width;
                    rect.height = extendedHeight;
                    viewportPending = true;
                }
                height = extendedHeight;
            }
            // viewWidth and viewHeight keep the unstretched size, while the aspect comes from the
            // stretched one.
            aspect = (float) width / height;
            updateProjection();
        } else {
            if (apply) {
                GLES20.glViewport(0, 0, width, height);
            } else {
                ViewportRect rect = this.pendingViewport;
                rect.x = 0;
                rect.y = 0;
                rect.width = width;
                rect.height = height;
                viewportPending = true;
            }
            viewWidth = width;
            viewHeight = height;
            aspect = (float) width / height;
            updateProjection();
        }
        scaledHeight = (int) (viewHeight * 0.8F);
    }

    // Picks the grid spacing in degrees that fits the current field of view
    public final void updateScaleGrid() {
        // Candidate steps in degrees; the first one below fov / 2.5 is the main step and the next
        // one is the finer step.
        float[] steps = {20.0F, 10.0F, 5.0F, 2.5F, 1.0F, 0.5F, 0.16666667F, 0.083333336F, 0.033333335F, 0.016666668F};
        float limit = fov / 2.5F;
        int index = 0;
        while (true) {
            // The index stops at 8 so steps[next] stays within the ten entries.
            if (index >= 9) {
                index = 8;
                break;
            }
            if (limit > steps[index]) {
                break;
            }
            index++;
        }
        ScaleGrid scale = scaleGrid;
        // fov 90 gives limit 36, step 20 and gridStep 10; fov 9 gives limit 3.6, step 2.5 and
        // gridStep 1.
        float step = steps[index];
        int next = index + 1;
        scale.setStep(step, steps[next], pixelScale);
        if (gridStep != steps[next]) {	// gridStep holds the last call's next step
            scaleGridChanged = true;
        }
        gridStep = steps[next];
    }

    public String updateComets(String name, String data) {
        // The comet layer refresh is scheduled after the merge, and the merge result is returned
        // unchanged.
        String result = planetData.mergeFile(name, data);
        cometRefreshCount = 5;
        return result;
    }

    /**
     * Wraps azimuth once, clamps altitude to ±89 so tan stays finite, then turns the look and up
     * vectors into the sky frame through viewMatrix.
     */
    public final void setViewDirection(double newAzimuth, double newAltitude) {
        azimuth = newAzimuth;
        altitude = newAltitude;
        if (newAzimuth >= 360.0) {
            azimuth = newAzimuth - 360.0;
        }
        double wrapped = azimuth;
        if (wrapped < 0.0) {
            azimuth = wrapped + 360.0;
        }
        if (newAltitude >= 89.0) {
            altitude = 89.0;
        }
        if (altitude <= -89.0) {
            altitude = -89.0;
        }
        // Creates the look vector if it does not exist yet, so this method can run before
        // onSurfaceCreated sets it.
        if (lookDirection == null) {
            lookDirection = coordMath.floatVector(-1.0F, 0.0F, 0.0F);
        }
        // Horizon-frame direction of length 2 in the horizontal plane, with a height of
        // 2·tan(altitude).
        lookDirection.x = -(float) Math.cos(Math.toRadians(azimuth)) * 2.0F;
        lookDirection.z = (float) Math.sin(Math.toRadians(azimuth)) * 2.0F;
        lookDirection.y = (float) Math.tan(Math.toRadians(altitude)) * 2.0F;
        upDirection = coordMath.floatVector(0.0F, 1.0F, 0.0F);
        lookDirection = coordMath.transform(viewMatrix, lookDirection);
        upDirection = coordMath.transform(viewMatrix, upDirection);
    }

    @Override
    public boolean onDown(MotionEvent event) {
        touchDownTime = Calendar.getInstance().getTimeInMillis(); // a release soon after is a tap
        // A new touch restarts the drag distance and the drag state.
        scrollDistance = 0.0F;
        scrollState = 0;
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent event, MotionEvent event1, float distanceX, float distanceY) {
        int pointerCount = event.getPointerCount();
        // Only single-finger drags move the view, and nothing moves while scrolling is locked.
        if (!scrollLocked && pointerCount == 1) {
            // The threshold uses integer division: a 480-pixel-wide view needs 12 pixels of total
            // movement before scrollState becomes 1.
            if ((this.scrollDistance += Math.abs(distanceX) + Math.abs(distanceY)) > viewWidth / 40 && scrollState == 0) {
                scrollState = 1;
            }
            // Horizontal movement changes azimuth by 0.1° per pixel at zoom 1, scaled by fov /
            // baseFov.
            double newAzimuth = azimuth - distanceX * 0.1F * (fov / baseFov);
            azimuth = newAzimuth;
            if (newAzimuth >= 360.0) {
                azimuth = newAzimuth - 360.0;
            }
            double wrapped = azimuth;
            if (wrapped < 0.0) {
                azimuth = wrapped + 360.0;
            }
            // This clamp acts on the altitude from before this step; the altitude changed below is
            // clamped the same way, so the view never passes the pole.
            if (altitude >= 89.0) {
                altitude = 89.0;
            }
            if (altitude <= -89.0) {
                altitude = -89.0;
            }
            upDirection = coordMath.floatVector(0.0F, 1.0F, 0.0F);
            lookDirection.x = -(float) Math.cos(Math.toRadians(azimuth)) * 2.0F;
            lookDirection.z = (float) Math.sin(Math.toRadians(azimuth)) * 2.0F;
            double newAltitude = altitude = Math.max(-89.0, Math.min(89.0, altitude - (double) (0.1F * distanceY * (fov / baseFov))));
            lookDirection.y = (float) Math.tan(Math.toRadians(newAltitude)) * 2.0F;
            lookDirection = coordMath.transform(viewMatrix, lookDirection);
            upDirection = coordMath.transform(viewMatrix, upDirection);
            // Velocity takes the deltas from the step before this one, then this step's deltas are
            // saved for next time.
            velocityX = this.lastDx;
            velocityY = this.lastDy;
            this.lastDx = distanceX;
            this.lastDy = distanceY;
            scrolled = true;
            // Turns the view azimuth into the horizon longitude toEquatorial expects, giving
            // dragCenter as the equatorial point under the view centre.
            double centerAzimuth = 360.0 - azimuth + 90.0;
            dragCenter = toEquatorial(centerAzimuth, altitude);
            screenAngle(centerAzimuth, altitude);
            refresh();
            Calendar now = Calendar.getInstance();
            // A pause of over 100 ms since the previous step drops the velocity to zero, so a
            // held-then-released drag does not glide on.
            if (lastScrollTime + 100L < now.getTimeInMillis()) {
                velocityY = 0.0F;
                velocityX = 0.0F;
            }
            lastScrollTime = now.getTimeInMillis();
        }
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        scrollState = 0;
        return false;
    }

    // Cycles the highlight colour through six hues
    public void nextBlinkColor() {
        // Index runs 0 to 5 and wraps back to 0.
        if (++blinkIndex > 5) {
            blinkIndex = 0;
        }
        float[] color = blinkColor;
        // Grey base at 0.15 with alpha 0.5; index 0 lifts red, 1 red and green, 2 green, 3 green
        // and blue, 4 blue, 5 blue and red, each to 0.4.
        color[0] = 0.15F;
        color[1] = 0.15F;
        color[2] = 0.15F;
        color[3] = 0.5F;
        int index = blinkIndex;
        int channel = index / 2;
        if (index % 2 == 0) {
            color[channel] = 0.4F;
        } else {
            color[channel] = 0.4F;
            if (channel < 2) {
                color[channel + 1] = 0.4F;
            } else {
                color[0] = 0.4F;
            }
        }
    }

    public void setCatalogMode(boolean flag, int mode) {
        this.catalogFlag = flag;
        this.catalogMode = mode;
        catalogModeChanged = true;
    }

    /**
     * Stores only; the new place takes effect at the next setTime or setHorizonTime.
     */
    public void setLocation(double zone, double lat, double lon) {
        timeZone = zone;
        latitude = lat;
        longitude = lon;
    }

    public void lookAt(double newAzimuth, double newAltitude) {
        setViewDirection(newAzimuth, newAltitude);
    }

    public void setEclipseTime(Calendar[] calendars) {
        // Copies the first five entries, so calendars must hold at least five; each is cloned, so
        // later changes to the caller's Calendar objects do not reach this view.
        for (int n = 0; n < 5; n++) {
            Calendar calendar = calendars[n];
            if (calendar != null) {
                eclipseTimes[n] = (Calendar) calendar.clone();
            } else {
                eclipseTimes[n] = null;
            }
        }
    }

    public void setZoom(float value, boolean deferRedraw) {
        try {
            zoom = value;
            // fov follows the zoom: zoom 2 gives 45°.
            fov = baseFov / value;
            updateProjection();
            int height = viewHeight;
            int width = viewWidth;
            // For a 480×320 view at zoom 1: 320 / 90 · 5 is about 17.8.
            gridPixels = (height > width ? width : height) / fov * 5.0F;
            updateScaleGrid();
            if (!deferRedraw) {
                refresh();
            }
        } catch (Exception e) {}
    }

    public void setTarget(boolean visible, double ra, double dec, int mode) {
        if (visible) {
            // Degrees are stored as radians on the unit sphere, as RA/Dec for the renderer to
            // convert.
            targetPosition = coordMath.spherical(1.0, Math.toRadians(ra), Math.toRadians(dec));
            targetMode = mode;
        } else {
            targetPosition = null;
        }
    }

    public void setScope(boolean visible, double ra, double dec) {
        if (visible) {
            scopePosition = coordMath.spherical(1.0, Math.toRadians(ra), Math.toRadians(dec));
        } else {
            scopePosition = null;
        }
    }

    public void setUserObject(int type, ChartState.SkyCoord position, String name) {
        // A null name clears only the name; the layer keeps its data, but onDrawFrame stops
        // drawing it because it checks the name.
        if (name != null) {
            this.userObjectType = type;
            this.userObjectPosition = position;
            this.userObjectName = name;
            userObjectChanged = true;
        } else {
            this.userObjectName = null;
        }
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    @Override
    public boolean onFling(MotionEvent event, MotionEvent event1, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {}

    @Override
    public void onShowPress(MotionEvent event) {}

    /**
     * Viewport held by setViewport off the GL thread and applied by the next onDrawFrame.
     */
    public class ViewportRect {
        public int x;
        public int y;
        public int width;
        public int height;

        public ViewportRect() {}
    }

    public class ChartRenderer implements GLSurfaceView.Renderer {
        @Override
        public void onDrawFrame(GL10 gl) {
            // Applies a viewport that setViewport stored when it could not call GL directly.
            if (viewportPending) {
                GLES20.glViewport(pendingViewport.x, pendingViewport.y, pendingViewport.width, pendingViewport.height);
                viewportPending = false;
            }
            // Sky brightness follows sun altitude: (10 + sun) / 15 clamped to [0, 1] is 0 at -10°
            // or lower and 1 at +5°, so -4° gives 0.4 and the colour 0.032, 0.096, 0.16.
            float sunAngle = getSunAngle();
            boolean sunUp = sunAngle > 0.0F;
            float skyLevel = (10.0F + sunAngle) / 15.0F;
            if (skyLevel < 0.0F) {
                skyLevel = 0.0F;
            }
            if (skyLevel > 1.0F) {
                skyLevel = 1.0F;
            }
            // twilight goes from 0 with the sun at -20° to 1 at -5°.
            float twilight = (sunAngle + 20.0F) / 15.0F;
            if (twilight < 0.0F) {
                twilight = 0.0F;
            }
            if (twilight > 1.0F) {
                twilight = 1.0F;
            }
            if (AppSettings.nightMode) {
                skyLevel = 0.0F;
            }
            float[] nightColor = {0.0F, 0.0F, 0.0F};
            float[] dayColor = {0.08F, 0.24F, 0.4F};
            float[] skyColor = new float[3];
            for (int n = 0; n < 3; n++) {
                float day = dayColor[n];
                float night = nightColor[n];
                skyColor[n] = (day - night) * skyLevel + night;
            }
            GLES20.glClearColor(skyColor[0], skyColor[1], skyColor[2], 1.0F);
            // The first clear takes the colour only; the second adds the depth buffer.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            // The camera sits at the origin looking along lookDirection.
            Matrix.setLookAtM(lookAtMatrix, 0, 0.0F, 0.0F, 0.0F,
                    lookDirection.x, lookDirection.y, lookDirection.z,
                    upDirection.x, upDirection.y, upDirection.z);
            Matrix.setIdentityM(modelMatrix, 0);
            // A zero-degree turn leaves the model matrix as identity, so mvpMatrix ends up as
            // projection·lookAt.
            Matrix.rotateM(modelMatrix, 0, 0.0F, 0.0F, 1.0F, 0.0F);
            Matrix.multiplyMM(mvpMatrix, 0, lookAtMatrix, 0, modelMatrix, 0);
            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, mvpMatrix, 0);
            Matrix.setIdentityM(rotationMatrix, 0);
            // Altitude about -X, then azimuth about -Y: the rotation for horizon-fixed items such
            // as the horizon line, direction labels, the ring and the red filter.
            Matrix.rotateM(rotationMatrix, 0, (float) altitude, -1.0F, 0.0F, 0.0F);
            Matrix.rotateM(rotationMatrix, 0, (float) azimuth, 0.0F, -1.0F, 0.0F);
            Matrix.multiplyMM(rotatedMvpMatrix, 0, projectionMatrix, 0, rotationMatrix, 0);
            Matrix.setIdentityM(identityMatrix, 0);
            // Projection with no view rotation, for overlays fixed to the screen.
            Matrix.multiplyMM(screenMatrix, 0, projectionMatrix, 0, identityMatrix, 0);
            float currentZoom = zoom;
            // Maps zoom 1 to 7 onto a factor of 1 to 2 and holds it there beyond 7; limitedFactor
            // caps the same value at 1.5, so zoom 4 gives 1.5 for both.
            float zoomFactor = ((currentZoom > 7.0F ? 7.0F : currentZoom) - 1.0F) / 6.0F + 1.0F;
            float limitedFactor;
            if (zoomFactor > 1.5F) {
                limitedFactor = 1.5F;
            } else {
                limitedFactor = zoomFactor;
            }
            // This local stays non-null whenever targetPosition is set, even with mode 0, and it
            // is what the marker-drawing step further down tests.
            ChartState.SkyCoord target = targetPosition;
            if (target != null) {
                int mode = targetMode;
                if (mode > 0) {
                    if (mode >= 3) {
                        target = coordMath.toSpherical(coordMath.apply(horizonMatrix, coordMath.toVector(targetPosition)));
                    }
                    targetMarker.setPosition((float) target.longitude, (float) target.latitude, 1.0F);
                    showMarkers = true;
                }
            }
            if (scopePosition != null) {
                ChartState.SkyCoord scope = coordMath.toSpherical(
                        coordMath.apply(horizonMatrix, coordMath.toVector(scopePosition)));
                scopeMarker.setPosition((float) scope.longitude, (float) scope.latitude, 1.0F);
            }
            GLES20.glEnable(GLES20.GL_TEXTURE_2D);
            setTexAnphaShader(mvpMatrix);
            float dayAlpha = 1.0F - twilight;
            float milkyWayAlpha;
            // Before full twilight the Milky Way fades with zoom: (5 - zoom) / 3 is 1 at zoom 2,
            // 0.5 at 3.5 and 0 from 5; after it, dayAlpha, which is then 0, is used.
            if (twilight < 1.0F) {
                milkyWayAlpha = (5.0F - zoom) / 3.0F;
                if (milkyWayAlpha < 0.0F) {
                    milkyWayAlpha = 0.0F;
                }
                if (milkyWayAlpha > 1.0F) {
                    milkyWayAlpha = 1.0F;
                }
            } else {
                milkyWayAlpha = dayAlpha;
            }
            GLES20.glUniform1f(shaders.textureAlpha.alpha, milkyWayAlpha);
            milkyWay.draw(shaders.texture);
            GLES20.glDisable(GLES20.GL_TEXTURE_2D);
            setLineShader(mvpMatrix);
            // Outside night mode the lines are darker while the sun is down.
            if (!sunUp) {
                if (!AppSettings.nightMode) {
                    GLES20.glUniform4f(shaders.line.color, 0.1F, 0.16F, 0.16F, 1.0F);
                } else {
                    GLES20.glUniform4f(shaders.line.color, 0.2F, 0.5F, 0.3F, 1.0F);
                }
            } else {
                GLES20.glUniform4f(shaders.line.color, 0.2F, 0.5F, 0.3F, 1.0F);
            }
            // raDecLine 1 draws the horizon line in the horizon-fixed frame and restores mvpMatrix
            // afterwards; 2 draws it in the sky frame with its own colour; any other value draws
            // no line.
            if (AppSettings.raDecLine == 1) {
                GLES20.glUniformMatrix4fv(shaders.line.mvpMatrix, 1, false, rotatedMvpMatrix, 0);
                horizonLine.draw(shaders.line);
                GLES20.glUniformMatrix4fv(shaders.line.mvpMatrix, 1, false, mvpMatrix, 0);
            } else if (AppSettings.raDecLine == 2) {
                GLES20.glUniformMatrix4fv(shaders.line.mvpMatrix, 1, false, mvpMatrix, 0);
                if (!AppSettings.nightMode) {
                    if (sunUp) {
                        GLES20.glUniform4f(shaders.line.color, 0.6F, 0.35F, 0.2F, 1.0F);
                    } else {
                        GLES20.glUniform4f(shaders.line.color, 0.3F, 0.0F, 0.0F, 1.0F);
                    }
                }
                horizonLine.draw(shaders.line);
                GLES20.glUniform4f(shaders.line.color, 0.2F, 0.5F, 0.3F, 1.0F);
            }
            GLES20.glUniform4f(shaders.line.color, 0.4F, 0.5F, 0.8F, 1.0F);
            if (showGrid) {
                grid.drawOthers(shaders.line, gridMode);
                GLES20.glUniform4f(shaders.line.color, 0.8F, 0.8F, 0.0F, 1.0F);
                grid.drawGroup(shaders.line, gridMode);
            }
            // The && means the countdown only decreases while comets are loaded, and the rebuild
            // happens on the frame where it reaches 0.
            if (cometRefreshCount > 0) {
                if (planetData.hasComets() && --cometRefreshCount == 0) {
                    comets.refresh(planetData, baseFov, fov, true, sizeScale);
                }
            }
            GLES20.glUniform4f(shaders.line.color, 0.4F, 0.6F, 1.0F, 1.0F);
            comets.drawTrails(shaders.line);
            GLES20.glEnable(GLES20.GL_TEXTURE_2D);
            setTexAnphaShader(mvpMatrix);
            // Alpha 1 with the sun at or below -20°, falling to 0 from -5° up.
            GLES20.glUniform1f(shaders.textureAlpha.alpha, dayAlpha);
            daylight.draw(shaders.texture);
            setPointShader(mvpMatrix);
            // Hand-offs from other threads are applied here because the layers touch GL state.
            if (userObjectChanged) {
                userObjectChanged = false;
                userObjects.set(userObjectPosition, userObjectName, userObjectType);
            }
            if (catalogModeChanged) {
                catalogModeChanged = false;
                objectCatalog.replaceSelected(catalogFlag, catalogMode);
            }
            GLES20.glUniformMatrix4fv(shaders.point.mvpMatrix, 1, false, mvpMatrix, 0);
            // Detail level from zoom: 1 gives 4, 2 gives 5, 4 gives 6.
            int level = (int) (zoom / 2.0F + 4.3F);
            boolean large = largeScreen;
            starField.draw(shaders.point, level, 1.5F);
            if (showBrightStars) {
                brightStars.draw(shaders.point, sizeScale * zoomFactor);
            }
            if (showConstellations) {
                constellations.drawLabelledStars(shaders.point, sizeScale * zoomFactor);
            }
            if (showConstellations) {
                constellations.drawStars(shaders.point, sizeScale * zoomFactor);
            }
            deepSky.draw(shaders.point, level, sizeScale * limitedFactor, showObjectLabels);
            objectCatalog.draw(shaders.point, level, sizeScale * limitedFactor, showObjectLabels);
            // An empty or null name hides the user object; type 2 is drawn in the horizon-fixed
            // frame and the sky frame is restored afterwards.
            if (userObjectName != null && !userObjectName.equals("")) {
                if (userObjectType == 2) {
                    setPointShader(rotatedMvpMatrix);
                    userObjects.draw(shaders.point, level, sizeScale * limitedFactor, true);
                    setPointShader(mvpMatrix);
                } else {
                    userObjects.draw(shaders.point, level, sizeScale * limitedFactor, true);
                }
            }
            // Uploads the moon bitmap made in updateTime and brings Jupiter to the current time.
            if (moonChanged) {
                moon.uploadTexture();
                jupiter.setTime(currentTime);
                moonChanged = false;
            }
            // Bodies are drawn in sortedOrder, so the ones drawn later cover the ones drawn
            // earlier.
            planets.sortByDistance();
            int index = PlanetEphemeris.Planet.SUN.getIndex();
            float planetScale;
            while (true) {
                int last = PlanetEphemeris.Planet.PLUTO.getIndex();
                // Reset on each pass so the break leaves planetScale at 1.2, which the pair-marker
                // check below relies on.
                planetScale = 1.2F;
                if (index > last) {
                    break;
                }
                int body = planets.sortedOrder[index];
                if (body == PlanetEphemeris.Planet.SATURN.getIndex()) {
                    setTexShader(mvpMatrix);
                    saturn.draw(shaders.texture, planetData);
                } else if (body == PlanetEphemeris.Planet.JUPITER.getIndex()) {
                    // Jupiter's moons are drawn once before the disc and once after it, with the
                    // flag choosing which set each pass draws.
                    setPointShader(mvpMatrix);
                    jupiter.drawMoons(shaders.point, true, zoom);
                    setTexShader(mvpMatrix);
                    jupiter.draw(shaders.texture, planetData);
                    setPointShader(mvpMatrix);
                    jupiter.drawMoons(shaders.point, false, zoom);
                } else if (body == PlanetEphemeris.Planet.MOON.getIndex()) {
                    setTexShader(mvpMatrix);
                    moon.draw(shaders.texture);
                }
                // Every body, Saturn, Jupiter and the Moon included, also gets its point sprite
                // after any textured disc.
                setPointShader(mvpMatrix);
                if (largeScreen) {
                    planetScale = 1.0F;
                }
                planets.drawPlanet(shaders.point, sizeScale * planetScale, zoomFactor, body);
                index++;
            }
            setPointShader(mvpMatrix);
            comets.drawHalos(shaders.point, sizeScale);
            setTexShader(rotatedMvpMatrix);
            directionLabels.draw(shaders.texture, showDirectionLabels);
            setPointShader(rotatedMvpMatrix);
            ecliptic.drawLabels(shaders.point, sizeScale);
            // Zoom level above which the pair marker is shown
            if (pairMode != 2) {
                // With pairMode 2 the threshold stays at 1.2 from the loop above; any other mode
                // needs zoom above 40.
                planetScale = 40.0F;
            }
            if (pairMarkerChanged) {
                if (markerPosition != null) {
                    pairMarker.setPosition((float) markerPosition.longitude, (float) markerPosition.latitude, 1.0F);
                }
                pairMarkerChanged = false;
            }
            boolean pairVisible;
            // showPairMarker is recomputed every frame here, which decides both the labels now and
            // the grid lines drawn later this frame.
            if (pairMode >= 1 && zoom > planetScale) {
                pairVisible = true;
            } else {
                pairVisible = false;
            }
            showPairMarker = pairVisible;
            if (pairVisible) {
                // Reloads the marker textures once after a reset was asked for.
                if (pairMarkerReset) {
                    pairMarkerReset = false;
                    pairMarker.loadTextures();
                }
                pairMarker.drawLabels(shaders.point, AppSettings.nightMode, sizeScale);
            }
            if (showMarkers) {
                // The target marker is drawn highlighted when isNearCenter finds it near the view
                // centre.
                if (target != null) {
                    boolean centered = isNearCenter((float) target.longitude, (float) target.latitude);
                    targetMarker.draw(shaders.point, centered, AppSettings.nightMode, sizeScale);
                }
                if (scopePosition != null) {
                    scopeMarker.draw(shaders.point, true, AppSettings.nightMode, sizeScale);
                }
            }
            // A new grid step takes effect here by resetting the grid before its labels are drawn
            // in screen space.
            if (showScaleGrid) {
                if (scaleGridChanged) {
                    scaleGrid.reset();
                    scaleGridChanged = false;
                }
                setPointShader(screenMatrix);
                scaleGrid.drawLabels(shaders.point, AppSettings.nightMode, sizeScale, false);
            }
            if (showFinder) {
                // Finder textures are rebuilt once when flagged.
                if (finderChanged) {
                    finderChanged = false;
                    finderCircle.createTextures();
                }
                setPointShader(screenMatrix);
                finderCircle.drawText(shaders.point, AppSettings.nightMode, sizeScale);
            }
            GLES20.glDisable(GLES20.GL_TEXTURE_2D);
            // Line pass: the ring in the horizon-fixed frame, then the scale grid, pair marker and
            // finder marks.
            setLineShader(rotatedMvpMatrix);
            GLES20.glUniform4f(shaders.line.color, 0.3F, 0.8F, 0.8F, 1.0F);
            ecliptic.drawRing(shaders.line);
            if (showScaleGrid) {
                if (AppSettings.nightMode) {
                    GLES20.glUniform4f(shaders.line.color, 0.5F, 0.0F, 0.0F, 1.0F);
                } else {
                    if (alignLevel >= 2) {
                        GLES20.glUniform4f(shaders.line.color, 0.1F, 0.6F, 0.1F, 1.0F);
                    } else {
                        GLES20.glUniform4f(shaders.line.color, 0.6F, 0.6F, 0.6F, 1.0F);
                    }
                }
                GLES20.glUniformMatrix4fv(shaders.line.mvpMatrix, 1, false, screenMatrix, 0);
                scaleGrid.drawLines(shaders.line, false);
            }
            if (showPairMarker) {
                if (AppSettings.nightMode) {
                    GLES20.glUniform4f(shaders.line.color, 0.3F, 0.0F, 0.0F, 1.0F);
                } else {
                    GLES20.glUniform4f(shaders.line.color, 0.9F, 0.0F, 0.0F, 1.0F);
                }
                pairMarker.drawGrid(shaders.line);
            }
            if (showFinder) {
                if (AppSettings.nightMode) {
                    GLES20.glUniform4f(shaders.line.color, 0.3F, 0.0F, 0.0F, 1.0F);
                } else {
                    GLES20.glUniform4f(shaders.line.color, 0.1F, 0.5F, 0.1F, 1.0F);
                }
                GLES20.glUniformMatrix4fv(shaders.line.mvpMatrix, 1, false, screenMatrix, 0);
                finderCircle.drawMarks(shaders.line);
            }
            if (AppSettings.nightMode) {
                // Multiplies the frame with the red filter texture
                GLES20.glEnable(GLES20.GL_TEXTURE_2D);
                // Replaces the blend function for the filter pass; the glBlendFunc call near the
                // start of each frame puts normal alpha blending back.
                GLES20.glBlendFunc(GLES20.GL_DST_COLOR, GLES20.GL_ZERO);
                setTexShader(rotatedMvpMatrix);
                redFilter.draw(shaders.texture);
            }
            // Stops at 100 so the counter cannot overflow.
            if (++frameCount > 100) {
                frameCount = 100;
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // Runs on the GL thread, so the viewport is applied at once instead of waiting for the
            // next frame.
            setViewport(width, height, true);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Shaders are compiled first because every later texture and layer setup runs in this
            // GL context; this method runs again whenever the context is recreated, building
            // everything anew.
            shaders.compile();
            // Small screens never draw sprites above their base size.
            if (!largeScreen && sizeScale > 1.0F) {
                sizeScale = 1.0F;
            }
            float[] eyePosition = {0.0F, 0.0F, 0.0F};
            float[] center = {0.0F, 0.0F, -1.0F};
            float[] upVector = {0.0F, 1.0F, 0.0F};
            // Initial camera toward -Z; onDrawFrame replaces it each frame from lookDirection.
            Matrix.setLookAtM(lookAtMatrix, 0, eyePosition[0], eyePosition[1], eyePosition[2], center[0],
                    center[1], center[2], upVector[0], upVector[1], upVector[2]);
            // The look vectors must exist before setTime, which writes into lookDirection.
            lookDirection = coordMath.floatVector(-1.0F, 0.0F, 0.0F);
            upDirection = coordMath.floatVector(0.0F, 1.0F, 0.0F);
            setTime(Calendar.getInstance(), false);
            loadProgress = 3;
            starCatalog = SkyCatalog.getInstance();
            Calendar now = Calendar.getInstance();
            currentTime = now;
            // Precession from epoch 2000 to the current fractional year, shared by the planet data
            // and the star and object layers built below.
            precession = coordMath.precession(2000.0, now.get(1) + now.get(2) / 12.0 + now.get(5) / 365.0);
            PlanetEphemeris data = planetData;
            data.rotation = precession;
            // The moon model gets the sidereal time and matrices that setTime just computed.
            moonModel.setParameters(data, timeMillis, siderealTime, latitude, longitude, timeZone);
            moonModel.updateTime(currentTime);
            loadProgress = 30;
            moon.setParams(equatorialMatrix, planetData, timeMillis, siderealTime, latitude, pixelScale);
            Bitmap moonBitmap = BitmapFactory.decodeResource(context.getResources(),
                    jp.co.norvirel.StarBook_WF.R.drawable.img_moon_sip2);
            setMoonTexture(moonBitmap);
            Bitmap tailBitmap = BitmapFactory.decodeResource(context.getResources(),
                    jp.co.norvirel.StarBook_WF.R.drawable.comet_tail3a);
            comets.setBitmap(pixelScale, planetData, tailBitmap, AppSettings.language);
            comets.setView(pixelScale, baseFov, fov, tailScale);
            loadProgress = 50;
            // Star size: 1.5 (1.0 on large screens) times density / 3, but no less than 0.5 of it;
            // density 2 gives 1.0 and density 1 gives 0.75.
            float baseSize = !largeScreen ? 1.5F : 1.0F;
            float densityFactor = getResources().getDisplayMetrics().density / 3.0F;
            float starSize = baseSize * (densityFactor < 0.5F ? 0.5F : densityFactor);
            grid = new ConstellationRenderer(precession, starCatalog);
            Bitmap[] starBitmaps = {BitmapFactory.decodeResource(context.getResources(),
                    jp.co.norvirel.StarBook_WF.R.drawable.particle2_128),
                    BitmapFactory.decodeResource(context.getResources(),
                    jp.co.norvirel.StarBook_WF.R.drawable.star_128)};
            starField.setTextures(starBitmaps);
            starField.load(precession, starCatalog);
            constellations = new StarLayer(precession, largeScreen, starCatalog);
            constellations.createStarTextures(AppSettings.language, starSize);
            constellations.createLabelTextures();
            brightStars.loadTextures(AppSettings.language, starSize);
            Bitmap milkyWayBitmap = BitmapFactory.decodeResource(context.getResources(),
                    jp.co.norvirel.StarBook_WF.R.drawable.milkyway_256b);
            milkyWay.loadTexture(milkyWayBitmap);
            loadProgress = 80;
            // Five object-type icons shared by both deep-sky layers.
            int[] icons = {jp.co.norvirel.StarBook_WF.R.drawable.galaxy, jp.co.norvirel.StarBook_WF.R.drawable.nebula,
                    jp.co.norvirel.StarBook_WF.R.drawable.planetary_nebula,
                    jp.co.norvirel.StarBook_WF.R.drawable.open_cluster,
                    jp.co.norvirel.StarBook_WF.R.drawable.globular_cluster};
            deepSky = new DeepSkyLayer(precession);
            deepSky.loadIcons(context.getResources(), icons);
            objectCatalog = new DeepSkyRenderer(precession);
            objectCatalog.loadTextures(context.getResources(), icons);
            userObjects = new UserObjectLayer();
            int[] userIcons = {jp.co.norvirel.StarBook_WF.R.drawable.userobject2,
                    jp.co.norvirel.StarBook_WF.R.drawable.userobject3};
            userObjects.loadIcons(context.getResources(), userIcons);
            planets.setState(equatorialMatrix, planetData, timeMillis, siderealTime, latitude, pixelScale);
            planets.createTextures(context, AppSettings.language);
            ecliptic.loadLabelTextures(AppSettings.language);
            directionLabels = new HorizonGrid();
            Bitmap scopeBitmap = BitmapFactory.decodeResource(context.getResources(),
                    jp.co.norvirel.StarBook_WF.R.drawable.scope_r_256);
            Bitmap scopeBitmapDim = BitmapFactory.decodeResource(context.getResources(),
                    jp.co.norvirel.StarBook_WF.R.drawable.scope_r_256d);
            scopeMarker.setTextures(scopeBitmap, scopeBitmapDim);
            Bitmap targetBitmap = BitmapFactory.decodeResource(context.getResources(),
                    jp.co.norvirel.StarBook_WF.R.drawable.target_r_256);
            Bitmap targetBitmapDim = BitmapFactory.decodeResource(context.getResources(),
                    jp.co.norvirel.StarBook_WF.R.drawable.target_r_256d);
            targetMarker.setTextures(targetBitmap, targetBitmapDim);
            // Created here because it needs the precession matrix and the GL context.
            daylight = new StarRenderer(context, precession);
            loadProgress = 100;
            // Loaded after progress reaches 100, so the progress value does not cover the red
            // filter texture.
            redFilter.loadTexture();
        }
    }
}
