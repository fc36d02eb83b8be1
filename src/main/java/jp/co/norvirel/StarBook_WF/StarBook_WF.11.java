package jp.co.norvirel.StarBook_WF;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PointF;
import android.hardware.SensorEventListener;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import jp.co.norvirel.StarBook_WF.Dialog.UpdateFirmeware;
import jp.co.norvirel.StarBook_WF.ObjectListAdapter.ItemClickListener;
import jp.co.norvirel.StarBook_WF.ObjectListAdapter.SearchType;
import jp.co.norvirel.StarBook_WF.StarChart.CometCatalog;
import jp.co.norvirel.StarBook_WF.StarChart.PlanetEphemeris;
import jp.co.norvirel.StarBook_WF.StarChart.SkyCatalog.CatalogEntry;
import jp.co.norvirel.StarBook_WF.StarChart.StarChartGLSurfaceView;
import unnamed.ActivityState;
import unnamed.AppSettings;
import unnamed.ObservationTable;
import unnamed.PermissionChecker;
import unnamed.PermissionRequester;

public class StarBook_WF extends Activity
        implements DialogInterface.OnClickListener, SensorEventListener, ItemClickListener {

    //=======================================================================
    // Fields
    public static final int[] DAYS_IN_MONTH = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    public int focusIndex;
    public StarCatalog.Star selectedTarget;
    public ImageView targetImage;
    public TextView infoLabel;
    public int counter2;
    public boolean isDragging;
    public Timer chartTimer;
    public int downX;
    public int downY;
    public ImageButton helpIcon;
    public ImageView[] allowArrows;
    public ImageView centerImage;
    public int frameWidth;
    public TextView targetText;
    public TextView titleText;
    public List gyroSensors;
    public TextView footerText;
    public ListView listView;
    public ImageButton settingsButton;
    public Button lockButton;
    public ImageButton closeButton;
    public ImageView hintImage;
    public EditText ngcEditText;
    public ObjectListAdapter listAdapter;
    public TextView hintText;
    public TextView headerText;
    public CatalogEntry[] displayedEntries;
    public int scrollPos;
    public float accelZ;
    public TextView dateText3;
    public WiFiCom wifiCom = WiFiCom.getInstance();
    public AppSettings settings = AppSettings.getInstance();
    public StarChartGLSurfaceView chartView = null;
    public int counter = 0;
    public final int maxDimension;
    public final float baseScale;
    public boolean pinchSeen;
    public boolean portrait;
    public boolean flipped;
    public boolean grabbed;
    public double altitudeMin;
    public double azimuthMax;
    public double azimuthMin;
    public int motionMode;
    public double altitudeMax;
    public double altitudeMin2;
    public PlanetEphemeris chartConfig;
    public int focalIndex;
    public int focusKind;
    public int spinTarget;
    public int camIndex;
    public int chartMode;
    public boolean busy;
    public Toast toast;
    public boolean animate;
    public boolean autoStart;
    public boolean cancelled;
    public int lastIdx;
    public int cursorIdx;
    public ScreenState uiState;
    public ActivityState activityState;
    public PointF touchPoint;
    public ArrayList doneList;

    // Tracking mode values
    private static final int TRACK_ON = 1;
    private static final int TRACK_ANGLE = 2;

    //=======================================================================
    // slideOutAndDispatch() Slides the list out, then reloads it for the current search type
    public final void slideOutAndDispatch() {
        ngcEditText.setVisibility(View.INVISIBLE);
        headerText.setVisibility(View.INVISIBLE);
        dateText3.setVisibility(View.INVISIBLE);
        float dx = listView.getWidth();
        ObjectAnimator slideOut = ObjectAnimator.ofFloat(listView, "translationX", 0.0F, -dx);
        slideOut.setDuration(200);
        slideOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The old adapter is dropped and the list hidden before the rebuild. Each rebuild
                // sets a new adapter, shows the list and slides it back in from the left.
                getObjectListView(StarBook_WF.this).setAdapter(null);
                getObjectListView(StarBook_WF.this).setVisibility(View.INVISIBLE);
                getCloseButton(StarBook_WF.this).setVisibility(View.INVISIBLE);
                updateStars(StarBook_WF.this);
                if (getCurrentMode(StarBook_WF.this) == SearchType.GOTOOBJ) {
                    isReady(StarBook_WF.this);
                } else if (getCurrentMode(StarBook_WF.this) == SearchType.SOLAR) {
                    sortEvents(StarBook_WF.this, SearchType.SOLAR);
                } else if (getCurrentMode(StarBook_WF.this) == SearchType.MESSIER) {
                    sortEvents(StarBook_WF.this, SearchType.MESSIER);
                } else if (getCurrentMode(StarBook_WF.this) == SearchType.FAMOUSOBJ) {
                    sortEvents(StarBook_WF.this, SearchType.FAMOUSOBJ);
                } else if (getCurrentMode(StarBook_WF.this) == SearchType.NGC) {
                    searchObjects(StarBook_WF.this, SearchType.NGC, getSearchField(StarBook_WF.this).getText().toString());
                } else if (getCurrentMode(StarBook_WF.this) == SearchType.IC) {
                    searchObjects(StarBook_WF.this, SearchType.IC, getSearchField(StarBook_WF.this).getText().toString());
                } else if (getCurrentMode(StarBook_WF.this) == SearchType.NGC_NO) {
                    searchObjects(StarBook_WF.this, SearchType.NGC, getSearchField(StarBook_WF.this).getText().toString());
                } else if (getCurrentMode(StarBook_WF.this) == SearchType.IC_NO) {
                    searchObjects(StarBook_WF.this, SearchType.IC, getSearchField(StarBook_WF.this).getText().toString());
                } else if (getCurrentMode(StarBook_WF.this) == SearchType.STAR_NAME) {
                    isEnabled(StarBook_WF.this);
                } else if (getCurrentMode(StarBook_WF.this) == SearchType.SEIZA_BY) {
                    refreshEvent(StarBook_WF.this, SearchType.SEIZA_BY);
                } else if (getCurrentMode(StarBook_WF.this) == SearchType.SEIZA_FR) {
                    refreshEvent(StarBook_WF.this, SearchType.SEIZA_FR);
                } else if (getCurrentMode(StarBook_WF.this) == SearchType.SEIZA) {
                    refreshEvent(StarBook_WF.this, SearchType.SEIZA);
                } else if (getCurrentMode(StarBook_WF.this) == SearchType.COMET) {
                    startEvent(StarBook_WF.this, SearchType.COMET);
                } else if (getCurrentMode(StarBook_WF.this) == SearchType.USER) {
                    finishEvent(StarBook_WF.this, SearchType.USER);
                } else if (getCurrentMode(StarBook_WF.this) != SearchType.STAR_BY_END
                        && getCurrentMode(StarBook_WF.this) != SearchType.STAR_FR_END) {
                    if (getCurrentMode(StarBook_WF.this) == SearchType.STAR_BY) {
                        showEventAt(StarBook_WF.this, SearchType.SEIZA_BY, getMainCounter(StarBook_WF.this));
                    } else if (getCurrentMode(StarBook_WF.this) == SearchType.STAR_FR) {
                        showEventAt(StarBook_WF.this, SearchType.SEIZA_FR, getMainCounter(StarBook_WF.this));
                    }
                }
            }
        });
        slideOut.start();
    }

    // populateStarList() Named star list, sorted by the name in the current language
    public final boolean populateStarList() {
        int lang = AppSettings.languageIndex;
        // The list is filled and sorted only while it is empty. A later change of languageIndex
        // keeps the earlier filtering and order, but rows show names in the new language.
        if (doneList.size() < 1) {
            ObservationTable table = new ObservationTable();
            for (int i = 0; i < table.entries.length; i++) {
                // Entries with no name in the current language are left out of the list.
                if (!table.entries[i].localizedNames[lang].equals("")) {
                    doneList.add(table.entries[i]);
                }
            }
            Collections.sort(doneList, new Comparator() {
                public int compareByLabel(ObservationTable.StarEntry a, ObservationTable.StarEntry b) {
                    return a.localizedNames[lang].compareTo(b.localizedNames[lang]);
                }
                @Override
                public int compare(Object o1, Object o2) {
                    return compareByLabel((ObservationTable.StarEntry) o1, (ObservationTable.StarEntry) o2);
                }
            });
        }
        int count = doneList.size() + 1;
        String[] stars = new String[count];
        String[] consts = new String[count];
        // names[0] stays null, because the header text goes in consts[0].
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            if (i == 0) {
                stars[i] = "\u25CF";
                consts[i] = getResources().getString(R.string.selobj_6);
            } else {
                ObservationTable.StarEntry entry = (ObservationTable.StarEntry) doneList.get(i - 1);
                // Flagged objects get a star mark. Others get padding of the same width so the
                // names line up.
                if (chartView.isFlagged((int) entry.objectId)) {
                    stars[i] = " \u2606 ";
                } else {
                    stars[i] = " \u3000 ";
                }
                consts[i] = "";
                names[i] = entry.localizedNames[lang];
            }
        }
        View container = (RelativeLayout) findViewById(R.id.relativeLayout1);
        if (AppSettings.nightMode) {
            container.setBackgroundColor(Color.rgb(5, 0, 0));
        }
        listAdapter = new ObjectListAdapter(this, SearchType.STAR_NAME, stars, consts, names,
                getResources(), AppSettings.largeText, AppSettings.nightMode);
        listAdapter.setListener(this);
        listView.setAdapter(listAdapter);
        listView.setBackgroundColor(AppSettings.nightMode ? Color.rgb(5, 0, 0) : Color.rgb(0, 20, 40));
        listView.setVisibility(View.VISIBLE);
        slideInList();
        closeButton.setVisibility(View.VISIBLE);
        return false;
    }

    // slideInList() Simple Slide-In Animation
    public final void slideInList() {
        // The list slides in from one width to the left of its place. If the list has not been
        // laid out yet, the width is 0 and no movement is seen.
        float dx = listView.getWidth();
        ObjectAnimator slideIn = ObjectAnimator.ofFloat(listView, "translationX", -dx, 0.0F);
        slideIn.setDuration(300);
        slideIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
        slideIn.start();
    }

    // observationState(SearchType) User object list
    public final void observationState(SearchType mode) {
        StarCatalog catalog = StarCatalog.getInstance();
        int count = catalog.stars.length + 1;
        String[] stars = new String[count];
        String[] consts = new String[count];
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            if (i == 0) {
                stars[i] = "\u25CF";
                names[i] = getResources().getString(R.string.usrobj_title);
                // The extra title text is added only for language index 0.
                if (AppSettings.languageIndex == 0) {
                    names[i] = names[i] + "  (\u2606\u5370\u306F\u3001\u6607\u3063\u3066\u3044\u308B\u5929\u4F53)";
                }
            } else {
                StarCatalog.Star star = catalog.stars[i - 1];
                String flag;
                // An empty slot is named from its row number, so slot 0 shows as "Point1".
                if (star == null) {
                    stars[i] = " \u3000 ";
                    consts[i] = "";
                    names[i] = "Point" + i;
                } else {
                    // For code 3, the mark depends on the chart projection depth being above zero.
                    // For any other code, it depends only on dec >= 0.
                    if (star.code == 3) {
                        if (chartView.project(star.ra, star.dec).depth > 0.0) {
                            flag = " \u2606 ";
                        } else {
                            flag = " \u3000 ";
                        }
                        stars[i] = flag;
                    } else {
                        if (star.dec >= 0.0) {
                            flag = " \u2606 ";
                        } else {
                            flag = " \u3000 ";
                        }
                        stars[i] = flag;
                    }
                    consts[i] = "";
                    names[i] = star.name;
                }
            }

        }
        View container = (RelativeLayout) findViewById(R.id.relativeLayout1);
        if (AppSettings.nightMode) {
            container.setBackgroundColor(Color.rgb(5, 0, 0));
        }
        listAdapter = new ObjectListAdapter(this, mode, stars, consts, names,
                getResources(), AppSettings.largeText, AppSettings.nightMode);
        listAdapter.setListener(this);
        listView.setAdapter(listAdapter);
        listView.setBackgroundColor(AppSettings.nightMode ? Color.rgb(5, 0, 0) : Color.rgb(0, 20, 40));
        listView.setVisibility(View.VISIBLE);
        slideInList();
        closeButton.setVisibility(View.VISIBLE);
    }

    //=======================================================================
    // elapsedSecondsSince() Seconds from the given date and time until now
    public final long elapsedSecondsSince(String[] parts) {
        int year = Integer.parseInt(parts[0]);
        int month = Integer.parseInt(parts[1]);
        int day = Integer.parseInt(parts[2]);
        int hour = Integer.parseInt(parts[3]);
        int minute = Integer.parseInt(parts[4]);
        int second = (int) Float.parseFloat(parts[5]);
        // Same epoch step as updateEpochMode: mode 1 with a year of 2000 or earlier moves to mode
        // 2 and asks for a restart.
        if (AppSettings.epochMode == 1 && year <= 2000) {
            AppSettings.epochMode = 2;
            showRestartDialog();
        }
        Calendar cal = Calendar.getInstance();
        // Calendar months start at 0. The time is read in the device time zone. Milliseconds are
        // not cleared by set(), so they carry over from the current time.
        cal.set(year, month - 1, day, hour, minute, second);
        long now = Calendar.getInstance().getTimeInMillis();
        // Integer division truncates. A time in the future gives a negative result.
        return (now - cal.getTimeInMillis()) / 1000L;
    }

    //=======================================================================
    // selectTarget() Selects the chosen user object as target
    public final void selectTarget() {
        // focusIndex must be a valid index into the catalog entries list.
        StarCatalog.Star star = (StarCatalog.Star) StarCatalog.getInstance().entries.get(focusIndex);
        previewImage(star);
        String label = star.name;
        infoText(label);
        targetText.setText("TARGET\n" + label);
        // When the link is free and the app is online, the mount slews to the target and tracking
        // switches to angle mode. Otherwise only the chart is centred and marked.
        if (!wifiCom.reserved && !AppSettings.offlineMode) {
            gotoTarget(star);
            chartView.trackingMode = TRACK_ANGLE;
            // camIndex mirrors chartView.trackingMode on both paths.
            camIndex = TRACK_ANGLE;
            cancelled = true;
            autoStart = true;
            updateModeIcons();
        } else {
            chartView.setTarget(true, star.ra, star.dec, selectedTarget.code);
            chartView.trackEnabled = false;
            chartView.alignEnabled = false;
            centerOnTouch(star.ra, star.dec, false);
            chartView.trackingMode = TRACK_ON;
            camIndex = TRACK_ON;
            cancelled = true;
            updateTrackingView();
        }
    }

    //=======================================================================
    // updateEpochMode() Epoch mode from the year of the given day number
    public final void updateEpochMode(double jd) {
        int[] ymd = gregorianFromJulianDay((long) (jd));
        int year = ymd[0];
        if (AppSettings.epochMode == 0) {
            if (year >= 2020) {
                AppSettings.epochMode = 1;
            }
        } else if (AppSettings.epochMode == 1 && year <= 2000) {
            AppSettings.epochMode = 2;
            showRestartDialog();
        }
    }

    //=======================================================================
    // sendMeridianCommand() Sends the comet's elements to the mount
    public final void sendMeridianCommand(int index) {
        CometCatalog.CometElements ce = (CometCatalog.CometElements) chartConfig.comets.get(index);
        // The epoch is split into a whole day and a fraction. The fraction is added to the day of
        // the month, so epochJd 2460000.75 sends that day's number plus 0.75.
        long epochInt = (long) ce.epochJd;
        int[] ymd = gregorianFromJulianDay(epochInt);
        double dayFrac = ce.epochJd - epochInt;
        String cmd = String.format("$MTCMT=%d,%d,%f,%f,%f,%f,%f,%f",
                ymd[0], ymd[1], ymd[2] + dayFrac,
                Math.toDegrees(ce.ascendingNode),
                Math.toDegrees(ce.argPerihelion),
                Math.toDegrees(ce.inclination),
                ce.perihelionDistance,
                ce.eccentricity);
        wifiCom.enqueue(cmd);
    }

    //=======================================================================
    // requestLocationPermission() Requests the fine location permission, or starts location updates
    public final void requestLocationPermission() {
        int perm = PermissionChecker.checkPermission(this, "android.permission.ACCESS_FINE_LOCATION");
        ArrayList needed = new ArrayList();
        // 0 is the granted result.
        if (perm == 0) {
            Log.d("debug", "permissionLocation: GRANTED");
        } else {
            Log.d("debug", "request ACCESS_FINE_LOCATION");
            needed.add("android.permission.ACCESS_FINE_LOCATION");
        }

        if (!needed.isEmpty()) {
            String[] arr = (String[]) needed.toArray(new String[0]);
            // Request code 101 identifies this request when the permission result comes back.
            // Location updates start here only if permission was already granted.
            PermissionRequester.request(this, arr, 101);
        } else {
            startLocationUpdates();
        }
    }

    // sendPendingSettings() Sends changed settings to the mount, throttled by counter2
    public final void sendPendingSettings() {
        if (counter2 > 0) {
            counter2--;
            return;
        }
        if (AppSettings.comEnabled) {
            // The delay is sent as a positive value when inverted and negative otherwise.
            int offset = AppSettings.comInvert ? AppSettings.comDelay : -AppSettings.comDelay;
            wifiCom.enqueue("$MTCOM=" + AppSettings.comId + "," + offset);
            counter2 = 10;
        }
        if (AppSettings.agsEnabled) {
            String cmd = String.format("$MTAGS=%.1f,%.1f", AppSettings.agsX, AppSettings.agsY);
            wifiCom.enqueue(cmd);
            counter2 = 10;
        }
        if (AppSettings.blcEnabled) {
            wifiCom.enqueue("$MTBLC=" + AppSettings.blcX + "," + AppSettings.blcY);
            counter2 = 10;
        }
        if (AppSettings.gotoStepEnabled) {
            wifiCom.enqueue("$MTGTS=" + AppSettings.gotoStep);
            counter2 = 10;
            // The sent step and time are also stored in the slot at gotoStepIndex.
            AppSettings.gotoStepValues[AppSettings.gotoStepIndex] = AppSettings.gotoStep;
            AppSettings.gotoStepTimes[AppSettings.gotoStepIndex] = AppSettings.gotoTime;
        }
        if (AppSettings.pwrEnabled) {
            wifiCom.enqueue("$MTPWR=" + AppSettings.pwrValue);
            counter2 = 10;
        }
        if (AppSettings.typeEnabled) {
            // A true typeValue is sent as 0, and false as 1.
            wifiCom.enqueue("$MTTYP=" + (AppSettings.typeValue ? 0 : 1));
            counter2 = 10;
        }
        // A negative ledMode means no LED command is sent. lastIdx and frameWidth hold the last
        // sent mode and brightness, so the command goes out only when one of them changes.
        if (AppSettings.ledMode >= 0 && (AppSettings.ledMode != lastIdx || AppSettings.ledBrightness != frameWidth)) {
            wifiCom.enqueue("$SYLED=" + AppSettings.ledMode + "," + AppSettings.ledBrightness);
            lastIdx = AppSettings.ledMode;
            frameWidth = AppSettings.ledBrightness;
        }
        if (AppSettings.wifiIdEnabled) {
            wifiCom.enqueue("$WFSID=" + AppSettings.wifiSsid);
            wifiCom.enqueue("$WFPWD=" + AppSettings.wifiPassword);
            // Sending Wi-Fi ID and password sets a longer wait of 20 calls. The channel block
            // below sets it back to 10 when both are enabled.
            counter2 = 20;
        }
        if (AppSettings.chnEnabled) {
            wifiCom.enqueue(String.format("$WFCHN=%d", AppSettings.wifiChannel));
            counter2 = 10;
        }
        // The limit is sent only when sliderRate is below 2 and the value differs from the last
        // one sent, which is held in cursorIdx.
        if (AppSettings.sliderRate < 2.0F && AppSettings.psLimit != cursorIdx) {
            wifiCom.enqueue("$MTPSL=" + AppSettings.psLimit);
            cursorIdx = AppSettings.psLimit;
        }
    }

    //===============================
    // checkFirmwareUpdate()
    public final void checkFirmwareUpdate() {
        UpdateFirmeware updater = new UpdateFirmeware();
        // The version is read from the firmware bundled in the app assets.
        AppSettings.firmwareVersion = updater.readFirmwareVersion(getResources().getAssets());
        // The dialog appears only when the bundled firmware is newer than the known version.
        if (AppSettings.firmwareVersion > AppSettings.knownFirmwareVersion) {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.dialog_attention_title))
                    .setMessage(getResources().getString(R.string.dialog_firmeware_update))
                    .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            refreshInfo(StarBook_WF.this);
                        }
                    })
                    .setNeutralButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getAppSettings(StarBook_WF.this);
                            // Cancel only marks the notice as shown.
                            AppSettings.firmwareNoticeShown = true;
                        }
                    }).show();
        }
    }

    //=======================================================================
    // updateAllowArrows() Arrow pad icons for night or day mode
    public final void updateAllowArrows() {
        // Slots 0-3 hold the up, right, down and left arrows, so allowArrows needs at least four
        // entries.
        if (AppSettings.nightMode) {
            allowArrows[0].setImageResource(R.drawable.allow_ud);
            allowArrows[1].setImageResource(R.drawable.allow_rd);
            allowArrows[2].setImageResource(R.drawable.allow_dd);
            allowArrows[3].setImageResource(R.drawable.allow_ld);
        } else {
            allowArrows[0].setImageResource(R.drawable.allow_u);
            allowArrows[1].setImageResource(R.drawable.allow_r);
            allowArrows[2].setImageResource(R.drawable.allow_d);
            allowArrows[3].setImageResource(R.drawable.allow_l);
        }
    }
}
