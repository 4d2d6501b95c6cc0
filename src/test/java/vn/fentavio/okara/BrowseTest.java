/*
 * Robolectric tests for the singers grid, with its paging, gender filter, search and back
 * handling, and for the categories and collections grids with their song search. Expected singer
 * ids are read from stubs/data/data.json in file order and compared with the adapter's items.
 * Waits go through AppTest.waitFor, and HomeTest.pause gives a superseded reply time to arrive.
 * The stale-reply checks rely on that reply being dropped rather than replacing the newer list.
 * browse() runs the same grid, tap, search and clear sequence for both categories and collections.
 */
package vn.fentavio.okara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import vn.fentavio.okara.main.CategoriesActivity;
import vn.fentavio.okara.main.CollectionActivity;
import vn.fentavio.okara.main.SingerActivity;
import vn.fentavio.okara.main.SongsActivity;
import vn.fentavio.okara.model.Singer;
import vn.fentavio.okara.view.EndlessGridView;

/** Singers, categories and collections screens (issue 6). */
public class BrowseTest extends AppTest {

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Lets the panel slide animations (300 ms) run to their end. */
    private static void idleAnimation() {
        // Ten steps of 50 ms move the clock 500 ms, past the 300 ms slide, and run the frames
        // posted along the way.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Items in the adapter now (AdapterView.getCount() lags until the next layout). */
    private static int count(AdapterView<?> view) {
        return view.getAdapter().getCount();
    }

    private static List<String> singerIds(AdapterView<?> grid) {
        // Reads ids in adapter order, so a comparison catches duplicates, gaps and reordering.
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < count(grid); i++) {
            ids.add(((Singer) grid.getAdapter().getItem(i)).getSingerId());
        }
        return ids;
    }

    /** The ids of the stand-in's singers of one gender (0 for all), in its order. */
    private static List<String> dataSingerIds(int gender) throws Exception {
        List<String> ids = new ArrayList<>();
        try (FileReader r = new FileReader("stubs/data/data.json")) {
            for (JsonElement s : JsonParser.parseReader(r).getAsJsonObject().getAsJsonArray("singers")) {
                // Gender 0 keeps every singer. Otherwise only singers whose gender field equals
                // the argument are kept.
                if (gender == 0 || s.getAsJsonObject().get("gender").getAsInt() == gender) {
                    ids.add(s.getAsJsonObject().get("singer_id").getAsString());
                }
            }
        }
        return ids;
    }

    private static Intent nextStarted(Activity a) {
        // peek waits without taking the intent. getNextStartedActivity then takes it, so a later
        // call sees the next start.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp") // a screen that a page of 20 singers overfills
    public void singersLoadTwentyAtATimeAndTapOpensSongs() throws Exception {
        SingerActivity a = start(SingerActivity.class, new Intent());
        EndlessGridView grid = a.findViewById(R.id.gridview);
        // Pages hold 20 singers.
        waitFor(() -> count(grid) == 20);
        assertFalse(grid.isEnded());
        assertVisible(a.findViewById(R.id.prgLoading), false);
        grid.showProgressBar(false); // the grid has no bar of its own: nothing to hide
        View first = grid.getChildAt(0);
        assertEquals("MINH KHANG", ((TextView) first.findViewById(R.id.tv_singer_name)).getText().toString());

        // the page does not fit on screen: nothing more is asked for until the user scrolls
        assertTrue(grid.getLastVisiblePosition() < 19);
        // scrolling to the end asks for the next page: 5 more, shorter than 20, so paging stops
        grid.setSelection(19);
        // 25 is the first page of 20 plus a page of 5.
        waitFor(() -> count(grid) == 25);
        assertTrue(grid.isEnded());
        // Both pages together match data.json in full and in order.
        assertEquals(dataSingerIds(0), singerIds(grid));

        grid.setSelection(0);
        // Scrolling back is applied on the next layout, so the test waits until child 0 is the
        // first item.
        waitFor(() -> grid.getFirstVisiblePosition() == 0 && grid.getChildCount() > 0);
        grid.getChildAt(0).findViewById(R.id.rl_bg).performClick();
        Intent songs = nextStarted(a);
        assertEquals(SongsActivity.class.getName(), songs.getComponent().getClassName());
        // The extras carry the id and the stored name, while the grid cell shows the name
        // upper-cased.
        assertEquals("1", songs.getStringExtra("singer_id"));
        assertEquals("Minh Khang", songs.getStringExtra("singer_name"));
    }

    @Test
    public void singersFilterByGender() throws Exception {
        SingerActivity a = start(SingerActivity.class, new Intent());
        EndlessGridView grid = a.findViewById(R.id.gridview);
        waitFor(() -> count(grid) == 20);
        a.findViewById(R.id.btn_filter).performClick();
        idleAnimation();
        // The filter panel is visible once the slide animation has run.
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_more).getVisibility());

        List<String> female = dataSingerIds(2);
        a.findViewById(R.id.btn_band).performClick(); // answered after female is asked: dropped
        a.findViewById(R.id.btn_female).performClick();
        HomeTest.pause(500);
        // If the band reply had replaced the list, it would no longer equal the female ids.
        waitFor(() -> singerIds(grid).equals(female));

        // Buttons are indexed by gender minus one, so male is 1, female is 2 and band is 3, the
        // same values data.json uses.
        int[] buttons = {R.id.btn_male, R.id.btn_female, R.id.btn_band};
        for (int g = 1; g <= 3; g++) {
            List<String> expected = dataSingerIds(g);
            a.findViewById(buttons[g - 1]).performClick();
            waitFor(() -> singerIds(grid).equals(expected));
            // one page shorter than 20 is the whole list
            assertTrue(grid.isEnded());
        }
        a.findViewById(R.id.btn_filter).performClick();
        idleAnimation();
        a.findViewById(R.id.btn_all).performClick();
        waitFor(() -> count(grid) == 20);
        // Going back to all reloads from the first page: 20 items, with paging still open.
        assertEquals(dataSingerIds(0).subList(0, 20), singerIds(grid));
        assertFalse(grid.isEnded());
    }

    @Test
    public void singersSearchStopsAtTotalAndOnEmptyPage() {
        SingerActivity a = start(SingerActivity.class, new Intent());
        EndlessGridView grid = a.findViewById(R.id.gridview);
        EditText search = a.findViewById(R.id.edt_search);
        waitFor(() -> count(grid) == 20);

        // "n" matches exactly 20 singers: a full page that reaches the total ends paging
        search.setText("a"); // answered after "n" is asked: dropped
        search.setText("n");
        HomeTest.pause(500);
        // The list ends after one page because 20 results reach the total, even though the page is
        // full.
        waitFor(grid::isEnded);
        assertEquals(20, count(grid));
        for (int i = 0; i < count(grid); i++) {
            // Every result contains n, ignoring case.
            assertTrue(((Singer) grid.getAdapter().getItem(i)).getTitle().toLowerCase().contains("n"));
        }

        search.setText("");
        // Clearing the search reloads the full list and reopens paging.
        waitFor(() -> !grid.isEnded() && count(grid) == 20);

        // no match: an empty page ends paging
        search.setText(""); // the whole list, answered after "zzz" is asked: dropped
        search.setText("zzz");
        HomeTest.pause(500);
        waitFor(grid::isEnded);
        // No match leaves an empty adapter, an ended grid and a hidden loading bar.
        assertEquals(0, count(grid));
        assertVisible(a.findViewById(R.id.prgLoading), false);
    }

    @Test
    public void singerIdExtraOpensThatSinger() {
        // A singer_id extra makes the screen fetch that singer and open its songs without any tap.
        SingerActivity a = start(SingerActivity.class, new Intent().putExtra("singer_id", "7"));
        Intent songs = nextStarted(a);
        assertEquals(SongsActivity.class.getName(), songs.getComponent().getClassName());
        assertEquals("7", songs.getStringExtra("singer_id"));
        assertEquals("Mai Phương Thảo", songs.getStringExtra("singer_name"));
        // This time the screen is left before the /singer/info reply comes, so when the reply
        // arrives nothing should start.
        SingerActivity left = leaveBeforeReply(SingerActivity.class, new Intent().putExtra("singer_id", "7"), "/singer/info");
        assertNull(shadowOf(left).getNextStartedActivity()); // left before the reply: nothing opens
    }

    @Test
    public void singersBackClosesPanelThenSearchThenScreen() {
        SingerActivity a = start(SingerActivity.class, new Intent());
        EndlessGridView grid = a.findViewById(R.id.gridview);
        EditText search = a.findViewById(R.id.edt_search);
        View panel = a.findViewById(R.id.rl_more);
        waitFor(() -> count(grid) == 20);
        search.performClick();
        search.setText("n");
        waitFor(grid::isEnded);
        a.findViewById(R.id.btn_filter).performClick();
        idleAnimation();
        assertEquals(View.VISIBLE, panel.getVisibility());

        // The first back closes the panel and keeps the search text.
        a.onBackPressed();
        idleAnimation();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertEquals("n", search.getText().toString());

        // The second back clears the search and reloads the full list, and the screen stays open.
        a.onBackPressed();
        assertEquals("", search.getText().toString());
        waitFor(() -> !grid.isEnded() && count(grid) == 20);
        assertFalse(a.isFinishing());

        // Only the third back finishes the screen.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /** Grid of the screen, tap opens songs with the id and title; search swaps in a song list. */
    private static void browse(Activity a, int gridId, int items, String idKey, String titleKey, String title,
            boolean clearButton) {
        AdapterView<?> grid = a.findViewById(gridId);
        AdapterView<?> list = a.findViewById(R.id.listview_search);
        // A non-zero child count means the grid has laid out, so getChildAt(1) below returns a
        // row.
        waitFor(() -> count(grid) == items && grid.getChildCount() > 0);
        assertVisible(list, false);
        // The second cell is expected to hold the item with id 2, whose id and title go into the
        // extras under the given keys.
        grid.getChildAt(1).performClick();
        Intent songs = nextStarted(a);
        assertEquals(SongsActivity.class.getName(), songs.getComponent().getClassName());
        assertEquals("2", songs.getStringExtra(idKey));
        assertEquals(title, songs.getStringExtra(titleKey));

        EditText search = a.findViewById(R.id.edt_search);
        search.setText("a");
        // Typing swaps the grid for the song search list once results arrive.
        waitFor(() -> count(list) > 1);
        assertVisible(list, true);
        assertVisible(grid, false);

        // Either the clear button or emptying the text brings the grid back at once, and it then
        // reloads to its full item count.
        if (clearButton) {
            a.findViewById(R.id.imv_clear_edittext).performClick();
        } else {
            search.setText("");
        }
        assertVisible(grid, true);
        assertVisible(list, false);
        waitFor(() -> count(grid) == items);
    }

    @Test
    public void categoriesGridTapAndSongSearch() {
        // Categories has four items and is cleared by emptying the text.
        browse(start(CategoriesActivity.class, new Intent()), R.id.grvCategories, 4, "cat_id", "cat_title",
                "Trữ Tình", false);
    }

    @Test
    public void collectionsGridTapAndSongSearch() {
        // Collections has three items and is cleared with the clear button.
        browse(start(CollectionActivity.class, new Intent()), R.id.grvCollection, 3, "collection_id",
                "collection_title", "Song Ca Hay Nhất", true);
    }
}
