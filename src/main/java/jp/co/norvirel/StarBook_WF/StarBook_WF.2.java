package jp.co.norvirel.StarBook_WF;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.SensorEventListener;
import android.location.LocationListener;
import android.view.Display;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import jp.co.norvirel.StarBook_WF.StarChart.StarChartGLSurfaceView;
import jp.co.norvirel.StarBook_WF.StarChart.ChartState;
import jp.co.norvirel.StarBook_WF.StarChart.SkyCatalog;
import jp.co.norvirel.StarBook_WF.StarChart.PlanetEphemeris;
import jp.co.norvirel.StarBook_WF.StarChart.CometCatalog;
import unnamed.AppSettings;
import unnamed.Catalog;
import unnamed.ChartViewState;

public class StarBook_WF extends Activity
          implements DialogInterface.OnClickListener
     , SensorEventListener
     , ObjectListAdapter.ItemClickListener {

	// Goto targets, stored with the startup preferences
	public static StarCatalog.Star[] celestialObjects;
	public static final int[] DAYS_IN_MONTH = {
		31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31
	};

	public Button thirdRectButton;
	public TextView pecValueText;
	public boolean invertMove;
	public TextView pecLabelText;
	public int displayMode;
	public float dialogAlpha;
	public int pendingOffset;
	public ImageView hintImage;
	public int maxItems;
	public TextView hintText;
	public boolean ignoreNow;
	public Button hintButton;
	public String pendingText;
	public boolean alignPending;
	public ObjectListAdapter.Item listItem;
	public Calendar seekStartTime;
	public Calendar currentTime;
	public int seekDay;
	public int seekMinute;
	public boolean nowTime;
	public int seekDayTmp;
	public int seekMinuteTmp;
	public boolean notCenterOffset;
	public int lastSelection;
	public boolean showTmEclipse;
	public int selectedIndex;
	public ChartState.SkyCoord centerCoord;
	public ImageButton settingsButton;
	public ImageButton moveModeButton;
	public ImageButton menuButton;
	public SkyCatalog.CatalogEntry selectedObject;
	public ImageView listBackground;
	public ImageView chartBackground;
	public ChartState.SkyCoord lastCoord;
	public ImageView scopeBackground;
	public ImageView chartImage;
	public ImageView blankImage;
	public ImageView modeIcon;
	public TextView headerText;
	public int viewMode;
	public TextView subHeaderText;
	public Button secondRectButton;
	public TextView statusText;
	public Button firstRectButton;
	public TextView objectNameText;
	public List gyroSensors;
	public Button objectButton;
	public TextView objectInfoText;
	public ImageButton tenMoveButton;
	public ImageButton dayModeButton;
	public Button fourthRectButton;
	public float latitude;
	public float longitude;
	public int tutorialLevel;
	public float timeZone;
	public AppSettings settings = AppSettings.getInstance();
	public String nextUpdate = "";
	public StarChartGLSurfaceView chartView = null;
	public ChartViewState chartRenderer = null;
	public ChartState chartState = new ChartState();
	public float scaleFactor = 1.0F;
	public float pinchFactorNormal = -1.0F;
	public boolean useNowLocation;
	public boolean isSamsung;
	public double motorStep;
	public double azimuthDeg;
	public double altitudeDeg;
	public int chartMode;
	public double shownDir;
	public double shownAngle;
	public boolean hasTarget;
	public boolean savedAutoDirAngle;
	public String locationName;
	public PlanetEphemeris chartConfig;
	public long lastClockMillis;
	public int focusKind;
	public int focusIndex4;
	public int bufferIndex;
	public int frickObjKind;
	public int upDownMode;
	public Map objectNames;
	public int alignCount;
	public int alignMode;
	public int motorValue;
	public boolean anglePort;
	public int anglePortMode;
	public float focalLength;
	public int ccdSize;
	public int scrollPos;
	public boolean tenMoveActive;
	public boolean isAligning;
	public boolean searchPending;
	public boolean busy;
	public boolean keepTracking;
	public Catalog catalog;
	public TutorialStep tutorialStep;
	public int dayOffset;
	public PointF touchPoint;
	public final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener;
	public final LocationListener locationListener;
	public ArrayList matchingObjects;

	/**
	 * Writes the whole startup state to the "StarBookGLStartUp" preferences. chartView,
	 * seekStartTime, tutorialStep, objectNames and celestialObjects must be non-null, or this
	 * throws before anything is committed.
	 */
	public final void saveStartupPrefs() {
		SharedPreferences sharedPreferences = getSharedPreferences("StarBookGLStartUp", 0);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("NightVision", AppSettings.nightVision);
		editor.putString("LocName", locationName);
		editor.putFloat("NowLatitude", latitude);
		editor.putFloat("NowLongitude", longitude);
		editor.putFloat("NowTimeZone", timeZone);
		editor.putBoolean("NowLocation", useNowLocation);
		editor.putBoolean("Samsung", isSamsung);
		editor.putBoolean("NightVision", AppSettings.nightVision);
		editor.putInt("RaDecLine", AppSettings.raDecLine);
		editor.putBoolean("StInvertMove", AppSettings.stInvertMove);
		editor.putFloat("ScaleFactor", scaleFactor);
		editor.putFloat("AngleFactor", chartView.angleFactor);
		editor.putBoolean("MoonDeform", chartView.moonDeform);
		editor.putBoolean("MoonCenter", chartView.moonCenter);
		editor.putBoolean("ShowMoontexture", chartView.showMoonTexture);
		editor.putBoolean("ShowTmEclipsen", showTmEclipse);
		editor.putBoolean("AutoDirAngle", chartView.autoDirAngle);
		editor.putFloat("StartDir", (float) chartView.startDir);
		editor.putFloat("StartAngle", (float) chartView.startAngle);
		// Locale.ENGLISH keeps the digits ASCII whatever the device locale is. Whatever reads the
		// time back must use this exact pattern.
		editor.putString("SeekStartTime",
				new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH).format(seekStartTime.getTime()));
		editor.putInt("SelPlanetNo", chartView.selPlanetNo);
		editor.putInt("SeekDay", seekDay);
		editor.putInt("SeekMinute", seekMinute);
		editor.putBoolean("NowTime", nowTime);
		editor.putInt("SeekDayTmp", seekDayTmp);
		editor.putInt("SeekMinuteTmp", seekMinuteTmp);
		editor.putInt("ObjKind", focusKind);
		editor.putInt("ObjectNo", focusIndex4);
		editor.putInt("FrickObjKind", frickObjKind);
		editor.putBoolean("CenterOffset", chartView.centerOffset);
		editor.putBoolean("NotCenterOffset", notCenterOffset);
		editor.putBoolean("FixRaDec", chartView.fixRaDec);
		ChartState.SkyCoord fixCoord = chartView.fixCoord;
		// With no fixed coordinate the keys are skipped, not removed, so FixRa and FixDec keep
		// whatever was stored before.
		if (fixCoord != null) {
			editor.putFloat("FixRa", (float) fixCoord.theta);
			editor.putFloat("FixDec", (float) chartView.fixCoord.phi);
		}
		editor.putFloat("PinchFactorNormal", pinchFactorNormal);
		editor.putInt("UpDownMode", upDownMode);
		editor.putFloat("AglFocal", focalLength);
		editor.putBoolean("AnglePort", anglePort);
		editor.putInt("nAnglePort", anglePortMode);
		editor.putInt("CcdSize", ccdSize);
		editor.putBoolean("InvertMove", invertMove);
		editor.putInt("MountModel", AppSettings.mountModel);
		editor.putString("MtModelName", AppSettings.mountModelName);
		editor.putInt("GtSpeedIx", AppSettings.gtSpeedIndex);
		editor.putInt("GtSpeed", AppSettings.gtSpeed);
		editor.putInt("GtMxSpeedX", AppSettings.gtMaxSpeedX);
		editor.putInt("GtMxSpeedY", AppSettings.gtMaxSpeedY);
		int[] speedMem = AppSettings.gtSpeedMem;
		// The loop runs over gtSpeedMem's length, so gtSpeedIndexMem must be at least that long.
		for (int speedIndex = 0; speedIndex < speedMem.length; speedIndex++) {
			editor.putInt("GtSpeedMem" + speedIndex, speedMem[speedIndex]);
			editor.putInt("GtSpeedIxMem" + speedIndex, AppSettings.gtSpeedIndexMem[speedIndex]);
		}
		editor.putInt("MtPower", AppSettings.mountPower);
		editor.putBoolean("MtPolarSet", AppSettings.mountPolarSet);
		editor.putInt("MtPolarLed", AppSettings.mountPolarLed);
		editor.putInt("MoOver", AppSettings.moOver);
		editor.putInt("MoStep", AppSettings.moStep);
		editor.putInt("MoOver2", AppSettings.moOver2);
		editor.putBoolean("MoEast", AppSettings.moEast);
		editor.putInt("MoGoto", AppSettings.moGoto);
		editor.putFloat("AtRa", AppSettings.atRa);
		editor.putFloat("AtDec", AppSettings.atDec);
		editor.putInt("BkRa", AppSettings.bkRa);
		editor.putInt("BkDec", AppSettings.bkDec);
		editor.putString("WfSsid", AppSettings.wifiSsid);
		editor.putString("WfPassword", AppSettings.wifiPassword);
		editor.putInt("WfChanel", AppSettings.wifiChannel);
		// These lines read the stored location and GPS values back into AppSettings rather than
		// writing them. When a key is absent, the current latitude, longitude and time zone are
		// used.
		AppSettings.locActive = sharedPreferences.getBoolean("LocActive", false);
		AppSettings.locLatitude = sharedPreferences.getFloat("LocLatitude", latitude);
		AppSettings.locLongitude = sharedPreferences.getFloat("LocLongitude", longitude);
		AppSettings.locTimezone = sharedPreferences.getFloat("LocTimezoon", timeZone);
		AppSettings.gpsLatitude = sharedPreferences.getFloat("GpsLatitude", latitude);
		AppSettings.gpsLongitude = sharedPreferences.getFloat("GpsLongitude", longitude);
		AppSettings.gpsTimezone = sharedPreferences.getFloat("GpsTimezoon", timeZone);
		editor.putString("Interval", AppSettings.interval);
		editor.putInt("LvlTutorial", tutorialLevel);
		// Stores the enum ordinal, so reordering or inserting TutorialStep constants changes what
		// saved values mean.
		editor.putInt("Tutorial", tutorialStep.ordinal());
		editor.putBoolean("ShowStarName", chartView.showStarName);
		editor.putBoolean("ShowMessierName", chartView.showMessierName);
		editor.putBoolean("ShowSeizaName", chartView.showSeizaName);
		editor.putBoolean("ShowSeizaLine", chartView.showSeizaLine);
		editor.putBoolean("ShowAzUnder", chartView.showAzUnder);
		editor.putString("NextUpdate", nextUpdate);
		ChartState.SkyCoord gotoCoord = this.centerCoord;
		// As with FixRa and FixDec, a null centre leaves the earlier PlrGoto values in place.
		if (gotoCoord != null) {
			editor.putFloat("PlrGotoPbjectPhi", (float) gotoCoord.phi);
			editor.putFloat("PlrGotoPbjectTheta", (float) this.centerCoord.theta);
			editor.putFloat("PlrGotoPbjectR", (float) this.centerCoord.r);
		}
		// The count tells a reader how many indexed key/name pairs to take. Indexes follow the
		// map's iteration order. Pairs left over from a larger earlier save stay stored but fall
		// outside the count.
		editor.putInt("objNameCt", objectNames.size());
		int nameIndex = 0;
		for (String key : (Set<String>) objectNames.keySet()) {
			editor.putString("objNameKey" + nameIndex, key);
			editor.putString("objNameObj" + nameIndex, (String) objectNames.get(key));
			nameIndex++;
		}
		// Null slots write nothing, so stale entries from an earlier save remain under that index.
		for (int gotoIndex = 0; gotoIndex < celestialObjects.length; gotoIndex++) {
			if (celestialObjects[gotoIndex] != null) {
				editor.putString("gotoObjNameJ" + gotoIndex, celestialObjects[gotoIndex].nameJp);
				editor.putString("gotoObjNameE" + gotoIndex, celestialObjects[gotoIndex].nameEn);
				editor.putInt("gotoObjType" + gotoIndex, celestialObjects[gotoIndex].type);
				editor.putFloat("gotoObjRa" + gotoIndex, (float) celestialObjects[gotoIndex].ra);
				editor.putFloat("gotoObjDec" + gotoIndex, (float) celestialObjects[gotoIndex].dec);
			}
		}
		// commit() writes synchronously on the calling thread. Its boolean result is not checked.
		editor.commit();
	}

	/**
	 * Text colours and backgrounds are set here. The helper calls afterwards update the icons and
	 * other panels that also depend on nightVision.
	 */
	public final void applyTheme() {
		if (AppSettings.nightVision) {
			int nightColor = Color.rgb(128, 64, 0);
			settingsButton.setImageResource(R.drawable.settings_320_73d);
			dayModeButton.setVisibility(View.INVISIBLE);
			headerText.setTextColor(nightColor);
			subHeaderText.setTextColor(nightColor);
			statusText.setTextColor(nightColor);
			firstRectButton.setTextColor(nightColor);
			secondRectButton.setTextColor(nightColor);
			thirdRectButton.setTextColor(nightColor);
			fourthRectButton.setTextColor(nightColor);
			firstRectButton.setBackground(getResources().getDrawable(R.drawable.rectangle_selector, null));
			secondRectButton.setBackground(getResources().getDrawable(R.drawable.rectangle_selector, null));
			thirdRectButton.setBackground(getResources().getDrawable(R.drawable.rectangle_selector, null));
			fourthRectButton.setBackground(getResources().getDrawable(R.drawable.rectangle_selector, null));
		} else {
			settingsButton.setImageResource(R.drawable.settings_320_73);
			headerText.setTextColor(Color.WHITE);
			subHeaderText.setTextColor(Color.WHITE);
			statusText.setTextColor(Color.WHITE);
			firstRectButton.setTextColor(Color.WHITE);
			secondRectButton.setTextColor(Color.WHITE);
			thirdRectButton.setTextColor(Color.WHITE);
			fourthRectButton.setTextColor(Color.WHITE);
			firstRectButton.setBackground(getResources().getDrawable(R.drawable.rectangle_w_selector, null));
			secondRectButton.setBackground(getResources().getDrawable(R.drawable.rectangle_w_selector, null));
			thirdRectButton.setBackground(getResources().getDrawable(R.drawable.rectangle_w_selector, null));
			fourthRectButton.setBackground(getResources().getDrawable(R.drawable.rectangle_w_selector, null));
		}
		updateMoveModeIcon();
		updatePanelTheme();
		updateMoveButton();
		readLabels();
		updateTutorialTheme();
	}

	/**
	 * shownDir and shownAngle record the direction the bitmap was actually rendered for, read
	 * after rendering.
	 */
	public final void refreshChartImage() {
		ChartViewState renderer = chartRenderer;
		StarChartGLSurfaceView chart = this.chartView;
		Bitmap bitmap = renderer.renderChart((float) chart.startDir, (float) chart.startAngle, centerCoord,
				AppSettings.nightVision);
		chartImage.setImageBitmap(bitmap);
		StarChartGLSurfaceView shownChart = this.chartView;
		shownDir = shownChart.startDir;
		shownAngle = shownChart.startAngle;
	}

	public final void readLabels() {
		String[] labels = AppSettings.labels;
	}

	public final void openLocationSettings() {
		startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
	}

	/**
	 * Builds the map key from the English name, with spaces turned into underscores. Names longer
	 * than 15 characters are cut to 14, e.g. "Great Orion Nebula" becomes "Great_Orion_Ne".
	 * Different names sharing a cut key overwrite each other's Japanese name, and the last call
	 * wins.
	 */
	public String cacheObjectName(StarCatalog.Star star) {
		String nameJp = star.nameJp;
		String key = star.nameEn.replace(" ", "_");
		if (key.length() > 15) {
			key = key.substring(0, 14);
		}
		if (objectNames.containsKey(key)) {
			objectNames.put(key, nameJp);
			return key;
		}
		objectNames.put(key, nameJp);
		return key;
	}

	public final void showChartPanel() {
		listBackground.setVisibility(View.INVISIBLE);
		chartBackground.setVisibility(View.VISIBLE);
		scopeBackground.setVisibility(View.INVISIBLE);
		chartView.autoDirAngle = savedAutoDirAngle;
		nowCalendar();
		updateDateTime();
		blankImage.setVisibility(View.INVISIBLE);
		chartImage.setVisibility(View.VISIBLE);
	}

	// Accepts names such as "NGC224" or "IC434"
	public final void showNgcIcObject(String name) {
		boolean isNgc = false;
		String number;
		// The prefix match is case-sensitive, and names shorter than the prefix simply fail it. A
		// bare "NGC" or "IC" leaves an empty number and nothing is shown.
		if ("NGC".regionMatches(0, name, 0, 3)) {
			number = name.substring(3);
			isNgc = true;
		} else if ("IC".regionMatches(0, name, 0, 2)) {
			number = name.substring(2);
		} else {
			number = "";
		}
		if (!number.equals("")) {
			// parseInt accepts only an optional sign and digits, so a name like "NGC 224" throws
			// NumberFormatException.
			int catalogNumber = Integer.parseInt(number);
			chartView.showCatalogObject(isNgc, catalogNumber);
		}
	}

	// format 0: decimal degrees, 1: degrees/minutes/seconds, otherwise hours/minutes/seconds
	public final String formatAngle(double degrees, int format) {
		String text;
		if (format == 0) {
			text = String.format("%4.2f\u00b0", Double.valueOf(degrees));
		} else if (format == 1) {
			boolean negative;
			if (degrees < 0.0) {
				degrees = -degrees;
				negative = true;
			} else {
				negative = false;
			}
			// Each field is floored, never rounded, so minutes and seconds stay within 0..59.
			// Example: 23.4392 gives 23, then 26.352 minutes gives 26, then 21.12 seconds gives
			// 21, shown as 23°26'21".
			int deg = (int) Math.floor(degrees);
			double minutesValue = (degrees - deg) * 60.0;
			int minutes = (int) Math.floor(minutesValue);
			int seconds = (int) Math.floor((minutesValue - minutes) * 60.0);
			text = String.format("%d\u00b0%d'%d\"", Integer.valueOf(negative ? -deg : deg), Integer.valueOf(minutes),
					Integer.valueOf(seconds));
		} else {
			// 15 degrees make one hour of right ascension. Example: 83.8221 gives 5h, then
			// (83.8221 - 75) / 15 * 60 = 35.29 gives 35m, then 17.3 gives 17s, shown as 5h35m17s.
			int hours = (int) Math.floor(degrees / 15.0);
			double minutesValue = (degrees - hours * 15.0F) / 15.0 * 60.0;
			int minutes = (int) Math.floor(minutesValue);
			int seconds = (int) Math.floor((minutesValue - minutes) * 60.0);
			text = String.format("%dh%dm%ds", Integer.valueOf(hours), Integer.valueOf(minutes), Integer.valueOf(seconds));
		}
		return text;
	}

	public final void updateMoveButton() {
		if (AppSettings.nightVision) {
			tenMoveButton.setImageResource(tenMoveActive ? R.drawable.tenmove2_727_320d
					: R.drawable.tenmove_727_320d);
		} else {
			tenMoveButton.setImageResource(tenMoveActive ? R.drawable.tenmove2_727_320
					: R.drawable.tenmove_727_320);
		}
	}

	/**
	 * width and height must both be positive, or createBitmap throws IllegalArgumentException.
	 */
	public final void clearChartImage(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(0, 0, 0));
		blankImage.setImageBitmap(bitmap);
	}

	public final void updateMoveModeIcon() {
		if (AppSettings.nightVision) {
			if (chartView.autoDirAngle) {
				moveModeButton.setImageResource(R.drawable.btn_mov_320_73d);
			} else {
				moveModeButton.setImageResource(R.drawable.btn_scr_320_73d);
			}
		} else if (chartView.autoDirAngle) {
			moveModeButton.setImageResource(R.drawable.btn_mov_320_73);
		} else {
			moveModeButton.setImageResource(R.drawable.btn_scr_320_73);
		}
	}

	// Angle of view in degrees for the given focal length and sensor size
	public final float fieldOfView(double focal, double sensorSize) {
		return (float) Math.toDegrees(Math.atan(sensorSize / (focal * 2.0)) * 2.0);
	}

	public final void applyTextColors(boolean redraw) {
		if (AppSettings.nightVision) {
			chartBackground.setAlpha(0.5F);
			objectNameText.setTextColor(Color.rgb(80, 0, 0));
			objectInfoText.setTextColor(Color.rgb(80, 0, 0));
			objectButton.setTextColor(Color.rgb(80, 0, 0));
		} else {
			chartBackground.setAlpha(1.0F);
			objectNameText.setTextColor(Color.WHITE);
			objectInfoText.setTextColor(Color.WHITE);
			objectButton.setTextColor(Color.WHITE);
		}
		if (redraw) {
			// The selection is cleared before the redraw so the redrawn chart carries no stale
			// highlight. applyTheme runs either way.
			selectObject(-1, -1);
			redrawChart();
		}
		applyTheme();
	}

	/**
	 * Applies the same cut as cacheObjectName but does not replace spaces, so only keys in that
	 * stored form match. An unknown key is returned unchanged.
	 */
	public String lookupObjectName(String key) {
		if (key.length() > 15) {
			key = key.substring(0, 14);
		}
		return objectNames.containsKey(key) ? (String) objectNames.get(key) : key;
	}

	public final void updatePecIndicator() {
		// The PEC readout appears only from state 3 up with a non-negative value. State 4 and
		// above is drawn red and lower states green, each darkened in night vision.
		if (AppSettings.pecState >= 3 && AppSettings.pecValue >= 0) {
			modeIcon.setImageResource(AppSettings.nightVision ? R.drawable.bmp_scope_pecd
					: R.drawable.bmp_scope_pec);
			pecValueText.setText("" + AppSettings.pecValue);
			pecValueText.setVisibility(View.VISIBLE);
			pecLabelText.setVisibility(View.VISIBLE);
			int pecColor;
			if (AppSettings.pecState >= 4) {
				pecColor = Color.RED;
			} else {
				pecColor = Color.GREEN;
			}
			if (AppSettings.nightVision) {
				if (AppSettings.pecState >= 4) {
					pecColor = Color.rgb(128, 0, 0);
				} else {
					pecColor = Color.rgb(0, 100, 0);
				}
			}
			pecValueText.setTextColor(pecColor);
			pecLabelText.setTextColor(pecColor);
		} else {
			pecValueText.setVisibility(View.INVISIBLE);
			pecLabelText.setVisibility(View.INVISIBLE);
			int mode = this.viewMode;
			if (mode == 0) {
				modeIcon.setImageResource(AppSettings.nightVision ? R.drawable.bmp_chartd
						: R.drawable.bmp_chart);
			} else if (mode == 1) {
				modeIcon.setImageResource(AppSettings.nightVision ? R.drawable.bmp_scope2d
						: R.drawable.bmp_scope2);
			} else {
				modeIcon.setImageResource(AppSettings.nightVision ? R.drawable.bmp_scoped
						: R.drawable.bmp_scope);
			}
		}
	}

	public final Calendar nowCalendar() {
		return Calendar.getInstance();
	}

	/**
	 * Points the chart at the focused object, or at the saved view when focusIndex4 is negative.
	 * The assignment also writes focusIndex4 into the chart's selectedObjectNo, and any planet
	 * selection is cleared.
	 */
	public final void moveToCalendarTarget(Calendar cal, boolean instant)
	{
		StarChartGLSurfaceView chart = this.chartView;
		int index = chart.selectedObjectNo = this.focusIndex4;
		chart.selPlanetNo = -1;

		if (index >= 0) {
			chart.setTime(currentTime);
			SkyCatalog.CatalogEntry entry = this.selectedObject;
			int messierNumber = entry.messierNumber;

			if (messierNumber > 0) {
				// Numbers below 200 are looked up through the catalog's number index. Larger ones
				// are taken from the comet list instead.
				if (messierNumber < 200) {
					Catalog catalog = this.catalog;
					Catalog.Entry catalogEntry = catalog.entries[catalog.indexByNumber[messierNumber]];
					ChartState state = this.chartState;
					float[] coords = catalogEntry.position;
					ChartState.Vector vector = state.toVector(coords[0], coords[1], coords[2]);
					lastCoord = chartState.toPolar(vector);
				} else {
					// The comet list and the positions array are indexed from focusIndex4 - 2, so
					// those branches need focusIndex4 of at least 2.
					lastCoord = ((CometCatalog.Comet) chartConfig.cometList.get(this.focusIndex4 - 2)).coord;
				}
			} else if (this.focusKind == 4) {
				lastCoord = chartConfig.positions[this.focusIndex4 - 2];
			} else {
				lastCoord = chartState.polar(1.0, Math.toRadians(entry.rightAscension), Math.toRadians(this.selectedObject.declination));
			}

			ChartState.SkyCoord target = lastCoord = this.chartView.adjustCoord(lastCoord);
			ChartState.SkyCoord azCoord = this.chartView.raDecToHorizontal(Math.toDegrees(target.theta), Math.toDegrees(lastCoord.phi));
			centerCoord = azCoord;
			// Turns theta into an azimuth as 450 - thetaDeg, then wraps it into 0..360. Example:
			// theta 0 gives 90, and theta 90 gives 0. One wrap step is enough for theta in 0..360.
			double azimuth = 360.0F - ((float) Math.toDegrees(azCoord.theta) - 90.0F);
			azimuthDeg = azimuth;
			if (azimuth >= 360.0) {
				azimuthDeg = azimuth - 360.0;
			}
			double wrapped = azimuthDeg;
			if (wrapped < 0.0) {
				azimuthDeg = wrapped + 360.0;
			}
			double altitude = altitudeDeg = (float) Math.toDegrees(this.centerCoord.phi);

			// In instant mode only hasTarget is set. The view is neither moved nor redrawn.
			if (instant) {
				this.hasTarget = true;
			} else {
				this.hasTarget = false;
				StarChartGLSurfaceView view = this.chartView;

				// View priority is a fixed RA/Dec first, then the automatic direction and angle,
				// and only then the target itself.
				if (view.fixRaDec) {
					ChartState.SkyCoord fixedCoord = view.toHorizontal(view.fixCoord);
					float fixedAz = 360.0F - ((float) Math.toDegrees(fixedCoord.theta) - 90.0F);
					if (fixedAz >= 360.0F) {
						fixedAz -= 360.0F;
					}
					float azimuth2 = fixedAz < 0.0F ? fixedAz + 360.0F : fixedAz;
					float altitude2 = (float) Math.toDegrees(fixedCoord.phi);
					this.chartView.lookAt(azimuth2, altitude2);
				} else if (view.autoDirAngle) {
					view.lookAt(view.startDir, view.startAngle);
				} else {
					view.lookAt(azimuthDeg, altitude);
				}

				this.chartView.redraw();
			}
		} else {
			double dir = this.azimuthDeg = chart.startDir;
			double angle = this.altitudeDeg = chart.startAngle;
			ChartState.SkyCoord fixCoord = chart.fixCoord;

			// With no fixed coordinate the chart looks along the stored start direction and angle.
			// Otherwise it converts the fixed point to horizontal and looks at it, using the same
			// azimuth wrap as above.
			if (fixCoord == null) {
				chart.lookAt(dir, angle);
				this.chartView.redraw();
			} else {
				ChartState.SkyCoord azco = chart.toHorizontal(fixCoord);
				float fixedAz = 360.0F - ((float) Math.toDegrees(azco.theta) - 90.0F);
				if (fixedAz >= 360.0F) {
					fixedAz -= 360.0F;
				}
				float azimuth2 = fixedAz < 0.0F ? fixedAz + 360.0F : fixedAz;
				float altitude2 = (float) Math.toDegrees(azco.phi);
				this.chartView.lookAt(azimuth2, altitude2);
				this.chartView.redraw();
			}
		}
	}

	public final Point getScreenSize() {
		Display display = getWindowManager().getDefaultDisplay();
		Point screenSize = new Point(0, 0);
		// getRealSize includes system decorations, so the result can be larger than the area the
		// app can draw in.
		display.getRealSize(screenSize); // (includes nav bar)
		return screenSize;
	}

	public final void updateListVisibility() {
		if (chartView.selectedObjectNo > 0) {
			objectNameText.setVisibility(View.VISIBLE);
			objectInfoText.setVisibility(View.VISIBLE);
		} else {
			objectNameText.setVisibility(View.VISIBLE);
			objectInfoText.setVisibility(View.VISIBLE);
		}
		updateLayout();
	}
}
