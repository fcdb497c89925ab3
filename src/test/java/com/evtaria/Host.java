package com.evtaria;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.evtaria.sensor.service.SensorServiceController;
import com.evtaria.stubs.ApiStubServer;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part in tests and the example: the stub server, sign-in, alarms and waiting.
 */
public final class Host {
    private static ApiStubServer stub;

    private Host() {
    }

    /**
     * Starts the stub once per JVM and points the back end at it; call it before
     * SensorServiceController is first touched.
     */
    public static synchronized ApiStubServer stub() throws Exception {
        if (stub == null) {
            stub = new ApiStubServer();
            System.setProperty("evtaria.base_url", stub.baseUrl());
        }
        return stub;
    }

    public static void signIn(Context context, String username, String password) {
        SensorServiceController.putString(context, "api_key", "demo-api-key");
        SensorServiceController.putString(context, "username", username);
        SensorServiceController.putString(context, "password", password);
        SensorServiceController.setUniqueId(context, "device-" + username, "android_id");
        SensorServiceController.refreshToken(context);
    }

    /**
     * Fires the scheduled alarm whose broadcast action starts with actionPrefix, as AlarmManager
     * would.
     */
    public static void fireAlarm(Context context, String actionPrefix) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getAction().startsWith(actionPrefix)) {
                alarms.fireAlarm(alarm);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no alarm for " + actionPrefix);
    }

    public static boolean broadcastSent(Context context, String action) {
        for (Intent intent : shadowOf((Application) context).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the main looper until condition holds, for at most 20 seconds.
     */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
