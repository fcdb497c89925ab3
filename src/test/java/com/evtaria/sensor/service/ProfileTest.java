/*
 * Checks the profile authorization flow that a profileAuthAction broadcast starts against the stub
 * server. An authorized account gets its profile into memory and the database. An unauthorized one
 * gets the error message and code saved, and its profile removed. An unanswered check schedules a
 * retry. Name order runs authorized, then unauthorized, then withoutAnswer, so the server is
 * stopped only after the others are done. Each test signs in, opens the database and starts the
 * service through startAs; afterwards the service is stopped and the database deleted.
 */
package com.evtaria.sensor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.evtaria.Host;
import com.evtaria.database.DatabaseManager;
import com.evtaria.stubs.ApiStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

// the last test stops the stub
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final DatabaseManager db = DatabaseManager.INSTANCE;
    private ApiStubServer stub;

    @Before
    public void startStub() throws Exception {
        stub = Host.stub();
    }

    @After
    public void reset() {
        SensorServiceController.stopService(context);
        db.deleteAppDatabase(context);
    }

    /**
     * Signs in first so a token exists, then opens the database before the service starts, since
     * the tests read the profile back from it.
     */
    private void startAs(String username, String password) {
        Host.signIn(context, username, password);
        db.init(context);
        SensorServiceController.startService(context);
    }

    @Test
    public void authorizedAccountGetsItsProfile() throws Exception {
        startAs("alice", "alice-secret");

        // The check runs asynchronously, so the test waits for the USER_PROFILE_AVAILABLE
        // broadcast before reading any result.
        context.sendBroadcast(new Intent(SensorServiceController.profileAuthAction));
        Host.await("USER_PROFILE_AVAILABLE", () -> Host.broadcastSent(context, "com.evtaria.USER_PROFILE_AVAILABLE"));

        // The stub returns the account's profile list under "array". The first entry's segment is
        // expected to be commuter, and the stored copy to include coffee_lover.
        assertEquals("commuter", SensorServiceController.getProfile().getJSONArray("array")
                .getJSONObject(0).getString("segment"));
        assertTrue(db.getUserProfile().contains("coffee_lover"));
    }

    @Test
    public void unauthorizedAccountKeepsTheCodeAndLosesTheProfile() throws Exception {
        startAs("bob", "bob-secret");
        // A profile is stored first, so the test can see it removed when authorization fails.
        db.updateUserProfile("bob", "{\"array\":[]}");

        context.sendBroadcast(new Intent(SensorServiceController.profileAuthAction));
        // The stub answers 401 with this message and code 1601 for an account whose authorized
        // flag is false. Both are expected to be saved in preferences.
        Host.await("profile_error_msg", () -> SensorServiceController.contains(context, "profile_error_msg"));

        assertEquals("this user's profile is not authorized",
                SensorServiceController.getString(context, "profile_error_msg"));
        assertEquals(1601, SensorServiceController.getInt(context, "profile_error_code", 0));
        assertNull(db.getUserProfile());
        assertNull(SensorServiceController.getProfile());
    }

    @Test
    public void withoutAnswerTheAuthCheckIsRetriedInFiveMinutes() throws Exception {
        startAs("alice", "alice-secret");
        // With the HTTP server stopped, the check gets no answer at all.
        stub.stop();
        long now = System.currentTimeMillis();

        context.sendBroadcast(new Intent(SensorServiceController.profileAuthAction));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The retry alarm's action must start with the check action and fire between now plus
        // 300000 ms and now plus 360000 ms. That allows up to a minute between taking now and the
        // alarm being set.
        Host.await("retry alarm", () -> alarms.getScheduledAlarms().stream().anyMatch(alarm ->
                shadowOf(alarm.operation).getSavedIntent().getAction().startsWith("com.pg.CHECK_PROFILE_AUTHORIZATION")
                        && alarm.triggerAtTime >= now + 5 * 60 * 1000 && alarm.triggerAtTime < now + 6 * 60 * 1000));
    }
}
