/*
 * Draws a compass on the horizon plane y = 0: a ring line at radius 0.8 and eight direction words
 * shown as textured point sprites every 45 degrees around it. The ring is built in the
 * constructor, but the labels list stays empty until loadLabelTextures creates one GL texture per
 * word and adds a DirectionLabel for it. drawRing and drawLabels then only set vertex pointers,
 * uniforms and textures on a program whose handles the caller supplies. Every GLES20 call here,
 * including the texture upload, needs a current GL context on the calling thread.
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

public class CompassRenderer {
    public HorizonRing ring;
    /**
     * Holds DirectionLabel objects and is filled only by loadLabelTextures, so drawLabels draws
     * nothing before that call, and each further call adds eight more labels.
     */
    public ArrayList labels = new ArrayList();
    /**
     * The ring and label positions use the literal 0.8f, which equals this radius, rather than
     * reading this field.
     */
    public final float r = 0.8f;

    public class DirectionLabel {
        public FloatBuffer pos;
        public int texId;

        /**
         * p is one x, y, z position; the 12-byte direct native-order buffer holds exactly three
         * floats, so a longer array throws BufferOverflowException, and rewinding to 0 lets GL
         * read from the first float.
         */
        public DirectionLabel(int t, float[] p) {
            this.texId = t;
            ByteBuffer bb = ByteBuffer.allocateDirect(12);
            bb.order(ByteOrder.nativeOrder());
            this.pos = bb.asFloatBuffer();
            this.pos.put(p);
            this.pos.position(0);
        }

        public void draw(ShaderManager.ProgramHandles prog, float relativeScale) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.texId);
            GLES20.glUniform1i(prog.texLocation, 0);
            // Sprite size is 100 pixels times the caller's scale, e.g. relativeScale 0.5 gives
            // 50-pixel labels.
            GLES20.glUniform1f(prog.pointSizeLocation, 100.0f * relativeScale);
            GLES20.glVertexAttribPointer(prog.positionLocation, 3, GLES20.GL_FLOAT, false, 0, this.pos);
            GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 1);
        }
    }

    public void loadLabelTextures(int pLang) {
        String[][] labelStrings = {new String[]{"南", "南西", "西", "北西", "北", "北東", "東", "南東"}, new String[]{"S", "SW", "W", "NW", "N", "NE", "E", "SE"}};
        // Any language other than 0 uses the English set
        if (pLang >= 1) {
            pLang = 1;
        }
        // Index 0 selects the Japanese words and index 1 the English ones; a negative pLang is not
        // clamped and throws ArrayIndexOutOfBoundsException here.
        String[] langLabels = labelStrings[pLang];
        int[] labelTextures = new int[langLabels.length];
        GLES20.glGenTextures(langLabels.length, labelTextures, 0);
        for (int i = 0; i < labelStrings[pLang].length; i++) {
            // Word i sits at angle i * 45 in the x-z plane, e.g. i = 0 ("S") gives (0.8, 0, 0) and
            // i = 2 ("W") gives (0, 0, 0.8).
            float[] pos = {((float) Math.cos(Math.toRadians(i * 45))) * 0.8f, 0.0f, ((float) Math.sin(Math.toRadians(i * 45))) * 0.8f};
            this.labels.add(new DirectionLabel(labelTextures[i], pos));
            Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setTextSize(28.0f);
            paint.setAntiAlias(true);
            paint.setColor(Color.rgb(120, 200, 200));
            // Half the text width is taken from the bitmap centre 64 so the word is centred
            // horizontally on a baseline at y = 100.
            float w = paint.measureText(labelStrings[pLang][i]) / 2.0f;
            canvas.drawText(labelStrings[pLang][i], 64.0f - w, 100.0f, paint);
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, labelTextures[i]);
            // Without mipmaps the default minification filter would leave the texture incomplete,
            // so LINEAR is set explicitly.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            // The bitmap can be released once texImage2D has copied its pixels into the GL
            // texture.
            bitmap.recycle();
        }
    }

    public class HorizonRing {
        public FloatBuffer points;
        public final int segments = 24;

        public HorizonRing() {
            // Each of the 24 points takes three floats, 72 in all, placed every 15 degrees in the
            // y = 0 plane.
            float[] ringPoints = new float[this.segments * 3];
            int idx = 0;
            for (int i = 0; i < 24; i++) {
                ringPoints[idx] = ((float) Math.cos(Math.toRadians(i * 15))) * 0.8f;
                ringPoints[idx + 1] = 0.0f;
                ringPoints[idx + 2] = ((float) Math.sin(Math.toRadians(i * 15))) * 0.8f;
                idx += 3;
            }
            ByteBuffer bb = ByteBuffer.allocateDirect(ringPoints.length * 4);
            bb.order(ByteOrder.nativeOrder());
            this.points = bb.asFloatBuffer();
            this.points.put(ringPoints);
            this.points.position(0);
        }

        public void draw(ShaderManager.ProgramHandles prog) {
            GLES20.glVertexAttribPointer(prog.positionLocation, 3, GLES20.GL_FLOAT, false, 0, this.points);
            GLES20.glLineWidth(1.0f);
            // LINE_LOOP joins the last point back to the first, so the ring closes without
            // repeating point 0.
            GLES20.glDrawArrays(GLES20.GL_LINE_LOOP, 0, 24);
        }
    }

    public CompassRenderer() {
        this.ring = new HorizonRing();
    }

    public void drawRing(ShaderManager.ProgramHandles prog) {
        this.ring.draw(prog);
    }

    public void drawLabels(ShaderManager.ProgramHandles prog, float relativeScale) {
        Iterator iterator = this.labels.iterator();
        while (iterator.hasNext()) {
            DirectionLabel l = (DirectionLabel) iterator.next();
            l.draw(prog, relativeScale);
        }
    }
}
