/*
 * Lets the user pick one comet from orbital elements stored in preferences and hand it back
 * through the shared settings object. onCreate builds the views, loads the stored element text,
 * parses it into CometElements and fills the list through filterComets. filterComets rebuilds the
 * visible names and a parallel index list on each change to the search box. Tapping a row maps its
 * position back to the full list and records selectedIndex; OK copies that element into the
 * settings and pins it, while Close clears it. Both buttons set an activity result carrying a
 * rotation flag before finishing.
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
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.co.norvirel.StarBook_WF.R;
import jp.co.norvirel.StarBook_WF.StarChart.CometCatalog;
import jp.co.norvirel.StarBook_WF.StarChart.CometCatalog.CometElements;
import jp.co.norvirel.StarBook_WF.WiFiCom;

import unnamed.AppSettings;

public class MakeCometElDialog extends Activity implements CometListAdapter.OnChoiceListener, TextWatcher {

	AppSettings state = AppSettings.getInstance();
	WiFiCom wifiCom = WiFiCom.getInstance();

	final String cometElsUrl = "https://www.minorplanetcenter.net/iau/MPCORB/CometEls.txt";

	float brightness;
	int displayWidth = 480;
	int displayHeight = 320;

	int textColor;
	
	/**
	 * Index into cometElements of the chosen comet, or -1 when none is chosen; OK refuses to
	 * finish while it is negative.
	 */
	int selectedIndex;

	RelativeLayout rootLayout;
	TextView downloadDateTitle;
	TextView downloadDateValue;
	ListView cometList;
	TextView selectLabel;
	TextView selectedText;
	EditText searchEdit;
	Button okButton;
	
	TextView closeText;
	
	ImageView hintImage;
	Bitmap hintBitmap;
	TextView infoText;

	InputMethodManager inputManager;

	/**
	 * Parsed comets in the order of the source text; selectedIndex and the values in
	 * visibleIndices all index into this list.
	 */
	private List cometElements = new ArrayList<CometCatalog.CometElements>();
	/**
	 * Parallel to visibleNames: entry n holds the cometElements index of list row n, and
	 * filterComets rebuilds both together.
	 */
	ArrayList visibleIndices = new ArrayList();
	List visibleNames = new ArrayList();
	
	private boolean portrait = false;

	private float density = 1.0f;
	
	Boolean defaultPortrait = false;
	
	public int highlightColor = Color.rgb(200, 100, 0);			// 強調色
	String cometSign;

	/** Called when the activity is first created. */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setFullscreen();
	
		portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Intent intent = getIntent();
		cometSign = intent.getStringExtra("CometSign");
		brightness = intent.getFloatExtra("Brightness", brightness);
		displayWidth = intent.getIntExtra("DispWidth", displayWidth);
		displayHeight = intent.getIntExtra("DispHeight", displayHeight);
		
		// The intent sizes read above are replaced here by the real display size, which then
		// drives the widths of the hint, blank and alert bitmaps.
		Display display = getWindowManager().getDefaultDisplay();
		Point pt = new Point();
		display.getSize(pt);
		displayWidth = pt.x;
		displayHeight = pt.y;
		
		if(AppSettings.isTablet)
		{
			setContentView(R.layout.make_el_dialog);
		}
		else
		{
			setContentView(R.layout.make_el_dialog);		// Both are the same
		}

		density = getResources().getDisplayMetrics().density;

		wifiCom.allowRetry = false;
		wifiCom.logPolling = true;
		wifiCom.waiting = true;

		selectedIndex = -1;

		loadPreferences();

		rootLayout = (RelativeLayout)findViewById(R.id.relativeLayout1);
		inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

		float fontSize;
		if(AppSettings.isTablet)
		{
			fontSize = 22;
		}
		else
		{
			fontSize = 16;
		}
		// Small screens override both other sizes, so a small tablet also gets 12.
		if(AppSettings.smallScreen)
		{
			fontSize = 12;
		}

		Color.rgb(200, 100, 0);

		hintImage = (ImageView)findViewById(R.id.imageView1);
		hintBitmap = createHintBitmap(displayWidth);
		hintImage.setImageBitmap(hintBitmap);

		((ImageView)findViewById(R.id.imageView2)).setImageBitmap(createBlankBitmap(displayWidth, displayHeight));

		// Red strip of height 10, 70% of the display width on tablets and 80% on phones, created
		// hidden.
		float alertRatio = AppSettings.isTablet ? 0.7f : 0.8f;
		ImageView alertImage = (ImageView)findViewById(R.id.imageLayout);
		alertImage.setImageBitmap(createAlertBitmap(displayWidth * alertRatio, 10));
		alertImage.setVisibility(View.INVISIBLE);

		closeText = (TextView)findViewById(R.id.textView6);
		styleTextView(closeText, fontSize, getResources().getString(R.string.action_close), true);
		closeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Close leaves no comet in the shared settings, so the caller sees a null
				// selection.
				selectedIndex = -1;
				state.cometElements = null;
				if(sendRotateResult()){
					finish();
				}
			}
		});

		downloadDateTitle = (TextView)findViewById(R.id.textView1);
		styleTextView(downloadDateTitle, fontSize, getResources().getString(R.string.text_mpc_dldate), false);

		downloadDateValue = (TextView)findViewById(R.id.textView2);
		styleTextView(downloadDateValue, fontSize, AppSettings.language == 0 ? AppSettings.downloadDateYmd : AppSettings.downloadDateDmy, false);

		searchEdit = (EditText)findViewById(R.id.edtSearch);
		searchEdit.setTextSize(fontSize);
		searchEdit.setTextColor(AppSettings.nightMode ? highlightColor : Color.WHITE);
		searchEdit.setBackgroundResource(AppSettings.nightMode ? R.drawable.dialog_stateful2 : R.drawable.dialog_stateful2w);
		searchEdit.addTextChangedListener(this);
		searchEdit.setClickable(true);
		searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText edit = (EditText)v;
				if(hasFocus){
					// Move the cursor to the end of the text
					edit.setSelection(edit.getText().length());
				}
			}
		});

		cometList = (ListView)findViewById(R.id.list);

		selectLabel = (TextView)findViewById(R.id.textView3);
		styleTextView(selectLabel, fontSize, getResources().getString(R.string.text_mpc_selcomet), false);

		selectedText = (TextView)findViewById(R.id.textView4);
		styleTextView(selectedText, 1.2f * fontSize, "", false);

		okButton = (Button)findViewById(R.id.button1);
		okButton.setTextSize(fontSize);
		okButton.setText(getResources().getString(R.string.OK));
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(selectedIndex >= 0){
					// The chosen element object itself is stored and marked pinned before the
					// result is set.
					state.cometElements = (CometElements)cometElements.get(selectedIndex);
					state.cometElements.pinned = true;
					if(sendRotateResult()){
						finish();
					}
				}
				else{
					Toast.makeText(MakeCometElDialog.this, R.string.text_mpc_notsel_comet, Toast.LENGTH_LONG).show();
				}
			}
		});

		infoText = (TextView)findViewById(R.id.textView5);

		// Must run after every themed view has been looked up, since it recolours them; it also
		// redraws the hint bitmap made above.
		applyTheme();

		parseComets();

		// Example: "C/2020F3" has "/" at position 1, splits into "C" and "2020F3" and has no
		// space, so it becomes "C/2020" plus " " plus "F3", giving "C/2020 F3".
		if(cometSign != null && !cometSign.equals("")){
			// Convert e.g. "C/2020F3" to "C/2020 F3"
			String separator = cometSign.substring(1, 2);
			String[] parts = cometSign.split("/");
			if(separator.equals("/") && parts.length > 1 && cometSign.split(" ").length == 1){
				cometSign = cometSign.substring(0, 6);
				String suffix = parts[1].substring(4);
				cometSign = cometSign + " " + suffix;
			}
			// Setting the text fires the TextWatcher, which already filters the list; the explicit
			// call below is still needed because only its return value fills selectedText.
			searchEdit.setText(cometSign);
		}

		String elString = AppSettings.mpcCometElString;
		// An empty element string means nothing was parsed, so the user is shown an explanatory
		// message instead of an empty list with no reason.
		if(elString == null || elString.equals("")){
			showInfoDialog(getResources().getString(R.string.text_mpc_info));
		}

		// With exactly one match the filter also sets selectedIndex, so a passed-in sign naming a
		// single comet arrives preselected and OK works at once.
		String selected = filterComets(cometSign);
		if(selected != null){
			selectedText.setText(selected);
		}
	}

	/**
	 * Copies the stored element text and both download-date formats into static settings fields;
	 * missing keys become empty strings, which parseComets turns into an empty list.
	 */
	private void loadPreferences(){
		final String PREF_KEY = "StarBookGLStartUp";

		SharedPreferences settings = getSharedPreferences(PREF_KEY, Activity.MODE_PRIVATE);

		AppSettings.mpcCometElString = settings.getString("MpcCometElString", "");
		AppSettings.downloadDateDmy = settings.getString("strTmDownLoad", "");
		AppSettings.downloadDateYmd = settings.getString("strTmDownLoadJ", "");
	}



	/**
	 * Parses fixed-column element lines into CometElements, replacing the previous contents, and
	 * returns how many were kept.
	 */
	private int parseComets() {
		String str = AppSettings.mpcCometElString;

		int epochY;
		int epochM;
		double epochD;
		double q;
		double e;
		double node;
		double argPeri;
		double i;
		String id;
		String comet_name;
		String name;
		String alt_desig;
		String[] items;

		cometElements.clear();

		// An empty string still yields one line, which the length check below rejects, leaving the
		// list empty.
		String[] lines = str.split("\n", 0);
		if(lines.length > 0) {
			for(int ix = 0; ix < lines.length; ++ix) {
	 			String line = lines[ix];
				// Parsing stops at the first line shorter than 110 characters, so every line after
				// it is skipped as well.
				if(line.length() < 110) break;
				// Each field is cut from fixed columns and trimmed; a non-numeric field throws
				// NumberFormatException out of parseComets.
				epochY = Integer.parseInt(line.substring(13, 18).trim());
				epochM = Integer.parseInt(line.substring(19, 21).trim());
				epochD = Double.parseDouble(line.substring(22, 29).trim());
				q = Double.parseDouble(line.substring(30, 39).trim());
				e = Double.parseDouble(line.substring(40, 49).trim());
				node = Double.parseDouble(line.substring(50, 59).trim());
				argPeri = Double.parseDouble(line.substring(60, 69).trim());
				i = Double.parseDouble(line.substring(70, 79).trim());
				line.substring(80, 89).trim();		// currently ignored
				// The designation text runs from column 102 to the line end, capped at 158.
				alt_desig = line.substring(102, Math.min(158, line.length())).trim();			//pos of designation field, to the line's end
				id = "";
				name = "";

				// Split the designation field into ID and name
				//
				items = alt_desig.split(" ", 0);
				// Example: "C/2020 F3 (NEOWISE)" gives id "C/2020 F3" and name "NEOWISE"; a fourth
				// token is appended with its ")" removed. Exactly two tokens leave id empty, so
				// that line is dropped.
				if(items.length >= 3)
				{
					id = items[0].trim() + " " + items[1].trim();
					name = items[2].replace("(", "").replace(")", "");
					if(items.length >= 4){
						comet_name = items[3].replace(")", "");
						name += " " + comet_name.trim();
				    }
				}
				else if(items.length == 1){
					// Example: a single token "1P/Halley" gives id "1P" and name "Halley"; without
					// a slash the whole token is the id and the name stays empty.
					items = alt_desig.split("/", 0);
					if(items.length >= 1){
						id = items[0].trim();
						if(items.length >= 2){
							name = items[1].trim();
						}
					}
				}

				if(id.length() > 0)
				{
					CometElements comet_el = new CometCatalog.CometElements();
					
					comet_el.cometId = id;
					comet_el.name = name;
					
			    		// Day 0 is passed so the epoch's fractional day from the line is added on
			    		// top of the Julian day.
			    		comet_el.epochJd = CometCatalog.toJulianDay(epochY, epochM, 0) + epochD;

		    			comet_el.ascendingNode = Math.toRadians(node);
		    			comet_el.argPerihelion = Math.toRadians(argPeri);
		    			comet_el.inclination = Math.toRadians(i);
			    		comet_el.perihelionDistance = q;
			    		comet_el.eccentricity = e;

		    			comet_el.altName = name;
			    
					// Orbits with eccentricity above 4.0 are only logged, never listed.
					if(e <= 4.0){		// exclude strongly hyperbolic orbits
						cometElements.add(comet_el);
					}
					else{
						Log.d("Moon", comet_el.cometId + " " + comet_el.name);
					}
				}
			}
		}

		return cometElements.size();
	}

	private void showInfoDialog(String msg){
    		new AlertDialog.Builder(this)
		    .setTitle(R.string.comet2_el_title)
		    .setMessage(msg)
		    .setPositiveButton(getResources().getString(R.string.action_ok), new  DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			    } )
			    .show();
	}

	/**
	 * Full-screen backing bitmap, black in night mode and dark blue otherwise.
	 */
	private Bitmap createBlankBitmap(int width, int height){
		Bitmap bm = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		if(AppSettings.nightMode){
			bm.eraseColor(Color.argb(255, 0, 0, 0));
		}
		else{
			bm.eraseColor(Color.argb(255, 25, 77, 122));
		}

		return bm;
	}

	private Bitmap createAlertBitmap(float width, int height){
		Bitmap bm = Bitmap.createBitmap((int)width, height, Config.ARGB_8888);
		bm.eraseColor(Color.argb(255, 255, 45, 60));
		return bm;
	}

	/**
	 * Recycles any earlier hint bitmap before drawing a new one, since applyTheme calls this again
	 * after onCreate already did.
	 */
	private Bitmap createHintBitmap(int width){
		Bitmap bm;
		if(hintBitmap != null){
			hintBitmap.recycle();
		}
		
		float fontSize = AppSettings.isTablet ? 20 : 16;
		
		float size = fontSize * density;
		Paint paint = new Paint();
		paint.setTextSize(size);
		FontMetrics metrics = paint.getFontMetrics();
		int lineHeight = (int)(Math.abs(metrics.ascent) + metrics.descent);
		int height = (int)(lineHeight * 2f);
		String mpcText = getResources().getString(R.string.text_mpc_select);
		float x = paint.measureText(mpcText) / 4;
		// Example: a lineHeight of 40 gives a bitmap 80 high and a baseline at 20 + ascent,
		// centring one text line; text starts a quarter of its own width from the left.
		float y = (height - lineHeight) / 2f + Math.abs(metrics.ascent);				// Center of image height
		
		bm = Bitmap.createBitmap(width, height, Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		
		if(AppSettings.nightMode){
			bm.eraseColor(Color.argb(255, 0, 0, 0));
		}
		else{
			bm.eraseColor(Color.argb(255, 25, 77, 122));
		}

		int color = Color.rgb(100, 50, 0);
		paint.setColor(AppSettings.nightMode ? color : Color.WHITE);
		paint.setAntiAlias(true);
		canvas.drawText(mpcText, x, y, paint);

		paint.setColor(AppSettings.nightMode ? color : Color.CYAN);
		paint.setStrokeWidth(2f);
		canvas.drawLine(0, height-1, width, height-1, paint);
		
		hintBitmap = bm;
		
		return bm;
	}

	/**
	 * Reports whether the current orientation differs from defaultPortrait; it always returns
	 * true, so both buttons always finish.
	 */
	private boolean sendRotateResult(){
		Configuration config = getResources().getConfiguration();
		boolean bPortrait = (config.orientation == Configuration.ORIENTATION_PORTRAIT);
		
		boolean rotated = defaultPortrait != bPortrait;
		
		Intent data = new Intent();

		data.putExtra("Rotate", rotated);
		setResult(RESULT_OK, data);
		
		return true;
	}
	
	@Override
	public void onItemSelected(int index) {
		// index is a row in the filtered list, so it is mapped through visibleIndices to reach the
		// comet's position in the full list.
		selectedIndex = (int)visibleIndices.get(index);
		
		Log.d("Moon", "SelectIx:" + index);
		CometElements comet_el = (CometElements)cometElements.get(selectedIndex);
		String idName = comet_el.cometId + " " + comet_el.name;
		selectedText.setText(idName);
		
		// Hides the keyboard once a row is chosen, so the selection and OK button stay visible.
		inputManager.hideSoftInputFromWindow(rootLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Rebuilds visibleNames and visibleIndices from the full list and installs a fresh adapter;
	 * returns the comet's label only when the filter matches exactly one comet.
	 */
	private String filterComets(String strFilter) {

		String ret = null;
		
		visibleNames.clear();
		visibleIndices.clear();
		
		// A null or empty filter shows every comet and returns null.
		if(strFilter == null || strFilter.equals("")){
			for(int ix = 0; ix < cometElements.size(); ++ix){
		    		CometElements comet_el = (CometElements)cometElements.get(ix);
		    		String name = comet_el.cometId + " " + comet_el.name;
				visibleNames.add(name);
				visibleIndices.add(ix);
			}
		}
		else{
			// Matching is a case-insensitive substring test on "id name", so "neo" matches "C/2020
			// F3 NEOWISE".
			String filter = strFilter.toUpperCase();
			int count = 0;
			int indexSelected = 0;
			String nameSelected = "";
			for(int ix = 0; ix < cometElements.size(); ++ix){
		    		CometElements comet_el = (CometElements)cometElements.get(ix);
		    		String name = comet_el.cometId + " " + comet_el.name;
			    if(name.toUpperCase().indexOf(filter) >= 0){
				    visibleNames.add(name);
				    visibleIndices.add(ix);
				    ++count;
				    if(count == 1){
					    indexSelected = ix;
					    nameSelected = name;
				    }
			    }
			}
			
			// With zero or several matches selectedIndex keeps its old value, which may point at a
			// comet no longer shown.
			if(count == 1){
				ret = nameSelected;
				selectedIndex = indexSelected;
			}
		}
		
		// The activity is the adapter's listener, so row taps arrive in onItemSelected with
		// filtered positions.
		CometListAdapter adapter = new CometListAdapter(this, visibleNames, AppSettings.nightMode);
		adapter.setListener(this);
		cometList.setAdapter(adapter);
		
		cometList.setBackgroundColor(AppSettings.nightMode ? Color.rgb(50, 0, 0) : Color.rgb(0, 20, 40));

		
		return ret;
	}

	private void applyTheme(){
		textColor = AppSettings.nightMode ? highlightColor : Color.WHITE;
		
		hintBitmap = createHintBitmap(displayWidth);
		hintImage.setImageBitmap(hintBitmap);
		
		okButton.setTextColor(textColor);
		okButton.setBackground(AppSettings.nightMode ? getResources().getDrawable(R.drawable.rectangle_selector) : getResources().getDrawable(R.drawable.rectangle_w_selector));
		
		closeText.setTextColor(textColor);
		
		downloadDateTitle.setTextColor(textColor);
		downloadDateValue.setTextColor(textColor);
		
		selectLabel.setTextColor(textColor);
		selectedText.setTextColor(textColor);
		
		infoText.setTextColor(textColor);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Log.d("Moon", "onResume");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void beforeTextChanged(CharSequence text, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count) {
		// This and afterTextChanged each rebuild the list from the whole current text, so every
		// edit filters from scratch.
		filterComets(text.toString());
	}

	@Override
	public void afterTextChanged(Editable s) {
		filterComets(s.toString());
	}
	
	/**
	 * Hides the status and navigation bars.
	 */
	private void setFullscreen() {
	   getWindow().getDecorView().setSystemUiVisibility(
	         View.SYSTEM_UI_FLAG_IMMERSIVE
	         | View.SYSTEM_UI_FLAG_FULLSCREEN
	         | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}
	
	/**
	 * Sets the text white; applyTheme later recolours these views for night mode.
	 */
	private void styleTextView(TextView tv, float size, String text, boolean clickable){
				
		tv.setTextSize(size);
		tv.setTextColor(Color.WHITE);
		tv.setText(text);
		tv.setBackgroundResource(R.drawable.dialog_stateful);
		if(clickable) tv.setClickable(true);
	}
}
