/*
 * Splash screen that builds a full-screen portrait layout in code (background, logo, horizontal
 * progress bar) and loads the master data. ObservationTable, ConstellationCatalog and Catalog load
 * synchronously in onCreate, while SkyCatalog loads through a CountingTask that reports progress
 * to a listener. A reported value of 100 or more marks completion: the bar shows the value minus
 * 100 and OpenLaunchDialog is posted, which opens LaunchDialog and closes this screen.
 * onWindowFocusChanged sizes and places the three views from the real screen size.
 */
package jp.co.norvirel.StarBook_WF;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import jp.co.norvirel.StarBook_WF.Dialog.LaunchDialog;

import unnamed.Catalog;
import unnamed.ConstellationCatalog;
import unnamed.ObservationTable;
import unnamed.SkyCatalog;

public class SplashActivity extends Activity
{
	// ビュー
	public ImageView background;	// 背景
	public ImageView logo;			// ロゴ
	public ProgressBar progressBar;	// プログレスバー
	
	// データ
	public CountingTask counter;
	
	// ------------------------------------------------------------------------
	// Callback関数
	
	@Override public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		// ステータスバーを消す
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
		// The feature request comes before setContentView further down, as the framework requires.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		
		// 画面回転
		int orientation = getResources().getConfiguration().orientation;
		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		
		// 画面描画用ビューの作成
		RelativeLayout relativeLayout = new RelativeLayout( this );
		setContentView( relativeLayout );

		background = new ImageView( this );
		background.setScaleType( ImageView.ScaleType.FIT_XY );
		background.setImageResource( R.drawable.mekakushi );
		relativeLayout.addView( background );
		
		logo = new ImageView( this );
		logo.setBackgroundColor( Color.argb( 0, 0, 0, 0 ) );
		logo.setScaleType( ImageView.ScaleType.FIT_XY );
		logo.setImageResource( R.drawable.starbook_launch );
		logo.setAdjustViewBounds( true );
		relativeLayout.addView( logo );

		progressBar = new ProgressBar( this, null, android.R.attr.progressBarStyleHorizontal );
		progressBar.setIndeterminate( false );
		relativeLayout.addView( progressBar );
		// The bar runs 0–5, so plain progress reports are expected in that range, while completion
		// arrives offset by 100.
		progressBar.setMax( 5 );

		// マスターデータのロード
		{
			// 同期ロードが必要なもの
			ObservationTable.load();

			// ロードに時間がかかる可能性があるもの
			ConstellationCatalog.getInstance();
			Catalog cs = Catalog.getInstance();
			// A failed asset load only shows a toast; startup continues and the launch dialog
			// still opens.
			boolean isSucceed = cs.loadAssets( getResources().getAssets() );  // アセット読み込み
			if ( ! isSucceed )
			{
				Toast.makeText( this, "NGC/ICデータの取得に失敗しました。", Toast.LENGTH_LONG ).show();
			}
			SkyCatalog data = SkyCatalog.getInstance();
			// SkyCatalog is the slow load, so it runs on CountingTask rather than blocking
			// onCreate.
			startLoading( data, getResources().getAssets() ); // 時間がかかるので非同期で実行
		}
	}

	//------------------------------------------------------------------
	// 進捗コントロール
	public final CountingTask.ProgressListener createProgressListener()
	{
		return new CountingTask.ProgressListener()
		{
			@Override public void onProgress( int value )
			{
				// For example, 105 sets the bar to 5 (full, with max 5) and schedules the launch
				// dialog 10 ms later; the setProgress below then repeats the same value.
				if ( value >= 100 )	// 100以上はロード完了の通知
				{
					value -= 100;
					progressBar.setProgress( value );
					( new Handler() ).postDelayed( new OpenLaunchDialog(), 10 );
				}
				progressBar.setProgress( value );
			}
		};
	}
	
	/**
	 * 非同期ロード
	 */
	public final void startLoading( SkyCatalog data, AssetManager assets )
	{
		// The catalog, assets and listener are attached before execute(0), so they are all set
		// when the task starts.
		counter = new CountingTask();
		counter.catalog = data;
		counter.assets = assets;
		// 進捗管理リスナーを設定
		counter.setListener( createProgressListener() );
		
		// 非同期実行開始
		counter.execute( 0 );
	}
	
	/**
	 * Runs on every focus gain and loss; each run recomputes the same layout from the screen size.
	 */
	@Override public void onWindowFocusChanged( boolean hasFocus )
	{
		super.onWindowFocusChanged( hasFocus );
		// レイアウトのサイズ調整
		Point realSize = getScreenSize();
		int screenWidth = realSize.x;
		int screenHeight = realSize.y;
		// The short side is used as the width, e.g. a 1080×2340 screen gives screenWidth 1080.
		if ( screenHeight < screenWidth )
		{
			screenWidth = screenHeight;	// 短辺を幅とする
		}
		
		final int logoMargin = 30;
		final float LOGO_HEIGHT_RATE = 0.5833f; // ロゴの高さ／幅
		final float PROGRESS_WIDTH_RATE = 0.7825f; // プログレスバーの幅／ロゴの幅
		
		// With width 1080 and height 2340: logoWidth = 1080 − 60 = 1020, logoHeight = (int)(1020 ×
		// 0.5833) = 594, and logoY = (2340 − 594) / 2 = 873, which centres the logo vertically.
		int logoWidth = screenWidth - logoMargin * 2;
		int logoHeight = (int)( logoWidth * LOGO_HEIGHT_RATE );
		int logoX = 0 + logoMargin;
		int logoY = ( screenHeight - logoHeight ) / 2;
		
		// The background fills the short side by the full height.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( screenWidth, screenHeight );
		layoutParams.setMargins( 0, 0, 0, 0 );
		background.setLayoutParams( layoutParams );
		
		layoutParams = new RelativeLayout.LayoutParams( logoWidth, logoHeight );
		layoutParams.setMargins( logoX, logoY, 0, 0 );
		logo.setLayoutParams( layoutParams );
		
		// プログレスバーはロゴの直下に中央寄せで配置
		int progressWidth = (int)( logoWidth * PROGRESS_WIDTH_RATE );
		int progressHeight = progressWidth / 20;
		
		int progressX = ( screenWidth - progressWidth ) / 2;
		int progressY = logoY + logoHeight;

		layoutParams = new RelativeLayout.LayoutParams( progressWidth, progressHeight );
		layoutParams.setMargins( progressX, progressY, 0, 0 );
		progressBar.setLayoutParams( layoutParams );
	}
	
	/**
	 * 画面の実サイズを取得する。
	 */
	public final Point getScreenSize()
	{
		Display display;
		display = getWindowManager().getDefaultDisplay();
		
		Point screenSize = new Point( 0, 0 );
		// getRealSize reports the full display, including the areas taken by system bars.
		display.getRealSize( screenSize );
		return screenSize;
	}

	//------------------------------------------------------------------
	// 移動しますか？の確認ダイアログを開く
	public class OpenLaunchDialog implements Runnable
	{
		@Override public void run()
		{
			Intent intent = new Intent( getApplication(), LaunchDialog.class );
			startActivity( intent );
			// Finishing here takes the splash out of the back stack, so Back from the launch
			// dialog does not return to it.
			finish();
		}
	}
}
