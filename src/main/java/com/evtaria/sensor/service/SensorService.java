package com.evtaria.sensor.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;

import com.evtaria.database.DatabaseManager;
import com.evtaria.util.Logger;

import java.util.concurrent.ScheduledFuture;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the location and app sensors, which log their readings to the event log. The "command"
 * extra starts or stops one sensor; without it the sensors that are on start.
 */
public class SensorService extends Service {
	private static final String TAG = SensorService.class.getSimpleName();
	private static final long LOCATION_PERIOD = 5 * 60 * 1000L;
	private static final long APP_PERIOD = 60 * 60 * 1000L;

	private ScheduledFuture<?> locationTask;
	private ScheduledFuture<?> appTask;

	@Override
	public void onCreate() {
		super.onCreate();
		DatabaseManager.INSTANCE.init(this);
		SensorSettings.INSTANCE.setContext(getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String command = intent == null ? null : intent.getStringExtra("command");
		if (command == null) {
			if (SensorServiceController.isLocationTracking(this)) {
				startLocation();
			}
			if (SensorServiceController.isAppScanning(this)) {
				startApps();
			}
		} else if ("start location".equals(command)) {
			startLocation();
		} else if ("stop location".equals(command)) {
			locationTask = stop(locationTask);
		} else if ("start app".equals(command)) {
			startApps();
		} else if ("stop app".equals(command)) {
			appTask = stop(appTask);
		} else if ("stop".equals(command)) {
			stopSelf();
		}
		return START_STICKY;
	}

	private static ScheduledFuture<?> stop(ScheduledFuture<?> task) {
		if (task != null) {
			task.cancel(false);
		}
		return null;
	}

	private void startLocation() {
		if (locationTask != null) {
			return;
		}
		locationTask = SensorTaskScheduler.INSTANCE.schedule(new Runnable() {
			@Override
			public void run() {
				try {
					LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
					Location newest = null;
					for (String provider : manager.getAllProviders()) {
						Location location = manager.getLastKnownLocation(provider);
						if (location != null && (newest == null || location.getTime() > newest.getTime())) {
							newest = location;
						}
					}
					if (newest == null) {
						return;
					}
					JSONObject event = new JSONObject();
					event.put("type", "location");
					event.put("latitude", newest.getLatitude());
					event.put("longitude", newest.getLongitude());
					event.put("accuracy", newest.getAccuracy());
					event.put("time", newest.getTime());
					DatabaseManager.INSTANCE.insertEventAsync(event, null);
				} catch (Exception e) {
					Logger.INSTANCE.error(TAG, "Location sensor: " + e.getMessage());
				}
			}
		}, LOCATION_PERIOD);
	}

	private void startApps() {
		if (appTask != null) {
			return;
		}
		appTask = SensorTaskScheduler.INSTANCE.schedule(new Runnable() {
			@Override
			public void run() {
				try {
					JSONArray packages = new JSONArray();
					for (ApplicationInfo info : getPackageManager().getInstalledApplications(0)) {
						packages.put(info.packageName);
					}
					JSONObject event = new JSONObject();
					event.put("type", "apps");
					event.put("packages", packages);
					DatabaseManager.INSTANCE.insertEventAsync(event, null);
				} catch (Exception e) {
					Logger.INSTANCE.error(TAG, "App sensor: " + e.getMessage());
				}
			}
		}, APP_PERIOD);
	}

	@Override
	public void onDestroy() {
		SensorTaskScheduler.INSTANCE.stopTasks();
		locationTask = null;
		appTask = null;
		sendBroadcast(new Intent(SensorServiceController.serviceStoppedAction));
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
