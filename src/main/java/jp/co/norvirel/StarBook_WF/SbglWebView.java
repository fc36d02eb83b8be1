/*
 * Shows the page named by the "URL" extra inside an embedded WebView, with the "Title" extra as
 * the window title and the screen held in the orientation it started in. The WebViewClient keeps
 * every link inside the view and opens a "Now Loading..." dialog for each page load, which is
 * closed when the page finishes or fails. On failure it swaps in a local asset error page in
 * English or Japanese according to useEnglish. The WebChromeClient feeds load progress to the
 * title bar and asks the user before granting location to a page. Before loading, a network check
 * lets only "file:" URLs through when offline; otherwise a toast is shown and nothing is loaded.
 */
package jp.co.norvirel.StarBook_WF;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Locale;

import unnamed.AppSettings;

/**
 * Web画面表示アクティビティ
 */
public class SbglWebView extends Activity
{

	public AppSettings helper = AppSettings.getInstance();
	
	/**
	 * webview本体
	 */
	public WebView webView = null;
	
	/**
	 * プログレスダイアログ
	 */
	public Dialog loadingDialog;
	
	/**
	 * Set in onCreate: true unless the default locale equals Locale.JAPAN exactly, so a locale of
	 * "ja" with no country still counts as English.
	 */
	public boolean useEnglish = false;
	
	@Override public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		// ステータスバーを消す。
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
		
		// タイトルバーに読み込みの進捗を表示する。
		requestWindowFeature( Window.FEATURE_PROGRESS );
		// Window features must be requested before setContentView, because the framework rejects
		// feature requests once content has been added.
		requestWindowFeature( Window.FEATURE_INDETERMINATE_PROGRESS );
		
		setContentView( R.layout.sbgl_webview );
		loadingDialog = null;

		/**
		 * アクティビティに渡されたパラメータを取り出す。
		 */
		Intent intent = getIntent();
		String url = intent.getStringExtra( "URL" );		// 1. URL
		String title = intent.getStringExtra( "Title" );	// 2. タイトル文字列
		
		// 言語環境を調べる
		useEnglish = true;
		if ( Locale.getDefault().equals( Locale.JAPAN ) )	// 国名が JAPAN か
		{
			useEnglish = false;
		}
		
		// 現在の画面の向きに固定
		int Ix = getResources().getConfiguration().orientation;
		// Any value other than landscape or portrait leaves the orientation unlocked.
		if ( Ix == Configuration.ORIENTATION_LANDSCAPE )
		{
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
		}
		else if ( Ix == Configuration.ORIENTATION_PORTRAIT )
		{
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
		}
		
		/**
		 * ヘッダタイトル設定
		 */
		setTitle( title );

		/**
		 * WebViewのセットアップ
		 */
		webView = (WebView)findViewById( R.id.webview );

		WebSettings settings = webView.getSettings();
		// JavaScript, DOM storage and geolocation are enabled so script-driven pages run.
		settings.setJavaScriptEnabled( true );
		settings.setDomStorageEnabled( true );
		settings.setGeolocationEnabled( true );
		settings.setBuiltInZoomControls( true );  // 画面ズーム
		// Together with the wide viewport, overview mode zooms out so the page width fits the
		// screen on first display.
		settings.setLoadWithOverviewMode( true );
		settings.setUseWideViewPort( true );

		// リンク先遷移時に別ブラウザ起動させない
		webView.setWebViewClient( new WebViewClient()
		{
			/**
			 * ロード開始処理 プログレスバー表示処理
			 */
			@Override public void onPageStarted( WebView view, String urlStr, Bitmap favicon )
			{
				// Runs for every page load, including the local error page. The dialog is closed
				// in onPageFinished or onReceivedError, or here when a new load starts first.
				hideLoadingDialog();
				// The dialog is kept in the activity field so onPageFinished, onReceivedError and
				// the next onPageStarted can all reach and close it.
				loadingDialog = new Dialog( view.getContext() );
				loadingDialog.setTitle( "Now Loading..." );
				loadingDialog.show();
			}
			
			/**
			 * ロード終了処理 プログレスバー非表示化
			 */
			@Override public void onPageFinished( WebView view, String urlStr )
			{
				hideLoadingDialog();
			}
			
			/**
			 * エラーイベント処理
			 */
			@Override
			public void onReceivedError( WebView view, int errorCode, String description, String failingUrl )
			{
				// ロード中のダイアログがまだあれば消す
				if ( loadingDialog != null )
				{
					hideLoadingDialog();
				}
				
				// 対応言語のエラー画面を表示
				if ( useEnglish )
				{
					// Loading the error page runs onPageStarted and onPageFinished again, so the
					// loading dialog shows briefly once more and then closes.
					view.loadUrl( "file:///android_asset/internet_connection_error_en.html" );
				}
				else
				{
					view.loadUrl( "file:///android_asset/internet_connection_error_jp.html" );
				}
			}
			
			// Nulls the field after dismissing, so repeated calls from several callbacks do
			// nothing further.
			public final void hideLoadingDialog()
			{
				if ( loadingDialog != null )
				{
					loadingDialog.dismiss();
				}
				loadingDialog = null;
			}
			
			// WebView 内で遷移させる
			@Override
			public boolean shouldOverrideUrlLoading( WebView view, String url )
			{
				// Returning false lets the WebView load the link itself instead of handing it to
				// an external browser.
				return false;
			}
		});
		
		webView.setWebChromeClient( new WebChromeClient()
		{
			@Override
			public void onProgressChanged( WebView view, int newProgress )
			{
				super.onProgressChanged( view, newProgress );
				// newProgress runs 0–100 while the window progress bar runs 0–10000, so a value of
				// 50 becomes 5000, the halfway point.
				setProgress( newProgress * 100 );
			}
			
			@Override
			public void onGeolocationPermissionsShowPrompt(
					String origin,
					GeolocationPermissions.Callback callback
			)
			{
				super.onGeolocationPermissionsShowPrompt( origin, callback );
				// Asks the user for each origin. retain is false, so the answer is not stored.
				new android.app.AlertDialog.Builder( SbglWebView.this )
					.setTitle( origin )
					.setMessage( R.string.Location_Confarm )
					.setPositiveButton( android.R.string.ok, ( d, w ) -> callback.invoke( origin, true, false ) )
					.setNegativeButton( android.R.string.cancel, ( d, w ) -> callback.invoke( origin, false, false ) )
					.show();
			}
		} );
		
		// ネットワーク接続チェック
		ConnectivityManager cm = (ConnectivityManager)getSystemService( CONNECTIVITY_SERVICE );
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active, which counts as not
		// connected.
		boolean bConnect = ( networkInfo != null && networkInfo.isConnected() );
		if ( ! bConnect )  // 未接続でもローカルファイルは表示する
		{
			// indexOf equal to 0 means the URL begins with "file:", as the bundled asset pages do.
			if ( url.indexOf( "file:" ) == 0 )  //ローカルの場合
			{
				bConnect = true;
			}
		}

		// URLよりデータ表示処理
		if ( bConnect )
		{
			webView.loadUrl( url );
		}
		else
		{
			// ネット接続がない場合
			final Toast toast = Toast.makeText( this, R.string.network_connect_error, Toast.LENGTH_LONG );
			// In this branch nothing is loaded, so the WebView stays blank behind the toast.
			toast.show();
		}
		
	}
	
	/**
	 * オプションメニュー
	 */
	@Override public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate( R.menu.starbookgl_menu, menu );
		return super.onCreateOptionsMenu( menu );
	}

	/**
	* オプションメニューのイベント処理
	*/
	@Override public boolean onOptionsItemSelected( MenuItem item )
	{
		switch ( item.getItemId() )
		{
			case android.R.id.home:
				//  スターブックGLにフォーカスを戻す。
				Intent intent = new Intent( this, StarBook_WF.class );
				// With CLEAR_TOP, an existing StarBook_WF instance in the task is brought forward
				// and the activities above it, this one included, are finished.
				intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
				startActivity( intent );
				return true;
			case R.id.action_close:
				// Close walks back one page in the WebView history and only finishes the activity
				// once no history is left.
				if ( webView.canGoBack() )
				{
					webView.goBack(); //ブラウザの履歴に戻る
				}
				else
				{
					finish();
				}
				// Only the home case returns early; close and unknown items fall through to the
				// superclass result.
				break;
		}
		return super.onOptionsItemSelected( item );
	}
}
