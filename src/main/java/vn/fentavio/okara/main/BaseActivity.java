/*
 * Base of the app's screens. Each screen registers for the back-home event on create and
 * unregisters on destroy; the event finishes every screen except MainActivity and HomeActivity.
 * isLive records whether the screen is in front, true from onResume until onPause. Each resume
 * sends a screen view to the analytics tracker, and the screen owns one loading dialog, made on
 * the first showLoading.
 */
package vn.fentavio.okara.main;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import vn.fentavio.okara.lib.XUtil;

/**
 * Base of every screen: the loading dialog, analytics, and whether the screen is in front.
 */
public class BaseActivity extends FragmentActivity {
    protected boolean isLoading;
    protected boolean isLive;
    /**
     * Made on first use and then reused. The user can't cancel it, so hideLoading must be called
     * to close it.
     */
    private ProgressDialog loadingDialog;

    /** The home buttons' event closes every screen above MainActivity. */
    private final BroadcastReceiver backHomeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!(BaseActivity.this instanceof MainActivity) && !(BaseActivity.this instanceof HomeActivity)) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and removed in onDestroy, so a screen hears the event for its
        // whole life, even while paused.
        XUtil.registerEventListener(this, backHomeReceiver, Constant.EVENT_BACK_HOME_ACTIVITY);
    }

    @Override
    protected void onDestroy() {
        XUtil.unregisterEventListener(this, backHomeReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isLive = true;
        Tracker tracker = App.getInstance().getTracker(App.TrackerName.APP_TRACKER);
        // The name defaults to the class's simple name; subclasses override getScreenName to
        // report another.
        tracker.setScreenName(getScreenName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onPause() {
        isLive = false;
        super.onPause();
    }

    public String getScreenName() {
        return getClass().getSimpleName();
    }

    public void sendEvent(String category, String action, String label) {
        App.getInstance().getTracker(App.TrackerName.APP_TRACKER).send(new HitBuilders.EventBuilder()
                .setCategory(category).setAction(action).setLabel(label).build());
    }

    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setCancelable(false);
        }
        isLoading = true;
        loadingDialog.show();
    }

    public void hideLoading() {
        isLoading = false;
        // Has no effect when the dialog was never made or is already closed, so extra calls do
        // nothing.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
