/*
 * Shows a full-screen, portrait-locked form for editing the observing location (latitude,
 * longitude, standard-time offset) held in the shared AppSettings singleton. onCreate draws a
 * title bitmap, then fills each field from the current settings through setupLabel, setupSegment
 * and setupEditText. Tapping the title runs onOk, which calls checkLocation to parse and
 * range-check the fields and write them back into settings. Only when that succeeds does it mark
 * the location as set, persist it with saveLocation and return RESULT_OK. The radio listeners keep
 * latitudeNorth and longitudeEast in step with the hemisphere buttons, and checkLocation reads
 * those flags to sign the values.
 */
package jp.co.norvirel.StarBook_WF.Dialog;

import java.util.Locale;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.norvirel.StarBook_WF.R;

import unnamed.AppSettings;

public class SetPlaceDialog extends Activity {
    /**
     * Process-wide settings object; the form reads its initial values from it, and checkLocation
     * writes the accepted ones back into it.
     */
    public AppSettings settings = AppSettings.getInstance();
    public ImageView titleImage;
    public Bitmap titleBitmap;
    public TextView latitudeLabel;
    public EditText latitudeFields[] = new EditText[2];
    public TextView latitudeLabels[] = new TextView[2];
    public RadioGroup latitudeGroup;
    public RadioButton latitudeNorthButton;
    public RadioButton latitudeSouthButton;
    /**
     * Hemisphere flag set by the radio listeners and seeded from the sign of the stored latitude;
     * checkLocation uses it to negate the unsigned value typed in.
     */
    public boolean  latitudeNorth;
    public TextView longitudeLabel;
    public EditText longitudeFields[] = new EditText[2];
    public TextView longitudeLabels[] = new TextView[2];
    public RadioGroup longitudeGroup;
    public RadioButton longitudeEastButton;
    public RadioButton longitudeWestButton;
    public boolean  longitudeEast;
    public TextView timezoneLabel;
    public EditText timezoneInput;
    public TextView timezoneUnitLabel;
    /**
     * Holds the orientation in effect at creation time, read before the activity forces portrait.
     */
    public boolean portrait = false;
    public float density = 1.0f;
    /**
     * Text colour used for labels and inputs in night mode; otherwise white is used.
     */
    public int color_text = Color.rgb(200, 100, 0);

    /**
     * Builds the whole form in one pass. Every field is looked up by id from whichever layout was
     * inflated, so both layouts must define the same ids.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The orientation is sampled before the portrait request, so portrait reflects the device
        // state at launch, not the forced one.
        portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Intent i = getIntent();
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int w = size.x;
        if (settings.isTablet) setContentView(R.layout.set_place_dialog_tablet);
        else setContentView(R.layout.set_place_dialog);

        density = getResources().getDisplayMetrics().density;
        float fontSize = 14;
        if (settings.isTablet) fontSize = 22;
        // smallScreen is checked last, so it overrides the tablet size back to 14.
        if (settings.smallScreen) fontSize = 14;
        String[] table = settings.stringTable;

        // ライン
        ImageView imageLayout  = (ImageView) findViewById(R.id.imageLayout);
        Bitmap bitmap = createLineBitmap(w * 0.7f, 10);
        imageLayout.setImageBitmap(bitmap);
        imageLayout.setVisibility(View.INVISIBLE);

        // タイトル部分
        titleImage = (ImageView) findViewById(R.id.imageView1);
        bitmap = createTitleBitmap(w);
        titleImage.setImageBitmap(bitmap);
        titleImage.setOnClickListener(new ImageView.OnClickListener() {
            // タップ
            public void onClick(View v) {onOk(false); finish();}
        });

        // ダイアログ
        fontSize *= 1.2f;
        boolean tablet = settings.isTablet;
        // Radio text is 80% of the scaled size: a phone gets 14 × 1.2 = 16.8, so f = 13.44; a
        // tablet gets 26.4, so f = 21.12.
        float f = 0.8f * fontSize;
        //　観測位置　-----------------------------------------------------------------
        // 見出し
        latitudeLabel = (TextView) findViewById(R.id.textViewLati);
        setupLabel(latitudeLabel, fontSize, getResources().getString(R.string.text_latitude), false);
        // 北緯／南緯
        latitudeGroup = (RadioGroup) findViewById(R.id.segmentL);
        latitudeNorthButton = (RadioButton) findViewById(R.id.segmentLl);
        latitudeNorthButton.setTextSize(f);
        latitudeNorthButton.setText(getResources().getString(R.string.text_lati_p));
        latitudeNorthButton.setClickable(true);
        latitudeNorthButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {latitudeNorth = true;}});
        latitudeSouthButton = (RadioButton) findViewById(R.id.segmentLr);
        latitudeSouthButton.setTextSize(f);
        latitudeSouthButton.setText(getResources().getString(R.string.text_lati_m));
        latitudeSouthButton.setClickable(true);
        latitudeSouthButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {latitudeNorth = false;}});
        setupSegment(latitudeNorthButton, latitudeSouthButton);
        // Zero counts as north, so a stored latitude of 0 checks the north button and sets
        // latitudeNorth to true.
        int segmentId = (settings.locLatitude >= 0) ? R.id.segmentLl : R.id.segmentLr;
        latitudeGroup.check(segmentId);
        latitudeNorth = settings.locLatitude >= 0 ? true : false;
        // 「°」
        latitudeLabels[0] = (TextView) findViewById(R.id.textViewLatiH);
        setupLabel(latitudeLabels[0], fontSize, "°", false);
        // 緯度「°」
        latitudeFields[0] = (EditText) findViewById(R.id.editViewLatiH);
        // Splits the stored value into whole degrees and decimal minutes. For example, -35.5 gives
        // 35 in the degree field and (0.5 × 60) = " 30.00" in the minute field, with south
        // checked.
        float degrees = Math.abs(settings.locLatitude);
        int wholeDegrees = (int) Math.floor(degrees);
        String s = String.format(" %d", wholeDegrees);
        setupEditText(latitudeFields[0], fontSize, s);
        // 「'」
        latitudeLabels[1] = (TextView) findViewById(R.id.textViewLatiM);
        setupLabel(latitudeLabels[1], fontSize, "'", false);
        // 緯度「'」
        latitudeFields[1] = (EditText) findViewById(R.id.editViewLatiM);
        // Locale.US keeps a dot as the decimal separator, so Float.parseFloat in checkLocation can
        // read the value back; the leading space is trimmed by parseFloat.
        s = String.format(Locale.US, " %.2f", (degrees - wholeDegrees) * 60f);
        setupEditText(latitudeFields[1], fontSize, s);

        // 東経／西経
        longitudeLabel = (TextView) findViewById(R.id.textViewLong);
        setupLabel(longitudeLabel, fontSize, getResources().getString(R.string.text_longitude), false);
        // 東経／西経
        longitudeGroup = (RadioGroup) findViewById(R.id.segmentG);
        longitudeEastButton = (RadioButton) findViewById(R.id.segmentGl);
        longitudeEastButton.setTextSize(f);
        longitudeEastButton.setText(getResources().getString(R.string.text_long_p));
        longitudeEastButton.setClickable(true);
        longitudeEastButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {longitudeEast = true;}});
        longitudeWestButton = (RadioButton) findViewById(R.id.segmentGr);
        longitudeWestButton.setTextSize(f);
        longitudeWestButton.setText(getResources().getString(R.string.text_long_m));
        longitudeWestButton.setClickable(true);
        longitudeWestButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {longitudeEast = false;}});
        setupSegment(longitudeEastButton, longitudeWestButton);
        // Same sign rule as latitude: a longitude of 0 is shown as east.
        segmentId = (settings.locLongitude >= 0) ? R.id.segmentGl : R.id.segmentGr;
        longitudeGroup.check(segmentId);
        longitudeEast = settings.locLongitude >= 0 ? true : false;
        // 東経／西経「°」
        longitudeLabels[0] = (TextView) findViewById(R.id.textViewLongH);
        setupLabel(longitudeLabels[0], fontSize, "°", false);
        // 経度「°」
        longitudeFields[0] = (EditText) findViewById(R.id.editViewLongH);
        degrees = Math.abs(settings.locLongitude);
        wholeDegrees = (int) Math.floor(degrees);
        s = String.format(" %d", wholeDegrees);
        setupEditText(longitudeFields[0], fontSize, s);
        // 「'」
        longitudeLabels[1] = (TextView) findViewById(R.id.textViewLongM);
        setupLabel(longitudeLabels[1], fontSize, "'", false);
        // 経度「'」
        longitudeFields[1] = (EditText) findViewById(R.id.editViewLongM);
        s = String.format(Locale.US, " %.2f", (degrees - wholeDegrees) * 60f);
        setupEditText(longitudeFields[1], fontSize, s);

        // 標準時
        timezoneLabel = (TextView) findViewById(R.id.textViewTmz);
        setupLabel(timezoneLabel, fontSize, getResources().getString(R.string.text_timezone), false);
        // 標準時「h」
        timezoneUnitLabel = (TextView) findViewById(R.id.textViewTmzH);
        setupLabel(timezoneUnitLabel, fontSize, "h", false);
        // 標準時
        timezoneInput = (EditText) findViewById(R.id.editViewTmz);
        // Shown with one decimal, so an offset of 5.75 appears as " 5.8" and is saved as 5.8 if
        // accepted unchanged.
        s = String.format(Locale.US, " %.1f", settings.locTimezone);
        setupEditText(timezoneInput, fontSize, s);
    }

    /**
     * Combines degrees and minutes into unsigned decimal degrees, range-checks them, then applies
     * the hemisphere sign. It returns and stores the outcome in settings.locActive, so a failed
     * check also clears locActive in the shared settings.
     */
    public final boolean checkLocation() {
        float lat = 0.0f, lon = 0.0f, tmz = 0.0f;
        try {
            // Minutes are not range-checked on their own; only the combined value is. For example,
            // 10° and 90' gives 11.5.
            lat = Float.parseFloat(latitudeFields[0].getText().toString());
            lat += Float.parseFloat(latitudeFields[1].getText().toString()) / 60f;
            lon = Float.parseFloat(longitudeFields[0].getText().toString());
            lon += Float.parseFloat(longitudeFields[1].getText().toString()) / 60f;
            tmz = Float.parseFloat(timezoneInput.getText().toString());
        } catch (NumberFormatException ex) {
            // 数値でない入力は範囲外と同じ扱い
            settings.locActive = false;
            // Any unparsable or empty field makes the whole check fail, leaving the stored
            // coordinates untouched.
            return settings.locActive;
        }
        // 値のチェック
        if (lat < 90f && lat >= 0.0f && lon < 180f && lon >= 0.0f && tmz <= 12f && tmz >= -12f) {
            // Bounds apply to the unsigned value: latitude 0 to just under 90, longitude 0 to just
            // under 180, offset -12 to 12 inclusive. For example, 89° 60' sums to 90 and is
            // rejected; 35° 30' south becomes -35.5.
            settings.locLatitude = latitudeNorth ? lat : -lat;
            settings.locLongitude = longitudeEast ? lon : -lon;
            settings.locTimezone = tmz;
            settings.locActive = true;
        }else settings.locActive = false;
        return settings.locActive;
    }
//---------------------------------------------
	// Preferences に観測位置を保存
    public final void saveLocation() {
        // Writes every location field, including the GPS values, from settings in one batch;
        // apply() commits to memory at once and writes to disk in the background.
        SharedPreferences.Editor editor = getSharedPreferences("StarBookGLStartUp", Activity.MODE_PRIVATE).edit();
        editor.putBoolean("LocActive", settings.locActive);
        editor.putBoolean("LocSetInit", settings.locSetInit);
        editor.putFloat("LocLatitude", settings.locLatitude);
        editor.putFloat("LocLongitude", settings.locLongitude);
        editor.putFloat("LocTimezoon", settings.locTimezone);
        editor.putFloat("GpsLatitude", settings.gpsLatitude);
        editor.putFloat("GpsLongitude", settings.gpsLongitude);
        editor.putFloat("GpsTimezoon", settings.gpsTimezone);
        editor.apply();
    }
    //---------------------------------------------
	// ライン ベクトルを描画
	public final Bitmap createLineBitmap(float len, int height) {
		// Solid-colour strip whose width is truncated to whole pixels; onCreate asks for 70% of
		// the screen width.
		Bitmap bitmap = Bitmap.createBitmap((int)(len), height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.argb(255, 255, 45, 60));
		return bitmap;
	}
    //---------------------------------------------
    // タイトルを描画
    public final Bitmap createTitleBitmap(int width) {
        // メモリ開放
        if (titleBitmap != null) titleBitmap.recycle();
        // Recycles the previous title bitmap before drawing a new one, so only the latest one
        // stays referenced through titleBitmap. Text size is 16 or 20 dp scaled by density, so a
        // phone at density 2 draws at 32 px.
        float f = settings.isTablet ? 20f : 16f;
        float fontSize = density * f;
        Paint paint = new Paint();
        paint.setTextSize(fontSize);
        FontMetrics fm = paint.getFontMetrics();
        int fontHeight = (int) (Math.abs(fm.ascent) + fm.descent);
        // The bar is twice the text height, leaving half a text height of space split above and
        // below the text.
        int height = (int) (2.0f * fontHeight);
        Resources resource = getResources();
        String s = resource.getString(R.string.menu_setplace);
        // Left inset is a quarter of the measured title width.
        float fontPadding = paint.measureText(s) / 4f;
        // Baseline equals ascent plus half the spare height, which vertically centres the text in
        // the bar.
        float y = Math.abs(fm.ascent) + ((float) (height - fontHeight) / 2.0f);
        Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        if (settings.nightMode) resultBitmap.eraseColor(Color.argb(255, 0, 0, 0));
        else resultBitmap.eraseColor(Color.argb(255, 25, 77, 122));
        int color = Color.rgb(100, 50, 0);
        paint.setColor(settings.nightMode ? color : Color.CYAN);
        paint.setAntiAlias(true);
        canvas.drawText(s, fontPadding, y, paint);
        paint.setColor(settings.nightMode ? color : Color.CYAN);
        paint.setStrokeWidth(2);
        // Rule drawn along the last pixel row as a bottom border, in the same colour as the text.
        canvas.drawLine(0, height - 1, width, height - 1, paint);
        titleBitmap = resultBitmap;
        return resultBitmap;
    }
    //---------------------------------------------
    public final void setupEditText(EditText editText, float fontSize, String buf){
        editText.setTextSize(fontSize);
        editText.setTextColor(settings.nightMode ? color_text : Color.WHITE);
        editText.setText(buf);
        editText.setBackgroundResource(settings.nightMode ? R.drawable.dialog_stateful2 : R.drawable.dialog_stateful2w);
        editText.setClickable(true);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                EditText editText = (EditText) v;
                if (hasFocus) {
                    // Moving the cursor to the end keeps the prefilled value intact when the user
                    // starts typing.
                    editText.setSelection(editText.getText().length()); // フォーカスを得たためカーソル末尾へ
                }
            }});
    }
    //---------------------------------------------
    // ボタン「OK」
    public final void onOk(boolean b) {
        // locSetInit is set before saveLocation so the stored flag records that a location was
        // confirmed. On failure the activity stays open and shows an error; the title tap handler
        // still calls finish() afterwards, so tapping closes the form without saving.
        if (checkLocation()) {settings.locSetInit = true;saveLocation(); setResult(Activity.RESULT_OK, new Intent()); finish();}
        else Toast.makeText(this, getResources().getString(R.string.text_loc_error), Toast.LENGTH_LONG).show();
    }
    //---------------------------------------------
    // segment
    public final void setupSegment(RadioButton b1, RadioButton b2){
        // The first button gets the left-end background and the second the right-end one, so
        // callers pass them in on-screen order.
        int resourceLeft = settings.nightMode ? R.drawable.segment_left_night : R.drawable.segment_left;
        int resourceRight = settings.nightMode ? R.drawable.segment_right_night : R.drawable.segment_right;
        int resourceColor = settings.nightMode ? R.color.segment_text_color_night : R.color.segment_text_color;
        b1.setTextColor(getResources().getColorStateList(resourceColor, null));
        b2.setTextColor(getResources().getColorStateList(resourceColor, null));
        b1.setBackgroundResource(resourceLeft);
        b2.setBackgroundResource(resourceRight);
    }
    //---------------------------------------------
    public final void setupLabel(TextView textView, float fontSize, String buf, boolean clickable){
        // Labels always use the same background; the clickable flag can only enable clicking,
        // never disable it.
        textView.setTextSize(fontSize);
        textView.setTextColor(settings.nightMode ? color_text : Color.WHITE);
        textView.setText(buf);
        textView.setBackgroundResource(R.drawable.dialog_stateful);
        if (clickable) textView.setClickable(true);
    }
}
