/*
 * Checks how SensorServiceController splits preferences between the general PGPrefFile and a
 * per-user file named after the username. It also checks that signing in keeps a token only for
 * the right password. Host.stub is called once before all tests, so that sign-in has a server to
 * answer it.
 */
package com.evtaria.sensor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.evtaria.Host;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startStub() throws Exception {
        Host.stub();
    }

    @Test
    public void userKeysLandInTheUserFileAndClearEmptiesBoth() {
        // The test expects the user file's name, alice_pref here, to come from the stored
        // username, so the username is written before any user key.
        SensorServiceController.putString(context, "username", "alice");
        // The int log id is expected back as the string "42", in the user file and not in the
        // general one.
        SensorServiceController.setLogId(context, 42);
        SensorServiceController.putString(context, "FB_TOKEN", "fb");
        SensorServiceController.putInt(context, "send_device_info", 2);
        SharedPreferences general = context.getSharedPreferences("PGPrefFile", Context.MODE_PRIVATE);
        SharedPreferences user = context.getSharedPreferences("alice_pref", Context.MODE_PRIVATE);

        assertEquals("42", user.getString("LOG_ID", null));
        assertEquals(2, user.getInt("send_device_info", 0));
        assertEquals("alice", general.getString("username", null));
        assertFalse(general.contains("LOG_ID"));
        assertTrue(SensorServiceController.contains(context, "FB_TOKEN"));
        // After clearFbToken, the token is expected to read back as null through getString.
        SensorServiceController.clearFbToken(context);
        assertNull(SensorServiceController.getString(context, "FB_TOKEN"));

        // clearPreferences is expected to empty both files, the general one included.
        SensorServiceController.clearPreferences(context);
        assertTrue(user.getAll().isEmpty());
        assertTrue(general.getAll().isEmpty());
    }

    @Test
    public void refreshTokenSavesTheServersTokenOnlyForRightCredentials() {
        // The stub answers 401 when the password does not match the account, so no token should be
        // saved. The right password gets a fresh random token.
        Host.signIn(context, "alice", "wrong");
        assertNull(SensorServiceController.getToken(context));

        Host.signIn(context, "alice", "alice-secret");
        assertNotNull(SensorServiceController.getToken(context));
    }
}
