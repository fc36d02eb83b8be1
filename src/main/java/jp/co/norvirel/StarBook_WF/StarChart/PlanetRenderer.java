/*
 * Draws the Sun, Moon and planets onto an Android Canvas. drawPlanet is the entry point: it clamps
 * the radius, then uses the filled flag and the planet to choose a plain circle, a fixed pixel
 * icon, a disk split by a terminator boundary (drawShadedDisk), a rotated texture sampled from the
 * Jupiter or Mars map, or a ring model built on a 100×100 grid. The texture and ring paths fill an
 * int array per pixel, copy it into a new ARGB_8888 bitmap and draw it centred on the body; for
 * Mars the shaded disk is then drawn on top. Every colour passes through toDisplayColor or
 * setPaintColor, which read the shared nightMode flag.
 */
package jp.co.norvirel.StarBook_WF.StarChart;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Calendar;

import unnamed.JupiterMap;
import unnamed.MarsMap;

/**
 * Holds the two texture maps and two display flags and keeps no other state between draws, so one
 * instance can draw every body in a frame.
 */
public class PlanetRenderer {

    /**
     * These are used only by drawJupiterMap's date term: degrees at epochYear plus
     * degreesPerYear per elapsed year.
     */
    public final float angleOffset = 223.0f;
    /**
     * A fractional year; subtracting it from year + month/12 gives the elapsed years, e.g. March
     * 2015 gives about 0.083.
     */
    public final float epochYear = 2015.1666f;
    public final float degreesPerYear = 9.0f;

    /**
     * Chooses between drawPlanet's textured or shaded branch and its small fixed-size icon branch;
     * it is read on every call, so a change takes effect on the next draw.
     */
    public Boolean filled = true;
    /**
     * When true, toDisplayColor and applyPaintColor replace each colour with a red-only value, so
     * it affects bitmap pixels and paint colours alike.
     */
    public Boolean nightMode = false;

    /**
     * drawJupiterMap reads map as blue, green, red triples, 180 triples to a row of 540 entries,
     * with the row chosen by a band index from 0 to 60.
     */
    public JupiterMap jupiterMap;
    /**
     * Read by drawMarsMap with the same layout as jupiterMap.
     */
    public MarsMap marsMap;


    /**
     * Both maps are built once here and shared by every later draw call.
     */
    public PlanetRenderer() {
        jupiterMap = new JupiterMap();
        marsMap = new MarsMap();
    }


    // Jupiter: draws the surface map
    public final void drawJupiterMap(Canvas canvas, Paint paint, int centerX, int centerY,
                                   int radius, float angleX, float angleZ, Calendar calendar, boolean flagAxis) {

        // rotation angle derived from the date, normalized to [0, 360)
        double angleW = (double)calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the +1; March 2015 gives 2015 + 3/12 = 2015.25.
        double angleW2 = (double)(calendar.get(Calendar.MONTH)+1);
        angleW2 = angleW + angleW2 / 12.0;
        // Elapsed years times degreesPerYear: (2015.25 − 2015.1666) × 9 ≈ 0.75, and adding
        // angleOffset gives about 223.75.
        angleW2 = (angleW2 - (double)epochYear) * (double)degreesPerYear;
        angleW2 = angleW2 + (double)angleOffset;
        // Both loops are needed: the first brings values of a turn or more down, and the second
        // lifts values that came out negative for dates far enough before epochYear.
        for (; angleW2 >= 360.0; angleW2 -= 360.0);
        for (; angleW2 < 0.0; angleW2 += 360.0);

        // The bitmap is one pixel wider than the disk on each side. Disk pixel (x, y), with y up,
        // lands at column x + radius and row radius − y, so radius 10 puts (−10, 10) at column 0,
        // row 0 of a 22×22 bitmap.
        final int bitmapSize = (radius + 1) * 2;
        Bitmap bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
        // Entries that are never written stay 0, which in ARGB_8888 is fully transparent, so only
        // the disk covers the canvas.
        int[] bitmapArray = new int[bitmapSize * bitmapSize];

        // These factors rotate the pixel offset by angleX and scale the disk radius to 30 map
        // rows, so zDelta stays within −30..30 and jz within 0..60.
        double zDiff = 60.0 * Math.cos(angleX) / 2.0;
        double zPerPixelX = zDiff / (double)radius;
        double zPerPixelY = 60.0 * Math.sin(angleX) / 2.0 / (double)radius;

        final float radiusSquared = (float)(radius * radius);

        for (int y = -radius; y <= radius; y++) {
            // The cast truncates, so every visited (x, y) lies inside the circle.
            int halfWidth = (int)Math.sqrt(radiusSquared - (float)(y * y));
            for (int x = -halfWidth; x <= halfWidth; x++) {
                double zDelta = (double)(-x)*zPerPixelY + (double)(y)*zPerPixelX;
                // The offset across the band is divided by the cosine of zDelta/30 × 90°. This
                // widens rows far from the middle band, and the cosine nears zero as zDelta nears
                // ±30.
                double jxDelta = ((double)x * zPerPixelX + (double)y * zPerPixelY) / Math.cos(zDelta/30.0 * Math.PI/2.0);

                // One full turn of angleW2, or 2π of angleZ, moves the texture by 180 columns. The
                // 2.0 adds 360 columns, a multiple of 180, so it leaves the column modulo 180
                // unchanged while lifting small negative sums above zero.
                double jx = jxDelta + ((angleW2 - 44.0) / 360.0 + 2.0 - angleZ / (Math.PI * 2.0)) * 60.0 * 3.0;
                int jz = (int)zDelta + 30;
                // Java's % keeps the sign of the left operand, so the column is non-negative only
                // when jx is.
                jx = (double)((int)jx % 180);

                // jz selects a 540-entry row and jx selects a three-entry pixel within it.
                int offsetJz = jz * 60 * 3 * 3;
                offsetJz += (int)jx * 3;

                // The margin below the array length keeps the +1 and +2 reads inside the array;
                // pixels that fail the test stay transparent.
                if (offsetJz < jupiterMap.map.length - 10) {
                    // Triples are stored blue first, so red is read at +2.
                    int r = jupiterMap.map[offsetJz + 2];
                    int g = jupiterMap.map[offsetJz + 1];
                    int b = jupiterMap.map[offsetJz];
                    int color = toDisplayColor(r, g, b);
                    bitmapArray[x + radius + (-y + radius) * bitmapSize] = color;
                }
            }
        }
        // The bitmap's top-left goes to (centerX − radius, centerY − radius), which puts disk
        // column radius, row radius exactly on the given centre.
        bitmap.setPixels(bitmapArray, 0, bitmapSize, 0, 0, bitmapSize, bitmapSize);
        canvas.drawBitmap(bitmap, centerX - radius, centerY - radius, paint);

        if (flagAxis) {
            // Axis marker: (sx, sy) is a vector of length radius at angle angleX from the downward
            // canvas y-axis. The two segments run from one to two radii out on either side,
            // leaving the disk itself clear.
            int sx = (int) ((double) radius * Math.sin(angleX));
            int sy = (int) ((double) radius * Math.cos(angleX));
            setPaintColor(paint, 0xffffff00);
            canvas.drawLine(centerX - sx * 2, centerY - sy * 2, centerX - sx, centerY - sy, paint);
            canvas.drawLine(centerX + sx, centerY + sy, centerX + sx * 2, centerY + sy * 2, paint);
        }
    }


    // Mars: draws the surface map
    public final void drawMarsMap(Canvas canvas, Paint paint, int centerX, int centerY,
                                   int radius, float angleX, float angleZ, Calendar calendar, boolean flagAxis) {

        // The bitmap layout, the row projection, the transparent default and the axis marker match
        // drawJupiterMap; only the column formula differs, and it has no date term.
        final int bitmapSize =  (radius + 1) * 2;
        Bitmap bitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
        int[] bitmapArray = new int[bitmapSize * bitmapSize];

        double zDiff = 60.0 * Math.cos(angleX) / 2.0;
        double zPerPixelX = zDiff / (double)radius;
        double zPerPixelY = 60.0 * Math.sin(angleX) / 2.0 / (double)radius;

        final float radiusSquared = radius * radius;
        for (int y = -radius; y <= radius; y++) {
            int halfWidth = (int)Math.sqrt(radiusSquared - (float)(y * y));
            for (int x = -halfWidth; x <= halfWidth; x++) {
                double zDelta = (double)(-x)*zPerPixelY + (double)(y)*zPerPixelX;
                double zRatio = ((double)x * zPerPixelX + (double)y * zPerPixelY) / Math.cos(zDelta/30.0 * Math.PI/2.0);
                int jz = (int)zDelta + 30;

                // The column is the arcsine of zRatio/30, scaled to about ±47 columns, plus the
                // fixed offset less angleZ in turns times 180 columns. If |zRatio| exceeds 30,
                // asin returns NaN, and casting NaN to int gives 0, so jx becomes column 0.
                double jx = Math.asin(zRatio / 30.0) * 30.0 + (2.3222222222222224 - angleZ / (Math.PI * 2.0)) * 60.0 * 3.0;
                jx = (double)((int)jx % 180);

                int offsetJz = jz * 60 * 3 * 3;
                offsetJz += (int)jx * 3;

                // This is the same upper-bound test as the Jupiter path, made against marsMap's
                // length.
                if (offsetJz < marsMap.map.length - 10) {
                    int r = marsMap.map[offsetJz + 2];
                    int g = marsMap.map[offsetJz + 1];
                    int b = marsMap.map[offsetJz];
                    int color = toDisplayColor(r, g, b);
                    bitmapArray[x + radius + (-y + radius) * bitmapSize] = color;
                }
            }
        }
        bitmap.setPixels(bitmapArray, 0, bitmapSize, 0, 0, bitmapSize, bitmapSize);
        canvas.drawBitmap(bitmap, centerX - radius, centerY - radius, paint);

        if (flagAxis) {
            int sx = (int) ((double) radius * Math.sin(angleX));
            int sy = (int) ((double) radius * Math.cos(angleX));
            setPaintColor(paint, 0xffffff00);
            canvas.drawLine(centerX - sx * 2, centerY - sy * 2, centerX - sx, centerY - sy, paint);
            canvas.drawLine(centerX + sx, centerY + sy, centerX + sx * 2, centerY + sy * 2, paint);
        }
    }


    /**
     * angleZ, angleX and illumination feed drawShadedDisk. angleW is the rotation passed to the
     * map and ring renderers, flagLine requests the axis marker, and flagZ turns on the Mars
     * texture.
     */
    public void drawPlanet(Canvas canvas, Paint paint, PlanetEphemeris.Planet planet, int cx, int cy, int radius,
                           float angleZ, float angleX, float angleW, float illumination,
                           Calendar calendar, boolean flagLine, boolean flagZ) {
        // A radius below 1 would give an empty disk and zero divisors in the texture paths;
        // clamping it keeps every branch drawable.
        if (radius < 1) radius = 1;
        if (filled) {
            switch (planet) {
                case MOON:
                case MERCURY:
                case VENUS:
                    drawShadedDisk(canvas, paint, planet.getIndex(), cx, cy, radius, angleZ, angleX, illumination, flagLine, false);
                    break;
                case MARS:
                    // Order matters. The map is drawn first; then the shaded disk, with flagZ
                    // true, paints the planet-colour side with alpha 0 and the rest opaque, so the
                    // texture shows only on that side. The axis comes from the shaded disk, which
                    // is why the map call passes false.
                    if (flagZ) {
                        drawMarsMap(canvas, paint, cx, cy, radius, angleX, angleW, calendar, false);
                        drawShadedDisk(canvas, paint, planet.getIndex(), cx, cy, radius, angleZ, angleX, illumination, flagLine, true);
                    } else {
                        drawShadedDisk(canvas, paint, planet.getIndex(), cx, cy, radius, angleZ, angleX, illumination, flagLine, false);
                    }
                    break;
                case JUPITER:
                    // Arguments bind by position: drawJupiterMap's angleZ receives angleW.
                    drawJupiterMap(canvas, paint, cx, cy, radius, angleX, angleW, calendar, flagLine);
                    break;
                case SATURN:
                    // A one-pixel Saturn is drawn as a plain circle instead of the 6·radius-wide
                    // ring bitmap.
                    if (radius > 1) {
                        // Arguments bind by position: drawRingedPlanet's angleY, which rotates the
                        // ring image and its axis, receives angleX, and its angleX, whose sine
                        // flattens the rings, receives angleW.
                        drawRingedPlanet(canvas, paint, cx, cy, radius, angleX, angleW, flagLine);
                    } else {
                        setPaintColor(paint, 0xfffa9632);
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawCircle(cx, cy, radius, paint);
                    }
                    break;
                case URANUS:
                    setPaintColor(paint, 0xffa0a0ff);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(cx, cy, radius, paint);
                    break;
                case NEPTUNE:
                    setPaintColor(paint, 0xff8080ff);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(cx, cy, radius, paint);
                    break;
                case PLUTO:
                    setPaintColor(paint, 0xffc0a040);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(cx, cy, radius, paint);
                    break;
                default:
                    break;
            }
        } else {
            // In unfilled mode Mercury, Venus and Mars become 4-pixel dots and Jupiter and Saturn
            // become fixed icons that ignore radius. The Moon, Uranus, Neptune and Pluto still
            // scale with radius.
            switch (planet) {
                case MOON:
                    drawShadedDisk(canvas, paint, planet.getIndex(), cx, cy, radius, angleZ, angleX, illumination, flagLine, false);
                    break;
                case MERCURY:
                    setPaintColor(paint, 0xff6464ff);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(cx, cy, 4, paint);
                    break;
                case VENUS:
                    setPaintColor(paint, 0xffffff64);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(cx, cy, 4, paint);
                    break;
                case MARS:
                    setPaintColor(paint, 0xffff8040);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(cx, cy, 4, paint);
                    break;
                // Horizontal runs and single points around (cx, cy) form an icon within ±7 pixels.
                // Canvas.drawLine ignores the paint style, so none is set here.
                case JUPITER:
                    setPaintColor(paint, 0xff804000);
                    canvas.drawLine(cx - 6, cy - 2, cx + 6, cy - 2, paint);
                    canvas.drawLine(cx - 7, cy - 1, cx + 7, cy - 1, paint);
                    canvas.drawLine(cx - 6, cy + 2, cx + 6, cy + 2, paint);
                    canvas.drawLine(cx - 6, cy + 3, cx + 6, cy + 3, paint);
                    setPaintColor(paint, 0xffffe0c0);
                    canvas.drawLine(cx - 5, cy + -5, cx + 5, cy + -5, paint);
                    canvas.drawLine(cx - 6, cy + -3, cx + 6, cy + -3, paint);
                    canvas.drawLine(cx - 7, cy + 0, cx + 7, cy + 0, paint);
                    canvas.drawLine(cx - 5, cy + 4, cx + 5, cy + 4, paint);
                    setPaintColor(paint, 0xffe0c060);
                    canvas.drawLine(cx - 3, cy + -6, cx + 3, cy + -6, paint);
                    canvas.drawLine(cx - 3, cy + 6, cx + 3, cy + 6, paint);
                    setPaintColor(paint, 0xffc0a040);
                    canvas.drawLine(cx - 1, cy + -7, cx + 1, cy + -7, paint);
                    canvas.drawLine(cx - 5, cy + -4, cx + 5, cy + -4, paint);
                    canvas.drawLine(cx - 7, cy + 1, cx + 7, cy + 1, paint);
                    canvas.drawLine(cx - 5, cy + 5, cx + 5, cy + 5, paint);
                    canvas.drawLine(cx - 1, cy + 7, cx + 1, cy + 7, paint);
                    canvas.drawLine(cx, cy + 3, cx + 2, cy + 3, paint);
                    drawPoint(canvas, paint, cx - 4, cy);
                    drawPoint(canvas, paint, cx - 1, cy);
                    drawPoint(canvas, paint, cx + 4, cy);
                    drawPoint(canvas, paint, cx + 7, cy);
                    setPaintColor(paint, 0xffe0c060);
                    drawPoint(canvas, paint, cx - 4, cy + 1);
                    drawPoint(canvas, paint, cx - 3, cy + 1);
                    drawPoint(canvas, paint, cx - 1, cy + 1);
                    drawPoint(canvas, paint, cx + 0, cy + 1);
                    drawPoint(canvas, paint, cx + 4, cy + 1);
                    drawPoint(canvas, paint, cx + 5, cy + 1);
                    drawPoint(canvas, paint, cx + 7, cy + 1);
                    break;
                // A filled 6-pixel disk comes first. The ring runs, which reach ±12 pixels, are
                // drawn after it, so they lie over the disk.
                case SATURN:
                    setPaintColor(paint, 0xffe0c000);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(cx, cy, 6, paint);
                    setPaintColor(paint, 0xffc0a000);
                    canvas.drawLine(cx - 3, cy + 0, cx + 3, cy + 0, paint);
                    canvas.drawLine(cx - 5, cy - 1, cx - 3, cy - 1, paint);
                    canvas.drawLine(cx + 5, cy - 1, cx + 3, cy - 1, paint);
                    setPaintColor(paint, 0xffe0e0e0);
                    canvas.drawLine(cx - 12, cy + 0, cx - 11, cy + 0, paint);
                    canvas.drawLine(cx + 12, cy + 0, cx + 11, cy + 0, paint);
                    canvas.drawLine(cx - 11, cy + 1, cx - 9, cy + 1, paint);
                    canvas.drawLine(cx + 11, cy + 1, cx + 9, cy + 1, paint);
                    canvas.drawLine(cx - 11, cy - 1, cx - 9, cy - 1, paint);
                    canvas.drawLine(cx + 11, cy - 1, cx + 9, cy - 1, paint);
                    canvas.drawLine(cx - 9, cy + 2, cx - 7, cy + 2, paint);
                    canvas.drawLine(cx + 9, cy + 2, cx + 7, cy + 2, paint);
                    canvas.drawLine(cx - 9, cy - 2, cx - 7, cy - 2, paint);
                    canvas.drawLine(cx + 9, cy - 2, cx + 7, cy - 2, paint);
                    canvas.drawLine(cx - 6, cy + 3, cx + 6, cy + 3, paint);
                    canvas.drawLine(cx - 6, cy - 3, cx - 5, cy - 3, paint);
                    canvas.drawLine(cx + 6, cy - 3, cx + 5, cy - 3, paint);
                    setPaintColor(paint, 0xffc0c0c0);
                    canvas.drawLine(cx - 10, cy + 0, cx - 9, cy + 0, paint);
                    canvas.drawLine(cx + 10, cy + 0, cx + 9, cy + 0, paint);
                    canvas.drawLine(cx - 8, cy + 1, cx - 7, cy + 1, paint);
                    canvas.drawLine(cx + 8, cy + 1, cx + 7, cy + 1, paint);
                    canvas.drawLine(cx - 8, cy - 1, cx - 7, cy - 1, paint);
                    canvas.drawLine(cx + 8, cy - 1, cx + 7, cy - 1, paint);
                    canvas.drawLine(cx - 6, cy + 2, cx - 5, cy + 2, paint);
                    canvas.drawLine(cx + 6, cy + 2, cx + 5, cy + 2, paint);
                    canvas.drawLine(cx - 6, cy - 2, cx - 5, cy - 2, paint);
                    canvas.drawLine(cx + 6, cy - 2, cx + 5, cy - 2, paint);
                    break;
                case URANUS:
                    setPaintColor(paint, 0xffa0a0ff);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(cx, cy, radius, paint);
                    break;
                case NEPTUNE:
                    setPaintColor(paint, 0xff8080ff);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(cx, cy, radius, paint);
                    break;
                case PLUTO:
                    setPaintColor(paint, 0xffc0a040);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(cx, cy, radius, paint);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Draws a single point through drawPoints, which takes interleaved x, y floats; each call
     * allocates a new two-element array.
     */
    public final void drawPoint(Canvas canvas, Paint paint, int x, int y) {
        float[] coords = new float[2];
        coords[0] = (float)x;
        coords[1] = (float)y;
        canvas.drawPoints(coords, paint);
    }


    /**
     * Fills the disk row by row and splits each row at up to two crossings of a boundary set by
     * angleZ and angleX, colouring the parts with colors[planetId] and 0xff323232. planetId
     * indexes a five-entry table, so it must be between 0 and 4.
     */
    public final void drawShadedDisk(Canvas canvas, Paint paint, int planetId, int cx, int cy, int radius,
                                float angleZ, float angleX, float zStar, boolean flagLine, boolean flagZ
    ) {
        int[] colors = new int[5];
        colors[0] = Color.argb( 255, 255, 255, 192);
        // A zStar between 0 and 1 keeps each channel within 0..255; for example, 0.5 gives (127,
        // 127, 96).
        colors[1] = Color.argb( 255, (int)(255.0f * zStar), (int)(255.0f * zStar), (int)(192.0f * zStar));
        colors[2] = Color.argb( 255, 100, 100, 255);
        colors[3] = Color.argb( 255, 255, 255, 100);
        colors[4] = Color.argb( 255, 255, 128, 64);
        // With flagZ set for Mars, its colour gets alpha 0, so that part leaves whatever is
        // already on the canvas.
        if (flagZ && planetId == PlanetEphemeris.Planet.MARS.getIndex()) {
            colors[planetId] = Color.argb(0, 0, 0, 0);
        }

        // Rows run dx = −radius..radius, and each is drawn on canvas row cy − dx, so a positive dx
        // lies above the centre.
        int mapWidth = radius;
        int mapHeight = radius;
        double mapRadiusSquared = (mapWidth * mapWidth);

        float angleYF = (float)angleZ;
        // A single one-turn shift maps angleZ from (π, 3π) into (−π, π); values at or below π are
        // kept.
        if (angleZ > Math.PI) {
            angleYF = (float)(angleZ - Math.PI * 2.0f);
        }

        double angleZ2 = (double)angleYF;

        double y;
        double z;

        // These sign flags pick the row layout later. direction is 1 when angleZ lies within a
        // quarter turn of zero. altDirection's sign follows angleX, and its magnitude is 2 beyond
        // ±π/2: angleX = 2.0 gives 2, and −0.3 gives −1.
        int direction = -1;
        if (angleZ2 >= -Math.PI/2.0 && angleZ2 < Math.PI/2.0) direction = 1;

        int altDirection = -1;
        if (angleX < -Math.PI/2.0) {
            altDirection = -2;
        } else if (angleX > Math.PI/2.0) {
            altDirection = 2;
        } else if (angleX >= 0) {
            altDirection = 1;
        }

        double finalRadius2 = (double)mapHeight;
        double sinA = Math.sin(angleX);
        double cosZ = Math.cos(angleX);
        double cosA = Math.cos(angleZ2);
        double sinAcosA = sinA * cosA;
        double cosAcosZ = cosA * cosZ;
        // F2 = cos²X + sin²X·cos²Z, which is at most 1. A row has crossings only while dx²/radius²
        // < F2, so rows near the top and bottom take the single-colour case.
        double F2 = cosZ * cosZ + sinAcosA * sinAcosA;

        // These exact poses draw only the right rim point of each row. The first colour covers
        // rows on and below the centre and the second covers rows above, and the method returns
        // before the axis lines, so flagLine has no effect here.
        if (angleZ2 == Math.PI/2.0 || angleZ2 == -Math.PI/2.0) {
            if (angleX == Math.PI/2.0) {
                setPaintColor(paint, 0xff606060);
                for (int dx = -mapHeight; dx <= mapHeight; dx++) {
                    int dy = (int) Math.sqrt(mapRadiusSquared - (float) (dx * dx));
                    canvas.drawLine(cx + dy, cy - dx, cx + dy, cy - dx, paint);
                    if (dx == 0) {
                        setPaintColor(paint, colors[planetId]);
                    }
                }
                return;
            } else if (angleX == -Math.PI/2.0) {
                setPaintColor(paint, 0xffffffc0);
                for (int dx = -mapHeight; dx <= mapHeight; dx++) {
                    int dy = (int) Math.sqrt(mapRadiusSquared - (float) (dx * dx));
                    canvas.drawLine(cx + dy, cy - dx, cx + dy, cy - dx, paint);
                    if (dx == 0) {
                        setPaintColor(paint, 0xff323232);
                    }
                }
                return;
            }
        }

        for (int dx = -mapHeight; dx <= mapHeight; dx++) {
            double dx2 = (float) (dx * dx);
            int dy = (int) Math.sqrt(mapRadiusSquared - dx2);
            int x2 = cx - dy;
            int x3 = cx + dy;

            // terminator crossing exists on this row only when z > 0
            z = F2 - dx2 / mapRadiusSquared;

            // With no crossing the whole row takes one colour: 0xff323232 when altDirection and dx
            // have opposite signs, e.g. angleX = 0.3 with dx = −4, a row below the centre.
            if (z <= 0.0) {
                if (altDirection * dx < 0) {
                    setPaintColor(paint, 0xff323232);
                } else {
                    setPaintColor(paint, colors[planetId]);
                }
                canvas.drawLine(x2, cy - dx, x3, cy - dx, paint);
            } else {
                // xA and xB are the two roots of the row's boundary in units of radius, zA and zB
                // are the matching depths, and xA4 and xB4 are the crossing offsets from cx in
                // pixels.
                y = (double) dx / finalRadius2;
                double yCosZ = y * cosZ;
                double xA = (yCosZ + Math.sqrt(z) * sinAcosA) / F2;
                double xB = (yCosZ - Math.sqrt(z) * sinAcosA) / F2;
                double zA = Math.sqrt(1.0 - (xA * xA));
                double zB = Math.sqrt(1.0 - (xB * xB));
                double xA4 = ((zA * cosAcosZ - xA * sinA) * finalRadius2);
                int xA3 = 0;
                if (xA4 > 0.0) {
                    xA3 = 1;
                } else if (xA4 < 0.0) {
                    xA3 = -1;
                }
                int xA2 = cx + (int) xA4;
                double xB4 = (finalRadius2 * (
                        cosAcosZ * zB -
                                xB * sinA)
                );
                int xB3 = 0;
                if (xB4 > 0.0) {
                    xB3 = 1;
                } else if (xB4 < 0.0) {
                    xB3 = -1;
                }
                int xB2 = cx + (int) xB4;

                // Rows with |y| ≤ |cos angleX| split once. If |altDirection| is 1, the planet
                // colour runs from xB2 to the right edge; otherwise it runs from the left edge to
                // xA2. With angleX = 0, angleZ = 0, radius 10 and dx = 5, xB2 = cx + 8 = x3, so
                // nearly the whole row gets 0xff323232. With angleZ near π/2, xB4 ≈ 0 and the row
                // splits at cx.
                if (Math.abs(y) <= Math.abs(cosZ)) {
                    if (Math.abs(altDirection) == 1) {
                        setPaintColor(paint, colors[planetId]);
                        canvas.drawLine(xB2, cy - dx, x3, cy - dx, paint);
                        setPaintColor(paint, 0xff323232);
                        canvas.drawLine(x2, cy - dx, xB2, cy - dx, paint);
                    } else {
                        setPaintColor(paint, colors[planetId]);
                        canvas.drawLine(x2, cy - dx, xA2, cy - dx, paint);
                        setPaintColor(paint, 0xff323232);
                        canvas.drawLine(xA2, cy - dx, x3, cy - dx, paint);
                    }
                } else if (altDirection > 0) {
                    if (direction > 0) {
                        if (dx > 0) {
                            setPaintColor(paint, colors[planetId]);
                            canvas.drawLine(x2, cy - dx, xA2, cy - dx, paint);
                            canvas.drawLine(xB2, cy - dx, x3, cy - dx, paint);
                            setPaintColor(paint, 0xff323232);
                            canvas.drawLine(xA2, cy - dx, xB2, cy - dx, paint);
                        } else {
                            setPaintColor(paint, 0xff323232);
                            canvas.drawLine(x2, cy - dx, x3, cy - dx, paint);
                        }
                    } else {
                        if (dx > 0) {
                            setPaintColor(paint, colors[planetId]);
                            canvas.drawLine(x2, cy - dx, x3, cy - dx, paint);
                        } else {
                            setPaintColor(paint, colors[planetId]);
                            canvas.drawLine(xB2, cy - dx, xA2, cy - dx, paint);
                            setPaintColor(paint, 0xff323232);
                            canvas.drawLine(x2, cy - dx, xB2, cy - dx, paint);
                            canvas.drawLine(xA2, cy - dx, x3, cy - dx, paint);
                        }
                    }
                } else {
                    if (direction > 0) {
                        if (dx > 0) {
                            setPaintColor(paint, 0xff323232);
                            canvas.drawLine(x2, cy - dx, x3, cy - dx, paint);
                        } else {
                            setPaintColor(paint, colors[planetId]);
                            canvas.drawLine(x2, cy - dx, xA2, cy - dx, paint);
                            canvas.drawLine(xB2, cy - dx, x3, cy - dx, paint);
                            setPaintColor(paint, 0xff323232);
                            canvas.drawLine(xA2, cy - dx, xB2, cy - dx, paint);
                        }
                    } else {
                        if (dx > 0) {
                            setPaintColor(paint, colors[planetId]);
                            canvas.drawLine(xB2, cy - dx, xA2, cy - dx, paint);
                            setPaintColor(paint, 0xff323232);
                            canvas.drawLine(x2, cy - dx, xB2, cy - dx, paint);
                            canvas.drawLine(xA2, cy - dx, x3, cy - dx, paint);
                        } else {
                            setPaintColor(paint, colors[planetId]);
                            canvas.drawLine(x2, cy - dx, x3, cy - dx, paint);
                        }
                    }
                }

            }
        }

        // The axis marker matches the map renderers and is drawn after the disk.
        if (flagLine) {
            int sx = (int) ((double) radius * Math.sin(angleX));
            int sy = (int) ((double) radius * Math.cos(angleX));
            setPaintColor(paint, 0xffffff00);
            canvas.drawLine(cx - sx * 2, cy - sy * 2, cx - sx, cy - sy, paint);
            canvas.drawLine(cx + sx, cy + sy, cx + sx * 2, cy + sy * 2, paint);
        }
    }


    /**
     * This is a plain filled disk, but its colour still passes through setPaintColor, so night
     * mode applies to it.
     */
    public void drawSun(Canvas canvas, Paint paint, int cx, int cy, int radius) {
        setPaintColor(paint, 0xffffffc0);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, radius, paint);
    }


    // Saturn with its rings
    public final void drawRingedPlanet(Canvas canvas, Paint paint, int cx, int cy,
                                  int radius, float angleY, float angleX, boolean flagAxis) {

        // The output bitmap is 2·bitmapSize = 6·radius wide and centred on (cx, cy), so it holds
        // the sampled disk of halfSize ≈ 2.5·radius pixels.
        final int bitmapSize  = (int)((float)radius * 3.0f);
        Bitmap bitmap = Bitmap.createBitmap(bitmapSize*2, bitmapSize*2, Bitmap.Config.ARGB_8888);
        int[] bitmapArray = new int[bitmapSize*2 * bitmapSize*2];

        final int mapWidth = 100;
        // The grid has its centre at cell 50, and each half is filled by mirroring. Java
        // zero-fills it, so when the build below is skipped every cell is 0 and nothing is copied
        // out.
        int[][] saturnMap = new int[mapWidth][mapWidth];

        // The grid is built only when angleX is more than one degree from π; otherwise the bitmap
        // stays transparent and only the axis marker can appear.
        if (Math.abs(Math.PI - angleX) > Math.PI / 180.0) {
            int[] saturnColors = new int[6];
            final int defaultRadius = 400;
            saturnColors[0] = Color.rgb(0, 0, 0);
            saturnColors[1] = Color.rgb(80, 80, 40);
            saturnColors[2] = Color.rgb(200, 200, 100);
            saturnColors[3] = Color.rgb(10, 10, 10);
            saturnColors[4] = Color.rgb(250, 250, 200);
            saturnColors[5] = Color.rgb(250, 150, 50);

            for (int dx = 0; dx < 100; dx++) {
                for (int dy = 0; dy < 100; dy++) {
                    saturnMap[dx][dy] = saturnColors[0];
                }
            }

            double sinAngleX = Math.sin(angleX);

            // These are squared radii in grid cells: 400·k² gives a radius of 20·k, e.g. 400 ×
            // 1.25² = 625, a radius of 25. The ring bounds are 25, 30, 38.8, 40 and 45 cells, and
            // r2[5] is the body at 20, all under the half-width of 50.
            double[] r2 = new double[6];
            r2[0] = (double)defaultRadius * 1.25 * 1.25;
            r2[1] = (double)defaultRadius * 1.50 * 1.50;
            r2[2] = (double)defaultRadius * 1.94 * 1.94;
            r2[3] = (double)defaultRadius * 2.00 * 2.00;
            r2[4] = (double)defaultRadius * 2.25 * 2.25;
            r2[5] = (double)defaultRadius * 1.00 * 1.00;

            // For each column offset dx, mirrored to 50 ± dx, every ring whose radius exceeds dx
            // gives a half-height in the second index. That half-height is flattened by
            // sin(angleX) for the rings but not for the body.
            for (int dx = 0; dx < mapWidth/2; dx++) {
                double dxf = (double) Math.abs((float) dx);
                double dxf2 = dxf * dxf;
                int[] xA = new int[6];
                // each ring continues from where the previous one ended
                int ringStart = 0;
                for (int i = 0; i < r2.length; i++) {
                    double y2 = r2[i] - dxf2;
                    if (y2 > 0.0) {
                        double dyf = Math.sqrt(y2);
                        if (i != 5) {
                            dyf *= sinAngleX;
                        }
                        int dy = (int) dyf;
                        xA[i] = Math.abs(dy);
                        // The body comes last. On the side chosen by the sign of sin(angleX), it
                        // fills only cells that still hold saturnColors[0], leaving ring cells in
                        // front; on the other side it overwrites them. The centre cell n = 0 is
                        // always filled only when still background-coloured.
                        if (i == 5) {
                            if (sinAngleX < 0.0) {
                                for (int n = 0; n < xA[i]; n++) {
                                    if (saturnMap[mapWidth /2 + dx][mapWidth /2 + n] == saturnColors[0]) {
                                        saturnMap[mapWidth /2 + dx][mapWidth /2 + n] = saturnColors[i];
                                    }
                                    if (saturnMap[mapWidth /2 - dx][mapWidth /2 + n] == saturnColors[0]) {
                                        saturnMap[mapWidth /2 - dx][mapWidth /2 + n] = saturnColors[i];
                                    }
                                    if (n != 0) {
                                        saturnMap[mapWidth /2 + dx][mapWidth /2 - n] = saturnColors[i];
                                        saturnMap[mapWidth /2 - dx][mapWidth /2 - n] = saturnColors[i];
                                    }
                                }
                            } else {
                                for (int n = 0; n < xA[i]; n++) {
                                    if (n != 0) {
                                        saturnMap[mapWidth /2 + dx][mapWidth /2 + n] = saturnColors[i];
                                        saturnMap[mapWidth /2 - dx][mapWidth /2 + n] = saturnColors[i];
                                    }
                                    if (saturnMap[mapWidth /2 + dx][mapWidth /2 - n] == saturnColors[0]) {
                                        saturnMap[mapWidth /2 + dx][mapWidth /2 - n] = saturnColors[i];
                                    }
                                    if (saturnMap[mapWidth /2 - dx][mapWidth /2 - n] == saturnColors[0]) {
                                        saturnMap[mapWidth /2 - dx][mapWidth /2 - n] = saturnColors[i];
                                    }
                                }
                            }
                        } else {
                            // With sin(angleX) = 1 and dx = 0, ring 0 fills 0..25, ring 1 fills
                            // 25..30 and ring 2 fills 30..38. The step back after each loop makes
                            // neighbouring rings share a boundary cell. Ring 0 uses
                            // saturnColors[0], so its cells stay background-coloured until the
                            // body fills them.
                            for (; ringStart <= xA[i]; ringStart++) {
                                saturnMap[mapWidth /2 + dx][mapWidth /2 + ringStart] = saturnColors[i];
                                saturnMap[mapWidth /2 - dx][mapWidth /2 + ringStart] = saturnColors[i];
                                saturnMap[mapWidth /2 + dx][mapWidth /2 - ringStart] = saturnColors[i];
                                saturnMap[mapWidth /2 - dx][mapWidth /2 - ringStart] = saturnColors[i];
                            }
                            ringStart--;
                        }
                    }
                }
            }
        }

        final int mtx = mapWidth / 2;
        final int mty = mapWidth / 2;

        double angleX2 = angleY;
        double sinAH = Math.sin(angleX2);
        double cosAH = Math.cos(angleX2);
        double xDim = 20;
        double sinXA = sinAH * xDim / (double) radius;

        double cosXA = cosAH * (double)xDim / (double) radius;

        // halfSize is computed with integer steps, so radius 10 gives 25 pixels. Each pixel step
        // moves 20/radius grid cells, so the sampled disk reaches 50 cells from the grid centre.
        int halfSize = radius * mapWidth / 2 / 20;
        for (int dx = -halfSize; dx <= halfSize; dx++) {
            double yA2 = halfSize * halfSize - dx * dx;
            if (yA2 > 0.0) {
                int mty2A = (int)Math.sqrt(yA2);
                for (int dy = -mty2A; dy <= mty2A; dy++) {
                    // Rotating by angleY keeps the offset length at most halfSize·20/radius ≤ 50,
                    // and the casts truncate toward zero, so indices never drop below 0; only the
                    // value 100 needs the bound test. The second index is flipped, so larger grid
                    // values appear higher in the bitmap.
                    int my2A = mtx + (int)((double)dx * cosXA - (double)dy * sinXA);
                    int me2A = mty - (int)((double)dy * cosXA + (double)dx * sinXA);
                    if (my2A < mapWidth && me2A < mapWidth) {
                        int c = saturnMap[my2A][me2A];
                        int cr = (c >> 16) & 255;
                        int cg = (c >> 8) & 255;
                        int cb = (c & 255);
                        // Near-black cells, including saturnColors[0], are skipped and stay
                        // transparent; saturnColors[3], at 10 per channel, passes the test.
                        if (cr > 2 || cg > 2 || cb > 2) {
                            // Both offsets are bitmapSize, which is at least halfSize, so every
                            // index stays inside the 2·bitmapSize square.
                            bitmapArray[dx + bitmapSize + (dy + bitmapSize) * (bitmapSize * 2)] = toGrayscale(c);
                        }
                    }
                }
            }
        }

        // The bitmap's top-left goes to (cx − bitmapSize, cy − bitmapSize), which places the grid
        // centre on (cx, cy).
        bitmap.setPixels(bitmapArray, 0, bitmapSize*2, 0, 0, bitmapSize*2, bitmapSize*2);
        canvas.drawBitmap(bitmap, cx - bitmapSize, cy - bitmapSize, paint);

        if (flagAxis) {
            // The axis uses angleY, the same angle that rotates the grid image.
            int sx = (int) ((double) radius * Math.sin(angleY));
            int sy = (int) ((double) radius * Math.cos(angleY));
            setPaintColor(paint, 0xffffff00);
            canvas.drawLine(cx - sx * 2, cy - sy * 2, cx - sx, cy - sy, paint);
            canvas.drawLine(cx + sx, cy + sy, cx + sx * 2, cy + sy * 2, paint);
        }
    }


    /**
     * Unpacks the channels and passes them to toDisplayColor. Outside night mode the result has
     * alpha 255 and the same red, green and blue.
     */
    public int toGrayscale(int c) {
        int r = Color.red(c);
        int g = Color.green(c);
        int b = Color.blue(c);
        return toDisplayColor(r, g, b);
    }


    /**
     * In night mode only red is kept, set to the integer average of the channels times the factor:
     * (200, 100, 0) averages 100 and gives red 70. Otherwise the channels are packed with alpha
     * 255.
     */
    public int toDisplayColor(int r, int g, int b) {
        int color;
        if (nightMode) {
            int y = (int) ((r+g+b) / 3 * 0.7058823529411765);
            color = Color.argb(255, y, 0, 0);
        } else {
            color = Color.argb( 255, r, g, b);
        }
        return color;
    }


    /**
     * Every paint colour in this class goes through here; the packed ARGB value is split so
     * applyPaintColor can apply night mode while keeping the given alpha.
     */
    public void setPaintColor(Paint paint, int c) {
        int r = Color.red(c);
        int g = Color.green(c);
        int b = Color.blue(c);
        int a = Color.alpha(c);
        applyPaintColor(paint, a, r, g, b);
    }


    /**
     * setColor sets all four channels, so the final alpha is a in both branches; a = 0 therefore
     * still yields a transparent paint. Night mode uses the same red-only formula as
     * toDisplayColor.
     */
    public void applyPaintColor(Paint paint, int a, int r, int g, int b) {
        if (nightMode) {
            int y = (int) ((r+g+b) / 3 * 0.7058823529411765);
            paint.setColor(Color.argb(a, y, 0, 0));
        } else {
            paint.setAlpha(255);
            paint.setColor(Color.argb(a, r, g, b));
        }
    }



}
