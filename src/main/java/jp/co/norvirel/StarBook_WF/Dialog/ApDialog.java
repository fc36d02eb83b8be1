/*
 * Runs a full-screen Android activity that controls a mount through the shared WiFiCom link. It
 * sends tracking-rate and move commands, parses the mount's replies, and animates direction arrows
 * for touch drags. onCreate builds the views from saved preferences and AppSettings, queues
 * start-up commands and starts a 20 ms timer. On each tick, pollMountStatus runs on the UI thread:
 * it pumps the link, passes replies to handleWifiMessage, pushes pending setting changes and
 * repeats any held move command. Settings and the StarBook screen open as child activities whose
 * results come back in onActivityResult. Most shared state lives in static AppSettings fields that
 * other screens also change.
 */
package jp.co.norvirel.StarBook_WF.Dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.norvirel.StarBook_WF.R;
import jp.co.norvirel.StarBook_WF.StarBook_WF;
import jp.co.norvirel.StarBook_WF.VerticalSeekBar;
import jp.co.norvirel.StarBook_WF.WiFiCom;

import unnamed.AppSettings;

/**
 * The activity is its own NumberPickerPopup listener: showSpeedPopup records popupType, and
 * onValueSelected routes the picked value by that type.
 */
public class ApDialog extends Activity implements NumberPickerPopup.OnValueSelectedListener {
    /**
     * Singleton link used for all traffic here: every command is queued with enqueue and every
     * reply is read with readMessage.
     */
    public WiFiCom wifiCom = WiFiCom.getInstance();
    public AppSettings starSettings = AppSettings.getInstance();
    /**
     * True while the StarBook screen started by openStarBookScreen is in front; pollMountStatus
     * skips its work while it is set.
     */
    public boolean dialogOpen = false;
    public ScaleGestureDetector scaleDetector = null;
    public ScaleGestureDetector.OnScaleGestureListener scaleListener;
    public Timer updateTimer;
    public ImageView backgroundImage;
    public ImageView titleImage;
    public TextView backLabel;
    public TextView rateLabel;
    public TextView coarseLabel;
    public TextView fineLabel;
    public TextView rotateLabel;
    public ImageButton setButton;
    public Button nsButton;
    public Button trButton;
    public ImageButton lrButton;
    public ImageButton udButton;
    public Button trSpeedButton;
    public Button northButton;
    public Button southButton;
    public Button mountButton;
    public ImageView mountImage;
    /**
     * Indexes 0 to 3 hold the up, right, down and left arrow views, the same order used by
     * direction and by the columns of arrowPoints.
     */
    public ImageView[] arrowImages;
    /**
     * Row 0 holds each arrow's resting translation, row 1 the same pushed outward by one arrow
     * size, and row 2 the translation last animated to; resetArrowLayout fills all three once view
     * sizes are known.
     */
    public Point[][] arrowPoints;
    public ProgressBar progressBar;
    public final int arrowCount = 4;
    public final int axisCount = 3;
    /**
     * Arrow currently pushed out (0 up, 1 right, 2 down, 3 left), or -1 for none;
     * animateArrowsToDirection compares against it to skip repeat animations.
     */
    public int direction = -1;
    public ImageButton scButton;
    public Bitmap titleBitmap;
    /**
     * Orange used for text in night mode; updateUiTheme gives buttons and labels a darker tone.
     */
    public int highlightColor = Color.rgb(200, 100, 0);
    /**
     * Slider position counted from the top, 0 to seekMax; 0 gives the largest moveRate (100) and
     * seekMax the smallest (0.5).
     */
    public int zoomLevel;
    public final float maxRate = 100.0f;
    public VerticalSeekBar zoomSeekBar;
    public int seekMax;
    /**
     * While true, pollMountStatus queues a status query every 11 ticks.
     */
    public boolean trackingActive;
    public final int retryInterval = 10;
    /**
     * Index into speedLabels and speedRates, 0 to 5, saved as ApPolarieSet.
     */
    public int polarieIndex;
    public int alignStatus;
    /**
     * Parallel to speedRates: the label at index i is shown for the rate at index i, and onCreate
     * replaces index 4 with a localized string.
     */
    public String[] speedLabels = {"☆", "👑", "☀", "🌙", "可変", "🏔"};
    /**
     * Tracking rate multipliers indexed by polarieIndex, sent unsigned and negated afterwards for
     * the south setting; the 0.0 at index 4 is never sent, because that index takes trackingSpeed
     * instead.
     */
    public double[] speedRates = {1.002737916, 1.002458692, 1.0, 0.9661, 0.0, 0.0};
    /**
     * User-set multiplier for the variable entry at index 4, clamped by onValueSelected to
     * minSpeed..maxSpeed and saved as ApTrackingSpeed.
     */
    public float trackingSpeed;
    /**
     * Signed rate last sent with $MTRAT: positive for north and negative for south, e.g. index 2
     * in the south gives -1.0.
     */
    public double trackingRate;
    public boolean northPole;
    public boolean decInverted;
    public int lastTouchX;
    public int lastTouchY;
    public int touchStartX;
    public int touchStartY;
    /**
     * Per-axis speed multiplied into move commands; only applyZoomLevel sets it, within 0.5 to
     * 100.
     */
    public double moveRate;
    /**
     * Timer ticks left before pollMountStatus resends the held move command.
     */
    public int holdTimer;
    /**
     * Move command prefixes picked by moveAxisIndex; each command appends "=1.0,<x rate>,<y
     * rate>", and releasing the finger sends "=1.0,0.0,0.0".
     */
    public String[] moveCommands = {"$MTMV0", "$MTMV1", "$MTMV2"};
    public int moveAxisIndex = 0;
    public boolean raInverted;
    /**
     * Ticks between repeats of a held move command; at the 20 ms timer period, 33 ticks is about
     * 660 ms.
     */
    public final int commandInterval = 33;
    public boolean commandReady;
    /**
     * 0 until the window first gains focus, 1 after each focus gain, 2 after the mount button is
     * pressed; move commands are only queued in state 1.
     */
    public int focusState;
    /**
     * Goes from 1 (set once the clock check passes) to 2 in onPause and to 100 in onResume;
     * resumeState is set alongside it.
     */
    public int pauseState;
    public int resumeState;
    /**
     * These four known flags are set as each status reply arrives; handleWifiMessage acts on the
     * mount state only once all four are true.
     */
    public boolean statusKnown;
    public boolean allStatusKnown;
    public boolean timeKnown;
    public boolean ledKnown;
    /**
     * True when the mount's reported clock was less than 10 seconds behind the device clock, or
     * ahead of it.
     */
    public boolean timeSynced;
    /**
     * True when a twelve-field status reply has exactly 90.0 and 0.0 in fields 4 and 5.
     */
    public boolean parked;
    /**
     * LED values last sent or received; -1 until onCreate copies AppSettings. sendPendingSettings
     * queues $SYLED whenever AppSettings differs from these.
     */
    public int ledX = -1;
    public int ledY;
    /**
     * Counts ticks without a confirmed connection and wraps to 0 after 50; every connected tick
     * clears it.
     */
    public int pollCount;
    public int pendingCount;
    /**
     * Drag direction per axis, -1, 0 or 1, already flipped by raInverted or decInverted;
     * onTouchEvent sets at most one of the two per drag.
     */
    public int moveX;
    public int moveY;
    /**
     * Range suffix for the speed popup prompt, built only when popupType is 2.
     */
    public String rangeText;
    public PopupWindow popupWindow;
    /**
     * 0 for tracking preset, 1 for hemisphere, 2 for variable speed; set by showSpeedPopup and
     * read by onValueSelected.
     */
    public int popupType;
    public float minSpeed;
    public float maxSpeed;
    /**
     * $MTPSL value last sent, compared with AppSettings.mtPolarLed so the command is queued once
     * per change.
     */
    public int lastPsl = -1;
    /**
     * Orientation at start, read before onCreate locks the screen to portrait; it widens the
     * layout panel from 70% to 95% (90% on tablets).
     */
    public boolean portraitMode = false;
    public int idleCount = 0;
    public float displayDensity = 1.0f;
    /**
     * Compared with the current orientation in finishWithRotation to decide the Rotate result.
     */
    public Boolean orientationChanged = false;
    /**
     * Night mode at the time the layout was chosen; if it differs when a child screen returns, the
     * activity finishes, because the layout is picked only in onCreate.
     */
    public boolean startNightMode;
    public int retryCount;
    public boolean mountVisible;
    /**
     * Defaults used only until onCreate reads the display size.
     */
    public int screenWidth = 480;
    public int screenHeight = 320;

    /**
     * Reads at most one reply per call and splits it at '='. Only replies with exactly two parts
     * are used; those without '=' or with more than one are ignored. Most settings keys also clear
     * their pending flag, which stops sendPendingSettings from queuing that value again. A
     * number-format or index error goes to the catch and shows a toast; flags set before the error
     * stay in place.
     */
    public final void handleWifiMessage() {
        String message = wifiCom.readMessage();
        if (message != null) {
            try {
                String[] parts = message.split("=");
                if (parts.length == 2) {
                    if (parts[0].equals("$SYVER")) {
                        AppSettings.firmwareVersion = Float.parseFloat(parts[1]);
                    } else if (parts[0].equals("$MTVER")) {
                        AppSettings.mountVersion = Float.parseFloat(parts[1]);
                    } else if (parts[0].equals("$SYLTM")) {
                        // The $SYLTM fields are year, month from 1, day, hour, minute and second,
                        // checked against the device clock. E.g. a reply five seconds behind gives
                        // 5 and sets timeSynced. Any field count still marks the time as known.
                        String[] entries = parts[1].split(",");
                        Log.d("Moon", "col2.length:" + entries.length);
                        if (entries.length == 6 && secondsSince(entries) < 10L) {
                            timeSynced = true;
                        }
                        timeKnown = true;
                    } else if (parts[0].equals("$ALLST")) {
                        // $ALLST needs at least four fields, but only the first, the alignment
                        // status, is used.
                        String[] entries = parts[1].split(",");
                        if (entries.length >= 4) {
                            alignStatus = Integer.parseInt(entries[0]);
                        }
                        allStatusKnown = true;
                    } else if (parts[0].equals("$MTSTA")) {
                        String[] entries = parts[1].split(",");
                        // A status with another field count still marks the status as known and
                        // leaves parked unchanged.
                        if (entries.length == 12) {
                            double ra = Double.parseDouble(entries[4]);
                            double dec = Double.parseDouble(entries[5]);
                            if (ra == 90.0 && dec == 0.0) {
                                parked = true;
                            }
                        }
                        statusKnown = true;
                    } else if (parts[0].equals("$MTCOM")) {
                        // $MTCOM carries a direction in the sign of its second field: "3,-15"
                        // gives moOver2 3, moEast false and moGoto 15, and 0 counts as east.
                        // sendPendingSettings rebuilds the same pair.
                        String[] entries = parts[1].split(",");
                        if (entries.length == 2) {
                            AppSettings.moOver2 = Integer.parseInt(entries[0]);
                            int delay = Integer.parseInt(entries[1]);
                            if (delay >= 0) {
                                AppSettings.moEast = true;
                            } else {
                                AppSettings.moEast = false;
                            }
                            AppSettings.moGoto = Math.abs(-delay);
                            // Clearing the flag here ends the repeated $MTCOM sends from
                            // sendPendingSettings.
                            AppSettings.meridianSettingsChanged = false;
                        }
                    } else if (parts[0].equals("$SYLED")) {
                        // Both the local copy and AppSettings are updated, so sendPendingSettings
                        // sees no difference and sends nothing back.
                        String[] entries = parts[1].split(",");
                        if (entries.length == 2) {
                            ledX = Integer.parseInt(entries[0]);
                            AppSettings.led1 = ledX;
                            ledY = Integer.parseInt(entries[1]);
                            AppSettings.ledBrightness = ledY;
                            ledKnown = true;
                        }
                    } else if (parts[0].equals("$MTBLC")) {
                        String[] entries = parts[1].split(",");
                        if (entries.length == 2) {
                            AppSettings.bkRa = Integer.parseInt(entries[0]);
                            AppSettings.bkDec = Integer.parseInt(entries[1]);
                            AppSettings.bkPending = false;
                        }
                    } else if (parts[0].equals("$MTGTS")) {
                        if (parts.length == 2) {
                            AppSettings.gtSpeed = Integer.parseInt(parts[1]);
                            AppSettings.gtSpeedPending = false;
                        }
                    } else if (parts[0].equals("$MTPWR")) {
                        if (parts.length == 2) {
                            AppSettings.mtPower = Integer.parseInt(parts[1]);
                            AppSettings.mtPowerPending = false;
                        }
                    } else if (parts[0].equals("$MTTYP")) {
                        if (parts.length == 2) {
                            // The mount reports 0 for the polar setting, and sendPendingSettings
                            // sends 0 when mtPolarSet is true, so the mapping matches in both
                            // directions.
                            AppSettings.mtPolarSet = Integer.parseInt(parts[1]) == 0;
                            AppSettings.mtTypePending = false;
                        }
                    } else if (parts[0].equals("$MTAGS")) {
                        String[] entries = parts[1].split(",");
                        if (entries.length == 2) {
                            AppSettings.atRa = Float.parseFloat(entries[0]);
                            AppSettings.atDec = Float.parseFloat(entries[1]);
                            AppSettings.atPending = false;
                        }
                    } else if (parts[0].equals("$WFSID")) {
                        // $WFSID stores the name but leaves wfPending set; only the $WFPWD reply
                        // clears it, so both values keep being queued until the password is
                        // echoed.
                        if (parts.length == 2) {
                            AppSettings.wifiSsid = parts[1];
                        }
                    } else if (parts[0].equals("$WFPWD")) {
                        if (parts.length == 2) {
                            AppSettings.wifiPassword = parts[1];
                            AppSettings.wfPending = false;
                        }
                    } else if (parts[0].equals("$WFCHN")) {
                        if (parts.length == 2) {
                            AppSettings.wifiChannel = Integer.parseInt(parts[1]);
                            AppSettings.wfChannelPending = false;
                        }
                    }
                    // Checked after every reply once all four status replies have arrived, so it
                    // can fire again on later ticks.
                    if (statusKnown && allStatusKnown && timeKnown && ledKnown) {
                        // A clock within 10 seconds sets pauseState 1, which onPause and onResume
                        // then advance.
                        if (timeSynced) {
                            pauseState = 1;
                            resumeState = 50;
                        } else if (focusState == 0 && (timeSynced || alignStatus > 0 || !parked)) {
                            mountButton.setVisibility(View.VISIBLE);
                            mountVisible = true;
                        }
                    }
                }
            } catch (Exception ignored) {
                // A parse failure shows a command error and lets the timer go on.
                Toast.makeText(this, R.string.wifi_command_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds a local-time Calendar from the six fields and returns whole seconds from it to now;
     * the result is negative when the fields lie ahead of the device clock. A fractional seconds
     * field is truncated. Non-numeric fields throw NumberFormatException and fewer than six throw
     * an index error; handleWifiMessage catches both.
     */
    public final long secondsSince(String[] entries) {
        Calendar cal = Calendar.getInstance();
        // Calendar months count from 0, hence the minus one: month field 1 becomes index 0.
        cal.set(Integer.parseInt(entries[0]),
                Integer.parseInt(entries[1]) - 1,
                Integer.parseInt(entries[2]),
                Integer.parseInt(entries[3]),
                Integer.parseInt(entries[4]),
                (int) Float.parseFloat(entries[5]));
        Calendar todayCal = Calendar.getInstance();
        return (todayCal.getTimeInMillis() - cal.getTimeInMillis()) / 1000;
    }

    /**
     * Reads the saved tracking choices and derives the signed trackingRate. Index 4 takes
     * trackingSpeed, the other indexes take speedRates, and the south setting negates the result;
     * e.g. index 4 with speed 2.5 in the south gives -2.5. Defaults are preset 0, speed 1.0, south
     * and no inversion.
     */
    public final void loadPreferences() {
        SharedPreferences prefs = ApDialog.this.getSharedPreferences("StarBookGLStartUp", Activity.MODE_PRIVATE);
        polarieIndex = prefs.getInt("ApPolarieSet", 0);
        trackingSpeed = prefs.getFloat("ApTrackingSpeed", 1.0f);
        northPole = prefs.getBoolean("ApNorth", false);
        raInverted = prefs.getBoolean("ApRaInvert", false);
        decInverted = prefs.getBoolean("ApDecInvert", false);
        if (polarieIndex == 4) {
            trackingRate = trackingSpeed;
        } else {
            trackingRate = speedRates[polarieIndex];
        }
        if (!northPole) {
            trackingRate = -trackingRate;
        }
    }

    /**
     * Writes the same five keys loadPreferences reads; commit writes synchronously, so the values
     * are stored before finishWithRotation sets its result.
     */
    public final void savePreferences() {
        SharedPreferences prefs = ApDialog.this.getSharedPreferences("StarBookGLStartUp", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("ApPolarieSet", polarieIndex);
        editor.putFloat("ApTrackingSpeed", trackingSpeed);
        editor.putBoolean("ApNorth", northPole);
        editor.putBoolean("ApRaInvert", raInverted);
        editor.putBoolean("ApDecInvert", decInverted);
        editor.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1001:
                    // Settings may have switched night mode, so colors are redrawn first. The
                    // activity then finishes with ChangeMode if the mode differs from the one its
                    // layout was built with.
                    refreshTheme();
                    if (startNightMode != AppSettings.nightMode) {
                        finishWithChangeMode(true);
                    }
                    break;
                case 1002:
                    // When the StarBook screen asks for a mode change it is opened again;
                    // dialogOpen stays true, so polling stays paused.
                    boolean changeMode = intent.getBooleanExtra("ChangeMode", false);
                    if (changeMode) {
                        AppSettings.resetRequested = false;
                        openStarBookScreen();
                    } else {
                        refreshTheme();
                        // Clearing dialogOpen lets pollMountStatus resume its work on the next
                        // tick.
                        dialogOpen = false;
                        if (startNightMode != AppSettings.nightMode) {
                            finishWithChangeMode(true);
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // タイトルバーを消す
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // フルスクリーン
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Read before the orientation is locked to portrait, so it records how the screen was held
        // at start.
        portraitMode = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        //方向を縦に固定
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // 画面サイズ取得
        Display display = this.getWindowManager().getDefaultDisplay();
        Point winsize = new Point();
        display.getSize(winsize);
        screenWidth = winsize.x;
        screenHeight = winsize.y;
        getIntent();
        AppSettings.isTablet = isTabletLayout();

        if (AppSettings.isTablet) {
            if (AppSettings.nightMode) {
                setContentView(R.layout.ap_dialog_tablet_night);
            } else {
                setContentView(R.layout.ap_dialog_tablet);
            }
        } else {
            if (AppSettings.nightMode) {
                setContentView(R.layout.ap_dialog_night);
            } else {
                setContentView(R.layout.ap_dialog);
            }
        }
        // Kept so onActivityResult can tell whether night mode changed while a child screen was
        // open.
        startNightMode = AppSettings.nightMode;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        displayDensity = metrics.density;

        wifiCom.allowRetry = false;
        wifiCom.logPolling = true;
        wifiCom.waiting = true;
        // ダイアログ状態
        AppSettings.apMode = true;
        loadPreferences();
        // Snapshots of the LED and polar-LED values, so sendPendingSettings queues them only after
        // they change.
        ledX = AppSettings.led1;
        ledY = AppSettings.ledBrightness;
        lastPsl = AppSettings.mtPolarLed;

        // Measured in pixels, so a phone 720 px wide counts as small and one 1080 px wide does
        // not.
        AppSettings.smallScreen = screenWidth < 800;
        // 表示サイズ
        float titleFontSize = 18.0f;
        if (AppSettings.isTablet) {
            titleFontSize = 22.0f;
        }
        // 色
        int buttonColor = Color.rgb(200, 100, 0);
        backgroundImage = (ImageView) findViewById(R.id.imageView10);
        Bitmap blackBitmap = createBlackBitmap(screenWidth, screenHeight);
        backgroundImage.setImageBitmap(blackBitmap);

        titleImage = (ImageView) findViewById(R.id.imageView1);
        titleBitmap = renderTitleBitmap(screenWidth);
        titleImage.setImageBitmap(titleBitmap);

        ImageView imageView2 = (ImageView) findViewById(R.id.imageView2);
        imageView2.setImageBitmap(createBlackBitmap(screenWidth, screenHeight));

        // Panel width as a share of the screen: 70% when started in landscape, 95% in portrait and
        // 90% on portrait tablets; e.g. a 1080 px portrait phone gets a 1026 px panel.
        float layoutWidthRatio = 0.7f;
        if (portraitMode) {
            layoutWidthRatio = 0.95f;
            if (AppSettings.isTablet) {
                layoutWidthRatio = 0.9f;
            }
        }
        ImageView layoutImage = (ImageView) findViewById(R.id.imageLayout);
        layoutImage.setImageBitmap(createBackgroundBitmap(screenWidth * layoutWidthRatio, screenHeight));
        layoutImage.setVisibility(View.INVISIBLE);

        float controlFontSize = titleFontSize * 0.8f;
        float labelFontSize = titleFontSize;
        if (AppSettings.nightMode) {
            buttonColor = highlightColor;
        }
        backLabel = (TextView) findViewById(R.id.textViewBack);
        styleLabel(backLabel, controlFontSize, getResources().getString(R.string.action_close), true);
        backLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preferences and the Rotate result are set before finish, so the calling
                // screen receives them.
                AppSettings.apMode = false;
                finishWithRotation();
                ApDialog.this.finish();
            }
        });
        // The close label is hidden for mount model 6 when gtMxSpeedY is 0.
        if (AppSettings.gtMxSpeedY == 0 && AppSettings.mountModel == 6) {
            backLabel.setVisibility(View.INVISIBLE);
        }

        float rotateFontSize = labelFontSize;
        // Language 0 gets 80% of the label size for the rotate label; other languages get 70%.
        if (AppSettings.language == 0) {
            rotateFontSize = labelFontSize * 0.8f;
        } else {
            rotateFontSize = labelFontSize * 0.7f;
        }

        rateLabel = (TextView) findViewById(R.id.textView11z);
        // This text is replaced by moveRate when applyZoomLevel runs at the end of the slider
        // setup.
        styleLabel(rateLabel, labelFontSize * 0.9f, "x" + String.format(" %.1f", trackingRate), false);

        coarseLabel =  (TextView) findViewById(R.id.textView11s);
        styleLabel(coarseLabel, labelFontSize * 0.6f, getResources().getString(R.string.movelevel_coarse), true);

        fineLabel = (TextView) findViewById(R.id.textView11b);
        styleLabel(fineLabel, labelFontSize * 0.6f, getResources().getString(R.string.movelevel_fine), true);

        setButton = (ImageButton) findViewById(R.id.imageButton_set);
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings();
            }
        });
        // ティルト回転
        rotateLabel = (TextView) findViewById(R.id.textView_ns);
        styleLabel(rotateLabel, rotateFontSize, getResources().getString(R.string.text_name_rotate), false);
        // 極選択
        nsButton = (Button) findViewById(R.id.imageButton_ns);
        nsButton.setTextColor(AppSettings.nightMode ? buttonColor : Color.WHITE);
        nsButton.setTextSize(titleFontSize);
        nsButton.setText(northPole ? "N" : "S");
        // Each picker button passes its popupType: 1 here, 0 for the preset and 2 for the speed.
        nsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSpeedPopup(1, v);
            }
        });
        // 恒星時選択
        speedLabels[4] = getResources().getString(R.string.text_name_variable);
        trButton = (Button) findViewById(R.id.imageButton_tr);
        trButton.setTextColor(AppSettings.nightMode ? buttonColor : Color.WHITE);
        trButton.setTextSize(titleFontSize);
        trButton.setText(speedLabels[polarieIndex]);
        trButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSpeedPopup(0, v);
            }
        });
        // 左右ボタン
        lrButton = (ImageButton) findViewById(R.id.imageButton_lr);
        lrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling only flips the sign for later drags; a drag already in progress keeps
                // its moveX.
                raInverted = !raInverted;
                updateRaButton();
            }
        });

        udButton = (ImageButton) findViewById(R.id.imageButton_ud);
        udButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decInverted = !decInverted;
                updateDecButton();
            }
        });
        // With gtMxSpeedY 0 there is no vertical move, so the vertical invert button is hidden;
        // onTouchEvent also drops vertical drags in that case.
        if (AppSettings.gtMxSpeedY == 0) {
            udButton.setVisibility(View.INVISIBLE);
        }
        trSpeedButton = (Button) findViewById(R.id.button_trspeed);
        trSpeedButton.setTextColor(AppSettings.nightMode ? buttonColor : Color.WHITE);
        trSpeedButton.setTextSize(titleFontSize);
        trSpeedButton.setText("x" + String.format(" %.1f", trackingSpeed));
        trSpeedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSpeedPopup(2, v);
            }
        });
        // The speed button only applies to the variable preset at index 4.
        if (polarieIndex == 4) {
            trSpeedButton.setVisibility(View.VISIBLE);
        } else {
            trSpeedButton.setVisibility(View.INVISIBLE);
        }
        mountImage = (ImageView) findViewById(R.id.imageViewMount);
        arrowImages = new ImageView[4];
        arrowImages[0] = (ImageView)findViewById(R.id.imageViewAllowU);
        arrowImages[1] = (ImageView)findViewById(R.id.imageViewAllowR);
        arrowImages[2] = (ImageView)findViewById(R.id.imageViewAllowD);
        arrowImages[3] = (ImageView)findViewById(R.id.imageViewAllowL);

        // The arrows stay hidden until the first focus gain calls applyMountVisibility.
        for (int i = 0; i < 4; i++) {
            arrowImages[i].setVisibility(View.INVISIBLE);
        }
        scButton = (ImageButton) findViewById(R.id.imageButton_sc);
        scButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStarBookScreen();
            }
        });
        northButton = (Button) findViewById(R.id.button10n);
        northButton.setVisibility(View.INVISIBLE);
        southButton = (Button) findViewById(R.id.button10b);
        southButton.setVisibility(View.INVISIBLE);
        mountButton = (Button) findViewById(R.id.button11);
        mountButton.setTextSize(titleFontSize * 1.3f);
        mountButton.setText(getResources().getString(R.string.action_mount_settings));
        mountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focus state 2 blocks move commands, which need state 1, and keeps
                // handleWifiMessage from showing the button again; applyMountVisibility changes
                // nothing in this state.
                AppSettings.resetRequested = false;
                focusState = 2;
                applyMountVisibility();
            }
        });
        mountButton.setVisibility(View.INVISIBLE);

        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        // pollMountStatus maps AppSettings.countdown onto 1..27; e.g. countdown 500 gives 1 and
        // 240 gives 27.
        progressBar.setMax(27);
        progressBar.setProgress(1);
        progressBar.setVisibility(View.INVISIBLE);

        // log10(100) is 2, so the slider has 200 steps, which applyZoomLevel maps onto moveRate
        // 100 down to 0.5.
        seekMax = (int) (100.0 * Math.log10(100));
        zoomSeekBar = (VerticalSeekBar) findViewById(R.id.seekBar3);
        zoomSeekBar.setMax(seekMax);
        zoomSeekBar.setSecondaryProgress(seekMax);
        // Progress is set before the listener is attached, so no callback fires here; the explicit
        // applyZoomLevel call below sets moveRate and the label instead.
        zoomSeekBar.setProgress(seekMax - zoomLevel);
        zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progression, boolean fromUser) {
                // The slider counts from the bottom and zoomLevel from the top, so the value is
                // flipped: progress 200 gives zoomLevel 0.
                applyZoomLevel(seekMax - progression);
                Log.d("", "Rect = " + zoomSeekBar.getTop() + ", " + zoomSeekBar.getLeft() + ", " + zoomSeekBar.getWidth() + ", " + zoomSeekBar.getHeight());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        applyZoomLevel(zoomLevel);

        ImageButton leftButton = (ImageButton)findViewById(R.id.imageButton1);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        if (AppSettings.language > 0) {
            leftButton.setVisibility(View.INVISIBLE);
        }
        leftButton.setVisibility(View.INVISIBLE);
        // コンテキストと、リスナーから、インスタンス生成
        scaleDetector = new ScaleGestureDetector(this, scaleListener);

        // Applies colors and images once; the same method runs again when the settings screen
        // returns.
        refreshTheme();
        updateArrowImages();

        startUpdateTimer();
        wifiCom.restart();
        wifiCom.enqueue("$MTINI=1");
        wifiCom.enqueue("$SYLTM=2020,1,1,0,0,0");
        // Takes the absolute value of the rate loadPreferences already signed and re-applies the
        // sign from northPole, so the value sent matches the N/S button.
        trackingRate = Math.abs(trackingRate);
        if (!northPole) {
            trackingRate = -trackingRate;
        }
        // Concatenating a double always uses '.' as the decimal point whatever the device locale,
        // e.g. "$MTRAT=-1.0,0.0".
        wifiCom.enqueue("$MTRAT=" + trackingRate + "," + 0.0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        updateTimer.cancel(); // its ticks would go on for the finished screen
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a screen that passed the clock check (pauseState 1) is marked as paused; other
        // states are left as they are.
        if (pauseState == 1) {
            pauseState = 2;
        }
        Log.d("Moon", "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from that pause sets both states to 100.
        if (pauseState == 2) {
            pauseState = 100;
            resumeState = 100;
        }
        Log.d("Moon", "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Saves preferences and sets an OK result whose Rotate extra is true when the current portrait
     * state differs from orientationChanged; e.g. portrait now with orientationChanged false gives
     * true. It does not finish the activity and always returns true.
     */
    public final boolean finishWithRotation() {
        AppSettings.apMode = false;
        savePreferences();
        boolean rotate = (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) != orientationChanged;
        Intent intent = new Intent();
        intent.putExtra("Rotate", rotate);
        ApDialog.this.setResult(Activity.RESULT_OK, intent);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // 指を離した
            if (moveX != 0 || moveY != 0) {
                // The stop command keeps 1.0 as the first field and sets both speeds to zero.
                if (!wifiCom.offline && focusState == 1) {
                    String command = moveCommands[moveAxisIndex] + "=1.0,0.0,0.0";
                    wifiCom.enqueue(command);
                }
                moveY = 0;
                moveX = 0;
                holdTimer = 0;
                // Direction 0,0 maps to -1, which pulls every arrow back to rest.
                animateArrowsToDirection(0, 0);
            }
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchStartX = (int)(lastTouchX = (int)event.getX());
            touchStartY = (int)(lastTouchY = (int)event.getY());
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // The direction is fixed once per gesture; until then each MOVE is measured from the
            // DOWN point.
            if (moveX == 0 && moveY == 0) {
                int deltaX = (int) (event.getX() - touchStartX);
                int deltaY = (int) (event.getY() - touchStartY);
                if (AppSettings.gtMxSpeedY == 0) {
                    deltaY = 0;
                }
                // A move needs more than 5 px on one axis and a gap of more than 10 px between the
                // two axes, so diagonal drags never start one. E.g. dx 30, dy 12 passes (gap 18),
                // while dx 20, dy 15 waits (gap 5).
                if (((Math.abs(deltaX)) > 5 || (Math.abs(deltaY) > 5)) && Math.abs(Math.abs(deltaX) - Math.abs(deltaY)) > 10) {
                    if (Math.abs(deltaX) > Math.abs(deltaY)) {
                        // Without inversion, a rightward drag gives moveX -1 and a downward drag
                        // gives moveY 1. The invert flags flip these signs, and
                        // animateArrowsToDirection flips them back, so the lit arrow always
                        // follows the finger.
                        if (deltaX > 0) {
                            moveX = raInverted ? 1 : -1;
                        } else if (deltaX < 0) {
                            moveX = raInverted ? -1 : 1;
                        } else {
                            moveX = 0;
                        }
                    } else {
                        if (deltaY > 0) {
                            moveY = decInverted ? -1 : 1;
                        } else if (deltaY < 0) {
                            moveY = decInverted ? 1 : -1;
                        } else {
                            moveY = 0;
                        }
                        if (AppSettings.gtMxSpeedY == 0) {
                            moveY = 0;
                        }
                    }
                    if (!wifiCom.offline) {
                        if (focusState == 1) {
                            // E.g. moveRate 100 with moveX -1 and moveAxisIndex 0 queues
                            // "$MTMV0=1.0,-100.0,0.0".
                            String command = moveCommands[moveAxisIndex] + "=1.0" + "," + (moveX * moveRate) + "," + (moveY * moveRate);
                            wifiCom.enqueue(command);
                        }
                    }
                    // Starts the repeat countdown: pollMountStatus resends after commandInterval
                    // ticks.
                    holdTimer = commandInterval;
                    animateArrowsToDirection(moveX, moveY);
                }
            }
            lastTouchX = (int) event.getX();
            lastTouchY = (int) event.getY();
        }
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            focusState = 1;
            applyMountVisibility();
            resetArrowLayout();
        }
        if (!hasFocus) {
            // Losing focus clears the drag, so the timer stops repeating move commands.
            moveY = 0;
            moveX = 0;
        }
    }

    @Override
    public void onValueSelected(float value) {
        switch (popupType) {
            case 0:
                // The value is truncated to an index into speedRates and speedLabels; index 4
                // switches to trackingSpeed and shows the speed button.
                int trSetting = (int)(value);
                polarieIndex = trSetting;
                if (northPole) {
                    trackingRate = speedRates[trSetting];
                } else {
                    trackingRate = -speedRates[trSetting];
                }
                trButton.setText(speedLabels[trSetting]);
                if (polarieIndex == 4) {
                    trSpeedButton.setVisibility(View.VISIBLE);
                    trackingRate = trackingSpeed;
                    if (!northPole) {
                        trackingRate = -trackingRate;
                    }
                } else {
                    trSpeedButton.setVisibility(View.INVISIBLE);
                }
                wifiCom.enqueue("$MTRAT=" + trackingRate + "," + 0.0);
                break;
            case 1:
                int nsSetting = (int)(value);
                // 0 picks north and any other value picks south; index 4 keeps trackingSpeed with
                // the new sign.
                if (nsSetting == 0) {
                    trackingRate = speedRates[polarieIndex];
                    northPole = true;
                } else {
                    trackingRate = -speedRates[polarieIndex];
                    northPole = false;
                }
                if (polarieIndex == 4) {
                    trackingRate = trackingSpeed;
                    if (!northPole) {
                        trackingRate = -trackingRate;
                    }
                }
                nsButton.setText(northPole ? "N" : "S");
                wifiCom.enqueue("$MTRAT=" + trackingRate + "," + 0.0);
                break;
            case 2:
                // The value is clamped to minSpeed..maxSpeed (0 to 10, set in showSpeedPopup) with
                // a toast: 12.5 becomes 10.0, and the rate sent in the south is -10.0.
                boolean exceeded = false;
                float speed = value;
                if (speed < minSpeed) {
                    speed = minSpeed;
                    exceeded = true;
                }
                if (speed > maxSpeed) {
                    speed = maxSpeed;
                    exceeded = true;
                }
                if (exceeded) {
                    String message = String.format(getResources().getString(R.string.error_out_of_range), getString(R.string.text_name_speed), minSpeed, maxSpeed);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                trackingSpeed = speed;
                trackingRate = speed;
                trSpeedButton.setText("x" + String.format(" %.1f", trackingSpeed));
                if (!northPole) {
                    trackingRate = -trackingRate;
                }
                wifiCom.enqueue("$MTRAT=" + trackingRate + "," + 0.0);
                break;
        }
        savePreferences();
    }

    /**
     * Computes the three arrowPoints rows around a point centered horizontally and halfway between
     * the screen middle and the top of northButton. It then moves the arrows to rest over 10 ms.
     * E.g. a 1080x1920 screen, 100 px arrows and a northButton top of 1400 give mountLeft 490 and
     * mountTop 1180; the up arrow rests at (490, 1030) and extends to y 930.
     */
    public void resetArrowLayout() {
        int centerX = screenWidth / 2;
        int centerY = screenHeight / 2;
        float mountLeft = centerX - arrowImages[0].getWidth() / 2;
        float mountTop = centerY + (northButton.getTop() - centerY) / 2.0f;
        arrowPoints = new Point[axisCount][arrowCount];
        arrowPoints[0][0] = new Point((int)mountLeft, (int)(mountTop - arrowImages[0].getHeight() * 1.5f));
        arrowPoints[0][1] = new Point((int)(mountLeft + arrowImages[1].getWidth()), (int)(mountTop - arrowImages[1].getHeight() / 2));
        arrowPoints[0][2] = new Point((int)(mountLeft), (int)(mountTop + arrowImages[2].getHeight() / 2));
        arrowPoints[0][3] = new Point((int) (mountLeft - arrowImages[3].getWidth()), (int)(mountTop - arrowImages[3].getHeight() / 2));
        for (int i = 0; i < 4; ++i) {
            // Rows 1 and 2 start as copies of row 0; row 2 must equal the rest positions because
            // animateArrowsToDirection animates from it.
            arrowPoints[1][i] = new Point(arrowPoints[0][i].x, arrowPoints[0][i].y);
            arrowPoints[2][i] = new Point(arrowPoints[0][i].x, arrowPoints[0][i].y);
        }
        arrowPoints[1][0].y -= arrowImages[0].getHeight();
        arrowPoints[1][1].x += arrowImages[1].getWidth();
        arrowPoints[1][2].y += arrowImages[2].getHeight();
        arrowPoints[1][3].x -= arrowImages[3].getWidth();
        // The arrows are at rest, so no direction is active.
        direction = -1;

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(arrowImages[0], "translationX", 0, arrowPoints[0][0].x),
                ObjectAnimator.ofFloat(arrowImages[0], "translationY", 0, arrowPoints[0][0].y),
                ObjectAnimator.ofFloat(arrowImages[1], "translationX", 0, arrowPoints[0][1].x),
                ObjectAnimator.ofFloat(arrowImages[1], "translationY", 0, arrowPoints[0][1].y),
                ObjectAnimator.ofFloat(arrowImages[2], "translationX", 0, arrowPoints[0][2].x),
                ObjectAnimator.ofFloat(arrowImages[2], "translationY", 0, arrowPoints[0][2].y),
                ObjectAnimator.ofFloat(arrowImages[3], "translationX", 0, arrowPoints[0][3].x),
                ObjectAnimator.ofFloat(arrowImages[3], "translationY", 0, arrowPoints[0][3].y)
        );
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
            }
        });
        animatorSet.setDuration(10).start();

    }

    /**
     * Maps signed axis values to an arrow index, with y taking precedence over x. If that index is
     * already active it does nothing, so the timer's repeated calls don't restart the animation.
     * Otherwise it animates every arrow from its row-2 position, pushes the chosen one out to its
     * row-1 position over 500 ms and lights its image.
     */
    public void animateArrowsToDirection(int xAxis, int yAxis) {
        int newDirection = direction;
        // Applying the inversion flags again undoes the flip made in onTouchEvent. A leftward drag
        // gives moveX 1, or -1 when raInverted, and both map to 3, the left arrow.
        if (xAxis > 0) {
            newDirection = (raInverted ? 1 : 3);
        } else {
            newDirection = -1;
        }
        if (xAxis < 0) {
            newDirection = (raInverted ? 3 : 1);
        }
        if (yAxis > 0) {
            newDirection = (decInverted ? 0 : 2);
        }
        if (yAxis < 0) {
            newDirection = (decInverted ? 2 : 0);
        }
        if (newDirection == direction) {
            return;
        }
        // Start points are read before row 2 is overwritten, so each arrow animates from where the
        // last animation left it.
        Point[] startPositions = new Point[arrowCount];
        for (int i = 0; i < arrowCount; ++i) {
            startPositions[i] = new Point(arrowPoints[2][i].x, arrowPoints[2][i].y);
            arrowPoints[2][i].x = arrowPoints[0][i].x;
            arrowPoints[2][i].y = arrowPoints[0][i].y;
        }
        if (newDirection >= 0 && newDirection < arrowCount) {
            arrowPoints[2][newDirection].x = arrowPoints[1][newDirection].x;
            arrowPoints[2][newDirection].y = arrowPoints[1][newDirection].y;
        }
        direction = newDirection;

        // Only the chosen arrow gets the lit image; the end listener restores the plain images
        // once direction is back to -1.
        if (AppSettings.nightMode) {
            if (direction == 0) { arrowImages[direction].setImageResource(R.drawable.allow_uad); }
            if (direction == 1) { arrowImages[direction].setImageResource(R.drawable.allow_rad); }
            if (direction == 2) { arrowImages[direction].setImageResource(R.drawable.allow_dad); }
            if (direction == 3) { arrowImages[direction].setImageResource(R.drawable.allow_lad); }
        } else {
            if (direction == 0) { arrowImages[direction].setImageResource(R.drawable.allow_ua); }
            if (direction == 1) { arrowImages[direction].setImageResource(R.drawable.allow_ra); }
            if (direction == 2) { arrowImages[direction].setImageResource(R.drawable.allow_da); }
            if (direction == 3) { arrowImages[direction].setImageResource(R.drawable.allow_la); }
        }
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(arrowImages[0], "translationX", startPositions[0].x, arrowPoints[2][0].x),
                ObjectAnimator.ofFloat(arrowImages[0], "translationY", startPositions[0].y, arrowPoints[2][0].y),
                ObjectAnimator.ofFloat(arrowImages[1], "translationX", startPositions[1].x, arrowPoints[2][1].x),
                ObjectAnimator.ofFloat(arrowImages[1], "translationY", startPositions[1].y, arrowPoints[2][1].y),
                ObjectAnimator.ofFloat(arrowImages[2], "translationX", startPositions[2].x, arrowPoints[2][2].x),
                ObjectAnimator.ofFloat(arrowImages[2], "translationY", startPositions[2].y, arrowPoints[2][2].y),
                ObjectAnimator.ofFloat(arrowImages[3], "translationX", startPositions[3].x, arrowPoints[2][3].x),
                ObjectAnimator.ofFloat(arrowImages[3], "translationY", startPositions[3].y, arrowPoints[2][3].y)
        );
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                if (direction < 0) {
                    updateArrowImages();
                }
            }
        });
        animatorSet.setDuration(500).start();
    }

    /**
     * Passes the current display flags to the settings screen and waits for its result under
     * request code 1001; if the screen cannot start, a toast is shown instead.
     */
    public final void openSettings() {
        Boolean tmpPortrait = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        Intent intent = new Intent(this, SettingsDialog.class);
        try {
            intent.putExtra("NightVision", AppSettings.nightMode);
            intent.putExtra("GuideLine", AppSettings.guideLine);
            intent.putExtra("RaDecLine", AppSettings.raDecLine);
            intent.putExtra("InvertMove", AppSettings.invertMove);
            intent.putExtra("TenCom", AppSettings.tenComMode ? 1 : 2);
            intent.putExtra("TmpPortrait", tmpPortrait);
            startActivityForResult(intent, 1001);
        } catch (Exception e) {
            Toast.makeText(this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ends this screen with an OK result carrying ChangeMode; unlike finishWithRotation, it saves
     * no preferences and sets no Rotate extra.
     */
    public final void finishWithChangeMode(boolean changeMode) {
        AppSettings.apMode = false;
        Intent intent = new Intent();
        intent.putExtra("ChangeMode", changeMode);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Runs on every connected timer tick and queues each setting whose pending flag is set. The
     * flags are cleared only when handleWifiMessage reads the matching reply, so a value is queued
     * again every tick until the mount answers. The LED and polar-LED values are instead compared
     * with the last copy sent and queued once per change.
     */
    public final void sendPendingSettings() {
        if (AppSettings.meridianSettingsChanged) {
            // Rebuilds the signed value that handleWifiMessage split apart: moEast false with
            // moGoto 15 sends -15.
            int value = AppSettings.moEast ? AppSettings.moGoto : -AppSettings.moGoto;
            wifiCom.enqueue("$MTCOM=" + AppSettings.moOver2 + "," + value);
        }
        if (AppSettings.atPending) {
            // Locale.ROOT keeps '.' as the decimal point, e.g. "$MTAGS=1.5,-0.5".
            wifiCom.enqueue(String.format(java.util.Locale.ROOT, "$MTAGS=%.1f,%.1f", AppSettings.atRa, AppSettings.atDec));
        }
        if (AppSettings.bkPending) {
            wifiCom.enqueue("$MTBLC=" + AppSettings.bkRa + "," + AppSettings.bkDec);
        }
        if (AppSettings.gtSpeedPending) {
            wifiCom.enqueue("$MTGTS=" + AppSettings.gtSpeed);
        }
        if (AppSettings.mtPowerPending) {
            wifiCom.enqueue("$MTPWR=" + AppSettings.mtPower);
        }
        if (AppSettings.mtTypePending) {
            wifiCom.enqueue("$MTTYP=" + (AppSettings.mtPolarSet ? 0 : 1));
        }
        if (AppSettings.wfPending) {
            // Both Wi-Fi values are queued together; only the $WFPWD reply clears wfPending.
            wifiCom.enqueue("$WFSID=" + AppSettings.wifiSsid);
            wifiCom.enqueue("$WFPWD=" + AppSettings.wifiPassword);
        }
        if (AppSettings.wfChannelPending) {
            wifiCom.enqueue(String.format("$WFCHN=%d", AppSettings.wifiChannel));
        }
        if (ledX != AppSettings.led1 || ledY != AppSettings.ledBrightness) {
            wifiCom.enqueue("$SYLED=" + AppSettings.led1 + "," + AppSettings.ledBrightness);
            ledX = AppSettings.led1;
            ledY = AppSettings.ledBrightness;
        }
        // $MTPSL is only sent to mounts reporting a version below 2.0.
        if (AppSettings.mountVersion < 2.0f) {
            if (AppSettings.mtPolarLed != lastPsl) {
                wifiCom.enqueue("$MTPSL=" + AppSettings.mtPolarLed);
                lastPsl = AppSettings.mtPolarLed;
            }
        }
    }

    /**
     * Sets the plain, unlit image on all four arrows for the current night mode;
     * animateArrowsToDirection uses the lit variants.
     */
    public final void updateArrowImages() {
        if (AppSettings.nightMode) {
            arrowImages[0].setImageResource(R.drawable.allow_ud);
            arrowImages[1].setImageResource(R.drawable.allow_rd);
            arrowImages[2].setImageResource(R.drawable.allow_dd);
            arrowImages[3].setImageResource(R.drawable.allow_ld);
        } else {
            arrowImages[0].setImageResource(R.drawable.allow_u);
            arrowImages[1].setImageResource(R.drawable.allow_r);
            arrowImages[2].setImageResource(R.drawable.allow_d);
            arrowImages[3].setImageResource(R.drawable.allow_l);
        }
    }

    /**
     * Maps zoomLevel 0..200 onto a logarithmic moveRate, 10^(log10 200 - (log10 200 / 2) *
     * level/100 - 0.30103). Level 0 gives 100, level 100 gives about 7.1 and level 200 gives 0.5.
     * The clamps keep rounding from leaving 0.5..100, and the label shows one decimal.
     */
    public final void applyZoomLevel(int level) {
        zoomLevel = level;

        float zoomMax = 100.0f;
        float guideRateMax = zoomMax * 2;
        double base = Math.log10(zoomMax);
        // 0.5 (右端) から 100 (左端) までの対数スケール
        moveRate = (float)Math.pow(10, Math.log10(guideRateMax) - ((Math.log10(guideRateMax) / base) * (zoomLevel / (double) zoomMax)) - 0.301029995663981);
        if (moveRate < 0.5) {
            moveRate = 0.5;
        }
        if (moveRate > zoomMax) {
            moveRate = zoomMax;
        }

        rateLabel.setText("x" + String.format(" %.1f", moveRate));
   }

    /**
     * Starts a named Timer thread that calls pollMountStatus every 20 ms after a 20 ms delay;
     * scheduleAtFixedRate tries to catch up on late runs, and onDestroy cancels it.
     */
    public final void startUpdateTimer() {
        updateTimer = new Timer("StarChartUpdate");
        TimerTask updateTask = new TimerTask() {
            @Override
            public void run() {
                pollMountStatus();
            }
        };
        long delay = 20;
        updateTimer.scheduleAtFixedRate(updateTask, delay, delay);
    }

    /**
     * Posts each tick to the UI thread, because it touches views and the same fields as the touch
     * handlers that run there. It returns early when the link is offline or in update mode, or
     * while the StarBook screen is open. Otherwise a confirmed link gets the full tick, an HTTP
     * link is marked confirmed for the next tick, and any other link increments pollCount.
     */
    public final void pollMountStatus() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                wifiCom.queryVersion();
                if (wifiCom.offline) {
                    return;
                }
                if (wifiCom.updateMode) {
                    return;
                }
                if (dialogOpen) {
                    return;
                }
                if (wifiCom.offline) {
                    return;
                }
                if (updateTimer == null) {
                    return;
                }
                if (!wifiCom.useHttp || wifiCom.useLibraryTransport) {
                    wifiCom.queryVersion();
                }
                if (wifiCom.connectionConfirmed || wifiCom.useLibraryTransport) {
                    wifiCom.onTimer();
                    progressBar.setProgress((500 - AppSettings.countdown) / 10 + 1);
                    handleWifiMessage();
                    sendPendingSettings();
                    // While trackingActive, retryCount counts down from 10 to 0 and queues a
                    // status query, then reloads to 10 on the next tick: one $MTSTA? every 11
                    // ticks, about 220 ms.
                    if (trackingActive) {
                        if (retryCount > 0) {
                            retryCount -= 1;
                            if (retryCount <= 0) {
                                wifiCom.enqueue("$MTSTA?");
                            }
                        } else {
                            retryCount = 10;
                        }
                    }
                    // Repeats the held move each time holdTimer runs out, about every 660 ms; the
                    // arrow call returns at once because the direction has not changed.
                    if (moveX != 0 || moveY != 0) {
                        holdTimer -= 1;
                        if (holdTimer <= 0) {
                            String command = moveCommands[moveAxisIndex] + "=1.0," + (moveX * moveRate) + "," + (moveY * moveRate);
                            wifiCom.enqueue(command);
                            holdTimer = commandInterval;
                            animateArrowsToDirection(moveX, moveY);
                        }
                    }
                    // A connected tick resets the miss counters and marks the screen ready for
                    // commands.
                    pollCount = 0;
                    pendingCount = 0;
                    commandReady = true;
                } else if (wifiCom.useHttp) {
                    // An HTTP link is treated as confirmed without a reply, so the next tick does
                    // the full work.
                    wifiCom.connectionConfirmed = true;
                } else {
                    pollCount += 1;
                    if (pollCount > 50) {
                        pollCount = 0;
                    }
                }
            }
        });
    }

    /**
     * Counts the screen as a tablet when its size class is at least LARGE and its diagonal, from
     * pixels divided by densityDpi, exceeds 6.5 inches; e.g. 1200x1920 at 240 dpi is 5 by 8
     * inches, about 9.4 diagonal. An XLARGE screen that fails this test still counts when its
     * density is one of the listed buckets.
     */
    public final boolean isTabletLayout() {
        Display display = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics metricsB = new DisplayMetrics();
        display.getMetrics(metricsB);
        float x = (float) metricsB.widthPixels / metricsB.densityDpi;
        float y = (float) metricsB.heightPixels / metricsB.densityDpi;
        float screenInches = (float) Math.sqrt(x * x + y * y);
        Context context = getApplicationContext();
        boolean isTablet = (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE && screenInches > 6.5f;
        if (!isTablet && (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            int density = context.getResources().getDisplayMetrics().densityDpi;
            isTablet = density == DisplayMetrics.DENSITY_MEDIUM
                    || density == DisplayMetrics.DENSITY_HIGH
                    || density == DisplayMetrics.DENSITY_MEDIUM
                    || density == DisplayMetrics.DENSITY_TV
                    || density == DisplayMetrics.DENSITY_XHIGH;
        }
        return isTablet;
    }

    /**
     * Opaque black bitmaps at full screen size fill the background and second image views.
     */
    public final Bitmap createBlackBitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.argb(255, 0, 0, 0));
        return bitmap;
    }

    /**
     * The width is truncated to whole pixels, so 1025.9 becomes 1025; the fill is an opaque dark
     * blue-gray.
     */
    public final Bitmap createBackgroundBitmap(float width, int height) {
        Bitmap bitmap = Bitmap.createBitmap((int) width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.argb(255, 30, 45, 60));
        return bitmap;
    }

    /**
     * Draws the fixed title on a black bitmap twice the text height, after recycling the previous
     * title bitmap. Callers must set the returned bitmap on titleImage right away, because the old
     * one can no longer be drawn. Text is 24 dp (30 on tablets) scaled by displayDensity, and its
     * color follows night mode.
     */
    public final Bitmap renderTitleBitmap(int width) {
        if (titleBitmap != null) {
            titleBitmap.recycle();
        }
        float textSizeDp = AppSettings.isTablet ? 30.0f : 24.0f;
        float textSize = textSizeDp * displayDensity;
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int textHeight = (int) (Math.abs(metrics.ascent) + metrics.descent);
        int bitmapHeight = textHeight * 2;
        paint.measureText("STAR BOOK Wireless AP");
        // Centers the text line vertically: ascent -20 and descent 5 give a 25 px line, a 50 px
        // bitmap and a baseline at 12.5 + 20 = 32.5.
        float baseline = (bitmapHeight - textHeight) / 2.0f + Math.abs(metrics.ascent);
        Bitmap bitmap = Bitmap.createBitmap(width, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        bitmap.eraseColor(Color.argb(255, 0, 0, 0));
        paint.setColor(AppSettings.nightMode ? highlightColor : Color.WHITE);
        paint.setAntiAlias(true);
        // The x offset equals one line height, which gives a left margin.
        canvas.drawText("STAR BOOK Wireless AP", textHeight, baseline, paint);
        titleBitmap = bitmap;
        return bitmap;
    }


    /**
     * Applies size, night-mode color, text and the stateful background; the background flag only
     * decides whether the label is made clickable, as the close and coarse/fine labels are.
     */
    public final void styleLabel(TextView label, float fontSize, String text, boolean background) {
        label.setTextSize(fontSize);
        label.setTextColor(AppSettings.nightMode ? highlightColor : Color.WHITE);
        label.setText(text);
        label.setBackgroundResource(R.drawable.dialog_stateful);
        if (background) {
            label.setClickable(true);
        }
    }

    /**
     * Starts the StarBook screen under request code 1002 and sets dialogOpen only after the start
     * succeeds; this pauses the timer's work until onActivityResult clears the flag.
     */
    public final void openStarBookScreen() {
        Intent intent = new Intent(getApplication(), StarBook_WF.class);
        intent.putExtra("NightVision", AppSettings.nightMode);
        try {
            startActivityForResult(intent, 1002);
            dialogOpen = true;
        } catch (Exception e) {
            Toast.makeText(this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a new picker on each click, configured from three tables indexed by type: 0 preset, 1
     * hemisphere, 2 variable speed. The current value (preset index, 0 for north or 1 for south,
     * or trackingSpeed) is passed as the start value. The picker reports back through
     * onValueSelected, which reads the popupType stored here.
     */
    public final void showSpeedPopup(int type, View view) {
        popupType = type;
        NumberPickerPopup numberPicker = new NumberPickerPopup();
        LayoutInflater layoutInflater = getLayoutInflater();
        Resources resources = getResources();
        popupWindow = new PopupWindow(ApDialog.this);
        // The speed bounds set here are enforced later in onValueSelected case 2, and rangeText
        // shows them in the prompt as 0.0 to 10.0.
        if (popupType == 2) {
            minSpeed = 0.0f;
            maxSpeed = 10.0f;
            rangeText = String.format(" %.1f\u301c%.1f", minSpeed, maxSpeed);
        }
        int[] popupTitles = new int[]{R.string.text_name_speed, R.string.button_name_polarie_ns, R.string.text_name_speed};
        int[] popupUnits = new int[]{R.string.unit_non, R.string.unit_non, R.string.unit_non};
        int[] popupValues = {10, 11, 1};
        double[] values = {polarieIndex, northPole ? 0 : 1, trackingSpeed};
        // Only the speed prompt carries the unit line and range, and only it gets the dismiss
        // option; the other two show just their title.
        String prompt = popupType != 0 && popupType != 1 ? getString(popupTitles[popupType]) + "\n" + getString(popupUnits[popupType]) + rangeText : getString(popupTitles[popupType]);
        boolean dismissOption = popupType != 0 && popupType != 1;
        numberPicker.setListener(this);
        if (popupType == 0) {
            // The picker's fifth symbol gets the same localized text as speedLabels[4].
            numberPicker.symbols[4] = getResources().getString(R.string.text_name_variable);
        }
        numberPicker.nightMode = AppSettings.nightMode;
        numberPicker.configure(popupWindow, prompt, values[popupType], dismissOption);
        numberPicker.show(popupValues[popupType], view, layoutInflater, resources);
    }

    /**
     * Called when the settings screen returns and at the end of onCreate; it only delegates.
     */
    public final void refreshTheme() {
        updateUiTheme();
    }

    /**
     * Recolors every label and button for the current night mode and reloads all mode-specific
     * images, including a re-rendered title; buttons and labels use a darker orange here than
     * highlightColor.
     */
    public final void updateUiTheme() {
        int textColor;
        if (AppSettings.nightMode) {
            textColor = Color.rgb(128, 64, 0);
            setButton.setImageResource(R.drawable.settings_320_73d);
            scButton.setImageResource(R.drawable.btn_sc_320_73d);
            nsButton.setBackground(getResources().getDrawable(R.drawable.rectangle_selector, null));
            nsButton.setTextColor(textColor);
            trButton.setBackground(getResources().getDrawable(R.drawable.rectangle_selector, null));
            trButton.setTextColor(textColor);
            trSpeedButton.setBackground(getResources().getDrawable(R.drawable.rectangle_selector, null));
            trSpeedButton.setTextColor(textColor);
        } else {
            textColor = Color.WHITE;
            setButton.setImageResource(R.drawable.settings_320_73);
            scButton.setImageResource(R.drawable.btn_sc_320_73);
            nsButton.setBackground(getResources().getDrawable(R.drawable.rectangle_w_selector, null));
            nsButton.setTextColor(textColor);
            trButton.setBackground(getResources().getDrawable(R.drawable.rectangle_w_selector, null));
            trButton.setTextColor(textColor);
            trSpeedButton.setBackground(getResources().getDrawable(R.drawable.rectangle_w_selector, null));
            trSpeedButton.setTextColor(textColor);
        }
        titleBitmap = renderTitleBitmap(screenWidth);
        titleImage.setImageBitmap(titleBitmap);
        coarseLabel.setTextColor(textColor);
        fineLabel.setTextColor(textColor);
        rateLabel.setTextColor(textColor);
        rotateLabel.setTextColor(textColor);
        backLabel.setTextColor(textColor);
        updateArrowImages();
        updateRaButton();
        updateDecButton();
    }

    /**
     * Picks one of four images from night mode and raInverted, so the button shows whether
     * horizontal drags are flipped.
     */
    public final void updateRaButton() {
        if (AppSettings.nightMode) {
            if (raInverted) {
                lrButton.setImageResource(R.drawable.btn_lr_320_73ond);
            } else {
                lrButton.setImageResource(R.drawable.btn_lr_320_73d);
            }
        } else {
            if (raInverted) {
                lrButton.setImageResource(R.drawable.btn_lr_320_73on);
            } else {
                lrButton.setImageResource(R.drawable.btn_lr_320_73);
            }
        }
    }

    /**
     * Same four-way choice for decInverted, showing whether vertical drags are flipped.
     */
    public final void updateDecButton() {
        if (AppSettings.nightMode) {
            if (decInverted) {
                udButton.setImageResource(R.drawable.btn_ud_320_73ond);
            } else {
                udButton.setImageResource(R.drawable.btn_ud_320_73d);
            }
        } else {
            if (decInverted) {
                udButton.setImageResource(R.drawable.btn_ud_320_73on);
            } else {
                udButton.setImageResource(R.drawable.btn_ud_320_73);
            }
        }
    }

    /**
     * Acts only in focusState 1: it hides the mount button, shows the left and right arrows, and
     * shows up and down only when gtMxSpeedY is above 0.
     */
    public final void applyMountVisibility() {
        if (focusState == 1) {
            Log.d("", "Rect = " + zoomSeekBar.getTop() + ", " + zoomSeekBar.getLeft() + ", " + zoomSeekBar.getWidth() + ", " + zoomSeekBar.getHeight());
            mountButton.setVisibility(View.INVISIBLE);
            int arrowVisibility = View.INVISIBLE;
            if (AppSettings.gtMxSpeedY > 0) {
                arrowVisibility = View.VISIBLE;
            }
            arrowImages[0].setVisibility(arrowVisibility);
            arrowImages[1].setVisibility(View.VISIBLE);
            arrowImages[2].setVisibility(arrowVisibility);
            arrowImages[3].setVisibility(View.VISIBLE);
        }
    }
}
