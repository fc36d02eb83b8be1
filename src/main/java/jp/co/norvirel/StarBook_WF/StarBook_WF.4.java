package jp.co.norvirel.StarBook_WF;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.location.LocationListener;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import jp.co.norvirel.StarBook_WF.StarChart.StarChartGLSurfaceView;
import jp.co.norvirel.StarBook_WF.StarChart.ChartState;
import jp.co.norvirel.StarBook_WF.StarChart.SkyCatalog;

import unnamed.AppSettings;
import unnamed.ChartViewState;
import unnamed.ConstellationCatalog;
import unnamed.ObservationState;
import unnamed.ObservationTable;

public class StarBook_WF extends Activity
        implements DialogInterface.OnClickListener, SensorEventListener, ObjectListAdapter.ItemClickListener {
    public StarCatalog.Star target;
    public int screenMode;
    public Calendar currentTime;
    public boolean settingsChanged;
    public int viewWidth;
    public int viewHeight;
    public ChartState.SkyCoord centerCoord;
    public ImageButton zoomInButton;
    public ImageButton backButton1;
    public SkyCatalog.CatalogEntry selectedObject;
    public VerticalSeekBar zoomSeekBar;
    public ImageView[] allowArrows;
    public ImageView centerImage;
    public int lastKey;
    public int motorCount;
    public Button actionButton;
    public int extraCount;
    public TextView titleText;
    public Button alignButton;
    public float brightness;
    public TextView targetText;
    public float focusStartY;
    public ImageButton backButton2;
    public ListView listView;
    public ImageButton helpIcon;
    public Button lockButton;
    public float x;
    public ObjectListAdapter listAdapter;
    public float y;
    public SkyCatalog.CatalogEntry[] displayedEntries;
    public float z;
    public int itemLimit;
    public WiFiCom wifiCom = WiFiCom.getInstance();
    public AppSettings settings = AppSettings.getInstance();
    public StarChartGLSurfaceView chartView = null;
    public ChartViewState chartRenderer = null;
    public double radius;
    public double azimuthDeg;
    public double altitudeDeg;
    public int ccdSize;
    public float fontScale;
    public boolean hasTarget;
    public String alphaText;
    public int cometIndex;
    public int focusKind;
    public int focusIndex;
    public int commandIndex;
    public int pendingOffset;
    public float halfFovY;
    public float lastMagValue;
    public boolean inverted;
    public int maxItems;
    public String hintText2;
    public int xPiPos;
    public int yPiPos;
    public int bufferIndex;
    public Toast toast;
    public boolean dlgViewMode;
    public boolean calFlag;
    public ScreenState uiState;
    public ObservationState dataStore;
    public final int historySize;
    public float[] azimuthHistory;
    public final LocationListener mLocationListener;
    public ArrayList matchingObjects;

    // ステートマシン
    public enum ScreenState {
        NON,Info1,
        ShowList,ListTap,
        Gakaku,Forcal,Settings,Slider,
        NowTime1,NowTime2,SelectEnd,
        Settings2,InfoEnd
    }

    /**
     * Row 0 is unmarked and every other row gets a star. Only the first label row is used, so the
     * list has 14 entries.
     */
    public final void populateSelectionList() {

        String[][] labels = new String[][]{{this.getResources().getString(R.string.selobj_0),
                this.getResources().getString(R.string.selobj_1),
                this.getResources().getString(R.string.selobj_2),
                this.getResources().getString(R.string.selobj_3),
                this.getResources().getString(R.string.selobj_4),
                this.getResources().getString(R.string.selobj_5),
                this.getResources().getString(R.string.selobj_6),
                this.getResources().getString(R.string.selobj_7),
                this.getResources().getString(R.string.selobj_8),
                this.getResources().getString(R.string.selobj_9),
                this.getResources().getString(R.string.selobj_10),
                this.getResources().getString(R.string.selobj_11),
                this.getResources().getString(R.string.selobj_12),
                this.getResources().getString(R.string.selobj_13)},
                {this.getResources().getString(R.string.selobj_0),
                        this.getResources().getString(R.string.selobj_1),
                        this.getResources().getString(R.string.selobj_2),
                        this.getResources().getString(R.string.selobj_3),
                        this.getResources().getString(R.string.selobj_4),
                        this.getResources().getString(R.string.selobj_5),
                        this.getResources().getString(R.string.selobj_6),
                        this.getResources().getString(R.string.selobj_7),
                        this.getResources().getString(R.string.selobj_8),
                        this.getResources().getString(R.string.selobj_9),
                        this.getResources().getString(R.string.selobj_10),
                        this.getResources().getString(R.string.selobj_11),
                        this.getResources().getString(R.string.selobj_13)}};
        StarCatalog.getInstance();
        int count = labels[0].length;
        String[] marks = new String[count];
        String[] names = new String[count];
        int[] icons = new int[count];
        // displayedEntries is cleared so this list is not backed by catalog entries.
        this.itemLimit = 20;
        this.displayedEntries = null;

        for(int i = 0; i < count; ++i) {
            if(i == 0) {
                icons[i] = this.getResources().getIdentifier("empty1ln", "drawable", this.getPackageName());
                names[i] = labels[0][i];
                marks[i] = "";
            } else {
                names[i] = labels[0][i];
                icons[i] = this.getResources().getIdentifier("empty1ln", "drawable", this.getPackageName());
                String tmpStr = " \u2606 ";
                marks[i] = tmpStr;
            }
        }
        RelativeLayout layout = (RelativeLayout) this.findViewById(R.id.relativeLayout1);
        if(AppSettings.redMode) {
            //RED
            layout.setBackgroundColor(Color.rgb(0x05, 0, 0));
        }

        this.listAdapter = new ObjectListAdapter(this, ObjectListAdapter.SearchType.OBJTYPE, marks, names, icons, this.getResources(), AppSettings.listStyle, AppSettings.redMode);
        this.listAdapter.setListener(this);
        this.listView.setAdapter(this.listAdapter);

        this.listView.setBackgroundColor(AppSettings.redMode ? Color.rgb(0x05, 0, 0) : Color.rgb(0, 0x14, 0x28));

        this.listView.setVisibility(View.VISIBLE);
        this.slideInList();
        this.closeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Reads table rows start to start+count-1, so start+count must not exceed the table length.
     * Labelled rows are packed to the front of found. Only entries with catalogType above 0 are
     * published to otherObjects, whose length is foundCount. For example, 5 rows with 3 labelled
     * give found as three entries followed by two placeholders, and otherObjects of length 3.
     */
    public int loadCatalogRange(int start, int count) {
        SkyCatalog catalog = SkyCatalog.getInstance();
        ObservationTable table = new ObservationTable();
        SkyCatalog.CatalogEntry[] found = new SkyCatalog.CatalogEntry[count];
        int foundCount = 0;

        for(int i = 0; i < count; ++i) {
            if(!table.entries[i + start].label.equals("")) {
                SkyCatalog.CatalogEntry entry = new SkyCatalog.CatalogEntry();
                found[foundCount] = entry;
                foundCount++;
                // names[2] carries the row label, while names[0] and names[1] carry the row's own
                // names.
                entry.names[2] = table.entries[i + start].label;
                entry.names[0] = table.entries[i + start].names[0];
                entry.names[1] = table.entries[i + start].names[1];
                entry.catalogType = (int) table.entries[i + start].type;
            }
        }

        // The remaining slots are filled with empty placeholders
        for(int i = foundCount; i < count; ++i) {
            SkyCatalog.CatalogEntry placeholder = new SkyCatalog.CatalogEntry();
            found[i] = placeholder;
            placeholder.catalogType = -1;
        }
        catalog.otherObjects = new SkyCatalog.CatalogEntry[foundCount];
        int index = 0;

        for(int i = 0; i < count; ++i) {
            SkyCatalog.CatalogEntry entry = found[i];
            if(entry.catalogType > 0) {
                catalog.otherObjects[index] = entry;
                ++index;
            }
        }

        return foundCount;
    }

    /**
     * Types other than FAMOUSOBJ, MESSIER, COMET and SOLAR list the famous objects, and the
     * adapter then gets FAMOUSOBJ. Unlike the other list builders, this one does not change the
     * list's visibility.
     */
    public final void showCategory(ObjectListAdapter.SearchType type) {
        SkyCatalog catalog = SkyCatalog.getInstance();
        ObjectListAdapter.SearchType listType = ObjectListAdapter.SearchType.FAMOUSOBJ;
        String[] marks;
        String[] names;
        int[] icons;
        if(type == ObjectListAdapter.SearchType.FAMOUSOBJ) {
            SkyCatalog.CatalogEntry[] entries = catalog.famousObjects;
            int count = entries.length;
            marks = new String[count];
            names = new String[count];
            icons = new int[count];
            this.displayedEntries = entries;
            listType = type;
        } else if(type == ObjectListAdapter.SearchType.MESSIER) {
            SkyCatalog.CatalogEntry[] entries = catalog.messierObjects;
            int count = entries.length;
            marks = new String[count];
            names = new String[count];
            icons = new int[count];
            this.displayedEntries = entries;
            listType = type;
        } else if(type == ObjectListAdapter.SearchType.COMET) {
            SkyCatalog.CatalogEntry[] entries = catalog.comets;
            int count = entries.length;
            marks = new String[count];
            names = new String[count];
            icons = new int[count];
            this.displayedEntries = entries;
            listType = type;
        } else if(type == ObjectListAdapter.SearchType.SOLAR) {
            SkyCatalog.CatalogEntry[] entries = catalog.planets;
            int count = entries.length;
            marks = new String[count];
            names = new String[count];
            icons = new int[count];
            this.displayedEntries = entries;
            listType = type;
        } else {
            SkyCatalog.CatalogEntry[] entries = catalog.famousObjects;
            int count = entries.length;
            marks = new String[count];
            names = new String[count];
            icons = new int[count];
            this.displayedEntries = entries;
        }

        for(int i = 0; i < names.length; ++i) {
            SkyCatalog.CatalogEntry entry = this.displayedEntries[i];
            int number = entry.messierNumber;
            // A messierNumber of -1 selects the generic ball, orange in red mode. Every other
            // number uses the entry's own icon name.
            if(number == -1) {
                if(AppSettings.redMode) {
                    //RED
                    icons[i] = this.getResources().getIdentifier("orange_ball1", "drawable", this.getPackageName());
                } else {
                    icons[i] = this.getResources().getIdentifier("blue_ball", "drawable", this.getPackageName());
                }
            } else if(number < -10) {
                icons[i] = this.getResources().getIdentifier(entry.iconName, "drawable", this.getPackageName());
            } else {
                icons[i] = this.getResources().getIdentifier(entry.iconName, "drawable", this.getPackageName());
            }

            // Entries with a negative number get no mark. The others get a star when flagged, or a
            // full-width space that keeps the names aligned.
            if(entry.messierNumber < 0) {
                names[i] = entry.names[0];
                marks[i] = "";
            } else {
                names[i] = entry.names[0];
                String tmpStr;
                if(entry.flagged) {
                    tmpStr = " \u2606 ";
                } else {
                    tmpStr = " \u3000 ";
                }

                marks[i] = tmpStr;
            }
        }
        RelativeLayout layout = (RelativeLayout) this.findViewById(R.id.relativeLayout1);
        if(AppSettings.redMode) {
            //RED
            layout.setBackgroundColor(Color.rgb(0x05, 0, 0));
        }
        this.listAdapter = new ObjectListAdapter(this, listType, marks, names, icons, this.getResources(), AppSettings.listStyle, AppSettings.redMode);
        this.listAdapter.setListener(this);
        this.listView.setAdapter(listAdapter);

        this.listView.setBackgroundColor(AppSettings.redMode ? Color.rgb(0x05, 0, 0) : Color.rgb(0, 0x14, 0x28));
    }

    /**
     * Like loadCatalogRange, but keeps only rows with a rank above 0. The result is ordered by
     * ascending rank.
     */
    public int loadRangeSortedByRank(int start, int count) {
        SkyCatalog catalog = SkyCatalog.getInstance();
        final ObservationTable table = new ObservationTable();
        SkyCatalog.CatalogEntry[] found = new SkyCatalog.CatalogEntry[count];
        int foundCount = 0;

        for(int i = 0; i < count; ++i) {
            if(table.entries[i + start].rank > 0) {
                SkyCatalog.CatalogEntry entry = new SkyCatalog.CatalogEntry();
                found[foundCount] = entry;
                foundCount++;
                // A rank of 3 gives "3,  " followed by the label.
                entry.names[2] = table.entries[i + start].rank + ",  " + table.entries[i + start].label;
                entry.names[0] = table.entries[i + start].names[0];
                entry.names[1] = table.entries[i + start].names[1];
                entry.catalogType = (int) table.entries[i + start].type;
                // sizeMax holds the rank here, solely as the sort key used below.
                entry.sizeMax = table.entries[i + start].rank;
            }
        }

        // The remaining slots are filled with empty placeholders
        for(int i = foundCount; i < count; ++i) {
            SkyCatalog.CatalogEntry placeholder = new SkyCatalog.CatalogEntry();
            found[i] = placeholder;
            placeholder.catalogType = -1;
        }
        catalog.otherObjects = new SkyCatalog.CatalogEntry[foundCount];
        int index = 0;

        for(int i = 0; i < count; ++i) {
            SkyCatalog.CatalogEntry entry = found[i];
            if(entry.catalogType > 0) {
                catalog.otherObjects[index] = entry;
                ++index;
            }
        }

        Arrays.sort(catalog.otherObjects, new Comparator<SkyCatalog.CatalogEntry>() {
            @Override
            public int compare(SkyCatalog.CatalogEntry first, SkyCatalog.CatalogEntry second) {
                return first.sizeMax < second.sizeMax ? -1 : 1;
            }
        });
        return foundCount;
    }

    /**
     * Row 0 is the map-center choice, so row i shows StarCatalog entry i-1 and the list is one
     * longer than the catalog.
     */
    public final void populateCenterList() {
        StarCatalog starCatalog = StarCatalog.getInstance();
        int count = starCatalog.entries.size() + 1;
        String[] names = new String[count];
        String[] marks = new String[count];
        int[] icons = new int[count];
        this.itemLimit = 10;
        this.displayedEntries = null;

        for(int i = 0; i < count; ++i) {
            if(i == 0) {
                if(AppSettings.redMode) {
                    //RED
                    icons[i] = this.getResources().getIdentifier("orange_ball1", "drawable", this.getPackageName());
                } else {
                    icons[i] = this.getResources().getIdentifier("blue_ball", "drawable", this.getPackageName());
                }
                names[i] = this.getResources().getString(R.string.title_map_center);
                marks[i] = "";
            } else {
                names[i] = ((StarCatalog.Star) starCatalog.entries.get(i - 1)).name;
                icons[i] = this.getResources().getIdentifier("empty", "drawable", this.getPackageName());
                String tmpstr = " \u2606 ";
                marks[i] = tmpstr;
            }
        }

        RelativeLayout layout = (RelativeLayout) this.findViewById(R.id.relativeLayout1);
        if(AppSettings.redMode) {
            //RED
            layout.setBackgroundColor(Color.rgb(0x05, 0, 0));
        }
        this.listAdapter = new ObjectListAdapter(this, ObjectListAdapter.SearchType.CHART_CENTER, marks, names, icons, this.getResources(), AppSettings.listStyle, AppSettings.redMode);
        this.listAdapter.setListener(this);
        this.listView.setAdapter(this.listAdapter);

        this.listView.setBackgroundColor(AppSettings.redMode ? Color.rgb(0x05, 0, 0) : Color.rgb(0, 0x14, 0x28));

        this.listView.setVisibility(View.VISIBLE);
        this.slideInList();
        this.closeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the constellation list once and caches it in extraObjects. A later change of
     * AppSettings.language does not rebuild it while the cache is set.
     */
    public void ensureSortedIndex() {
        SkyCatalog catalog = SkyCatalog.getInstance();
        if(catalog.extraObjects == null) {
            ConstellationCatalog source = new ConstellationCatalog();
            SkyCatalog.CatalogEntry[] sorted = new SkyCatalog.CatalogEntry[source.constellations.length];

            int i;
            SkyCatalog.CatalogEntry entry;
            for(i = 0; i < sorted.length; ++i) {
                sorted[i] = entry = new SkyCatalog.CatalogEntry();
                entry.names[0] = source.constellations[i].names[AppSettings.language];
                entry.names[1] = source.constellations[i].names[1];
                // The sort key column depends on the language
                entry.names[2] = (AppSettings.language == 0) ? source.constellations[i].names[8] : source.constellations[i].names[0];

                // Only indices 0 to 88 get an icon name, "sz0" through "sz88".
                if(i <= 88) {
                    entry.iconName = "sz" + i;
                }

                // catalogType keeps the source index, so each entry still knows its row after
                // sorting.
                entry.catalogType = i;
                // 1 below -30 degrees, 2 below -50 degrees
                boolean below = source.constellations[i].position[2] < Math.toRadians(-30.0);
                // For example, a position[2] of -40 degrees gives 1 and -60 degrees gives 2. The
                // thresholds are compared in radians.
                entry.sizeMax = below ? 1 : 0;
                below = source.constellations[i].position[2] < Math.toRadians(-50.0);
                entry.sizeMax = below ? 2 : entry.sizeMax;
            }

            if(AppSettings.language == 0) {
                Arrays.sort(sorted, new Comparator<SkyCatalog.CatalogEntry>() {
                    @Override
                    public int compare(SkyCatalog.CatalogEntry first, SkyCatalog.CatalogEntry second) {
                        return first.names[2].compareTo(second.names[2]);
                    }
                });
            } else {
                Arrays.sort(sorted, new Comparator<SkyCatalog.CatalogEntry>() {
                    @Override
                    public int compare(SkyCatalog.CatalogEntry first, SkyCatalog.CatalogEntry second) {
                        return first.names[0].compareTo(second.names[0]);
                    }
                });
            }

            // extraObjects is assigned only after sorting, so a non-null cache is always complete.
            catalog.extraObjects = new SkyCatalog.CatalogEntry[sorted.length];

            for(i = 0; i < sorted.length; ++i) {
                catalog.extraObjects[i] = sorted[i];
            }

        }
    }

    /**
     * Converts a compass azimuth to the chart's direction as 450 minus the azimuth, folded into
     * 0..360. 0 gives 90, 90 gives 0 and 180 gives 270. One fold each way covers inputs from just
     * above -270 up to 810. The formula is its own inverse, so the same steps turn a chart
     * direction back into an azimuth.
     */
    public final void setViewCenter(double azimuth, double altitude) {
        // Azimuth is turned into the chart's direction within 0..360
        azimuth = 360.0D - (azimuth - 90.0D);
        if(azimuth >= 360.0D) {
            azimuth -= 360.0D;
        }

        if(azimuth < 0.0D) {
            azimuth += 360.0D;
        }

        this.chartView.setViewDirection(azimuth, altitude);
        this.chartView.refresh();
    }

    /**
     * Sends the location as y, x, z, followed by the device's local time.
     */
    public final void sendSkyLocation() {
        String command = "$SYLOC=" + this.y + "," + this.x + "," + this.z;
        wifiCom.enqueue(command);
        Calendar now = Calendar.getInstance();
        // Calendar fields are year, month, day, hour of day, minute and second. The month is
        // zero-based, so 1 is added: March is sent as 3.
        command = "$SYLTM=" + now.get(1) + "," + (now.get(2) + 1) + "," + now.get(5) + "," + now.get(11) + ","
                + now.get(12) + "," + now.get(13);
        wifiCom.enqueue(command);
        Log.d("Moon", "initWiFiModule: " + command);
    }

    /**
     * Reads the sky point under the touch. When keepTarget is true it only records it and sets
     * hasTarget, leaving the view where it is. Otherwise it clears hasTarget and points the view
     * at the tracked object, at the fixed direction, or at the touched point, in that order of
     * preference.
     */
    public final void centerOnTouch(double touchX, double touchY, boolean keepTarget) {
        this.centerCoord = this.chartView.toSkyCoord(touchX, touchY);
        // Same 450-minus mapping as setViewCenter, applied to the touched point's azimuth after
        // converting radians to degrees.
        double azimuth = 360.0F - ((float) Math.toDegrees(this.centerCoord.azimuth) - 90.0F);
        this.azimuthDeg = azimuth;
        if(azimuth >= 360.0D) {
            this.azimuthDeg = azimuth - 360.0D;
        }

        if(this.azimuthDeg < 0.0D) {
            this.azimuthDeg += 360.0D;
        }

        this.altitudeDeg = (float) Math.toDegrees(this.centerCoord.altitude);
        if(keepTarget) {
            this.hasTarget = true;
        } else {
            this.hasTarget = false;
            if(this.chartView.tracking) {
                ChartState.SkyCoord coord = this.chartView.coordOf(this.chartView.trackedObject);
                // The tracked object goes through the same mapping, so the view's direction stays
                // in chart terms.
                float objectAzimuth = 360.0F - ((float) Math.toDegrees(coord.azimuth) - 90.0F);
                if(objectAzimuth >= 360.0F) {
                    objectAzimuth -= 360.0F;
                }

                if(objectAzimuth < 0.0F) {
                    objectAzimuth += 360.0F;
                }

                float objectAltitude = (float) Math.toDegrees(coord.altitude);
                this.chartView.setViewDirection(objectAzimuth, objectAltitude);
            } else if(this.chartView.fixedView) {
                this.chartView.setViewDirection(this.chartView.fixedAzimuth, this.chartView.fixedAltitude);
            } else {
                this.chartView.fixedView = false;
                this.chartView.tracking = false;
                this.chartView.setViewDirection(this.azimuthDeg, this.altitudeDeg);
            }

            this.chartView.refresh();
        }
    }

    /**
     * Returns an empty string when no element has been saved.
     */
    public final String loadCometElement() {
            SharedPreferences prefs = getSharedPreferences("CometBookElement", MODE_PRIVATE);
            String result = prefs.getString("CometElement","");
            return result;
    }

    /**
     * The chart and the display take this.currentTime, and the calendar argument is not read.
     * selectedObject must be non-null. When flag1 is false, tracking stops.
     */
    public final void applyTime(Calendar calendar, boolean flag, boolean flag1) {
        this.chartView.setTime(this.currentTime, true);
        String node;
        Animation bl;
        node = selectedObject.names[AppSettings.language];
        if((focusKind >= 3) || (node.length() <= 12))
        {
        }
        else
        {
            node = node.substring(0,11);
        }
        bl = new AlphaAnimation(0.0F, 1.0F);
        bl.setDuration(1000L);
        bl.setFillEnabled(true);
        bl.setFillAfter(true);
        if(!flag1)
            this.chartView.tracking = false;

        setDisplayTime(this.currentTime, flag);
        updateButtons();
        hideSystemUi();
    }

    /**
     * Any state other than NON shows the step for that ordinal and switches the help icon to its
     * active image. NON hides the step and refreshes the buttons, which already see uiState as
     * NON.
     */
    public final void setUiState(final ScreenState state) {
        if(state != ScreenState.NON) {
            this.dataStore.showStep(state.ordinal());
        } else {
            this.uiState = ScreenState.NON;
            this.dataStore.hide();
            this.updateButtons();
        }

        this.uiState = state;
        if(state != ScreenState.NON) {
            helpIcon.setImageResource(R.drawable.help150a);
        } else {
            helpIcon.setImageResource(R.drawable.help150);
        }
    }

    /**
     * Scans 100 indexed slots. A slot counts as present only when its type key exists, since the
     * default of -1 fails the check. starCatalog.stars must hold at least 100 elements, and slots
     * without a type key keep their previous element.
     */
    public final void loadUserObjects() {
        int index = 0;
        SharedPreferences prefs = this.getSharedPreferences("StarBookGLStartUp", 0);
        StarCatalog starCatalog = StarCatalog.getInstance();

        // Up to 100 user objects are stored under indexed keys
        while(index < 100) {
            StarCatalog.Star star = new StarCatalog.Star();
            star.code = prefs.getInt("UserObjectTyp" + index, -1);
            if(star.code >= 0) {
                // Coordinates are stored as raw long bits, so the full double value is restored.
                star.ra = Double.longBitsToDouble(prefs.getLong("UserObjectRa" + index, -1L));
                star.dec = Double.longBitsToDouble(prefs.getLong("UserObjectDec" + index, 0L));
                star.name = prefs.getString("UserObjectLoc" + index, "---");
                star.designation = prefs.getString("UserObjectEng" + index, "---");
                star.code = prefs.getInt("UserObjectTyp" + index, 0);
                star.level = prefs.getInt("UserObjectAux" + index, 0);
                starCatalog.stars[index] = star;
            }

            ++index;
        }

    }

    /**
     * Reuses the existing target object if there is one and overwrites every field. Missing keys
     * give 0 for numbers and "---" for names. The coordinates are stored as floats, so they carry
     * only float precision.
     */
    public final void loadObjectTarget() {
        if(this.target == null) {
            this.target = new StarCatalog.Star();
        }

        SharedPreferences prefs = this.getSharedPreferences("StarBookGLStartUp", 0);
        this.target.ra = prefs.getFloat("ObjTargetRa", 0.0F);
        this.target.dec = prefs.getFloat("ObjTargetDec", 0.0F);
        this.target.name = prefs.getString("ObjTargetLoc", "---");
        this.target.designation = prefs.getString("ObjTargetEng", "---");
        this.target.code = prefs.getInt("ObjTargetTyp", 0);
        this.target.level = prefs.getInt("ObjTargetAux", 0);
    }

    /**
     * Lock and unlock calls must alternate. Locking saves brightness in focusStartY and motorCount
     * in extraCount, and unlocking restores them. A second lock in a row would overwrite the saved
     * brightness with 0.5.
     */
    public final void setLockMode(boolean locked) {
        int visibility;
        if(locked) {
            // 4 is View.INVISIBLE and 0 is View.VISIBLE, so the controls keep their layout space
            // while locked.
            visibility = 4;
        } else {
            visibility = 0;
        }

        this.zoomInButton.setVisibility(visibility);
        this.alignButton.setVisibility(visibility);
        this.zoomSeekBar.setVisibility(visibility);
        this.backButton2.setVisibility(visibility);
        this.actionButton.setVisibility(visibility);
        if(locked) {
            this.lockButton.setText(this.getResources().getString(R.string.text_pecrecbtn2));
            this.focusStartY = this.brightness;
            this.extraCount = this.motorCount;
            this.brightness = 0.5F;
            this.cometIndex = 2;
            this.alphaText = "0.3";
            // While locked the bar shows lastKey only as secondary progress, and the zoom is set
            // to lastKey.
            this.zoomSeekBar.setSecondaryProgress(this.lastKey);
            this.zoomSeekBar.setProgress(0);
            this.setZoomLevel(this.lastKey);

            // Expects at least four arrow views. They are shown only while locked.
            for(int i = 0; i < 4; ++i) {
                this.allowArrows[i].setVisibility(0);
            }
        } else {
            this.lockButton.setText("LOCK\n ");
            this.brightness = this.focusStartY;
            this.motorCount = this.extraCount;
            if(AppSettings.displayMode == 2) {
                this.cometIndex = 2;
            } else {
                this.cometIndex = 1;
            }

            this.alphaText = "1.0";
            // The bar runs opposite to the zoom level: progress is lastKey minus the level. For
            // example, a lastKey of 10 with a level of 3 gives progress 7.
            this.zoomSeekBar.setProgress(this.lastKey - this.motorCount);
            this.setZoomLevel(this.motorCount);

            for(int i = 0; i < 4; ++i) {
                this.allowArrows[i].setVisibility(4);
            }
        }

    }

    /**
     * fontScale follows the chart zoom. The renderer is updated before refreshZoom runs.
     */
    public final void refreshChart() {
        this.chartRenderer.update(this.chartView.zoomScale, AppSettings.redMode);
        this.fontScale = this.chartView.zoomScale;
        this.refreshZoom();
    }
}
