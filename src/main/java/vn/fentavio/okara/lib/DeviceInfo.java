/*
 * Static helpers that read device facts from the Android framework: model and OS names, screen
 * size and density, which storage to use for cache folders, and a persistent device identifier.
 * The identifier is computed once and then kept in DataStore under "deviceid", falling back from
 * Android ID to IMEI, then to a hashed MAC address, then to a random UUID. The has* methods
 * compare Build.VERSION.SDK_INT with release codes and guard calls that only exist from a given
 * API level.
 */
package vn.fentavio.okara.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.util.UUID;

public class DeviceInfo {
    private static final String TAG = "DeviceInfo";

    /**
     * startsWith is case-sensitive; for manufacturer "abc" and model "abc 5", only Capitalize("abc
     * 5") is returned, avoiding the brand twice.
     */
    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return StringHelper.Capitalize(model);
        } else {
            return StringHelper.Capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * On API 13 and above the size comes from getSize; older versions fall back to getWidth and
     * getHeight. Values are in pixels for the default display.
     */
    public static Point getScreenDemension(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point screen = new Point();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(screen);
        } else {
            screen.x = display.getWidth();
            screen.y = display.getHeight();
        }
        return screen;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Returns the raw dpi bucket value, for example 240 on a high-density screen, which
     * getDensityType can turn into a label.
     */
    public static int getDensity(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        return outMetrics.densityDpi;
    }


    /**
     * A saved id is reused as is. Otherwise the first usable source wins and is saved, so the
     * value stays the same across launches until DataStore is cleared.
     */
    public static String getDeviceIdentity(Context context) {
        String deviceId = DataStore.getInstance().getString("deviceid", "");
        if (deviceId.length() == 0) {
            XLog.d(TAG, "No deviceId.");
            deviceId = getAndroidID(context);
            // This specific Android ID value is treated as unusable and discarded, so the chain
            // moves on to the IMEI.
            if("9774d56d682e549c".equals(deviceId)) {
    			deviceId = null;
    		}

            if (deviceId == null) {
                try {
                    String imei = getImei(context);
                    // A null or empty IMEI, or any exception while reading it, leaves deviceId
                    // null for the next fallback.
                    if (imei != null && imei.length() > 0) {
                        deviceId = getImei(context);
                    } else {
                        deviceId = null;
                    }
                } catch (Exception e) {
                    XLog.e(TAG, "Can not get imei.");
                }
            }
            if (deviceId == null) {
                try {
                    String macAddress = getMacAddress(context);
                    if (macAddress != null && macAddress.length() > 0) {
                        // The MAC address is stored as its MD5 hash rather than as the raw value.
                        deviceId = StringHelper.md5(getMacAddress(context));
                    } else {
                        deviceId = null;
                    }
                } catch (Exception e) {
                    XLog.e(TAG, "Can not get mac address.");
                }
            }
            if (deviceId == null) {
                // Last resort: a random UUID, which stays stable only because it is saved below.
                deviceId = UUID.randomUUID().toString();
            }
            DataStore.getInstance().saveString("deviceid", deviceId).commit();
        }
        return deviceId;
    }

    public static String getImei(Context context) {
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return mTelephonyMgr.getDeviceId();
    }

    public static String getMacAddress(Context context) {
        WifiManager mWifiMgr;
        mWifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return mWifiMgr.getConnectionInfo().getMacAddress();
    }

    public static String getAndroidID(Context mAppContext) {
        return Settings.Secure.getString(mAppContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    
    /**
     * Before Gingerbread the framework call is not available, so storage counts as removable and
     * getDiskCacheDir depends only on the mount state.
     */
    public static boolean isExternalStorageRemovable() {
        if (DeviceInfo.hasGingerBread()) {
            return Environment.isExternalStorageRemovable();
        }
        return true;
    }
    
	/**
	 * Get the external app cache directory.
	 * 
	 * @param context
	 *            The context to use
	 * @return The external cache dir
	 */
	public static File getExternalCacheDir(Context context) {
	    // On Froyo and later the framework supplies the folder; otherwise the path is built under
	    // the external storage root from the package name.
	    if (DeviceInfo.hasFroyo()) {
	        return context.getExternalCacheDir();
	    }
	
	    // Before Froyo we need to construct the external cache dir ourselves
	    final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
	    return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
	}

    /**
     * Check if OS version has built-in external cache dir method.
     */
    public static boolean hasFroyo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    /**
     * Check if OS version has support for StrictMode.
     */
    public static boolean hasGingerBread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * Check if OS version is at least Gingerbread MR1.
     */
    public static boolean hasGingerBreadMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
    }

    /**
     * Check if OS version is at least Honeycomb.
     */
    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Check if OS version is at least Honeycomb MR1.
     */
    public static boolean hasHoneycombMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    /**
     * Check if OS version is at least Honeycomb MR2.
     */
    public static boolean hasHoneycombMR2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
    }

    /**
     * Check if OS version is at least Ice Cream Sandwich.
     */
    public static boolean hasICS() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Check if OS version is at least Ice Cream Sandwich MR1.
     */
    public static boolean hasICSMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    /**
     * Check if OS version is at least Jelly Bean.
     */
    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Check if OS version is at least Jelly Bean MR1.
     */
    public static boolean hasJellyBeanMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }


    /**
     * Checks from the newest level down so the first match is the highest one reached. For
     * example, SDK 15 fails hasJellyBean (16) and returns "Ice cream sandwich"; anything newer
     * than Jelly Bean also reports "Jelly bean".
     */
    public static String getOsName() {
    	if(hasJellyBean()) {
    		return "Jelly bean";
    	} else if(hasICS()) {
    		return "Ice cream sandwich";
    	} else if(hasHoneycomb()) {
    		return "Honeycomb";
    	} else if(hasGingerBread()) {
    		return "Gingerbread";
    	} else if(hasFroyo()) {
    		return "Froyo";
    	}
    	return "Eclair";
    }

    /**
     * Buckets by lower bound. For example, 200 dpi is below HIGH (240) and at least MEDIUM (160),
     * so it gives "medium"; anything under 160 is "low".
     */
    public static String getDensityType(int dpi) {
    	if(dpi >= DisplayMetrics.DENSITY_XXHIGH) {
    		return "xxhigh";
    	} else if(dpi < DisplayMetrics.DENSITY_XXHIGH && dpi >= DisplayMetrics.DENSITY_XHIGH) {
    		return "xhigh";
    	} else if(dpi < DisplayMetrics.DENSITY_XHIGH && dpi >= DisplayMetrics.DENSITY_HIGH) {
    		return "high";
    	} else if(dpi < DisplayMetrics.DENSITY_HIGH && dpi >= DisplayMetrics.DENSITY_MEDIUM) {
    		return "medium";
    	} else {
    		return "low";
    	}
    }
}
