package jp.co.norvirel.StarBook_WF;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.GeomagneticField;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import jp.co.norvirel.StarBook_WF.StarChart.ChartState;
import jp.co.norvirel.StarBook_WF.StarChart.PlanetEphemeris;
import jp.co.norvirel.StarBook_WF.StarChart.SkyCatalog;
import jp.co.norvirel.StarBook_WF.StarChart.StarChartGLSurfaceView;
import selector.ObjectKind;
import selector.SelectionListener;
import unnamed.AppSettings;
import unnamed.ChartViewState;

public class StarBook_WF extends Activity
		implements DialogInterface.OnClickListener,
		SensorEventListener,
		SelectionListener {
	public static StarCatalog.Star[] celestialObjects;
	public Button alignButton;
	public TextView statusText;
	public TextView messageText;
	public boolean gpsEnabled;
	public int alignMode;
	public int displayMode;
	public boolean pauseRequested;
	public int focusIndex;
	public double azimuth;
	public double altitude;
	public double latitude;
	public double longitude;
	public Calendar pickedTime;
	public AlertDialog activeDialog;
	public Calendar displayDate;
	public int pageCounter;
	public int hourCounter;
	public boolean hasLocation;
	public int dayCounter;
	public boolean tracking;
	public int gotoStep;
	public SoundPool soundPool;
	public boolean newData;
	public int listPosition;
	public int sliderValue;
	public int lowerCounter;
	public int lastIndex;
	public int cometNumber;
	public int detailLevel;
	public int cometIndex;
	public int camIndex;
	public int screenWidth;
	public boolean labelsShown;
	public int screenHeight;
	public ChartState.SkyCoord centerCoord;
	public ImageButton menuButton;
	public ImageButton zoomInButton;
	public ImageButton zoomOutButton;
	public ProgressBar progressBar;
	public SkyCatalog.CatalogEntry selectedObject;
	public TextView titleText;
	public ImageView arrowUp;
	public ImageView arrowDown;
	public ImageView arrowLeft;
	public ImageView arrowRight;
	public ImageView targetIcon;
	public Point[][] iconPositions;
	public ImageView connectIcon;
	public ImageView trackingIcon;
	public TextView dateText;
	public ObjectKind currentKind;
	public int lastSelection;
	public SensorManager sensorManager;
	public TextView clockText;
	public Button connectButton;
	public List objectList;
	public TextView infoText;
	public Boolean cachedFlag;
	public Button startButton;
	public List sensorList;
	public Button stopButton;
	public ImageButton settingsButton;
	public float touchX;
	public EditText searchEdit;
	public float touchY;
	public TextView versionText;
	public AppSettings settings = AppSettings.getInstance();
	public String lastCommand = "";
	public ChartViewState viewState = null;
	public int commandIndex = 0;
	public float scaleX = 1.0F;
	public float scaleY = 1.0F;
	public float pinchStart = -1.0F;
	public final int maxDimension;
	public final int maxZoom;
	public boolean sensorRegistered;
	public GeomagneticField geomagneticField;
	public float declination;
	public float[] orientation;
	public boolean magnetReady;
	public double sideralTime;
	public double baseLongitude;
	public double baseLatitude;
	public int pinchCount;
	public double pinchDist;
	public float fontScale;
	public boolean hasHome;
	public final int bannerWidth;
	public String[] localeNames;
	public boolean paused;
	public Bitmap chartBitmap;
	public boolean dialogShown;
	public boolean belowHorizon;
	public int touchCount;
	public int dragCount;
	public PlanetEphemeris skyState;
	public float dragX;
	public float dragY;
	public float accumX;
	public float accumY;
	public boolean meridianAlertShown;
	public final int gridStep;
	public boolean showTmEclipse;
	public long lastUpdateTime;
	public int frameCount;
	public int hourValue;
	public int refreshCount;
	public int retryCount;
	public ObjectKind activeEvent;
	public ObjectKind previousEvent;
	public boolean inDialog;
	public boolean panelVisible;
	public int zoomSliderPos;
	public boolean buttonsShown;
	public int yearValue;
	public int monthValue;
	public boolean autoSlew;

	public enum TutorialStep {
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

	// One refresh tick of the chart, the clock and the mount connection, run on the UI thread
	public final void refreshOnUiThread() {
		runOnUiThread(new Runnable() {
			public String TAG = "Debug";
			public String EMPTY_MESSAGE = "Rx Message.";

			@Override
			public void run() {
				boolean gpsResolved = isHasLocation(StarBook_WF.this);
				if(gpsResolved) {
					getProgressBar(StarBook_WF.this).setProgress(getChartView(StarBook_WF.this).loadProgress);
					if(getChartView(StarBook_WF.this).loadProgress == 100) {
						Calendar nowPlus1 = getCurrentCalendar(StarBook_WF.this);
						getChartView(StarBook_WF.this).setObservationTime(nowPlus1, true);
						getChartView(StarBook_WF.this).updatePlanets(nowPlus1);
						setPageCounter(StarBook_WF.this, 10);
						setHasLocation(StarBook_WF.this, false);
					}
				}

				int pageCount = getPageCounter(StarBook_WF.this);
				if(pageCount > 0) {
					// The counter is set to 10 once loading reaches 100, so this rebuild runs
					// once, ten ticks later.
					if(decrementPage(StarBook_WF.this) == 0) {
						// The countdown has run out: rebuild the lists and the chart, then query the mount
						resetFilter(StarBook_WF.this);
						SkyCatalog catalog = SkyCatalog.getInstance();
						SkyCatalog.CatalogEntry[] comets = catalog.comets;
						// Comets are loaded when the array is missing or empty.
						if(comets == null)
							catalog.loadComets(getSkyState(StarBook_WF.this));
						else if(comets.length <= 0)
							catalog.loadComets(getSkyState(StarBook_WF.this));

						// In comet mode with no comets, fall back to list 0 and clear the
						// selection, so the restore below never indexes an empty comet array.
						if(getLowerCounter(StarBook_WF.this) == 3) {
							if (!getSkyState(StarBook_WF.this).hasComets()) {
								setLowerCounter(StarBook_WF.this, 0);
								setCometNumber(StarBook_WF.this, -1);
								setActiveEvent(StarBook_WF.this, ObjectKind.NON);
								setLastIndex(StarBook_WF.this, -1);
								getChartView(StarBook_WF.this).selectedIndex = -1;
							}
						}
						// A stored index of 0 or less restores nothing, and the panel stays
						// visible in that case.
						if(getLastIndex(StarBook_WF.this) > 0) {
							if (getLowerCounter(StarBook_WF.this) == 0) {
								setCurrentItem(StarBook_WF.this, catalog.famousObjects[getLastIndex(StarBook_WF.this)]);
							} else if (getLowerCounter(StarBook_WF.this) == 1) {
								setCurrentItem(StarBook_WF.this, catalog.messierSubset[getLastIndex(StarBook_WF.this)]);
							} else if (getLowerCounter(StarBook_WF.this) == 2) {
								setCurrentItem(StarBook_WF.this, catalog.messierObjects[getLastIndex(StarBook_WF.this)]);
							} else if (getLowerCounter(StarBook_WF.this) == 3) {
								// The comet list may have shrunk after reloading; an index past
								// its end falls back to the first comet.
								if (getLastIndex(StarBook_WF.this) >= catalog.comets.length)
									setLastIndex(StarBook_WF.this, 0);
								setCurrentItem(StarBook_WF.this, catalog.comets[getLastIndex(StarBook_WF.this)]);
							} else {
								setCurrentItem(StarBook_WF.this, catalog.messierObjects[getLastIndex(StarBook_WF.this)]);
							}
							updateTimeDisplay(StarBook_WF.this, getPickedDate(StarBook_WF.this), true, true);
							getChartView(StarBook_WF.this).selectedIndex = getLastIndex(StarBook_WF.this);
						}
						updateLocation(StarBook_WF.this);
						if (getChartView(StarBook_WF.this).viewCenter == null)
							getChartView(StarBook_WF.this).viewCenter = getChartView(StarBook_WF.this).toSkyCoord(90, 0);
						moveItem(StarBook_WF.this, -1, -1);
						setInDialog(StarBook_WF.this, true);
						setPanelVisible(StarBook_WF.this, getLastIndex(StarBook_WF.this) <= 0 ? true : false);
						setButtonsShown(StarBook_WF.this, true);
						refreshChart2(StarBook_WF.this);

						getWifiCom(StarBook_WF.this).sendInternalCommand("$SYVER?");
						getWifiCom(StarBook_WF.this).sendInternalCommand("$SYVER?");
						getAppSettings(StarBook_WF.this);
						// Mount initialisation is sent on one countdown only; the flag is cleared
						// so a later rebuild does not repeat it.
						if (AppSettings.initMountPending) {
							resetSeekView(StarBook_WF.this);
							getWifiCom(StarBook_WF.this).sendInternalCommand("$MTINI=1");
							StarBook_WF.this.alignMode = 1;
							getAppSettings(StarBook_WF.this);
							AppSettings.initMountPending = false;
						}
						getWifiCom(StarBook_WF.this).sendInternalCommand("$MTSTA?");
						getWifiCom(StarBook_WF.this).sendInternalCommand("$SYLTM?");
						setDisplayMode(StarBook_WF.this, getZoomSliderPos(StarBook_WF.this));

						//pause状態を解除
						if (isPaused(StarBook_WF.this)) {
							setEventState(StarBook_WF.this, true,  ObjectKind.NON);
							setPaused(StarBook_WF.this, false);
						}
						String currentSelection = describeSelection(StarBook_WF.this);
						getChartView(StarBook_WF.this).setSelectionLabel(currentSelection);
						getAppSettings(StarBook_WF.this);
						// Elements update only when text is set, and the message and toast appear
						// only when the update returns a non-empty result.
						if (!AppSettings.elementUpdateText.equals("")) {
							StarChartGLSurfaceView view = getChartView(StarBook_WF.this);
							getAppSettings(StarBook_WF.this);
							currentSelection = view.updateElements(AppSettings.elementUpdateText, "");
							if (!currentSelection.equals("")) {
								setStatusMessage(StarBook_WF.this, currentSelection);
								Toast.makeText(StarBook_WF.this, R.string.ElementUpdate, Toast.LENGTH_LONG).show();
							}
						}
						getSkyState(StarBook_WF.this).computePositions();
						getChartView(StarBook_WF.this).updateEvents();
					}
				}

				// Everything below waits until location loading has finished and the rebuild
				// countdown has run out.
				if(!isHasLocation(StarBook_WF.this) && getPageCounter(StarBook_WF.this) <= 0) {

					int showFocus = decrementFocusIndex(StarBook_WF.this);
					if(showFocus < 0) {
						setFocusIndex(StarBook_WF.this, -1);
						if(isNewData(StarBook_WF.this)) {
							// Follow the drag until it has come to rest
							if(isTracking(StarBook_WF.this)) {
								// A drag counts as finished once both touch deltas are under 0.01;
								// until then the deltas add to the accumulated view angles on
								// every tick.
								if (Math.abs(getTouchX(StarBook_WF.this)) < 0.01f &&
										Math.abs(getTouchY(StarBook_WF.this)) < 0.01f) {
									setFocusIndex(StarBook_WF.this, 16);
									setTracking(StarBook_WF.this, false);
								} else {
									addDragX(StarBook_WF.this, getTouchX(StarBook_WF.this));
									addDragY(StarBook_WF.this, getTouchY(StarBook_WF.this));
									if (getCamIndex(StarBook_WF.this) < 2) {
										getChartView(StarBook_WF.this).setViewAngles(getAccumX(StarBook_WF.this), getAccumY(StarBook_WF.this));
										getChartView(StarBook_WF.this).requestRender();
									}
								}
							}
						}
						else {
							// Move the view an eighth of the remaining way towards the target, wrapping at 360 degrees
							if(isTracking(StarBook_WF.this)) {
								// The target dT and the current angle are compared on a 360 degree
								// circle: a gap over 300 shifts the current value by 360 so the
								// easing takes the short way. With target 350 and current 10,
								// current becomes 370 and the next value is 370 + (350 - 370) / 8
								// = 367.5.
								double dT = getJulianDay(StarBook_WF.this);
								if (dT - getSideralTime(StarBook_WF.this) > 300)
									addSideralTime(StarBook_WF.this, 360);
								else if (getSideralTime(StarBook_WF.this) - dT > 300)
									subtractSideralTime(StarBook_WF.this, 360);
								setSideralTime(StarBook_WF.this, (dT - getSideralTime(StarBook_WF.this)) / 8 + getSideralTime(StarBook_WF.this));

								// The offset eases towards its target by an eighth of the gap per
								// tick, with no wrap: a gap of 8 closes by 1 on this tick, leaving
								// 7.
								double dL = (getLatOffset(StarBook_WF.this) - getLonOffset(StarBook_WF.this)) / 8 + getLonOffset(StarBook_WF.this);
								setLonOffset(StarBook_WF.this, dL);
								// Easing stops only when both gaps are under 0.005; focusIndex is
								// then set to 16, which holds off this block until the count falls
								// below zero again.
								if (Math.abs(dT - getSideralTime(StarBook_WF.this)) < 0.005f &&
										Math.abs(getLatOffset(StarBook_WF.this) - getLonOffset(StarBook_WF.this)) < 0.005f) {
									setTracking(StarBook_WF.this, false);
									setFocusIndex(StarBook_WF.this, 16);
								} else {

									if (getCamIndex(StarBook_WF.this) < 2) {
										getChartView(StarBook_WF.this).setViewAngles(getSideralTime(StarBook_WF.this), getLonOffset(StarBook_WF.this));
										getChartView(StarBook_WF.this).requestRender();
										// This turns the view azimuth into the angle toSkyCoord
										// takes: azimuth 0 gives 450, and azimuth 90 gives 360.
										double rra = 360 - getSideralTime(StarBook_WF.this) + 90;
										getChartView(StarBook_WF.this).viewCenter = getChartView(StarBook_WF.this).toSkyCoord(rra, getLonOffset(StarBook_WF.this));
									}
								}
							}

						}
					}

					//時間進行処理
					if((getChartView(StarBook_WF.this).selectedIndex < 0 || getChartView(StarBook_WF.this).selectedIndex >= 0) && isHasHome(StarBook_WF.this)) {
						if (isNewFlag(StarBook_WF.this)) {
							// After more than 100 ticks the counter resets and the picked time is
							// applied to the chart again.
							if (incrementHour(StarBook_WF.this) > 100) {
								setHourValue(StarBook_WF.this, 0);
								setPickedTime(StarBook_WF.this, getPickedTime(StarBook_WF.this));
								getChartView(StarBook_WF.this).setSelectedObject(getPickedDate(StarBook_WF.this), true);
								moveItem(StarBook_WF.this, -1, -1);
							}
							// The date and clock labels are refreshed on every tenth tick.
							if (getHourValue(StarBook_WF.this) % 10 == 0) {
								Calendar c = Calendar.getInstance();
								SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);
								getDateText(StarBook_WF.this).setText(dateFormat.format(c.getTime()));
								SimpleDateFormat clockFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
								getClockText(StarBook_WF.this).setText(clockFormat.format(c.getTime()));
								if (getCamIndex(StarBook_WF.this) == 1) {
									double rra = 360 - getChartView(StarBook_WF.this).viewAzimuth + 90;
									ChartState.SkyCoord vect = getChartView(StarBook_WF.this).toSkyCoord(rra, getChartView(StarBook_WF.this).viewAltitude);
									toChartPoint(StarBook_WF.this, Math.toDegrees(vect.ra), Math.toDegrees(vect.dec));
								}
							}
						}
					}
					if (getChartView(StarBook_WF.this).needsRecenter) {
						getChartView(StarBook_WF.this).setNeedsRecenter(false);
						double rra = 360 - getChartView(StarBook_WF.this).viewAzimuth + 90;
						getChartView(StarBook_WF.this).viewCenter = getChartView(StarBook_WF.this).toSkyCoord(rra, getChartView(StarBook_WF.this).viewAltitude);
					}

					// A gap of more than 2 between the font scale and the chart field-of-view
					// scale refreshes the counters.
					if (Math.abs(getFontScale(StarBook_WF.this) - getChartView(StarBook_WF.this).fovScale) > 2) {
						updateCounters(StarBook_WF.this);
						setDayCounter(StarBook_WF.this, 0);
					}


					// If the view stays more than 2 degrees away from its reference for more than
					// two ticks, open dialogs are closed.
					if (Math.abs(getSunLon(StarBook_WF.this) - getChartView(StarBook_WF.this).viewAltitude) > 2 ||
							Math.abs(getDefaultLon(StarBook_WF.this) - getChartView(StarBook_WF.this).viewAzimuth) > 2) {
						if(incrementDay(StarBook_WF.this) > 2) {

							closeDialogs(StarBook_WF.this);

							setDayCounter(StarBook_WF.this, 0);
						}

					}

					getAppSettings(StarBook_WF.this);
					// With connecting suppressed, the tick ends here and no mount traffic is sent.
					if (AppSettings.suppressConnect) return;

					if (!getWifiCom(StarBook_WF.this).reserved && getRefreshTimer(StarBook_WF.this) != null
							&& !getWifiCom(StarBook_WF.this).suspended) {
						if (!getWifiCom(StarBook_WF.this).useHttp || getWifiCom(StarBook_WF.this).useLibraryTransport)
							getWifiCom(StarBook_WF.this).queryVersion();

						if(getWifiCom(StarBook_WF.this).ready && getWifiCom(StarBook_WF.this).useLibraryTransport) {
							getWifiCom(StarBook_WF.this).onTimer();
							ProgressBar loadingBar = getLoadingBar(StarBook_WF.this);
							getAppSettings(StarBook_WF.this);
							// Integer division: a countdown of 500 shows progress 1, and a
							// countdown of 0 shows 51.
							loadingBar.setProgress((500 - AppSettings.connectCountdown)/10 + 1);
							showSettings(StarBook_WF.this);
							hideTitle(StarBook_WF.this);
							// Loading finishes once, after more than 30 closes; resetting
							// lastSelection to 0 stops it from running again.
							if(getWifiCom(StarBook_WF.this).closeCount > 30 && lastSelection != 0) {
								lastSelection = 0;
								finishLoad(StarBook_WF.this);
							}
							// The status query runs only when labels and stars are shown and
							// camIndex is 2 or more. The counter counts down from 10, sends
							// "$MTSTA?" when it reaches zero, and is refilled on the next tick.
							if (!isLabelsShown(StarBook_WF.this) || !isStarsVisible(StarBook_WF.this) || getCamIndex(StarBook_WF.this) < 2) {
							} else if (getListPosition(StarBook_WF.this) > 0) {
								if (decrementListPosition(StarBook_WF.this) <= 0)
									getWifiCom(StarBook_WF.this).sendInternalCommand("$MTSTA?");
							} else {
								setListPosition(StarBook_WF.this, 10);
							}

							if (getYear(StarBook_WF.this) != 0 || getMonth(StarBook_WF.this) != 0) {
								long diffTime = Calendar.getInstance().getTimeInMillis() - getDisplayDate(StarBook_WF.this).getTimeInMillis();
								// A pending command is queued at most once per 200 ms, measured
								// from displayDate.
								if (diffTime > 200) {
									Log.d("Moon", "diffTime: " + diffTime + "-----------");
									getAppSettings(StarBook_WF.this);
									// cometIndex becomes 2 when slew speed mode is 2 or option bit
									// 4 is set, and 1 otherwise.
									setCometIndex(StarBook_WF.this, AppSettings.slewSpeedMode == 2 ? 2 : 1);
									getAppSettings(StarBook_WF.this);
									if ((AppSettings.optionFlags & 4) > 0)
										setCometIndex(StarBook_WF.this, 2);
									// The command has the form
									// name=lastCommand,year*pinchDist,month*pinchDist.
									String parm = getLocaleNames(StarBook_WF.this)[getDetailLevel(StarBook_WF.this)] + "=" + getLastCommand(StarBook_WF.this) + "," + getYear(StarBook_WF.this) * getPinchDist(StarBook_WF.this) + "," + getMonth(StarBook_WF.this) * getPinchDist(StarBook_WF.this);
									getWifiCom(StarBook_WF.this).setPendingCommand(parm);
									setDisplayDate(StarBook_WF.this, Calendar.getInstance());
									StarBook_WF.this.updateDirectionIcons(getYear(StarBook_WF.this), getMonth(StarBook_WF.this));
								}
							}
							setGotoStep(StarBook_WF.this, 0);
							setSliderValue(StarBook_WF.this, 0);
							setAutoSlew(StarBook_WF.this, true);
							if(getInfoText(StarBook_WF.this).getVisibility() == View.VISIBLE)
								finishDrag(StarBook_WF.this);
						}
						else if(getWifiCom(StarBook_WF.this).useHttp) {
							// In HTTP mode the connection is marked ready with no handshake.
							getWifiCom(StarBook_WF.this).ready = true;
						}
						else if (incrementGotoStep(StarBook_WF.this) > 50) {
							setGotoStep(StarBook_WF.this, 0);
							getWifiCom(StarBook_WF.this).restart();
							Log.d("Moon", "Start Connect!!! --------------------------");
						}
					}
				}
			}
		});
	}

	// Puts the object at the head of the list and shifts the others down, stopping at its old slot or at an empty one
	public final void insertObjectFront(StarCatalog.Star item) {
		// An object already at the head leaves the list unchanged.
		if (item.name.equals(celestialObjects[0].name))
			return;
		StarCatalog.Star disbObj = celestialObjects[0];
		celestialObjects[0] = item;
		Log.d("Moon", "objct: " + item.name);
		boolean valid = false;
		boolean act = false;
		for (int i = 1; i < celestialObjects.length; i++) {
			if (!celestialObjects[i].name.equals(""))
				act = item.name.equals(celestialObjects[i].name);
			else
				valid = true;

			StarCatalog.Star nextObj = celestialObjects[i];
			celestialObjects[i] = disbObj;
			disbObj = nextObj;
			Log.d("Moon", i + ": " + celestialObjects[i].name);
			// The loop stops at the object's old slot, which removes the duplicate, or at the
			// first free slot, which the shift fills.
			if (act || valid)
				break;
		}
	}
}
