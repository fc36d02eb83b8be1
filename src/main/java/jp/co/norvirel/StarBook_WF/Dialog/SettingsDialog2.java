/*
 * Shows a full-screen settings panel with five on/off radio groups, each backed by an AppSettings
 * flag. onCreate sizes a title bar and background bitmaps from the display, selects each group's
 * button from the current flag value, and wires every button so a click writes its flag through
 * the settings instance returned by getSettings. The title image and the close text both call
 * setRotationResult and then finish. That result carries a "Rotate" boolean telling the caller
 * whether the orientation now differs from the TmpPortrait value it passed in.
 * onWindowFocusChanged later redraws the background to fit the laid-out area under the title.
 */
package jp.co.norvirel.StarBook_WF.Dialog;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.norvirel.StarBook_WF.R;

import unnamed.AppSettings;

public class SettingsDialog2 extends Activity {
	
	public Bitmap titleBitmap = null;
	public AppSettings settings = AppSettings.getInstance();
	public ImageView imageView = null;
	/**
	 * Set in onCreate before the orientation is locked, so it holds the orientation the activity
	 * started in; it only selects the width factor of the hidden dim3 bitmap.
	 */
	public boolean portrait = false;
	public float density = 1.0f;
	/**
	 * Filled from the launching intent's "TmpPortrait" extra, defaulting to false, and compared
	 * against the live orientation when the panel closes.
	 */
	public Boolean tmpPortrait = false;
	public RadioGroup  segment1Group,segment2Group,segment3Group,segment4Group,segment5Group;
	public RadioButton segment1OnButton,segment1OffButton;
	public RadioButton segment2OnButton,segment2OffButton;
	public RadioButton segment3OnButton,segment3OffButton;
	public RadioButton segment4OnButton,segment4OffButton;
	public RadioButton segment5OnButton,segment5OffButton;
	public TextView closeView;

	/**
	 * "Rotate" is true when exactly one of "configuration is portrait" and tmpPortrait holds; for
	 * example, TmpPortrait=false with a portrait configuration gives true. Both close paths call
	 * this before finish() so the result is set before the caller gets it. It always returns true.
	 */
	public final boolean setRotationResult() {
        Intent i = new Intent();
        i.putExtra("Rotate",	(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) != tmpPortrait);
      	setResult(Activity.RESULT_OK, i);
		return true;
	}

	// ビットマップ作成
	public final Bitmap createBackground(int w, int h) {
    	Bitmap baseBmp = Bitmap.createBitmap(w, h, Config.ARGB_8888);
    	baseBmp.eraseColor(Color.argb(0xff, 0x19, 0x4d, 0x7a));
    	return baseBmp;
	}
	// ダミービットマップ作成
	public final Bitmap createDimBitmap(float w, int h) {
    	Bitmap baseBmp = Bitmap.createBitmap((int)w, h, Config.ARGB_8888);
    	baseBmp.eraseColor(Color.argb(0xff, 0x1e, 0x2d, 0x3c));
    	return baseBmp;
	}
	// タイトルバー作成
	public final Bitmap createTitleBitmap(int w) {
		// The previous title bitmap is recycled before a new one replaces it, so no view may still
		// be displaying it when this runs.
		if(titleBitmap != null) {
			titleBitmap.recycle();
		}
		// The base size is 20 on tablets and 16 otherwise, scaled by density, so density must
		// already be set; at density 2.0 a phone gets 32px text.
		float fontSize =  AppSettings.isTablet ? 20.0f : 16.0f;
	    fontSize *= density;	// 文字サイズにも density を乗算する

		// ビットマップサイズ決定
		Paint p = new Paint();
		p.setTextSize(fontSize);
		FontMetrics metric = p.getFontMetrics();
		// Ascent is negative, so its absolute value plus descent gives one line height, truncated
		// to int; doubling it makes a bar twice the text height.
		int h = (int)(Math.abs(metric.ascent) + metric.descent);		// ディセンダ込みのテキストサイズ
		h *= 2;

		String str = getResources().getString(R.string.SettingsAdv);
		// The left margin is a quarter of the text's own width, not of the bar width w.
		float tx = p.measureText(str) / 4.0f;
		// h/2 is integer division. With ascent -30 and descent 8, h=76 and ty=(76-38)/2+30=49,
		// which centres the line vertically.
		float ty = ((float)h - (float)(h/2))/2.0f + Math.abs(metric.ascent);

		// ビットマップ作成
		Bitmap baseBmp = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		Canvas canvas = new Canvas(baseBmp);
		baseBmp.eraseColor(Color.argb(0xff, 0x19, 0x4d, 0x7a));

		p.setColor(Color.CYAN);
		p.setAntiAlias(true);

		// 文字描画
		canvas.drawText(str, tx, ty, p);
		
		// 下側に水色で線分を描く
		p.setColor(Color.CYAN);
		p.setStrokeWidth(2.0f);
		// Drawn at h-1 so the line stays inside the bitmap; with a stroke of 2, part of it falls
		// outside the bottom edge.
		canvas.drawLine(0, h - 1, w, h - 1, p);
		
		// 作成したビットマップを保持して返す
		titleBitmap = baseBmp;
		return baseBmp;
	}

	//システムUIを隠し、フルスクリーンにする
	public final void hideSystemUi() {
		// With IMMERSIVE, the hidden bars stay hidden until the user swipes from an edge, instead
		// of reappearing on any touch.
		this.getWindow().getDecorView()
				.setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE
				);
	}
	
	// 共通処理
	public final void styleTextView(TextView v, float fontSize, String text, boolean enabled) {
    	// setTextSize with no unit treats the value as scaled pixels. When enabled is false,
    	// clickability is left as the layout set it rather than cleared.
    	v.setTextSize(fontSize);
    	v.setTextColor(Color.WHITE);
    	v.setText(text);
    	v.setBackgroundResource(R.drawable.dialog_stateful);
    	if(enabled) v.setClickable(true);
	}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // フルスクリーン
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Window features must be requested before setContentView, which is why these calls come
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Read before setRequestedOrientation below, so it reflects the starting orientation
        // rather than the locked one.
        portrait =   (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
		//画面を縦向きに固定する
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		tmpPortrait =  getIntent().getBooleanExtra("TmpPortrait", false);
		
		
        // Display size in pixels; it sizes the title bitmap and the initial background and dummy
        // bitmaps.
        Display disp = getWindowManager().getDefaultDisplay();
		Point point_physics = new Point();
		disp.getSize(point_physics);
        int dispw = point_physics.x;
        int disph = point_physics.y;


		if(AppSettings.isTablet)
			setContentView(R.layout.settings_dialog2_tablet);
		else
			setContentView(R.layout.settings_dialog2);
		
		//density を取得
        density = getResources().getDisplayMetrics ().density;

        // 文字サイズを調整する
		float fontSize =( AppSettings.isTablet ? 22.0f: 14.0f);
		// smallScreen overrides both device classes to 14, so a small-screen tablet also gets 14.
		if(AppSettings.smallScreen)
			fontSize = 14.0f;
    	imageView = (ImageView)findViewById(R.id.imageView1);
        titleBitmap = createTitleBitmap(dispw);
        imageView.setImageBitmap(titleBitmap);
        // Tapping the title bar closes the panel the same way the close text does.
        imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setRotationResult();
				finish();
			}
		});

    	ImageView dim2 = (ImageView)findViewById(R.id.imageView2);
        // This first background covers the whole display; onWindowFocusChanged replaces it with
        // one sized to the layout.
        Bitmap bitmap = createBackground(dispw,disph);
        dim2.setImageBitmap(bitmap);
        
        // ダミーを作成する
        float dim3_width =  AppSettings.isTablet ? 0.7f: 0.8f;
        // For example, a 1080px-wide phone started in portrait uses 0.95, giving a 1026px-wide
        // bitmap; the view is then made invisible.
        if(portrait)
        	dim3_width = ( AppSettings.isTablet ? 0.9f: 0.95f);

        ImageView dim3 = (ImageView)findViewById(R.id.imageLayout);
        Bitmap bmp3 = createDimBitmap(dispw * dim3_width, disph);
        dim3.setImageBitmap(bmp3);
        dim3.setVisibility(View.INVISIBLE);

		// Radio labels are smaller than row labels: 22*0.7=15.4 on tablets and 14*0.5=7 on phones.
		float fontSize6 = ( AppSettings.isTablet ? fontSize * 0.7f: fontSize * 0.5f );

        closeView = (TextView)findViewById(R.id.textView10);
    	styleTextView(closeView, fontSize, getResources().getString(R.string.action_close), true);
    	closeView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setRotationResult();
				finish();
			}
		});


        TextView  view1a = (TextView)findViewById(R.id.textView1);
    	styleTextView(view1a, fontSize, getResources().getString(R.string.ShowStarName), false);

        // Each segment has an "l" button that writes false and an "r" button that writes true.
        // Writes happen on click, and closing the panel does not revert them.
        segment1Group = (RadioGroup)findViewById(R.id.segment1);
        segment1OffButton = (RadioButton)findViewById(R.id.segment1l);
        segment1OffButton.setTextSize(fontSize6);
        segment1OffButton.setText(getResources().getString(R.string.action_off));
        segment1OffButton.setClickable(true);
        segment1OffButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getSettings(SettingsDialog2.this).showStarName = false;
			}
		});

        segment1OnButton = (RadioButton)findViewById(R.id.segment1r);
        segment1OnButton.setTextSize(fontSize6);
        segment1OnButton.setText(getResources().getString(R.string.action_on));
        segment1OnButton.setClickable(true);
        segment1OnButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getSettings(SettingsDialog2.this).showStarName = true;
			}
		});
		// check() only sets the checked state and does not trigger the buttons' OnClickListeners,
		// so this initial selection writes nothing back to settings.
		segment1Group.check(AppSettings.showStarName ? R.id.segment1r:R.id.segment1l);

        TextView  view2a = (TextView)findViewById(R.id.textView2);
    	styleTextView(view2a, fontSize, getResources().getString(R.string.ShowMessierName), false);

        segment2Group = (RadioGroup)findViewById(R.id.segment2);
        segment2OffButton = (RadioButton)findViewById(R.id.segment2l);
        segment2OffButton.setTextSize(fontSize6);
        segment2OffButton.setText(getResources().getString(R.string.action_off));
        segment2OffButton.setClickable(true);
        segment2OffButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getSettings(SettingsDialog2.this).showMessierName = false;
			}
		});

        segment2OnButton = (RadioButton)findViewById(R.id.segment2r);
        segment2OnButton.setTextSize(fontSize6);
        segment2OnButton.setText(getResources().getString(R.string.action_on));
        segment2OnButton.setClickable(true);
        segment2OnButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getSettings(SettingsDialog2.this).showMessierName = true;
			}
		});
		// As with segment 1, this selects the button matching the stored value without writing it.
		segment2Group.check(AppSettings.showMessierName ? R.id.segment2r:R.id.segment2l);

        TextView  view3a = (TextView)findViewById(R.id.textView3);
    	styleTextView(view3a, fontSize, getResources().getString(R.string.ShowSeizaName), false);

        segment3Group = (RadioGroup)findViewById(R.id.segment3);
        segment3OffButton = (RadioButton)findViewById(R.id.segment3l);
        segment3OffButton.setTextSize(fontSize6);
        segment3OffButton.setText(getResources().getString(R.string.action_off));
        segment3OffButton.setClickable(true);
        segment3OffButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getSettings(SettingsDialog2.this).showConstellationName = false;
			}
		});

        segment3OnButton = (RadioButton)findViewById(R.id.segment3r);
        segment3OnButton.setTextSize(fontSize6);
        segment3OnButton.setText(getResources().getString(R.string.action_on));
        segment3OnButton.setClickable(true);
        segment3OnButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getSettings(SettingsDialog2.this).showConstellationName = true;
			}
		});
		// Same pattern as segment 1, for the constellation-name flag.
		segment3Group.check(AppSettings.showConstellationName ? R.id.segment3r:R.id.segment3l);



        TextView  view4a = (TextView)findViewById(R.id.textView4);
    	styleTextView(view4a, fontSize, getResources().getString(R.string.ShowSeizaLine), false);

        segment4Group = (RadioGroup)findViewById(R.id.segment4);
        segment4OffButton = (RadioButton)findViewById(R.id.segment4l);
        segment4OffButton.setTextSize(fontSize6);
        segment4OffButton.setText(getResources().getString(R.string.action_off));
        segment4OffButton.setClickable(true);
        segment4OffButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getSettings(SettingsDialog2.this).showConstellationLine = false;
			}
		});

        segment4OnButton = (RadioButton)findViewById(R.id.segment4r);
        segment4OnButton.setTextSize(fontSize6);
        segment4OnButton.setText(getResources().getString(R.string.action_on));
        segment4OnButton.setClickable(true);
        segment4OnButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getSettings(SettingsDialog2.this).showConstellationLine = true;
			}
		});
		// Same pattern as segment 1, for the constellation-line flag.
		segment4Group.check(AppSettings.showConstellationLine ? R.id.segment4r:R.id.segment4l);


        TextView  view5a = (TextView)findViewById(R.id.textView5);
    	styleTextView(view5a, fontSize, getResources().getString(R.string.ShowAzimuthDark), false);

        segment5Group = (RadioGroup)findViewById(R.id.segment5);
        segment5OffButton = (RadioButton)findViewById(R.id.segment5l);
        segment5OffButton.setTextSize(fontSize6);
        segment5OffButton.setText(getResources().getString(R.string.action_off));
        segment5OffButton.setClickable(true);
        segment5OffButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getSettings(SettingsDialog2.this).showAzimuthDark = false;
			}
		});

        segment5OnButton = (RadioButton)findViewById(R.id.segment5r);
        segment5OnButton.setTextSize(fontSize6);
        segment5OnButton.setText(getResources().getString(R.string.action_on));
        segment5OnButton.setClickable(true);
        segment5OnButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getSettings(SettingsDialog2.this).showAzimuthDark = true;
			}
		});
		// Same pattern as segment 1, for the azimuth-dark flag.
		segment5Group.check(AppSettings.showAzimuthDark ? R.id.segment5r:R.id.segment5l);


        // Called last, after the content view exists, so the decor view's flags apply to the final
        // layout.
        hideSystemUi();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    	RelativeLayout rect1 = (RelativeLayout)findViewById(R.id.relativeLayout1);
    	
	    int w = rect1.getWidth();
	    // The height excludes the title image so the background fills only the area below the
	    // title bar.
	    int h = rect1.getHeight() - imageView.getHeight();
	    ImageView dim2 = (ImageView)findViewById(R.id.imageView2);
	    dim2.setImageBitmap(createBackground(w, h));
    }

	/**
	 * Static entry point that runs setRotationResult on the given dialog; it always returns true.
	 */
	public static boolean finishRotation(SettingsDialog2 dialog) {
	    return dialog.setRotationResult();
	}
	
	/**
	 * Returns the AppSettings instance captured when the activity object was constructed; all the
	 * radio button listeners write through it.
	 */
	public static AppSettings getSettings(SettingsDialog2 dialog) {
		return dialog.settings;
	}

}
