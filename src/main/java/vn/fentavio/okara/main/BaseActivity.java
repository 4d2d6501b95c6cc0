package vn.fentavio.okara.main;

import android.app.ProgressDialog;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Base of every screen: the loading dialog, analytics, and whether the screen is in front.
 */
public class BaseActivity extends FragmentActivity {
    protected boolean isLoading;
    protected boolean isLive;
    private ProgressDialog loadingDialog;

    @Override
    protected void onResume() {
        super.onResume();
        isLive = true;
        Tracker tracker = App.getInstance().getTracker(App.TrackerName.APP_TRACKER);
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
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
