/*
 * Renders the Moon as an Android bitmap for a given time, either as a lunar-eclipse view with
 * Earth's shadow drawn as a tinted disc or as a shaded phase image. computeGeometry is the hub: it
 * refreshes the ephemeris, derives the angular radii, the shadow offset and the limb angles, and
 * stores them all in public fields. findEvents, render, createPhaseBitmap and getSnapshot then
 * read those fields. setParameters must supply the ephemeris and setMoonBitmap the moon image
 * before anything calls computeGeometry or render.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import java.util.Calendar;

import jp.co.norvirel.StarBook_WF.StarChart.ChartState;
import jp.co.norvirel.StarBook_WF.StarChart.PlanetEphemeris;
import jp.co.norvirel.StarBook_WF.StarChart.StarChartGLSurfaceView;

public class EclipseRenderer
{
public final boolean valid = true;
public long julianDay;
public double siderealTime;
public double latitude;
public double longitude;
public double timeZone;
public boolean lunarMode = false;
public PlanetEphemeris ephemeris = null;
/**
 * Shared helper for the matrix, vector and coordinate conversions; its rotateZ/rotateY results are
 * composed into rotatedMoon on each geometry pass.
 */
public ChartState projector = new ChartState();
public ChartState.SkyCoord observer;
public ChartState.SkyCoord moonVector;
public ChartState.AltAz moonHorizon;
public ChartState.AltAz bestHorizon;
public ChartState.Matrix eclipticVector;
public ChartState.Matrix rotatedMoon;
public boolean moonAboveHorizon = false;
public boolean eclipseFound = false;
/**
 * Slots 0 to 5 hold penumbral start, umbral start, maximum, umbral end, penumbral end and the last
 * horizon crossing; slots not reached in the search stay null.
 */
public Calendar[] eventTimes = new Calendar[6];
/**
 * Built at the end of computeGeometry and read by createPhaseBitmap to rotate each disc pixel
 * before sampling the source image.
 */
public ChartState.FloatMatrix lightMatrix;
public final int baseSize = 20;
public float moonRadius;
/**
 * Zero whenever the Moon is more than the opposition threshold away from the antisolar point;
 * render, createPhaseBitmap and calculateEvents all treat zero as no eclipse.
 */
public float shadowRadius;
/**
 * Angular distance from the Moon's centre to the shadow centre, in radians; only updated when a
 * shadow exists, otherwise it keeps its previous value.
 */
public float moonLimbOffset;
public ChartState.AltAz[] positions = new ChartState.AltAz[23];
public double separationAngle;
public double sunAngle;
public double moonAngle;
public double limbAngleA;
public double limbAngleB;

public Bitmap coronaBitmap = null;
public Bitmap haloBitmap = null;
public Bitmap moonBitmap = null;
public Bitmap phaseBitmap = null;

/**
 * Non-static inner class holding a copy of the geometry fields for one instant, filled by
 * getSnapshot.
 */
public class Snapshot
{
	public Calendar time;
	public double limbAngleA;
	public double limbAngleB;
	public double moonAngle;
	public double sunAngle;
	public double separationAngle;
	public float moonRadius;
	public float shadowRadius;
	public float moonLimbOffset;
	public float moonDistance;
}

/**
 * Starts with fixed observer coordinates and a display zone offset of 9 hours; setParameters
 * replaces them.
 */
public EclipseRenderer()
{
    Calendar c=Calendar.getInstance();
    c.set(2014,6,18);   //month is zero-based
    latitude=35.7;
    longitude=139.7;
    timeZone=9;         // time zone of display time
}

/**
 * Fills a square bitmap twice the scaled radius wide with concentric translucent filled circles of
 * growing radius, so inner pixels are covered many times and end up denser than the rim. Example:
 * diameter 100 gives size 105 and a 210x210 bitmap, fade from radius 100, alphaStep 20/6, so the
 * last circle is drawn with alpha about 3.
 */
public final void createCorona(int diameter)
{
    if (coronaBitmap != null) coronaBitmap.recycle();
    // A zero diameter would make size equal fadeStart and divide by zero below; with 10, size is
    // 10, fadeStart 9 and no circle fades.
    if (diameter == 0) diameter = 10;
    float scale = 1.05f;
    int size = (int)(scale * diameter);
    Bitmap bmCorona = Bitmap.createBitmap(size * 2, size * 2, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bmCorona);
    Paint paint = new Paint();
    paint.setStyle(Paint.Style.FILL);
    paint.setStrokeWidth(1);
    int maxAlpha = 20;                          // starting alpha value
    float alpha = maxAlpha;
    int fadeStart = (int)(0.95f * size);			// pixel radius where fade from full to transparent starts
    float alphaStep = maxAlpha / (float) (size - fadeStart);	// decrease in alpha (transparency) per pixel
    for (int x = 0; x < size; x++)
    {
        if (x > fadeStart)
            alpha -= alphaStep;
        int color = Color.argb((int)alpha, 80, (int)(80 * 0.4f), (int)(80 * 0.3f));
        paint.setColor(color);
        canvas.drawCircle(size, size, x, paint);
    }
    coronaBitmap = bmCorona;
}

/**
 * Draws one dark red disc slightly larger than half the width, so it fills the whole moon-sized
 * bitmap up to its edges; render lays it over the moon when showHalo is set.
 */
public final void createHalo(Bitmap moonBitmap)
{
    if (haloBitmap != null) haloBitmap.recycle();
    int width = moonBitmap.getWidth();
    int height = moonBitmap.getHeight();
    Bitmap bmHalo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bmHalo);
    Paint paint = new Paint();
    paint.setColor(Color.argb(220, 40, 0, 0));
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    paint.setStrokeWidth(2);
    canvas.drawCircle(width / 2, height / 2, width / 2 + 1, paint);
    haloBitmap = bmHalo;
}

/**
 * Converts the calendar to the ephemeris time base, then precesses from epoch 2000.0 to a
 * fractional year before asking the ephemeris for new positions. Example: year 2014, zero-based
 * month 6, day 18 gives 2014 + 0.5 + 18/365, about 2014.549.
 */
public void updateTime(Calendar dialogTime)
{
    julianDay=StarChartGLSurfaceView.toMillis(dialogTime, timeZone);
    siderealTime = StarChartGLSurfaceView.siderealAngle(julianDay,longitude);
    ephemeris.rotation= projector.precession(2000.0, dialogTime.get(Calendar.YEAR) + dialogTime.get(Calendar.MONTH)/12.0 + dialogTime.get(Calendar.DAY_OF_MONTH)/365.0);
    ephemeris.setTimeAndLocation(julianDay,siderealTime,latitude);
    ephemeris.computePositions();
}

/**
 * Steps forward one minute at a time for at most 270 minutes, recomputing the full geometry each
 * step, and moves through phases: waiting for first contact, searching for the minimum offset,
 * then waiting for umbral and penumbral exit. Returns true if the Moon was above the horizon at
 * first or last penumbral contact.
 */
public final boolean findEvents(Calendar time)
{
    boolean totalityFound = false;
    for (int i=0; i < eventTimes.length; i++)
        eventTimes[i] = null;
    bestHorizon = null;
    eclipseFound = false;
    int phase = 0;
    // Holds the time of the previous step so that, once the offset starts growing, the minute
    // before is recorded as maximum eclipse.
    Calendar svTime = (Calendar) time.clone();
    float prevAngle = 0.f;
    boolean aboveHorizon = false;
    float angle = 0.f;

    int step = 0;
    while (step < 270)
    {
        Calendar t1 = (Calendar) time.clone();
        t1.add(Calendar.MINUTE, step);
        computeGeometry(t1, true);
        switch (phase)
        {
            case 0:
            {
                angle = moonLimbOffset;
                // Contact happens when the centre distance falls to the sum of the Moon and shadow
                // radii.
                if (angle <= moonRadius + shadowRadius)
                {
                    // event 0 is start of penumbral (partial) eclipse
                    eventTimes[0] = t1;
                    aboveHorizon = moonAboveHorizon;
                    phase = 1;
                    if (aboveHorizon)
                        totalityFound = true;
                    // Seeds the minimum search so case 2 compares against the entry offset.
                    prevAngle = angle;
                }
                break;
            }

            case 1:
            {
                angle = moonLimbOffset;
                // The Moon is wholly inside the shadow once the centre distance is at most shadow
                // radius minus moon radius.
                if (angle <= shadowRadius - moonRadius)
                {
                    // event 1 is start of umbral (total) eclipse
                    eventTimes[1] = t1;
                    phase = 2;
                }
            }
            // fall through
            case 2:
            {
                // find time and altitude of maximum eclipse
                angle = moonLimbOffset;
                // The first step where the offset grows means the previous step was the closest
                // approach.
                if (angle > prevAngle)
                {
                    eventTimes[2] = svTime;
                    bestHorizon = moonHorizon;
                    // Skips straight to the penumbral exit check when no umbral start was seen.
                    phase = eventTimes[1] != null ? 3 : 4;
                }
                prevAngle = angle;
                svTime = (Calendar) t1.clone();
                break;
            }

            case 3:
            {
                // event 3 is end of umbral (total) eclipse
                if (moonLimbOffset >= shadowRadius - moonRadius)
                {
                    svTime = (Calendar) t1.clone();
                    svTime.add(Calendar.MINUTE, -1);
                    // The end is taken one minute back, but never earlier than the recorded
                    // maximum.
                    eventTimes[3] = svTime.compareTo(eventTimes[2]) >= 0 ? svTime : t1;
                    phase = 4;
                }
            }
            // fall through
            case 4:
            {
                // event 4 is end of penumbral (partial) eclipse
                if (moonLimbOffset >= moonRadius + shadowRadius)
                {
                    svTime = (Calendar) t1.clone();
                    svTime.add(Calendar.MINUTE, -1);
                    // Compared with the umbral end if there was one, otherwise with the maximum,
                    // so event times stay in order.
                    eventTimes[4] = svTime.compareTo(eventTimes[eventTimes[3] != null ? 3 : 2]) >= 0 ? svTime : t1;
                    phase = 5;
                    if (moonAboveHorizon)
                        totalityFound = true;
                }
            }
        }
        if (phase >= 1)
        {
            // Checked every step after first contact, so slot 5 ends up holding the last crossing
            // seen, not the first.
            if (aboveHorizon != moonAboveHorizon)
            {
                // event 5 is when eclipse is above horizon
                eventTimes[5] = t1;
                aboveHorizon = moonAboveHorizon;
            }
        }
        if (phase >= 5)
            break;				// all events found
        step++;
    }
    // restore event geometry to the current time
    computeGeometry(time, true);
    return totalityFound;
}

// return the alt/az for a point in the sky
public ChartState.AltAz toHorizon(ChartState.SkyCoord skycoord)
{
    // Uses rotatedMoon from the latest computeGeometry call, so the result depends on the time
    // last computed.
    return projector.toAltAz(projector.toSpherical(projector.apply(rotatedMoon, projector.toVector(skycoord))));
}

// return a scaled and rotated bitmap
public Bitmap rotateAndScale(Bitmap source, float angle, float scale)
{
    // Output size is truncated from the scaled source size; a 256 px source at scale 0.5 gives 128
    // px.
    int sw = (int)(source.getWidth() * scale);
    int sh = (int)(source.getHeight() * scale);
    Bitmap bmScaledAndRotated = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bmScaledAndRotated);
    Paint paint = new Paint();
    Matrix matrix = new Matrix();
    int size = source.getWidth() / 2;
    float degrees = (float)Math.toDegrees(angle);
    // Rotation is about (half width, half width), so a square source is assumed; the angle
    // argument is in radians.
    matrix.preRotate(degrees,size, size);
    // Post-scaling applies after the rotation, so the pivot stays in unscaled source pixels.
    matrix.postScale(scale, scale);
    canvas.drawBitmap(source, matrix, paint);
    return bmScaledAndRotated;
}

// Perform geometric calculations of lunar or partial eclipses. Returns the moon position.
public final ChartState.SkyCoord computeGeometry(Calendar t, boolean newEphemeris)
{
    // With false, the ephemeris positions from the previous call are reused and only the derived
    // angles are recomputed.
    if (newEphemeris)
        updateTime(t);
    // The following calculates a conversion matrix that can be used to convert from sky coordinates (RA/Dec)
    // to a rectangular horizon centered projection.
    // adjust RA=180 to center and align up to north
    ChartState.Matrix r180=projector.rotateZ(Math.PI);
    // adjust Dec for observer latitude
    ChartState.Matrix dec90 = projector.rotateY(Math.PI / 2-Math.toRadians(latitude));        // align zenith with center
    // rotate so that hour angle=0 to nadir
    ChartState.Matrix haRotation = projector.rotateZ(-siderealTime);
    // compose matrices
    rotatedMoon=projector.multiply(r180,projector.multiply(dec90,projector.multiply(haRotation,projector.base)));
    // Stored but not read elsewhere in this class.
    eclipticVector=projector.inverse(rotatedMoon);                            // invert rotation for computations in terms of observer

    observer=ephemeris.computeMoon();

    // lunar radius in km over distance in km (1.4959787E08 km per AU)
    moonRadius=(float)Math.atan(1737.4/(ephemeris.positions[PlanetEphemeris.Planet.MOON.ordinal()].distance*1.4959787E08));
    moonVector=projector.copy(ephemeris.positions[PlanetEphemeris.Planet.MOON.ordinal()]);
    ChartState.SkyCoord sunVector = projector.copy(ephemeris.positions[PlanetEphemeris.Planet.SUN.ordinal()]);
    moonHorizon=projector.toAltAz(projector.toSpherical(projector.apply(rotatedMoon, projector.toVector(moonVector))));
    moonAboveHorizon=moonHorizon.altitude>=0;

    ChartState.Vector oa=projector.cross(projector.toVector(sunVector),projector.toVector(moonVector));
    // Angle between the Moon and the normal of the Sun-Moon plane, measured in a frame centred on
    // the Moon; near pi it means the Moon is close to opposition.
    separationAngle = Math.PI / 2-projector.toSpherical(projector.apply(projector.multiply(projector.rotateY(Math.PI / 2-ephemeris.positions[PlanetEphemeris.Planet.MOON.ordinal()].latitude),projector.rotateZ(ephemeris.positions[PlanetEphemeris.Planet.MOON.ordinal()].longitude)),oa)).latitude;

    if(separationAngle > 3.1066860685499065)        // only within about 2 degrees of opposition
    {
        // Shadow centre is the antisolar point placed at the Moon's distance, then corrected for
        // observer parallax.
        ChartState.SkyCoord shadowCenter = projector.spherical(
                ephemeris.positions[PlanetEphemeris.Planet.MOON.ordinal()].distance,
                sunVector.longitude + Math.PI,
                -sunVector.latitude);

        shadowCenter=ephemeris.applyObserverParallax(shadowCenter,ephemeris.longitude);
        sunVector=shadowCenter;
        // earth radius in km
        shadowRadius=(float)(Math.atan(6378.16/(ephemeris.positions[PlanetEphemeris.Planet.MOON.ordinal()].distance*1.4959787E08))*0.76);
        moonLimbOffset=(float) (Math.PI / 2-projector.toSpherical(projector.apply(projector.multiply(projector.rotateY(Math.PI / 2-ephemeris.positions[PlanetEphemeris.Planet.MOON.ordinal()].latitude),projector.rotateZ(ephemeris.positions[PlanetEphemeris.Planet.MOON.ordinal()].longitude)),projector.toVector(sunVector))).latitude);
    }
    else
    {
        shadowRadius=0;
    }
    // Both are reduced to unit vectors before the direction-only conversions below.
    moonVector.distance=1;
    sunVector.distance=1;

    // find offset of shadow center (closest point on ecliptic) from moon center
    ChartState.SkyCoord eclipticPoint = projector.toSpherical(projector.apply(projector.rotateZ(-moonVector.longitude),projector.apply(projector.rotateY(moonVector.latitude - Math.PI / 2),projector.toVector(projector.spherical(1.0,observer.distance, 0.01)))));

    ChartState.SkyCoord moonVectorCentered=projector.toSpherical(projector.apply(rotatedMoon,projector.toVector(moonVector)));        // moonVector centered
    ChartState.SkyCoord eclipticHorizon=projector.toSpherical(projector.apply(rotatedMoon,projector.toVector(eclipticPoint)));
    ChartState.SkyCoord sunVectorCentered=projector.toSpherical(projector.apply(rotatedMoon,projector.toVector(sunVector)));        // sunVector centered
    boolean noShadow = shadowRadius==0;
    ChartState.SkyCoord moonVectorAround=projector.toSpherical(projector.apply(projector.rotateY(Math.PI / 2-moonVector.latitude),projector.apply(projector.rotateZ(moonVector.longitude),projector.toVector(eclipticPoint))));	// moon centered
    ChartState.SkyCoord sunLimbAround=projector.toSpherical(projector.apply(projector.rotateY(Math.PI / 2-moonVector.latitude),projector.apply(projector.rotateZ(moonVector.longitude),projector.toVector(sunVector))));	// moon centered

    // The sign of the quarter-turn offset differs by mode because sunVector is the Sun itself
    // without a shadow and the antisolar shadow centre with one.
    if (noShadow)
        sunAngle=sunLimbAround.longitude+Math.PI / 2;                // point south on limb at zero
    else
        sunAngle=sunLimbAround.longitude-Math.PI / 2;                // point south on limb at zero

    moonAngle=moonVectorAround.longitude;

    ChartState.SkyCoord limbAroundA=projector.toSpherical(projector.apply(projector.rotateY(Math.PI / 2-moonVectorCentered.latitude),projector.apply(projector.rotateZ(moonVectorCentered.longitude),projector.toVector(eclipticHorizon))));	// moon centered
    // Limb angles A and B are measured in the horizon frame, so they include the diurnal rotation,
    // while sunAngle and moonAngle above do not.
    limbAroundA.longitude*=-1;			// rotation angle is relative to HA and therefore negative
    ChartState.SkyCoord limbAroundB=projector.toSpherical(projector.apply(projector.rotateY(Math.PI / 2-moonVectorCentered.latitude),projector.apply(projector.rotateZ(moonVectorCentered.longitude),projector.toVector(sunVectorCentered))));		// moon centered relative to HA=0
    limbAroundB.longitude*=-1;			// rotation angle is relative to HA and therefore negative
    if (noShadow)
        limbAngleB = Math.PI / 2+limbAroundB.longitude;		// point south on limb at zero
    else
        limbAngleB = -Math.PI / 2+limbAroundB.longitude;		// point south on limb at zero

    limbAngleA=limbAroundA.longitude;

    ChartState.Matrix rotator=projector.rotateY(-observer.longitude);
    // Combines the observer direction with the difference of the two limb angles;
    // createPhaseBitmap applies it to each disc pixel.
    lightMatrix=projector.toFloatMatrix(projector.multiply(rotator,projector.multiply(projector.rotateX(-observer.latitude),projector.rotateZ(limbAngleA-limbAngleB))));
    return moonVector;
}

public Snapshot getSnapshot(Calendar t)
{
    computeGeometry(t, true);
    Snapshot s = new Snapshot();
    // Stores the caller's Calendar itself, so later changes to that object also change the
    // snapshot.
    s.time = t;
    s.limbAngleA = limbAngleA;
    s.limbAngleB = limbAngleB;
    s.moonAngle = moonAngle;
    s.sunAngle = sunAngle;
    s.separationAngle = separationAngle;
    s.moonRadius = moonRadius;
    s.shadowRadius = shadowRadius;
    s.moonLimbOffset = moonLimbOffset;
    // Taken from the vector returned by computeMoon, whose distance component is whatever that
    // call supplies.
    s.moonDistance = (float)observer.distance;
    return s;
}

/**
 * Must run before render or calculateEvents, which read moonBitmap, haloBitmap and coronaBitmap;
 * the corona is first sized to the moon width and later resized by calculateEvents.
 */
public void setMoonBitmap(Bitmap bitmap)
{
    moonBitmap = bitmap;
    createHalo(bitmap);
    createCorona(moonBitmap.getWidth());
    // Gives observer a unit default until computeGeometry replaces it with the ephemeris result.
    observer = projector.spherical(1.0, 0.0, 0.0);
}

public Bitmap render(Calendar t, boolean newTime, boolean showHalo, float scale, boolean straight)
{
    Paint paint = new Paint();
    computeGeometry(t, newTime);
    int width = moonBitmap.getWidth();
    int height = moonBitmap.getHeight();
    Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bm);

    Matrix matrix = new Matrix();

    if (lunarMode)
    {
        int size = moonBitmap.getWidth() / 2;
        if (straight)
        {
            // Straight mode aligns by the ecliptic-based moonAngle; otherwise limbAngleA includes
            // the horizon rotation.
            double angle = moonAngle - Math.PI/2;
            float degrees = (float) Math.toDegrees(angle);
            matrix.preRotate(degrees, size, size);
        }
        else
        {
            float degrees = (float) Math.toDegrees(limbAngleA);
            matrix.preRotate(degrees, size, size);
        }
        canvas.drawBitmap(moonBitmap, matrix, paint);
        if (shadowRadius != 0)        // draw the corona
        {
            int sizeCorona = coronaBitmap.getWidth() / 2;
            int halfWidth = width/2;
            // Example: width 256 and an offset of half a moon radius put the shadow centre 64 px
            // from the moon centre.
            float shadowOffsetInPixels = halfWidth * moonLimbOffset / moonRadius; // position of shadow center relative to moon center
            double offsetAngle = straight ? (sunAngle - Math.PI/2) : limbAngleB;	// angle of shadow center relative to moon center

            // The source window is the moon's size cut from the corona so that the corona centre
            // lands at the shadow offset. With angle 0 and offset 64, x1 is sizeCorona - 64 and y1
            // is sizeCorona - 128, so the corona centre is 64 px left of the window centre.
            int x1 = (int) (shadowOffsetInPixels * Math.sin(offsetAngle + Math.PI/2)) - halfWidth + sizeCorona;
            int y1 = (sizeCorona - (int) (shadowOffsetInPixels * Math.cos(offsetAngle + Math.PI/2))) - halfWidth;
            int x2 = x1 + width;
            int y2 = y1 + height;
            Rect srcRect = new Rect(x1, y1, x2, y2);
            Rect dstRect = new Rect(0, 0, width, height);
            canvas.drawBitmap(coronaBitmap, srcRect, dstRect, null);
        }
    }
    else
    {
        double angle = sunAngle-Math.PI/2;
        // Without a phase bitmap the plain moon image is drawn unrotated.
        if (phaseBitmap != null)
        {
            int size = phaseBitmap.getWidth() / 2;
            if (straight)
            {
                // Adds a half turn on top of the sun direction; the non-straight branch adds the
                // same half turn to limbAngleB.
                angle += Math.PI;
                matrix.preRotate((float) Math.toDegrees(angle), size, size);
            }
            else
            {
                matrix.preRotate((float) Math.toDegrees(limbAngleB + Math.PI), size, size);
            }
            canvas.drawBitmap(phaseBitmap, matrix, paint);
        }
        else
            canvas.drawBitmap(moonBitmap, matrix, paint);
    }
    if (showHalo)
        canvas.drawBitmap(haloBitmap, 0, 0, paint);

    // clip the result to a circle
    Bitmap dst = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas dstCanvas = new Canvas(dst);
    Paint maskPaint = new Paint();
    maskPaint.setColor(Color.rgb(0, 0, 0));
    maskPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    maskPaint.setStrokeWidth(1);
    // An opaque disc one pixel inside the edge acts as the mask; SRC_IN then keeps the moon pixels
    // only where the disc was drawn.
    dstCanvas.drawCircle(width / 2, height / 2, width / 2 - 1, maskPaint);
    maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    dstCanvas.drawBitmap(bm, 0, 0, maskPaint);
    bm.recycle();
    if (straight)
        scale = 128/ (float) width;
    if (scale != 1) // regular scaling needed
    {
        Bitmap scaled = rotateAndScale(dst, 0.f, scale);
        dst.recycle();
        dst = scaled;
    }
    return dst;
}

/**
 * Builds a grey phase image row by row: pixels outside the disc are opaque black, and each disc
 * pixel is lifted onto a unit sphere, rotated by lightMatrix, sampled from the source and dimmed
 * by its position relative to the shadow edge. Uses the geometry fields of the latest
 * computeGeometry call and assumes a square source.
 */
public final void createPhaseBitmap(Bitmap bm)
{
    if (phaseBitmap != null) phaseBitmap.recycle();
    final int width2 = bm.getWidth() / 2;
    // Example: shadow 0.0126, moon 0.0045 and offset 0.0045 give (0.0126)*0.125/0.0045, about
    // 0.35.
    float dimout = (shadowRadius + moonRadius - moonLimbOffset) * 0.125f / moonRadius;
    float shadowRadius2 = shadowRadius * shadowRadius;			// scalar
    float moonRadius2 = moonRadius * moonRadius;				// scalar
    float ratio = moonLimbOffset / moonRadius;
    // width of the fade band across the shadow edge
    int fullMoon = shadowRadius == 0 ? (int) (width2 / 6 * Math.abs(Math.sin(separationAngle))) : (int) (width2 * (0.5f - dimout));

    phaseBitmap = bm.copy(Bitmap.Config.ARGB_8888, true);
    int wd = phaseBitmap.getWidth();
    int hd = phaseBitmap.getHeight();
    int[] pixels = new int[wd * hd];
    int[] newPixels = new int[wd * hd];
    phaseBitmap.getPixels(pixels, 0, wd, 0, 0, wd, hd);

    for (int i = 0; i < wd; i++)
    {
        float pxd = (i - width2) / (float) width2;
        float pxdSq = pxd * pxd;
        // Half the chord of the disc at this row; at the centre row it equals width2, so the disc
        // spans 0 to 2*width2.
        int hRad = (int) (Math.sqrt(1.f - pxdSq) * width2);
        int pos2 = width2 - hRad;        // left edge
        int pos3 = width2 + hRad;        // right edge
        // compute shadow edge in this row
        int pos4;
        if (shadowRadius == 0)
        {
            pos4 = (int) (width2 + (hRad) * Math.cos(separationAngle) - fullMoon / 6);
        }
        else
        {
            float x2 = ((i - width2) / (float) width2);
            x2 *= x2;
            // Solves the shadow circle, in moon-radius units, for its edge in this row, then
            // shifts by the centre offset; rows that miss the circle use only the offset.
            x2 = shadowRadius2 / moonRadius2 - x2;
            float y = (float) (x2 > 0 ? Math.sqrt(x2) - ratio : -ratio);
            pos4 = (int) (width2 + y * width2 - fullMoon * 2 * dimout);
            // The edge is clamped to the moon's right limb so the fade band cannot start beyond
            // the disc.
            if (pos4 > pos3) pos4 = pos3;
        }

        for (int j = 0; j <= pos2; j++) newPixels[j + wd * i] = 0xff000000;
        for (int j = pos2 + 1; j < pos3; j++)    // pos3 is edge of moon
        {
            // create three dimensional vector part
            float x = (j - width2) / (float) width2;
            float y = pxd;
            float possibleZ = 1 - x * x - pxdSq;
            float z;
            // A z of -1 marks points just off the sphere, which the dim rules below then treat as
            // back-facing.
            z = possibleZ >= 0 ? (float) Math.sqrt(possibleZ) : -1;

            ChartState.FloatVector p = projector.transform(lightMatrix, projector.floatVector(x, y, z));
            // The rotated x and y choose which source pixel is sampled, so the surface texture
            // turns with the lighting.
            int pixel = pixels[(int) (p.x * (width2 - 1)) + width2 + wd * (width2 + (int) (p.y * (width2 - 1)))];

            float dim = 0.3f;
            if (j <= pos4)
            {
                // Shadowed side keeps 0.3 of the brightness, or goes black where the rotated point
                // faces away.
                if (!(p.z >= 0)) dim = 0.0f;
            }
            else if (j < pos4 + fullMoon)        // fade across the shadow edge
            {
                // Cosine ramp from 0.3 at the edge to 1 across the band; halfway through, cos is 0
                // and dim is 0.65. When fullMoon is 0 or less this branch is never reached.
                dim = (float) ((1 - Math.cos((j - pos4 - 1) * Math.PI / fullMoon)) / 2 * 0.7f + 0.3f);    // scale to .3 to 1
                if (dim > 1) dim = 1;
                if (dim < 0.3f) dim = 0.3f;
            }
            else
            {
                dim = p.z >= 0 ? 1 : 0;
            }
            // Only the red channel is sampled, so the output is grey whatever the source colours.
            int gray = (int) (Color.red(pixel) * dim);
            newPixels[j + wd * i] = Color.rgb(gray, gray, gray);
        }
        for (int j = pos3; j < wd; j++) newPixels[j + wd * i] = 0xff000000;
    }
    phaseBitmap.setPixels(newPixels, 0, wd, 0, 0, wd, hd);
    // 3*pi radians is one and a half turns, so the image ends up turned by half a turn.
    Bitmap phaseBitmap2=rotateAndScale(phaseBitmap,9.424778f,1);    // rotate by 3*PI
    phaseBitmap.recycle();
    phaseBitmap=phaseBitmap2;
}

/**
 * Must run before any method that reaches updateTime, since that dereferences ephemeris.
 */
public void setParameters(PlanetEphemeris ephemeris, long julianDay, double siderealTime, double latitude, double longitude, double timeZone)
{
    this.ephemeris=ephemeris;
    this.julianDay=julianDay;
    this.siderealTime=siderealTime;
    this.latitude=latitude;
    this.longitude=longitude;
    this.timeZone=timeZone;
}

public Calendar[] calculateEvents(Calendar t, boolean lunarMode)
{
    this.lunarMode=lunarMode;
    computeGeometry(t, true);
    // A zero shadow radius means the Moon is away from opposition, so lunar mode falls back to the
    // phase image path.
    if (lunarMode && shadowRadius != 0)
    {
        int coronaResolution = haloBitmap.getWidth() / 2;
        // Sizes the corona relative to the moon image: a 256 px halo gives 128, and a shadow 2.8
        // moon radii wide gives 358, so createCorona builds a 750 px square bitmap.
        int coronaSize = (int) (coronaResolution * shadowRadius / moonRadius);
        createCorona(coronaSize);
        eclipseFound = findEvents(t);
    }
    else
    {
        // Uses the geometry just computed for time t, so the phase image matches that instant.
        createPhaseBitmap(moonBitmap);
        // No eclipse this time: nothing of an earlier call's is kept.
        eclipseFound = false;
        java.util.Arrays.fill(eventTimes, null);
    }
    // Returns the shared array itself; the next call clears and refills it in place.
    return eventTimes;
}

}
