/*
 * Holds the single Volley request queue. init must run before getRequestQueue, which returns null
 * until then, and calling init again replaces the queue.
 */
package vn.fentavio.okara.lib;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's one Volley queue.
 */
public class RequestManager {
    private static RequestQueue mRequestQueue;

    public static void init(Context context) {
        mRequestQueue = Volley.newRequestQueue(context);
    }

    public static RequestQueue getRequestQueue() {
        return mRequestQueue;
    }
}
