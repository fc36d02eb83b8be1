/*
 * Builds a closed band of 18 vertices on a sphere of radius 12, turned by a fixed rotation, and
 * draws it as one textured triangle strip. loadTexture uploads a bitmap, creates the GlowQuad from
 * the bitmap's height and then frees the bitmap. draw uses glow, which stays null until
 * loadTexture has run. GlowQuad reads the outer radius and transform, both set in the constructor.
 */
package jp.co.norvirel.StarBook_WF.StarChart;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GlowRenderer {
    public ChartState transform;
    public final float radius;
    public GlowQuad glow;

    public GlowRenderer() {
        radius = 12.0f;
        transform = new ChartState();
    }

    public void draw(ShaderManager.ProgramHandles handles) {
        glow.draw(handles);
    }

    public void loadTexture(Bitmap bitmap) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // The bitmap height is read here, before recycle frees the bitmap.
        this.glow = new GlowQuad(textures[0], bitmap.getHeight());
        bitmap.recycle();
    }

    public class GlowQuad {
        public FloatBuffer vertexBuffer;
        public FloatBuffer texCoordBuffer;
        public int vertexCount;
        public int textureId;

        /**
         * resourceId receives a GL texture id, not a resource id.
         */
        public GlowQuad(int resourceId, int bitmapHeight) {
            this.textureId = resourceId;

            // 頂点座標配列（18頂点 × 3 = 54個）
            float[] vertices = new float[12 * 4 + 6];

            // テクスチャ座標配列（18頂点 × 2 = 36個）
            float[] texCoords = new float[18 * 2];

            // 区間ごとの角度オフセットと仰角（度）
            float[][] vertexPositions = {
                    {0, -20.1f},
                    {0, 23.699999f},
                    {45.0f, -20.1f},
                    {45.0f, 23.699999f}
            };

            // 変換行列の構築
            ChartState.Matrix rotationMatrix =
                    transform.multiply(
                            transform.rotateY(Math.toRadians(74.5)),
                            transform.rotateX(Math.toRadians(62.5))
                    );


            // 頂点とテクスチャ座標を計算
            int vertexIndex = 0;
            int texCoordIndex = 0;

            // Eight sections of 45 degrees each; j values 0 and 2 lie on the lower row at -20.1
            // degrees elevation, and 1 and 3 on the upper row near 23.7.
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 4; j++) {
                    // 描画可能な頂点かチェック（三角形ストリップ）
                    if (j != 1 && j != 2 && (i != 0 || j != 0) && (i != 7 || j != 3)) {
                        continue;
                    }

                    // 球面座標の計算
                    float alt = (float) Math.cos(Math.toRadians(vertexPositions[j][1])) * radius;
                    // Azimuth starts at 30.8 degrees and adds 45 per section; the last section's
                    // end gets 0.1 more, so i = 7, j = 3 gives 390.9, slightly past the first
                    // column at 30.8.
                    float azAngle = vertexPositions[j][0] + i * 45f + 30.8f + (i == 7 && j >= 2 ? 0.1f : 0);

                    float x = (float) Math.cos(Math.toRadians(azAngle)) * alt;
                    float y = (float) Math.sin(Math.toRadians(vertexPositions[j][1])) * radius;
                    float z = (float) Math.sin(Math.toRadians(azAngle)) * alt;

                    // 座標を回転行列で変換
                    ChartState.Vector rotated =
                            transform.apply(rotationMatrix, transform.vector(x, y, z));

                    // 座標成分を格納
                    vertices[vertexIndex++] = (float)rotated.x;
                    vertices[vertexIndex++] = (float)rotated.y;
                    vertices[vertexIndex++] = (float)rotated.z;

                    // テクスチャ座標を格納
                    texCoords[texCoordIndex++] = (j < 2 ? (float)(bitmapHeight * i) : (float)(bitmapHeight * (i + 1))) / 2048.0f;
                    texCoords[texCoordIndex++] = ((j & 1) != 0 ? 0.0f : 1.0f);
                }
            }

            // 頂点バッファ作成
            this.vertexBuffer = ByteBuffer
                    .allocateDirect(72 * 3)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();

            this.vertexBuffer.put(vertices);
            ((Buffer) this.vertexBuffer).position(0);
            // 18 vertices, drawn as 16 strip triangles.
            this.vertexCount = vertexIndex / 3;

            // テクスチャ座標バッファ作成
            this.texCoordBuffer = ByteBuffer
                    .allocateDirect(72 * 2)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();

            this.texCoordBuffer.put(texCoords);
            ((Buffer) this.texCoordBuffer).position(0);
        }

        public void draw(ShaderManager.ProgramHandles handles) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureId);
            GLES20.glUniform1i(handles.texLocation, 0);

            GLES20.glVertexAttribPointer(handles.texCoordLocation, 2,
                    GLES20.GL_FLOAT, false, 0, this.texCoordBuffer);

            GLES20.glVertexAttribPointer(handles.positionLocation, 3,
                    GLES20.GL_FLOAT, false, 0, this.vertexBuffer);

            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, this.vertexCount);
        }
    }
}
