package jp.co.norvirel.StarBook_WF;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.GeomagneticField;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Calendar;
import java.util.List;
import jp.co.norvirel.StarBook_WF.StarChart.ChartState;
import jp.co.norvirel.StarBook_WF.StarChart.PlanetEphemeris;
import jp.co.norvirel.StarBook_WF.StarChart.SkyCatalog;
import jp.co.norvirel.StarBook_WF.StarChart.StarChartGLSurfaceView;
import unnamed.AppSettings;
import unnamed.ChartViewState;

public class StarBook_WF extends Activity implements DialogInterface.OnClickListener, SensorEventListener, ObjectListAdapter.ItemClickListener {

    public static StarCatalog.Star[] celestialObjects;
    public int angleSelect;
    public Button goButton;
    public int gotoRetries;
    public TextView firstLabel;
    public StarCatalog.Star currentStar;
    public boolean soundEnabled;
    public TextView pecStatusText2;
    public Calendar calendar;
    public ImageView hintImage;
    public int lockDepth;
    public TextView hintText;
    public int focalIndex;
    public Button backButton;
    public boolean pendingRefresh;
    public String lastModel;
    public boolean resumePending;
    public int retryCount;
    public int viewMode;
    public double raValue;
    public boolean isLocked;
    public double decValue;
    public int focalStep;
    public ListView eventList;
    public SoundPool soundPool;
    public int soundClick;
    public int alertSoundId;
    public int maxX;
    public int maxY;
    public ChartState.Position centerCoord;
    public ImageButton zoomInButton;
    public ImageButton settingsButton;
    public ImageButton zoomButton;
    public ProgressBar progressBar;
    public TextView statusText;
    public int listSelection;
    public ImageView compassImage;
    public ImageView arrowImage;
    public ImageView iconTop;
    public boolean autoTrack;
    public ImageView chartImageView;
    public VerticalSeekBar zoomSeekBar;
    public ImageView[] allowArrows;
    public ImageView iconView5;
    public Point[][] iconPositions;
    public ImageView centerImage;
    public int frameWidth;
    public ImageView bitmapImageView;
    public LocationManager locationManager;
    public int lastKey;
    public TextView coordText;
    public int lastSelection;
    public SensorManager sensorManager;
    public int motorCount;
    public TextView altAzText;
    public Button actionButton;
    public ProgressBar loadingBar;
    public List accelerometerSensors;
    public int scrollOffset;
    public TextView targetText;
    public List magneticSensors;
    public Button alignButton;
    public TextView dateText2;
    public List gyroSensors;
    public float lastTouchX;
    public Button cancelButton;
    public TextView titleText;
    public float lastTouchY;
    public ImageButton backButton2;
    public ListView listView;
    public ImageButton helpIcon;
    public Button lockButton;
    public ImageButton closeButton;
    public ImageView hintImage2;
    public float touchX;
    public EditText ngcEditText;
    public TextView footerText;
    public float accelY;
    public TextView headerText;
    public int tutorialPage;
    public float accelZ;
    public TextView dateText3;
    public WiFiCom wifiCom = WiFiCom.getInstance();
    public AppSettings settings = AppSettings.getInstance();
    public String statusMessage = "";
    public StarChartGLSurfaceView chartView = null;
    public ScaleGestureDetector scaleDetector = null;
    public ChartViewState chartRenderer = null;
    public ChartState chartState = new ChartState();
    public int state = 0;
    public float zoom = 1.0F;
    public boolean started;
    public GeomagneticField geomagneticField;
    public float motorState;
    public boolean portrait;
    public double offsetX;
    public int screenWidth;
    public int screenHeight;
    public int baseX;
    public int baseY;
    public double altValue;
    public double azValue;
    public float scaleFactor;
    public boolean dragging;
    public boolean pinching;
    public final int bannerHeight;
    public int alignIndex;
    public final int listHeight;
    public String[] itemNames;
    public String selectedName;
    public int selectedIndex;
    public final int gridStep;
    public boolean dataLoaded;
    public Bitmap iconBitmap;
    public boolean scrolling;
    public int dragStartX;
    public PlanetEphemeris chartConfig;
    public final int panelHeight;
    public int eventIndex;
    public int listIndex;
    public String eventName;
    public int eventCount;
    public int camIndex;
    public boolean firstRun;
    public boolean autoStart;
    public int lastIdx;
    public int cursorIdx;
    public float[] accelValues;
    public float[] magneticValues;
    public final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String currentModel = Build.BRAND;
        // FEATURE_NO_TITLE (1) has to be requested before setContentView, or the platform throws.
        // The layout calls below must stay after it.
        this.requestWindowFeature(1);
        // Flag 1024 is FLAG_FULLSCREEN.
        this.getWindow().addFlags(1024);
        // This reads the orientation the activity was created in, before portrait is forced on the
        // next line. The stored value then reflects the device state at launch, not the forced
        // one.
        portrait = this.getResources().getConfiguration().orientation == 1;
        this.setRequestedOrientation(1);
        Display display = this.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        this.getIntent();
        // Mode 3 keeps the soft keyboard hidden when the window opens.
        this.getWindow().setSoftInputMode(3);
        // Both orientation branches load the same portrait layouts. Only the tablet and
        // night-vision settings change the choice.
        if (AppSettings.isTablet) {
            if (portrait) {
                if (AppSettings.nightVision) {
                    this.setContentView(R.layout.star_book_tablet_portrate_night);
                } else {
                    this.setContentView(R.layout.star_book_tablet_portrate);
                }
            } else if (AppSettings.nightVision) {
                this.setContentView(R.layout.star_book_tablet_portrate_night);
            } else {
                this.setContentView(R.layout.star_book_tablet_portrate);
            }
        } else if (portrait) {
            if (AppSettings.nightVision) {
                this.setContentView(R.layout.star_book_portrate_night);
            } else {
                this.setContentView(R.layout.star_book_portrate);
            }
        } else if (AppSettings.nightVision) {
            this.setContentView(R.layout.star_book_portrate_night);
        } else {
            this.setContentView(R.layout.star_book_portrate);
        }

        // This localizes the planets before any name is set below.
        SkyCatalog.getInstance().localizePlanets(this);
        isLocked = AppSettings.nightVision;
        // Array position i is the index handed to setJapaneseName. The order runs Sun, Moon, then
        // the planets outward, and reordering it relabels the bodies.
        int[] names = new int[]{R.string.solar_sun, R.string.solar_moon, R.string.solar_mercury, R.string.solar_venus, R.string.solar_mars, R.string.solar_jupiter, R.string.solar_saturn, R.string.solar_uranus, R.string.solar_neptune, R.string.solar_pluto};
        int count = names.length;
        for (int i = 0; i < count; ++i) {
            PlanetEphemeris.Planet.setJapaneseName(i, this
                    .getResources()
                    .getString(names[i]));
        }

        chartView = findViewById(R.id.starchartGLSurfaceView1);
        chartView.ephemeris = chartConfig;
        this.chartView.tablet = AppSettings.isTablet;
        this.setupChartView();
        // The static array is replaced on every onCreate. Each of the 20 slots is filled with an
        // empty Star, so later code never finds a null entry.
        StarBook_WF.celestialObjects = new StarCatalog.Star[20];

        for (int index = 0; index < StarBook_WF.celestialObjects.length; ++index) {
            StarBook_WF.celestialObjects[index] = new StarCatalog.Star();
        }

        prepareObjects();
        prepareSite();
        prepareDisplay();
        lastIdx = AppSettings.lastIdx;
        this.frameWidth = AppSettings.frameWidth;
        cursorIdx = AppSettings.cursorIdx;
        this.wifiCom.allowRetry = false;
        WiFiCom com = this.wifiCom;
        com.verbose = true;
        com.waitingReply = false;
        com.skipPolling = true;
        lastSelection = -1;
        // The stored view angles land in touchX, accelY and accelZ. setViewAngles below takes them
        // in the order accelZ, touchX, accelY.
        if (AppSettings.useAltView) {
            touchX = AppSettings.altViewX;
            accelY = AppSettings.altViewY;
            accelZ = AppSettings.altViewZ;
        } else {
            touchX = AppSettings.viewX;
            accelY = AppSettings.viewY;
            accelZ = AppSettings.viewZ;
        }

        iconBitmap = BitmapFactory
                .decodeResource(this.getResources(), R.drawable.img_moon_sip2);
        this.chartView.setMoonBitmap(iconBitmap);
        float density = this.getResources().getDisplayMetrics().density;
        this.chartView.setViewAngles(accelZ, touchX, accelY);
        sensorManager = (SensorManager) this.getSystemService("sensor");
        // Sensor types 1, 2 and 4 are accelerometer, magnetic field and gyroscope. Each list is
        // empty when the device lacks that sensor.
        accelerometerSensors = sensorManager.getSensorList(1);
        magneticSensors = sensorManager.getSensorList(2);
        gyroSensors = sensorManager.getSensorList(4);
        // scaleListener is a final field, so it is already assigned when onCreate runs.
        scaleDetector = new ScaleGestureDetector(this, scaleListener);
        zoomInButton = findViewById(R.id.imageButton1);
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StarBook_WF.refreshChart(StarBook_WF.this);
            }
        });
        zoomButton = findViewById(R.id.imageButton3);
        zoomButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StarBook_WF.redrawChart(StarBook_WF.this);
            }
        });
        this.helpIcon = findViewById(R.id.imageButtonHelp);
        this.helpIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StarBook_WF.updateGrid(StarBook_WF.this);
            }
        });
        // Visibility 4 is INVISIBLE: the view keeps its layout space but is not drawn.
        this.helpIcon.setVisibility(4);
        this.backButton2 = findViewById(R.id.imageButtonGoto);
        this.backButton2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The goto button acts only when camIndex is not negative. A paused state is
                // cleared and the event state reset before the page flips.
                if (StarBook_WF.getCamIndex(StarBook_WF.this) >= 0) {
                    if (StarBook_WF.isPaused(StarBook_WF.this)) {
                        StarBook_WF.setEventState(StarBook_WF.this, true, ObjectListAdapter.ObjectKind.NON);
                        StarBook_WF.setPaused(StarBook_WF.this, false);
                    }

                    StarBook_WF.pageFlip(StarBook_WF.this);
                }
            }
        });
        compassImage = findViewById(R.id.imageView1);
        arrowImage = findViewById(R.id.imageView2);
        arrowImage.setVisibility(4);
        iconTop = findViewById(R.id.imageView4);
        this.ngcEditText = findViewById(R.id.editViewNgc);
        EditText editText = this.ngcEditText;
        // Night vision draws the field in dark red. Otherwise -1 is opaque white.
        int editColor = AppSettings.nightVision ? Color.rgb(128, 0, 0) : -1;
        editText.setTextColor(editColor);
        // The text is cleared before the TextWatcher is attached, so this does not switch the
        // search mode.
        this.ngcEditText.setText("");
        this.ngcEditText.setVisibility(4);
        this.ngcEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) StarBook_WF.this
                        .getSystemService("input_method");
                // Focus always shows the keyboard. Losing focus hides it except in the NGC_NO and
                // IC_NO modes, so number entry keeps it open.
                if (hasFocus) {
                    imm.showSoftInput(v, 2);
                } else if (StarBook_WF.getCurrentMode(StarBook_WF.this) != ObjectListAdapter.ObjectKind.NGC_NO &&
                        StarBook_WF.getCurrentMode(StarBook_WF.this) != ObjectListAdapter.ObjectKind.IC_NO) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

            }
        });
        this.ngcEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Any edit switches to a number-search mode. NGC or NGC_NO becomes NGC_NO, and
                // every other mode, including NON, becomes IC_NO.
                int ngc = StarBook_WF.getCurrentMode(StarBook_WF.this) == ObjectListAdapter.ObjectKind.NGC ||
                        StarBook_WF.getCurrentMode(StarBook_WF.this) == ObjectListAdapter.ObjectKind.NGC_NO ? 1 : 0;
                StarBook_WF.setCurrentMode(StarBook_WF.this, ngc != 0 ? ObjectListAdapter.ObjectKind.NGC_NO : ObjectListAdapter.ObjectKind.IC_NO);
                StarBook_WF.showSearch(StarBook_WF.this);
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }
        });
        this.headerText = findViewById(R.id.textViewNgc);
        TextView header = this.headerText;
        int headerColor = AppSettings.nightVision ? Color.rgb(128, 0, 0) : -1;
        header.setTextColor(headerColor);
        this.headerText.setText("NGC");
        this.headerText.setVisibility(4);
        this.dateText3 = findViewById(R.id.textViewNgcBk);
        this.dateText3.setVisibility(4);
        this.chartImageView = findViewById(R.id.imageView8);
        this.chartImageView.setVisibility(4);
        this.chartRenderer = new ChartViewState(screenWidth, screenHeight);
        this.chartRenderer.setScale(1.0f, AppSettings.nightVision);
        Bitmap chartBitmap = this.chartRenderer.render((float) chartView.centerX, (float) chartView.centerY, this.centerCoord, AppSettings.nightVision);
        this.chartImageView.setImageBitmap(chartBitmap);
        float textSize = AppSettings.isTablet ? 16f : 12f;
        this.actionButton = findViewById(R.id.buttonKindSel);
        this.actionButton.setTextColor(-1);
        Drawable actionBackground = AppSettings.nightVision ? this.getResources().getDrawable(R.drawable.rectangle_selector, null) :
                this.getResources().getDrawable(R.drawable.rectangle_w_selector, null);
        this.actionButton.setBackground(actionBackground);
        this.actionButton.setTextSize(1.4f * textSize);
        this.actionButton.setText(this.getResources().getString(R.string.btn_selobj));
        this.actionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StarBook_WF.resetPhase(StarBook_WF.this);
            }
        });
        float labelSize = AppSettings.isTablet ? 22f : 18f;
        this.headerBar = findViewById(R.id.imageViewMode);
        this.centerImage = findViewById(R.id.imageViewUnder);
        this.centerImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StarBook_WF.getSettings(StarBook_WF.this);
                // In AP mode a tap does nothing. Otherwise displayMode 1 becomes 2, and any other
                // value becomes 1.
                if (!AppSettings.apMode) {
                    if (StarBook_WF.getChartView(StarBook_WF.this).displayMode == 1) {
                        StarBook_WF.setOnTop(StarBook_WF.this, true);
                        StarBook_WF.getChartView(StarBook_WF.this).displayMode = StarBook_WF.setCamIndex(StarBook_WF.this, 2);
                    } else {
                        StarBook_WF.setOnTop(StarBook_WF.this, false);
                        StarBook_WF.getChartView(StarBook_WF.this).displayMode = StarBook_WF.setCamIndex(StarBook_WF.this, 1);
                    }

                    StarBook_WF.updateDisplay(StarBook_WF.this);
                }

            }
        });
        this.bitmapImageView = findViewById(R.id.imageViewBmp);
        this.bitmapImageView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                StarBook_WF.getSettings(StarBook_WF.this);
                if (!AppSettings.trackingDisabled) {
                    StarBook_WF.getSettings(StarBook_WF.this);
                    // The tracking dialog appears only while bit value 4 of pecStatus is clear,
                    // the same bit the lock button checks.
                    if ((AppSettings.pecStatus & 4) == 0) {
                        String message;
                        if (StarBook_WF.getOffsetPos(StarBook_WF.this) >= 3) {
                            message = StarBook_WF.this
                                    .getResources()
                                    .getString(R.string.text_name_tracking2);
                        } else {
                            message = StarBook_WF.this
                                    .getResources()
                                    .getString(R.string.text_name_tracking3);
                        }

                        new AlertDialog.Builder(StarBook_WF.this).setTitle(StarBook_WF.this
                                .getResources()
                                .getString(R.string.text_name_tracking)).setMessage(message).setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // An offset position of 3 or more sends a stop command. Anything
                                // lower sends a tracking target built from the moon longitude and
                                // latitude values.
                                if (StarBook_WF.getOffsetPos(StarBook_WF.this) >= 3) {
                                    StarBook_WF.getWifiCom(StarBook_WF.this).enqueue(String.format("$MTSTP=1"));
                                } else {
                                    // %f prints six decimal places for each value.
                                    StarBook_WF.getWifiCom(StarBook_WF.this).enqueue(String.format("$MTTGT=3,%f,%f,TRACKING", StarBook_WF.getMoonLon(StarBook_WF.this), StarBook_WF.getLatitudeValue(StarBook_WF.this)));
                                }

                            }
                        }).setNeutralButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
                    }
                }

                // Returning false leaves the long click unconsumed.
                return false;
            }
        });
        coordText = findViewById(R.id.textViewRaDec);
        coordText.setTextSize(labelSize * 0.8f);
        coordText.setText(getResources().getString(R.string.axis_dec) + ": \n" + getResources().getString(R.string.axis_ra) + ": ");
        altAzText = findViewById(R.id.textViewAltAz);
        altAzText.setTextSize(labelSize * 0.8f);
        altAzText.setText(getResources().getString(R.string.axis_alt) + ": \n" + getResources().getString(R.string.axis_az) + ": ");
        targetText = findViewById(R.id.textViewTarget);
        targetText.setTextSize(0.8f * labelSize);
        alignButton = findViewById(R.id.buttonAlign);
        alignButton.setTextColor(-1);
        Drawable alignBackground = AppSettings.nightVision ? this.getResources().getDrawable(R.drawable.rectangle_selector, null) :
                this.getResources().getDrawable(R.drawable.rectangle_w_selector, null);
        alignButton.setBackground(alignBackground);
        alignButton.setTextSize(textSize);
        alignButton.setText("ALIGN\n0");
        alignButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // While the pinching flag is set, a tap only clears dragging. Otherwise the align
                // check is sent unless previewImage reports "---".
                if (StarBook_WF.isPinching(StarBook_WF.this)) {
                    StarBook_WF.setDragging(StarBook_WF.this, false);
                } else if (StarBook_WF.getActionButton(StarBook_WF.this) != null &&
                            !StarBook_WF.this
                            .previewImage(StarBook_WF.getActionButton(StarBook_WF.this))
                            .equals("---")) {
                    StarBook_WF.getWifiCom(StarBook_WF.this).enqueue("$ALCHK?0,0,0");
                }

            }
        });
        alignButton.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // The long press sets dragging and busy before requesting the align list.
                StarBook_WF.setDragging(StarBook_WF.this, true);
                StarBook_WF.setBusy(StarBook_WF.this, true);
                StarBook_WF.getWifiCom(StarBook_WF.this).enqueue("$ALLST?");
                return false;
            }
        });
        cancelButton = findViewById(R.id.buttonGoBack);
        cancelButton.setTextColor(-1);
        // Alpha 0 makes the button background fully transparent.
        cancelButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
        cancelButton.setTextSize(1.2f * textSize);
        cancelButton.setText(this.getResources().getString(R.string.text_name_goback_ap));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StarBook_WF.setExportFlag(StarBook_WF.this, false);
                StarBook_WF.this.finish();
            }
        });
        // The cancel button shows only in AP mode. The lock button is hidden in AP mode, so
        // exactly one of the two is visible.
        if (!AppSettings.apMode) {
            cancelButton.setVisibility(4);
        }

        this.settingsButton = findViewById(R.id.imageButtonScroll);
        this.settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StarBook_WF.redrawChart(StarBook_WF.this);
            }
        });
        lockButton = findViewById(R.id.buttonLock);
        lockButton.setTextColor(-1);
        Drawable lockBackground = AppSettings.nightVision ? this.getResources().getDrawable(R.drawable.rectangle_selector, null) :
                this.getResources().getDrawable(R.drawable.rectangle_w_selector, null);
        lockButton.setBackground(lockBackground);
        lockButton.setTextSize(textSize);
        lockButton.setText(AppSettings.apMode ? this.getResources().getString(R.string.text_name_goback_ap) : "LOCK\n ");
        lockButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StarBook_WF.getSettings(StarBook_WF.this);
                if (!AppSettings.apMode) {
                    StarBook_WF.getSettings(StarBook_WF.this);
                    // Bit value 4 in pecStatus opens the PEC recording dialog instead of the lock
                    // flow. Bit value 1 picks the stop title over the pause title.
                    if ((AppSettings.pecStatus & 4) != 0) {
                        StarBook_WF.getSettings(StarBook_WF.this);
                        String title = (AppSettings.pecStatus & 1) == 0 ? StarBook_WF.this
                                .getResources()
                                .getString(R.string.text_pecrecpause) : StarBook_WF.this
                                .getResources()
                                .getString(R.string.text_pecrecstop);
                        String[] items = new String[]{StarBook_WF.this
                                .getResources()
                                .getString(R.string.text_pecrecbtn2), StarBook_WF.this
                                .getResources()
                                .getString(R.string.action_cancel)};
                        new AlertDialog.Builder(StarBook_WF.this).setTitle(title).setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d("Moon", " Selected:" + which);
                                // Item 0 sends "$MTPEC=4" and clears the date-changed flag. Item 1
                                // (cancel) does nothing.
                                if (which == 0) {
                                    StarBook_WF.getWifiCom(StarBook_WF.this).enqueue("$MTPEC=4");
                                    StarBook_WF.setDateChanged(StarBook_WF.this, false);
                                }

                            }
                        }).show();
                    } else if (StarBook_WF.isNewEvent(StarBook_WF.this)) {
                        // Toast duration 1 is LENGTH_LONG.
                        Toast.makeText(StarBook_WF.this, R.string.warning_lock, 1).show();
                    } else {
                        // The controls are hidden before the lock dialog shows and are brought
                        // back only from its OK handler.
                        StarBook_WF.getNextButton(StarBook_WF.this).setVisibility(4);
                        StarBook_WF.getHomeButton(StarBook_WF.this).setVisibility(4);
                        StarBook_WF.getPickButton(StarBook_WF.this).setVisibility(4);
                        StarBook_WF.getGoButton(StarBook_WF.this).setVisibility(4);
                        StarBook_WF.getZoomInButton(StarBook_WF.this).setVisibility(4);
                        StarBook_WF.setMenuVisible(StarBook_WF.this, true);
                        // Both volumes are full, priority is 0, loop 0 plays the sound once, and
                        // rate 1 is normal speed.
                        StarBook_WF.getSoundPool(StarBook_WF.this).play(StarBook_WF.getSoundId(StarBook_WF.this), 1f, 1f, 0, 0, 1f);
                        // The dialog is not cancelable, so Back cannot dismiss it while the
                        // buttons are hidden. OK restores them all except goButton, which stays
                        // hidden.
                        new AlertDialog.Builder(StarBook_WF.this).setTitle(StarBook_WF.this
                                .getResources()
                                .getString(R.string.dialog_attention_title)).setMessage(StarBook_WF.this
                                .getResources()
                                .getString(R.string.message_lock)).setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                StarBook_WF.getNextButton(StarBook_WF.this).setVisibility(0);
                                StarBook_WF.getHomeButton(StarBook_WF.this).setVisibility(0);
                                StarBook_WF.getPickButton(StarBook_WF.this).setVisibility(0);
                                StarBook_WF.getZoomInButton(StarBook_WF.this).setVisibility(0);
                                StarBook_WF.setMenuVisible(StarBook_WF.this, false);
                            }
                        }).setCancelable(false).show();
                    }
                }

            }
        });
        if (AppSettings.apMode) {
            lockButton.setVisibility(4);
        }

        // Arrow order is up, right, down, left. updateAllowArrows indexes this array.
        this.allowArrows = new ImageView[4];
        this.allowArrows[0] = findViewById(R.id.imageViewAllowU);
        this.allowArrows[1] = findViewById(R.id.imageViewAllowR);
        this.allowArrows[2] = findViewById(R.id.imageViewAllowD);
        this.allowArrows[3] = findViewById(R.id.imageViewAllowL);

        for (int i = 0; i < 4; ++i) {
            this.allowArrows[i].setVisibility(4);
        }

        this.goButton = findViewById(R.id.buttonWuTest);
        this.goButton.setTextColor(-1);
        Drawable goBackground = AppSettings.nightVision ? this.getResources().getDrawable(R.drawable.rectangle_selector, null) :
                this.getResources().getDrawable(R.drawable.rectangle_w_selector, null);
        goButton.setBackground(goBackground);
        goButton.setTextSize(textSize);
        goButton.setText("WU\nTEST");
        goButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(StarBook_WF.this, WirelessTest.class);

                // Any exception while starting the test screen shows a toast, releases the display
                // lock and resets the panel. Request code 1004 identifies the result when this
                // activity gets it back.
                try {
                    StarBook_WF.refreshView(StarBook_WF.this);
                    StarBook_WF.setDisplayLocked(StarBook_WF.this, true);
                    StarBook_WF.getSettings(StarBook_WF.this);
                    intent.putExtra("NightVision", AppSettings.nightVision);
                    StarBook_WF.getSettings(StarBook_WF.this);
                    intent.putExtra("Tablet", AppSettings.isTablet);
                    intent.putExtra("TmpPortrait", StarBook_WF.isBusy(StarBook_WF.this));
                    StarBook_WF.this.startActivityForResult(intent, 1004);
                } catch (Exception e) {
                    Toast.makeText(StarBook_WF.this, R.string.screen_changes_error, 1).show();
                    StarBook_WF.setDisplayLocked(StarBook_WF.this, false);
                    StarBook_WF.resetPanel(StarBook_WF.this);
                }

            }
        });
        this.goButton.setVisibility(4);
        this.dateText2 = findViewById(R.id.textView5d);
        this.dateText2.setTextColor(-1);
        this.dateText2.setTextSize(labelSize * 1f);
        this.dateText2.setVisibility(4);
        this.titleText = findViewById(R.id.textView5t);
        this.titleText.setTextColor(-1);
        this.titleText.setTextSize(labelSize * 1f);
        this.titleText.setVisibility(4);
        this.iconView5 = findViewById(R.id.imageView50);
        this.pendingText(screenWidth, screenHeight);
        float titleSize = AppSettings.isTablet ? 28f : 18f;
        this.statusText = findViewById(R.id.textView1);
        this.statusText.setTextColor(-1);
        this.statusText.setTextSize(titleSize);
        this.statusText.setText(this.getResources().getString(R.string.app_name));
        this.progressBar = findViewById(R.id.progressBar1);
        this.progressBar.setMax(100);
        this.progressBar.setProgress(chartView.loadProgress);
        // log10(400) is about 2.602, so lastKey is 260 and the seek bar runs 0..260. The bar is
        // inverted: progress is lastKey minus motorCount, and the listener passes the status code
        // minus progress.
        lastKey = (int) (Math.log10((double) 400) * 100.0);
        this.zoomSeekBar = findViewById(R.id.seekBar3);
        this.zoomSeekBar.setMax(lastKey);
        this.zoomSeekBar.setSecondaryProgress(lastKey);
        this.zoomSeekBar.setProgress(lastKey - motorCount);
        this.zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                StarBook_WF.setDisplayMode(StarBook_WF.this, StarBook_WF.getStatusCode(StarBook_WF.this) - progress);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        this.listView = findViewById(R.id.listView1obj);
        this.listView.setBackgroundColor(Color.rgb(0, 20, 40));
        this.closeButton = findViewById(R.id.imageButton1obj);
        this.closeButton.setBackgroundColor(Color.argb(0, 20, 20, 20));
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StarBook_WF.setCurrentMode(StarBook_WF.this, ObjectListAdapter.ObjectKind.NON);
                StarBook_WF.showSearch(StarBook_WF.this);
            }
        });
        this.listView.setVisibility(4);
        this.closeButton.setVisibility(4);
        // Position 0 is a heading, not a focal length. The click handler skips it, and every later
        // entry must parse as a float.
        String[] focalLengths = new String[]{"レンズ焦点距離(mm)", "15", "20", "24", "28", "35", "50", "85", "100", "135", "150", "200", "300", "400", "500", "600", "700", "800", "900", "1000", "1200", "1500", "1800", "2000"};
        this.eventList = findViewById(R.id.listView1focal);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_expandable_list_item_1, focalLengths);
        this.eventList.setAdapter(adapter);
        this.eventList.setBackgroundColor(Color.argb(255, 0, 20, 40));
        this.eventList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AdapterView<?> lst = (ListView) parent;
                // Only positions above 0 hold numbers. Tapping the heading changes nothing.
                if (position > 0) {
                    float focal = Float.parseFloat((String) lst.getItemAtPosition(position));
                    StarBook_WF.this.applyZoomLevel(focal);
                    StarBook_WF.getChartView(StarBook_WF.this).requestRedraw();
                    StarBook_WF.advanceStep(StarBook_WF.this);
                }

            }
        });
        this.eventList.setVisibility(4);
        this.firstLabel = findViewById(R.id.textViewPec);
        this.firstLabel.setTextColor(Color.GREEN);
        this.firstLabel.setTextSize(18f);
        this.firstLabel.setText("480");
        this.pecStatusText2 = findViewById(R.id.textViewPec2);
        this.pecStatusText2.setTextColor(Color.GREEN);
        this.pecStatusText2.setTextSize(18f);
        this.pecStatusText2.setText("SEC");
        this.firstLabel.setVisibility(4);
        this.pecStatusText2.setVisibility(4);
        this.hintImage2 = findViewById(R.id.imageViewTutorial);
        this.hintImage2.setVisibility(4);
        this.footerText = findViewById(R.id.textViewTutorial);
        this.footerText.setTextColor(-1);
        if (!AppSettings.isTablet) {
            this.footerText.setTextSize(12f);
        }

        this.footerText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                StarBook_WF.stopAnimation(StarBook_WF.this);
            }
        });
        this.footerText.setVisibility(4);
        String[] defaultNames = AppSettings.defaultNames;
        this.updateAllowArrows();
        this.chartView.setScreenSize(screenWidth, screenHeight);
        this.chartView.setZoom(zoom, false);
        // dragStartX mirrors scrolling as 1 or 0. Buttons are shown and the chart model reset only
        // when not scrolling.
        this.dragStartX = this.scrolling ? 1 : 0;
        this.dataLoaded = true;
        if (this.dragStartX == 0) {
            updateButtonVisibility(true);
        } else {
            updateButtonVisibility(false);
        }

        if (!this.scrolling) {
            this.resetChartModel();
        }

        this.hintImage = findViewById(R.id.imageViewProlog);
        this.hintImage.setVisibility(4);
        this.hintText = findViewById(R.id.textViewProlog);
        this.hintText.setTextColor(Color.argb(255, 0, 0, 150));
        float promptSize = AppSettings.isTablet ? 20f : 16f;
        this.hintText.setTextSize(promptSize);
        // 16 is used for the hint text on small screens and for the back button on phones.
        float cancelSize = 16f;
        if (AppSettings.smallScreen) {
            this.hintText.setTextSize(cancelSize);
        }
        this.hintText.setText("Wireless Unitと接続出来ません。\nシステムの設定で接続先をWirelessUnitに設定してください。");
        this.hintText.setVisibility(4);
        this.backButton = findViewById(R.id.buttonCansel);
        this.backButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
        this.backButton.setTextColor(Color.argb(255, 0, 0, 150));
        this.backButton.setTextSize(AppSettings.isTablet ? 20f : cancelSize);
        this.backButton.setText("今は接続しない");
        this.backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Setting reserved prevents the auto start: onCreate only auto-starts when
                // reserved is false.
                StarBook_WF.getWifiCom(StarBook_WF.this).reserved = true;
                StarBook_WF.finishDrag(StarBook_WF.this);
            }
        });
        this.backButton.setVisibility(4);
        this.loadingBar = findViewById(R.id.progressbar);
        ProgressBar bar = this.loadingBar;
        // The loading bar runs 0..27 and starts at 1.
        bar.setMax(27);
        this.loadingBar.setProgress(1);
        this.loadingBar.setVisibility(4);

        // Usage 14 is USAGE_GAME and content type 1 is CONTENT_TYPE_SPEECH.
        AudioAttributes attributes = new AudioAttributes.Builder().setUsage(14).setContentType(1).build();
        // At most two sounds play at once. A further play call stops a lower-priority stream.
        this.soundPool = new SoundPool.Builder().setAudioAttributes(attributes).setMaxStreams(2).build();
        // load is asynchronous. A play call made before loading completes can stay silent. maxX
        // and maxY hold the two time-signal sound ids.
        this.soundClick = this.soundPool.load(this, R.raw.sound1, 1);
        this.alertSoundId = this.soundPool.load(this, R.raw.sound2, 1);
        this.maxX = this.soundPool.load(this, R.raw.time_signal_1, 1);
        this.maxY = this.soundPool.load(this, R.raw.time_signal_2, 1);
        this.soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                Log.d("Moon", "sampleId=" + sampleId);
                Log.d("Moon", "status=" + status);
            }
        });
        this.locationManager = (LocationManager) this.getSystemService("location");
        // Auto start and tracking need the link ready, not reserved, and AP mode off. camIndex
        // becomes 2 in that case and 0 otherwise.
        if (this.wifiCom.ready && !this.wifiCom.reserved && !AppSettings.apMode) {
            this.autoStart = true;
            this.autoTrack = true;
            this.camIndex = 2;
        } else {
            this.autoStart = false;
            this.autoTrack = false;
            this.camIndex = 0;
        }
        // The system UI is hidden last, after every view has been set up.
        hideSystemUi();
    }

}
