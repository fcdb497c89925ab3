/*
 * Checks the status check against the stub server. The server's settings must reach the sensors,
 * the preferences and the log interval, and an opted-out answer must shut the sensors and alarms
 * down. The last test calls applySettings directly to show that a setting for a sensor marked
 * unavailable is left alone. After each test the stub's opt-out flag is cleared and the service is
 * stopped.
 */
package com.evtaria.sensor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.evtaria.Host;
import com.evtaria.stubs.ApiStubServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatusCheckTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private ApiStubServer stub;

    @Before
    public void startStub() throws Exception {
        stub = Host.stub();
    }

    @After
    public void reset() {
        stub.setOptedOut(false);
        SensorServiceController.stopService(context);
    }

    /**
     * Collects the "command" extra of every service start so far. A start without that extra adds
     * null.
     */
    private List<String> commands() {
        List<String> commands = new ArrayList<>();
        for (Intent intent : shadowOf(context).getAllStartedServices()) {
            commands.add(intent.getStringExtra("command"));
        }
        return commands;
    }

    @Test
    public void statusCheckAppliesTheServersSettings() throws Exception {
        Host.signIn(context, "alice", "alice-secret");
        SensorServiceController.startService(context);

        // Sending the broadcast by hand runs the check without waiting for its alarm. The test
        // waits for the com.pg.VERIFY_AD_ID broadcast as the sign that the settings have been
        // applied.
        context.sendBroadcast(new Intent(SensorServiceController.statusCheckAction));
        Host.await("com.pg.VERIFY_AD_ID", () -> Host.broadcastSent(context, "com.pg.VERIFY_AD_ID"));

        // These values are expected from the settings array the stub serves: location on, app
        // scanning off, metadata version "7" and a log interval of 600.
        assertTrue(SensorServiceController.isLocationTracking(context));
        assertFalse(SensorServiceController.isAppScanning(context));
        assertEquals("7", SensorServiceController.getString(context, "METADATA_VERSION"));
        assertEquals(600, SensorSettings.INSTANCE.getLogInterval());
        // Switching the sensors is expected to reach SensorService as "start location" and "stop
        // app" commands.
        assertTrue(commands().containsAll(List.of("start location", "stop app")));
        // the auth check that the settings started ends with the profile
        Host.await("profile", () -> SensorServiceController.getProfile() != null);
    }

    @Test
    public void optOutCancelsAlarmsTurnsSensorsOffAndStopsTheService() throws Exception {
        // With this flag set, the stub answers /optout with value true; without it, the answer is
        // an empty object.
        stub.setOptedOut(true);
        // A stored token lets the test show that opting out removes it too.
        SensorServiceController.putString(context, "FB_TOKEN", "fb");
        SensorServiceController.startService(context);

        context.sendBroadcast(new Intent(SensorServiceController.statusCheckAction));
        // The opt-out check is expected to send SensorService a bare "stop" command, so the test
        // waits for that before checking the rest.
        Host.await("stop command", () -> commands().contains("stop"));

        assertTrue(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        assertFalse(SensorServiceController.isAppScanning(context));
        assertFalse(SensorServiceController.isLocationTracking(context));
        assertFalse(SensorServiceController.contains(context, "FB_TOKEN"));
        assertTrue(SensorServiceController.isOptedOut(context));
    }

    @Test
    public void applySettingsLeavesASensorAloneWhenItIsNotAvailable() throws Exception {
        // A single setting, in the server's name and value form, that turns the location sensor
        // off.
        JSONArray settings = new JSONArray().put(new JSONObject().put("name", "location_sensor").put("value", "off"));
        // While location is marked unavailable, the off setting must leave tracking on. Once
        // location is available, the same setting turns tracking off.
        SensorServiceController.setLocationTrackingAvailable(context, false);
        SensorServiceController.applySettings(context, settings);
        assertTrue(SensorServiceController.isLocationTracking(context));

        SensorServiceController.setLocationTrackingAvailable(context, true);
        SensorServiceController.applySettings(context, settings);
        assertFalse(SensorServiceController.isLocationTracking(context));
    }
}
