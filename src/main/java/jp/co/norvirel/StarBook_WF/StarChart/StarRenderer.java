/*
 * Draws two textured sprites at fixed sky positions, each a square quad built once at construction
 * through the given view matrix. The constructor uploads each texture with loadTexture before
 * building its sprite, so it needs a current GL context. draw then renders every sprite as a
 * 4-vertex triangle strip. StarSprite reads the outer transform and scale, both set before any
 * sprite is built.
 */
package jp.co.norvirel.StarBook_WF.StarChart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import jp.co.norvirel.StarBook_WF.R;

public class StarRenderer {
    public ChartState transform;
    public final float scale;

    public ArrayList<StarSprite> stamStar;
    public class StarSprite {
        public FloatBuffer vertexBuffer;
        public FloatBuffer texCoordBuffer;
        public int vertexCount;

        public int textureId;
        /**
         * Moves coord into view space by converting it to a vector, applying the view matrix and
         * converting back. It then offsets altitude and azimuth by size degrees, in radians, to
         * get the four corners.
         */
        public StarSprite(ChartState.SkyCoord coord, int textureId,
                          float size, ChartState.Matrix view4m1) {
            this.textureId = textureId;
            ChartState.Vector pPos = transform.toVector(coord);
            ChartState.Vector pP2 = transform.apply(view4m1, pPos);
            ChartState.SkyCoord orderedCoord = transform.toSpherical(transform.vector(pP2.x, pP2.y, pP2.z));

            float[] vertices = new float[12];
            float[] texCoords = new float[8];

            float newSize = (float)Math.toRadians(size);
            // Corner order (+,+), (+,-), (-,+), (-,-) pairs with texture corners (0,0), (1,0),
            // (0,1), (1,1).
            float[][] offsets = {
                    new float[]{newSize, newSize},       {newSize, -newSize},
                    new float[]{-newSize, newSize},       {-newSize, -newSize}
            };
            int[][] texturePositions = {
                    new int[]{0, 0},  {1, 0},
                    new int[]{0, 1},  {1, 1}
            };

            int idx = 0;
            int texIdx = 0;

            for(int vertexIdx = 0; vertexIdx < 4; ++vertexIdx) {
                // Each corner converts the centre afresh, so offsets do not accumulate.
                ChartState.AltAz view4m3 = transform.toAltAz(orderedCoord);
                view4m3.altitude = (view4m3.altitude + offsets[vertexIdx][0]);
                // The azimuth offset is divided by the absolute cosine of the offset altitude so
                // the quad keeps its width away from altitude 0. At 60 degrees the cosine is 0.5
                // and the offset doubles, and it grows without bound near ±90 degrees.
                view4m3.azimuth = (float) (view4m3.azimuth + offsets[vertexIdx][1] / Math.abs(Math.cos(view4m3.altitude)));
                ChartState.FloatVector view4m2 = transform.project(view4m3);
                // Same (-x, z, y) remap as the other renderers, scaled by 1.5.
                vertices[idx++] = -view4m2.x * scale;
                vertices[idx++] = view4m2.z * scale;
                vertices[idx++] = view4m2.y * scale;

                texCoords[texIdx++] = (float)texturePositions[vertexIdx][0];
                texCoords[texIdx++] = (float)texturePositions[vertexIdx][1];
            }

            // 48 bytes hold the 12 vertex floats, and 32 bytes below hold the 8 texture floats.
            vertexBuffer = ByteBuffer.allocateDirect(48)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            vertexBuffer.put(vertices);
            ((Buffer) vertexBuffer).position(0);

            vertexCount = idx / 3;


            texCoordBuffer = ByteBuffer.allocateDirect(32)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            texCoordBuffer.put(texCoords);
            ((Buffer) texCoordBuffer).position(0);
        }

        public void draw(ShaderManager.ProgramHandles programHandles) {
            if (vertexBuffer != null) {
                // テクスチャをアクティブにする
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
                GLES20.glUniform1i(programHandles.texLocation, 0);

                // テクスチャ座標を設定
                GLES20.glVertexAttribPointer(programHandles.texCoordLocation, 2,
                        GLES20.GL_FLOAT, false, 0, texCoordBuffer);

                // 頂点位置を設定
                GLES20.glVertexAttribPointer(programHandles.positionLocation, 3,
                        GLES20.GL_FLOAT, false, 0, vertexBuffer);

                // 描画
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
            }
        }

    }

    // コンストラクタ
    public StarRenderer(Context arContext, ChartState.Matrix view4m1) {
        transform = new ChartState();
        stamStar = new ArrayList<>();
        scale = 1.5f;

        // Unit-radius position from two angles given in degrees; each sprite gets a half-size of 1
        // degree.
        ChartState.SkyCoord m42 = transform.spherical(1.0f, Math.toRadians(83.804167),
                Math.toRadians(-5.38));
        int m42TexId = loadTexture(arContext, R.drawable.m42tex);
        stamStar.add(new StarSprite(m42, m42TexId, 1.0f, view4m1));

        ChartState.SkyCoord m31 = transform.spherical(1.0f, Math.toRadians(10.675),
                Math.toRadians(41.266389));
        int m31TexId = loadTexture(arContext, R.drawable.m31tex);
        stamStar.add(new StarSprite(m31, m31TexId, 1.0f, view4m1));
    }

    public void draw(ShaderManager.ProgramHandles programHandles) {
        // for each sprite
        for (StarSprite star: stamStar) {
            star.draw(programHandles);
        }
    }
    // Helper to load texture
    public int loadTexture(Context ctx, int resourceId) {
        // Needs a current GL context; uploads the decoded resource with linear minification, frees
        // the bitmap and returns the new texture id.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);

        Bitmap bitmap = BitmapFactory.decodeResource(ctx.getResources(), resourceId);

        // Bind texture & upload
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

        bitmap.recycle();

        return textures[0];
    }

}
