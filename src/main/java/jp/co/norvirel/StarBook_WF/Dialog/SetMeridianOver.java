/*
 * Full-screen portrait activity for editing the meridian-over settings kept as static fields in
 * AppSettings. It shows four value buttons: over angle, step angle, stop angle and goto angle,
 * plus an East/West toggle. Each value button calls openPopup with a mode code from 0 to 3.
 * openPopup records the mode and allowed range in fields and shows a NumberPickerPopup with this
 * activity as listener. onValueSelected reads those same fields to clamp the picked value, store
 * it in AppSettings and refresh that button's text. So a value is always handled after the popup
 * for that mode was opened. Tapping the title image sets RESULT_OK and closes the screen.
 */
package jp.co.norvirel.StarBook_WF.Dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.norvirel.StarBook_WF.R;

import unnamed.AppSettings;

public class SetMeridianOver extends Activity implements NumberPickerPopup.OnValueSelectedListener {
    /**
     * Text colour for the buttons in night mode; applyTheme also uses it for the labels when
     * AppSettings.nightMode is set.
     */
    public int brandColor = Color.rgb(200, 100, 0);
    public Button overButton;
    public TextView titleView;
    public ImageView previewView;
    public Button directionButton;
    public Button gotoButton;
    /**
     * Last title bitmap built; createTitleBitmap recycles it before making a new one, so it must
     * not be drawn again after a rebuild.
     */
    public Bitmap titleBitmap;
    public TextView gotoLabel;
    public TextView stopLabel;
    public TextView captionView;
    public int screenWidth;
    public int screenHeight;
    public float density;
    public int activeTextColor;
    public int highlightColor;
    /**
     * Bounds computed by openPopup for the current mode and reused by onValueSelected to clamp the
     * chosen value.
     */
    public int rangeMin;
    public int rangeMax;
    public PopupWindow popupWindow;
    /**
     * Range text such as " 0〜20", shown in the popup caption and in the mode 3 over-range toast.
     */
    public String rangeLabel;
    /**
     * Which setting the open popup edits: 0 over angle, 1 step angle, 2 stop angle (moOver2), 3
     * goto angle (moGoto).
     */
    public int mode;
    public boolean isPortrait;
    public Button stepButton;
    public Button stopButton;
    public boolean nightVision;
    public Boolean defaultFlag;

    public AppSettings settings = AppSettings.getInstance();

    /**
     * Defaults here stand until onCreate reads the real display size, density and intent extra.
     */
    public SetMeridianOver() {
        this.nightVision = false;
        this.isPortrait = false;
        this.density = 1.0F;
        this.screenWidth = 480;
        this.screenHeight = 320;
        this.defaultFlag = false;
    }

    /**
     * Opaque black bitmap, used in onCreate to fill imageView2 with the full screen size.
     */
    private Bitmap createBlackBitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.argb(255, 0, 0, 0));
        return bitmap;
    }

    /**
     * Opaque dark blue-grey bitmap; the width is a float because onCreate passes screen width
     * times a scale factor, which is truncated here.
     */
    private Bitmap createBackgroundBitmap(float width, int screenHeight) {
        Bitmap bitmap = Bitmap.createBitmap((int) width, screenHeight, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.argb(255, 30, 45, 60));
        return bitmap;
    }

    /**
     * Builds a banner one screen wide: a black or blue fill by night mode, the title text, and a
     * 2-pixel underline on the bottom row.
     */
    private Bitmap createTitleBitmap(int screenWidth) {
        if (this.titleBitmap != null) {
            this.titleBitmap.recycle();
        }

        // Base size is in dp-like units and is multiplied by density, so it relies on density
        // having been set first; e.g. a phone at density 2.0 gives 32 px.
        float fontSize = AppSettings.isTablet ? 20f : 16f;
        fontSize *= density;

        Paint p = new Paint();
        p.setTextSize(fontSize);
        Paint.FontMetrics metrics = p.getFontMetrics();

        int textHeight = (int)(Math.abs(metrics.ascent) + metrics.descent);
        // The banner is twice the text height; e.g. ascent -30 and descent 10 give textHeight 40
        // and a bitmap 80 px tall.
        int bitmapHeight = (int)(textHeight * 2.0F);

        String title = getResources().getString(R.string.title_name_meridianoverOver);

        // The left margin is a quarter of the title's own width, so a longer title starts further
        // in.
        float x = p.measureText(title) / 4.0F;
        // Centres the text vertically: with the numbers above, (80 - 40) / 2 + 30 puts the
        // baseline at y = 50.
        float y = (bitmapHeight - textHeight) / 2.0f + Math.abs(metrics.ascent);

        Bitmap bitmap = Bitmap.createBitmap(screenWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        if (AppSettings.nightMode) {
            bitmap.eraseColor(Color.argb(255, 0, 0, 0));
        } else {
            bitmap.eraseColor(Color.argb(255, 25, 77, 122));
        }

        int brownColor = Color.rgb(100, 50, 0);
        int defaultColor = AppSettings.nightMode ? brownColor : Color.CYAN;

        p.setColor(defaultColor);
        p.setAntiAlias(true);

        canvas.drawText(title, x, y, p);

        int underlineColor = AppSettings.nightMode ? brownColor : Color.CYAN;

        p.setColor(underlineColor);
        p.setStrokeWidth(2.0F);

        // Drawn at bitmapHeight - 1 so the line sits on the last row of pixels that lies inside
        // the bitmap.
        canvas.drawLine(0.0F, bitmapHeight - 1, screenWidth, bitmapHeight - 1, p);

        this.titleBitmap = bitmap;

        return bitmap;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both calls ask for Window.FEATURE_NO_TITLE, and flag 1024 is FLAG_FULLSCREEN; window
        // features have to be requested before setContentView or Android throws.
        getWindow().requestFeature(1);
        requestWindowFeature(1);
        getWindow().addFlags(1024);

        // Orientation is read before the portrait lock on the next line, so isPortrait reflects
        // how the device was held on entry.
        isPortrait = getResources().getConfiguration().orientation == 1;

        setRequestedOrientation(1);

        Intent intent = getIntent();
        // Falls back to the current field value (false from the constructor) when the intent
        // carries no NightVision extra.
        nightVision = intent.getBooleanExtra("NightVision", nightVision);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        if (AppSettings.isTablet) {
            setContentView(R.layout.set_meridian_over_tablet);
        } else {
            setContentView(R.layout.set_meridian_over);
        }

        // Density must be set before createTitleBitmap runs below, or the title is sized at the
        // constructor default of 1.0.
        density = getResources().getDisplayMetrics().density;

        float fontSize = AppSettings.isTablet ? 22f : 18f;

        // A non-zero text size mode shrinks labels to 80 percent, e.g. 18 becomes 14.4 on a phone.
        if (AppSettings.textSizeMode > 0) {
            fontSize *= 0.8F;
        }

        int labelColor = Color.rgb(200, 100, 0);

        previewView = (ImageView) findViewById(R.id.imageView1);

        Bitmap bitmap = createTitleBitmap(screenWidth);

        previewView.setImageBitmap(bitmap);
        previewView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOkResult();
                finish();
            }
        });

        ImageView closeButton = (ImageView) findViewById(R.id.imageView2);

        bitmap = createBlackBitmap(screenWidth, screenHeight);

        closeButton.setImageBitmap(bitmap);

        float scale;

        // The hidden background panel takes 90 or 95 percent of the width in portrait (tablet or
        // phone) and 70 percent otherwise.
        if (isPortrait) {
            scale = AppSettings.isTablet ? 0.9F : 0.95F;
        } else {
            scale = 0.7F;
        }

        ImageView layoutView = (ImageView) findViewById(R.id.imageLayout);
        bitmap = createBackgroundBitmap((float)screenWidth * scale, screenHeight);

        layoutView.setImageBitmap(bitmap);
        layoutView.setVisibility(View.INVISIBLE);

        String[] locations = AppSettings.locationNames;

        captionView = (TextView) findViewById(R.id.textView10);

        titleView = (TextView) findViewById(R.id.textView2);
        titleView.setTextColor(labelColor);
        titleView.setTextSize(fontSize * 1.2F);
        titleView.setText(getString(R.string.text_name_meridianoverOver));

        overButton = (Button) findViewById(R.id.imageButton1);
        overButton.setTextColor(AppSettings.nightMode ? brandColor : Color.WHITE);
        overButton.setTextSize(fontSize);
        // Button text is the label, the integer setting padded with spaces, then the degree unit;
        // onValueSelected rebuilds it in the same format after an edit.
        overButton.setText(getString(R.string.text_name_over) + String.format(" %1$d ", new Object[]{
                AppSettings.meridianOverAngle}) + getString(R.string.unit_degrees));
        overButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPopup(0, view);
            }
        });

        stepButton = (Button) findViewById(R.id.imageButton3);
        stepButton.setTextColor(AppSettings.nightMode ? brandColor : Color.WHITE);
        stepButton.setTextSize(fontSize);
        stepButton.setText(getString(R.string.text_name_step) + String.format(" %1$d ", new Object[]{
                AppSettings.meridianStepAngle}) + getString(R.string.unit_degrees));
        stepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPopup(1, view);
            }
        });

        stopLabel = (TextView) findViewById(R.id.textView3);
        stopLabel.setTextColor(labelColor);
        stopLabel.setTextSize(fontSize * 1.2F);
        stopLabel.setText(getString(R.string.text_name_meridianoverStop));

        stopButton = (Button) findViewById(R.id.imageButton4);
        stopButton.setTextColor(AppSettings.nightMode ? brandColor : Color.WHITE);
        stopButton.setTextSize(fontSize);
        stopButton.setText(getString(R.string.text_name_over2) + String.format(" %1$d ", new Object[]{
                AppSettings.moOver2}) + getString(R.string.unit_degrees));
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPopup(2, view);
            }
        });

        gotoLabel = (TextView) findViewById(R.id.textView1);
        gotoLabel.setTextColor(labelColor);
        gotoLabel.setTextSize(fontSize * 1.2F);
        gotoLabel.setText(getString(R.string.text_name_meridianoverGoto));

        directionButton = (Button) findViewById(R.id.imageButton0);
        directionButton.setTextColor(AppSettings.nightMode ? brandColor : Color.WHITE);
        directionButton.setTextSize(fontSize);

        String dirText = AppSettings.moEast ? "East" : "West";
        directionButton.setText(dirText);
        directionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the direction in AppSettings at once and marks the meridian settings as
                // changed; no popup or range check is involved.
                AppSettings.moEast = !AppSettings.moEast;
                directionButton.setText(AppSettings.moEast ? "East" : "West");
                AppSettings.meridianSettingsChanged = true;
            }
        });

        gotoButton = (Button) findViewById(R.id.imageButton2);
        gotoButton.setTextColor(AppSettings.nightMode ? brandColor : Color.WHITE);
        gotoButton.setTextSize(fontSize);
        gotoButton.setText(getString(R.string.text_name_over) + String.format(" %1$d ", new Object[]{
                AppSettings.moGoto}) + getString(R.string.unit_degrees));
        gotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPopup(3, view);
            }
        });

        // Runs after every view field is assigned, since applyTheme dereferences each of them.
        applyTheme();
        hideSystemUi();
    }

    /**
     * Sets RESULT_OK with no data intent for the caller; the return value is always true.
     */
    private boolean setOkResult() {
        Intent intent = null;
        int result = RESULT_OK;
        setResult(result, intent);
        return true;
    }

    private void openPopup(int defaultValue, View anchor) {
        mode = defaultValue;

        NumberPickerPopup dialog = new NumberPickerPopup();

        LayoutInflater inflater = getLayoutInflater();
        Resources resources = getResources();

        this.popupWindow = new PopupWindow(SetMeridianOver.this);

        // Allowed range for the value being edited, depending on which button opened the popup
        if (mode == 0 || mode == 3) {
            rangeMin = 0;
            rangeMax = AppSettings.moOver2;
        } else if (mode == 2) {
            if (AppSettings.meridianOverAngle > AppSettings.moGoto) {
                rangeMin = AppSettings.meridianOverAngle;
            } else {
                rangeMin = AppSettings.moGoto;
            }
            rangeMax = 90;
        } else {
            rangeMin = 1;
            rangeMax = 90;
        }

        rangeLabel = " " + rangeMin + "〜" + rangeMax;

        // These three arrays are indexed by mode, so each needs exactly four entries in mode
        // order.
        int[] captions = {
                R.string.text_name_meridianoverOver,
                R.string.text_name_meridianoverOver,
                R.string.text_name_meridianoverStop,
                R.string.text_name_meridianoverGoto,
        };

        int[] units = {
                R.string.text_name_over,
                R.string.text_name_step,
                R.string.text_name_over,
                R.string.text_name_over,
        };

        float[] values = {
                AppSettings.meridianOverAngle, AppSettings.meridianStepAngle,
                AppSettings.moOver2, AppSettings.moGoto,
        };

        String caption = SetMeridianOver.this.getString(captions[mode])
                + "\n" + SetMeridianOver.this.getString(units[mode])
                + rangeLabel + " "
                + SetMeridianOver.this.getString(R.string.unit_degrees);

        // Decimal entry is offered only for step and stop (modes 1 and 2); onValueSelected still
        // truncates every value to an int.
        boolean allowDecimal = mode != 0 && mode != 3;

        dialog.setListener(this);
        dialog.nightMode = AppSettings.nightMode;
        dialog.configure(popupWindow, caption, values[mode], allowDecimal);
        // dialog.show receives the button that was tapped as its anchor view.
        dialog.show(5, anchor, inflater, resources);
    }

    /**
     * Runs after the popup returns a value, using the mode and range left by the last openPopup
     * call.
     */
    @Override
    public void onValueSelected(float value) {
        int intValue;

        switch (mode) {
            case 0:
                // The cast truncates toward zero, so 12.7 becomes 12 before clamping.
                intValue = (int)value;

                boolean changed = false;

                // A value outside the range is clamped to the nearest bound rather than rejected,
                // and a long toast names the setting and the allowed range; e.g. 25 with range 0
                // to 20 is stored as 20.
                if (intValue < rangeMin) {
                    intValue = rangeMin;
                    changed = true;
                }

                if (intValue > rangeMax) {
                    intValue = rangeMax;
                    changed = true;
                }

                if (changed) {
                    Toast.makeText(
                            SetMeridianOver.this,
                            String.format(getResources().getString(R.string.error_out_of_range3_A),
                                    new Object[]{getString(R.string.text_name_meridianoverOver),
                                            getString(R.string.text_name_over),
                                            rangeMin, rangeMax}), Toast.LENGTH_LONG).show();
                }

                AppSettings.meridianOverAngle = intValue;
                overButton.setText(getString(R.string.text_name_over) + String.format(" %1$d ", new Object[]{AppSettings.meridianOverAngle}) + getString(R.string.unit_degrees));
                break;
            case 1:
                intValue = (int)value;
                changed = false;

                // Step is clamped to the fixed bounds 1 and 90, which are the same values
                // openPopup put in rangeMin and rangeMax for this mode.
                if (intValue < 1) {
                    intValue = 1;
                    changed = true;
                }
                if (intValue > 90) {
                    intValue = 90;
                    changed = true;
                }

                if (changed) {
                    Toast.makeText(
                            SetMeridianOver.this,
                            String.format(getResources().getString(R.string.error_out_of_range3_A),
                                    new Object[]{getString(R.string.text_name_meridianoverOver),
                                            getString(R.string.text_name_step),
                                            rangeMin, rangeMax}), Toast.LENGTH_LONG).show();
                }

                AppSettings.meridianStepAngle = intValue;
                stepButton.setText(getString(R.string.text_name_step) + String.format(" %1$d ", new Object[]{AppSettings.meridianStepAngle}) + getString(R.string.unit_degrees));
                break;
            case 2:
                intValue = (int)value;
                changed = false;

                if (intValue < rangeMin) {
                    intValue = rangeMin;
                    changed = true;
                }
                if (intValue > rangeMax) {
                    intValue = rangeMax;
                    changed = true;
                }

                if (changed) {
                    Toast.makeText(
                            SetMeridianOver.this,
                            String.format(getResources().getString(R.string.error_out_of_range3_A),
                                    new Object[]{getString(R.string.text_name_meridianoverStop),
                                            getString(R.string.text_name_over2),
                                            rangeMin, rangeMax}), Toast.LENGTH_LONG).show();
                }

                AppSettings.moOver2 = intValue;
                stopButton.setText(getString(R.string.text_name_over2) + String.format(" %1$d ", new Object[]{AppSettings.moOver2}) + getString(R.string.unit_degrees));
                // Only the stop and goto edits, along with the direction toggle, set
                // meridianSettingsChanged; over and step edits leave it unchanged.
                AppSettings.meridianSettingsChanged = true;
                break;
            case 3:
                intValue = (int)value;
                changed = false;

                if (intValue < rangeMin) {
                    intValue = rangeMin;
                    changed = true;
                }
                // Here the upper clamp shows a short toast built from rangeLabel and leaves
                // changed untouched, so the long range toast below appears only when the lower
                // bound was hit.
                if (intValue > rangeMax) {
                    intValue = rangeMax;
                    Toast.makeText(
                            SetMeridianOver.this,
                            "自動導入は" + rangeLabel + "度の範囲で指定してください",
                            Toast.LENGTH_SHORT).show();
                }
                if (changed) {
                    Toast.makeText(
                            SetMeridianOver.this,
                            String.format(getResources().getString(R.string.error_out_of_range3_A),
                                    new Object[]{getString(R.string.text_name_meridianoverGoto),
                                            getString(R.string.text_name_over),
                                            rangeMin, rangeMax}), Toast.LENGTH_LONG).show();
                }

                AppSettings.moGoto = intValue;
                gotoButton.setText(getString(R.string.text_name_over) + String.format(" %1$d ", new Object[]{AppSettings.moGoto}) + getString(R.string.unit_degrees));
                AppSettings.meridianSettingsChanged = true;
                break;
            default:
                break;
        }
    }

    /**
     * Recolours the title banner, buttons and labels for the current night mode; onCreate calls it
     * after all views are found.
     */
    public final void applyTheme() {
        highlightColor = Color.YELLOW;
        // Night mode uses brandColor for text and the rectangle_selector background, and the other
        // mode uses white text and rectangle_w_selector.
        activeTextColor = AppSettings.nightMode ? brandColor : Color.WHITE;

        // The rebuild recycles the previous title bitmap inside createTitleBitmap, so the new one
        // is set on the preview straight away.
        Bitmap bitmap = createTitleBitmap(screenWidth);
        titleBitmap = bitmap;
        previewView.setImageBitmap(bitmap);

        overButton.setTextColor(activeTextColor);
        overButton.setBackground(AppSettings.nightMode ? getResources().
                getDrawable(R.drawable.rectangle_selector) : getResources().
                getDrawable(R.drawable.rectangle_w_selector));

        stepButton.setTextColor(activeTextColor);
        stepButton.setBackground(AppSettings.nightMode ? getResources().
                getDrawable(R.drawable.rectangle_selector) : getResources().
                getDrawable(R.drawable.rectangle_w_selector));

        stopButton.setTextColor(activeTextColor);
        stopButton.setBackground(AppSettings.nightMode ? getResources().
                getDrawable(R.drawable.rectangle_selector) : getResources().
                getDrawable(R.drawable.rectangle_w_selector));

        directionButton.setTextColor(activeTextColor);
        directionButton.setBackground(AppSettings.nightMode ? getResources().
                getDrawable(R.drawable.rectangle_selector) : getResources().
                getDrawable(R.drawable.rectangle_w_selector));

        gotoButton.setTextColor(activeTextColor);
        gotoButton.setBackground(AppSettings.nightMode ? getResources().
                getDrawable(R.drawable.rectangle_selector) : getResources().
                getDrawable(R.drawable.rectangle_w_selector));

        captionView.setTextColor(activeTextColor);

        titleView.setTextColor(activeTextColor);

        stopLabel.setTextColor(activeTextColor);

        gotoLabel.setTextColor(activeTextColor);
    }

    /**
     * Hides the status and navigation bars in immersive mode.
     */
    public final void hideSystemUi() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
