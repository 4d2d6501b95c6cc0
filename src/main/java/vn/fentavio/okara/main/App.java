/*
 * Process-wide state for the app, reachable through getInstance once onCreate has stored the
 * instance. onCreate sets up the shared stores, asks the server for a session when none is saved
 * and fetches the app settings and the events, filling fields as the responses arrive. It also
 * loads the saved song lists from the database. The session id and the logged-in user are
 * persisted in DataStore, the user as JSON under a key equal to the session id, and getSessionId
 * reloads both. The settings are kept in shared preferences and read back when memory holds none.
 */
package vn.fentavio.okara.main;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

import vn.fentavio.okara.R;
import vn.fentavio.okara.database.DbConnection;
import vn.fentavio.okara.lib.ApiManager;
import vn.fentavio.okara.lib.ApiResponse;
import vn.fentavio.okara.lib.DataStore;
import vn.fentavio.okara.lib.DeviceInfo;
import vn.fentavio.okara.lib.GsonHelper;
import vn.fentavio.okara.lib.ImageCacheManager;
import vn.fentavio.okara.lib.RequestManager;
import vn.fentavio.okara.lib.XUtil;
import vn.fentavio.okara.model.AppConfig;
import vn.fentavio.okara.model.Event;
import vn.fentavio.okara.model.Song;
import vn.fentavio.okara.model.SongRecord;
import vn.fentavio.okara.model.User;
import vn.fentavio.okara.utils.SharedPreferencesUtils;

public class App extends Application {
	private Context mContext = this;

	public boolean isConvert = false;
	public boolean isLogin = false;
	private String sessionId;
	private int totalMessage;
	private User user;

	/**
	 * Null until onCreate runs; getInstance returns whatever is stored here.
	 */
	private static App instance;
	private AppConfig appConfig;

	private int totalOnline;
	private int totalUser;
	private ArrayList<Song> listSongs = new ArrayList<>();
	private ArrayList<Song> listSongOffline = new ArrayList<>();
	private ArrayList<SongRecord> listSongRecords  = new ArrayList<>();
	private ArrayList<Event> events = new ArrayList<>();

	/**
	 * One Tracker per name, created on first request by getTracker.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	private boolean isNotShowAgainToday;
	private String dateNotShowAgainToday;

	@Override
	public void onCreate() {

		App.instance = this;

		// DataStore must be initialised before getSessionId below, which reads through
		// DataStore.getInstance.
		DataStore.init(getApplicationContext());

		RequestManager.init(getApplicationContext());
		ImageCacheManager.init(getApplicationContext());

		// The session (unless one is stored), the settings and the events that the screens read
		// from here.
		if (getSessionId() == null) {
			HashMap<String, String> device = new HashMap<>();
			device.put("device_id", DeviceInfo.getDeviceIdentity(this));
			ApiManager.post(Constant.API_INIT_SESSION, device, new ApiManager.CompleteListener() {
				@Override
				public void onResponse(ApiResponse response) {
					if (!response.isError()) {
						// setSessionId stores the new id both in memory and in DataStore.
						setSessionId(response.getData().optString("session_id"));
					}
				}
			});
		}
		ApiManager.get(Constant.API_GET_APPCONFIG, new ApiManager.CompleteListener() {
			@Override
			public void onResponse(ApiResponse response) {
				if (!response.isError()) {
					setAppConfig(mContext, GsonHelper.getGsonSetting().fromJson(response.getData().toString(), AppConfig.class));
				}
			}
		});
		ApiManager.get(Constant.API_GET_EVENTS, new ApiManager.CompleteListener() {
			@Override
			public void onResponse(ApiResponse response) {
				if (!response.isError()) {
					// The event list is the data array nested inside the response data.
					setEvents(GsonHelper.getGsonSetting().fromJson(response.getData().optJSONArray("data").toString(),
							new TypeToken<ArrayList<Event>>() {}.getType()));
				}
			}
		});

		// The selected and the downloaded songs kept in the database by earlier runs.
		DbConnection db = new DbConnection(this);
		listSongs = db.getAllSongList();
		listSongOffline = db.getAllSongOffline();

		// A system-wide broadcast of the start action, unlike the in-process events sent through
		// XUtil.
		Intent sendIntentForStartApp = new Intent("vn.fentavio.okara.action.STARTAPP");
		getApplicationContext().sendBroadcast(sendIntentForStartApp);

		super.onCreate();
	}

	public static synchronized App getInstance() {
		return App.instance;
	}

	/**
	 * Enum used to identify the tracker that needs to be used for tracking.
	 */
	public enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}

	synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t;
			// Any name other than the app and global trackers gets the ecommerce configuration.
			if (trackerId == TrackerName.APP_TRACKER) {
				t = analytics.newTracker(R.xml.app_tracker);
			} else if (trackerId == TrackerName.GLOBAL_TRACKER) {
				t = analytics.newTracker(R.xml.global_tracker);
			} else {
				t = analytics.newTracker(R.xml.ecommerce_tracker);
			}
			mTrackers.put(trackerId, t);

		}
		return mTrackers.get(trackerId);
	}

	public static boolean isLoggedIn() {
		// True whenever a user object is in memory; getSessionId is what loads it from storage.
		return App.getInstance().getCurrentUser() != null;
	}

	public String getSessionId() {
		if (sessionId == null) {
			sessionId = DataStore.getInstance().getString("session_id", "");
		}
		// Ids shorter than five characters after trimming count as none: a stored empty string
		// gives null, which makes onCreate request a new session.
		if (sessionId.trim().length() < 5 ) {
			sessionId = null;
		} else {
			// Each call re-reads the user JSON stored under the session id; a parse failure leaves
			// user as it was.
			String userJson = DataStore.getInstance().getString(sessionId);
			if (userJson != null) {
				Gson gson = new Gson();
				try {
					user = gson.fromJson(userJson, User.class);
				} catch (Exception e) {

				}
			}
		}
		return sessionId;
	}

	public int getTotalMessage() {
		return totalMessage;
	}

	public void setTotalMessage(int totalMessage) {
		this.totalMessage = totalMessage;
	}

	public User getCurrentUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
		// The user is saved under the current session id, so that id must be set first;
		// EVENT_LOGIN is sent after the save.
		DataStore.getInstance().saveString(sessionId, user.toJson()).commit();
		XUtil.sendEvent(getApplicationContext(), Constant.EVENT_LOGIN);

	}

	public void setSessionId(String sessionId) {
		// The check compares references, so only the same String object skips the save; equal text
		// held in another object is written again.
		if (this.sessionId != sessionId) {
			this.sessionId = sessionId;
			DataStore.getInstance().saveString("session_id", sessionId).commit();
		}
	}

	public void logout() {
		// Only the in-memory user is cleared; the JSON stored under the session id stays, and
		// getSessionId reads it back.
		user = null;
		XUtil.sendEvent(getApplicationContext(), Constant.EVENT_LOGOUT);
	}

	public void setTotalOnline(int totalOnline) {
		this.totalOnline = totalOnline;
	}

	public int getTotalOnline() {
		return totalOnline;
	}

	public void setTotalUser(int totalUser) {
		this.totalUser = totalUser;
	}

	public int getTotalUser() {
		return totalUser;
	}

	public void setAppConfig(Context mContext, AppConfig appConfig) {
		this.appConfig = appConfig;
		// The config is also stored as JSON in shared preferences under app_config, for
		// getAppConfig to read after a restart.
		SharedPreferencesUtils.saveSetting(mContext, "app_config", GsonHelper.getGsonSetting().toJson(appConfig));
	}

	public AppConfig getAppConfig(Context mContext) {
		// Falls back to the stored JSON only when memory holds none; with nothing stored it
		// returns null.
		if (appConfig == null) {
			Gson gson = GsonHelper.getGsonSetting();
			String strAppConfig = SharedPreferencesUtils.getSetting(mContext, "app_config", null);
			if (strAppConfig != null && strAppConfig.length() > 0) {
				appConfig = gson.fromJson(strAppConfig, AppConfig.class);
			}
		}
		return appConfig;
	}

	public void setListSongs(ArrayList<Song> listSongs) {
		// Replaces the list reference; the getters hand out the live list, so changes a caller
		// makes are seen by every other reader.
		this.listSongs = listSongs;
	}

	public ArrayList<Song> getListSongs() {
		return listSongs;
	}

	public void setListSongOffline(ArrayList<Song> listSongOffline) {
		this.listSongOffline = listSongOffline;
	}

	public ArrayList<Song> getListSongOffline() {
		return listSongOffline;
	}

	public ArrayList<SongRecord> getListSongRecords() {
		return listSongRecords;
	}

	public void setListSongRecords(ArrayList<SongRecord> listSongRecords) {
		this.listSongRecords = listSongRecords;
	}

	public ArrayList<Event> getEvents() {
		return events;
	}

	public void setEvents(ArrayList<Event> events) {
		this.events = events;
	}

	public boolean isNotShowAgainToday() {
		// The flag is stored as 1 or 0 and re-read from DataStore on every call.
		int result = DataStore.getInstance().getInt("isNotShowAgainToday", 0);
		isNotShowAgainToday = result != 0;
		return isNotShowAgainToday;
	}

	public void setNotShowAgainToday(boolean notShowAgainToday) {
		if (notShowAgainToday) {
			DataStore.getInstance().saveInt("isNotShowAgainToday", 1).commit();
		} else {
			DataStore.getInstance().saveInt("isNotShowAgainToday", 0).commit();
		}
		isNotShowAgainToday = notShowAgainToday;
	}

	public String getDateNotShowAgainToday() {
		// Returns an empty string when no date has been saved.
		dateNotShowAgainToday = DataStore.getInstance().getString("dateNotShowAgainToday", "");
		return dateNotShowAgainToday;
	}

	public void setDateNotShowAgainToday(String dateNotShowAgainToday) {
		DataStore.getInstance().saveString("dateNotShowAgainToday", dateNotShowAgainToday).commit();
		this.dateNotShowAgainToday = dateNotShowAgainToday;
	}
}
