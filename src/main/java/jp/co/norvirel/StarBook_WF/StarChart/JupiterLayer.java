/*
 * Draws Jupiter on top of the ring-layer base class. The disc texture is painted at the
 * ephemeris's central meridian and is dropped whenever setTime runs. The four moons are placed on
 * every draw from circular mean motions, offset by the ephemeris's jupiterPhase. The ephemeris
 * must have run computePositions first, because updateMoons reads positions, timeMillis and
 * jupiterPhase from it. drawMoons draws only the moons whose side matches front, so a caller must
 * call it once each way to show all four.
 */
package jp.co.norvirel.StarBook_WF.StarChart;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Calendar;

import unnamed.AppSettings;

/**
 * Jupiter's disc, painted with its surface map at the central meridian, and the four Galilean
 * moons (mean circular orbits) as named points beside it, in front of the disc or behind it.
 */
public class JupiterLayer extends SaturnRing {
    // Orbit radii in Jupiter radii, longitudes at J2000 and daily motions, degrees.
    static final double[] RADIUS = {5.9057, 9.3966, 14.9883, 26.3627};
    /**
     * Entries line up by index across RADIUS, LONGITUDE, MOTION, AppSettings.moonNames and
     * moonTextures.
     */
    static final double[] LONGITUDE = {163.8069, 358.4140, 5.7176, 224.8092};
    static final double[] MOTION = {203.4058646, 101.2916335, 50.2345180, 21.4879800};

    public int language;
    public Calendar time;
    public int[] moonTextures;
    public FloatBuffer[] moonVertices = new FloatBuffer[4];
    /**
     * Rewritten by updateMoons on every drawMoons call.
     */
    public boolean[] moonInFront = new boolean[4];

    public JupiterLayer(PlanetEphemeris ephemeris, int language) {
        super(PlanetEphemeris.Planet.JUPITER.getIndex(), ephemeris);
        this.language = language;
    }

    /** Repaints the disc at the next draw (the central meridian turns with time). */
    public void setTime(Calendar time) {
        this.time = time;
        if (textureId > 0) {
            // Needs the GL context current, as every GLES20 call does; textureId 0 marks no
            // texture.
            GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
            textureId = 0;
        }
    }

    @Override
    public void createTexture() {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        textureId = ids[0];
        Bitmap bitmap = Bitmap.createBitmap(textureSize, textureSize, Bitmap.Config.ARGB_8888);
        // The disc is centred in the square bitmap with a radius of one fifth of its side; with no
        // time set, the current clock is used.
        new PlanetRenderer().drawPlanet(new Canvas(bitmap), new Paint(), PlanetEphemeris.Planet.JUPITER,
                textureSize / 2, textureSize / 2, textureSize / 5, ephemeris.centralMeridian, (float) Math.PI / 2,
                ephemeris.centralMeridian, 1.0f, time != null ? time : Calendar.getInstance(), false, false);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();
    }

    /** Places the moons around the disc: west on the side of decreasing RA, as seen now. */
    public void updateMoons() {
        ChartState.SkyCoord jupiter = ephemeris.positions[planetIndex];
        // Days from J2000 (MJD 51544.5) less the light time, since light covers about 173 AU a
        // day; at 5 AU this sets the moons back about 0.029 days.
        double d = ephemeris.timeMillis / 86400000.0 - 51544.5 - jupiter.distance / 173.0;
        double size = computeAngle(planetIndex);
        double radius = ringRadius + jupiter.distance / 30.0;
        for (int i = 0; i < 4; i++) {
            // The mean longitude grows linearly with d, and the added jupiterPhase turns it into
            // the angle seen from the Earth.
            double u = Math.toRadians(LONGITUDE[i] + MOTION[i] * d + ephemeris.jupiterPhase);
            // sin u gives the sideways offset in Jupiter radii, scaled by size, and cos u < 0
            // counts as the near side; at u = 90° the offset is the full orbit radius and cos u =
            // 0, so that moon counts as behind.
            double west = RADIUS[i] * Math.sin(u) * size;
            moonInFront[i] = Math.cos(u) < 0.0;
            // Dividing by cos latitude widens the RA step so the offset on the sky stays the same
            // away from the equator.
            ChartState.Vector v = converter.toVector(new ChartState.SkyCoord(radius,
                    jupiter.longitude - west / Math.cos(jupiter.latitude), jupiter.latitude));
            moonVertices[i] = ByteBuffer.allocateDirect(12).order(ByteOrder.nativeOrder()).asFloatBuffer();
            // Same (-x, z, y) axis order as the DeepSkyLayer vertices, so the layers line up.
            moonVertices[i].put((float) -v.x).put((float) v.z).put((float) v.y);
            moonVertices[i].position(0);
        }
    }

    /** The moons in front of the disc (front) or behind it; needs GL for the name sprites. */
    public void drawMoons(ShaderManager.ProgramHandles h, boolean front, float zoom) {
        if (ephemeris == null) return;
        // The name sprites are made once, on the first draw, and reused afterwards.
        if (moonTextures == null) {
            moonTextures = new int[4];
            GLES20.glGenTextures(4, moonTextures, 0);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setTextSize(20);
            paint.setColor(Color.rgb(220, 220, 200));
            for (int i = 0; i < 4; i++) {
                Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // A dot at the centre of the 128-pixel bitmap with the name starting just to its
                // right; a null name leaves only the dot.
                canvas.drawCircle(64, 64, 3, paint);
                if (AppSettings.moonNames[i] != null) canvas.drawText(AppSettings.moonNames[i], 70, 60, paint);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, moonTextures[i]);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                bitmap.recycle();
            }
        }
        updateMoons();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glUniform1i(h.texLocation, 0);
        // 128 matches the bitmap size, so the sprite maps one texel per pixel.
        GLES20.glUniform1f(h.pointSizeLocation, 128.0f);
        for (int i = 0; i < 4; i++) {
            if (moonInFront[i] != front) continue;
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, moonTextures[i]);
            GLES20.glVertexAttribPointer(h.positionLocation, 3, GLES20.GL_FLOAT, false, 0, moonVertices[i]);
            GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 1);
        }
    }
}
