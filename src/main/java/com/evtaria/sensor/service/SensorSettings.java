package com.evtaria.sensor.service;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.Pair;

import com.evtaria.database.DatabaseManager;
import com.evtaria.network.ApiClient;
import com.evtaria.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Log processing: the settings it follows, the battery state, and the upload of the event log.
 */
public enum SensorSettings {
	INSTANCE;

	private static final String TAG = SensorSettings.class.getSimpleName();
	// characters of event text in one upload
	private static final long BATCH_SIZE = 64 * 1024;

	private static volatile boolean processing = false;

	private volatile long logInterval = 15 * 60;
	private volatile int batteryLevel = 100;
	private volatile boolean charging = true;
	private volatile Context context;

	/**
	 * The context that processLogs reads the api key and token with; SensorService hands it in.
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	public void updateSettings(JSONArray array) {
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.optJSONObject(i);
			if (object != null && "log_interval".equals(object.optString("name"))) {
				logInterval = object.optLong("value", logInterval);
			}
		}
	}

	/**
	 * Seconds between log processing turns.
	 */
	public long getLogInterval() {
		return logInterval;
	}

	public void onBatteryChanged(Intent intent) {
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		if (level >= 0 && scale > 0) {
			batteryLevel = level * 100 / scale;
		}
		charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
	}

	public static boolean isProcessing() {
		return processing;
	}

	/**
	 * Uploads the event log batch by batch on its own thread, deleting each batch once the server
	 * took it. Stops at the first failure or when the log is empty.
	 */
	public void processLogs() {
		final Context context = this.context;
		if (batteryLevel < 15 && !charging) {
			Logger.INSTANCE.info(TAG, "Battery low, log processing skipped");
			return;
		}
		processing = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String key = SensorServiceController.getApiKey(context);
					String token = SensorServiceController.getToken(context);
					Pair<Integer, String> batch = DatabaseManager.INSTANCE.getBatchedEventsByDataSize(BATCH_SIZE);
					while (batch != null && batch.first > 0) {
						ApiClient.uploadEvents(key, token, batch.second);
						if (DatabaseManager.INSTANCE.deleteBatchedEvents(batch.first) <= 0) {
							break;
						}
						batch = DatabaseManager.INSTANCE.getBatchedEventsByDataSize(BATCH_SIZE);
					}
				} catch (Exception e) {
					Logger.INSTANCE.error(TAG, "Log upload failed: " + e.getMessage());
				} finally {
					processing = false;
				}
			}
		}).start();
	}
}
