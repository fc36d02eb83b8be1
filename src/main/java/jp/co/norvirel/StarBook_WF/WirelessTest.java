/*
 * Runs a full-screen Android activity for exchanging text commands with the singleton WiFiCom. The
 * activity has two view modes. One has eight editable command rows, each with its own send button.
 * The other has four repeating commands, an interval field, one-shot and continuous sending, and
 * log saving. A 20 ms timer, started in onResume and stopped in onPause, calls updateCommunication
 * on the UI thread. That method drives wifiCom.onTimer, appends Tx/Rx lines to the log view, and
 * fires continuous sends. Field contents and the mode are loaded from SharedPreferences in
 * onCreate, stored back when leaving through the back button, and the interval is also copied into
 * static AppSettings fields.
 */
package jp.co.norvirel.StarBook_WF;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.AppSettings;

/**
 * Holds every widget as a field so that onWindowFocusChanged can lay them out and applyShowMode
 * can switch their visibility after onCreate has built them.
 */
public class WirelessTest extends Activity {

    public AppSettings appSettings = AppSettings.getInstance();
    /**
     * Shared with other code through getInstance; this activity sets its debug flag and clears its
     * pendingCommands queue on entry and on exit.
     */
    public WiFiCom wifiCom = WiFiCom.getInstance();
    /**
     * Selects which control group applyShowMode shows: 0 is the eight command rows, 1 is the
     * continuous-send panel, and any other value (possible only from stored settings) hides both
     * groups.
     */
    public int showMode = 0;

    public EditText logView;
    public Button backButton;
    public Button modeButton;
    public Button clearButton;
    /**
     * The eight-element arrays must match rowCount, which every loop over them uses as its bound.
     */
    public TextView[] rowNumberLabels = new TextView[8];
    public EditText[] commandInputs = new EditText[8];
    public Button[] sendButtons = new Button[8];
    /**
     * The continuous-send arrays have four elements, and every loop over them is hard-coded to 4.
     */
    public EditText[] continuousInputs = new EditText[4];
    public EditText intervalInput;
    public TextView msLabel;
    public Button continuousButton;
    public Button singleSendButton;
    public Button saveLogButton;

    public float density;
    /**
     * Starts as a placeholder; onCreate overwrites it with the display size, and
     * onWindowFocusChanged may narrow it further.
     */
    public int screenWidth = 480;
    public int screenHeight = 320;

    //更新間隔関連
    public Timer updateTimer;
    public final int rowCount = 8;
    /**
     * Toggled by continuousButton and read on every timer tick in updateCommunication.
     */
    public boolean continuousActive = false;
    public int intervalMs = 500; //連続送信の間隔[ms]
    /**
     * Milliseconds counted since the last continuous send, advanced by a fixed 20 per tick rather
     * than by measured time.
     */
    public int elapsed = 0;

    //ストレージ権限
    public final String[] requiredPermissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
    /**
     * Matched against the requestCode in onRequestPermissionsResult.
     */
    public final int permissionRequestCode = 1000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the framework rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Locks the activity to the orientation it was opened in, so a rotation does not recreate
        // it and reset its fields and timer.
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        RelativeLayout pnlMain = new RelativeLayout(this);
        RelativeLayout.LayoutParams pnlMainLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        pnlMain.setLayoutParams(pnlMainLayoutParams);
        pnlMain.setBackgroundColor(Color.rgb(180, 180, 180));
        setContentView(pnlMain);

        // The raw pixel size read here is the input to the layout arithmetic in
        // onWindowFocusChanged.
        Display disp = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        disp.getSize(point);
        screenWidth = point.x;
        screenHeight = point.y;
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        density = metrics.density;

        logView = new EditText(this);
        logView.setMovementMethod(new ScrollingMovementMethod());
        logView.setTextColor(Color.BLACK);
        logView.setBackgroundColor(Color.WHITE);
        logView.setTextSize(16f);
        // Unfocusable, so the log can be scrolled but not typed into; only code appends to it.
        logView.setFocusable(false); //EditTextなのに入力不可にします
        logView.setGravity(Gravity.BOTTOM); //最後の行を画面に表示（ScrollingMovementMethodがなくても）
        logView.setText("");
        pnlMain.addView(logView);

        backButton = new Button(this);
        backButton.setTextColor(Color.WHITE);
        backButton.setBackground(getResources().getDrawable(R.drawable.rectangle_w_selector));
        backButton.setTextSize(16f);
        backButton.setText("戻");
        backButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) { //戻るをタップしたときの動き
                // Settings are written to preferences only from this handler, so leaving the
                // activity another way keeps the last stored values.
                saveSettings(); //設定値を保存
                // Undoes the debug flag and queue state set at the end of onCreate before the
                // activity closes.
                wifiCom.debug = false;
                wifiCom.pendingCommands.clear();
                finish();
            }
        });
        pnlMain.addView(backButton);

        modeButton = new Button(this);
        modeButton.setTextColor(Color.WHITE);
        modeButton.setBackground(getResources().getDrawable(R.drawable.rectangle_w_selector));
        modeButton.setTextSize(9.6f);
        modeButton.setText("Mode");
        modeButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) { //modeをタップしたときの動き
                // Cycles 0 → 1 → 0; a stored value such as 5 becomes 6 on the first tap, which is
                // above 1 and so resets to 0.
                showMode++;
                if (showMode > 1) showMode = 0;
                applyShowMode();
            }
        });
        pnlMain.addView(modeButton);

        clearButton = new Button(this);
        clearButton.setTextColor(Color.WHITE);
        clearButton.setBackground(getResources().getDrawable(R.drawable.rectangle_w_selector));
        clearButton.setTextSize(16f);
        clearButton.setText("Clr");
        clearButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) { //Clrをタップしたときの動き
                logView.setText("");
            }
        });
        pnlMain.addView(clearButton);


        // Each row label is reused by mode 1 as the label of the continuous input at the same
        // index, since rows 0–3 of both groups start at the same y in onWindowFocusChanged.
        for (int index = 0; index < rowCount; index++) {
            rowNumberLabels[index] = new TextView(this);
            rowNumberLabels[index].setTextSize(16f);
            rowNumberLabels[index].setTextColor(Color.BLACK);
            rowNumberLabels[index].setText("" + (int)(index + 1) + ".");
            pnlMain.addView(rowNumberLabels[index]);

            commandInputs[index] = new EditText(this);
            commandInputs[index].setTextSize(16f);
            commandInputs[index].setTextColor(Color.BLACK);
            commandInputs[index].setBackgroundColor(Color.WHITE);
            commandInputs[index].setText("");
            pnlMain.addView(commandInputs[index]);

            sendButtons[index] = new Button(this);
            sendButtons[index].setTextColor(Color.WHITE);
            sendButtons[index].setBackground(getResources().getDrawable(R.drawable.rectangle_w_selector));
            sendButtons[index].setTextSize(16f);
            sendButtons[index].setText("送信");
            // The row index is stored in the tag so that one listener shape can find which row's
            // text to send.
            sendButtons[index].setTag(index);
            sendButtons[index].setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View v) {
                    int idx = Integer.parseInt(v.getTag().toString());
                    sendCommand(idx);
                }
            });
            pnlMain.addView(sendButtons[index]);
        }

        for (int index = 0; index < 4; index++) {
            continuousInputs[index] = new EditText(this);
            continuousInputs[index].setTextSize(16f);
            continuousInputs[index].setTextColor(Color.BLACK);
            continuousInputs[index].setBackgroundColor(Color.WHITE);
            continuousInputs[index].setText("");
            pnlMain.addView(continuousInputs[index]);
        }
        intervalInput = new EditText(this);
        intervalInput.setTextSize(16f);
        intervalInput.setTextColor(Color.BLACK);
        intervalInput.setBackgroundColor(Color.WHITE);
        // This default is replaced by loadSettings later in onCreate, which falls back to "500"
        // when no interval is stored.
        intervalInput.setText("200");
        pnlMain.addView(intervalInput);

        msLabel = new TextView(this);
        msLabel.setTextSize(16f);
        msLabel.setTextColor(Color.BLACK);
        msLabel.setText("ms");
        pnlMain.addView(msLabel);

        continuousButton = new Button(this);
        continuousButton.setTextColor(Color.WHITE);
        continuousButton.setBackground(getResources().getDrawable(R.drawable.rectangle_w_selector));
        continuousButton.setTextSize(16f);
        continuousButton.setText("連続送信");
        continuousButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Starting the sender normalises the four fields once, so text edited while
                // sending runs is enqueued exactly as typed on later ticks.
                continuousActive = !continuousActive;
                if (continuousActive) {
                    //連続送信開始
                    for (int index = 0; index < 4; index++) {
                        // Trim and upper-case come before the "$" check, so " mtsta?" becomes
                        // "$MTSTA?"; substring(0, 1) is reached only for non-empty text.
                        String cmd = continuousInputs[index].getText().toString().trim().toUpperCase();
                        if (!cmd.equals("")) {
                            if (!cmd.substring(0, 1).equals("$")) cmd = "$" + cmd;
                            continuousInputs[index].setText(cmd);
                        }
                    }
                    // The interval is taken without the < 50 check used in applyShowMode. A value
                    // of 20 or less makes every tick send; one that is no number gives 500.
                    try {
                        intervalMs = Integer.parseInt(intervalInput.getText().toString().trim());
                    } catch (NumberFormatException e) {
                        intervalMs = 500;
                    }
                    // The button label is the only on-screen sign that sending is active.
                    continuousButton.setText("送信中");
                } else {
                    //連続送信停止
                    continuousButton.setText("連続送信");
                }
            }
        });
        pnlMain.addView(continuousButton);

        singleSendButton = new Button(this);
        singleSendButton.setTextColor(Color.WHITE);
        singleSendButton.setBackground(getResources().getDrawable(R.drawable.rectangle_w_selector));
        singleSendButton.setTextSize(16f);
        singleSendButton.setText("単発送信");
        singleSendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Enqueues each non-empty field once, top to bottom, after the same "$"
                // normalisation used by the continuous sender.
                for (int index = 0; index < 4; index++) {
                    String cmd = continuousInputs[index].getText().toString().trim().toUpperCase();
                    if (!cmd.equals("")) {
                        if (!cmd.substring(0, 1).equals("$")) cmd = "$" + cmd;
                        continuousInputs[index].setText(cmd);
                        wifiCom.enqueue(cmd);
                    }
                }
            }
        });
        pnlMain.addView(singleSendButton);

        saveLogButton = new Button(this);
        saveLogButton.setTextColor(Color.WHITE);
        saveLogButton.setBackground(getResources().getDrawable(R.drawable.rectangle_w_selector));
        saveLogButton.setTextSize(16f);
        saveLogButton.setText("Log保存");
        saveLogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The log is written only when external storage reports MEDIA_MOUNTED; otherwise
                // the tap does nothing and shows no message.
                boolean ext = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                if (ext) {
                    //ストレージあり
                    String strSave = logView.getText().toString();
                    try {
                        writeLogFile("StarBookLog.txt", strSave);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        pnlMain.addView(saveLogButton);

        // Must run after every widget exists, because it writes stored text straight into them.
        loadSettings();

        // Runs after loadSettings, so row 1 always opens with this query, whatever was stored for
        // Cmd0.
        commandInputs[0].setText("$MTSTA?");

        // Applies the loaded showMode; in mode 0 this also re-parses the interval into
        // AppSettings.
        applyShowMode();

        // Drops any queued commands left from before, so the log starts from this visit's traffic
        // only.
        wifiCom.pendingCommands.clear();
        wifiCom.debug = true;
        hideSystemUi();

        wifiCom.clearState();
    }

    /**
     * Switches widget visibility for the current showMode and, in mode 0 only, refreshes the
     * shared AppSettings interval values from intervalInput.
     */
    public final void applyShowMode() {
        //表示モード設定
        if (showMode == 0) {
            //通常モード
            try {
                // The raw text is stored in AppSettings.intervalText before it is parsed, so the
                // text is kept even when parsing fails.
                AppSettings.intervalValue = Integer.parseInt((AppSettings.intervalText = intervalInput.getText().toString()).trim());
            } catch (NumberFormatException e) {
                AppSettings.intervalValue = 0; // no number: taken as below 50
            }
            // The lower bound holds only here: "30" → 30 → 500, while "200" stays 200.
            if (AppSettings.intervalValue < 50) AppSettings.intervalValue = 500; //50未満の場合は500
            // Integer division; 500 gives 25, 200 gives 10, and 70 gives 3.
            AppSettings.intervalStep = AppSettings.intervalValue / 20;
            for (int index = 0; index < rowCount; index++) {
                rowNumberLabels[index].setVisibility(EditText.VISIBLE);
                commandInputs[index].setVisibility(EditText.VISIBLE);
                sendButtons[index].setVisibility(EditText.VISIBLE);
            }
            // INVISIBLE keeps the hidden views' space; both groups overlap the same area below the
            // log, so only one group should be visible at a time.
            for (int index = 0; index < 4; index++) continuousInputs[index].setVisibility(EditText.INVISIBLE);
            intervalInput.setVisibility(EditText.INVISIBLE);
            msLabel.setVisibility(EditText.INVISIBLE);
            continuousButton.setVisibility(EditText.INVISIBLE);
            singleSendButton.setVisibility(EditText.INVISIBLE);
            saveLogButton.setVisibility(EditText.INVISIBLE);
        }
        else if (showMode == 1) {
            //連続送信モード
            for (int index = 0; index < rowCount; index++) {
                rowNumberLabels[index].setVisibility(EditText.INVISIBLE);
                commandInputs[index].setVisibility(EditText.INVISIBLE);
                sendButtons[index].setVisibility(EditText.INVISIBLE);
            }
            // Shows only the first four row labels, which line up with the four continuous inputs.
            for (int index = 0; index < 4; index++) {
                rowNumberLabels[index].setVisibility(EditText.VISIBLE);
                continuousInputs[index].setVisibility(EditText.VISIBLE);
            }
            intervalInput.setVisibility(EditText.VISIBLE);
            msLabel.setVisibility(EditText.VISIBLE);
            continuousButton.setVisibility(EditText.VISIBLE);
            singleSendButton.setVisibility(EditText.VISIBLE);
            saveLogButton.setVisibility(EditText.VISIBLE);
        }
        else {
            // Reached for a showMode other than 0 or 1, which leaves only the log and the top
            // three buttons visible.
            for (int index = 0; index < rowCount; index++) {
                rowNumberLabels[index].setVisibility(EditText.INVISIBLE);
                commandInputs[index].setVisibility(EditText.INVISIBLE);
                sendButtons[index].setVisibility(EditText.INVISIBLE);
            }
            for (int index = 0; index < 4; index++) continuousInputs[index].setVisibility(EditText.INVISIBLE);
            intervalInput.setVisibility(EditText.INVISIBLE);
            msLabel.setVisibility(EditText.INVISIBLE);
            continuousButton.setVisibility(EditText.INVISIBLE);
            singleSendButton.setVisibility(EditText.INVISIBLE);
            saveLogButton.setVisibility(EditText.INVISIBLE);
        }
    }

    /**
     * Cancelling stops all further ticks; a new Timer is created in the next onResume, because a
     * cancelled Timer cannot be rescheduled.
     */
    public void onPause() {
        super.onPause();

        //定期更新を停止
        updateTimer.cancel();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // requestPermissionsで指定した、requestCode（第1引数）が返ってきます。
        if (requestCode == permissionRequestCode) {

            // After a permission answer, requestStoragePermission checks again and asks once more
            // if any permission is still missing.
            this.requestStoragePermission();
        }
    }

    /**
     * Paired with onPause, so the 20 ms polling runs only while the activity is in the foreground.
     */
    public void onResume() {
        super.onResume();

        //20msごとに送受信とログ表示を更新
        updateTimer = new Timer("StarChartUpdate");
        // The first run and the period are both 20 ms; updateCommunication's elapsed counter
        // assumes exactly this period.
        updateTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                updateCommunication();
            }
        }, 20, 20);
    }

    /**
     * Called from the timer thread; all its work is posted to the UI thread, so widgets and the
     * continuous-send fields are touched from one thread only.
     */
    public final void updateCommunication() {
        runOnUiThread(new Runnable() {
            public void run() {
                // Only a reply that onTimer has looked at (and so accepted) is taken for the log;
                // one that comes in after it waits for the next tick.
                boolean replied = wifiCom.responses.peek() != null;
                // Performs WiFiCom's receive and send step for this tick.
                wifiCom.onTimer(); //受信・送信

                // At most one queued command is logged per 20 ms tick, even when several are
                // waiting.
                if (wifiCom.pendingCommands.peek() != null) {
                    String strTx = wifiCom.pendingCommands.poll();
                    // Appends to the existing text with a newline prefix, so the log's first line
                    // stays blank after a clear or at start-up.
                    String strSave = logView.getText() + "\nTx> " + strTx;
                    logView.setText(strSave);
                    // Moves the cursor to the end so the scrolling view follows the newest line.
                    logView.setSelection(strSave.length());
                }
                if (replied) {
                    String strRx = wifiCom.responses.poll();
                    Log.d("Moon", "Rx> " + strRx);
                    String strSave = logView.getText() + "\nRx> " + strRx;
                    logView.setText(strSave);
                    logView.setSelection(strSave.length());
                }

                //連続送信処理
                if (continuousActive) {
                    elapsed = elapsed + 20; //loop period
                    // With intervalMs 200, the counter reaches 200 on the tenth tick and resets to
                    // 0, so all four commands go out every 200 ms; a value of 0 or below fires on
                    // every tick.
                    if (elapsed >= intervalMs) {
                        elapsed = 0;
                        for (int index = 0; index < 4; index++) {
                            // Sends each non-empty field as it now reads, without the trim and "$"
                            // fix-up applied when sending started.
                            String s = continuousInputs[index].getText().toString();
                            if (!s.equals("")) {
                                wifiCom.enqueue(s);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Lays out every widget in absolute pixels through top/left margins, using the screen size
     * measured in onCreate.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        int left = 0;
        // Caps the used width at 6/11 of the height. For a 1080×1920 screen, 0.5625 > 0.545, so
        // the width becomes 1920*6/11 = 1047 and left = (1080−1047)/2 = 16.
        if ((float)screenWidth / (float)screenHeight > 6f / 11f) {
            // This overwrites the screenWidth field itself, so later calls start from the narrowed
            // width, and its ratio can no longer exceed 6/11.
            left = (screenWidth - (screenWidth = screenHeight * 6 / 11)) / 2;
        }
        // Every size is derived from this unit; with a width of 1047, marginA = 209, space = 17
        // and space2 = 34.
        int marginA = screenWidth / 5;
        int space = marginA / 12;
        int space2 = space * 2;

        RelativeLayout.LayoutParams layoutParams;

        // The log fills the top half of the screen, and it is the only view whose margin includes
        // left.
        layoutParams = new RelativeLayout.LayoutParams(screenWidth-space2, screenHeight/2);
        layoutParams.setMargins(left + space, space, 0, 0);
        logView.setLayoutParams(layoutParams);

        // The three top buttons share one right-hand column and are stacked half a marginA apart
        // plus gaps, drawn on top of the log.
        layoutParams = new RelativeLayout.LayoutParams((int)(marginA*2/3)+space, marginA/2);
        layoutParams.setMargins(screenWidth-(int)(marginA*2/3)-space*3, space+space, 0, 0);
        backButton.setLayoutParams(layoutParams);

        layoutParams = new RelativeLayout.LayoutParams((int)(marginA*2/3)+space, marginA/2);
        layoutParams.setMargins(screenWidth-(int)(marginA*2/3)-space*3, space2+(marginA/2)+space2, 0, 0);
        modeButton.setLayoutParams(layoutParams);

        layoutParams = new RelativeLayout.LayoutParams((int)(marginA*2/3)+space, marginA/2);
        layoutParams.setMargins(screenWidth-(int)(marginA*2/3)-space*3, space2+(marginA/2+space2)*2, 0, 0);
        clearButton.setLayoutParams(layoutParams);

        // Rows start just below the log and advance by marginA/2 + space, so eight rows take about
        // four marginA plus gaps.
        int row_y = screenHeight / 2 + space2;
        for (int index = 0; index < rowCount; index++) {
            layoutParams = new RelativeLayout.LayoutParams(marginA/2, marginA/2);
            layoutParams.setMargins(space2, row_y + space, 0, 0);
            rowNumberLabels[index].setLayoutParams(layoutParams);

            // The input width leaves room for the label on the left and the send button on the
            // right.
            layoutParams = new RelativeLayout.LayoutParams(screenWidth-marginA-marginA/2-space*4, marginA/2);
            layoutParams.setMargins(marginA/2+space, row_y, 0, 0);
            commandInputs[index].setLayoutParams(layoutParams);

            layoutParams = new RelativeLayout.LayoutParams((int)(marginA), marginA/2);
            layoutParams.setMargins(screenWidth-(int)(marginA)-space, row_y, 0, 0);
            sendButtons[index].setLayoutParams(layoutParams);

            row_y = row_y + marginA/2 + space;
        }

        // Resets to the same start y as the command rows, so the continuous inputs overlay rows
        // 1–4 and reuse their labels.
        row_y = screenHeight/2 + space2;
        for (int index = 0; index < 4; index++) {
            layoutParams = new RelativeLayout.LayoutParams(screenWidth-marginA/2-space2, marginA/2);
            layoutParams.setMargins(marginA/2+space, row_y, 0, 0);
            continuousInputs[index].setLayoutParams(layoutParams);
            row_y = row_y + marginA/2 + space;
        }
        // row_y is now just below the fourth continuous input, and the interval, ms label and two
        // send buttons share that line from left to right.
        layoutParams = new RelativeLayout.LayoutParams(marginA, marginA/2);
        layoutParams.setMargins(marginA/2+space, row_y, 0, 0);
        intervalInput.setLayoutParams(layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(marginA/2, marginA/2);
        layoutParams.setMargins(marginA/2+space+marginA+space, row_y+space, 0, 0);
        msLabel.setLayoutParams(layoutParams);

        layoutParams = new RelativeLayout.LayoutParams((int)(marginA*1.2f), marginA/2);
        layoutParams.setMargins(marginA/2+space+marginA+space+marginA/2+space, row_y, 0, 0);
        continuousButton.setLayoutParams(layoutParams);

        layoutParams = new RelativeLayout.LayoutParams((int)(marginA*1.2f), marginA/2);
        // The x offset is the previous button's offset plus its 1.2·marginA width plus one space.
        layoutParams.setMargins(marginA/2+space+marginA+space+marginA/2+space+(int)(marginA*1.2f)+space, row_y, 0, 0);
        singleSendButton.setLayoutParams(layoutParams);

        layoutParams = new RelativeLayout.LayoutParams((int)(marginA*1.2f), marginA/2);
        layoutParams.setMargins(marginA/2+space+marginA+space+marginA/2+space+(int)(marginA*1.2f)+space, row_y+marginA/2+space2, 0, 0);
        saveLogButton.setLayoutParams(layoutParams);

    }

    public final void sendCommand(int idx) {
        // Upper-case is applied before the trim, unlike the continuous handlers, but the resulting
        // text is the same.
        String cmd = commandInputs[idx].getText().toString().toUpperCase().trim();
        if (cmd.equals("")) return; //空欄の場合は送信しない
        // The normalised text is written back so the field shows exactly what was enqueued.
        if (!cmd.substring(0, 1).equals("$")) cmd = "$" + cmd;
        commandInputs[idx].setText(cmd);
        wifiCom.enqueue(cmd);
    }

    /**
     * Asks the system only when hasStoragePermission finds a missing permission; the answer comes
     * back through onRequestPermissionsResult.
     */
    public final void requestStoragePermission() {
        if (!hasStoragePermission()) {
            // 権限がない場合
            requestPermissions(requiredPermissions, permissionRequestCode);
        }
    }

    public final void loadSettings() {
        SharedPreferences setting = getSharedPreferences("StarBookGLStartUp", MODE_PRIVATE);
        // A missing key gives mode 0, and any stored int is taken as it is.
        showMode = setting.getInt("ShowMode", 0);
        // Stored as raw text, so whatever the user typed, even text that is not a number, is
        // restored into the field.
        String interval = setting.getString("Interval", "500");
        intervalInput.setText(interval);

        AppSettings.intervalText = interval;
        // Unlike applyShowMode, no lower bound is applied to the stored interval here; one that is
        // no number gives 500.
        try {
            AppSettings.intervalValue = Integer.parseInt(AppSettings.intervalText.trim());
        } catch (NumberFormatException e) {
            AppSettings.intervalValue = 500;
        }
        AppSettings.intervalStep = AppSettings.intervalValue / 20;

        // Keys are Cmd0–Cmd7 for the command rows and CmdC0–CmdC3 for the continuous inputs,
        // matching the names used by saveSettings.
        for (int index = 0; index < rowCount; index++) {
            String strCmd = setting.getString("Cmd" + index, "");
            commandInputs[index].setText(strCmd);
            if (index < 4) {
                strCmd = setting.getString("CmdC" + index, "");
                continuousInputs[index].setText(strCmd);
            }
        }
    }

    /**
     * Writes the mode, the interval text and all twelve input fields under the keys loadSettings
     * reads.
     */
    public final void saveSettings() {
        SharedPreferences setting = getSharedPreferences("StarBookGLStartUp", MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putInt("ShowMode", showMode);
        // The unparsed field text is stored, so a value below 50 or one that is not a number is
        // kept and goes through loadSettings' own fallback next time.
        editor.putString("Interval", intervalInput.getText().toString());

        for (int index = 0; index < rowCount; index++) {
            String strCmd = commandInputs[index].getText().toString();
            editor.putString("Cmd" + index, strCmd);
            if (index < 4) {
                strCmd = continuousInputs[index].getText().toString();
                editor.putString("CmdC" + index, strCmd);
            }
        }
        // commit writes synchronously before the back handler calls finish.
        editor.commit();
    }

    /**
     * Returns false at the first permission not granted, and true only when every entry of
     * requiredPermissions is granted.
     */
    public final boolean hasStoragePermission() {
        for(int i = 0; i < requiredPermissions.length; i++) {
            int permissionCode = checkSelfPermission(requiredPermissions[i]); // 第一引数にpermissionスコープを指定します。
            if(permissionCode != PackageManager.PERMISSION_GRANTED) {

                //ユーザが手動で拒否にした場合に勝手に許可にしないように。
                boolean showRationaleFlag = shouldShowRequestPermissionRationale(requiredPermissions[i]);

                // trueの場合は拒否された場合（一度拒否したものが該当します）
                if(showRationaleFlag) {
                    // The rationale check is true only after an earlier refusal, so the first
                    // request shows no toast.
                    Toast.makeText(this, "アプリを実行するためには許可が必要です", Toast.LENGTH_LONG).show();
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Overwrites Documents/<fileName> under the external storage root with the text in UTF-8, and
     * reports success or failure by toast.
     */
    public final void writeLogFile(String fileName,String strSave) throws IOException {
        String strDir = Environment.getExternalStorageDirectory().getPath();
        // The Documents directory is used as it is and is not created here; if it does not exist,
        // opening the stream fails and the catch below shows the failure toast.
        File dir = new File(strDir + "/Documents/");
        MediaScannerConnection.scanFile(this, new String[] { dir.getAbsolutePath() + "/" + fileName }, new String[]{"text/plain"}, null);
        // 書き込むファイル
        File file = new File(dir.getAbsolutePath() + "/" + fileName);
        // ファイルアウトプットストリーム
        try (
                FileOutputStream fos = new FileOutputStream(file);
                // ライタ
                OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
                BufferedWriter bw = new BufferedWriter(osw)
        ) {
            // ログファイルに書き込む
            bw.write(strSave);
            // The toast names a fixed file, whatever fileName was passed in.
            bw.flush();
            Toast.makeText(this, "Documentsフォルダに StarBookLog.txt で保存しました", Toast.LENGTH_LONG).show();
        }
        catch(Exception e){
            //ファイル保存に失敗した場合はトーストで通知する。
            e.printStackTrace();
            Toast.makeText(this, "ファイルの保存に失敗しました", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Without SYSTEM_UI_FLAG_HIDE_NAVIGATION or FULLSCREEN, this flag alone hides no system bars;
     * it sets only the immersive behaviour.
     */
    public final void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE);
    }
}
