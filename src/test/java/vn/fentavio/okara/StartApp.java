/*
 * Renders the launcher screen at 480x800 with native graphics after two seconds of wall-clock
 * time, so that asynchronous loads can finish first. It prints each visible non-empty text
 * depth-first, then saves the frame as PNG.
 */
package vn.fentavio.okara;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (README): opens the launcher screen against the stand-in servers, prints the
 * texts it shows and writes its screenshot to target/start.png. Not a test: surefire runs it only
 * when asked with -Dtest=StartApp.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        Activity home = startHome();
        long end = System.currentTimeMillis() + 2000;
        // Waits on wall-clock time instead of a condition, so whatever has arrived within 2 s
        // appears in the output.
        waitFor(() -> System.currentTimeMillis() > end);
        View root = home.getWindow().getDecorView();
        System.out.println("== " + home.getClass().getSimpleName());
        printTexts(home.findViewById(android.R.id.content));
        // Measures exactly 480x800, matching the bitmap size below, so the whole layout fits in
        // the image.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth-first and skips a view that is not VISIBLE together with all its
     * children.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
