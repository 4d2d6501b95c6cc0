/*
 * Runs KaraokeActivity under Robolectric against a live song API whose base URL comes from the
 * okara.api system property. It checks singing, lyric timing, playback controls, the playlist
 * overlay, background changes, recording and lyric parsing. setUp gives every media source an 8000
 * ms beat and every AudioRecord a silent source paced to real time. Each test fetches its expected
 * songs with songs(), starts the activity through start(), then waits until the private
 * mediaPlayer field is playing before it asserts. play() advances the main looper's clock without
 * waiting, while sleep() lets real time pass for background threads such as the recorder.
 */
package vn.fentavio.okara;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import vn.fentavio.okara.database.DbConnection;
import vn.fentavio.okara.lib.*;
import vn.fentavio.okara.main.*;
import vn.fentavio.okara.model.*;
import vn.fentavio.okara.view.*;

public class KaraokeTest extends AppTest {
    /**
     * Set by start(), or directly in backgroundChangesWithFade; tearDown uses it to destroy
     * whichever activity the test left running.
     */
    private ActivityController<KaraokeActivity> controller;
    private KaraokeActivity activity;

    @Before
    public void setUp() {
        // The beat: 8 s, prepared at once. The microphone: silence at 44100 Hz, in real time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        // Reads never fail and always report the full size; each read sleeps size/88 ms, so a read
        // of 8800 bytes takes 100 ms.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buf, int off, int size, boolean blocking) {
                sleep(size / 88);
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        // Null when a test fails before start(); otherwise the activity goes through pause, stop
        // and destroy, so each test leaves its activity destroyed.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Songs from the stand-in API, links included. */
    static List<Song> songs(String query) throws Exception {
        // The base URL and the query are joined as they are, so the query must bring its own
        // leading ? or /path; each item of the response's data array is mapped onto Song with
        // Gson.
        try (Reader in = new InputStreamReader(new URL(System.getProperty("okara.api") + "/song" + query).openStream(), "UTF-8")) {
            List<Song> songs = new ArrayList<>();
            new Gson().fromJson(in, JsonObject.class).getAsJsonArray("data").forEach(e -> songs.add(new Gson().fromJson(e, Song.class)));
            return songs;
        }
    }

    private void start(Intent intent) {
        // setup() runs the lifecycle up to resumed and visible, so the activity starts loading its
        // song at once.
        controller = Robolectric.buildActivity(KaraokeActivity.class, intent).setup();
        activity = controller.get();
    }

    private Intent sing(Song song) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KaraokeActivity.class);
        // Without a song extra the activity has to pick a song itself, which the tests using
        // sing(null) check.
        return song == null ? intent : intent.putExtra("song", song);
    }

    private MediaPlayer player() { // the beat
        // Read from the activity's private field; it is null until the activity creates its
        // player, which is why waitPlaying checks for null first.
        return ReflectionHelpers.getField(activity, "mediaPlayer");
    }

    private void waitPlaying() {
        // The assertion after the wait fails the test if the wait ended without the beat playing.
        waitFor(() -> player() != null && player().isPlaying());
        assertTrue(player().isPlaying());
    }

    private static void play(long ms) {
        // Runs the timers and animations due in the next ms milliseconds of the main looper's
        // clock, without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void sleep(long ms) {
        // Real time passes for background threads, while the main looper's clock stays where it
        // is.
        LockSupport.parkNanos(ms * 1000000);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void singsSongWithTimedLyrics() throws Exception {
        // The beats folder of the disk cache, read through its private dirBeats field.
        File dir = ReflectionHelpers.getField(DiskKaraokeCache.getInstance(RuntimeEnvironment.getApplication()), "dirBeats");
        for (File f : dir.exists() ? dir.listFiles() : new File[0]) f.delete(); // so the beat downloads
        Song song = songs("?limit=1").get(0);
        start(sing(song));
        waitPlaying();
        ProgressWheel wheel = activity.findViewById(R.id.progressbarwheel);
        // The wheel has reached 100% and hidden by the time the beat plays.
        assertEquals("100%", wheel.getText());
        assertVisible(wheel, false);
        assertEquals(song.getTitle() + " - " + song.getSinger_names(), text(R.id.tv_title_karaoke));
        // The 8000 ms beat from setUp shows as 00:08.
        assertEquals("00:08", text(R.id.lbl_time_duration));
        View countdown = activity.findViewById(R.id.kok_countdown);
        play(500);
        assertEquals(1, (int) ReflectionHelpers.getField(countdown, "num")); // 500 ms before the first line
        play(1000);
        // At 1500 ms the countdown has reached zero and the first two lyric lines are shown.
        assertEquals(0, (int) ReflectionHelpers.getField(countdown, "num"));
        KaraokeTextView line1 = activity.findViewById(R.id.kok_line_1);
        KaraokeTextView line2 = activity.findViewById(R.id.kok_line_2);
        assertEquals("Chiều nay mưa rơi", line1.getLine().getText());
        assertEquals("Phố xưa vắng em", line2.getLine().getText());
        assertEquals("00:01", text(R.id.lbl_time_elapsed));
        // The bounds 175 and 187 are 1400 and 1500 of 8000 ms scaled to 1000: 1500 × 1000 / 8000 =
        // 187.5, truncated to 187.
        int progress = ((SeekBar) activity.findViewById(R.id.skb_recording_progress)).getProgress();
        assertTrue(progress > 175 && progress <= 187); // 1500 of 8000 ms, refreshed every 50 ms
        // At 1500 ms "Chiều " is sung and a quarter of "nay " (1400 + 400 ms).
        line1.draw(new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)));
        float sung = line1.getPaint().measureText("Chiều ") + line1.getPaint().measureText("nay ") / 4;
        // The highlighted width is computed while drawing, so the draw call above must come first;
        // 0.5 px allows for rounding.
        assertEquals(sung, line1.getHighligtedWidth(), 0.5f);
        KaraokeTextView unlaid = new KaraokeTextView(activity); // a line set before layout draws too
        // This view reads time from the same player, so both views must agree at the same instant.
        unlaid.setPlayer(player());
        unlaid.setLine(line1.getLine());
        unlaid.draw(new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)));
        assertEquals(sung, unlaid.getHighligtedWidth(), 0.5f);
        play(1500); // 3000 ms: the second line is current, in the second view
        // Index 1 is the second lyric line, now held by the second view.
        assertEquals(1, line2.getLine().getIndex());
    }

    @Test
    public void noSongAndNoSelectedSingsFirstTopSong() throws Exception {
        // ordering=1 asks for the top list; its first song is the one the activity should choose.
        Song top = songs("?ordering=1&limit=1").get(0);
        assertTrue(App.getInstance().getListSongs().isEmpty()); // nothing selected
        start(sing(null));
        waitPlaying();
        assertEquals(top.getTitle() + " - " + top.getSinger_names(), text(R.id.tv_title_karaoke));
    }

    @Test
    public void offlineSongPlaysFromLocalFiles() throws Exception {
        Song song = songs("?limit=1").get(0);
        start(sing(song)); // downloads it
        waitPlaying();
        // The beat file used by the first, online run, read from the private beat field.
        File downloaded = ReflectionHelpers.getField(activity, "beat");
        // The first activity is torn down before the network is removed, so the second run starts
        // offline.
        controller.pause().stop().destroy();
        android.net.ConnectivityManager cm = activity.getSystemService(android.net.ConnectivityManager.class);
        // Clearing Wi-Fi, mobile and the active network makes the device look offline.
        shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no song extra and no network, the activity should sing the offline song from the
        // same file it downloaded.
        App.getInstance().setListSongOffline(new ArrayList<>(List.of(song)));
        start(sing(null));
        waitPlaying();
        assertEquals(downloaded, ReflectionHelpers.getField(activity, "beat"));
    }

    @Test
    public void pauseAndPlay() throws Exception {
        start(sing(songs("?limit=1").get(0)));
        waitPlaying();
        View button = activity.findViewById(R.id.rl_stop_record);
        // The first click pauses the beat and shows the play image; the second resumes it and
        // shows the pause image.
        button.performClick();
        assertFalse(player().isPlaying());
        // getDrawable gives a new object on each call, so the shared constant states are compared
        // instead.
        assertEquals(activity.getDrawable(R.drawable.btn_play).getConstantState(), button.getBackground().getConstantState());
        button.performClick();
        assertTrue(player().isPlaying());
        assertEquals(activity.getDrawable(R.drawable.btn_pause).getConstantState(), button.getBackground().getConstantState());
    }

    @Test
    public void nextSingsNextSelectedSong() throws Exception {
        ArrayList<Song> selected = new ArrayList<>(songs("?limit=2"));
        // The selected songs go into both the database playlist and the in-memory list, which the
        // next button must keep in step.
        new DbConnection(RuntimeEnvironment.getApplication()).addPlaylist(selected);
        App.getInstance().setListSongs(selected);
        Song second = selected.get(1);
        start(sing(null));
        waitPlaying();
        // Next drops the current, first song; afterwards only the second remains, in memory and in
        // the database.
        click(R.id.rl_next_song);
        waitPlaying();
        assertEquals(List.of(second), App.getInstance().getListSongs());
        assertEquals(List.of(second), new DbConnection(activity).getAllSongList());
        assertTrue(text(R.id.tv_title_karaoke).startsWith(second.getTitle()));
    }

    @Test
    public void endShowsPointPanel() throws Exception {
        Song song = songs("?limit=1").get(0);
        start(sing(song));
        waitPlaying();
        assertVisible(activity.findViewById(R.id.rl_point), false);
        // 8100 ms passes the end of the 8000 ms beat by 100 ms, which stops playback and shows the
        // score panel.
        play(8100);
        assertFalse(player().isPlaying());
        assertVisible(activity.findViewById(R.id.rl_point), true);
        assertEquals(song.getTitle(), text(R.id.tv_song_title));
        assertEquals(song.getSinger_names(), text(R.id.tv_singer));
    }

    /** Touches the search box, then leaves search; each fade takes 400 ms. */
    private void searchAndBack() {
        // A bare ACTION_DOWN at (1, 1) is enough to open search; 500 ms lets the 400 ms fade
        // finish.
        activity.findViewById(R.id.edt_search).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        play(500);
        // Back out of search, then another 500 ms for that fade.
        click(R.id.btn_back_playlist);
        play(500);
    }

    @Test
    public void playlistOverlay() throws Exception {
        // Two selected songs, so the selected list has a second row to tap.
        App.getInstance().setListSongs(new ArrayList<>(songs("?limit=2")));
        start(sing(null));
        waitPlaying();
        click(R.id.btn_list_song);
        click(R.id.btn_selected); // tapping the second selected song sings it
        ListView selected = activity.findViewById(R.id.listview_playlist);
        searchAndBack(); // leaving search shows the list again
        assertEquals(View.VISIBLE, selected.getVisibility());
        // Row 1 is built through the adapter and its title clicked, which should start the second
        // selected song.
        selected.getAdapter().getView(1, null, selected).findViewById(R.id.ll_title).performClick();
        waitPlaying();
        assertTrue(text(R.id.tv_title_karaoke).startsWith(App.getInstance().getListSongs().get(1).getTitle()));

        // Top 100: 10 at a time, until a page comes back empty (the stand-in has 25 songs).
        click(R.id.btn_list_song);
        click(R.id.btn_back_playlist);
        click(R.id.btn_top_100);
        EndlessListView top = activity.findViewById(R.id.listview_playlist_top_songs);
        // The first page has arrived once more than the load-more row is listed.
        waitFor(() -> top.getAdapter().getCount() > 1);
        assertEquals(10 + 1, top.getAdapter().getCount()); // + the load-more row
        // The first row must match the first song of the top ordering.
        assertEquals(songs("?ordering=1&limit=1").get(0), top.getAdapter().getItem(0));
        // After the first page, flings load 10 and then 5 more, and a third gets an empty page
        // that ends the list, so five tries are enough.
        for (int page = 0; page < 5 && !top.isEnded(); page++) { // the user flings to the bottom
            int count = top.getAdapter().getCount();
            top.onScrollStateChanged(top, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
            // Reports the last three rows as visible, the first of them at count − 3, so the list
            // sees that the bottom was reached.
            top.onScroll(top, count - 3, 3, count);
            waitFor(() -> top.getAdapter().getCount() > count || top.isEnded());
        }
        // All 25 songs plus the load-more row.
        assertEquals(25 + 1, top.getAdapter().getCount());
        // Going into search and back must restore the top list, not the selected list.
        searchAndBack();
        assertEquals(View.VISIBLE, top.getVisibility());
        // "Sing next" puts a row first in the selected list, "Add" appends it.
        top.getAdapter().getView(5, null, top).findViewById(R.id.tv_priority).performClick();
        assertEquals(top.getAdapter().getItem(5), App.getInstance().getListSongs().get(0));
        top.getAdapter().getView(6, null, top).findViewById(R.id.tv_select).performClick();
        // The selected list held two songs plus the one put first, so the appended song lands at
        // index 3.
        assertEquals(top.getAdapter().getItem(6), App.getInstance().getListSongs().get(3));

        // Search: only the latest query's answer is listed; a row sings.
        EditText search = activity.findViewById(R.id.edt_search);
        search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        play(500);
        ListView results = activity.findViewById(R.id.listview_playlist_search);
        assertEquals(View.VISIBLE, results.getVisibility());
        // Two queries in a row; the first one's answer must not replace the second one's.
        search.setText("mưa");
        search.setText("tuổi");
        // The expected results for the second query, percent-encoded, with the same ordering and
        // page size as the screen uses.
        List<Song> expected = songs("/search?q=tu%E1%BB%95i&ordering=0&limit=10");
        waitFor(() -> results.getAdapter().getCount() > expected.size());
        sleep(300);
        waitFor(() -> true); // a late answer to the older query would land now
        // Every result of the second query plus the load-more row.
        assertEquals(expected.size() + 1, results.getAdapter().getCount());
        assertEquals(expected.get(0), results.getAdapter().getItem(0));
        results.getAdapter().getView(0, null, results).performClick();
        waitPlaying();
        assertTrue(text(R.id.tv_title_karaoke).startsWith(expected.get(0).getTitle()));
        // Picking a result closes the playlist overlay.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ll_playlist).getVisibility());
    }

    @Test
    public void backgroundChangesWithFade() throws Exception {
        // Built without setup, so the private timer period can be set before any lifecycle call
        // runs.
        controller = Robolectric.buildActivity(KaraokeActivity.class, sing(songs("?limit=1").get(0)));
        activity = controller.get();
        ReflectionHelpers.setField(activity, "timerBgPerios", 1000L); // every second, not every 15
        controller.setup();
        waitPlaying();
        ImageView back = activity.findViewById(R.id.bg_behide);
        waitFor(() -> back.getDrawable() != null); // set when the front view's fade-in ends
        assertNotNull(((ImageView) activity.findViewById(R.id.bg)).getDrawable());
        // Each of the three backgrounds must have been saved at the path BackgroundImageManager
        // gives for its URL.
        for (String name : new String[]{"bg1", "bg2", "bg3"}) {
            String url = System.getProperty("okara.api") + "/media/" + name + ".png";
            assertTrue(name, new File(BackgroundImageManager.getInstance(activity).getPath(url)).exists());
        }
    }

    @Test
    public void recordsWhileSingingThenOpensSave() throws Exception {
        Song song = songs("?limit=1").get(0);
        // state_karaoke 1 starts the activity in recording mode, alongside the beat.
        start(sing(song).putExtra("state_karaoke", 1));
        waitPlaying();
        // 1.5 s of real time, so the recorder thread reads about 1.5 s of silence from setUp's
        // source.
        sleep(1500);
        click(R.id.rl_stop_record);
        // Stopping a recording opens RecordSaveActivity with the song and both file paths.
        Intent save = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordSaveActivity.class.getName(), save.getComponent().getClassName());
        assertEquals(song, save.getSerializableExtra("song"));
        File beat = new File(save.getStringExtra("path_beat"));
        File rec = new File(save.getStringExtra("path_rec"));
        // The recording sits beside the beat and has _record before .mp3, so a.mp3 gives
        // a_record.mp3.
        assertEquals(new File(beat.getParent(), beat.getName().replace(".mp3", "_record.mp3")), rec);
        assertMp3(rec, 3); // MPEG-1 at 44100 Hz
    }

    /** The first frame header: Layer III of the given MPEG version, at its first sample rate. */
    private static void assertMp3(File file, int version) throws Exception {
        byte[] h = new byte[4];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.readFully(h);
        }
        // The 11 sync bits of an MPEG audio frame must all be set: the first byte and the top
        // three bits of the second give 0xFFE.
        assertEquals(0xFFE, ((h[0] & 0xFF) << 4) | ((h[1] & 0xE0) >> 4));
        // Bits 4–3 of the second byte hold the MPEG version.
        assertEquals(version, (h[1] >> 3) & 3);
        // Bits 2–1 hold the layer, where 1 means Layer III.
        assertEquals(1, (h[1] >> 1) & 3);
        // Bits 3–2 of the third byte are the sample-rate index; 0 is the first rate of the
        // version.
        assertEquals(0, (h[2] >> 2) & 3);
    }

    @Test
    public void invalidWordEndsItsLine() throws Exception {
        // The second word has no text and zero duration, so the line is marked invalid and its
        // words stop before it; the word "c" after it is dropped too.
        KaraokeLine line = new KaraokeLyric(new JSONArray("[{startSentence:1000,sentence:'a b c',words:[{start:1000,"
                + "duration:200,text:'a '},{start:1200,duration:0,text:''},{start:1400,duration:200,text:'c'}]}]")).getLines().get(0);
        assertFalse(line.isValid());
        assertEquals(1, line.getWords().size());
        assertEquals("a ", line.getWords().get(0).getText());
    }
}
