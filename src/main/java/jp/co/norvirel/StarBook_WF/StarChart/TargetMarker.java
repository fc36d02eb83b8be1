/*
 * Holds one point in a direct buffer and two uploaded textures, and draws that point as a single
 * textured sprite with the point program. setTextures and setPosition must both run before draw,
 * which otherwise returns at once. setPosition may be called again at any time and replaces the
 * buffer.
 */
package jp.co.norvirel.StarBook_WF.StarChart;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * One reticle sprite at a point of the horizon frame (the scope's or the target's position), with
 * a dim texture for night vision.
 */
public class TargetMarker {
    public int[] textureIds;
    public FloatBuffer vertex;

    /** Needs GL. */
    public void setTextures(Bitmap normal, Bitmap dim) {
        textureIds = new int[2];
        GLES20.glGenTextures(2, textureIds, 0);
        Bitmap[] bitmaps = {normal, dim};
        for (int i = 0; i < 2; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[i]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmaps[i], 0);
        }
    }

    /** Compass azimuth and altitude in radians, mapped like the chart's other horizon marks. */
    public void setPosition(float longitude, float latitude, float radius) {
        // Shifts the azimuth by π: an azimuth of π gives x = 0 and the point (radius,
        // tan(altitude)·radius, 0), and an altitude of 45° puts y at radius.
        float x = (float) (longitude - Math.PI);
        vertex = ByteBuffer.allocateDirect(12).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertex.put((float) Math.cos(x) * radius);
        vertex.put((float) Math.tan(latitude) * radius);
        vertex.put((float) Math.sin(x) * radius);
        vertex.position(0);
    }

    public void draw(ShaderManager.ProgramHandles h, boolean centered, boolean night, float scale) {
        if (vertex == null || textureIds == null) return;
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[night ? 1 : 0]);
        GLES20.glUniform1i(h.texLocation, 0);
        // Centred marks are drawn 160 pixels across before scaling, others 128.
        GLES20.glUniform1f(h.pointSizeLocation, (centered ? 160.0f : 128.0f) * scale);
        GLES20.glVertexAttribPointer(h.positionLocation, 3, GLES20.GL_FLOAT, false, 0, vertex);
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 1);
    }
}
