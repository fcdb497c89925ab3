package com.evtaria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.evtaria.database.DatabaseManager;
import com.evtaria.sensor.service.SensorService;
import com.evtaria.sensor.service.SensorServiceController;
import com.evtaria.sensor.service.SensorSettings;
import com.evtaria.stubs.ApiStubServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the back end against the stub server: the host app's part through SensorServiceController,
 * Android's part through Robolectric. Run it with: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        ApiStubServer stub = Host.stub();
        System.out.println("1. stub server at " + stub.baseUrl());

        Application context = RuntimeEnvironment.getApplication();
        Host.signIn(context, "alice", "alice-secret");
        System.out.println("2. token saved: " + (SensorServiceController.getToken(context) != null));
        SensorServiceController.startService(context);

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.2082);
        location.setLongitude(16.3738);
        location.setAccuracy(12f);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        ServiceController<SensorService> service =
                Robolectric.buildService(SensorService.class, shadowOf(context).getNextStartedService()).create().startCommand(0, 1);
        DatabaseManager db = DatabaseManager.INSTANCE;
        Host.await("sensor events", () -> db.getBatchedEvents(0).second.contains("\"apps\""));
        System.out.println("3. SensorService created, sensors logging");

        Host.fireAlarm(context, "STATUS_CHECK");
        Host.await("settings", () -> Host.broadcastSent(context, "com.pg.VERIFY_AD_ID"));
        // the commands that the settings sent to SensorService
        for (Intent intent; (intent = shadowOf(context).getNextStartedService()) != null; ) {
            service.withIntent(intent).startCommand(0, 1);
        }
        System.out.println("4. settings: LOCATION_TRACKING=" + SensorServiceController.isLocationTracking(context)
                + " APP_SCANNING=" + SensorServiceController.isAppScanning(context)
                + " log interval=" + SensorSettings.INSTANCE.getLogInterval() + "s");

        int logged = new JSONArray(db.getBatchedEvents(0).second).length();
        Host.fireAlarm(context, "LOG_PROCESS");
        Host.await("upload", () -> !db.hasEventLogs());
        System.out.println("5. events logged: " + logged + ", received by the stub: " + stub.receivedEvents("alice"));

        Host.fireAlarm(context, "com.pg.CHECK_PROFILE_AUTHORIZATION");
        Host.await("profile", () -> SensorServiceController.getProfile() != null);
        System.out.println("6. profile: " + SensorServiceController.getProfile());

        SensorServiceController.stopService(context);
        service.destroy();
        System.out.println("7. service stopped");
    }
}
