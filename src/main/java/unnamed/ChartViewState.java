/*
 * Keeps the overlay's size, scale and night flag, and paints a fresh overlay bitmap on every
 * render call.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import jp.co.norvirel.StarBook_WF.StarChart.ChartState;

/**
 * The flat overlay drawn over the star chart (R.id.imageView8): a transparent bitmap of the view's
 * size with the compass direction of the view's centre, in red at night.
 */
public class ChartViewState
{
   public int width, height;
   public float scale = 1.0f;
   public boolean night;

   public ChartViewState(int width, int height)
   {
      // Both sizes are clamped to 1 because Bitmap.createBitmap rejects a width or height of 0.
      this.width = Math.max(1, width);
      this.height = Math.max(1, height);
   }

   public void setScale(float scale, boolean night)
   {
      this.scale = scale;
      this.night = night;
   }

   public void update(float zoom, boolean night)
   {
      setScale(zoom, night);
   }

   /** dir: the view's azimuth, degrees; angle: its altitude. */
   public Bitmap render(float dir, float angle, ChartState.SkyCoord center, boolean night)
   {
      // Each call makes a new bitmap that the caller owns; the night argument, not the field,
      // chooses the colour.
      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Paint paint = new Paint();
      paint.setAntiAlias(true);
      paint.setTextSize(24);
      paint.setColor(night ? Color.rgb(160, 0, 0) : Color.rgb(160, 200, 220));
      // The US locale keeps the text the same in every language, and values are rounded, so 123.6
      // shows as 124; the baseline sits 16 px in from the left and bottom edges.
      new Canvas(bitmap).drawText(String.format(java.util.Locale.US, "%.0f° / %.0f°", dir, angle), 16, height - 16, paint);
      return bitmap;
   }
}
