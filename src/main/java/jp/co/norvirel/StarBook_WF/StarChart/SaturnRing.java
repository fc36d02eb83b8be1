/*
 * Draws Saturn's ring as a textured quad placed on the sky around the planet. updateRing stores
 * the selection flag and screen size, takes Saturn's angular radius from computeAngle, and has
 * RingMesh.buildMesh turn it into four corners near the planet's alt-az position. draw() does
 * nothing until a mesh exists. On its first call after that, it paints Saturn into a 64×64 texture
 * through PlanetRenderer and uploads it, so it must run on the thread that owns the GL context.
 * setEphemeris changes the ring's placement radius through the scale.
 */
package jp.co.norvirel.StarBook_WF.StarChart;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * 土星の環の表示
 */
public class SaturnRing {
	public ChartState converter = new ChartState();
	public float ringRadius = 1.5f;
	public final float ringWidth = 1.5f;
	public int planetIndex;
	public PlanetEphemeris ephemeris;
	public float scale = 1.0f;
	public RingMesh ring = new RingMesh();
	public final int textureSize = 64;
	public int textureId = 0;
	public float pointerX;
	public float pointerY;
	public boolean highlighted;

	/**
	 * 土星のメッシュ型
	 */
	public class RingMesh {
		public FloatBuffer positions;
		public FloatBuffer texCoords;
		public int vertexCount;

		/**
		 * 環の四角型を作成
		 * @param planet 土星の視位置
		 * @param angular 環の頂点座標の半角
		 * @return 選択状態か
		 */
		public boolean buildMesh(ChartState.SkyCoord planet, float angular) {
			float positions[] = new float[4 * 3];
			float texCoords[] = new float[4 * 2];
			// factor turns a size in degrees into radians and scales it by the pointerY / pointerX
			// ratio and the zoom scale. For example, pointerY 1200, pointerX 1000 and scale 1 give
			// 1200 × 1.2 / 1000 = 1.44.
			float factor = pointerY * 1.2f / pointerX / scale;
			// The quad sits at the ring radius plus one thirtieth of the planet's distance, the
			// same depth rule that SolarSystemRenderer's sprites use.
			float distance = ringRadius + (float) planet.distance / 30.0f;
			float r = (float) (distance * 2.0 * Math.PI / 360.0 * factor);
			boolean whetherSelected;
			// When the true angular size exceeds r, the quad uses it and reports selected.
			// Otherwise a highlighted ring keeps the larger r, and an unhighlighted one shrinks to
			// its true size.
			if (angular > r) {
				r = angular;
				whetherSelected = true;
			} else {
				if (!highlighted)
					r = angular;
				whetherSelected = false;
			}
			float quad[][] = {
					{  -r,  +r },
					{  +r,  +r },
					{  -r,  -r },
					{  +r,  -r }
			};

			int v = 0;
			int t = 0;
			for (int i = 0; i < 4; i++) {
				// Each corner converts the planet's position afresh before adding its own offsets.
				ChartState.AltAz altAz = converter.toAltAz(planet);
				altAz.altitude += quad[i][0];
				// Azimuth offsets are divided by |cos(altitude)| so the quad keeps its width on
				// the sky away from the horizon; at altitude 60° an offset of r becomes 2r of
				// azimuth.
				altAz.azimuth += quad[i][1] / Math.abs(Math.cos(altAz.altitude));
				ChartState.FloatVector offset = converter.project(altAz);
				// Corners are stored in (-x, z, y) order and scaled by the distance, the same axis
				// order the other layers use.
				positions[v++] = -offset.x * distance;
				positions[v++] = offset.z * distance;
				positions[v++] = offset.y * distance;
				// u is 1 on the low-altitude side and v is 1 on the positive-azimuth side. With
				// the corner order (-,+), (+,+), (-,-), (+,-), the four points form a two-triangle
				// strip covering the whole texture.
				texCoords[t++] = quad[i][0] < 0.0f? 1.0f: 0.0f;
				texCoords[t++] = quad[i][1] > 0.0f? 1.0f: 0.0f;
			}

	        this.positions = ByteBuffer.allocateDirect(positions.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	        this.positions.put(positions);
	        this.positions.position(0);
	        this.vertexCount = v / 3;

	        this.texCoords = ByteBuffer.allocateDirect(texCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	        this.texCoords.put(texCoords);
	        this.texCoords.position(0);
			return whetherSelected;
		}

		/**
		 * 平面メッシュによる四角の描画処理
		 */
		public void draw(ShaderManager.ProgramHandles h, int textureId) {
	        // Nothing is drawn before buildMesh has run once.
	        if (positions != null) {
	    		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	    		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
				GLES20.glUniform1i(h.texLocation, 0);

				GLES20.glVertexAttribPointer(h.texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texCoords);
				GLES20.glVertexAttribPointer(h.positionLocation, 3, GLES20.GL_FLOAT, false, 0, positions);
	            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
	        }
		}
	}

	public SaturnRing(int planetIndex, PlanetEphemeris ephemeris) {
		this.planetIndex = planetIndex;
		this.ephemeris = ephemeris;
		Math.sin(Math.toRadians(0.0));
		Math.sin(Math.toRadians(90.0));
		Math.cos(Math.toRadians(0.0));
		Math.cos(Math.toRadians(90.0));
	}

	/**
	 * 動画位置の頂点座標を更新
	 * @param isSelected 環が選択されたか
	 * @param pointerX 画面サイズ横幅
	 * @param pointerY 画面サイズ縦幅
	 * @return 選択状態か
	 */
	public boolean updateRing(boolean isSelected, float pointerX, float pointerY) {
		this.highlighted = isSelected;
		this.pointerX = pointerX;
		this.pointerY = pointerY;
		float radius = computeAngle(planetIndex);
		return ring.buildMesh(ephemeris.positions[planetIndex], radius);

	}

	/**
	 * 天体の視半径の算出
	 *
	 * @param planetIndex 惑星番号
	 * @return 角度（ラジアン）
	 */
	public final float computeAngle(int planetIndex) {

		// 赤道半径 (km)
		final double[] planetensize = {
		                   696000.,
	 	       		       1737.4,
                           2439.7,
                           6051.8,
                           3397.2,
                            71492.,
                            60268.
		                  };

		// 距離[AU] * 1AU[km]
   	 	double angle = Math.atan2(planetensize[planetIndex], (ephemeris.positions[planetIndex].distance * 1.4959787E08));

		// The result is the angular radius in radians. For example, Saturn (index 6) at 9 AU gives
		// atan2(60268, 1.346e9) ≈ 4.5e-5. planetIndex must lie within the seven entries of the
		// radius table.
		return (float)angle;
	}


	/**
	 * 土星のテクスチャを作成
	 */
	public void createTexture() {
		int[] textureIds = new int[1];
		GLES20.glGenTextures(1, textureIds, 0);
		textureId = textureIds[0];

		Bitmap bitmap = Bitmap.createBitmap(textureSize, textureSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();

		PlanetRenderer r = new  PlanetRenderer();

		ChartState.SkyCoord sunecliptic = ephemeris.computeSaturnRingOrientation();
		// Saturn is painted centred at (32, 32) with radius 12 (64 / 5 truncated), tilted by the
		// latitude that computeSaturnRingOrientation returns.
		r.drawPlanet(canvas, paint, PlanetEphemeris.Planet.SATURN, textureSize / 2, textureSize / 2, textureSize / 5, 0.0f, (float)Math.PI / 2, (float)sunecliptic.latitude, 1.0f, null, false, false);

		// Rows are uploaded with 1-byte alignment and only the minifying filter is set. The bitmap
		// is recycled once GLUtils has copied it into the texture.
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		bitmap.recycle();
	}

	/**
	 * 環の描画（テクスチャが未作成なら作成する）
	 * @param h シェーダーハンドラ
	 * @param ephemeris 天体歴算
	 */
	public void draw(ShaderManager.ProgramHandles h, PlanetEphemeris ephemeris) {
		if (ring.positions != null) {
			// A texture id of 0 means no texture yet, so the first draw after a mesh exists
			// creates one from the ephemeris passed here.
			if (textureId <= 0) {
				this.ephemeris = ephemeris;
				createTexture();
			}
			ring.draw(h, textureId);
		}
	}

	/**
	 * 天体歴算をセット
	 * @param ephemeris 天体歴算
	 * @param scale 表示倍率
	 */
	public void setEphemeris(PlanetEphemeris ephemeris, float scale) {
		this.ephemeris = ephemeris;
		this.scale = scale;
		// For example, scale 2 places the ring at radius 3.
		ringRadius = scale * ringWidth;
	}

}
