/*
 * Loads deep-sky entries from the catalog that pass per-type limits, places each one through a
 * view matrix and draws it as GL point sprites: a type icon plus an optional text label. After
 * filtering, the constructor appends a second copy of the first kept object as the selected slot
 * at selectedIndex, which is the last list element. loadTextures must run with a GL context after
 * construction, because it fills textureIds and gives every object a label texture.
 * findObjectsNear compares a sky position with each object's view-space coordinates and records
 * the last match.
 */
package jp.co.norvirel.StarBook_WF.StarChart;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import unnamed.Catalog;

public class DeepSkyRenderer {
    /**
     * Icon textures indexed by zero-based object type; null until loadTextures runs.
     */
    public int[] textureIds;
    public double selectedDec, selectedRa;
    public int selectedIndex;
    public ChartState transform;
    public ArrayList<DeepSkyObject> objects;
    /**
     * Largest group kept for each raw catalog type 1 to 5; the zero at index 0 rejects raw type 0
     * for any positive group.
     */
    public int[] maxSizes;
    public Bitmap[] bitmaps;
    /**
     * View matrix kept so replaceSelected can place a new object with the projection the
     * constructor used.
     */
    public ChartState.Matrix projector;

    /**
     * The constructor and updatePosition use the outer transform, so the outer constructor creates
     * transform before it builds any object.
     */
    public class DeepSkyObject {
        public ChartState.SkyCoord position;
        public ChartState.Vector cartesian;
        public boolean isNgc;
        public int number;
        public int type;
        public int group;
        public int catalogIndex;
        // ラベル文字のテクスチャ
        public int textureId;
        // 種別アイコンのテクスチャ
        public int iconTextureId;
        // OpenGL用 頂点バッファー
        public FloatBuffer vertexBuffer;

        public final float size = 2.0f;

        public DeepSkyObject(Catalog arCatalog, boolean isNgcParam,
                             int catalogIndexParam, ChartState.Matrix view4m1) {

            this.isNgc = isNgcParam;
            this.catalogIndex = catalogIndexParam;
            // isNgc selects firstEntries, otherwise secondEntries; the same flag later picks the
            // NGC or IC label prefix.
            Catalog.CatalogEntry entry = isNgcParam ?
                    arCatalog.firstEntries[catalogIndexParam] :
                    arCatalog.secondEntries[catalogIndexParam];

            this.number = entry.number;
            // Stored type is zero-based, and anything above 4 is folded to 1; for example, raw 7
            // becomes 6 and then 1.
            this.type = entry.type - 1;
            if (this.type > 4) this.type = 1;
            this.group = entry.group;

            Catalog.CatalogEntry catalogEntry = isNgcParam ?
                    arCatalog.firstEntries[catalogIndexParam] :
                    arCatalog.secondEntries[catalogIndexParam];

            // The position is stored unprojected so that updatePosition can apply a different view
            // matrix later.
            this.cartesian = transform.vector(catalogEntry.position[0],
                    catalogEntry.position[1], catalogEntry.position[2]);
            updatePosition(view4m1);
        }

        /**
         * 天球座標を更新（座標変換とOpenGLバッファーを作成）
         */
        public void updatePosition(ChartState.Matrix view4m1) {
            // The spherical form in position is what findObjectsNear compares against, and the
            // vertex buffer is what drawing uses.
            ChartState.Vector projected = transform.apply(view4m1, cartesian);
            ChartState.Vector viewPosition = transform.vector(projected.x, projected.y, projected.z);

            position = transform.toSpherical(viewPosition);

            // OpenGL用頂点バッファーを作成
            ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(12); // 3 floats
            // GL reads the direct buffer as raw floats, so the buffer must use native byte order.
            vertexByteBuffer.order(ByteOrder.nativeOrder());
            vertexBuffer = vertexByteBuffer.asFloatBuffer();

            // Axes are remapped to GL space as (-x, z, y) and doubled; for example, projected
            // (0.5, 0.1, 0.2) becomes (-1.0, 0.4, 0.2).
            vertexBuffer.put((float) (-projected.x ) * 2f);  // X
            vertexBuffer.put((float) (projected.z ) * 2f);  // Y
            vertexBuffer.put((float) (projected.y ) * 2f);  // Z
            ((Buffer) vertexBuffer).position(0);
        }

        /**
         * OpenGLでラベルとアイコンを描画
         */
        public void draw(ShaderManager.ProgramHandles handles, float scale, boolean showLabel) {

            // ラベルを描画（scaleに応じた大きさ）
            if (showLabel) {
                // Both draws use texture unit 0 and one GL_POINTS vertex; the label's point size
                // follows scale (1.5 gives 300), while the icon's stays at 150.
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

                GLES20.glUniform1i(handles.texLocation, 0);
                GLES20.glUniform1f(handles.pointSizeLocation, 200.0f * scale);

                GLES20.glVertexAttribPointer(handles.positionLocation, 3,
                        GLES20.GL_FLOAT, false, 0, vertexBuffer);

                GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 1);
            }

            // アイコンを描画
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, iconTextureId);
            // The icon is drawn whether or not labels are shown, at the same vertex as the label.
            GLES20.glUniform1i(handles.texLocation, 0);
            GLES20.glUniform1f(handles.pointSizeLocation, 150.0f);

            GLES20.glVertexAttribPointer(handles.positionLocation, 3,
                    GLES20.GL_FLOAT, false, 0, vertexBuffer);

            GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 1);
        }
    }

    public DeepSkyRenderer(ChartState.Matrix view4m1) {
        transform = new ChartState();
        objects = new ArrayList<>();

        maxSizes = new int[]{0, 100, 60, 100, 60, 60};
        projector = view4m1;

        // カタログからオブジェクトを作成
        Catalog catalog = Catalog.getInstance();

        for (int i = 0; i < catalog.firstEntries.length; i++) {
            // Entries are skipped when the raw type is above 5 or the group is 0, which also keeps
            // the maxSizes lookup below in range; a group above its type's limit is skipped too,
            // so raw type 2 with group 70 is dropped (limit 60) and group 50 is kept.
            if (catalog.firstEntries[i].type > 5 || catalog.firstEntries[i].group == 0) {
                continue;
            }
            if (catalog.firstEntries[i].group > maxSizes[catalog.firstEntries[i].type]) {
                continue;
            }
            // NGC entries precede IC entries in the list, and this order decides which match wins
            // in findObjectsNear.
            objects.add(new DeepSkyObject(catalog, true, i, view4m1));
        }

        for (int i = 0; i < catalog.secondEntries.length; i++) {
            if (catalog.secondEntries[i].type > 5 || catalog.secondEntries[i].group == 0) {
                continue;
            }
            if (catalog.secondEntries[i].group > maxSizes[catalog.secondEntries[i].type]) {
                continue;
            }
            objects.add(new DeepSkyObject(catalog, false, i, view4m1));
        }


        // objects.get(0) throws if no entry passed the filters; otherwise its catalog index builds
        // the selected slot.
        int insertionIndex = objects.get(0).catalogIndex;

        objects.add(new DeepSkyObject(catalog, objects.get(0).isNgc, insertionIndex, view4m1));
        // replaceSelected depends on this slot being the last element, so it can remove it and
        // re-append it at the same index.
        selectedIndex = objects.size() - 1;

    }

    public void draw(ShaderManager.ProgramHandles handles, int textureId, float scale, boolean showLabel) {
        // for each object
        for(DeepSkyObject obj:objects){
            obj.draw(handles, scale, showLabel);
        }
    }

    /**
     * Draws "NGC" or "IC" plus the number at (90, 120) on a 256x256 transparent bitmap and uploads
     * it into the object's existing textureId. This needs a generated texture and a current GL
     * context. Colour follows type: 0 and 4 are blue, 1 is red-purple and the rest are gray.
     */
    public final void drawLabel(DeepSkyObject object) {
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setTextSize(24);
        paint.setAntiAlias(true);

        if (object.type == 0 || object.type == 4) {
            paint.setColor(Color.rgb(100, 100, 255));
        } else if (object.type == 1) {
            paint.setColor(Color.rgb(180, 0, 80));
        } else {
            paint.setColor(Color.GRAY);
        }

        if (object.isNgc) {
            String ngcString = "NGC" + object.number;
            canvas.drawText(ngcString, 90, 120, paint);
        } else {
            String icString = "IC" + object.number;
            canvas.drawText(icString, 90, 120, paint);
        }
        // ラベル用テクスチャへアップロード
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        // Overwrites the image of whatever texture the object holds, which is what lets
        // replaceSelected reuse a label texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, object.textureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

        // texImage2D has already copied the pixels into GL, so the bitmap can be freed.
        bitmap.recycle();
    }

    /**
     * Returns the label of the last object within epsilon twice, or "---" twice when nothing
     * matches.
     */
    public String[] findObjectsNear(double epsilon, ChartState.SkyCoord coord,
                                    double[] radiusX) {

        jp.co.norvirel.StarBook_WF.StarCatalog catalog =
                jp.co.norvirel.StarBook_WF.StarCatalog.getInstance();
        String[] results = {"---", "---"};

        for (DeepSkyObject obj : objects) {
            // The longitude gap is wrapped to at most π and scaled by the cosine of the object's
            // latitude; for example, 0.1 and 6.2 differ by 6.1, which wraps to about 0.183.
            double deltaRa = Math.abs(obj.position.longitude - coord.longitude);
            if (deltaRa > Math.PI) deltaRa = Math.PI * 2 - deltaRa;
            deltaRa *= Math.cos(Math.abs(obj.position.latitude));

            double deltaDec = Math.abs(obj.position.latitude - coord.latitude);
            if (deltaDec > Math.PI * 2) deltaDec -= Math.PI * 2;

            // Planar distance of the two gaps, compared with epsilon in the same radian units.
            double distance = Math.sqrt(deltaRa * deltaRa + deltaDec * deltaDec);

            // Each match overwrites results, selectedRa and selectedDec, so the last matching
            // object in list order wins.
            if (distance < epsilon) {
                if (obj.isNgc) {
                    results[0] = "NGC" + obj.number;
                } else {
                    results[0] = "IC" + obj.number;
                }
                results[1] = results[0];

                selectedRa = Math.toDegrees(obj.position.longitude);
                selectedDec = Math.toDegrees(obj.position.latitude);

                jp.co.norvirel.StarBook_WF.StarCatalog.Star star =
                        new jp.co.norvirel.StarBook_WF.StarCatalog.Star(
                                selectedRa, selectedDec,
                                results[0], results[1], 3, 0);
                // Every match appends a new Star, named with the label, to the shared StarCatalog
                // entries list.
                catalog.entries.add(star);
            }
        }

        return results;
    }

    /**
     * Uploads each resource as the icon texture at the same index. It then gives every object,
     * including the selected slot, a fresh label texture and an icon by type, and draws its label.
     * resourceIds needs more entries than the largest object type.
     */
    public void loadTextures(Resources res, int[] resourceIds) {
        // ビットマップの読み込み
        bitmaps = new Bitmap[resourceIds.length];
        for (int i = 0; i < resourceIds.length; i++) {
            bitmaps[i] = BitmapFactory.decodeResource(res, resourceIds[i]);
        }

        // テクスチャIDの生成と設定
        int[] textures = new int[resourceIds.length];
        // Stored before glGenTextures fills it, so textureIds ends up holding the generated ids.
        this.textureIds = textures;

        GLES20.glGenTextures(textures.length, textures, 0);

        for (int i = 0; i < textures.length; i++) {
            // ビットマップを透明背景で描画
            Bitmap bitmap = Bitmap.createBitmap(
                    bitmaps[i].getWidth(),
                    bitmaps[i].getHeight(),
                    Bitmap.Config.ARGB_8888
            );

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            // Redrawing onto a new ARGB_8888 bitmap gives every upload the same pixel format.
            canvas.drawBitmap(bitmaps[i], 0, 0, paint);

            // OpenGLにアップロード
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            GLES20.glTexParameteri(
                    GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_MIN_FILTER,
                    GLES20.GL_LINEAR
            );

            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            bitmap.recycle();
        }

// === テクスチャ生成とラベル描画 ===

        int[] labelTextures = new int[objects.size()];
        GLES20.glGenTextures(objects.size(), labelTextures, 0);
        int texIndex = 0;
        for (DeepSkyObject obj : objects) {
            obj.textureId = labelTextures[texIndex++];
            obj.iconTextureId = textureIds[obj.type];
            drawLabel(obj);
        }
    }
    /**
     * Swaps the selected slot for the NGC or IC entry with the given number, keeping the slot's
     * label texture id and redrawing the label into it.
     */
    public void replaceSelected(boolean isNgc, int number) {
        // 既存のテクスチャIDを保持
        int existingTextureId = objects.get(selectedIndex).textureId;

        // オブジェクトを置き換え
        objects.remove(selectedIndex);
        Catalog catalog = Catalog.getInstance();
        Catalog.CatalogEntry[] entries = isNgc ? catalog.firstEntries : catalog.secondEntries;
        int catalogIndex;

        // The first entry with a matching number wins; with no match, index 0 is used.
        for (catalogIndex = 0; catalogIndex < entries.length; catalogIndex++) {
            if (entries[catalogIndex].number == number) break;
        }
        // 見つからない場合は先頭の項目を使う
        if (catalogIndex >= entries.length) catalogIndex = 0;

        // Because the slot was the last element, appending after the removal puts the new object
        // back at selectedIndex.
        objects.add(new DeepSkyObject(catalog, isNgc, catalogIndex, projector));
        DeepSkyObject newObj = objects.get(selectedIndex);
// テクスチャ再利用
        newObj.textureId = existingTextureId;
        newObj.iconTextureId = textureIds[newObj.type];
        drawLabel(newObj);
    }
}
