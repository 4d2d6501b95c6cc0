package vn.fentavio.okara;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.*;

import com.android.volley.toolbox.NetworkImageView;
import com.facebook.share.widget.ShareDialog;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;
import vn.fentavio.okara.lib.DeviceInfo;
import vn.fentavio.okara.lib.StringHelper;
import vn.fentavio.okara.main.*;
import vn.fentavio.okara.model.BaseModel;
import vn.fentavio.okara.model.Event;
import vn.fentavio.okara.model.Song;
import vn.fentavio.okara.view.EndlessListView;

/** Issue 12: event page, web page, battle songs, battle recording, preview and joining. Issue 13: rooms. */
public class BattleTest extends AppTest {
    /**
     * The HTTP server behind StubServer. Two tests add their own /app/rooms handler to it and
     * remove that handler in finally, so later tests get the usual reply.
     */
    private final HttpServer server = StubServer.startForApp().http();

    /** Waits for the events the app loads from the stand-in's /event at its start. */
    static Event event() {
        // Events arrive asynchronously after the app starts, so this polls until the list is
        // non-empty. The first event is the one the event page and the join test check against.
        waitFor(() -> !App.getInstance().getEvents().isEmpty());
        return App.getInstance().getEvents().get(0);
    }

    /** Also runs the paused clock, for results handed over after a delay (Picasso, Volley's ImageLoader). */
    static void awaitTimed(BooleanSupplier condition) {
        waitFor(() -> {
            // Each poll moves the paused main clock on by 100 ms, so tasks posted with a delay
            // run. A plain idle runs only tasks that are already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static Intent next(Activity a, Class<?> screen) {
        // Taking the intent removes it from the shadow's queue, so the next call sees the
        // following start.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void shown(Activity a, int id, int visibility) {
        assertEquals(visibility, a.findViewById(id).getVisibility());
    }

    static Song song() {
        Song song = new Song();
        song.setSong_id("101");
        song.setTitle("Mưa Chiều Phố Cũ");
        // okara.api is a system property holding the server's base URL, and the take's file name
        // is derived from this link.
        song.setLink_video(System.getProperty("okara.api") + "/media/video.mp4");
        return song;
    }

    @Test
    public void eventPageSwitchesRulesAndPrizeAndOpensDetailsAndSongs() {
        Event event = event();
        EventDetailActivity a = start(EventDetailActivity.class, new Intent());
        View root = a.getWindow().getDecorView();
        assertEquals(event.getDescription(), text(root, R.id.tv_content));
        ImageView cover = a.findViewById(R.id.imv_cover);
        // The cover is delivered after a delay, so only awaitTimed sees it arrive.
        awaitTimed(() -> cover.getDrawable() != null);

        // Prize and rules act as tabs over the same text view: each shows its own text and
        // underline, and only the rules tab shows the details link.
        click(a, R.id.rl_prize);
        assertEquals(event.getDescription_prize(), text(root, R.id.tv_content));
        shown(a, R.id.rl_line_prize, View.VISIBLE);
        shown(a, R.id.rl_line_rules, View.GONE);
        shown(a, R.id.rl_view_detail_event, View.GONE);
        click(a, R.id.rl_rules);
        assertEquals(event.getDescription(), text(root, R.id.tv_content));
        shown(a, R.id.rl_line_rules, View.VISIBLE);
        shown(a, R.id.rl_view_detail_event, View.VISIBLE);

        click(a, R.id.rl_view_detail_event);
        assertEquals(event.getLink_details(), next(a, WebViewActivity.class).getStringExtra("url"));
        click(a, R.id.rl_list_song_battle);
        next(a, SongsBattleActivity.class);
        click(a, R.id.ll_back);
        assertTrue(a.isFinishing());
    }

    static WebViewActivity web(String url) {
        return start(WebViewActivity.class, new Intent().putExtra("url", url));
    }

    /** The page engine's part: the page at url loaded. */
    static void loaded(WebView view, String url) {
        // Robolectric loads no pages itself, so this does what a page engine would: it adds a
        // history entry, then calls onPageStarted and onPageFinished in that order.
        shadowOf(view).pushEntryToHistory(url);
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
    }

    @Test
    public void webPageLoadsFollowsHistoryAndSharesAfterLogin() {
        String page = System.getProperty("okara.api") + "/media/page.html";
        WebViewActivity a = web(page);
        WebView view = a.findViewById(R.id.webview);
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
        // The screen is expected to forbid mixed http and https content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());
        loaded(view, page);
        assertEquals(page, text(a.getWindow().getDecorView(), R.id.tv_url));
        // With a single history entry there is nothing to go back to, so back is disabled. A
        // second loaded page enables it.
        assertFalse(a.findViewById(R.id.btn_back).isEnabled());
        view.loadUrl(page + "?next");
        loaded(view, page + "?next");
        assertTrue(a.findViewById(R.id.btn_back).isEnabled());
        click(a, R.id.btn_back);
        // The shadow only counts goBack and goForward calls, so the test checks those counts
        // rather than the page shown.
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        click(a, R.id.btn_next);
        assertEquals(1, shadowOf(view).getGoForwardInvocations());

        // startClean logs out first, so sharing has to log in before the dialog gets the current
        // URL.
        click(a, R.id.btn_sharefacebook);
        waitFor(() -> !ShareDialog.SHARED.isEmpty());
        assertTrue(App.isLoggedIn()); // logged in first
        assertEquals(view.getUrl(), ShareDialog.SHARED.get(0).getContentUrl().toString());
        click(a, R.id.btn_close);
        assertTrue(a.isFinishing());
    }

    /** A link the page opens: kara://command/NAME/#JSON, quotes and spaces url-encoded. */
    static WebViewActivity kara(String name, String json) {
        WebViewActivity a = web("http://example.com/");
        WebView view = a.findViewById(R.id.webview);
        String url = "kara://command/" + name + "/#" + json.replace("\"", "%22").replace(" ", "%20");
        // Returning true means the app took the link and the WebView will not load it.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
        return a;
    }

    @Test
    public void karaLinksAct() {
        // Single quotes are swapped for double quotes, so the JSON reads easily in Java source.
        kara("alert", "{'title':'Hi','mess':'Hello there'}".replace('\'', '"'));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hi", shadowOf(alert).getTitle().toString());
        assertEquals("Hello there", shadowOf(alert).getMessage().toString());

        WebViewActivity a = kara("sms", "{'number':'0901','mess':'Sing with me'}".replace('\'', '"'));
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:0901", sms.getDataString());
        assertEquals("Sing with me", sms.getStringExtra("sms_body"));
        assertTrue(a.isFinishing());

        a = kara("openurl", "{\"url\":\"http://example.com/x\"}");
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://example.com/x", browser.getDataString());

        // A flag of 0 makes its control INVISIBLE and 1 leaves it VISIBLE. The same screen then
        // loads the given url and stays open.
        a = kara("openwebview", "{'showshare':0,'showurl':1,'showtitle':0,'url':'http://example.com/y'}".replace('\'', '"'));
        shown(a, R.id.btn_sharefacebook, View.INVISIBLE);
        shown(a, R.id.tv_url, View.VISIBLE);
        shown(a, R.id.tv_tilte, View.INVISIBLE);
        assertEquals("http://example.com/y", shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl());
        assertFalse(a.isFinishing());
        assertTrue(kara("close", "{}").isFinishing());
    }

    @Test
    public void viewCommandFinishesWithActionAndJsonAndUnknownCommandFails() {
        // A view command ends the screen with RESULT_OK and hands the caller an action code plus
        // the raw JSON.
        WebViewActivity a = kara("viewsinger", "{\"singer_id\":\"5\"}");
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(3, shadowOf(a).getResultIntent().getIntExtra("action", 0));
        assertEquals("{\"singer_id\":\"5\"}", shadowOf(a).getResultIntent().getStringExtra("json"));

        // An unknown command name still finishes the screen, after an "Error!" toast.
        assertTrue(kara("dance", "{}").isFinishing());
        assertEquals("Error!", ShadowToast.getTextOfLatestToast());
        WebView other = web("http://example.com/").findViewById(R.id.webview);
        // Ordinary http links are not intercepted, so the WebView loads them itself.
        assertFalse(shadowOf(other).getWebViewClient().shouldOverrideUrlLoading(other, "http://example.com/z"));
    }

    @Test
    public void battleSongsListEventSongsFilterAndOpen() {
        event();
        SongsBattleActivity a = start(SongsBattleActivity.class, new Intent());
        ListView list = a.findViewById(R.id.listview);
        // The adapter's count includes the load-more footer.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
        EditText search = a.findViewById(R.id.edt_search);
        // Filtering is synchronous: the count changes as soon as the text does, with no waiting.
        search.setText("M");
        assertEquals(3, list.getAdapter().getCount());
        search.setText("Mư");
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Mưa Chiều Phố Cũ", ((Song) list.getAdapter().getItem(0)).getTitle());
        click(a, R.id.imv_clear_edittext);
        assertEquals(6, list.getAdapter().getCount());

        click(a, R.id.btn_sing_now);
        next(a, KaraokeActivity.class);
        // The filter is set again so that row 0 is song 101. Tapping its rl_bg opens the battle
        // recorder with that song as a serializable extra.
        search.setText("Mư");
        list.getAdapter().getView(0, null, list).findViewById(R.id.rl_bg).performClick();
        assertEquals("101", ((Song) next(a, BattleRecordV2Activity.class).getSerializableExtra("song")).getSong_id());
    }

    /** The battle take's screen, camera and microphone allowed, its surface made: the video downloads. */
    static BattleRecordV2Activity battleTake() {
        // Permissions are granted before start, so the screen goes straight to the camera without
        // asking.
        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        BattleRecordV2Activity a = start(BattleRecordV2Activity.class, new Intent().putExtra("song", song()));
        SurfaceView surface = a.findViewById(R.id.surfaceView);
        // The holder Robolectric supplies never reports a surface by itself. Calling every
        // registered callback starts the screen's camera work, and the wait then lasts until the
        // downloaded video is set on the VideoView.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(surface.getHolder());
        }
        waitFor(() -> shadowOf((VideoView) a.findViewById(R.id.videoView)).getVideoURIString() != null);
        return a;
    }

    @Test
    public void battleRecordsCameraOverVideoThenOpensPreview() {
        BattleRecordV2Activity a = battleTake();
        // The battle take uses the front camera.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        ShadowVideoView video = shadowOf((VideoView) a.findViewById(R.id.videoView));
        shown(a, R.id.rl_video_view, View.VISIBLE);
        // A prepared callback with a new MediaPlayer is what starts playback of the song video.
        video.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        click(a, R.id.rl_stop_record);
        // Stopping asks for confirmation in a dialog, and only its stop button opens the preview
        // and finishes this screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_btn_popup_stop).performClick();
        assertEquals("101", ((Song) next(a, PreviewBattleActivity.class).getSerializableExtra("song")).getSong_id());
        assertTrue(a.isFinishing());
    }

    @Test
    public void battlePlaybackErrorMidTakeDownloadsAgainAndRecordsOn() {
        BattleRecordV2Activity a = battleTake();
        ShadowVideoView video = shadowOf((VideoView) a.findViewById(R.id.videoView));
        video.getOnPreparedListener().onPrepared(new MediaPlayer());
        // A playback error after recording began makes the screen download again and show the
        // video view once more. A second prepared callback then resumes playback.
        video.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        waitFor(() -> a.findViewById(R.id.rl_video_view).getVisibility() == View.VISIBLE);
        video.getOnPreparedListener().onPrepared(new MediaPlayer());
        // The recorder is read from the private mMediaRecorder field, to check that recording went
        // on through the error.
        MediaRecorder recorder = ReflectionHelpers.getField(a, "mMediaRecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
    }

    /** The preview of a take the camera wrote, once FFmpeg has processed it. */
    static PreviewBattleActivity preview() throws IOException {
        // The preview finds the take by name: external cache dir, then record/, then the md5 of
        // the video link, then .mp4. The file has to exist before the screen starts.
        File take = new File(DeviceInfo.getExternalCacheDir(App.getInstance()),
                "record/" + StringHelper.md5(song().getLink_video()) + ".mp4");
        take.getParentFile().mkdirs();
        Files.copy(new File("stubs/data/media/video.mp4").toPath(), take.toPath());
        PreviewBattleActivity p = start(PreviewBattleActivity.class, new Intent().putExtra("song", song()));
        // The loading bar hides once FFmpeg has finished.
        waitFor(() -> p.findViewById(R.id.prgLoading).getVisibility() == View.GONE);
        // FFmpeg's output is the take's name with 1 before the extension, so abc.mp4 gives
        // abc1.mp4.
        assertTrue(new File(take.getPath().replace(".mp4", "1.mp4")).length() > 0);
        return p;
    }

    @Test
    public void previewPlaysAdjustsDelaySavesSharesAndCopies() throws IOException {
        PreviewBattleActivity p = preview();
        click(p, R.id.ll_btn_preview);
        shown(p, R.id.ll_btn_preview, View.GONE);
        // Preview plays the processed file, not the raw take.
        assertTrue(shadowOf((VideoView) p.findViewById(R.id.videoViewRecord)).getVideoURIString().endsWith("1.mp4"));

        // One tap on plus sets a 50 ms delay, shown as the voice being early, and the upload sends
        // it as -50.
        click(p, R.id.imv_plus_delay);
        assertEquals("Voice early (50 ms)", text(p.getWindow().getDecorView(), R.id.tv_delay));
        click(p, R.id.ll_btn_save);
        // Saving uploads the take. The copy button appears only after the upload succeeds, and the
        // save button goes away.
        waitFor(() -> p.findViewById(R.id.ll_btn_copy).getVisibility() == View.VISIBLE);
        shown(p, R.id.ll_btn_save, View.GONE);
        assertEquals("Your record is saved", ShadowToast.getTextOfLatestToast());
        // upload(0) is this test's first upload, because AppTest counts from the size of the list
        // at test start.
        assertEquals("-50", upload(0).get("delay"));

        click(p, R.id.ll_btn_share);
        // The newest share is taken, since SHARED keeps every share since the last clear.
        String link = ShareDialog.SHARED.get(ShareDialog.SHARED.size() - 1).getContentUrl().toString();
        assertTrue(link.startsWith(System.getProperty("okara.files")));
        click(p, R.id.ll_btn_copy);
        ClipboardManager clip = (ClipboardManager) p.getSystemService(Activity.CLIPBOARD_SERVICE);
        assertEquals(link, clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void previewWhileFfmpegIsBusyStopsLoadingAndSaysSo() throws Exception {
        File fifo = new File(App.getInstance().getCacheDir(), "hold");
        // mkfifo makes a named pipe. Opening it read-write does not block, while the FFmpeg
        // command reading from it waits for input until the pipe is closed.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        RandomAccessFile hold = new RandomAccessFile(fifo, "rw"); // another command reads it until closed
        boolean[] done = new boolean[1];
        // This command keeps the app's FFmpeg instance busy, so the preview's own processing
        // cannot start.
        FFmpeg.getInstance(App.getInstance()).execute(("-f s16le -i " + fifo + " -f null -").split(" "),
                new ExecuteBinaryResponseHandler() {
                    @Override
                    public void onFinish() {
                        done[0] = true;
                    }
                });
        try {
            PreviewBattleActivity p = start(PreviewBattleActivity.class, new Intent().putExtra("song", song()));
            shown(p, R.id.prgLoading, View.GONE);
            // When processing cannot start, the screen is expected to hide the loading bar at once
            // and show an error toast.
            assertEquals("Something went wrong, please try again", ShadowToast.getTextOfLatestToast());
        } finally {
            // Closing the pipe lets the held command read end of input and finish. Waiting for
            // onFinish leaves FFmpeg idle for later tests.
            hold.close();
            waitFor(() -> done[0]);
        }
    }

    /** Join: the caption screen, then its result back on the preview; empty caption refused if refuse. */
    static void join(PreviewBattleActivity p, String caption, boolean refuse) {
        // Robolectric does not start the next activity on its own, so the caption screen is
        // started from the recorded intent. Its result is then fed back to the preview with
        // receiveResult.
        click(p, R.id.ll_btn_join);
        Intent ask = next(p, InsertContentBattleActivity.class);
        InsertContentBattleActivity c = start(InsertContentBattleActivity.class, ask);
        if (refuse) {
            // With an empty caption, OK only shows a toast and leaves the caption screen open.
            click(c, R.id.rl_ok);
            assertEquals("Please write a caption first", ShadowToast.getTextOfLatestToast());
            assertFalse(c.isFinishing());
        }
        ((EditText) c.findViewById(R.id.edt_content)).setText(caption);
        click(c, R.id.rl_ok);
        assertTrue(c.isFinishing());
        shadowOf(p).receiveResult(ask, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
    }

    @Test
    public void joinAsksCaptionUploadsAndSendsToEvent() throws IOException {
        event();
        PreviewBattleActivity p = preview();
        join(p, "My best song", true);
        // The entry goes through an upload and then a request to the event. The join button gives
        // way to the joined marker only after both succeed.
        waitFor(() -> p.findViewById(R.id.ll_joined_event).getVisibility() == View.VISIBLE);
        shown(p, R.id.ll_btn_join, View.GONE);
        assertEquals(1, uploadCount());
        String entries = String.valueOf(StubServer.startForApp().eventEntries);
        // The server records each event entry. The id of 1 comes from the first loaded event,
        // which event() waited for.
        assertTrue(entries, entries.contains("\"caption\":\"My best song\"") && entries.contains("\"event_id\":\"1\""));
    }

    @Test
    public void refusedEventEntryShowsError() throws IOException {
        event();
        // This swaps in a single event with id 99, which the server is expected to refuse. The
        // join button must stay and the joined marker stay hidden.
        ArrayList<Event> events = new ArrayList<>();
        events.add(BaseModel.newGson().fromJson("{\"event_id\":\"99\"}", Event.class));
        App.getInstance().setEvents(events);
        PreviewBattleActivity p = preview();
        join(p, "Too late", false);
        // The error toast comes only after the server's reply, hence the wait.
        waitFor(() -> "Something went wrong, please try again".equals(ShadowToast.getTextOfLatestToast()));
        shown(p, R.id.ll_btn_join, View.VISIBLE);
        shown(p, R.id.ll_joined_event, View.GONE);
    }

    /** The user scrolls the rooms to the end: EndlessListView asks for the next page. */
    static void scrollToEnd(EndlessListView list) {
        // EndlessListView acts on onScroll only after a scroll state change has been seen, so
        // touch-scroll is reported first.
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        // First visible 5 plus 6 visible reaches the total of 11, which counts as the end and asks
        // for the next page.
        list.onScroll(list, 5, 6, list.getAdapter().getCount());
    }

    @Test
    public void roomsLoadTenAtATimeWithLogosUntilAllAreShown() {
        BookRoomActivity a = start(BookRoomActivity.class, new Intent());
        EndlessListView list = a.findViewById(R.id.lst_room);
        // 11 is ten rooms plus the load-more row.
        waitFor(() -> list.getAdapter().getCount() == 11);
        assertFalse(list.isEnded());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Karaoke Hoa Sen 1", text(row, R.id.lbl_name));
        assertEquals("10 Lê Lợi, Quận 1", text(row, R.id.lbl_address));
        // A row from getChildAt is attached and laid out, which the test relies on for the logo to
        // start loading. A row built by getView is not attached.
        NetworkImageView logo = list.getChildAt(0).findViewById(R.id.img_logo); // a row on screen loads its logo
        assertEquals(System.getProperty("okara.api") + "/media/room.png", logo.getImageURL());
        awaitTimed(() -> logo.getDrawable() != null);

        scrollToEnd(list);
        // The second page adds two rooms, giving 13 with the footer, and the list is then marked
        // ended.
        waitFor(() -> list.getAdapter().getCount() == 13);
        assertTrue(list.isEnded());
    }

    @Test
    public void roomsPageWithABadRoomEndsTheList() {
        // HttpServer routes by the longest matching context path, so this handler answers
        // /app/rooms until it is removed. The second room's name is an object instead of a string.
        server.createContext("/app/rooms", ex -> {
            byte[] body = "{'total':3,'data':[{'name':'A'},{'name':{}},{'name':'C'}]}".replace('\'', '"').getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        try {
            BookRoomActivity a = start(BookRoomActivity.class, new Intent());
            EndlessListView list = a.findViewById(R.id.lst_room);
            waitFor(() -> list.getAdapter().getCount() > 1);
            assertTrue(list.isEnded()); // not asked again, which would add room A once more
            assertEquals(1 + 1, list.getAdapter().getCount()); // + the load-more row
        } finally {
            server.removeContext("/app/rooms");
        }
    }

    @Test
    public void callButtonCallsTheRoom() {
        BookRoomActivity a = start(BookRoomActivity.class, new Intent());
        EndlessListView list = a.findViewById(R.id.lst_room);
        waitFor(() -> list.getAdapter().getCount() == 11);
        View callRoom = list.getAdapter().getView(1, null, list).findViewById(R.id.ll_call);
        callRoom.performClick(); // first asks for the call permission
        // The first tap only asks for CALL_PHONE and starts no call.
        assertNotEquals(Intent.ACTION_CALL, shadowOf(a).getNextStartedActivity().getAction());
        assertArrayEquals(new String[] {Manifest.permission.CALL_PHONE},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Once the permission is granted, the same tap starts ACTION_CALL with the room's tel:
        // URI.
        callRoom.performClick();
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0280000002", call.getDataString());
    }

    @Test
    public void roomsErrorReplyClosesScreen() {
        server.createContext("/app/rooms", ex -> {
            // An error object in a 200 reply is enough for the rooms screen to close itself.
            byte[] body = "{\"error\":{\"code\":503,\"message\":\"Rooms unavailable\"}}".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        try {
            BookRoomActivity a = start(BookRoomActivity.class, new Intent());
            waitFor(a::isFinishing);
        } finally {
            server.removeContext("/app/rooms");
        }
    }
}
