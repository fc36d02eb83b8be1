/*
 * Turns the constellation catalog's list of star-index pairs into OpenGL ES line strips, once, at
 * construction, grouped by constellation. The constructor merges consecutive pairs that share a
 * star into one LineSegment. It also records in groupStart where each constellation's run of
 * segments begins. Each vertex is transformed by the given matrix at construction, so later draws
 * reuse the stored buffers. drawGroup draws only the chosen constellation's runs, and drawOthers
 * draws every other constellation's runs.
 */
package jp.co.norvirel.StarBook_WF.StarChart;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import unnamed.ConstellationCatalog;
import unnamed.SkyCatalog;

public class ConstellationRenderer {
    public ConstellationCatalog catalog;
    /**
     * LineSegment objects in build order; each constellation occupies a contiguous run, located
     * through groupStart.
     */
    public ArrayList segments;
    /**
     * Segments groupStart[p] up to groupStart[p+1]-1 belong to constellation p. Entry 0 is 0, and
     * each zero pair adds one more entry, so at most 100 entries fit.
     */
    public int[] groupStart;
    public ChartState projector = new ChartState();

    public ConstellationRenderer(
            final ChartState.Matrix matrix,
            final SkyCatalog sky) {
        // Star indices of the chain being built; a single chain can hold at most 50 stars.
        int[] starIndices = new int[50];
        int k = 0;      // 線分数
        int n = 0;      // 線分の星数
        int group = 0;  // 星座の区切り数
        this.segments = new ArrayList();
        this.catalog = ConstellationCatalog.getInstance();
        this.groupStart = new int[100];
        groupStart[group++] = k;
        // Walks the list two values at a time. A pair whose second star starts the next pair
        // extends the current chain; otherwise the chain closes. For example, pairs (3,5), (5,7),
        // (9,2) become the strips 3-5-7 and 9-2.
        for (int i = 0; i < this.catalog.boundaryIndices.length; ) {
            long sa = this.catalog.boundaryIndices[i++];
            long sb = this.catalog.boundaryIndices[i++];
            if (sa == 0) {
                // 星座の区切り（両方0で終端）
                groupStart[group++] = k;
                // A 0,0 pair ends the walk. The look-ahead below reads the element after each
                // pair, so the list must reach this pair before it runs out.
                if (sb == 0) break;
            } else {
                starIndices[n++] = (int) sa;
                // 次の組が続かない場合は線分を確定する
                if (this.catalog.boundaryIndices[i] != sb) {
                    // The chain closes at sb. Its n indices become one strip of n vertices, and
                    // both n and the segment count k move on.
                    starIndices[n++] = (int) sb;
                    this.segments.add(new LineSegment(starIndices, n, sky, matrix));
                    n = 0;
                    k++;
                }
            }
        }
    }

    public void drawOthers(final ShaderManager.ProgramHandles programHandles, int outlined) {
        for(int p=0; p<catalog.constellations.length; p++) {
            // Passing -1 as outlined matches no constellation, so every constellation is drawn.
            if (outlined == p) continue;
            for (int q = groupStart[p]; q < groupStart[p+1]; q++)
                ((LineSegment) segments.get(q)).draw(programHandles);
        }
    }

    public void drawGroup(final ShaderManager.ProgramHandles programHandles, int outlined) {
        if (outlined >= 0) {
            for (int j = groupStart[outlined]; j < groupStart[outlined + 1]; j++) {
                ((LineSegment) segments.get(j)).draw(programHandles);
            }
        }
    }

    ///---------- Begin - Class LineSegment -------------------------
    public class LineSegment {
        public ChartState.Vector[] points;
        public final int count;
        public final float width = 8.0f;
        public FloatBuffer vertices;

        public LineSegment(
                final int[] starIndices,
                final int n,
                final SkyCatalog sky,
                final ChartState.Matrix matrix) {

            int k = 0;
            float[] rectVertex = new float[3 * n];
            this.points = new ChartState.Vector[n];
            for (int i = 0; i < n; i++) {
                this.points[i] = projector.vector(
                        sky.stars[starIndices[i]].coordinates[0],
                        sky.stars[starIndices[i]].coordinates[1],
                        sky.stars[starIndices[i]].coordinates[2]);
                ChartState.Vector p2 = projector.apply(matrix, this.points[i]);
                // Stored as (-x, z, y), each multiplied by width; width scales positions only,
                // while draw uses a line width of 1.
                rectVertex[k++] = -(float) p2.x * this.width;
                rectVertex[k++] = (float) p2.z * this.width;
                rectVertex[k++] = (float) p2.y * this.width;
            }
            this.count = k / 3;
            // Convert to FloatBuffer
            final ByteBuffer vbb = ByteBuffer.allocateDirect(rectVertex.length * 4);
            // glVertexAttribPointer with a client-side Buffer needs a direct buffer in native byte
            // order.
            vbb.order(ByteOrder.nativeOrder());
            this.vertices = vbb.asFloatBuffer();
            this.vertices.put(rectVertex);
            this.vertices.position(0);
        }

        // 星座線をLINE_STRIPで描画する
        public void draw(final ShaderManager.ProgramHandles programHandles) {
            GLES20.glVertexAttribPointer(programHandles.positionLocation, 3, GLES20.GL_FLOAT, false, 0, this.vertices);
            GLES20.glLineWidth(1.0f);
            // Draws count vertices as one connected strip, so n stars give n-1 line pieces.
            GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, this.count);
        }
    }
}
