/*
 * Lets the user review a finished recording, replay it over its beat, then save it locally and, if
 * the share box is ticked, upload it and share its link on Facebook. The song, recording path,
 * beat path and image arrive as intent extras. Saving first inserts a SongRecord row and keeps its
 * id. Unticked, the row is updated with sharing off and the app returns home. Ticked, a Facebook
 * login (if needed) feeds login() on the app server, UploadAsyncTask posts the file and stores the
 * returned id and link in the row, and share2Facebook opens the share dialog.
 */
package vn.fentavio.okara.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import vn.fentavio.okara.R;
import vn.fentavio.okara.database.DbConnection;
import vn.fentavio.okara.lib.ApiManager;
import vn.fentavio.okara.lib.ApiResponse;
import vn.fentavio.okara.lib.XLog;
import vn.fentavio.okara.model.BaseModel;
import vn.fentavio.okara.model.Song;
import vn.fentavio.okara.model.SongRecord;
import vn.fentavio.okara.model.User;
import vn.fentavio.okara.utils.AlertDialogUtils;
import vn.fentavio.okara.utils.IOnDialogClickListener;

/**
 * Implementing FacebookCallback<LoginResult> means results of LoginManager logins started here
 * arrive at onSuccess, onCancel and onError below.
 */
public class RecordSaveActivity extends BaseActivity implements FacebookCallback<LoginResult> {

    private DbConnection mDbConnection;
    private Button mBtnBack;
    private CheckBox mCbChiaSe;
    /**
     * Shared by the login callback and the share dialog; onActivityResult must forward to it or
     * neither callback fires.
     */
    CallbackManager callbackFbManager;
    private TextView mTvCasi;
    private TextView mTvSong;
    private TextView mTvCancel;
    private Button mBtnNgheLai;
    private Button mBtnLuulai;
    /**
     * The two players play the recording and the beat at the same time during replay; both are
     * recreated on each play().
     */
    private MediaPlayer mMediaPlayerLeft;
    private MediaPlayer mMediaPlayerRight;
    private String mPathRec;
    private String mPathBeat;
    private String mImage;
    private Song mSong;
    /**
     * Row id returned by addRecord; every later updateRecord call passes it as a string to target
     * the same row.
     */
    private long idSongRecord;
    private Context mContext = this;
    ShareDialog shareDialog;
    /**
     * Shared by login() and UploadAsyncTask, each of which replaces it with a new dialog before
     * showing it.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Null until saveRecordToDb runs, so the upload path depends on the save click coming first.
     */
    private SongRecord mSongRecord;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recordsave);
        callbackFbManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackFbManager, this);
        // The intent must carry extras and a "song" entry, since both are dereferenced without a
        // null check (mSong in initUI).
        Bundle bundle = getIntent().getExtras();
        mSong = (Song) bundle.getSerializable("song");
        mPathRec = bundle.getString("path_rec");
        mPathBeat = bundle.getString("path_beat");
        mImage = bundle.getString("image");

        mDbConnection = new DbConnection(this);
        initUI();
    }

    private void initUI() {
        mBtnBack = (Button) findViewById(R.id.btn_back);
        mBtnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mCbChiaSe = (CheckBox) findViewById(R.id.cbChiaSe);
        mTvCasi = (TextView) findViewById(R.id.tvCasi);
        mTvSong = (TextView) findViewById(R.id.tvSong);
        mTvCancel = (TextView) findViewById(R.id.tvCancel);
        mTvCancel.setOnClickListener(onClickTvCancelListener);
        mBtnLuulai = (Button) findViewById(R.id.btnLuulai);
        mBtnLuulai.setOnClickListener(onClickLuuLaiListener);
        mBtnNgheLai = (Button) findViewById(R.id.btnNgheLai);
        mBtnNgheLai.setOnClickListener(onClickNgheLaiListener);

        mTvSong.setText(mSong.getTitle());
        // A successful share goes home; cancel and error leave the user on this screen with the
        // record already saved.
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackFbManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                goHome();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {

            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping here and in onPause keeps replay from running after the screen is left; stopAll
        // relies on initUI having set the replay button.
        stopAll();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopAll();
    }

    /**
     * Completion of either player stops both, so replay ends when the shorter of recording and
     * beat ends.
     */
    private void play() {
        mMediaPlayerLeft = MediaPlayer.create(mContext, Uri.parse(mPathRec));
        mMediaPlayerRight = MediaPlayer.create(mContext, Uri.parse(mPathBeat));
        mMediaPlayerLeft.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopAll();
            }
        });
        mMediaPlayerRight.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopAll();
            }
        });
        mMediaPlayerLeft.start();
        mMediaPlayerRight.start();
        mBtnNgheLai.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_video_save_pause, 0, 0, 0);
    }

    /**
     * Resets the replay icon, then stops and releases both players; the fields keep pointing at
     * the released players.
     */
    private void stopAll() {
        mBtnNgheLai.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_video_save_play, 0, 0, 0);
        stop(mMediaPlayerLeft);
        stop(mMediaPlayerRight);
    }

    /**
     * A player is released even when not playing; any exception while stopping or releasing is
     * dropped.
     */
    private void stop(MediaPlayer mediaPlayer) {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            }
        } catch (Exception e) {

        }
    }

    /**
     * True only when both players exist and both are playing. After stopAll the fields hold
     * released players, whose isPlaying throws IllegalStateException; the catch turns that into
     * false, so the next click calls play() again.
     */
    private boolean isPlay() {
        try {
            return (mMediaPlayerLeft != null && mMediaPlayerRight != null && mMediaPlayerLeft.isPlaying() && mMediaPlayerRight
                    .isPlaying());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Asks for confirmation before discarding: the "Có" button finishes the activity without
     * saving, the "Không" button only closes the dialog.
     */
    private View.OnClickListener onClickTvCancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
            // Setting Dialog Title
            alertDialog.setTitle("Thông báo");
            // Setting Dialog Message
            alertDialog.setMessage("Bạn có thực sự muốn hủy bỏ bản thu này ?");
            alertDialog.setNegativeButton("Có",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            finish();
                        }
                    });
            alertDialog.setNeutralButton("Không",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            dialog.dismiss();
                        }
                    });
            // Showing Alert Dialog
            alertDialog.show();

        }
    };

    /**
     * Exchanges the Facebook token for an app User only when the app isn't logged in, then
     * uploads; if already logged in it uploads directly. On a server error it only logs and
     * dismisses the dialog, so no upload happens.
     */
    private void login(String token) {
        if (!App.isLoggedIn()) {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setMessage("Đang xử lý");
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("token", token);
            ApiManager.post(Constant.API_LOGIN_FACEBOOK, params,
                    new ApiManager.CompleteListener() {
                        @Override
                        public void onResponse(ApiResponse responseData) {
                            mProgressDialog.dismiss();
                            if (!responseData.isError()) {
                                User user = BaseModel.newGson().fromJson(responseData.getData().toString(), User.class);
                                App.getInstance().setUser(user);
                                UploadFile2Server();
                            } else {
                                // ERROR!
                                XLog.e("Login error : ", responseData.getMessage().toString());
                            }
                        }
                    });
        } else {
            UploadFile2Server();
        }
    }
//            xử lý share facebook
    private void share2Facebook(String mLinkShare) {
        // Called only after an upload returned a link. If the box was unticked since, the link
        // isn't shared and the app goes home instead.
        if (mCbChiaSe.isChecked()) {
            sendEvent("Songs", "share facebook", "landscape");
            XLog.e("Share Link facebook" + mLinkShare);
            ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(mLinkShare)).build();
            shareDialog.show(content);
        } else {
            goHome();
        }
    }

    private void goHome(){
        // CLEAR_TOP removes activities above an existing MainActivity in the task, and finish()
        // removes this one.
        Intent intent = new Intent(RecordSaveActivity.this,MainActivity.class);
        // Closing all the Activities
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }


    /**
     * Starts a new task on every call, as an AsyncTask instance can execute only once.
     */
    public void UploadFile2Server() {
        new UploadAsyncTask().execute();
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        // Passes the new Facebook access token to the app server login, which then starts the
        // upload.
        login(loginResult.getAccessToken().getToken());
    }

    /**
     * A cancelled or failed Facebook login leaves the record saved locally, with sharing off and
     * no upload.
     */
    @Override
    public void onCancel() {

    }

    @Override
    public void onError(FacebookException error) {

    }

    /**
     * The constructor builds the progress dialog on the calling (UI) thread. doInBackground blocks
     * until the upload callback has run, and onPostExecute then reads mSongRecord to choose
     * between sharing and the retry dialog.
     */
    private class UploadAsyncTask extends AsyncTask<Void, Void, Void> {
        private String mLinkShare = null;

        public UploadAsyncTask() {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setMessage("Đang xử lý");
            mProgressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressDialog.show();
        }

        /**
         * upload() spins until its response arrives, so it must run here and not on the main
         * thread.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                upload();
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (mContext != null) {
                mProgressDialog.dismiss();
                // The link is "" from saveRecordToDb until a successful response sets it. So an
                // error response, or JSON without "linkshare", leaves it empty and leads to the
                // retry dialog.
                mLinkShare = mSongRecord.getRecordLink();
                if (mLinkShare == null || mLinkShare.equals("")) {
                    // The dialog is shown only while the activity isn't finishing, since it needs
                    // a live activity window.
                    if(!isFinishing()){
                        AlertDialogUtils.showInfoDialogUpload(mContext, true, new IOnDialogClickListener() {
                                @Override
                                public void onClickOk() {
                                    // Retrying with no app user and no app login goes through
                                    // login() with the current Facebook token, which uploads
                                    // afterwards. Otherwise a fresh task is started, because this
                                    // one has already run.
                                    if (App.getInstance().getCurrentUser() == null && !App.isLoggedIn()) {
                                        login(AccessToken.getCurrentAccessToken().getToken());
                                    } else {
                                        UploadAsyncTask asyncTask = new UploadAsyncTask();
                                        asyncTask.execute();
                                    }
                                }

                                @Override
                                public void onClickCancel() {
                                    goHome();
                                }
                            });
                    }
                } else {
                    share2Facebook(mLinkShare);
                }
            }
        }

        /**
         * Sends the recording at mPathRec as multipart field "file", with "message" empty and
         * "commit" set to "2".
         */
        private void upload() {
            HashMap<String, String> params = new HashMap<>();
            params.put("message", "");
            params.put("commit", "2");

            HashMap<String, File> files = new HashMap<>();
            files.put("file", new File(mPathRec));

            // The flag is shared between the callback and this worker thread; the callback clears
            // it on both success and error, which ends the wait loop.
            final AtomicBoolean waitingForResponse = new AtomicBoolean(true);
            ApiManager.getInstance().multipartRequest(Constant.API_UPLOAD_RECORD,
                    params, files, new ApiManager.CompleteListener() {

                        @Override
                        public void onResponse(ApiResponse responseData) {
                            if (!responseData.isError()) {
                                String strData = responseData.getData().toString();
                                try {
                                    JSONObject object = new JSONObject(strData);
                                    // On success the server record id and share link are copied
                                    // into mSongRecord, which is marked IS_SHARE_RECORDED and
                                    // written back to the row saved earlier.
                                    mSongRecord.setRecordId(object.getString("record_id"));
                                    mSongRecord.setRecordLink(object.getString("linkshare"));
                                    mSongRecord.setEnableShare(SongRecord.IS_SHARE_RECORDED);
                                    mDbConnection.updateRecord(mSongRecord,String.valueOf(idSongRecord));
                                } catch (Exception e) {
                                    Log.d("Upload",e.toString());
                                }
                            }
                            waitingForResponse.set(false);
                        }
                    });
            // Spins until the callback clears the flag, so onPostExecute sees mSongRecord after
            // the callback has updated it.
            while (waitingForResponse.get()) {
                // wait until the upload callback has run
            }
        }
    }

    private View.OnClickListener onClickNgheLaiListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Toggles replay: stops both players if both are playing, otherwise starts a fresh
            // pair.
            if (isPlay()) {
                stopAll();
            } else {
                play();
            }
        }
    };


    private View.OnClickListener onClickLuuLaiListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Calls addRecord with a new SongRecord on each click, before any upload, so the
            // recording is kept locally whatever happens next.
            saveRecordToDb(mSong);
            if (mCbChiaSe.isChecked()) {
                // With an unexpired Facebook token the upload starts at once without login().
                // Otherwise a Facebook login starts, and its result continues in onSuccess.
                if (isLoginFB()){
                    UploadFile2Server();
                    Log.d("onClickLuuLaiListener","======================");
                }else{
                    LoginManager.getInstance().logInWithReadPermissions(RecordSaveActivity.this, Constant.FACEBOOK_PERMISSION);
                }
            } else {
                // Unticked: the new row is updated with sharing off and the app returns home.
                mSongRecord.setEnableShare(0);
                mDbConnection.updateRecord(mSongRecord,String.valueOf(idSongRecord));
                goHome();
            }
        }
    };

    /**
     * Builds the default row: state IS_DEFAULT, sharing off, and an empty record id and link. The
     * empty link is how onPostExecute detects an upload that returned no link.
     */
    private void saveRecordToDb(Song song) {
        mSongRecord = new SongRecord();
        mSongRecord.setTitle(song.getTitle());
        mSongRecord.setPathRecord(mPathRec);
        mSongRecord.setPathBeat(mPathBeat);
        mSongRecord.setState(SongRecord.IS_DEFAULT);
        mSongRecord.setEnableShare(0);
        mSongRecord.setRecordId("");
        mSongRecord.setRecordLink("");
        idSongRecord = mDbConnection.addRecord(mSongRecord);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackFbManager.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * True only when a current Facebook access token exists and hasn't expired.
     */
    private boolean isLoginFB(){
        return AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired();
    }
}
