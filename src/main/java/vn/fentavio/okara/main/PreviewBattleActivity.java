/*
 * Lets the user preview a just-recorded battle performance against its beat video, nudge the voice
 * offset, save the recording to the server, share it, or enter it in an event. On creation an
 * FFmpeg command turns the cached raw recording into a second processed file, and the preview
 * button appears once that command ends. Preview plays the cached beat and the processed recording
 * in two VideoViews: each is paused on its first rendered frame, and resume() starts both with one
 * held back by the offset on the SeekBar. Save, share and join all go through upload(), which
 * signs in with Facebook first when needed; UploadRecordTask then posts the processed file with
 * the offset. The isShare and isJoinEvent flags set before that call decide what follows a
 * successful upload.
 */
package vn.fentavio.okara.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import vn.fentavio.okara.R;
import vn.fentavio.okara.lib.ApiManager;
import vn.fentavio.okara.lib.ApiResponse;
import vn.fentavio.okara.lib.CustomMultiPartEntity;
import vn.fentavio.okara.lib.DeviceInfo;
import vn.fentavio.okara.lib.StringHelper;
import vn.fentavio.okara.lib.XLog;
import vn.fentavio.okara.lib.XUtil;
import vn.fentavio.okara.model.BaseModel;
import vn.fentavio.okara.model.Record;
import vn.fentavio.okara.model.Song;
import vn.fentavio.okara.model.User;
import vn.fentavio.okara.utils.ScreenUtils;

public class PreviewBattleActivity extends BaseActivity implements
        View.OnClickListener, FacebookCallback<LoginResult> {
    String TAG = PreviewBattleActivity.class.getSimpleName();
    /**
     * Horizontal dialog with range 0 to 100, fed with upload percentages by
     * UploadRecordTask.onProgressUpdate.
     */
    private ProgressDialog progress;
    /**
     * Loading panel, hidden when the FFmpeg command finishes or cannot be started.
     */
    private LinearLayout progressBar;

    // view
    LinearLayout rlBtnPreview;
    /**
     * Holds both video views; tapping it while the beat is playing stops playback.
     */
    RelativeLayout rlPreview;

    /**
     * Cache subfolder where the beat video is looked up, named by the md5 of the song's video link
     * plus ".mp4".
     */
    private static final String DIR_VIDEO_TEMP = "video_temp";

    VideoView videoView;
    VideoView videoViewRecord;
    /**
     * Players handed over in the onPrepared callbacks; resume() starts them directly rather than
     * through the VideoViews.
     */
    MediaPlayer mpRecord;
    MediaPlayer mpVideo;

    // media
    FFmpeg ffmpeg;

    // song
    Song song;

    // height and width of window
    int height;
    int width;

    TextView tvTimer;

    /**
     * Ticks once a second to show the beat position; it is replaced on each start and cancelled in
     * stopAll and onDestroy.
     */
    Timer timerTick;

    /**
     * True from startVideo until resume(). While it is set, onPrepared starts each player and the
     * first-frame listeners pause it; clearing it makes later rendering-start events pass through
     * untouched.
     */
    boolean playByUser;

    /**
     * Set once each player has rendered and paused on its first frame; whichever flag becomes true
     * second triggers resume().
     */
    boolean isBeatReady;
    boolean isRecordReady;

    TextView tvDelay;

    /**
     * Range 0 to 2000 with 1000 meaning no offset. It is disabled and only moved in steps of 50 by
     * the plus and minus buttons, so offsets run from -1000 to +1000 ms.
     */
    SeekBar skDelay;

    /**
     * True after a successful upload; from then on share and join use the stored record instead of
     * uploading again.
     */
    boolean isUploaded;
    /**
     * Set just before upload() so onPostExecute knows to open the share dialog.
     */
    boolean isShare;

    CallbackManager callbackFbManager;
    /**
     * Server record parsed from the upload response; it is null until an upload succeeds, and
     * share, copy and joinEvent read its link and id.
     */
    Record record;

    LinearLayout llbtnSave;
    LinearLayout llbtnCopy;

    LinearLayout llbtnJoin;
    LinearLayout llJoinedEvent;
    /**
     * Caption returned by InsertContentBattleActivity and sent with joinEvent.
     */
    String contentJoinEvent = "";

    /**
     * Set before upload() so onPostExecute calls joinEvent after the upload.
     */
    boolean isJoinEvent;

    /**
     * Set once the event post succeeds; later join clicks return at once.
     */
    boolean isJoinedEvent;
    /**
     * Chooses the "state" part of the upload, 0 when true and 1 when false; uploadRecord sets it
     * to false before each upload.
     */
    boolean isPrivate = false;
    /**
     * Main-thread handler that runs the delayed start in resume(); stopAll clears its queue.
     */
    Handler handler = new Handler();

    /**
     * Builds the upload dialog and Facebook login callback, lays out the views, then starts the
     * FFmpeg pass that writes the processed recording used by preview and upload.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null && bundle.containsKey("song")) {
            song = (Song) bundle.getSerializable("song");
        }

        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.save_record));
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(false);
        progress.setCancelable(false);
        progress.setMax(100);
        progress.setProgress(0);

        // Facebook results reach this callback manager through onActivityResult, which forwards
        // them to onSuccess, onCancel and onError here.
        callbackFbManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackFbManager, this);

        setContentView(R.layout.activity_preview_battle);

        width = ScreenUtils.getMaxDimention(this);
        height = ScreenUtils.getMinDimention(this);
        findView();

        initRlPreview();

        // The binary load is requested before the command below is run.
        loadFFMpegBinary();
        String filePathRecord = getFilePathRecord();
        String filePathOutput = getFilePathOutput();
        // copy the video stream, boost and add echo to the recorded voice
        String command = "-i " + filePathRecord + " " + "-y -vcodec copy -af volume=10dB,aecho=0.8:0.88:60:0.6 " + filePathOutput;
        // Splitting on single spaces gives the argument array FFmpeg expects; the input is the raw
        // recording and the output is the file with the "1" suffix.
        String[] cmd = command.split(" ");
        if (cmd.length != 0) {
            execFFmpegBinary(cmd);
        } else {
            Toast.makeText(PreviewBattleActivity.this,
                    getString(R.string.error_mess), Toast.LENGTH_LONG).show();
        }
    }

    // load ffmpeg lib
    private void loadFFMpegBinary() {
        // Gets the shared FFmpeg instance used by execFFmpegBinary and asks it to load its native
        // binary; neither a load failure nor the not-supported exception produces any output here.
        try {
            ffmpeg = FFmpeg.getInstance(this);
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onFailure() {
                }
            });
        } catch (FFmpegNotSupportedException e) {
        }
    }

    /**
     * Runs the argument array through FFmpeg asynchronously and only logs each stage; the UI is
     * changed only when the command finishes or cannot start.
     */
    private void execFFmpegBinary(final String[] command) {
        XLog.d(TAG, "Command length: " + command.length);
        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String s) {
                    XLog.d(TAG, "Command Failure: " + s);
                }

                @Override
                public void onSuccess(String s) {
                    XLog.d(TAG, "Command Success: " + s);
                }

                @Override
                public void onProgress(String s) {
                    XLog.d(TAG, "Command Progress: " + s);
                }

                @Override
                public void onStart() {
                    XLog.d(TAG, "Command Start");
                }

                @Override
                public void onFinish() {
                    // onFinish follows both success and failure, so the preview button is shown
                    // and the loading panel hidden either way.
                    rlBtnPreview.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);

                    XLog.d(TAG, "Command Finish: "
                    );
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // Nothing was converted here, and no onFinish will come.
            progressBar.setVisibility(View.GONE);
            Toast.makeText(this, getString(R.string.error_mess), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resets both ready flags and sets playByUser so each prepared player starts and then pauses
     * on its first frame. The beat comes from the video_temp cache folder and the voice from the
     * processed output file, both named by the md5 of the song's video link.
     */
    private void startVideo() {
        this.isBeatReady = false;
        this.isRecordReady = false;
        this.playByUser = true;
        // The cache folder may not exist yet; getDiskCacheDir only builds the path.
        File cacheDir = getDiskCacheDir(DIR_VIDEO_TEMP);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        String nameVideo = StringHelper.md5(song.getLink_video());

        File fileMp4 = new File(cacheDir, nameVideo + ".mp4");

        Uri uri = Uri.parse(fileMp4.getAbsolutePath());
        videoView.setVideoURI(uri);
        String filePathRecord = new File(getFilePathOutput()).getAbsolutePath();
        Uri uriRecord = Uri.parse(filePathRecord);
        videoViewRecord.setVideoURI(uriRecord);

        // The timer starts at once, before either player is ready, and shows the beat's current
        // position.
        startTimerTick();
    }

    /**
     * The result has to go to the Facebook callback manager first, or the login callbacks in this
     * class never fire.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        callbackFbManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Constant.INTENT_REQUEST_CODE_INSERT_CONTENT_BATTLE) {
            if (resultCode == RESULT_OK) {
                // With a caption in hand, an upload that has already happened goes straight to
                // joinEvent; otherwise the upload is flagged for joining so onPostExecute calls
                // joinEvent.
                contentJoinEvent = data.getStringExtra("content");

                if (isUploaded) {
                    joinEvent();
                } else {
                    this.isShare = false;
                    this.isJoinEvent = true;

                    upload();
                }
            }
        }
    }

    // find view
    private void findView() {

        // Finds the views, wires clicks to onClick, and sets up the two players so they prepare,
        // pause on their first frame and start together.
        progressBar = (LinearLayout) findViewById(R.id.prgLoading);

        findViewById(R.id.btn_replay).setOnClickListener(this);
        llbtnSave = (LinearLayout) findViewById(R.id.ll_btn_save);
        llbtnSave.setOnClickListener(this);

        llJoinedEvent = (LinearLayout) findViewById(R.id.ll_joined_event);

        llbtnJoin = (LinearLayout) findViewById(R.id.ll_btn_join);
        llbtnJoin.setOnClickListener(this);

        findViewById(R.id.ll_btn_share).setOnClickListener(this);

        findViewById(R.id.btn_home).setOnClickListener(this);

        llbtnCopy = (LinearLayout) findViewById(R.id.ll_btn_copy);
        llbtnCopy.setOnClickListener(this);

        tvTimer = (TextView) findViewById(R.id.tv_timer);

        rlBtnPreview = (LinearLayout) findViewById(R.id.ll_btn_preview);
        rlBtnPreview.setOnClickListener(this);
        rlPreview = (RelativeLayout) findViewById(R.id.rl_preview);
        rlPreview.setOnClickListener(this);

        videoView = (VideoView) findViewById(R.id.videoView);
        videoView
                .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // The end of either video stops both players, resets the timer and shows
                        // the preview button again.
                        stopAll();
                    }
                });

        videoView
                .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // The player is kept before the playByUser check so resume() can start it
                        // later.
                        mpVideo = mp;
                        if (!playByUser) {
                            return;
                        }
                        videoView.start();
                    }
                });

        videoViewRecord = (VideoView) findViewById(R.id.videoViewRecord);
        videoViewRecord
                .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        stopAll();
                    }
                });

        videoViewRecord
                .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mpRecord = mp;
                        if (!playByUser) {
                            return;
                        }
                        videoViewRecord.start();
                    }
                });

        // pause each player on first frame until both are ready, then start them together
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {

            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // On the first rendered frame of a user-started preview the beat is paused and
                // marked ready; if the recording is already ready, both start now. Returning true
                // marks the event as handled.
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    if (!PreviewBattleActivity.this.isBeatReady
                            && PreviewBattleActivity.this.playByUser) {
                        mpVideo.pause();
                        PreviewBattleActivity.this.isBeatReady = true;
                        if (PreviewBattleActivity.this.isRecordReady) {
                            resume();
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        videoViewRecord.setOnInfoListener(new MediaPlayer.OnInfoListener() {

            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    if (!PreviewBattleActivity.this.isRecordReady
                            && PreviewBattleActivity.this.playByUser) {
                        // Mirror of the beat listener: the recording pauses on its first frame and
                        // starts both players if the beat was ready first.
                        mpRecord.pause();
                        PreviewBattleActivity.this.isRecordReady = true;
                        if (PreviewBattleActivity.this.isBeatReady) {
                            resume();
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        tvDelay = (TextView) findViewById(R.id.tv_delay);
        // The label starts at 0 ms because progress 1000 is the zero point.
        tvDelay.setText(getString(R.string.adjust_voice) + " (0 ms)");
        skDelay = (SeekBar) findViewById(R.id.sk_delay);
        // With max 2000 and start 1000, the plus and minus buttons move the offset in 50 ms steps
        // and hit both ends exactly.
        skDelay.setMax(2000);
        skDelay.setProgress(1000);
        skDelay.setEnabled(false);
        findViewById(R.id.imv_sub_delay).setOnClickListener(this);
        findViewById(R.id.imv_plus_delay).setOnClickListener(this);
    }

    /**
     * Clears playByUser so later rendering-start events are ignored, then starts the two paused
     * players with the chosen offset. At progress 900 the beat starts now and the voice 100 ms
     * later; at 1150 the voice starts now and the beat 150 ms later; at 1000 both start together.
     */
    private void resume() {
        playByUser = false;
        int delay = skDelay.getProgress();
        if (delay < 1000) {
            mpVideo.start();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mpRecord.start();
                }
            }, 1000 - delay);
        } else if (delay > 1000) {
            mpRecord.start();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mpVideo.start();
                }
            }, delay - 1000);
        } else if (delay == 1000) {
            mpVideo.start();
            mpRecord.start();
        }
    }

    /**
     * Stops both players, drops any pending delayed start, shows the preview button again and
     * resets the timer to 00:00.
     */
    private void stopAll() {
        // A start still waiting on the delay must not run on a stopped player.
        handler.removeCallbacksAndMessages(null);
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }
        if (videoViewRecord.isPlaying()) {
            videoViewRecord.stopPlayback();
        }
        rlBtnPreview.setVisibility(View.VISIBLE);
        if (timerTick != null) {
            timerTick.cancel();
            timerTick = null;
        }
        tvTimer.setText("00:00");
    }

    /**
     * Cancels any earlier timer so only one ticks, then every second reads the beat position off
     * the Timer thread and posts the label update to the UI thread. For example, 75,400 ms gives
     * 75 s and shows "01:15"; any exception while reading is logged and the tick is skipped.
     */
    private void startTimerTick() {
        if (timerTick != null) {
            timerTick.cancel();
            timerTick = null;
        }
        timerTick = new Timer();
        timerTick.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    int currentTime = videoView.getCurrentPosition();

                    final int minutes = (currentTime / 1000) / 60;
                    final int second = (currentTime / 1000) % 60;
                    runOnUiThread(new TimerTask() {
                        @Override
                        public void run() {
                            tvTimer.setText(String.format("%02d:%02d", minutes,
                                    second));
                        }
                    });
                } catch (Exception ex) {
                    XLog.e(TAG, ex.getMessage());
                }
            }
        }, 0, 1000);
    }

    // set size for rl video
    private void initRlPreview() {
        // One-shot layout listener, removed on its first call, that sizes the preview box to 16:9
        // from its measured height with integer division. For example, a height of 500 gives width
        // 500/9*16 = 880 and height 880/16*9 = 495.
        rlPreview.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        rlPreview.getViewTreeObserver()
                                .removeGlobalOnLayoutListener(this);
                        int width = rlPreview.getMeasuredHeight() / 9 * 16;
                        int height = width / 16 * 9;

                        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
                                width, height);
                        parms.gravity = Gravity.CENTER_HORIZONTAL;
                        rlPreview.setLayoutParams(parms);
                    }
                });
    }

    /**
     * Dispatches all clicks: replay, home, share, save, preview, offset buttons, stop on tap, copy
     * link and join.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_replay: {
                // Restarts the recording screen with the same song and closes this preview.
                Intent intent = new Intent(this, BattleRecordV2Activity.class);
                intent.putExtra("song", song);
                startActivity(intent);
                finish();
                break;
            }
            case R.id.btn_home: {
                XUtil.sendEvent(this, Constant.EVENT_BACK_HOME_ACTIVITY);
                break;
            }
            case R.id.ll_btn_share: {

                // Without an upload yet, sharing uploads first with isShare set, and onPostExecute
                // then opens the share dialog.
                if (isUploaded) {
                    share();
                } else {
                    this.isShare = true;
                    this.isJoinEvent = false;

                    upload();
                }
                break;
            }
            case R.id.ll_btn_save: {
                // After an upload, save only reports that the recording is already uploaded.
                if (isUploaded) {
                    Toast.makeText(PreviewBattleActivity.this,
                            getString(R.string.uploaded_record),
                            Toast.LENGTH_SHORT).show();
                } else {
                    this.isShare = false;
                    this.isJoinEvent = false;

                    upload();
                }
                break;
            }
            case R.id.ll_btn_preview:
                // The preview button stays hidden during playback; stopAll shows it again.
                rlBtnPreview.setVisibility(View.GONE);
                startVideo();
                break;
            case R.id.imv_plus_delay: {
                // Stops playback first so the new offset applies to the next preview. At 2000
                // nothing changes; otherwise the offset goes up by 50, for example 1000 to 1050,
                // labelled as fast voice at 50 ms.
                stopAll();
                int delay = skDelay.getProgress();
                if (delay == 2000) {
                    return;
                }
                delay += 50;
                skDelay.setProgress(delay);
                if (delay == 1000) {
                    tvDelay.setText(getString(R.string.adjust_voice) + " (0 ms)");
                    return;
                }
                if (delay > 1000) {
                    tvDelay.setText(getString(R.string.fast_voice) + " ("
                            + (delay - 1000) + " ms)");
                    return;
                }
                if (delay < 1000) {
                    tvDelay.setText(getString(R.string.slow_voice) + " ("
                            + (1000 - delay) + " ms)");
                }
                break;
            }
            case R.id.imv_sub_delay: {
                // Same as plus but down by 50 and stopping at 0; for example 1000 to 950 is
                // labelled as slow voice at 50 ms.
                stopAll();
                int delay = skDelay.getProgress();
                if (delay == 0) {
                    return;
                }
                delay -= 50;
                skDelay.setProgress(delay);
                if (delay == 1000) {
                    tvDelay.setText(getString(R.string.adjust_voice) + " (0 ms)");
                    return;
                }
                if (delay > 1000) {
                    tvDelay.setText(getString(R.string.fast_voice) + " ("
                            + (delay - 1000) + " ms)");
                    return;
                }
                if (delay < 1000) {
                    tvDelay.setText(getString(R.string.slow_voice) + " ("
                            + (1000 - delay) + " ms)");
                }
                break;
            }
            case R.id.rl_preview:

                // A tap on the preview area stops playback only while the beat is playing.
                if (videoView.isPlaying()) {
                    stopAll();
                }
                break;
            case R.id.ll_btn_copy:
                // Copies the uploaded record's link, so it needs record to have been set by a
                // successful upload.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("okara",
                        record.getLink()));
                Toast.makeText(this, getString(R.string.copy_success),
                        Toast.LENGTH_SHORT).show();
                break;

            case R.id.ll_btn_join:
                // Once joined, further clicks do nothing; otherwise the caption screen's result
                // comes back through onActivityResult.
                if (isJoinedEvent) {
                    return;
                }
                startActivityForResult(new Intent(
                                PreviewBattleActivity.this,
                                InsertContentBattleActivity.class),
                        Constant.INTENT_REQUEST_CODE_INSERT_CONTENT_BATTLE);
                break;
        }
    }

    /**
     * Cancels the timer so it stops reading videoView after the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (timerTick != null) {
            timerTick.cancel();
            timerTick = null;
        }
    }

    /**
     * Uses the external cache folder when storage is mounted or not removable, otherwise the
     * internal cache, and appends the given name; the folder is not created here.
     */
    private File getDiskCacheDir(String uniqueName) {
        String cachePath;
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState()) || !DeviceInfo.isExternalStorageRemovable()) {
            cachePath = DeviceInfo.getExternalCacheDir(this)
                    .getPath();
        } else {
            cachePath = this.getCacheDir().getPath();
        }

        return new File(cachePath + File.separator + uniqueName);
    }

    /**
     * Path of the raw recording in the "record" cache folder, named by the md5 of the song's video
     * link; it is the FFmpeg input.
     */
    private String getFilePathRecord() {
        File cacheDir = getDiskCacheDir("record");
        String nameVideo = StringHelper.md5(song.getLink_video());
        File file = new File(cacheDir, nameVideo + ".mp4");
        return file.getAbsolutePath();
    }

    /**
     * Path of the processed recording, the raw name with a "1" suffix; it is the FFmpeg output,
     * the preview source and the uploaded file.
     */
    private String getFilePathOutput() {
        File cacheDir = getDiskCacheDir("record");
        String nameVideo = StringHelper.md5(song.getLink_video());
        File file = new File(cacheDir, nameVideo + "1.mp4");
        return file.getAbsolutePath();
    }

    // upload
    private void upload() {
        // Without a valid login, Facebook login starts and the flags set by the caller stay in
        // place; onSuccess leads to login(), which calls upload() again. A cancelled login does
        // nothing, so that upload is dropped.
        if (isLogedin()) {
            uploadRecord();
        } else {
            LoginManager.getInstance().logInWithReadPermissions(this,
                    Constant.FACEBOOK_PERMISSION);
        }
    }

    /**
     * Resets the dialog to 0 percent and shows it before the background upload begins.
     */
    private void uploadRecord() {
        isPrivate = false;
        progress.setMessage(getString(R.string.save_record));
        progress.setProgress(0);
        progress.show();
        new UploadRecordTask().execute();
    }

    /**
     * Posts the processed file in the background and hands the raw response body, or an error
     * text, to onPostExecute for parsing.
     */
    private class UploadRecordTask extends AsyncTask<Void, Integer, String> {

        /**
         * Content length of the multipart body, used to turn bytes sent into a percentage; for
         * example, 500,000 of 2,000,000 bytes gives 25.
         */
        long totalSize = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // updating progress bar value
            PreviewBattleActivity.this.progress.setProgress(progress[0]);
        }

        @Override
        protected String doInBackground(Void... params) {
            return upload();
        }

        /**
         * Builds and sends the multipart POST. A missing file returns "not a file", which is not
         * JSON, so onPostExecute shows the error toast.
         */
        @SuppressWarnings("deprecation")
        private String upload() {
            String responseString;

            String filePath = getFilePathOutput();
            File sourceFile = new File(filePath);

            if (!sourceFile.isFile()) {
                return "not a file";
            }

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(
                    Constant.API_UPLOAD_RECORD);
            // Each upload carries the API key and the current session id as headers.
            httppost.addHeader("apikey", new String(Constant.API_KEY));
            httppost.addHeader("sid", App.getInstance().getSessionId());

            try {
                CustomMultiPartEntity entity = new CustomMultiPartEntity(
                        new CustomMultiPartEntity.ProgressListener() {
                            @Override
                            public void transferred(long num) {
                                publishProgress((int) ((num / (float) totalSize) * 100));
                            }
                        });
                entity.addPart("file", new FileBody(sourceFile));
                if (isPrivate) {
                    entity.addPart("state", new StringBody(0 + ""));
                } else {
                    entity.addPart("state", new StringBody(1 + ""));
                }
                entity.addPart("commit", new StringBody("1"));
                String songId = song.getSong_id();
                entity.addPart("song_id", new StringBody(songId));
                // The offset is sent as voice delay in ms: progress 900 sends "100", 1200 sends
                // "-200", and 1000 sends "0".
                int delay = skDelay.getProgress();
                if (delay < 1000) {
                    String deltaTime = "" + (1000 - delay);
                    entity.addPart("delay", new StringBody(deltaTime));
                } else if (delay > 1000) {
                    String deltaTime = "-" + (delay - 1000);
                    entity.addPart("delay", new StringBody(deltaTime));
                } else if (delay == 1000) {
                    entity.addPart("delay", new StringBody(0 + ""));
                }
                // The length must be known before the request runs, because the progress listener
                // divides by it.
                totalSize = entity.getContentLength();

                httppost.setEntity(entity);
                // Making server call
                HttpResponse response = httpclient.execute(httppost);

                HttpEntity r_entity = response.getEntity();
                responseString = EntityUtils.toString(r_entity);

            } catch (ClientProtocolException e) {
                // The exception text becomes the result and fails JSON parsing in onPostExecute,
                // which shows the error toast.
                responseString = e.toString();
                progress.dismiss();
            } catch (IOException e) {
                responseString = e.toString();
                progress.dismiss();
            }

            return responseString;
        }

        /**
         * Parses the response. On success it stores the record, marks it uploaded and swaps save
         * for copy, then shares, joins the event or reports success depending on the flags. Any
         * error or parsing exception shows the error toast and closes the dialog.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                ApiResponse response = new ApiResponse(new JSONObject(result));
                if (response.isError()) {
                    XLog.e(response.getMessage());
                    Toast.makeText(PreviewBattleActivity.this,
                            getString(R.string.error_mess), Toast.LENGTH_SHORT)
                            .show();
                    progress.dismiss();
                } else {
                    Gson gson = BaseModel.newGson();
                    record = gson.fromJson(
                            response.getData().getString("data"), Record.class);
                    progress.dismiss();
                    isUploaded = true;
                    setUiButtonAfterSave();

                    // share
                    if (PreviewBattleActivity.this.isShare) {
                        share();
                    } else {
                        // join event
                        if (!isJoinEvent) {
                            Toast.makeText(PreviewBattleActivity.this,
                                    getString(R.string.upload_record_success),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            joinEvent();
                        }
                    }
                }
            } catch (Exception ex) {
                XLog.e(ex.getMessage());
                Toast.makeText(PreviewBattleActivity.this,
                        getString(R.string.error_mess), Toast.LENGTH_SHORT)
                        .show();
                progress.dismiss();
            }
        }
    }

    /**
     * Needs a Facebook token that exists and has not expired, plus a user stored in App; any one
     * missing counts as logged out.
     */
    private boolean isLogedin() {
        if (AccessToken.getCurrentAccessToken() == null
                || AccessToken.getCurrentAccessToken().isExpired()
                || App.getInstance().getCurrentUser() == null) {
            return false;
        }
        return true;
    }

    /**
     * Exchanges the Facebook token with the server for a user. On success it stores the user and
     * calls upload() again; on failure it logs out of Facebook so the next attempt starts a fresh
     * login.
     */
    private void login(String token) {
        showLoading();
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        ApiManager.post(Constant.API_LOGIN_FACEBOOK, params,
                new ApiManager.CompleteListener() {
                    @Override
                    public void onResponse(ApiResponse responseData) {
                        hideLoading();
                        if (!responseData.isError()) {
                            Gson gson = BaseModel.newGson();
                            User user = gson.fromJson(responseData.getData()
                                    .toString(), User.class);
                            App.getInstance().setUser(user);
                            upload();
                        } else {
                            LoginManager.getInstance().logOut();
                            Toast.makeText(PreviewBattleActivity.this,
                                    getString(R.string.login_error),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        String token = loginResult.getAccessToken().getToken();
        login(token);
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onError(FacebookException exception) {
        Toast.makeText(PreviewBattleActivity.this,
                getString(R.string.login_fb_error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the Facebook share dialog for the uploaded record's link and lets the SDK pick the
     * dialog mode.
     */
    private void share() {
        String link = record.getLink();
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(link)).build();
        ShareDialog shareDialog = new ShareDialog(this);
        shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
    }

    /**
     * After an upload the save button is replaced by the copy-link button.
     */
    private void setUiButtonAfterSave() {
        llbtnSave.setVisibility(View.GONE);
        llbtnCopy.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();

        stopAll();
    }

    /**
     * Posts the uploaded record id, the caption and the id of the first event held by App. On
     * success the join button is swapped for the joined indicator; on error isJoinedEvent stays
     * false so the user can try again.
     */
    private void joinEvent() {

        HashMap<String, String> params = new HashMap<>();
        params.put("record_id", record.getRecord_id());
        params.put("caption", contentJoinEvent);
        params.put("event_id", App.getInstance().getEvents().get(0)
                .getEvent_id());

        ApiManager.post(Constant.API_EVENT_SEND_RECORD, params,
                new ApiManager.CompleteListener() {
                    @Override
                    public void onResponse(ApiResponse responseData) {
                        if (responseData.isError()) {
                            Toast.makeText(PreviewBattleActivity.this,
                                    getString(R.string.error_mess),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        isJoinedEvent = true;
                        llbtnJoin.setVisibility(View.GONE);
                        llJoinedEvent.setVisibility(View.VISIBLE);
                    }
                });
    }
}
