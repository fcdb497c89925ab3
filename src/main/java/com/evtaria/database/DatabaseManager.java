package com.evtaria.database;

import android.content.Context;
import android.util.Pair;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import com.evtaria.sensor.service.SensorServiceController;

/**
 * Process-wide entry point. While no database is open, every call returns a neutral value (null,
 * 0, false or nothing).
 */
public enum DatabaseManager {
    INSTANCE;
    private static final String TAG = DatabaseManager.class.getSimpleName();

    private ScheduledExecutorService scheduler;
    private EventDatabase helper = null;

    public interface Callback {
        void onResult(HashMap<String, Object> obj);
    }

    public final boolean init(Context context) {
        // One worker thread, so asynchronous inserts run one at a time in submission order. Later
        // init calls keep the first scheduler.
        if (scheduler == null) {
            scheduler = Executors.newScheduledThreadPool(1);
        }

        return openDatabase(context);
    }

    private synchronized boolean openDatabase(Context context) {
        if (context == null) return false;
        boolean result = false;

        // The file is named after the stored username, so each user gets a separate database file.
        String dbname = SensorServiceController.getString(context, "username") + ".db";
        // An existing helper is reused, so a changed username takes effect only after
        // closeDatabase.
        if (helper == null) {
            helper = new EventDatabase(context.getApplicationContext(), dbname);
        }

        result = helper.open();

        // Dropping the helper makes later calls return their neutral values instead of using an
        // unopened database.
        if (!result) {
            helper = null;
        }
        return result;
    }

    public final void closeDatabase() {
        if (helper != null) {
            helper.close();
            helper = null;
        }
    }

    public final synchronized int deleteBatchedEvents(int id) {
        int result = 0;
        if (helper != null) {
            result = EventDatabase.deleteBatchedEventLog(id);
        }
        return result;
    }

    public final Pair<Integer, String> getBatchedEvents(int limit) {
        if (helper != null) {
            return helper.getBatchedEventLog(limit);
        }

        return null;
    }

    public final boolean hasEventLogs() {
        if (helper != null && EventDatabase.countEventLogs() > 0) {
            return true;
        }

        return false;
    }
    
    public final int insertEvent(long timestamp) {
        int result = 0;
        if (helper != null) {
            result = helper.insertEvent(timestamp, 3);
        }

        return result;
    }
    
    public final boolean haveOldEvents(long timestamp) {
    	boolean result = false;
    	if(helper != null) {
    		result = EventDatabase.haveOldEvents(timestamp);
    	}
    	return result;
    }
    
    public final Pair<Integer, String> getOldEvents(long timestamp) {
        Pair<Integer, String> result = null;
        if (helper != null) {
            result = helper.getOldEvents(timestamp, 1);
        }

        return result;
    }
    
    public final Pair<Integer, String> getOldEventsByDataSize(long timestamp, long limit) {
        Pair<Integer, String> result = null;
        if (helper != null) {
        	result = helper.getOldEventsByDataSize(timestamp, limit);
        }
        return result;
    }
    
    public final Pair<Integer, String> getBatchedEventsByDataSize(long limit) {
        Pair<Integer, String> result = null;
        if (helper != null) {
            result = helper.getBatchedEventLogByDataSize(limit);
        }

        return result;
    }
    
    public final String getUserProfile() {
        String result = null;
        if (helper != null) {
            result = helper.getUserProfile();
        }
        return result;
    }

    public final int updateUserProfile(String user, String userProfileString) {
        int result = 0;
        if (helper != null) {
            result = helper.updateUserProfile(user, userProfileString);
        }

        return result;
    }

    public final void deleteUserProfile() {
        if (helper != null) {
            EventDatabase.deleteUserProfile();
        }
    }
    
    /**
     * Inserts on the scheduler thread and reports through callback on that same thread. "ret"
     * holds the new row id or -1. init must have run first, or scheduler is null.
     */
    public final synchronized void insertEventAsync(final JSONObject event, final Callback callback) {
        Runnable task = new Runnable() {
            @Override
            public final void run() {
                int result = -1;
                // One read of helper, as closeDatabase may clear it on another thread.
                EventDatabase database = helper;
                if (database != null) {
                    result = database.insertEventLog(event);
                }

                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("ret", result);

                if (callback != null) {
                    callback.onResult(params);
                }
            }
        };
        scheduler.schedule(task, 0, TimeUnit.MILLISECONDS);
    }
    
    
    public final void deleteAppDatabase(Context context) {
    	// Closing first releases the open handle before the file is deleted. The name is built the
    	// same way as in openDatabase, so it targets the current user's file.
    	closeDatabase();
    	context.deleteDatabase(SensorServiceController.getString(context, "username") + ".db");
    }
    
}
