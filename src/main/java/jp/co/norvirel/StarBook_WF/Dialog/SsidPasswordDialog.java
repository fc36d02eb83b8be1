/*
 * An Activity that edits the Wi-Fi SSID, password and channel held in static AppSettings fields.
 * onCreate builds and colours the views for night or day mode and fills the fields from
 * AppSettings. The setting button validates the input and stores it, and the channel button opens
 * a NumberPickerPopup that reports back through onValueSelected. Each of these sets a step counter
 * and shows the progress bar. A 20 ms Timer, started in onResume and cancelled in onPause, runs
 * updateProgressState on the UI thread. That method raises the matching pending flag on appState
 * and hides the bar once the flag reads false again. Closing sets RESULT_OK with an empty intent
 * and finishes.
 */
package jp.co.norvirel.StarBook_WF.Dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.norvirel.StarBook_WF.R;
import jp.co.norvirel.StarBook_WF.WiFiCom;

import unnamed.AppSettings;

public class SsidPasswordDialog extends Activity implements
		NumberPickerPopup.OnValueSelectedListener {
	private WiFiCom wifiCom = WiFiCom.getInstance();
	private AppSettings appState = AppSettings.getInstance();
	private boolean nightMode;
    private String rangeText;
	private float rangeStart;
	private float rangeEnd;
	/**
	 * Set by showChannelMenu before the picker opens and read back in onValueSelected, which acts
	 * only when it is 0.
	 */
	private int mode;
	private PopupWindow popup;
	private TextView closeText;
	private Button settingButton;
	private Button channelButton;
	private TextView infoText;
	private Bitmap titleBitmap;
	/**
	 * Reused as scratch space for the progress bar's x and y each time the bar is placed over a
	 * button.
	 */
	private PointF popupAnchor = new PointF(0, 0);
	private ProgressBar progressBar;
	private ImageView headerImage;
	/**
	 * Each step counter runs 0 (idle), then 1 (set by a UI event), then 2 (waiting for the
	 * AppSettings pending flag to clear), and is advanced only inside updateProgressState.
	 */
	private int ssidStep = 0;
	private int channelStep = 0;
	private Timer updateTimer;

	private boolean portrait = false;
	private EditText ssidEdit;
	private EditText passwordEdit;
	private String ssid;
	private String password;

	private float density = 1.0f;

	private Boolean locked = false;
	/**
	 * These are fallback sizes; onCreate replaces them with the intent extras and then with the
	 * real display size.
	 */
	private int dispWidth = 480;
	private int dispHeight = 320;

	private int accentColor = Color.rgb(200, 100, 0);
	/**
	 * A picker index i maps to channels[i], so index 0 is channel 1 and index 10 is channel 11.
	 */
	private int[] channels = {1,2,3,4,5,6,7,8,9,10,11 };

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ActionBarを消す
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		// ウィンドウ表示域を大きくする
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Read before the orientation is locked to portrait, so it reflects the orientation at
		// launch and drives the panel width factor below.
		int orientation = getResources().getConfiguration().orientation;
		portrait = (orientation == Configuration.ORIENTATION_PORTRAIT) ? true
				: false;
		// 縦固定
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// ソフトキーボードを常に表示する
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		// 引数をもらう
		Intent i = getIntent();

		// 赤か、青
		nightMode = i.getBooleanExtra("NightViewColor", true);
		dispWidth = i.getIntExtra("DispWidth", dispWidth);
		dispHeight = i.getIntExtra("DispHeight", dispHeight);
		Display disp = getWindowManager().getDefaultDisplay();
		Point p = new Point();
		disp.getSize(p);
		// The real display size replaces the extras read just above, so every bitmap is sized to
		// the actual screen.
		dispWidth = p.x;
		dispHeight = p.y;

		if (AppSettings.isTablet) {
			setContentView(R.layout.ssid_password_dialog_tablet);
		} else {
			setContentView(R.layout.ssid_password_dialog);
		}

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		density = metrics.density;
		// The net result is that a phone always gets 16. A tablet gets 22 unless smallScreen is
		// set, which drops it to 16.
		float textSize = AppSettings.isTablet ? 22.0f : 16.0f;
		textSize = AppSettings.smallScreen ? 16.0f : textSize;
		textSize = AppSettings.isTablet ? textSize : AppSettings.textSizeMode > 0 ? 16.0f : textSize;

		ImageView iv = (ImageView) findViewById(R.id.imageView1);
		headerImage = iv;
		titleBitmap = createTitleBitmap(dispWidth);
		headerImage.setImageBitmap(titleBitmap);
		iv = (ImageView) findViewById(R.id.imageView2);
		// A full-screen opaque backdrop; onWindowFocusChanged replaces it once the layout has been
		// measured.
		iv.setImageBitmap(createBlackBitmap(dispWidth, dispHeight));

		/////////////////////////////////////////

		float fpanel = portrait ? (AppSettings.isTablet ? 0.9f : 0.95f) : 0.7f;
		ImageView iviewpanel = (ImageView) findViewById(R.id.imageLayout);
		iviewpanel.setImageBitmap(createPanelBitmap(dispWidth * fpanel, dispHeight));
		iviewpanel.setVisibility(View.INVISIBLE);

		/////////////////////Close /////////////////////
		TextView tv;
		closeText = tv = (TextView) findViewById(R.id.textView10);
		styleTextView(tv, textSize, getResources().getString(R.string.action_close), true);
		tv.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// setOkResult returns true unconditionally, so every tap sets RESULT_OK
						// and finishes the activity.
						if (confirmClose(SsidPasswordDialog.this)) {
							finish();
						}
					}
				}
		);

		// The edit fields start from the values stored in AppSettings, and validateInput writes
		// the trimmed values back there.
		ssid = AppSettings.wifiSsid;
		password = AppSettings.wifiPassword;

		/////////////////////ＳＳＩＤ/////////////////////
		ImageButton ib = (ImageButton) findViewById(R.id.imageButton2);
		ib.setVisibility(View.INVISIBLE);

		tv = (TextView) findViewById(R.id.textView2t);
		styleTextView(tv, textSize, getResources().getString(R.string.ssid_ssid), true);

		EditText et = (EditText) findViewById(R.id.editView2n);
		styleEditText(et, textSize, ssid);
		ssidEdit = et;

		/////////////////////パスワード /////////////////////
		ib = (ImageButton) findViewById(R.id.imageButton3);
		ib.setVisibility(View.INVISIBLE);

		tv = (TextView) findViewById(R.id.textView3t);
		styleTextView(tv, textSize, getResources().getString(R.string.ssid_password), true);

		et = (EditText) findViewById(R.id.editView3n);
		styleEditText(et, textSize, password);
		passwordEdit = et;

		/////////////////////設定 /////////////////////
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		progressBar.setVisibility(View.INVISIBLE);

		Button button;
		settingButton = button = (Button) findViewById(R.id.button4);
		button.setBackgroundResource(nightMode ? R.drawable.rectangle_selector : R.drawable.rectangle_w_selector);
		button.setTextColor(nightMode ? accentColor : Color.WHITE);
		button.setText(getResources().getString(R.string.ssid_setting));
		button.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Taps are ignored while wifiCom is offline.
						if (getWifiCom(SsidPasswordDialog.this).offline)
							return;
						// validateInput shows a toast for each field that fails and stores the
						// values only when both pass. Only then is the bar shown and ssidStep set
						// to 1 for the next timer tick to pick up.
						if (checkInput(SsidPasswordDialog.this)) {
							anchorProgress(SsidPasswordDialog.this, getSettingButton(SsidPasswordDialog.this));
							ssidStep = 1;
						}
					}
				}
		);

		/////////////////////仕切り/////////////////////
		iv = (ImageView) findViewById(R.id.imageSepalater1);
		fillSeparator(iv, dispWidth * fpanel);

		/////////////////////Wifiチャンネル /////////////////////
		channelButton = button = (Button) findViewById(R.id.button5);
		button.setBackgroundResource(nightMode ? R.drawable.rectangle_selector : R.drawable.rectangle_w_selector);
		button.setTextColor(nightMode ? accentColor : Color.WHITE);
		button.setText(getResources().getString(R.string.ssid_setting));
		// Replaces the label set just above with the current channel; for example, channel 6 shows
		// "6 CH".
		button.setText(String.format("%d CH", AppSettings.wifiChannel));
		button.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Mode 0 selects the channel picker, the only mode that onValueSelected
						// acts on.
						openChannelMenu(SsidPasswordDialog.this, 0, v);
					}
				}
		);

		tv = (TextView) findViewById(R.id.textView5);
		styleTextView(tv, textSize, getResources().getString(R.string.ssid_wifi_chno), true);
		tv.setTextColor(nightMode ? accentColor : Color.WHITE);

		/////////////////////仕切り/////////////////////
		iv = (ImageView) findViewById(R.id.imageSepalater2);
		fillSeparator(iv, dispWidth * fpanel);

		/////////////////////注意/////////////////////
		tv = infoText = (TextView) findViewById(R.id.textView6);
		tv.setTextColor(nightMode ? accentColor : Color.WHITE);
		tv.setTextSize(textSize * 0.8f);
		String messageStr = getResources().getString(R.string.ssid_info1);
		tv.setText(messageStr + "\n" + getResources().getString(R.string.ssid_info2));

		hideSystemUi();
	}

	@Override
	public void onPause() {
		super.onPause();
		// A cancelled Timer cannot be scheduled again, which is why onResume creates a new one
		// each time.
		updateTimer.cancel();
	}

	@Override
	public void onResume() {
		super.onResume();

		// 更新ループ
		updateTimer = new Timer("StarChartUpdate");
		// Runs on the Timer's own thread every 20 ms after a 20 ms delay; updateProgressState
		// moves the actual work onto the UI thread.
		updateTimer.scheduleAtFixedRate(
				new TimerTask() {
					@Override
					public void run() {
						tickUpdate(SsidPasswordDialog.this);
					}
				}, 20, 20);
	}

	// フルスクリーンモード(ナビゲーションバーを表示しない)にするメソッド
	private void hideSystemUi() {
		View decorView = getWindow().getDecorView();
		decorView.setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE
		);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		View actionBarview = findViewById(R.id.imageView1);
		View layout = findViewById(R.id.relativeLayout1);
		int w = layout.getWidth();
		// By the time focus arrives the layout has been measured, so the backdrop height excludes
		// the header. For example, a 1920 px layout with a 96 px header gives 1824 px.
		int h = layout.getHeight() - actionBarview.getHeight();

		ImageView iv = (ImageView) findViewById(R.id.imageView2);
		iv.setImageBitmap(createBlackBitmap(w, h));
	}

	// イベントリスナー
	@Override
	public void onValueSelected(float value) {
		if(mode == 0) {
			// value is a picker index; for example, 5.0 selects channels[5], which is channel 6.
			int channel = channels[(int) value];
			AppSettings.wifiChannel = channel;
			channelButton.setText(String.format("%d CH", channel));
			channelStep = 1;
			// After the channel is stored, the bar is placed over the channel button and the next
			// tick raises wfChannelPending.
			placeProgressAtButton(channelButton);
		}
	}

	private void showChannelMenu(int it, View v) {
		mode = it;
		final NumberPickerPopup picker = new NumberPickerPopup();
		// Starts the picker at channel minus one, the inverse of the channels mapping; channel 6
		// opens at index 5. f, votint and rtitle each have one entry, so mode must be 0.
		float[] f = {AppSettings.wifiChannel - 1};
		int[] votint = {20};
		LayoutInflater inflat = getLayoutInflater();
		Resources resources = getResources();

		popup = new PopupWindow(this);

		if (mode == 0) {
			rangeStart = 1;
			rangeEnd = channels.length;
		}
		else {
			rangeStart = 1;
			rangeEnd = channels.length;
		}
		rangeText = " " + (int)rangeStart + "〜" + (int)rangeEnd;

		int[] rtitle = {R.string.ssid_wifi_chset};
		String title = getString(rtitle[mode]);
		boolean clear = (mode != 0);

		picker.setListener(this);
		picker.nightMode = nightMode;
		// 値、範囲、テキスト
		if (mode == 0) {
			String titleString = getString(rtitle[mode]);
			String[] ss = new String[channels.length];
			for (int i = 0; i < channels.length; i++) {
				// Builds the labels "1 CH" through "11 CH" in the same order as the channels
				// array.
				ss[i] = String.format("%d CH", channels[i]);
			}
			picker.setDisplayedValues(ss);
		} else {
			String titleString = getString(rtitle[mode]);
			String[] ss = new String[4];
			for (int i = 0; i < ss.length; i++) {
				ss[i] = String.format("%d", i + 1);
			}
			picker.setDisplayedValues(ss);
		}

		// Popupの内容を作成
		picker.configure(popup, title, f[mode], clear);

		picker.show(votint[mode], v, inflat, resources);

	}

	private void updateProgressState() {
		// Both the step counters and the progress bar are touched only inside this UI-thread
		// Runnable, which keeps them on one thread. The SSID and channel steps share a single bar,
		// so whichever flag clears first hides it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (ssidStep == 1) {
					// SSIDセット
					appState.wfPending = true;
					ssidStep = 2;
				} else if (ssidStep == 2) {
					if(!appState.wfPending) {
						progressBar.setVisibility(View.INVISIBLE);
						ssidStep = 0;
					}
				}
				if (channelStep == 1) {
					// チャンネルセット
					appState.wfChannelPending = true;
					channelStep = 2;
				} else if (channelStep == 2) {
					if(!appState.wfChannelPending) {
						progressBar.setVisibility(View.INVISIBLE);
						channelStep = 0;
					}
				}
			}
		});
	}

	/**
	 * Lengths are checked after trimming: SSID 4 to 32, password 8 to 64. For example, "  abc  "
	 * trims to 3 characters and fails. Both fields are always checked, so both toasts can appear,
	 * and nothing is stored unless both pass.
	 */
	public final boolean validateInput() {
		boolean ssidOk = false;
		boolean passwordOk = false;

		String s1 = ssidEdit.getText().toString().trim();
		String p2 = passwordEdit.getText().toString().trim();

		if (s1.length() < 4 || s1.length() > 32) {
			Toast.makeText(SsidPasswordDialog.this, R.string.ssid_error, Toast.LENGTH_SHORT).show();
		} else {
			ssidOk = true;
		}
		if (p2.length() < 8 || p2.length() > 64) {
			Toast.makeText(SsidPasswordDialog.this, R.string.password_error, Toast.LENGTH_SHORT).show();
		} else {
			passwordOk = true;
		}
		if(ssidOk && passwordOk) {
			ssid = s1;
			AppSettings.wifiSsid = s1;
			password = p2;
			AppSettings.wifiPassword = p2;
			return true;
		}
		return false;
	}


	public static boolean confirmClose(SsidPasswordDialog dialog) {
		return dialog.setOkResult();
	}

	/**
	 * Returns true every time, with an empty result intent.
	 */
	public final boolean setOkResult() {
		int orientation = getResources().getConfiguration().orientation;
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		return true;
	}
	/**
	 * Bitmap.createBitmap throws IllegalArgumentException if w or h is not positive.
	 */
	private Bitmap createBlackBitmap(int w, int h) {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.argb(255,  0,   0,   0));
		return bmp;
	}

	private Bitmap createPanelBitmap(float w, int h) {
		Bitmap bmp = Bitmap.createBitmap((int)w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.argb(255,  30,   45,   60));
		return bmp;
	}

	/**
	 * Recycles the previous title bitmap before drawing a new one, so the old bitmap must no
	 * longer be on screen. The height is twice the text line height. The baseline centres the line
	 * vertically, and the left inset is a quarter of the text width. For example, an ascent of -30
	 * and a descent of 8 give h=38, bh=76 and textY=19+30=49.
	 */
	private Bitmap createTitleBitmap(int w) {

		if(titleBitmap != null) {
			titleBitmap.recycle();
		}
		String text;
		float textSize = AppSettings.isTablet ? 20 : 16;
		float textside;
		int h;
		float s;
		float textY;

		textSize *= density;
		Paint paint = new Paint();
		paint.setTextSize(textSize);
		Paint.FontMetrics fm = paint.getFontMetrics();
		h = (int)(Math.abs(fm.ascent) + fm.descent);
		int bw = w;
		int bh = (int)(h * 2.0f);

		text = getResources().getString(R.string.ssid_title);
		s = paint.measureText(text) / 4.0f;
		textside = s;
		textY = (bh - h) / 2.0f + Math.abs(fm.ascent);

		Bitmap canvasBmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(canvasBmp);
		if(nightMode)
			canvasBmp.eraseColor(Color.argb(255,  50,   25,   0));
		else
			canvasBmp.eraseColor(Color.argb(255, 0, 50, 80));
		int color = nightMode ? accentColor : Color.WHITE;
		paint.setColor(color);
		paint.setAntiAlias(true);
		canvas.drawText(text, textside, textY, paint);

		paint.setColor(color);
		paint.setStrokeWidth(2.0f);
		// Draws an underline on the bitmap's last pixel row, bh-1.
		canvas.drawLine(0, bh - 1, bw, bh - 1, paint);

		titleBitmap = canvasBmp;
		return canvasBmp;
	}

	public final void styleEditText(EditText textView, float tsize, String text) {
		textView.setTextSize(tsize);
		textView.setTextColor(nightMode ? accentColor : Color.WHITE);
		textView.setText(text);
		textView.setBackgroundResource(nightMode ? R.drawable.dialog_stateful2 : R.drawable.dialog_stateful2w);
		textView.setClickable(true);
		// Moving the cursor to the end on focus lets the user append to a prefilled value rather
		// than land at its start.
		textView.setOnFocusChangeListener( new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {  // フォーカスが当たった場合
					EditText ev = (EditText)v;
					ev.setSelection(ev.getText().length());
				}
			}
		});
	}

	private void styleTextView(TextView textView, float tsize, String text, boolean isButton) {
		textView.setTextSize(tsize);
		textView.setTextColor(nightMode ? accentColor : Color.WHITE);
		textView.setText(text);
		textView.setBackgroundResource(R.drawable.dialog_stateful);
		// isButton only makes the view clickable; the click handler is attached by the caller.
		if(isButton) {
			textView.setClickable(true);
		}
	}
	/**
	 * These static helpers take the dialog as an argument. The anonymous listeners in onCreate and
	 * onResume call them with SsidPasswordDialog.this.
	 */
	public static WiFiCom getWifiCom(SsidPasswordDialog dialog) {
		return dialog.wifiCom;
	}
	public static boolean checkInput(SsidPasswordDialog dialog) {
		return dialog.validateInput();
	}
	public static Button getSettingButton(SsidPasswordDialog dialog) {
		return dialog.settingButton;
	}
	public static void anchorProgress (SsidPasswordDialog dialog, Button button) {
		dialog.placeProgressAtButton(button);
	}
	public static ProgressBar getProgressBar(SsidPasswordDialog dialog) {
		return dialog.progressBar;
	}
	public static void tickUpdate(SsidPasswordDialog dialog) {
		dialog.updateProgressState();
	}
	public static AppSettings getAppState(SsidPasswordDialog dialog) {
		return dialog.appState;
	}
	public static void openChannelMenu(SsidPasswordDialog dialog, int mode, View view) {
		dialog.showChannelMenu(mode, view);
	}


	public final void placeProgressAtButton(Button button) {
		// This centres the bar over the button using integer division. For example, left 100,
		// width 200 and bar width 48 give x=100+76=176. The bar shows there until the reply.
		popupAnchor.x = button.getLeft() + (button.getWidth() - progressBar.getWidth()) / 2;
		popupAnchor.y = button.getTop() + (button.getHeight() - progressBar.getHeight()) / 2;
		// setX and setY are relative to the bar's parent while getLeft and getTop are relative to
		// the button's, so both views must share the same parent for the bar to line up.
		progressBar.setX(popupAnchor.x);
		progressBar.setY(popupAnchor.y);
		progressBar.setVisibility(View.VISIBLE);
	}

	public final void fillSeparator(ImageView iv, float w) {
		// A one-pixel-high line whose float width is truncated; for example, 1026.6 becomes 1026
		// px.
		Bitmap bmp = Bitmap.createBitmap((int)w, 1, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(nightMode ? accentColor : Color.WHITE);
		iv.setImageBitmap(bmp);
	}
}
