package jp.co.norvirel.StarBook_WF;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import jp.co.norvirel.StarBook_WF.StarChart.ChartState;
import jp.co.norvirel.StarBook_WF.StarChart.SkyCatalog;
import jp.co.norvirel.StarBook_WF.StarChart.StarChartGLSurfaceView;
import unnamed.AppSettings;

public class StarBook_WF extends Activity implements DialogInterface.OnClickListener, SensorEventListener, ObjectListAdapter.ItemClickListener {

	/**
	 * February is given as 28; leap years are not handled by this table.
	 */
	public static final int[] DAYS_IN_MONTH = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
	private static final int REQUEST_MULTI_PERMISSIONS = 101;
	public int moveDirectionX;
	public int moveDirectionY;
	public boolean invertMove;
	public Calendar moveStartTime;
	public boolean moveLocked;
	public float lastAzimuth;
	public double gpsTimeOffset;
	public ListView eventList;
	public int lastTouchX;
	public int lastTouchY;
	public int downX;
	public int downY;
	public ImageButton zoomInButton;
	public ImageButton zoomOutButton;
	public ImageButton zoomButton;
	public ImageView compassImage;
	public ImageView arrowImage;
	public VerticalSeekBar zoomSeekBar;
	public ImageView headerBar;
	public LocationManager locationManager;
	public int pageIndex;
	public SensorManager sensorManager;
	public TextView targetText;
	public List accelerometerSensors;
	public TextView altAzText;
	public List magneticSensors;
	public List gyroSensors;
	public float moveSpeed;
	public Button cancelButton;
	public TextView titleText;
	public ImageButton settingsButton;
	public ListView listView;
	public ImageButton closeButton;
	public float latitude;
	public ObjectListAdapter listAdapter;
	public float longitude;
	public float altitude;
	public TextView dateText;
	public int itemLimit;
	public WiFiCom wifiCom = WiFiCom.getInstance();
	public AppSettings setting = AppSettings.getInstance();
	public StarChartGLSurfaceView chartView = null;
	public ScaleGestureDetector scaleDetector = null;
	public ChartState chartState = new ChartState();
	public int displayMode = 0;
	public float zoom = 1.0f;
	public boolean animate;
	public GeomagneticField geomagneticField;
	public boolean locationUpdating;
	public int locationCount;
	public float[] geomagneticValues;
	public float[] gravityValues;
	public boolean rotated;
	public boolean magneticPending;
	public boolean locationStale;
	public boolean portrait;
	public double altitudeDeg;
	public double azimuthDeg;
	public double rollDeg;
	public int screenWidth;
	public int screenHeight;
	public double targetAzimuth;
	public double targetAltitude;
	public int cometIndex;
	public boolean directionChanged;
	public boolean redrawPending;
	public final int initialMode;
	public int selectionIndex;
	public String[] commandPrefixes;
	public String moveParameter;
	public int commandIndex;
	public boolean autoScrolling;
	public long lastGestureTime;
	public int focusIndex;
	public int selectedPosition;
	public ObjectListAdapter.SearchType currentListType;
	public ObjectListAdapter.SearchType lastListType;
	public boolean leftEdgeTouch;
	public boolean rightEdgeTouch;
	public Map cache;
	public int listHeight;
	public int gridMode;
	public int controlMode;
	public int lastControlMode;
	public boolean slewing;
	public boolean settingsVisible;
	public boolean infoVisible;
	public boolean listVisible;
	public boolean moveMode;
	public int settingsPage;
	public ScreenState uiState;
	// 測定値履歴保存用変数
	public float[] altitudeHistory;
	public float[] azimuthHistory;// シフトレジスタ：入力データ
	// 測定値履歴記憶位置
	public int historyIndex;
	public PointF touchPoint;
	public final LocationListener locationListener;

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
		 * Returns a new array on each call, in declaration order.
		 */
		public static ScreenState[] allStates() {
			return new ScreenState[]{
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
			};
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Each removal pairs with a registration in onResume under the same null check.
		if (accelerometerSensors != null) {
			// センサーマネージャリスナー登録解除
			sensorManager.unregisterListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
		}
		if (magneticSensors != null) {
			// センサーマネージャリスナー登録解除
			sensorManager.unregisterListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
		}
		if (gyroSensors != null) {
			// センサーマネージャリスナー登録解除
			sensorManager.unregisterListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE));
		}
		// Location updates are removed only if they were started. The flag is then cleared so the
		// next start is not skipped.
		if (locationUpdating) {
			locationManager.removeUpdates(locationListener);
		}
		locationUpdating = false;
		resetDisplay();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_MULTI_PERMISSIONS:
				Log.d("debug", "REQUEST_MULTI_PERMISSIONS");
				// An empty result means the request was interrupted, and location start is not
				// retried. Otherwise it is retried even when permission was denied.
				if (grantResults.length > 0) {
					for (int i = 0; i < permissions.length; i++) {
						if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
							if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
								Log.d("debug", "ACCESS_FINE_LOCATION: GRANTED");
							} else {
								Toast.makeText(this, R.string.Location_Confarm, Toast.LENGTH_LONG)
										.show();
							}
						}
					}
					// 位置情報取得準備を再実行
					startLocationUpdates();
				}
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (accelerometerSensors != null) {
			// センサーマネージャリスナー登録
			sensorManager.registerListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
		if (magneticSensors != null) {
			// センサーマネージャリスナー登録
			sensorManager.registerListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
		if (gyroSensors != null) {
			// センサーマネージャリスナー登録
			sensorManager.registerListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
		if (setting.connected == false) {
			startConnection();
		}
		resumeUpdates();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// getOrientation fills this with azimuth, pitch and roll in radians.
		float[] values = new float[3];
		// センサーの種別
		int type = event.sensor.getType();
		if (type == Sensor.TYPE_ACCELEROMETER) {
			// The readings are copied because the framework may reuse the event's array for later
			// events.
			gravityValues = event.values.clone();
		} else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
			// センサーの種別が磁場の場合
			geomagneticValues = event.values.clone();
			magneticPending = false;
		}


		float[] inR = new float[16];
		float[] I = new float[16];
		float[] outR = new float[16];

		if (gravityValues != null && geomagneticValues != null) {
			// 加速度センサーと地磁気センサーの両方から
			// センサーの値の取得が完了してから処理を実行
			// 現在の傾きを回転行列として取得
			SensorManager.getRotationMatrix(inR, I, gravityValues, geomagneticValues);
			// 画面の向きを取得
			portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
			Display display = ((WindowManager)getApplicationContext().getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			int rotate = display.getRotation();
			// This detects a display rotated away from the configuration's natural orientation. It
			// is true when a portrait configuration is at 90 or 270, or when a landscape
			// configuration is at 0 or 180. The remap below uses it to choose axes.
			rotated = portrait && (rotate == Surface.ROTATION_90 || rotate == Surface.ROTATION_270);
			if (!portrait && (rotate == Surface.ROTATION_0 || rotate == Surface.ROTATION_180)) {
				rotated = true;
			}
			// 画面の縦方向が基準のセンサーの値(角度）に変換
			if (rotated || portrait) {
				SensorManager.remapCoordinateSystem(inR,
						SensorManager.AXIS_Y, SensorManager.AXIS_Z, outR);
			} else {
				SensorManager.remapCoordinateSystem(inR,
						SensorManager.AXIS_Z, SensorManager.AXIS_Y, outR);
			}
			// センサーの値から座標軸ごとの角度値を算出
			SensorManager.getOrientation(outR, values);
			// top方向の向きをラジアン値から度数法に変換

			boolean flip = false;

			// For d in -180..180, both branches give (d - 90) mod 360. For example, d = 45 gives
			// 315 and d = -45 gives 225.
			if (portrait) {
				float d = (float) Math.toDegrees(values[0]);
				float azimuth;
				if (d >= 0) {
					azimuth = d-90;
					if (azimuth<0) azimuth += 360.0f;
				} else {
					azimuth = d+180+90;
				}
				azimuthDeg = azimuth;
				altitudeDeg = Math.toDegrees(values[2]);
				rollDeg = Math.toDegrees(values[1]);
			} else {
				if(rotated){
					altitudeDeg = (Math.toDegrees(values[2]));
				}else{
					altitudeDeg = -(Math.toDegrees(values[2]));
				}
				// Past ±90 the device is tipped beyond vertical. Altitude is mirrored (120 becomes
				// 60, -120 becomes -60), and flip turns the azimuth by 180 and keeps the roll
				// sign.
				if (Math.abs(altitudeDeg) > 90d) {
					if(altitudeDeg>= 0d){
						altitudeDeg = 180d - altitudeDeg;
					}else{
						altitudeDeg = -180d - altitudeDeg;
					}
					flip = true;
				}
				float deg = (float) Math.toDegrees(values[0]);

				// values[0] is in -π..π, so this moves it into 0..360. After adding 90 the value
				// is at most 450, so the single subtraction below is enough.
				if (values[0] < 0.0f) {
					deg += 360.0f;
				}
				azimuthDeg = deg + 90.0;
				if(rotated){
					azimuthDeg+=180;
					if(azimuthDeg>=360)azimuthDeg-=360;
				}
				if (azimuthDeg >= 360d) azimuthDeg-=360d;
				if (flip) {
					azimuthDeg += 180d;
					if (azimuthDeg >= 360d) {
						azimuthDeg -= 360d;
					}
				}
				if(flip) {
					rollDeg = Math.toDegrees(values[1]);
				} else {
					rollDeg = -Math.toDegrees(values[1]);
				}
			}

			// 偏角を補正して真北基準に変換
			GeomagneticField geomagneticField = this.geomagneticField;
			if (geomagneticField != null) {
				// Subtracting the declination turns magnetic north into true north. This is
				// skipped until a location has created geomagneticField.
				azimuthDeg -= geomagneticField.getDeclination();
				if (azimuthDeg < 0d) {
					azimuthDeg += 360.0d;
				}
				if (azimuthDeg >= 360) {
					azimuthDeg -= 360d;
				}
			}

			// A negative index marks the first reading. Filling all 20 slots with it makes the
			// average equal that reading at once, instead of blending it with empty slots.
			if (historyIndex < 0) {
				for (int i = 0; i < 20; i++) {
					azimuthHistory[i] = (float)azimuthDeg;
					altitudeHistory[i] = (float)altitudeDeg;
				}
				historyIndex = 0; // 履歴記憶位置
			} else {
				// A jump of more than 300 degrees means the reading crossed north. Shifting the
				// whole history by 360 keeps the 20-point average continuous. For example, if the
				// last reading was 359 and the new one is 1, the history moves to about -1 before
				// 1 is stored, so the average stays near 0 instead of near 180.
				if (Math.abs(lastAzimuth - azimuthDeg) > 300) { // 0度/360度をまたいだ場合

					if (lastAzimuth < 180.0f) {
						for (int i = 0; i < 20; i++) {
							azimuthHistory[i] += 360.0f;
						} // 実測値全て+360
					} else {
						for (int i = 0; i < 20; i++) {
							azimuthHistory[i] -= 360.0f;
						} // 実測値全て-360
					}
				}

				// The history is a ring buffer: the write position wraps from 19 back to 0.
				azimuthHistory[historyIndex] = (float)azimuthDeg; // 実測値を履歴に記憶
				altitudeHistory[historyIndex] = (float)altitudeDeg;
				historyIndex++; // 履歴記憶位置更新
				if (historyIndex >= 20) {
					historyIndex = 0; // 履歴記憶位置リセット
				}
			}
			// 新角度変換値保存
			lastAzimuth = (float)azimuthDeg;
			float azimuthSum = 0.0f;
			float altitudeSum = 0.0f;
			for (int i = 0; i < 20; i++) {
				azimuthSum += azimuthHistory[i];
				altitudeSum += altitudeHistory[i];
			}
			azimuthDeg = azimuthSum / 20.0f; // 20点平均化
			altitudeDeg = altitudeSum / 20.0f;
			if (chartView.pendingTap) {
				// This converts the compass azimuth into the chart's angle as 450 minus azimuth,
				// folded once. For example, azimuth 30 gives 420 and then 60, and azimuth 90 gives
				// 0.
				float azimuth = 450.0f - (float) azimuthDeg;
				double d = (double) azimuth;
				if (d >= 360) azimuth = (float) (d - 360);
				// The target changes only when it moves more than 0.5 degrees on either axis, so
				// sensor jitter does not keep setting directionChanged.
				if (Math.abs(targetAzimuth - azimuth) > 0.5f || Math.abs(targetAltitude - altitudeDeg) > 0.5f) {
					targetAzimuth = azimuth;
					targetAltitude = (float) altitudeDeg;
					directionChanged = true;
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		StarChartGLSurfaceView chartView = this.chartView;
		// Any touch ends the sensor-driven pointing mode.
		if (chartView.pendingTap) {
			chartView.pendingTap = false;
			onSensorModeOff();
		}
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP) {
			if (leftEdgeTouch) {
				// A swipe that starts at the left edge and moves more than 50 px to the right
				// reopens the current list.
				if (event.getX() - lastTouchX > 50.0f) {
					reloadList();
				}
			} else if (!moveMode) {
				long timeInMillis = Calendar.getInstance().getTimeInMillis();
				StarChartGLSurfaceView view = this.chartView;
				// A release within 100 ms of the chart's touch-down counts as a tap.
				if (timeInMillis - view.touchDownTime < 100L) {
					view.onTap(true);
				}
			}
			rightEdgeTouch = false;
			leftEdgeTouch = false;
			// 移動中なら速度0を送信して停止
			if (moveDirectionX != 0 || moveDirectionY != 0) {
				commandIndex = AppSettings.mountType == 2 ? 2 : 1;
				if ((AppSettings.mountFlags & 4) > 0) {
					commandIndex = 2;
				}
				String command = commandPrefixes[commandIndex] + "=" + moveParameter + ",0.0,0.0";
				wifiCom.sendMove(command);
				moveDirectionY = 0;
				moveDirectionX = 0;
				updateMoveIndicator(0, 0);
			}
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (slewing) {
				// A touch during a slew stops the mount first, then asks whether to restart the
				// goto or cancel.
				wifiCom.sendCommand("$MTSTP=1");
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.dialog_goto_restart).setCancelable(false)
						.setPositiveButton(R.string.action_ok,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						StarBook_WF wf = StarBook_WF.this;
						StarBook_WF.gotoObject(wf, StarBook_WF.getGotoTarget(wf));
					}
				});
				builder.setNegativeButton(R.string.action_cancel,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						StarBook_WF.setSlewing(StarBook_WF.this, false);
						dialog.cancel();
					}
				});
				builder.create().show();
			} else {
				// Touching the chart outside the visible event list hides it.
				if (eventList.getVisibility() == View.VISIBLE && event.getX() < screenWidth - eventList.getWidth()) {
					hideList();
				}
				StarChartGLSurfaceView view = this.chartView;
				if (view.pendingTap) {
					view.pendingTap = false;
					onSensorModeOff();
				}
				StarChartGLSurfaceView view2 = this.chartView;
				view2.pendingTap = false;
				directionChanged = false;
				autoScrolling = false;
				view2.animating = false;
				lastTouchX = downX = (int) event.getX();
				int y = (int) event.getY();
				downY = y;
				lastTouchY = y;
				if (y < headerBar.getHeight()) {
					// 上部バーの左側で望遠鏡操作、中央で星図操作
					if (lastTouchX < headerBar.getWidth() * 2 / 3 && !AppSettings.headerLocked) {
						if (lastTouchX < headerBar.getWidth() / 3) {
							moveMode = true;
							StarChartGLSurfaceView view3 = this.chartView;
							controlMode = 2;
							view3.touchMode = 2;
						} else {
							moveMode = false;
							StarChartGLSurfaceView view3 = this.chartView;
							controlMode = 1;
							view3.touchMode = 1;
						}
						updateModeDisplay();
					}
				} else {
					int x = lastTouchX;
					// Touches within 20 px of either side edge are kept for edge gestures and are
					// not passed to the chart.
					if (x < 20) {
						leftEdgeTouch = true;
					} else if (screenWidth - x < 20) {
						rightEdgeTouch = true;
					} else {
						this.chartView.onDown(event);
					}
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE && !moveLocked && !slewing) {
			if (moveMode && controlMode >= 2 && displayMode != 2) {
				boolean inArea = event.getY() > headerBar.getHeight() && event.getY() < settingsButton.getY();
				// The direction is chosen only once per drag, while no motion is running.
				if (moveDirectionX == 0 && moveDirectionY == 0 && inArea) {
					int dx = (int) (event.getX() - downX);
					int dy = (int) (event.getY() - downY);
					int absX = Math.abs(dx);
					int absY = Math.abs(dy);
					// 縦横どちらかに十分動いたら移動方向を決定
					if ((absX > 5 || absY > 5) && Math.abs(absX - absY) > 10) {
						if (Math.abs(dx) > Math.abs(dy)) {
							int mountType;
							if ((AppSettings.mountFlags & 4) > 0) {
								mountType = 2;
							} else {
								mountType = AppSettings.mountType;
							}
							// Mount type 2, or flag bit 4, inverts the horizontal sign.
							// reverseMove inverts it again.
							if (dx > 0) {
								if (AppSettings.reverseMove) {
									moveDirectionX = mountType != 2 ? 1 : -1;
								} else {
									moveDirectionX = mountType == 2 ? 1 : -1;
								}
							} else if (dx < 0) {
								if (AppSettings.reverseMove) {
									moveDirectionX = mountType == 2 ? 1 : -1;
								} else {
									moveDirectionX = mountType != 2 ? 1 : -1;
								}
							} else {
								moveDirectionX = 0;
							}
						} else if (dy > 0) {
							moveDirectionY = !AppSettings.reverseMove ? 1 : -1;
						} else if (dy < 0) {
							moveDirectionY = AppSettings.reverseMove ? 1 : -1;
						} else {
							moveDirectionY = 0;
						}
						// The speed is clamped to the limit for the current model and speed index
						// before being sent.
						float speed = moveSpeed;
						int[][] speedLimits = AppSettings.speedLimits;
						if (speed > speedLimits[AppSettings.modelIndex][AppSettings.speedIndex]) {
							moveSpeed = speedLimits[AppSettings.modelIndex][AppSettings.speedIndex];
						}
						commandIndex = AppSettings.mountType == 2 ? 2 : 1;
						if ((AppSettings.mountFlags & 4) > 0) {
							commandIndex = 2;
						}
						String command = commandPrefixes[commandIndex] + "=" + moveParameter + "," + moveDirectionX * moveSpeed + "," + moveDirectionY * moveSpeed;
						wifiCom.sendMove(command);
						moveStartTime = Calendar.getInstance();
						updateMoveIndicator(moveDirectionX, moveDirectionY);
					}
				}
				lastTouchX = (int) event.getX();
				lastTouchY = (int) event.getY();
			} else if (!leftEdgeTouch && !rightEdgeTouch && event.getY() > headerBar.getHeight() && event.getY() < settingsButton.getY()) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				// Scrolling is held off for 100 ms after lastGestureTime. The last touch point is
				// still updated so no jump builds up.
				if (Calendar.getInstance().getTimeInMillis() - lastGestureTime > 100L) {
					Math.abs(downX - x);
					Math.abs(downY - y);
					if (invertMove) {
						this.chartView.onScroll(event, null, -(lastTouchX - x), -(lastTouchY - y));
					} else {
						this.chartView.onScroll(event, null, lastTouchX - x, lastTouchY - y);
					}
				}
				lastTouchX = x;
				lastTouchY = y;
			}
		}
		// The scale detector sees every event, including those handled above.
		scaleDetector.onTouchEvent(event);
		return false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The screen size is refreshed on every focus change, but the layout is redone only when
		// focus is gained.
		Point point = getDisplaySize();
		screenWidth = point.x;
		screenHeight = point.y;
		Log.d("", "Rect = " + zoomSeekBar.getTop() + ", " + zoomSeekBar.getLeft() + ", " + zoomSeekBar.getWidth() + ", " + zoomSeekBar.getHeight());
		if (hasFocus) {
			layoutViews();
		}
	}

	public final void reloadList() {
		showList(currentListType);
	}

	public final void updateLocation(Location location) {
		if (location != null) {
			// A manual location overrides the observer position, but GPS values are still recorded
			// in the settings.
			if (AppSettings.useManualLocation) {
				latitude = AppSettings.manualLatitude;
				longitude = AppSettings.manualLongitude;
				altitude = AppSettings.manualAltitude;
				AppSettings.gpsLatitude = (float) location.getLatitude();
				AppSettings.gpsLongitude = (float) location.getLongitude();
				AppSettings.gpsAltitude = getAltitude();
			} else {
				latitude = AppSettings.gpsLatitude = (float) location.getLatitude();
				longitude = AppSettings.gpsLongitude = (float) location.getLongitude();
				altitude = AppSettings.gpsAltitude = getAltitude();
			}
			Log.d("Moon", "updateLocation: " + latitude + ", " + longitude);
			locationStale = false;
			// The count saturates at 10.
			if (++locationCount > 10) {
				locationCount = 10;
			}
			float locationAltitude = (float) location.getAltitude();
			// The declination model uses the chosen latitude and longitude, but the fix's own
			// altitude, at the current time in milliseconds.
			geomagneticField = new GeomagneticField(latitude, longitude, locationAltitude, new Date().getTime());
			if (AppSettings.useManualLocation) {
				altitude = AppSettings.manualAltitude;
			} else {
				altitude = getAltitude();
			}
			chartView.setObserverLocation(altitude, latitude, longitude);
		}
	}

	public final void showList(ObjectListAdapter.SearchType kind) {
		SkyCatalog catalog = SkyCatalog.getInstance();
		SkyCatalog.CatalogEntry[] items = catalog.planets;
		currentListType = kind;

		switch (kind) {
			case FAMOUSOBJ:
				items = catalog.famousObjects;
				break;
			case MESSIER:
				items = catalog.messierObjects;
				break;
			case SOLAR:
				catalog.localizePlanets(this);
				items = catalog.planets;
				// Entry 0 of the planet list is a header row. Planet rows start at 1, which is why
				// isVisible is read at i-1.
				items[0].names[0] = getResources().getString(R.string.selobj_5);
				if (AppSettings.language==0) {
					items[0].names[0] += "\n(\u2606\u5370\u306f\u6607\u3063\u3066\u3044\u308b\u5929\u4f53)";
				}
				break;
			default:
				break;
		}
		if (kind == ObjectListAdapter.SearchType.SOLAR) {
			boolean[] isVisible = chartView.getPlanetRizeStat();
			for (int i=1; i<items.length; i++) {
				items[i].flagged = isVisible[i-1];
			}
		} else {
			for (int i=0; i<items.length; i++) {
				// These entries belong to the shared catalog, so replacing the first name with the
				// second persists across calls.
				if (AppSettings.language>0) {
					items[i].names[0] = items[i].names[1];
				}
				chartView.updateRiseSet(items[i]);
			}
		}
		// The selection is cleared only when the list kind differs from lastListType.
		if (lastListType != kind) selectedPosition=-1;
		loadList(kind);

		listView.setVisibility(View.VISIBLE);
		updateListHeader();
		closeButton.setVisibility(View.VISIBLE);
		// Showing the list moves the ShowList state on to ListTap.
		if (uiState == ScreenState.ShowList) {
			setScreenState(ScreenState.ListTap);
		}
	}
}
