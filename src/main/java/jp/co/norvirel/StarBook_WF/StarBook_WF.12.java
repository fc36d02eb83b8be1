package jp.co.norvirel.StarBook_WF;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.util.Log;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.List;

import jp.co.norvirel.StarBook_WF.Dialog.SetCometElDialog;
import jp.co.norvirel.StarBook_WF.StarChart.StarChartGLSurfaceView;
import jp.co.norvirel.StarBook_WF.StarChart.ChartState;
import jp.co.norvirel.StarBook_WF.StarChart.PlanetEphemeris;
import jp.co.norvirel.StarBook_WF.StarChart.CometCatalog;
import unnamed.AppSettings;

public class StarBook_WF extends Activity
        implements DialogInterface.OnClickListener,
        SensorEventListener,
        ObjectListAdapter.SelectionListener {
    public int selectedRow;
    public boolean portraitLocked;
    public int mainCounter;
    public boolean listShown;
    public int listMode;
    public ChartState.SkyCoord targetCoord;
    public ImageView compassImage;
    public int motorCount;
    public List objectList;
    public float brightness;
    public float touchX;
    public TextView statusText;
    public int displayWidth;
    public WiFiCom wifiCom = WiFiCom.getInstance();
    public AppSettings settings = AppSettings.getInstance();
    public String txt = "";
    public StarChartGLSurfaceView chartView = null;
    public ScaleGestureDetector scaleDetector = null;
    public ChartState chartState = new ChartState();
    public int counter2 = 0;
    public float zoom = 1.0F;
    public float minZoom = 1.0F;
    public float arrDbl = -1.0F;
    public final int sizeLimit;
    public final float scaleStep;
    public final float scaleMin;
    public final float scaleMax;
    public final float scaleDefault;
    public double lastAngle;
    public int updFrame;
    public int countTouch;
    public boolean finishTap;
    public PlanetEphemeris chartConfig;
    public int indxBkup;
    public final int scrRate;

    // 選択中の彗星に対する操作メニュー
    public void showItemMenu() {
        // mainCounter must be a valid index into comets, and that element must be CometElements,
        // or the cast fails.
        Object item = chartConfig.comets.get(mainCounter);
        CometCatalog.CometElements comet = (CometCatalog.CometElements) item;

        // The click handler matches on position, so this order must stay the same as the which
        // checks below.
        final CharSequence[] items = {
                getResources().getString(R.string.text_name_meridianoverGoto),
                getResources().getString(R.string.action_element_correction),
                getResources().getString(R.string.action_delete),
                getResources().getString(R.string.action_cancel)};
        new AlertDialog.Builder(this)
                .setTitle(comet.id + " " + comet.commonName)
                .setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("Moon", " Selected:" + which);
                        if (which == 0) {
                            StarCatalog catalog = StarCatalog.getInstance();
                            // The catalog is cleared first so it holds only the selected comet,
                            // and list index 0 below points at it.
                            catalog.entries.clear();

                            CometCatalog.CometElements item2 = (CometCatalog.CometElements) StarBook_WF.getSkyState(StarBook_WF.this)
                                    .comets
                                    .get(StarBook_WF.getMainCounter(StarBook_WF.this));
                            ChartState.SkyCoord coord = item2.position;

                            // The stored position is in radians, and the chart and catalog take
                            // degrees.
                            StarBook_WF.getChartView(StarBook_WF.this).selectedRa = Math.toDegrees(coord.ra);
                            StarBook_WF.getChartView(StarBook_WF.this).selectedDec = Math.toDegrees(coord.dec);

                            // The comet's list index is kept with the entry so it can be traced
                            // back to the comet.
                            catalog.entries.add(new StarCatalog.Star(StarBook_WF.getChartView(StarBook_WF.this).selectedRa, StarBook_WF.getChartView(StarBook_WF.this).selectedDec,
                                    item2.name,
                                    item2.id,
                                    14,
                                    StarBook_WF.getMainCounter(StarBook_WF.this)
                            ));
                            StarBook_WF.setListIndex(StarBook_WF.this, 0);
                            StarBook_WF.setCurrentMode(StarBook_WF.this, ObjectListAdapter.ObjectKind.NON);
                            StarBook_WF.updateLayout(StarBook_WF.this);
                        } else if (which == 1) {
                            Intent intent2;
                            Object item3 = StarBook_WF.getSkyState(StarBook_WF.this).comets.get(StarBook_WF.getMainCounter(StarBook_WF.this));

                            CometCatalog.CometElements comet2 = (CometCatalog.CometElements) item3;
                            intent2 = new Intent(StarBook_WF.this, SetCometElDialog.class);
                            try {
                                // The display is locked before the dialog opens and unlocked again
                                // only if starting it throws.
                                StarBook_WF.setDisplayLocked(StarBook_WF.this, true);
                                StarBook_WF.getSettings(StarBook_WF.this);
                                intent2.putExtra("NightVision", AppSettings.nightVision);
                                // The shared elements object is created on first use, then
                                // overwritten field by field with the selected comet.
                                if (StarBook_WF.getSettings(StarBook_WF.this).elements == null) {
                                    StarBook_WF.getSettings(StarBook_WF.this).elements = new CometCatalog.CometElements();
                                }
                                StarBook_WF.getSettings(StarBook_WF.this).elements.id = comet2.id;
                                StarBook_WF.getSettings(StarBook_WF.this).elements.commonName = comet2.commonName;
                                StarBook_WF.getSettings(StarBook_WF.this).elements.perihelionTime = comet2.perihelionTime;
                                StarBook_WF.getSettings(StarBook_WF.this).elements.eccentricity = comet2.eccentricity;
                                StarBook_WF.getSettings(StarBook_WF.this).elements.ascendingNode = comet2.ascendingNode;
                                StarBook_WF.getSettings(StarBook_WF.this).elements.inclination = comet2.inclination;
                                StarBook_WF.getSettings(StarBook_WF.this).elements.argPerihelion = comet2.argPerihelion;
                                StarBook_WF.getSettings(StarBook_WF.this).elements.perihelionDistance = comet2.perihelionDistance;
                                StarBook_WF.getSettings(StarBook_WF.this).elements.absMagnitude = comet2.absMagnitude;
                                StarBook_WF.getSettings(StarBook_WF.this).elements.slopeParam = comet2.slopeParam;
                                intent2.putExtra("TmpPortrait", StarBook_WF.isTmpPortrait(StarBook_WF.this));
                                // Request code 1005 identifies this dialog's result when it
                                // returns.
                                StarBook_WF.this.startActivityForResult(intent2, 1005);
                            } catch (Exception error) {
                                Toast.makeText(StarBook_WF.this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
                                StarBook_WF.setDisplayLocked(StarBook_WF.this, false);
                            }
                        } else if (which == 2) {
                            StarBook_WF.deleteSelected(StarBook_WF.this);
                        } else if (which == 3) {
                            StarBook_WF.setCurrentMode(StarBook_WF.this, ObjectListAdapter.ObjectKind.NON);
                        }
                    }
                })
                .show();
    }

    // 引数の値からズーム倍率と明るさを求める
    public final void setZoomLevel(int motorValue) {
        this.motorCount = motorValue; // モーター位値記録

        double maxLog = Math.log10(400.0);
        double minLog = Math.log10(800.0);

        // The names are used as they stand: minLog is log10(800) and maxLog is log10(400). The
        // final term is log10(2). At motor 0 brightness is 10^(2.903-0.301) = 400. At motor about
        // 260 it falls to 0.5, where zoom reaches 400. Brightness is not clamped, so it keeps
        // falling past that point.
        double logBrightness = minLog - (minLog / maxLog) * ((double) motorValue / 100.0) - 0.301029995663981;
        brightness = (float) Math.pow(10.0, logBrightness);

        // Each 100 motor steps multiply zoom by 10. For example, 200 gives 100 and 260 gives about
        // 398. Negative values give less than 1 and are raised to 1 below.
        zoom = (float) Math.pow(10.0, (double) motorValue / 100.0);
        // ズーム値をモーター位置から計算

        if (zoom < 1.0f) {
            zoom = 1.0f; // ズーム値の最小値を設定
        } else if (zoom > (chartView.renderMode >= 1 ? 800.0f : 400.0f)) {
            zoom = (chartView.renderMode >= 1 ? 800.0f : 400.0f);
        }
        chartView.setZoom(zoom, false); // ズーム値を設定
        chartView.requestRender(); // 再描画を要求
    }

    @Override
    public void onAccuracyChanged(Sensor arg0, int arg1) {
    }

    @Override
    public void onClick(DialogInterface dialog, int max) {
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
    }

    public enum ScreenState {NON, Info1, ShowList, ListTap, Gakaku, Forcal, Settings, Slider, NowTime1, NowTime2, SelectEnd, Settings2, InfoEnd}
}
