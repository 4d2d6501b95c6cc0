package vn.fentavio.okara;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import vn.fentavio.okara.main.HomeActivity;

/**
 * Helpers shared by the job tests: start a screen, wait for the stand-in servers' replies.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {
    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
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

    public static void assertVisible(View view, boolean visible) {
        assertEquals(visible ? View.VISIBLE : View.GONE, view.getVisibility());
    }
}
