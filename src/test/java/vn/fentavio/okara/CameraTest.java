/*
 * Drives the video-recording flow with Robolectric. startRecord opens VideoRecordV2Activity,
 * grants camera and microphone, and waits until the song's video is cached and handed to the
 * VideoView. The tests then fire the VideoView's prepared, error and completion listeners by hand,
 * using players built by player(). recordAndPreview copies a sample file to the recorder's output
 * path before completion, so PreviewVideoActivity has a recording to process. The preview tests
 * move the voice delay with the plus and minus buttons and check its label, the side-by-side
 * playback offset, and the state and delay sent on save, then share, copy, go home and replay.
 */
package vn.fentavio.okara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.share.widget.ShareDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import vn.fentavio.okara.lib.StringHelper;
import vn.fentavio.okara.main.App;
import vn.fentavio.okara.main.PreviewVideoActivity;
import vn.fentavio.okara.main.VideoRecordV2Activity;
import vn.fentavio.okara.model.Song;

/** Issue 11: record on camera over the song's video, preview with a delay, save and share. */
public class CameraTest extends AppTest {
    /**
     * Sample video on disk: cached downloads are compared with it byte for byte, and it is copied
     * in as the device's recording.
     */
    private static final File VIDEO = new File("stubs/data/media/video.mp4");

    /**
     * Song 101, whose video link is the okara.api system property plus /media/video.mp4. The share
     * test takes the md5 of this same link, so the two must stay in step.
     */
    private static Song song() {
        Song song = new Song();
        song.setSong_id("101");
        song.setTitle("Mưa Chiều Phố Cũ");
        song.setLink_video(System.getProperty("okara.api") + "/media/video.mp4");
        return song;
    }

    /** Opens the record screen, grants camera and microphone, and waits for the video. */
    private VideoRecordV2Activity startRecord() {
        Intent intent = new Intent().putExtra("song", song());
        VideoRecordV2Activity a = Robolectric.buildActivity(VideoRecordV2Activity.class, intent).setup().get();
        // Both CAMERA and RECORD_AUDIO must be in the last request; containsAll still passes if
        // more permissions are asked.
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertTrue(List.of(asked).containsAll(List.of(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)));
        // The permissions are granted in the shadow application first, then the result callback is
        // called directly with code 1001. The int array of zeros means PERMISSION_GRANTED for each
        // entry.
        shadowOf(a.getApplication()).grantPermissions(asked);
        a.onRequestPermissionsResult(1001, asked, new int[asked.length]);
        // Returns only after the VideoView has a URI, which the first test shows is the cached
        // file.
        waitFor(() -> video(a).getVideoURIString() != null);
        return a;
    }

    private static ShadowVideoView video(Activity a) {
        return shadowOf((VideoView) a.findViewById(R.id.videoView));
    }

    private static ShadowMediaRecorder recorder(Activity a) {
        // Reads the activity's private mMediaRecorder field by reflection, so renaming that field
        // breaks these helpers.
        return shadowOf((MediaRecorder) ReflectionHelpers.getField(a, "mMediaRecorder"));
    }

    /** The device's part: a started player for the file a VideoView was given. */
    private static MediaPlayer player(String path) throws IOException {
        // Registers a 4000 ms duration with no preparation delay for this path, so the shadow
        // player can be prepared from it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(4000, 0));
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(path);
        // The player is only prepared here; the preview test calls start itself where it needs
        // playback.
        mp.prepare();
        return mp;
    }

    /** Records (the device writes the file) until the video ends; answers the preview screen. */
    private PreviewVideoActivity recordAndPreview() throws IOException {
        VideoRecordV2Activity a = startRecord();
        // Firing onPrepared is what begins the take; the first test shows the recorder is
        // recording after it.
        video(a).getOnPreparedListener().onPrepared(player(video(a).getVideoURIString()));
        // Stands in for the device writing its file. It must happen before completion so the
        // preview screen finds a recording, and Files.copy throws if the target already exists.
        Files.copy(VIDEO.toPath(), new File(recorder(a).getOutputPath()).toPath());
        // The end of the song's video ends the take and starts the preview screen, whose intent is
        // read next.
        video(a).getOnCompletionListener().onCompletion(null);
        Intent next = shadowOf(a).getNextStartedActivity();
        PreviewVideoActivity p = Robolectric.buildActivity(PreviewVideoActivity.class, next).setup().get();
        // The preview button turning visible marks the end of the preview screen's processing of
        // the recording.
        waitFor(() -> p.findViewById(R.id.ll_btn_preview).getVisibility() == View.VISIBLE);
        return p;
    }

    private static void click(Activity a, int id, int times) {
        // Clicks the view times times; a count of zero clicks nothing.
        for (int i = 0; i < times; i++) {
            a.findViewById(id).performClick();
        }
    }

    /** Waits for the public/private question, then answers it. */
    private static void choose(int id) {
        // Checks for both the dialog and the button inside it, since the question may appear only
        // after the save click returns.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(id) != null);
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    private static String delayText(Activity a) {
        return ((TextView) a.findViewById(R.id.tv_delay)).getText().toString();
    }

    @Test
    public void recordsCameraWhileVideoPlaysAndStopOpensPreview() throws IOException {
        VideoRecordV2Activity a = startRecord();
        // The front-facing camera must be the one opened, and its preview running.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(recorder(a).getCamera()).isPreviewing());
        File cached = new File(video(a).getVideoURIString());
        // The song's video is cached in a folder named video_temp, with the same bytes as the
        // sample.
        assertEquals("video_temp", cached.getParentFile().getName());
        assertArrayEquals(Files.readAllBytes(VIDEO.toPath()), Files.readAllBytes(cached.toPath()));
        assertVisible(a.findViewById(R.id.imv_background), false);
        String out = recorder(a).getOutputPath();
        // The take goes to a record folder beside video_temp, under the cache's file name:
        // X/video_temp/N gives X/record/N.
        assertEquals(new File(cached.getParentFile().getParentFile(), "record/" + cached.getName()).getPath(), out);

        // Recording starts, and the video plays, only once the video is prepared; the microphone
        // hint appears at that point too.
        video(a).getOnPreparedListener().onPrepared(player(cached.getPath()));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder(a).getState());
        assertEquals(ShadowVideoView.START, video(a).getCurrentVideoState());
        assertVisible(a.findViewById(R.id.rl_alert_plugin_mic), true);

        // Stop asks for confirmation first. The popup's stop button then opens the preview with
        // song 101 and finishes the record screen.
        a.findViewById(R.id.rl_stop_record).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_btn_popup_stop).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PreviewVideoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("101", ((Song) next.getSerializableExtra("song")).getSong_id());
        assertTrue(a.isFinishing());
    }

    @Test
    public void playbackErrorDownloadsVideoAgain() throws IOException {
        VideoRecordV2Activity a = startRecord();
        File cached = new File(video(a).getVideoURIString());
        // Overwrites the cache with three bytes, so a new download shows up as a change of
        // content.
        Files.write(cached.toPath(), new byte[] {1, 2, 3});
        // A playback error shows the background image while the video is fetched again. Its hiding
        // marks the end of the download, after which the cache equals the sample again.
        video(a).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertVisible(a.findViewById(R.id.imv_background), true);
        waitFor(() -> a.findViewById(R.id.imv_background).getVisibility() != View.VISIBLE);
        assertArrayEquals(Files.readAllBytes(VIDEO.toPath()), Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void playbackErrorMidTakeDownloadsAgainAndRecordsOn() throws IOException {
        VideoRecordV2Activity a = startRecord();
        video(a).getOnPreparedListener().onPrepared(player(video(a).getVideoURIString()));
        // Error after the take has begun: once the new download is in and the video is prepared
        // again, the recorder is still recording and the video plays.
        video(a).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        waitFor(() -> a.findViewById(R.id.imv_background).getVisibility() != View.VISIBLE);
        video(a).getOnPreparedListener().onPrepared(player(video(a).getVideoURIString()));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder(a).getState());
        assertEquals(ShadowVideoView.START, video(a).getCurrentVideoState());
    }

    @Test
    public void previewProcessesRecordingAndPlaysSideBySideWithDelay() throws IOException {
        PreviewVideoActivity p = recordAndPreview();
        assertVisible(p.findViewById(R.id.prgLoading), false);
        // Two taps give 100 ms, so each tap is 50 ms; plus moves the voice earlier.
        click(p, R.id.imv_plus_delay, 2);
        assertEquals("Voice early (100 ms)", delayText(p));

        p.findViewById(R.id.ll_btn_preview).performClick();
        VideoView beatView = p.findViewById(R.id.videoView);
        VideoView recordView = p.findViewById(R.id.videoViewRecord);
        String beat = shadowOf(beatView).getVideoURIString();
        String take = shadowOf(recordView).getVideoURIString();
        // The beat is a file on disk. The take's name is the beat's with 1 before .mp4, so abc.mp4
        // gives abc1.mp4.
        assertTrue(new File(beat).isFile());
        assertTrue(take.endsWith(new File(beat).getName().replace(".mp4", "1.mp4")));
        assertTrue(new File(take).length() > 0);

        MediaPlayer mpBeat = player(beat);
        MediaPlayer mpTake = player(take);
        // Each view is prepared, its player started, and its first frame reported through the
        // private mOnInfoListener field of the VideoView.
        for (VideoView v : new VideoView[] {beatView, recordView}) {
            MediaPlayer mp = v == beatView ? mpBeat : mpTake;
            shadowOf(v).getOnPreparedListener().onPrepared(mp);
            mp.start();
            MediaPlayer.OnInfoListener info = ReflectionHelpers.getField(v, "mOnInfoListener");
            info.onInfo(mp, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        }
        // With the voice 100 ms early, the take plays at once and the beat is held back; after 100
        // ms of main-looper time the beat plays too.
        assertTrue(mpTake.isPlaying());
        assertFalse(mpBeat.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(mpBeat.isPlaying());
    }

    @Test
    public void saveLogsInUploadsSharesCopiesAndLeaves() throws IOException {
        PreviewVideoActivity p = recordAndPreview();
        // Two minus taps from zero delay make the voice 100 ms late.
        click(p, R.id.imv_sub_delay, 2);
        assertEquals("Voice late (100 ms)", delayText(p));
        // No user before saving, and one afterwards, so saving goes through a login.
        assertNull(App.getInstance().getCurrentUser());
        p.findViewById(R.id.ll_btn_save).performClick();
        choose(R.id.rl_btn_popup_public);
        waitFor(() -> p.findViewById(R.id.ll_btn_saved).getVisibility() == View.VISIBLE);
        assertVisible(p.findViewById(R.id.ll_btn_save), false);
        assertVisible(p.findViewById(R.id.ll_btn_copy), true);
        assertEquals("Your record is saved", ShadowToast.getTextOfLatestToast());
        // State 1 is the public answer. Delay 100 is sent for voice late 100 ms; the last test
        // sends early 150 ms as -150, so late is positive.
        Map<String, String> fields = upload(0);
        assertEquals("1", fields.get("state"));
        assertEquals("1", fields.get("commit"));
        assertEquals("101", fields.get("song_id"));
        assertEquals("100", fields.get("delay"));
        assertNotNull(App.getInstance().getCurrentUser());

        p.findViewById(R.id.ll_btn_share).performClick();
        // The link is the content URL of the last share. It starts with the okara.files property
        // and ends in the md5 of the song's video link plus 1.mp4, the take's name.
        String link = ShareDialog.SHARED.get(ShareDialog.SHARED.size() - 1).getContentUrl().toString();
        assertTrue(link.startsWith(System.getProperty("okara.files")));
        assertTrue(link.endsWith(StringHelper.md5(song().getLink_video()) + "1.mp4"));
        p.findViewById(R.id.ll_btn_copy).performClick();
        ClipboardManager clip = (ClipboardManager) p.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the same link on the clipboard.
        assertEquals(link, clip.getPrimaryClip().getItemAt(0).getText().toString());

        // A one-element array lets the anonymous receiver record the APP_EVENT_BACK_HOME broadcast
        // that the home button sends.
        boolean[] home = new boolean[1];
        LocalBroadcastManager.getInstance(p).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                home[0] = true;
            }
        }, new IntentFilter("APP_EVENT_BACK_HOME"));
        p.findViewById(R.id.btn_home).performClick();
        waitFor(() -> home[0]);
        assertTrue(home[0]);

        // Replay opens the record screen again and finishes the preview.
        p.findViewById(R.id.btn_replay).performClick();
        Intent again = shadowOf(p).getNextStartedActivity();
        assertEquals(VideoRecordV2Activity.class.getName(), again.getComponent().getClassName());
        assertTrue(p.isFinishing());
    }

    @Test
    public void delayStaysWithinOneSecondAndIsSentSigned() throws IOException {
        PreviewVideoActivity p = recordAndPreview();
        SeekBar bar = p.findViewById(R.id.sk_delay);
        // Twenty-five taps would be 1250 ms late, but the bar stops at 0, shown as late 1000 ms.
        // So progress 1000 is zero delay and the range is 0 to 2000.
        click(p, R.id.imv_sub_delay, 25);
        assertEquals(0, bar.getProgress());
        assertEquals("Voice late (1000 ms)", delayText(p));
        // Forty-five taps up from 0 would be 2250, but the bar stops at 2000, shown as early 1000
        // ms.
        click(p, R.id.imv_plus_delay, 45);
        assertEquals(2000, bar.getProgress());
        assertEquals("Voice early (1000 ms)", delayText(p));
        // Seventeen taps down: 2000 - 17 × 50 = 1150, which is 150 ms early.
        click(p, R.id.imv_sub_delay, 17);
        assertEquals("Voice early (150 ms)", delayText(p));

        p.findViewById(R.id.ll_btn_save).performClick();
        // The private answer is sent as state 0, and the early delay as a negative number.
        choose(R.id.rl_btn_popup_private);
        waitFor(() -> p.findViewById(R.id.ll_btn_saved_private).getVisibility() == View.VISIBLE);
        assertEquals("0", upload(0).get("state"));
        assertEquals("-150", upload(0).get("delay"));
    }
}
