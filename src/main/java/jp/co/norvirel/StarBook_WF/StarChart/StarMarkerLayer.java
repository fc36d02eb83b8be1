/*
 * Builds and draws comet markers from the comets in a PlanetEphemeris, using OpenGL ES 2.0.
 * `refresh` rebuilds the marker list, and `updateMarkers` then computes each marker's point, trail
 * and quad geometry. After that, `buildLabelTexture` renders a halo plus name text into each
 * marker's texture. `buildLabelTexture` sizes its bitmap from `sunBase`, which only `setBitmap`
 * assigns, so `setBitmap` must run before the first `refresh`. `setView` supplies the zoom and
 * view values read later by the geometry code. Each frame, `drawHalos` draws the point sprites and
 * `drawTrails` draws a line from each comet to its shifted position. `findNearest` picks the
 * marker closest to a view centre.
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

import jp.co.norvirel.StarBook_WF.StarCatalog;
import jp.co.norvirel.StarBook_WF.StarChart.ShaderManager.ProgramHandles;
import jp.co.norvirel.StarBook_WF.StarChart.ChartState.Vector;
import jp.co.norvirel.StarBook_WF.StarChart.ChartState.Matrix;
import jp.co.norvirel.StarBook_WF.StarChart.ChartState.FloatVector;
import jp.co.norvirel.StarBook_WF.StarChart.ChartState.SkyCoord;

public class StarMarkerLayer {
    /**
     * One highlighted marker per named comet, plus one extra non-highlighted marker for the last
     * named comet.
     */
    public ArrayList<Marker> markers;
    public int sunTexture;
    public ChartState projector;
    /**
     * True until the first `refresh`; `refresh` only rebuilds while this is set or when `force` is
     * passed.
     */
    public boolean dirty = true;
    /**
     * Its width and height size every marker's label bitmap.
     */
    public Bitmap sunBase;
    public float viewX;
    public float viewY;
    /**
     * Label index read by `findNearest`: 0 picks the alternate name, 1 the name. `setBitmap`
     * clamps it to at most 1.
     */
    public int selectedIndex;
    public float zoom = 1f;
    public float viewScale;
    /**
     * Degrees of the last match found by `findNearest`; `selectedDec` is its partner.
     */
    public double selectedRa;
    public double selectedDec;
    public final float mRadii = 1.5f;
    /**
     * Effective sphere radius, the multiplier from `setBitmap` or the zoom from `setView` times
     * `mRadii`, whichever ran last.
     */
    public float mRadius;

    public StarMarkerLayer() {
        markers = new ArrayList<>();
        mRadius = mRadii;
        projector = new ChartState();
    }

    private ChartState getProjector() {
        return projector;
    }

    private float getRadius() {
        return mRadius;
    }

    private float getViewY() {
        return viewY;
    }

    private float getViewX() {
        return viewX;
    }

    private float getZoom() {
        return zoom;
    }

    private float getViewScale() { return viewScale; }

    public void updateMarkers(PlanetEphemeris ephemeris, boolean force) {
        // Each marker looks up its comet by its stored index in ephemeris.comets.
        if(markers.size() > 0) {
            Iterator iterator = markers.iterator();
            while(iterator.hasNext()) {
                Marker mark = (Marker)iterator.next();
                try {
                    // Any exception here, such as a bad index or a failed cast, ends the whole
                    // loop, so later markers keep their previous buffers.
                    CometCatalog.CometElements elms = (CometCatalog.CometElements)ephemeris.comets.get(mark.index);
                    SkyCoord pt = elms.style;
                    // This call sets mark.apparentSize and mark.angle, which `buildGeometry`
                    // reads, so it must come first.
                    Vector angles = computeMarkerPosition(ephemeris, elms, mark);
                    // The radius grows with the comet's distance: with a radius of 1.5 and a
                    // distance of 3 it is 1.5 + 0.1 × 0.8 = 1.58.
                    float f = getRadius()+((float)elms.style.distance / 30.f) * 0.8f;
                    mark.updatePosition(elms, pt, angles, f);
                    mark.buildGeometry(pt, f);
                } catch(Exception ex) {
                    break;
                }
            }
        }
    }

    public final Vector computeMarkerPosition(PlanetEphemeris ephemeris, CometCatalog.CometElements tlr, Marker marker)
    {
        SkyCoord planetTlr = tlr.style;
        // `at` is the sun vector minus the comet vector, the direction from the comet toward the
        // sun.
        Vector start = getProjector().toVector(ephemeris.positions[PlanetEphemeris.Planet.SUN.ordinal()]);
        Vector at = getProjector().subtract(start, getProjector().toVector(planetTlr));
        // Rotating by the comet's longitude and then π/2 minus its latitude gives a frame where
        // the comet sits at the pole. The longitude of `at` in that frame is the sun's bearing
        // around the comet.
        SkyCoord te = getProjector().toSpherical(getProjector().apply(getProjector().multiply(getProjector().rotateY(1.5707963267948966 - planetTlr.latitude), getProjector().rotateZ(planetTlr.longitude)), at));
        // This is the Euclidean length of `at`.
        marker.distance = Math.sqrt(Math.pow(at.y, 2.0) + Math.pow(Math.sqrt(Math.pow(at.x, 2.0) + Math.pow(at.z, 2.0)), 2.0));
        // A distance of 1 gives (0.3 − 0.2) × 2 = 0.2, and any distance of 1.5 or more gives 0 or
        // less, which is clamped to 0.
        marker.apparentSize = (0.3 / marker.distance - 0.2f) * 2.0f;
        if (marker.apparentSize < 0.0f) {
            marker.apparentSize = 0.0f;
        }
        // Shift the comet position by the apparent size along the direction of the sun
        SkyCoord shifted = getProjector().spherical(planetTlr.distance, planetTlr.longitude - marker.apparentSize * Math.sin(te.longitude), planetTlr.latitude + marker.apparentSize * Math.cos(te.longitude));
        // The shifted position vector is returned and `updatePosition` uses it as the trail's far
        // end.
        Vector result = getProjector().toVector(shifted);
        Matrix tilt = getProjector().rotateY(1.5707963267948966 - planetTlr.latitude);
        // The shifted point's longitude in the same comet-centred frame becomes the marker angle
        // that `buildGeometry` rotates the quad by.
        marker.angle = getProjector().toSpherical(
                getProjector().apply(tilt,
                        getProjector().apply(getProjector().rotateZ(planetTlr.longitude),
                                getProjector().toVector(shifted))
                )
        ).longitude;
        return result;
    }

    /*
     * クラス名	: StarMarkerLayer
     * メソッド	: drawHalos
     * 説明	: 彗星マーカーのハローを描画
     * 引数	: handles - ProgramHandles, texScale - float(ポイントサイズの倍率)
     */
    public void drawHalos(ProgramHandles handles, float texScale) {
        Marker mark;
        // The update clause runs after each body, so every marker fetched in the body is drawn
        // before the next is fetched.
        for(Iterator iter = markers.iterator(); iter.hasNext(); mark.drawPoint(handles, texScale)) {
            mark = (Marker)iter.next();
        }
    }

    /*
     * クラス名	: StarMarkerLayer
     * メソッド	: drawTrails
     * 説明	: マーカーの軌跡を描画
     * 引数	: handles - ProgramHandles
     */
    public void drawTrails(ProgramHandles handles) {
        Marker mark;
        // Same loop shape as in `drawHalos`; each marker draws its two-vertex trail.
        for(Iterator iter = markers.iterator(); iter.hasNext(); mark.drawTrail(handles, false)) {
            mark = (Marker)iter.next();
        }
    }

    /**
     * Returns the chosen label twice in a two-element array ("---" in both when no marker is
     * nearer than `distance`, in radians). Each time a nearer marker is found, its position is
     * stored in degrees and a star entry is appended to the shared StarCatalog.
     */
    public String[] findNearest(double distance, SkyCoord viewCenter, double[] lonLat) {

        StarCatalog catalog = StarCatalog.getInstance();
        String[] names = new String[2];
        names[1] = names[0] = "---";
        double res = distance;

        Iterator iter = markers.iterator();
        while(true) {
            Marker mark;
            if (!iter.hasNext()) break;

            mark = (Marker) iter.next();

            // The longitude gap is wrapped into 0..π and scaled by cos of the marker's latitude.
            // Markers at 350° and 10° on the equator are 20° apart, not 340°.
            double dx = Math.abs(mark.position.longitude  - viewCenter.longitude);
            if (dx > Math.PI) {
                dx = Math.PI * 2f - dx;
            }
            dx *= Math.cos(Math.abs(mark.position.latitude));

            double dy = Math.abs(mark.position.latitude - viewCenter.latitude);
            if (dy > Math.PI * 2f) {
                dy -= Math.PI * 2f;
            }

            double val = Math.sqrt(dx * dx + dy * dy);
            // `res` shrinks to each new best, so a later marker must beat the best so far. One
            // call can append several catalog entries when successive markers keep getting closer.
            if(val < res) {
                names[0] = mark.labels[selectedIndex];
                names[1] = mark.labels[selectedIndex];

                selectedRa = Math.toDegrees(mark.position.longitude);
                selectedDec = Math.toDegrees(mark.position.latitude);
                catalog.entries.add(new StarCatalog.Star(selectedRa, selectedDec, names[0], names[0], 3, 0));
                res = val;
            }
        }

        return names;
    }

    /*
     * クラス名	: StarMarkerLayer
     * メソッド	: buildLabelTexture
     * 説明	: 彗星マーカー表示用テクスチャの作成
     * 引数	: marker - Marker , texScale - float
     */
    public final void buildLabelTexture(Marker marker, float texScale) {
        int texWidth;
        int texHeight;
        int haloSegments;
        int holeBoundary;
        float r;
        float queenAlpha;
        float queenRing;
        int g;
        int b;
        Bitmap markerBitmap;
        Canvas canvas;
        Paint paint;

        // 古いテクスチャの解放
        if (marker.textureId > 0) {
            GLES20.glDeleteTextures(1, new int[] {marker.textureId}, 0);
        }

        // テクスチャの作成
        int[] idBuf = new int[1];
        GLES20.glGenTextures(1, idBuf, 0);
        marker.textureId = idBuf[0];

        // テクスチャサイズ設定
        texWidth = sunBase.getWidth();
        texHeight = sunBase.getHeight();
        markerBitmap = Bitmap.createBitmap(texWidth, texHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(markerBitmap);

        // Paintの作成・設定
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1f);

        // 縁のグラデを作る
        haloSegments = (int) ((texWidth / 30) * texScale);
        holeBoundary = (int) (0.8f * haloSegments);
        queenAlpha = 80f;
        queenRing = 80f / (haloSegments - holeBoundary);
        int rIndex = 0;
        while (rIndex < haloSegments) {
            // Circles beyond the boundary lose `queenRing` alpha each step; in the example, radii
            // 13, 14 and 15 get alpha 60, 40 and 20.
            if (rIndex > holeBoundary) {
                queenAlpha -= queenRing;
            }

            // 0xFF × 0.7 truncates to 178, so the halo colour is (178, 178, 255).
            r = 0.7f;
            g = (int) (0xFF * r);
            b = (int) (0xFF * r);
            paint.setColor(Color.argb((int) queenAlpha, g, b, 0xFF));
            // Each circle is filled, so inner pixels are painted again by every larger circle and
            // the centre builds up more opacity than the rim.
            canvas.drawCircle((texWidth / 2), (texWidth / 2), rIndex, paint);
            rIndex++;
        }

        // テキストを書き込む(彗星名)
        paint.setTextSize(22f);
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(0xFF, 0xFF, 0));
        // The name and the second label line sit at fixed pixel positions, whatever the bitmap
        // size.
        canvas.drawText(marker.labels[1], 130f, 115f, paint);
        paint.setTextSize(16f);

        // テキストを書き込む(2行目)
        canvas.drawText(marker.labels[2], 140f, 138f, paint);

        // テクスチャ設定
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, marker.textureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, markerBitmap, 0);
        // GL holds its own copy of the pixels after the upload, so the bitmap can be recycled.
        markerBitmap.recycle();
    }

    /*
     * クラス名	: StarMarkerLayer
     * メソッド	: uploadBitmap
     * 説明	: 彗星マーカーテクスチャの作成
     * 引数	: bitmap - Bitmap
     */
    public final void uploadBitmap(Bitmap bitmap) {

        // 古いテクスチャの解放
        if (sunTexture > 0) {
            GLES20.glDeleteTextures(1, new int[] {sunTexture}, 0);
        }

        // テクスチャの作成
        int[] idBuf = new int[1];
        GLES20.glGenTextures(1, idBuf, 0);
        sunTexture = idBuf[0];

        // Drawing the source into a fresh ARGB_8888 bitmap gives the upload that format whatever
        // the source's config.
        Bitmap destBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(destBitmap);
        canvas.drawBitmap(bitmap, 0, 0, new Paint());

        // テクスチャを適用
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sunTexture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, destBitmap, 0);
        // Only the copy is recycled; the caller's bitmap stays usable as `sunBase`.
        destBitmap.recycle();
    }

    public void refresh(PlanetEphemeris pe, float viewX, float viewY, boolean force, float texScale) {

        // The view is stored even when no rebuild follows.
        this.viewX = viewX;
        this.viewY = viewY;
        if(force) {
            dirty = true;
        }

        // Without `force`, a layer already refreshed returns here and keeps its markers.
        if (!dirty) {
            dirty = false;
            return;
        }

        for (Marker old : markers) { // the old markers' label textures go with them
            if (old.textureId > 0) GLES20.glDeleteTextures(1, new int[] {old.textureId}, 0);
        }
        markers.clear();
        int i = 0;
        // Comets with an empty name get no marker; `i` ends as the index of the last named comet.
        for (int index = 0; index < pe.comets.size(); index++) {
            CometCatalog.CometElements tlr = (CometCatalog.CometElements) pe.comets.get(index);
            if (!tlr.name.equals("")) {
                markers.add(new Marker(tlr, index, true));
                i = index;
            }
        }

        // The extra marker is not highlighted, so `drawPoint` draws it at point size 1.
        if(markers.size() > 0) {
            CometCatalog.CometElements ts = (CometCatalog.CometElements) pe.comets.get(i);
            markers.add(new Marker(ts, i, false));
        }

        // Positions and geometry are computed before the label textures are rendered for every
        // marker in the list.
        updateMarkers(pe, false);
        for (Marker marker : markers) {
            buildLabelTexture(marker, texScale);
        }

        dirty = false;
    }

    public void setBitmap(float radius, PlanetEphemeris pe, Bitmap sunImage, int selected) {
        // Values above 1 are clamped so `findNearest` only reads labels 0 or 1.
        if(selected > 1) {
            selected = 1;
        }

        selectedIndex = selected;
        // `setView` later replaces this with zoom × 1.5.
        mRadius = radius * mRadii;
        sunBase = sunImage;
        uploadBitmap(sunImage);
    }

    public void setView(float zoom, float viewX, float viewY, float viewScale) {
        this.zoom = zoom;
        // This overrides any radius set by `setBitmap`.
        mRadius = zoom * mRadii;
        this.viewX = viewX;
        this.viewY = viewY;
        this.viewScale = viewScale;
    }

    public class Marker {
        public int index;
        public boolean highlighted;
        public String[] labels;
        public FloatBuffer pointBuffer;
        public FloatBuffer trailBuffer;
        public SkyCoord position;
        public int textureId;
        public FloatBuffer lineBuffer;
        public FloatBuffer glowBuffer;
        public int lineCount;
        public double apparentSize;
        public double distance;
        public double angle;

        /**
         * The initial point is placed at the current `getRadius()`. It is replaced by
         * `updatePosition`, which also creates the trail buffer that `drawTrail` reads.
         */
        public Marker(CometCatalog.CometElements comet, int index, boolean isHighlighted) {
            labels = new String[3];
            highlighted = isHighlighted;
            this.index = index;

            labels[0] = comet.altName;
            labels[1] = comet.name;
            labels[2] = comet.cometId;

            ByteBuffer posByteBuffer = ByteBuffer.allocateDirect(12);
            posByteBuffer.order(ByteOrder.nativeOrder());
            pointBuffer = posByteBuffer.asFloatBuffer();

            // `position` refers to the same SkyCoord object as comet.style.
            position = comet.style;
            Vector pos = getProjector().toVector(comet.style);
            // Drawn at (-x, z, y) like every other layer.
            pointBuffer.put(((float)-pos.x) * getRadius());
            pointBuffer.put(((float)pos.z) * getRadius());
            pointBuffer.put(((float)pos.y) * getRadius());
            pointBuffer.position(0);
        }

        public void updatePosition(CometCatalog.CometElements planet, SkyCoord sky, Vector angles, float radius) {
            ByteBuffer posBuffer = ByteBuffer.allocateDirect(12);
            posBuffer.order(ByteOrder.nativeOrder());
            pointBuffer = posBuffer.asFloatBuffer();

            Vector v = getProjector().toVector(sky);
            FloatVector newPos = new FloatVector((float) v.x, (float) v.y, (float) v.z);
            // The point sprite sits at 80% of the trail radius.
            float pointRadius = 0.8f * radius;
            pointBuffer.put(-newPos.x * pointRadius);
            pointBuffer.put(newPos.z * pointRadius);
            pointBuffer.put(newPos.y * pointRadius);
            pointBuffer.position(0);

            // 24 bytes hold two xyz vertices: the comet, then the shifted position from
            // `computeMarkerPosition`.
            ByteBuffer lineBufferTemp = ByteBuffer.allocateDirect(24);
            lineBufferTemp.order(ByteOrder.nativeOrder());
            trailBuffer = lineBufferTemp.asFloatBuffer();

            trailBuffer.put(-newPos.x * radius);
            trailBuffer.put(newPos.z * radius);
            trailBuffer.put(newPos.y * radius);
            trailBuffer.put((float)-angles.x * radius);
            trailBuffer.put((float)angles.z * radius);
            trailBuffer.put((float)angles.y * radius);
            trailBuffer.position(0);
        }

        /*
         * クラス名	: Marker
         * メソッド	: buildGeometry
         * 説明	: 彗星シンボルを描画するためのポリゴンを作成
         * 引数	: pt - SkyCoord(彗星の座標), radius - float(彗星シンボル半径)
         */
        public void buildGeometry(SkyCoord pt, float radius) {
            double[][] verts = new double[4][2];
            float[][] t = {
                    {0.0f, 0.3125f},
                    {1.0f, 0.3125f},
                    {0.0f, 0.0f},
                    {1.0f, 0.0f}
            };
            float[] texCoords = new float[8];
            float[] vertices = new float[12];

            int vi = 0;
            int ai = 0;

            // With apparentSize 0.2, viewY equal to viewX, zoom 1 and viewScale 1, r = 0.2 ×
            // 62.83185307179586 / 360 × 8 ≈ 0.279.
            double r = apparentSize * 62.83185307179586 / 360.0 * (getViewY() * 0.8 / getViewX() * 10.0 / getZoom()) * getViewScale();
            // Above 0.2, only a tenth of the excess is kept, with a ceiling of 0.5; 0.279 becomes
            // about 0.208.
            if (r > 0.2) {
                double adj = (r - 0.2) / 10.0;
                r = 0.2 + adj;
                if (r > 0.5f) {
                    r = 0.5f;
                }
            }

            // The quad runs from −r/64 to 63r/64 along its length, with a half-width of 10r/64, so
            // it extends almost entirely to one side of the comet.
            double lx = -r * (1f / 64f);
            double ly = r * (10f / 64f);
            double rx = r * (63f / 64f);
            verts[0][0] = lx;
            verts[0][1] = ly;
            verts[1][0] = rx;
            verts[1][1] = ly;
            verts[2][0] = lx;
            verts[2][1] = -ly;
            verts[3][0] = rx;
            verts[3][1] = -ly;

            // Rotating the corners by π − angle turns the quad's long axis according to the angle
            // from `computeMarkerPosition`.
            double cosA = Math.cos(-angle + Math.PI);
            double sinA = Math.sin(-angle + Math.PI);
            for (int i = 0; i < verts.length; i++) {
                double vx = cosA * verts[i][0] - sinA * verts[i][1];
                double vy = sinA * verts[i][0] + cosA * verts[i][1];
                verts[i][0] = vx;
                verts[i][1] = vy;
            }

            // Corner offsets are added to a copy of the comet position: x goes to latitude, and y
            // goes to longitude divided by |cos| of the new latitude. Each corner is then
            // projected like the point, at (−x, z, y) times radius.
            for (int i = 0; i < verts.length; i++) {
                SkyCoord neighbor = getProjector().copy(pt);
                neighbor.latitude += verts[i][0];
                neighbor.longitude += verts[i][1] / Math.abs(Math.cos(neighbor.latitude));

                Vector ang = getProjector().toVector(neighbor);
                vertices[vi++] = (float) (-ang.x * radius);
                vertices[vi++] = (float) (ang.z * radius);
                vertices[vi++] = (float) (ang.y * radius);

                // Texture v runs only from 0 to 0.3125, so the quad samples a strip of the label
                // texture.
                texCoords[ai++] = t[i][0];
                texCoords[ai++] = t[i][1];
            }

            // 48 bytes hold four xyz corners and 32 bytes hold four uv pairs, in the order (left,
            // top), (right, top), (left, bottom), (right, bottom).
            ByteBuffer lineByteBuffer = ByteBuffer.allocateDirect(48);
            lineByteBuffer.order(ByteOrder.nativeOrder());

            lineBuffer = lineByteBuffer.asFloatBuffer();
            lineBuffer.put(vertices);
            lineBuffer.position(0);
            lineCount = vi / 3;

            ByteBuffer planeByteBuffer = ByteBuffer.allocateDirect(32);
            planeByteBuffer.order(ByteOrder.nativeOrder());
            glowBuffer = planeByteBuffer.asFloatBuffer();
            glowBuffer.put(texCoords);
            glowBuffer.position(0);
        }

        public void drawTrail(ProgramHandles handles, boolean partial) {
            // `drawTrails` passes false, drawing the two vertices written by `updatePosition`.
            int vertexCount = partial? 3 : 2;
            GLES20.glVertexAttribPointer(handles.positionLocation, 3, GLES20.GL_FLOAT, false, 0, trailBuffer);
            GLES20.glLineWidth(3);
            GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, vertexCount);
        }

        public void drawPoint(ProgramHandles handles, float scaleAdjustedValue) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(handles.texLocation, 0);
            // Highlighted markers draw at 256 × the given scale; the extra marker draws at size 1.
            float pointSize = highlighted? 256.0f * scaleAdjustedValue : 1.0f;
            GLES20.glUniform1f(handles.pointSizeLocation, pointSize);
            GLES20.glVertexAttribPointer(handles.positionLocation, 3, GLES20.GL_FLOAT, false, 0, pointBuffer);
            GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 1);
        }
    }
}
