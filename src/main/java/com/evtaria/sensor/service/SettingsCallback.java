/*
 * Handles the settings response that each status check requests: skips it when the body has an
 * error key, otherwise applies its array through SensorServiceController.applySettings, runs a
 * profile authorization check if one is due, and broadcasts com.pg.VERIFY_AD_ID with this app's
 * package name.
 */
package com.evtaria.sensor.service;

import android.content.Context;
import android.content.Intent;

import com.evtaria.network.ApiClient;
import com.evtaria.util.Logger;

import org.json.JSONObject;

/**
 * Callback when the setting api returns the result. Apply the settings
 */
final class SettingsCallback extends ApiClient.ApiCallback {
	
	private Context context;
	
	SettingsCallback(Context context) {
		super();
		this.context = context;
	}
	
	@Override
	public synchronized void onSuccess(JSONObject object) {
		super.onSuccess(object);
		
		// The superclass handler runs before this check, so it sees error responses too; a missing
		// array reaches applySettings as null and changes nothing there.
		if (object.has("error")) {
			return;
		}
		
		SensorServiceController.applySettings(this.context, object.optJSONArray("array"));
        
        Logger.INSTANCE.debug("SensorServiceUtils", "Settings call. Checking auth");
        if (SensorServiceController.isAuthCheckDue(this.context)) {
        	SensorServiceController.checkProfileAuth(this.context);
        }
        
        // verify ad id & limit ad tracking 
        Intent verifyIntent = new Intent("com.pg.VERIFY_AD_ID");
        verifyIntent.putExtra("package", context.getPackageName());
        this.context.sendBroadcast(verifyIntent);
	}
}
