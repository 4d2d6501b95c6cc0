/*
 * Static helpers shared across the app: an in-process event bus built on LocalBroadcastManager, a
 * contacts-to-JSON export, screen measurement conversions, a connectivity check, lenient date
 * parsing, a hash of the app's signing certificate and an asset reader. Events are registered,
 * unregistered and sent by action string. The methods keep no state beyond constant strings, and
 * each takes the Context it needs from the caller.
 */
package vn.fentavio.okara.lib;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.ContactsContract;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class
 *
 */
public class XUtil {
	private static final String TAG = XUtil.class.getSimpleName();

	/**
	 * Receivers match events by action string alone, so the same string must be passed to
	 * sendEvent; delivery stays inside this process.
	 */
	public static void registerEventListener(Context ctx, BroadcastReceiver eventListener, String event) {
		LocalBroadcastManager.getInstance(ctx).registerReceiver(eventListener, new IntentFilter(event));
	}

	public static void unregisterEventListener(Context ctx, BroadcastReceiver eventListener) {
		LocalBroadcastManager.getInstance(ctx).unregisterReceiver(eventListener);
	}

	public static void sendEvent(Context ctx, String event) {
		Intent intent = new Intent(event);
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
		XLog.d(TAG, "sent event " + event);
	}

	/**
	 * Sends a caller-built Intent, so extras can travel with the event; unlike the String overload
	 * it logs nothing.
	 */
	public static void sendEvent(Context ctx, Intent intent) {
		LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
	}

	/**
	 * The phone table has one row per number, so a contact with two numbers yields two objects
	 * with the same name, e.g. {name A, number 1} and {name A, number 2}.
	 */
	public static JSONArray getContacts(Context mAppContext) throws JSONException {
		JSONArray array = new JSONArray();
		ContentResolver cr = mAppContext.getContentResolver();
		Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
		while (phones.moveToNext())
		{
			String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
			String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			JSONObject o = new JSONObject();
			o.put("name", name);
			o.put("number", phoneNumber);
			array.put(o);
		}
		phones.close();

		return array;
	}

	public static int getStatusBarHeight(Context context) {
		int result = 0;
		// Looks up the platform's own status_bar_height dimension; an id of 0 means it is absent,
		// and the method then returns 0.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * Checks Wi-Fi first, then mobile, then whatever network is active, and returns true at the
	 * first one that reports connected.
	 */
	public static boolean hasNetworkConnection(Context mContext) {
		ConnectivityManager cm =
				(ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiNetwork != null && wifiNetwork.isConnected()) {
			return true;
		}

		NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobileNetwork != null && mobileNetwork.isConnected()) {
			return true;
		}

		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected()) {
			return true;
		}

		return false;
	}//hasNetworkConnection

	public static int getPixels(Context mContext, int pixelDp) {
		Resources r = mContext.getResources();
		// applyDimension scales by the display density, and the cast truncates: at density 1.5, 5
		// dp gives 7.5 and returns 7.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pixelDp, r.getDisplayMetrics());
		return (int) px;
	}

	/**
	 * Unlike the events above, displayMessage sends this action as a system broadcast through
	 * Context.sendBroadcast, not through the local manager.
	 */
	static final String DISPLAY_MESSAGE_ACTION =
			"com.google.android.gcm.demo.app.DISPLAY_MESSAGE";

	static final String EXTRA_MESSAGE = "message";

	/**
	 * Notifies UI to display a message.
	 *
	 * @param context application's context.
	 * @param message message to be displayed.
	 */
	static void displayMessage(Context context, String message) {
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}

	public static Date parseDate(String date, String format) {
		Date d = new Date(0);
		try {
			// Null, empty and unparseable input all return the epoch Date(0) rather than null, so
			// callers get a Date in every one of these cases.
			if (date == null || date.length() == 0) return d;
			d = new SimpleDateFormat(format).parse(date);
		} catch (ParseException e) {
		}
		return d;
	}

	public static String getFbHashKey(Context mContext) {
		PackageInfo info;
		try {
			info = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			// Only the first signature is hashed, because the return inside the loop ends it. The
			// SHA digest is Base64-encoded with the DEFAULT flag, which appends a newline. A
			// missing package, a missing algorithm or an empty signature array gives null.
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				String hashKey = Base64.encodeToString(md.digest(), Base64.DEFAULT);
				Log.d("Facebook Tag", hashKey);
				return hashKey;
			}
		} catch (PackageManager.NameNotFoundException e) {

		} catch (NoSuchAlgorithmException e) {

		}
		return null;
	}

	public static int convertDpToPixel(Context context, float dp){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// densityDpi over 160 gives the scale factor: at 480 dpi it is 3.0, so 10 dp becomes 30
		// px, and the cast truncates any fraction.
		float px = dp * (metrics.densityDpi / 160f);
		return (int) px;
	}

	public static String getStringFromAsset(Context mContext, String path) throws IOException{
		InputStream is = mContext.getAssets().open(path);
		// The buffer is sized by available() and filled by a single read call, then decoded with
		// the platform default charset.
		int size = is.available();

		byte[] buffer = new byte[size];
		is.read(buffer);
		is.close();
		return new String(buffer);
	}

}
