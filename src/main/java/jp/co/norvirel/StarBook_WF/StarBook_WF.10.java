package jp.co.norvirel.StarBook_WF;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.util.Log;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import jp.co.norvirel.StarBook_WF.StarChart.StarChartGLSurfaceView;
import jp.co.norvirel.StarBook_WF.StarChart.ChartState;
import jp.co.norvirel.StarBook_WF.StarChart.SkyCatalog;
import jp.co.norvirel.StarBook_WF.StarChart.PlanetEphemeris;
import jp.co.norvirel.StarBook_WF.StarChart.CometCatalog;
import unnamed.AppSettings;
import unnamed.Catalog;
import unnamed.ObservationTable;

// Activity that talks to the telescope mount over Wi-Fi, parses its replies and fills the
// object and star lists.
public class StarBook_WF extends Activity
        implements DialogInterface.OnClickListener, SensorEventListener,
                ObjectListAdapter.SelectionListener {
    public StarCatalog.Star target;
    public int alignMode;
    public ImageView hintImage;
    public int alignCount;
    public boolean alignPending;
    public Button cancelButton;
    public boolean belowHorizon;
    public int counter;
    public double scaleX;
    public ObjectListAdapter.ObjectKind currentEvent;
    public boolean portrait;
    public double offsetX;
    public double gpsTimeOffset;
    public int angleSelect;
    public double longitude;
    public int alignCount2;
    public AlertDialog alertDialog;
    public int leftLimit;
    public int rightLimit;
    public boolean dialogShowing;
    public boolean meridianAlertShown;
    public SoundPool soundPool;
    public int alertSoundId;
    public int maxY;
    public int ccdSize;
    public int ccdSize2;
    public ChartState.SkyCoord centerCoord;
    public ImageButton zoomInButton;
    public ImageButton settingsButton;
    public TextView titleText;
    public int lastFocusStep;
    public boolean autoTrack;
    public VerticalSeekBar zoomSeekBar;
    public int frameWidth;
    public int screenWidth;
    public int lastSelection;
    public SensorManager sensorManager;
    public int motorCount;
    public ProgressBar loadingBar;
    public List accelerometerSensors;
    public int halfFrame;
    public TextView targetText;
    public Boolean cachedFlag;
    public Button alignButton;
    public List magneticSensors;
    public Button backButton;
    public TextView statusText;
    public ImageButton zoomOutButton;
    public ListView listView;
    public ImageButton closeButton;
    public ObjectListAdapter listAdapter;
    public SkyCatalog.CatalogEntry[] displayedEntries;
    public float accelZ;
    public TextView dateText;
    public WiFiCom wifiCom = WiFiCom.getInstance();
    public AppSettings settings = AppSettings.getInstance();
    public String lastCommand = "";
    public StarChartGLSurfaceView chartView = null;
    public ChartState chartState = new ChartState();
    public int bufferIndex = 0;
    public float zoom = 1.0F;
    public float minZoom = 1.0F;
    public float pinchStart = -1.0F;
    public final int maxZoom;
    public final int zoomSteps;
    public boolean inverted;
    public GeomagneticField geomagneticField;
    public float declination;
    public boolean autoOrCompass;
    public final float baseScale;
    public final float halfFovY;
    public final float minDistance;
    public final float focalLength;
    public boolean flipped;
    public int gridCount;
    public boolean hasCompass;
    public float[] gravityValues;
    public float[] geomagneticValues;
    public boolean motorReady;
    public boolean gpsTimeFlag;
    public boolean alignReady;
    public boolean hasLocation;
    public double gpsLatitude;
    public double gpsLongitude;
    public double gpsAltitude;
    public int gpsAccuracy;
    public double azimuthDeg;
    public double altitudeDeg;
    public int markSelection;
    public double azimuthMin;
    public double altitudeMin;
    public boolean hasTarget;
    public final int maxDimension;
    public PlanetEphemeris chartConfig;
    public long lastClockMillis;
    public int lastKey;
    public Map cache;
    public int selectedIndex;
    public int endRow;
    public int focusIndex2;
    public float touchStartX;
    public float touchStartY;
    public boolean isDragging;
    public int chartMode;
    public String hintText2;
    public int camIndex;
    public boolean busy;
    public boolean fastMode;
    public boolean isLocked;
    public boolean autoStart;
    public int lastIdx;
    public Catalog catalog;
    public final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener;

    // Shows the constellation list; row 0 is the header line.
    public final void showSeizaList(ObjectListAdapter.ObjectKind listType) {
        ensureSortedIndex();
        SkyCatalog uranusCatalog = SkyCatalog.getInstance();
        int totalLength = uranusCatalog.extraObjects.length + 1;
        String[] objectTypeLabels = new String[totalLength];
        String[] objectSubLabels = new String[totalLength];
        String[] objectNames = new String[totalLength];
        boolean[] risen = chartView.getSeizaRizeStat();
        for (int row = 0; row < totalLength; row++) {
            int index;
            if (row == 0) {
                objectTypeLabels[row] = "●";
                objectNames[row] = getResources().getString(R.string.selobj_9);
                // English mode breaks the header onto a new line, while Japanese keeps it on one
                // line.
                objectNames[row] = objectNames[row] + (AppSettings.englishMode > 0 ? "\n" : " ");
                if (listType == ObjectListAdapter.ObjectKind.SEIZA_BY) {
                    objectNames[row] = objectNames[row] + this.getResources().getString(R.string.selobj_7);
                } else if (listType == ObjectListAdapter.ObjectKind.SEIZA_FR) {
                    objectNames[row] = objectNames[row] + this.getResources().getString(R.string.selobj_8);
                }
                // Only the Japanese header explains the ☆ mark.
                if (AppSettings.englishMode == 0) {
                    objectNames[row] = objectNames[row] + "\n☆印は、ほぼ昇っている星座";
                }
            } else {
                index = row - 1;
                if (risen[index]) {
                    objectTypeLabels[row] = " ☆ ";
                } else {
                    // Constellations that have not risen get a blank label with a full-width space
                    // in place of the ☆.
                    objectTypeLabels[row] = " 　 ";
                }
                objectSubLabels[row] = "";
                objectNames[row] = uranusCatalog.extraObjects[index].names[0];
            }
        }

        RelativeLayout layout = (RelativeLayout) this.findViewById(R.id.relativeLayout1);
        if (AppSettings.nightMode) {
            layout.setBackgroundColor(Color.rgb(5, 0, 0));
        }

        this.listAdapter = new ObjectListAdapter(this, listType, objectTypeLabels, objectNames, objectSubLabels, this.getResources(), AppSettings.tablet, AppSettings.nightMode);
        this.listAdapter.setListener(this);
        this.listView.setAdapter(this.listAdapter);
        this.listView.setBackgroundColor(AppSettings.nightMode ? Color.rgb(5, 0, 0) : Color.rgb(0, 20, 40));
        this.listView.setVisibility(View.VISIBLE);
        if (this.selectedIndex >= 0) {
            // The list index is offset by one because of the header row.
            this.listView.setSelection(this.selectedIndex + 1);
        }
        slideInList();
        closeButton.setVisibility(View.VISIBLE);
    }

    // Handles one queued reply from the mount, if there is one.
    public final void processDeviceMessage() {
        if(wifiCom.responseQueue.peek() != null) {
            // split drops trailing empty strings, so a reply such as "$MTGTS=" gives one part and
            // is skipped. A value that itself contains '=' gives more than two parts and is
            // skipped as well.
            String[] record = wifiCom.readMessage().split("=");
            if(record.length == 2){
                if(record[0].equals("$SYVER")) {
                    AppSettings.firmwareVersion = Float.parseFloat(record[1]);
                    if(!AppSettings.firmwareChecked) {
                        this.checkFirmwareUpdate();
                    }
                } else if(record[0].equals("$SYLTM")) {
                    String[] gpsDate = record[1].split(",");
                    Log.d("Moon", "col2.length:" + gpsDate.length);
                    if(gpsDate.length == 6){
                        long dt0 = this.elapsedSecondsSince(gpsDate);
                        // 864000 s is 10 days. Past that gap the location is resent, and the mount
                        // is initialised only when init has not been done, nothing is pending and
                        // auto-init is on.
                        if (Math.abs(dt0) > 864000L) {
                            this.sendSkyLocation();
                            if (!AppSettings.mountInitDone && AppSettings.mountPending <= 0 && AppSettings.autoInitEnabled) {
                                wifiCom.enqueue("$MTINI=1");
                            }
                        } else if (!this.belowHorizon && Math.abs(dt0) > 3L) {
                            this.sendSkyLocation();
                        } else {
                            AppSettings.syncState = 1;
                        }

                        // The status queries are queued only after a six-field date reply.
                        wifiCom.enqueue("$ALLST?");
                        wifiCom.enqueue("$SYLED?");
                        wifiCom.enqueue("$MTSTA?");
                    }
                } else if(record[0].equals("$MTVER")) {
                    AppSettings.mtVersion = Float.parseFloat(record[1]);
                } else if(record[0].equals("$MTSTA")) {
                    // A status reply must have exactly 12 comma-separated fields or it is ignored.
                    // s[1] is the state, s[4] the axis angle, s[6]/s[7] azimuth/altitude, s[8] RA
                    // in hours, s[9] Dec, s[10] the tracking mode and s[11] a target name or alarm
                    // keyword. A non-numeric field throws part way through, after the earlier
                    // fields have already been applied.
                    String[] s = record[1].split(",");
                    if(s.length == 12) {
                        boolean bBusy = s[1].equals("2");
                        double northDegSigned = (double)Float.parseFloat(s[0]);
                        this.applyCompassValue(northDegSigned);
                        // The busy flag is compared before it is stored, so the sound plays once
                        // on the change from busy to not busy, not on every poll.
                        if(bBusy != this.busy) {
                            this.busy = bBusy;
                            this.onBusyChanged();
                            if(!this.busy) {
                                this.soundPool.play(this.alertSoundId, 1.0F, 1.0F, 0, 0, 1.0F);
                            }
                        }
                        AppSettings.motorFlags = Integer.parseInt(s[2]);

                        AppSettings.trackingMode = Integer.parseInt(s[10]);
                        // belowHorizon is set only for state "1" with tracking mode 3 or higher.
                        // It suppresses the 3-second clock resend in the $SYLTM branch.
                        if(s[1].equals("1") && AppSettings.trackingMode >= 3) {
                            this.belowHorizon = true;
                        } else {
                            this.belowHorizon = false;
                        }


                        int motorStatus = Integer.parseInt(s[3]);
                        if(AppSettings.lastMotorStatus != motorStatus) {
                            // This sound plays only when bit value 4 of motorFlags is set and the
                            // previous motor status was 0. The new status is stored either way.
                            if((AppSettings.motorFlags & 4) > 0 && AppSettings.lastMotorStatus == 0) {
                                this.soundPool.play(this.maxY, 1.0F, 1.0F, 0, 0, 1.0F);
                            }
                            AppSettings.lastMotorStatus = motorStatus;
                            this.updateMotorLabels();
                        }

                        boolean showTrackingTarget = false;
                        double axisAngle = Double.parseDouble(s[4]);
                        Double.parseDouble(s[5]);
                        // These keywords are alarms, not target names. They skip the target
                        // display below and later replace the target text with dashes.
                        if(s[11].equals("OVERMERIDIAN")) {
                            this.showMeridianStop(0);
                            showTrackingTarget = true;
                        } else if(s[11].equals("BELOWHORIZON")) {
                            Log.d("Moon", "BELOWHORIZON --------------------------");
                            this.showMeridianStop(1);
                            showTrackingTarget = true;
                        } else if(s[11].equals("MOTORSTEPOUT")) {
                            this.showMeridianStop(2);
                            showTrackingTarget = true;
                        }

                        double azimuth = Double.parseDouble(s[6]);
                        this.scaleX = azimuth;
                        double altitude = this.offsetX = Double.parseDouble(s[7]);
                        double raHours = this.gpsTimeOffset = Double.parseDouble(s[8]);
                        double dec = Double.parseDouble(s[9]);
                        this.longitude = dec;
                        this.alignCount2 = Integer.parseInt(s[10]);
                        // RA arrives in hours, and 15 degrees per hour converts it, e.g. 6 h gives
                        // 90°.
                        double ra = raHours * 15.0D;
                        // State "4" is checked ahead of the keyword flag, so it can show a stop
                        // dialog in addition to one raised by a keyword above.
                        if(s[1].equals("4")) {
                            this.showMeridianStop(3);
                        } else if(!showTrackingTarget) {
                            if(AppSettings.trackingMode >= 2 && s[1].equals("1")) {
                                String nameStr = this.resolveTargetName(s[11]);
                                if(!nameStr.equals(this.hintText2)) {
                                    this.hintText2 = nameStr;
                                    this.targetText.setText("TARGET\n" + this.target.name);
                                } else {
                                    this.targetText.setText("TARGET\n" + nameStr);
                                }

                                int targetType = this.target.code;

                                double ra0;
                                double dec0;
                                // Target type 2 marks the chart at the mount's azimuth and
                                // altitude instead of its RA and Dec.
                                if(targetType == 2) {
                                    ra0 = azimuth;
                                    dec0 = altitude;
                                } else {
                                    ra0 = ra;
                                    dec0 = dec;
                                }

                                this.chartView.setMarkerTarget(true, ra0, dec0, targetType);
                                Log.d("Moon", "ra0:" + ra0 + " dec0:" + dec0);
                            } else if(s[1].equals("0")) {
                                this.targetText.setText("TARGET\n" + this.resolveTargetName(s[11]));
                                this.chartView.setMarkerTarget(false, 0.0D, 0.0D, AppSettings.trackingMode);
                            }

                            // The meridian alert may show again only after the axis angle has been
                            // strictly between 0 and 180.
                            if(axisAngle > 0.0D && axisAngle < 180.0D) {
                                this.meridianAlertShown = false;
                            }
                        }

                        int displayMode;
                        if(Integer.parseInt(s[10]) >= 3) {
                            displayMode = 2;
                        } else {
                            displayMode = 1;
                        }

                        // The motor labels are rebuilt only when the display mode changes. The
                        // dash strings below are both five characters wide.
                        if(displayMode != this.lastSelection) {
                            this.lastSelection = displayMode;
                            this.updateMotorLabels();
                        }

                        if(showTrackingTarget) {
                            String letters;
                            if(displayMode == 2) {
                                letters = "  ---";
                            } else {
                                letters = "   --";
                            }

                            this.targetText.setText("TARGET\n" + letters);
                        }

                        int modeCode = AppSettings.trackingMode;
                        // For comets, target.level must be below the comet list size. Modes 4 and
                        // above read positions[modeCode - 4], e.g. mode 5 reads positions[1], so
                        // modeCode - 4 must stay within that array.
                        if(modeCode == 14) {
                            if(this.target.code == 14 && this.target.level < this.chartConfig.comets.size()) {
                                CometCatalog.CometElements comet = (CometCatalog.CometElements) this.chartConfig.comets.get(this.target.level);
                                this.chartView.setMarkerTarget(true, Math.toDegrees(comet.position.ra), Math.toDegrees(comet.position.dec), this.target.code);
                            }
                        } else if(modeCode >= 4) {
                            ChartState.SkyCoord coord = this.chartConfig.positions[modeCode - 4];
                            this.chartView.setMarkerTarget(true, Math.toDegrees(coord.ra), Math.toDegrees(coord.dec), AppSettings.trackingMode);
                        }

                        // The chart time is set to now before projecting, so mountPos refers to
                        // the current sky.
                        Calendar cal = Calendar.getInstance();
                        this.chartView.setChartTime(cal, false);
                        ChartState.SkyCoord mountPos = this.chartView.projectCoordinate(ra, dec);

                        this.showCoordinateLabels(ra, dec, azimuth, altitude);

                        if(this.camIndex == 2) {
                            this.setViewCenter(azimuth, altitude);
                        }

                        if(this.busy) {
                            if(this.alertDialog != null) {
                                this.alertDialog.dismiss();
                                this.dialogShowing = false;
                            }
                        } else {
                            // This rebuilds the signed offset that $MTCOM stored as a sign flag
                            // plus a magnitude.
                            int az;
                            if(AppSettings.axisASign) {
                                az = AppSettings.axisAOffset;
                            } else {
                                az = -AppSettings.axisAOffset;
                            }

                            // When the axis angle lies strictly between az and az + 180 both
                            // limits are reset from it. For example, az = 10 and zeroOffset = 5
                            // give leftLimit 195 and rightLimit 5.
                            if((double)axisAngle > (double)az && axisAngle < (double)(az + 180)) {
                                this.leftLimit = AppSettings.zeroOffset + 180 + az;
                                this.rightLimit = 0 - AppSettings.zeroOffset + az;
                            } else {
                                // Once past leftLimit but still below axisA + 180, the limit moves
                                // up by stepLimit before the dialog is shown. The cross-meridian
                                // dialog therefore comes back only after each further stepLimit of
                                // travel, not on every status reply.
                                if((double)axisAngle < (double)(AppSettings.axisA + 180) && (double)axisAngle > (double)this.leftLimit) {
                                    this.leftLimit += AppSettings.stepLimit;
                                    this.showCrossMeridianDialog();
                                } else if((double)axisAngle >= (double)(AppSettings.axisA + 180)) {
                                    this.showMeridianStop(0);
                                }

                                // This mirrors the left side: rightLimit moves down by stepLimit
                                // on each warning, and at or below -axisA the stop is shown.
                                if((double)axisAngle > (double)(-AppSettings.axisA) && (double)axisAngle < (double)this.rightLimit) {
                                    this.rightLimit -= AppSettings.stepLimit;
                                    this.showCrossMeridianDialog();
                                } else if((double)axisAngle <= (double)(-AppSettings.axisA)) {
                                    this.showMeridianStop(0);
                                }
                            }
                        }

                        this.chartView.setSelectedTarget(true, ra, dec);
                        if(this.autoStart) {
                            // This maps the projected angle to an azimuth without wrapping. 120°
                            // gives 330, but 30° gives 420.
                            this.azimuthDeg = 360.0F - (float)(Math.toDegrees(mountPos.ra) - 90.0D);
                            this.altitudeDeg = (float)Math.toDegrees(mountPos.dec);
                            this.hasTarget = true;
                        }

                        this.lastFocusStep = 10;
                        this.autoTrack = true;
                        // This switches to camIndex 2 only once, from 0. From then on each status
                        // reply recentres the view on the mount's azimuth and altitude.
                        if(this.camIndex == 0) {
                            this.camIndex = 2;
                            this.showTenComButton();
                        }
                    }
                } else if(record[0].equals("$ALLST")) {
                    String[] alignData = record[1].split(",");
                    if(alignData.length >= 4) {
                        int count = this.alignCount = Integer.parseInt(alignData[0]);
                        this.alignButton.setText("ALIGN\n" + this.alignCount);
                        if(this.alignPending) {
                            // The list is shown only when the field count equals count * 3 + 1,
                            // e.g. 2 alignments need 7 fields. alignPending is cleared either way.
                            if(alignData.length == count * 3 + 1) {
                                this.showAlignList(alignData);
                            }

                            this.alignPending = false;
                        }
                    } else {
                        this.alignButton.setText("ALIGN\n0");
                        Toast.makeText(this, R.string.alignment_is_not_set, Toast.LENGTH_SHORT).show();
                        if(this.alignMode == 1) {
                            this.cache.clear();
                            this.alignMode = 0;
                        }
                    }
                } else if(record[0].equals("$ALCHK")) {
                    // Replies "0" and "1" both offer to send an $ALIGN for the current target and
                    // then re-query the list. Any other value shows a toast.
                    if(record[1].equals("0")) {
                        (new AlertDialog.Builder(StarBook_WF.this))
                                .setTitle(StarBook_WF.this.getResources().getString(R.string.dialog_align_title))
                                .setMessage(StarBook_WF.this.getResources().getString(R.string.dialog_align_align))
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String cmd = StarBook_WF.this.describeTarget(StarBook_WF.getTarget(StarBook_WF.this));
                                        StarBook_WF.getWifiCom(StarBook_WF.this).enqueue("$ALIGN=0,0,0," + cmd);
                                        StarBook_WF.getWifiCom(StarBook_WF.this).enqueue("$ALLST?");
                                    }
                                }).setNegativeButton("Cancel", (DialogInterface.OnClickListener)null).show();
                    } else if(record[1].equals("1")) {
                        (new AlertDialog.Builder(StarBook_WF.this)).setTitle(R.string.dialog_align_title).setMessage(R.string.dialog_align_error).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String cmd = StarBook_WF.this.describeTarget(StarBook_WF.getTarget(StarBook_WF.this));
                                StarBook_WF.getWifiCom(StarBook_WF.this).enqueue("$ALIGN=0,0,0," + cmd);
                                StarBook_WF.getWifiCom(StarBook_WF.this).enqueue("$ALLST?");
                            }
                        }).setNegativeButton("Cancel", (DialogInterface.OnClickListener)null).show();
                    } else {
                        Toast.makeText(StarBook_WF.this, R.string.alignment_is_not_set2, Toast.LENGTH_LONG).show();
                    }
                } else if(record[0].equals("$MTTGT")) {
                    if(record.length == 2 && record[1].equals("BELOWHORIZON")) {
                        this.showMeridianStop(4);
                    }
                } else if(record[0].equals("$MTCOM")) {
                    String[] compassData = record[1].split(",");
                    if(compassData.length == 2) {
                        AppSettings.axisA = Integer.parseInt(compassData[0]);
                        int offset = Integer.parseInt(compassData[1]);
                        // The sign and the magnitude of the offset are kept apart: axisASign is
                        // true for zero and positive values.
                        if(offset >= 0) {
                            AppSettings.axisASign = true;
                        } else {
                            AppSettings.axisASign = false;
                        }

                        AppSettings.axisAOffset = Math.abs(offset);
                        AppSettings.axisAFlag = false;
                    }
                } else if(record[0].equals("$SYLED")) {
                    String[] ledData = record[1].split(",");
                    if(ledData.length == 2) {
                        // Both values are kept in AppSettings and in the activity fields.
                        AppSettings.encoderX = this.lastIdx = Integer.parseInt(ledData[0]);
                        AppSettings.encoderY = this.frameWidth = Integer.parseInt(ledData[1]);
                    }
                } else if(record[0].equals("$MTBLC")) {
                    String[] backlashData = record[1].split(",");
                    if(backlashData.length == 2) {
                        AppSettings.blcX = Integer.parseInt(backlashData[0]);
                        AppSettings.blcY = Integer.parseInt(backlashData[1]);
                        AppSettings.blcFlag = false;
                    }
                } else if(record[0].equals("$MTMDL")) {
                    String[] modelData = record[1].split(",");
                    if(modelData.length == 3) {
                        AppSettings.modelIndex = Integer.parseInt(modelData[0]);
                        AppSettings.modelA = Integer.parseInt(modelData[1]);
                        AppSettings.modelB = Integer.parseInt(modelData[2]);
                        // Model indices below 1 or above 15 fall back to 0, so modelNames needs at
                        // least 16 entries.
                        if(AppSettings.modelIndex < 1) {
                            AppSettings.modelIndex = 0;
                        }

                        if(AppSettings.modelIndex > 15) {
                            AppSettings.modelIndex = 0;
                        }

                        AppSettings.modelName = AppSettings.modelNames[AppSettings.modelIndex];
                    }
                } else if(record[0].equals("$MTGTS")) {
                    if(record.length == 2) {
                        AppSettings.gotoSpeed = Integer.parseInt(record[1]);
                        AppSettings.gotoSpeedFlag = false;
                    }
                } else if(record[0].equals("$MTPWR")) {
                    if(record.length == 2) {
                        AppSettings.powerLevel = Integer.parseInt(record[1]);
                        AppSettings.powerFlag = false;
                    }
                } else if(record[0].equals("$MTTYP")) {
                    if(record.length == 2) {
                        AppSettings.typeFlag = Integer.parseInt(record[1]) == 0;
                        AppSettings.typeFlag2 = false;
                    }
                } else if(record[0].equals("$MTAGS")) {
                    String[] angleData = record[1].split(",");
                    if(angleData.length == 2) {
                        AppSettings.accelX = Float.parseFloat(angleData[0]);
                        AppSettings.accelY = Float.parseFloat(angleData[1]);
                        AppSettings.accelFlag = false;
                    }
                } else if(record[0].equals("$WFSID")) {
                    if(record.length == 2) {
                        AppSettings.wifiSid = record[1];
                    }
                } else if(record[0].equals("$WFPWD")) {
                    if(record.length == 2) {
                        AppSettings.wifiPassword = record[1];
                        AppSettings.wifiPasswordFlag = false;
                    }
                } else if(record[0].equals("$WFCHN")) {
                    if(record.length == 2) {
                        AppSettings.wifiChannel = Integer.parseInt(record[1]);
                        AppSettings.wifiChannelFlag = false;
                    }
                }
            }
        }
    }

    // Shows the stars of one constellation, ordered by Bayer or Flamsteed designation.
    public final void showStarList(ObjectListAdapter.ObjectKind listType, int starStyleIndex) {
        SkyCatalog uranusCatalog = SkyCatalog.getInstance();
        int catalogIndex = uranusCatalog.extraObjects[starStyleIndex].catalogType;

        // Consecutive entries of starOffsets bound one constellation's stars. For example, offsets
        // 40 and 52 give firstStar 40 and span 12, so catalogIndex + 1 must also be a valid index.
        int[] starOffsets = new ObservationTable().starOffsets;
        int firstStar = starOffsets[catalogIndex];
        this.angleSelect = firstStar;
        int span = starOffsets[catalogIndex + 1] - firstStar;
        int count;
        // Bayer lists load the range in catalogue order, and Flamsteed lists load it sorted by
        // rank. count is what the loader returns, and it sets the number of rows.
        if (listType == ObjectListAdapter.ObjectKind.SEIZA_BY) {
            count = this.loadCatalogRange(firstStar, span);
        } else {
            count = this.loadRangeSortedByRank(firstStar, span);
        }

        int totalLength = count + 1;
        String[] objectTypeLabels = new String[totalLength];
        String[] objectSubLabels = new String[totalLength];
        String[] objectNames = new String[totalLength];
        boolean[] visible = this.chartView.getStarVisibility(this.angleSelect, count);
        for (int row = 0; row < totalLength; row++) {
            if (row == 0) {
                objectTypeLabels[row] = "●";
                if (AppSettings.englishMode == 0) {
                    objectSubLabels[row] = uranusCatalog.extraObjects[starStyleIndex].names[0] + "座 恒星選択" + (listType == ObjectListAdapter.ObjectKind.SEIZA_BY ? "(バイエル)" : "(フラムスティード)") + "\n☆印は、昇っている恒星";
                } else {
                    objectSubLabels[row] = uranusCatalog.extraObjects[starStyleIndex].names[1] + " " + (listType == ObjectListAdapter.ObjectKind.SEIZA_BY ? getResources().getString(R.string.selobj_by) : getResources().getString(R.string.selobj_fr));
                }
            } else {
                int entryIndex = row - 1;
                if (visible[entryIndex]) {
                    objectTypeLabels[row] = " ☆ ";
                } else {
                    objectTypeLabels[row] = " 　 ";
                }
                // Entries are read from otherObjects starting at index 0, one per loaded star.
                objectSubLabels[row] = uranusCatalog.otherObjects[entryIndex].names[2];
                if (AppSettings.englishMode == 0) {
                    objectNames[row] = uranusCatalog.otherObjects[entryIndex].names[0];
                } else {
                    objectNames[row] = uranusCatalog.otherObjects[entryIndex].names[1];
                }
            }
        }


        RelativeLayout layout = (RelativeLayout)this.findViewById(R.id.relativeLayout1);
        if (AppSettings.nightMode) {
            layout.setBackgroundColor(Color.rgb(5, 0, 0));
        }

        ObjectListAdapter.ObjectKind starListType = listType == ObjectListAdapter.ObjectKind.SEIZA_BY ? ObjectListAdapter.ObjectKind.STAR_BY : ObjectListAdapter.ObjectKind.STAR_FR;
        // Sub-labels and names are passed in the reverse order from showSeizaList, which matches
        // the header text being placed in objectSubLabels here.
        this.listAdapter = new ObjectListAdapter(this, starListType, objectTypeLabels, objectSubLabels, objectNames, this.getResources(), AppSettings.tablet, AppSettings.nightMode);
        this.listAdapter.setListener(this);
        this.listView.setAdapter(this.listAdapter);
        this.listView.setBackgroundColor(AppSettings.nightMode ? Color.rgb(5, 0, 0) : Color.rgb(0, 20, 40));
        this.listView.setVisibility(View.VISIBLE);

        // The previous position is restored only when the same list kind is reopened for the same
        // constellation. currentEvent and endRow must be updated after this check, not before.
        if (this.focusIndex2 >= 0 && this.currentEvent == starListType && this.selectedIndex == this.endRow) {
            this.listView.setSelection(this.focusIndex2 + 1);
        }

        this.currentEvent = starListType;
        this.endRow = this.selectedIndex;

        slideInList();
        this.closeButton.setVisibility(View.VISIBLE);
    }
}
