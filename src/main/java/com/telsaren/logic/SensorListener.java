/*
 * Listens to the orientation sensor and keeps a picture rotation in degree, which getDegree reads
 * at any time. enableSensor registers at UI rate and must run before readings arrive;
 * disableSensor unregisters and may be called again harmlessly. degree stays 90 until the first
 * event.
 */
package com.telsaren.logic;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class SensorListener implements SensorEventListener {
	private SensorManager manager;
	private Sensor sensor;
	private Context context;
	private float degree = 90;
	
	public SensorListener(Context context) {
		this.context = context;
	}
	
	public void enableSensor(){
		manager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		sensor = manager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
	}
	
	public void disableSensor() {
		if(manager != null){
			manager.unregisterListener(this);
			manager = null;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            // map the roll angle to a picture rotation: 90 when held upright, 0 when turned sideways
            degree = Math.abs(event.values[2]);
            if(degree < 45) {
            	degree = 90;
            }else if(degree >= 45 && degree <= 135){
            	degree = 0;
            }
        }
	}
	
	public float getDegree() {
		return degree;
	}
}
