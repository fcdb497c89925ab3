/*
 * Drives the sensor service from static state. startService builds four PendingIntents, registers
 * one BroadcastReceiver, arms the status-check, log-processing, profile-download and profile-auth
 * alarms, then starts SensorService. The receiver routes each alarm or system broadcast to the
 * settings, opt-out, profile and auth flows, which call ApiClient and reschedule themselves from
 * times kept in SharedPreferences. Every value goes through prefsFor, which splits keys between a
 * general file and a per-user file. alarmManager, the PendingIntents and profile are shared by all
 * methods and callbacks, so startService must run before the schedule methods, which use
 * alarmManager without a null check.
 */
package com.evtaria.sensor.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.evtaria.api.PGException;
import com.evtaria.database.DatabaseManager;
import com.evtaria.network.ApiClient;
import com.evtaria.network.ApiResponse;
import com.evtaria.network.ResponseListener;
import com.evtaria.util.Logger;
import com.evtaria.util.TimeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The util class for sensor service
 */
public final class SensorServiceController {
	/**
	 * The available server environments.
	 */
	public enum Environment {
		LOCAL,
		DEVELOPMENT,
		DEMO,
		QA,
		QA1,
		STAGING,
		PRODUCTION;

		/**
		 * Returns a new array of every constant in declaration order, the same as values().
		 */
		public static Environment[] all() {
			return Environment.values();
		}
	}
	
	/**
	 * Holds the base URL picked by the environment switch in the static initializer below.
	 */
	public static final class ApiConfig {
		
		public String baseUrl;
		
		public ApiConfig() {
		}
	}
	
	static {
		// The environment is fixed here; each case fills apiConfig.baseUrl, and default is reached
		// only by a value outside the enum.
		Environment environment = Environment.DEVELOPMENT;

		SensorServiceController.ApiConfig apiConfig = new SensorServiceController.ApiConfig();
		switch (environment){
		  case PRODUCTION:
			  apiConfig.baseUrl     = "https://api.example";
			  break;
		  case STAGING:
			  apiConfig.baseUrl     = "https://api.example";
			  break;
		  case DEMO:
			  apiConfig.baseUrl     = "https://api.example";
			  break;
		  case QA:
			  apiConfig.baseUrl     = "https://api.example";
			  break;
		  case QA1:
			  apiConfig.baseUrl     = "https://api.example";
			  break;
		  case LOCAL:
			  apiConfig.baseUrl     = "https://api.example";
			  break;
		  case DEVELOPMENT:
			  apiConfig.baseUrl     = "https://api.example";
			  break;
		  default:
			  apiConfig.baseUrl     = "https://api.example";
			  break;
		}
		// A JVM system property named evtaria.base_url overrides the switch result. This block
		// runs before the declaration of baseUrl below, and since that declaration has no
		// initializer, the value written here survives; giving it one would overwrite this result.
		baseUrl = System.getProperty("evtaria.base_url", apiConfig.baseUrl);
	}

	private static String baseUrl;
	/**
	 * Initialized after the static block, so it holds the resolved base URL; the token is stored
	 * in preferences under that URL as its key, and a different URL reads a different token.
	 */
	private static final String tokenKey = baseUrl;

	/**
	 * Not final because startService appends the token once; code that reads these before then
	 * sees the bare names, which will not match the registered filter.
	 */
	public static String statusCheckAction = "STATUS_CHECK";
	private static String logProcessAction = "LOG_PROCESS";
	public static String profileUpdateAction = "com.pg.UPDATE_PROFILE_DATA";
	public static String profileAuthAction = "com.pg.CHECK_PROFILE_AUTHORIZATION";

	private static AlarmManager alarmManager;
	/**
	 * Parsed user profile shared by the loader threads, the profile callbacks and getProfile; null
	 * until a load or download succeeds, and reset on every startService and on error 1601.
	 */
	static JSONObject profile = null;

	private static PendingIntent statusCheckIntent;
	private static PendingIntent logProcessIntent;
	private static PendingIntent profileUpdateIntent;
	private static PendingIntent profileAuthIntent;
	
	public static String serviceStoppedAction = "service stopped";

	private SensorServiceController() {
		// Prevent instantiation
	}

	public static void startService(final Context context) {

		// Assigned first because scheduleAuthCheck, scheduleProfileDownload and the receiver use
		// this static without a null check.
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		String token = getToken(context);
		
		// Dropping the old profile leaves CacheLoaderThread, started below, to supply the profile
		// for this run.
		profile = null;
		
		if (statusCheckIntent == null) {
			// Only the first start names the actions, as the PendingIntents are built only then.
			serviceStoppedAction += token;
			profileAuthAction += token;
			profileUpdateAction += token;
			statusCheckAction += token;
			logProcessAction += token;
			// Request code 0 is shared with the profile intents; they stay separate PendingIntents
			// because Intent matching compares actions, and the actions differ. A null token
			// appends the text null to every action.
			statusCheckIntent = PendingIntent.getBroadcast(context, 0, new Intent(statusCheckAction),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}
		
		if (logProcessIntent == null) {
			logProcessIntent = PendingIntent.getBroadcast(context, 1, new Intent(logProcessAction),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}
		
		if (profileUpdateIntent == null) {
			profileUpdateIntent = PendingIntent.getBroadcast(context, 0,
					new Intent(profileUpdateAction), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}
		
		if (profileAuthIntent == null) {
			profileAuthIntent = PendingIntent.getBroadcast(context, 0, new Intent(profileAuthAction),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}

		// The PendingIntents above already exist, so checkOptOut can cancel alarms through them.
		// An opt-out on record only starts a fresh server check and returns, with no receiver,
		// alarms or service start, so a device found not opted out starts sensing on the next
		// startService call.
		if (getString(context, "OPT_OUT") != null) {
			checkOptOut(context);
			return;
		}

		Logger.INSTANCE.info("SensorServiceUtils", "--> Util, try to start service");
		// One receiver handles all seven actions; the custom ones carry the token suffix, so they
		// match only the PendingIntents built above.
		IntentFilter ifilter = new IntentFilter(statusCheckAction);
		ifilter.addAction(logProcessAction);
		ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		ifilter.addAction(serviceStoppedAction);
		ifilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		ifilter.addAction(profileAuthAction);
		ifilter.addAction(profileUpdateAction);

		// From Android 13 a dynamically registered receiver must say whether it is exported; not
		// exported keeps these custom actions to broadcasts from this app and the system.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, ifilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, ifilter);
		}
		
		// Loads the cached profile off the calling thread, alongside the alarms armed below.
		new CacheLoaderThread(context).start();

		// The status check fires at once, and its first delivery in the receiver swaps this
		// one-shot alarm for a daily repeating one. The log alarm fires 3 * 60 * 1000 = 180,000 ms
		// from now and is then made repeating by scheduleLogAlarm.
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis(),
				SensorServiceController.getStatusCheckIntent(context));
		// first Log Processing turn in 3 minutes
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 3 * 60 * 1000,
				SensorServiceController.getLogProcessIntent(context));
		
		// Both read stored last-run times, so after a restart the first timer fires when the
		// previous period ends, not a full period from now.
		scheduleAuthCheck(context);
		scheduleProfileDownload(context);

		Logger.INSTANCE.info("SensorServiceUtils", "--> Util, start service");

		// Explicit component plus action; the same intent with a command extra is how the other
		// methods steer the service.
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(context.getPackageName(), SensorService.class.getName()));
		intent.setAction("com.evtaria.SensorService");
		context.startService(intent);
	}

	/**
	 * Stops and releases the scheduled sensor tasks before stopping the service; the receiver,
	 * alarms and PendingIntents set by startService are not touched here.
	 */
	public static void stopService(final Context context) {
		Logger.INSTANCE.info("SensorServiceUtils", "Stopping service...");
		SensorTaskScheduler.INSTANCE.stopTasks();
		SensorTaskScheduler.INSTANCE.release();
		
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(context.getPackageName(), SensorService.class.getName()));
		intent.setAction("com.evtaria.SensorService");
		context.stopService(intent);
	}
	
	/**
	 * Picks the file for a key: the listed per-user keys go to a file named after the stored
	 * username plus _pref, so username u1 gives u1_pref, and every other key goes to PGPrefFile.
	 * With no username stored the per-user file is _pref. The username is read on each call, so
	 * changing it switches the file these keys use.
	 */
	private static SharedPreferences prefsFor(Context context, String key) {
        SharedPreferences generalPrefs = context.getSharedPreferences("PGPrefFile", Context.MODE_PRIVATE);
        if (key.equals("APP_SCANNING") || key.equals("LOCATION_TRACKING") || key.equals("FB_TOKEN") ||
                key.equals("LOG_ID") || key.equals("device_info_sent") || key.equals("send_device_info") ||
                key.equals("device_last_push_timestamp") || key.equals("FB_CONNECTED") || "profile_error_code".equals(key) ||
                "profile_error_msg".equals(key)) {
            SharedPreferences prefs = context.getSharedPreferences(generalPrefs.getString("username", "") + "_pref", Context.MODE_PRIVATE);
            return prefs;
        }
        return generalPrefs;
    }
	
	/**
	 * The per-user file is cleared first because its name comes from the username in the general
	 * file, which the second clear erases. commit writes synchronously, so both files are empty on
	 * disk when this returns.
	 */
	public static void clearPreferences(Context context) {
        SharedPreferences generalPreferences = context.getSharedPreferences("PGPrefFile", Context.MODE_PRIVATE);
        SharedPreferences userPrefs = context.getSharedPreferences(generalPreferences.getString("username", "") + "_pref", Context.MODE_PRIVATE);
        userPrefs.edit().clear().commit();
        generalPreferences.edit().clear().commit();
    }
	
	/**
	 * Like every setter here it uses commit, which blocks until the write is done.
	 */
	public static void putString(Context context, String key, String val) {
        SharedPreferences preferences = prefsFor(context, key);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(key, val);
        edit.commit();
    }
	
	public static void putBoolean(Context context, String key, boolean val) {
        SharedPreferences preferences = prefsFor(context, key);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(key, val);
        edit.commit();
    }
	
	/**
	 * Returns null for an absent key, which isOptedOut and startService read as not set.
	 */
	public static String getString(Context context, String key) {
        return prefsFor(context, key).getString(key, null);
    }
	/**
	 * An absent key reads as true, so sensors and their availability count as on until false is
	 * stored.
	 */
	private static boolean getBooleanDefaultTrue(Context context, String key) {
        return prefsFor(context, key).getBoolean(key, true);
    }
	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return prefsFor(context, key).getBoolean(key, defaultValue);
    }
	public static void putLong(Context context, String key, long val) {
        SharedPreferences preferences = prefsFor(context, key);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putLong(key, val);
        edit.commit();
    }
	public static long getLong(Context context, String key, long defaultValue) {
        return prefsFor(context, key).getLong(key, defaultValue);
    }
	public static void putInt(Context context, String key, int val) {
        SharedPreferences preferences = prefsFor(context, key);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt(key, val);
        edit.commit();
    }
	public static int getInt(Context context, String key, int defaultValue) {
        return prefsFor(context, key).getInt(key, defaultValue);
    }
	public static void remove(Context context, String key) {
        SharedPreferences preferences = prefsFor(context, key);
        SharedPreferences.Editor edit = preferences.edit();
        edit.remove(key);
        edit.commit();
    }
	public static boolean contains(Context context, String key) {
        return prefsFor(context, key).contains(key);
    }

	/**
	 * Reads the token stored under tokenKey, the base URL; the log shows only whether one exists.
	 */
	public static String getToken(Context context) {
		String token = getString(context, tokenKey);
		Logger.INSTANCE.debug("SensorServiceUtils", "Token: " + (token == null ? null : "<hidden>"));
		return token;
	}
	/**
	 * Both values go to the general file; unique_id is passed to the profile and auth requests.
	 */
	public static void setUniqueId(Context context, String uniqueId, String uniqueIdType) {
        putString(context, "unique_id", uniqueId);
        putString(context, "unique_id_type", uniqueIdType);
    }
	 public static String getUniqueId(Context context) {
	        return getString(context, "unique_id");
	    }
	 public static String getUniqueIdType(Context context) {
	        return getString(context, "unique_id_type");
	    }
	 /**
	  * Null, empty or whitespace-only tokens are ignored and the stored token stays.
	  */
	 public static void saveToken(Context context, String token) {
	        if(null == token || token.trim().length()<=0){ return;}
	        putString(context, tokenKey, token);
	    }
	 public static void clearToken(Context context) {
		 remove(context, tokenKey);
		}
	 public static void clearFbToken(Context context) {
	        remove(context, "FB_TOKEN");
	    }
	 /**
	  * Defaults to false, unlike the availability flags, which default to true.
	  */
	 public static boolean isFbConnected(Context context) {
	        return getBoolean(context, "FB_CONNECTED", false);
	    }
	 public static void setFbConnected(Context context, boolean state) {
        putBoolean(context, "FB_CONNECTED", state);
    }
	 /**
	  * Stored as a string in the per-user file.
	  */
	 public static void setLogId(Context context, int logId) {
	        putString(context, "LOG_ID", String.valueOf(logId));
	    }

	/**
	 * Joins the resolved base URL, /evtaria and the path, so buildUrl("/x") gives baseUrl +
	 * "/evtaria/x"; the path needs its own leading slash.
	 */
	public static String buildUrl(String url) {
		return baseUrl + "/evtaria" + url;
	}
	
	/**
	 * When opted out nothing is stored and no command is sent. Otherwise the preference is
	 * written, and the service gets a start or stop location command only when a token exists.
	 */
	public static void setLocationTracking(Context context, boolean setting) {
		
		if (isOptedOut(context))
			return;
		
		putBoolean(context, "LOCATION_TRACKING", setting);
		
		if (!TextUtils.isEmpty(getToken(context))) {
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(context.getPackageName(), SensorService.class.getName()));
			intent.setAction("com.evtaria.SensorService");
			intent.putExtra("command", (setting ? "start location" : "stop location"));
			context.startService(intent);
		}
	}
	/**
	 * Any stored OPT_OUT value counts, whatever its text; only removing the key clears it.
	 */
	public static boolean isOptedOut(Context context) {
        if (getString(context, "OPT_OUT") != null) {
            return true;
        }
        return false;
    }
	public static boolean isAppScanning(Context context) {
		return getBooleanDefaultTrue(context, "APP_SCANNING");
	}
	/**
	 * Unlike setLocationTracking, an opted-out device still sends the start or stop app command
	 * when a token exists; only the stored preference is skipped.
	 */
	public static void setAppScanning(Context context, boolean setting) {
		
		if (!isOptedOut(context)) { // set preference only if they are not opted out
			putBoolean(context, "APP_SCANNING", setting);
		} 
		
		if (!TextUtils.isEmpty(getToken(context))) {
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(context.getPackageName(), SensorService.class.getName()));
			intent.setAction("com.evtaria.SensorService");
			intent.putExtra("command", (setting ? "start app" : "stop app"));
			context.startService(intent);
		}
	}
	public static void setAppScanningAvailable(Context context, boolean setting) {
		putBoolean(context, "APP_SCANNING_AVAILABLE", setting);
	}
	public static void setLocationTrackingAvailable(Context context, boolean setting) {
		putBoolean(context, "LOCATION_TRACKING_AVAILABLE", setting);
	}
	public static boolean isLocationTrackingAvailable(Context context) {
        return getBooleanDefaultTrue(context, "LOCATION_TRACKING_AVAILABLE");
    }
	public static boolean isAppScanningAvailable(Context context) {
        return getBooleanDefaultTrue(context, "APP_SCANNING_AVAILABLE");
    }
	public static void setFbConnectAvailable(Context context, boolean mode) {
        putBoolean(context, "FB_CONNECT_AVAILABLE", mode);
    }
	public static boolean isFbConnectAvailable(Context context) {
        return getBooleanDefaultTrue(context, "FB_CONNECT_AVAILABLE");
    }
	public static boolean isLocationTracking(Context context) {
		return getBooleanDefaultTrue(context, "LOCATION_TRACKING");
	}
	public static String getApiKey(Context context) {
        return getString(context, "api_key");
    }
	
	/**
	 * Reads the api_key and credentials from the general file and stores what ApiClient.fetchToken
	 * returns; an exception or an empty token leaves the old token stored.
	 */
	public static void refreshToken(Context context) {
        String key = getString(context, "api_key");
        
        String uname = getString(context, "username");
        String pwd = getString(context, "password");
        
        try {
            saveToken(context, ApiClient.fetchToken(key, uname, pwd));
        } catch (Exception e) {
            e.toString();
        }
    }
	
	/**
	 * Walks the name/value entries of the settings response, taking only the first branch that
	 * matches each entry, then passes the whole array to SensorSettings. A null array does nothing
	 * at all.
	 */
	public static void applySettings(Context context, JSONArray array) {
		
        if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.optJSONObject(i);				
				// optString turns a missing field into an empty string, so a sensor entry without
				// a value counts as off.
				String name = object.optString("name");
				String value = object.optString("value");
				
				if ("metadata_version".equals(name)) {
					putString(context, "METADATA_VERSION", value);
					putString(context, "METADATA_LAST_UPDATE", object.optString("time"));
				} else if ("paweburl".equals(name)) {
					putString(context, "PAWEB_URL", value);
				} else if ("partner_type".equals(name)) {
					putString(context, "PARTNER_TYPE", value);
				} else if (getBooleanDefaultTrue(context, "APP_SCANNING_AVAILABLE")
							&& "application_sensor".equals(name)) {
					// Reached only while APP_SCANNING_AVAILABLE is unset or true; otherwise the
					// entry matches no later branch and is ignored. Any value other than on turns
					// scanning off.
					if ("on".equals(value)) {
						setAppScanning(context, true);
						Logger.INSTANCE.debug("", "APP_SENSOR_ON");
					} else {
						setAppScanning(context, false);
						Logger.INSTANCE.debug("", "APP_SENSOR_OFF");
					}
				} else if (getBooleanDefaultTrue(context, "LOCATION_TRACKING_AVAILABLE")
							&& "location_sensor".equals(name)) {
					// The availability flag gates this branch the same way, and any value other
					// than on stops tracking.
					if ("on".equals(value)) {
						setLocationTracking(context, true);
						Logger.INSTANCE.debug("", "LOCATION_SENSOR_ON");
					} else {
						setLocationTracking(context, false);
						Logger.INSTANCE.debug("", "LOCATION_SENSOR_OFF");
					}
				} else if (getBooleanDefaultTrue(context, "FB_CONNECT_AVAILABLE")
                            && "facebook_sensor".equals(name)) {
                        if ("on".equals(value)) {
                            // Writes FB_CONNECTED straight to the per-user file; unlike the other
                            // sensors no service command is sent.
                            putBoolean(context, "FB_CONNECTED", true);
                            Logger.INSTANCE.debug("", "FACEBOOK_SENSOR_ON");
                        } else {
                            putBoolean(context, "FB_CONNECTED", false);
                            Logger.INSTANCE.debug("", "FACEBOOK_SENSOR_OFF");
                        }
				} else if ("device_last_push_timestamp".equals(name)) {
					String lastPushTime = object.optString("value");
					String lastTimeStamp = getString(context, "device_last_push_timestamp");
					// The first value seen is only stored. A later different value is stored and
					// triggers sendDeviceInfo with a 2-minute delay, so stored 100 and received
					// 105 stores 105 and sends; an equal value does nothing.
					if (TextUtils.isEmpty(lastTimeStamp)) {
						putString(context, "device_last_push_timestamp", lastPushTime);
					} else if (!TextUtils.equals(lastTimeStamp, lastPushTime)) {
						putString(context, "device_last_push_timestamp", lastPushTime);
						sendDeviceInfo(context, 2);
					}
				} else if ("profile_cache_valid_duration".equals(name)) {
                    // The value is in seconds; the schedulers multiply by 1000. Rescheduling at
                    // once applies the new length to the pending timer.
                    putLong(context, "profile_cache_valid_duration", object.optLong("value"));
                    scheduleProfileDownload(context);
                } else if ("profile_status_check_freq".equals(name)) {
                    // The server's profile_status_check_freq is stored as
                    // profile_update_frequency, the key scheduleAuthCheck and isAuthCheckDue read.
                    putLong(context, "profile_update_frequency", object.optLong("value"));
                    scheduleAuthCheck(context);
                }
			}
			
			// Runs after the loop, so the preferences written above are in place when
			// SensorSettings sees the array.
			SensorSettings.INSTANCE.updateSettings(array);
		}
	}
	
	/**
	 * Static, so startService registers and the stop action unregisters the same instance; its two
	 * flags live as long as the loaded class.
	 */
	private static BroadcastReceiver receiver = new BroadcastReceiver() {

		// True until the first status check arrives; later deliveries skip the setup.
		private boolean repeatScheduled = true;
		private boolean logAlarmScheduled = true;

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (statusCheckAction.equals(action)) {

				// The first check replaces the immediate one-shot alarm from startService with an
				// inexact daily one starting a day from now; setting an alarm with the same
				// PendingIntent replaces the earlier one.
				if (repeatScheduled) {
					alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis()
							+ AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY,
							statusCheckIntent);
					repeatScheduled = false;
				}
				
				// Each check asks the server about opt-out and then fetches settings, which
				// SettingsCallback applies.
				checkOptOut(context);
				
				ApiClient.fetchSettings(getToken(context), new SettingsCallback(context));
				
				return;

			} else if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				// Battery changes are a sticky broadcast, so the current state also arrives right
				// after registration.
				SensorSettings.INSTANCE.onBatteryChanged(intent);
				return;
			} else if (serviceStoppedAction.equals(intent.getAction())) {
				// Closes the logger and database, then unregisters this receiver; unregistering a
				// receiver that is not registered throws, which the catch absorbs.
				Logger.INSTANCE.close();
				DatabaseManager.INSTANCE.closeDatabase();
				
				try {
					context.unregisterReceiver(SensorServiceController.receiver);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				return;
			} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				ConnectivityManager manager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				// With no active network nothing can be sent, so the event is dropped.
				NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
				boolean isConnected = activeNetwork != null;
				
				if (!isConnected)
					return;
				
				boolean isWiFi = activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
				// Logs are processed on Wi-Fi only, and not while a run is already going.
				if (isWiFi && !SensorSettings.isProcessing())
					SensorSettings.INSTANCE.processLogs();

				Logger.INSTANCE.debug("SensorServiceUtils", "Got network..!");
				
				// At most one profile action per event, in order: an auth check when one was
				// recorded before and is due; else a download when the cache expired and no error
				// code is stored; else a database load when no profile is in memory. A device with
				// no recorded auth check only ever reaches the last branch here.
				if (hasAuthCheckTime(context) && isAuthCheckDue(context)) {
					SensorServiceController.checkProfileAuth(context);
				} else if (hasAuthCheckTime(context) && hasNoErrorCode(context) && isProfileCacheExpired(context)) {
					SensorServiceController.fetchProfile(context);
				} else if (SensorServiceController.profile == null) {
                    new ProfileLoaderThread(context).start();
                }
				
				return;
			} else if (profileAuthAction.equals(intent.getAction())) {
				// If another path checked recently, the check is skipped and the timer realigned
				// to the last check time plus the frequency.
				if (isAuthCheckDue(context)) {
					Logger.INSTANCE.debug("SensorServiceUtils", "Auth timer expired. Checking auth");
					checkProfileAuth(context);
				} else {
					Logger.INSTANCE.debug("SensorServiceUtils", "Auth timer expired. But we have valid data");
					scheduleAuthCheck(context);
				}
				
				return;
			} else if (profileUpdateAction.equals(intent.getAction())) {
				Logger.INSTANCE.debug("SensorServiceUtils", "Profile cache timer fired.");
				// Downloads only when the cache expired and either auth is due or no error code is
				// stored, so after error 1601 downloads wait for the auth check to come due.
				if (isProfileCacheExpired(context) && (isAuthCheckDue(context) || hasNoErrorCode(context))) {
                    fetchProfile(context);
                }
				return;
			}

			// Only the log-process action reaches this point, as it is the one filtered action
			// without a branch above.
			Logger.INSTANCE.info("BOO",
					"***** Processing Log.....**** Speed: " + intent.getBooleanExtra("speed", false));

			// The first delivery replaces the 3-minute one-shot alarm with a repeating one at the
			// configured interval.
			if (logAlarmScheduled) {
				scheduleLogAlarm();
				logAlarmScheduled = false;
			}
			
			SensorSettings.INSTANCE.processLogs();
		}
	};
	/**
	 * Skipped entirely when PA_APP is stored. Otherwise the server answer decides: no response, a
	 * status other than 200, an empty or unparsable body, or a body without a value field clears
	 * OPT_OUT; any other answer opts the device out.
	 */
	private static void checkOptOut(final Context context) {
		
		if (getString(context, "PA_APP") != null)
			return;
		
		Logger.INSTANCE.info("SensorServiceUtils", "Check Opt-Out");
		
		ApiClient.checkOptOut(new ResponseListener() {

            @Override
            public void onResponse(ApiResponse response) {
                String optOutResponse = null;
                if(null != response) {
                    optOutResponse = response.getBody();
                }
                JSONObject optOutJson = null;
                try{
                    if(!TextUtils.isEmpty(optOutResponse)) {
                        optOutJson = new JSONObject(optOutResponse);
                    }
                } catch (JSONException e) {
                    Logger.INSTANCE.error("SensorServiceUtils", "Error parsing opt-out response: " + e.getMessage());
                }
                if(null == response || 200 != response.getStatusCode() || null == optOutJson || null == optOutJson.opt("value")) {
                    Logger.INSTANCE.info("SensorServiceUtils", "Response: Device is NOT opted out");
                    remove(context, "OPT_OUT");
                } else {
                    Logger.INSTANCE.info("SensorServiceUtils", "Response: Device is already opted out");
                    // Fetched here when still null, so the opt-out path works even if startService
                    // has not set it.
                    if (alarmManager == null) {
                        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    }
                    // The getters create any missing PendingIntent with the same request code and
                    // action, so each cancel targets the alarm set with it.
                    alarmManager.cancel(getStatusCheckIntent(context));
                    alarmManager.cancel(getLogProcessIntent(context));
                    alarmManager.cancel(getProfileUpdateIntent(context));
                    alarmManager.cancel(getProfileAuthIntent(context));
                    // Called before OPT_OUT is written, so a first opt-out still stores false and
                    // sends stop location; if OPT_OUT was already stored it returns at once.
                    setLocationTracking(context, false);
                    putString(context, "OPT_OUT", "yes");
                    // turn off the app sensor
                    putBoolean(context, "APP_SCANNING", false);
                    remove(context, "FB_TOKEN");
                    
                    // stop the service
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(context.getPackageName(), SensorService.class.getName()));
                    intent.setAction("com.evtaria.SensorService");
                    // The stop command travels through startService with a command extra, like
                    // every service command here.
                    intent.putExtra("command", "stop");
                    context.startService(intent);
                }
            }
        });
	}
	
	/**
	 * Set the last push event time stamp on the device
	 */
	public static void setDeviceLastPushTimestamp(Context context, String timestamp) {
		putString(context, "device_last_push_timestamp", timestamp);
	}
	
	/**
	 * Return whether device info is sent to the server
	 */
	public static boolean isDeviceInfoSent(Context context) {
		return getBoolean(context, "device_info_sent", false);
	}

	/**
	 * Mark the device info has sent
	 */
	public static void markDeviceInfoSent(Context context) {
		putBoolean(context, "device_info_sent", true);
	}
	
	/**
	 * Builds lazily the same PendingIntent as startService, with the same request code, action and
	 * flags, so both paths give one alarm target. Called before startService, it would use the
	 * bare action without the token suffix.
	 */
	private static PendingIntent getStatusCheckIntent(final Context context) {
		if (statusCheckIntent == null) {
			statusCheckIntent = PendingIntent.getBroadcast(context, 0, new Intent(statusCheckAction),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}
		return statusCheckIntent;
	}

	/**
	 * Request code 1, matching startService.
	 */
	private static PendingIntent getLogProcessIntent(final Context context) {
		if (logProcessIntent == null) {
			logProcessIntent = PendingIntent.getBroadcast(context, 1, new Intent(logProcessAction),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}
		return logProcessIntent;
	}
	
	private static PendingIntent getProfileUpdateIntent(final Context context) {
		
		if (profileUpdateIntent == null) {
			profileUpdateIntent = PendingIntent.getBroadcast(context, 0,
					new Intent(profileUpdateAction), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}
		
		return profileUpdateIntent;
	}
	
	private static PendingIntent getProfileAuthIntent(final Context context) {
		
		if (profileAuthIntent == null) {
			profileAuthIntent = PendingIntent.getBroadcast(context, 0, new Intent(profileAuthAction),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		}
		
		return profileAuthIntent;
	}

	/**
	 * Needs startService to have set alarmManager and logProcessIntent. The interval is in
	 * seconds; 300 gives a first run 300,000 ms from now and then every 300,000 ms, and 1000L
	 * keeps the product in long arithmetic.
	 */
	public static void scheduleLogAlarm() {
		
		alarmManager.cancel(logProcessIntent);

		alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis()
				+ (SensorSettings.INSTANCE.getLogInterval() * 1000L), SensorSettings.INSTANCE.getLogInterval() * 1000L, logProcessIntent);
		
		Logger.INSTANCE.debug("SensorServiceUtils", "Scheduled a repeating alarm: " + SensorSettings.INSTANCE.getLogInterval() + " seconds");
	}
	
	/**
	 * Send device info to the server.
	 */
	public static void sendDeviceInfo(Context context, int delayMinutes) {
		// The delay in minutes is handed over through the send_device_info preference, not the
		// broadcast, which carries no extras.
		putInt(context, "send_device_info", delayMinutes);
		
		Intent i = new Intent("com.pg.SEND_DEV_INFO");
		context.sendBroadcast(i);
	}
	
	/**
	 * Downloads the profile with the stored api_key, token and unique_id and an empty third
	 * argument. Success stores and may publish it; an error code above 0 restarts the cache period
	 * and, for 1601, wipes the profile; a PGException with code 0 or below retries in 5 minutes;
	 * any other exception is only logged.
	 */
	public static void fetchProfile(final Context context) {
        ApiClient.ApiCallback listener = new ApiClient.ApiCallback() {

            @Override
            public void onFailure(Exception result) {
                int errorCode = 0;
                if (result instanceof PGException) {
                    errorCode = ((PGException)result).getErrorCode();
                    if (errorCode > 0) {
                        Logger.INSTANCE.debug("SensorServiceUtils", "PROFILE_CACHE_CHECK_DATE_" + TimeUtils.getCurrentDate());
                        Logger.INSTANCE.debug("SensorServiceUtils", "PROFILE_CACHE_DATA_" + ((PGException)result).getMessage());
                        // Recording the failure time makes the next download wait a full cache
                        // period instead of retrying at once.
                        putLong(context, "profile_download_time", System.currentTimeMillis());
                        scheduleProfileDownload(context);
                        
                        if (errorCode > 0) {
                            switch (errorCode) {
                                // 1601 discards the profile everywhere and stores the error. The
                                // download time is removed after scheduling, so the timer keeps
                                // its full period, but isProfileCacheExpired then reads -1 and
                                // reports expired; with the error code stored, the download timer
                                // fetches only when auth is due.
                                case 1601:
                                	SensorServiceController.profile = null;
                                	remove(context, "profile_download_time");
                                	DatabaseManager.INSTANCE.deleteUserProfile();
                                    
                                    putInt(context, "profile_error_code", errorCode);
                                    putString(context, "profile_error_msg", ((PGException)result).getMessage());
                                    break;
                            }
                        }
                    } else {
                        if (profileUpdateIntent == null) {
                        	profileUpdateIntent = PendingIntent.getBroadcast(context, 0,
                                    new Intent(SensorServiceController.profileUpdateAction), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        }
                        // One-shot retry at now + 300,000 ms; it uses the same PendingIntent, so
                        // it replaces the repeating download alarm until the next reschedule.
                        alarmManager.set(AlarmManager.RTC, (System.currentTimeMillis() + 60 * 1000 * 5), profileUpdateIntent);
                    }
                }
                Logger.INSTANCE.debug("SensorServiceUtils", "Profile failed: " + result.getMessage() + " Code: " + errorCode);
                super.onFailure(result);
            }
            
            @Override
            public void onSuccess(JSONObject object) {
                remove(context, "profile_error_code");
                remove(context, "profile_error_msg");
                
                putLong(context, "profile_download_time", System.currentTimeMillis());
                scheduleProfileDownload(context);
                
                Logger.INSTANCE.debug("SensorServiceUtils", "PROFILE_CACHE_CHECK_DATE_" + TimeUtils.getCurrentDate());
                Logger.INSTANCE.debug("SensorServiceUtils", "PROFILE_CACHE_DATA_" + object.toString());
                // Only a response with an array key is cached in the database, under the stored
                // username; it is put in memory and broadcast only when that array is non-empty.
                if (object.has("array")) {
                    DatabaseManager.INSTANCE.updateUserProfile(getString(context, "username"), object.toString());
                    try {
                        JSONArray array = object.getJSONArray("array");
                        if (array.length() > 0) {
                        	SensorServiceController.profile = object;
                            Intent i = new Intent("com.evtaria.USER_PROFILE_AVAILABLE");
                            context.sendBroadcast(i);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                super.onSuccess(object);
            }
        };
        String key = getString(context, "api_key");
        String token = getToken(context);
        ApiClient.fetchProfile(key, token, "", getString(context, "unique_id"), listener);
    }
	
	/**
	 * Returns at once without a token. Otherwise asks the server whether this user is still
	 * authorized; success restarts the auth period and fetches the profile when the database copy
	 * is empty or the cache expired.
	 */
	public static void checkProfileAuth(final Context context) {
        Logger.INSTANCE.debug("SensorServiceUtils", "Checking Profile authorization status...");
        
        String key = getString(context, "api_key");
        String token = getToken(context);
        
        if (TextUtils.isEmpty(token)) {
            return;
        }
        
        ApiClient.ApiCallback listener = new ApiClient.ApiCallback() {

            @Override
            public void onFailure(Exception result) {
                int errorCode = 0;
                if (result instanceof PGException) {
                    errorCode = ((PGException)result).getErrorCode();
                    if (errorCode > 0) {
                        Logger.INSTANCE.debug("SensorServiceUtils", "USER_AUTH_CHECK_DATE_" + TimeUtils.getCurrentDate());
                        Logger.INSTANCE.debug("SensorServiceUtils", "AUTH_STATE_UNAUTHORISED");
                        // An error code above 0 still counts as a completed check, so the next one
                        // is a full period away.
                        putLong(context, "profile_auth_check_time", System.currentTimeMillis());
                        scheduleAuthCheck(context);
                    } else {
                        if (profileAuthIntent == null) {
                        	profileAuthIntent = PendingIntent.getBroadcast(context, 0, new Intent(profileAuthAction),
            						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        }
                        // Same 5-minute one-shot retry as in fetchProfile, replacing the repeating
                        // auth alarm.
                        alarmManager.set(AlarmManager.RTC, (System.currentTimeMillis() + 60 * 1000 * 5), profileAuthIntent);
                    }
                    if (errorCode > 0) {
                        switch (errorCode) {
                            // Same wipe as in fetchProfile: the profile, its download time and the
                            // database copy go, and the error is stored.
                            case 1601:
                            	SensorServiceController.profile = null;
                            	remove(context, "profile_download_time");
                                DatabaseManager.INSTANCE.deleteUserProfile();
                                
                                putInt(context, "profile_error_code", errorCode);
                                putString(context, "profile_error_msg", ((PGException)result).getMessage());
                                break;
                        }
                    }
                }
                Logger.INSTANCE.debug("SensorServiceUtils", "Profile auth failed: " + result.getMessage() + " Code: " + errorCode);
                super.onFailure(result);
            }
            
            @Override
            public void onSuccess(JSONObject object) {
                // Clearing the error code lets the connectivity and download-timer paths fetch
                // again.
                remove(context, "profile_error_code");
                remove(context, "profile_error_msg");
                putLong(context, "profile_auth_check_time", System.currentTimeMillis());
                scheduleAuthCheck(context);
                
                Logger.INSTANCE.debug("SensorServiceUtils", "USER_AUTH_CHECK_DATE_" + TimeUtils.getCurrentDate());
                Logger.INSTANCE.debug("SensorServiceUtils", "AUTH_STATE_AUTHORISED");
                if (TextUtils.isEmpty(DatabaseManager.INSTANCE.getUserProfile()) || isProfileCacheExpired(context)) {
                    Logger.INSTANCE.debug("SensorServiceUtils", "We are authorized, but profile is empty. Initiating a check...");
                    fetchProfile(context);
                }
                super.onSuccess(object);
            }
        };
        ApiClient.checkProfileAuthorization(key, token, "", getString(context, "unique_id"), listener);
    }
	
	/**
	 * The stored frequency is in seconds, default 3600, so duration is 3,600,000 ms. First delay:
	 * a full period if no check was recorded; the remainder if the last check is recent, so 20
	 * minutes ago gives 40 minutes; 1 second if overdue. It then repeats every duration.
	 */
	public static void scheduleAuthCheck(Context context) {
        // The getter creates profileAuthIntent if needed, which lets setRepeating below read the
        // field directly.
        alarmManager.cancel(getProfileAuthIntent(context));
        
        long interval = 0;
        long lastUpdatedTime = getLong(context, "profile_auth_check_time", -1L);
        long duration = getLong(context, "profile_update_frequency", 60 * 60L) * 1000;
     
        if (lastUpdatedTime == -1) {
            interval = duration;
        } else if ((lastUpdatedTime + duration) > System.currentTimeMillis()) {
            interval = duration + lastUpdatedTime - System.currentTimeMillis();
        } else {
            interval = 1 * 1000;
        }
        
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval, duration, profileAuthIntent);
    }
	
	/**
	 * Same timing rule as scheduleAuthCheck, driven by the last download time and the cache
	 * duration.
	 */
	public static void scheduleProfileDownload(Context context) {
        alarmManager.cancel(getProfileUpdateIntent(context));
        
        long interval = 0; 
        long lastUpdatedTime = getLong(context, "profile_download_time", -1L);
        long duration = getLong(context, "profile_cache_valid_duration", 60 * 60L) * 1000;
        
        if (lastUpdatedTime == -1) {
            interval = duration;
        } else if ((lastUpdatedTime + duration) > System.currentTimeMillis()) {
            interval = duration + lastUpdatedTime - System.currentTimeMillis();
        } else {
            interval = 1 * 1000;
        }
        
        alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval, duration, profileUpdateIntent);
    }

	/**
	 * Returns the shared object itself; a later load or wipe replaces the field, not this object.
	 */
	public static JSONObject getProfile() {
		return SensorServiceController.profile;
	}
	
	/**
	 * A missing check time reads as -1, so -1 + duration lies far in the past and the check is
	 * due.
	 */
	static boolean isAuthCheckDue(Context context) {
        long duration = getLong(context, "profile_update_frequency", 60 * 60L) * 1000;
        return ((getLong(context, "profile_auth_check_time", -1L) + duration) < System.currentTimeMillis());
    }
	
	private static boolean hasAuthCheckTime(Context context) {
        return (getLong(context, "profile_auth_check_time", -1L) != -1);
    }
	
	/**
	 * Same rule with the download time, so no recorded download means expired.
	 */
	private static boolean isProfileCacheExpired(Context context) {
        long duration = getLong(context, "profile_cache_valid_duration", 60 * 60L) * 1000;
        return ((getLong(context, "profile_download_time", -1L) + duration) < System.currentTimeMillis());
    }
	
	/**
	 * -1 marks an absent code; any stored code, such as 1601 from the profile calls, counts as an
	 * error.
	 */
	private static boolean hasNoErrorCode(Context context) {
        return (getInt(context, "profile_error_code", -1) == -1);
    }
}
