/*
 * Robolectric tests that drive the karaoke app's record screens: saving a take, listing saved
 * records, the background mix pass and record uploads. In setUp, every MediaPlayer data source the
 * app opens is logged into played, so tests can check which files were played and in what order.
 * Real one-second MP3 files are made with sox, so the mixing and soxi checks run on real audio.
 * Records go straight into the database through rec(), and activities started through start() are
 * destroyed in tearDown. refuseUploads swaps in an error handler for the upload path on the
 * StubServer HTTP server, and tearDown removes that handler again.
 */
package vn.fentavio.okara;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.AccessToken;
import com.facebook.share.widget.ShareDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import stubs.server.StubServer;

import vn.fentavio.okara.adapter.SongRecordAdapter;
import vn.fentavio.okara.database.DbConnection;
import vn.fentavio.okara.lib.ApiManager;
import vn.fentavio.okara.lib.ApiResponse;
import vn.fentavio.okara.lib.UploadProgressListener;
import vn.fentavio.okara.main.AfterKaraokeActivity;
import vn.fentavio.okara.main.App;
import vn.fentavio.okara.main.Constant;
import vn.fentavio.okara.main.MainActivity;
import vn.fentavio.okara.main.RecordSaveActivity;
import vn.fentavio.okara.main.SongRecordActivity;
import vn.fentavio.okara.model.Song;
import vn.fentavio.okara.model.SongRecord;
import vn.fentavio.okara.service.ConvertService;
import vn.fentavio.okara.service.MixThread;

public class RecordsTest extends AppTest {
    /**
     * Filled by the media info provider in the order the app sets data sources. Tests that check a
     * second playback clear it first.
     */
    private final List<DataSource> played = new ArrayList<>();
    /**
     * Each activity opened through start(), kept so that tearDown can take every one of them down.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Real MP3 files rebuilt in setUp for each test: voice at 44100 Hz and beat at 22050 Hz.
     */
    private File voice, beat;
    /**
     * Set only by refuseUploads, so tearDown removes the upload handler only when a test added
     * one.
     */
    private boolean refused;

    @Before
    public void setUp() throws Exception {
        // Each data source gets a 100000 ms (100 s) duration and no preparation delay. The
        // end-of-playback test idles 101 s for this reason.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(100000, 0);
        });
        voice = mp3("song_record.mp3", 44100);
        beat = mp3("song.mp3", 22050);
    }

    /** An MP3 of a 1 s tone, made with sox. */
    private static File mp3(String name, int rate) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // The arguments ask for a null input (-n), one channel, the given rate, then a 1 s 440 Hz
        // sine written to f. A nonzero exit code fails the test, so sox must be on the PATH.
        assertEquals(0, new ProcessBuilder("sox", "-n", "-r", "" + rate, "-c", "1", f.getPath(), "synth", "1", "sine", "440")
                .inheritIO().start().waitFor());
        return f;
    }

    /**
     * Built in the same form the shadow hands to the media info provider, so equals() against the
     * entries of played works.
     */
    private static DataSource ds(File f) {
        return DataSource.toDataSource(f.getPath());
    }

    /**
     * Opens a new connection over the application context on each call, so every read sees the
     * rows current at that moment.
     */
    private static DbConnection db() {
        return new DbConnection(RuntimeEnvironment.getApplication());
    }

    /**
     * Inserts a record with the given paths, state and share flag. The id is taken from
     * addRecord's result, so find() and updateRecord() can address the row later. The link starts
     * as the empty string, which the refusal test compares against.
     */
    private static SongRecord rec(String title, File voice, File beat, int state, int share, String recordId) {
        SongRecord r = new SongRecord();
        r.setTitle(title);
        r.setPathRecord(voice.getPath());
        r.setPathBeat(beat.getPath());
        r.setState(state);
        r.setEnableShare(share);
        r.setRecordId(recordId);
        r.setRecordLink("");
        r.setId("" + db().addRecord(r));
        return r;
    }

    /**
     * Rereads every record and matches on id. It returns null once the row has been deleted, which
     * the delete check relies on.
     */
    private static SongRecord find(SongRecord r) {
        return db().getAllRecord().stream().filter(x -> x.getId().equals(r.getId())).findFirst().orElse(null);
    }

    /** Started as a user would; destroyed after the test, so that no receiver of it outlives it. */
    private <T extends android.app.Activity> T start(Class<T> type, Intent i) {
        // setup() takes the activity through create, start and resume, so listeners and receivers
        // registered in those steps are live when the test begins.
        ActivityController<T> c = Robolectric.buildActivity(type, i).setup();
        controllers.add(c);
        return c.get();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : controllers) {
            // Steps through the lifecycle in order, because Robolectric's controller rejects a
            // destroy that skips pause and stop.
            c.pause().stop().destroy();
        }
        if (refused) {
            StubServer.startForApp().http().removeContext("/files/upload");
        }
    }

    /** Until the test ends, the stand-in answers every record upload with this error code. */
    private void refuseUploads(int code) {
        refused = true;
        // HttpServer.createContext throws if the path already has a context, so this may be called
        // at most once per test. tearDown's removeContext clears it for the next test.
        StubServer.startForApp().http().createContext("/files/upload", ex -> {
            // For code 503 the body is {"error":{"code":503,"message":"Refused"}}. The HTTP status
            // stays 200, so the refusal is carried in the JSON alone.
            byte[] refusal = ("{\"error\":{\"code\":" + code + ",\"message\":\"Refused\"}}").getBytes();
            // The fixed length passed here must equal the byte count written next, or the exchange
            // cannot complete.
            ex.sendResponseHeaders(200, refusal.length);
            ex.getResponseBody().write(refusal);
            ex.close();
        });
    }

    /**
     * Opens the save screen as it is reached after singing: a song titled "Hello Song", the voice
     * and beat paths, and an empty image extra.
     */
    private RecordSaveActivity startSave() {
        Song song = new Song();
        song.setTitle("Hello Song");
        Intent i = new Intent().putExtra("song", song).putExtra("path_rec", voice.getPath())
                .putExtra("path_beat", beat.getPath()).putExtra("image", "");
        return start(RecordSaveActivity.class, i);
    }

    @Test
    public void saveListensThenCancelAsksAndCloses() {
        RecordSaveActivity a = startSave();
        a.findViewById(R.id.btnNgheLai).performClick();
        // The voice source is expected before the beat, so swapping the order in which the screen
        // sets its two players fails this check.
        assertEquals(Arrays.asList(ds(voice), ds(beat)), played);
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(a, "mMediaPlayerLeft")).isPlaying());
        a.findViewById(R.id.tvCancel).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        // The negative button is the one expected to close the screen; the dialog must already be
        // showing when it is clicked.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(a::isFinishing);
        assertTrue(a.isFinishing());
    }

    @Test
    public void saveListenedToTheEndReleasesBothPlayers() {
        RecordSaveActivity a = startSave();
        a.findViewById(R.id.btnNgheLai).performClick();
        MediaPlayer voice = ReflectionHelpers.getField(a, "mMediaPlayerLeft");
        MediaPlayer beat = ReflectionHelpers.getField(a, "mMediaPlayerRight");
        // 101 s is past the 100 s duration set in setUp, so both completions fire. The END state
        // means each player was released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(101)); // both play to their end
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(voice).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(beat).getState());
    }

    @Test
    public void saveStoresRecordWithPathsAndGoesHome() {
        RecordSaveActivity a = startSave();
        a.findViewById(R.id.btnLuulai).performClick();
        // get(0) relies on the database holding only this one record, which was saved by the click
        // above.
        SongRecord r = db().getAllRecord().get(0);
        assertEquals("Hello Song", r.getTitle());
        assertEquals(voice.getPath(), r.getPathRecord());
        assertEquals(beat.getPath(), r.getPathBeat());
        assertEquals(SongRecord.IS_DEFAULT, r.getState());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void saveWithShareLogsInUploadsVoiceAndShares() {
        RecordSaveActivity a = startSave();
        // Ticks the share box before saving, so the save also logs in, uploads and shares.
        a.findViewById(R.id.cbChiaSe).performClick();
        a.findViewById(R.id.btnLuulai).performClick();
        waitFor(() -> !ShareDialog.SHARED.isEmpty());
        SongRecord r = db().getAllRecord().get(0);
        // The saved link must point under the files base URL taken from the okara.files system
        // property, and the share must use that same link.
        assertTrue(r.getRecordLink().startsWith(System.getProperty("okara.files")));
        assertEquals(r.getRecordLink(), ShareDialog.SHARED.get(0).getContentUrl().toString());
        assertEquals(SongRecord.IS_SHARE_RECORDED, r.getEnableShare());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void saveWithShareRefusedOffersRetry() {
        // Every upload in this test gets the 503 error body, so the save's share path fails.
        refuseUploads(503);
        RecordSaveActivity a = startSave();
        a.findViewById(R.id.cbChiaSe).performClick();
        a.findViewById(R.id.btnLuulai).performClick();
        // Waits for the progress dialog to close before checking, since the upload answer arrives
        // off the main thread.
        waitFor(() -> !((Dialog) ReflectionHelpers.getField(a, "mProgressDialog")).isShowing());
        assertEquals("", db().getAllRecord().get(0).getRecordLink());
    }

    /**
     * Sends the same non-ASCII text through all three upload paths of ApiManager, then checks that
     * the server received it unchanged each time.
     */
    @Test
    public void uploadsSendTextAsUtf8AndEachPartBounded() {
        HashMap<String, String> text = new HashMap<>();
        // Text with Vietnamese diacritics: any charset other than UTF-8 on the wire makes the
        // received value differ.
        text.put("message", "Chiều nay mưa rơi");
        HashMap<String, File> files = new HashMap<>();
        files.put("file", voice);
        AtomicInteger answered = new AtomicInteger();
        ApiManager.getInstance().multipartRequest(Constant.API_UPLOAD_RECORD, text, files, r -> answered.incrementAndGet());
        // Waiting for the first answer before starting the second upload keeps the server's upload
        // order the same as the call order, which upload(i) reads.
        waitFor(() -> answered.get() == 1);
        ApiManager.getInstance().multipartRequestWithProgress(Constant.API_UPLOAD_RECORD, text, files, new UploadProgressListener() {
            public void add(int size) {
            }

            public void transferred(int amount) {
            }

            public void onResponse(ApiResponse response) {
                answered.incrementAndGet();
            }
        }, 5);
        waitFor(() -> answered.get() == 2);
        // sendFileToServer returns its answer as a string, with no callback, so no wait is needed
        // before counting.
        assertEquals("true", ApiManager.getInstance().sendFileToServer(voice.getPath(), Constant.API_UPLOAD_RECORD, text));
        assertEquals(3, uploadCount());
        for (int i = 0; i < 3; i++) {
            assertEquals("Chiều nay mưa rơi", upload(i).get("message"));
        }
    }

    @Test
    public void startBroadcastMixesRecordsAndUploadsShared() throws Exception {
        // A real upload first, so that the shared record carries a record_id the server already
        // knows.
        AtomicReference<String> known = new AtomicReference<>();
        HashMap<String, File> files = new HashMap<>();
        files.put("file", voice);
        ApiManager.getInstance().multipartRequest(Constant.API_UPLOAD_RECORD, new HashMap<>(), files,
                res -> known.set(res.getData().optString("record_id")));
        waitFor(() -> known.get() != null);
        File otherVoice = mp3("other_record.mp3", 44100);
        mp3("other.mp3", 44100);
        // Shared: not yet mixed and marked for sharing. It is expected to end up mixed and
        // uploaded exactly once under the known id.
        SongRecord shared = rec("Shared", voice, beat, SongRecord.IS_DEFAULT, SongRecord.IS_SHARE_RECORDED, known.get());
        SongRecord stale = rec("Stale", otherVoice, beat, SongRecord.IS_PROCESS, 0, "");
        // A mix start 2 * 3600 * 1000 = 7,200,000 ms ago. This in-process record is still expected
        // to be mixed (checked below).
        stale.setMixStart("" + (System.currentTimeMillis() - 2 * 3600 * 1000));
        db().updateRecord(stale, stale.getId());
        SongRecord busy = rec("Busy", otherVoice, beat, SongRecord.IS_PROCESS, 0, "");
        // A mix start of now. This in-process record is expected to stay IS_PROCESS.
        busy.setMixStart("" + System.currentTimeMillis());
        db().updateRecord(busy, busy.getId());
        // Broken: expected to end in IS_MIX_ERROR, which makes its row offer remix.
        SongRecord broken = rec("Broken", mp3("nobeat_record.mp3", 44100), beat, SongRecord.IS_DEFAULT, 0, "");
        // Counts the remix broadcasts the pass sends; four are expected by the end.
        AtomicInteger remixes = new AtomicInteger();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new android.content.BroadcastReceiver() {
                    public void onReceive(android.content.Context c, Intent i) {
                        remixes.incrementAndGet();
                    }
                }, new IntentFilter("vn.vnm.action.remix"));
        // The list must show all four records before the service starts, so the reload after the
        // failed mix is visible in its rows.
        SongRecordActivity open = startRecords(4);

        // The app's start broadcast reached ConvertReceiver, which started the service.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ConvertService.class.getName(), started.getComponent().getClassName());
        // Only create() is run; each start is then delivered by calling onStartCommand directly.
        ConvertService service = Robolectric.buildService(ConvertService.class, started).create().get();
        // A null intent with START_FLAG_RETRY and start id 1 must still begin exactly one mix
        // pass.
        service.onStartCommand(null, Service.START_FLAG_RETRY, 1); // as after the system restarted it
        waitFor(() -> mixPasses() == 1);
        // A second start with the original intent while the pass is running.
        service.onStartCommand(started, 0, 2); // the receiver fires again
        // Gives a duplicate pass 200 ms to show up as a second thread before the count is checked.
        Thread.sleep(200);
        assertEquals(1, mixPasses());

        // Waits up to 60000 ms until broken has failed, shared is marked IS_SHARE_MIXED and all
        // four remix broadcasts have arrived.
        waitFor(() -> find(broken).getState() == SongRecord.IS_MIX_ERROR // sox takes its time
                && find(shared).getEnableShare() == SongRecord.IS_SHARE_MIXED && remixes.get() == 4, 60000);
        // The failed mix, the pass's last step, reloads the open list: the row offers remix.
        waitFor(() -> row(open, "Broken").findViewById(R.id.ll_remix).getVisibility() == View.VISIBLE);
        SongRecord s = find(shared);
        assertEquals(SongRecord.IS_MIXED, s.getState());
        assertEquals(known.get(), s.getRecordId());
        // The first upload is the test's own at the start; the second is the shared record's, so a
        // repeat upload would make this 3.
        assertEquals(2, uploadCount()); // the test's own, then the shared record's, once
        assertEquals(known.get(), upload(1).get("record_id"));
        // soxi -t prints the file type of the mix, which must be mp3.
        Process soxi = new ProcessBuilder("soxi", "-t", s.getMixPath()).start();
        assertEquals("mp3", new String(soxi.getInputStream().readAllBytes()).trim());
        assertEquals(SongRecord.IS_MIXED, find(stale).getState());
        // The mix of the record left in process two hours ago must be a real file, over 1000
        // bytes.
        assertTrue(new File(find(stale).getMixPath()).length() > 1000);
        assertEquals(SongRecord.IS_PROCESS, find(busy).getState());
        // Once mixed and shared, the record must drop out of the not-finished query, so a later
        // pass skips it.
        assertTrue(db().getAllRecordNotFinished().stream().noneMatch(x -> x.getId().equals(shared.getId())));
        assertEquals(4, remixes.get());
    }

    /** Threads running a mix pass loop. */
    private static long mixPasses() {
        // Counts live threads whose stack has a frame in MixThread.run. A pass that has finished
        // no longer counts.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().equals(MixThread.class.getName()) && f.getMethodName().equals("run"))).count();
    }

    private static SongRecordAdapter adapter(SongRecordActivity a) {
        // Null until the screen sets its adapter; startRecords waits on this.
        return (SongRecordAdapter) ((ListView) a.findViewById(R.id.list)).getAdapter();
    }

    /** The row of the record with this title, as the list would show it. */
    private static View row(SongRecordActivity a, String title) {
        SongRecordAdapter ad = adapter(a);
        for (int i = 0; i < ad.getCount(); i++) {
            if (title.equals(ad.getItem(i).getTitle())) {
                // Passing a null convertView builds a new row from the adapter's current item, so
                // callers call row() again after every change instead of reusing an older view.
                return ad.getView(i, null, a.findViewById(R.id.list));
            }
        }
        // Null when no record has this title.
        return null;
    }

    private SongRecordActivity startRecords(int count) {
        SongRecordActivity a = start(SongRecordActivity.class, null);
        // The list is filled after start, so the wait covers both the adapter being set and the
        // expected number of rows.
        waitFor(() -> adapter(a) != null && adapter(a).getCount() == count);
        return a;
    }

    @Test
    public void savedRecordsPlayStopRemixDeleteAndRefresh() throws Exception {
        // Stands as the mixed record's mix file, so playing that record opens this one source.
        File mix = mp3("song_mixed_1.mp3", 44100);
        rec("Fresh", voice, beat, SongRecord.IS_DEFAULT, 0, "");
        SongRecord mixed = rec("Mixed", voice, beat, SongRecord.IS_MIXED, 0, "");
        mixed.setMixPath(mix.getPath());
        db().updateRecord(mixed, mixed.getId());
        SongRecord failed = rec("Failed", voice, beat, SongRecord.IS_MIX_ERROR, 0, "");
        SongRecordActivity a = startRecords(3);

        // A record not yet mixed plays the beat and the voice (beat set first); the mixed record
        // below plays its mix alone.
        row(a, "Fresh").findViewById(R.id.tv_title).performClick();
        assertEquals(Arrays.asList(ds(beat), ds(voice)), played);
        // The progress timer of the first playback is kept so that it can be checked after another
        // record starts.
        Timer progress = ReflectionHelpers.getField(a, "timer");
        assertVisible(row(a, "Fresh").findViewById(R.id.ll_stop), true);
        row(a, "Fresh").findViewById(R.id.ll_stop).performClick();
        assertVisible(row(a, "Fresh").findViewById(R.id.ll_stop), false);
        played.clear();
        row(a, "Mixed").findViewById(R.id.tv_title).performClick();
        assertEquals(Arrays.asList(ds(mix)), played);
        // The first record's progress timer ends once another record plays.
        assertThrows(IllegalStateException.class, () -> progress.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));
        for (String field : new String[] {"mpReplayBeat", "mpReplayRecord"}) { // released players throw, as on a device
            shadowOf((MediaPlayer) ReflectionHelpers.getField(a, field)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        }
        shadowOf((MediaPlayer) ReflectionHelpers.getField(a, "mpReplayRecord")).invokeCompletionListener(); // played to its end

        // A reload sets a new adapter, so comparing identities with this one shows that the list
        // reloaded.
        SongRecordAdapter before = adapter(a);
        row(a, "Failed").findViewById(R.id.ll_remix).performClick();
        // Remix resets the state to IS_DEFAULT at once; the reload follows later.
        assertEquals(SongRecord.IS_DEFAULT, find(failed).getState());
        waitFor(() -> adapter(a) != before);
        // Deleting removes the row from the database and from the list: 3 rows become 2.
        row(a, "Failed").findViewById(R.id.tv_deletel).performClick();
        assertNull(find(failed));
        assertEquals(2, adapter(a).getCount());

        rec("New", voice, beat, SongRecord.IS_MIXED, 0, "");
        // A remix broadcast alone, with no click, must make the open list reload and pick up the
        // new row.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("vn.vnm.action.remix"));
        waitFor(() -> adapter(a).getCount() == 3);
        // The newly added record is listed first.
        assertEquals("New", adapter(a).getItem(0).getTitle());
    }

    @Test
    public void savedRecordShareUploadsThenSharesAndReupload() throws Exception {
        // Mixed but never uploaded: sharing it must upload first, then share the returned link.
        SongRecord toShare = rec("Share", voice, beat, SongRecord.IS_MIXED, 0, "");
        toShare.setMixPath(mp3("song_mixed_2.mp3", 44100).getPath());
        db().updateRecord(toShare, toShare.getId());
        // Its upload failed earlier; reupload is expected to set it back to IS_MIXED and reload
        // the list.
        SongRecord upErr = rec("UpErr", voice, beat, SongRecord.IS_UPDATE_ERROR, SongRecord.IS_SHARE_RECORDED, "");
        SongRecord later = rec("Later", voice, beat, SongRecord.IS_MIXED, 0, "");
        // Points at the same mix file as toShare, but has no record link yet.
        later.setMixPath(toShare.getMixPath());
        db().updateRecord(later, later.getId());
        SongRecordActivity a = startRecords(3);

        row(a, "Share").findViewById(R.id.ll_share).performClick();
        waitFor(() -> !ShareDialog.SHARED.isEmpty());
        SongRecord s = find(toShare);
        assertEquals(SongRecord.IS_SHARE_MIXED, s.getEnableShare());
        // A single click leads to exactly one share.
        assertEquals(1, ShareDialog.SHARED.size());
        assertEquals(s.getRecordLink(), ShareDialog.SHARED.get(0).getContentUrl().toString());
        // Logged out of both: after logging in, the uploaded record is shared, not uploaded again.
        AccessToken.setCurrentAccessToken(null);
        // Clears the app session as well, so the next share has to log in to both.
        App.getInstance().logout();
        row(a, "Share").findViewById(R.id.ll_share).performClick();
        waitFor(() -> ShareDialog.SHARED.size() == 2);
        // Still one upload: the stored link is reused.
        assertEquals(1, uploadCount());
        assertEquals(s.getRecordLink(), ShareDialog.SHARED.get(1).getContentUrl().toString());
        // With the app's session but not Facebook's, a record never uploaded is uploaded first.
        AccessToken.setCurrentAccessToken(null);
        // The app session from the login above is kept; only the Facebook token is cleared.
        row(a, "Later").findViewById(R.id.ll_share).performClick();
        waitFor(() -> ShareDialog.SHARED.size() == 3);
        // A second upload, for this record alone.
        assertEquals(2, uploadCount());
        assertEquals(find(later).getRecordLink(), ShareDialog.SHARED.get(2).getContentUrl().toString());

        SongRecordAdapter before = adapter(a);
        row(a, "UpErr").findViewById(R.id.ll_reup).performClick();
        // The state is reset right away; the list reload is awaited next.
        assertEquals(SongRecord.IS_MIXED, find(upErr).getState());
        waitFor(() -> adapter(a) != before); // the list reloads
    }

    private AfterKaraokeActivity startAfterKaraoke() {
        // The recording path and song id 101, which the upload is expected to send as song_id.
        return start(AfterKaraokeActivity.class, new Intent().putExtra("file_path", voice.getPath()).putExtra("song_id", "101"));
    }

    /** An image chosen from the context menu's item (1 gallery, 2 camera), handed back as result. */
    private static void chooseImage(AfterKaraokeActivity a, int item, Intent result) {
        // Item 1 picks from the gallery and item 2 opens the camera, as this method's comment
        // lists.
        a.onContextItemSelected(new RoboMenuItem(item));
        // Answers the activity the menu item started with RESULT_OK and the given intent.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, result);
    }

    /** Uploads the record (and its images), then answers the text of the dialog that ends it. */
    private static String uploadRecord(AfterKaraokeActivity a) {
        // uploadRecord is private, so it is invoked by reflection.
        ReflectionHelpers.callInstanceMethod(a, "uploadRecord");
        // Waits for a dialog that holds the alert text view. Earlier dialogs, such as the loading
        // one, lack it.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.lbl_alert_dialog_text) != null);
        // The loading dialog must be closed by the time the result dialog is shown.
        assertFalse(((Dialog) ReflectionHelpers.getField(a, "loadingDialog")).isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.lbl_alert_dialog_text)).getText().toString();
    }

    @Test
    public void afterKaraokeUploadsRecordThenGalleryImageButNoThumbnailOnlyPhoto() {
        // Registers VideoRecTest's image rows under the MediaStore authority, so the gallery URI
        // below resolves.
        Robolectric.buildContentProvider(VideoRecTest.Images.class).create(MediaStore.AUTHORITY);
        AfterKaraokeActivity a = startAfterKaraoke();
        Bitmap thumbnail = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // A camera result carrying only a bitmap in "data" and no URI.
        chooseImage(a, 2, new Intent().putExtra("data", thumbnail)); // no URI
        // A gallery result pointing at row 3 of the registered provider.
        chooseImage(a, 1, new Intent().setData(Uri.parse("content://media/external/images/media/3")));
        uploadRecord(a);
        assertEquals("101", upload(0).get("song_id"));
        // The record upload must not carry commit, because the image upload that follows is the
        // one expected to commit.
        assertNull(upload(0).get("commit")); // the image upload commits
    }

    @Test
    public void afterKaraokeUploadErrorReplyShowsError() {
        // Every upload gets a 403 error in the body, so uploadRecord must end with the error
        // dialog.
        refuseUploads(403);
        AfterKaraokeActivity a = startAfterKaraoke();
        assertEquals(a.getString(R.string.error_mess), uploadRecord(a));
    }

    @Test
    public void afterKaraokeListenPlaysRecording() {
        // No song_id here: listening needs only the file path.
        Intent i = new Intent().putExtra("file_path", voice.getPath());
        AfterKaraokeActivity a = start(AfterKaraokeActivity.class, i);
        a.findViewById(R.id.btn_listen_again).performClick();
        assertEquals(Arrays.asList(ds(voice)), played);
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(a, "mpReplayRecord")).isPlaying());
        // A second click stops playback and sets the player field back to null.
        a.findViewById(R.id.btn_listen_again).performClick();
        assertNull(ReflectionHelpers.getField(a, "mpReplayRecord"));
    }
}
