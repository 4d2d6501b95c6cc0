/*
 * Records a front-camera video take while the song's video plays, then opens the preview screen.
 * onCreate reads the song, builds the views and asks for camera and audio access. Once the preview
 * surface exists or access is granted, initRecorder opens the camera, configures and prepares the
 * MediaRecorder, and starts the download. The download callbacks show progress and, on success,
 * load the file into the VideoView. Its onPrepared starts the recorder, playback and the
 * one-second clock. Playback completion or a confirmed stop goes through stopAndNext to
 * PreviewBattleActivity, and shutdown, which several paths call, releases the recorder and camera.
 */
package vn.fentavio.okara.main;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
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
import vn.fentavio.okara.lib.XLog;
import vn.fentavio.okara.model.Song;
import vn.fentavio.okara.view.ProgressWheel;

public class BattleRecordV2Activity extends BaseActivity implements
        DownloadVideoTask.IDownloadVideoTaskCallback, View.OnClickListener,
        DialogConfirmStopRecord.DialogConfirmStopRecordCallBack, SurfaceHolder.Callback {
    String TAG = BattleRecordV2Activity.class.getSimpleName();
    private SurfaceHolder mHolder;
    private SurfaceView mSurfaceView;
    private MediaRecorder mMediaRecorder;
    private Song song;
    ImageView imvIcRedRecord;
    private Camera mCamera;
    RelativeLayout rlAlertPluginMic;
    Timer timer;
    Animation animOut = null;
    TimerTask timerTask;
    private boolean mInitSuccesful;
    private ProgressWheel mProgressWheel;
    /**
     * Becomes true in the first onPrepared and false again in stopAndNext or surfaceDestroyed; it
     * decides whether back and stop ask for confirmation.
     */
    private boolean isRecording = false;
    DialogConfirmStopRecord dialogConfirmStopRecord;
    TextView tvTimer, tvSongName;
    LinearLayout llTopbar;
    RelativeLayout rlVideoView;
    Timer timerHideControl;
    VideoView videoView;
    private LinearLayout llProgressDownload;
    /**
     * These flags record which button opened the confirm dialog, so onStopRecord knows whether to
     * leave or go to the preview; onContinueRecord clears both.
     */
    private boolean waitForBack = false;
    private boolean waitForStop = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake for the whole take, since the user may not touch the screen
        // while singing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Lets the volume keys change the playback stream even between sounds.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_video_record_v2);
        // The intent must carry a Song under "song": findView and the download read it without a
        // null check.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("song")) {
                song = (Song) extras.getSerializable("song");
            }
        }
        // One dialog is reused for both the back and the stop button; its answers come back
        // through onContinueRecord and onStopRecord.
        dialogConfirmStopRecord = new DialogConfirmStopRecord();
        dialogConfirmStopRecord.setDialogConfirmStopRecordCallBack(this);
        initAnimation();
        findView();
        // This only asks for access; the recorder is built later, in surfaceCreated or in
        // onRequestPermissionsResult.
        checkPermission();
    }

    private void findView() {
        tvTimer = (TextView) findViewById(R.id.tv_timer);
        tvSongName = (TextView) findViewById(R.id.tv_song_name);
        tvSongName.setText(song.getTitle());
        llTopbar = (LinearLayout) findViewById(R.id.ll_top_bar);
        mSurfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        mHolder = mSurfaceView.getHolder();
        mHolder.addCallback(this);
        // Old platform versions need this type for a camera preview; newer ones set it themselves
        // and ignore the call.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        imvIcRedRecord = (ImageView) findViewById(R.id.imv_ic_red_record);
        findViewById(R.id.rl_stop_record).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        rlVideoView = (RelativeLayout) findViewById(R.id.rl_video_view);
        videoView = (VideoView) findViewById(R.id.videoView);
        // A tap on the video area toggles the top bar; see onClick.
        rlVideoView.setOnClickListener(this);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // Recording and playback start in the same callback so the take lines up with the
                // song video. A video prepared again (after a re-download) leaves the running
                // recorder alone.
                if (!isRecording) {
                    mMediaRecorder.start();
                }
                videoView.start();
                AudioManager audioManager =
                        (AudioManager) getSystemService(AUDIO_SERVICE);
                // The plug-in-mic alert appears only when no wired headset is detected; the hide
                // timer started next clears it after 8 seconds.
                if (!audioManager.isWiredHeadsetOn()) {
                    rlAlertPluginMic.setVisibility(View.VISIBLE);
                }
                startTimerHideControl();
                isRecording = true;
                imvIcRedRecord.startAnimation(animOut);
                // Any earlier clock is cancelled first, so a second prepare does not leave two
                // timers updating the label.
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                timer = new Timer();
                // A scheduled task can't be scheduled again, so each timer gets a new one.
                initTimerTask();
                // The first tick runs at once and then every 1000 ms.
                timer.schedule(timerTask, 0, 1000);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                rlVideoView.setVisibility(View.GONE);
                DownloadVideoTask.getInstance().deleteFile();
                DownloadVideoTask.getInstance().downloadVideo(
                        song.getLink_video());
                return true;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // The end of the song video is also the end of the take.
                rlVideoView.setVisibility(View.GONE);
                stopAndNext();
            }
        });
        mProgressWheel = (ProgressWheel) findViewById(R.id.progressbarwheel);
        llProgressDownload = (LinearLayout) findViewById(R.id.ll_progress_download);
        rlAlertPluginMic = (RelativeLayout) findViewById(R.id.rl_alert_plugin_mic);
    }

    private void initRecorder(SurfaceHolder surfaceHolder)
            throws IOException {
        // The camera is opened only when the field is null, and a later call reuses the open one.
        if (mCamera == null) {
            mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
            mCamera.setPreviewDisplay(surfaceHolder);
            mCamera.startPreview();
            // unlock comes after startPreview and before setCamera so the recorder can take over
            // the camera; shutdown locks it again before releasing it.
            mCamera.unlock();
        }
        if (mMediaRecorder == null) {
            mMediaRecorder = new MediaRecorder();
        }
        // MediaRecorder needs this order: camera and sources first, then the output format, then
        // encoders, rates and size, then the output file and prepare. Calling these out of order
        // throws IllegalStateException.
        mMediaRecorder.setCamera(mCamera);
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // Audio is 160 kbps AAC at 44100 Hz; video is H.264 at 2 Mbps, 30 fps, 1280x720.
        mMediaRecorder.setAudioEncodingBitRate(160000);
        mMediaRecorder.setAudioSamplingRate(44100);
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mMediaRecorder.setVideoEncodingBitRate(2000000);
        mMediaRecorder.setVideoFrameRate(30);
        mMediaRecorder.setVideoSize(1280, 720);
        // getDirRecord also deletes earlier recordings in the record folder.
        mMediaRecorder.setOutputFile(getDirRecord());
        try {
            mMediaRecorder.prepare();
            // The download, and so the playback that calls start, begins only after prepare
            // succeeds. If prepare throws IOException, the exception passes to the caller and no
            // download starts.
            startDownloadVideo();
        } catch (IllegalStateException e) {
            XLog.e(TAG, e.getMessage());
        }
        mInitSuccesful = true;
    }

    private void initAnimation() {
        animOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        // A one-second fade that repeats forever makes the red dot blink until stopAndNext clears
        // it.
        animOut.setDuration(1000);
        animOut.setRepeatMode(Animation.RESTART);
        animOut.setRepeatCount(Animation.INFINITE);
    }

    private void initTimerTask() {
        timerTask = new TimerTask() {

            @Override
            public void run() {
                try {
                    int second;
                    int minutes;
                    // This runs on the timer thread. Example: at 125400 ms, minutes = 2 and second
                    // = 125 % 60 = 5, so the label shows "02:05".
                    int currentPosition = videoView.getCurrentPosition();
                    minutes = currentPosition / 1000 / 60;
                    second = (currentPosition / 1000) % 60;

                    // The TextView must be changed on the UI thread; the TimerTask is used here
                    // only as a Runnable.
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
     * Below API 23 permissions are granted at install. The request code is matched in
     * onRequestPermissionsResult.
     */
    private void checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED) {
                // If both permissions are already held, nothing is requested and the recorder
                // waits for surfaceCreated.
                requestPermissions(new String[] {
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.CAMERA,
                        Manifest.permission.INTERNET
                }, Constant.REQUEST_PERMISSION_RECORD_AUDIO);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        if (requestCode == Constant.REQUEST_PERMISSION_RECORD_AUDIO) {
            // Only the first entry, the RECORD_AUDIO result, decides whether to build the recorder
            // or close the screen.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    // initRecorder reuses a camera or recorder that is already open.
                    initRecorder(mSurfaceView.getHolder());
                } catch (Exception e) {
                }

            } else {
                finish();
            }
        }
    }

    // ===========Download Video========================
    private void startDownloadVideo() {
        // The download task is a shared instance, so its callback and context are pointed at this
        // activity before each download.
        DownloadVideoTask.getInstance().setCallback(this);
        DownloadVideoTask.getInstance().setmContext(this);
        DownloadVideoTask.getInstance().downloadVideo(
                song.getLink_video());
    }

    @Override
    public void onSucess(File fileVideo) {
        rlVideoView.setVisibility(View.VISIBLE);
        Uri uri = Uri.parse(fileVideo.getAbsolutePath());
        videoView.setVideoURI(uri);
        // The wheel is reset to 0% and hidden, as in onError, so the next download starts from
        // empty.
        mProgressWheel.setProgress(0);
        mProgressWheel.setText("0%");
        mProgressWheel.setVisibility(View.GONE);
        mProgressWheel.invalidate();
        llProgressDownload.setVisibility(View.GONE);
    }

    @Override
    public void onError(int code, String message) {
        mProgressWheel.setProgress(0);
        mProgressWheel.setText("0%");
        mProgressWheel.setVisibility(View.GONE);
        mProgressWheel.invalidate();
        llProgressDownload.setVisibility(View.GONE);
        Toast.makeText(
                BattleRecordV2Activity.this, getString(R.string.song_error), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProgressUpdate(int progress) {
        // The wheel takes degrees: 50% becomes 50 * 360 / 100 = 180.
        mProgressWheel.setProgress(progress * 360 / 100);
        mProgressWheel.setText(progress + "%");
        mProgressWheel.setVisibility(View.VISIBLE);
        mProgressWheel.invalidate();
        llProgressDownload.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        // Stops the ticking and hiding timers and the download, and frees the camera for other
        // apps.
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerHideControl != null) {
            timerHideControl.cancel();
            timerHideControl = null;
        }
        DownloadVideoTask.getInstance().cancelDownload();
        shutdown();
    }

    private File getDiskCacheDir(String uniqueName) {
        String cachePath;
        // The external cache is used when storage is mounted or not removable; otherwise the app's
        // internal cache is used.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !DeviceInfo.isExternalStorageRemovable()) {
            cachePath = DeviceInfo.getExternalCacheDir(this)
                    .getPath();
        } else {
            cachePath = getCacheDir().getPath();
        }

        // Only builds the path; getDirRecord creates the folder.
        return new File(cachePath + File.separator + uniqueName);
    }

    private String getDirRecord() {

        File record =
                getDiskCacheDir("record");

        // A missing folder is created; an existing one has every plain file deleted, so only the
        // newest take is left.
        if (!record.exists()) {
            record.mkdirs();
        } else {
            File[] listFile = record.listFiles();
            for (File f : listFile) {
                if (!f.isDirectory()) {
                    f.delete();
                }
            }
        }
        // The name is the MD5 of the video link plus ".mp4", so every take of the same song uses
        // the same file name.
        return new File(record, StringHelper.md5(song.getLink_video()) + ".mp4")
                .getAbsolutePath();

    }

    private void stopAndNext() {
        // The blinking, the playback, the recorder and camera, and the clock are all stopped
        // before the preview screen starts.
        isRecording = false;
        imvIcRedRecord.clearAnimation();
        videoView.stopPlayback();
        shutdown();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // Go to PreviewBattleActivity
        Intent intent = new Intent(
                BattleRecordV2Activity.this,
                PreviewBattleActivity.class);
        // The same song is passed on to the preview screen.
        intent.putExtra("song", song);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                // Before recording starts, back leaves at once without asking.
                if (isRecording) {
                    waitForBack = true;
                    dialogConfirmStopRecord.createDialog(
                            BattleRecordV2Activity.this);
                    dialogConfirmStopRecord.show();
                } else {
                    finish();
                }
                break;
            case R.id.rl_video_view:
                // Showing the bar restarts the 8-second hide timer; hiding it does not cancel that
                // timer.
                if (llTopbar.getVisibility()
                        != View.VISIBLE) {
                    llTopbar.setVisibility(View.VISIBLE);
                    startTimerHideControl();
                } else {
                    llTopbar.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.rl_stop_record:
                // Stop does nothing until recording has started.
                if (isRecording) {
                    waitForStop = true;
                    dialogConfirmStopRecord.createDialog(
                            BattleRecordV2Activity.this);
                    dialogConfirmStopRecord.show();
                }
                break;
        }
    }

    @Override
    public void onContinueRecord() {
        waitForBack = false;
        waitForStop = false;
    }

    @Override
    public void onStopRecord() {
        // Back leads to a plain exit, and stop leads to the preview screen.
        if (waitForBack) {
            finish();
        } else if (waitForStop) {
            stopAndNext();
        }
    }

    private void startTimerHideControl() {
        // Only one hide timer runs at a time, so each reveal gets the full 8 seconds again.
        if (timerHideControl != null) {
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
                        cancel();
                    }
                });
            }
        }, 8000);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Errors such as a camera that can't be opened before access is granted are only
            // logged here; onRequestPermissionsResult tries again.
            initRecorder(holder);
        } catch (Exception e) {
            XLog.e(e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The recorder goes with the surface, so the next onPrepared starts the one built anew.
        isRecording = false;
        shutdown();
    }

    /**
     * reset returns the recorder to idle before release, and the camera is locked back before its
     * release. Each step's exceptions are caught so the other step still runs. Both fields are
     * nulled, so a later call, for example onDestroy after stopAndNext, does nothing.
     */
    private void shutdown() {
        try {
            if (mMediaRecorder != null) {
                mMediaRecorder.reset();
                mMediaRecorder.release();
            }
        } catch (Exception e) {
        }
        try {
            if (mCamera != null) {
                mCamera.lock();
                mCamera.release();
            }
        } catch (Exception e) {
        }
        mMediaRecorder = null;
        mCamera = null;
    }
}
