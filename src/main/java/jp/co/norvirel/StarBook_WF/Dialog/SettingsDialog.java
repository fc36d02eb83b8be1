/*
 * Builds a full-screen settings screen locked to portrait. It draws the header strip and
 * background panels as solid bitmaps sized from the display. Segmented radio buttons write their
 * choice straight into static AppSettings fields. Each row opens a child screen for the mount, the
 * meridian setting, the SSID, firmware, help, support or the privacy page. The PEC menu either
 * queues $MTPEC commands on the shared WiFiCom or starts a one-second Timer countdown; its ticks
 * move to the UI thread, play time-signal sounds from the SoundPool loaded in onCreate, and at
 * zero return a PecStart result and finish. Closing from the header or the Close text reports
 * whether the orientation now differs from the caller's TmpPortrait flag.
 */
package jp.co.norvirel.StarBook_WF.Dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.norvirel.StarBook_WF.R;
import jp.co.norvirel.StarBook_WF.SbglWebView;
import jp.co.norvirel.StarBook_WF.WiFiCom;

import unnamed.AppSettings;

/**
 * 設定画面を表示するダイアログ
 */
public class SettingsDialog extends Activity {

    public AppSettings appState = AppSettings.getInstance();
    /**
     * The shared connection instance. The PEC menu queues $MTPEC commands on it with enqueue, and
     * onActivityResult clears its bLong flag when the firmware screen returns RESULT_OK.
     */
    public WiFiCom wifiCom = WiFiCom.getInstance();
    public boolean isUpdating = false;
    public boolean isSending = false;
    public boolean isConnected = false;
    public boolean isRecording = false;
    public boolean isPlaying = false;

    /**
     * Holds the orientation as it was when onCreate ran, read before the portrait lock is
     * requested. It only picks the width ratio pmaringscale used for the background panel and the
     * separators.
     */
    public boolean isPortrait = false;

    public ImageView headerImage;            // ロゴ部
    public TextView closeText;                // [閉じる] ボタン
    public TextView advancedText;
    public TextView nightVisionLabel;
    public RadioGroup nightViewGroup;
    public RadioButton nightOffButton;
    public RadioButton nightOnButton;
    public TextView starChartLabel;
    public RadioGroup planetGroup;
    public RadioButton planetAltAzButton;
    public RadioButton planetRaDecButton;
    public TextView scrollDirectionLabel;
    public RadioGroup scrollGroup;
    public RadioButton scrollNormalButton;
    public RadioButton scrollInversionButton;
    public TextView pecLabel;
    public TextView pecStatusText;
    /**
     * Set in onCreate from mountModel and gtMxSpeedY. Value 0 shows every row. Values 1 and 2 hide
     * the Advanced row. Value 1 also hides the chart, scroll, meridian and PEC rows.
     */
    public int layoutMode;

    /**
     * Holds the last header bitmap so that createTitleBitmap can recycle it before drawing a
     * replacement.
     */
    public Bitmap titleBitmap = null;
    /**
     * Set from the display metrics in onCreate before createTitleBitmap runs, because that method
     * multiplies its font size by this value.
     */
    public float density = 1;

    /**
     * The orientation flag passed in by the caller. sendRotateResult compares the current
     * orientation against it, and the Advanced row forwards it to SettingsDialog2. It is filled
     * from getBooleanExtra, so it is never null when it is unboxed.
     */
    public Boolean tmpPortrait = false;    // 初期状態の画面縦横フラグを保持

    /**
     * Read from the TenCom extra in onCreate. When the extra is missing it keeps its current value
     * of 0.
     */
    public int tenComMode = 0;

    /**
     * Built in onCreate with at most two simultaneous streams and released in onDestroy. The PEC
     * countdown plays the time-signal ids on it.
     */
    public SoundPool soundPool;
    public int sound1Id;
    public int sound2Id;
    public int timeSignal1Id; //時報音
    public int timeSignal2Id; //時報音(ピーン)

    /**
     * Non-null only between startPecTimer and stopPecTimer. stopPecTimer sets it back to null, so
     * a second stop call does nothing.
     */
    public Timer pecTimer;
    /**
     * Created by showPecCountdown. Each tick rewrites its message, and the final tick dismisses
     * it.
     */
    public AlertDialog countdownDialog;
    /**
     * Seconds left in the PEC countdown. Both record entries set it to 3 before the dialog is
     * built, because the dialog shows this value as its first message.
     */
    public int countdownSeconds;
    public final int maxCountdown = 10;

    // 起動時処理
    public boolean launchDialog = false;

    /**
     * タイトル画像を生成
     *
     * @param width 最大幅
     * @return Bitmapオブジェクト
     */
    public final Bitmap createTitleBitmap(int width) {

        // On the first call the field is still null and nothing is recycled. On a later call the
        // header view may still be showing the old bitmap, so the caller has to install the
        // returned bitmap at once.
        if (titleBitmap != null)
            titleBitmap.recycle();

        // The font is 16 dp, or 20 dp on tablets, converted to pixels. For example, a tablet at
        // density 2.0 gets 40 px text.
        float fsize = 16;
        if (AppSettings.isTablet) fsize = 20;
        fsize = density * fsize;

        /* 文字列の大きさを求める */
        Paint p = new Paint();
        p.setTextSize(fsize);        // フォントサイズ
        Paint.FontMetrics fm = p.getFontMetrics();
        // Gives the line height in pixels. Ascent is negative, so its absolute value is added to
        // the descent.
        int textHeight = (int) (Math.abs(fm.ascent) + fm.descent);
        // 少し大きめに------
        int imgHeight = (int) (textHeight * 2.0f);
        final String title = getResources().getString(R.string.SettingsTitle);
        // The left inset is a quarter of the title's drawn width, so a title 200 px wide starts at
        // x = 50.
        float tx = p.measureText(title) / 4f;
        // 縦方向の中央に配置 -----------
        float ty = (imgHeight - textHeight) / 2f + Math.abs(fm.ascent);

        // The bitmap spans the full width given and twice the text height. The baseline ty centres
        // the text box vertically: a textHeight of 40 gives imgHeight 80 and a 20 px gap above the
        // box.
        Bitmap bmpBuffer = Bitmap.createBitmap(width, imgHeight, Bitmap.Config.ARGB_8888);

        // 描画用のCanvasを作成する
        Canvas cv = new Canvas(bmpBuffer);

        // In night mode the header is filled black, otherwise with the same dark blue that
        // createPanelBitmap uses, so the header and the panel below share one colour.
        int color = 0;

        // 背景色を設定する
        if (AppSettings.nightMode) {
            color = Color.argb(255, 0, 0, 0);
            bmpBuffer.eraseColor(color);
        } else {
            color = Color.argb(255, 25, 77, 122);
            bmpBuffer.eraseColor(color);
        }

        // タイトル部
        color = Color.rgb(100, 50, 0);
        // The title uses the dim night colour rgb(100,50,0), the same one styleTextView and
        // setSeparatorImage use, or cyan by day. The underline below repeats the same choice.
        if (AppSettings.nightMode) {
            p.setColor(color);
        } else {
            p.setColor(Color.CYAN);
        }
        p.setAntiAlias(true);
        cv.drawText(title, tx, ty, p);

        if (AppSettings.nightMode) {
            p.setColor(color);
        } else {
            p.setColor(Color.CYAN);
        }
        // Draws a 2 px line along the last pixel row across the full width to mark the bottom edge
        // of the header.
        p.setStrokeWidth(2);
        cv.drawLine(0, imgHeight - 1, width, imgHeight - 1, p);

        // Kept so that the next call can recycle it.
        titleBitmap = bmpBuffer;

        return bmpBuffer;
    }

    /**
     * パネルの生成
     *
     * @param w パネルの幅
     * @param h パネルの高さ
     * @return 背景パネル
     */
    public final Bitmap createPanelBitmap(final int w, final int h) {

        // 表示用のBitmapを作成する
        Bitmap bmpBuffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        // 背景色を設定する
        if (AppSettings.nightMode) {
            // A plain fill with no drawing, in the same night or day colour as the header.
            // onCreate sizes it to the whole display; onWindowFocusChanged replaces it with one
            // sized to the measured layout below the header.
            bmpBuffer.eraseColor(Color.argb(255, 0, 0, 0));
        } else {
            bmpBuffer.eraseColor(Color.argb(255, 25, 77, 122));
        }

        return bmpBuffer;
    }

    /**
     * テキストパネルの生成
     *
     * @param w パネルの幅
     * @param h パネルの高さ
     * @return 背景パネル
     */
    public final Bitmap createBackgroundBitmap(final float w, final int h) {

        // 表示用のBitmapを作成する
        Bitmap bmpBuffer = Bitmap.createBitmap((int) w, h, Bitmap.Config.ARGB_8888);

        // 背景色を設定する
        int color = Color.argb(255, 30, 45, 60);
        // Uses one fixed colour whatever the night mode. The float width is truncated to int, so
        // 719.6 becomes 719.
        bmpBuffer.eraseColor(color);

        return bmpBuffer;
    }

    /**
     * フルスクリーンモード変更タスク
     */
    public final void hideSystemUi() {
        //ステータスバー・ナビゲーションバーを消す
        final int flag = View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Sticky immersive mode lets a swipe show the bars for a moment without clearing these
        // flags. onCreate sets them first, and onActivityResult sets them again after each child
        // screen returns.
        getWindow().getDecorView().setSystemUiVisibility(flag);
    }


    /**
     * ナイトビューに応じた色合いを適用
     */
    public final void applyThemeColors() {
        // The label colour for night mode. It differs from the rgb(100,50,0) that styleTextView
        // applied earlier, so this method has to run after styleTextView to take effect.
        final int color = Color.rgb(80, 0, 0);
        // Reads nightMode when called, and only the end of onCreate calls it. The Night On/Off
        // buttons therefore change the stored flag but do not repaint this screen. It needs all
        // six buttons and the three labels already looked up.
        if (AppSettings.nightMode) {
            // 選択肢 -----------------------------
            nightOffButton.setTextColor(getResources().getColorStateList(R.color.segment_text_color_night, null));
            nightOnButton.setTextColor(getResources().getColorStateList(R.color.segment_text_color_night, null));
            planetAltAzButton.setTextColor(getResources().getColorStateList(R.color.segment_text_color_night, null));
            planetRaDecButton.setTextColor(getResources().getColorStateList(R.color.segment_text_color_night, null));
            scrollNormalButton.setTextColor(getResources().getColorStateList(R.color.segment_text_color_night, null));
            scrollInversionButton.setTextColor(getResources().getColorStateList(R.color.segment_text_color_night, null));
            nightOffButton.setBackgroundResource(R.drawable.segment_left_night);
            nightOnButton.setBackgroundResource(R.drawable.segment_right_night);
            planetAltAzButton.setBackgroundResource(R.drawable.segment_left_night);
            planetRaDecButton.setBackgroundResource(R.drawable.segment_right_night);
            scrollNormalButton.setBackgroundResource(R.drawable.segment_left_night);
            scrollInversionButton.setBackgroundResource(R.drawable.segment_right_night);
            // テキスト ---------------------------
            nightVisionLabel.setTextColor(color);
            starChartLabel.setTextColor(color);
            scrollDirectionLabel.setTextColor(color);
        } else {
            // 選択肢 -----------------------------
            nightOffButton.setTextColor(getResources().getColorStateList(R.color.segment_text_color, null));
            nightOnButton.setTextColor(getResources().getColorStateList(R.color.segment_text_color, null));
            planetAltAzButton.setTextColor(getResources().getColorStateList(R.color.segment_text_color, null));
            planetRaDecButton.setTextColor(getResources().getColorStateList(R.color.segment_text_color, null));
            scrollNormalButton.setTextColor(getResources().getColorStateList(R.color.segment_text_color, null));
            scrollInversionButton.setTextColor(getResources().getColorStateList(R.color.segment_text_color, null));
            nightOffButton.setBackgroundResource(R.drawable.segment_left);
            nightOnButton.setBackgroundResource(R.drawable.segment_right);
            planetAltAzButton.setBackgroundResource(R.drawable.segment_left);
            planetRaDecButton.setBackgroundResource(R.drawable.segment_right);
            scrollNormalButton.setBackgroundResource(R.drawable.segment_left);
            scrollInversionButton.setBackgroundResource(R.drawable.segment_right);
            // テキスト ---------------------------
            nightVisionLabel.setTextColor(Color.WHITE);
            starChartLabel.setTextColor(Color.WHITE);
            scrollDirectionLabel.setTextColor(Color.WHITE);
        }
    }

    /**
     * PECステータス文字列更新
     */
    public final void updatePecStatusText() {
        // Compares pecStatus by whole value. A value of 1 shows text_pecstat4 and 3 shows
        // text_pecstat3; any other value, including 0, 2 or a negative, keeps text_pecstat0.
        // showPecMenu tests single bits instead.
        String text = getResources().getString(R.string.text_pecstat0);
        if (AppSettings.pecStatus == 1) text = getResources().getString(R.string.text_pecstat4);
        if (AppSettings.pecStatus == 3) text = getResources().getString(R.string.text_pecstat3);
        pecStatusText.setText(text);
    }

    /**
     * PECタイマー開始
     */
    public final void startPecTimer() {
        // Each call creates a new named Timer thread. The countdown is always started right after
        // the dialog is built, so the first tick can update it.
        pecTimer = new Timer("PecControll");
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                tickCountdown();
            }
        };
        // The first tick comes after one second and then once every second. Ticks run on the Timer
        // thread, so tickCountdown passes its work to the UI thread.
        pecTimer.schedule(task, 1000, 1000);
    }

    /**
     * cancel stops future ticks, purge drops the cancelled task, and nulling the field makes a
     * repeated call do nothing. It is called from the final tick and from the countdown's Cancel
     * button.
     */
    public final void stopPecTimer() {
        if (pecTimer != null) {
            pecTimer.cancel();
            pecTimer.purge();
            pecTimer = null;
        }
    }

    /**
     * Starting from 3, the ticks show 2 and 1 and play time_signal_1. At 0 the tick plays
     * time_signal_2, stops the timer, dismisses the dialog and finishes with PecStart set to true.
     */
    public final void tickCountdown() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The value is only changed here on the UI thread, and the dialog message and the
                // zero test both read the updated count.
                countdownSeconds--;
                countdownDialog.setMessage(countdownSeconds + getResources().getString(R.string.unit_sec));
                // Tests for exactly zero. The count always starts positive and drops by one per
                // tick, so it reaches zero.
                if (countdownSeconds == 0) {
                    soundPool.play(timeSignal2Id, 1.0f, 1.0f, 0, 0, 1.0f);
                    stopPecTimer();
                    countdownDialog.dismiss();
                    returnPecStart(true);
                } else {
                    soundPool.play(timeSignal1Id, 1.0f, 1.0f, 0, 0, 1.0f);
                }
            }
        });
    }

    /**
     * Each child screen gets the night flag, the language index and the tablet flag under the keys
     * NightViewColor, ixEnglish and Tablet. Request codes 1003 to 1006 tell them apart, but
     * onActivityResult only acts on 1003.
     */
    public final void openMeridianOver() {
        Intent in = new Intent(SettingsDialog.this, SetMeridianOver.class);
        try {
            in.putExtra("NightViewColor", AppSettings.nightMode);
            in.putExtra("ixEnglish", AppSettings.language);
            in.putExtra("Tablet", AppSettings.isTablet);
            startActivityForResult(in, 1005);
        } catch (Exception ex) {
            // If the launch fails, a toast reports it and the settings screen stays open.
            android.widget.Toast.makeText(SettingsDialog.this, R.string.screen_changes_error, android.widget.Toast.LENGTH_LONG).show();
        }
    }

    public final void openSsidPassword() {
        Intent in = new Intent(SettingsDialog.this, SsidPasswordDialog.class);
        try {
            in.putExtra("NightViewColor", AppSettings.nightMode);
            in.putExtra("ixEnglish", AppSettings.language);
            in.putExtra("Tablet", AppSettings.isTablet);
            // Request code 1004. When this screen returns, onActivityResult only restores full
            // screen.
            startActivityForResult(in, 1004);
        } catch (Exception ex) {
            android.widget.Toast.makeText(SettingsDialog.this, R.string.screen_changes_error, android.widget.Toast.LENGTH_LONG).show();
        }
    }

    public final void openSetMount() {
        Intent in = new Intent(SettingsDialog.this, SetMount.class);
        try {
            in.putExtra("NightViewColor", AppSettings.nightMode);
            in.putExtra("ixEnglish", AppSettings.language);
            in.putExtra("Tablet", AppSettings.isTablet);
            // Request code 1006. As with the meridian and SSID screens, its return only restores
            // full screen.
            startActivityForResult(in, 1006);
        } catch (Exception ex) {
            Toast.makeText(SettingsDialog.this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Recording is offered only when pecValue is at least 0 and trackingMode is 3; otherwise only
     * a reset or an explanation is shown. Bit 0 of pecStatus marks that a recording exists, and
     * bit 1 chooses between the two play labels and commands.
     */
    public final void showPecMenu() {
        Resources res = getResources();

        // For example, pecValue 5 with trackingMode 3 and pecStatus 1 takes the recorded branch
        // and lists record, text_pecplaybtn1, reset and cancel.
        if (AppSettings.pecValue >= 0 && AppSettings.trackingMode == 3) {
            if ((AppSettings.pecStatus & 1) == 0) {    // PEC未記録の場合
                // Index 0 records. Index 1, cancel, matches no case in the switch, so the list
                // only closes.
                final String[] items = {res.getString(R.string.text_pecrecbtn1), res.getString(R.string.action_cancel)};

                new AlertDialog.Builder(SettingsDialog.this)
                        .setTitle(res.getString(R.string.text_peccontrol))
                        .setItems(items, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d("Moon", " Selected:" + which);
                                switch (which) {
                                    case 0:
                                        // The countdown starts from 3. The dialog must exist
                                        // before startPecTimer runs, because the first tick writes
                                        // to it one second later.
                                        countdownSeconds = 3;
                                        showPecCountdown();
                                        startPecTimer();
                                        pecStatusText.setText(getResources().getString(R.string.text_pecrecbtn1));
                                        break;
                                }
                            }
                        }).show();
            } else {                        // PEC記録済の場合
                // The label of the middle item depends on bit 1 of pecStatus. The click handler
                // tests the same bit again, so the label and the command match as long as
                // pecStatus does not change while the list is open.
                final String[] items = {res.getString(R.string.text_pecrecbtn1), ((AppSettings.pecStatus & 2) == 0 ? res.getString(R.string.text_pecplaybtn1) : res.getString(R.string.text_pecplaybtn2)), res.getString(R.string.text_pecreset), res.getString(R.string.action_cancel)};

                new AlertDialog.Builder(SettingsDialog.this)
                        .setTitle(res.getString(R.string.text_peccontrol))
                        .setItems(items, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d("Moon", " Selected:" + which);
                                if (which == 0) {
                                    countdownSeconds = 3;
                                    showPecCountdown();
                                    startPecTimer();
                                    // Unlike the branch with nothing recorded, this one also plays
                                    // time_signal_1 as soon as the countdown appears.
                                    soundPool.play(timeSignal1Id, 1.0f, 1.0f, 0, 0, 1.0f);
                                    pecStatusText.setText(getResources().getString(R.string.text_pecrecbtn1));
                                } else if (which == 1) {
                                    // With bit 1 clear it sends $MTPEC=1 and shows text_pecstat3;
                                    // with bit 1 set it sends $MTPEC=2 and shows text_pecstat4.
                                    // The label is set here at once, without waiting for any
                                    // reply.
                                    if ((AppSettings.pecStatus & 2) == 0) {
                                        wifiCom.enqueue("$MTPEC=1");
                                        pecStatusText.setText(getResources().getString(R.string.text_pecstat3));
                                    } else {
                                        wifiCom.enqueue("$MTPEC=2");
                                        pecStatusText.setText(getResources().getString(R.string.text_pecstat4));
                                    }
                                } else if (which == 2) {
                                    // Index 2 resets by sending $MTPEC=0 and showing the default
                                    // status text. Index 3, cancel, matches none of the tests.
                                    wifiCom.enqueue("$MTPEC=0");
                                    pecStatusText.setText(getResources().getString(R.string.text_pecstat0));
                                }
                            }
                        }).show();
            }
        } else {
            // When pecValue is below zero, its message wins even if trackingMode is also not 3.
            String errorText = (AppSettings.pecValue < 0 ? res.getString(R.string.text_notdetectzeropoint) : res.getString(R.string.text_notstarTracking));
            // When nothing is recorded, a non-cancelable box with only OK explains why recording
            // is not available.
            if ((AppSettings.pecStatus & 1) == 0) {    // PEC未記録の場合
                new AlertDialog.Builder(SettingsDialog.this)
                        .setTitle(res.getString(R.string.text_peccontrol))
                        .setMessage(errorText)
                        .setPositiveButton(R.string.action_ok, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setCancelable(false)
                        .show();
            } else                        // PEC記録済の場合
            {
                // A recording exists, so reset stays available even though recording does not.
                final String[] items = {res.getString(R.string.text_pecreset), res.getString(R.string.action_cancel)};

                new AlertDialog.Builder(SettingsDialog.this)
                        .setTitle(res.getString(R.string.text_peccontrol))
                        .setItems(items, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d("Moon", " Selected:" + which);
                                if (which == 0) {
                                    wifiCom.enqueue("$MTPEC=0");
                                    pecStatusText.setText(getResources().getString(R.string.text_pecstat0));
                                }
                            }
                        }).show();
            }
        }
    }

    /**
     * Builds the non-cancelable countdown box from the current countdownSeconds, so the caller
     * sets that value first. Its Cancel button stops the timer and closes the box. The activity
     * stays open and pecStatusText keeps the record label.
     */
    public final void showPecCountdown() {
        Resources res = getResources();

        countdownDialog = new AlertDialog.Builder(SettingsDialog.this)
                .setTitle(res.getString(R.string.text_pecrecstart))
                .setMessage(countdownSeconds + res.getString(R.string.unit_sec))
                .setPositiveButton(R.string.action_cancel, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // カウントダウンを中止する
                        stopPecTimer();
                    }
                })
                .setCancelable(false)
                .show();

    }

    /**
     * Returns RESULT_OK with a PecStart boolean to the caller and finishes. The only caller is the
     * final countdown tick, which passes true.
     */
    public final void returnPecStart(boolean startFlag) {
        final Intent intent = new Intent();
        intent.putExtra("PecStart", startFlag);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     *        firmeware表示
     */
    public final void openFirmware() {
        // Request code 1003. A RESULT_OK return clears wifiCom.bLong in onActivityResult.
        Intent in = new Intent(this, UpdateFirmeware.class);
        try {
            in.putExtra("NightViewColor", AppSettings.nightMode);
            in.putExtra("ixEnglish", AppSettings.language);
            in.putExtra("Tablet", AppSettings.isTablet);
            startActivityForResult(in, 1003);
        } catch (Exception ex) {
            Toast.makeText(this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * ＨＥＬＰ表示
     */
    public final boolean openHelp() {
        Intent in = new Intent(this, SbglWebView.class);
        try {
            // Language indexes 0 to 5 map to help_jp, help_en, help_fr, help_de, help_it and
            // help_es. Any other index keeps the help_en default set here.
            String url = "file:///android_asset/help_en.html";
            switch (AppSettings.language) {
                case 0:
                    url = "file:///android_asset/help_jp.html";
                    break;
                case 1:
                    url = "file:///android_asset/help_en.html";
                    break;
                case 2:
                    url = "file:///android_asset/help_fr.html";
                    break;
                case 3:
                    url = "file:///android_asset/help_de.html";
                    break;
                case 4:
                    url = "file:///android_asset/help_it.html";
                    break;
                case 5:
                    url = "file:///android_asset/help_es.html";
                    break;
            }

            in.putExtra("URL", url);

            Resources res = getResources();
            in.putExtra("Title", res.getString(R.string.action_help));
            startActivity(in);

        } catch (Exception ex) {
            Toast.makeText(this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
        }

        // Returns true whether or not the launch succeeded.
        return true;
    }

    /**
     * Privacy Policy 表示
     *
     * @return 常にtrue
     */
    public final boolean openPrivacyPolicy() {
        // Opens the privacy page in SbglWebView, passing URL and Title extras. A failed launch
        // shows a toast, and the method still returns true.
        Intent in = new Intent(this, SbglWebView.class);
        try {
            if (AppSettings.language == 1) in.putExtra("URL", "https://www.scope-maker.example/privacy_policy_2/");
            else in.putExtra("URL", "https://www.scope-maker.example/privacy_policy_2/");

            Resources res = getResources();
            in.putExtra("Title", res.getString(R.string.Privacy_Page));
            startActivity(in);

        } catch (Exception ex) {
            Toast.makeText(this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
        }

        return true;
    }

    /**
     * Support 表示
     *
     * @return 常にtrue
     */
    public final boolean openSupportPage() {
        Intent in = new Intent(this, SbglWebView.class);
        try {
            String url = "https://www.scope-maker.example/app/";
            // Language 0 keeps the default page, and every index from 1 upward switches to the
            // other page.
            if (AppSettings.language >= 1) url = "https://www.scope-maker.example/en/";

            in.putExtra("URL", url);

            Resources res = getResources();
            in.putExtra("Title", res.getString(R.string.Support_Page));
            startActivity(in);

        } catch (Exception ex) {
            Toast.makeText(this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
        }

        return true;
    }

    /**
     * 画面縦横戻しボタン処理
     *
     * @return 常にtrue
     */
    public final boolean sendRotateResult() {
        // 結果渡す ---------------------------------
        boolean isRotation = false;
        // Only sets the result, so the caller has to call finish() afterwards. isRotation is true
        // when the current orientation differs from tmpPortrait: opened with tmpPortrait false and
        // now in portrait, it reports true.
        final int orientation = getResources().getConfiguration().orientation;
        final boolean portrait = orientation == Configuration.ORIENTATION_PORTRAIT;
        if (portrait != tmpPortrait) isRotation = true;
        final Intent data = new Intent();
        data.putExtra("Rotate", isRotation);
        setResult(Activity.RESULT_OK, data);
        return true;
    }

    /**
     * テキスト用のimageViewセパレータを生成
     *
     * @param separater セパレータ
     * @param width     バー幅
     */
    public final void setSeparatorImage(ImageView separater, float width) {
        // Makes a bar one pixel high at the given width, truncated to int, in the night text
        // colour or white. A width below 1 truncates to 0, and createBitmap throws.
        Bitmap ba = Bitmap.createBitmap((int) width, 1, Bitmap.Config.ARGB_8888);

        if (AppSettings.nightMode) {
            ba.eraseColor(Color.rgb(100, 50, 0));
        } else {
            ba.eraseColor(Color.WHITE);            // WHITE
        }

        separater.setImageBitmap(ba);
    }

    /**
     * テキストビューの書式設定
     *
     * @param text     TextViewObject
     * @param textSize テキストサイズ
     * @param string   文字列
     * @param stateful trueの場合クリック可能にする
     */
    public final void styleTextView(TextView text, float textSize, String string, boolean stateful) {
        // The size is in sp, the default unit of TextView.setTextSize.
        text.setTextSize(textSize);

        // Night mode keeps rgb(100,50,0) and day mode uses white. applyThemeColors later overrides
        // the colour of three of these labels.
        int color = Color.rgb(100, 50, 0);
        if (AppSettings.nightMode) {
            ;
        } else {
            color = Color.WHITE;
        }
        text.setTextColor(color);
        text.setText(string);

        // Every styled text gets the stateful background, whether it is clickable or not.
        text.setBackgroundResource(R.drawable.dialog_stateful);

        // Only turns clicking on. Passing false leaves the clickable state from the layout as it
        // is rather than turning it off.
        if (stateful) {
            text.setClickable(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from the firmware screen, request 1003, changes anything. Every other
        // return just restores full screen below.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1003:    // ファームウェア更新
                    wifiCom.bLong = false;
                    break;
            }
        }

        // フルスクリーンモードに戻す
        hideSystemUi();
    }

    /**
     * Activityが最初に作られたときに呼ばれる。
     * 各種初期化処理を行う。
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);    // Need to use (Window.FEATURE_NO_TITLE) before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Window属性にフルスクリーン化を付け加える。
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        int orientation = getResources().getConfiguration().orientation;
        isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;

        // The lock is requested after isPortrait has read the starting orientation, so isPortrait
        // reflects how the screen was entered.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Intent it = getIntent();
        // Missing extras keep their defaults: TenCom stays 0, and TmpPortrait and LaunchDialog
        // become false.
        tenComMode = it.getIntExtra("TenCom", tenComMode);
        tmpPortrait = it.getBooleanExtra("TmpPortrait", false);
        launchDialog = it.getBooleanExtra("LaunchDialog", false);

        Display dd = getWindowManager().getDefaultDisplay();
        Point sizePoint = new Point();
        // The display size in pixels. It sizes the header, the panels and the separators before
        // the layout has been measured.
        dd.getSize(sizePoint);

        int wWidth = sizePoint.x;
        int wHeight = sizePoint.y;

        // Gives 0 unless mountModel is 6. In that case it gives 2, or 1 when gtMxSpeedY is also 0.
        layoutMode = 0;
        if (AppSettings.mountModel == 6) {
            layoutMode = 2;
            if (AppSettings.gtMxSpeedY == 0) {
                layoutMode = 1;
            }
        }

        // Both the tablet and the phone layout must define every view id looked up below, or the
        // casts and calls fail.
        if (AppSettings.isTablet) {
            setContentView(R.layout.settings_dialog_tablet);
        } else {
            setContentView(R.layout.settings_dialog);
        }

        density = getResources().getDisplayMetrics().density;
        float textSize = 14.0f;
        if (AppSettings.isTablet) textSize = 22.0f;
        // smallScreen overrides the tablet size, so a small-screen tablet gets 14 rather than 22.
        if (AppSettings.smallScreen) textSize = 14.0f;

        // ロゴ部 ----------------------------------
        headerImage = (ImageView) findViewById(R.id.imageView1);
        // density has to be set before this call because createTitleBitmap scales its font by it.
        Bitmap hdBitmap = createTitleBitmap(wWidth);
        headerImage.setImageBitmap(hdBitmap);
        // Tapping the header does the same as Close: it sets the rotation result and then
        // finishes.
        headerImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 結果渡す ---------------------------------
                sendRotateResult();
                SettingsDialog.this.finish();
            }
        });

        // 本体背景パネル -----------------------------
        float pmaringscale = 0.8f;            // 画像幅と画面幅の割合
        // Panel width ratio: 0.8 for a phone in landscape, 0.7 for a tablet in landscape, 0.95 for
        // a phone in portrait and 0.9 for a tablet in portrait. A portrait phone 1080 px wide gets
        // separators 1026 px wide.
        if (AppSettings.isTablet) pmaringscale = 0.7f;
        if (isPortrait) pmaringscale = 0.95f;
        if (isPortrait) {
            if (AppSettings.isTablet) pmaringscale = 0.9f;
        }
        ImageView blackPanel = (ImageView) findViewById(R.id.imageView2);
        // The first panel fills the whole display. onWindowFocusChanged redraws it at the layout's
        // size minus the header.
        Bitmap blbitmap = createPanelBitmap(wWidth, wHeight);
        blackPanel.setImageBitmap(blbitmap);

        // 背景イメージ -----------------------------
        ImageView bottomlayout = (ImageView) findViewById(R.id.imageLayout);
        int h = wHeight;                        // 縦の幅は最大にする
        int w = (int) (wWidth * pmaringscale);    // 画像パネルの幅は少し中央へ寄せる
        Bitmap bbm = createBackgroundBitmap(w, h);
        bottomlayout.setImageBitmap(bbm);
        // The background image is built and sized but left INVISIBLE, so it takes space without
        // being drawn.
        bottomlayout.setVisibility(View.INVISIBLE);

        // Segment buttons use 80% of the label size: 14 gives 11.2 and 22 gives 17.6.
        float fontSize = textSize * 0.8f;

        // 閉じる ------------------------------------
        int color = Color.rgb(100, 50, 0);
        closeText = (TextView) findViewById(R.id.textView10);
        styleTextView(closeText, textSize, getResources().getString(R.string.action_close), true);
        closeText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 結果渡す ---------------------------------
                sendRotateResult();
                SettingsDialog.this.finish();

            }
        });

        // Advanced 表示 --------------------------
        advancedText = (TextView) findViewById(R.id.textView11);
        styleTextView(advancedText, textSize, getResources().getString(R.string.SettingsAdv), true);
        advancedText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // SettingsDialog2を開くとき回転情報を渡す
                Intent in = new Intent(SettingsDialog.this, SettingsDialog2.class);
                try {
                    in.putExtra("IxEnglish", AppSettings.language);
                    in.putExtra("Tablet", AppSettings.isTablet);
                    in.putExtra("TmpPortrait", tmpPortrait);
                    startActivityForResult(in, 1002);
                } catch (Exception ex) {
                    android.widget.Toast.makeText(SettingsDialog.this, R.string.screen_changes_error, android.widget.Toast.LENGTH_LONG).show();
                }
            }
        });

        // レイアウトモードによってはAdvancedを隠す
        if (layoutMode != 0) {
            // INVISIBLE keeps the view's space in the layout, so the rows below do not move.
            advancedText.setVisibility(View.INVISIBLE);
        }

        // ナイトビュー -----------------------------
        nightVisionLabel = (TextView) findViewById(R.id.textView1);
        styleTextView(nightVisionLabel, textSize, getResources().getString(R.string.NightVision), false);
        nightViewGroup = (RadioGroup) findViewById(R.id.segment1);

        nightOffButton = (RadioButton) findViewById(R.id.segment1l);
        nightOffButton.setTextSize(fontSize);
        nightOffButton.setText(getResources().getString(R.string.action_off));
        nightOffButton.setClickable(true);
        nightOffButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Writes the global flag at once. The colours on this screen stay as they were
                // until it is built again.
                AppSettings.nightMode = false;
            }
        });

        nightOnButton = (RadioButton) findViewById(R.id.segment1r);
        nightOnButton.setTextSize(fontSize);
        nightOnButton.setText(getResources().getString(R.string.action_on));
        nightOnButton.setClickable(true);
        nightOnButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppSettings.nightMode = true;
            }
        });

        // The starting selection follows the stored value. check() does not fire the
        // OnClickListeners, so nothing is written back here.
        nightViewGroup.check(AppSettings.nightMode ? R.id.segment1r : R.id.segment1l);

        // 惑星の座標モード -----------------------------
        starChartLabel = (TextView) findViewById(R.id.textView3);
        styleTextView(starChartLabel, textSize, getResources().getString(R.string.starchart_mode), false);
        planetGroup = (RadioGroup) findViewById(R.id.segment3);

        planetAltAzButton = (RadioButton) findViewById(R.id.segment3l);
        planetAltAzButton.setTextSize(fontSize);
        planetAltAzButton.setText(getResources().getString(R.string.PlanetAltAz));
        planetAltAzButton.setClickable(true);
        planetAltAzButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // AltAz stores 1 and RaDec stores 2. When the screen opens, any value other than 2
                // selects AltAz.
                AppSettings.raDecLine = 1;
            }
        });

        planetRaDecButton = (RadioButton) findViewById(R.id.segment3r);
        planetRaDecButton.setTextSize(fontSize);
        planetRaDecButton.setText(getResources().getString(R.string.PlanetRaDec));
        planetRaDecButton.setClickable(true);
        planetRaDecButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppSettings.raDecLine = 2;
            }
        });

        planetGroup.check(AppSettings.raDecLine == 2 ? R.id.segment3r : R.id.segment3l);

        // スクロール方向選択
        scrollDirectionLabel = (TextView) findViewById(R.id.textViewM);
        styleTextView(scrollDirectionLabel, textSize, getResources().getString(R.string.scroll_direction), false);
        scrollGroup = (RadioGroup) findViewById(R.id.segmentM);

        scrollNormalButton = (RadioButton) findViewById(R.id.segmentMl);
        scrollNormalButton.setTextSize(fontSize);
        scrollNormalButton.setText(getResources().getString(R.string.scroll_normal));
        scrollNormalButton.setClickable(true);
        scrollNormalButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stores the scroll choice straight into the global flag, just like the night
                // buttons do.
                AppSettings.invertMove = false;
            }
        });

        scrollInversionButton = (RadioButton) findViewById(R.id.segmentMr);
        scrollInversionButton.setTextSize(fontSize);
        scrollInversionButton.setText(getResources().getString(R.string.scroll_inversion));
        scrollInversionButton.setClickable(true);
        scrollInversionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppSettings.invertMove = true;
            }
        });
        // The starting selection follows invertMove. The click listeners write the value only when
        // the user taps.
        scrollGroup.check(AppSettings.invertMove ? R.id.segmentMr : R.id.segmentMl);

        // 選択肢（separator）-----------------------
        int wWidth2 = (int) (wWidth * pmaringscale);
        ImageView sepalater2 = (ImageView) findViewById(R.id.imageSepalater3);
        setSeparatorImage(sepalater2, wWidth2);

        // 選択肢（separator2）-----------------------
        ImageView sepalater3 = (ImageView) findViewById(R.id.imageSepalater4);
        setSeparatorImage(sepalater3, wWidth2);

        // 設定 ------------------------------------
        // 架台
        // 架台モード ボタン
        ImageButton mountSet = (ImageButton) findViewById(R.id.imageButtonMount);
        // The dimmed arrow is the default and is replaced by the bright one when night mode is
        // off.
        int mpmount = R.drawable.arrow_192d;        // ナイトビューの場合
        if (!AppSettings.nightMode) { mpmount = R.drawable.arrow_192; }
        mountSet.setImageResource(mpmount);        //▶
        mountSet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openSetMount();
            }
        });

        // 架台切り替え テキスト
        TextView mountText = (TextView) findViewById(R.id.textViewMount);
        styleTextView(mountText, textSize, getString(R.string.title_name_setmount), true);
        mountText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openSetMount();
            }
        });

        // 設定 ------------------------------------
        // MERIDIAN OVER
        // MERIDIAN OVER ボタン
        ImageButton meriSet = (ImageButton) findViewById(R.id.imageButtonMeridian);
        meriSet.setImageResource(AppSettings.nightMode ? R.drawable.arrow_192d : R.drawable.arrow_192);        //▶
        meriSet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openMeridianOver();
            }
        });

        // MERIDIAN OVER 切り替え テキスト
        TextView meriText = (TextView) findViewById(R.id.textViewMeridian);
        styleTextView(meriText, textSize, getString(R.string.title_name_meridianoverOver), true);
        meriText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openMeridianOver();
            }
        });

        // MERIDIAN OVER 非表示設定
        if (AppSettings.meridianOverHidden) {
            meriSet.setVisibility(View.INVISIBLE);
            meriText.setVisibility(View.INVISIBLE);
        }

        // 設定 ------------------------------------
        // SSID PASSWORD
        // SSID PASSWORD ボタン
        ImageButton ssidSet = (ImageButton) findViewById(R.id.imageButtonSsid);
        ssidSet.setImageResource(AppSettings.nightMode ? R.drawable.arrow_192d : R.drawable.arrow_192);        //▶
        ssidSet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openSsidPassword();
            }
        });

        // SSID PASSWORD テキスト
        TextView ssidText = (TextView) findViewById(R.id.textViewSsid);
        styleTextView(ssidText, textSize, getResources().getString(R.string.menu_ssid_password), true);
        ssidText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openSsidPassword();
            }
        });

        // -------------------------------------
        // Firmware Update
        ImageButton firmSet = (ImageButton) findViewById(R.id.imageButtonFirm);
        firmSet.setImageResource(AppSettings.nightMode ? R.drawable.arrow_192d : R.drawable.arrow_192);        //▶
        firmSet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openFirmware();
            }
        });

        TextView firmText = (TextView) findViewById(R.id.textViewFirm);
        styleTextView(firmText, textSize, getString(R.string.menu_firmeware), true);
        firmText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openFirmware();
            }
        });

        // -------------------------------------
        // PEC制御
        pecLabel = (TextView) findViewById(R.id.textViewPec);
        styleTextView(pecLabel, textSize, getString(R.string.text_peccontrol), true);
        pecLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPecMenu();
            }
        });
        // Starts with the text_pecstat0 text, and updatePecStatusText corrects it right after.
        pecStatusText = (TextView) findViewById(R.id.textViewPec2);
        styleTextView(pecStatusText, textSize, getString(R.string.text_pecstat0), true);
        pecStatusText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPecMenu();
            }
        });

        updatePecStatusText();

        // Layout mode 1 hides the chart, scroll, meridian and PEC rows while keeping their space.
        if (layoutMode == 1) {
            starChartLabel.setVisibility(View.INVISIBLE);
            planetGroup.setVisibility(View.INVISIBLE);
            scrollDirectionLabel.setVisibility(View.INVISIBLE);
            scrollGroup.setVisibility(View.INVISIBLE);
            meriSet.setVisibility(View.INVISIBLE);
            meriText.setVisibility(View.INVISIBLE);
            pecLabel.setVisibility(View.INVISIBLE);
            pecStatusText.setVisibility(View.INVISIBLE);
        }

        // HELP ------------------------------------
        ImageButton helpSet = (ImageButton) findViewById(R.id.imageButton5);
        helpSet.setImageResource(AppSettings.nightMode ? R.drawable.arrow_192d : R.drawable.arrow_192);
        helpSet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openHelp();
            }
        });

        TextView helpText = (TextView) findViewById(R.id.textView5);
        styleTextView(helpText, textSize, getResources().getString(R.string.Help), true);
        // color still holds rgb(100,50,0) from earlier, so this repeats the colour styleTextView
        // already applied.
        helpText.setTextColor(AppSettings.nightMode ? color : Color.WHITE);
        helpText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openHelp();
            }
        });

        // Support
        // Support ボタン
        ImageButton supportSet = (ImageButton) findViewById(R.id.imageButton6);
        int spSupport = R.drawable.arrow_192d;        // ナイトビューの場合
        if (!AppSettings.nightMode) { spSupport = R.drawable.arrow_192; }    // 明るい場合
        supportSet.setImageResource(spSupport);        //▶
        supportSet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openSupportPage();
            }
        });

        // Support テキスト
        TextView spText = (TextView) findViewById(R.id.textView6);
        styleTextView(spText, textSize, getResources().getString(R.string.Support_Page), true);
        spText.setTextColor(AppSettings.nightMode ? color : Color.WHITE);
        spText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openSupportPage();
            }
        });

        // Privacy Policy
        // Privacy Policy ボタン
        ImageButton pPolicySet = (ImageButton) findViewById(R.id.imageButton7);
        int ppPolicy = R.drawable.arrow_192d;        // ナイトビューの場合
        if (!AppSettings.nightMode) { ppPolicy = R.drawable.arrow_192; }    // 明るい場合
        pPolicySet.setImageResource(ppPolicy);        //▶
        pPolicySet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openPrivacyPolicy();
            }
        });

        // Privacy Policy テキスト
        TextView ppText = (TextView) findViewById(R.id.textView7);
        styleTextView(ppText, textSize, getResources().getString(R.string.Privacy_Page), true);
        ppText.setTextColor(AppSettings.nightMode ? color : Color.WHITE);
        ppText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openPrivacyPolicy();
            }
        });

        // バージョン情報 ---------------------------
        // 選択肢（separator）-----------------------
        ImageView sepalater5 = (ImageView) findViewById(R.id.imageSepalater5);
        setSeparatorImage(sepalater5, wWidth2);

        TextView versionText = (TextView) findViewById(R.id.textViewVer);
        styleTextView(versionText, textSize, getResources().getString(R.string.version_info), true);

        // Falls back to "---" when the package lookup fails.
        String appVersion = getAppVersion(this);
        String tmpStr = "Appli: " + appVersion;
        versionText = (TextView) findViewById(R.id.textViewVer1);
        styleTextView(versionText, textSize, tmpStr, false);

        versionText = (TextView) findViewById(R.id.textViewVer2);
        tmpStr = "Wireless Unit: " + AppSettings.firmwareVersion;
        // firmwareVersion is appended as stored, so a null value shows as "null".
        styleTextView(versionText, textSize, tmpStr, true);

        // PEC音
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        // MAX_STREAMSは最大同時再生数
        soundPool = new SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .setMaxStreams(2).build();

        // ２つ目の引数はリソースID ３つ目は優先度
        sound1Id = soundPool.load(this, R.raw.sound1, 1);
        sound2Id = soundPool.load(this, R.raw.sound2, 1);
        // load is asynchronous. A play call made before loading finishes plays nothing and returns
        // 0.
        timeSignal1Id = soundPool.load(this, R.raw.time_signal_1, 1);
        timeSignal2Id = soundPool.load(this, R.raw.time_signal_2, 1);

        // ナイトビューを反映 -----------------------
        applyThemeColors();

        // The last step of onCreate hides the system bars once the content view is in place.
        hideSystemUi();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the pool built in onCreate together with all four sounds loaded into it.
        soundPool.release(); // the sounds loaded in onCreate
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every gain and loss of focus, after layout, so getWidth and getHeight return
        // measured sizes here. Each call allocates a new panel bitmap as tall as the layout minus
        // the header.
        super.onWindowFocusChanged(hasFocus);
        // 本体背景パネル -----------------------------

        RelativeLayout rl = (RelativeLayout) findViewById(R.id.relativeLayout1);
        int w = rl.getWidth();
        int h = rl.getHeight();
        h -= headerImage.getHeight();
        ImageView blackPanel = (ImageView) findViewById(R.id.imageView2);
        Bitmap blbitmap = createPanelBitmap(w, h);
        blackPanel.setImageBitmap(blbitmap);
    }

    /**
     * Task - ソフトウェアバージョン
     */
    public String getAppVersion(final Activity ac) {

        final String versionN = "---";
        // 自アプリのバージョン取得用 ------------------
        try {
            final PackageManager pm = ac.getPackageManager();

            final String myPackageName = ac.getPackageName();

            // Returns the versionName from the manifest as it is, which can be null when none is
            // set. Only NameNotFoundException falls through to "---".
            final PackageInfo packageInfo = pm.getPackageInfo(myPackageName, PackageManager.GET_META_DATA);

            final String versionName = packageInfo.versionName;

            return versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return versionN;
    }
}
