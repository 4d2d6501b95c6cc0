/*
 * Exercises the song-browsing screens: SongsActivity by category, singer, collection or song id,
 * plus SearchActivity, TopSongsActivity and SingerDetailsActivity. Helpers start a screen with
 * string extras given in pairs, read the song ids a list shows once enough rows arrive, drag a
 * list to its end, and tap a row and a record-dialog button. The checks cover list order, paging
 * up to the total, and search typing where only the last query's reply is listed. They also cover
 * opening karaoke or recording screens with the tapped song, and analytics hits read from App's
 * trackers.
 */
package vn.fentavio.okara;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import vn.fentavio.okara.main.App;
import vn.fentavio.okara.main.KaraokeActivity;
import vn.fentavio.okara.main.SearchActivity;
import vn.fentavio.okara.main.SingerDetailsActivity;
import vn.fentavio.okara.main.SongRecordV2Activity;
import vn.fentavio.okara.main.SongsActivity;
import vn.fentavio.okara.main.TopSongsActivity;
import vn.fentavio.okara.main.VideoRecordV2Activity;
import vn.fentavio.okara.model.Song;
import vn.fentavio.okara.view.EndlessListView;

/** Issue 5: browsing and searching songs. */
public class HomeSongsTest extends AppTest {

    @After
    public void stopCanned() {
        // Stops any queue that HomeTest.answer installed. The queue is static, so a new HomeTest
        // only serves to call the method.
        new HomeTest().stopCanned();
    }

    static <T extends Activity> T start(Class<T> screen, String... extras) {
        Intent intent = new Intent(App.getInstance(), screen);
        // Extras come as key, value pairs: start(X, "cat_id", "1") puts cat_id = 1. An odd count
        // throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static EndlessListView list(Activity activity) {
        return activity.findViewById(R.id.listview);
    }

    /** The song ids the list shows, once its first reply is in. */
    static List<String> shown(Activity activity, int atLeast) {
        // Waits for the list to exist and hold at least atLeast adapter rows.
        waitFor(() -> list(activity) != null && list(activity).getAdapter().getCount() >= atLeast);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame: the list lays out its rows
        List<String> ids = new ArrayList<>();
        // The last adapter row is skipped: a count of 8 gives 7 ids, so callers pass one more than
        // the number of songs they expect.
        for (int i = 0; i < list(activity).getAdapter().getCount() - 1; i++) {
            ids.add(((Song) list(activity).getItemAtPosition(i)).getSong_id());
        }
        return ids;
    }

    /** Drags the list upwards, as a finger does, until its last row shows. */
    static void scrollToEnd(EndlessListView list) {
        // Presses at y 250 and moves 10 px every 10 ms down to -5000, far past any row height,
        // then lifts. The shared time t keeps the events in order.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 250, 0));
        for (int y = 240; y > -5000; y -= 10) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 50, -5000, 0));
    }

    /** Taps a row, then a button of the record dialog; checks the started screen got that row's song. */
    static Intent pickRecording(Activity activity, int row, int button) {
        // getChildAt counts laid-out children, so row is a position on screen; the frame idled in
        // shown lays them out.
        View rowView = list(activity).getChildAt(row);
        rowView.findViewById(R.id.rl_bg).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Rows show the title in upper case, so the song's title is upper-cased before comparing.
        assertEquals(((TextView) rowView.findViewById(R.id.lbl_song_title)).getText().toString(),
                ((Song) intent.getSerializableExtra("song")).getTitle().toUpperCase());
        return intent;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, String>> hits() throws Exception {
        // Reads App's private mTrackers map by reflection. It returns the hits of the APP_TRACKER
        // entry, each a map from parameter name to value, such as &ea for action and &ec for
        // category.
        Field f = App.class.getDeclaredField("mTrackers");
        f.setAccessible(true);
        return ((Map<App.TrackerName, Tracker>) f.get(App.getInstance())).get(App.TrackerName.APP_TRACKER).hits;
    }

    @Test
    public void categoryShowsTitleAndItsSongs() {
        SongsActivity songs = start(SongsActivity.class, "cat_id", "1", "cat_title", "Nhạc Trẻ");
        assertEquals("Nhạc Trẻ", ((TextView) songs.findViewById(R.id.title)).getText().toString());
        // Seven songs, so eight adapter rows, after which the list reports it has ended.
        assertEquals(List.of("109", "121", "117", "105", "125", "113", "101"), shown(songs, 8));
        assertTrue(list(songs).isEnded());
    }

    @Test
    public void searchModeSearchesClearsAndLeaves() throws Exception {
        SongsActivity songs = start(SongsActivity.class, "singer_id", "2", "singer_name", "Thu Hà");
        shown(songs, 3);
        EditText edit = songs.findViewById(R.id.edt_search);
        // Touching the search field sends a hit with action Search and category Songs.
        edit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(hits().stream().anyMatch(h -> "Search".equals(h.get("&ea")) && "Songs".equals(h.get("&ec"))));
        edit.setText("Nắng");
        // Typing lists the matching songs; clearing the field lists the singer's two songs again.
        assertEquals(List.of("103", "122"), shown(songs, 3));
        songs.findViewById(R.id.imv_clear_edittext).performClick();
        assertEquals("", edit.getText().toString());
        assertEquals(List.of("119", "102"), shown(songs, 3));
        songs.onBackPressed();
        // After back, search mode is off and the screen is finishing.
        assertFalse(ReflectionHelpers.getField(songs, "isInSearchMode"));
        assertTrue(songs.isFinishing());
    }

    @Test
    public void singNowOpensKaraokeAndSongIdOpensThatSong() {
        SongsActivity songs = start(SongsActivity.class, "cat_id", "2", "cat_title", "Trữ Tình");
        songs.findViewById(R.id.btn_sing_now).performClick();
        assertEquals(KaraokeActivity.class.getName(), shadowOf(songs).getNextStartedActivity().getComponent().getClassName());
        // With a song_id extra the screen fetches that song, then opens karaoke with it and
        // state_karaoke 1.
        SongsActivity withSong = start(SongsActivity.class, "song_id", "103");
        waitFor(() -> shadowOf(withSong).peekNextStartedActivity() != null);
        Intent karaoke = shadowOf(withSong).getNextStartedActivity();
        assertEquals(KaraokeActivity.class.getName(), karaoke.getComponent().getClassName());
        assertEquals("103", ((Song) karaoke.getSerializableExtra("song")).getSong_id());
        assertEquals(1, karaoke.getIntExtra("state_karaoke", 0));
        SongsActivity left = leaveBeforeReply(SongsActivity.class,
                new Intent(App.getInstance(), SongsActivity.class).putExtra("song_id", "103"), "/song/details");
        assertNull(shadowOf(left).getNextStartedActivity()); // left before the reply: nothing opens
    }

    @Test
    public void unknownSongIdOpensNothing() throws Exception {
        // A null body lets the real reply for song 999 through. Waiting for delivered makes sure
        // the reply was handed over before checking that nothing opened.
        HomeTest.answer("/song/details", null);
        SongsActivity songs = start(SongsActivity.class, "song_id", "999");
        waitFor(() -> HomeTest.delivered > 0);
        assertNull(shadowOf(songs).getNextStartedActivity());
    }

    @Test
    public void songRowAsksAudioOrVideo() {
        SongsActivity songs = start(SongsActivity.class, "collection_id", "2", "collection_title", "Song Ca");
        shown(songs, 2);
        // Row 0 with the audio button opens the audio recorder; row 1 with the video button opens
        // the video recorder.
        Intent audio = pickRecording(songs, 0, R.id.rl_btn_popup_record_audio);
        assertEquals(SongRecordV2Activity.class.getName(), audio.getComponent().getClassName());
        Intent video = pickRecording(songs, 1, R.id.rl_btn_popup_record_video);
        assertEquals(VideoRecordV2Activity.class.getName(), video.getComponent().getClassName());
    }

    @Test
    public void searchScreenSearchesExtraThenEachQuery() {
        SearchActivity search = start(SearchActivity.class, "search", "Mưa");
        // The search extra is searched as soon as the screen starts.
        assertEquals(List.of("101", "116"), shown(search, 3));
        SearchView view = search.findViewById(R.id.search_view);
        view.setQuery("Nắng", true);
        waitFor(() -> list(search).getItemAtPosition(0) instanceof Song // the new list starts empty
                && ((Song) list(search).getItemAtPosition(0)).getSong_id().equals("103"));
        assertEquals(List.of("103", "122"), shown(search, 3));
    }

    @Test
    public void topSongsPageUntilTotalAndSearch() {
        TopSongsActivity top = start(TopSongsActivity.class);
        // The first page has 20 songs, topped by 118. Dragging to the end loads up to 25, and then
        // the list ends.
        List<String> first = shown(top, 21);
        assertEquals(20, first.size());
        assertEquals("118", first.get(0));
        scrollToEnd(list(top));
        assertEquals(25, shown(top, 26).size());
        assertTrue(list(top).isEnded());
        EditText edit = top.findViewById(R.id.edt_search);
        edit.setText("Mưa");
        assertEquals(List.of("101", "116"), shown(top, 3));
        edit.setText(""); // the top list, then two queries: only the last one's reply is listed
        edit.setText("Nắng");
        edit.setText("Mưa C");
        // One second of wall time, so replies to the earlier queries have arrived and could have
        // been listed.
        HomeTest.pause(1000);
        assertEquals(List.of("101"), shown(top, 2));
    }

    @Test
    public void topSongsBlankSearchHidesSpinner() {
        TopSongsActivity top = start(TopSongsActivity.class);
        shown(top, 21);
        ((EditText) top.findViewById(R.id.edt_search)).setText(""); // opens the search list, with nothing to ask
        // Once the looper is idle the spinner is hidden, even though there was no query to send.
        shadowOf(Looper.getMainLooper()).idle();
        assertVisible(top.findViewById(R.id.prgLoading), false);
    }

    @Test
    public void emptyPageEndsPaging() throws Exception {
        // An empty page ends paging even though total says 30; the adapter then holds only its
        // extra row.
        HomeTest.answer("/song/top", "{\"total\":30,\"data\":[]}");
        TopSongsActivity top = start(TopSongsActivity.class);
        waitFor(() -> list(top).isEnded());
        assertTrue(list(top).isEnded());
        assertEquals(0, list(top).getAdapter().getCount() - 1);
    }

    @Test
    public void staleSearchReplyIsDropped() {
        SongsActivity songs = start(SongsActivity.class, "cat_id", "1", "cat_title", "Nhạc Trẻ");
        EditText edit = songs.findViewById(R.id.edt_search);
        // "Mư" lists results first. Then three quick edits, and after 1.5 s only the last query's
        // song, 101, remains.
        edit.setText("Mư");
        shown(songs, 3);
        edit.setText(""); // the category's list, asked without "q": dropped too
        edit.setText("Nắng");
        edit.setText("Mưa C");
        HomeTest.pause(1500);
        assertEquals(List.of("101"), shown(songs, 2));
    }

    @Test
    public void singerDetailsListsSongsAndAsksRecording() {
        SingerDetailsActivity singer = start(SingerDetailsActivity.class, "singer_id", "2");
        assertEquals(List.of("119", "102"), shown(singer, 3));
        Intent video = pickRecording(singer, 1, R.id.rl_btn_popup_record_video);
        assertEquals(VideoRecordV2Activity.class.getName(), video.getComponent().getClassName());
        // The back button finishes the singer screen.
        singer.findViewById(R.id.btn_back).performClick();
        assertTrue(singer.isFinishing());
    }
}
