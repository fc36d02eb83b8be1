/*
 * Builds and draws a shaded lower hemisphere of radius 0.95 that covers the ground below the
 * horizon. The constructor precomputes eight triangle-strip sectors reaching from elevation 0 down
 * to -60 degrees, one triangle fan closing the bottom at the nadir, texture coordinates for each,
 * and two solid-colour textures. draw picks the day or night texture and issues nine draw calls
 * from these buffers: eight strips, then the fan. Because the constructor uploads textures, a
 * HorizonGrid must be created on a thread with a current GL context.
 */
package jp.co.norvirel.StarBook_WF.StarChart;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class HorizonGrid {
    public final float radius = 0.95f;
    /**
     * One buffer per 45-degree sector, each 18 floats: three elevations times a left and a right
     * vertex.
     */
    public FloatBuffer[] fanBuffers = new FloatBuffer[8];
    public FloatBuffer ringBuffer;
    /**
     * Texture coordinates for each strip, indexed in step with fanBuffers.
     */
    public FloatBuffer[] uvBuffers;
    public FloatBuffer quadBuffer;
    /**
     * textures[0] is used by day and textures[1] at night.
     */
    public int[] textures;

    public HorizonGrid() {
        this.uvBuffers = new FloatBuffer[8];
        this.textures = new int[2];
        // Eight 45-degree strips from the horizon down to -60 degrees elevation
        float[][] hemisphere = (float[][]) Array.newInstance(float.class, 8, 18);
        int i = 0;
        while (true) {
            if (i >= 8) {
                break;
            }
            int index = 0;
            // Elevation takes the values 0, -30 and -60, giving three rows; each row adds its
            // left-edge vertex followed by its right-edge vertex, the order a triangle strip
            // needs.
            for (int elevation = 0; elevation >= -60; elevation -= 30) {
                // vlen is the horizontal radius at this elevation, e.g. at -30 degrees 0.95 *
                // cos(30°) ≈ 0.823 and y ≈ -0.475.
                float vlen = 0.95f * ((float) Math.cos(Math.toRadians(elevation)));
                hemisphere[i][index] = ((float) Math.cos(Math.toRadians(i * 45))) * vlen;
                hemisphere[i][index + 1] = ((float) Math.sin(Math.toRadians(elevation))) * 0.95f;
                hemisphere[i][index + 2] = ((float) Math.sin(Math.toRadians(i * 45))) * vlen;
                // The last sector's right edge wraps to angle 0 so it meets sector 0's left edge.
                if (i != 7) {
                    hemisphere[i][index + 3] = ((float) Math.cos(Math.toRadians((i + 1) * 45))) * vlen;
                } else {
                    hemisphere[i][index + 3] = ((float) Math.cos(Math.toRadians(0))) * vlen;
                }
                hemisphere[i][index + 4] = ((float) Math.sin(Math.toRadians(elevation))) * 0.95f;
                if (i != 7) {
                    hemisphere[i][index + 5] = ((float) Math.sin(Math.toRadians((i + 1) * 45))) * vlen;
                    index += 6;
                } else {
                    hemisphere[i][index + 5] = ((float) Math.sin(Math.toRadians(0))) * vlen;
                    index += 6;
                }
            }
            ByteBuffer fanBytes = ByteBuffer.allocateDirect(hemisphere[i].length * 4);
            fanBytes.order(ByteOrder.nativeOrder());
            this.fanBuffers[i] = fanBytes.asFloatBuffer();
            this.fanBuffers[i].put(hemisphere[i]);
            this.fanBuffers[i].position(0);
            i++;
        }
        // Fan closing the bottom: nadir plus the -60 degree ring, repeated first point at the end
        float[] rim = new float[30];
        // The nadir (0, -0.95, 0) comes first so it becomes the centre of the triangle fan.
        rim[0] = 0.0f;
        rim[1] = -0.95f;
        int rimIndex = 3;
        rim[2] = 0.0f;
        for (int sector = 0; sector < 8; sector++) {
            // At -60 degrees the horizontal radius is 0.95 * 0.5 = 0.475 and y ≈ -0.823, matching
            // the bottom row of the strips.
            rim[rimIndex] = ((float) Math.cos(Math.toRadians(-60.0d))) * 0.95f * ((float) Math.cos(Math.toRadians(sector * 45)));
            rim[rimIndex + 1] = ((float) Math.sin(Math.toRadians(-60.0d))) * 0.95f;
            rim[rimIndex + 2] = ((float) Math.cos(Math.toRadians(-60.0d))) * 0.95f * ((float) Math.sin(Math.toRadians(sector * 45)));
            rimIndex += 3;
        }
        // Repeating the first ring vertex gives 1 + 8 + 1 = 10 vertices, 30 floats, so the fan
        // closes.
        rim[rimIndex] = rim[3];
        rim[rimIndex + 1] = rim[4];
        rim[rimIndex + 2] = rim[5];
        ByteBuffer rimBytes = ByteBuffer.allocateDirect(rim.length * 4);
        rimBytes.order(ByteOrder.nativeOrder());
        this.ringBuffer = rimBytes.asFloatBuffer();
        this.ringBuffer.put(rim);
        this.ringBuffer.position(0);
        float[][] hemisphereTex = (float[][]) Array.newInstance(float.class, 8, 12);
        for (int sector = 0; sector < 8; sector++) {
            int uvIndex = 0;
            for (int row = 0; row < 3; row++) {
                // Per strip, v is 0 on the horizon row, 1 on the -30 row and 0 on the -60 row,
                // while u is 0 on the left edge and 1 on the right.
                int top = row == 1 ? 1 : 0;
                hemisphereTex[sector][uvIndex] = 0.0f;
                hemisphereTex[sector][uvIndex + 1] = top;
                hemisphereTex[sector][uvIndex + 2] = 1.0f;
                hemisphereTex[sector][uvIndex + 3] = top;
                uvIndex += 4;
            }
            ByteBuffer uvBytes = ByteBuffer.allocateDirect(hemisphereTex[sector].length * 4);
            uvBytes.order(ByteOrder.nativeOrder());
            this.uvBuffers[sector] = uvBytes.asFloatBuffer();
            this.uvBuffers[sector].put(hemisphereTex[sector]);
            this.uvBuffers[sector].position(0);
        }
        float[] rimTex = new float[20];
        rimTex[0] = 0.0f;
        rimTex[1] = 0.0f;
        int rimindex = 2;
        for (int sector = 0; sector < 8; sector++) {
            // Rim vertices alternate u between 0 and 1 with v = 1, and the nadir gets (0, 0).
            rimTex[rimindex] = (sector & 1) == 0 ? 0.0f : 1.0f;
            rimTex[rimindex + 1] = 1.0f;
            rimindex += 2;
        }
        rimTex[rimindex] = rimTex[2];
        rimTex[rimindex + 1] = rimTex[3];
        ByteBuffer quadBytes = ByteBuffer.allocateDirect(120);
        quadBytes.order(ByteOrder.nativeOrder());
        this.quadBuffer = quadBytes.asFloatBuffer();
        this.quadBuffer.put(rimTex);
        this.quadBuffer.position(0);
        // Runs GL texture calls, so constructing this object needs a current GL context.
        loadTextures();
    }

    public final void loadTextures() {
        int[] textureHandles = new int[2];
        GLES20.glGenTextures(2, textureHandles, 0);
        for (int i = 0; i < 2; i++) {
            this.textures[i] = textureHandles[i];
            Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Texture 0 is black at alpha 102 of 255; texture 1 is opaque with RGB (0, 31, 51).
            if (i == 0) {
                canvas.drawARGB(102, 0, 0, 0);
            } else {
                canvas.drawARGB(255, 0, 31, 51);
            }
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textures[i]);
            // LINEAR minification keeps the texture complete without mipmaps.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            bitmap.recycle();
        }
    }

    public void draw(ShaderManager.ProgramHandles prog, boolean day) {
        // true selects textures[0], false selects textures[1].
        int idx = day ? 0 : 1;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textures[idx]);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glUniform1i(prog.texLocation, 0);
        for (int i = 0; i < 8; i++) {
            GLES20.glVertexAttribPointer(prog.texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, this.uvBuffers[i]);
            GLES20.glVertexAttribPointer(prog.positionLocation, 3, GLES20.GL_FLOAT, false, 0, this.fanBuffers[i]);
            // Six strip vertices give four triangles per sector.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 6);
        }
        GLES20.glVertexAttribPointer(prog.texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, this.quadBuffer);
        GLES20.glVertexAttribPointer(prog.positionLocation, 3, GLES20.GL_FLOAT, false, 0, this.ringBuffer);
        // Ten fan vertices give eight triangles around the nadir.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 10);
    }
}
