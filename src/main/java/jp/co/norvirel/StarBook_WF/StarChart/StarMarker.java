/*
 * Builds a sphere of radius 0.5 centred on the origin as direct float buffers and draws it with
 * OpenGL ES 2.0, textured with one solid color. The constructor fills position and
 * texture-coordinate buffers for a top fan, eight side strips and a bottom fan. loadTexture
 * creates the texture and must run in the current GL context before draw. draw points the shader
 * attributes at each buffer pair in turn and issues ten draw calls.
 */
package jp.co.norvirel.StarBook_WF.StarChart;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class StarMarker {
    /**
     * The constructor uses the literal 0.5F, not this field, so changing the field alone does not
     * resize the mesh.
     */
    public final float radius = 0.5f;
    /**
     * One buffer per 45-degree slice, each holding 10 vertices (30 floats); ringTexCoords pairs
     * with it index for index.
     */
    public FloatBuffer[] ringVertices = new FloatBuffer[8];
    public FloatBuffer[] ringTexCoords = new FloatBuffer[8];
    public int textureId;
    public FloatBuffer topCapVertices;
    public FloatBuffer bottomCapVertices;
    public FloatBuffer topCapTexCoords;
    public FloatBuffer bottomCapTexCoords;

    public StarMarker() {
        // Top cap: triangle fan from the pole down to latitude 60 degrees
        float[] topCap = new float[30];
        // The fan centre is the north pole at (0, 0.5, 0).
        topCap[0] = 0.0F;
        topCap[1] = 0.5F;
        topCap[2] = 0.0F;
        int index = 3;
        for (int slice = 0; slice < 8; slice++) {
            // At latitude 60 the ring radius is cos 60 × 0.5 = 0.25 and the height is sin 60 × 0.5
            // ≈ 0.433.
            float ringRadius = (float) Math.cos(Math.toRadians(60.0)) * 0.5F;
            double angle = slice * 45;
            topCap[index] = (float) Math.cos(Math.toRadians(angle)) * ringRadius;
            topCap[index + 1] = (float) Math.sin(Math.toRadians(60.0)) * 0.5F;
            topCap[index + 2] = (float) Math.sin(Math.toRadians(angle)) * ringRadius;
            index += 3;
        }
        // Repeating the first ring vertex closes the fan: 1 pole + 8 ring + 1 repeat = 10
        // vertices, 30 floats, 120 bytes.
        topCap[index] = topCap[3];
        topCap[index + 1] = topCap[4];
        topCap[index + 2] = topCap[5];
        topCapVertices = ByteBuffer.allocateDirect(120).order(ByteOrder.nativeOrder()).asFloatBuffer();
        topCapVertices.put(topCap);
        topCapVertices.position(0);

        // Side strips: one triangle strip per 45 degree slice, from latitude 60 to -60
        float[][] ringVertexData = new float[8][30];
        for (int slice = 0; slice < 8; slice++) {
            int vertexIndex = 0;
            // Slice 7 wraps to slice 0, so the last strip meets the first.
            int nextSlice = slice == 7 ? 0 : slice + 1;
            // Latitudes 60, 30, 0, -30 and -60 give five rows of two vertices, which the strip
            // turns into four quads.
            for (int latitude = 60; latitude >= -60; latitude -= 30) {
                double latitudeAngle = latitude;
                float ringRadius = (float) Math.cos(Math.toRadians(latitudeAngle)) * 0.5F;
                double angle = slice * 45;
                double nextAngle = nextSlice * 45;
                // Each row puts the slice's edge first and the next slice's edge second, so
                // consecutive rows alternate sides as GL_TRIANGLE_STRIP requires.
                ringVertexData[slice][vertexIndex] = (float) Math.cos(Math.toRadians(angle)) * ringRadius;
                ringVertexData[slice][vertexIndex + 1] = (float) Math.sin(Math.toRadians(latitudeAngle)) * 0.5F;
                ringVertexData[slice][vertexIndex + 2] = (float) Math.sin(Math.toRadians(angle)) * ringRadius;
                ringVertexData[slice][vertexIndex + 3] = (float) Math.cos(Math.toRadians(nextAngle)) * ringRadius;
                ringVertexData[slice][vertexIndex + 4] = (float) Math.sin(Math.toRadians(latitudeAngle)) * 0.5F;
                ringVertexData[slice][vertexIndex + 5] = (float) Math.sin(Math.toRadians(nextAngle)) * ringRadius;
                vertexIndex += 6;
            }
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(ringVertexData[slice].length * 4).order(ByteOrder.nativeOrder());
            ringVertices[slice] = byteBuffer.asFloatBuffer();
            ringVertices[slice].put(ringVertexData[slice]);
            ringVertices[slice].position(0);
        }

        // Bottom cap: triangle fan from the pole up to latitude -60 degrees
        float[] bottomCap = new float[30];
        // Mirrors the top cap, with the pole at y = -0.5 and the ring at latitude -60.
        bottomCap[0] = 0.0F;
        bottomCap[1] = -0.5F;
        bottomCap[2] = 0.0F;
        index = 3;
        for (int slice = 0; slice < 8; slice++) {
            float ringRadius = (float) Math.cos(Math.toRadians(-60.0)) * 0.5F;
            double angle = slice * 45;
            bottomCap[index] = (float) Math.cos(Math.toRadians(angle)) * ringRadius;
            bottomCap[index + 1] = (float) Math.sin(Math.toRadians(-60.0)) * 0.5F;
            bottomCap[index + 2] = (float) Math.sin(Math.toRadians(angle)) * ringRadius;
            index += 3;
        }
        bottomCap[index] = bottomCap[3];
        bottomCap[index + 1] = bottomCap[4];
        bottomCap[index + 2] = bottomCap[5];
        bottomCapVertices = ByteBuffer.allocateDirect(120).order(ByteOrder.nativeOrder()).asFloatBuffer();
        bottomCapVertices.put(bottomCap);
        bottomCapVertices.position(0);

        // The pole maps to (0, 0) and the ring vertices alternate u between 0 and 1 with v = 1; 20
        // floats fill part of the 120-byte buffer.
        float[] topCapTex = new float[20];
        topCapTex[0] = 0.0F;
        topCapTex[1] = 0.0F;
        index = 2;
        for (int slice = 0; slice < 8; slice++) {
            topCapTex[index] = (slice & 1) == 0 ? 0.0F : 1.0F;
            topCapTex[index + 1] = 1.0F;
            index += 2;
        }
        topCapTex[index] = topCapTex[2];
        topCapTex[index + 1] = topCapTex[3];
        topCapTexCoords = ByteBuffer.allocateDirect(120).order(ByteOrder.nativeOrder()).asFloatBuffer();
        topCapTexCoords.put(topCapTex);
        topCapTexCoords.position(0);

        float[][] ringTexData = new float[8][20];
        for (int slice = 0; slice < 8; slice++) {
            int texIndex = 0;
            for (int row = 0; row < 5; row++) {
                // Only row 1 uses v = 1. Because the texture is a single color, these coordinates
                // do not change what is drawn.
                float v = row == 1 ? 1 : 0;
                ringTexData[slice][texIndex] = 0.0F;
                ringTexData[slice][texIndex + 1] = v;
                ringTexData[slice][texIndex + 2] = 1.0F;
                ringTexData[slice][texIndex + 3] = v;
                texIndex += 4;
            }
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(ringTexData[slice].length * 4).order(ByteOrder.nativeOrder());
            ringTexCoords[slice] = byteBuffer.asFloatBuffer();
            ringTexCoords[slice].put(ringTexData[slice]);
            ringTexCoords[slice].position(0);
        }

        float[] bottomCapTex = new float[20];
        bottomCapTex[0] = 0.0F;
        bottomCapTex[1] = 0.0F;
        index = 2;
        for (int slice = 0; slice < 8; slice++) {
            bottomCapTex[index] = (slice & 1) == 0 ? 0.0F : 1.0F;
            bottomCapTex[index + 1] = 1.0F;
            index += 2;
        }
        bottomCapTex[index] = bottomCapTex[2];
        bottomCapTex[index + 1] = bottomCapTex[3];
        bottomCapTexCoords = ByteBuffer.allocateDirect(120).order(ByteOrder.nativeOrder()).asFloatBuffer();
        bottomCapTexCoords.put(bottomCapTex);
        bottomCapTexCoords.position(0);
    }

    /**
     * Needs a current GL context on the calling thread; each call generates a new texture name and
     * overwrites textureId.
     */
    public void loadTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        this.textureId = textures[0];
        // A 64×64 bitmap filled with opaque red 255, green 76, blue 0.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        (new Canvas(bitmap)).drawARGB(255, 255, 76, 0);
        // An unpack alignment of 1 accepts rows of any byte length.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        // No mipmaps are uploaded, and the default minifying filter samples mipmaps and would
        // leave the texture incomplete, so a linear filter is set.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // texImage2D has already copied the pixels into GL, so the bitmap can be released.
        bitmap.recycle();
    }

    /**
     * loadTexture() must have run in the same GL context. This draws one fan, eight strips
     * and one more fan, each with 10 vertices of GL_FLOAT data.
     */
    public void draw(ShaderManager.ProgramHandles handles) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
        // GL_TEXTURE0 matches sampler unit 0 set next.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glUniform1i(handles.texLocation, 0);
        // draw only sets attribute pointers and never calls glEnableVertexAttribArray, so both
        // arrays must already be enabled on the program behind handles.
        GLES20.glVertexAttribPointer(handles.texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, this.topCapTexCoords);
        GLES20.glVertexAttribPointer(handles.positionLocation, 3, GLES20.GL_FLOAT, false, 0, this.topCapVertices);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 10);

        // Each strip is a separate buffer, so each needs its own pointer setup and draw call.
        for (int slice = 0; slice < 8; ++slice) {
            GLES20.glVertexAttribPointer(handles.texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, this.ringTexCoords[slice]);
            GLES20.glVertexAttribPointer(handles.positionLocation, 3, GLES20.GL_FLOAT, false, 0, this.ringVertices[slice]);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 10);
        }

        GLES20.glVertexAttribPointer(handles.texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, this.bottomCapTexCoords);
        GLES20.glVertexAttribPointer(handles.positionLocation, 3, GLES20.GL_FLOAT, false, 0, this.bottomCapVertices);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 10);
    }
}
