/*
 * Holds the named and labelled stars of the sky chart and draws each as one textured GL point. The
 * constructor picks stars from the ObservationTable by name, designation and catalogue magnitude,
 * and places them through the observer matrix. createLabelTextures turns the distinct designations
 * into shared text textures, and createStarTextures renders one name texture per named star. Both
 * must run on the GL thread before the matching draw method. findNearestStar matches a sky
 * position against the named stars and records every hit in StarCatalog.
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
import java.util.ArrayList;
import java.util.Iterator;

import unnamed.AppSettings;
import unnamed.ObservationTable;
import jp.co.norvirel.StarBook_WF.StarCatalog;
import unnamed.SkyCatalog;

/**
 * 星空表示用の恒星レイヤ
 */
public class StarLayer {
	/**
	 * GL textures for the distinct designations, indexed by the label numbers that
	 * createLabelTextures assigns.
	 */
	public int[] textureIds;
	/**
	 * Degrees of the last star that findNearestStar matched.
	 */
	public double selectedLongitude;
	public double selectedLatitude;
	public ChartState converter = new ChartState();
	public ArrayList stars = new ArrayList();				// 星データ
	public ArrayList labelledStars = new ArrayList();		// ラベルを持つ星のデータ
	public ArrayList labels = new ArrayList();				// 文字列
	public final int tileSize = 40;
	public final int tileCount = 40;
	/**
	 * Name textures for the named stars, one slot per named star, indexed by each star's sequence
	 * number.
	 */
	public int[] labelTextureIds;

	public StarLayer(ChartState.Matrix observer, boolean whether, SkyCatalog starCatalog) {
    	ObservationTable obsTable = ObservationTable.getInstance();
    	int starCount = 0;		// 名前を表示する星の数

       for (int i = 0; i < obsTable.entries.length; i++) {
    		boolean whetherStar = false;	// 名前を表示する星か
    		boolean whetherLabelledStar = false;	// ラベルを表示する星か
    		int starIndex = -1;
        	int catalogIndex = (int) obsTable.entries[i].catalogIndex;

        	// A star with a first name and catalogue magnitude at most 40 gets the next sequence
        	// number. A designation needs magnitude below 40, so at exactly 40 only the name
        	// qualifies.
        	if (!obsTable.entries[i].names[0].equals("") && starCatalog.stars[catalogIndex].magnitude <= 40L) {
        		whetherStar = true;
        		starIndex = starCount;
        		starCount++;
        	}

        	if (!obsTable.entries[i].designation.equals("") && starCatalog.stars[catalogIndex].magnitude < 40L)
        		whetherLabelledStar = true;

        	if (whetherStar)
        		this.stars.add(new StarMarker(starIndex, obsTable.entries[i], starCatalog.stars[catalogIndex].coordinates, observer));
			// A labelled star that has no name keeps -1 here until createLabelTextures assigns its
			// label number.
			if (whetherLabelledStar)
				this.labelledStars.add(new StarMarker(starIndex, obsTable.entries[i], starCatalog.stars[catalogIndex].coordinates, observer));
		}

        // One slot per named star, matching stars.size().
        labelTextureIds = new int[starCount];
    }

	/**
	 * ラベル文字列の番号を検索
	 * @return 見つからなければ-1
	 */
	public final int indexOfLabel(String label) {
		// A linear search that returns the first match. label must not be null, since equals is
		// called on it.
		int index = 0;
		Iterator it = labels.iterator();
		while (it.hasNext()) {
			String name = (String) it.next();
			if (label.equals(name))
				return index;
			index++;
		}
		return -1;
	}

	/**
	 * ラベルを持つ星の描画
	 */
	public void drawLabelledStars(ShaderManager.ProgramHandles h, float factor) {
		Iterator it = labelledStars.iterator();
		while (it.hasNext()) {
			StarMarker starMarker = (StarMarker) it.next();
			starMarker.draw(h, true, factor);
		}
	}

	/**
	 * 名前を持つ星の描画
	 */
	public void drawStars(ShaderManager.ProgramHandles h, float factor) {
		Iterator it = stars.iterator();
		while (it.hasNext()) {
			StarMarker starMarker = (StarMarker) it.next();
			starMarker.draw(h, false, factor);
		}
	}

	/**
	 * 指定位置から tap 以内にある恒星を検索し、一覧に追加
	 * @param tap 検索半径（ラジアン）
	 * @param pointer 検索位置
	 * @return 最後に見つかった恒星の名前
	 */
	public String[] findNearestStar(double tap, ChartState.SkyCoord pointer, double[] screenSize, int adjustments) {
		StarCatalog objectList = StarCatalog.getInstance();
		String[] names = new String[2];
		names[1] = "---";
		names[0] = "---";

		Iterator it = stars.iterator();
		while (it.hasNext()) {
			StarMarker starMarker = (StarMarker) it.next();
			// The longitude gap is scaled by cos(latitude). For example, at 60° a gap of 0.02 rad
			// counts as 0.01, after the gap is taken the short way round.
			double cx = Math.abs(starMarker.coords.longitude - pointer.longitude);
			// Takes the short way round: a star at 6.2 rad and a pointer at 0.1 rad are about 0.18
			// apart, not 6.1.
			if (cx > Math.PI)
				cx = Math.PI * 2.0 - cx;
			cx *= Math.cos(Math.abs(starMarker.coords.latitude));

			double cy = Math.abs(starMarker.coords.latitude - pointer.latitude);
			if (cy > Math.PI * 2.0)
				cy -= Math.PI * 2.0;

			// r approximates the angular separation by treating the small patch of sky as flat.
			double r = Math.sqrt(cx * cx + cy * cy);

			// Every star within tap is added to StarCatalog and overwrites names, so the result is
			// the last match in list order. When no star lies within tap, both names are "---".
			if (r < tap) {
				names[0] = starMarker.names[0];
				names[1] = starMarker.names[1];

				selectedLongitude = Math.toDegrees(starMarker.coords.longitude);
				selectedLatitude = Math.toDegrees(starMarker.coords.latitude);
				objectList.entries.add(new StarCatalog.Star(selectedLongitude, selectedLatitude, names[0], names[1], 3, 0));
			}
		}

		return names;
	}

	/**
	 * ラベル文字列を重複を除いた固有の文字列にし、テクスチャを作成
	 */
	public void createLabelTextures() {

		// Designations are merged, so stars that share one point to the same label number and
		// texture.
		Iterator it = labelledStars.iterator();
		while (it.hasNext()) {
			StarMarker starMarker = (StarMarker) it.next();
			int index = this.indexOfLabel(starMarker.designation);
			if (index >= 0) {
				starMarker.labelIndex = index;
			} else {
				this.labels.add(new String(starMarker.designation));
				starMarker.labelIndex = this.labels.size() - 1;
			}
		}

		// textureIds[k] belongs to labels.get(k), so the label numbers stored above index straight
		// into it.
		textureIds = new int[this.labels.size()];
	    int[] glTextureIds = new int[this.labels.size()];
		GLES20.glGenTextures(this.labels.size(), glTextureIds, 0);

		int k = 0;
		it = this.labels.iterator();
		while	(it.hasNext()) {
			String name = (String) it.next();
			textureIds[k] = glTextureIds[k];

			Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			paint.setTextSize(22);
			paint.setColor(Color.rgb(90, 180, 90));
			// Text starts at x 70 with its baseline at 77 on a 128-pixel bitmap.
			canvas.drawText(name, 70.0f, 77.0f, paint);

			GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[k]);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			bitmap.recycle();
			k++;
    	}
	}

	/**
	 * 星の名前のテクスチャを作成
	 */
	public void createStarTextures(int type, float scale) {

		// Named stars were numbered from 0 in list order, so labelIndex indexes both this array
		// and labelTextureIds.
		int[] glTextureIds = new int[this.stars.size()];
		GLES20.glGenTextures(this.stars.size(), glTextureIds, 0);

		Iterator it = stars.iterator();
		while	(it.hasNext()) {
			StarMarker starMarker = (StarMarker) it.next();
			labelTextureIds[starMarker.labelIndex] = glTextureIds[starMarker.labelIndex];

			Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			paint.setColor(Color.rgb(128, 128, 0));
			paint.setTextSize(24 * scale);
			paint.setAntiAlias(true);
			float w = paint.measureText(starMarker.names[0]);
			// 短い名前は中心から右に、長い名前は中央寄せで描く
			int x;
			// Names narrower than half the bitmap start at its centre. Wider ones are centred:
			// width 200 gives x 28, and names wider than 256 start at 0.
			if (w < 128) {
				x = 128;
			} else {
				x = (int) (256 - w) / 2;
			}
			if (x < 0)
				x = 0;
			canvas.drawText(starMarker.names[0], x, 256 / 2 - 6, paint);

			GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, labelTextureIds[starMarker.labelIndex]);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			bitmap.recycle();
		}
	}

	/**
	 * 恒星
	 */
	public class StarMarker {
		public FloatBuffer vertices;
		public ChartState.SkyCoord coords;
		public AppSettings nameTable = AppSettings.getInstance();
		public final float labelScale = 1.2f; // 天球上の配置半径
		public String names[];
		public int labelIndex;
		public String designation;
		public ChartState.Vector vector;

		/**
		 * names[0] is the entry's name in AppSettings.language and names[1] is its second name.
		 * The raw catalogue vector is kept so updateVertices can rotate it again for a new
		 * observer.
		 */
		public StarMarker(int index, ObservationTable.StarEntry starRecord, double[] starCoords, ChartState.Matrix observer) {
			String[] names = new String[2];
			this.names = names;
			this.labelIndex = index;
			names[0] = starRecord.names[AppSettings.language];
			names[1] = starRecord.names[1];
			this.designation = starRecord.designation;

			// converter here is the outer StarLayer's field.
			this.vector = converter.vector((float) starCoords[0], (float) starCoords[1], (float) starCoords[2]);
			updateVertices(observer);
		}

		/**
		 * 星の描画
		 */
		public void draw(ShaderManager.ProgramHandles h, boolean isStar, float factor) {
    		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			// isStar true draws the designation texture from textureIds at 120 × factor. False
			// draws the name texture from labelTextureIds at 200 × factor.
			if (isStar) {
			  	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[labelIndex]);
				GLES20.glUniform1i(h.texLocation, 0);	// TEXTURE0を使用
		      	GLES20.glUniform1f(h.pointSizeLocation, factor * 120.0F);
			} else {
			  	GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, labelTextureIds[labelIndex]);
				GLES20.glUniform1i(h.texLocation, 0);	// TEXTURE0を使用
		      	GLES20.glUniform1f(h.pointSizeLocation, factor * 200.0F);
			}

			GLES20.glVertexAttribPointer(h.positionLocation, 3, GLES20.GL_FLOAT, false, 0, vertices);
			GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 1);
		}

		/**
		 * 観測地に合わせて星の座標と頂点を更新
		 */
		public void updateVertices(ChartState.Matrix observer) {

			// The rotated vector gives coords, the spherical position that findNearestStar
			// compares against. It also gives the vertex: scaled by 1.2 and stored in (-x, z, y)
			// order.
			ChartState.Vector vector = converter.apply(observer, this.vector);
			this.coords = converter.toSpherical(converter.vector(vector.x, vector.y, vector.z));

			ByteBuffer buffer = ByteBuffer.allocateDirect(3 * 4);
			buffer.order(ByteOrder.nativeOrder());
			this.vertices = buffer.asFloatBuffer();

			this.vertices.put((float) -vector.x * labelScale);
			this.vertices.put((float) vector.z * labelScale);
			this.vertices.put((float) vector.y * labelScale);

			this.vertices.position(0);
		}
	}
}
