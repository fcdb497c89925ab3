/*
 * Checks, under Robolectric, that log processing sends the event log to the stub server and
 * empties it, and that it keeps the rows when the upload fails or the battery is low. Each test
 * starts signed in, with three events already in the database. Afterwards the battery level is
 * reset and the database deleted, so later tests start clean.
 */
package com.evtaria.sensor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import com.evtaria.Host;
import com.evtaria.database.DatabaseManager;
import com.evtaria.stubs.ApiStubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogProcessingTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final DatabaseManager db = DatabaseManager.INSTANCE;
    private ApiStubServer stub;

    @Before
    public void signInAndLog() throws Exception {
        stub = Host.stub();
        Host.signIn(context, "alice", "alice-secret");
        // the service opens the database and hands SensorSettings its context
        Robolectric.buildService(SensorService.class).create();
        // Three events, with n running 0 to 2, give the count that the upload test expects the
        // server to receive.
        for (int i = 0; i < 3; i++) {
            db.insertEventAsync(new JSONObject().put("type", "test").put("n", i), null);
        }
        // The inserts are asynchronous, so setup waits until the last one, with n 2, shows in the
        // batch before any test runs.
        Host.await("events", () -> db.getBatchedEvents(0).second.contains("\"n\":2"));
    }

    @After
    public void reset() {
        // Puts the level back to 100, since the second test leaves it at 10 out of 100 in the
        // SensorSettings INSTANCE that all tests share.
        SensorSettings.INSTANCE.onBatteryChanged(new Intent().putExtra(BatteryManager.EXTRA_LEVEL, 100));
        db.deleteAppDatabase(context);
    }

    @Test
    public void logProcessingAlarmUploadsAndEmptiesTheLog() throws Exception {
        SensorServiceController.startService(context);
        // Delivers the LOG_PROCESS alarm by hand instead of waiting for it to go off.
        Host.fireAlarm(context, "LOG_PROCESS");

        Host.await("empty log", () -> !db.hasEventLogs());
        // The stub counts the entries of each posted array per username, so all three rows must
        // arrive under the signed-in account.
        assertEquals(3, stub.receivedEvents("alice"));
    }

    @Test
    public void failedUploadKeepsTheRowsAndLowBatterySkipsTheTurn() throws Exception {
        // The stub accepts only tokens it issued, so this one is answered 401 and the upload
        // fails.
        SensorServiceController.saveToken(context, "expired");
        SensorSettings.INSTANCE.processLogs();
        Host.await("upload turn", () -> !SensorSettings.isProcessing());
        assertTrue(db.hasEventLogs());

        Host.signIn(context, "alice", "alice-secret");
        // The test expects a level of 10 out of 100 to make processLogs skip its turn.
        // isProcessing is then false at once, and the rows stay even though a valid token is back.
        SensorSettings.INSTANCE.onBatteryChanged(new Intent()
                .putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_SCALE, 100));
        SensorSettings.INSTANCE.processLogs();
        assertFalse(SensorSettings.isProcessing());
        assertTrue(db.hasEventLogs());
    }
}
