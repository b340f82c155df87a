package com.telverel.sphone2tv;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * Follows the phone's orientation in quarter turns (0, 90, 180, 270 degrees) with the
 * accelerometer. The listener hears of a turn only, not of the orientation found when
 * listening starts; the last degree found is kept after listening stops.
 */
public class OrientationManager {
	/** Gravity along the upper axis (m/s^2) needed to tell a quarter; flatter readings are ignored. */
	private static final float MIN_GRAVITY = 4.0f;
	private static SensorManager sensorManager;
	private static OrientationListener listener;
	private static boolean bListening = false;
	private static int nDegree = -1;

	private static final SensorEventListener sensorEventListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			// the reading points up: +y out of the top edge, +x out of the right edge
			float x = event.values[0], y = event.values[1];
			int nNew;
			// When neither axis reaches MIN_GRAVITY, as with the phone lying flat, the last
			// quarter is kept.
			if (Math.max(Math.abs(x), Math.abs(y)) < MIN_GRAVITY)
				return;
			// Ties go to the y axis; for example, x=6 and y=6 gives 0.
			if (Math.abs(y) >= Math.abs(x))
				nNew = y > 0 ? 0 : 180;
			else
				nNew = x < 0 ? 90 : 270;
			if (nNew == nDegree)
				return;
			// The first reading only records the quarter. nDegree survives stopListening, so after
			// a restart the first differing reading counts as a turn.
			boolean bFirst = nDegree < 0;
			nDegree = nNew;
			// Read once, so a listener swapped meanwhile is not called half-way.
			OrientationListener l = listener;
			if (bFirst || l == null)
				return;
			Log.d("AWSENDER", "OrientationManager:: turned to " + nNew);
			switch (nNew) {
			case 0: l.onTopUp(); break;
			case 90: l.onLeftUp(); break;
			case 180: l.onBottomUp(); break;
			default: l.onRightUp(); break;
			}
		}
	};

	private static SensorManager getSensorManager(Context context) {
		// Without a context, and before any manager exists, the Screen context is used, else the
		// Login one. A given context always refreshes the manager.
		if (context == null && sensorManager == null)
			context = Global.m_ScreenContext != null ? Global.m_ScreenContext : Global.m_LoginContext;
		if (context != null)
			sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		return sensorManager;
	}

	public static boolean isSupported() {
		SensorManager sm = getSensorManager(null);
		return sm != null && !sm.getSensorList(Sensor.TYPE_ACCELEROMETER).isEmpty();
	}

	public static boolean isListening() {
		return bListening;
	}

	public static void startListening(Context context, OrientationListener orientationListener) {
		SensorManager sm = getSensorManager(context);
		// The listener is replaced even when already listening or when no manager exists.
		listener = orientationListener;
		if (sm == null || bListening)
			return;
		Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// bListening is true only when an accelerometer exists and registration succeeded.
		bListening = sensor != null && sm.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_UI);
	}

	public static void stopListening() {
		bListening = false;
		if (sensorManager != null)
			sensorManager.unregisterListener(sensorEventListener);
	}

	/** The last quarter found (0 before any reading). */
	public static int getCurrentDegree() {
		// -1, meaning no reading yet, is reported as 0.
		return Math.max(nDegree, 0);
	}
}
