/*
 * Static logging calls named by level letter (d, i, v, w, e), each with a message-only and a
 * tag-plus-message form, plus an exception hook; TAG is the public default tag name.
 */
package vn.fentavio.okara.lib;

// Logging is disabled: every method is a no-op.
public class XLog {
	public static final String TAG = "XLog";

	public static void d(String msg) {
	}

	public static void d(String tag, String msg) {
	}

	public static void i(String msg) {
	}

	public static void i(String tag, String msg) {
	}

	public static void v(String msg) {
	}

	public static void v(String tag, String msg) {
	}

	public static void w(String msg) {
	}

	public static void w(String tag, String msg) {
	}

	public static void e(String msg) {
	}

	public static void e(String tag, String msg) {
	}
	public static void printStackTrace(Exception e){
	}

}
