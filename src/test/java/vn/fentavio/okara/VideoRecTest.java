/*
 * Robolectric tests for the video karaoke flow: singing over a downloaded or cached video, the
 * screen after recording, choosing images, previewing and saving. The app names the cached video
 * and the recording after the MD5 of the video URL, so tests rebuild those paths with cache() and
 * md5. Most tests drive the screens with click(), which idles the main looper after each click.
 * Uploads go to the HTTP server from StubServer, and one test swaps in an error handler for a
 * single save. ShadowMediaPlayer gives every source a 5 s duration unless a test sets its own
 * provider.
 */
package vn.fentavio.okara;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.view.View;
import android.widget.*;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.share.widget.ShareDialog;
import com.sun.net.httpserver.*;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;

import stubs.server.StubServer;
import vn.fentavio.okara.dialog.DialogConfirmStopRecord;
import vn.fentavio.okara.lib.DeviceInfo;
import vn.fentavio.okara.lib.StringHelper;
import vn.fentavio.okara.main.*;
import vn.fentavio.okara.model.Song;
import vn.fentavio.okara.view.ProgressWheel;

/** Issue 10: sing over a karaoke video, choose images, preview, save and share. */
public class VideoRecTest extends AppTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * MD5 of the same URL that song() uses, so the file names the tests expect match those the app
     * derives.
     */
    private final String md5 = StringHelper.md5(System.getProperty("okara.api") + "/media/video.mp4");
    private final HttpServer server = StubServer.startForApp().http();

    @Before
    public void playerInfo() {
        // Every player source reports 5000 ms and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    private static Song song() {
        Song song = new Song();
        song.setSong_id("101");
        // The video link sits under the server base taken from the okara.api system property, so
        // the download reaches the stub server.
        song.setLink_video(System.getProperty("okara.api") + "/media/video.mp4");
        return song;
    }

    private File cache(String name) {
        // The external cache directory from DeviceInfo, which the app also uses for its
        // video_temp, record and images folders.
        return new File(DeviceInfo.getExternalCacheDir(app), name);
    }

    private <T extends Activity> T start(Class<T> cls) {
        return Robolectric.buildActivity(cls, new Intent(app, cls).putExtra("song", song())).setup().get();
    }

    private static void click(Object in, int id) {
        // Works on an Activity or a Dialog, and idles the main looper so the work the click posts
        // has run before the next check.
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((android.app.Dialog) in).findViewById(id);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String started(Activity a) {
        // A short class name such as ".main.AfterRecordActivity".
        return shadowOf(a).getNextStartedActivity().getComponent().getShortClassName();
    }

    @Test
    public void recordsVoiceOverDownloadedVideoAndStopOpensAfterRecord() {
        SongRecordV2Activity a = start(SongRecordV2Activity.class);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // The first permission the screen asks for must be RECORD_AUDIO.
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Request code 1001 with two grant results of 0, which is PERMISSION_GRANTED.
        a.onRequestPermissionsResult(1001, asked.requestedPermissions, new int[]{0, 0});

        ProgressWheel wheel = a.findViewById(R.id.progressbarwheel);
        String shown = null;
        // Runs one main-looper task at a time for up to 10 s and checks the wheel after each one.
        // Idling the whole looper at once could run past the moment the percentage is shown.
        for (long end = System.currentTimeMillis() + 10000; shown == null && System.currentTimeMillis() < end; ) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                shown = wheel.isShown() ? wheel.getText() : null; // its panel shows with the first progress
            } else {
                Thread.yield();
            }
        }
        // Must be a whole percentage such as "42%"; the shown text is the message if it is not.
        assertTrue(shown, shown.matches("\\d+%"));
        VideoView videoView = a.findViewById(R.id.videoView);
        ShadowVideoView video = shadowOf(videoView);
        waitFor(() -> video.getVideoURIString() != null);
        File file = cache("video_temp/" + md5 + ".mp4");
        assertEquals(file.getAbsolutePath(), video.getVideoURIString());

        // Preparing the video is what starts playback and recording, both checked next.
        video.getOnPreparedListener().onPrepared(null);
        assertTrue(videoView.isPlaying());
        ShadowMediaRecorder recorder = shadowOf((android.media.MediaRecorder) ReflectionHelpers.getField(a, "mMediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // The voice is recorded to record/<md5>.mp3 in the cache.
        assertEquals(cache("record/" + md5 + ".mp3").getAbsolutePath(), recorder.getOutputPath());
        // 65000 ms is 1 min 5 s, so the timer must read 01:05.
        videoView.seekTo(65000);
        TextView timer = a.findViewById(R.id.tv_timer);
        waitFor(() -> "01:05".contentEquals(timer.getText()));
        assertEquals("01:05", timer.getText().toString());

        click(a, R.id.rl_stop_record);
        // Confirming stop opens the after-record screen and finishes this one.
        click(ShadowDialog.getLatestDialog(), R.id.rl_btn_popup_stop);
        assertEquals(".main.AfterRecordActivity", started(a));
        assertTrue(a.isFinishing());
    }

    @Test
    public void stopInConfirmDialogReportsStopOnly() {
        List<String> told = new ArrayList<>();
        DialogConfirmStopRecord confirm = new DialogConfirmStopRecord();
        confirm.setDialogConfirmStopRecordCallBack(new DialogConfirmStopRecord.DialogConfirmStopRecordCallBack() {
            public void onContinueRecord() { told.add("continue"); }
            public void onStopRecord() { told.add("stop"); }
        });
        // A plain Activity is enough to host the dialog.
        confirm.createDialog(Robolectric.buildActivity(Activity.class).setup().get());
        confirm.show();
        click(ShadowDialog.getLatestDialog(), R.id.rl_btn_popup_stop);
        assertEquals(List.of("stop"), told);
    }

    @Test
    public void cachedVideoPlaysAtOnceAndItsEndOpensAfterRecord() throws Exception {
        File file = cache("video_temp/" + md5 + ".mp4");
        // A one-byte file already in the video cache, so the screen plays it without downloading.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1});
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SongRecordV2Activity a = start(SongRecordV2Activity.class);
        ShadowVideoView video = shadowOf((VideoView) a.findViewById(R.id.videoView));
        // Checked without waiting, since no download runs before the video is set.
        assertEquals(file.getAbsolutePath(), video.getVideoURIString());
        video.getOnPreparedListener().onPrepared(null);
        // The video ending by itself must open the after-record screen, just as a confirmed stop
        // does.
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(".main.AfterRecordActivity", started(a));
    }

    @Test
    public void playbackErrorMidTakeDownloadsAgainAndRecordsOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SongRecordV2Activity a = start(SongRecordV2Activity.class);
        ShadowVideoView video = shadowOf((VideoView) a.findViewById(R.id.videoView));
        waitFor(() -> video.getVideoURIString() != null);
        video.getOnPreparedListener().onPrepared(null);
        // A playback error after preparing must start a new download without ending the take.
        video.getOnErrorListener().onError(null, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // The video view shows again once the new download is set.
        waitFor(() -> a.findViewById(R.id.rl_video_view).getVisibility() == View.VISIBLE);
        video.getOnPreparedListener().onPrepared(null); // the new download, prepared
        ShadowMediaRecorder recorder = shadowOf((android.media.MediaRecorder) ReflectionHelpers.getField(a, "mMediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
    }

    @Test
    public void afterRecordGoesHomeSingsAgainChoosesImagesOrContinuesWithDefaults() {
        // An array, so that the anonymous receiver can set the flag.
        boolean[] home = new boolean[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                home[0] = true;
            }
        }, new IntentFilter("APP_EVENT_BACK_HOME"));
        AfterRecordActivity a = start(AfterRecordActivity.class);
        click(a, R.id.ll_home);
        assertTrue(home[0]);
        click(a, R.id.ll_btn_upload_image);
        assertEquals(".main.ChoseImageActivity", started(a));

        // Continuing without choosing images sends five default images with isAutoSelectImage set.
        click(a, R.id.rl_btn_continue);
        Bundle data = shadowOf(a).getNextStartedActivity().getBundleExtra("data");
        assertTrue(data.getBoolean("isAutoSelectImage"));
        ArrayList<String> images = data.getStringArrayList("list_image");
        assertEquals(5, images.size());
        for (int i = 1; i <= 5; i++) {
            assertTrue(images.contains(cache("images/" + i + ".jpg").getAbsolutePath()));
            // Each default image must exist as a non-empty file under images/ in the cache.
            assertTrue(cache("images/" + i + ".jpg").length() > 0);
        }

        click(a, R.id.ll_resing);
        assertEquals(".main.SongRecordV2Activity", started(a));
        assertTrue(a.isFinishing());
    }

    /** The device's images as MediaStore lists them: _id, then the path. */
    public static class Images extends ContentProvider {
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data"});
            // Eleven rows, _id 0 to 10 with paths p0.jpg to p10.jpg, one more than the ten images
            // allowed.
            for (int i = 0; i < 11; i++) cursor.addRow(new Object[]{i, "/sdcard/DCIM/p" + i + ".jpg"});
            return cursor;
        }
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private ChoseImageActivity startChoseImage() {
        // Registered under the MediaStore authority, so the screen's image query reaches these
        // rows.
        Robolectric.buildContentProvider(Images.class).create(MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ChoseImageActivity a = start(ChoseImageActivity.class);
        GridView grid = a.findViewById(R.id.gridview);
        // Waits until all eleven rows are in the grid, since they are loaded after start.
        waitFor(() -> grid.getAdapter().getCount() == 11);
        return a;
    }

    private static void tapImages(ChoseImageActivity a, int... positions) {
        GridView grid = a.findViewById(R.id.gridview);
        for (int i : positions) {
            // Builds a new cell for each tap and clicks it. A second tap on the same position
            // deselects it: 0, 4, 7, 4 leaves 0 and 7.
            grid.getAdapter().getView(i, null, grid).performClick();
        }
    }

    private static String count(Activity a) {
        return ((TextView) a.findViewById(R.id.tv_selected_count)).getText().toString();
    }

    @Test
    public void choosesImagesAndOpensPreviewWithThem() {
        ChoseImageActivity a = startChoseImage();
        tapImages(a, 0, 4, 7, 4);
        assertEquals("2/10", count(a));
        click(a, R.id.tv_ok);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(".main.PreviewActivity", next.getComponent().getShortClassName());
        Bundle data = next.getBundleExtra("data");
        assertEquals("101", ((Song) data.getSerializable("song")).getSong_id());
        // The list keeps the order of selection and no longer holds the image tapped twice.
        assertEquals("[/sdcard/DCIM/p0.jpg, /sdcard/DCIM/p7.jpg]", data.getStringArrayList("list_image").toString());
    }

    @Test
    public void refusesFewerThanOneOrMoreThanTenImages() {
        ChoseImageActivity a = startChoseImage();
        click(a, R.id.tv_ok);
        // With none chosen, OK shows the minimum message and opens nothing.
        assertEquals(a.getString(R.string.mess_chose_img_min), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        tapImages(a, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
        assertEquals(a.getString(R.string.mess_chose_img_max), ShadowToast.getTextOfLatestToast());
        // The eleventh tap is refused with the maximum message, and the count stays at 10/10.
        assertEquals("10/10", count(a));
    }

    /** Puts the recording and the video the device would have in place, and opens the preview. */
    private PreviewActivity startPreview(boolean defaults) throws Exception {
        cache("record").mkdirs();
        cache("video_temp").mkdirs();
        // The beat MP3 takes the place of the recording, under the name the app derives from md5;
        // paths are relative to the working directory.
        Files.copy(new File("stubs/data/media/beat.mp3").toPath(), cache("record/" + md5 + ".mp3").toPath());
        Files.copy(new File("stubs/data/media/video.mp4").toPath(), cache("video_temp/" + md5 + ".mp4").toPath());
        PreviewActivity a = openPreview(defaults).get();
        // The preview button appears only after the voice has been converted.
        waitFor(() -> a.findViewById(R.id.ll_btn_preview).getVisibility() == View.VISIBLE);
        return a;
    }

    private ActivityController<PreviewActivity> openPreview(boolean defaults) {
        ArrayList<String> images = new ArrayList<>();
        // Two asset images, 2.jpg and 4.jpg; with defaults, the upload is expected to send
        // image_indexes "2,4".
        images.add(new File("src/main/assets/images/2.jpg").getAbsolutePath());
        images.add(new File("src/main/assets/images/4.jpg").getAbsolutePath());
        Bundle data = new Bundle();
        data.putSerializable("song", song());
        data.putStringArrayList("list_image", images);
        data.putBoolean("isAutoSelectImage", defaults);
        Intent intent = new Intent(app, PreviewActivity.class).putExtra("data", data);
        return Robolectric.buildActivity(PreviewActivity.class, intent).setup();
    }

    @Test
    public void voiceThatFailedToConvertIsNotOfferedForPreviewEvenAfterPause() {
        ActivityController<PreviewActivity> c = openPreview(false); // no recording: FFmpeg fails
        PreviewActivity a = c.get();
        waitFor(() -> a.findViewById(R.id.prgLoading).getVisibility() == View.GONE);
        // Pausing and resuming must not bring back the preview button for a conversion that
        // failed.
        c.pause().resume();
        assertVisible(a.findViewById(R.id.ll_btn_preview), false);
    }

    @Test
    public void previewBoostsVoiceThenPlaysVideoWithItAndSlidesImages() throws Exception {
        List<DataSource> sources = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            sources.add(ds);
            return new ShadowMediaPlayer.MediaInfo(5000, 0);
        });
        PreviewActivity a = startPreview(false);
        assertVisible(a.findViewById(R.id.prgLoading), false);
        // The boosted voice is written next to the recording, with "1" added to its name, and must
        // be over 1000 bytes.
        File voice = cache("record/" + md5 + "1.mp3");
        assertTrue(voice.length() > 1000);
        assertNotNull(((ImageView) a.findViewById(R.id.imv_slide1)).getDrawable());

        click(a, R.id.ll_btn_preview);
        assertVisible(a.findViewById(R.id.ll_btn_preview), false);
        // Preview plays the boosted voice, not the raw recording.
        assertTrue(sources.contains(DataSource.toDataSource(voice.getAbsolutePath())));
        VideoView videoView = a.findViewById(R.id.videoView);
        assertEquals(cache("video_temp/" + md5 + ".mp4").getAbsolutePath(), shadowOf(videoView).getVideoURIString());
        shadowOf(videoView).getOnPreparedListener().onPrepared(null);
        assertTrue(videoView.isPlaying());
    }

    private static int status(String url) throws Exception {
        // Only the status code is read; 200 means the server has the file and 404 means it does
        // not.
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    /** Logged out: Save logs in, asks public or private, then uploads. */
    private static void save(PreviewActivity a, int choice) {
        click(a, R.id.ll_btn_save);
        // Waits for the public/private dialog, which appears after the login.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(choice) != null);
        click(ShadowDialog.getLatestDialog(), choice);
    }

    private static String savedLink(PreviewActivity a, int savedButton) {
        waitFor(() -> a.findViewById(savedButton).getVisibility() == View.VISIBLE);
        assertVisible(a.findViewById(R.id.ll_btn_save), false);
        assertNotNull(App.getInstance().getCurrentUser()); // logged in first
        assertEquals(a.getString(R.string.upload_record_success), ShadowToast.getTextOfLatestToast());
        // Copy puts the record link on the clipboard, and the link is read back from there.
        click(a, R.id.ll_btn_copy);
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void saveLogsInUploadsVoiceAndChosenImagesThenSharesAndCopiesLink() throws Exception {
        PreviewActivity a = startPreview(false);
        save(a, R.id.rl_btn_popup_public);
        String link = savedLink(a, R.id.ll_btn_saved);
        assertTrue(link, link.endsWith("/" + md5 + "1.mp3"));
        // The folder is the link up to its last slash; uploaded images are expected there as
        // image0.jpg, image1.jpg and so on.
        String folder = link.substring(0, link.lastIndexOf('/') + 1);
        assertEquals(200, status(folder + "image0.jpg"));
        assertEquals(200, status(folder + "image1.jpg"));
        click(a, R.id.ll_btn_share);
        // Share must use the saved link, checked against the latest share.
        assertEquals(link, ShareDialog.SHARED.get(ShareDialog.SHARED.size() - 1).getContentUrl().toString());
    }

    @Test
    public void saveWithDefaultImagesUploadsOnlyTheVoice() throws Exception {
        PreviewActivity a = startPreview(true);
        save(a, R.id.rl_btn_popup_private);
        String link = savedLink(a, R.id.ll_btn_saved_private);
        // With default images nothing is uploaded beside the voice, so image0.jpg is missing.
        assertEquals(404, status(link.substring(0, link.lastIndexOf('/') + 1) + "image0.jpg"));
        assertEquals(1, uploadCount());
        // The single upload names the default images by index instead of sending them.
        assertEquals("2,4", upload(0).get("image_indexes"));
    }

    @Test
    public void uploadErrorReplyShowsErrorAndLeavesRecordUnsaved() throws Exception {
        PreviewActivity a = startPreview(false);
        server.createContext("/files/upload", ex -> {
            // A 500 error in the JSON body, sent with HTTP status 200.
            byte[] refusal = "{\"error\":{\"code\":500,\"message\":\"Disk full\"}}".getBytes(ISO_8859_1);
            ex.sendResponseHeaders(200, refusal.length);
            ex.getResponseBody().write(refusal);
            ex.close();
        });
        try {
            save(a, R.id.rl_btn_popup_public);
            waitFor(() -> a.getString(R.string.error_mess).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Removed in finally, so the server's normal upload handling is back even when the
            // wait fails.
            server.removeContext("/files/upload");
        }
        assertEquals(a.getString(R.string.error_mess), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // After the error, Save is offered again and the saved button stays hidden.
        assertVisible(a.findViewById(R.id.ll_btn_save), true);
        assertVisible(a.findViewById(R.id.ll_btn_saved), false);
    }
}
