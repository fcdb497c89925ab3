package com.evtaria.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.evtaria.sensor.service.SensorServiceController;
import com.evtaria.util.Cipher;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventDatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DatabaseManager db = DatabaseManager.INSTANCE;

    @Before
    public void open() {
        SensorServiceController.putString(context, "username", "alice");
        assertTrue(db.init(context));
    }

    @After
    public void delete() {
        db.deleteAppDatabase(context);
    }

    private int insert(String type) throws Exception {
        final int[] id = new int[1];
        final CountDownLatch done = new CountDownLatch(1);
        db.insertEventAsync(new JSONObject().put("type", type), result -> {
            id[0] = (Integer) result.get("ret");
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        Thread.sleep(5);
        return id[0];
    }

    @Test
    public void eventLogBatchesInTimeOrderAndDeletesUpToLastId() throws Exception {
        int first = insert("a");
        int second = insert("b");
        insert("c");

        assertEquals(Pair.create(second, "[{\"type\":\"a\"},{\"type\":\"b\"}]"), db.getBatchedEvents(2));
        assertEquals(Pair.create(first, "[{\"type\":\"a\"}]"), db.getBatchedEventsByDataSize(1));
        assertEquals(2, db.deleteBatchedEvents(second));
        assertEquals("[{\"type\":\"c\"}]", db.getBatchedEvents(0).second);

        SQLiteDatabase file = SQLiteDatabase.openDatabase(
                context.getDatabasePath("alice.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = file.rawQuery("SELECT event, length FROM event_log_tbl", null)) {
            assertTrue(cursor.moveToFirst());
            assertFalse(cursor.getString(0).contains("type"));
            assertFalse(cursor.getString(1).matches("\\d+"));
        } finally {
            file.close();
        }
    }

    @Test
    public void oldEventsKeepToTheTimeCutAndOtherRowsWork() throws Exception {
        long before = System.currentTimeMillis();
        Thread.sleep(5);
        int old = insert("old");
        insert("older");
        long cut = System.currentTimeMillis();
        Thread.sleep(5);
        insert("new");

        assertFalse(db.haveOldEvents(before));
        assertTrue(db.haveOldEvents(cut));
        assertEquals(Pair.create(old, "[{\"type\":\"old\"}]"), db.getOldEvents(cut));
        assertEquals("[{\"type\":\"old\"},{\"type\":\"older\"}]", db.getOldEventsByDataSize(cut, 1000).second);
        EventDatabase events = new EventDatabase(context, "alice.db");
        assertEquals("[{\"type\":\"old\"},{\"type\":\"older\"}]", events.getOldEvents(cut, 2).second);
        assertTrue(db.insertEvent(cut) > 0);
        assertTrue(events.insertEvent(cut, 5) > 0);
        SQLiteDatabase file = SQLiteDatabase.openDatabase(
                context.getDatabasePath("alice.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            assertEquals(2, DatabaseUtils.longForQuery(file, "SELECT COUNT(DISTINCT event_type) FROM event_tbl", null));
        } finally {
            file.close();
        }

        assertTrue(db.updateUserProfile("alice", "{\"array\":[1]}") > 0);
        assertEquals("{\"array\":[1]}", db.getUserProfile());
        db.deleteUserProfile();
        assertNull(db.getUserProfile());
    }

    @Test
    public void cipherGivesEqualCiphertextForEqualPlaintextAndReadsBackEachType() throws Exception {
        Cipher cipher = new Cipher("AES/CBC/PKCS5Padding", "k".repeat(50));
        assertEquals(cipher.encryptString("same"), cipher.encryptString("same"));
        assertNotEquals("same", cipher.encryptString("same"));
        assertEquals("héllo", cipher.decryptString(cipher.encryptString("héllo")));
        assertEquals(Integer.valueOf(-7), cipher.decryptInt(cipher.encryptInt(-7)));
        assertEquals(Long.valueOf(1L << 40), cipher.decryptLong(cipher.encryptLong(1L << 40)));
        assertEquals(Double.valueOf(2.5), cipher.decryptDouble(cipher.encryptDouble(2.5)));
        assertArrayEquals(new byte[] {1, 2}, cipher.decryptBytes(cipher.encryptBytes(new byte[] {1, 2})));
    }

    @Test
    public void queryWritesAndReadsClobColumnsAsText() throws Exception {
        Table table = new Table("t");
        table.addColumn(new Column("plain", Column.Type.CLOB, false));
        table.addColumn(new Column("secret", Column.Type.CLOB, true));
        SQLiteDatabase memory = SQLiteDatabase.create(null);
        memory.execSQL("CREATE TABLE t (plain CLOB, secret CLOB)");
        Query query = new Query(memory, table, new Cipher("AES/CBC/PKCS5Padding", "k".repeat(50)));
        ContentValues values = new ContentValues();
        values.put("plain", "some text");
        values.put("secret", "hidden text");
        query.buildInsertStatement(values).executeInsert();

        CursorReader reader = query.query(Arrays.asList("plain", "secret"), null, null, null, null);
        assertTrue(reader.moveToFirst());
        assertEquals("some text", reader.getValue("plain"));
        assertEquals("hidden text", reader.getValue("secret"));
        reader.close();
        memory.close();
    }

    @Test
    public void queryRefusesFilterListsOfDifferentSizes() {
        Table table = new Table("t");
        table.addColumn(new Column("a", Column.Type.VARCHAR, false));
        Query query = new Query(null, table, null);
        assertThrows(IllegalArgumentException.class, () -> query.query(
                Arrays.asList("a"), "a = ?", Arrays.asList("a", "a"), Collections.<Object>singletonList("x"), null));
    }
}
