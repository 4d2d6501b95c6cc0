/*
 * Records the user with the front camera and microphone while a downloaded video of the chosen
 * song plays, then opens a preview screen. onCreate reads the song, wires the views and asks for
 * permissions. Once the surface exists, initRecorder opens the camera, prepares a MediaRecorder
 * into a cache file and starts the download. onSucess hands the file to the VideoView, whose
 * onPrepared starts recording, playback and a once-a-second clock. Completion or a confirmed stop
 * runs stopAndNext, and isRecording, waitForBack and waitForStop carry state between the click
 * handlers, the dialog callbacks and the player callbacks.
 */
package vn.fentavio.okara.main;

import android.Manifest;
import android.content.Context;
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

public class VideoRecordV2Activity extends BaseActivity
        implements DownloadVideoTask.IDownloadVideoTaskCallback, View.OnClickListener, DialogConfirmStopRecord.DialogConfirmStopRecordCallBack, SurfaceHolder.Callback {
    String TAG = VideoRecordV2Activity.class.getSimpleName();
    private MediaRecorder mMediaRecorder;
    private Camera mCamera;
    private boolean mInitSuccesful;
    private Song song;
    ImageView imvBackground;
    TextView tvSongName;
    TextView tvTimer;
    ImageView imvIcRedRecord;
    LinearLayout llTopbar;
    VideoView videoView;
    RelativeLayout rlVideoView;
    RelativeLayout rlAlertPluginMic;
    /**
     * timer refreshes the clock text each second during playback, and timerHideControl hides the
     * top bar and mic alert 8 seconds after they were last shown.
     */
    Timer timer;
    Timer timerHideControl;

    private ProgressWheel mProgressWheel;
    private LinearLayout llProgressDownload;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mHolder;
    TimerTask timerTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for the whole take, because a recording can run with no touch
        // input.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_video_record_v2);
        Bundle b = getIntent().getExtras();
        // A Song under "song" is a precondition, because findView calls song.getTitle() without a
        // null check.
        if (b != null && b.containsKey("song")) {
            song = (Song) b.getSerializable("song");
        }
        // One dialog instance serves both the back button and the stop button, and waitForBack and
        // waitForStop tell its callback which one opened it.
        dialogConfirmStopRecord = new DialogConfirmStopRecord();
        dialogConfirmStopRecord.setDialogConfirmStopRecordCallBack(this);
        initAnimation();

        findView();
        // Only asks for access here; the recorder is set up from surfaceCreated or, after a grant,
        // from onRequestPermissionsResult.
        checkPermission();
    }


    private void findView() {
        imvBackground = (ImageView) findViewById(R.id.imv_background);
        tvTimer = (TextView) findViewById(R.id.tv_timer);
        tvSongName = (TextView) findViewById(R.id.tv_song_name);
        tvSongName.setText(song.getTitle());
        llTopbar = (LinearLayout) findViewById(R.id.ll_top_bar);
        mSurfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        mHolder = mSurfaceView.getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        imvIcRedRecord = (ImageView) findViewById(R.id.imv_ic_red_record);
        findViewById(R.id.rl_stop_record).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        rlVideoView = (RelativeLayout) findViewById(R.id.rl_video_view);
        videoView = (VideoView) findViewById(R.id.videoView);

        // Tapping the video area toggles the top bar; see onClick.
        rlVideoView.setOnClickListener(this);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Recording and playback start in the same callback, once the downloaded video is
                // ready, so the recorded take lines up with the track. A video prepared again
                // (after a re-download) leaves the running recorder alone.
                if (!isRecording) {
                    mMediaRecorder.start();
                }
                videoView.start();
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // Without a wired headset the mic alert is shown, and startTimerHideControl hides
                // it again 8 seconds later.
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
                // A scheduled task can't be scheduled again, so each timer gets a new one.
                initTimerTask();
                timer.schedule(timerTask, 0, 1000);
            }

        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // On a playback error the cached video is deleted and fetched again, and onSucess
                // then feeds the new file back into the VideoView. Returning true marks the error
                // as handled, so the completion listener does not fire and the take does not end.
                imvBackground.setVisibility(View.VISIBLE);
                DownloadVideoTask.getInstance().deleteFile();
                DownloadVideoTask.getInstance().downloadVideo(song.getLink_video());
                return true;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The end of the song ends the take and moves on to the preview.
                imvBackground.setVisibility(View.VISIBLE);
                stopAndNext();
            }
        });

        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Returning false leaves every info event unhandled.
                return false;
            }
        });
        mProgressWheel = (ProgressWheel) findViewById(R.id.progressbarwheel);

        llProgressDownload = (LinearLayout) findViewById(R.id.ll_progress_download);
        rlAlertPluginMic = (RelativeLayout) findViewById(R.id.rl_alert_plugin_mic);
    }

    private void initRecorder(SurfaceHolder surfaceHolder) throws IOException {

        // The camera is opened and unlocked only once per instance, because shutdown nulls it.
        // unlock hands it over so MediaRecorder.setCamera can use it.
        if (mCamera == null) {
            mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
           
            mCamera.setPreviewDisplay(surfaceHolder);
            mCamera.startPreview();
            mCamera.unlock();
        }
        if (mMediaRecorder == null) mMediaRecorder = new MediaRecorder();
        // MediaRecorder needs this order: camera and sources first, then the output format, then
        // encoders, rates, size and file, then prepare. Setting an encoder before the format
        // throws IllegalStateException.
        mMediaRecorder.setCamera(mCamera);
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mMediaRecorder.setAudioEncodingBitRate(160000);
        mMediaRecorder.setAudioSamplingRate(44100);
        mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mMediaRecorder.setVideoEncodingBitRate(2000000);
        mMediaRecorder.setVideoFrameRate(30);
        mMediaRecorder.setVideoSize(1280, 720);
        // Passing true clears earlier takes from the record folder before this one is written.
        mMediaRecorder.setOutputFile(getDirRecord(true));

        try {
            mMediaRecorder.prepare();
            // The download starts only after prepare succeeds, because onPrepared will call start
            // on this recorder. If prepare throws IllegalStateException, the error is logged and
            // no download starts.
            startDownloadVideo();
        } catch (IllegalStateException e) {
            XLog.e(TAG, e.getMessage());
        }
        mInitSuccesful = true;
    }


    private void initAnimation() {
        // A one-second fade-out repeated forever makes the red record icon blink while recording.
        animOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        animOut.setDuration(1000);
        animOut.setRepeatMode(Animation.RESTART);
        animOut.setRepeatCount(Animation.INFINITE);
    }

    private void initTimerTask() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    // Runs on the Timer thread and turns the playback position into minutes and
                    // seconds. For example, 125400 ms gives 125 s, which is 2 minutes and 5
                    // seconds, shown as "02:05". Any exception skips that tick.
                    int currentPosition = videoView.getCurrentPosition();
                    final int minutes = currentPosition / 1000 / 60;
                    final int second = currentPosition / 1000 % 60;
                    // The text must be set on the UI thread; the TimerTask here serves only as a
                    // Runnable.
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

    private void checkPermission() {
        // Before Android M, permissions are granted at install, so nothing is requested.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.INTERNET}, Constant.REQUEST_PERMISSION_RECORD_AUDIO);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code matches the one used in checkPermission().
        if (requestCode == Constant.REQUEST_PERMISSION_RECORD_AUDIO) {
            // Received permission result for audio and camera permissions.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    // Repeats the setup that surfaceCreated may already have tried before access
                    // was granted.
                    initRecorder(mSurfaceView.getHolder());
                } catch (Exception e) {
                }
            } else {
                finish();
            }
        }
    }

    private void startDownloadVideo() {
        // The download task is a shared singleton, so this activity registers itself as callback
        // and context before each download, and onDestroy cancels it.
        DownloadVideoTask.getInstance().setCallback(this);
        DownloadVideoTask.getInstance().setmContext(this);
        DownloadVideoTask.getInstance().downloadVideo(song.getLink_video());
    }

    @Override
    public void onSucess(File fileVideo) {
        imvBackground.setVisibility(View.GONE);
        // Setting the URI starts the VideoView's preparation, which leads to onPrepared and so to
        // the start of recording.
        Uri videoUri = Uri.parse(fileVideo.getAbsolutePath());
        videoView.setVideoURI(videoUri);
        // The wheel is reset to zero and hidden so a later re-download starts from 0%.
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
        Toast.makeText(this, getString(R.string.song_error), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProgressUpdate(int progress) {
        // Maps percent to the wheel's 0 to 360 degree range; for example, 25% gives 360 * 25 / 100
        // = 90.
        mProgressWheel.setProgress(360 * progress / 100);
        mProgressWheel.setText(progress + "%");
        mProgressWheel.setVisibility(View.VISIBLE);
        mProgressWheel.invalidate();
        llProgressDownload.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        // Stops both timers and the download, then releases the recorder and camera through
        // shutdown.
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

    /**
     * Uses the external cache when storage is mounted or not removable, and the app's internal
     * cache otherwise, then appends uniqueName as a subfolder.
     */
    private File getDiskCacheDir(String uniqueName) {
        String cachePath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !DeviceInfo.isExternalStorageRemovable()) {
            cachePath = DeviceInfo.getExternalCacheDir(this).getPath();
        } else {
            cachePath = this.getCacheDir().getPath();
        }
        return new File(cachePath + File.separator + uniqueName);
    }

    /**
     * Creates the folder if it is missing. If it exists and isDelete is true, it deletes the plain
     * files in it and leaves subfolders. The name is the MD5 of the song's video link plus ".mp4",
     * so the same song always maps to the same file.
     */
    private String getDirRecord(boolean isDelete) {
        File folder = getDiskCacheDir("record");
        if (!folder.exists()) {
            folder.mkdirs();
        } else if (isDelete) {
            for (File deleteFile : folder.listFiles()) {
                if (!deleteFile.isDirectory()) {
                    deleteFile.delete();
                }
            }
        }
        return new File(folder, StringHelper.md5(song.getLink_video()) + ".mp4").getAbsolutePath();
    }


    Animation animOut = null;
    private boolean isRecording = false;
    /**
     * These flags record which button opened the confirm dialog; onStopRecord reads them and
     * onContinueRecord clears them.
     */
    private boolean waitForBack = false;
    private boolean waitForStop = false;

    DialogConfirmStopRecord dialogConfirmStopRecord;

    /**
     * Clears the flag and the blinking icon, stops playback, and releases the recorder and camera
     * before PreviewVideoActivity is started with the same song. It then finishes so the camera
     * screen is not left on the back stack.
     */
    private void stopAndNext() {
        isRecording = false;
        imvIcRedRecord.clearAnimation();
        videoView.stopPlayback();
        shutdown();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        Intent intent = new Intent(VideoRecordV2Activity.this, PreviewVideoActivity.class);
        intent.putExtra("song", song);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            // During a take, back asks for confirmation first; otherwise it closes the screen at
            // once.
            if (isRecording) {
                waitForBack = true;
                dialogConfirmStopRecord.createDialog(this);
                dialogConfirmStopRecord.show();
            } else {
                finish();
            }
        } else if (id == R.id.rl_video_view) {
            // Showing the bar restarts the 8-second hide timer, while a tap on a visible bar hides
            // it at once.
            if (llTopbar.getVisibility() != View.VISIBLE) {
                llTopbar.setVisibility(View.VISIBLE);
                startTimerHideControl();
            } else {
                llTopbar.setVisibility(View.INVISIBLE);

            }
        } else if (id == R.id.rl_stop_record) {
            // Before recording starts, the stop button does nothing.
            if (isRecording) {
                waitForStop = true;
                dialogConfirmStopRecord.createDialog(this);
                dialogConfirmStopRecord.show();
            }
        }
    }

    @Override
    public void onContinueRecord() {
        // Both flags are cleared so a later dialog answer acts only on the button that opened it.
        waitForBack = false;
        waitForStop = false;
    }

    @Override
    public void onStopRecord() {
        // A confirmed back closes the screen without a preview; a confirmed stop goes to the
        // preview.
        if (waitForBack) {
            finish();
        } else if (waitForStop) {
            stopAndNext();
        }
    }

    /**
     * Any pending hide is cancelled first, so only the last show counts. The timer then fires once
     * after 8 * 1000 = 8000 ms.
     */
    private void startTimerHideControl() {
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
        }, 8 * 1000);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // If access has not yet been granted, opening the camera fails here and is only
            // logged; onRequestPermissionsResult runs the setup again after a grant.
            initRecorder(holder);
        } catch (Exception e) {
            XLog.e(e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // The recorder goes with the surface, so the next onPrepared starts the one built anew.
        isRecording = false;
        // Releases the recorder and camera together with the surface that showed the preview.
        shutdown();
    }

    /**
     * The recorder is released before the camera it uses, each in its own try so a failure in one
     * still frees the other. lock takes the camera back from the recorder before release. Nulling
     * both fields lets initRecorder build fresh ones and makes a second call, such as onDestroy
     * after stopAndNext, do nothing.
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
