/*
 * Builds the sky sphere's coordinate grid once and draws it with GLES20: 24 meridians 15° apart
 * and 17 parallels every 10° from 80° to -80°. Each GridLine fills a native-order direct
 * FloatBuffer with points on a sphere of radius 10 when it is constructed. draw() only points the
 * shader's position attribute at that buffer and issues the draw call, so the caller must have the
 * program bound and its position attribute enabled.
 */
package jp.co.norvirel.StarBook_WF.StarChart;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 天球の経線・緯線の格子
 */
public class CoordinateGrid {
	/**
	 * Holds GridLine objects in a fixed order: the 24 meridians first, then the parallels from
	 * north to south.
	 */
	public ArrayList lines = new ArrayList();

	public CoordinateGrid() {
		for (int i = 0; i < 24; i++)
			lines.add(new GridLine(true, i));

		for (int i = 80; i >= -80; i -= 10)
			lines.add(new GridLine(false, i));
	}

	/**
	 * 座標線の描画
	 */
	public void draw(ShaderManager.ProgramHandles h) {
		Iterator it = lines.iterator();
		while (it.hasNext()) {
			GridLine gridLine = (GridLine) it.next();
			gridLine.draw(h);
		}
	}

	/**
	 * 座標線のデータ
	 */
	public class GridLine {
		public FloatBuffer vertices;
		public final float radius = 10.0f;		// 球面の半径
		public final int vertexCount;

		public GridLine(boolean isMeridian, int no) {
			vertexCount = isMeridian? 33: 48;	// GL_LINE_STRIP、及びGL_LINE_LOOPのポイント数

			if (isMeridian) {
				float vertices[] = new float[11 * 3 * 3];
				int k = 0;
				for (int h = 80; h >= -80; h -= 5) {	// 33 points, 5 degrees apart
					// y is the height above the equator, and r is the radius of that circle of
					// latitude. x and z split r by the meridian's angle no × 15°, so meridian 6
					// (90°) lies along +z.
					float r = radius * (float) Math.cos(Math.toRadians(h));
					float x = r * (float) Math.cos(Math.toRadians(no * 15));
					float y = radius * (float) Math.sin(Math.toRadians(h));
					float z = r * (float) Math.sin(Math.toRadians(no * 15));
					vertices[k++] = x;
					vertices[k++] = y;
					vertices[k++] = z;
				}

				ByteBuffer buffer = ByteBuffer.allocateDirect(vertices.length * 4);
				buffer.order(ByteOrder.nativeOrder());
				this.vertices = buffer.asFloatBuffer();
				this.vertices.put(vertices);
				this.vertices.position(0);
			} else {
				float vertices[] = new float[16 * 3 * 3];
				int k = 0;
				for (int a = 0; a < 48; a++) {
					float r = radius * (float) Math.cos(Math.toRadians(no));
					// a / 2 × 15 steps 7.5° per point, so the 48 points run from 0° to 352.5°, and
					// GL_LINE_LOOP closes the ring back to 0°.
					float x = r * (float) Math.cos(Math.toRadians(a / 2.0f * 15.0f));
					float y = radius * (float) Math.sin(Math.toRadians(no));
					float z = r * (float) Math.sin(Math.toRadians(a / 2.0f * 15.0f));
					vertices[k++] = x;
					vertices[k++] = y;
					vertices[k++] = z;
				}

				ByteBuffer buffer = ByteBuffer.allocateDirect(vertices.length * 4);
				buffer.order(ByteOrder.nativeOrder());
				this.vertices = buffer.asFloatBuffer();
				this.vertices.put(vertices);
				this.vertices.position(0);
			}
		}

		public void draw(ShaderManager.ProgramHandles h) {
 			GLES20.glVertexAttribPointer(h.positionLocation, 3, GLES20.GL_FLOAT, false, 0, vertices);

 			GLES20.glLineWidth(1.0f);
			// 33 means a meridian: an open strip of its 17 points (80° to -80°).
			if (vertexCount == 33) {
 				GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, 17);
			} else {
 				GLES20.glDrawArrays(GLES20.GL_LINE_LOOP, 0, vertexCount);
			}
		}
	}
}
