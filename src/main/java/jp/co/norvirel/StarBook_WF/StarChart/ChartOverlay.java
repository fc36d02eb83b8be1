/*
 * Draws an angular scale overlay with OpenGL ES 2.0: two rings, a cross-shaped tick at their
 * shared centre, and a text label for each ring's size. The caller fills `angles` with ring
 * diameters in degrees and calls `loadTextures` to render the label texts. It then calls
 * `setPosition` to build the vertices, and `drawGrid` and `drawLabels` each frame with the shader
 * handles. RingGrid reads the outer class's `angles`, `scale` and `textures` directly, so labels
 * and geometry only reflect a new `angles` after `loadTextures` and a rebuild run again.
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
import java.text.DecimalFormat;

import jp.co.norvirel.StarBook_WF.StarChart.ShaderManager.ProgramHandles;

public class ChartOverlay {
    /**
     * `setPosition` multiplies the zoom by this, and `scale` starts at it, which matches a zoom of
     * 1.
     */
    public final float baseScale = 0.5f;
    public float centerX;
    public float centerY;
    public float scale;
    /**
     * Four GL texture names. Entries 0 and 2 show angles[0], entries 1 and 3 show angles[1], and
     * `drawLabels` picks the pair 2–3 when `alt` is true.
     */
    public int[] textures;
    /**
     * Ring diameters in degrees; angles[0] also sets the tick length in `buildBuffers`.
     */
    public float[] angles;
    public RingGrid grid;

    public ChartOverlay()
    {
        scale = baseScale;
        textures = new int[4];
        angles = new float[2];
        grid = new RingGrid();
    }

    private float[] getAngles()
    {
        return angles;
    }

    private float getScale()
    {
        return scale;
    }

    private int[] getTextures()
    {
        return textures;
    }

    public void loadTextures()
    {
        // A non-zero first name means an earlier call created textures, so all four are freed
        // before new names are generated and repeated calls do not pile up GL textures.
        if (textures[0] > 0) {
            GLES20.glDeleteTextures(4, textures, 0);
        }
        int[] ids = new int[4];
        GLES20.glGenTextures(4, ids, 0);
        int index;
        for(index = 0; index < 4; ++index) {
            textures[index] = ids[index];
            // Each label is drawn with Canvas into a 128×128 ARGB bitmap, uploaded, then recycled.
            Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setTextSize(36.f);
            if(index < 2) {
                paint.setColor(Color.rgb(0xff, 0, 0));
            }
            else {
                paint.setColor(Color.rgb(0xff, 0, 0));
            }

            // index % 2 maps textures 0 and 2 to angles[0], and textures 1 and 3 to angles[1].
            int angleIndex = index % 2;
            // Angles of one degree or more print in degrees with one decimal. Smaller ones are
            // shown in arcminutes, so 0.5 becomes "30.0’", drawn from x 30 instead of 50.
            if (angles[angleIndex] >= 1.0f) {
                canvas.drawText(new DecimalFormat("0.0").format(Math.abs(angles[angleIndex])) + "°", 50.f, 59.f, paint);
            }
            else {
                canvas.drawText(new DecimalFormat("0.0").format(Math.abs(angles[angleIndex] * 60.f)) + "’", 30.f, 59.f, paint);
            }

            // Rows of the uploaded bitmap are unpacked with byte alignment.
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[index]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            bitmap.recycle();
        }
    }

    /**
     * Vertices bake in `getScale()` when `buildBuffers` runs, so they are built at the first call
     * and again when the centre or the zoom changes.
     */
    public void setPosition(float x, float y, float zoom) {
        // A rebuild is also forced while arcBuffers[0] is still null, that is, before the first
        // `buildBuffers`, even if the centre and zoom match the stored ones.
        boolean rescaled = scale != zoom * baseScale || grid.arcBuffers[0] == null;
        scale = zoom * baseScale;
        if(rescaled || centerX != x || centerY != y) {
            grid.buildBuffers(x, y);
            centerX = x;
            centerY = y;
        }
    }

    public void drawGrid(ProgramHandles handles) {
        grid.drawArcs(handles);
    }

    /**
     * Label vertices 0 and 1 stay the same; `alt` only switches the texture pair from 0–1 to 2–3.
     */
    public void drawLabels(ProgramHandles handles, boolean alt, float viewScale) {
        int i = 0;
        if(alt) {
            i = 2;
        }

        for(int index = 0; index < 2; ++index) {
            grid.drawLabel(handles, index + i, index, viewScale);
        }
    }

    /**
     * Geometry lives in direct, native-order float buffers with three floats per vertex, because
     * glVertexAttribPointer reads the vertex data from these client-side buffers at draw time.
     */
    public class RingGrid {
        /**
         * Vertices per ring loop, set to 36 by `buildBuffers`.
         */
        public int vertexCount;
        public FloatBuffer[] arcBuffers;
        public FloatBuffer[] labelBuffers;
        public FloatBuffer[] tickBuffers;
        /**
         * Vertices per tick strip, set to 3 by `buildBuffers`.
         */
        public int sideCount;

        public RingGrid()
        {
            arcBuffers = new FloatBuffer[2];
            tickBuffers = new FloatBuffer[2];
            labelBuffers = new FloatBuffer[2];
        }

        /**
         * GL_LINE_LOOP closes each ring, and GL_LINE_STRIP draws each
         * three-point tick. Buffers still null before the first `buildBuffers` are skipped.
         */
        public void drawArcs(ProgramHandles handles)
        {

            GLES20.glLineWidth(2.0f);
            for (int i = 0; i < 2; ++i) {
                if (arcBuffers[i] != null) {
                    GLES20.glVertexAttribPointer(handles.positionLocation, 3, GLES20.GL_FLOAT, false, 0, arcBuffers[i]);
                    GLES20.glDrawArrays(GLES20.GL_LINE_LOOP, 0, vertexCount);
                }
            }
            GLES20.glLineWidth(2.0f);
            for (int j = 0; j < 2; ++j) {
                if (tickBuffers[j] != null) {
                    GLES20.glVertexAttribPointer(handles.positionLocation, 3, GLES20.GL_FLOAT, false, 0, tickBuffers[j]);
                    GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, sideCount);
                }
            }
        }

        public void drawLabel(ProgramHandles handles, int textureIndex, int labelIndex, float viewScale)
        {
            if (labelBuffers[labelIndex] != null) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, getTextures()[textureIndex]);
                GLES20.glUniform1i(handles.texLocation, 0);
                GLES20.glUniform1f(handles.pointSizeLocation, 70.0f * viewScale);
                GLES20.glVertexAttribPointer(handles.positionLocation, 3, GLES20.GL_FLOAT, false, 0, labelBuffers[labelIndex]);
                // GL_POINTS draws one point sprite textured with the label. Its size is
                // 70 times `viewScale`.
                GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 1);
            }
        }

        public void buildBuffers(float centerX, float centerY) {
            int i;
            int j;
            int k;
            double d;
            float f;
            float[] verts;

            // The longitude fed to cos and sin is offset by −π from centerX. Rings and ticks all
            // use this same offset, so they stay aligned.
            f = (float)(centerX - Math.PI);
            // 36 vertices spaced 360/36 = 10 degrees apart, so `quarter` is 9.
            vertexCount = 36;
            int quarter = vertexCount / 4;
            d = 360.0 / vertexCount;

            for (i = 0; i < 2; ++i) {
                // Half the diameter, in radians, is the ring radius: an angle of 10 gives 5°,
                // about 0.0873.
                float rad = (float)Math.toRadians(getAngles()[i]/2);
                verts = new float[vertexCount * 3];
                double val = 0.0;
                j = 0;
                for (k = 0; k < vertexCount; ++k) {
                    double next = val + Math.toRadians(d);
                    double sv = Math.sin(val);
                    double cv = Math.cos(val);
                    // A circle of radius `rad` around latitude centerY. The longitude offset is
                    // divided by |cos centerY| so the ring keeps its width away from the equator:
                    // at centerY = π/3 the offset is doubled.
                    double y = sv * rad + centerY;
                    double x = cv * rad / Math.abs(Math.cos(centerY)) + f;

                    // Longitude x goes to the unit circle in the XZ plane and latitude y to height
                    // tan y, all times the current scale.
                    verts[j] = (float)Math.cos(x) * getScale();
                    verts[j+1] = (float)Math.tan(y) * getScale();
                    verts[j+2] = (float)Math.sin(x) * getScale();
                    j += 3;

                    val = next;
                    // At k = 9 the angle `val` used for this vertex is 90°, so sin is 1 and cos is
                    // 0. The label is anchored at the top of the ring, at latitude centerY + rad
                    // and longitude f.
                    if (k == quarter) {
                        float[] buffer = new float[]{((float)Math.cos(x)) * getScale(), getScale() * ((float)Math.tan(y)), ((float)Math.sin(x)) * getScale()};
                        // 12 bytes hold the single xyz label vertex.
                        ByteBuffer labelBytes = ByteBuffer.allocateDirect(12);
                        labelBytes.order(ByteOrder.nativeOrder());
                        labelBuffers[i] = labelBytes.asFloatBuffer();
                        labelBuffers[i].put(buffer);
                        labelBuffers[i].position(0);
                    }
                }

                ByteBuffer vetex = ByteBuffer.allocateDirect(verts.length * 4);
                vetex.order(ByteOrder.nativeOrder());
                arcBuffers[i] = vetex.asFloatBuffer();
                arcBuffers[i].put(verts);
                arcBuffers[i].position(0);
            }

            // Each tick arm is 1/8 of ring 0's radius; angles[0] = 10 gives 0.625°.
            float rad = (float)Math.toRadians(getAngles()[0] / 2 / 8);
            float[] top = {-rad, 0f};
            float[] center = {0f, 0f};
            float[] bottom = {rad, 0f};

            float[] left = {0f, -rad};
            float[] right = {0f, rad};

            // Each point is a (longitude offset, latitude offset) pair. The first strip crosses
            // the centre along longitude and the second along latitude, forming a cross; unlike
            // the rings, the longitude is not divided by cos of latitude.
            float[][][] ticks = {{top, center, bottom, }, {left, center, right, }};
            sideCount = 3;
            for (i = 0; i < 2; ++i) {
                verts = new float[sideCount * 3];
                j = 0;
                for (k = 0; k < sideCount; ++k) {
                    verts[j] = (float)Math.cos(ticks[i][k][0] + f) * getScale();
                    verts[j+1] = (float)Math.tan(ticks[i][k][1] + centerY) * getScale();
                    verts[j+2] = (float)Math.sin(ticks[i][k][0] + f) * getScale();
                    j += 3;
                }

                ByteBuffer b = ByteBuffer.allocateDirect(verts.length * 4);
                b.order(ByteOrder.nativeOrder());
                tickBuffers[i] = b.asFloatBuffer();
                tickBuffers[i].put(verts);
                tickBuffers[i].position(0);
            }
        }
    }
}
