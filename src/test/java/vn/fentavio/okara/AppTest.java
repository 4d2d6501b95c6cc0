package vn.fentavio.okara;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.android.volley.RequestQueue;

import com.facebook.AccessToken;
import com.facebook.share.widget.ShareDialog;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

import stubs.server.StubServer;
import vn.fentavio.okara.lib.RequestManager;
import vn.fentavio.okara.main.HomeActivity;

/**
 * Helpers shared by the job tests: start a screen, wait for the stand-in servers' replies.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {
    private static final List<Map<String, String>> UPLOADS = StubServer.startForApp().uploads;
    private int uploadsBefore;

    /** Counts the uploads from here on, and starts logged out of Facebook with nothing shared. */
    @Before
    public void startClean() {
        uploadsBefore = UPLOADS.size();
        ShareDialog.SHARED.clear();
        AccessToken.setCurrentAccessToken(null);
    }

    /** The form fields of the i-th upload the stand-in server got during this test. */
    public Map<String, String> upload(int i) {
        return UPLOADS.get(uploadsBefore + i);
    }

    public int uploadCount() {
        return UPLOADS.size() - uploadsBefore;
    }

    /** Idles the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(java.util.function.BooleanSupplier condition) {
        waitFor(condition, 10000);
    }

    public static void waitFor(java.util.function.BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Still false after " + ms + " ms");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static HomeActivity startHome() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Starts the screen and leaves it before any reply comes; returns once the reply to path is in. */
    public static <T extends Activity> T leaveBeforeReply(Class<T> screen, Intent intent, String path) {
        RequestQueue queue = RequestManager.getRequestQueue();
        queue.stop(); // the requests wait in the queue
        ActivityController<T> left = Robolectric.buildActivity(screen, intent).setup().pause().stop().destroy();
        boolean[] replied = {false};
        queue.addRequestFinishedListener(r -> replied[0] |= r.getUrl().contains(path));
        queue.start();
        waitFor(() -> replied[0]);
        return left.get();
    }

    public static void assertVisible(View view, boolean visible) {
        assertEquals(visible ? View.VISIBLE : View.GONE, view.getVisibility());
    }
}
