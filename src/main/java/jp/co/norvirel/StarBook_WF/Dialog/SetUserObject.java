/*
 * Provides an Android screen for entering or editing one user-defined sky point: a name and two
 * coordinates, each typed as whole units, minutes and seconds. onCreate reads the slot index and
 * night-view flag from the launching Intent, loads that slot from the shared StarCatalog (or
 * builds a default), and fills the fields through toSexagesimal. The raDecMode flag chooses
 * between right ascension/declination and azimuth/altitude; it drives the unit labels, the
 * validation ranges and how save() converts the fields back to degrees. Tapping the close label
 * runs validateFields(); only when every field passes does save() overwrite the catalog slot and
 * the screen return RESULT_OK.
 */
package jp.co.norvirel.StarBook_WF.Dialog;

import java.util.Locale;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.norvirel.StarBook_WF.R;
import jp.co.norvirel.StarBook_WF.StarCatalog;
import jp.co.norvirel.StarBook_WF.WiFiCom;

import unnamed.AppSettings;

/**
 * The public fields hold the views and mode flags; the methods below read and write them rather
 * than passing them as arguments.
 */
public class SetUserObject extends Activity {
	
	public WiFiCom wiFiCom = WiFiCom.getInstance();
	public AppSettings settings = AppSettings.getInstance();
	public StarCatalog objectStore = StarCatalog.getInstance();
	/**
	 * Slot in objectStore.stars being edited; the title shows it plus one, so slot 0 reads as 1.
	 */
	public int objectIndex;
	/**
	 * True means RA/Dec (stored as code 3), false means Az/Alt (code 2).
	 */
	public boolean raDecMode;
	public boolean portrait = false;
	public int width = 480;
	public int height = 320;
	/**
	 * Taken from the Intent; selects the accent text colour and the night field backgrounds.
	 */
	public boolean nightMode;
	/**
	 * Kept so refreshBitmap can recycle the previous title bitmap before drawing a new one.
	 */
	public Bitmap bitmapTitleText; 
	public float density = 1.0F;
	public int ColorText;
	public int colorAccent = Color.rgb( 200, 100, 0 );
	public ImageView imgViewTitle;
	public RelativeLayout relativeLayout;
	public EditText objName;
	public TextView CloseButton;
	/**
	 * First-axis hour (or degree), minute and second boxes in that order; azimuth uses them too in
	 * Az/Alt mode.
	 */
	public EditText[] objRaH = new EditText[3];
	public TextView[] objRaLabel = new TextView[3];
	public EditText[] objDecH = new EditText[3];
	public TextView[] objDecLabel = new TextView[3];
	public TextView axis1Label;
	public TextView axis2Label;
	public Button raDecBtn;
	public InputMethodManager imm;
	public Boolean enabled = Boolean.FALSE;
	
 	// ////////////////////////////////////////////////////////////////////////////
	/**
	 * フォーカスの選択時にキャレットを最後尾に移動
	 */
	private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// The cast holds because seteditText attaches this listener only to EditText views.
			EditText editText = (EditText)v;
			if (hasFocus) {  
				editText.setSelection(editText.getText().length()); 
			}
		}  
	};
		
	
	
	// ////////////////////////////////////////////////////////////////////////////
	/**
	 * 保存する前にバリデートする
	 */
	public final boolean validateFields() {
		boolean result = true;
		// Stops at the first failing field, so at most one toast shows; order is name, first axis,
		// then second axis.
		for ( int i = 0; i < 7 && result; i++ ) {
			result = validateField( i );
		}
		return result;
	}
	
	// ////////////////////////////////////////////////////////////////////////////
	/**
	 * 個々の編集ボックスに入力されたテキストが参照として意味ある形式かをバリデートする
	 */
	public final boolean validateField( int fieldIndex ) {
		boolean result = true;
		double resultAsDouble;
		String[] messages = {
				getResources().getString( R.string.usrobj_error1 ),
				getResources().getString( R.string.usrobj_error2 ),
				getResources().getString( R.string.usrobj_error3 ),
				getResources().getString( R.string.usrobj_error4 ),
				getResources().getString( R.string.usrobj_error5 ),
				getResources().getString( R.string.usrobj_error6 )
		};
		// Index map: 0 name, 1-3 first axis h/m/s, 4-6 second axis d/m/s; fieldIndex refers to
		// these positions.
		EditText[] fields = {
				objName,
				objRaH[0],
				objRaH[1], 
				objRaH[2], 
				objDecH[0],
				objDecH[1], 
				objDecH[2]
		};
		
		// 全ての編集ボックスの色を、エラー無し状態に戻す
		for ( int i = 0; i < fields.length; i++ ) {
			// Every box is reset first, so after a failure only the field just checked is left
			// marked.
			fields[i].setBackgroundResource( ( nightMode )  ? R.drawable.dialog_stateful2 : R.drawable.dialog_stateful2w );
		}
		
		// 名称
		if ( fieldIndex == 0 && fields[fieldIndex].getText().toString().equals( "" ) ) {
			// Only an entirely empty name is rejected; a name of spaces passes.
			Toast.makeText( this, messages[0], Toast.LENGTH_LONG ).show();
			result = false;
		}
		try {
			// 第1軸の時または度
			if ( fieldIndex == 1 ) {
				// parseInt throws NumberFormatException on empty text, decimals or letters, which
				// the catch below turns into the range toast.
				int valueA  = Integer.parseInt( fields[fieldIndex].getText().toString() );
			
				if ( raDecMode ) {
					// Hours 0-23 for right ascension; azimuth instead allows 0-359 degrees.
					if ( valueA < 0 || valueA > 23 ) {
						Toast.makeText( this, messages[1], Toast.LENGTH_LONG ).show();
						result = false;	
					}
				} else {
					if ( valueA < 0 || valueA > 359 ) {
						Toast.makeText( this, messages[2], Toast.LENGTH_LONG ).show();
						result = false;							
					}
				}
			}
			// 第1軸-分、第2軸-分
			if ( fieldIndex == 2 || fieldIndex == 5 ) {
				int valueA  = Integer.parseInt( fields[fieldIndex].getText().toString() );
			
				if ( valueA < 0 || valueA > 59 ) {  
					Toast.makeText( this, messages[3], Toast.LENGTH_LONG ).show();
					result = false;					
				}
			}		
			// 第1軸-秒、第2軸-秒
			if ( fieldIndex == 3 || fieldIndex == 6 ) {
				// Seconds accept decimals; the 59.9 ceiling matches the clamp toSexagesimal
				// applies when filling the box.
				resultAsDouble  = Double.parseDouble( fields[fieldIndex].getText().toString() );
			
				if ( resultAsDouble < 0. || resultAsDouble > 59.9 ) {
					Toast.makeText( this, messages[5], Toast.LENGTH_LONG ).show();
					result = false;					
				}
			}		
			// 第2軸-度
			if ( fieldIndex == 4 ) {
				int valueA  = Integer.parseInt( fields[fieldIndex].getText().toString() );
		
					// The same -89..89 degree check covers declination and altitude; minutes and
					// seconds still add to it, so -89 59 59.9 passes.
					if ( valueA < -89 || valueA > 89 ) {
						Toast.makeText( this, messages[4], Toast.LENGTH_LONG ).show();
						result = false;					
					}
			}
		} catch ( NumberFormatException e ) {
			// An empty or non-numeric field gets the toast of its range.
			int[] fieldMessages = { 0, raDecMode ? 1 : 2, 3, 5, 4, 3, 5 };
			// Maps each field index to its message, e.g. index 4 (second-axis degrees) gives
			// message 4, and index 1 picks the hour or degree message by mode.
			Toast.makeText( this, messages[fieldMessages[fieldIndex]], Toast.LENGTH_LONG ).show();
			result = false;
		}
		
		if ( !result ) {
			// The error background marks just this field; the loop above already cleared the
			// others.
			fields[fieldIndex].setBackgroundResource( ( nightMode )  ? R.drawable.dialog_stateful3 : R.drawable.dialog_stateful3w );
		}
		
		return result;
	}
	
	// ////////////////////////////////////////////////////////////////////////////
	/**
	 * 角度を6進数形式に分解する
	 * decVal = 角度
	 * mode 0=変換しない 1=符号付き度分秒 2=時分秒（角度を15で割る）
	 */ 
	public final String[] toSexagesimal( double decVal, int mode ) {
		// With mode 0 the three entries stay null.
		String[] result = new String[3];

		if ( mode != 0 ) {
			if ( mode == 1 ) {
				// 角度から度分秒に変換
				double deg = decVal;
				// Splitting the magnitude keeps floor working for negatives: -0.5 becomes 0.5,
				// giving 0, 30, 0.0, and the sign is restored below.
				boolean neg = ( deg < 0. );
				if ( neg ) {
					deg = - deg;
				}
				int hh = (int) Math.floor( deg );
				double minutes = ( deg - hh ) * 60.;
				int mm = (int) Math.floor( minutes );
				double ss = ( minutes - mm ) * 60.;
				// 0度台の負の値でも符号を残す
				if ( neg ) {
					result[0] = "-" + hh;
				} else {
					result[0] = String.valueOf( hh );
				}
				result[1] = String.valueOf( mm );
				// Locale.US keeps a dot as the decimal separator, which Double.parseDouble in
				// validation requires.
				result[2] = String.format( Locale.US, "%.1f", Math.min( ss, 59.9 ) );	// 59.96 would read 60.0
			} else {
				// 角度から時分秒に変換
				int hh = (int) Math.floor( decVal / 15. );
				double minutes = ( decVal - hh * 15.0F ) / 15. * 60.;
				int mm = (int) Math.floor( minutes );
				result[0] = String.valueOf( hh );
				result[1] = String.valueOf( mm );
				result[2] = String.format( Locale.US, "%.1f", Math.min( ( minutes - mm ) * 60., 59.9 ) );
			}
		}
		
		return result;
	}

	// ////////////////////////////////////////////////////////////////////////////
	/**
	 * 単色で塗りつぶしたビットマップを生成する
	 */
	public final Bitmap createTitleBitmap( final float width, final int height ) {  
		// The fractional width is truncated, e.g. 480*0.7 = 336.0 gives 336 pixels.
		Bitmap bitmap = Bitmap.createBitmap( (int)width, height, Bitmap.Config.ARGB_8888 );  
		bitmap.eraseColor( Color.argb( 255, 255, 45, 60 ) );  

		return bitmap;
	}
	
	// ////////////////////////////////////////////////////////////////////////////
	/**
	 * タイトル部分のビットマップを再描画する
	 */
	public final Bitmap refreshBitmap( int width ) {  
		int bitmapWidth = width;

		// 再描画の前に、表示済のビットマップがあれば開放する
		if ( bitmapTitleText != null ) {
			// On the first call from onCreate the field is still null, so nothing is recycled.
			bitmapTitleText.recycle();
		}
	
		// Text size scales with screen density: 16 units on phones, 20 on tablets.
		final float txtSize = density * ( !AppSettings.isTablet ? 16 : 20 );
		Paint paint = new Paint();
		paint.setTextSize( txtSize );
		Paint.FontMetrics fm = paint.getFontMetrics();
		final int textHeight = (int)( Math.abs( fm.ascent ) + fm.descent );
		// The bitmap is twice the text height, leaving half a line of padding split above and
		// below.
		int bitmapHeight = (int)( textHeight * 2.f );

		String messageObject = getResources().getString( R.string.usrobj_title );
		messageObject = messageObject + " " + ( objectIndex + 1 );
		// Text starts a quarter of its own width from the left edge.
		float messageObjectLeft = paint.measureText( messageObject ) / 4.f;
		// Baseline that centres the text: with textHeight 20 and bitmapHeight 40, it sits 10
		// pixels down plus the ascent.
		float messageObjectCenter =  ( ( bitmapHeight - textHeight ) / 2.f ) + Math.abs( fm.ascent );

		Bitmap bitmap = Bitmap.createBitmap( bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888 );  
		Canvas mCanvas = new Canvas( bitmap );  

		if ( nightMode ) {
			bitmap.eraseColor( Color.argb( 255, 50, 25, 0 ) ); 
		} else {
			bitmap.eraseColor( Color.argb( 255, 0, 50, 80 ) );
		}  

		int textColor = nightMode ? colorAccent : Color.WHITE;
		paint.setColor( textColor );
		paint.setAntiAlias( true );
		mCanvas.drawText( messageObject, messageObjectLeft, messageObjectCenter, paint );

		// 下端に線を引く
		paint.setColor( textColor );
		paint.setStrokeWidth( 2 );
		// The bottom row of the bitmap carries the 2-pixel separator line.
		float lineY = bitmapHeight - 1;
		mCanvas.drawLine( 0, lineY, bitmapWidth, lineY, paint );

		bitmapTitleText = bitmap;

		return bitmap;
	}
	


	// ////////////////////////////////////////////////////////////////////////////
	/**
	 * 入力内容を検証し、ユーザーオブジェクトとして保存する
	 */
	public final boolean save() {
		StarCatalog.Star star = new StarCatalog.Star();

		// A passing validation guarantees every parse below succeeds, since the same texts were
		// already parsed.
		if ( validateFields() ) {
			
			// 保存処理
			star.designation = "Point" + ( objectIndex + 1 );
			star.name        = objName.getText().toString();
			star.code        = ( raDecMode ) ? 3 : 2;
			double raMs = ( Double.parseDouble( objRaH[2].getText().toString() ) + 
					( Integer.parseInt( objRaH[1].getText().toString() ) * 60.0 ) ); 
			// Example: 2h 30m 0s gives raMs 1800, raHm 2.5, and in RA/Dec mode 2.5*360/24 = 37.5
			// degrees; in Az/Alt mode the sum is already degrees.
			double raHm = ( Integer.parseInt( objRaH[0].getText().toString() ) + ( raMs / 3600. ) );
			star.ra          = ( raDecMode ) ? ( raHm * 360. ) / 24. : raHm;
			double decVal = ( ( Integer.parseInt( objDecH[1].getText().toString() ) * 60.0 ) + 
					Double.parseDouble( objDecH[2].getText().toString() ) ); 
			double objDecHHHH  = Integer.parseInt( objDecH[0].getText().toString() );
			// "-0" のように度が0でも負の符号が入力されていれば負とする
			boolean decNegative = objDecH[0].getText().toString().startsWith( "-" );
			// Example: "-0", 30, 0 gives 0 - 1800/3600 = -0.5, the inverse of toSexagesimal's "-0"
			// output.
			star.dec         = ( objDecHHHH >= 0. && !decNegative ) ? ( objDecHHHH +  ( decVal / 3600. ) ) : ( objDecHHHH -  ( decVal / 3600. ) );
			// Replaces the slot in the shared catalog singleton, so other readers of it see the
			// new point.
			objectStore.stars[objectIndex] = star;
			
			Toast.makeText( this, getResources().getString( R.string.text_saveok ), Toast.LENGTH_LONG ).show();
			
			return true;
		} else {
			return false;
		}
	}
	
	// ////////////////////////////////////////////////////////////////////////////
	/**
	 * 表示モードに合わせて文字色を更新する
	 */
	public final void applyTextColor() {
		
		// Reads the global AppSettings.nightMode flag, while the field defaults use the Intent's
		// nightMode.
		ColorText = ( AppSettings.nightMode ) ? colorAccent : Color.WHITE;
		
		// タイトル部分描画
		Bitmap bitTitle = refreshBitmap( width );
		imgViewTitle.setImageBitmap( bitTitle );
		
		// テキストビュー群更新
		raDecBtn.setTextColor( ColorText );
		raDecBtn.setBackground( ( AppSettings.nightMode ) ? getResources().getDrawable( R.drawable.rectangle_selector )
				: getResources().getDrawable( R.drawable.rectangle_w_selector ) );
		axis1Label.setTextColor( ColorText );
		axis2Label.setTextColor( ColorText );
		for ( int i = 0; i < 3; i++ ) {
			objRaH[i].setTextColor( ColorText );
			objRaLabel[i].setTextColor( ColorText );
			
			objDecH[i].setTextColor( ColorText );
			objDecLabel[i].setTextColor( ColorText );
		}
		
	}
	
	// ////////////////////////////////////////////////////////////////////////////
	/**
	 * 地平/赤道モードに合わせて表記を更新する
	 */
	public final void changeDisplayMode() {
		
		// Row indexes into indicatorText and captions.
		final int AA = 0;
		final int RA = 1;
		
		String[] indicatorText = { getResources().getString( R.string.PlanetAltAz ), getResources().getString( R.string.PlanetRaDec ) }; 

		String[][] captions = {
				{ getResources().getString( R.string.axis_az ), getResources().getString( R.string.axis_alt ) },
				{ getResources().getString( R.string.axis_ra ), getResources().getString( R.string.axis_dec ) },
		};
		
		int index = raDecMode ? RA : AA;
		raDecBtn.setText( indicatorText[index] );
		// 項目
		axis1Label.setText( captions[index][0] );
		axis2Label.setText( captions[index][1] );
		// 単位
		if ( index == AA ) {
			objRaLabel[0].setText( "°" );
			objRaLabel[1].setText( "'" );
			objRaLabel[2].setText( "\"" );
		} else {
			objRaLabel[0].setText( "h" );
			objRaLabel[1].setText( "m" );
			objRaLabel[2].setText( "s" );
		}
	}
	
	// ////////////////////////////////////////////////////////////////////////////
	/**
	 * ラベルの表示設定
	 */
	public final void setlabelText( TextView label, float textSize, String text, boolean setClick ) {

		// フォントサイズ
		label.setTextSize( textSize );
		
		// ダークモードの色設定
		label.setTextColor( ( nightMode ) ? colorAccent : Color.WHITE );
		
		// 表示文字列
		label.setText( text );
		
		// タップ可とするなら、選択状態になったことがわかるようにする
		label.setBackgroundResource( R.drawable.dialog_stateful );
		
		// タップ可
		if ( setClick ) {
			label.setClickable(true);	
		} 

	}
	
	// ////////////////////////////////////////////////////////////////////////////
	/**
	 * 編集ボックスの表示設定
	 */
	public final void seteditText( final EditText editText, float editTextFontSize, String text ) {
		
		// フォントサイズ
		editText.setTextSize( editTextFontSize );
		
		// ダークモードの色設定
		editText.setTextColor( ( nightMode ) ? colorAccent : Color.WHITE );
		
		// 表示文字列
		editText.setText( text );
		
		// タップ可
		editText.setBackgroundResource( ( nightMode )  ? R.drawable.dialog_stateful2 : R.drawable.dialog_stateful2w );
		// The focus listener is attached through seteditText so every edit box moves its caret to
		// the end.
		editText.setClickable(true);
		
		// フォーカスの選択時にキャレットを最後尾に移動
		editText.setOnFocusChangeListener( focusListener );
	}
	// ////////////////////////////////////////////////////////////////////////////
	/**
	 * Activity
	 */
	@Override public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		// Window features must be requested before setContentView, which comes later in this
		// method.
		getWindow().requestFeature( Window.FEATURE_NO_TITLE );
		super.requestWindowFeature( Window.FEATURE_NO_TITLE );

		// 全画面表示
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );

		// 縦横の判定
		portrait = ( ( getResources().getConfiguration().orientation ) == Configuration.ORIENTATION_PORTRAIT );

		// 画面を縦に固定する
		this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

		// ソフトキーボードを常に表示する
		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );

		// 編集対象のオブジェクト番号
		objectIndex = getIntent().getIntExtra( "IxUserObject", 0 );
		nightMode = getIntent().getBooleanExtra( "NightVision", false );	// the opener's night view

		// 画面サイズの取得
		Display disp = getWindowManager().getDefaultDisplay();
		// The display width sets the title bitmap width.
		Point size = new Point();
		disp.getSize( size );
		width = size.x;
		height = size.y;

		// 画面を作る
		if ( AppSettings.isTablet ) {
			setContentView( R.layout.set_user_object );
		} else {
			setContentView( R.layout.set_user_object );
		}

		relativeLayout = (RelativeLayout) findViewById( R.id.relativeLayout1 );
		imm = ( InputMethodManager )getSystemService(INPUT_METHOD_SERVICE); 

		this.density = getResources().getDisplayMetrics().density;

		// フォントのサイズ
		float itemFontSize = ( !AppSettings.isTablet ) ? 16.f : 22.f;
		// Font size ends as 22 only on a tablet that is not a small screen; everything else uses
		// 16.
		if ( AppSettings.smallScreen ) {
			itemFontSize = 16;
		}
		if ( !AppSettings.isTablet && AppSettings.textSizeMode > 0 ) {
			itemFontSize = 16.f;
		}

		// タイトル
		imgViewTitle = (ImageView)findViewById( R.id.imageView1 );
		// Stores the first title bitmap so applyTextColor can later recycle it.
		bitmapTitleText = refreshBitmap( width );
		imgViewTitle.setImageBitmap( bitmapTitleText );
		
		ImageView imgPic = (ImageView)findViewById( R.id.imageView2 );
		imgPic.setVisibility( View.INVISIBLE );
		String[] background = AppSettings.stringTable;

		ImageView backLayout = (ImageView)findViewById( R.id.imageLayout );
		// A 10-pixel-high strip at 70% of the screen width; the view holding it is hidden right
		// away.
		Bitmap bitmapAssignMax = createTitleBitmap( width * 0.7F, 10 );  
		backLayout.setImageBitmap( bitmapAssignMax ); 
		backLayout.setVisibility( View.INVISIBLE );

		// 閉じるボタン
		CloseButton = (TextView)findViewById( R.id.textView10 ); 
		setlabelText( CloseButton, itemFontSize, getResources().getString( R.string.action_close ), true );
		CloseButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
                // Hides the keyboard first; if save() fails the screen stays open, showing the
                // toast and the marked field.
                imm.hideSoftInputFromWindow( relativeLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
				// 保存できたら結果を返して閉じる
				if( save() ) {
					Intent intent = new Intent();
					// The caller receives the saved slot index under "UserObjectOK".
					intent.putExtra( "UserObjectOK", objectIndex );
					setResult( RESULT_OK, intent );
					finish();
				}
			}
		});

		// 名称情報の取得
		StarCatalog.Star star = objectStore.stars[objectIndex];

		// まだ登録されていないのでデフォルトの値を設定する
		if ( star == null ) {
			star              = new StarCatalog.Star();
			// Default names are zero-padded to two digits: slot 2 gives "Point03", slot 11 gives
			// "Point12".
			star.designation  = "Point" + (
					( objectIndex + 1 ) < 10 ? "0" + ( objectIndex + 1 ) : ( objectIndex + 1 ) );
			star.name         = star.designation; 
			// Code 3 makes a new point start in RA/Dec mode; coordinates keep whatever the Star
			// constructor sets.
			star.code         = 3;

		}

		// 既にある場合の座標系
		raDecMode = star.code == 3 ? true : false;  

		// オブジェクト名のラベル
		TextView textName = (TextView)findViewById( R.id.textView1t );
		setlabelText( textName, itemFontSize, 
				getResources().getString( R.string.obj_name ), true );

		// オブジェクト名の編集ボックス
		objName = ( EditText )findViewById( R.id.editView1n );
		seteditText( objName, itemFontSize, star.name );      

		// 地平/赤道の切り替えボタン
		raDecBtn = (Button)findViewById( R.id.imageButtonArDec );
		// This initial text is replaced by changeDisplayMode at the end of onCreate.
		raDecBtn.setTextColor( ( AppSettings.nightMode ) ? colorAccent : Color.WHITE );
		raDecBtn.setTextSize( itemFontSize );
		raDecBtn.setText( getResources().getString( R.string.PlanetRaDec ) );
		raDecBtn.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// 地平か赤道かを切り替える
				raDecMode = !raDecMode;
				// Only labels change; typed numbers stay and are checked and converted under the
				// new mode on save.
				changeDisplayMode();
			}
		});

		// 第1軸
		String[] raText = toSexagesimal( star.ra, raDecMode ? 2 : 1 );
		// raText was built with mode 2 in RA/Dec, turning the stored degrees back into hours, or
		// with mode 1 for azimuth.
		axis1Label = 
				(TextView) findViewById( R.id.textViewRa );
		setlabelText( axis1Label, itemFontSize, getResources().getString( R.string.axis_ra ), false );
		
		objRaLabel[0] = (TextView)findViewById( R.id.textViewRaH );
		// Unit text is left empty here and filled in by changeDisplayMode.
		setlabelText( objRaLabel[0], itemFontSize, "", false ); 
		objRaH[0] = (EditText)findViewById( R.id.editViewRaH );
		seteditText( objRaH[0], itemFontSize, raText[0] );
		
		objRaLabel[1] = (TextView)findViewById( R.id.textViewRaM );
		setlabelText( objRaLabel[1], itemFontSize, "", false );
		objRaH[1] = (EditText)findViewById( R.id.editViewRaM );
		seteditText( objRaH[1], itemFontSize, raText[1] );
		
		objRaLabel[2] = (TextView)findViewById( R.id.textViewRaS );
		setlabelText( objRaLabel[2], itemFontSize, "", false );
		objRaH[2] = (EditText)findViewById( R.id.editViewRaS );
		seteditText( objRaH[2], itemFontSize, raText[2] );

		// 第2軸
		String[] decText = toSexagesimal( star.dec, 1 );
		// Declination and altitude both use signed degrees, so decText always comes from mode 1.
		axis2Label = (TextView) findViewById( R.id.textViewDec );
		setlabelText( axis2Label, itemFontSize, getResources().getString( R.string.axis_dec ), false );
		
		objDecLabel[0] = (TextView)findViewById( R.id.textViewDecH );
		setlabelText( objDecLabel[0], itemFontSize, "°", false );
		objDecH[0] = (EditText)findViewById( R.id.editViewDecH );
		seteditText( objDecH[0], itemFontSize, decText[0] );
		
		objDecLabel[1] = (TextView)findViewById( R.id.textViewDecM );
		setlabelText( objDecLabel[1], itemFontSize, "'", false );
		objDecH[1] = (EditText)findViewById( R.id.editViewDecM );
		seteditText( objDecH[1], itemFontSize, decText[1] );
		
		objDecLabel[2] = (TextView)findViewById( R.id.textViewDecS );
		setlabelText( objDecLabel[2], itemFontSize, "\"", false );
		objDecH[2] = (EditText)findViewById( R.id.editViewDecS );
		seteditText( objDecH[2], itemFontSize, decText[2] );
	
		// Colours and title are applied after every view is found, since applyTextColor touches
		// all of them.
		applyTextColor();
		// Sets the button caption, axis names and first-axis units to match the mode loaded from
		// the star.
		changeDisplayMode();

		return;
	}  
}
