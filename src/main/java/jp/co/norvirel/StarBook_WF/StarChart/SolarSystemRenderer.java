/*
 * Places the Sun, Moon and planets on the sky as single textured points. setState must come first,
 * supplying the observer, ephemeris, time, place and placement radius. createTextures then
 * computes positions, sizes each body and builds one sprite per body with a name texture, plus a
 * picture texture for most bodies. On later frames, updatePositions can recompute the ephemeris
 * and rewrites each sprite's vertex, sortByDistance orders the body indices, and drawPlanet draws
 * one body by index. All GL calls need the thread that owns the context.
 */
package jp.co.norvirel.StarBook_WF.StarChart;

import android.content.Context;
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
import java.util.Calendar;

/**
 * 太陽・月・惑星のスプライト描画
 */
public class SolarSystemRenderer {
    public ChartState converter = new ChartState();
    public int[] sortedOrder;						// 距離の遠い順に並べた天体番号
    public ArrayList sprites = new ArrayList();	// 天体ごとのスプライト
    public PlanetEphemeris ephemeris;
    public long time;
    public double longitude;
    public double latitude;
    public float scale = 300.0f;					// 視半径からピクセルサイズへの倍率
    public final float baseSize = 1.5f;
    public float size = baseSize;					// 天球上の配置半径
    /**
     * One more than PLUTO's index; this is the length of every per-body array here.
     */
    public final int planetCount = PlanetEphemeris.Planet.PLUTO.getIndex() + 1;
    public ChartState.Matrix observer;

    public SolarSystemRenderer() {
    }

    /**
     * 天体の表示位置を更新
     * @param raw trueなら天体位置を再計算する
     * @return 位置計算の結果
     */
    public boolean updatePositions(boolean raw) {
        boolean whetherVisible;

        // With raw false, the ephemeris is left alone, the stored positions are only re-projected,
        // and the method reports true.
        if (raw) {
            ephemeris.setTimeAndLocation(time, longitude, latitude);
            whetherVisible = ephemeris.computePositions();
        } else {
            whetherVisible = true;
        }

        // Each sprite is matched to its position by its own planetIndex, so the update does not
        // depend on list order.
        for (PlanetSprite sprite : (ArrayList<PlanetSprite>) sprites) {
            sprite.updateVertices(converter.project(converter.toAltAz(ephemeris.positions[sprite.planetIndex])), (float) ephemeris.positions[sprite.planetIndex].distance);
        }

        return whetherVisible;
    }

    /**
     * 天体位置を計算し、天体ごとのスプライトとテクスチャを作成
     * @return 位置計算の結果
     */
    public boolean createTextures(Context context, int variant) {
        ephemeris.setTimeAndLocation(time, longitude, latitude);
        boolean whetherVisible = ephemeris.computePositions();

        // 赤道半径 (km)
        final double planetensize[] = {
                696000.,
                1737.4,
                2439.7,
                6051.8,
                3397.2,
                71492.,
                60268.
        };

        // 表示サイズの下限（上限はその5倍）
        final int minimumplrsize[] = {12, 12, 6, 6, 6, 9, 8, 6, 6, 6};

        // Pixel sizes, indexed by body number.
        int sizes[] = new int[PlanetEphemeris.Planet.PLUTO.getIndex() + 1];

        for (int i = PlanetEphemeris.Planet.SUN.getIndex(); i <= PlanetEphemeris.Planet.SATURN.getIndex(); i++)
        {
            // 視半径 = atan(半径 / 距離[AU] * 1AU[km])
            sizes[i] = (int)(Math.atan(planetensize[i] / (ephemeris.positions[i].distance * 1.4959787E08)) * scale);

            // With scale 300, a true size usually falls far below the floor. For example, the Sun
            // at 1 AU gives atan(696000 / 1.496e8) × 300 ≈ 1.4, truncated to 1 and then raised to
            // 12. The next line caps each size at five times its floor.
            if (sizes[i] < minimumplrsize[i]) sizes[i] = minimumplrsize[i];

            if (sizes[i] > (minimumplrsize[i] * 5)) sizes[i] = minimumplrsize[i] * 5;
        }

        // 天王星以遠は固定サイズ
        for (int j = PlanetEphemeris.Planet.URANUS.getIndex(); j <= PlanetEphemeris.Planet.PLUTO.getIndex(); j++)
        {
            sizes[j] = 3;
        }

        int[] labelTextureIds = new int[planetCount];
        // Each body gets two texture names. labelTextureIds hold the picture drawn by
        // renderTexture(true, ...) and become each sprite's halo texture. textureIds hold the name
        // text and become its body texture.
        GLES20.glGenTextures(planetCount, labelTextureIds, 0);
        int[] textureIds = new int[planetCount];
        GLES20.glGenTextures(planetCount, textureIds, 0);

        // 月・木星・土星は天体画像を作らない
        labelTextureIds[PlanetEphemeris.Planet.MOON.getIndex()] = -1;
        labelTextureIds[PlanetEphemeris.Planet.JUPITER.getIndex()] = -1;
        labelTextureIds[PlanetEphemeris.Planet.SATURN.getIndex()] = -1;

        // Sprites are appended, so sprites.get(i) is body i only when the list was empty before
        // this call.
        for (int ii = 0; ii < planetCount; ii++) {
            int moonIndex = PlanetEphemeris.Planet.MOON.getIndex();

            sprites.add(new PlanetSprite(converter.project(converter.toAltAz(ephemeris.positions[ii])), (float) ephemeris.positions[ii].distance, ii, labelTextureIds[ii], textureIds[ii]));
            renderTexture(false, ii, moonIndex, textureIds[ii], sizes[ii], variant);
            // The -1 entries fail this test, so those three bodies get no picture, and drawPlanet
            // later skips their halo.
            if (labelTextureIds[ii] > 0) {
                renderTexture(true, ii, moonIndex, labelTextureIds[ii], sizes[ii], variant);
            }
        }

        return whetherVisible;
    }

    /**
     * 指定した天体のスプライトを描画
     */
    public void drawPlanet(ShaderManager.ProgramHandles h, float factor, float bodyScale, int index) {
        PlanetSprite sprite = (PlanetSprite) sprites.get(index);
        sprite.drawBody(h, bodyScale * factor);
        // A halo texture of 0 or -1 is never bound.
        if (sprite.haloTexture > 0) sprite.drawHalo(h, factor);
    }

    /**
     * テクスチャ作成
     * @param isLabel trueなら天体画像、falseなら天体名の文字列
     * @param moonIndex この番号以下の天体（太陽・月）はサイズを半分にする
     */
    public final void renderTexture(boolean isLabel, int planetNo, int moonIndex, int textureId, int size, int variant) {

        PlanetRenderer renderer = new PlanetRenderer();

        // Pictures use a 64-pixel bitmap and name text uses a 256-pixel one.
        int paintSize = isLabel? 64: 256;
        Bitmap bitmap = Bitmap.createBitmap(paintSize, paintSize, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(26);
        paint.setColor(Color.LTGRAY);

        PlanetEphemeris.Planet planet = PlanetEphemeris.Planet.fromIndex(planetNo);
        // Bodies numbered up to the Moon are drawn at half size; for example, the Sun's floor of
        // 12 becomes 6.
        if(planetNo <= moonIndex)
          size = size / 2;
        if(isLabel)
        {
            // The central meridian is reset to 0 before each picture, and the Sun is drawn by its
            // own routine.
            ephemeris.centralMeridian = 0.0f;
            if(planetNo == PlanetEphemeris.Planet.SUN.getIndex())
                renderer.drawSun(canvas, paint, paintSize / 2, paintSize / 2, size);
            else
                renderer.drawPlanet(canvas, paint, planet, paintSize / 2, paintSize / 2, size, (float)Math.PI, 0.5f, ephemeris.centralMeridian, 1.0f, Calendar.getInstance(), false, false);
        }
        else
        {
            String tempstr = planet.getJapaneseName();
            // The name starts size pixels to the right of the bitmap centre, with its baseline 4
            // pixels above the middle.
            canvas.drawText(tempstr, size + paintSize / 2, paintSize / 2 - 4, paint);
        }

        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();

    }

    /**
     * 観測条件をセット
     */
    public void setState(ChartState.Matrix observer, PlanetEphemeris ephemeris, long time, double longitude, double latitude, float size) {
        this.observer = observer;
        this.ephemeris = ephemeris;
        this.time = time;
        this.longitude = longitude;
        this.latitude = latitude;
        // size is a multiple of 1.5, so passing 2 places sprites at radius 3 plus their distance
        // term.
        this.size = size * baseSize;

    }

    /**
     * 天体番号を距離の遠い順に並べる
     */
    public void sortByDistance() {
        // Starts from the reverse index order. Then, for each slot, it swaps in any later body
        // that is farther away, leaving sortedOrder farthest first.
        this.sortedOrder = new int[PlanetEphemeris.Planet.PLUTO.getIndex() + 1];

        for (int k1 = PlanetEphemeris.Planet.SUN.getIndex(); k1 <= PlanetEphemeris.Planet.PLUTO.getIndex(); k1++)
            sortedOrder[k1] = PlanetEphemeris.Planet.PLUTO.getIndex() - k1;

        for (int k1 = PlanetEphemeris.Planet.SUN.getIndex(); k1 <= PlanetEphemeris.Planet.PLUTO.getIndex(); k1++) {
            for (int k2 = k1 + 1; k2 <= PlanetEphemeris.Planet.PLUTO.getIndex(); k2++) {
                if (ephemeris.positions[sortedOrder[k1]].distance < ephemeris.positions[sortedOrder[k2]].distance) {
                    int temp = sortedOrder[k1];
                    sortedOrder[k1] = sortedOrder[k2];
                    sortedOrder[k2] = temp;
                }
            }
        }
    }

    /**
     * One body drawn as a single GL point, whose on-screen size comes from the point-size uniform.
     */
    public class PlanetSprite {
        public FloatBuffer vertices;
        public int planetIndex;
        public int haloTexture;
        public int bodyTexture;

        public PlanetSprite(ChartState.FloatVector offset, float distance, int planetIndex, int haloTexture, int bodyTexture) {
            this.planetIndex = planetIndex;
            this.haloTexture = haloTexture;
            this.bodyTexture = bodyTexture;

            ByteBuffer buffer = ByteBuffer.allocateDirect(3 * 4);
            buffer.order(ByteOrder.nativeOrder());
            vertices = buffer.asFloatBuffer();
            // The position is the projected direction in (-x, z, y) order, scaled by size plus
            // distance / 30. With size 1.5 and distance 30, the point lies at radius 2.5.
            vertices.put(-offset.x * (size + distance / 30.0f));
            vertices.put(offset.z * (size + distance / 30.0f));
            vertices.put(offset.y * (size + distance / 30.0f));
            vertices.position(0);
        }

        public void updateVertices(ChartState.FloatVector offset, float distance) {

            // Each update allocates a new buffer rather than rewriting the old one in place.
            ByteBuffer buffer = ByteBuffer.allocateDirect(3 * 4);
            buffer.order(ByteOrder.nativeOrder());
            vertices = buffer.asFloatBuffer();
            vertices.put(-offset.x * (size + distance / 30.0f));
            vertices.put(offset.z * (size + distance / 30.0f));
            vertices.put(offset.y * (size + distance / 30.0f));
            vertices.position(0);
	   }

        public void drawHalo(ShaderManager.ProgramHandles h, float factor) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, haloTexture);
            GLES20.glUniform1i(h.texLocation, 0);	// TEXTURE0を使用
            // The halo point is drawn at half the body point's size: 85 against 170 times factor.
            GLES20.glUniform1f(h.pointSizeLocation, factor * 85.0F);
            GLES20.glVertexAttribPointer(h.positionLocation, 3, GLES20.GL_FLOAT, false, 0, vertices);
            GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 1);
        }

        public void drawBody(ShaderManager.ProgramHandles h, float factor) {

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bodyTexture);
            GLES20.glUniform1i(h.texLocation, 0);		// TEXTURE0を使用
            GLES20.glUniform1f(h.pointSizeLocation, factor * 170.0F);
            GLES20.glVertexAttribPointer(h.positionLocation, 3, GLES20.GL_FLOAT, false, 0, vertices);
            GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 1);
        }

    }
}
