/*
 * Places one text label for each constellation from the ConstellationCatalog singleton and draws
 * it as a textured point sprite. The constructor creates each StarLabel in catalog order from the
 * constellation's coordinates, and loadTextures renders each name into its own texture in that
 * same order. draw passes each label's position in the list as its texture index, so the labels
 * list and the textures array must stay aligned. GL calls need a current context.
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
import java.util.ArrayList;
import java.util.Iterator;

import unnamed.ConstellationCatalog;

public class StarLabelRenderer {
    public ChartState ringPoints;
    public ConstellationCatalog catalog;
    public ArrayList labels;
    /**
     * Sized to the catalog count, but every entry is 0 until loadTextures runs, so drawing earlier
     * binds texture name 0.
     */
    public int[] textures;

    public class StarLabel {
        public final float scale;
        public FloatBuffer pos;

        public StarLabel(ConstellationCatalog.Constellation c, int i) {
            this.scale = 1.2f;
            ByteBuffer bb = ByteBuffer.allocateDirect(12);
            bb.order(ByteOrder.nativeOrder());
            this.pos = bb.asFloatBuffer();
            // Catalog (x, y, z) is mapped to (-x, z, y) in chart space
            this.pos.put(this.scale * ((float) (-c.coordinates[0])));
            // For catalog coordinates (1, 2, 3) this yields (-1.2, 3.6, 2.4).
            this.pos.put(((float) c.coordinates[2]) * this.scale);
            this.pos.put(((float) c.coordinates[1]) * this.scale);
            this.pos.position(0);
        }

        /**
         * index selects this label's texture from the outer renderer's array, so it must equal the
         * label's position in catalog order.
         */
        public void draw(ShaderManager.ProgramHandles prog, int index, float relativeScale) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, StarLabelRenderer.this.textures[index]);
            GLES20.glUniform1i(prog.texLocation, 0);
            // Sprite size is 200 pixels times relativeScale, twice the compass label size.
            GLES20.glUniform1f(prog.pointSizeLocation, 200.0f * relativeScale);
            GLES20.glVertexAttribPointer(prog.positionLocation, 3, GLES20.GL_FLOAT, false, 0, this.pos);
            GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 1);
        }
    }

    public StarLabelRenderer() {
        this.ringPoints = new ChartState();
        this.labels = new ArrayList();
        this.catalog = ConstellationCatalog.getInstance();
        this.textures = new int[this.catalog.constellations.length];
        for (int i = 0; i < this.catalog.constellations.length; i++) {
            this.labels.add(new StarLabel(this.catalog.constellations[i], i));
        }
    }

    public void draw(ShaderManager.ProgramHandles prog, float relativeScale) {
        int i = 0;
        Iterator iterator = this.labels.iterator();
        while (iterator.hasNext()) {
            StarLabel l = (StarLabel) iterator.next();
            l.draw(prog, i, relativeScale);
            i++;
        }
    }

    /**
     * pLang must be a valid index into every constellation's names array; scale only multiplies
     * the 24-pixel text size.
     */
    public void loadTextures(int pLang, float scale) {
        int[] labelTextures = new int[this.catalog.constellations.length];
        GLES20.glGenTextures(this.catalog.constellations.length, labelTextures, 0);
        for (int i = 0; i < this.catalog.constellations.length; i++) {
            this.textures[i] = labelTextures[i];
            Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setTextSize(24.0f * scale);
            paint.setAntiAlias(true);
            paint.setColor(Color.rgb(100, 100, 200));
            // Text starts at x = 50 with its baseline at y = 115 in a 256-pixel bitmap, so it is
            // not centred, and anything wider than 206 pixels is clipped.
            canvas.drawText(this.catalog.constellations[i].names[pLang], 50.0f, 115.0f, paint);
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textures[i]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            bitmap.recycle();
        }
    }
}
