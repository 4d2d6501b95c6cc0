/*
 * Plays a preview of a karaoke recording (the song's cached video, the processed voice track and a
 * crossfading photo slideshow) and then uploads the recording and photos to the server. onCreate
 * reads the song and image paths from the launching intent, builds the views and starts FFmpeg on
 * the raw recording; the FFmpeg finish callback reveals the preview button once the processed file
 * exists. Save and share both pass through upload(): without a valid Facebook session and app
 * user, a Facebook login runs first, and its result goes through login() back into upload().
 * UploadRecordTask posts the voice file and, unless images were auto-selected, chains one
 * UploadImageTask per photo. The fields record, isPrivate, isShare, isUploaded and
 * countUploadedImage carry state between these steps.
 */
package vn.fentavio.okara.main;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import java.util.ArrayList;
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
import vn.fentavio.okara.utils.ImageUtils;
import vn.fentavio.okara.utils.ScreenUtils;

public class PreviewActivity extends BaseActivity implements View.OnClickListener, FacebookCallback<LoginResult> {
    String TAG = PreviewActivity.class.getSimpleName();
    /**
     * Cache subdirectory where startVideo expects the song's video, stored as the md5 of the video
     * link plus ".mp4".
     */
    private final static String DIR_VIDEO_TEMP = "video_temp";
    TextView tvTimer;
    Timer timer, timerTick;
    TimerTask timerTask;
    /**
     * Index into listImage of the photo on screen; the slide timer advances it and stopAll resets
     * it to 0.
     */
    int currentImage = 0;
    /**
     * Index of the next photo to upload; set to 0 before the chain starts and advanced in the
     * background after each request.
     */
    int countUploadedImage;

    private ProgressDialog progress;
    ArrayList<String> listImage;
    Song song;
    ImageView imvSlide1, imvSlide2;
    /**
     * Set once an upload chain completes; after that, save only shows a toast and share goes
     * straight to the share dialog.
     */
    boolean isUploaded;
    /**
     * Chosen in the save dialog; sent as state "0" (private) or "1" (public) and used to pick
     * which saved button appears.
     */
    boolean isPrivate;

    LinearLayout llbtnSavedPrivate;
    LinearLayout llbtnSaved;
    LinearLayout llbtnSave;
    FFmpeg ffmpeg;
    private LinearLayout progressBar;
    /**
     * Tells the end of the upload chain whether to open the share dialog or just show a success
     * toast.
     */
    boolean isShare;
    /**
     * Set only by a successful FFmpeg run; both the FFmpeg finish callback and stopAll show the
     * preview button only when it is true.
     */
    boolean isConverted;

    LinearLayout rlBtnPreview, llbtnCopy;
    VideoView videoView;
    RelativeLayout rlPreview;
    /**
     * Parity picks which of the two image views gets the next photo; it only grows, so the views
     * keep alternating as front and back.
     */
    int width, height, turnSlide = 0;
    Animation animIn = null, animOut = null;
    /**
     * Milliseconds used both as the first delay and as the period of the slide timer, so each
     * photo stays up 10 seconds.
     */
    long timeDelaySlide = 10000;
    /**
     * Parsed from the record upload response; the copy, share and image upload steps read its link
     * and id.
     */
    Record record;
    CallbackManager callbackFbManager;
    /**
     * When true, no photo files are uploaded; their file names go with the record as image_indexes
     * instead.
     */
    boolean isAutoSelectImage;

    /**
     * Player for the processed voice track; it is created on each preview click and released on
     * completion, stopAll or onDestroy.
     */
    private MediaPlayer mpReplayRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Song and image list come only from this bundle; findView and the FFmpeg command below
        // read both, so the launcher must supply them.
        Bundle b = getIntent().getBundleExtra("data");
        if (b != null) {
            song = (Song) b.getSerializable("song");
            listImage = b.getStringArrayList("list_image");

            // A missing key means the user picked the photos, which selects the per-image upload
            // path.
            if (b.containsKey("isAutoSelectImage")){
                isAutoSelectImage = b.getBoolean("isAutoSelectImage");
            }else {
                isAutoSelectImage = false;
            }
        }

        // One dialog serves both upload tasks: range 0 to 100 to match their percentages, and not
        // cancelable while a request runs.
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.save_record));
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(false);
        progress.setCancelable(false);
        progress.setMax(100);
        progress.setProgress(0);

        // Login results reach onSuccess, onError or onCancel only because onActivityResult
        // forwards them to this manager.
        callbackFbManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackFbManager, this);

        setContentView(R.layout.activity_preview);

        // Larger and smaller screen sides, so slides are decoded for a landscape frame whatever
        // the current orientation.
        width = ScreenUtils.getMaxDimention(this);
        height = ScreenUtils.getMinDimention(this);


        // Order matters: findView calls setImageSlide(0), which uses the animations, and
        // initRlPreview needs the rlPreview that findView assigns.
        initAnimationSlide();
        findView();
        initRlPreview();

        // Loading starts here, but the command is queued right away; the library's response
        // handler reports the outcome either way.
        loadFFMpegBinary();
        // Boost the volume of the recording and add an echo effect
        String command = "-i " + getFilePathRecord() + " -y -af volume=10dB,aecho=0.8:0.88:60:0.6 " + getFilePathOutput();
        // Arguments are split on single spaces, so the record and output paths must not contain
        // spaces.
        String[] cmd = command.split(" ");
        if (cmd.length != 0) {
            execFFmpegBinary(cmd);
        } else {
            Toast.makeText(this, getString(R.string.error_mess), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets the shared FFmpeg instance and unpacks its binary; load failures and unsupported
     * devices are ignored here.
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
     * Runs the command asynchronously; only onSuccess sets isConverted, and onFinish follows both
     * success and failure.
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
                    // Marks the output file as usable, which the finish callback and stopAll check
                    // before showing the preview button.
                    isConverted = true;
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
                    // Only a converted voice is offered: a missing file gives no player.
                    rlBtnPreview.setVisibility(isConverted ? View.VISIBLE : View.GONE);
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
     * Builds a player on the FFmpeg output; it is not started here, because the video's onPrepared
     * starts both together.
     */
    private void initMpPlayRecord() {
        mpReplayRecord = MediaPlayer.create(this, Uri.parse(getFilePathOutput()));

        // When the voice ends, stopAll resets the whole preview; stopAll releases only a playing
        // player, so this listener does the release.
        mpReplayRecord.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopAll();
                mp.release();
                mpReplayRecord = null;
            }
        });
    }


    /**
     * Looks up the cached video under the same md5 base name used for the recording files; the
     * directory is created if absent, but the video itself is not fetched here.
     */
    private void startVideo() {
        File dResult = getDiskCacheDir(DIR_VIDEO_TEMP);

        if (!dResult.exists())
            dResult.mkdirs();


        String fname = StringHelper.md5(song.getLink_video());

        String fPath = new File(dResult, fname + ".mp4").getAbsolutePath();

        Uri videoUri = Uri.parse(fPath);
        // Setting the URI starts preparation; playback begins in the onPrepared listener set in
        // findView.
        videoView.setVideoURI(videoUri);

        // The slide and clock timers start now, not when the video is prepared, so the first slide
        // change counts from this click.
        startTimer();
        startTimerTick();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackFbManager.onActivityResult(requestCode, resultCode, data);
    }

    private void findView() {
        progressBar = (LinearLayout) findViewById(R.id.prgLoading);

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.tv_back).setOnClickListener(this);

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

        // Starts voice and video together so they stay in step; it relies on initMpPlayRecord
        // having run just before startVideo.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mpReplayRecord.start();
                videoView.start();
            }
        });

        // The end of the video also resets the preview, whichever stream finishes first.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopAll();
            }
        });


        imvSlide1 = (ImageView) findViewById(R.id.imv_slide1);
        imvSlide2 = (ImageView) findViewById(R.id.imv_slide2);
        // Shows the first photo before any playback; this needs a non-empty listImage.
        setImageSlide(0);

    }


    /**
     * Resets the preview to its idle state; called when either stream ends, on a tap during
     * playback and from onPause.
     */
    private void stopAll() {
        if (videoView.isPlaying()) {
            videoView.stopPlayback();
        }

        // A player that already finished was released by its own completion listener, so only a
        // playing one is stopped here.
        if (mpReplayRecord != null && mpReplayRecord.isPlaying()) {
            mpReplayRecord.stop();
            mpReplayRecord.release();
            mpReplayRecord = null;
        }


        // Back to the first photo; turnSlide is not reset, so the crossfade keeps alternating
        // between the views.
        setImageSlide(0);

        currentImage = 0;
        rlBtnPreview.setVisibility(isConverted ? View.VISIBLE : View.GONE);
        // timerTask is non-null whenever timer is, because startTimer always creates both.
        if (timer != null) {
            timer.cancel();
            timer = null;
            timerTask.cancel();
            timerTask = null;
        }
        if (timerTick != null) {
            timerTick.cancel();
            timerTick = null;
        }

        tvTimer.setText("00:00");

    }

    /**
     * Every second from now on, reads the video position on the timer thread and posts mm:ss to
     * the UI thread; for example 75300 ms gives 75 s, shown as "01:15".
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
                // An uncaught exception would end the Timer's thread and freeze the clock, so
                // errors are only logged.
                try {
                    int currentPosition = videoView.getCurrentPosition();
                    final int minutes = currentPosition / 1000 / 60;
                    final int second = (currentPosition / 1000) % 60;
                    // A TimerTask is used here only as a Runnable; view text may be set only on
                    // the UI thread.
                    runOnUiThread(new TimerTask() {
                        @Override
                        public void run() {
                            tvTimer.setText(String.format("%02d:%02d", minutes, second));
                        }
                    });
                } catch (Exception ex) {
                    XLog.e(TAG, ex.getMessage());
                }
            }

        }, 0, 1000);
    }

    /**
     * Waits for the first layout to get a measured height, then resizes the preview to 16:9
     * centred horizontally.
     */
    private void initRlPreview() {
        ViewTreeObserver vto = rlPreview.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver vt = rlPreview.getViewTreeObserver();
                // Removed first, because setting new layout params below triggers another layout
                // pass.
                vt.removeGlobalOnLayoutListener(this);

                int h = rlPreview.getMeasuredHeight();
                // Integer steps round the height down to a multiple of 9; for h = 725, 725 / 9 =
                // 80, so w = 1280 and hAuto = 720.
                int w = h / 9 * 16;

                int hAuto = w / 16 * 9;

                // LinearLayout params, so the preview's parent must be a LinearLayout.
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(w, hAuto);
                param.gravity = Gravity.CENTER_HORIZONTAL;
                rlPreview.setLayoutParams(param);
            }
        });
    }

    /**
     * Two-second fades shared by both image views; setImageSlide sets new listeners on them for
     * every slide.
     */
    private void initAnimationSlide() {
        animIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        animIn.setDuration(2000);

        animOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        animOut.setDuration(2000);

    }

    /**
     * Runs on the timer thread and wraps past the last photo; with 3 photos the index goes 0, 1,
     * 2, 0.
     */
    private void initTimerTask() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                currentImage++;
                if (currentImage >= listImage.size()) {
                    currentImage = 0;
                }
                setImageSlide(currentImage);
            }
        };
    }

    /**
     * A new TimerTask is built each time, since a TimerTask cannot be scheduled twice; the first
     * change comes after 10 s, then every 10 s.
     */
    private void startTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        initTimerTask();
        timer = new Timer();
        timer.schedule(timerTask, timeDelaySlide, timeDelaySlide);
    }

    /**
     * A null path or missing file leaves the current slide up and does not advance turnSlide.
     */
    private void setImageSlide(int index) {
        String path = listImage.get(index);
        if (path != null) {
            final File imgFile = new File(path);

            if (imgFile.exists()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Even turns load into the first view and fade it in over the second; odd
                        // turns do the reverse.
                        if (turnSlide % 2 == 0) {
                            // The old bitmap is recycled before decoding the next one, so only one
                            // full-size image per view stays in memory.
                            BitmapDrawable drw = (BitmapDrawable) imvSlide1.getDrawable();
                            if (drw != null) {
                                if (drw.getBitmap() != null) {
                                    drw.getBitmap().recycle();
                                    imvSlide1.setImageBitmap(null);
                                }
                            }
                            imvSlide1.setImageBitmap(ImageUtils.decodeFile(imgFile, width, height));

                            // The fade-out ends by hiding the outgoing view, so only the new photo
                            // remains visible.
                            animOut.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    imvSlide2.setVisibility(View.INVISIBLE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });

                            animIn.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    imvSlide1.setVisibility(View.VISIBLE);

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });

                            imvSlide2.startAnimation(animOut);
                            imvSlide1.startAnimation(animIn);
                        } else {
                            BitmapDrawable drw = (BitmapDrawable) imvSlide2.getDrawable();
                            if (drw != null) {
                                if (drw.getBitmap() != null) {
                                    drw.getBitmap().recycle();
                                    imvSlide2.setImageBitmap(null);
                                }
                            }
                            imvSlide2.setImageBitmap(ImageUtils.decodeFile(imgFile, width, height));

                            animOut.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    imvSlide1.setVisibility(View.INVISIBLE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });

                            animIn.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    imvSlide2.setVisibility(View.VISIBLE);

                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });

                            imvSlide1.startAnimation(animOut);
                            imvSlide2.startAnimation(animIn);
                        }
                        // Counted on the UI thread after the animations start, so the next call
                        // targets the other view.
                        turnSlide++;
                    }
                });
            }
        }
    }

    /**
     * Routes all button clicks registered in findView.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
            case R.id.tv_back:
                finish();
                break;
            case R.id.ll_btn_preview:
                // The player must exist before startVideo, because the video's onPrepared starts
                // it.
                rlBtnPreview.setVisibility(View.GONE);
                initMpPlayRecord();
                startVideo();
                break;
            case R.id.ll_btn_save:
                if (isUploaded) {
                    Toast.makeText(this, getString(R.string.uploaded_record), Toast.LENGTH_SHORT).show();
                } else {
                    // Clears a share request left over from an earlier attempt, so finishing this
                    // save only shows a toast.
                    isShare = false;
                    upload();
                }
                break;
            case R.id.rl_preview:
                // Taps on the preview area stop only a running playback; they never start one.
                if (videoView.isPlaying()) {
                    stopAll();
                }
                break;
            case R.id.ll_btn_copy:
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The copy button is shown only by setUiButtonAfterSave, after a response has set
                // record.
                ClipData clip = ClipData.newPlainText("okara", record.getLink());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, getString(R.string.copy_success), Toast.LENGTH_SHORT).show();
                break;
            case R.id.ll_btn_share:
                if (isUploaded) {
                    share();
                } else {
                    // The share dialog waits until the upload chain ends and then opens with the
                    // new record link.
                    isShare = true;
                    upload();
                }
                break;
            case R.id.btn_home:
                XUtil.sendEvent(this, Constant.EVENT_BACK_HOME_ACTIVITY);
                break;

        }
    }

    /**
     * Stops both timers and frees the voice player so nothing touches this activity's views after
     * it is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (mpReplayRecord != null) {
            mpReplayRecord.release();
            mpReplayRecord = null;
        }

        if (timerTick != null) {
            timerTick.cancel();
            timerTick = null;
        }
    }

    /**
     * Uses the external cache when storage is mounted or not removable, otherwise internal cache;
     * the returned directory may not exist yet.
     */
    private File getDiskCacheDir(String uniqueName) {
        final String cachePath = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !DeviceInfo.isExternalStorageRemovable() ? DeviceInfo.getExternalCacheDir(this).getPath() : this.getCacheDir().getPath();

        return new File(cachePath + File.separator + uniqueName);
    }

    /**
     * Raw recording at record/<md5 of video link>.mp3; it is the FFmpeg input.
     */
    private String getFilePathRecord() {
        File dResult = getDiskCacheDir("record");

        String fname = StringHelper.md5(song.getLink_video());

        return new File(dResult, fname + ".mp3").getAbsolutePath();
    }

    /**
     * Same name with "1" before ".mp3"; FFmpeg writes it with -y (overwrite), and both preview
     * playback and the record upload read it.
     */
    private String getFilePathOutput() {
        File dResult = getDiskCacheDir("record");

        String fname = StringHelper.md5(song.getLink_video());

        return new File(dResult, fname + "1.mp3").getAbsolutePath();
    }

    /**
     * Without a valid login, a Facebook login starts; onSuccess and then login() call this method
     * again, so the save or share continues with isShare unchanged.
     */
    private void upload() {
        if (isLogedin()) {
            uploadRecord();
        } else {

            LoginManager.getInstance().logInWithReadPermissions(PreviewActivity.this, Constant.FACEBOOK_PERMISSION);
        }
    }

    /**
     * Both choices differ only in isPrivate; each resets and shows the progress dialog before
     * starting the record upload.
     */
    private void uploadRecord() {
        DialogConfirmSave dialogConfirmSave = new DialogConfirmSave();
        dialogConfirmSave.setDialogConfirmSaveCallBack(new DialogConfirmSave.DialogConfirmSaveCallBack() {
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
        dialogConfirmSave.createDialog(PreviewActivity.this);
        dialogConfirmSave.show();
    }

    /**
     * A cancelled Facebook login simply ends the save or share request with nothing uploaded.
     */
    @Override
    public void onCancel() {

    }


    @Override
    public void onSuccess(LoginResult loginResult) {
        // Trades the Facebook token for an app session in login(), which resumes the upload.
        login(loginResult.getAccessToken().getToken());

    }

    @Override
    public void onError(FacebookException error) {
        Toast.makeText(this, getString(R.string.login_fb_error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts the processed voice file; its result decides whether the chain ends here or continues
     * with the photos.
     */
    private class UploadRecordTask extends AsyncTask<Void, Integer, String> {
        /**
         * Set from the entity before sending so the progress listener can compute percentages;
         * 500000 of 2000000 bytes gives 25.
         */
        long totalSize = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progress.setProgress(values[0]);
        }

        @Override
        protected String doInBackground(Void... arg0) {
            return upload();
        }

        private String upload() {
            String responseString;
            File sourceFile = new File(getFilePathOutput());

            // "not a file" is not JSON, so onPostExecute fails to parse it and shows the error
            // toast.
            if (!sourceFile.isFile()) {
                return "not a file";
            }

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(Constant.API_UPLOAD_RECORD);

            // Every upload request carries the API key and the session id set by the app login.
            httppost.addHeader("apikey", new String(Constant.API_KEY));
            httppost.addHeader("sid", App.getInstance().getSessionId());
            try {
                CustomMultiPartEntity entity = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {

                    @Override
                    public void transferred(long num) {
                        publishProgress((int) ((num / (float) totalSize) * 100));
                    }
                });

                entity.addPart("file", new FileBody(sourceFile));
                if (isPrivate) {
                    entity.addPart("state", new StringBody("0"));
                } else {
                    entity.addPart("state", new StringBody("1"));
                }
                // With auto-selected photos the record is committed now with their file-name
                // indexes, since no photo uploads follow; otherwise the last photo upload commits.
                if (isAutoSelectImage){
                    entity.addPart("commit", new StringBody("1"));
                    entity.addPart("image_indexes", new StringBody(getParamImageAuto()));
                }else {
                    entity.addPart("commit", new StringBody("0"));
                }


                entity.addPart("song_id", new StringBody(song.getSong_id()));

                totalSize = entity.getContentLength();
                httppost.setEntity(entity);

                HttpResponse response = httpclient.execute(httppost);
                HttpEntity r_entity = response.getEntity();

                responseString = EntityUtils.toString(r_entity);
            } catch (final ClientProtocolException ex) {
                responseString = ex.toString();
                progress.dismiss();
            } catch (final IOException ex) {
                responseString = ex.toString();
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
                    Toast.makeText(PreviewActivity.this, getString(R.string.error_mess), Toast.LENGTH_SHORT).show();
                    progress.dismiss();
                } else {
                    Gson gson = BaseModel.newGson();
                    // The new record sits under the "data" key inside the response data; its id
                    // ties the photos to it.
                    record = gson.fromJson(apiResponse.getData().getString("data"), Record.class);

                    if (isAutoSelectImage){
                        progress.dismiss();
                        isUploaded = true;
                        setUiButtonAfterSave();
                        if (!isShare) {
                            Toast.makeText(PreviewActivity.this, getString(R.string.upload_record_success), Toast.LENGTH_SHORT).show();
                        } else {
                            share();
                        }
                    }else {
                        // The counter must start at 0 before the first photo task, as each task
                        // reads it for its file and index.
                        countUploadedImage = 0;
                        new UploadImageTask().execute();
                    }

                }
            } catch (Exception ex) {
                Toast.makeText(PreviewActivity.this, getString(R.string.error_mess), Toast.LENGTH_SHORT).show();
                progress.dismiss();
            }

        }

    }

    /**
     * Uploads one photo per task; onPostExecute starts a fresh task for the next one, since an
     * AsyncTask runs only once.
     */
    private class UploadImageTask extends AsyncTask<Void, Integer, String> {
        long totalSize = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progress.setProgress(values[0]);
        }

        @Override
        protected String doInBackground(Void... arg0) {
            return upload();
        }

        private String upload() {
            String responseString;
            File sourceFile = new File(listImage.get(countUploadedImage));

            // A missing photo ends the whole chain with the error toast, and no later photos are
            // sent.
            if (!sourceFile.isFile()) {
                return "not a file";
            }
            runOnUiThread(new TimerTask() {
                @Override
                public void run() {
                    // The counter is 0-based, so the second of five photos shows "2/5".
                    progress.setMessage(getString(R.string.save_image) + ": " + (countUploadedImage + 1) + "/" + listImage.size());
                }
            });


            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(Constant.API_UPLOAD_RECORD_IMAGE);

            httppost.addHeader("apikey", new String(Constant.API_KEY));
            httppost.addHeader("sid", App.getInstance().getSessionId());
            try {
                CustomMultiPartEntity entity = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {

                    @Override
                    public void transferred(long num) {
                        publishProgress((int) ((num / (float) totalSize) * 100));
                    }
                });

                entity.addPart("image", new FileBody(sourceFile));
                entity.addPart("record_id", new StringBody(record.getRecord_id()));
                // commit is "1" only on the last photo; with 5 photos, counter 4 gives 4 + 1 >= 5.
                entity.addPart("index", new StringBody(countUploadedImage + ""));
                if (countUploadedImage + 1 >= listImage.size()) {
                    entity.addPart("commit", new StringBody("1"));
                } else {
                    entity.addPart("commit", new StringBody("0"));
                }

                totalSize = entity.getContentLength();
                httppost.setEntity(entity);

                HttpResponse response = httpclient.execute(httppost);
                HttpEntity r_entity = response.getEntity();

                responseString = EntityUtils.toString(r_entity);
            } catch (final ClientProtocolException ex) {
                responseString = ex.toString();
                progress.dismiss();
            } catch (final IOException ex) {
                responseString = ex.toString();
                progress.dismiss();

            }
            // Advanced in the background whatever the outcome, so onPostExecute compares the count
            // of photos already tried with the list size.
            countUploadedImage++;
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                JSONObject jsonObject = new JSONObject(result);
                ApiResponse apiResponse = new ApiResponse(jsonObject);
                if (apiResponse.isError()) {
                    Toast.makeText(PreviewActivity.this, getString(R.string.error_mess), Toast.LENGTH_SHORT).show();
                    progress.dismiss();
                } else {
                    // Any photo left means another task; otherwise the save is finished just as on
                    // the auto-selected path.
                    if (countUploadedImage < listImage.size()) {
                        new UploadImageTask().execute();
                    } else {
                        progress.dismiss();
                        isUploaded = true;
                        setUiButtonAfterSave();
                        if (!isShare) {
                            Toast.makeText(PreviewActivity.this, getString(R.string.upload_record_success), Toast.LENGTH_SHORT).show();
                        } else {
                            share();
                        }
                    }
                }
            } catch (Exception ex) {
                Toast.makeText(PreviewActivity.this, getString(R.string.error_mess), Toast.LENGTH_SHORT).show();
                progress.dismiss();
            }

        }

    }


    /**
     * True only with a Facebook token that exists and has not expired and an app user in App; any
     * one missing forces a new login.
     */
    private boolean isLogedin() {
        return AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().isExpired() || App.getInstance().getCurrentUser() == null ? false : true;
    }

    /**
     * Posts the Facebook token to the server; on success the returned user is stored so upload()
     * can now pass isLogedin.
     */
    private void login(String token) {
        showLoading();
        HashMap<String, String> map = new HashMap<>();
        map.put("token", token);
        ApiManager.post(Constant.API_LOGIN_FACEBOOK, map, new ApiManager.CompleteListener() {
            @Override
            public void onResponse(ApiResponse responseData) {
                hideLoading();
                if (!responseData.isError()) {
                    Gson gson = BaseModel.newGson();
                    User user = gson.fromJson(responseData.getData().toString(), User.class);
                    App.getInstance().setUser(user);
                    upload();
                } else {
                    // A failed server login also ends the Facebook session, so the next attempt
                    // asks for a fresh login.
                    LoginManager.getInstance().logOut();
                    Toast.makeText(PreviewActivity.this, getString(R.string.login_error), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * Swaps the save button for the saved or saved-private indicator and reveals copy, which needs
     * record to be set.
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

    /**
     * Opens the share dialog for the record's link; AUTOMATIC lets the SDK choose how the dialog
     * is shown.
     */
    private void share() {
        ShareLinkContent linkContent = new ShareLinkContent.Builder().setContentUrl(Uri.parse(record.getLink())).build();
        ShareDialog dialog = new ShareDialog(this);
        dialog.show(linkContent, ShareDialog.Mode.AUTOMATIC);
    }

    /**
     * Joins each photo's file name with its last four characters (a 4-character extension)
     * dropped, separated by commas; "/a/12.jpg" and "/b/7.png" give "12,7".
     */
    private String getParamImageAuto(){
        String params = "";
        for (String path: listImage){
            String [] split = path.split("/");
            String fileName = split[split.length -1];

            params += fileName.substring(0, fileName.length() - 4);
            params +=",";
        }

        // Drops the comma left after the last name.
        return params.substring(0, params.length() - 1);
    }
    /**
     * Leaving the foreground stops playback and timers, so the preview restarts from the first
     * photo on return.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopAll();
    }

    private void adjustVolume() {

    }
}
