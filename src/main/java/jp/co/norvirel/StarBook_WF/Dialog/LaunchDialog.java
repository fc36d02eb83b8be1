/*
 * Runs the startup screen of an app that talks to a mount over Wi-Fi through the shared WiFiCom
 * instance, and keeps most of its state in static AppSettings fields. onCreate loads saved
 * preferences, builds the views and starts a 20 ms Timer whose ticks call pollWifiState on the UI
 * thread. On each tick that gets a reply, parseWifiResponse stores one mount reply and
 * sendCommands then pushes pending setting changes. The integer mode (0 to 3) sets what
 * updateModeViews shows; buttons move between modes, and mode 3 or a complete status round hands
 * over to StarBook_WF or ApDialog. Child screens report back through onActivityResult under
 * request codes 1001 to 1005.
 */
package jp.co.norvirel.StarBook_WF.Dialog;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.norvirel.StarBook_WF.R;
import jp.co.norvirel.StarBook_WF.StarBook_WF;
import jp.co.norvirel.StarBook_WF.WiFiCom;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import unnamed.AppSettings;

/**
 * Activity for the startup screen. Its public fields hold state shared by the timer callback,
 * touch handling, button listeners and onActivityResult, all of which run on the UI thread.
 */
public class LaunchDialog extends Activity {
    /**
     * True while locationListener is registered for GPS updates by requestLocationFix; onPause
     * checks it before calling removeUpdates and then clears it.
     */
    public boolean locationActive = false;
    /**
     * Set when StarBook_WF, ApDialog or ConnectDialog is started and cleared in onActivityResult.
     * While it is true, pollWifiState returns right after its first version query, before reading
     * replies or sending commands, so this screen leaves the link alone while another screen is in
     * front.
     */
    public boolean activityOpen = false;

    /**
     * Countdown used by pollWifiState while commandPending is set: it drops by one on each reply
     * tick, a status query goes out when it reaches 0, and on the next tick it is reloaded with
     * pollLimit. Starting from 1, the query goes out at once and then repeats every 11 reply ticks
     * (one reload tick plus 10 decrements), about 220 ms at the 20 ms timer rate.
     */
    public int retryCount;
    public final int pollLimit = 10;
    /**
     * Counts ticks in a row without a reply on the non-HTTP path; it wraps back to 0 after passing
     * 50 and is reset to 0 on every reply tick.
     */
    public int pollCount;

    public boolean commandPending;

    /**
     * Number of drag arrows around the mount image. Index 0 is the arrow above, 1 right, 2 below
     * and 3 left, matching the rest positions built in layoutAllowArrows.
     */
    public final int pointCount = 4;
    public final int maxDirection = pointCount - 1;
    /**
     * Index of the arrow currently pushed outward by moveAllowArrows, or -1 when none is.
     * moveAllowArrows returns early when the new direction equals this one, so repeated move ticks
     * do not restart the animation.
     */
    public int direction = -1;
    /**
     * Focal length from which onCreate derives zoomLevel and setZoomIndex derives scale; with
     * zoomIndex 0, scale comes out equal to this value, 400.
     */
    public final float focalLengthInit = 400.0f;
    public int zoomLevel;
    public int zoomIndex;
    /**
     * Speed factor multiplied into the X and Y values of every drag move command. setZoomIndex
     * sets it, and onTouchEvent lowers it to the gtSpeedTable entry for the current mount model
     * and speed index when it is larger.
     */
    public float scale;

    /**
     * Command prefixes for drag moves, chosen by moveCommandIndex. The sent text is the prefix,
     * then "=1.0,", then the X and Y speeds; lifting the finger sends "=1.0,0.0,0.0" after the
     * prefix.
     */
    public String[] moveCommands = { "$MTMV0", "$MTMV1", "$MTMV2" };
    public int moveCommandIndex = 0;

    public Button nextButton;
    public Button initialSettingButton;
    public Button autoGotoButton;
    public Button dPadButton;
    public Button mountSettingsButton;
    public RadioGroup placeGroup;

    /**
     * Number of 20 ms ticks between repeated move commands while a drag is held, about 660 ms.
     * moveCooldown counts down from it in pollWifiState and is reloaded after each send.
     */
    public final int moveDelayInit = 33;
    public int moveDelay;
    /**
     * allowImages holds the four arrow views in the index order used by direction. In allowPoints,
     * row 0 is each arrow's rest translation, row 1 is the same arrow pushed one arrow size
     * further out, and row 2 is the point it is currently animating to.
     */
    public ImageView[] allowImages;
    public Point[][] allowPoints;
    public ImageView separatorImage;
    public ImageView mountImage;
    public int moveCooldown;
    /**
     * Drag direction on each axis as -1, 0 or 1. onTouchEvent sets at most one of the two per
     * gesture, and a non-zero value marks a drag in progress, which pollWifiState uses to repeat
     * the move command.
     */
    public int moveX;
    public int moveY;
    /**
     * touchStart is where the finger went down and is the origin for the drag threshold; touchLast
     * is updated on every move event.
     */
    public int touchStartX;
    public int touchStartY;
    public int touchLastX;
    public int touchLastY;

    /**
     * Fraction of the screen width used for the blue layout panel and the separator line. It is
     * 0.7 in landscape, and 0.9 on a tablet or 0.95 on a phone when the screen was in portrait at
     * launch.
     */
    public float widthRatio;

    public boolean pollReady;

    /**
     * Screen step shown by updateModeViews. Mode 0 is the place and connection screen, 1 shows the
     * mount image and drag arrows, 2 shows a confirmation message in red, and 3 saves settings and
     * opens StarBook_WF straight away.
     */
    public int mode;

    /**
     * Last LED values sent to or read from the mount. sendCommands compares AppSettings.led1,
     * ledBrightness and mtPolarLed with these and sends a command only when they differ. onCreate
     * copies the current AppSettings values in before any tick runs.
     */
    public int lastLed1 = -1;
    public int lastLed2;
    public int lastPolarLed = -1;

    public WiFiCom wifiCom = WiFiCom.getInstance();
    public AppSettings settings = AppSettings.getInstance();

    /**
     * Created in startUpdateTimer and cancelled in onDestroy; pollWifiState skips its work while
     * this is null.
     */
    public Timer updateTimer;
    /**
     * Most recent title bitmap; createTitleBitmap recycles it before drawing a new one.
     */
    public Bitmap titleBitmap;

    public RadioButton gpsRadio;
    public RadioButton inputRadio;
    public TextView placeLabel;

    /**
     * Set when the user taps the input radio and cleared by the GPS radio; onCreate turns
     * locActive on when it finds this set.
     */
    public boolean gpsPending;
    /**
     * Place in use. It comes from the loc fields when AppSettings.locActive is true and from the
     * gps fields otherwise; the same choice is made in onCreate, in applyLocation and after
     * SetPlaceDialog returns. A negative latitude switches the mode 1 status text to its southern
     * variant.
     */
    public float latitude;
    public float longitude;
    public float timezone;
    /**
     * Set when the user picks a place through either radio. While it is true, a completed status
     * round does not open StarBook_WF by itself, and the Next button is shown instead.
     */
    public boolean inputPlaceMode;
    /**
     * Set once the mount settings button has been revealed; updateModeViews shows that button
     * again in mode 0 while this is true.
     */
    public boolean autoGotoReady;
    /**
     * One flag each for the $MTSTA, $ALLST, $SYLTM and $SYLED replies, which parseWifiResponse
     * needs before it decides where to go next. All four are cleared together once they are all
     * set. They are cleared again when StarBook_WF or ApDialog returns without ChangeMode.
     */
    public boolean statusReceived;
    public boolean allStReceived;
    public boolean sylTmReceived;
    public boolean sylLedReceived;
    /**
     * Set by a well-formed $MTMDL reply; this class only sets it. It lets the $MTGTS handler look
     * up the stored speed for the model, and lets mode 0 show the model 6 buttons.
     */
    public boolean mountModelReceived;
    /**
     * apMode is cleared by openStarBook and set when ApDialog returns; while it is true, a
     * completed round in mode 0 does not reveal mount settings. gotoMode is set by the auto goto
     * button and cleared on entering mode 1; while set, model 6 takes the same path as other
     * models.
     */
    public boolean apMode;
    public boolean gotoMode;
    /**
     * animState becomes 1 when StarBook_WF is opened, 2 in onPause and 100 in onResume, where
     * animDelay is also set to 100. This class reads animState only in those two callbacks.
     */
    public int animDelay;
    public int animState;

    public TextView placeInfoText;
    public TextView statusText;

    /**
     * Place and time zone used when location permission is refused or requestLocationFix throws.
     * They are stored into the loc fields, and noGps is set so that onResume stops asking.
     */
    public final float defaultLatitude = 35.7f;
    public final float defaultLongitude = 139.7f;
    public final float defaultTimezone = 9.0f;

    public LocationManager locationManager;
    public ScaleGestureDetector scaleDetector = null;
    public ImageView starImage;
    public ImageButton settingsButton;

    /**
     * Display density, set in onCreate and used to scale the title font size.
     */
    public float density = 1.0f;
    public ImageView backgroundImage;
    public boolean portrait = false;
    public ProgressBar progressBar;

    /**
     * Title text colour in night mode.
     */
    public int accentColor = Color.rgb(200, 100, 0);
    /**
     * Fallback screen size, replaced in onCreate by the real display size in pixels.
     */
    public int screenWidth = 480;
    public int screenHeight = 320;
    public Boolean initialized = false;

    /**
     * Opens SetPlaceDialog under request code 1005. The chosen place comes back through
     * AppSettings, and onActivityResult then refreshes placeInfoText and the active coordinates. A
     * failed start only shows a toast.
     */
    public final void openSetPlaceDialog() {
        Class<?> c;
        c = SetPlaceDialog.class;

        Intent intent = new Intent(this, c);
        try {
            intent.putExtra("NightViewColor", AppSettings.nightMode);
            intent.putExtra("ixEnglish", AppSettings.language);
            intent.putExtra("Tablet", AppSettings.isTablet);
            startActivityForResult(intent, 1005);
        }
        catch (Exception e) {
            Toast.makeText(this,  R.string.screen_changes_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores a GPS position and recomputes the active place; a null location, which
     * onProviderDisabled passes, changes nothing. While locSetInit is false, each position is also
     * copied into the loc fields, so the manual place follows GPS while that flag stays false;
     * this method does not change locSetInit. For example, with locActive false and a position at
     * 35.68, 139.77, latitude and longitude take those values and timezone takes the device's raw
     * offset.
     */
    public final void applyLocation(Location location) {
        if (location != null) {
            boolean bInitLoc = false;

            AppSettings.gpsLatitude = (float)location.getLatitude();
            AppSettings.gpsLongitude = (float)location.getLongitude();
            AppSettings.gpsTimezone = getTimezoneOffset();
            if (AppSettings.locSetInit == false) {
                bInitLoc = true;
            }
            if (bInitLoc == true) {
                AppSettings.locLatitude = AppSettings.gpsLatitude;
                AppSettings.locLongitude = AppSettings.gpsLongitude;
                AppSettings.locTimezone = AppSettings.gpsTimezone;
            }
            if (AppSettings.locActive == true) {
                latitude = AppSettings.locLatitude;
                longitude = AppSettings.locLongitude;
                timezone = AppSettings.locTimezone;
            }
            else {
                latitude = AppSettings.gpsLatitude;
                longitude = AppSettings.gpsLongitude;
                timezone = AppSettings.gpsTimezone;
            }
        }
    }

    /**
     * Listener registered by requestLocationFix. New positions go to applyLocation; a disabled
     * provider passes null, which leaves the place as it is.
     */
    public final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            applyLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            applyLocation(null);
        }
    };

    /**
     * Called from the timer thread every 20 ms; it posts its work to the UI thread because that
     * work touches views and the fields used by click and touch handlers. queryVersion runs first
     * on every tick, and then the tick stops early if the link is offline, in update mode, or a
     * child screen is open. Otherwise, a tick with a confirmed connection reads one reply, sends
     * pending changes, handles the status retry and the repeated drag command, and opens
     * ConnectDialog when WiFiCom reports its retry limit.
     */
    public final void pollWifiState() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                wifiCom.queryVersion();
                if (wifiCom.offline)
                    return;

                if (wifiCom.updateMode ==  true)
                    return;

                if (activityOpen)
                    return;

                if ((wifiCom.offline == false) && (null != updateTimer)) {
                    if ((wifiCom.useHttp == false) || (wifiCom.useLibraryTransport == true)) {
                        wifiCom.queryVersion();
                    }

                    if ((wifiCom.connectionConfirmed == true) || (wifiCom.useLibraryTransport == true)) {
                        // レスポンスがあった場合
                        wifiCom.onTimer();
                        // Progress rises as AppSettings.countdown falls, using integer division.
                        // With the 240 set by loadPreferences it is (500 - 240) / 10 + 1 = 27, the
                        // maximum set in onCreate; a countdown of 500 would give 1.
                        progressBar.setProgress((500 - AppSettings.countdown) / 10 + 1);

                        // The reply is parsed before sendCommands runs, so a reply that confirms a
                        // setting clears its pending flag in the same tick and the setting is not
                        // sent once more.
                        parseWifiResponse();

                        sendCommands();

                        // While commandPending is set, a status query goes out each time
                        // retryCount runs down to 0; the retryCount field describes the timing.
                        if (commandPending) {
                            if (retryCount > 0) {
                                retryCount--;
                                if (retryCount <= 0)
                                    wifiCom.send("$MTSTA?");

                            } else {
                                retryCount = pollLimit;
                            }
                        }

                        // Repeats the drag move in mode 1 while the finger stays down, once every
                        // moveDelayInit ticks. For example, moveX -1, moveY 0 and scale 400 send
                        // the prefix followed by "=1.0,-400.0,0.0". moveAllowArrows returns at
                        // once here because the direction has not changed.
                        if ((moveX != 0 || moveY != 0) && mode == 1) { // onTouchEvent moves in mode 1 only
                            if (--moveCooldown <= 0) {
                                String command = moveCommands[moveCommandIndex] + "=1.0," + (moveX * scale) + "," + (moveY * scale);
                                wifiCom.send(command);
                                moveCooldown = moveDelayInit;
                                moveAllowArrows(moveX, moveY);
                            }
                        }

                        // Reset on every reply tick, so pollCount only counts consecutive ticks
                        // without a reply.
                        pollCount = 0;
                        moveDelay = 0;
                        pollReady = true;

                        // The flag is cleared before ConnectDialog opens, so the dialog opens once
                        // per report. openConnectDialog then sets activityOpen, which pauses ticks
                        // until the dialog returns under code 1003.
                        if (wifiCom.retryLimitReached ==  true) {
                            wifiCom.retryLimitReached = false;
                            openConnectDialog();
                        }
                    }
                    else {
                        // レスポンスが無かった場合
                        if (wifiCom.useHttp ==  true) {
                            // Over HTTP no reply is awaited here: the connection is marked
                            // confirmed, so the next tick takes the reply branch.
                            wifiCom.connectionConfirmed = true;
                        } else {
                            // pollCount wraps back to 0 after passing 50.
                            if (++pollCount > 50) {
                                pollCount = 0;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Handles at most one reply per call, in the form NAME=VALUE; text that does not split into
     * exactly two parts on '=' is dropped. Each branch stores fields in AppSettings and clears the
     * matching pending flag. A bad number or a missing field throws, which skips the rest of the
     * call and shows a toast. After any two-part reply, the method checks whether the status, full
     * status, time and LED replies have all arrived, and if so chooses between StarBook_WF,
     * ApDialog and the mount buttons.
     */
    public final void parseWifiResponse() {
        String response = wifiCom.readMessage();
        if (response != null) {
            try {
                String[] col = response.split("=");
                if (col.length == 2) {
                    // The firmware version reply starts a round. It queues queries for the values
                    // handled below, plus the current polar LED setting. The answers to $SYLTM,
                    // $ALLST, $MTSTA and $SYLED set the four flags that gate the completion check.
                    if (col[0].equals("$SYVER")) {
                        AppSettings.firmwareVersion = Float.parseFloat(col[1]);
                        wifiCom.enqueue("$MTVER?");
                        wifiCom.enqueue("$SYLTM?");
                        wifiCom.enqueue("$ALLST?");
                        wifiCom.enqueue("$WFSID?");
                        wifiCom.enqueue("$WFPWD?");
                        wifiCom.enqueue("$WFCHN?");
                        wifiCom.enqueue("$MTCOM?");
                        wifiCom.enqueue("$MTBLC?");
                        wifiCom.enqueue("$MTMDL?");
                        wifiCom.enqueue("$MTGTS?");
                        wifiCom.enqueue("$MTPWR?");
                        wifiCom.enqueue("$MTTYP?");
                        wifiCom.enqueue("$MTAGS?");
                        // The polar LED value goes out whatever the mount version, unlike the
                        // version check in sendCommands.
                        wifiCom.enqueue("$MTPSL=" + AppSettings.mtPolarLed);
                        wifiCom.enqueue("$MTSTA?");
                        wifiCom.enqueue("$SYLED?");
                    }
                    else if (col[0].equals("$MTVER")) {
                        AppSettings.mountVersion = Float.parseFloat(col[1]);
                    }
                    else if (col[0].equals("$SYLTM")) {
                        // The mount time arrives as six comma fields: year, month, day, hour,
                        // minute and second. With any other count, timeSynced is left as it was,
                        // but the reply still counts as received.
                        String[] col2 = col[1].split(",");
                        Log.d("Moon", "col2.length:" + col2.length);
                        long sec = -1;
                        if (col2.length == 6) {
                            sec = secondsSince(col2);
                            // sec is phone time minus mount time. Example: mount 21:00:05 and
                            // phone 21:00:12 give 7, which counts as synced. A mount clock 10 s
                            // or more ahead of or behind the phone does not.
                            if (Math.abs(sec) < 10) {
                                AppSettings.timeSynced = true;
                            }
                        }
                        sylTmReceived = true;
                    }
                    else if (col[0].equals("$ALLST")) {
                        // Needs at least four fields, and only the first is stored; a reply with
                        // fewer fields still counts as received.
                        String[] col2 = col[1].split(",");
                        if (col2.length >= 4)
                            AppSettings.allStatus = AppSettings.allStatus = Integer.parseInt(col2[0]);
                        allStReceived = true;
                    }
                    else if (col[0].equals("$MTSTA")) {
                        // Needs exactly twelve fields. Index 2 is the PEC status, 10 the tracking
                        // mode and 3 the motor status; indexes 4 and 5 are compared with 90.0 and
                        // 0.0 to set atNorthPole. When bit value 4 of the PEC status is set,
                        // $MTPEC=4 is sent and a toast is shown. A reply with any other count
                        // still counts as received.
                        String[] col2 = col[1].split(",");
                        if (col2.length == 12) {
                            AppSettings.pecStatus = Integer.parseInt(col2[2]);
                            if ((AppSettings.pecStatus & 4) != 0) {
                                wifiCom.send("$MTPEC=4");
                                Toast.makeText(this, R.string.text_pecrecstop2, Toast.LENGTH_LONG).show();
                            }
                            AppSettings.trackingMode = Integer.parseInt(col2[10]);
                            AppSettings.lastMotorStatus = Integer.parseInt(col2[3]);
                            double ra = Double.parseDouble(col2[4]);
                            double dec = Double.parseDouble(col2[5]);
                            if (ra == 90.0 && dec == 0.0)
                                AppSettings.atNorthPole = true;
                        }
                        statusReceived = true;
                    }
                    else if (col[0].equals("$MTCOM")) {
                        // The second field packs both direction and amount: its sign sets moEast
                        // and its magnitude sets moGoto, so "3,-2" gives moOver2 3, moEast false
                        // and moGoto 2. sendCommands rebuilds the same pair. Clearing
                        // meridianSettingsChanged stops sendCommands from sending $MTCOM again.
                        String[] col2 = col[1].split(",");
                        if (col2.length == 2) {
                            AppSettings.moOver2 = Integer.parseInt(col2[0]);
                            int goTo = Integer.parseInt(col2[1]);
                            if (goTo >= 0)
                                AppSettings.moEast = true;
                            else
                                AppSettings.moEast = false;
                            AppSettings.moGoto = Math.abs(-goTo);
                            AppSettings.meridianSettingsChanged = false;
                        }
                    }
                    else if (col[0].equals("$SYLED")) {
                        // The values go into both AppSettings and the last fields, so sendCommands
                        // sees no change and does not send them straight back to the mount.
                        String[] col2 = col[1].split(",");
                        if (col2.length == 2) {
                            AppSettings.led1 = lastLed1 = Integer.parseInt(col2[0]);
                            AppSettings.ledBrightness = lastLed2 = Integer.parseInt(col2[1]);
                            sylLedReceived = true;
                        }
                    }
                    else if (col[0].equals("$MTBLC")) {
                        String[] col2 = col[1].split(",");
                        if (col2.length == 2) {
                            AppSettings.bkRa = Integer.parseInt(col2[0]);
                            AppSettings.bkDec = Integer.parseInt(col2[1]);
                            AppSettings.bkPending = false;
                        }
                    }
                    else if (col[0].equals("$MTMDL")) {
                        // A model number below 1 or above 15 becomes 0 before it indexes
                        // modelNames, so 20 and -3 both map to entry 0; modelNames therefore needs
                        // at least 16 entries. For model 6 with a Y speed limit of 0, the auto
                        // goto button is hidden. updateMountImage runs even when the field count
                        // is wrong, and then redraws the current model.
                        String[] col2 = col[1].split(",");
                        if (col2.length == 3) {
                            AppSettings.mountModel = Integer.parseInt(col2[0]);
                            AppSettings.gtMxSpeedX = Integer.parseInt(col2[1]);
                            AppSettings.gtMxSpeedY = Integer.parseInt(col2[2]);
                            if (AppSettings.mountModel < 1)
                                AppSettings.mountModel = 0;
                            if (AppSettings.mountModel > 15)
                                AppSettings.mountModel = 0;
                            AppSettings.mountModelName = AppSettings.modelNames[AppSettings.mountModel];
                            if (AppSettings.mountModel == 6) {
                                if (AppSettings.gtMxSpeedY == 0) {
                                    autoGotoButton.setVisibility(View.INVISIBLE);
                                }
                            }
                            mountModelReceived = true;
                        }
                        updateMountImage();
                    }
                    else if (col[0].equals("$MTGTS")) {
                        // When the model is known and the speed remembered for it differs from the
                        // mount's, the remembered value is sent; a stored 800 against a reply of
                        // 700 sends $MTGTS=800. AppSettings.gtSpeed keeps the value from the
                        // reply.
                        if (col.length == 2) {
                            AppSettings.gtSpeed = Integer.parseInt(col[1]);
                            AppSettings.gtSpeedPending = false;
                            if (mountModelReceived) {
                                if (AppSettings.gtSpeedMem[AppSettings.mountModel] != AppSettings.gtSpeed)
                                    wifiCom.send("$MTGTS=" + AppSettings.gtSpeedMem[AppSettings.mountModel]);
                            }
                        }
                    } else if (col[0].equals("$MTPWR")) {
                        if (col.length == 2) {
                            AppSettings.mtPower = Integer.parseInt(col[1]);
                            AppSettings.mtPowerPending = false;
                        }
                    } else if (col[0].equals("$MTTYP")) {
                        if (col.length == 2) {
                            // The mount reports 0 for the polar setting; sendCommands turns
                            // mtPolarSet true back into 0 in the same way.
                            AppSettings.mtPolarSet = Integer.parseInt(col[1]) == 0;
                            AppSettings.mtTypePending = false;
                        }
                    } else if (col[0].equals("$MTAGS")) {
                        String[] col2 = col[1].split(",");
                        if (col2.length == 2) {
                            AppSettings.atRa = Float.parseFloat(col2[0]);
                            AppSettings.atDec = Float.parseFloat(col2[1]);
                            AppSettings.atPending = false;
                        }
                    } else if (col[0].equals("$WFSID")) {
                        if (col.length == 2)
                            AppSettings.wifiSsid = col[1];
                    } else if (col[0].equals("$WFPWD")) {
                        if (col.length == 2) {
                            AppSettings.wifiPassword = col[1];
                            AppSettings.wfPending = false;
                        }
                    } else if (col[0].equals("$WFCHN")) {
                        if (col.length == 2) {
                            AppSettings.wifiChannel = Integer.parseInt(col[1]);
                            AppSettings.wfChannelPending = false;
                        }
                    }

                    // Acts once all four flags are set, and clears them so the next decision waits
                    // for a fresh set. For models other than 6, or in goto mode, it opens
                    // StarBook_WF when the clock matched and no place was picked by hand.
                    // Otherwise it shows Next, plus mount settings in mode 0 outside AP mode if
                    // any of three conditions holds: the time matched, the full status is
                    // positive, or the mount is not at the north pole. Model 6 opens ApDialog when
                    // its Y speed limit is 0, and otherwise offers the auto goto and D-pad
                    // buttons.
                    if (statusReceived && allStReceived && sylTmReceived && sylLedReceived) {
                        sylLedReceived = false;
                        sylTmReceived = false;
                        allStReceived = false;
                        statusReceived = false;
                        if (gotoMode || (AppSettings.mountModel != 6)) {
                            autoGotoButton.setVisibility(View.INVISIBLE);
                            dPadButton.setVisibility(View.INVISIBLE);
                            if (AppSettings.timeSynced && !inputPlaceMode) {
                                animState = 1;
                                animDelay = 50;
                                openStarBook();
                            } else {
                                if (mode == 0 && (!apMode) && (!inputPlaceMode)) {
                                    if (AppSettings.timeSynced || AppSettings.allStatus > 0 || (!AppSettings.atNorthPole)) {
                                        mountSettingsButton.setVisibility(View.VISIBLE);
                                        autoGotoReady = true;
                                    }
                                }
                                nextButton.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (AppSettings.gtMxSpeedY == 0) {
                                openApDialog();
                            }
                            else {
                                autoGotoButton.setVisibility(View.VISIBLE);
                                dPadButton.setVisibility(View.VISIBLE);
                                mountSettingsButton.setVisibility(View.INVISIBLE);
                                nextButton.setVisibility(View.INVISIBLE);
                            }

                        }
                    }
                }
            } catch (Exception e) {
                Toast.makeText(this, R.string.wifi_command_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns the phone clock minus the given local date and time, in whole seconds, read in the
     * device's default time zone. The month is 1-based in the input and shifted for Calendar, and
     * a fractional second such as "5.75" is cut to 5. set keeps the milliseconds from getInstance,
     * and the division truncates toward zero, so 7.9 s gives 7 and -7.9 s gives -7. A non-numeric
     * field throws NumberFormatException, which the caller's catch turns into a toast.
     */
    public final long secondsSince(String[] values) {
        int year = Integer.parseInt(values[0]);
        int month = Integer.parseInt(values[1]);
        int day = Integer.parseInt(values[2]);
        int hour = Integer.parseInt(values[3]);
        int minute = Integer.parseInt(values[4]);
        int second = (int)Float.parseFloat(values[5]);

        Calendar given = Calendar.getInstance();
        given.set(year, month - 1, day, hour, minute, second);
        Calendar now = Calendar.getInstance();
        long t1 = given.getTimeInMillis();
        long t2 = now.getTimeInMillis();
        return (t2 - t1) / 1000;
    }

    /**
     * Requests fine location under request code 101 when it is not yet granted; the answer arrives
     * in onRequestPermissionsResult. When it is already granted, it goes straight to
     * requestLocationFix. onResume calls this on every resume until noGps is set.
     */
    public final void requestLocationPermission() {
        int permissionLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);	//	GPSの位置情報

        List<String> reqPermissions = new ArrayList<String>();
        if (permissionLocation == PackageManager.PERMISSION_GRANTED) {
            Log.d("debug", "permissionLocation: GRANTED");
        } else {
            Log.d("debug", "request " + Manifest.permission.ACCESS_FINE_LOCATION);
            reqPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (!reqPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(
                    this, reqPermissions.toArray(new String[0]),
                    101);
        }
        else
            requestLocationFix();
    }

    /**
     * Returns a new bitmap the size of the source, filled with a mostly opaque dark orange (alpha
     * 220 of 255). The source's pixels are not drawn into it, so updateMountImage draws the source
     * first and then this result on top to tint it.
     */
    public final Bitmap overlayNightTint(Bitmap source) {
        // 合成用ビットマップ作成
        int w = source.getWidth();
        int h = source.getHeight();
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        Paint paint = new Paint();
        paint.setColor(Color.argb(220, 70, 20, 0));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0.0f, 0.0f, w, h, paint);

        return result;
    }

    /**
     * The positive button, using the action_no text, keeps resetRequested false and stays in mode
     * 0. The negative button asks for initialisation: it sets resetRequested and moves to mode 1
     * with the drag arrows.
     */
    public final void showResetDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString((R.string.dialog_checknext_title)))
                .setMessage(getResources().getString(R.string.dialog_checknext_inquiry))
                .setPositiveButton(getResources().getString(R.string.action_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppSettings.resetRequested = false;
                    }
                })
                .setNegativeButton(R.string.dialog_checknext_initialize, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // 初期化
                        AppSettings.resetRequested = true;
                        mode = 1;
                        updateModeViews();
                    }
                })
                .show();
    }

    /**
     * Opens SettingsDialog under request code 1002 with the current display settings. TenCom is
     * sent as 1 when tenComMode is on and 2 when it is off, and the orientation at call time goes
     * along as TmpPortrait. onActivityResult reads the edited values back.
     */
    public final void openSettingsDialog() {
        Boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        Class<?> c;
        c = SettingsDialog.class;

        Intent intent = new Intent(this, c);
        try {
            intent.putExtra("NightVision", AppSettings.nightMode);
            intent.putExtra("GuideLine", AppSettings.guideLine);
            intent.putExtra("RaDecLine", AppSettings.raDecLine);
            intent.putExtra("InvertMove", AppSettings.invertMove);
            intent.putExtra("TenCom", (AppSettings.tenComMode ? 1 : 2));
            intent.putExtra("LaunchDialog", true);
            intent.putExtra("TmpPortrait", portrait);
            startActivityForResult(intent, 1002);
        }
        catch (Exception e) {
            Toast.makeText(this,  R.string.screen_changes_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies saved settings into AppSettings, using the defaults given here when no value is
     * stored. The defaults for the loc and gps places come from the current latitude, longitude
     * and timezone fields, which are still 0 when onCreate calls this, so a first run starts at 0,
     * 0 with offset 0. Key names must match savePreferences exactly, including "WfChanel",
     * "LocTimezoon" and "GpsTimezoon". An exception part way through keeps the values read so far
     * and sets nightMode false.
     */
    public final void loadPreferences() {
        try {
            SharedPreferences preferences = getSharedPreferences("StarBookGLStartUp", MODE_PRIVATE);

            AppSettings.nightMode = preferences.getBoolean("NightVision", false);
            AppSettings.guideLine = preferences.getBoolean("GuideLine", false);
            AppSettings.raDecLine = preferences.getInt("RaDecLine", 1);
            AppSettings.invertMove = preferences.getBoolean("InvertMove", false);
            AppSettings.mountModel = preferences.getInt("MountModel", 2);
            AppSettings.mountModelName = preferences.getString("MtModelName", "---");
            AppSettings.gtMxSpeedX = preferences.getInt("GtMxSpeedX", 1000);
            AppSettings.gtMxSpeedY = preferences.getInt("GtMxSpeedY", 1000);
            AppSettings.gtSpeedIx = preferences.getInt("GtSpeedIx", 3);
            AppSettings.gtSpeed = preferences.getInt("GtSpeed", 700);
            // A stored speed of 0 means none was saved for that model, so the model takes index 4
            // and entry 4 of its gtSpeedTable row. Otherwise the saved index is used, defaulting
            // to 3. gtSpeedTable needs at least as many rows as gtSpeedMem has entries.
            for (int i = 0; i < AppSettings.gtSpeedMem.length; ++i) {
                AppSettings.gtSpeedMem[i] = preferences.getInt("GtSpeedMem" + i, 0);
                if (AppSettings.gtSpeedMem[i] == 0) {
                    AppSettings.gtSpeedIxMem[i] = 4;
                    AppSettings.gtSpeedMem[i] = AppSettings.gtSpeedTable[i][4];
                }
                else
                    AppSettings.gtSpeedIxMem[i] = preferences.getInt("GtSpeedIxMem" + i, 3);
            }
            AppSettings.mtPower = preferences.getInt("MtPower", 3);
            AppSettings.mtPolarSet = preferences.getBoolean("MtPolarSet", false);
            AppSettings.mtPolarLed = preferences.getInt("MtPolarLed", 5);
            AppSettings.meridianOverAngle = preferences.getInt("MoOver", 0);
            AppSettings.meridianStepAngle = preferences.getInt("MoStep", 2);
            AppSettings.moOver2 = preferences.getInt("MoOver2", 3);
            AppSettings.moEast = preferences.getBoolean("MoEast", true);
            AppSettings.moGoto = preferences.getInt("MoGoto", 0);
            AppSettings.atRa = preferences.getFloat("AtRa", 1.0f);
            AppSettings.atDec = preferences.getFloat("AtDec", 1.0f);
            AppSettings.bkRa = preferences.getInt("BkRa", 0);
            AppSettings.bkDec = preferences.getInt("BkDec", 0);
            AppSettings.wifiSsid = preferences.getString("WfSsid", "");
            AppSettings.wifiPassword = preferences.getString("WfPassword", "");
            AppSettings.wifiChannel = preferences.getInt("WfChanel", 5);
            AppSettings.locActive = preferences.getBoolean("LocActive", false);
            AppSettings.locSetInit = preferences.getBoolean("LocSetInit", false);
            AppSettings.locLatitude = preferences.getFloat("LocLatitude", latitude);
            AppSettings.locLongitude = preferences.getFloat("LocLongitude", longitude);
            AppSettings.locTimezone = preferences.getFloat("LocTimezoon", timezone);
            AppSettings.gpsLatitude = preferences.getFloat("GpsLatitude", latitude);
            AppSettings.gpsLongitude = preferences.getFloat("GpsLongitude", longitude);
            AppSettings.gpsTimezone = preferences.getFloat("GpsTimezoon", timezone);
        	settings.noGps = preferences.getBoolean("bNoGPS", false);
            // These two are not read from storage; every load resets countdown to 240 and
            // pollLimit to 12.
            AppSettings.countdown = 240;
            AppSettings.pollLimit = 240 / 20;
            AppSettings.newTapCount = preferences.getInt("CountNewTap", 0);
        } catch (Exception e) {
            AppSettings.nightMode = false;
        }
    }

    /**
     * Writes the settings that loadPreferences reads, under the same keys. Device and mount values
     * are committed first, and the place, GPS and interval values follow in a second commit
     * through the same editor. commit writes synchronously on the calling thread, here the UI
     * thread. "Interval" is written, but loadPreferences does not read it.
     */
    public final void savePreferences() {
        SharedPreferences preferences = getSharedPreferences("StarBookGLStartUp", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("NightVision", AppSettings.nightMode);
        editor.putBoolean("GuideLine", AppSettings.guideLine);
        editor.putInt("RaDecLine", AppSettings.raDecLine);
        editor.putBoolean("InvertMove", AppSettings.invertMove);
        editor.putInt("MountModel", AppSettings.mountModel);
        editor.putString("MtModelName", AppSettings.mountModelName);
        editor.putInt("GtSpeedIx", AppSettings.gtSpeedIx);
        editor.putInt("GtSpeed", AppSettings.gtSpeed);
        editor.putInt("GtMxSpeedX", AppSettings.gtMxSpeedX);
        editor.putInt("GtMxSpeedY", AppSettings.gtMxSpeedY);
        for (int i = 0; i < AppSettings.gtSpeedMem.length; ++i) {
            editor.putInt("GtSpeedMem" + i, AppSettings.gtSpeedMem[i]);
            editor.putInt("GtSpeedIxMem" + i, AppSettings.gtSpeedIxMem[i]);
        }
        editor.putInt("MtPower", AppSettings.mtPower);
        editor.putBoolean("MtPolarSet", AppSettings.mtPolarSet);
        editor.putInt("MtPolarLed", AppSettings.mtPolarLed);
        editor.putInt("MoOver", AppSettings.meridianOverAngle);
        editor.putInt("MoStep", AppSettings.meridianStepAngle);
        editor.putInt("MoOver2", AppSettings.moOver2);
        editor.putBoolean("MoEast", AppSettings.moEast);
        editor.putInt("MoGoto", AppSettings.moGoto);
        editor.putFloat("AtRa", AppSettings.atRa);
        editor.putFloat("AtDec", AppSettings.atDec);
        editor.putInt("BkRa", AppSettings.bkRa);
        editor.putInt("BkDec", AppSettings.bkDec);
        editor.putString("WfSsid", AppSettings.wifiSsid);
        editor.putString("WfPassword", AppSettings.wifiPassword);
        editor.putInt("WfChanel", AppSettings.wifiChannel);
        editor.commit();

        // These values are written through the same editor and committed by the second commit call
        // below.
        editor.putBoolean("LocActive", AppSettings.locActive);
        editor.putBoolean("LocSetInit", AppSettings.locSetInit);
        editor.putFloat("LocLatitude", AppSettings.locLatitude);
        editor.putFloat("LocLongitude", AppSettings.locLongitude);
        editor.putFloat("LocTimezoon", AppSettings.locTimezone);
        editor.putFloat("GpsLatitude", AppSettings.gpsLatitude);
        editor.putFloat("GpsLongitude", AppSettings.gpsLongitude);
        editor.putFloat("GpsTimezoon", AppSettings.gpsTimezone);
        editor.putBoolean("bNoGPS", settings.noGps);
        editor.putString("Interval", AppSettings.intervalText);

        editor.commit();

    }

    /**
     * Opens the system location settings screen. It is not started for a result, so this class
     * does not learn whether the user turned location on.
     */
    public final void openLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    // タイムゾーンの差分を「時間」に変換(例:+09:00 の場合は9.0)
    public final float getTimezoneOffset() {
        // TimeZoneオブジェクト
        TimeZone tz = TimeZone.getDefault();

        // ミリ秒 => 時間
        float offset = ((float) tz.getRawOffset()) / (3600 * 1000);

        // The raw offset leaves out daylight saving time, so a zone at -03:30 gives -12600000 ms /
        // 3600000 = -3.5 hours all year.
        return offset;
    }


    /**
     * Opens ApDialog under request code 1004 and passes the night setting. AppSettings.apMode and
     * activityOpen are set only if the start call did not throw; a failed start leaves polling
     * running and shows a toast.
     */
    public final void openApDialog() {
        Class<?> c;
        c = ApDialog.class;

        Intent intent = new Intent(getApplication(), c);
        intent.putExtra("NightVision", AppSettings.nightMode);
        try {
            startActivityForResult(intent, 1004);
            AppSettings.apMode = true;
            activityOpen = true;
        } catch (Exception e) {
            Toast.makeText(this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the main StarBook_WF screen under request code 1001, clearing this screen's apMode
     * first. Its result either reopens it, when ChangeMode is set, or restarts the status round
     * from mode 0.
     */
    public final void openStarBook() {
        apMode = false;

        Class<?> c;
        c = StarBook_WF.class;

        Intent intent = new Intent(getApplication(), c);
        intent.putExtra("NightVision", AppSettings.nightMode);
        try {
            startActivityForResult(intent, 1001);
            activityOpen = true;
        } catch (Exception e) {
            Toast.makeText(this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Treats the device as a tablet when its screen size class is large or bigger and the
     * diagonal, computed as pixels over dpi, exceeds 6.5 inches. For example, 1600 x 2560 px at
     * 320 dpi is 5 x 8 in, about 9.4 in across. An xlarge screen also counts if its density is
     * medium, high, TV or xhigh, whatever the diagonal.
     */
    public final boolean isTablet() {
        Display disp = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrixs = new DisplayMetrics();
        disp.getMetrics(metrixs);
        float widthInches = (float) metrixs.widthPixels / metrixs.densityDpi;
        float heightInches = (float) metrixs.heightPixels / metrixs.densityDpi;
        float diagonalInches = (float) Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));

        Context context = getApplicationContext();
        if (( (context.getResources().getConfiguration().screenLayout) & (Configuration.SCREENLAYOUT_SIZE_MASK) )  >=  Configuration.SCREENLAYOUT_SIZE_LARGE && diagonalInches > 6.5f){
        	return true;
        } else  if ((( (context.getResources().getConfiguration().screenLayout) & (Configuration.SCREENLAYOUT_SIZE_MASK) ) == (Configuration.SCREENLAYOUT_SIZE_XLARGE))) {
            int screenDensity = context.getResources().getDisplayMetrics().densityDpi;
          switch(screenDensity){
              case DisplayMetrics.DENSITY_MEDIUM:{ //m (160)
              	return true;
              }
              case DisplayMetrics.DENSITY_HIGH:{ //h (240)
              	return true;
              }
              case DisplayMetrics.DENSITY_TV:{ //tv (213)
              	return true;
              }
              case DisplayMetrics.DENSITY_XHIGH:{ //xh (320)
              	return true;
              }

              }
        }

    	return false;
    }

    /**
     * Fills the bitmap with opaque black; onCreate uses it for the background and for the second
     * image view.
     */
    public final Bitmap createBlackBitmap(int width, int height) {
        // create a new background image
        Bitmap bitMap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitMap.eraseColor(Color.argb(255, 0, 0, 0));
        return bitMap;
    }

    /**
     * The width is truncated to whole pixels, so 480 x 0.7 = 336.0 becomes 336; the fill is an
     * opaque dark blue.
     */
    public final Bitmap createBlueBitmap(float width, int height) {
        // create a new background image
        Bitmap bitMap = Bitmap.createBitmap((int)width, height, Bitmap.Config.ARGB_8888);
        bitMap.eraseColor(Color.argb(255, 30, 45, 60));
        return bitMap;
    }

    /**
     * Builds the place line only when the manual place is active, and otherwise returns the
     * automatic-place text. Each coordinate is shown as whole degrees and decimal minutes of its
     * absolute value, so 35.7 gives " 35° 42.00'". Language 0 takes hemisphere prefixes from
     * resources; every other language index uses "Lat." and "Lon." with N, S, E or W suffixes,
     * e.g. "Lat. 35° 42.00' N  Lon. 139° 42.00' E". String.format uses the default locale, so the
     * decimal mark follows the device.
     */
    public final String formatPlaceText() {
        String place = "";

        if (AppSettings.locActive) {
            float v;

            float latitudeArg = AppSettings.locLatitude;

            String strSub1;
            v = Math.abs(latitudeArg);
            int intSub1 = (int) Math.floor(v);
            strSub1 = String.format(" %d°", intSub1);
            float floatSub2 = (float) (v - Math.floor(v)) * 60.0f;
            strSub1 += String.format(" %.2f'", floatSub2);


            String strSub2;
            float long2 = AppSettings.locLongitude;
            v = Math.abs(long2);
            intSub1 = (int) Math.floor(v);
            strSub2 = String.format(" %d°", intSub1);
            floatSub2 = (float) (v - Math.floor(v)) * 60.0f;
            strSub2 += String.format(" %.2f'", floatSub2);

            if (AppSettings.language == 0) {
                String strLatSub = place;

                if (AppSettings.locLatitude >= 0) {
                    strLatSub += getResources().getString(R.string.text_lati_p);
                } else {
                    strLatSub += getResources().getString(R.string.text_lati_m);
                }

                strLatSub += strSub1;
                strLatSub += "  ";

                if (AppSettings.locLongitude >= 0) {
                    strLatSub += getResources().getString(R.string.text_long_p);
                } else {
                    strLatSub += getResources().getString(R.string.text_long_m);
                }

                strLatSub += strSub2;

                place = getResources().getString(R.string.text_setplace) + ":  ";
                place += strLatSub;

            } else {
                String strLatSub = "Lat.";
                strLatSub += strSub1;
                if (AppSettings.locLatitude >= 0) {
                    strLatSub += " N";
                } else {
                    strLatSub += " S";
                }
                strLatSub += "  ";

                strLatSub += "Lon.";
                strLatSub += strSub2;
                if (AppSettings.locLongitude >= 0) {
                    strLatSub += " E";
                } else {
                    strLatSub += " W";
                }
                place = getResources().getString(R.string.text_setplace) + ":  ";
                place += strLatSub;
            }
        }
        else
            place = getResources().getString(R.string.text_setplace_auto);

        return place;
    }

    /**
     * Draws the title text in white, or in accentColor in night mode, on a black strip. The strip
     * is as wide as requested and twice the font's line height tall; the text is centred
     * vertically and indented by one line height. Font size is 24, or 30 on a tablet, times
     * density, so a phone at density 2 uses 48 px. The previous title bitmap is recycled first, so
     * callers must put the returned bitmap into the view at once, as onCreate and applyTheme do.
     */
    public final Bitmap createTitleBitmap(int width) {
        if (null != titleBitmap) {
            titleBitmap.recycle();
        }

        float fontSize = 24;
        if (AppSettings.isTablet)
            fontSize = 30;
        fontSize *= density;

        Paint mPaint = new Paint();
        mPaint.setTextSize(fontSize);
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        int textWidth = (int) (Math.abs(fm.ascent) + fm.descent);

        int h = (int) ((float) textWidth * 2.0f);

        mPaint.measureText("STAR BOOK Wireless");
        float y = (float) (h - textWidth) / 2 + Math.abs(fm.ascent);

        // create a new title image
        Bitmap bitMap = Bitmap.createBitmap(width, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitMap);
        bitMap.eraseColor(Color.argb(255, 0, 0, 0));
        mPaint.setColor(Color.WHITE);
        int c = Color.WHITE;
        if (AppSettings.nightMode)
            c = accentColor;
        mPaint.setColor(c);
        mPaint.setAntiAlias(true);
        // draw the given text
        canvas.drawText("STAR BOOK Wireless", (float) textWidth, y, mPaint);

        titleBitmap = bitMap;
        return titleBitmap;
    }

    /**
     * Turns the drag signs into an arrow index and slides the arrows to show it. moveX > 0 picks
     * 3, moveX < 0 picks 1, moveY > 0 picks 2 and moveY < 0 picks 0; Y wins if both are set, and
     * no movement gives -1. Every target in row 2 returns to its rest point, only the chosen arrow
     * takes its pushed-out point, and all four animate from their old targets over 500 ms. For
     * moveY -1, arrow 0 slides up by its own height and shows its highlighted image. allowPoints
     * must already be built by layoutAllowArrows.
     */
    public void moveAllowArrows(int moveX, int moveY) {
        int moveDirection = -1;
        if (moveX > 0)
            moveDirection = 3;
        if (moveX < 0)
            moveDirection = 1;
        if (moveY > 0)
            moveDirection = 2;
        if (moveY < 0)
            moveDirection = 0;
        if (moveDirection == direction)
            return;
        Point[] oldPos = new Point[pointCount];
        for (int i = 0; i < pointCount; ++i) {
            oldPos[i] = new Point(allowPoints[2][i].x, allowPoints[2][i].y);
            allowPoints[2][i].x = allowPoints[0][i].x;
            allowPoints[2][i].y = allowPoints[0][i].y;
        }
        if (moveDirection >= 0 && moveDirection < pointCount) {
            allowPoints[2][moveDirection].x = allowPoints[1][moveDirection].x;
            allowPoints[2][moveDirection].y = allowPoints[1][moveDirection].y;
        }
        direction = moveDirection;
        if (direction == 0)
            allowImages[direction].setImageResource((AppSettings.nightMode ? R.drawable.allow_uad : R.drawable.allow_ua));
        if (direction == 1)
            allowImages[direction].setImageResource((AppSettings.nightMode ? R.drawable.allow_rad : R.drawable.allow_ra));
        if (direction == 2)
            allowImages[direction].setImageResource((AppSettings.nightMode ? R.drawable.allow_dad : R.drawable.allow_da));
        if (direction == 3)
            allowImages[direction].setImageResource((AppSettings.nightMode ? R.drawable.allow_lad : R.drawable.allow_la));

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(allowImages[0], "translationX", oldPos[0].x, allowPoints[2][0].x)
                , ObjectAnimator.ofFloat(allowImages[0], "translationY", oldPos[0].y, allowPoints[2][0].y)
                , ObjectAnimator.ofFloat(allowImages[1], "translationX", oldPos[1].x, allowPoints[2][1].x)
                , ObjectAnimator.ofFloat(allowImages[1], "translationY", oldPos[1].y, allowPoints[2][1].y)
                , ObjectAnimator.ofFloat(allowImages[2], "translationX", oldPos[2].x, allowPoints[2][2].x)
                , ObjectAnimator.ofFloat(allowImages[2], "translationY", oldPos[2].y, allowPoints[2][2].y)
                , ObjectAnimator.ofFloat(allowImages[3], "translationX", oldPos[3].x, allowPoints[2][3].x)
                , ObjectAnimator.ofFloat(allowImages[3], "translationY", oldPos[3].y, allowPoints[2][3].y));
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // When no arrow is chosen, the normal images replace the highlighted one, but only
                // after the slide back has finished.
                if (direction < 0) {
                    allowImages[0].setImageResource((AppSettings.nightMode ? R.drawable.allow_ud : R.drawable.allow_u));
                    allowImages[1].setImageResource((AppSettings.nightMode ? R.drawable.allow_rd : R.drawable.allow_r));
                    allowImages[2].setImageResource((AppSettings.nightMode ? R.drawable.allow_dd : R.drawable.allow_d));
                    allowImages[3].setImageResource((AppSettings.nightMode ? R.drawable.allow_ld : R.drawable.allow_l));
                }
            }
        });
        animatorSet.setDuration(500).start();
    }

    /**
     * Places the four arrows in a cross, centred halfway between the bottom of the mount image and
     * the top of the Next button; a mount bottom at 600 px and a button top at 1000 px put the
     * centre at y 800. It reads view sizes, so it needs measured views; onWindowFocusChanged calls
     * it after layout. Row 1 pushes each arrow out by its own width or height, row 2 starts at
     * rest, direction is reset, and a 10 ms animation moves the views to their rest points.
     */
    public void layoutAllowArrows() {
        float arrowTopY = mountImage.getTop() + mountImage.getHeight();
        arrowTopY = (float)(arrowTopY + (nextButton.getTop() - arrowTopY) / 2);
        float arrowLeftX = screenWidth / 2 - allowImages[0].getWidth() / 2;

        allowPoints = new Point[3][pointCount];
        allowPoints[0][0] = new Point((int) arrowLeftX, (int) (arrowTopY - allowImages[0].getHeight() * 1.5f));
        allowPoints[0][1] = new Point((int) (arrowLeftX + allowImages[1].getWidth()), (int) (arrowTopY - allowImages[1].getHeight() / 2));
        allowPoints[0][2] = new Point((int) arrowLeftX, (int) (arrowTopY + allowImages[2].getHeight() / 2));
        allowPoints[0][3] = new Point((int) (arrowLeftX - allowImages[3].getWidth()), (int) (arrowTopY - allowImages[3].getHeight() / 2));
        for (int i = 0; i < pointCount; ++i) {
            allowPoints[1][i] = new Point(allowPoints[0][i].x, allowPoints[0][i].y);
            allowPoints[2][i] = new Point(allowPoints[0][i].x, allowPoints[0][i].y);
        }
        allowPoints[1][0].y -= allowImages[0].getHeight();
        allowPoints[1][1].x += allowImages[1].getWidth();
        allowPoints[1][2].y += allowImages[2].getHeight();
        allowPoints[1][3].x -= allowImages[3].getWidth();
        direction = -1;

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(allowImages[0], "translationX", 0, allowPoints[0][0].x)
                , ObjectAnimator.ofFloat(allowImages[0], "translationY", 0, allowPoints[0][0].y)
                , ObjectAnimator.ofFloat(allowImages[1], "translationX", 0, allowPoints[0][1].x)
                , ObjectAnimator.ofFloat(allowImages[1], "translationY", 0, allowPoints[0][1].y)
                , ObjectAnimator.ofFloat(allowImages[2], "translationX", 0, allowPoints[0][2].x)
                , ObjectAnimator.ofFloat(allowImages[2], "translationY", 0, allowPoints[0][2].y)
                , ObjectAnimator.ofFloat(allowImages[3], "translationX", 0, allowPoints[0][3].x)
                , ObjectAnimator.ofFloat(allowImages[3], "translationY", 0, allowPoints[0][3].y));
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
        animatorSet.setDuration(10).start();
    }

    /**
     * Results other than RESULT_OK are ignored, and activityOpen is cleared only in the branches
     * below. The request codes are 1002 for SettingsDialog, 1003 for ConnectDialog, 1001 for
     * StarBook_WF, 1004 for ApDialog and 1005 for SetPlaceDialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 1002) {
                // Applies the values SettingsDialog returned, saves them, and redraws the themed
                // views and the mount image so that a night mode change shows at once.
                AppSettings.nightMode = intent.getBooleanExtra("NightVision", AppSettings.nightMode);
                AppSettings.guideLine = intent.getBooleanExtra("GuideLine", AppSettings.guideLine);
                AppSettings.raDecLine = intent.getIntExtra("RaDecLine", AppSettings.raDecLine);
                AppSettings.invertMove = intent.getBooleanExtra("InvertMove", AppSettings.invertMove);

                savePreferences();

                refreshTheme();

                updateMountImage();
            } else if (requestCode == 1003) {
                // After ConnectDialog, a version query starts a new round when the link is up.
                // When offline, the Next button is shown instead, and in mode 0 offline Next jumps
                // to mode 3.
                if (wifiCom.offline == false)
                    wifiCom.send("$SYVER?");
                else
                    nextButton.setVisibility(View.VISIBLE);
                savePreferences();
                activityOpen = false;
            } else if (requestCode == 1001) {
                // StarBook_WF
                if (intent.getBooleanExtra("ChangeMode", false)) {
                    // ChangeMode asks for StarBook_WF to open again, without a reset.
                    AppSettings.resetRequested = false;
                    openStarBook();
                } else {
                    // Resets the link state and the four reply flags, then sends a version query
                    // so that a fresh round, starting from mode 0, makes the next decision from
                    // new replies.
                    wifiCom.clearState();
                    wifiCom.writeError = 0;
                    activityOpen = false;
                    sylLedReceived = false;
                    sylTmReceived = false;
                    allStReceived = false;
                    statusReceived = false;
                    AppSettings.timeSynced = false;
                    wifiCom.send("$SYVER?");
                    mode = 0;
                    updateModeViews();
                }
            } else if (requestCode == 1004) {
                // ApDialog
                if (intent.getBooleanExtra("ChangeMode", false)) {
                    // ChangeMode reopens ApDialog.
                    openApDialog();
                } else {
                    // Same reset as after StarBook_WF, except that apMode is set, so the coming
                    // round does not reveal mount settings; the theme is also reapplied.
                    wifiCom.clearState();
                    apMode = true;
                    wifiCom.writeError = 0;
                    activityOpen = false;
                    sylLedReceived = false;
                    sylTmReceived = false;
                    allStReceived = false;
                    statusReceived = false;
                    AppSettings.timeSynced = false;
                    wifiCom.send("$SYVER?");
                    mode = 0;
                    updateModeViews();
                    refreshTheme();
                }
            } else if (requestCode == 1005) {
                // SetPlaceDialog stores its result in AppSettings, and the place text and active
                // coordinates are recomputed from it.
                placeInfoText.setText(formatPlaceText());
                if (AppSettings.locActive == true) {
                    latitude = AppSettings.locLatitude;
                    longitude = AppSettings.locLongitude;
                    timezone = AppSettings.locTimezone;
                }
                else {
                    latitude = AppSettings.gpsLatitude;
                    longitude = AppSettings.gpsLongitude;
                    timezone = AppSettings.gpsTimezone;
                }
            }
        }
    }

    // 画面の作成
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order of steps matters. Preferences load before the views are styled, so the saved
        // night mode and place apply. refreshTheme runs only after every view it touches has been
        // found. The timer starts only after progressBar and the buttons exist, since its ticks
        // touch them.
        super.onCreate(savedInstanceState);
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        hideSystemUi();

        Locale locale;
        AppSettings.language = 1;
        locale = java.util.Locale.getDefault();
        if (locale.equals(Locale.JAPAN)) {
            AppSettings.language = 0;
        } else {
            AppSettings.language = 1;
        }
        {
            // This block sets the final language index from the locale's language code: ja gives
            // 0, fr 2, de 3, it 4, es 5, and any other code 1.
            AppSettings.language = 1;
        	String lang = Locale.getDefault().toString();
        	String[] pair = lang.split("_");
        	if (pair[0].equals("ja")) {
    	        AppSettings.language = 0;
        	}
        	else if (pair[0].equals("fr")) {
    			AppSettings.language = 2;	//ixFrench
        	}
        	else if (pair[0].equals("de")) {
    			AppSettings.language = 3;	//ixGerman
        	}
        	else if (pair[0].equals("it")) {
    			AppSettings.language = 4;	//ixItalian
        	}
        	else if (pair[0].equals("es")) {
    			AppSettings.language = 5;	//ixSpanish
        	}
        }


        // The orientation is read before portrait is forced on the next line, so portrait records
        // how the screen was held at launch; widthRatio depends on it.
        portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Display display = getWindowManager().getDefaultDisplay();
        Point disp = new Point();
        display.getSize(disp);
        // Display size in pixels, used for the background bitmaps, the title width and the
        // small-screen check.
        screenWidth = disp.x;
        screenHeight = disp.y;

        if (isTablet()) {
            setContentView(R.layout.launch_dialog_tablet);
            AppSettings.isTablet = true;
        }
        else {
            setContentView(R.layout.launch_dialog);
            AppSettings.isTablet = false;
        }
        this.density = getResources().getDisplayMetrics().density;
        wifiCom.allowRetry = false;
        wifiCom.logPolling = true;
        wifiCom.waiting = true;

        loadPreferences();

        // Same choice of active place as in applyLocation, made from the values just loaded.
        if (AppSettings.locActive == true) {
            latitude = AppSettings.locLatitude;
            longitude = AppSettings.locLongitude;
            timezone = AppSettings.locTimezone;
        }
        else {
            latitude = AppSettings.gpsLatitude;
            longitude = AppSettings.gpsLongitude;
            timezone = AppSettings.gpsTimezone;
        }
        // Because the last LED values start from the current settings, sendCommands sends an LED
        // command only after a later change.
        lastLed1 = AppSettings.led1;
        lastLed2 = AppSettings.ledBrightness;
        lastPolarLed = AppSettings.mtPolarLed;

        // Screens narrower than 800 px count as small and use the 12 sp font size even on a
        // tablet; otherwise tablets use 22 and phones 12.
        AppSettings.smallScreen = screenWidth < 800;
        float infoFontSize = AppSettings.isTablet ? 22 : 12;
        if (AppSettings.smallScreen)
            infoFontSize = 12;

        final int accentColor2 = Color.rgb(200, 100, 0);

        backgroundImage = (ImageView) findViewById(R.id.imageView10);
        Bitmap bitmap = createBlackBitmap(screenWidth, screenHeight);
        backgroundImage.setImageBitmap(bitmap);

        starImage = (ImageView) findViewById(R.id.imageView1);
        bitmap = createTitleBitmap(screenWidth);
        starImage.setImageBitmap(bitmap);

        ImageView starImage2 = (ImageView) findViewById(R.id.imageView2);
        bitmap = createBlackBitmap(screenWidth, screenHeight);
        starImage2.setImageBitmap(bitmap);

        widthRatio = .7f;
        if (portrait)
        	widthRatio = AppSettings.isTablet ? .9f : .95f;

        ImageView layoutImage = (ImageView) findViewById(R.id.imageLayout);
        layoutImage.setImageBitmap(createBlueBitmap(screenWidth * widthRatio, screenHeight));
        layoutImage.setVisibility(View.INVISIBLE);

        float infoFontSize2 = infoFontSize * 0.7f;
        this.statusText = (TextView) findViewById(R.id.textView10);
        statusText.setTextColor(Color.WHITE);
        statusText.setTextSize(infoFontSize * 1.5f);
        statusText.setText("");

        mountImage = (ImageView) findViewById(R.id.imageViewMount);

        updateMountImage();

        allowImages = new ImageView[pointCount];
        allowImages[0] = (ImageView) findViewById(R.id.imageViewAllowU);
        allowImages[1] = (ImageView) findViewById(R.id.imageViewAllowR);
        allowImages[2] = (ImageView) findViewById(R.id.imageViewAllowD);
        allowImages[3] = (ImageView) findViewById(R.id.imageViewAllowL);
        for (int i = 0; i < pointCount; ++i) {
            allowImages[i].setVisibility(View.INVISIBLE);
        }

        this.settingsButton = (ImageButton) findViewById(R.id.imageButtonSet);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openSettingsDialog();
            }
        });

        float buttonFontSize = infoFontSize * 1.3f;
        nextButton = (Button) findViewById(R.id.button10n);
        nextButton.setTextSize(buttonFontSize);
        nextButton.setText(getResources().getString(R.string.action_next));
        // In mode 0 with a live link, Next asks whether to initialise if the time matched, the
        // full status is positive or the mount is not at the north pole. Otherwise it goes
        // straight to mode 1 with a reset requested. When offline, mode 0 jumps to mode 3, which
        // opens StarBook_WF without the mount steps. In other modes Next moves one step forward,
        // so 2 goes to 3.
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppSettings.apMode = false;
                if (mode == 0 && !wifiCom.offline) {
                    if (AppSettings.timeSynced || AppSettings.allStatus > 0 || (!AppSettings.atNorthPole)) {
                        showResetDialog();
                    } else {
                        AppSettings.resetRequested = true;
                        mode = 1;
                        updateModeViews();
                    }
                } else {
                    if (mode == 0 && wifiCom.offline) {
                        mode = 3;
                    } else {
                        mode = mode + 1;
                    }
                    updateModeViews();
                }
            }
        });
        nextButton.setVisibility(View.INVISIBLE);

        initialSettingButton = (Button) findViewById(R.id.button10b);
        initialSettingButton.setTextSize(buttonFontSize);
        initialSettingButton.setText(getResources().getString(R.string.initial_setting));
        initialSettingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // In mode 0 this button opens settings. In modes 1 and 2 it acts as Close and
                // steps back one mode, never below 0.
                if (mode == 0) {
                    //初期設定
                    openSettingsDialog();
                } else {
                    mode = mode - 1;
                    if (mode < 0)
                        mode = 0;
                    updateModeViews();
                }
            }
        });

        autoGotoButton = (Button) findViewById(R.id.button12);
        autoGotoButton.setTextSize(buttonFontSize);
        autoGotoButton.setText(getResources().getString(R.string.ap_mode_auto_goto));
        autoGotoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Returns to mode 0 in goto mode, where updateModeViews and the next completed
                // round treat model 6 like the other models.
                gotoMode = true;
                mode = 0;
                updateModeViews();
                if (!apMode) {
                    if (AppSettings.timeSynced || AppSettings.allStatus > 0 || (!AppSettings.atNorthPole)) {
                        mountSettingsButton.setVisibility(View.VISIBLE);
                        autoGotoReady = true;
                    }
                }
            }
        });
        autoGotoButton.setVisibility(View.INVISIBLE);

        dPadButton = (Button) findViewById(R.id.button13);
        dPadButton.setTextSize(buttonFontSize);
        dPadButton.setText(getResources().getString(R.string.ap_mode_d_pad_operation));
        dPadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openApDialog();
            }
        });
        dPadButton.setVisibility(View.INVISIBLE);

        mountSettingsButton = (Button) findViewById(R.id.button11);
        mountSettingsButton.setTextSize(buttonFontSize);
        mountSettingsButton.setText(getResources().getString(R.string.action_mount_settings));
        mountSettingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Goes to mode 2 without asking for a reset.
                AppSettings.resetRequested = false;
                mode = 2;
                updateModeViews();
            }
        });
        mountSettingsButton.setVisibility(View.INVISIBLE);

        separatorImage = (ImageView) findViewById(R.id.imageSepalater1);
        drawSeparator(separatorImage, screenWidth * widthRatio);

        placeLabel = (TextView) findViewById(R.id.textViewP);
        styleText(placeLabel, infoFontSize * 1.5f, getResources().getString(R.string.menu_setplace), false);

        placeGroup = (RadioGroup) findViewById(R.id.segmentP);

        gpsRadio = (RadioButton) findViewById(R.id.segmentPl);
        gpsRadio.setTextSize(infoFontSize2 * 1.5f);
        gpsRadio.setText(getResources().getString(R.string.text_setplace_gps));
        gpsRadio.setClickable(true);
        gpsRadio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Acts only when switching away from the manual place. The GPS values become
                // active, and inputPlaceMode stops an automatic hand-over to StarBook_WF.
                if (AppSettings.locActive != false) {
                    AppSettings.locActive = false;
                    placeInfoText.setText(formatPlaceText());
                    latitude = AppSettings.gpsLatitude;
                    longitude = AppSettings.gpsLongitude;
                    timezone = AppSettings.gpsTimezone;
                    inputPlaceMode = true;
                    gpsPending = false;
                    placeInfoText.setText(formatPlaceText());
                }
            }
        });

        inputRadio = (RadioButton) findViewById(R.id.segmentPr);
        inputRadio.setTextSize(infoFontSize2 * 1.5f);
        inputRadio.setText(getResources().getString(R.string.text_setplace_input));
        inputRadio.setClickable(true);
        inputRadio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // SetPlaceDialog reports back under code 1005; inputPlaceMode blocks the automatic
                // hand-over to StarBook_WF.
                openSetPlaceDialog();
                inputPlaceMode = true;
                gpsPending = true;
            }
        });

        if (gpsPending)
            AppSettings.locActive = true;
        // The radio group shows the manual option when locActive is true and GPS otherwise.
        placeGroup.check(AppSettings.locActive ? R.id.segmentPr : R.id.segmentPl);

        placeInfoText = (TextView) findViewById(R.id.textViewP2);
        styleText(placeInfoText, infoFontSize * 1.2f, formatPlaceText(), false);

        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        // 27 is the value pollWifiState computes from a countdown of 240, so the bar reads full
        // while the countdown stays at the value set by loadPreferences.
        progressBar.setMax(27);
        progressBar.setProgress(1);
        progressBar.setVisibility(View.INVISIBLE);

        float currentFocal = focalLengthInit;
        // log10(400) x 100 = 260.2, which is truncated to 260. setZoomIndex with the default index
        // 0 then gives a scale of 400.
        zoomLevel = (int) (Math.log10(currentFocal) * 100);
        setZoomIndex(zoomIndex);

        ImageButton infoButton = (ImageButton) findViewById(R.id.imageButton1);
        infoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        boolean showInfoButton = false;
        if (AppSettings.language > 0)
        	infoButton.setVisibility(View.INVISIBLE);
        if (showInfoButton == false)
        	infoButton.setVisibility(View.INVISIBLE);

        scaleDetector = new ScaleGestureDetector(this,
                scaleListener);

        refreshTheme();

        startUpdateTimer();

        // Fetched here, before onResume first asks for permission and, through requestLocationFix,
        // uses it.
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        mode = 0;

        updateModeViews();

        wifiCom.restart();

    }

    public ScaleGestureDetector.OnScaleGestureListener scaleListener;

    /**
     * Maps a zoom index to scale on a log scale. With log10(400) ≈ 2.602 and log10(800) ≈ 2.903,
     * scale = 10^(2.903 - 1.116 x index / 100 - 0.301); the final 0.301, which is log10 of 2,
     * halves the result. Index 0 gives 800 / 2 = 400, and index 100 gives about 30.6.
     */
    public final void setZoomIndex(int index) {
        zoomIndex = index;

        double log10_minFocalLength = Math.log10(focalLengthInit);
        double log10_max = Math.log10((int) focalLengthInit * 2);
        double ff = Math.pow(10.0, log10_max - (log10_max / log10_minFocalLength * (zoomIndex / 100.0)) - 0.301029995663981);

        scale = ((float) ff);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();     // Always call the superclass
        updateTimer.cancel(); // its ticks would go on for the finished screen
    }

    @Override
    public void onPause() {
        super.onPause();    // Always call the superclass method first
        // animState 1, set when StarBook_WF was opened, becomes 2 here and then 100 in onResume.
        if (animState == 1) {
            animState = 2;
        }

        Log.d("Moon", "onPause");

        // GPS updates stop while the screen is paused; onResume registers them again through
        // requestLocationPermission unless noGps is set.
        if (locationActive == true)
            locationManager.removeUpdates(locationListener);
        locationActive = false;

    }

    // パーミッションダイアログで選んだあとの処理
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles the answer to request code 101. A grant starts location updates. A refusal
        // stores the default place in the loc fields, sets noGps so that onResume stops asking,
        // and shows the location error text. locActive does not change, so the GPS values stay
        // active unless the manual place was already chosen.
        if (requestCode == 101) {
            Log.d("debug", "REQUEST_MULTI_PERMISSIONS");
            if (grantResults.length > 0) {
                for (int i = 0; i < permissions.length; i++) {
                    if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            // パーミッションを取得できた時の処理
                            Log.d("debug", "ACCESS_FINE_LOCATION: GRANTED");
                            requestLocationFix();
                        } else {
                            // 取得できなかった時の処理
                            Toast.makeText(this, R.string.Location_Confarm, Toast.LENGTH_LONG).show();
                            AppSettings.locLongitude = defaultLongitude;
                            AppSettings.locLatitude = defaultLatitude;
                            AppSettings.locTimezone = defaultTimezone;
                        	settings.noGps = true;
                            placeInfoText.setText(getResources().getString(R.string.Location_Error2));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!settings.noGps) {
            requestLocationPermission();
        }

        if (animState == 2) {
            animState = 100;
            animDelay = 100;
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

    // タッチパネル操作を検出
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Lifting the finger ends a drag. In mode 1 with a live link, a move command with zero
        // speeds stops the motion; then the drag state is cleared and the arrows return to rest.
        // The method returns false for every event.
        if (e.getAction() == MotionEvent.ACTION_UP) {
            if (moveX != 0 || moveY != 0) {
                if (!wifiCom.offline) {
                    if (mode == 1) {
                        String command = moveCommands[moveCommandIndex] + "=1.0,0.0,0.0";
                        wifiCom.send(command);
                    }
                }
                moveY = 0;
                moveX = 0;
                moveCooldown = 0;
                moveAllowArrows(0, 0);
            }
        } else if (e.getAction() == MotionEvent.ACTION_DOWN) {
            touchLastX = touchStartX = (int) e.getX();
            touchLastY = touchStartY = (int) e.getY();
        } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
            // A direction is chosen once per drag, when the finger has moved more than 5 px on
            // some axis and the two distances differ by more than 10 px. For example, 30 px right
            // and 8 px down differ by 22, so X wins and moveX becomes -1 (1 with invertMove).
            // Distances of 12 and 9 differ by only 3, so nothing is chosen yet, and later events
            // measure again from the same start point.
            if (moveX == 0 && moveY == 0) {
                int moveX1 = (int) (e.getX() - touchStartX);
                int moveY1 = (int) (e.getY() - touchStartY);
                if (Math.abs(moveX1) > 5 || Math.abs(moveY1) > 5) {
                    if (Math.abs(Math.abs(moveX1) - Math.abs(moveY1)) > 10) {
                        if (Math.abs(moveX1) > Math.abs(moveY1)) {
                            if (moveX1 > 0)
                                moveX = AppSettings.invertMove ? 1 : -1;
                            else if (moveX1 < 0)
                                moveX = AppSettings.invertMove ? -1 : 1;
                            else
                                moveX = 0;
                        } else {
                            if (moveY1 > 0)
                                moveY = AppSettings.invertMove ? -1 : 1;
                            else if (moveY1 < 0)
                                moveY = AppSettings.invertMove ? 1 : -1;
                            else
                                moveY = 0;
                        }
                        if (!wifiCom.offline) {
                            if (mode == 1) {
                                // Before the first move command, scale is lowered to the
                                // gtSpeedTable entry for the mount model and the chosen speed
                                // index. It stays lowered for later drags, because the field
                                // itself is changed.
                                if (scale > AppSettings.gtSpeedTable[AppSettings.mountModel][AppSettings.gtSpeedIx]) {
                                    scale = AppSettings.gtSpeedTable[AppSettings.mountModel][AppSettings.gtSpeedIx];
                                }
                                String command = moveCommands[moveCommandIndex] + "=1.0," + (moveX * scale) + "," + (moveY * scale);
                                wifiCom.send(command);
                            }
                        }
                        // The first command goes out above; pollWifiState repeats it every
                        // moveDelayInit ticks while the finger stays down.
                        moveCooldown = moveDelayInit;
                        moveAllowArrows(moveX, moveY);
                    }
                }
            }

        	// Recorded on every move event, including those after a direction was chosen.
        	touchLastX = (int) e.getX();
            touchLastY = (int) e.getY();
        }
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus change, so returning from a dialog also lays the arrows out again
        // and clears direction.
        layoutAllowArrows();
    }

    @SuppressWarnings("deprecation")
    public final void hideSystemUi() {
        // Hides the status and navigation bars; immersive mode keeps them hidden until the user
        // swipes from a screen edge.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Colours every themed control for night or day mode, and redraws the title bitmap and the
     * separator. It also touches the arrow images, so every view must already be found in
     * onCreate.
     */
    public final void applyTheme() {
        int nightText = Color.rgb(128, 64, 0);
        int defaultText = Color.WHITE;

        if (AppSettings.nightMode) {
            settingsButton.setImageResource(R.drawable.settings_320_73d2);
            nextButton.setBackground(getResources().getDrawable(R.drawable.rectangle_selector, null));
            nextButton.setTextColor(nightText);
            initialSettingButton.setBackground(getResources().getDrawable(R.drawable.rectangle_selector, null));
            initialSettingButton.setTextColor(nightText);
            mountSettingsButton.setBackground(getResources().getDrawable(R.drawable.rectangle_selector, null));
            mountSettingsButton.setTextColor(nightText);
            autoGotoButton.setBackground(getResources().getDrawable(R.drawable.rectangle_selector, null));
            autoGotoButton.setTextColor(nightText);
            dPadButton.setBackground(getResources().getDrawable(R.drawable.rectangle_selector, null));
            dPadButton.setTextColor(nightText);
            gpsRadio.setTextColor(getResources().getColorStateList(R.color.segment_text_color_night, null));
            inputRadio.setTextColor(getResources().getColorStateList(R.color.segment_text_color_night, null));
            gpsRadio.setBackgroundResource(R.drawable.segment_left_night);
            inputRadio.setBackgroundResource(R.drawable.segment_right_night);
            int rgb = Color.rgb(80, 0, 0);
            placeLabel.setTextColor(rgb);
            placeInfoText.setTextColor(rgb);
        } else {
            defaultText = Color.WHITE;
            settingsButton.setImageResource(R.drawable.settings_320_73);
            nextButton.setBackground(getResources().getDrawable(R.drawable.rectangle_w_selector, null));
            nextButton.setTextColor(defaultText);
            initialSettingButton.setBackground(getResources().getDrawable(R.drawable.rectangle_w_selector, null));
            initialSettingButton.setTextColor(defaultText);
            mountSettingsButton.setBackground(getResources().getDrawable(R.drawable.rectangle_w_selector, null));
            mountSettingsButton.setTextColor(defaultText);
            autoGotoButton.setBackground(getResources().getDrawable(R.drawable.rectangle_w_selector, null));
            autoGotoButton.setTextColor(defaultText);
            dPadButton.setBackground(getResources().getDrawable(R.drawable.rectangle_w_selector, null));
            dPadButton.setTextColor(defaultText);
            gpsRadio.setTextColor(getResources().getColorStateList(R.color.segment_text_color, null));
            inputRadio.setTextColor(getResources().getColorStateList(R.color.segment_text_color, null));
            gpsRadio.setBackgroundResource(R.drawable.segment_left);
            inputRadio.setBackgroundResource(R.drawable.segment_right);
            placeLabel.setTextColor(Color.WHITE);
            placeInfoText.setTextColor(Color.WHITE);
        }
        allowImages[0].setImageResource(AppSettings.nightMode ? R.drawable.allow_ud : R.drawable.allow_u);
        allowImages[1].setImageResource(AppSettings.nightMode ? R.drawable.allow_rd : R.drawable.allow_r);
        allowImages[2].setImageResource(AppSettings.nightMode ? R.drawable.allow_dd : R.drawable.allow_d);
        allowImages[3].setImageResource(AppSettings.nightMode ? R.drawable.allow_ld : R.drawable.allow_l);
        Bitmap wkBitmap = createTitleBitmap(screenWidth);
        starImage.setImageBitmap(wkBitmap);
        statusText.setTextColor(AppSettings.nightMode ? nightText : defaultText);
        drawSeparator(separatorImage, screenWidth * widthRatio);
    }

    /**
     * Chooses the mount picture by model number; unlisted models get the default picture.
     */
    public final void updateMountImage() {
        Bitmap wkBitmap = null;
        if (AppSettings.mountModel == 6) {
            wkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mount_west_horizon_ap);
        }
        else if (AppSettings.mountModel == 7) {
            wkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mount_west_horizon_sx2);
        }
        else if (AppSettings.mountModel == 10) {
            wkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mount_west_horizon_axj);
        }
        else if (AppSettings.mountModel == 11) {
            wkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mount_west_horizon_sxp2);
        }
        else if (AppSettings.mountModel == 1) {
            wkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mount_west_horizon_axd);
        }
        else {
            wkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mount_west_horizon_sxp);
        }
        // In night mode the picture is drawn into a new bitmap with the overlayNightTint result on
        // top. The decoded picture is recycled once the tinted copy exists.
        if (AppSettings.nightMode) {
            Bitmap nightbitmap = overlayNightTint(wkBitmap);

            int w = wkBitmap.getWidth();
            int h = wkBitmap.getHeight();
            Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();

            // 元画像を合成
            canvas.drawBitmap(wkBitmap, 0, 0, paint);
            canvas.drawBitmap(nightbitmap, 0, 0, paint);
            wkBitmap.recycle();
            wkBitmap = result;
        }

        mountImage.setImageBitmap(wkBitmap);
    }

    public final void refreshTheme() {
        // Only calls applyTheme.
        applyTheme();
    }

    public final void drawSeparator(ImageView imageView, float width) {
        // create a new separator image
        Bitmap bitMap = Bitmap.createBitmap((int) width, 1, Bitmap.Config.ARGB_8888);
        if (AppSettings.nightMode)
            bitMap.eraseColor(Color.rgb(100, 50, 0));
        else
            bitMap.eraseColor(Color.WHITE);
        imageView.setImageBitmap(bitMap);
    }

    public final void styleText(TextView text, float fontSize, String label, boolean isClickable) {
        text.setTextSize(fontSize);
        text.setTextColor(Color.WHITE);
        text.setText(label);
        text.setBackgroundResource(R.drawable.dialog_stateful);
        // Clickability is set only when true is passed; false leaves it as the layout defined it.
        if (isClickable)
            text.setClickable(true);
    }

    /**
     * Opens ConnectDialog under request code 1003 with the screen size. activityOpen pauses
     * polling until the dialog returns.
     */
    public final void openConnectDialog() {
        Class<?> c;
        c = ConnectDialog.class;

        Intent intent = new Intent(this, c);
        try {
            intent.putExtra("NightVision", AppSettings.nightMode);
            intent.putExtra("DispWidth", screenWidth);
            intent.putExtra("DispHeight", screenHeight);
            startActivityForResult(intent, 1003);
            activityOpen = true;
        } catch (Exception e) {
            Toast.makeText(this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
        }

    }

    public void requestLocationFix() {
        // Opens the system location settings when the network provider is off, but still goes on
        // to register for GPS updates, at most every 60 s or 1000 m. Registration happens only
        // with fine location granted. An exception falls back to the default place, sets noGps and
        // shows a toast.
        boolean enabled = locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
        // 現在地情報が取得できない場合は設定画面へ遷移
        if( !enabled ) {
            openLocationSettings();
        }

        if (locationManager != null) {
            try {
                int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
                if (permissionState == PackageManager.PERMISSION_GRANTED) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 1000, locationListener);
                    locationActive = true;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.Location_Error, Toast.LENGTH_LONG).show();
                locationActive = false;
                AppSettings.locLongitude = defaultLongitude;
                AppSettings.locLatitude = defaultLatitude;
                AppSettings.locTimezone = defaultTimezone;
            	settings.noGps = true;
                placeInfoText.setText(getResources().getString(R.string.Location_Error2));
            }
        }
    }

    public final void startUpdateTimer() {
        this.updateTimer = new Timer("StarChartUpdate");
        // Runs on the Timer's own thread every 20 ms after a 20 ms delay; at a fixed rate, late
        // runs are executed in quick succession to catch up. Each run only hands pollWifiState's
        // work to the UI thread.
        this.updateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                pollWifiState();
            }
        }, 20, 20);    // updateInterval = 20ms
    }

    public final void sendCommands() {
        // Sends each setting whose pending flag is set, and each LED value that differs from the
        // last one sent. It clears none of the pending flags; parseWifiResponse clears each when
        // the matching reply arrives, so until then the command goes out again on every reply
        // tick.
        if (AppSettings.meridianSettingsChanged) {
            // The sign of moGoto is rebuilt from moEast, the reverse of the $MTCOM handler:
            // moOver2 3, moEast false and moGoto 2 give "$MTCOM=3,-2".
            int o;
            if (AppSettings.moEast)
                o = AppSettings.moGoto;
            else
                o = -AppSettings.moGoto;
            String cmd = "$MTCOM=" + AppSettings.moOver2 + "," + o;
            wifiCom.send(cmd);
        }
        if (AppSettings.atPending) {
            // Locale.ROOT keeps a dot as the decimal mark whatever the device language, e.g.
            // "$MTAGS=1.0,1.0".
            String cmd = String.format(Locale.ROOT, "$MTAGS=%.1f,%.1f", AppSettings.atRa, AppSettings.atDec);
            wifiCom.send(cmd);
        }
        if (AppSettings.bkPending) {
            String cmd = "$MTBLC=" + AppSettings.bkRa + "," + AppSettings.bkDec;
            wifiCom.send(cmd);
        }
        if (AppSettings.gtSpeedPending) {
            String cmd = "$MTGTS=" + AppSettings.gtSpeed;
            wifiCom.send(cmd);
            // The speed and its index are remembered per mount model, so that loadPreferences and
            // the $MTGTS handler can restore them for that model.
            AppSettings.gtSpeedMem[AppSettings.mountModel] = AppSettings.gtSpeed;
            AppSettings.gtSpeedIxMem[AppSettings.mountModel] = AppSettings.gtSpeedIx;
        }
        if (AppSettings.mtPowerPending) {
            int v = AppSettings.mtPower;
            String cmd = "$MTPWR=" + v;
            wifiCom.send(cmd);
        }
        if (AppSettings.mtTypePending) {
            String cmd = "$MTTYP=" + (AppSettings.mtPolarSet ? 0 : 1);
            wifiCom.send(cmd);
        }
        if (AppSettings.wfPending) {
            String cmd = "$WFSID=" + AppSettings.wifiSsid;
            wifiCom.send(cmd);
            cmd = "$WFPWD=" + AppSettings.wifiPassword;
            wifiCom.send(cmd);
        }
        if (AppSettings.wfChannelPending) {
            String cmd = String.format("$WFCHN=%d", AppSettings.wifiChannel);
            wifiCom.send(cmd);
        }
        // Any change to either LED value sends both, and the last values are updated so the
        // command goes out once per change.
        if (AppSettings.led1 != lastLed1 || AppSettings.ledBrightness != lastLed2) {
            String cmd = "$SYLED=" + AppSettings.led1 + "," + AppSettings.ledBrightness;
            wifiCom.send(cmd);
            lastLed1 = AppSettings.led1;
            lastLed2 = AppSettings.ledBrightness;
        }
        // The polar LED command is sent only for mount versions below 2.0; for newer mounts
        // lastPolarLed is left unchanged.
        if (AppSettings.mountVersion < 2.0f && AppSettings.mtPolarLed != lastPolarLed) {
            String cmd = "$MTPSL=" + AppSettings.mtPolarLed;
            wifiCom.send(cmd);
            lastPolarLed = AppSettings.mtPolarLed;
        }
    }

    /**
     * Shows or hides views for the current mode. Mode 0 restores the place controls and, once the
     * model is known to be 6, chooses between the D-pad only, goto, or both buttons. Mode 1 shows
     * the mount image and arrows, with status text chosen by hemisphere. Mode 2 shows the red
     * confirmation text. Mode 3 changes no views and opens StarBook_WF.
     */
    public final void updateModeViews() {
        final int nightText = Color.rgb(128, 64, 0);

        switch (mode) {
            case 0: {
                // スタートアップ
                if (autoGotoReady)
                    mountSettingsButton.setVisibility(View.VISIBLE);
                mountImage.setVisibility(View.INVISIBLE);
                settingsButton.setVisibility(View.VISIBLE);
                separatorImage.setVisibility(View.VISIBLE);
                placeLabel.setVisibility(View.VISIBLE);
                placeGroup.setVisibility(View.VISIBLE);
                placeInfoText.setVisibility(View.VISIBLE);
                for (int i = 0; i < pointCount; ++i) {
                    allowImages[i].setVisibility(View.INVISIBLE);
                }
                initialSettingButton.setText("");
                initialSettingButton.setVisibility(View.INVISIBLE); // modes 1 and 2 show it again as Close
                nextButton.setText(getResources().getString(R.string.action_next));
                statusText.setTextColor(AppSettings.nightMode ? nightText : Color.WHITE);
                statusText.setText(getResources().getString(R.string.launch_info11));
                // For model 6, a Y speed limit of 0 leaves only the D-pad. In goto mode it shows
                // the normal flow; otherwise it offers both choice buttons and hides Next.
                if (mountModelReceived && AppSettings.mountModel == 6) {
                    if (AppSettings.gtMxSpeedY == 0) {
                        autoGotoButton.setVisibility(View.INVISIBLE);
                        dPadButton.setVisibility(View.VISIBLE);
                    }
                    else if (gotoMode) {
                        autoGotoButton.setVisibility(View.INVISIBLE);
                        dPadButton.setVisibility(View.INVISIBLE);
                        mountSettingsButton.setVisibility(autoGotoReady ? View.VISIBLE : View.INVISIBLE);
                        nextButton.setVisibility(View.VISIBLE);
                    }
                    else {
                        autoGotoButton.setVisibility(View.VISIBLE);
                        dPadButton.setVisibility(View.VISIBLE);
                        mountSettingsButton.setVisibility(View.INVISIBLE);
                        nextButton.setVisibility(View.INVISIBLE);
                    }
                }
            }
            break;

            case 1: {
                // Entering mode 1 clears gotoMode, so the next round treats model 6 as needing the
                // choice buttons again.
                gotoMode = false;
                mountSettingsButton.setVisibility(View.INVISIBLE);
                mountImage.setVisibility(View.VISIBLE);
                initialSettingButton.setVisibility(View.VISIBLE);
                settingsButton.setVisibility(View.INVISIBLE);
                autoGotoButton.setVisibility(View.INVISIBLE);
                dPadButton.setVisibility(View.INVISIBLE);
                separatorImage.setVisibility(View.INVISIBLE);
                placeLabel.setVisibility(View.INVISIBLE);
                placeGroup.setVisibility(View.INVISIBLE);
                placeInfoText.setVisibility(View.INVISIBLE);

                for (int i = 0; i < pointCount; ++i) {
                    allowImages[i].setVisibility(View.VISIBLE);
                }
                initialSettingButton.setText(getResources().getString(R.string.action_close));
                nextButton.setText(getResources().getString(R.string.action_next));
                statusText.setTextColor(AppSettings.nightMode ? nightText : Color.WHITE);
                if (latitude >= 0)
                    statusText.setText(getResources().getString(R.string.launch_info12));
                else
                    statusText.setText(getResources().getString(R.string.launch_info12s));
            }
            break;

            case 2: {
                mountSettingsButton.setVisibility(View.INVISIBLE);
                mountImage.setVisibility(View.INVISIBLE);
                initialSettingButton.setVisibility(View.VISIBLE);
                settingsButton.setVisibility(View.INVISIBLE);
                for (int i = 0; i < pointCount; ++i) {
                    allowImages[i].setVisibility(View.INVISIBLE);
                }
                initialSettingButton.setText(getResources().getString(R.string.action_close));
                nextButton.setText(getResources().getString(R.string.action_confirm));
                statusText.setTextColor(Color.RED);
                statusText.setText(getResources().getString(R.string.launch_info21));
                mode = 2;
            }
            break;

            case 3: {
                // Sends a rate command with both values zero, saves the settings, and records
                // whether the link is offline in tenComMode before StarBook_WF opens.
                wifiCom.send("$MTRAT=0.0,0.0");
                savePreferences();
                AppSettings.tenComMode = wifiCom.offline;
                animState = 1;
                animDelay = 50;
                openStarBook();
            }
            break;
        }
    }
}
