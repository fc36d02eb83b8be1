/*
 * Lets the user view and edit one comet's orbital elements, which are held in the shared
 * AppSettings instance as cometElements, through eight text fields. onCreate styles the screen,
 * draws the title and background bitmaps and fills each field from the stored elements. It turns
 * angles from radians into degrees and turns the Modified Julian Day epoch into a
 * "year/month/day.fraction" string with julianToDate, and it keeps each shown text in the
 * original* fields. Each field is checked by validateField when it loses focus. Tapping the close
 * label runs validateAll, and only when every field passes does saveElements parse the text back
 * into the shared elements and set the result before finishing. The data button starts
 * MakeCometElDialog with request code 1001, and onActivityResult reloads every field and every
 * original* string from the shared elements when that activity returns RESULT_OK.
 */
package jp.co.norvirel.StarBook_WF.Dialog;

import java.util.Locale;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Pattern;

import jp.co.norvirel.StarBook_WF.R;
import jp.co.norvirel.StarBook_WF.StarChart.CometCatalog;
import jp.co.norvirel.StarBook_WF.WiFiCom;

import unnamed.AppSettings;

public class SetCometElDialog extends Activity {
    public WiFiCom wifiCom = WiFiCom.getInstance();
    /**
     * Shared singleton whose cometElements is both the source of the values shown and the target
     * that saveElements writes into; onActivityResult reads it again after the child dialog
     * returns.
     */
    public AppSettings sharedState = AppSettings.getInstance();
    public EditText signField;
    public EditText nameField;
    public EditText dateField;
    public EditText periArgField;
    public EditText nodeField;
    public EditText inclinationField;
    public EditText periDistField;
    public EditText eccentricityField;
    public ImageView chartImage;
    public Bitmap cachedBitmap;
    public Button dataButton;
    /**
     * Text each field held when it was last filled from the shared elements, in onCreate or
     * onActivityResult; isModified compares the trimmed field text with these strings to decide
     * whether the user changed anything.
     */
    public String originalSign;
    public String originalName;
    public String originalDate;
    public String originalPeriArg;
    public String originalNode;
    public String originalIncl;
    public String originalPeriDist;
    public String originalEcc;
    /**
     * createTitleBitmap scales its base text size by this value, so it must be set, as onCreate
     * does, before the title bitmap is drawn.
     */
    public float displayDensity;
    public TextView submitView;
    public int screenWidth;
    public int screenHeight;
    /**
     * Orange color used for text and lines instead of white or cyan whenever AppSettings.nightMode
     * is on.
     */
    public int highlightColor;
    public boolean nightView;
    /**
     * True when the device was in portrait as onCreate ran, read before the activity forces
     * portrait; it selects the width ratio of the spacer bitmap.
     */
    public boolean portrait;
    public Boolean tmpPortrait;
    /**
     * Days per month in a common year; isValidDate and julianToDate add February's leap day
     * separately.
     */
    public static final int[] DAYS_IN_MONTH = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    public int[] monthIndices;

    /**
     * Defaults only; onCreate replaces portrait, displayDensity and the screen size with measured
     * values.
     */
    public SetCometElDialog() {
        this.portrait = false;
        this.displayDensity = 1.0f;
        this.tmpPortrait = Boolean.FALSE;
        this.screenWidth = 480;
        this.screenHeight = 320;
        this.highlightColor = Color.rgb(200, 100, 0);
        this.monthIndices = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
    }

    /**
     * These static accessors let the anonymous listeners created in onCreate and setupEditField
     * reach the activity's fields and methods.
     */
    public static EditText getSignField(SetCometElDialog dialog) {
        return dialog.signField;
    }

    public static Boolean getTmpPortrait(SetCometElDialog dialog) {
        return dialog.tmpPortrait;
    }

    public static boolean runValidateField(SetCometElDialog dialog, EditText field) {
        return dialog.validateField(field);
    }

    @Override // android.app.Activity
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Feature 1 is Window.FEATURE_NO_TITLE, requested on the window and again through the
        // activity; both requests must come before setContentView, or they throw. Flag 1024 is
        // FLAG_FULLSCREEN.
        this.getWindow().requestFeature(1);
        this.requestWindowFeature(1);
        this.getWindow().addFlags(1024);
        this.portrait = true;
        // Orientation 1 is Configuration.ORIENTATION_PORTRAIT; it is read before
        // setRequestedOrientation pins the activity to portrait, so portrait records how the
        // device was held on entry.
        if(this.getResources().getConfiguration().orientation != 1) {
            this.portrait = false;
        }

        this.setRequestedOrientation(1);
        // Mode 5 is SOFT_INPUT_STATE_ALWAYS_VISIBLE, so the keyboard opens together with the
        // activity.
        this.getWindow().setSoftInputMode(5);
        WindowManager wm = this.getWindowManager();
        this.nightView = this.getIntent().getBooleanExtra("NightViewColor", false);
        // The full display size is used for the first bitmaps because the layout has not been
        // measured yet; onWindowFocusChanged later redraws the background at the layout's real
        // size.
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        this.screenWidth = size.x;
        this.screenHeight = size.y;

        if(AppSettings.isTablet) {
            this.setContentView(R.layout.set_comet_el_dialog_tablet);
        }
        else {
            this.setContentView(R.layout.set_comet_el_dialog);
        }

        this.displayDensity = this.getResources().getDisplayMetrics().density;
        // Text size in sp is 16 by default and 22 (16 × 1.375) on tablets; it is set back to 16 on
        // small screens, and on non-tablets whose textSizeMode is above 0 it is likewise 16.
        float textSize = 16f;
        if(AppSettings.isTablet) {
            textSize *= 1.375f;
        }

        if(AppSettings.smallScreen) {
            textSize = 16f;
        }

        if(!AppSettings.isTablet && AppSettings.textSizeMode > 0) {
            textSize = 16f;
        }

        this.chartImage = this.findViewById(R.id.imageView1);
        // The title bitmap spans the full screen width, and createTitleBitmap also stores it in
        // cachedBitmap.
        this.cachedBitmap = this.createTitleBitmap(this.screenWidth);
        this.chartImage.setImageBitmap(this.cachedBitmap);
        ImageView backgroundImage = this.findViewById(R.id.imageView2);
        backgroundImage.setImageBitmap(this.createBlackBitmap(this.screenWidth, this.screenHeight));
        // The spacer width is 0.7 of the screen in landscape, 0.5 in portrait and 0.9 on a
        // portrait tablet; a 1080-pixel-wide portrait phone, for example, gets a 540 × 10 bitmap.
        float widthRatio = 0.7f;
        if(this.portrait) {
            widthRatio = 0.5f;
            if(AppSettings.isTablet) {
                widthRatio = 0.9f;
            }
        }

        ImageView layoutImage = this.findViewById(R.id.imageLayout);
        layoutImage.setImageBitmap(this.createBackgroundBitmap(((float)this.screenWidth) * widthRatio, 10));
        // INVISIBLE keeps the bitmap's space in the layout while drawing nothing, so its size
        // still shapes the layout.
        layoutImage.setVisibility(View.INVISIBLE);
        this.submitView = this.findViewById(R.id.textView10);
        this.setupLabel(this.submitView, textSize, this.getResources().getString(R.string.action_close), true);
        // Closing saves only when every field passes validateAll; otherwise the error dialog lets
        // the user leave without saving or stay and correct the fields.
        this.submitView.setOnClickListener(new View.OnClickListener() {
            @Override  // android.view.View$OnClickListener
            public void onClick(View view) {
                if(SetCometElDialog.runValidateAll(SetCometElDialog.this)) {
                    SetCometElDialog.runSaveElements(SetCometElDialog.this);
                    SetCometElDialog.this.finish();
                    return;
                }

                SetCometElDialog.runShowCloseErrorDialog(SetCometElDialog.this);
            }
        });
        TextView signLabel = this.findViewById(R.id.textView1t);
        this.setupLabel(signLabel, textSize, this.getResources().getString(R.string.comet_sign), true);
        this.signField = this.findViewById(R.id.editView1n);
        // cometElements is read here without a null check, so it must exist before this activity
        // starts; only saveElements creates it when it is absent.
        this.originalSign = this.sharedState.cometElements.cometId;
        this.setupEditField(this.signField, textSize, this.originalSign);
        this.dataButton = this.findViewById(R.id.button1);
        this.dataButton.setTextSize(textSize);
        int color = Color.WHITE;
        if(AppSettings.nightMode) {
            color = this.highlightColor;
        }

        this.dataButton.setTextColor(color);
        if(AppSettings.nightMode) {
            this.dataButton.setBackground(this.getResources().getDrawable(R.drawable.rectangle_selector));
        }
        else {
            this.dataButton.setBackground(this.getResources().getDrawable(R.drawable.rectangle_w_selector));
        }

        this.dataButton.setText(this.getResources().getString(R.string.text_mpc_data));
        // Sends the sign currently typed, not the stored one, together with tmpPortrait to
        // MakeCometElDialog; 1001 is the request code that onActivityResult accepts. If starting
        // the activity throws, a toast is shown instead.
        this.dataButton.setOnClickListener(new View.OnClickListener() {
            @Override  // android.view.View$OnClickListener
            public void onClick(View view) {
                Intent intent = new Intent(SetCometElDialog.this, MakeCometElDialog.class);
                try {
                    intent.putExtra("CometSign", SetCometElDialog.getSignField(SetCometElDialog.this).getText().toString());
                    intent.putExtra("TmpPortrait", SetCometElDialog.getTmpPortrait(SetCometElDialog.this));
                    SetCometElDialog.this.startActivityForResult(intent, 1001);
                }
                catch(Exception e) {
                    Toast.makeText(SetCometElDialog.this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
                }
            }
        });
        TextView nameLabel = this.findViewById(R.id.textView2t);
        this.setupLabel(nameLabel, textSize, this.getResources().getString(R.string.comet_name), true);
        this.nameField = this.findViewById(R.id.editView2n);
        this.originalName = this.sharedState.cometElements.name;
        this.setupEditField(this.nameField, textSize, this.originalName);
        // An epoch of 0.0 counts as unset and shows a fixed default string; otherwise the integer
        // part goes through julianToDate and the fractional part is added to the day of month.
        double epoch = this.sharedState.cometElements.epochJd;
        if(epoch == 0.0) {
            this.originalDate = "2000/01/01.00000";
        }
        else {
            int epochDay = ((int)epoch);
            double dayFraction = epoch - epochDay;
            int[] date = this.julianToDate(epochDay);
            // %f prints six decimals and no leading zero, so days below 10 get a literal '0' in
            // the pattern: day 5 with fraction 0.25 becomes '05.250000', while day 15 becomes
            // '15.250000'. parseDate accepts either width.
            if(date[2] < 10) {
                this.originalDate = String.format(Locale.US, "%d/%02d/0%f", Integer.valueOf(date[0]), Integer.valueOf(date[1]), Double.valueOf(date[2] + dayFraction));
            }
            else {
                this.originalDate = String.format(Locale.US, "%d/%02d/%f", Integer.valueOf(date[0]), Integer.valueOf(date[1]), Double.valueOf(date[2] + dayFraction));
            }
        }

        TextView dateLabel = this.findViewById(R.id.textView3t);
        this.setupLabel(dateLabel, textSize, this.getResources().getString(R.string.comet_date_pp), true);
        this.dateField = this.findViewById(R.id.editView3n);
        this.setupEditField(this.dateField, textSize, this.originalDate);
        TextView dateUnit = this.findViewById(R.id.textView3u);
        color = Color.WHITE;
        if(AppSettings.nightMode) {
            color = this.highlightColor;
        }

        dateUnit.setTextColor(color);
        TextView periArgLabel = this.findViewById(R.id.textView4t);
        this.setupLabel(periArgLabel, textSize, this.getResources().getString(R.string.comet_peri_p), true);
        this.periArgField = this.findViewById(R.id.editView4n);
        // This field shows ascendingNode, and saveElements writes the field back to ascendingNode,
        // so the value returns to the same member; angles are stored in radians and shown in
        // degrees with six decimals.
        this.originalPeriArg = String.format(Locale.US, "%.6f", Double.valueOf(Math.toDegrees(this.sharedState.cometElements.ascendingNode)));
        this.setupEditField(this.periArgField, textSize, this.originalPeriArg);
        TextView periArgUnit = this.findViewById(R.id.textView4u);
        color = Color.WHITE;
        if(AppSettings.nightMode) {
            color = this.highlightColor;
        }

        periArgUnit.setTextColor(color);
        TextView nodeLabel = this.findViewById(R.id.textView5t);
        this.setupLabel(nodeLabel, textSize, this.getResources().getString(R.string.comet_node_n), true);
        this.nodeField = this.findViewById(R.id.editView5n);
        // This field likewise holds argPerihelion, converted from radians to degrees here and back
        // in saveElements.
        this.originalNode = String.format(Locale.US, "%.6f", Double.valueOf(Math.toDegrees(this.sharedState.cometElements.argPerihelion)));
        this.setupEditField(this.nodeField, textSize, this.originalNode);
        TextView nodeUnit = this.findViewById(R.id.textView5u);
        color = Color.WHITE;
        if(AppSettings.nightMode) {
            color = this.highlightColor;
        }

        nodeUnit.setTextColor(color);
        TextView inclinationLabel = this.findViewById(R.id.textView6t);
        this.setupLabel(inclinationLabel, textSize, this.getResources().getString(R.string.comet_inclination_i), true);
        this.inclinationField = this.findViewById(R.id.editView6n);
        this.originalIncl = String.format(Locale.US, "%.6f", Double.valueOf(Math.toDegrees(this.sharedState.cometElements.inclination)));
        this.setupEditField(this.inclinationField, textSize, this.originalIncl);
        TextView inclinationUnit = this.findViewById(R.id.textView6u);
        color = Color.WHITE;
        if(AppSettings.nightMode) {
            color = this.highlightColor;
        }

        inclinationUnit.setTextColor(color);
        TextView periDistLabel = this.findViewById(R.id.textView7t);
        this.setupLabel(periDistLabel, textSize, this.getResources().getString(R.string.comet_peri_distance_q), true);
        this.periDistField = this.findViewById(R.id.editView7n);
        // Perihelion distance and eccentricity are stored as plain numbers and shown with six
        // decimals, with no unit conversion.
        this.originalPeriDist = String.format(Locale.US, "%.6f", Double.valueOf(this.sharedState.cometElements.perihelionDistance));
        this.setupEditField(this.periDistField, textSize, this.originalPeriDist);
        TextView periDistUnit = this.findViewById(R.id.textView7u);
        color = Color.WHITE;
        if(AppSettings.nightMode) {
            color = this.highlightColor;
        }

        periDistUnit.setTextColor(color);
        TextView eccentricityLabel = this.findViewById(R.id.textView8t);
        this.setupLabel(eccentricityLabel, textSize, this.getResources().getString(R.string.comet_eccentricity_e), true);
        this.eccentricityField = this.findViewById(R.id.editView8n);
        this.originalEcc = String.format(Locale.US, "%.6f", Double.valueOf(this.sharedState.cometElements.eccentricity));
        this.setupEditField(this.eccentricityField, textSize, this.originalEcc);
        // The immersive flags are applied last, once the content view exists.
        this.hideSystemUi();
    }

    @Override // android.app.Activity
    public void onPause() {
        super.onPause();
    }

    @Override  // android.app.Activity
    public void onResume() {
        super.onResume();
    }

    @Override  // android.app.Activity
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus change, whether focus is gained or lost; by then the layout has been
        // measured, so the black background is rebuilt to the root layout's size minus the title's
        // height instead of the full display size used in onCreate.
        View titleView = this.findViewById(R.id.imageView1);
        View rootLayout = this.findViewById(R.id.relativeLayout1);
        int width = rootLayout.getWidth();
        int height = rootLayout.getHeight() - titleView.getHeight();
        ImageView backgroundImage = this.findViewById(R.id.imageView2);
        backgroundImage.setImageBitmap(this.createBlackBitmap(width, height));
    }

    /**
     * Checks a calendar date under Gregorian leap rules: February gets 29 days when the year
     * divides by 4, drops back to 28 for century years and returns to 29 for multiples of 400, so
     * 1900 gives 28 and 2000 gives 29. Other months need a month from 1 to 12 and a day from 1 up
     * to the table length; any other month returns false.
     */
    public final boolean isValidDate(int year, int month, int day) {
        boolean valid = true;
        if(month == 2) {
            int daysInFebruary = 28;
            if(year % 4 == 0) {
                daysInFebruary = 29;
            }

            if(year % 100 == 0) {
                daysInFebruary = 28;
            }

            if(year % 400 == 0) {
                daysInFebruary = 29;
            }

            if(day < 1 || day > daysInFebruary) {
                valid = false;
            }

            return valid;
        }

        if(month >= 1 && month <= 12 && day >= 1) {
            if(SetCometElDialog.DAYS_IN_MONTH[month - 1] < day) {
                valid = false;
            }

            return valid;
        }

        return false;
    }

    // Modified Julian Day of the given calendar date.
    public final long toJulianDay(int year, int month, int day) {
        // January and February count as months 13 and 14 of the previous year, so a leap day falls
        // at the end of the counted year and the 30.59-day month step needs no leap correction.
        // For a shifted year of 1999, year × 365.25 truncates to 730134, and 1999/400 - 1999/100
        // adds 4 - 19 = -15.
        if(month <= 2) {
            month += 12;
            --year;
        }

        return (int) (year * 365.25) + (year / 400 - year / 100) + (int) ((month - 2) * 30.59) - 678912 + day;
    }

    /**
     * Uses the same formula as toJulianDay; parseDate calls this one.
     */
    public final long toJulianDayAlt(int year, int month, int day) {
        if(month <= 2) {
            month += 12;
            --year;
        }

        return (int) (year * 365.25) + (year / 400 - year / 100) + (int) ((month - 2) * 30.59) - 678912 + day;
    }

    /**
     * The positive button leaves without saving: it still returns RESULT_OK (-1), but with
     * ElemantOK false. Cancel only dismisses the dialog and keeps the fields open for correction.
     */
    public final void showCloseErrorDialog() {
        new AlertDialog.Builder(this).setTitle(this.getResources().getString(R.string.comet_element_title)).setMessage(this.getResources().getString(R.string.comet_el_error10)).setPositiveButton(this.getResources().getString(R.string.action_close), new DialogInterface.OnClickListener() {
            @Override  // android.content.DialogInterface$OnClickListener
            public void onClick(DialogInterface dialog, int which) {
                Intent result = new Intent();
                result.putExtra("ElemantOK", false);
                SetCometElDialog.this.setResult(-1, result);
                SetCometElDialog.this.finish();
            }
        }).setNegativeButton(R.string.action_cancel, null).show();
    }

    /**
     * Picks the rule by comparing the view reference with each field. Sign and name must be
     * non-empty, the date must parse to a nonzero day count, the three angles must lie in
     * 0–359.99999, perihelion distance must be above 0 and eccentricity must lie in 0–4. Each
     * failure shows its own toast and returns false, and a view matching none of the fields
     * passes.
     */
    public final boolean validateField(EditText eText) {
        boolean valid = false;
        try {
            if(eText == this.signField) {
                if(eText.getText().toString().equals("")) {
                    Toast.makeText(this, R.string.comet_el_error1, Toast.LENGTH_LONG).show();
                    return valid;
                }
            }
            else if(eText == this.nameField) {
                if(eText.getText().toString().equals("")) {
                    Toast.makeText(this, R.string.comet_el_error2, Toast.LENGTH_LONG).show();
                    return valid;
                }
            }
            else if(eText == this.dateField) {
                // parseDate returns 0 for malformed or impossible dates, so 0 doubles as the
                // failure marker; a number-format exception thrown inside it reaches the catch
                // below.
                if(this.parseDate(eText.getText().toString()) == 0.0) {
                    Toast.makeText(this, R.string.comet_el_error3, Toast.LENGTH_LONG).show();
                    return valid;
                }
            }
            else if(eText == this.periArgField) {
                // Non-numeric text such as '12a' makes parseDouble throw, which lands in the catch
                // and shows the generic error9 toast instead of this field's range message.
                double value = Double.parseDouble(eText.getText().toString());
                if(value < 0.0 || value > 359.99999) {
                    Toast.makeText(this, R.string.comet_el_error4, Toast.LENGTH_LONG).show();
                    return valid;
                }
            }
            else if(eText == this.nodeField) {
                double value = Double.parseDouble(eText.getText().toString());
                if(value < 0.0 || value > 359.99999) {
                    Toast.makeText(this, R.string.comet_el_error5, Toast.LENGTH_LONG).show();
                    return valid;
                }
            }
            else if(eText == this.inclinationField) {
                double value = Double.parseDouble(eText.getText().toString());
                if(value < 0.0 || value > 359.99999) {
                    Toast.makeText(this, R.string.comet_el_error6, Toast.LENGTH_LONG).show();
                    return valid;
                }
            }
            else if(eText == this.periDistField) {
                double value = Double.parseDouble(eText.getText().toString());
                if(value <= 0.0) {
                    Toast.makeText(this, R.string.comet_el_error7, Toast.LENGTH_LONG).show();
                    return valid;
                }
            }
            else if(eText == this.eccentricityField) {
                double value = Double.parseDouble(eText.getText().toString());
                if(value < 0.0 || value > 4.0) {
                    Toast.makeText(this, R.string.comet_el_error8, Toast.LENGTH_LONG).show();
                    return valid;
                }
            }

            return true;
        }
        catch(Exception e) {
            Toast.makeText(this, R.string.comet_el_error9, Toast.LENGTH_LONG).show();
        }

        return valid;
    }

    /**
     * Field text is trimmed but the stored originals are not; the originals come from this class's
     * own formatting, so an untouched field compares equal, and any one differing field makes the
     * result true.
     */
    public final boolean isModified() {
        boolean modified = !this.signField.getText().toString().trim().equals(this.originalSign) ? true : false;
        if(!this.nameField.getText().toString().trim().equals(this.originalName)) {
            modified = true;
        }

        if(!this.dateField.getText().toString().trim().equals(this.originalDate)) {
            modified = true;
        }

        if(!this.periArgField.getText().toString().trim().equals(this.originalPeriArg)) {
            modified = true;
        }

        if(!this.nodeField.getText().toString().trim().equals(this.originalNode)) {
            modified = true;
        }

        if(!this.inclinationField.getText().toString().trim().equals(this.originalIncl)) {
            modified = true;
        }

        if(!this.periDistField.getText().toString().trim().equals(this.originalPeriDist)) {
            modified = true;
        }

        if(!this.eccentricityField.getText().toString().trim().equals(this.originalEcc)) {
            modified = true;
        }

        Log.d("Moon", "checkModify:" + modified);
        return modified;
    }

    public final boolean validateAll() {
        // The checks short-circuit in this order, with name before sign, so only the first failing
        // field's toast appears and the later fields are not checked.
        return this.validateField(this.nameField) && this.validateField(this.signField) && this.validateField(this.dateField) && this.validateField(this.periArgField) && this.validateField(this.nodeField) && this.validateField(this.inclinationField) && this.validateField(this.periDistField) && this.validateField(this.eccentricityField);
    }

    // Parses "yyyy/mm/dd.ddddd" into a Modified Julian Day; returns 0 when the text is not a valid date.
    public final double parseDate(String dateStr) {
        // Needs exactly three '/'-separated parts and a day part with exactly one '.'; a day part
        // of '01.50000' gives day 1 plus 0.5 on top of the day count. A day part without a
        // fraction makes the method return 0.
        String[] parts = dateStr.split("/");
        if(parts.length == 3) {
            // The dot is quoted because split takes a regular expression, where a bare '.' matches
            // any character.
            String[] dayParts = parts[2].split(Pattern.quote("."));
            if(dayParts.length == 2) {
                int year = Integer.parseInt(parts[0]);
                int month = Integer.parseInt(parts[1]);
                int day = Integer.parseInt(dayParts[0]);
                // The fraction is rebuilt as '0.' followed by the digits after the dot, so '25'
                // becomes 0.25; parse failures in any part throw to the caller.
                return this.isValidDate(year, month, day) ? this.toJulianDayAlt(year, month, day) + Double.parseDouble(String.format("0.%s", dayParts[1])) : 0;
            }
        }

        return 0;
    }

    public final Bitmap createBlackBitmap(int width, int height) {
        // createBitmap throws on a zero or negative size, so callers must pass positive
        // dimensions.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.argb(255, 0, 0, 0));
        return bitmap;
    }

    @Override  // android.app.Activity
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is RESULT_OK and 1001 is the data button's request code; any other result leaves the
        // fields unchanged.
        if(resultCode != -1) {
            return;
        }

        if(requestCode != 1001) {
            return;
        }

        // Reloads every field and resets the original* strings to the reloaded text, so isModified
        // treats the newly loaded elements as the baseline rather than as a user change. Unlike
        // onCreate, this path does not map an epoch of 0.0 to the default string.
        if(this.sharedState.cometElements != null) {
            this.originalSign = this.sharedState.cometElements.cometId;
            this.signField.setText(this.originalSign);
            this.originalName = this.sharedState.cometElements.name;
            this.nameField.setText(this.originalName);
            double jDate = this.sharedState.cometElements.epochJd;
            int jDateInt = ((int)jDate);
            double jDateFraction = jDate - jDateInt;
            int[] date = this.julianToDate(jDateInt);
            if(date[2] < 10) {
                this.originalDate = String.format(Locale.US, "%d/%02d/0%f", Integer.valueOf(date[0]), Integer.valueOf(date[1]), Double.valueOf(date[2] + jDateFraction));
            }
            else {
                this.originalDate = String.format(Locale.US, "%d/%02d/%f", Integer.valueOf(date[0]), Integer.valueOf(date[1]), Double.valueOf(date[2] + jDateFraction));
            }

            this.dateField.setText(this.originalDate);
            this.originalPeriArg = String.format(Locale.US, "%.6f", Double.valueOf(Math.toDegrees(this.sharedState.cometElements.ascendingNode)));
            this.periArgField.setText(this.originalPeriArg);
            this.originalNode = String.format(Locale.US, "%.6f", Double.valueOf(Math.toDegrees(this.sharedState.cometElements.argPerihelion)));
            this.nodeField.setText(this.originalNode);
            this.originalIncl = String.format(Locale.US, "%.6f", Double.valueOf(Math.toDegrees(this.sharedState.cometElements.inclination)));
            this.inclinationField.setText(this.originalIncl);
            this.originalPeriDist = String.format(Locale.US, "%.6f", Double.valueOf(this.sharedState.cometElements.perihelionDistance));
            this.periDistField.setText(this.originalPeriDist);
            this.originalEcc = String.format(Locale.US, "%.6f", Double.valueOf(this.sharedState.cometElements.eccentricity));
            this.eccentricityField.setText(this.originalEcc);
            Toast.makeText(this, R.string.text_mpc_update_comet, Toast.LENGTH_LONG).show();
        }
    }

    public final Bitmap createBackgroundBitmap(float width, int height) {
        // Truncates the float width to whole pixels; for example, 0.7 × 1000 gives 700.
        Bitmap bitmap = Bitmap.createBitmap(((int)width), height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.argb(255, 30, 45, 60));
        return bitmap;
    }

    public final Bitmap createTitleBitmap(int width) {
        // Recycles the previous title bitmap before drawing a new one, so any ImageView still
        // showing the old bitmap must be given the returned one, because drawing a recycled bitmap
        // throws.
        if(this.cachedBitmap != null) {
            this.cachedBitmap.recycle();
        }

        float baseSize = 16f;
        if(AppSettings.isTablet) {
            baseSize = 20f;
        }

        // A base size of 16 (20 on tablets) times density gives pixels; at density 2.0 that is 32
        // px.
        float textSize = baseSize * this.displayDensity;
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        int textHeight = (int) (Math.abs(fontMetrics.ascent) + fontMetrics.descent);
        // The bitmap is twice the text height, and the baseline sits at half the spare space plus
        // the ascent, which centers the text vertically; a text height of 40 gives an 80-pixel
        // bitmap with its baseline at 20 plus the ascent. The text starts a quarter of its own
        // width from the left edge.
        int bitmapHeight = (int) (textHeight * 2f);
        String title = this.getResources().getString(R.string.comet_element_title);
        float textX = paint.measureText(title) / 4f;
        float textY = (bitmapHeight - textHeight) / 2f + Math.abs(fontMetrics.ascent);
        Bitmap bitmap = Bitmap.createBitmap(width, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if(AppSettings.nightMode) {
            bitmap.eraseColor(Color.argb(255, 50, 25, 0));
        }
        else {
            bitmap.eraseColor(Color.argb(255, 0, 50, 80));
        }

        paint.setColor(Color.WHITE);
        if(AppSettings.nightMode) {
            paint.setColor(this.highlightColor);
        }

        paint.setAntiAlias(true);
        canvas.drawText(title, textX, textY, paint);
        paint.setColor(Color.CYAN);
        if(AppSettings.nightMode) {
            paint.setColor(this.highlightColor);
        }

        paint.setStrokeWidth(2f);
        // Draws an underline along the bottom pixel row, in cyan by day and in the highlight color
        // at night.
        canvas.drawLine(0f, bitmap.getHeight() - 1, width, bitmap.getHeight() - 1, paint);
        this.cachedBitmap = bitmap;
        return bitmap;
    }

    // Converts a Modified Julian Day number into {year, month, day}.
    public final int[] julianToDate(long julianDay) {
        int month = 1;
        // Estimates the year linearly from the day count, then measures the day of the year
        // against day 0 of that year's January through toJulianDay.
        int year = (int) (julianDay * 0.0027379093 + 1858.878);
        int dayOfYear = (int) (julianDay - this.toJulianDay(year, 1, 0));
        // A day of year of zero means the estimate is one year ahead and the date is the last day
        // of the previous year, so the year is lowered and the day set to 365 or 366 once leapDay
        // is known for that earlier year.
        if(dayOfYear == 0) {
            --year;
        }

        int leapDay = ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) ? 1 : 0;
        if(dayOfYear == 0) {
            dayOfYear = leapDay + 365;
        }

        int daysSum = 0;
        // Adds month lengths until the running total reaches the day of year; the day of month is
        // then the day of year minus the total plus the current month's length. In a common year,
        // day 45 passes January (31) and stops at February (59), giving month 2 and day 45 - 59 +
        // 28 = 14.
        while(month <= 12) {
            daysSum = SetCometElDialog.DAYS_IN_MONTH[month - 1] + daysSum;
            if(leapDay > 0 && month == 2) {
                ++daysSum;
            }

            if(dayOfYear <= daysSum) {
                break;
            }

            ++month;
        }

        return new int[]{year, month, dayOfYear - daysSum + SetCometElDialog.DAYS_IN_MONTH[month - 1] + (month == 2 ? leapDay : 0)};
    }

    /**
     * Must only run after validateAll succeeds, since the parse calls here have no error handling.
     * isModified is read first from the field text, and then the shared elements, created if
     * missing, are overwritten with the trimmed text, with angles converted to radians.
     */
    public final void saveElements() {
        Intent result = new Intent();
        result.putExtra("ElemantOK", true);
        boolean modified = this.isModified();
        if(this.sharedState.cometElements == null) {
            this.sharedState.cometElements = new CometCatalog.CometElements();
        }

        this.sharedState.cometElements.cometId = this.signField.getText().toString().trim();
        this.sharedState.cometElements.name = this.nameField.getText().toString().trim();
        this.sharedState.cometElements.epochJd = this.parseDate(this.dateField.getText().toString().trim());
        this.sharedState.cometElements.ascendingNode = Math.toRadians(Double.parseDouble(this.periArgField.getText().toString().trim()));
        this.sharedState.cometElements.argPerihelion = Math.toRadians(Double.parseDouble(this.nodeField.getText().toString().trim()));
        this.sharedState.cometElements.inclination = Math.toRadians(Double.parseDouble(this.inclinationField.getText().toString().trim()));
        this.sharedState.cometElements.perihelionDistance = Double.parseDouble(this.periDistField.getText().toString().trim());
        this.sharedState.cometElements.eccentricity = Double.parseDouble(this.eccentricityField.getText().toString().trim());
        CometCatalog.CometElements elements = this.sharedState.cometElements;
        // Here enabled can only go from false to true: a disabled entry becomes enabled when
        // something changed, and an enabled one stays enabled.
        if(!elements.enabled) {
            elements.enabled = modified;
        }

        // Any change clears pinned; the result carries ElemantOK true and the modified flag under
        // RESULT_OK (-1).
        if(modified) {
            elements.pinned = false;
        }

        result.putExtra("CometElemantModify", modified);
        this.setResult(-1, result);
    }

    /**
     * Styles the field for day or night mode, fills it with text and installs the focus listener
     * that drives per-field validation.
     */
    public final void setupEditField(EditText field, float textSize, String text) {
        field.setTextSize(textSize);
        int color = Color.WHITE;
        if(AppSettings.nightMode) {
            color = this.highlightColor;
        }

        field.setTextColor(color);
        field.setText(text);
        if(AppSettings.nightMode) {
            field.setBackgroundResource(R.drawable.dialog_stateful2);
        }
        else {
            field.setBackgroundResource(R.drawable.dialog_stateful2w);
        }

        field.setClickable(true);
        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override  // android.view.View$OnFocusChangeListener
            public void onFocusChange(View view, boolean hasFocus) {
                EditText eText = (EditText)view;
                // When a field gains focus, the cursor moves to the end of its text. When it loses
                // focus, the field is validated, which only shows a toast and never stops the user
                // from leaving the field.
                if(hasFocus) {
                    eText.setSelection(eText.getText().length());
                }
                else {
                    SetCometElDialog.runValidateField(SetCometElDialog.this, eText);
                }
            }
        });
    }

    public final void hideSystemUi() {
        // 2054 combines SYSTEM_UI_FLAG_IMMERSIVE (2048), SYSTEM_UI_FLAG_FULLSCREEN (4) and
        // SYSTEM_UI_FLAG_HIDE_NAVIGATION (2), which hide both system bars until the user swipes.
        this.getWindow().getDecorView().setSystemUiVisibility(2054);
    }

    /**
     * Labels use one background drawable in both modes, unlike edit fields, and only their text
     * color follows night mode; passing false for clickable leaves the current setting as it is.
     */
    public final void setupLabel(TextView label, float textSize, String text, boolean clickable) {
        label.setTextSize(textSize);
        int color = Color.WHITE;
        if(AppSettings.nightMode) {
            color = this.highlightColor;
        }

        label.setTextColor(color);
        label.setText(text);
        label.setBackgroundResource(R.drawable.dialog_stateful);

        if(clickable) {
            label.setClickable(true);
        }
    }

    /**
     * These static bridges are called by the close label's click listener.
     */
    public static boolean runValidateAll(SetCometElDialog dialog) {
        return dialog.validateAll();
    }

    public static void runSaveElements(SetCometElDialog dialog) {
        dialog.saveElements();
    }

    public static void runShowCloseErrorDialog(SetCometElDialog dialog) {
        dialog.showCloseErrorDialog();
    }
}
