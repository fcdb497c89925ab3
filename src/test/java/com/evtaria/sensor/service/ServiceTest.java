/*
 * Checks what SensorServiceController.startService and stopService do on the Android side under
 * Robolectric, and that SensorService reacts to its start commands. Starting is expected to
 * register a receiver for the status check, schedule four immutable alarms and start
 * SensorService. Stopping is expected to stop SensorService, and destroying it to close the
 * database. Each test runs with alice stored as username and ends by stopping the service and
 * deleting the database.
 */
package com.evtaria.sensor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.evtaria.Host;
import com.evtaria.database.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final DatabaseManager db = DatabaseManager.INSTANCE;

    @Before
    public void signIn() {
        // Only the username is stored; the tests here do not sign in.
        SensorServiceController.putString(context, "username", "alice");
    }

    @After
    public void reset() {
        SensorServiceController.stopService(context);
        db.deleteAppDatabase(context);
    }

    @Test
    public void startServiceRegistersReceiverSetsAlarmsAndStartsSensorService() {
        SensorServiceController.startService(context);
        // A second start must not add alarms: the sorted list below must hold exactly four
        // actions.
        SensorServiceController.startService(context);

        assertTrue(shadowOf(context).hasReceiverForIntent(new Intent(SensorServiceController.statusCheckAction)));
        List<String> actions = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            String action = shadowOf(alarm.operation).getSavedIntent().getAction();
            // Each alarm's PendingIntent is expected to be immutable. The action is passed as the
            // failure message, so a failure names the alarm.
            assertTrue(action, shadowOf(alarm.operation).isImmutable());
            if (action.startsWith("STATUS_CHECK")) {
                // a second start still names the alarm as the receiver's branch does
                assertEquals(SensorServiceController.statusCheckAction, action);
            }
            // A trailing "null" is cut off, so each action is compared by its base name whether or
            // not it carries that ending.
            actions.add(action.replaceAll("null$", ""));
        }
        // Natural String order puts upper-case names before the lower-case com.pg ones, which
        // matches the order of the expected list.
        actions.sort(null);
        assertEquals(List.of("LOG_PROCESS", "STATUS_CHECK", "com.pg.CHECK_PROFILE_AUTHORIZATION",
                "com.pg.UPDATE_PROFILE_DATA"), actions);
        // getNextStartedService gives the first service intent started, and that intent must
        // target SensorService.
        assertEquals(SensorService.class.getName(),
                shadowOf(context).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void cacheLoaderPutsTheStoredProfileIntoGetProfile() throws Exception {
        // The database is opened and a profile stored before the start, so a profile seen
        // afterwards can only have come from that stored row.
        db.init(context);
        db.updateUserProfile("alice", "{\"array\":[\"commuter\"]}");

        SensorServiceController.startService(context);

        // The profile appears asynchronously, so the test waits until getProfile is no longer
        // null.
        Host.await("profile from cache", () -> SensorServiceController.getProfile() != null);
        assertEquals("commuter", SensorServiceController.getProfile().getJSONArray("array").get(0));
    }

    @Test
    public void sensorCommandsStartAndStopTheSensors() throws Exception {
        // The fine location permission and a simulated GPS fix are set up so that location events
        // can be logged.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.2);
        location.setLongitude(16.4);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // The service is built and created directly, and commands reach it through onStartCommand
        // rather than through the controller.
        ServiceController<SensorService> service = Robolectric.buildService(SensorService.class).create();

        command(service, "start location");
        command(service, "start app");
        Host.await("location and apps events", () -> logged("location") && logged("apps"));

        command(service, "stop location");
        command(service, "stop app");
        // Deleting the batch read so far lets the second wait count only events logged after the
        // restart.
        db.deleteBatchedEvents(db.getBatchedEvents(0).first);
        // a stopped sensor starts anew
        command(service, "start location");
        command(service, "start app");
        Host.await("events after restart", () -> logged("location") && logged("apps"));
    }

    private static void command(ServiceController<SensorService> service, String command) {
        // Each command travels in the "command" extra of an onStartCommand call with flags 0 and
        // start id 1.
        service.withIntent(new Intent().putExtra("command", command)).startCommand(0, 1);
    }

    private boolean logged(String type) {
        // Matches against the serialized batch, so the type must appear exactly as
        // "type":"location", with no spaces.
        return db.getBatchedEvents(0).second.contains("\"type\":\"" + type + "\"");
    }

    @Test
    public void stopServiceStopsSensorServiceWhichClosesTheDatabase() throws Exception {
        SensorServiceController.startService(context);
        ServiceController<SensorService> service =
                Robolectric.buildService(SensorService.class, shadowOf(context).getNextStartedService()).create();
        // A positive count from updateUserProfile shows the database is open. After destroy, the
        // test waits for the count to drop to 0, and getUserProfile must then give null.
        assertTrue(db.updateUserProfile("alice", "{}") > 0);

        SensorServiceController.stopService(context);
        assertEquals(SensorService.class.getName(),
                shadowOf(context).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        Host.await("database closed", () -> db.updateUserProfile("alice", "{}") == 0);
        assertNull(db.getUserProfile());
    }
}
