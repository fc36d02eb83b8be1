/*
 * Places one object on the chart as two sprites at the same point: its name painted into a label
 * texture, and an icon chosen by type. loadIcons uploads the icons and reserves the label's
 * texture name, so it must run before set, which fills the vertex and paints into that name. draw
 * binds the vertex once, then draws the label followed by the icon, so the icon lies over the
 * label.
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

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The user's object: an icon and its name at a RA/Dec, or for type 2 at an azimuth/altitude of the
 * horizon frame (drawn with the horizon matrix).
 */
public class UserObjectLayer {
    public int[] iconIds;
    public int labelId;
    public int type;
    public FloatBuffer vertex;

    /** Icons: [0] RA/Dec object, [1] Az/Alt object; needs GL. */
    public void loadIcons(Resources res, int[] icons) {
        iconIds = new int[icons.length];
        GLES20.glGenTextures(icons.length, iconIds, 0);
        for (int i = 0; i < icons.length; i++) {
            // Each icon is decoded from resources and uploaded; entry 1 must exist, because type 2
            // draws iconIds[1].
            upload(iconIds[i], BitmapFactory.decodeResource(res, icons[i]));
        }
        int[] label = new int[1];
        GLES20.glGenTextures(1, label, 0);
        labelId = label[0];
    }

    private static void upload(int id, Bitmap bitmap) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }

    /** Position in radians; runs on the GL thread (it paints the name's texture). */
    public void set(ChartState.SkyCoord position, String name, int type) {
        this.type = type;
        vertex = ByteBuffer.allocateDirect(12).order(ByteOrder.nativeOrder()).asFloatBuffer();
        if (type == 2) {
            float x = (float) (position.longitude - Math.PI);
            // Uses the same mapping as TargetMarker with a radius of 1: an azimuth of π gives (1,
            // tan(altitude), 0).
            vertex.put((float) Math.cos(x)).put((float) Math.tan(position.latitude)).put((float) Math.sin(x));
        } else {
            // Other types go through ChartState with 2.0 as the coordinate's first value, then
            // take StarField's (−x, z, y) axis order.
            ChartState.Vector v = new ChartState().toVector(new ChartState.SkyCoord(2.0, position.longitude, position.latitude));
            vertex.put((float) -v.x).put((float) v.z).put((float) v.y);
        }
        vertex.position(0);
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setTextSize(24);
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(255, 120, 120));
        // The baseline starts at (90, 120) of the 256-pixel bitmap, just above its middle, and the
        // whole bitmap is stretched over a point 200·scale across.
        new Canvas(bitmap).drawText(name, 90, 120, paint);
        upload(labelId, bitmap);
        // texImage2D has already copied the pixels into GL, so the bitmap can be freed at once.
        bitmap.recycle();
    }

    public void draw(ShaderManager.ProgramHandles h, int level, float scale, boolean showLabel) {
        if (vertex == null || iconIds == null) return;
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glUniform1i(h.texLocation, 0);
        GLES20.glVertexAttribPointer(h.positionLocation, 3, GLES20.GL_FLOAT, false, 0, vertex);
        if (showLabel) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, labelId);
            GLES20.glUniform1f(h.pointSizeLocation, 200.0f * scale);
            GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 1);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, iconIds[type == 2 ? 1 : 0]);
        GLES20.glUniform1f(h.pointSizeLocation, 150.0f * scale);
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 1);
    }
}
