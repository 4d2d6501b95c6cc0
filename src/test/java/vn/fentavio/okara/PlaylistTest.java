/*
 * Drives the featured list in MainActivity, the selected list in SongListActivity and
 * SongOfflineActivity under Robolectric. It checks that App's in-memory lists and the DbConnection
 * tables change together. Tests open a row's dialog with menu() or its slide-in panel with more(),
 * press a button, then read the next started intent with assertSings, or read the lists and the
 * database rows. Downloads finish later, so tests wait on App's offline list and then use
 * assertOfflineFiles to check the stored file paths. Songs made by song() carry fields derived
 * from their id, so what is read back can be compared field by field.
 */
package vn.fentavio.okara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import vn.fentavio.okara.database.DataBaseHelper;
import vn.fentavio.okara.database.DbConnection;
import vn.fentavio.okara.main.App;
import vn.fentavio.okara.main.KaraokeActivity;
import vn.fentavio.okara.main.MainActivity;
import vn.fentavio.okara.main.SongListActivity;
import vn.fentavio.okara.main.SongOfflineActivity;
import vn.fentavio.okara.main.SongRecordV2Activity;
import vn.fentavio.okara.model.Song;

/**
 * The selected list, the offline songs and the featured songs' menu.
 */
public class PlaylistTest extends AppTest {

    @Test
    public void featuredSongMenuSingsAddsAndDownloads() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.listview);
        // More than two laid-out rows, so the first two can be tapped; child 0 is the row at
        // getFirstVisiblePosition, which need not be 0.
        waitFor(() -> list.getChildCount() > 2);
        int top = list.getFirstVisiblePosition();
        Song first = (Song) list.getItemAtPosition(top);
        Song second = (Song) list.getItemAtPosition(top + 1);

        // Sing online starts KaraokeActivity with state 0.
        menu(list, 0, R.id.btn_sing_online);
        assertSings(main, first, 0);

        // Adding stores the song both in memory and in the database playlist.
        menu(list, 0, R.id.btn_add_to_list);
        waitFor(() -> App.getInstance().getListSongs().size() == 1);
        assertEquals(first, App.getInstance().getListSongs().get(0));
        assertEquals(first.getTitle(), db().getAllSongList().get(0).getTitle());

        // Downloading the second row shows its progress bar until the offline list gets the song.
        menu(list, 1, R.id.btn_download_offline);
        assertProgressShows(list, top + 1, true);
        waitFor(() -> App.getInstance().getListSongOffline().size() == 1);
        assertProgressShows(list, top + 1, false);
        assertEquals(second.getTitle(), db().getAllSongOffline().get(0).getTitle());
        assertOfflineFiles(1);
    }

    @Test
    public void songAlreadyInAListShowsMessage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.findViewById(R.id.listview);
        waitFor(() -> list.getChildCount() > 1);
        Song first = (Song) list.getItemAtPosition(list.getFirstVisiblePosition());
        // The same id in both lists makes both menu buttons refuse the song.
        App.getInstance().getListSongs().add(song(first.getSong_id()));
        App.getInstance().getListSongOffline().add(song(first.getSong_id()));
        for (int button : new int[] {R.id.btn_add_to_list, R.id.btn_download_offline}) {
            menu(list, 0, button);
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals("da ton tai bai hat nay", ((TextView) ShadowAlertDialog.getLatestAlertDialog()
                    .findViewById(android.R.id.message)).getText().toString());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            // reset clears the latest dialog, so the next wait only ends on a new one.
            ShadowAlertDialog.reset();
        }
        // Nothing was added: memory still has only the seeded song, and the database has no rows.
        assertEquals(1, App.getInstance().getListSongs().size());
        assertEquals(0, db().getAllSongList().size() + db().getAllSongOffline().size());
    }

    @Test
    public void selectedListAddsIdsAndActsFromItsPanel() {
        App.getInstance().getListSongs().add(song("101"));
        // Memory holds 101 and the intent brings 102 with top set, so 102 goes first, giving [102,
        // 101]; only 102 is written to the database.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongListActivity.class)
                .putStringArrayListExtra("listsongid", new ArrayList<>(Arrays.asList("102"))).putExtra("top", 1);
        SongListActivity activity = Robolectric.buildActivity(SongListActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals(Arrays.asList("102", "101"), ids(App.getInstance().getListSongs()));
        assertEquals(Arrays.asList("102"), ids(db().getAllSongList()));

        // Tapping a title sings that song online, with state 0.
        list.getChildAt(0).findViewById(R.id.rl_song_title).performClick();
        assertSings(activity, song("102"), 0);

        // The panel shows the song of row 1, and back closes the panel rather than the activity.
        more(activity, list, 1);
        assertEquals("Song 101", ((TextView) activity.findViewById(R.id.tv_song_title)).getText().toString());
        activity.onBackPressed();
        idleAnimation();
        assertFalse(activity.isFinishing());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rl_more).getVisibility());

        more(activity, list, 1);
        // Priority moves 101 to the front: [101, 102].
        activity.findViewById(R.id.btn_priority).performClick();
        assertEquals(Arrays.asList("101", "102"), ids(App.getInstance().getListSongs()));

        more(activity, list, 0);
        // Row 0 is now 101; sing and record passes state 1.
        activity.findViewById(R.id.btn_sing_record).performClick();
        assertSings(activity, song("101"), 1);

        more(activity, list, 1);
        // Select on row 1 removes 102 from memory and from the database playlist.
        activity.findViewById(R.id.btn_select).performClick();
        assertEquals(Arrays.asList("101"), ids(App.getInstance().getListSongs()));
        assertEquals(0, db().getAllSongList().size());

        more(activity, list, 0);
        // Row 0, which is 101, is downloaded, and its row shows progress meanwhile.
        activity.findViewById(R.id.btn_song_offline).performClick();
        assertProgressShows(list, 0, true);
        waitFor(() -> App.getInstance().getListSongOffline().size() == 1);
        assertEquals(Arrays.asList("101"), ids(db().getAllSongOffline()));
        assertOfflineFiles(1);
        more(activity, list, 0);
        // Once the song is offline, the same button removes the copy from the database and from
        // the offline list.
        assertEquals("Remove offline copy", ((TextView) activity.findViewById(R.id.btn_song_offline)).getText());
        activity.findViewById(R.id.btn_song_offline).performClick();
        assertEquals(0, db().getAllSongOffline().size() + App.getInstance().getListSongOffline().size());
    }

    @Test
    public void selectedListCleanReplacesTheList() {
        // clean replaces both the in-memory [101, 103] and the database's [101] with the intent's
        // [102].
        App.getInstance().getListSongs().addAll(Arrays.asList(song("101"), song("103")));
        db().addSongToPlaylist(song("101"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongListActivity.class)
                .putStringArrayListExtra("listsongid", new ArrayList<>(Arrays.asList("102"))).putExtra("clean", 1);
        Robolectric.buildActivity(SongListActivity.class, intent).setup();
        waitFor(() -> App.getInstance().getListSongs().size() == 1);
        assertEquals(Arrays.asList("102"), ids(App.getInstance().getListSongs()));
        assertEquals(Arrays.asList("102"), ids(db().getAllSongList()));
    }

    @Test
    public void offlineSongsListAndDownloadGivenIds() {
        // 101 is stored offline with paths that do not end in .mp3, so assertOfflineFiles does not
        // count it.
        db().addSongDownloadOffline(song("101"), "/beat", "/lyric");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongOfflineActivity.class)
                .putStringArrayListExtra("listsongid", new ArrayList<>(Arrays.asList("103")));
        Activity activity = Robolectric.buildActivity(SongOfflineActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.listview);
        // Only the newly downloaded 103 enters the in-memory offline list, while the database and
        // the shown list put it before 101.
        waitFor(() -> App.getInstance().getListSongOffline().size() == 1);
        assertEquals("103", App.getInstance().getListSongOffline().get(0).getSong_id());
        assertEquals(Arrays.asList("103", "101"), ids(db().getAllSongOffline()));
        assertEquals("103", ((Song) list.getItemAtPosition(0)).getSong_id());
        assertEquals("101", ((Song) list.getItemAtPosition(1)).getSong_id());
        assertOfflineFiles(1);

        idleAnimation();
        // Row 1 is 101; the record button of its dialog opens SongRecordV2Activity with that song.
        list.getChildAt(1).findViewById(R.id.rl_bg).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_btn_popup_record_audio).performClick();
        Intent record = shadowOf(activity).getNextStartedActivity();
        assertEquals(SongRecordV2Activity.class.getName(), record.getComponent().getClassName());
        assertEquals("101", ((Song) record.getSerializableExtra("song")).getSong_id());
    }

    @Test
    public void withoutNetworkSelectedListShowsDownloadedSongs() {
        // Three songs are selected and two are offline; only 102 is in both.
        App.getInstance().getListSongs().addAll(Arrays.asList(song("101"), song("102"), song("103")));
        db().addSongDownloadOffline(song("102"), "/beat", "/lyric");
        db().addSongDownloadOffline(song("104"), "/beat", "/lyric");
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setActiveNetworkInfo(null);
        // Without a network the selected list shows only selected songs that are downloaded, so
        // one row.
        SongListActivity activity = Robolectric.buildActivity(SongListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("102", ((Song) list.getAdapter().getItem(0)).getSong_id());
        more(activity, list, 0);
        activity.findViewById(R.id.btn_select).performClick(); // the shown row goes too
        assertEquals(0, list.getAdapter().getCount());
        // Removing the shown 102 leaves the two selected songs that are not offline.
        assertEquals(Arrays.asList("101", "103"), ids(App.getInstance().getListSongs()));
    }

    @Test
    public void dbKeepsSongsByType() {
        DbConnection db = db();
        db.addSongToPlaylist(song("101"));
        db.addSongDownloadOffline(song("102"), "/beat", "/lyric");
        // addPlaylist replaces the playlist rows: 101 is gone and the order [103, 102] is kept,
        // while the offline row of 102 is untouched.
        db.addPlaylist(new ArrayList<>(Arrays.asList(song("103"), song("102"))));
        assertEquals(Arrays.asList("103", "102"), ids(db.getAllSongList()));
        Song read = db.getAllSongOffline().get(0);
        assertEquals(Arrays.asList("102", "Song 102", "Singer 102", "beat 102", "lyric 102"), Arrays.asList(
                read.getSong_id(), read.getTitle(), read.getSinger_names(), read.getLink_beat(), read.getLink_subtitle()));

        // Deleting by type removes only that type's row, so 102 stays offline after leaving the
        // playlist.
        db.deleteSong(song("102"), "playlist");
        assertEquals(Arrays.asList("103"), ids(db.getAllSongList()));
        assertEquals(Arrays.asList("102"), ids(db.getAllSongOffline()));
        db.deleteSong(song("102"), "offline");
        assertEquals(0, db.getAllSongOffline().size());
        // Only the playlist row of 103 is left.
        assertEquals(1, db.getAll().size());
    }

    private static DbConnection db() {
        return new DbConnection(RuntimeEnvironment.getApplication());
    }

    /**
     * Every field is derived from the id, so id 102 gives title "Song 102", as dbKeepsSongsByType
     * expects when it reads the row back.
     */
    private static Song song(String id) {
        Song song = new Song();
        song.setSong_id(id);
        song.setTitle("Song " + id);
        song.setSinger_names("Singer " + id);
        song.setLink_beat("beat " + id);
        song.setLink_subtitle("lyric " + id);
        return song;
    }

    private static ArrayList<String> ids(ArrayList<Song> songs) {
        ArrayList<String> ids = new ArrayList<>();
        for (Song song : songs) {
            ids.add(song.getSong_id());
        }
        return ids;
    }

    /** Taps a featured song and one entry of its menu. */
    private static void menu(ListView list, int position, int button) {
        // The child position counts from the first visible row; tapping it opens the song's
        // dialog, and pressing a button must close it.
        list.getChildAt(position).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(button).performClick();
        assertFalse(dialog.isShowing());
    }

    /** Taps a selected song's more arrow and waits for its panel to slide in. */
    private static void more(Activity activity, ListView list, int position) {
        // 500 ms before and after the tap, so a panel still moving from an earlier action settles
        // and this one slides fully in.
        idleAnimation();
        list.getChildAt(position).findViewById(R.id.rlt_arrow_right).performClick();
        idleAnimation();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_more).getVisibility());
    }

    private static void idleAnimation() {
        // Runs the main-looper tasks due in the next 500 ms without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void assertSings(Activity from, Song song, int state) {
        // getNextStartedActivity takes the intent off the queue, so each call checks one start.
        Intent sing = shadowOf(from).getNextStartedActivity();
        assertEquals(KaraokeActivity.class.getName(), sing.getComponent().getClassName());
        assertEquals(song, sing.getSerializableExtra("song"));
        // A missing state extra reads as 0, the online sing.
        assertEquals(state, sing.getIntExtra("state_karaoke", 0));
    }

    /** Whether the row at position shows a download in progress. */
    private static void assertProgressShows(ListView list, int position, boolean shows) {
        // A fresh row view from the adapter reflects the current download state, whatever the
        // laid-out child shows.
        View row = list.getAdapter().getView(position, null, list);
        // The progress bar is GONE, not INVISIBLE, when no download runs.
        assertEquals(shows ? View.VISIBLE : View.GONE, row.findViewById(R.id.progress).getVisibility());
    }

    /** The offline rows keep the paths of downloaded beat and lyric files. */
    private static void assertOfflineFiles(int rows) {
        // Only offline rows whose beat path ends in .mp3 are counted, which leaves out rows added
        // with /beat paths; each counted row's beat and lyric files must be non-empty.
        Cursor c = new DataBaseHelper(RuntimeEnvironment.getApplication()).query("playlist_offline",
                new String[] {"pathBeat", "pathSub"}, "type = ? AND pathBeat LIKE '%.mp3'",
                new String[] {"offline"}, null, null, null);
        assertEquals(rows, c.getCount());
        while (c.moveToNext()) {
            assertTrue(new File(c.getString(0)).length() > 0 && new File(c.getString(1)).length() > 0);
        }
        c.close();
    }
}
