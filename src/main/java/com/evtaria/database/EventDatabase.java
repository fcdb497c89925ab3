package com.evtaria.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Pair;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import com.evtaria.util.Cipher;
import com.evtaria.util.Logger;

/**
 * Event log, event and user profile tables in one SQLite file. The SQLite handle is static, so
 * every instance shares whichever database was opened first, and the static helpers below act on
 * it. The Table objects must match the CREATE TABLE statements in onCreate.
 */
public class EventDatabase extends SQLiteOpenHelper {
    private static final String TAG = EventDatabase.class.getSimpleName();
    private final Cipher cipher;
    private Table eventTable;
    private Table eventLogTable;
    private Table userProfileTable;
    private static SQLiteDatabase database;

    public EventDatabase(final Context context, final String name) {
        // Schema version 1, and onUpgrade does nothing. Any schema change here needs a version
        // bump and upgrade code, or existing files keep the old tables.
        super(context, name, null, 1);
        eventTable = new Table("event_tbl");
        eventTable.addColumn(newColumn("_id", Column.Type.INTEGER, false));
        eventTable.addColumn(newColumn("time", Column.Type.BIGINT, false));
        eventTable.addColumn(
        		newColumn("event_type", Column.Type.TINYINT, true));

        eventLogTable = new Table("event_log_tbl");
        eventLogTable.addColumn(newColumn("_id", Column.Type.INTEGER, false));
        eventLogTable.addColumn(newColumn("event", Column.Type.VARCHAR, true));
        // time is not encrypted, so "time < ?" filters and "time ASC" ordering compare real
        // numbers. Encrypting it would break old-event reads and batch ordering.
        eventLogTable.addColumn(newColumn("time", Column.Type.LONG, false));
        eventLogTable.addColumn(newColumn("length", Column.Type.INTEGER, true));


        userProfileTable = new Table("user_profile_tbl");
        userProfileTable.addColumn(newColumn("user", Column.Type.VARCHAR, true));
        userProfileTable.addColumn(newColumn("profile", Column.Type.VARCHAR, true));

        // The cipher key is built from fixed 10-character parts picked by the length of the database name
        String nameString = String.valueOf(name);
        StringBuffer key = new StringBuffer();
        String keyParts = "KEYPART_00" + "KEYPART_01" + "KEYPART_02" + "KEYPART_03" + "KEYPART_04" + "KEYPART_05"
                + "KEYPART_06" + "KEYPART_07" + "KEYPART_08" + "KEYPART_09" + "KEYPART_10" + "KEYPART_11"
                + "KEYPART_12" + "KEYPART_13" + "KEYPART_14" + "KEYPART_15" + "KEYPART_16" + "KEYPART_17"
                + "KEYPART_18" + "KEYPART_19";
        // The lookbehind splits after every 10 characters. Each index below is taken modulo
        // parts.length, so it always stays within the parts.
        String[] parts = keyParts.split("(?<=\\G.{10})");
            key.append(parts[31 * nameString.length()%parts.length]);
            key.append(parts[7 * nameString.length()%parts.length]);
            key.append(parts[3 * nameString.length()%parts.length]);
            key.append(parts[77 * nameString.length()%parts.length]);
            key.append(parts[123 * nameString.length()%parts.length]);

    	cipher = new Cipher("AES/CBC/PKCS5Padding", key.toString());
    }

    
    @Override
    public void onCreate(final SQLiteDatabase database) {
        // Column types here must agree with the Table definitions. Encrypted columns are bound by
        // their storage type, so they hold ciphertext whatever type is declared here.
        database.execSQL(
                "CREATE TABLE event_tbl (_id INTEGER PRIMARY KEY, time BIGINT, event_type VARCHAR )");

        database.execSQL(
                "CREATE TABLE event_log_tbl (_id INTEGER PRIMARY KEY, event VARCHAR,time LONG,length VARCHAR)"
        );

        database.execSQL(
                "CREATE TABLE user_profile_tbl (user VARCHAR PRIMARY KEY, profile VARCHAR)"
        );
    }

    /**
     * Opens the shared writable handle once, and later calls reuse it. Returns false when opening
     * threw; the error is only logged.
     */
    public final boolean open() {
        if (EventDatabase.database == null) {
            synchronized (EventDatabase.class) {
                if (EventDatabase.database == null) {
                    try {
                        EventDatabase.database = this.getWritableDatabase();
                    } catch (Exception e) {
                    	
                    	Logger.INSTANCE.d(TAG, "Failed to open database: " + e.getMessage());
                    }
                }
            }
        }
        

        return EventDatabase.database != null;
    }

    /**
     * Clearing the static handle makes every static helper return its "not open" result until open
     * runs again.
     */
    public void close() {
        if (EventDatabase.database != null) {
            synchronized (EventDatabase.class) {
                if (EventDatabase.database != null) {
                    EventDatabase.database.close();
                    EventDatabase.database = null;
                }
            }
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
    }

    private static Column newColumn(final String name, final Column.Type type, final boolean isEncrypted) {
        return new Column(name, type, isEncrypted);
    }

    /**
     * Returns 0 when no database is open. The long count is narrowed to int.
     */
    private static int countRows(final String tableName) {
        long count = 0;
        if (EventDatabase.database != null) {
            String sql = "select count(*) from " + tableName;
            SQLiteStatement statement = null;
            try {
                statement = EventDatabase.database.compileStatement(sql);
                count = statement.simpleQueryForLong();
            } finally {
                if (statement != null) {
                    statement.close();
                }
            }
        }
        return (int)count;
    }

    public static int countEventLogs() {
        return countRows("event_log_tbl");
    }

    /**
     * Returns the new row id, or -1 when the database is closed or the insert fails. length
     * records the character count of the plaintext JSON, taken before encryption.
     */
    public final int insertEventLog(JSONObject event) {
        long id = -1;

        try {
            if (EventDatabase.database != null) {
                String eventString = event.toString();
                ContentValues params = new ContentValues();
                params.put("event", eventString);
                params.put("time", System.currentTimeMillis());
                params.put("length", eventString.length());

                Query query = new Query(
                        EventDatabase.database,
                        eventLogTable,
                        cipher
                );
                SQLiteStatement statement = null;
                try {
                    statement = query.buildInsertStatement(params);
                    id = statement.executeInsert();
                    
                } catch (Exception e) {
                	Logger.INSTANCE.d(TAG, "Error inserting event" + e.getMessage());
                } finally {
                    if (statement != null) {
                        statement.close();
                    }
                }
            }
        } catch (Exception e) {
        	Logger.INSTANCE.d(TAG, "PGDatabase insertEventLog Exception " + e.getMessage());
        }


        return (int)id; 
    }

    /**
     * Returns the id of the last row read and a JSON array of the events logged before time,
     * oldest first. With no rows the pair is (0, "[]").
     */
    public final Pair<Integer, String> getOldEvents(long time, int maxElements) {
        Integer lastId = 0;
        StringBuilder eventLogString = new StringBuilder("[");
        try {
            if (EventDatabase.database != null) {
                int currentLength = 0;
                Query query = new Query(
                        EventDatabase.database,
                        eventLogTable,
                        cipher
                );

                CursorReader reader = null;
                try {
                    List<String> columns = Arrays.asList("_id", "event");
                    reader = query.query(
                            columns,
                            "time < ?",
                            wrapString("time"),
                            wrapObject(time),
                            "time ASC"
                    );

                    if (reader.moveToFirst()) {
                        // Rows are ordered by time, but callers delete with _id <= lastId. That
                        // only matches the rows read while ids grow with time.
                        lastId = (Integer) reader.getValue("_id");

                        String eventString = (String) reader.getValue("event");
                        eventLogString.append(eventString);
                        currentLength = 1;
                    }

                    while (reader.moveToNext() && currentLength < maxElements) {
                        lastId = (Integer) reader.getValue("_id");
                        String eventString = (String) reader.getValue("event");
                        eventLogString.append(",").append(eventString);
                        currentLength++;
                    }
                } catch (Exception e) {
                	Logger.INSTANCE.d(TAG, "Error retrieving old events" + e.getMessage());
                } finally {
                    if (reader != null && !reader.isClosed()) {
                        reader.close();
                    }
                }
            }
        }catch (Exception e) {
        	Logger.INSTANCE.d(TAG, "PGDatabase getOldEvents Exception " + e.getMessage());
        }
        return Pair.create(lastId, eventLogString.append("]").toString());
    }

    private static List<String> wrapString(final String element) {
        return Arrays.asList(element);
    }

    private static List<Object> wrapObject(final Object element) {
        return Arrays.asList(element);
    }

    /**
     * Keeps appending while the built text is shorter than limit characters. The check runs before
     * each append, so the result can pass limit by one whole event. For example, limit 100 with 90
     * characters so far still appends a 500-character event. The first row is always included.
     */
    public final Pair<Integer, String> getOldEventsByDataSize(long time, long limit) {
        Integer lastId = 0;
        StringBuilder eventLogString = new StringBuilder("[");
        try {
            if (EventDatabase.database != null) {
                int currentLength = 0;

                Query query = new Query(
                        EventDatabase.database,
                        eventLogTable,
                        cipher
                );

                CursorReader reader = null;
                try {
                    List<String> columns = Arrays.asList("_id", "event");
                    reader = query.query(
                            columns,
                            "time < ?",
                            wrapString("time"),
                            wrapObject(time),
                            "time ASC"
                    );

                    if (reader.moveToFirst()) {
                        lastId = (Integer)reader.getValue("_id");

                        String eventString = (String)reader.getValue("event");
                        eventLogString.append(eventString);
                        currentLength = eventLogString.length();
                    }

                    while (reader.moveToNext() && currentLength < limit) {
                        lastId = (Integer)reader.getValue("_id");
                        String eventString = (String)reader.getValue("event");
                        eventLogString.append(",").append(eventString);
                        currentLength = eventLogString.length();
                    }
                } catch (Exception e) {
                	Logger.INSTANCE.d(TAG, "Error retrieving old events by data size: " + e.getMessage());
                } finally {
                    if (reader != null && !reader.isClosed()) {
                        reader.close();
                    }
                }
            }
        }catch (Exception e) {
        	Logger.INSTANCE.d(TAG, "PGDatabase getOldEventsByDataSize Exception " + e.getMessage());
        }

        return Pair.create(lastId, eventLogString.append("]").toString());
    }

    /**
     * Counts rows with time below the given value. If the database is closed the call throws
     * inside the try, and the method returns false.
     */
    public static boolean haveOldEvents(long time) {
        SQLiteStatement statement = null;
        long count = 0;
        try {
            String sql = "select count(*) from event_log_tbl where time < " + time;
            statement = EventDatabase.database.compileStatement(sql);
            count = statement.simpleQueryForLong();
        }catch (Exception e) {
        	Logger.INSTANCE.d(TAG, "PGDatabase haveOldEvents Exception " + e.getMessage());
        }  finally {
            if (statement != null) {
                statement.close();
            }
        }

        return count > 0;
    }

    /**
     * Returns up to limit oldest events as a JSON array, with the id of the last one. A limit of 0
     * or less means no limit, since Query adds LIMIT only for positive values.
     */
    public final Pair<Integer, String> getBatchedEventLog(int limit) {
        Integer lastId = 0;
        StringBuilder eventLogString = new StringBuilder("[");
        try {
            if (EventDatabase.database != null) {
                Query query = new Query(
                        EventDatabase.database,
                        eventLogTable,
                        cipher
                );

                CursorReader reader = null;
                try {
                    List<String> columns = Arrays.asList("_id", "event");
                    reader = query.queryWithLimit(
                            columns,
                            null,
                            null,
                            null,
                            "time ASC",
                            String.valueOf(limit)
                    );
                    if (reader.moveToFirst()) {
                        lastId = (Integer) reader.getValue("_id");

                        String eventString = (String) reader.getValue("event");

                        eventLogString.append(eventString);
                    }

                    while (reader.moveToNext()) {
                        lastId = (Integer) reader.getValue("_id");
                        String eventString = (String) reader.getValue("event");

                        eventLogString.append(",").append(eventString);
                    }
                } catch (Exception e) {
                	Logger.INSTANCE.d(TAG, "Error retrieving batched event log: " + e.getMessage());
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }
            }
        }catch (Exception e) {
        	Logger.INSTANCE.d(TAG, "PGDatabase getBatchedEventLog Exception " + e.getMessage());
        }

        return Pair.create(lastId, eventLogString.append("]").toString());
    }
    
    /**
     * Same size rule as getOldEventsByDataSize, applied to all rows. The first event always goes
     * in, and the last one appended may push the text past limit.
     */
    public final Pair<Integer, String> getBatchedEventLogByDataSize(long limit) {
        Integer lastId = 0;
        StringBuilder eventLogString = new StringBuilder("[");
        try {
            int currentLength = 0;
            if (EventDatabase.database != null) {
                Query query = new Query(
                        EventDatabase.database,
                        eventLogTable,
                        cipher
                );

                CursorReader reader = null;
                try {
                    List<String> columns = Arrays.asList("_id", "event");
                    reader = query.query(
                            columns,
                            null,
                            null,
                            null,
                            "time ASC"
                    );

                    if (reader.moveToFirst()) {
                        lastId = (Integer) reader.getValue("_id");

                        String eventString = (String) reader.getValue("event");
                        eventLogString.append(eventString);
                        currentLength = eventLogString.length();
                    }

                    while (reader.moveToNext() && currentLength < limit) {
                        lastId = (Integer) reader.getValue("_id");
                        String eventString = (String) reader.getValue("event");

                        eventLogString.append(",").append(eventString);
                        currentLength = eventLogString.length();
                    }
                } catch (Exception e) {
                	Logger.INSTANCE.d(TAG, "Error retrieving batched event log by data size: " + e.getMessage());
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }
            }
        }catch (Exception e) {
        	Logger.INSTANCE.d(TAG, "PGDatabase getBatchedEventLogByDataSize Exception " + e.getMessage());
        }

        return Pair.create(lastId, eventLogString.append("]").toString());
    }
    

    /**
     * Deletes every row with _id up to and including maxId, normally the lastId from a batch read.
     * Returns the number of rows deleted, or -1 when closed or on error.
     */
    public static int deleteBatchedEventLog(int maxId) {
        int count = -1;
        try {
            if (EventDatabase.database != null) {
                count = EventDatabase.database.delete("event_log_tbl", "_id <= " + maxId, null);
            }
        } catch (Exception e) {
        	Logger.INSTANCE.d(TAG, "PGDatabase deleteBatchedEventLog Exception " + e.getMessage());
        }

        return count;
    }

    /**
     * Returns the new row id, or -1 on failure.
     */
    public final int insertEvent(long time, int eventType) {
        long id = -1;

        try {
            Query query = new Query(
                    EventDatabase.database,
                    eventTable,
                    cipher
            );

            ContentValues params = new ContentValues();
            params.put("time", time);
            params.put("event_type", eventType);

            SQLiteStatement statement = null;
            try {
                statement = query.buildInsertStatement(params);
                id = statement.executeInsert();
            } catch (Exception e) {
            	Logger.INSTANCE.d(TAG, "Error inserting event: " + e.getMessage());
            } finally {
                if (statement != null) {
                    statement.close();
                }
            }
        }catch (Exception e) {
        	Logger.INSTANCE.d(TAG, "PGDatabase insertEvent Exception " + e.getMessage());
        	return  -1;
        }


        return (int)id;
    }

    /**
     * Reads only the first row. Returns null when there is none, the database is closed, or
     * reading fails.
     */
    public final String getUserProfile() {
        String userProfileString = null;
        try {
            if (EventDatabase.database != null) {
                String[] columns = new String[]{"profile"};

                Query query = new Query(
                        EventDatabase.database,
                        userProfileTable,
                        cipher
                );
                CursorReader reader = null;
                try {
                    reader = query.queryWithLimit(
                            Arrays.asList(columns),
                            null,
                            null,
                            null,
                            null,
                            "1"
                    );

                    if (reader.moveToFirst()) {
                        userProfileString = (String) reader.getValue("profile");
                    }
                } catch (Exception e) {
                	Logger.INSTANCE.d(TAG, "Error retrieving user profile:" + e.getMessage());
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }
            }
        }catch (Exception e) {
        	Logger.INSTANCE.d(TAG, "PGDatabase getUserProfile Exception " + e.getMessage());
        }

        return userProfileString;
    }

    public final int updateUserProfile(String user, String userProfileString) {
        long id = -1;
        try {
            if (EventDatabase.database != null) {
                // Clearing first keeps at most one profile row. The delete and insert are not in
                // one transaction, so a failed insert leaves no profile at all.
                EventDatabase.database.delete("user_profile_tbl", null, null);


                ContentValues params = new ContentValues();
                params.put("user", user);
                params.put("profile", userProfileString);

                Query query = new Query(
                        EventDatabase.database,
                        userProfileTable,
                        cipher
                );
                SQLiteStatement statement = null;
                try {
                    statement = query.buildInsertStatement(params);
                    id = statement.executeInsert();
                } catch (Exception e) {
                	Logger.INSTANCE.d(TAG, "Error inserting event: " + e.getMessage());
                } finally {
                    if (statement != null) {
                        statement.close();
                    }
                }
            }
        }catch (Exception e) {
        	Logger.INSTANCE.d(TAG, "PGDatabase updateUserProfile Exception " + e.getMessage());
        }


        return (int)id;
    }

    public static void deleteUserProfile() {
        try {
            if (EventDatabase.database != null) {
            	EventDatabase.database.delete("user_profile_tbl", null, null);
            }
        }catch (Exception e) {
        	Logger.INSTANCE.d(TAG, "PGDatabase deleteUserProfile Exception " + e.getMessage());
        }
    }
}
