/*
 * Runs a full-screen, portrait-locked screen that walks the user through joining the device's
 * Wi-Fi network, and also offers comet element downloads. Buttons call applyConnectStep, a step
 * machine kept in sequenceStep. Step 2 opens the system Wi-Fi settings, and the onPause/onResume
 * pair turns that trip out and back into updateState 100, which starts connection checks. A Timer
 * started in onResume calls pollStarChart every 20 ms; it moves onto the UI thread and either
 * finishes a pending DownloadTask or polls the shared WiFiCom singleton and parses its replies. A
 * $WFCHN reply moves the steps to 3, and step 4 returns the rotation result and finishes.
 */
package jp.co.norvirel.StarBook_WF.Dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.norvirel.StarBook_WF.R;
import jp.co.norvirel.StarBook_WF.WiFiCom;

import unnamed.DownloadTask;
import unnamed.AppSettings;

@SuppressWarnings("deprecation")
public class ConnectDialog extends Activity {

	/**
	 * Once AppSettings.newTapCount is above this, so 6 or more, the "new" badge stays hidden; step
	 * 0 shows it only while the count is 5 or less.
	 */
	public final int newTapLimit = 5;
	public final String cometUrl						= AppSettings.cometUrl;
	public final String mpcUrl							= AppSettings.mpcUrl;
	
	/**
	 * Screen the next applyConnectStep call will show. Each case sets the value for the following
	 * press, except step 2, which leaves it at 2 so Next reopens the Wi-Fi dialog. Step 3 is
	 * reached only from parseWifiCommand.
	 */
	public int sequenceStep;
	/**
	 * Countdown in 20 ms timer ticks, used while updateState is 100 or more; 100 ticks is about
	 * two seconds between connection checks.
	 */
	public int waitCounter;
	public Timer updateTimer;
	/**
	 * Connection phase: 0 polls WiFiCom for replies, 1 means the Wi-Fi settings prompt was
	 * offered, 2 means the activity paused while in phase 1, and 100 to 109 count failed
	 * connection checks; reaching 110 falls back to 1.
	 */
	public int updateState;
	/**
	 * Counts WiFiCom restarts for the life of the activity; the airplane-mode notice is re-shown
	 * only when the count equals exactly 4.
	 */
	public int airplaneRetry;
	public float brightness;

	public boolean portrait = false;
	public float density =1;
	public Bitmap textBitmap;
	public Boolean rotated = false;
	public int	dispWidth		= 480;
	public int	dispHeight	= 320;
	public int			accentColor		= Color.rgb( 200, 100, 0);

    /**
     * At most one download branch runs per tick, elements first. While either flag is true,
     * pollStarChart skips all Wi-Fi polling.
     */
    public DownloadTask  downloadTask;
    public boolean downloadingElements;
    public boolean downloadingMpc;

	public ImageView chartImage;
	public ImageView newImage;
	public ImageView topImage;
	public TextView messageText;
	public Button nextButton;
	public Button nextAltButton;
	public Button closeButton;
	public Button notConnectButton;
	public TextView airplaneText;
	public TextView closeText;
	public Button elementButton;
	public Button mpcDownloadButton;
	public ProgressBar progressBar;

	public AppSettings appState = AppSettings.getInstance();

	public WiFiCom wifiCom = WiFiCom.getInstance();

	public final void styleText(TextView text, float fontSize, String message, boolean highlight) {
		text.setTextSize(fontSize);
		text.setTextColor(Color.WHITE);
		text.setText(message);
		text.setBackgroundResource(R.drawable.dialog_stateful);
		if (highlight) text.setClickable(true);
	}

	public final Bitmap createBlackBitmap(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.argb( 0xff, 0x00,0x00,0x00));
		return bitmap;
	}

	/**
	 * The float width is truncated by the int cast, e.g. 1080 * 0.95 = 1026.0 gives 1026 pixels.
	 */
	public final Bitmap createBackdropBitmap(float width, int height) {
		Bitmap bitmap = Bitmap.createBitmap((int)width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.argb( 0xff, 0x1e,0x2d,0x3c));
		return bitmap;
	}

	/**
	 * Puts "Rotate" as true when the current orientation differs from rotated; with rotated still
	 * false, that is exactly when the screen is portrait. It returns true every time, so a
	 * listener can write if (setRotationResult()) finish().
	 */
	public final boolean setRotationResult() {
		boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		Intent result = new Intent();
		result.putExtra("Rotate", portrait != rotated);
		setResult(RESULT_OK, result);
		return true;
	}

	public final void hideSystemUi() {
		int uiOption = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE;

		getWindow().getDecorView().setSystemUiVisibility(uiOption);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN );
		hideSystemUi();

		// Orientation is sampled before the portrait lock on the next line, so portrait records
		// the launch orientation; it later picks the backdrop width ratio.
		portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Intent intent = getIntent();
		brightness = intent.getFloatExtra("Brightness", brightness);
		dispWidth = intent.getIntExtra("DispWidth", dispWidth);
		dispHeight = intent.getIntExtra("DispHeight", dispHeight);

		WindowManager manager = getWindowManager();
		Display display = manager.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// The real display size replaces the extras just read, so every bitmap below is sized to
		// the actual screen.
		dispWidth  = size.x;
		dispHeight = size.y;

		if (AppSettings.isTablet) setContentView(R.layout.connect_dialog_tablet); else
		setContentView(R.layout.connect_dialog);

		density = getResources().getDisplayMetrics().density;

		// Configures the shared WiFiCom before the timer started in onResume begins polling it.
		wifiCom.allowRetry = false;
		wifiCom.logPolling = true;
		wifiCom.waiting = true;

		float basicSize = 14;
		if (AppSettings.isTablet) basicSize = 22;
		// smallScreen is tested last, so it wins over the tablet size when both are set.
		if (AppSettings.smallScreen) basicSize = 12;

		int hintBackColor = Color.rgb( 200, 100, 0);

		chartImage = (ImageView)findViewById(R.id.imageView1);
		// Built after density is read, because createBannerBitmap scales its font by density.
		textBitmap = createBannerBitmap(dispWidth);
		chartImage.setImageBitmap(textBitmap);

		ImageView black = (ImageView)findViewById(R.id.imageView2);
		black.setImageBitmap(createBlackBitmap(dispWidth, dispHeight));

		// Portrait backdrops cover 90% (tablet) or 95% of the width; landscape uses 70%.
		float captionRatio = (AppSettings.isTablet) ? 0.9f : 0.95f;
		if (!portrait) captionRatio = 0.7f;
		ImageView layout = (ImageView)findViewById(R.id.imageLayout);
		layout.setImageBitmap(createBackdropBitmap(dispWidth * captionRatio, dispHeight));
		layout.setVisibility(View.INVISIBLE);

		closeText = (TextView)findViewById(R.id.textView6);
		styleText(closeText, basicSize, getResources().getString(R.string.action_close), true);
		closeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (setRotationResult()) finish();
			}
		});
		closeText.setVisibility(View.INVISIBLE);

		topImage    =  (ImageView)findViewById(R.id.imageView10);

		messageText = (TextView)findViewById(R.id.textView10);
		messageText.setTextColor(Color.WHITE);
		messageText.setTextSize(basicSize);
		messageText.setText("");

		nextButton = (Button)findViewById(R.id.button10);
		nextButton.setTextSize(basicSize);
		nextButton.setText(getResources().getString(R.string.action_next));
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				applyConnectStep();
			}
		});
		nextButton.setVisibility(View.INVISIBLE);

		nextAltButton = (Button)findViewById(R.id.button10n);
		nextAltButton.setTextSize(basicSize);
		nextAltButton.setText(getResources().getString(R.string.action_next));
		nextAltButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Clearing both flags sends pollStarChart back to the Wi-Fi branch; the press then
				// advances from step 1 to the settings step.
				downloadingElements = downloadingMpc = false;
				wifiCom.queryVersion();
				applyConnectStep();
			}
		});
		nextAltButton.setVisibility(View.INVISIBLE);

		closeButton = (Button)findViewById(R.id.button10b);
		closeButton.setTextSize(basicSize);
		closeButton.setText(getResources().getString(R.string.action_close));
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Resetting to 0 returns to the intro screen, which sets the step to 1 again.
				sequenceStep = 0;
				applyConnectStep();
			}
		});
		closeButton.setVisibility(View.INVISIBLE);
		
		notConnectButton = (Button)findViewById(R.id.button11);
		notConnectButton.setTextSize(basicSize);
		notConnectButton.setText(getResources().getString(R.string.connect_not_conncet));
		notConnectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Leaves without stepping: marks WiFiCom offline and sets skipConnect before
				// returning the rotation result.
				wifiCom.offline = true;
				AppSettings.skipConnect = true;
				setRotationResult() ;
				finish();               	
			}
		});
		
		
		
		elementButton = (Button)findViewById(R.id.button12);
		elementButton.setTextSize(basicSize * 0.8f);
		elementButton.setText(getResources().getString(R.string.coemt_element_button));
		elementButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The flag makes pollStarChart watch this task. DownloadTask gets the comet URL
				// plus an empty second argument, and the spinner shows until the poll sees
				// finished or failed.
				downloadingElements = true;
				String downloadUrl = cometUrl;
				Object[] para = { downloadUrl,""};	// prepare parameter
				downloadTask = new DownloadTask(ConnectDialog.this);
				downloadTask.execute(para);

				progressBar.setVisibility(View.VISIBLE);
			}
		});

		airplaneText = (TextView)findViewById(R.id.textView11);
		airplaneText.setTextSize(basicSize * 1.2f);
		airplaneText.setTextColor(Color.YELLOW);
		airplaneText.setText(getResources().getString(R.string.connect_airplane));

		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		progressBar.setVisibility(View.INVISIBLE);

		newImage = (ImageView)findViewById(R.id.imageNew);
		// Badge hidden from the start if the limit was already passed.
		if (AppSettings.newTapCount > newTapLimit) newImage.setVisibility(View.INVISIBLE);

		mpcDownloadButton = (Button)findViewById(R.id.button13);
		mpcDownloadButton.setTextSize(basicSize * 0.8f);
		mpcDownloadButton.setText(getResources().getString(R.string.text_mpc_download_data));
		mpcDownloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new AlertDialog.Builder(ConnectDialog.this)
				.setTitle(getResources().getString(R.string.text_mpc_download_data))
				.setMessage(getResources().getString(R.string.text_mpc_info2))
				.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming starts the MPC download, counts the tap, hides the badge once
						// past the limit and stores the count under CountNewTap.
						downloadingMpc = true;
						String downloadUrl = mpcUrl;
						Object[] para = { downloadUrl,""};	// prepare parameter
						downloadTask = new DownloadTask(ConnectDialog.this);
						downloadTask.execute(para);
						progressBar.setVisibility(View.VISIBLE);
						AppSettings.newTapCount++;
						if (AppSettings.newTapCount > newTapLimit) newImage.setVisibility(View.INVISIBLE);
						saveNewTapCount();
					}
				})
				.setNeutralButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppSettings.dismissNewTap = true;
					}
				}).show();              
			}
		});
		
		ImageButton closeHintButton = (ImageButton)findViewById(R.id.imageButton1);
		closeHintButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});
		if (AppSettings.language > 0) closeHintButton.setVisibility(View.INVISIBLE);
		closeHintButton.setVisibility(View.INVISIBLE);

		sequenceStep = 0;
		// Step 0 draws the intro and sets sequenceStep to 1, ready for the first Next press.
		applyConnectStep();
	}

	/**
	 * Draws the banner text on a dark strip twice the text height. Example: phone font 16 *
	 * density 2 = 32 px; with ascent -30 and descent 8, h1 = 38, height = 76 and the baseline y =
	 * (76 - 38) / 2 + 30 = 49, which centres the text. Any previous banner bitmap is recycled
	 * first.
	 */
	public final Bitmap createBannerBitmap(int width) {
		if (textBitmap != null) textBitmap.recycle();

		float fontSize = AppSettings.isTablet ? 20f : 16f;
		fontSize *= density;

		Paint paint = new Paint();
		paint.setTextSize(fontSize);
		Paint.FontMetrics metrics = paint.getFontMetrics();
		int h1 = (int)(Math.abs(metrics.ascent) + metrics.descent);

		int height = (int)(h1 * 2);

		String message = getResources().getString(R.string.connect_polarieu);
		// The text starts indented by a quarter of its own measured width.
		float w1 = paint.measureText(message) / 4;
        float y = (height - h1) / 2f + Math.abs(metrics.ascent);

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		bitmap.eraseColor(Color.argb( 0xff, 0x00,0x28,0x50));
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);

		canvas.drawText(message, w1, y, paint);
		textBitmap = bitmap;
		return bitmap;
	}

	/**
	 * Shows the screen for sequenceStep and sets which buttons are visible. Steps 0 and 1 advance
	 * on each call; step 3 is entered from parseWifiCommand and step 4 closes the activity.
	 */
	public final void applyConnectStep() {
		switch (sequenceStep) {
		case 0:	// start 0
			nextButton.setVisibility(View.VISIBLE);
			nextAltButton.setVisibility(View.INVISIBLE);
			closeButton.setVisibility(View.INVISIBLE);
			elementButton.setVisibility(View.VISIBLE);
			airplaneText.setVisibility(View.INVISIBLE);
			mpcDownloadButton.setVisibility(View.VISIBLE);
			if (AppSettings.newTapCount <= newTapLimit) newImage.setVisibility(View.VISIBLE);
			messageText.setText(
					getResources().getString(R.string.connect_case0_1) + "\n" +
					getResources().getString(R.string.connect_case0_2) + "\n" +
					getResources().getString(R.string.connect_case0_3) + "\n\n" +
					getResources().getString(R.string.connect_case0_4) + "\n" +
					getResources().getString(R.string.connect_case0_5));
			sequenceStep = 1;
			break;

		case 1:	// case1
			nextButton.setVisibility(View.INVISIBLE);
			nextAltButton.setVisibility(View.VISIBLE);
			closeButton.setVisibility(View.VISIBLE);
			elementButton.setVisibility(View.INVISIBLE);
			airplaneText.setVisibility(View.VISIBLE);
			mpcDownloadButton.setVisibility(View.INVISIBLE);
			newImage.setVisibility(View.INVISIBLE);
			messageText.setText(
					getResources().getString(R.string.connect_case1_1) + "\n" +
					getResources().getString(R.string.connect_case1_2) + "\n" +
					getResources().getString(R.string.connect_case1_3) + "\n" +
					getResources().getString(R.string.connect_case1_4) + "\n\n" +
					getResources().getString(R.string.connect_case1_5A) + "\n" +
					getResources().getString(R.string.connect_case1_6));
			sequenceStep = 2;
			break;

		case 2:	// case2
			nextButton.setVisibility(View.VISIBLE);
			nextAltButton.setVisibility(View.INVISIBLE);
			closeButton.setVisibility(View.INVISIBLE);
			// Arms the connection check: updateState 1 becomes 2 when the settings screen pauses
			// this activity, and onResume turns 2 into 100.
			wifiCom.offline = false;
			updateState = 1;
			waitCounter = 50;
			Log.d("Moon", "nConnectSequence:2s");

			messageText.setText(
					getResources().getString(R.string.connect_case2_1) + "\n");
			// Next stays visible with a new label, and since the step stays 2, pressing it reopens
			// the settings prompt.
			nextButton.setText(getResources().getString(R.string.connect_case2_2));
			showWifiSettingsDialog();
			break;

		case 3:// case3
			messageText.setText(
					getResources().getString(R.string.connect_case3_1) + "\n" +
					getResources().getString(R.string.connect_case3_2));
			nextButton.setText(getResources().getString(R.string.connect_case3_4));
			// Once Wi-Fi details are read, skipping the connection is no longer offered.
			notConnectButton.setVisibility(View.INVISIBLE);
			sequenceStep = 4;
			break;

		case 4:
			setRotationResult();
			finish();
			break;

		case 10:
			// Clears offline without changing the step or any views.
			wifiCom.offline = false;
			break;
		}
	}

	/**
	 * OK opens the system Wi-Fi settings. Leaving for that screen is what pauses this activity and
	 * drives updateState from 1 to 2 and then 100.
	 */
	public final void showWifiSettingsDialog() {
		new AlertDialog.Builder(this)
		.setTitle(R.string.settings_wifi_title)
		.setMessage(R.string.settings_wifi_ap_polarieu)
		.setPositiveButton(  getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_WIFI_SETTINGS);
				startActivity(intent);
			}
		}).setNegativeButton("Cancel", null)
				.show();

	}

	/**
	 * Reads one WiFiCom reply and accepts it only as exactly one key=value pair. "$WFCHN=6" stores
	 * channel 6 and jumps to step 3. "$WFPWD=a=b" splits into three parts and is ignored, and
	 * "$WFSID=" splits to one part because trailing empties are dropped. Unknown keys are ignored.
	 */
	public final void parseWifiCommand() {
		String response = wifiCom.readMessage();
		if (response == null) return;
		try {
			String[] words = response.split("=");
			if (words.length != 2) return;
			if (words[0].equals("$WFSID")) wifiCom.sid = words[1]; else
				if (words[0].equals("$WFPWD")) wifiCom.pdd = words[1]; else
					if (words[0].equals("$WFCHN")) {
						AppSettings.wifiChannel = Integer.parseInt(words[1]);
						sequenceStep = 3;
						applyConnectStep();
					}
		} catch (Exception e) {
			Toast.makeText(this, R.string.wifi_command_error, Toast.LENGTH_LONG).show();
		}
	}

	public final void pollStarChart() {
		// The Timer thread posts each tick to the UI thread, so views and these fields are only
		// touched there.
		this.runOnUiThread(new Runnable() {
			public void run() {
				if (downloadingElements) {
					if (downloadTask != null) {
						if (downloadTask.finished) {
							// Clearing finished ensures each download result is handled only once.
							downloadTask.finished = false;
							AppSettings.pendingTap = downloadTask.result;

							if (!AppSettings.pendingTap.equals("")) {
								// A non-empty result is saved only when it is dated later than the
								// saved list; an older or same-dated one gets the same error as an
								// empty result.
								if (checkCometElement(AppSettings.pendingTap)) {
									saveCometElement();
									downloadingElements = false;
									showMessage(getResources().getString(R.string.comet2_el_ok));
								}
								else {
									downloadingElements = false;
									showMessage(getResources().getString(R.string.comet2_el_err));
								}
							}
							else{
								downloadingElements = false;
								showMessage(getResources().getString(R.string.comet2_el_err));
							}
							progressBar.setVisibility(View.INVISIBLE);
						}
						else
						if (downloadTask.failed) {
							downloadingElements = false;
							showMessage(getResources().getString(R.string.comet2_el_err2));
							progressBar.setVisibility(View.INVISIBLE);
						}
					}
				} else
				if (downloadingMpc) {
					if (downloadTask != null) {
						if (downloadTask.finished) {
							downloadTask.finished = false;
							AppSettings.mpcCometElString = downloadTask.result;
							if (!AppSettings.mpcCometElString.equals("")) {
								// The download time is stamped before saving, because
								// saveMpcElement writes those date strings too.
								updateDownloadDate();
								saveMpcElement();
								downloadingMpc = false;
								showMessage(getResources().getString(R.string.comet2_el_ok));
							}
							else{
								downloadingMpc = false;
								showMessage(getResources().getString(R.string.comet2_el_err));
							}
							progressBar.setVisibility(View.INVISIBLE);
						}
						else
						if (downloadTask.failed) {
							downloadingMpc = false;
							showMessage(getResources().getString(R.string.comet2_el_err2));
							progressBar.setVisibility(View.INVISIBLE);
						}
					}
				} else	
				{			
				// Sent on every tick that is not spent on a download.
				wifiCom.queryVersion();

				// Connection check: after about 100 ticks (2 s), a confirmed connection queues the
				// three setting queries and returns to phase 0. Otherwise updateState climbs.
				// Failures at 101 to 109 restart WiFiCom and wait again, nine restarts in all. The
				// tenth failure sets 110 and falls back to 1, where nothing runs until the user
				// revisits settings.
				if (updateState > 0) {
					if (updateState >= 100) {
						if (--waitCounter < 0) {
							if (wifiCom.connectionConfirmed) {
								Log.d("Moon", "updateStarChart: 100");
								// The queued replies are read later by parseWifiCommand in phase
								// 0.
								wifiCom.status = 2;
								waitCounter = 0;
								wifiCom.clearState();
								wifiCom.enqueue("$WFSID?");
								wifiCom.enqueue("$WFPWD?");
								wifiCom.enqueue("$WFCHN?");
								waitCounter = 0;
								updateState = 0;
								Log.d("Moon", "nConnectSequence:0");
							}
							else {
								if (++updateState >= 110) {
									updateState = 1;	// retry
								} else {
									wifiCom.restart();
									waitCounter = 100;
									// Equality, not >=, shows the notice once, on the fourth
									// restart.
									if (++airplaneRetry == 4) {
										airplaneText.setTextColor(Color.YELLOW);
										airplaneText.setText(getResources().getString(R.string.connect_airplane));
										airplaneText.setVisibility(View.VISIBLE);
									}
									Log.d("Moon", "updateStarChart: 100_rty");
								}
							}
						}
					}
				}

				// In phase 0, a first write error (value 1) while status is 2 runs the reconnect
				// path once and sets writeError to 2 so it does not repeat. While writeError is
				// nonzero, no polling or parsing happens.
				if (updateState == 0) {
					if (wifiCom.writeError > 0) {
						if (wifiCom.status == 2) {
							if (wifiCom.writeError == 1) {
								WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
								if (wifiCom.isLibraryTransport()) {
									wifiCom.getWifiState(wifiManager);
									Log.d("Moon", "--------------- Reconnect attempt!");
								} else {
									Log.d("Moon", "--------------- Reconnect failure!");

								}
								// reset and wait
								wifiCom.clearState();
								waitCounter = 50;
								wifiCom.writeError = 2;
							}
						}
					} else {
						// Each poll is followed by parsing whatever reply it produced.
						wifiCom.onTimer();    // poll
						parseWifiCommand();
					}
				}
				}
			}
		});
	}

	/**
	 * Single-button result dialog used for both download outcomes.
	 */
	public final void showMessage(String dialogMessage) {
		new AlertDialog.Builder(ConnectDialog.this)
		.setTitle(R.string.comet2_el_title)
		.setMessage(dialogMessage)
		.setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.show();     
	}

	public final String getSavedCometElement() {
        // The chart's comet list, as StarBook_WF.saveCometElement stores it after a merge.
        SharedPreferences preferences = getSharedPreferences("CometBookElement", MODE_PRIVATE);
        // Empty when nothing was stored, so the saved side then has no Date line.
        String cometElement = preferences.getString("CometElement", "");
        return cometElement;
	}
	
	/**
	 * Takes the first "Date,value" line, with exactly two comma fields, from the saved and the
	 * downloaded text. A missing date stays null and counts as all zeros in isNewerThan, so any
	 * dated download beats an empty saved list. It sets pendingTap to the download when that is
	 * newer, otherwise to "".
	 */
	public final boolean checkCometElement(String element) {
		String[] dates = new String[2];
        String[] elements = { getSavedCometElement(), element };	// saved and downloaded
        for (int pos=0; pos<2; pos++) {
        	String cometElement = elements[pos];
        	if (cometElement != null) {
        		String[] lines = cometElement.split("\n", 0);
        		for (int index=0; index<lines.length; index++) {
        			String[] words = lines[index].split(",", 0);
        			if (words.length == 2) {
        				if (words[0].equals("Date")) {
        					dates[pos] = words[1].trim();
        					break;
        				}
        			}
        		}
        	}
        }
        if (isNewerThan(dates[0], dates[1])) {
        	AppSettings.pendingTap = element;
        	return true;
        }
        AppSettings.pendingTap = "";
		return false;
	}

	/**
	 * Returns true only when version2 is strictly later than version1, comparing year, then month,
	 * then day. Example: 1/2/3 against 1/3/1 is true because month 2 < 3, and equal dates give
	 * false. Null or non-three-part strings count as 0/0/0.
	 */
	public final boolean isNewerThan(String version1, String version2) {
		Log.d("Moon", version1 + "  " + version2);
		int y1 = 0, m1 = 0, d1 = 0;
		if (version1 != null) {
	        String[] date1 = version1.split("/", 0);
	        if (date1.length == 3) {
	        	y1 = Integer.parseInt(date1[0]);
	            m1 = Integer.parseInt(date1[1]);
    	        d1 = Integer.parseInt(date1[2]);
	        }
		}
		int y2 = 0, m2 = 0, d2 = 0;
		if (version2 != null) {
			String[] date2 = version2.split("/", 0);
			if (date2.length == 3) {
				y2 = Integer.parseInt(date2[0]);
				m2 = Integer.parseInt(date2[1]);
				d2 = Integer.parseInt(date2[2]);
			}
		}
		if (y1 >= y2) {
			if (y1 == y2) {
				if (m1 >= m2) {
					if (m1 == m2) {
						if (d1 >= d2) return false;
					}
					else	return false;
				}
			} else	return false;
		}
		return true;
	}

	public final void saveCometElement() {
		// Writes pendingTap, so it must follow a successful checkCometElement; commit writes
		// synchronously.
		SharedPreferences preferences = getSharedPreferences( "StarBookGLStartUp", Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("CometElementString", AppSettings.pendingTap);
		editor.commit();                
		}

	public final void updateDownloadDate() {
		// One Calendar instance feeds both formats, so the two strings show the same minute in the
		// default time zone.
		AppSettings.downloadCalendar = Calendar.getInstance();
		AppSettings.downloadDateDmy = new  SimpleDateFormat("dd-MM-yyyy HH:mm").format(AppSettings.downloadCalendar.getTime());
		AppSettings.downloadDateYmd = new  SimpleDateFormat("yyyy/MM/dd HH:mm").format(AppSettings.downloadCalendar.getTime());
	}
	
	public final void saveMpcElement() {
		// Expects updateDownloadDate to have run first, so the stored strings match this download.
		SharedPreferences preferences = getSharedPreferences( "StarBookGLStartUp", Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("MpcCometElString", AppSettings.mpcCometElString);
		editor.putString("strTmDownLoad", AppSettings.downloadDateDmy);
		editor.putString("strTmDownLoadJ", AppSettings.downloadDateYmd);
		editor.commit();                
		}
	
	public final void saveNewTapCount() {
		SharedPreferences preferences = getSharedPreferences( "StarBookGLStartUp", Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = preferences.edit();
		// Keeps the badge counter in preferences under CountNewTap.
		editor.putInt("CountNewTap", AppSettings.newTapCount);
		editor.commit();                
		}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	@Override
	public void onPause() {
		super.onPause();
		// Stops ticking while the activity is hidden; pausing in phase 1 marks phase 2 so onResume
		// knows the user left for the settings screen.
		updateTimer.cancel();
		if (updateState == 1) updateState = 2;
		Log.d("Moon", "onPause");
	}


	@Override
	public void onResume() {
		super.onResume();

		// A new Timer each time, since a cancelled java.util.Timer cannot be rescheduled. The
		// first tick comes after 20 ms, then every 20 ms.
		updateTimer = new Timer("StarChartUpdate");
		updateTimer.scheduleAtFixedRate(new TimerTask(){ public void run(){ pollStarChart(); }}, 20, 20);
		if (updateState == 2) {
			// Coming back from settings starts the connection check after a 100-tick wait.
			updateState = 100;
			waitCounter = 100;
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

	@Override
	public void onActivityResult(int requestCode, int resultCode,  Intent data) {
	}

}
