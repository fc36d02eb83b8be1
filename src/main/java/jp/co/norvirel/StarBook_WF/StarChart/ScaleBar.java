/*
 * Builds and draws a scale marker in OpenGL ES. The marker has four corner brackets, four mid-side
 * ticks and a small centre cross, each stored as a three-vertex line strip, plus text textures
 * that label it with a length in millimetres. The constructor builds the geometry once from spanX,
 * spanY and rotation; it must be rebuilt through marks.build for changes to those fields or to
 * scaleFactor to show. createTextures needs a current GL context and has to run before drawText
 * draws anything. drawText draws one texture as a point sprite at the highest corner, and
 * drawMarks draws the lines.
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

public class ScaleBar {
    public final float baseScale = 0.5f;
    /**
     * Radius multiplier for every vertex that build writes; a change takes effect on the next
     * build.
     */
    public float scaleFactor = 0.5f;
    /**
     * GL texture ids for the two coloured labels; an id of 0 means no texture exists yet, and
     * drawText then draws nothing.
     */
    public int[] textures = new int[2];


    // スケールの長さ・単位
    public float distance = 100.0f;    // 100mm
    /**
     * Half-width in degrees: the corners sit at ±spanX and ±spanY from the centre, so the defaults
     * give a 20° by 20° frame.
     */
    public float spanX = 10.0f;         // 10度
    public float spanY = 10.0f;         // 10度
    /**
     * Radians, because build passes it straight to Math.cos and Math.sin.
     */
    public float rotation = 0.0f;
    public TickMarks marks;

    public int index = 0;

    public ScaleBar() {
        this.marks = new TickMarks();
        marks.build(this.spanX, this.spanY, this.rotation);
    }

    public class TickMarks {
        /**
         * Corner brackets in corner order: top-left, top-right, bottom-right, bottom-left before
         * rotation.
         */
        public FloatBuffer[] buffers = new FloatBuffer[4];
        /**
         * The four mid-side ticks, built by the second half of build.
         */
        public FloatBuffer[] mirroredBuffers = new FloatBuffer[4];
        /**
         * Horizontal and vertical strokes of the centre cross.
         */
        public FloatBuffer[] axisBuffers = new FloatBuffer[2];
        public int vertexCount;
        /**
         * Index of the corner bracket that drawText labels; build sets it.
         */
        public int topIndex = 0;

        public void draw(final ShaderManager.ProgramHandles programHandles) {
            // 座標ラインの描画
            GLES20.glLineWidth(3);
            // Draws each corner bracket and its mid-side tick with 3-pixel lines; the line width
            // goes back to 1 afterwards for the cross.
            for (int i = 0; i < 4; i++) {
                GLES20.glVertexAttribPointer(programHandles.positionLocation, 3,
                        GLES20.GL_FLOAT, false, 0, this.buffers[i]);
                GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, vertexCount);

                GLES20.glVertexAttribPointer(programHandles.positionLocation, 3,
                        GLES20.GL_FLOAT, false, 0, this.mirroredBuffers[i]);
                GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, vertexCount);
            }
            GLES20.glLineWidth(1);
            for (int i = 0; i < 2; i++) {
                GLES20.glVertexAttribPointer(programHandles.positionLocation, 3,
                        GLES20.GL_FLOAT, false, 0, this.axisBuffers[i]);
                GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, vertexCount);
            }

        }

        public void drawText(final ShaderManager.ProgramHandles programHandles, int unit, float var) {
            // Draws only after createTextures has produced an id for this unit.
            if (buffers != null && textures[unit] > 0) {
                // テキストテクスチャの描画
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[unit]);
                GLES20.glUniform1i(programHandles.texLocation, 0);    // テクスチャユニットは０を使用
                // The point-size uniform is var times 140, so var = 0.5 gives 70.
                GLES20.glUniform1f(programHandles.pointSizeLocation, var * 140f);
                GLES20.glVertexAttribPointer(programHandles.positionLocation, 3, GLES20.GL_FLOAT, false, 0,
                        this.buffers[this.topIndex]);
                // 補助線の中心点（2番目の頂点）に描画
                GLES20.glDrawArrays(GLES20.GL_POINTS, 1, 1);
            }
        }

        public void build(float sx, float sy, final float rot) {
            // パラメータの初期化
            float rad0 = (float) Math.toRadians(270);
            // The angles are converted to radians here; rad0 (270°) is added to every horizontal
            // angle so that the frame centre lands on the -z axis.
            float rad_x = (float) Math.toRadians(sx);
            float rad_y = (float) Math.toRadians(sy);

            // 四座標軸
            float[][] aix = {
                    {-rad_x, rad_y},
                    {rad_x, rad_y},
                    {rad_x, -rad_y},
                    {-rad_x, -rad_y}
            };
            // 補助線
            float sub[][][] = {
                    {{0, -(rad_x / 8)}, {0, 0}, {rad_x / 8, 0}},
                    {{-(rad_x / 8), 0}, {0, 0}, {0, -(rad_x / 8)}},
                    {{0, rad_x / 8}, {0, 0}, {-(rad_x / 8), 0}},
                    {{rad_x / 8, 0}, {0, 0}, {0, rad_x / 8}}
            };

            // 回転(Sin, Cos)
            float sinX = (float) Math.cos(rot);
            // sinX holds cos(rot) and cosX holds sin(rot), so the loop turns each point
            // counter-clockwise by rot: x' = x·cos − y·sin and y' = x·sin + y·cos.
            float cosX = (float) Math.sin(rot);
            for (int i = 0; i < 4; i++) {
                float tx = aix[i][0], ty = aix[i][1];
                aix[i][0] = tx * sinX - ty * cosX;
                aix[i][1] = tx * cosX + ty * sinX;
                // Each bracket runs from a point rad_x/8 away from its corner, through the corner,
                // to a point rad_x/8 along the other edge. Corner 0 rises from below into the
                // corner and then turns right. The bracket offsets rotate with the corners.
                for (int j = 0; j < 3; j++) {
                    float tx0 = sub[i][j][0], ty0 = sub[i][j][1];
                    sub[i][j][0] = tx0 * sinX - ty0 * cosX;
                    sub[i][j][1] = tx0 * cosX + ty0 * sinX;
                }
            }

            // 縦軸上方向に近い方を表示位置とする
            float tmpY = rad_y, tmpX = 0f;
            // Keeps the corner with the largest rotated y, and on an exact tie the one with the
            // smaller x. With rot = 0, corner 0 (top-left) wins over corner 1. If no corner rises
            // above rad_y, topIndex stays 0.
            topIndex = 0;
            for (int i = 0; i < 4; i++) {
                if (aix[i][1] > tmpY) {
                    tmpY = aix[topIndex = i][1];
                    tmpX = aix[i][0];
                } else if (aix[i][1] == tmpY) {
                    if (aix[i][0] < tmpX) {
                        tmpX = aix[topIndex = i][0];
                    }
                }
            }

            // 座標軸の座標リストの作成
            this.vertexCount = 3;
            for (int j = 0; j < 4; j++) {
                float[] rectVertex = new float[vertexCount * 3];
                int k = 0;
                for (int i = 0; i < vertexCount; i++) {
                    // The horizontal angle is placed on a circle in the x–z plane and the vertical
                    // angle becomes y through its sine. The centre (0,0) maps to (0, 0, -0.5).
                    // Corner 0 with defaults, at -0.1745 rad by 0.1745 rad, maps to about (-0.087,
                    // 0.087, -0.492).
                    rectVertex[k++] = (float) Math.cos(aix[j][0] + rad0 + sub[j][i][0]) * scaleFactor;
                    rectVertex[k++] = (float) Math.sin(aix[j][1] + sub[j][i][1]) * scaleFactor;
                    rectVertex[k++] = (float) Math.sin(aix[j][0] + rad0 + sub[j][i][0]) * scaleFactor;
                }

                // Convert to FloatBuffer
                final ByteBuffer vbb = ByteBuffer.allocateDirect(vertexCount * 3 * 4); // Float -> 4
                vbb.order(ByteOrder.nativeOrder());
                buffers[j] = vbb.asFloatBuffer();
                buffers[j].put(rectVertex);
                buffers[j].position(0);
            }

            // 南北
            aix = new float[][]{
                    {0f, rad_y},
                    {rad_x, 0f},
                    {0f, -rad_y},
                    {-rad_x, 0f},
            };
            // 補助線
            sub = new float[][][]{
                    {{-(rad_x / 8), 0}, {0, 0}, {rad_x / 8, 0}},
                    {{0, -(rad_x / 8)}, {0, 0}, {0, rad_x / 8}},
                    {{-(rad_x / 8), 0}, {0, 0}, {rad_x / 8, 0}},
                    {{0, -(rad_x / 8)}, {0, 0}, {0, rad_x / 8}}
            };

            // 回転(Sin, Cos)
            for (int i = 0; i < 4; i++) {
                // The mid-side points sit at (0,±rad_y) and (±rad_x,0). The top and bottom points
                // get horizontal strokes and the left and right points vertical ones, each rad_x/8
                // long on both sides, rotated the same way as the corners.
                float tx = aix[i][0], ty = aix[i][1];
                aix[i][0] = tx * sinX - ty * cosX;
                aix[i][1] = tx * cosX + ty * sinX;
                for (int j = 0; j < 3; j++) {
                    float tx0 = sub[i][j][0], ty0 = sub[i][j][1];
                    sub[i][j][0] = tx0 * sinX - ty0 * cosX;
                    sub[i][j][1] = tx0 * cosX + ty0 * sinX;
                }
            }

            for (int j = 0; j < 4; j++) {
                float[] rectVertex = new float[vertexCount * 3];
                int k = 0;
                for (int i = 0; i < vertexCount; i++) {
                    rectVertex[k++] = (float) Math.cos(aix[j][0] + rad0 + sub[j][i][0]) * scaleFactor;
                    rectVertex[k++] = (float) Math.sin(aix[j][1] + sub[j][i][1]) * scaleFactor;
                    rectVertex[k++] = (float) Math.sin(aix[j][0] + rad0 + sub[j][i][0]) * scaleFactor;
                }
                final ByteBuffer vbb = ByteBuffer.allocateDirect(vertexCount * 3 * 4);
                vbb.order(ByteOrder.nativeOrder());
                mirroredBuffers[j] = vbb.asFloatBuffer();
                mirroredBuffers[j].put(rectVertex);
                mirroredBuffers[j].position(0);
            }

            // 南北座標軸
            for (int j = 0; j < 2; j++) {
                // The two strokes use only the already rotated offsets of the first two mid-side
                // ticks, with no side offset, so they cross at the frame centre.
                float[] rectVertex = new float[vertexCount * 3];
                int k = 0;
                for (int i = 0; i < vertexCount; i++) {
                    rectVertex[k++] = (float) Math.cos(sub[j][i][0] + rad0) * scaleFactor;
                    rectVertex[k++] = (float) Math.sin(sub[j][i][1]) * scaleFactor;
                    rectVertex[k++] = (float) Math.sin(sub[j][i][0] + rad0) * scaleFactor;
                }

                final ByteBuffer vbb = ByteBuffer.allocateDirect(vertexCount * 3 * 4);
                vbb.order(ByteOrder.nativeOrder());
                axisBuffers[j] = vbb.asFloatBuffer();
                axisBuffers[j].put(rectVertex);
                axisBuffers[j].position(0);
            }
        }
    }

    public void createTextures() {
        // Deletes the previous pair first, so repeated calls replace the textures rather than
        // adding new ones.
        if (this.textures[0] > 0) {
            GLES20.glDeleteTextures(2, this.textures, 0);
        }
        int[] ids = new int[2];
        GLES20.glGenTextures(2, ids, 0);
        for (int i = 0; i < 2; i++) {
            this.textures[i] = ids[i];
            // Each texture is a 256×256 bitmap that differs only in text colour: green for unit 0
            // and dark red for unit 1.
            Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setTextSize(36);
            // テクスチャごとに色分け
            if (i == 0) {
                paint.setColor(Color.rgb(25, 128, 25));
            } else {
                paint.setColor(Color.rgb(100, 0, 0));
            }

            // Formats |distance| with no decimals and HALF_EVEN rounding, so 99.6 prints "100mm"
            // and 12.5 prints "12mm". Since distance is read only here, changing it needs another
            // createTextures call. The text starts at x = 128, the bitmap's horizontal centre,
            // because Paint is left-aligned by default.
            DecimalFormat f = new DecimalFormat("0");
            canvas.drawText(f.format(Math.abs(this.distance)) + "mm", 128, 118, paint);
            // An unpack alignment of 1 lets GL read rows with no padding assumption.
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            // texImage2D copies the pixels into GL, so the bitmap can be released immediately
            // afterwards.
            bitmap.recycle();
        }
    }

    public void drawMarks(final ShaderManager.ProgramHandles programHandles) {
        this.marks.draw(programHandles);
    }

    public void drawText(
            final ShaderManager.ProgramHandles programHandles,
            boolean mode, float scaleFactor) {
        int tile = 0;
        // true selects texture 1 (dark red) and false selects texture 0 (green); the scaleFactor
        // argument is only the point-size multiplier and differs from the field of the same name.
        if (mode) {
            tile = 1;
        }
        this.marks.drawText(programHandles, tile, scaleFactor);
    }
}
