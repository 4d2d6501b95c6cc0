/*
 * Lists the karaoke recordings saved in the local database, plays them back, and lets the user
 * delete, re-mix, re-upload or share them on Facebook. TaskNet drives the list load through
 * onPreExcute, onDoInBackground and onPostExcute, which read every record from DbConnection and
 * bind a new SongRecordAdapter. The same reload runs after a re-mix, after a re-upload when logged
 * in, and whenever a local ACTION_LISTEN_MIX broadcast arrives. Two MediaPlayer fields play the
 * beat and the voice or mixed file, while a Timer pushes the voice position to the adapter.
 * Sharing needs both a valid Facebook token and an app login: a Facebook login result goes through
 * onSuccess into login(), which may then upload the mixed file and share the returned link.
 */
package vn.fentavio.okara.main;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import vn.fentavio.okara.R;
import vn.fentavio.okara.adapter.SongRecordAdapter;
import vn.fentavio.okara.database.DbConnection;
import vn.fentavio.okara.lib.ApiManager;
import vn.fentavio.okara.lib.ApiResponse;
import vn.fentavio.okara.lib.XLog;
import vn.fentavio.okara.model.BaseModel;
import vn.fentavio.okara.model.SongRecord;
import vn.fentavio.okara.model.User;
import vn.fentavio.okara.net.IDownloadListener;
import vn.fentavio.okara.net.TaskNet;
import vn.fentavio.okara.utils.AlertDialogUtils;
import vn.fentavio.okara.utils.IOnDialogClickListener;

public class SongRecordActivity extends BaseActivity implements IDownloadListener, SongRecordAdapter.IOnSongClick,
		View.OnClickListener, FacebookCallback<LoginResult> {

	private ListView listview;
	private DbConnection dbConnection;
	private ArrayList<SongRecord> listSongs;
	private SongRecordAdapter songAdapter;
	private RelativeLayout rlMore;
	private Animation slideFrombottom;
	private Animation slideOutBottom;
	/**
	 * True while either panel slide animation runs; the touch, back and button handlers check it
	 * so a slide-out never starts in the middle of an animation.
	 */
	protected boolean animationRunning;
	/**
	 * Changed only in the animation end callbacks, so it stays false while the panel is still
	 * sliding in.
	 */
	private boolean isLayoutMoreVisible;
	/**
	 * The record last clicked, shared, re-mixed or re-uploaded; the panel buttons, login() and
	 * upload() all act on this record rather than taking one as a parameter.
	 */
	private SongRecord song;
	private Button mBtnSingRecord, mBtnSingNow, mBtnDeleteFile;
	private MediaPlayer mpReplayBeat;
	private MediaPlayer mpReplayRecord;
	private int scrollState;
	private Timer timer;
	private TimerTask timerTask;
	private Button mBtnChiase;
	private Context mContext = this;
	private ProgressDialog mProgressDialog;
	CallbackManager callbackFbManager;
	ShareDialog shareDialog;
	/**
	 * Set only when a share is requested without a full login, and cleared in login() once the
	 * share or upload has started.
	 */
	private boolean isShare = false;
	private boolean loginFacebookState = false;
	private String mLinkShare = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_songs_record);

		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setMessage("Đang xử lý");
		mProgressDialog.setCancelable(false);

		callbackFbManager = CallbackManager.Factory.create();
		// Makes this activity the receiver of Facebook login results (onSuccess, onCancel, onError
		// below); onActivityResult must forward results to callbackFbManager for these callbacks
		// to fire.
		LoginManager.getInstance().registerCallback(callbackFbManager, this);

		Button btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);

		listview = (ListView) findViewById(R.id.list);

		// onDoInBackground opens its own DbConnection, so this first load does not depend on the
		// field assigned on the next line.
		new TaskNet(this, this).execute(null, null, null);
		dbConnection = new DbConnection(this);

		rlMore = (RelativeLayout) findViewById(R.id.rl_more);
		rlMore.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the shown, idle panel starts the slide-out; returning false leaves
				// the event unconsumed.
				if (isLayoutMoreVisible == true && animationRunning == false) {
					rlMore.startAnimation(slideOutBottom);
				}
				return false;
			}
		});
		mBtnSingRecord = (Button) findViewById(R.id.btn_sing_record);
		mBtnSingRecord.setOnClickListener(onClickSingRecordListener);
		mBtnSingNow = (Button) findViewById(R.id.btn_sing_now);
		mBtnSingNow.setOnClickListener(onClickSingNowListener);
		mBtnDeleteFile = (Button) findViewById(R.id.deleteFile);
		mBtnDeleteFile.setOnClickListener(onClickDeleteListener);
		mBtnChiase = (Button) findViewById(R.id.chiase);
		inItAnimation();
		// Unregistered in onDestroy; the receiver reloads the list when a mix finishes.
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiverMix,
				new IntentFilter(Constant.ACTION_LISTEN_MIX));

		shareDialog = new ShareDialog(this);
		shareDialog.registerCallback(callbackFbManager, new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result) {

			}

			@Override
			public void onCancel() {

			}

			@Override
			public void onError(FacebookException error) {

			}
		});
	}

	private void inItAnimation() {
		// The slide-in makes the panel visible when it starts so it can be seen while moving, and
		// marks it visible only at the end; the slide-out hides it only after it ends.
		slideFrombottom = AnimationUtils.loadAnimation(this, R.anim.slide_from_bottom);
		slideFrombottom.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				animationRunning = true;
				rlMore.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animationRunning = false;
				isLayoutMoreVisible = true;
			}
		});
		slideOutBottom = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
		slideOutBottom.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				animationRunning = true;

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animationRunning = false;
				isLayoutMoreVisible = false;
				rlMore.setVisibility(View.INVISIBLE);
			}
		});
	}

	private void showLayoutMore() {
		System.out.println("------------------> isLayoutMoreVisible = " + isLayoutMoreVisible);
		if (isLayoutMoreVisible == false)
			rlMore.startAnimation(slideFrombottom);

	}

	private void invisibleLayoutMore() {
		if (isLayoutMoreVisible == true && animationRunning == false)
			rlMore.startAnimation(slideOutBottom);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onPreExcute() {
		showLoading();
	}

	@Override
	public void onDoInBackground() {
		// Replaces listSongs with a fresh list; the old adapter still holds the previous list
		// until onPostExcute binds a new one.
		listSongs = new DbConnection(this).getAllRecord();
	}

	@Override
	public void onPostExcute() {

		// A null result becomes an empty list, so the adapter and the loops over listSongs in the
		// completion listeners never meet null.
		if (listSongs == null)
			listSongs = new ArrayList<SongRecord>();
		songAdapter = new SongRecordAdapter(this, listSongs);
		songAdapter.setIOnSongClick(this);
		listview.setAdapter(songAdapter);
		hideLoading();
	}

	private void replayRecord(String pathRecord) {

		// A null path or missing file plays nothing and starts no timer.
		if (pathRecord != null && new File(pathRecord).exists()) {
			// The position timer starts here, so only the voice or mixed player drives the
			// progress shown in the list.
			runTaskUpdate();
			mpReplayRecord = MediaPlayer.create(this, Uri.parse(pathRecord));
			// When the voice ends, the player releases itself, stops the beat and resets every row
			// to not playing on the UI thread.
			mpReplayRecord.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							stop(mpReplayBeat);
							for (SongRecord item : listSongs) {
								item.setPlaying(false);
							}

							if (songAdapter != null) {
								songAdapter.notifyDataSetChanged();
							}
						}
					});

				}
			});

			mpReplayRecord.start();
		}
	}

	private void replayBeat(String pathBeat) {

		if (pathBeat != null && new File(pathBeat).exists()) {
			mpReplayBeat = MediaPlayer.create(this, Uri.parse(pathBeat));
			// When the beat ends, every row is likewise reset to not playing on the UI thread.
			mpReplayBeat.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							stop(mpReplayBeat);
							for (SongRecord item : listSongs) {
								item.setPlaying(false);
							}

							if (songAdapter != null) {
								songAdapter.notifyDataSetChanged();
							}
						}
					});

				}
			});

			mpReplayBeat.start();
		}
	}

	@Override
	public void onClickSong(SongRecord songRecord) {
		this.song = songRecord;
		// Stopping both players first keeps a previous playback from overlapping the new one.
		stopAll();
		// In these states beat and voice are played separately, otherwise the mixed file
		if (songRecord.getState() == SongRecord.IS_DEFAULT
				|| songRecord.getState() == SongRecord.IS_MIX_ERROR
				|| songRecord.getState() == SongRecord.IS_PROCESS
				|| songRecord.getState() == SongRecord.IS_UPDATE_ERROR) {
			replayBeat(songRecord.getPathBeat());
			replayRecord(songRecord.getPathRecord());

		} else {
			// The mixed file goes through replayRecord so the timer follows it, e.g. a record in
			// any state outside the four above plays only getMixPath().
			replayRecord(songRecord.getMixPath());

		}

	}

	@Override
	public void onClickStop(SongRecord songRecord) {
		stopAll();
		for (SongRecord item : listSongs) {
			item.setPlaying(false);
		}

		if (songAdapter != null) {
			songAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onStop() {
		// Playback never continues once the activity is no longer visible.
		stopAll();
		super.onStop();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btn_back)
			finish();
		// Every click, including the back button, also slides the panel away when it is shown.
		invisibleLayoutMore();
	}

	private View.OnClickListener onClickDeleteListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Removes the current record from the list and adapter first, then from the database;
			// unlike onClickDelete, it stops only the voice player.
			if (listSongs != null) {
				listSongs.remove(song);
				songAdapter.notifyDataSetChanged();
				dbConnection.deleteRecord(song);

				if (mpReplayRecord != null) {
					stop(mpReplayRecord);
				}
				invisibleLayoutMore();

			}
		}
	};

	private View.OnClickListener onClickSingNowListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			Intent intent = new Intent(mContext, KaraokeActivity.class);
			intent.putExtra("song", song);
			intent.putExtra("state_karaoke", Constant.STATE_KARAOKE_LISTEN);
			startActivity(intent);
			invisibleLayoutMore();
		}
	};

	private void addToFirstPlaylist() {
		if (song != null) {
			// Moves the record to index 0 and keeps a single copy, e.g. [A, B, C] with C becomes
			// [C, A, B].
			if (!listSongs.contains(song))
				listSongs.add(0, song);
			else {
				listSongs.remove(song);
				listSongs.add(0, song);
			}
			songAdapter.notifyDataSetChanged();
		}
		if (isLayoutMoreVisible == true && animationRunning == false)
			rlMore.startAnimation(slideOutBottom);

	}

	private View.OnClickListener onClickSingRecordListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(mContext, KaraokeActivity.class);
			intent.putExtra("song", song);
			intent.putExtra("state_karaoke", Constant.STATE_KARAOKE_RECORD);
			startActivity(intent);
			invisibleLayoutMore();

		}
	};

	@Override
	public void onBackPressed() {
		// The first back press only hides a shown, idle panel; while hidden or mid-animation, back
		// leaves the activity.
		if (isLayoutMoreVisible == true && animationRunning == false)
			rlMore.startAnimation(slideOutBottom);
		else
			super.onBackPressed();
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		callbackFbManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	private void shareFacebook(String link) {
		XLog.e("Link : " + link);
		sendEvent("Songs", "share facebook", "landscape");
		// The share outcome goes to the share callback registered in onCreate.
		ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(link)).build();
		shareDialog.show(content);
	}

	private boolean isLoginFacebook() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// A login counts only when a current token exists and has not expired.
		return accessToken != null && !accessToken.isExpired();
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onError(FacebookException error) {
	}

	@Override
	public void onClickDelete(SongRecord songRecord) {
		// Uses the passed record rather than the song field, and stops both players before
		// removing it from the database.
		if (listSongs != null) {
			listSongs.remove(songRecord);
			songAdapter.notifyDataSetChanged();

			if (mpReplayRecord != null) {
				stop(mpReplayRecord);
			}
			if (mpReplayBeat != null) {
				stop(mpReplayBeat);
			}

			dbConnection.deleteRecord(songRecord);
		}

	}

	@Override
	public void onClickShareFB(SongRecord songRecord) {
		this.song = songRecord;
		// Both the Facebook token and the app login are required; missing either one leads to a
		// Facebook login first.
		if (isLoginFacebook() && App.isLoggedIn()) {
			// IS_SHARE_MIXED is set after a successful upload, so the stored record link can be
			// shared without uploading again.
			if (songRecord.getEnableShare() != SongRecord.IS_SHARE_MIXED) {
				upload();
			} else {
				shareFacebook(songRecord.getRecordLink());
			}
		} else {
			// isShare tells login() to go on with sharing once the Facebook login result arrives.
			// Without it, login() only sets the record state to IS_MIXED.
			isShare = true;
			LoginManager.getInstance().logInWithReadPermissions(this, Constant.FACEBOOK_PERMISSION);
		}
	}

	@Override
	public void OnClickReMix(SongRecord songRecord) {
		this.song = songRecord;
		if (listSongs != null) {
			// IS_DEFAULT is saved before the list is reloaded, so the reload reads the new state.
			song.setState(SongRecord.IS_DEFAULT);
			dbConnection.updateRecord(song, song.getId());
			new TaskNet(this, this).execute(null, null, null);

		}

	}

	@Override
	public void onClickReUp(SongRecord songRecord) {
		this.song = songRecord;
		// With both logins, the record is marked IS_MIXED, saved and the list reloaded. Otherwise
		// a Facebook login starts; with isShare false, login() then saves IS_MIXED for this record
		// once the login succeeds.
		if (App.isLoggedIn() && isLoginFacebook()) {
			song.setState(SongRecord.IS_MIXED);
			dbConnection.updateRecord(song, song.getId());
			new TaskNet(this, this).execute(null, null, null);
		} else {
			LoginManager.getInstance().logInWithReadPermissions(this, Constant.FACEBOOK_PERMISSION);
		}
	}

	private void login(String token) {
		// Without an app session, the Facebook token is exchanged for a User through the API, and
		// the share or state update runs only if that request succeeds; with a session, the same
		// steps run at once.
		if (!App.isLoggedIn()) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("token", token);
			ApiManager.post(Constant.API_LOGIN_FACEBOOK, params, new ApiManager.CompleteListener() {
				@Override
				public void onResponse(ApiResponse responseData) {
					if (!responseData.isError()) {
						User user = BaseModel.newGson().fromJson(responseData.getData().toString(), User.class);
						App.getInstance().setUser(user);
						if (isShare) {
							if (song.getEnableShare() == SongRecord.IS_SHARE_MIXED)
								shareFacebook(song.getRecordLink());
							else
								upload();
							isShare = false;
						} else {
							song.setState(SongRecord.IS_MIXED);
							dbConnection.updateRecord(song, song.getId());
						}
					} else {
						// A failed exchange clears the app login, so a later share asks for a
						// login again.
						App.getInstance().logout();
						XLog.e("Login error : ", responseData.getMessage().toString());
					}
				}
			});
		} else {
			if (isShare) {
				if (song.getEnableShare() == SongRecord.IS_SHARE_MIXED)
					shareFacebook(song.getRecordLink());
				else
					upload();
				isShare = false;
			} else {
				song.setState(SongRecord.IS_MIXED);
				dbConnection.updateRecord(song, song.getId());
			}

		}
	}

	private void runTaskUpdate() {
		// Cancelling the previous timer keeps at most one position updater ticking.
		if (timer != null)
			timer.cancel();
		timer = new Timer();
		timerTask = new TimerTask() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// Once the voice player stops or is null, the timer cancels itself.
							if (mpReplayRecord != null && mpReplayRecord.isPlaying()) {
								songAdapter.setTime(mpReplayRecord.getCurrentPosition());
								songAdapter.notifyDataSetChanged();
							} else {
								timer.cancel();
								timerTask.cancel();
							}
						} catch (Exception e) {
							e.printStackTrace();
							timer.cancel();
							timerTask.cancel();
						}

					}
				});

			}
		};
		// First tick after 100 ms, then one per second; each tick hops to the UI thread because
		// the player and adapter are used there.
		timer.scheduleAtFixedRate(timerTask, 100, 1000);
	}

	private void stopAll() {
		stop(mpReplayBeat);
		stop(mpReplayRecord);
	}

	private void stop(MediaPlayer mp) {
		try {
			if (mp != null) {
				// A player is stopped and released only while it is playing; errors such as
				// IllegalStateException from an already released player are ignored.
				if (mp.isPlaying()) {
					mp.stop();
					mp.release();
				}
			}
		} catch (Exception e) {
		}
	}

	private BroadcastReceiver broadcastReceiverMix = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads the list so the record states written by the mix step appear.
			if (intent.getAction().equals(Constant.ACTION_LISTEN_MIX))
				new TaskNet(SongRecordActivity.this, SongRecordActivity.this).execute(null, null, null);
		}
	};

	private void upload() {
		// Shows a progress dialog, uploads the mixed file in doInBackground, then shares the
		// returned link or offers a retry.
		class TaskUploadMix extends AsyncTask<Void, Void, Void> {

			@Override
			protected void onPreExecute() {

				super.onPreExecute();

				mProgressDialog.show();
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (mProgressDialog != null)
					mProgressDialog.dismiss();

				// If the record link is still an empty string after the upload, a dialog offers to
				// run upload() again; any other value is shared at once.
				if (song.getRecordLink().equals("")) {
					// Skips the dialog when the activity is finishing.
					if (isFinishing())
						return;
					if (mProgressDialog != null)
						mProgressDialog.dismiss();
					AlertDialogUtils.showInfoDialogUpload(mContext, true, new IOnDialogClickListener() {
						@Override
						public void onClickOk() {
							upload();
						}

						@Override
						public void onClickCancel() {

						}
					});
				} else {

					shareFacebook(song.getRecordLink());

				}
			}

			@Override
			protected Void doInBackground(Void... params) {
				uploadMix(new UploadMixCallback() {
					@Override
					public void onSuccess(String recordId, String recordShare) {
						// Storing the link and IS_SHARE_MIXED lets later shares skip the upload,
						// as onClickShareFB and login() check this flag.
						song.setRecordId(recordId);
						song.setRecordLink(recordShare);
						song.setEnableShare(SongRecord.IS_SHARE_MIXED);
						dbConnection.updateRecord(song, song.getId());
					}

					@Override
					public void onError(int errorCode) {
					}
				});
				return null;
			}
		}

		new TaskUploadMix().execute();

	}

	@Override
	public void onSuccess(LoginResult result) {
		// Passes the Facebook token to login(), which finishes the app login and any pending
		// share.
		login(result.getAccessToken().getToken());
	}

	private interface UploadMixCallback {
		void onSuccess(String recordId, String recordShare);

		/**
		 * Receives -1 when the response JSON cannot be parsed, otherwise the server error code.
		 */
		void onError(int error);
	}

	private void uploadMix(final UploadMixCallback callback) {
		// Posts the mixed file as multipart field "file" with an empty message and commit "1",
		// then reads record_id and linkshare from the response data.
		Log.d("MIX", "Upload mix file " + song.getMixPath());
		HashMap<String, String> params = new HashMap<>();
		params.put("message", "");
		params.put("commit", "1");

		HashMap<String, File> files = new HashMap<>();
		files.put("file", new File(song.getMixPath()));
		// Holds true while the response is pending; the listener sets it to false after either
		// outcome, which the loop below waits on.
		final AtomicBoolean finished = new AtomicBoolean(true);
		ApiManager.getInstance().multipartRequest(Constant.API_UPLOAD_RECORD, params, files,
				new ApiManager.CompleteListener() {
					@Override
					public void onResponse(ApiResponse responseData) {
						if (!responseData.isError()) {
							String rs = responseData.getData().toString();
							Log.d("MIX", "Upload json=" + rs);
							try {
								JSONObject obj = new JSONObject(rs);

								String recordId = obj.getString("record_id");
								String recordShare = obj.getString("linkshare");
								Log.d("MIX", "recordId=" + recordId);
								if (callback != null) {
									callback.onSuccess(recordId, recordShare);
								}
							} catch (Exception e) {
								Log.d("MIX", e.toString());
								if (callback != null)
									callback.onError(-1);
							}
						} else {
							Log.d("MIX", "Upload mix file error " + responseData.getCode() + " "
									+ responseData.getMessage());
							if (callback != null) {
								callback.onError(responseData.getCode());
							}
						}
						// Set after the callback has run, so the record id and link are stored
						// before doInBackground returns and onPostExecute reads the link.
						finished.set(false);
					}
				});

		// Blocks until the upload callback has fired
		while (finished.get()) {
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration made in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiverMix);
	}
}
