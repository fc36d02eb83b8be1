/*
 * Sorts catalogue stars into ten magnitude buffers and draws them as textured points. load
 * precesses each star, adds it to the bucket of its magnitude, and turns each bucket into a direct
 * float buffer with its point count. setTextures uploads the sprites on the GL thread. draw
 * returns at once until setTextures has run, skips buckets with a count of 0, and picks a sprite
 * and a point size for each bucket from bright to faint.
 */
package jp.co.norvirel.StarBook_WF.StarChart;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import unnamed.SkyCatalog;

/**
 * The stars of the catalogue as point sprites, one buffer per whole magnitude so that each
 * magnitude gets its own point size. Stars fainter than the level given to draw are left out.
 */
public class StarField {
    public static final int BUCKETS = 10; // magnitude -1 and brighter, 0, 1, … 8
    public FloatBuffer[] buckets = new FloatBuffer[BUCKETS];
    public int[] counts = new int[BUCKETS];
    public int[] textureIds;

    /** Uploads the sprites: [0] for faint stars, [1] for the bright ones. Needs GL. */
    public void setTextures(Bitmap[] bitmaps) {
        textureIds = new int[bitmaps.length];
        GLES20.glGenTextures(bitmaps.length, textureIds, 0);
        for (int i = 0; i < bitmaps.length; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[i]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmaps[i], 0);
        }
    }

    /** Sorts the catalogue's stars into the magnitude buffers, precessed to the chart's date. */
    public void load(ChartState.Matrix precession, SkyCatalog catalog) {
        ChartState cs = new ChartState();
        ArrayList<ArrayList<Float>> lists = new ArrayList<>();
        for (int b = 0; b < BUCKETS; b++) lists.add(new ArrayList<Float>());
        for (SkyCatalog.Star star : catalog.stars) {
            // The placeholders' magnitude (99) falls past the last bucket.
            int b = (int) Math.floor(star.magnitude / 10.0) + 1;
            if (b < 0) b = 0;
            if (b >= BUCKETS) continue;
            ChartState.Vector v = cs.apply(precession,
                    cs.vector(star.coordinates[0], star.coordinates[1], star.coordinates[2]));
            // Each star adds three floats, its vector in the order (−x, z, y), the same axis order
            // UserObjectLayer uses for RA/Dec objects.
            lists.get(b).add((float) -v.x);
            lists.get(b).add((float) v.z);
            lists.get(b).add((float) v.y);
        }
        for (int b = 0; b < BUCKETS; b++) {
            ArrayList<Float> list = lists.get(b);
            // Direct buffers in native byte order, 4 bytes a float, because GL reads these vertex
            // arrays from client memory; an empty bucket gets a zero-length buffer and a count of
            // 0.
            buckets[b] = ByteBuffer.allocateDirect(list.size() * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            for (Float f : list) buckets[b].put(f);
            buckets[b].position(0);
            counts[b] = list.size() / 3;
        }
    }

    /** Draws the stars down to magnitude level; brighter stars get larger points. */
    public void draw(ShaderManager.ProgramHandles h, int level, float scale) {
        if (textureIds == null) return;
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glUniform1i(h.texLocation, 0);
        for (int b = 0; b < BUCKETS && b <= level + 1; b++) {
            if (counts[b] == 0) continue;
            // Buckets 0 and 1 take the last sprite and all the others take the first; with a
            // single bitmap, every bucket uses it.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[b < 2 ? textureIds.length - 1 : 0]);
            // The point size falls by 4 pixels (times scale) per bucket: at level 5, bucket 0 gets
            // 32 and bucket 6, the faintest drawn, gets 8.
            GLES20.glUniform1f(h.pointSizeLocation, (level + 3 - b) * 4.0f * scale);
            GLES20.glVertexAttribPointer(h.positionLocation, 3, GLES20.GL_FLOAT, false, 0, buckets[b]);
            GLES20.glDrawArrays(GLES20.GL_POINTS, 0, counts[b]);
        }
    }
}
