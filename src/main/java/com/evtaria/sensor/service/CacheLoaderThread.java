/*
 * Reads the cached profile JSON from the database on its own thread, parses it into
 * SensorServiceController.profile and broadcasts com.evtaria.USER_PROFILE_AVAILABLE; startService
 * starts it on every call.
 */
package com.evtaria.sensor.service;

import android.content.Context;
import android.content.Intent;

import com.evtaria.database.DatabaseManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Load the profile from cache in background thread
 */
final class CacheLoaderThread extends Thread {
	
	private Context context;
	
	CacheLoaderThread(Context context) {
		super();
		this.context = context;
	}
	
	@Override
	public void run() {
		try {
			String userProfile = DatabaseManager.INSTANCE.getUserProfile();
			
			// Only null is skipped here; an empty string reaches the JSONObject constructor, fails
			// to parse and the exception is only printed.
			if (userProfile != null) {
				SensorServiceController.profile = new JSONObject(userProfile);
                Intent i = new Intent("com.evtaria.USER_PROFILE_AVAILABLE");
				this.context.sendBroadcast(i);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
