/*
 * Records the microphone to a cache file while a karaoke video plays, then passes the song on to
 * AfterRecordActivity. onCreate reads the Song extra, then checkPermission builds the
 * MediaRecorder and asks the shared DownloadVideoTask for the video. The task's callbacks drive a
 * progress wheel and, on success, load the file into the VideoView. The video's prepared listener
 * starts the recorder, playback, an elapsed-time timer and an 8-second auto-hide for the top bar.
 * Video completion or a confirmed stop goes through stopAndNext. isRecording, waitForBack and
 * waitForStop are shared by the click handlers, the confirm-dialog callbacks and teardown.
 */
package vn.fentavio.okara.main;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import vn.fentavio.okara.R;
import vn.fentavio.okara.dialog.DialogConfirmStopRecord;
import vn.fentavio.okara.lib.DeviceInfo;
import vn.fentavio.okara.lib.DownloadVideoTask;
import vn.fentavio.okara.lib.StringHelper;
import vn.fentavio.okara.model.Song;
import vn.fentavio.okara.view.ProgressWheel;

public class SongRecordV2Activity extends BaseActivity implements DownloadVideoTask.IDownloadVideoTaskCallback, View.OnClickListener, DialogConfirmStopRecord.DialogConfirmStopRecordCallBack {

    TextView tvTimer;
    TextView tvSongName;
    RelativeLayout rlVideoView;
    VideoView videoView;
    LinearLayout llTopbar;
    ImageView imvIcRedRecord;
    DialogConfirmStopRecord dialogConfirmStopRecord;
    /**
     * Read from the "song" extra; findView, the download and the record file name all dereference
     * it, so the screen needs that extra to open.
     */
    private Song song;
    Animation animOut = null;
    RelativeLayout rlAlertPluginMic;

    private MediaRecorder mMediaRecorder;

    Timer timer;

    private ProgressWheel mProgressWheel;
    private LinearLayout llProgressDownload;
    /**
     * True from the first onPrepared until stopAndNext or onDestroy. It gates the stop button,
     * decides whether back asks for confirmation, and keeps a re-prepared video from calling start
     * on the recorder a second time.
     */
    private boolean isRecording = false;

    /**
     * These remember which button opened the confirm dialog, so onStopRecord knows whether to
     * leave or to save; onContinueRecord clears both.
     */
    private boolean waitForBack = false;
    private boolean waitForStop = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for the whole take, since the singer may not touch the screen while
        // the video plays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_song_record_v2);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("song")) {
                song = (Song) extras.getSerializable("song");
            }
        }
        // One dialog instance serves both the stop and the back buttons; the wait flags tell its
        // callbacks apart.
        dialogConfirmStopRecord = new DialogConfirmStopRecord();
        dialogConfirmStopRecord.setDialogConfirmStopRecordCallBack(this);
        initAnimation();
        findView();
        // The recorder is prepared once the microphone is allowed, before any download starts.
        // onPrepared calls mMediaRecorder.start(), so the recorder must already exist when the
        // video becomes ready.
        checkPermission();
    }

    private void findView() {
        tvTimer = (TextView) findViewById(R.id.tv_timer);
        tvSongName = (TextView) findViewById(R.id.tv_song_name);
        tvSongName.setText(song.getTitle());
        llTopbar = (LinearLayout) findViewById(R.id.ll_top_bar);
        imvIcRedRecord = (ImageView) findViewById(R.id.imv_ic_red_record);
        findViewById(R.id.rl_stop_record).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        rlVideoView = (RelativeLayout) findViewById(R.id.rl_video_view);
        videoView = (VideoView) findViewById(R.id.videoView);
        rlVideoView.setOnClickListener(this);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mmp) {
                // Recording and playback start in the same callback, only once the video is ready.
                // This keeps the voice track aligned with the video from the first frame. A video
                // prepared again (after a re-download or a return) leaves the take recording on.
                if (!isRecording) {
                    mMediaRecorder.start();
                }
                videoView.start();
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (!audioManager.isWiredHeadsetOn()) {
                    rlAlertPluginMic.setVisibility(View.VISIBLE);
                }
                startTimerHideControl();
                isRecording = true;
                imvIcRedRecord.startAnimation(animOut);
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                timer = new Timer();
                // A scheduled task can't be scheduled again, so each timer gets a new one, built
                // only now: a timer started earlier would show the position of a video that is not
                // loaded yet. The first tick runs at once, then one every 1000 ms.
                initTimerTask();
                timer.schedule(timerTask, 0, 1000);
            }
        });
        // A playback error is treated as a bad downloaded file: the player is hidden, the file
        // deleted and the same link fetched again, whose onSucess loads it anew. Returning true
        // marks the error handled, so VideoView shows no error dialog of its own and the
        // completion listener is not called.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                rlVideoView.setVisibility(View.GONE);
                DownloadVideoTask.getInstance().deleteFile();
                DownloadVideoTask.getInstance().downloadVideo(song.getLink_video());
                return true;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The end of the video ends the take on its own, with no confirmation.
                rlVideoView.setVisibility(View.GONE);
                stopAndNext();
            }
        });
        mProgressWheel = (ProgressWheel) findViewById(R.id.progressbarwheel);
        llProgressDownload = (LinearLayout) findViewById(R.id.ll_progress_download);

        rlAlertPluginMic = (RelativeLayout) findViewById(R.id.rl_alert_plugin_mic);
    }

    /**
     * A 1000 ms fade-out that restarts forever makes the red record icon blink once a second until
     * clearAnimation is called.
     */
    private void initAnimation() {
        animOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        animOut.setDuration(1000);
        animOut.setRepeatMode(Animation.RESTART);
        animOut.setRepeatCount(Animation.INFINITE);
    }

    /**
     * Builds and prepares the recorder ahead of time, so onPrepared only has to call start().
     * MediaRecorder needs this order: source, output format, encoder, output file, then prepare.
     * getDirRecord runs first, so earlier recordings are deleted before the new output file is
     * set. The container is 3GP with AAC audio, whatever the file's extension.
     */
    private void initRecMicMp3() {
        String dirRecord = getDirRecord();
        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mMediaRecorder.setOutputFile(dirRecord);
        try {
            mMediaRecorder.prepare();
        } catch (IllegalStateException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    TimerTask timerTask;

    /**
     * Each tick reads the video position on the Timer thread and splits it into whole minutes and
     * seconds. Example: 125400 ms is 125 s, so 2 minutes and 5 seconds, shown as "02:05". The text
     * is posted to the UI thread because views may only be changed there. The catch keeps an
     * exception from ending the Timer's thread.
     */
    private void initTimerTask() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    int now = videoView.getCurrentPosition();
                    final int minutes = (now / 1000) / 60;
                    final int second = (now / 1000) % 60;
                    // The TimerTask here is used only as a Runnable; it is never scheduled.
                    runOnUiThread(new TimerTask() {
                        @Override
                        public void run() {
                            tvTimer.setText(String.format("%02d:%02d", minutes, second));
                        }
                    });
                } catch (Exception e) {

                }
            }
        };

    }

    /**
     * On API 23 and later the runtime grant is checked first. Below that, permissions are granted
     * at install, so the recorder is built and the download starts at once.
     */
    private void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                // The request code must match onRequestPermissionsResult. Only RECORD_AUDIO is
                // checked before asking.
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.INTERNET}, Constant.REQUEST_PERMISSION_RECORD_AUDIO);
            } else {
                initRecMicMp3();
                startDownloadVideo();
            }
        } else {
            initRecMicMp3();
            startDownloadVideo();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == Constant.REQUEST_PERMISSION_RECORD_AUDIO) {
            // Only the first result, RECORD_AUDIO, decides the outcome. A grant builds the recorder
            // and downloads; a denial closes the screen without downloading.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initRecMicMp3();
                startDownloadVideo();
            } else {
                finish();
            }
        }
    }



    /**
     * DownloadVideoTask is a shared instance, so this screen registers itself as callback and
     * context before each request. Results arrive in onSucess, onError and onProgressUpdate.
     */
    private void startDownloadVideo() {
        DownloadVideoTask.getInstance().setCallback(this);
        DownloadVideoTask.getInstance().setmContext(this);
        DownloadVideoTask.getInstance().downloadVideo(song.getLink_video());
    }

    /**
     * Shows the player and loads the downloaded file; recording and playback start later, in the
     * prepared listener. The wheel is reset to 0 so a later re-download starts from empty.
     */
    @Override
    public void onSucess(File fileVideo) {
        rlVideoView.setVisibility(View.VISIBLE);
        Uri uri = Uri.parse(fileVideo.getAbsolutePath());
        videoView.setVideoURI(uri);
        mProgressWheel.setProgress(0);
        mProgressWheel.setText("0%");
        mProgressWheel.setVisibility(View.GONE);
        mProgressWheel.invalidate();
        llProgressDownload.setVisibility(View.GONE);
    }

    /**
     * A failed download only hides the progress and shows a toast. The screen stays open and
     * nothing records, because the prepared listener never runs.
     */
    @Override
    public void onError(int code, String message) {
        mProgressWheel.setProgress(0);
        mProgressWheel.setText("0%");
        mProgressWheel.setVisibility(View.GONE);
        mProgressWheel.invalidate();
        llProgressDownload.setVisibility(View.GONE);
        Toast.makeText(this, getString(R.string.song_error), Toast.LENGTH_SHORT).show();

    }

    /**
     * count is a percent and the wheel takes degrees, so it is scaled to 0–360, multiplying before
     * the integer division. Example: 45 gives 360*45/100 = 162.
     */
    @Override
    public void onProgressUpdate(int count) {
        mProgressWheel.setProgress(360 * count / 100);
        mProgressWheel.setText(count + "%");
        mProgressWheel.setVisibility(View.VISIBLE);
        mProgressWheel.invalidate();
        llProgressDownload.setVisibility(View.VISIBLE);
    }

    /**
     * Cancels both timers so no task posts to the views of a destroyed screen, releases the
     * recorder if it is still held, and cancels any download in progress. After stopAndNext,
     * mMediaRecorder is already null, so the recorder block is skipped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerHideControl != null) {
            timerHideControl.cancel();
            timerHideControl = null;
        }
        if (mMediaRecorder != null) {
            isRecording = false;
            shutdown();
            imvIcRedRecord.clearAnimation();
        }
        DownloadVideoTask.getInstance().cancelDownload();
    }

    /**
     * Uses the path from DeviceInfo.getExternalCacheDir when external storage is mounted or not
     * removable, and otherwise the internal cache dir. uniqueName is appended as a subfolder; the
     * File is only built here, not created.
     */
    private File getDiskCacheDir(String uniqueName) {
        String cachePath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !DeviceInfo.isExternalStorageRemovable()) {
            cachePath = DeviceInfo.getExternalCacheDir(this).getPath();
        } else {
            cachePath = getCacheDir().getPath();
        }
        return new File(cachePath + File.separator + uniqueName);
    }

    /**
     * Creates the "record" folder if it is absent, or else deletes its plain files, so only the
     * current take is kept. The name is the md5 of the video link plus ".mp3", so the same song
     * always maps to the same path.
     */
    private String getDirRecord() {
        File dirRecord = getDiskCacheDir("record");
        if (!dirRecord.exists()) {
            dirRecord.mkdirs();
        } else {
            for (File file : dirRecord.listFiles()) {
                if (!file.isDirectory()) {
                    file.delete();
                }
            }
        }
        File record = new File(dirRecord, StringHelper.md5(song.getLink_video()) + ".mp3");
        return record.getAbsolutePath();
    }

    /**
     * isRecording is cleared and the recorder reset and released before AfterRecordActivity opens.
     * The timer is cancelled so no tick reads the stopped video. The Song goes on as the "song"
     * extra, and this screen finishes.
     */
    private void stopAndNext() {
        isRecording = false;
        shutdown();
        imvIcRedRecord.clearAnimation();
        videoView.stopPlayback();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        Intent intent = new Intent(this, AfterRecordActivity.class);
        intent.putExtra("song", song);
        startActivity(intent);
        finish();
    }

    /**
     * Stop acts only while recording. Back asks for confirmation while recording and otherwise
     * leaves at once. Tapping the video toggles the top bar, and showing it restarts the 8-second
     * auto-hide.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_stop_record:
                if (isRecording) {
                    waitForStop = true;
                    dialogConfirmStopRecord.createDialog(this);
                    dialogConfirmStopRecord.show();
                }
                break;
            case R.id.btn_back:
                if (isRecording) {
                    waitForBack = true;
                    dialogConfirmStopRecord.createDialog(this);
                    dialogConfirmStopRecord.show();
                } else {
                    finish();
                }
                break;
            case R.id.rl_video_view:
                if (llTopbar.getVisibility() != View.VISIBLE) {
                    llTopbar.setVisibility(View.VISIBLE);
                    startTimerHideControl();
                } else {
                    llTopbar.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

    /**
     * Clears both flags so a later dialog result can't act on a button pressed earlier.
     */
    @Override
    public void onContinueRecord() {
        waitForBack = false;
        waitForStop = false;
    }

    /**
     * If both flags are set, back wins. Leaving by back finishes without opening
     * AfterRecordActivity, and onDestroy then releases the recorder.
     */
    @Override
    public void onStopRecord() {
        if (waitForBack) {
            finish();
        } else if (waitForStop) {
            stopAndNext();
        }
    }

    Timer timerHideControl;

    /**
     * Any pending hide is cancelled first, so only one is ever scheduled. After 8000 ms the top
     * bar and the plug-in-mic alert are hidden on the UI thread.
     */
    private void startTimerHideControl() {
        if(timerHideControl != null){
            timerHideControl.cancel();
            timerHideControl = null;
        }
        timerHideControl = new Timer();
        timerHideControl.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new TimerTask() {

                    @Override
                    public void run() {
                        llTopbar.setVisibility(View.INVISIBLE);
                        rlAlertPluginMic.setVisibility(View.GONE);
                        this.cancel();
                    }
                });

            }
        }, 8000);
    }

    /**
     * Reset then release, with any exception ignored; the field is nulled in every case, so later
     * calls and onDestroy skip the recorder.
     */
    private void shutdown() {
        try {
            if (mMediaRecorder != null) {
                mMediaRecorder.reset();
                mMediaRecorder.release();
            }
        } catch (Exception e) {
        }
        mMediaRecorder = null;
    }
}
