/*
 * Builds a full-screen, portrait-locked screen whose buttons edit mount values kept in
 * AppSettings: autoguide RA/DEC rates, backlash RA/DEC, goto speed, motor power, a polar-setting
 * toggle and two LED levels. onCreate labels each control from the current AppSettings values. It
 * hides rows according to mountMode, limitedMode and mountVersion, then applyColors recolors
 * everything for night mode. Tapping a numeric button calls showPicker, which stores the item
 * index and its allowed range in fields and opens a NumberPickerPopup with this activity as
 * listener. onValueSelected then reads those fields to clamp the choice, store it, relabel the
 * button and raise that setting's pending flag. Tapping the title strip closes the screen.
 */
package jp.co.norvirel.StarBook_WF.Dialog;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.norvirel.StarBook_WF.R;
import jp.co.norvirel.StarBook_WF.WiFiCom;

import unnamed.AppSettings;

/**
 * Implements the picker callback, so every NumberPickerPopup opened by showPicker reports its
 * choice back into onValueSelected.
 */
public class SetMount extends Activity implements NumberPickerPopup.OnValueSelectedListener
{
    /**
     * Singleton settings instance, used by the polar-setting and LED handlers; the numeric values
     * are read and written through AppSettings statics.
     */
    public AppSettings settings = AppSettings.getInstance();
    public WiFiCom wifiCom = WiFiCom.getInstance();

    public ImageView imageView;
    public Bitmap titleBitmap;
    public TextView titleView;

    public TextView atgTitle;
    public Button atgRaButton;
    public Button atgDecButton;
    public TextView bkrTitle;
    public Button bkrRaButton;
    public Button bkrDecButton;
    public TextView gtsTitle;
    public Button gtsButton;
    public TextView mtpTitle;
    public Button mtpButton;
    public TextView mpsTitle;
    public Button mpsButton;

    public Button ledUpButton;
    public Button ledDwButton;

    public Button polarLedUpButton;
    public Button polarLedDwButton;

    /**
     * 0 by default; onCreate sets 2 when mountModel is 6, or 1 if gtMxSpeedY is also 0. Any value
     * above 0 moves motor power to the choices 2–4 and hides the polar LED buttons; 1 also hides
     * the DEC autoguide and backlash buttons.
     */
    public int mountMode;

    /**
     * Recreated on every showPicker call. selectedItem, minValue and maxValue likewise describe
     * the most recently opened picker and are read back in onValueSelected.
     */
    public PopupWindow popup;
    /**
     * Picker item: 0 autoguide RA, 1 autoguide DEC, 2 backlash RA, 3 backlash DEC, 4 goto speed, 5
     * motor power.
     */
    public int selectedItem;
    /**
     * Range text appended to the picker title, e.g. " 0.1〜10.0".
     */
    public String valueText;
    public float minValue;
    public float maxValue;

    /**
     * Text color in night mode, the same RGB that onCreate uses for the section titles.
     */
    public int accentColor = Color.rgb(200, 100, 0);
    public int textColor;
    public int highlightColor;

    public boolean nightVision = false;
    public boolean portrait = false;
    /**
     * Placeholder values until onCreate reads the real display density and size.
     */
    public float displayDensity = 1.0f;
    public int screenWidth = 480;
    public int screenHeight = 320;

    public Boolean unusedFlag = false;
    /**
     * Labels for ∞, minutes (分) and seconds (秒), paired by position with gotoSpeedValues, which
     * gives the same times in seconds and 0 for ∞.
     */
    public final String[] gotoSpeedLabels = new String[] {"∞", "10分", "5分", "2分", "1分", "30秒", "15秒", "10秒", "5秒"};
    public final int[] gotoSpeedValues = new int[] {0, 10 * 60, 5 * 60, 2 * 60, 1 * 60, 30, 15, 10, 5, -1};

    /**
     * Opaque black ARGB bitmap; onCreate sizes it to the whole screen and shows it behind the
     * layout.
     */
    private Bitmap createBlackBitmap(int width, int height)
    {
        Bitmap bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);

        bitmap.eraseColor(Color.argb(255, 0,0,0));
        return bitmap;
    }

    /**
     * Dark slate-blue fill. The float width is truncated, e.g. 1080 × 0.95 = 1026.0 gives 1026
     * pixels.
     */
    private Bitmap createBackgroundBitmap(float width, int height)
    {
        Bitmap bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);

        bitmap.eraseColor(Color.argb(255, 30, 45, 60));
        return bitmap;
    }

    /**
     * Draws the title strip: the title and version text on a night or day background, with a
     * 2-pixel underline. The bitmap is as wide as requested and twice the font's line height tall.
     */
    private Bitmap createTitleBitmap(int width)
    {
        // Releases the previous title image first. Callers must set the returned bitmap on
        // imageView at once, because a recycled bitmap can no longer be drawn.
        if (titleBitmap != null) titleBitmap.recycle();

        // Font size in dp converted to pixels, e.g. 16 on a phone at density 2 gives 32 px.
        float fontSize = AppSettings.isTablet ? 20.0f : 16.0f;
        float scaledFontSize = fontSize * displayDensity;

        Paint paint = new Paint();
        paint.setTextSize(scaledFontSize);

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // The text starts a quarter of its own measured width from the left edge rather than being
        // centred, e.g. text 400 px wide starts at x = 100.
        float x = paint.measureText((getResources().getString(R.string.title_name_setmount) + "  " + AppSettings.versionName)) / 4;

        // Line height from the font metrics (ascent is negative, hence abs); the strip is made
        // twice that tall.
        int font_width = (int) (fontMetrics.descent + Math.abs(fontMetrics.ascent));
        int height = 2 * font_width;


        // Baseline that centres the line vertically: e.g. ascent -30 and descent 8 give a line of
        // 38, a height of 76 and y = 30 + 19 = 49.
        float y = Math.abs(fontMetrics.ascent) + ((height - font_width) / 2.0f);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // Black background in night mode, dark blue otherwise.
        if (AppSettings.nightMode)
        {
            bitmap.eraseColor(Color.argb(255, 0,0,0));
        }
        else
        {
            bitmap.eraseColor(Color.argb(255, 25, 77, 122));
        }

        // Dim orange in night mode and cyan otherwise, used for both the text and the underline.
        int brightOrange = Color.rgb(100, 50, 0);
        paint.setColor(AppSettings.nightMode ? brightOrange : Color.CYAN);
        paint.setAntiAlias(true);
        String title = getResources().getString(R.string.title_name_setmount) + "  " + AppSettings.versionName;
        canvas.drawText(title, x, y, paint);

        paint.setColor(AppSettings.nightMode ? brightOrange : Color.CYAN);
        paint.setStrokeWidth(2);
        // Drawn on the last pixel row (height - 1) so the line stays inside the bitmap.
        canvas.drawLine(0, height - 1, width, height - 1, paint);
        // Kept so the next call can recycle it.
        titleBitmap = bitmap;
        return bitmap;
    }

    /**
     * Recolors every button and title for the current AppSettings.nightMode. Night mode gets
     * orange text with rectangle_selector backgrounds; otherwise white text with
     * rectangle_w_selector. onCreate calls it last, so these colors override the ones set earlier
     * per control, including the orange section titles.
     */
    private void applyColors()
    {
        textColor = AppSettings.nightMode ? accentColor : Color.WHITE;
        highlightColor = Color.YELLOW;

        // Rebuilt here because the title background and text color also depend on nightMode.
        titleBitmap = createTitleBitmap(screenWidth);
        imageView.setImageBitmap(titleBitmap);

        atgRaButton.setTextColor(textColor);
        atgRaButton.setBackground(AppSettings.nightMode ? this.getResources().getDrawable(R.drawable.rectangle_selector) : this.getResources().getDrawable(R.drawable.rectangle_w_selector));

        atgDecButton.setTextColor(textColor);
        atgDecButton.setBackground(AppSettings.nightMode ? this.getResources().getDrawable(R.drawable.rectangle_selector) : this.getResources().getDrawable(R.drawable.rectangle_w_selector));

        bkrRaButton.setTextColor(textColor);
        bkrRaButton.setBackground(AppSettings.nightMode ? this.getResources().getDrawable(R.drawable.rectangle_selector) : this.getResources().getDrawable(R.drawable.rectangle_w_selector));

        bkrDecButton.setTextColor(textColor);
        bkrDecButton.setBackground(AppSettings.nightMode ? this.getResources().getDrawable(R.drawable.rectangle_selector) : this.getResources().getDrawable(R.drawable.rectangle_w_selector));

        gtsButton.setTextColor(textColor);
        gtsButton.setBackground(AppSettings.nightMode ? this.getResources().getDrawable(R.drawable.rectangle_selector) : this.getResources().getDrawable(R.drawable.rectangle_w_selector));

        mtpButton.setTextColor(textColor);
        mtpButton.setBackground(AppSettings.nightMode ? this.getResources().getDrawable(R.drawable.rectangle_selector) : this.getResources().getDrawable(R.drawable.rectangle_w_selector));

        mpsButton.setTextColor(textColor);
        mpsButton.setBackground(AppSettings.nightMode ? this.getResources().getDrawable(R.drawable.rectangle_selector) : this.getResources().getDrawable(R.drawable.rectangle_w_selector));

        ledUpButton.setTextColor(textColor);
        ledUpButton.setBackground(AppSettings.nightMode ? this.getResources().getDrawable(R.drawable.rectangle_selector) : this.getResources().getDrawable(R.drawable.rectangle_w_selector));

        ledDwButton.setTextColor(textColor);
        ledDwButton.setBackground(AppSettings.nightMode ? this.getResources().getDrawable(R.drawable.rectangle_selector) : this.getResources().getDrawable(R.drawable.rectangle_w_selector));

        polarLedUpButton.setTextColor(textColor);
        polarLedUpButton.setBackground(AppSettings.nightMode ? this.getResources().getDrawable(R.drawable.rectangle_selector) : this.getResources().getDrawable(R.drawable.rectangle_w_selector));

        polarLedDwButton.setTextColor(textColor);
        polarLedDwButton.setBackground(AppSettings.nightMode ? this.getResources().getDrawable(R.drawable.rectangle_selector) : this.getResources().getDrawable(R.drawable.rectangle_w_selector));

        titleView.setTextColor(textColor);
        atgTitle.setTextColor(textColor);
        bkrTitle.setTextColor(textColor);
        gtsTitle.setTextColor(textColor);
        mtpTitle.setTextColor(textColor);
        mpsTitle.setTextColor(textColor);

    }

    /**
     * Opens the number picker for one setting. The six-entry arrays unitIds, subUnitIds,
     * decimalDig and values are all indexed by itemIndex 0–5. selectedItem, minValue, maxValue and
     * popup are stored in fields so that onValueSelected can act on the later choice.
     */
    private void showPicker(final int itemIndex, View view)
    {
        // Items 0/1 and 2/3 share a heading and differ only in the RA or DEC sub-label.
        int[] unitIds = new int[] {R.string.text_name_outoguider, R.string.text_name_outoguider, R.string.text_name_backlash, R.string.text_name_backlash, R.string.text_name_gotospeed, R.string.text_name_moterpower};
        int[] subUnitIds = new int[] {R.string.text_name_ra, R.string.text_name_dec, R.string.text_name_ra, R.string.text_name_dec, R.string.text_name_x, R.string.text_name_sp};
        // Per-item setting passed as the first argument to pickerPopup.show.
        int[] decimalDig = new int[] {1, 1, 5, 5, 20, 20};
        selectedItem = itemIndex;

        final NumberPickerPopup pickerPopup = new NumberPickerPopup();
        LayoutInflater inflater = getLayoutInflater();
        Resources appResources = getResources();
        popup = new PopupWindow(this);

        // Autoguide rate: 0.1 to 10.0, with one decimal.
        if (selectedItem < 2)
        {
            minValue = 0.1f;
            maxValue = 10.0f;
        }
        else if (selectedItem < 4)
        {
            // Backlash: whole numbers from 0 to 99.
            minValue = 0;
            maxValue = 99;
        }
        else if (selectedItem == 4)
        {
            minValue = 0;
            maxValue = 4;
            // Finds the first of the five speed-table entries for this mountModel that is at least
            // gtSpeed, falling back to the last. E.g. with a row of 2, 4, 8, 16, 32 and gtSpeed
            // 10, the index becomes 3. This must run before values is built below, because values
            // reads gtSpeedIx.
            AppSettings.gtSpeedIx = 4;
            for (int i = 0; i < 5; i++)
            {
                if (AppSettings.gtSpeed <= AppSettings.gtSpeedTable[AppSettings.mountModel][i])
                {
                    AppSettings.gtSpeedIx = i;
                    break;
                }
            }
        }
        else if (selectedItem == 5)
        {
            // The range text built from these bounds is dropped, because the title for items 4 and
            // 5 is replaced below.
            minValue = mountMode > 0 ? 1 : 0;
            maxValue = 3;
        }
        else
        {
            minValue = 0;
            maxValue = 8;
            for (int i = 0; i <= (int) maxValue; i++)
            {
                if (AppSettings.gotoSpeedSeconds <= gotoSpeedValues[i])
                {
                    AppSettings.gotoSpeedSecondsIndex = i;
                    break;
                }
            }
        }

        // Autoguide ranges keep one decimal (" 0.1〜10.0"); the others are shown as integers ("
        // 0〜99").
        if (this.selectedItem < 2)
        {
            this.valueText = String.format(" %.1f" + "〜" + "%.1f", minValue, maxValue);
        }
        else
        {
            this.valueText = " " + (int) minValue + "〜" + (int) maxValue;
        }

        // Current value per item, expressed as the picker position. Goto speed uses the index
        // found above. Motor power subtracts the first displayed choice: mtPower 3 is position 1
        // when mountMode > 0 (choices 2, 3, 4) and position 2 otherwise (choices 1–4).
        float[] values = new float[] {AppSettings.atRa, AppSettings.atDec, AppSettings.bkRa, AppSettings.bkDec, AppSettings.gtSpeedIx, mountMode > 0 ? AppSettings.mtPower - 2 : AppSettings.mtPower - 1};

        // E.g. the autoguide heading, a line break, then the RA label followed by the range text.
        String title = getString(unitIds[this.selectedItem]) + "\n" + getString(subUnitIds[this.selectedItem]) + this.valueText;

        // Goto speed and motor power are chosen from labeled positions, so they take no decimal
        // point.
        boolean decimalPoint = true;
        if (selectedItem == 4 || selectedItem == 5) decimalPoint = false;

        // The popup reports back to onValueSelected; its colors follow nightMode.
        pickerPopup.setListener(this);
        pickerPopup.nightMode = AppSettings.nightMode;

        if (this.selectedItem == 4)
        {
            title = getString(unitIds[this.selectedItem]);
            String[] valueTexts = new String[5];
            // Each label shows the multiplier from the mount's speed row, e.g. "x8".
            for (int i = 0; i < 5; i++) valueTexts[i] = String.format("x%d", AppSettings.gtSpeedTable[AppSettings.mountModel][i]);
            pickerPopup.setDisplayedValues(valueTexts);
        }
        else if (this.selectedItem == 5)
        {
            title = getString(unitIds[this.selectedItem]);
            // Three choices (2–4) when mountMode > 0, else four (1–4). onValueSelected maps the
            // position back by adding the same offset.
            String[] valueTexts = new String[mountMode > 0 ? 3 : 4];
            if (mountMode > 0)
            {
                for (int i = 0; i < 3; i++) valueTexts[i] = String.format("%d", i+2);
            }
            else
            {
                for (int i = 0; i < 4; i++) valueTexts[i] = String.format("%d", i+1);
            }

            pickerPopup.setDisplayedValues(valueTexts);
        }

        // The popup receives only the title, start value and decimal flag. Clamping to minValue
        // and maxValue happens afterwards in onValueSelected.
        pickerPopup.configure(this.popup, title, values[this.selectedItem], decimalPoint);
        pickerPopup.show(decimalDig[this.selectedItem], view, inflater, appResources);
    }

    /**
     * Hides the navigation and status bars; with the immersive flag, an edge swipe brings them
     * back.
     */
    private void hideSystemUi()
    {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    /**
     * Applies the picked value to the item recorded in selectedItem, using the minValue and
     * maxValue stored by the same showPicker call. Each case writes its AppSettings field,
     * relabels its button and sets that setting's pending flag; any other item does nothing.
     */
    @Override
    public void onValueSelected(float value)
    {
        int intValue;
        boolean exceeded = false;

        switch (selectedItem)
        {
            case 0: // RA OUTGUID
                // Out-of-range values are clamped, and a long toast names the setting and its
                // range, e.g. 12.5 becomes 10.0.
                if (value < minValue)
                {
                    exceeded = true;
                    value = minValue;
                }
                if (value > maxValue)
                {
                    exceeded = true;
                    value = maxValue;
                }
                if (exceeded) Toast.makeText(this, String.format(getResources().getString(R.string.error_out_of_range_A), getString(R.string.text_name_outoguider), "RA", minValue, maxValue), Toast.LENGTH_LONG).show();
                AppSettings.atRa = value;
                atgRaButton.setText(getString(R.string.text_name_ra) + String.format(" %.1f", AppSettings.atRa));
                // Marks the autoguide rates as changed; RA and DEC share this flag.
                AppSettings.atPending = true;
                break;

            case 1: // DEC OUTGUID
                if (value < minValue)
                {
                    exceeded = true;
                    value = minValue;
                }
                if (value > maxValue)
                {
                    exceeded = true;
                    value = maxValue;
                }
                if (exceeded) Toast.makeText(this, String.format(getResources().getString(R.string.error_out_of_range_A), getString(R.string.text_name_outoguider), "DEC", minValue, maxValue), Toast.LENGTH_LONG).show();
                AppSettings.atDec = value;
                atgDecButton.setText(getString(R.string.text_name_dec) + String.format(" %.1f", AppSettings.atDec));
                AppSettings.atPending = true;
                break;

            case 2: // RA BACKLASH
                // The comparison uses truncated integers: 99.7 becomes 99 and -0.5 becomes 0, both
                // without a toast, while 120 is clamped to 99 with a toast.
                if ((int) value < (int) minValue)
                {
                    value = (int) minValue;
                    exceeded = true;
                }
                if ((int) value > (int) maxValue)
                {
                    value = (int) maxValue;
                    exceeded = true;
                }
                // This message format takes integer bounds, unlike the autoguide one.
                if (exceeded) Toast.makeText(this, String.format(getResources().getString(R.string.error_out_of_range2_A), getString(R.string.text_name_backlash), "RA", (int) minValue, (int) maxValue), Toast.LENGTH_LONG).show();
                AppSettings.bkRa = (int) value;
                bkrRaButton.setText(getString(R.string.text_name_ra) + String.format(" %d", AppSettings.bkRa));
                // RA and DEC backlash share this pending flag.
                AppSettings.bkPending = true;
                break;

            case 3: // DEC BACKLASH
                if ((int) value < (int) minValue)
                {
                    value = (int) minValue;
                    exceeded = true;
                }
                if ((int) value > (int) maxValue)
                {
                    value = (int) maxValue;
                    exceeded = true;
                }
                if (exceeded) Toast.makeText(this, String.format(getResources().getString(R.string.error_out_of_range2_A), getString(R.string.text_name_backlash), "DEC", (int) minValue, (int) maxValue), Toast.LENGTH_LONG).show();
                AppSettings.bkDec = (int) value;
                bkrDecButton.setText(getString(R.string.text_name_dec) + String.format(" %d", AppSettings.bkDec));
                AppSettings.bkPending = true;
                break;

            case 4: // GOTO SPEED
                // The position is used directly as an index into the five-entry speed row, so it
                // depends on the picker returning 0–4. gtSpeed stores the multiplier itself, e.g.
                // position 2 of 2, 4, 8, 16, 32 gives 8.
                AppSettings.gtSpeedIx = (int) value;
                AppSettings.gtSpeed = AppSettings.gtSpeedTable[AppSettings.mountModel][AppSettings.gtSpeedIx];
                gtsButton.setText(String.format("x%d", AppSettings.gtSpeed));
                AppSettings.gtSpeedPending = true;
                break;

            case 5: // MOTER POWER
                // Adds back the offset used in showPicker: position 0 gives 2 when mountMode > 0,
                // and 1 otherwise.
                if (mountMode > 0)
                    intValue = (int) value + 2;
                else
                    intValue = (int) value + 1;
                AppSettings.mtPower = intValue;
                mtpButton.setText(String.format("%d", intValue));
                AppSettings.mtPowerPending = true;
                break;

            default:
                break;
        }
    }

    /**
     * Sets up the window flags, orientation and display size first, then mountMode, then the
     * layout. Each control is then labeled from the current AppSettings values and the visibility
     * rules are applied. It finishes with applyColors and hideSystemUi.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Title-bar removal has to be requested before setContentView, which runs below.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Read before the orientation is locked to portrait, so it reflects how the screen was
        // opened; it decides widthRatio later.
        portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Keeps the current false when the intent carries no such extra.
        nightVision = getIntent().getBooleanExtra("NightVision", nightVision);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();

        // Replaces the 480×320 defaults; this must happen before the bitmaps below are sized.
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        // E.g. mountModel 6 with gtMxSpeedY 0 yields mode 1, mountModel 6 with any other
        // gtMxSpeedY yields mode 2, and any other model stays at 0.
        mountMode = 0;
        if (AppSettings.mountModel == 6)
        {
            mountMode = 2;
            if (AppSettings.gtMxSpeedY == 0) mountMode = 1;
        }

        if (AppSettings.isTablet) setContentView(R.layout.set_mount_tablet); else setContentView(R.layout.set_mount);

        // Needed before createTitleBitmap, which scales its font by this density.
        displayDensity = getResources().getDisplayMetrics().density;

        // Base text size is 22 on tablets and 18 on phones, cut by 20% when textSizeMode > 0. E.g.
        // 18 becomes 14.4, and section titles at 1.2× become about 17.3.
        float mainTextFontSize = AppSettings.isTablet ? 22 : 18;
        if (AppSettings.textSizeMode > 0) mainTextFontSize *= 0.8f;

        int brightOrange = Color.rgb(200, 100, 0);

        imageView = (ImageView) findViewById(R.id.imageView1);
        titleBitmap = createTitleBitmap(screenWidth);
        imageView.setImageBitmap(titleBitmap);
        // Tapping the title strip runs onClose and then leaves the screen.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClose();
                finish();
            }
        });

        ((ImageView) findViewById(R.id.imageView2)).setImageBitmap(createBlackBitmap(screenWidth, screenHeight));

        // Background width fraction is 0.9 on tablets and 0.95 on phones in portrait, and 0.7
        // otherwise. E.g. a 1080-pixel-wide portrait phone gives 1026.
        float widthRatio = portrait ? (AppSettings.isTablet ? 0.9f : 0.95f) : 0.7f;

        ImageView layoutView = (ImageView) findViewById(R.id.imageLayout);
        layoutView.setImageBitmap(createBackgroundBitmap(screenWidth * widthRatio, screenHeight));
        // The background bitmap is created at that size but left hidden.
        layoutView.setVisibility(View.INVISIBLE);

        titleView = (TextView) findViewById(R.id.textView10);
        atgTitle = (TextView) findViewById(R.id.textViewAtg);
        atgTitle.setTextColor(brightOrange);
        atgTitle.setTextSize(1.2f * mainTextFontSize);
        atgTitle.setText(getString(R.string.text_name_outoguider));

        atgRaButton = (Button) findViewById(R.id.imageButtonAtgRa);
        atgRaButton.setTextColor(AppSettings.nightMode ? accentColor : Color.WHITE);

        atgRaButton.setTextSize(mainTextFontSize);
        atgRaButton.setText(getString(R.string.text_name_ra) + String.format(" %.1f", AppSettings.atRa));
        atgRaButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showPicker(0, view);
            }
        });

        atgDecButton = (Button) findViewById(R.id.imageButtonAtgDec);
        atgDecButton.setTextColor(AppSettings.nightMode ? accentColor : Color.WHITE);

        atgDecButton.setTextSize(mainTextFontSize);
        atgDecButton.setText(getString(R.string.text_name_dec) + String.format(" %.1f", AppSettings.atDec));
        atgDecButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showPicker(1, view);
            }
        });

        // Mode 1 shows only the RA autoguide button.
        if (mountMode == 1) atgDecButton.setVisibility(View.INVISIBLE);

        bkrTitle = (TextView) findViewById(R.id.textViewBkr);
        bkrTitle.setTextColor(brightOrange);
        bkrTitle.setTextSize(1.2f * mainTextFontSize);
        bkrTitle.setText(getString(R.string.text_name_backlash));

        bkrRaButton = (Button) findViewById(R.id.imageButtonBkrRa);
        bkrRaButton.setTextColor(AppSettings.nightMode ? accentColor : Color.WHITE);

        bkrRaButton.setTextSize(mainTextFontSize);
        bkrRaButton.setText(getString(R.string.text_name_ra) + String.format(" %d", AppSettings.bkRa));
        bkrRaButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showPicker(2, view);
            }
        });

        bkrDecButton = (Button) findViewById(R.id.imageButtonBkrDec);
        bkrDecButton.setTextColor(AppSettings.nightMode ? accentColor : Color.WHITE);

        bkrDecButton.setTextSize(mainTextFontSize);
        bkrDecButton.setText(getString(R.string.text_name_dec) + String.format(" %d", AppSettings.bkDec));
        bkrDecButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showPicker(3, view);
            }
        });

        // Mode 1 likewise shows only the RA backlash button.
        if (mountMode == 1) bkrDecButton.setVisibility(View.INVISIBLE);

        gtsTitle = (TextView) findViewById(R.id.textViewGts);
        gtsTitle.setTextColor(brightOrange);
        gtsTitle.setTextSize(1.2f * mainTextFontSize);
        gtsTitle.setText(getString(R.string.text_name_gotospeed));

        gtsButton = (Button) findViewById(R.id.imageButtonGts);
        gtsButton.setTextColor(AppSettings.nightMode ? accentColor : Color.WHITE);

        gtsButton.setTextSize(mainTextFontSize);
        gtsButton.setText(String.format("x%d", AppSettings.gtSpeed));
        gtsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showPicker(4, view);
            }
        });

        mtpTitle = (TextView) findViewById(R.id.textViewMtp);
        mtpTitle.setTextColor(brightOrange);
        mtpTitle.setTextSize(1.0f * mainTextFontSize);
        mtpTitle.setText(getString(R.string.text_name_moterpower));

        mtpButton = (Button) findViewById(R.id.imageButtonMtp);
        mtpButton.setTextColor(AppSettings.nightMode ? accentColor : Color.WHITE);

        mtpButton.setTextSize(mainTextFontSize);
        mtpButton.setText(String.format("%d", AppSettings.mtPower));
        mtpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showPicker(5, view);
            }
        });

        mpsTitle = (TextView) findViewById(R.id.textViewMps);
        mpsTitle.setTextColor(brightOrange);
        mpsTitle.setTextSize(0.9f * mainTextFontSize);
        mpsTitle.setText(getString(R.string.text_name_polarsetting));

        mpsButton = (Button) findViewById(R.id.imageButtonMps);
        mpsButton.setTextColor(AppSettings.nightMode ? accentColor : Color.WHITE);

        mpsButton.setTextSize(mainTextFontSize * 0.8f);
        // Label 0 when mtPolarSet is true, label 1 otherwise; the click handler below uses the
        // same rule.
        mpsButton.setText(getString(AppSettings.mtPolarSet ? R.string.text_name_polarsetting0 : R.string.text_name_polarsetting1));
        mpsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Flips the polar setting, relabels the button and marks the mount type as
                // changed.
                settings.mtPolarSet = !settings.mtPolarSet;
                mpsButton.setText(getString(settings.mtPolarSet ? R.string.text_name_polarsetting0 : R.string.text_name_polarsetting1));
                settings.mtTypePending = true;
            }
        });

        // Limited mode hides the goto speed and polar setting rows.
        if (AppSettings.limitedMode)
        {
			gtsTitle.setVisibility(View.INVISIBLE);
			gtsButton.setVisibility(View.INVISIBLE);			
			mpsTitle.setVisibility(View.INVISIBLE);
			mpsButton.setVisibility(View.INVISIBLE);
        }

        ledDwButton = (Button) findViewById(R.id.imageButtonLedDw);
        ledDwButton.setTextColor(AppSettings.nightMode ? accentColor : Color.WHITE);

        ledDwButton.setTextSize(mainTextFontSize);
        ledDwButton.setText(getString(R.string.button_dialog_led_down));
        ledDwButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Pre-decrement then clamp keeps ledBrightness within 0–10: from 0 it drops to -1
                // and is reset to 0. Only the value changes; the button text stays the same.
                if (--settings.ledBrightness < 0) settings.ledBrightness = 0;
            }
        });

        ledUpButton = (Button) findViewById(R.id.imageButtonLedUp);
        ledUpButton.setTextColor(AppSettings.nightMode ? accentColor : Color.WHITE);

        ledUpButton.setTextSize(mainTextFontSize);
        ledUpButton.setText(getString(R.string.button_dialog_led_up));
        ledUpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // From 10 the increment reaches 11 and is reset to 10.
                if (++settings.ledBrightness > 10) settings.ledBrightness = 10;
            }
        });

        polarLedDwButton = (Button) findViewById(R.id.imageButtonPLedDw);
        polarLedDwButton.setTextColor(AppSettings.nightMode ? accentColor : Color.WHITE);

        polarLedDwButton.setTextSize(mainTextFontSize);
        polarLedDwButton.setText(getString(R.string.button_dialog_polarled_down));
        polarLedDwButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Same 0–10 clamp as the LED buttons, applied to mtPolarLed.
                if (--settings.mtPolarLed < 0) settings.mtPolarLed = 0;
            }
        });

        polarLedUpButton = (Button) findViewById(R.id.imageButtonPLedUp);
        polarLedUpButton.setTextColor(AppSettings.nightMode ? accentColor : Color.WHITE);

        polarLedUpButton.setTextSize(mainTextFontSize);
        polarLedUpButton.setText(getString(R.string.button_dialog_polarled_up));
        polarLedUpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (++settings.mtPolarLed > 10) settings.mtPolarLed = 10;
            }
        });

        // The polar LED buttons stay visible only for mountVersion below 2.0 with mountMode 0.
        if (AppSettings.mountVersion >= 2.0 || mountMode > 0)
        {
            polarLedDwButton.setVisibility(View.INVISIBLE);
            polarLedUpButton.setVisibility(View.INVISIBLE);
        }

        // Runs last so that its night-mode colors override the colors set above.
        applyColors();
        hideSystemUi();
    }

    /**
     * Called by the title tap just before finish(); it does nothing in this class.
     */
    public void onClose()
    {
    }
}
