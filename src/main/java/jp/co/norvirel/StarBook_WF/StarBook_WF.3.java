package jp.co.norvirel.StarBook_WF;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.hardware.SensorEventListener;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.norvirel.StarBook_WF.Dialog.SetCometElDialog;
import jp.co.norvirel.StarBook_WF.Dialog.SetUserObject;
import jp.co.norvirel.StarBook_WF.ObjectListAdapter.SearchType;
import jp.co.norvirel.StarBook_WF.StarChart.StarChartGLSurfaceView;
import jp.co.norvirel.StarBook_WF.StarChart.ChartState;
import jp.co.norvirel.StarBook_WF.StarChart.CatalogSet;
import jp.co.norvirel.StarBook_WF.StarChart.PlanetEphemeris;
import jp.co.norvirel.StarBook_WF.StarChart.CometCatalog;

import unnamed.AppSettings;
import unnamed.Catalog;
import unnamed.ChartViewState;
import unnamed.ConstellationCatalog;
import unnamed.ObservationTable;
import unnamed.SkyCatalog;

public class StarBook_WF extends Activity
        implements DialogInterface.OnClickListener, SensorEventListener, ObjectListAdapter.ItemClickListener {

	public static StarCatalog.Star[] celestialObjects;
	public static final int[] DAYS_IN_MONTH = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
	public int focusIndex;
	public boolean isDragging;
	public int mainCounter;
	public ImageView hintImage;
	public TextView hintText;
	public Button backButton;
	public String pendingText;
	public boolean isAligning;
	public int pendingCount;
	public SearchType currentMode;
	public int itemLimit;
	public ListView eventList;
	public Calendar baseTime;
	public int dayOffset;
	public int angle;
	public int totalCount;
	public int endRow;
	public ChartState.SkyCoord centerCoord;
	public ImageButton menuButton;
	public ImageButton settingsButton;
	public CatalogSet.SeizaEntry selectedObject;
	public ChartState.SkyCoord lastCoord;
	public ImageView overlayImage;
	public ImageView headerBar;
	public ImageView centerImage;
	public TextView statusText;
	public SearchType currentEvent;
	public TextView targetText;
	public Boolean cachedFlag;
	public TextView statusText2;
	public List gyroSensors;
	public TextView detailText;
	public ListView listView;
	public ImageButton closeButton;
	public float accelX;
	public ObjectListAdapter listAdapter;
	public float accelY;
	public float accelZ;
	public int slotCount;
	public WiFiCom wifiCom = WiFiCom.getInstance();
	public AppSettings settings = AppSettings.getInstance();
	public String lastCommand = "";
	public StarChartGLSurfaceView chartView = null;
	public ScaleGestureDetector scaleDetector = null;
	public ChartViewState chartRenderer = null;
	public ChartState chartState = new ChartState();
	public int counter = 0;
	public float baseScale = 1.0F;
	public float zoom = 1.0F;
	public float pinchStart = -1.0F;
	public final int layoutMode;
	public boolean firstRun;
	public final float maxDimension;
	public boolean dirty;
	public double julianDay;
	public int screenWidth;
	public int screenHeight;
	public double azimuthDeg;
	public double altitudeDeg;
	public double savedRa;
	public double savedDec;
	public int downX;
	public int downY;
	public int scrollX;
	public double heading;
	public boolean hasTarget;
	public boolean alignActive;
	public final int englishFlag;
	public PlanetEphemeris chartConfig;
	public float pinchStartZoom;
	public long hintTimer;
	public int catIndex;
	public boolean anglePort;
	public int selectedIndex;
	public int secondaryIndex;
	public int focusIndex2;
	public boolean eventsLoaded;
	public boolean pendingRefresh;
	public int objectFilter;
	public float halfFovX;
	public float halfFovY;
	public float focalLength;
	public int ccdSize;
	public int camIndex;
	public int angleSelect;
	public boolean busy;
	public boolean finished;
	public Toast hintToast;
	public boolean hasFocus;
	public boolean searchPending;
	public boolean autoStart;
	public boolean cancelled;
	public Catalog catalog;
	public PointF touchPoint;
	public final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener;
	public ArrayList matchingObjects;
	public ArrayList namedStars;

	public enum ScreenState {
		NON,
		Info1,
		ShowList,
		ListTap,
		Gakaku,
		Forcal,
		Settings,
		Slider,
		NowTime1,
		NowTime2,
		SelectEnd,
		Settings2,
		InfoEnd
	}

	/**
	 * Stores zoomLevel as the focal length and derives the half field of view from the sensor
	 * size. ccdSize must be 0, 1 or 2, or the table lookup throws. Example: ccdSize 1 gives crop
	 * 1.5 and a 24 x 16 mm sensor.
	 */
	public boolean applyZoomLevel(float zoomLevel) {
		// sensor size of a 35mm frame divided by the crop factor of the selected CCD size
		float cropFactor = (new float[]{1.0f, 1.5f, 2.0f})[ccdSize];
		float sensorWidth = 36.0f / cropFactor;
		float sensorHeight = 24.0f / cropFactor;
		focalLength = zoomLevel;
		boolean valid;
		// The crop table keeps both sensor sizes positive, so only a zoomLevel of zero or less
		// reaches the else branch.
		if (sensorWidth > 0.0f && sensorHeight > 0.0f && zoomLevel > 0.0f) {
			double focal = zoomLevel;
			float widthPx = toPixels(focal, sensorWidth);
			float heightPx = toPixels(focal, sensorHeight);
			halfFovX = widthPx / 2.0f;
			halfFovY = heightPx / 2.0f;
			valid = true;
		} else {
			// A half field of -1 on both axes marks that no valid field exists. The method then
			// returns false.
			halfFovY = -1.0f;
			halfFovX = -1.0f;
			valid = false;
		}
		return valid;
	}

	/**
	 * The caller receives RESULT_OK with the "ChangeMode" extra, whichever value is passed.
	 */
	public final void finishWithMode(boolean changeMode) {
		Intent result = new Intent();
		result.putExtra("ChangeMode", changeMode);
		setResult(RESULT_OK, result);
		finish();
	}

	/**
	 * The raw offset leaves out daylight saving. Example: 32,400,000 ms gives 9.0, and a +5:30
	 * zone gives 5.5.
	 */
	public final float getTimeZoneHours() {
		TimeZone tz = TimeZone.getDefault();
		return tz.getRawOffset() / (1000.0f * 60 * 60);
	}

	/**
	 * selectedRow counts a header row as 0, so mainCounter holds the 0-based item index. A
	 * selectedRow of 0 leaves mainCounter at -1.
	 */
	public final void handleChartAction(SearchType mode, int selectedRow, String title) {
		SearchType none = SearchType.NON;
		currentEvent = none;
		resetSelection();
		int row = selectedRow - 1;
		mainCounter = row;

		if (mode == SearchType.ALIGN) {
			new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.dialog_align_title))
					.setMessage(title + getResources().getString(R.string.dialog_align_delete))
					.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// mainCounter is read when OK is tapped, not when the dialog opens.
							// The list is requested again right after the delete so it shows the
							// change.
							StarBook_WF.getWifiCom(StarBook_WF.this).enqueue("$ALDEL=" + StarBook_WF.getMainCounter(StarBook_WF.this));
							StarBook_WF.getWifiCom(StarBook_WF.this).enqueue("$ALLST?");
						}
					}).setNegativeButton(R.string.action_cancel, (DialogInterface.OnClickListener) null).show();
		} else if (mode == SearchType.SEIZA_BY) {
			// This is the first of two taps. It keeps the constellation title and row and switches
			// currentEvent so the next tap arrives as STAR_BY.
			pendingText = title;
			selectedIndex = row;
			currentEvent = SearchType.STAR_BY;
		} else if (mode == SearchType.SEIZA_FR) {
			pendingText = title;
			selectedIndex = row;
			currentEvent = SearchType.STAR_FR;
		} else if (mode == SearchType.STAR_BY) {
			// selectedIndex still holds the constellation row from the first tap. mainCounter is
			// this tap's row into otherObjects.
			currentEvent = SearchType.STAR_BY_END;
			focusIndex2 = row;
			CatalogSet cs = CatalogSet.getInstance();
			String actionLabel;
			// Language 0 joins the constellation and star names with "座". Other languages pad the
			// star name with spaces.
			if (AppSettings.languageIndex == 0) {
				actionLabel = "座 " + title;
			} else {
				actionLabel = " " + title + " ";
			}
			String gotoTitle = pendingText + actionLabel;
			CatalogSet.SeizaEntry entry = cs.otherObjects[mainCounter];
			showGotoConfirm(gotoTitle, entry.names[1], entry.catalogType);
		} else if (mode == SearchType.STAR_FR) {
			currentEvent = SearchType.STAR_FR_END;
			focusIndex2 = row;
			CatalogSet cs = CatalogSet.getInstance();
			String actionLabel;
			if (AppSettings.languageIndex == 0) {
				actionLabel = "座 " + title;
			} else {
				actionLabel = " " + title + " ";
			}
			String gotoTitle = pendingText + actionLabel;
			CatalogSet.SeizaEntry entry = cs.otherObjects[mainCounter];
			showGotoConfirm(gotoTitle, entry.names[1], entry.catalogType);
		} else {
			// The shared entry list is cleared so the chosen object is its only item. That is why
			// focusIndex is set to 0.
			StarCatalog catalog = StarCatalog.getInstance();
			catalog.entries.clear();
			if (mode == SearchType.GOTOOBJ) {
				StarCatalog.Star star = celestialObjects[mainCounter];
				// A row with an empty name adds nothing and opens no dialog, but the list has
				// already been cleared.
				if (!star.name.equals("")) {
					double ra = star.ra;
					chartView.selectedRa = ra;
					double dec = star.dec;
					chartView.selectedDec = dec;
					catalog.entries.add(new StarCatalog.Star(ra, dec, star.name, star.designation, 3, 0));
					focusIndex = 0;
					showGotoDialog();
				}
			} else if (mode == SearchType.NGC || mode == SearchType.IC) {
				Catalog.CatalogEntry entry = (Catalog.CatalogEntry) matchingObjects.get(mainCounter);
				float[] position = entry.position;
				// The stored 3-vector becomes angles, is rotated by chartConfig.rotation and
				// becomes lon/lat in radians. The selection keeps degrees.
				ChartState.Angles angles = chartState.toAngles(position[0], position[1], position[2]);
				ChartState.SkyCoord sc = chartState.toSkyCoord(chartState.rotate(chartConfig.rotation, angles));
				chartView.selectedRa = Math.toDegrees(sc.lon);
				chartView.selectedDec = Math.toDegrees(sc.lat);
				String ngcName;
				if (mode == SearchType.NGC) {
					ngcName = "NGC" + entry.number;
				} else {
					ngcName = "IC" + entry.number;
				}
				catalog.entries.add(new StarCatalog.Star(chartView.selectedRa, chartView.selectedDec, ngcName, ngcName, 3, 0));
				focusIndex = 0;
				currentEvent = none;
				showGotoDialog();
			} else if (mode == SearchType.STAR_NAME) {
				SkyCatalog sc = SkyCatalog.getInstance();
				ObservationTable.StarEntry entry = (ObservationTable.StarEntry) namedStars.get(mainCounter);
				int starIndex = (int) entry.index;
				double[] position = sc.entries[starIndex].position;
				ChartState.Angles angles = chartState.toAngles(position[0], position[1], position[2]);
				ChartState.SkyCoord s = chartState.toSkyCoord(chartState.rotate(chartConfig.rotation, angles));
				chartView.selectedRa = Math.toDegrees(s.lon);
				chartView.selectedDec = Math.toDegrees(s.lat);
				catalog.entries.add(new StarCatalog.Star(chartView.selectedRa, chartView.selectedDec, entry.names[AppSettings.languageIndex], entry.names[1], 3, 0));
				focusIndex = 0;
				showGotoDialog();
			} else if (mode == SearchType.SEIZA) {
				pendingText = title;
				selectedIndex = mainCounter;
				selectedObject = CatalogSet.getInstance().extraObjects[mainCounter];
				int cc = selectedObject.catalogType;
				ConstellationCatalog seizaCat = new ConstellationCatalog();
				double[] position = seizaCat.constellations[cc].position;
				ChartState.Angles angles = chartState.toAngles(position[0], position[1], position[2]);
				ChartState.SkyCoord s = chartState.toSkyCoord(chartState.rotate(chartConfig.rotation, angles));
				chartView.selectedRa = Math.toDegrees(s.lon);
				chartView.selectedDec = Math.toDegrees(s.lat);
				chartView.layerIndex = cc;
				catalog.entries.add(new StarCatalog.Star(chartView.selectedRa, chartView.selectedDec, selectedObject.names[0], selectedObject.names[1], 3, 0));
				focusIndex = 0;
				showGotoDialog();
			} else if (mode == SearchType.COMET) {
				// Rows past the last comet open the element editor instead.
				if (mainCounter < chartConfig.comets.size()) {
					CometCatalog.BodyElements comet = (CometCatalog.BodyElements) chartConfig.comets.get(mainCounter);
					ChartState.SkyCoord cc = comet.style;
					chartView.selectedRa = Math.toDegrees(cc.lon);
					chartView.selectedDec = Math.toDegrees(cc.lat);
					catalog.entries.add(new StarCatalog.Star(chartView.selectedRa, chartView.selectedDec, comet.altName, comet.cometId, 14, mainCounter));
					focusIndex = 0;
					currentEvent = none;
					showItemMenu();
				} else {
					// no comet at this row: open the editor for new orbital elements
					Intent intent = new Intent(this, SetCometElDialog.class);
					try {
						saveShowDialog(true);
						// The editor starts from a blank element set with e = 1.0, a parabolic
						// orbit, and q = 1.0. Its result comes back under request code 1005.
						if (settings.cometElements == null) {
							settings.cometElements = new CometCatalog.BodyElements();
						}
						settings.cometElements.cometId = "";
						settings.cometElements.name = "";
						settings.cometElements.epochJd = 0.0;
						settings.cometElements.ascendingNode = 0.0;
						settings.cometElements.argPerihelion = 0.0;
						settings.cometElements.inclination = 0.0;
						settings.cometElements.perihelionDistance = 1.0;
						settings.cometElements.eccentricity = 1.0;
						settings.cometElements.enabled = false;
						settings.cometElements.pinned = false;
						intent.putExtra("TmpPortrait", anglePort);
						startActivityForResult(intent, 1005);
					} catch (Exception e) {
						// If the launch fails, the dialog flag set just before is rolled back.
						Toast.makeText(this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
						saveShowDialog(false);
					}
				}
			} else if (mode == SearchType.USER) {
				StarCatalog.Star userStar = StarCatalog.getInstance().stars[mainCounter];
				// A user slot counts as filled only when it is non-null with a code of 0 or more.
				// Any other slot opens the editor for that slot index.
				if (userStar != null && userStar.code >= 0) {
					showObjectMenu();
				} else {
					Intent intent = new Intent(this, SetUserObject.class);
					try {
						// The chart timer stays stopped while the editor is open. Here it is
						// restarted only if the launch throws.
						stopChartTimer();
						saveShowDialog(true);
						intent.putExtra("IxUserObject", mainCounter);
						intent.putExtra("NightVision", AppSettings.nightVision);
						intent.putExtra("Tablet", AppSettings.tablet);
						intent.putExtra("TmpPortrait", anglePort);
						startActivityForResult(intent, 1006);
					} catch (Exception e) {
						Toast.makeText(this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
						saveShowDialog(false);
						startChartTimer();
					}
				}
			}
		}
		// Selection is reset both before and after the action, and the close button is hidden
		// whatever the mode.
		resetSelection();
		closeButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * An out-of-range ordinal yields NON instead of throwing as values()[ordinal] would.
	 */
	public final ScreenState getModeByOrdinal(int ordinal) {
		for (ScreenState mode : ScreenState.values()) {
			if (mode.ordinal() == ordinal) return mode;
		}
		return ScreenState.NON;
	}

	public final void updateModeIcons() {
		// Value 4 in featureFlags forces scope mode. Nothing here clears camIndex, slewMode or
		// autoStart again.
		if ((AppSettings.featureFlags & 4) > 0) {
			camIndex = 2;
			chartView.slewMode = 2;
			autoStart = true;
		}

		// Night vision selects the "_d" variants of each image.
		if (AppSettings.nightVision) {
			if (autoStart) {
				headerBar.setImageResource(R.drawable.mode_scope_d);
				centerImage.setImageResource(R.drawable.under_scope_d);
			} else {
				if (AppSettings.largeChart) {
					headerBar.setImageResource(R.drawable.mode_chart_2d);
				} else {
					headerBar.setImageResource(R.drawable.mode_chart_d);
				}
				centerImage.setImageResource(R.drawable.under_chart_d);
			}
		} else if (autoStart) {
			headerBar.setImageResource(R.drawable.mode_scope);
			centerImage.setImageResource(R.drawable.under_scope);
		} else {
			if (AppSettings.largeChart) {
				headerBar.setImageResource(R.drawable.mode_chart_2);
			} else {
				headerBar.setImageResource(R.drawable.mode_chart);
			}
			centerImage.setImageResource(R.drawable.under_chart);
		}

		refreshDisplay();
	}

	public final void centerOnTarget() {
		chartView.dragging = false;
		double altitude = chartView.altitude;

		// Only outside search mode is the chart centre refused when it lies below the horizon. A
		// pending search skips that check.
		if (!searchPending && altitude < 0.0) {
			Toast.makeText(this, R.string.warning_below_horizon, Toast.LENGTH_LONG).show();
		} else {
			hasTarget = false;
			alignActive = false;
			chartView.dragging = false;
			chartView.trackingEnabled = true;
			resetTouch();

			String[] descBuf = new String[2];
			double[] raDecResults = new double[2];
			if (searchPending) {
				int objNumber = selectedObject.messierNumber;
				// Messier numbers 1 to 199 are looked up through indexByNumber. The stored RA/Dec
				// of the object is replaced by the catalog position.
				if (objNumber > 0 && objNumber < 200) {
					Catalog cat = catalog;
					Catalog.CatalogEntry entry = cat.entries[cat.indexByNumber[objNumber]];
					float[] position = entry.position;
					ChartState.Angles s = chartState.toAngles(position[0], position[1], position[2]);
					lastCoord = chartState.toSkyCoord(s);
					selectedObject.rightAscension = (float) Math.toDegrees(lastCoord.lon);
					selectedObject.declination = (float) Math.toDegrees(lastCoord.lat);
					descBuf[0] = selectedObject.names[0];
				}
				descBuf[0] = selectedObject.names[0];
				descBuf[1] = selectedObject.names[1];
				raDecResults[0] = chartView.selectedRa = selectedObject.rightAscension;
				raDecResults[1] = chartView.selectedDec = selectedObject.declination;

				StarCatalog.Star star = new StarCatalog.Star();
				String objectName = star.name = selectedObject.names[AppSettings.languageIndex];
				star.designation = selectedObject.names[1];
				star.ra = chartView.selectedRa;
				star.dec = chartView.selectedDec;
				star.code = selectedObject.catalogType - 96;

				targetText.setText("TARGET\n" + objectName);
				gotoTarget(star);
				camIndex = 2;
				chartView.slewMode = 2;
				cancelled = true;
				autoStart = true;

			} else {
				// Compass azimuth is turned into the chart's longitude as 360 - az + 90. The
				// reverse step below undoes this.
				ChartState.SkyCoord z = chartView.horizonToSky(360.0 - chartView.azimuth + 90.0, chartView.altitude);
				raDecResults[0] = Math.toDegrees(z.lon);
				raDecResults[1] = Math.toDegrees(z.lat);
				descBuf = chartView.describeAt(raDecResults);
				StarCatalog.getInstance().entries.add(
						new StarCatalog.Star(
								raDecResults[0], raDecResults[1],
								this.getResources().getString(R.string.map_center),
								"Center",
								3,
								0
						)
				);
				populateCenterList();
			}

			if (camIndex == 0) {
				// "---" in the designation means nothing was found, so no target is set, but
				// hasFocus still becomes true.
				if (!descBuf[1].equals("---")) {
					chartView.setSkyTime(cloneDisplayDate());
					ChartState.SkyCoord s = chartView.skyToHorizon(raDecResults[0], raDecResults[1]);
					// Inverse of the mapping above. Example: lon 90° gives 360, which wraps to 0.
					// lon 200° gives 250.
					double azimuth = 360.0F - ((float) Math.toDegrees(s.lon) - 90.0F);
					azimuthDeg = azimuth;
					// These two steps keep azimuthDeg in [0, 360).
					if (azimuth >= 360.0) azimuthDeg = azimuth - 360.0;
					double wrapped = azimuthDeg;
					if (wrapped < 0.0) azimuthDeg = wrapped + 360.0;
					altitudeDeg = (float) Math.toDegrees(s.lat);
					hasTarget = true;
				}
				hasFocus = true;
				resetTouch();
			}
		}

	}

	/**
	 * baseTime ends up 14 days plus 205 minutes (3 h 25 min) earlier, 20,365 minutes in all. The
	 * returned value is a separate clone of the display date.
	 */
	public final Calendar getStepBackCalendar() {
		// 14 days and 41 five-minute steps before the display time
		dayOffset = 14;
		angle = 41;
		baseTime = cloneDisplayDate();
		baseTime.add(Calendar.MINUTE, -(dayOffset * 1440 + angle * 5));
		return cloneDisplayDate();
	}

	/**
	 * Slides the list right by its own width, from screenWidth - width to screenWidth, in 100 ms.
	 * After that it hides the list, updates stars and turns Forcal into Settings.
	 */
	public final void hideSideList() {
		float listWidth = eventList.getWidth();
		float endX = screenWidth - listWidth;
		float startX = endX;
		ObjectAnimator animator = ObjectAnimator.ofFloat(eventList, "translationX", startX, listWidth + endX);
		animator.setDuration(100);
		animator.addListener(new AnimatorListenerAdapter() {
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				StarBook_WF.getEventList(StarBook_WF.this).setVisibility(View.INVISIBLE);
				StarBook_WF.updateStars(StarBook_WF.this);
				if (StarBook_WF.getScreenState(StarBook_WF.this) == ScreenState.Forcal) {
					StarBook_WF.setScreenState(StarBook_WF.this, ScreenState.Settings);
				}
			}
		});
		animator.start();
	}

	/**
	 * parts[0] is the point count, followed by three fields per point. parts needs at least 1 +
	 * 3*count entries, and non-numeric fields throw NumberFormatException. Always returns false.
	 */
	public final boolean showAlignList(String[] parts) {
		int listIdx, pos, whole;
		String pmatch;

		int count = Integer.parseInt(parts[0]);
		// Arrays are one longer than count because row 0 is the delete header. handleChartAction
		// subtracts 1 for this.
		int[] list_stat = new int[count + 1];
		double[] list_jd = new double[count + 1];
		double jd2;
		String[] list_id = new String[count + 1];
		String[] list_area = new String[count + 1];
		String[] list_fov = new String[count + 1];
		pos = 1;

		// each alignment point takes three fields: status, Julian date, object name
		for (listIdx = 0; listIdx < count + 1; listIdx++) {
			if (listIdx == 0) {
				list_area[listIdx] = "●";
				list_fov[listIdx] = getResources().getString(R.string.dialog_align_delete_list);
			} else {
				list_stat[listIdx] = Integer.parseInt(parts[pos++]);
				// Status 1 marks the point with ▲, and any other value leaves a full-width blank.
				if (list_stat[listIdx] == 1) {
					list_area[listIdx] = " " + "▲" + ": " + listIdx;
				} else {
					list_area[listIdx] = " " + "　" + ": " + listIdx;
				}

				pmatch = parts[pos++];
				pmatch.split("\\.");
				list_jd[listIdx] = Double.parseDouble(pmatch);
				pmatch = parts[pos++];
				list_id[listIdx] = localizeName(pmatch);
				// accelZ is added as hours. Example: 9 adds 0.375 days.
				jd2 = list_jd[listIdx] + accelZ / 24.0;
				list_jd[listIdx] = jd2;

				whole = (int) jd2;

				int[] ymd = gregorianFromJulianDay(whole);

				// The fraction of the day becomes h:m:s, truncated at each step. Example: .75
				// gives 18:00:00.
				double tmp = (jd2 - whole) * 24.0;

				int hour = (int) tmp;
				tmp = (tmp - hour) * 60.0;

				int minute = (int) tmp;

				int second = (int) ((tmp - minute) * 60.0);

				Calendar gc = Calendar.getInstance();
				// Calendar months are 0-based, hence the -1.
				gc.set(ymd[0], ymd[1] - 1, ymd[2], hour, minute, second);
				// Locale.ENGLISH keeps the digits ASCII whatever the device locale.
				list_fov[listIdx] = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH).format(gc.getTime());
			}

		}

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.relativeLayout1);

		if (AppSettings.nightVision) {
			rl.setBackgroundColor(Color.rgb(5, 0, 0));
		}

		listAdapter = new ObjectListAdapter(
			this, SearchType.ALIGN, list_area, list_fov, list_id
			, this.getResources(), AppSettings.tablet, AppSettings.nightVision);

		listAdapter.setListener(this);
		listView.setAdapter(listAdapter);

		if (AppSettings.nightVision) {
			listView.setBackgroundColor(Color.rgb(5, 0, 0));
		} else {
			listView.setBackgroundColor(Color.rgb(0, 20, 40));
		}
		listView.setVisibility(View.VISIBLE);

		showSideList();
		closeButton.setVisibility(View.VISIBLE);
		return false;
	}

	public final void hideToolbar() {
		// All three views slide together from touchPoint.x to the right edge, so touchPoint must
		// be set.
		ObjectAnimator anim1 = ObjectAnimator.ofFloat(hintImage, "translationX", touchPoint.x, screenWidth);
		ObjectAnimator anim2 = ObjectAnimator.ofFloat(hintText, "translationX", touchPoint.x, screenWidth);
		ObjectAnimator anim3 = ObjectAnimator.ofFloat(backButton, "translationX", touchPoint.x, screenWidth);
		AnimatorSet set = new AnimatorSet();
		set.playTogether(new Animator[]{anim1, anim2, anim3});
		set.addListener(new AnimatorListenerAdapter() {
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				StarBook_WF.getHintImage(StarBook_WF.this).setVisibility(View.INVISIBLE);
				StarBook_WF.getInfoText(StarBook_WF.this).setVisibility(View.INVISIBLE);
				StarBook_WF.getBackButton(StarBook_WF.this).setVisibility(View.INVISIBLE);
			}
		});
		set.setDuration(500).start();
	}
}
