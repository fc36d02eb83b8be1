/*
 * Builds one record per catalogued Messier object, precessing its catalogue vector with the matrix
 * passed to the constructor. Each record keeps a spherical position for hit-testing and a
 * one-point GL vertex buffer for drawing. loadIcons must run with a GL context current before draw
 * does anything, since draw returns at once while iconIds is null. search scans the same records,
 * writes foundRa and foundDec, and adds any hit to the StarCatalog entries.
 */
package jp.co.norvirel.StarBook_WF.StarChart;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import jp.co.norvirel.StarBook_WF.StarCatalog;
import unnamed.Catalog;

/**
 * The Messier objects: a type icon and an "M n" label per object, as point sprites at their
 * positions precessed to the chart's date, and the search of what lies under a point.
 */
public class DeepSkyLayer {
    public double foundRa, foundDec;
    public ChartState cs = new ChartState();
    public ArrayList<Messier> objects = new ArrayList<>();
    public int[] iconIds;

    public class Messier {
        public int number;
        public int type;
        public ChartState.SkyCoord position;
        public FloatBuffer vertex;
        public int labelId;
    }

    public DeepSkyLayer(ChartState.Matrix precession) {
        Catalog catalog = Catalog.getInstance();
        // Slot 0 is skipped, and a negative index marks a number that has no entry.
        for (int m = 1; m < catalog.indexByNumber.length; m++) {
            if (catalog.indexByNumber[m] < 0) continue;
            Catalog.CatalogEntry e = catalog.entries[catalog.indexByNumber[m]];
            Messier o = new Messier();
            o.number = m;
            // Types 1 to 5 pick icons 0 to 4; any other value falls back to icon 1.
            o.type = e.type >= 1 && e.type <= 5 ? e.type - 1 : 1;
            ChartState.Vector v = cs.apply(precession, cs.vector(e.position[0], e.position[1], e.position[2]));
            o.position = cs.toSpherical(v);
            o.vertex = ByteBuffer.allocateDirect(12).order(ByteOrder.nativeOrder()).asFloatBuffer();
            // Three floats (12 bytes) in native order in a direct buffer, the form
            // glVertexAttribPointer reads; the axes go out as (-x, z, y), doubled, the same swap
            // JupiterLayer uses for its moons.
            o.vertex.put((float) -v.x * 2f).put((float) v.z * 2f).put((float) v.y * 2f);
            // Rewinds after the puts so GL reads from the first float.
            o.vertex.position(0);
            objects.add(o);
        }
    }

    /** Type icons (galaxy, nebula, planetary nebula, open and globular cluster) and labels; GL. */
    public void loadIcons(Resources res, int[] icons) {
        iconIds = new int[icons.length];
        GLES20.glGenTextures(icons.length, iconIds, 0);
        for (int i = 0; i < icons.length; i++) {
            // draw later indexes iconIds with types 0 to 4, so icons needs at least five entries.
            upload(iconIds[i], BitmapFactory.decodeResource(res, icons[i]));
        }
        int[] labels = new int[objects.size()];
        GLES20.glGenTextures(labels.length, labels, 0);
        Paint paint = new Paint();
        paint.setTextSize(24);
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(100, 100, 255));
        for (int i = 0; i < labels.length; i++) {
            Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
            // Each label gets its own 256x256 bitmap, with the text drawn from x 90 on baseline
            // 120.
            new Canvas(bitmap).drawText("M" + objects.get(i).number, 90, 120, paint);
            objects.get(i).labelId = labels[i];
            upload(labels[i], bitmap);
            // texImage2D has copied the pixels into GL, so the bitmap can be freed at once.
            bitmap.recycle();
        }
    }

    private static void upload(int id, Bitmap bitmap) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
        // No mipmaps are generated, so the minification filter must be non-mipmapped; otherwise
        // the texture is incomplete.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }

    public void draw(ShaderManager.ProgramHandles h, int level, float scale, boolean showLabels) {
        if (iconIds == null) return;
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glUniform1i(h.texLocation, 0);
        for (Messier o : objects) {
            // Both sprites of an object share its single vertex.
            GLES20.glVertexAttribPointer(h.positionLocation, 3, GLES20.GL_FLOAT, false, 0, o.vertex);
            if (showLabels) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, o.labelId);
                // The label sprite is larger than the icon and is drawn first, so the icon is
                // drawn over its centre.
                GLES20.glUniform1f(h.pointSizeLocation, 200.0f * scale);
                GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 1);
            }
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, iconIds[o.type]);
            GLES20.glUniform1f(h.pointSizeLocation, 150.0f * scale);
            GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 1);
        }
    }

    /**
     * The Messier object nearest to center within radius (radians): its name twice, or "---",
     * and foundRa/foundDec in degrees; the hit joins the search results.
     */
    public String[] search(double radius, ChartState.SkyCoord center, double[] position) {
        String[] names = {"---", "---"};
        double best = radius;
        for (Messier o : objects) {
            double dLon = Math.abs(o.position.longitude - center.longitude);
            // The longitude difference is wrapped the short way round: 0.01 against 6.28 gives
            // 6.27, then 2π - 6.27 ≈ 0.013.
            if (dLon > Math.PI) dLon = 2.0 * Math.PI - dLon;
            // Scaling by cos latitude turns the longitude gap into an arc on the sky, so the
            // distance is a flat-sky approximation suited to small radii.
            dLon *= Math.cos(o.position.latitude);
            double d = Math.hypot(dLon, o.position.latitude - center.latitude);
            // Strict <: an object exactly at radius is missed, and a tie keeps the earlier object.
            if (d < best) {
                best = d;
                names[0] = names[1] = "M" + o.number;
                // foundRa and foundDec change only on a hit; when nothing is found they keep their
                // last values.
                foundRa = Math.toDegrees(o.position.longitude);
                foundDec = Math.toDegrees(o.position.latitude);
            }
        }
        if (!names[0].equals("---")) {
            StarCatalog.getInstance().entries.add(new StarCatalog.Star(foundRa, foundDec, names[0], names[1], 3, 0));
        }
        return names;
    }
}
