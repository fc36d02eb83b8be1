package jp.co.norvirel.StarBook_WF;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.util.Log;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import jp.co.norvirel.StarBook_WF.Dialog.UpdateFirmeware;
import jp.co.norvirel.StarBook_WF.StarChart.ChartState;
import jp.co.norvirel.StarBook_WF.StarChart.CometCatalog;
import jp.co.norvirel.StarBook_WF.StarChart.PlanetEphemeris;
import jp.co.norvirel.StarBook_WF.StarChart.StarChartGLSurfaceView;
import unnamed.AppSettings;

public class StarBook_WF extends Activity
        implements DialogInterface.OnClickListener, SensorEventListener,
        ObjectListAdapter.SelectionListener {

    public static StarCatalog.Star[] celestialObjects;
    /**
     * February is fixed at 28 days, so leap years are not covered by this table alone.
     */
    public static final int[] DAYS_IN_MONTH = {
            31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31
    };
    public int selectionIndex;
    public TextView firstLabel;
    public StarCatalog.Star selectedTarget;
    public TextView pecStatusText2;
    public float scaleFactor;
    public int mainCounter;
    public boolean scaling;
    public boolean isLocked;
    public double viewAngle;
    public Calendar currentTime;
    public Timer chartTimer;
    public int listCount;
    public ChartState.SkyCoord centerCoord;
    public ImageButton menuButton;
    public ChartState.SkyCoord lastCoord;
    public ImageView iconView;
    public VerticalSeekBar zoomSeekBar;
    public int gotoStep;
    public List itemList;
    public TextView statusText;
    public ListView listView;
    public ImageButton closeButton;
    public ObjectListAdapter listAdapter;
    public WiFiCom wifiCom = WiFiCom.getInstance();
    public AppSettings settings = AppSettings.getInstance();
    public String lastCommand = "";
    public StarChartGLSurfaceView chartView = null;
    public boolean targetSet;
    public double rotationAngle;
    public int frameCount;
    public boolean finished;
    public PlanetEphemeris ephemeris;
    public int focusIndex4;
    public Map cache;
    public boolean panelVisible;
    public int modeIndex;
    public boolean busy;
    public boolean touchDown;
    public boolean multiTouch;
    public final int touchSlop;
    public int touchCount;
    public float[] mAccelGyro;
    public final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener;
    public ArrayList doneList;

    /**
     * Replaces the stored comet CSV as a whole; commit writes it before returning.
     */
    public final void saveCometElement(String csv) {
        SharedPreferences prefs = getSharedPreferences("CometBookElement", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("CometElement", csv);
        editor.commit();
    }

    // Updates the star chart every 20 ms.
    public final void startChartTimer() {
        // Each call makes a new Timer and overwrites this field, and stopChartTimer cancels only
        // the timer this field holds. Its task runs on the timer's thread, not the UI thread.
        chartTimer = new Timer("StarChartUpdate");
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                StarBook_WF.clearPending(StarBook_WF.this);
            }
        };
        chartTimer.schedule(task, 20L, 20L);
    }

    public final void saveTargetObject() {
        SharedPreferences prefs = getSharedPreferences("StarBookGLStartUp", 0);
        SharedPreferences.Editor editor = prefs.edit();
        // RA and Dec are cast to float here, so they come back with float precision.
        editor.putFloat("ObjTargetRa", (float) selectedTarget.ra);
        editor.putFloat("ObjTargetDec", (float) selectedTarget.dec);
        editor.putString("ObjTargetLoc", selectedTarget.name);
        editor.putString("ObjTargetEng", selectedTarget.designation);
        editor.putInt("ObjTargetTyp", selectedTarget.code);
        editor.putInt("ObjTargetAux", selectedTarget.level);
        editor.commit();
    }

    public final void loadStartUpFlags() {
        SharedPreferences prefs = getSharedPreferences("StarBookGLStartUp", 0);
        // Both flags are one-shot: when StartUp is set they are read and then cleared, so the next
        // launch starts with both false. ShowDialog is kept as it is when StartUp is false.
        finished = prefs.getBoolean("StartUp", false);
        targetSet = prefs.getBoolean("ShowDialog", false);
        if (finished) {
            SharedPreferences.Editor editor =
                    getSharedPreferences("StarBookGLStartUp", 0).edit();
            editor.putBoolean("StartUp", false);
            editor.putBoolean("ShowDialog", false);
            editor.commit();
        }
    }

    public final void saveUserObject(int idx) {
        // A negative index or an empty catalog slot writes nothing; the editor is never committed
        // on those paths.
        if (idx < 0) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences("StarBookGLStartUp", 0);
        SharedPreferences.Editor editor = prefs.edit();
        StarCatalog.Star star = StarCatalog.getInstance().stars[idx];
        if (star == null) {
            return;
        }
        // Stored as raw long bits so the full double value survives, while saveTargetObject stores
        // float values.
        editor.putLong("UserObjectRa" + idx, Double.doubleToRawLongBits(star.ra));
        editor.putLong("UserObjectDec" + idx, Double.doubleToRawLongBits(star.dec));
        editor.putString("UserObjectLoc" + idx, star.name);
        editor.putString("UserObjectEng" + idx, star.designation);
        editor.putInt("UserObjectTyp" + idx, star.code);
        editor.putInt("UserObjectAux" + idx, star.level);
        editor.commit();
    }

    public final void stopChartTimer() {
        // chartTimer is set to null after cancelling, so a second call does nothing.
        if (chartTimer != null) {
            chartTimer.cancel();
            chartTimer.purge();
            chartTimer = null;
        }
    }

    public final void showCometList(ObjectListAdapter.ObjectKind kind) {
        ensureSortedIndex();
        int count = ephemeris.comets.size() + 2;
        String[] stars = new String[count];
        String[] coords = new String[count];
        String[] names = new String[count];

        // Row 0 is the header, rows 1 to comets.size() are comets and the final row is the "add
        // comet" entry, so count is size + 2; with 3 comets the add row is index 4.
        for (int i = 0; i < count; i++) {
            if (i == 0) {
                stars[i] = "●";
                names[i] = getResources().getString(R.string.selobj_11);
                if (AppSettings.englishFlag == 0) {
                    names[i] = names[i] + "  (☆印は、昇っている彗星)";
                }
            } else if (i <= ephemeris.comets.size()) {
                CometCatalog.CometElements el =
                        (CometCatalog.CometElements) ephemeris.comets.get(i - 1);
                ChartState.SkyCoord coord = el.position;
                ChartState.SkyCoord screen = chartView.equatorialToHorizontal(
                        Math.toDegrees(coord.longitude), Math.toDegrees(coord.latitude));
                stars[i] = "   ";
                if (el.userDefined) {
                    stars[i] = "U ";
                }
                if (el.pinned) {
                    // A pinned comet shows "M " even when it is also user-defined, because this
                    // assignment overwrites "U ".
                    stars[i] = "M ";
                }
                // The star mark means the comet's horizontal latitude (altitude) is above zero at
                // the chart's current time; positions are stored in radians and converted to
                // degrees first.
                if (screen.latitude > 0.0) {
                    stars[i] = stars[i] + " ☆ ";
                } else {
                    stars[i] = stars[i] + " 　 ";
                }
                coords[i] = el.designation;
                names[i] = el.name;
            } else {
                stars[i] = " 　 ";
                coords[i] = "";
                names[i] = getResources().getString(R.string.add_comet);
            }
        }

        RelativeLayout layout =
                (RelativeLayout) findViewById(R.id.relativeLayout1);
        if (AppSettings.nightView) {
            layout.setBackgroundColor(Color.rgb(5, 0, 0));
        }
        listAdapter = new ObjectListAdapter(StarBook_WF.this, kind,
                stars, coords, names,
                getResources(),
                AppSettings.tablet,
                AppSettings.nightView);
        listAdapter.setListener(StarBook_WF.this);
        listView.setAdapter(listAdapter);
        listView.setBackgroundColor(
                AppSettings.nightView ? Color.rgb(5, 0, 0)
                        : Color.rgb(0, 20, 40));
        listView.setVisibility(View.VISIBLE);
        slideInList();
        closeButton.setVisibility(View.VISIBLE);
    }

    public final void doNothing() {
    }

    public final boolean showObjectList() {
        // Only the header row is added here, so row i maps to celestialObjects[i - 1].
        int count = celestialObjects.length + 1;
        int[] indices = new int[count];
        double[] coords = new double[count];
        String[] stars = new String[count];
        String[] coordStr = new String[count];
        String[] names = new String[count];

        for (int i = 0; i < count; i++) {
            if (i == 0) {
                stars[i] = "●";
                coordStr[i] = getResources().getString(R.string.selobj_1);
                if (AppSettings.englishFlag == 0) {
                    coordStr[i] = coordStr[i] + "\n(☆印は昇っている天体)";
                }
            } else {
                StarCatalog.Star star = celestialObjects[i - 1];
                // Entries with an empty name still get a row, shown as "---", so row positions
                // keep matching catalog indices.
                if (!star.name.equals("")) {
                    if (chartView.isAboveHorizon(star.ra, star.dec)) {
                        stars[i] = " ☆ ";
                    } else {
                        stars[i] = " 　 ";
                    }
                    coordStr[i] = "";
                    names[i] = star.name;
                } else {
                    stars[i] = " 　 ";
                    coordStr[i] = "";
                    names[i] = "---";
                }
            }
        }

        RelativeLayout layout =
                (RelativeLayout) findViewById(R.id.relativeLayout1);
        if (AppSettings.nightView) {
            layout.setBackgroundColor(Color.rgb(5, 0, 0));
        }
        listAdapter = new ObjectListAdapter(StarBook_WF.this,
                ObjectListAdapter.ObjectKind.GOTOOBJ,
                stars, coordStr, names,
                getResources(),
                AppSettings.tablet,
                AppSettings.nightView);
        listAdapter.setListener(StarBook_WF.this);
        listView.setAdapter(listAdapter);
        listView.setBackgroundColor(
                AppSettings.nightView ? Color.rgb(5, 0, 0)
                        : Color.rgb(0, 20, 40));
        listView.setVisibility(View.VISIBLE);
        slideInList();
        closeButton.setVisibility(View.VISIBLE);
        return false;
    }

    public final void openFirmwareUpdate() {
        Intent intent = new Intent(StarBook_WF.this, UpdateFirmeware.class);
        try {
            intent.putExtra("NightViewColor", AppSettings.nightView);
            intent.putExtra("ixEnglish", AppSettings.englishFlag);
            intent.putExtra("Tablet", AppSettings.tablet);
            startActivityForResult(intent, 1007);
        } catch (Exception e) {
            Toast.makeText(StarBook_WF.this,
                    R.string.screen_changes_error,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results return here and so also skip hideSystemUi below.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 1001:
                break;
            case 1002:
                if (data.getBooleanExtra("PecStart", false)) {
                    wifiCom.enqueue("$MTPEC=3");
                    firstLabel.setVisibility(View.VISIBLE);
                    pecStatusText2.setVisibility(View.VISIBLE);
                    setLockMode(true);
                    updateViewport();
                    // Sets the bit with value 4 and leaves the other start flags unchanged.
                    AppSettings.startFlags |= 4;
                    updateModeIcons();
                } else {
                    boolean rotated =
                            data.getBooleanExtra("Rotate", false);
                    // Captured before the chart and dialog are updated, and used only at the end
                    // to decide whether to call finishWithMode.
                    boolean slideChanged =
                            (isLocked != AppSettings.nightView);

                    if (!rotated) {
                        setIgnoreNow(true);
                    }

                    String[] extras = AppSettings.extraNames;
                    StarChartGLSurfaceView view = chartView;
                    // The azimuth passed here is 360 - viewAzimuth + 90 with no wrap, so
                    // viewAzimuth 30 gives 420; the result is in radians and is turned back into
                    // degrees for setCenter.
                    ChartState.SkyCoord coord = view.horizontalToEquatorial(
                            (360.0 - view.viewAzimuth) + 90.0,
                            view.viewAltitude);
                    chartView.setCenter(
                            Math.toDegrees(coord.longitude),
                            Math.toDegrees(coord.latitude));
                    chartView.refreshView();

                    if (AppSettings.comEnabled) {
                        int offset = AppSettings.comOffset;
                        // The sign goes into the command text, so offset 5 with comPositive false
                        // sends "$MTCOM=<prefix>,-5".
                        if (!AppSettings.comPositive) {
                            offset = -offset;
                        }
                        wifiCom.enqueue(
                                "$MTCOM=" + AppSettings.comPrefix
                                        + "," + offset);
                    }

                    hideDialog();
                    zoomSeekBar.invalidate();
                    updateCounters();

                    // Both branches call shiftTime(-1, -1); only the first applies currentTime
                    // beforehand.
                    if (focusIndex4 > 0 && !rotated) {
                        applyTime(currentTime, true, false);
                        shiftTime(-1, -1);
                    } else {
                        shiftTime(-1, -1);
                    }

                    saveShowDialog(false);
                    if (slideChanged) {
                        finishWithMode(true);
                    }
                }
                break;
            case 1003:
                selectObject(false, ObjectListAdapter.ObjectKind.FAMOUSOBJ);
                break;
            case 1004:
                // The chart timer is started again when this screen returns with request code
                // 1004.
                startChartTimer();
                break;
            case 1005:
                if (data.getBooleanExtra("ElemantOK", false)) {
                    boolean modify =
                            data.getBooleanExtra("CometElemantModify", false);
                    Log.d("Moon", "RetCometEl:" + modify);
                    if (modify || settings.element.pinned) {
                        // An index at or past the end appends a new comet; otherwise the comet at
                        // mainCounter is replaced.
                        if (mainCounter >= ephemeris.comets.size()) {
                            ephemeris.comets.add(new CometCatalog.CometElements(
                                    settings.element));
                        } else {
                            ephemeris.comets.set(mainCounter,
                                    settings.element);
                        }
                        // The whole list is saved as one CSV before positions are recomputed and
                        // the chart redrawn.
                        saveCometElement(ephemeris.toCsv());
                        ephemeris.computePositions();
                        chartView.refreshObjects();
                    }
                    // The comet list is shown again even when nothing was modified.
                    showCometList(ObjectListAdapter.ObjectKind.COMET);
                }
                break;
            case 1006:
                int idx = data.getIntExtra("UserObjectOK", -1);
                if (idx >= 0) {
                    saveUserObject(idx);
                    showObjectMenu();
                }
                // User objects are reloaded even when no index came back.
                loadUserObjects();
                break;
            case 1007:
                wifiCom.udpPreferred = false;
                break;
            default:
                break;
        }
        hideSystemUi();
    }
}
