/*
 * Draws the moon as a textured quad at its ephemeris position, sized by its angular radius.
 * setParams supplies the ephemeris, time, place and scale. uploadTexture, which needs moonBitmap
 * and a GL context, creates the texture. updateView recomputes the ephemeris, rebuilds the quad
 * and sets ready, and draw does nothing before that. MoonQuad reads the outer flipped, offsetX,
 * offsetY, scale and pixelScale fields.
 */
package jp.co.norvirel.StarBook_WF.StarChart;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import unnamed.EclipseRenderer;

public class MoonRenderer {
    public Bitmap moonBitmap;
    public ChartState.Matrix projector;
    public PlanetEphemeris solarSystem;
    public long time;
    public double latitude, longitude;
    public float scale;
    public ChartState matrix;
    public boolean ready;

    public int frame;
    public final int size;
    public MoonQuad quad;
    public final int moonIndex;
    public float pixelScale;
    public int textureId;
    public double phase;
    public boolean flipped;
    public float offsetX, offsetY;

    public MoonRenderer(EclipseRenderer eclipse) {
        matrix = new ChartState();
        pixelScale = 1.6f;
        frame = 0;
        size = 128;
        quad = new MoonQuad();
        moonIndex = PlanetEphemeris.Planet.MOON.getIndex();
        ready = false;
        textureId = 0;
        phase = 0.0;
        scale = 1.0f;
    }

    public boolean updateView(boolean flipped, float x, float y) {
        this.flipped = flipped;
        this.offsetX = x;
        this.offsetY = y;
        // The ephemeris is recomputed on every call from the stored time and place, before the
        // quad is rebuilt.
        this.solarSystem.setTimeAndLocation(this.time, this.latitude, this.longitude);
        boolean clamped = this.quad.buildQuad(this.solarSystem.positions[this.moonIndex], this.computeAngularRadius());
        // ready is set whatever the returned flag, so drawing starts after the first call.
        this.ready = true;
        return clamped;
    }

    public final float computeAngularRadius() {
        // Angle whose tangent is a fixed length over the scaled ephemeris distance, so the radius
        // shrinks as the distance grows.
        return (float)Math.atan2(1737.4, this.solarSystem.positions[this.moonIndex].distance * 1.4959787E8);
    }

    public void uploadTexture() {
        // Deleting the previous texture first means repeated uploads keep only one moon texture.
        if(this.textureId > 0) {
            int[] oldTextures = new int[]{this.textureId};
            GLES20.glDeleteTextures(1, oldTextures, 0);
        }

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        this.textureId = textures[0];
        this.quad.buildQuad(this.solarSystem.positions[this.moonIndex], this.computeAngularRadius());
        Bitmap bitmap = Bitmap.createBitmap(this.size, this.size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        // Drawn at (2, 2) on a 128x128 canvas, which leaves a 2-pixel transparent margin at top
        // and left and clips anything beyond 126 pixels.
        canvas.drawBitmap(this.moonBitmap, 2.0f, 2.0f, paint);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();
    }

    public void draw(ShaderManager.ProgramHandles handles) {
        if(this.ready) {
            this.quad.draw(handles, this.textureId);
        }
    }

    public class MoonQuad {
        public FloatBuffer vertexBuffer;
        public FloatBuffer texCoordBuffer;
        public int vertexCount;

        public MoonQuad() {
        }

        /**
         * Returns true when the scaled radius exceeds the minimum display radius; otherwise the
         * radius is raised to that minimum only when flipped is set.
         */
        public boolean buildQuad(ChartState.SkyCoord position, float size) {
            float[] vertices = new float[12];
            float[] texCoords = new float[8];

            float radius = size * 1.0158731f;
            // 表示上の最小半径
            float viewRatio = offsetY * 0.8f / offsetX / scale;
            // The minimum is pixelScale degrees in radians times viewRatio; for example, offsetX
            // 1000, offsetY 500, scale 1 and pixelScale 1.6 give viewRatio 0.4 and a minimum near
            // 0.0112.
            float minOffset = (float)(pixelScale * 6.283185307179586 / 360.0 * viewRatio);
            boolean clamped;

            if(radius > minOffset) {
                clamped = true;
            } else {
                if(flipped) {
                    radius = minOffset;
                }
                clamped = false;
            }

            // Corners as (altitude, azimuth) offsets, in the order the 4-vertex strip needs to
            // form two triangles.
            float[][] offsets = new float[][]{{-radius, radius}, {radius, radius}, {-radius, -radius}, {radius, -radius}};

            int vertexOffset = 0;

            for(int vertexIndex = 0; vertexIndex < 4; ++vertexIndex) {
                // Each corner converts the centre afresh, so offsets do not accumulate between
                // corners.
                ChartState.AltAz view4m3 = MoonRenderer.this.matrix.toAltAz(position);
                view4m3.altitude += offsets[vertexIndex][0];
                view4m3.azimuth += offsets[vertexIndex][1];
                ChartState.FloatVector viewTransform = MoonRenderer.this.matrix.project(view4m3);
                // Same (-x, z, y) axis remap as the other renderers, scaled by pixelScale.
                vertices[vertexOffset++] = -viewTransform.x * pixelScale;
                vertices[vertexOffset++] = viewTransform.z * pixelScale;
                vertices[vertexOffset++] = viewTransform.y * pixelScale;
                // u is 1 where the altitude offset is negative, and v is 1 where the azimuth
                // offset is positive.
                texCoords[vertexIndex * 2] = offsets[vertexIndex][0] < 0.0f ? 1.0f : 0.0f;
                texCoords[vertexIndex * 2 + 1] = offsets[vertexIndex][1] > 0.0f ? 1.0f : 0.0f;
            }

            vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            vertexBuffer.put(vertices);
            ((Buffer) vertexBuffer).position(0);
            vertexCount = (vertexOffset / 3);
            texCoordBuffer = ByteBuffer.allocateDirect(texCoords.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            texCoordBuffer.put(texCoords);
            ((Buffer) texCoordBuffer).position(0);
            return clamped;
        }

        public void draw(ShaderManager.ProgramHandles handles, int textureId) {
            // vertexBuffer is null until the first buildQuad, so nothing is drawn before then.
            if(vertexBuffer != null) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
                GLES20.glUniform1i(handles.texLocation, 0);
                GLES20.glVertexAttribPointer(handles.texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
                GLES20.glVertexAttribPointer(handles.positionLocation, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
            }
        }
    }

    public void setParams(ChartState.Matrix projector, PlanetEphemeris solarSystem,
                          long time, double latitude, double longitude, float scale) {
        this.projector = projector;
        this.solarSystem = solarSystem;
        this.time = time;
        this.latitude = latitude;
        this.longitude = longitude;
        this.scale = scale;
    }
}
