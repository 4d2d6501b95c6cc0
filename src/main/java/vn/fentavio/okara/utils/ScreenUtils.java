package vn.fentavio.okara.utils;

import android.app.Activity;
import android.graphics.Point;

import vn.fentavio.okara.lib.DeviceInfo;

/**
 * The longer and the shorter side of the screen, in pixels.
 */
public class ScreenUtils {

	public static int getMaxDimention(Activity activity) {
		Point screen = DeviceInfo.getScreenDemension(activity);
		return Math.max(screen.x, screen.y);
	}

	public static int getMinDimention(Activity activity) {
		Point screen = DeviceInfo.getScreenDemension(activity);
		return Math.min(screen.x, screen.y);
	}
}
