/*
 * Plays a recorded take next to its beat video, lets the user shift the voice against the beat,
 * and uploads the take to the server, with Facebook login and sharing. On creation it runs FFmpeg
 * over the cached recording to write a second file that has the same video stream and processed
 * audio. The preview button appears once that command finishes. Preview loads both VideoViews,
 * pauses each at its first rendered frame, and when both are ready starts them again, apart by the
 * chosen offset. Save and share pass through a login check, a public/private dialog and a
 * background multipart upload, and the parsed Record then drives copying and sharing of its link.
 */
package vn.fentavio.okara.main;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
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
import vn.fentavio.okara.dialog.DialogConfirmSave;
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

public class PreviewVideoActivity extends BaseActivity implements View.OnClickListener, FacebookCallback<LoginResult> {
    /**
     * Cache subfolder holding the song's video, found in startVideo by the MD5 of the song's video
     * link.
     */
    private static final String DIR_VIDEO_TEMP = "video_temp";
    String TAG = PreviewVideoActivity.class.getSimpleName();
    /**
     * Server copy of the uploaded take; null until an upload succeeds, and read by the copy and
     * share actions.
     */
    Record record;
    LinearLayout rlBtnPreview;
    RelativeLayout rlPreview;
    VideoView videoView, videoViewRecord;
    MediaPlayer mpVideo, mpRecord;
    /**
     * True from startVideo until resume runs. While it is set, prepared players start on their own
     * and the first-frame listeners pause them and mark them ready. Once it is cleared, later
     * rendering-start events and re-prepares leave the players alone.
     */
    boolean playByUser;
    /**
     * Each turns true when its player has shown its first frame and been paused; the listener that
     * completes the pair calls resume.
     */
    boolean isBeatReady, isRecordReady;
    /**
     * Offset control on a 0 to 2000 scale where 1000 means no offset. Values below 1000 start the
     * recording later and values above 1000 start the beat later, each by the distance from 1000
     * in ms. It is disabled, so only the plus and minus buttons change it.
     */
    SeekBar skDelay;
    TextView tvDelay;
    Song song;
    TextView tvTimer;
    FFmpeg ffmpeg;
    LinearLayout llbtnCopy, llbtnSave, llbtnSaved, llbtnSavedPrivate;
    /**
     * isUploaded blocks a second save and makes share reuse the existing record. isShare remembers
     * whether save or share started the upload, so onPostExecute knows what to do next. isPrivate
     * is sent as the upload's state and picks which saved badge is shown.
     */
    boolean isUploaded, isShare, isPrivate;
    private LinearLayout progressBar;
    CallbackManager callbackFbManager;
    /**
     * Horizontal 0 to 100 dialog shown for the whole upload and fed by UploadRecordTask's progress
     * updates.
     */
    private ProgressDialog progress;
    int width, height;
    /**
     * Main-thread handler for the delayed second start in resume; stopAll empties its queue.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("song")) {
                song = (Song) bundle.getSerializable("song");
            }
        }
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.save_record));
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(false);
        progress.setCancelable(false);
        progress.setMax(100);
        progress.setProgress(0);

        // Registered before any login can start, so results forwarded by onActivityResult reach
        // this activity's onSuccess, onCancel and onError.
        callbackFbManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackFbManager, this);
        // Views must be bound before initRlPreview and the FFmpeg callbacks touch them.
        setContentView(R.layout.activity_preview_video);        width = ScreenUtils.getMaxDimention(this);
        height = ScreenUtils.getMinDimention(this);
        findView();
        initRlPreview();
        // The binary is loaded before the command below is executed, and both use the ffmpeg field
        // set there.
        loadFFMpegBinary();
        String inputFile = getFilePathRecord();
        String outputFile = getFilePathOutput();

        // Reads the raw recording and writes the output path, overwriting it with -y. The video
        // stream is copied unchanged while the audio goes through the volume and aecho filters.
        // Preview plays and upload sends this output, not the raw file. Splitting on spaces turns
        // each token into one argument.
        String cmd = "-i " + inputFile + " " + "-y -vcodec copy -af volume=10dB,aecho=0.8:0.88:60:0.6 " + outputFile;
        String[] command = cmd.split(" ");
        if (command.length != 0) {
            execFFmpegBinary(command);
        } else {
            Toast.makeText(this, getString(R.string.error_mess), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Stores the FFmpeg instance for this context in the field used by execFFmpegBinary, then asks
     * it to load its binary.
     */
    private void loadFFMpegBinary() {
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
     * Runs the command asynchronously. Every callback except onFinish only logs. onFinish follows
     * success and failure alike, so the preview button is shown and the loader hidden in either
     * case.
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
                    rlBtnPreview.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    XLog.d(TAG, "Command Finish: ");
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // Nothing was converted here, and no onFinish will come.
            progressBar.setVisibility(View.GONE);
            Toast.makeText(this, getString(R.string.error_mess), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resets the sync flags and hands both files to their views. Playback itself starts in the
     * prepared listeners and is aligned by the info listeners and resume. The beat path must match
     * the video_temp cache naming: the MD5 of the song's video link plus .mp4. The recording side
     * plays the FFmpeg output. The elapsed-time timer starts at once and reads the beat view's
     * position.
     */
    private void startVideo() {
        isBeatReady = false;
        isRecordReady = false;
        playByUser = true;
        File cacheDir = getDiskCacheDir(DIR_VIDEO_TEMP);
        if (!cacheDir.exists()){
            cacheDir.mkdirs();
        }
        String name = StringHelper.md5(song.getLink_video());
        File file = new File(cacheDir, name + ".mp4");
        Uri uriVideo = Uri.parse(file.getAbsolutePath());
        videoView.setVideoURI(uriVideo);

        File fileRecord = new File(getFilePathOutput());
        Uri uriVideoRecord = Uri.parse(fileRecord.getAbsolutePath());
        videoViewRecord.setVideoURI(uriVideoRecord);
        startTimerTick();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the Facebook SDK consume the login activity's result and call back into this
        // activity.
        callbackFbManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds the views and wires the click, completion, prepared and info listeners. The end of
     * either video stops both.
     */
    private void findView() {
        progressBar = (LinearLayout) findViewById(R.id.prgLoading);

        findViewById(R.id.btn_replay).setOnClickListener(this);
        llbtnSave = (LinearLayout) findViewById(R.id.ll_btn_save);
        llbtnSave.setOnClickListener(this);
        llbtnSaved = (LinearLayout) findViewById(R.id.ll_btn_saved);
        llbtnSavedPrivate = (LinearLayout) findViewById(R.id.ll_btn_saved_private);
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
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                stopAll();
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Kept so resume can start this paused player directly.
                mpVideo = mediaPlayer;
                // After resume has run, a re-prepare must not start the view on its own.
                if (!playByUser) {
                    return;
                }
                videoView.start();
            }
        });

        videoViewRecord = (VideoView) findViewById(R.id.videoViewRecord);
        videoViewRecord.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                stopAll();
            }
        });
        videoViewRecord.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mpRecord = mediaPlayer;
                if (!playByUser) {
                    return;
                }
                videoViewRecord.start();
            }
        });

        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                // Pauses the beat on its first frame so it cannot run ahead. If the recording has
                // already done the same, both start now with the chosen offset. Returning true
                // marks the event handled; repeats and events after resume return false.
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    if (isBeatReady || !playByUser) {
                        return false;
                    }
                    mpVideo.pause();
                    isBeatReady = true;
                    if (isRecordReady) {
                        resume();
                    }
                    return true;
                }
                return false;
            }
        });

        videoViewRecord.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                // Mirrors the beat listener; whichever player reaches its first frame second
                // triggers resume.
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {

                    if (isRecordReady || !playByUser) {
                        return false;
                    }
                    mpRecord.pause();
                    isRecordReady = true;
                    if (isBeatReady) {
                        resume();
                    }
                    return true;
                }
                return false;
            }
        });

        tvDelay = (TextView) findViewById(R.id.tv_delay);
        // The starting label matches the centred value 1000 set below.
        tvDelay.setText(getString(R.string.adjust_voice) + " (0 ms)");
        skDelay = (SeekBar) findViewById(R.id.sk_delay);
        // A 0 to 2000 range with 1000 as zero offset lets either side lead by up to 1000 ms.
        skDelay.setMax(2000);
        skDelay.setProgress(1000);
        skDelay.setEnabled(false);
        findViewById(R.id.imv_sub_delay).setOnClickListener(this);
        findViewById(R.id.imv_plus_delay).setOnClickListener(this);
    }

    /**
     * Starts both paused players, the later one through the handler. Example: progress 950 starts
     * the beat now and the recording 50 ms later; 1100 starts the recording now and the beat 100
     * ms later; 1000 starts both together. Clearing playByUser first keeps later first-frame and
     * prepared callbacks from pausing or restarting the players.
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
     * Ends playback of both views, shows the preview button again, and stops and resets the
     * elapsed-time display. It runs when either video completes, on pause, on a tap on the playing
     * preview and before any offset change.
     */
    private void stopAll() {
        // A start still waiting on the delay must not run on a stopped player.
        handler.removeCallbacksAndMessages(null);
        // Each view is checked on its own because either may already have ended or never started.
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
     * The single elapsed-time timer; startTimerTick replaces it, and stopAll and onDestroy cancel
     * it.
     */
    Timer timerTick;

    /**
     * Once a second, on the timer's own thread, converts the beat view's position to mm:ss and
     * posts the text to the UI thread. Example: 75400 ms is 75 s, shown as 01:15. Exceptions are
     * caught and logged, so one failed tick does not end the Timer's thread.
     */
    private void startTimerTick() {
        // An older timer is cancelled first so that two timers never write the label.
        if (timerTick != null) {
            timerTick.cancel();
            timerTick = null;
        }
        timerTick = new Timer();
        timerTick.schedule(new TimerTask() {
            @Override
            public void run() {
                int minutes;
                int second;
                try {
                    int currentPosition = videoView.getCurrentPosition();
                    minutes = (currentPosition / 1000) / 60;
                    second = (currentPosition / 1000) % 60;
                    runOnUiThread(new TimerTask() {
                        @Override
                        public void run() {
                            tvTimer.setText(String.format("%02d:%02d", minutes, second));
                        }
                    });
                } catch (Exception e) {
                    XLog.e(TAG, e.getMessage());
                }
            }
        }, 0, 1000);
    }

    /**
     * Once the preview container has been laid out, resizes it to an exact 16:9 box based on its
     * measured height and centres it horizontally.
     */
    private void initRlPreview() {
        rlPreview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first because the new layout params cause another layout pass, which
                // would otherwise resize the box again.
                rlPreview.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int height = rlPreview.getMeasuredHeight();
                // Integer division rounds the box to whole multiples of 16 by 9. Example: height
                // 500 gives 500/9 = 55, so width 880, then 880/16 = 55, so height 495.
                int width = ((height / 9) * 16);
                height = ((width / 16) * 9);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                rlPreview.setLayoutParams(layoutParams);
            }
        });
    }


    /**
     * Dispatches the screen's buttons by view id; the offset steps stop playback before changing
     * the value.
     */
    @Override
    public void onClick(View view) {
        int progress;
        switch (view.getId()) {
            case R.id.btn_home:
                XUtil.sendEvent(this, Constant.EVENT_BACK_HOME_ACTIVITY);
                break;
            case R.id.btn_replay:
                // Recording again opens the recording screen for the same song and closes this
                // one.
                Intent intent = new Intent(this, VideoRecordV2Activity.class);
                intent.putExtra("song", song);
                startActivity(intent);
                finish();
                break;
            case R.id.imv_plus_delay:
                // Playback stops before the offset changes, so the new value takes effect at the
                // next preview.
                stopAll();
                progress = skDelay.getProgress();
                // Steps of 50 from a start of 1000 keep the value on multiples of 50, so these
                // equality checks hold it within 0 to 2000.
                if (progress == 2000) {
                    return;
                }
                progress += 50;
                skDelay.setProgress(progress);
                // The label shows the distance from 1000: 1150 reads 150 ms under the fast label,
                // and 850 reads 150 ms under the slow label.
                if (progress == 1000) {
                    tvDelay.setText(getString(R.string.adjust_voice) + " (0 ms)");
                } else if (progress > 1000) {
                    tvDelay.setText(getString(R.string.fast_voice) + " (" + (progress - 1000) + " ms)");
                } else if (progress < 1000) {
                    tvDelay.setText(getString(R.string.slow_voice) + " (" + (1000 - progress) + " ms)");
                }
                break;
            case R.id.imv_sub_delay:
                stopAll();
                progress = skDelay.getProgress();
                if (progress == 0) {
                    return;
                }
                progress -= 50;
                skDelay.setProgress(progress);
                if (progress == 1000) {
                    tvDelay.setText(getString(R.string.adjust_voice) + " (0 ms)");
                } else if (progress > 1000) {
                    tvDelay.setText(getString(R.string.fast_voice) + " (" + (progress - 1000) + " ms)");
                } else if (progress < 1000) {
                    tvDelay.setText(getString(R.string.slow_voice) + " (" + (1000 - progress) + " ms)");
                }
                break;
            // A tap on the playing preview stops it; a tap while idle does nothing.
            case R.id.rl_preview:
                if (videoView.isPlaying()) {
                    stopAll();
                    return;
                }
                break;
            case R.id.ll_btn_preview:
                rlBtnPreview.setVisibility(View.GONE);
                startVideo();
                break;
            case R.id.ll_btn_share:
                // An uploaded take is shared at once; otherwise isShare makes the upload open the
                // share dialog once it succeeds.
                if (isUploaded) {
                    share();
                    return;
                }
                isShare = true;
                upload();
                break;
            case R.id.ll_btn_copy:
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // record is set only by a successful upload, and its link is what gets copied.
                ClipData clip = ClipData.newPlainText("okara", record.getLink());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, getString(R.string.copy_success), Toast.LENGTH_SHORT).show();
                break;
            case R.id.ll_btn_save:
                // A take that has already been uploaded is not sent again.
                if (isUploaded) {
                    Toast.makeText(this, getString(R.string.uploaded_record), Toast.LENGTH_SHORT).show();
                    return;
                }
                isShare = false;
                upload();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The Timer's thread is cancelled so it stops reading views of the destroyed activity.
        if (timerTick != null) {
            timerTick.cancel();
            timerTick = null;
        }
    }

    /**
     * Creates a unique subdirectory of the designated app cache directory. Tries to use external
     * but if not mounted, falls back on internal storage.
     */
    private File getDiskCacheDir(String uniqueName) {
        // Check if media is mounted or storage is built-in, if so, try and use external cache dir
        // otherwise use internal cache dir
        final String cachePath =
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                        !DeviceInfo.isExternalStorageRemovable() ? DeviceInfo.getExternalCacheDir(this).getPath() :
                        getCacheDir().getPath();

        return new File(cachePath + File.separator + uniqueName);
    }

    /**
     * Path of the raw recording, which FFmpeg reads: the MD5 of the song's video link plus .mp4,
     * inside the record cache folder.
     */
    private String getFilePathRecord() {
        File cacheDir = getDiskCacheDir("record");
        String name = StringHelper.md5(song.getLink_video());
        File file = new File(cacheDir, name + ".mp4");
        return file.getAbsolutePath();
    }

    /**
     * FFmpeg output path beside the raw file: the same name with 1 appended. Preview plays this
     * file and upload sends it.
     */
    private String getFilePathOutput() {
        File cacheDir = getDiskCacheDir("record");
        String name = StringHelper.md5(song.getLink_video());
        File file = new File(cacheDir, name + "1" + ".mp4");
        return file.getAbsolutePath();
    }

    /**
     * Entry point for save and share. A logged-in user goes to the public/private dialog.
     * Otherwise Facebook login starts, and on success login calls this method again.
     */
    private void upload() {
        if (isLogedin()) {
            uploadRecord();
        } else {
            LoginManager.getInstance().logInWithReadPermissions(PreviewVideoActivity.this, Constant.FACEBOOK_PERMISSION);
        }
    }

    /**
     * Sends the FFmpeg output as a multipart POST off the main thread and turns the reply into
     * record. It is started only from the dialog callbacks in uploadRecord, after the progress
     * dialog is shown.
     */
    private class UploadRecordTask extends AsyncTask<Void, Integer, String> {
        /**
         * Length of the whole request body, set before execute so the progress callback can
         * compute percentages.
         */
        long totalSize = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            PreviewVideoActivity.this.progress.setProgress(progress[0]);
        }

        @Override
        protected String doInBackground(Void... voids) {
            return upload();
        }

        @SuppressWarnings({"deprecation", "finally"})
        private String upload() {
            String responseString = null;
            String filePath = getFilePathOutput();
            File sourceFile = new File(filePath);
            if (!sourceFile.isFile()) {
                return "not a file";
            }
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(Constant.API_UPLOAD_RECORD);
            httppost.addHeader("apikey", new String(Constant.API_KEY));
            httppost.addHeader("sid", App.getInstance().getSessionId());
            try {
                CustomMultiPartEntity entity = new CustomMultiPartEntity(
                        new CustomMultiPartEntity.ProgressListener() {
                            @Override
                            public void transferred(long num) {
                                // Bytes sent as a percentage of the whole body. Example: 2,500,000
                                // of 5,000,000 bytes gives 50.
                                publishProgress((int) ((num / (float) totalSize) * 100));
                            }
                        });
                entity.addPart("file", new FileBody(sourceFile));
                // The state is 0 for a private take and 1 for a public one, as chosen in the
                // dialog.
                if (isPrivate) {
                    entity.addPart("state", new StringBody("0"));
                } else {
                    entity.addPart("state", new StringBody("1"));
                }
                entity.addPart("commit", new StringBody("1"));
                String songId = song.getSong_id();
                entity.addPart("song_id", new StringBody(songId));
                // The offset is sent as signed ms: positive when the recording started later in
                // preview, negative when the beat did. Example: progress 900 sends 100, 1200 sends
                // -200, and 1000 sends 0.
                int progress = skDelay.getProgress();
                if (progress < 1000) {
                    String sDelay = (1000 - progress) + "";
                    entity.addPart("delay", new StringBody(sDelay));
                } else if (progress >1000){
                    String sDelay = "-" + (progress - 1000);
                    entity.addPart("delay", new StringBody(sDelay));
                } if (progress == 1000){
                    String sDelay = "0";
                    entity.addPart("delay", new StringBody(sDelay));
                }
                // Measured after every part has been added, so the percentages cover the full
                // body.
                totalSize = entity.getContentLength();
                httppost.setEntity(entity);
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity r_entity = response.getEntity();
                responseString = EntityUtils.toString(r_entity);
            } catch (ClientProtocolException e) {
                responseString = e.toString();
                progress.dismiss();
            } catch (IOException e) {
                responseString = e.toString();
                progress.dismiss();
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                JSONObject jsonObject = new JSONObject(result);
                ApiResponse apiResponse = new ApiResponse(jsonObject);
                if (apiResponse.isError()) {
                    XLog.e(apiResponse.getMessage());
                    Toast.makeText(PreviewVideoActivity.this, getString(R.string.error_mess), Toast.LENGTH_SHORT).show();
                    progress.dismiss();
                    return;
                }
                Gson gson = BaseModel.newGson();
                // The record arrives as a JSON string under the data key of the response's data
                // object.
                record = gson.fromJson(apiResponse.getData().getString("data"), Record.class);
                progress.dismiss();
                isUploaded = true;
                setUiButtonAfterSave();
                if (!isShare) {
                    Toast.makeText(PreviewVideoActivity.this, getString(R.string.upload_record_success), Toast.LENGTH_SHORT).show();
                } else {
                    share();
                }
            } catch (Exception e) {
                XLog.e(e.getMessage());
                Toast.makeText(PreviewVideoActivity.this, getString(R.string.error_mess), Toast.LENGTH_SHORT).show();
                progress.dismiss();
            }
        }
    }

    /**
     * Needs a Facebook token that exists and has not expired, plus a signed-in app user; if any of
     * these is missing, upload starts a login instead.
     */
    private boolean isLogedin() {
        return AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired() && App.getInstance().getCurrentUser() != null;
    }

    /**
     * Asks whether the take is public or private. Either choice sets isPrivate, resets and shows
     * the progress dialog, and starts a new upload task.
     */
    private void uploadRecord() {
        DialogConfirmSave dialog = new DialogConfirmSave();
        dialog.setDialogConfirmSaveCallBack(new DialogConfirmSave.DialogConfirmSaveCallBack() {
            @Override
            public void onPublic() {
                isPrivate = false;
                progress.setMessage(getString(R.string.save_record));
                progress.setProgress(0);
                progress.show();
                new UploadRecordTask().execute();
            }

            @Override
            public void onPrivate() {
                isPrivate = true;
                progress.setMessage(getString(R.string.save_record));
                progress.setProgress(0);
                progress.show();
                new UploadRecordTask().execute();
            }
        });
        dialog.createDialog(this);
        dialog.show();
    }

    /**
     * Exchanges the Facebook token with the server for an app user. On success the user is stored
     * and upload is retried. On error the Facebook session is logged out, so the next attempt asks
     * for login again.
     */
    private void login(String access_token) {
        showLoading();
        HashMap<String, String> params = new HashMap<>();
        params.put("token", access_token);
        ApiManager.post(Constant.API_LOGIN_FACEBOOK, params, new ApiManager.CompleteListener() {
            @Override
            public void onResponse(ApiResponse responseData) {
                hideLoading();
                if (!responseData.isError()) {
                    Gson gson = BaseModel.newGson();
                    User user = gson.fromJson(responseData.getData().toString(), User.class);
                    App.getInstance().setUser(user);
                    upload();
                } else {
                    LoginManager.getInstance().logOut();
                    Toast.makeText(PreviewVideoActivity.this, getString(R.string.login_error), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        login(loginResult.getAccessToken().getToken());
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onError(FacebookException e) {
        Toast.makeText(PreviewVideoActivity.this, getString(R.string.login_fb_error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens Facebook's share dialog for the uploaded record's link; both callers reach it only
     * after record has been set.
     */
    private void share() {
        ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(record.getLink())).build();
        ShareDialog shareDialog = new ShareDialog(this);
        shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
    }

    /**
     * After a save, replaces the save button with the badge for the chosen visibility and shows
     * the copy button.
     */
    private void setUiButtonAfterSave() {
        if (isPrivate) {
            llbtnSavedPrivate.setVisibility(View.VISIBLE);
            llbtnSaved.setVisibility(View.GONE);
        } else {
            llbtnSaved.setVisibility(View.VISIBLE);
            llbtnSavedPrivate.setVisibility(View.GONE);
        }
        llbtnSave.setVisibility(View.GONE);
        llbtnCopy.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen stops both videos, any pending delayed start and the timer.
        stopAll();
    }
}
