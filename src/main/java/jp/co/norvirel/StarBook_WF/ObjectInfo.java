/*
 * Shows one catalog object's picture, name and description, chosen by the launching intent's
 * extras: "ObjectKind" picks one of three CatalogSet arrays and "ObjectNo" indexes into it. The
 * "NightVision" extra switches the background and text to dark reds and passes the picture through
 * applyNightTint. The OK button hands the current AppSettings.language back as the activity result
 * and closes the screen.
 */
package jp.co.norvirel.StarBook_WF;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.norvirel.StarBook_WF.StarChart.CatalogSet;

import unnamed.AppSettings;

public class ObjectInfo extends Activity
{
	public AppSettings helper = AppSettings.getInstance();
	/**
	 * Both start at -1 and are overwritten in onCreate from the intent extras.
	 */
	public int objectKind = -1;	// オブジェクトの種別
	public int objectNo = -1;		// 天体の配列インデックス
	public CatalogSet.SeizaEntry entry; // 天体データ
	public float density = 1;		// デバイスのDPI
	public boolean portrait = true;	// 縦画面では true
	
	// ビュー
	public TextView nameView;
	public TextView descriptionView;
	public ImageView objectImage;
	public Button okButton;
	
	/**
	 * Returns src itself when night vision is off. Otherwise it copies src into a new ARGB_8888
	 * bitmap of the same size and paints a red layer at alpha 128 over it, which dims the picture
	 * roughly halfway toward dark red; src is not altered.
	 */
	public final Bitmap applyNightTint( Bitmap src, boolean isNightVision )	// 赤色ビット処理
	{
		Bitmap bmp = src;
		if ( isNightVision )
		{
			bmp = Bitmap.createBitmap( src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888 );
			Canvas canvas = new Canvas( bmp );
			canvas.drawBitmap( src, 0, 0, new Paint() );	// 画像を描画
			canvas.drawARGB( 128, 128, 0, 0 );				// 赤で塗る
		}
		return bmp;
	}
	
	@Override public void onCreate( Bundle bundle )
	{
		super.onCreate( bundle );
		getWindow().requestFeature( Window.FEATURE_NO_TITLE );
		// Only ORIENTATION_PORTRAIT gives true; landscape, square or undefined all give false.
		portrait = ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT );
		setContentView( R.layout.object_info );
		
		// DPI の取得
		density = getResources().getDisplayMetrics().density;
		
		// 対象天体情報
		Intent intent = getIntent();
		boolean isNightVision = intent.getBooleanExtra( "NightVision", false );	// 暗順応かどうか
		objectKind = intent.getIntExtra( "ObjectKind", 0 );
		// Missing extras fall back to kind 0 and index 1.
		objectNo = intent.getIntExtra( "ObjectNo", 1 );
		CatalogSet sc = CatalogSet.getInstance();	// 天体参照を取り出し
		switch ( objectKind )						// オブジェクトの種類を特定
		{
			// Kind 0 reads famousObjects and 1 reads messierSubset; every other value, negatives
			// included, reads messierObjects.
			case 0:
				entry = sc.famousObjects[ objectNo ];
				break;
			case 1:
				entry = sc.messierSubset[ objectNo ];
				break;
			default:
				entry = sc.messierObjects[ objectNo ];
				break;
		}
		
		// 背景色
		RelativeLayout rl = (RelativeLayout)findViewById( R.id.lelativeLayout );
		rl.setBackgroundColor( isNightVision ? Color.rgb( 20, 0, 0 ) : Color.rgb( 0, 70, 100 ) );
		
		// ダイアログのビルド：画像
		objectImage = (ImageView) findViewById( R.id.imageView1 );
		// The drawable is looked up at run time by the name held in entry.iconName, so the icon
		// must exist under that name in this package's drawables.
		Bitmap bitmap = BitmapFactory.decodeResource(
				getResources(),
				getResources().getIdentifier(
						entry.iconName,
						"drawable",
						getPackageName()
				)
		);
		objectImage.setImageBitmap( applyNightTint( bitmap, isNightVision ) );

		// 天体名
		nameView = (TextView) findViewById(R.id.textView1);
		nameView.setTextColor( isNightVision ? Color.rgb( 80, 0, 0 ) : Color.WHITE );
		// names holds the Japanese and the English name: every language but Japanese shows the latter.
		nameView.setText( entry.names[ Math.min( AppSettings.language, 1 ) ] );
		
		// 説明文
		descriptionView = (TextView) findViewById(R.id.textView2);
		descriptionView.setTextColor( isNightVision ? Color.rgb( 80, 0, 0 ) : Color.WHITE );
		descriptionView.setText( entry.description );
		
		// OKボタン
		okButton = (Button) findViewById(R.id.button1);
		// Alpha 0 makes the button background fully transparent, so only its text shows against
		// the layout color.
		okButton.setBackgroundColor(  Color.argb( 0, 0, 0, 0 ) );
		okButton.setTextColor( isNightVision ? Color.rgb( 80, 0, 0 ) : Color.WHITE );
		okButton.setText( R.string.action_ok );
		okButton.setOnClickListener(
			new View.OnClickListener()
			{
				@Override public void onClick( View v )
				{
					// 言語設定を返して閉じる
					Intent intent = new Intent();
					// The caller receives the language setting under the "IxEnglish" key with
					// RESULT_OK.
					intent.putExtra( "IxEnglish", AppSettings.language );
					setResult( Activity.RESULT_OK, intent );
					finish();
				}
			}
		);
	}
	
}
