package jp.co.norvirel.StarBook_WF;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.GeomagneticField;
import android.hardware.SensorEventListener;
import android.media.SoundPool;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Calendar;
import jp.co.norvirel.StarBook_WF.ObjectListAdapter.SearchType;
import jp.co.norvirel.StarBook_WF.StarCatalog.Star;
import jp.co.norvirel.StarBook_WF.StarChart.ChartState;
import jp.co.norvirel.StarBook_WF.StarChart.PlanetEphemeris;
import jp.co.norvirel.StarBook_WF.StarChart.SkyCatalog;
import jp.co.norvirel.StarBook_WF.StarChart.StarChartGLSurfaceView;
import unnamed.AppSettings;
import unnamed.Catalog;
import unnamed.Ephemeris;

public class StarBook_WF extends Activity implements
        DialogInterface.OnClickListener, SensorEventListener, ObjectListAdapter.ItemClickListener {

    public static Star[] celestialObjects;
    /**
     * These are month lengths for a non-leap year. Callers add February 29 themselves.
     */
    public static final int[] DAYS_IN_MONTH = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    public int horizontalSwipe;
    public int focusIndex;
    public int lockDepth;
    public Star selectedTarget;
    public Calendar calendar;
    public int status;
    public double savedAngle;
    public int selectedId;
    public AlertDialog alertDialog;
    public boolean dialogShowing;
    public boolean meridianAlertShown;
    public SoundPool soundPool;
    public int alertSoundId;
    public int screenWidth;
    public int screenHeight;
    public ChartState.SkyCoord centerCoord;
    public ImageButton menuButton;
    public ImageButton infoButton;
    public SkyCatalog.CatalogEntry selectedObject;
    public ChartState.SkyCoord lastCoord;
    public ImageView chartImageView;
    public VerticalSeekBar seekBar;
    public ImageView[] allowArrows;
    public Point[][] iconPositions;
    public TextView statusText;
    public SearchType currentAction;
    public Button gotoButton;
    public TextView infoText;
    public Boolean startupFlag;
    public TextView timeText;
    public Button alignButton;
    public ImageButton closeButton;
    public ImageView compassImage;
    public float x;
    public ObjectListAdapter listAdapter;
    public float y;
    public SkyCatalog.CatalogEntry[] displayedEntries;
    public WiFiCom wifiCom = WiFiCom.getInstance();
    public AppSettings settings = AppSettings.getInstance();
    public String lastCommand = "";
    public StarChartGLSurfaceView chartView = null;
    public ChartState chartState = new ChartState();
    public boolean showDialog;
    public GeomagneticField geomagneticField;
    public boolean pendingFlag;
    public boolean hasHeading;
    public float[] gravityValues;
    public boolean isDragging;
    public double declination;
    public int updateCount;
    public double savedRa;
    public double savedDec;
    public int modeIndex;
    public double gpsTimeOffset;
    public boolean hasTarget;
    public int activeDirection;
    public String[] commandPrefixes;
    public String alphaText;
    public int cometIndex;
    public final int englishFlag;
    public PlanetEphemeris chartConfig;
    public boolean autoSlew;
    public int pageIndex;
    public int pageCount;
    public boolean gotoActive;
    public boolean locationSet;
    public Catalog catalog;
    public PointF touchPoint;

    public final void showMeridianStop(int i1) {

        // i1 must be 0-4 to index this array.
        final int[] meridianStopText = {
                jp.co.norvirel.StarBook_WF.R.string.forced_stop_over,
                jp.co.norvirel.StarBook_WF.R.string.forced_stop_below,
                jp.co.norvirel.StarBook_WF.R.string.forced_stop_moter,
                jp.co.norvirel.StarBook_WF.R.string.forced_stop_communication,
                jp.co.norvirel.StarBook_WF.R.string.forced_stop_goto};

        if (alertDialog != null) {
            if (dialogShowing) {
                alertDialog.dismiss();
                dialogShowing = false;
            }
        }

        // A nonzero motion state sends zero rates to stop the mount. The prefix index is 2 for
        // mountMode 2 or mountFlags bit 4, and 1 otherwise.
        if (horizontalSwipe != 0 || lockDepth != 0) {
            if (AppSettings.mountMode == 2)
                cometIndex = 2;
            else
                cometIndex = 1;
            if ((AppSettings.mountFlags & 4) > 0)
                cometIndex = 2;
            wifiCom.setPendingCommand(commandPrefixes[cometIndex] + "=" + alphaText + ",0.0,0.0");
            calendar = Calendar.getInstance();
            lockDepth = 0;
            horizontalSwipe = 0;

        }

        // Only the first call shows the dialog and plays the sound. Nothing here clears the flag.
        if (meridianAlertShown == false) {
            meridianAlertShown = true;
            new AlertDialog.Builder(this)
                    .setTitle(getResources().
                            getString(R.string.text_name_meridianoverStop))
                    .setMessage(getString(meridianStopText[i1]))
                    .setPositiveButton(jp.co.norvirel.StarBook_WF.R.string.action_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .show();
            soundPool.play(alertSoundId, 1.0F, 1.0F, 0, 0, 1.0F);
        }
    }

    @Override
    public
    void onItemClick2(SearchType searchType, int selectedIndex, String label, boolean fromList) {
        // Index 0 is ignored, and lists are addressed from 1.
        if (selectedIndex == 0)
            return;
        chartView.setMarker(0, null, null);

        if (!fromList) {
            handleChartAction(searchType, selectedIndex, label);
        } else {
            boolean goToObject = false;

            int objectIndex;

            currentAction = SearchType.NON;

            if (searchType != SearchType.SOLAR && searchType != SearchType.MESSIER &&
                    searchType != SearchType.FAMOUSOBJ) {
                if (searchType == SearchType.OBJTYPE) {
                    SearchType[][] searchTypes1 = new SearchType[][]{
                            {SearchType.GOTOOBJ, SearchType.MESSIER, SearchType.NGC, SearchType.IC, SearchType.SOLAR, SearchType.STAR_NAME, SearchType.SEIZA_BY, SearchType.SEIZA_FR, SearchType.SEIZA, SearchType.FAMOUSOBJ, SearchType.COMET, SearchType.USER, SearchType.HOME},
                            {SearchType.GOTOOBJ, SearchType.MESSIER, SearchType.NGC, SearchType.IC, SearchType.SOLAR, SearchType.STAR_NAME, SearchType.SEIZA_BY, SearchType.SEIZA_FR, SearchType.SEIZA, SearchType.FAMOUSOBJ, SearchType.COMET, SearchType.HOME}};

                    if (selectedIndex >= 1) {
                        chartView.highlightIndex = -1;
                        // selectedIndex counts from 1, so it maps to entries 0-12 of row 0. Row 1
                        // is never read.
                        currentAction = searchTypes1[0][selectedIndex - 1];
                        if (currentAction == SearchType.HOME) {
                            StarCatalog starCatalog1 = StarCatalog.getInstance();
                            starCatalog1.entries.clear();
                            // Home is placed at RA 270 or 90 degrees, depending on the sign of x,
                            // with Dec 0.
                            chartView.centerRa = x >= 0.0F ? 270D : 90D;
                            chartView.centerDec = 0.0D;
                            starCatalog1.entries.add(new Star(chartView.centerRa, chartView.centerDec, "Home", "Home",
                                    1, 0));
                            focusIndex = 0;
                            showGotoDialog();
                            selectedIndex = 1;
                        }
                        slideOutAndDispatch();
                        closeButton.setVisibility(View.INVISIBLE);
                        goToObject = true;
                    }
                }
            } else {
                objectIndex = selectedIndex;

                focusIndex = objectIndex;
                StarCatalog starCatalog = StarCatalog.getInstance();
                starCatalog.entries.clear();
                int i1 = 3;
                if (!(searchType == SearchType.FAMOUSOBJ || searchType == SearchType.MESSIER)) {
                    if (searchType == SearchType.SOLAR) {
                        // positions is read at focusIndex - 1, while planets is read at
                        // focusIndex. The two arrays are offset by one.
                        ChartState.SkyCoord skyCoord = chartConfig.positions[focusIndex - 1];
                        chartView.centerRa = Math.toDegrees(skyCoord.ra);
                        chartView.centerDec = Math.toDegrees(skyCoord.dec);
                        selectedObject = SkyCatalog.getInstance().planets[focusIndex];
                        // Solar bodies get code 3 + selectedIndex. Every other entry built here
                        // uses code 3.
                        i1 = 3 + selectedIndex;
                    }
                } else {
                    SkyCatalog sky = SkyCatalog.getInstance();
                    if (searchType == SearchType.FAMOUSOBJ) {
                        selectedObject = sky.famousObjects[focusIndex];
                    } else {
                        selectedObject = sky.messierObjects[focusIndex];
                    }
                    objectIndex = selectedObject.messierNumber;
                    // For numbers 1-199, the stored coordinates are replaced by the catalog
                    // position after rotation by chartConfig.rotation. Other numbers keep the
                    // stored values.
                    if (objectIndex > 0 && objectIndex < 200) {
                        Catalog.CatalogEntry catalogEntry = catalog.entries[catalog.numberIndex[objectIndex]];
                        ChartState.Angles angles = chartState.vector(catalogEntry.position[0], catalogEntry.position[1], catalogEntry.position[2]);
                        lastCoord = chartState.toSkyCoord(chartState.transform(chartConfig.rotation, angles));
                        selectedObject.rightAscension = Math.toDegrees(lastCoord.ra);
                        selectedObject.declination = Math.toDegrees(lastCoord.dec);
                    }
                    StarChartGLSurfaceView starChartGLSurfaceView = chartView;
                    starChartGLSurfaceView.centerRa = selectedObject.rightAscension;
                    starChartGLSurfaceView.centerDec = selectedObject.declination;
                }
                starCatalog.entries.add(new Star(chartView.centerRa, chartView.centerDec, selectedObject.names[0], selectedObject.names[1], i1, 0));
                selectedIndex = 1;
                goToObject = true;
            }
            // The && binds first. OBJTYPE always enters this branch, even after goToObject was
            // set.
            if (displayedEntries != null && !goToObject || searchType == SearchType.OBJTYPE) {
                objectIndex = selectedIndex;
                if (displayedEntries != null) {
                    // Zero or above selects the entry. Below -10 selects with NON. Values from -10
                    // to -1 do nothing.
                    if (displayedEntries[objectIndex].messierNumber >= 0) {
                        focusIndex = objectIndex;
                        if (searchType == SearchType.FAMOUSOBJ) {
                            openObjectInfo();
                        } else {
                            selectObject(false, searchType);

                            listAdapter = null;
                        }
                    } else if (displayedEntries[objectIndex].messierNumber < -10) {
                        selectObject(true, SearchType.NON);
                    }
                }
            } else {
                if (searchType == SearchType.CHART_CENTER || goToObject) {
                    chartView.highlightIndex = -1;
                    focusIndex = selectedIndex - 1;

                    showGotoDialog();
                }
                slideOutAndDispatch();
                closeButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    // Converts a modified Julian day number to {year, month, day}.
    public final int[] gregorianFromJulianDay(long l) {
        int[] ai = new int[3];
        // The year is estimated as MJD / 365.2422 plus the fractional year at MJD 0. For 51544
        // this gives 141.12 + 1858.878 = 2000.
        int i = (int) ((double) l * 0.0027379093 + 1858.878);
        // Day 0 of January is the last day of the year before, so j is the 1-based day of the
        // year. For 51544 with a year of 2000, j = 51544 - 51543 = 1.
        int j = (int) (l - julianDay(i, 1, 0));
        // A zero j means the estimate is one year too high. The year is lowered, and the day
        // becomes the last day of that year.
        if (j == 0)
            i--;
        // The leap test runs after any correction, so it applies to the year that is returned.
        int k;
        if ((i % 4 == 0 && i % 100 != 0) || i % 400 == 0)
            k = 1;
        else
            k = 0;
        if (j == 0)
            j = k + 365;
        int l1 = 0;
        int i1 = 1;
        // This sums month lengths, with one extra day for February in a leap year, until the total
        // reaches j.
        do {
            if (i1 > 12)
                break;
            l1 += DAYS_IN_MONTH[i1 - 1];
            if (k > 0 && i1 == 2)
                l1++;
            if (j <= l1)
                break;
            i1++;
        } while (true);
        // j1 holds the days before month i1, but in a leap February it is one day short. k1 makes
        // up for that. For j=60 in a leap year: l1=60, j1=32, day = 60 + 1 - 32 = 29, which gives
        // February 29.
        int j1 = l1 - DAYS_IN_MONTH[i1 - 1];
        int k1 = k > 0 && i1 == 2 ? 1 : 0;
        int l2 = (j + k1) - j1;
        // The result is {year, month 1-12, day 1-31}.
        ai[0] = i;
        ai[1] = i1;
        ai[2] = l2;
        return ai;

    }

    public final void showCrossMeridianDialog() {
        if (alertDialog != null) {
            if (dialogShowing)
                alertDialog.dismiss();
        } else {
            // The sound plays only when no alertDialog has been created yet.
            soundPool.play(alertSoundId, 1F, 1F, 0, 0, 1F);
        }

        if (horizontalSwipe != 0 || lockDepth != 0) {
            // This reuses the cometIndex set earlier, and does not recompute it as
            // showMeridianStop does.
            wifiCom.setPendingCommand(commandPrefixes[cometIndex] + "=" + alphaText + ",0.0,0.0");
            lockDepth = 0;
            horizontalSwipe = 0;
        }

        dialogShowing = true;

        alertDialog = new AlertDialog.Builder(this)
                .setTitle(getResources().
                        getString(R.string.cross_over_meridian_title))
                .setMessage(getString(R.string.cross_over_meridian))
                .setPositiveButton(jp.co.norvirel.StarBook_WF.R.string.action_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialoginterface, int i) {
                                // The invert command is queued before the status query, so the
                                // reply to the query follows the change. Both buttons clear the
                                // pending flag.
                                StarBook_WF.getWifiCom(StarBook_WF.this).enqueue("$MTINV=1");
                                StarBook_WF.getWifiCom(StarBook_WF.this).enqueue("$MTSTA?");

                                StarBook_WF.setPendingFlag(StarBook_WF.this, false);

                            }
                        }).setNeutralButton(jp.co.norvirel.StarBook_WF.R.string.action_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialoginterface, int i) {
                        StarBook_WF.setPendingFlag(StarBook_WF.this, false);

                    }
                }).show();
    }

    public final void toggleAutoDirection() {

        // While a drag is in progress, auto direction is forced off and no toast is shown.
        if (!isDragging) {
            chartView.autoDirection = !chartView.autoDirection
            ;
            if (chartView.autoDirection) {
                chartView.freeScroll = false;
                chartView.flingActive = false;
                hasTarget = false;
                autoSlew = false;
                // The current view is saved when auto direction turns on.
                savedRa = chartView.viewRa;
                savedDec = chartView.viewDec;
                updateDirectionState();
                Toast.makeText(this, R.string.auto_dir_angle, Toast.LENGTH_SHORT).show();

            } else {
                updateDirectionState();
                Toast.makeText(this, R.string.manual_dir_angle, Toast.LENGTH_SHORT).show();
            }
        } else chartView.autoDirection = false
        ;
    }

    public void updateDirectionIcons(int i, int j) {

        // The result is 0 for j<0, 2 for j>0, and 1 or 3 for a horizontal input. Bit 4 of
        // mountFlags swaps the two horizontal values. The vertical input overrides the horizontal
        // one. The result is -1 when both are zero.
        int l = -1;
        if ((AppSettings.mountFlags & 4) > 0) {
            if (i > 0) l = 1;
            if (i < 0) l = 3;
        } else {
            if (i > 0) l = 3;
            if (i < 0) l = 1;
        }
        if (j > 0) l = 2;
        if (j < 0) l = 0;
        // With no change the method returns early, so the running animation is not restarted.
        if (l == activeDirection) return;

        Point pointP[] = new Point[4];
        // Row 2 holds the current positions. They are copied as animation start points, then reset
        // to the rest positions in row 0.
        for (int k = 0; k < 4; k++) {
            Point p = iconPositions[2][k];
            pointP[k] = new Point(p.x, p.y);
            Point point = iconPositions[2][k];
            Point point1 = iconPositions[0][k];
            point.x = point1.x;
            point.y = point1.y;
        }

        // Only the active arrow moves to its row-1 position. For -1, all arrows stay at rest.
        if (l >= 0 && l < 4) {
            Point point2 = iconPositions[2][l];
            Point point3 = iconPositions[1][l];
            point2.x = point3.x;
            point2.y = point3.y;
        }
        activeDirection = l;
        if (AppSettings.alternateArrowIcons) {
            if (l == 0) allowArrows[l].setImageResource(R.drawable.allow_uad);
            if (activeDirection == 1)
                allowArrows[activeDirection].setImageResource(R.drawable.allow_rad);
            if (activeDirection == 2)
                allowArrows[activeDirection].setImageResource(R.drawable.allow_dad);
            if (activeDirection == 3)
                allowArrows[activeDirection].setImageResource(R.drawable.allow_lad);
        } else {
            if (l == 0) allowArrows[l].setImageResource(R.drawable.allow_ua);
            if (activeDirection == 1) allowArrows[activeDirection].setImageResource(R.drawable.allow_ra);
            if (activeDirection == 2) allowArrows[activeDirection].setImageResource(R.drawable.allow_da);
            if (activeDirection == 3) allowArrows[activeDirection].setImageResource(R.drawable.allow_la);

        }
        AnimatorSet animatorset = new AnimatorSet();
        animatorset.playTogether(new Animator[]{
                ObjectAnimator.ofFloat(allowArrows[0], "translationX", pointP[0].x, iconPositions[2][0].x),
                ObjectAnimator.ofFloat(allowArrows[0], "translationY", pointP[0].y, iconPositions[2][0].y),
                ObjectAnimator.ofFloat(allowArrows[1], "translationX", pointP[1].x, iconPositions[2][1].x),
                ObjectAnimator.ofFloat(allowArrows[1], "translationY", pointP[1].y, iconPositions[2][1].y),
                ObjectAnimator.ofFloat(allowArrows[2], "translationX", pointP[2].x, iconPositions[2][2].x),
                ObjectAnimator.ofFloat(allowArrows[2], "translationY", pointP[2].y, iconPositions[2][2].y),
                ObjectAnimator.ofFloat(allowArrows[3], "translationX", pointP[3].x, iconPositions[2][3].x),
                ObjectAnimator.ofFloat(allowArrows[3], "translationY", pointP[3].y, iconPositions[2][3].y)});

        animatorset.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);

                // Info is refreshed only after the animation ends, and only when nothing is
                // selected.
                if (getSelectedId(StarBook_WF.this) < 0) {
                    updateInfo(StarBook_WF.this);
                }

            }
        });
        animatorset.setDuration(500).start();

        return;
    }

    public final void showRestartDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getResources().
                        getString(R.string.restart_title))
                .setMessage(getResources().
                        getString(R.string.appli_restart))
                .setPositiveButton(jp.co.norvirel.StarBook_WF.R.string.action_ok,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                setExportFlag(StarBook_WF.this, false);
                            }
                        }).show();
        soundPool.play(alertSoundId, 1.0F, 1.0F, 0, 0, 1.0F);
    }

    // Modified Julian day of the given date.
    public final long julianDay(int paramInt1, int paramInt2, int paramInt3) {
        // Months 1 and 2 are counted as months 13 and 14 of the year before, so a leap day falls
        // at the end of a counting year. For 2000-01-01, y=1999 and m=13: 730134 + 4 - 19 + 336 -
        // 678912 + 1 = 51544.
        if (paramInt2 <= 2) {
            paramInt2 += 12;
            paramInt1 -= 1;
        }
        // The casts truncate toward zero, so the formula holds only for years and month terms that
        // are not negative.
        return (int) (paramInt1 * 365.25D) + paramInt1 / 400 - paramInt1 / 100 + (int) ((paramInt2 - 2) * 30.59D) - 678912 + paramInt3;
    }

    public final void gotoTarget(Star selected) {
        // Clones keep later edits to the caller's Star from changing the stored target.
        this.selectedTarget = selected.clone();
        saveTargetObject();

        if (this.selectedTarget.code != 1) {
            insertObjectFront(selected.clone());
        }

        this.centerCoord = this.chartView.toChartCoord(this.selectedTarget.ra, this.selectedTarget.dec);
        this.chartView.showTarget(true, selected.ra, selected.dec, selectedTarget.code);


        // Send the goto command to the mount unless sending is disabled
        if (wifiCom.reserved || AppSettings.gotoDisabled) {
            return;
        }

        String target_name = selected.designation.replace(" ", "_");
        // Names longer than 15 characters are cut to 14. A 20-character name keeps its first 14.
        if (target_name.length() > 15) {
            target_name = target_name.substring(0, 14);
        }

        // For code 14 the meridian command goes first, then a target with zero coordinates and the
        // raw designation.
        if (selected.code == 14) {
            sendMeridianCommand(selected.level);
            String command = "$MTTGT=" + selected.code + ",0,0," + selected.designation;
            wifiCom.enqueue(command);
        } else {

            // RA is converted from degrees to hours, except for code 2, which is passed as given.
            // For example, 90 degrees becomes 6.0.
            double ra = selected.code == 2 ? selected.ra : selected.ra * 24.0 / 360.0;
            String command = "$MTTGT=" + selected.code + "," + ra + "," + selected.dec + "," + target_name;
            wifiCom.enqueue(command);
        }

    }

    public final void showGotoConfirm(final String name, final String designation, final int index) {
        AlertDialog.Builder builder;
        ChartState.Angles angles1, angles2;
        final ChartState.SkyCoord skyCoord;

        Ephemeris myEphemeris = chartView.ephemeris;
        // The position is computed when the dialog opens. OK uses that captured skyCoord, not a
        // fresh one.
        angles2 = chartState.vector(myEphemeris.bodies[index].position[0], myEphemeris.bodies[index].position[1], myEphemeris.bodies[index].position[2]);
        angles1 = chartState.transform(chartView.rotationMatrix, angles2);
        ChartState.Angles angle1 = chartState.vector(angles1.x, angles1.y, angles1.z);
        skyCoord = chartState.toSkyCoord(angle1);
        Log.d("Moon", "Ra:" + Math.toDegrees(skyCoord.ra) + " Dec:" + Math.toDegrees(skyCoord.dec));
        builder = new AlertDialog.Builder(this).setTitle(getResources().getString(jp.co.norvirel.StarBook_WF.R.string.dialog_goto_title));
        // languageOrder 0 puts the name before the question. Other values put it after.
        if (AppSettings.languageOrder == 0) {
            builder.setMessage(name + " " + getResources().getString(jp.co.norvirel.StarBook_WF.R.string.dialog_goto_inquiry));
        } else {
            builder.setMessage(getResources().getString(jp.co.norvirel.StarBook_WF.R.string.dialog_goto_inquiry) + " " + name + "?");
        }
        final String name_ = name;
        builder.setPositiveButton(jp.co.norvirel.StarBook_WF.R.string.action_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Star t = new Star();
                        t.name = name_;
                        t.designation = designation;
                        t.ra = Math.toDegrees(skyCoord.ra);
                        t.dec = Math.toDegrees(skyCoord.dec);
                        t.code = 3;
                        String aname = t.name;
                        getTargetText(StarBook_WF.this).setText("TARGET" + "\n" + aname);
                        requestGoto(StarBook_WF.this, t);
                        getChartView(StarBook_WF.this).cameraMode = setCamIndex(StarBook_WF.this, 2);
                        setLocationSet(StarBook_WF.this, true);
                        setAutoSlew(StarBook_WF.this, true);
                        updateDisplay(StarBook_WF.this);
                    }
                }

        )
                .setNegativeButton(jp.co.norvirel.StarBook_WF.R.string.action_cancel, null

                ).show();
    }

    public final void saveShowDialog(boolean flag) {
        showDialog = flag;
        // commit writes synchronously, so the flag is stored before this method returns.
        SharedPreferences.Editor editor = getSharedPreferences("StarBookGLStartUp", 0).edit();
        editor.putBoolean("ShowDialog", flag);
        editor.commit();
    }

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
        InfoEnd;

        /**
         * The states are listed in declaration order. Each call returns a new array.
         */
        public static ScreenState[] allStates() {
            return new ScreenState[]{NON, Info1, ShowList, ListTap, Gakaku, Forcal, Settings, Slider, NowTime1, NowTime2, SelectEnd, Settings2, InfoEnd};
        }


    }

}
