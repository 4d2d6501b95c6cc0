package vn.fentavio.okara.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vn.fentavio.okara.R;
import vn.fentavio.okara.adapter.SongPlaylistAdapter;
import vn.fentavio.okara.adapter.SongPlaylistAdapterSearch;
import vn.fentavio.okara.animation.AnimationZoomIn;
import vn.fentavio.okara.animation.AnimationZoomOut;
import vn.fentavio.okara.animation.IAnimaitonListenter;
import vn.fentavio.okara.database.DbConnection;
import vn.fentavio.okara.fragment.SongsFragment;
import vn.fentavio.okara.lib.ApiManager;
import vn.fentavio.okara.lib.ApiResponse;
import vn.fentavio.okara.lib.BackgroundImageManager;
import vn.fentavio.okara.lib.DiskKaraokeCache;
import vn.fentavio.okara.lib.FileHelper;
import vn.fentavio.okara.lib.RecMicToMp3;
import vn.fentavio.okara.lib.StringHelper;
import vn.fentavio.okara.lib.XLog;
import vn.fentavio.okara.lib.XUtil;
import vn.fentavio.okara.model.BaseModel;
import vn.fentavio.okara.model.KaraokeLine;
import vn.fentavio.okara.model.KaraokeLine.Gender;
import vn.fentavio.okara.model.KaraokeLyric;
import vn.fentavio.okara.model.Song;
import vn.fentavio.okara.net.IDownloadListener;
import vn.fentavio.okara.net.TaskNet;
import vn.fentavio.okara.utils.ImageUtils;
import vn.fentavio.okara.utils.ScreenUtils;
import vn.fentavio.okara.utils.SharedPreferencesUtils;
import vn.fentavio.okara.view.EndlessListView;
import vn.fentavio.okara.view.KaraokeCountdown;
import vn.fentavio.okara.view.KaraokeTextView;
import vn.fentavio.okara.view.ProgressWheel;

/**
 * Kareke view
 **/
public class KaraokeActivity extends BaseActivity implements View.OnClickListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, KaraokeTextView.OnHighlightListener, EndlessListView.OnLoadMoreListener, IDownloadListener {
    private static final String TAG = "KaraokeActivity";

    // Menu ID for the repeat recording button
    private static final int MENU_ID_REPEAT_RECORD = Menu.FIRST;
    // Interval which should the karaoke text refresh
    private static final int KARAOKE_TEXT_UPDATE_INTERVAL = 50;

    // Minimum value for the width of a device, under which it is considered
    // to be ldpi
    private static final int LDPI_WIDTH = 240;

    /**
     * Period in milliseconds between background image swaps, given to scheduleAtFixedRate in
     * loadBackgroundImage, so a new image fades in every 15 seconds.
     */
    long timerBgPerios = 15 * 1000;
    private static final long TIMER_BG_DELAY = 15 * 1000;

    // Instances of the classes used to do the recording, playing
    // the audio, and reproducing the beat with Karaoke exclusive text
    MediaPlayer mediaPlayer;
    /**
     * Slideshow timer and its task, cancelled and rebuilt by loadBackgroundImage and cancelled in
     * onDestroy.
     */
    Timer timer;
    TimerTask timerTask;

    // Instances of the custom views
    KaraokeLyric lyric;
    /**
     * The two lyric views take turns: lines with even indexes go to kokLine1 and odd ones to
     * kokLine2, so one view shows the line being sung while the other shows the next line.
     */
    KaraokeTextView kokLine1;
    KaraokeTextView kokLine2;

    /**
     * Countdown shown before the first lyric line; onPrepared sets its start time from the first
     * line's start.
     */
    KaraokeCountdown kokCounter;

    // Reference to the UI elements
    TextView lblTimeElapsed;
    /**
     * The seek bar only displays progress, in thousandths of the beat's duration; findView makes
     * it swallow touches so the user can't drag it.
     */
    TextView lblTimeDuration;
    SeekBar skbRecordingProgress;

    // Background music file
    File beat;

    // Current elapsed time in the playback
    int currentPlayingPosition = 0;

    /**
     * Beat length in milliseconds, set in onPrepared and used by the refresher as the divisor for
     * the seek bar position.
     */
    int duration = 0;

    // Flag specifies if the background images have been loaded yet
    private boolean isLoadedBackground = false;

    /**
     * Request code for RecordSaveActivity; onActivityResult matches it to close this screen as
     * well.
     */
    private static final int REQUEST_UPLOAD_RECORD = 32433;
    private boolean isShowButtonRepeatRecord;

    private Button btnShowPlaylistSongs;
    private LinearLayout llPlaylist;
    private ListView listViewPlaylist;
    private EndlessListView listViewPlaylistTopSongs;
    private Button btnBack;
    private RelativeLayout rlSearch;
    private Button btnHidePlaylistSongs;
    private EndlessListView listviewSearch;
    private Button btnHasSelected;
    private Button btnTop100;
    private Button btnBackPlaylist;
    private TextView tvTitlePlaylistName;
    private LinearLayout llButton;
    private ProgressWheel mProgressWheel;
    private ImageButton btnStopRecord;
    private LinearLayout btnNextSong;
    private RelativeLayout rlBg;
    private ImageView imvBg;
    private ImageView imvBgBehide;
    private ImageView imvGender1;
    private ImageView imvGender2;

    /**
     * Backing list of the Top 100 view, shared by reference with topSongAdapter and filled page by
     * page by onLoadMore.
     */
    ArrayList<Song> songs = new ArrayList<Song>();
    /**
     * Posts the lyric refresher on the UI thread. A new Handler is made each time the refresher
     * starts, and stopRecord and onDestroy remove its callbacks and set it to null.
     */
    Handler handlerKaraokeText;

    /**
     * Lyric panel, hidden until onPrepared shows it and hidden again when the song is skipped or
     * ends with the end panel.
     */
    LinearLayout pnlKaraokeText;

    private EditText edtSearch;
    private boolean isPlayistVisible;
    private Button btnFakeLeft;

    /**
     * End panel filled by showPoint and hidden again by singSong.
     */
    private RelativeLayout rlPoint;

    private TextView tvSongTitlePoint;
    private TextView tvSingerPoint;
    private TextView tvPoint;
    private SongPlaylistAdapter songAdapter;
    private boolean isPlaylistOffline;
    private SongPlaylistAdapterSearch topSongAdapter;
    private TextView tvTitleSong;
    private LinearLayout llBottom;
    /**
     * STATE_KARAOKE_RECORD is record mode, which records the microphone and hides the playlist
     * controls. Any other value only sings.
     */
    private int mState = Constant.STATE_KARAOKE_LISTEN;
    /**
     * Set once the top-10 fallback request succeeds; onDoInBackground then clears the app-wide
     * list instead of storing the playlist.
     */
    protected boolean isLoadTop10;
    /**
     * The current song. loadKaraoke and GetLyricTask compare it by reference against the song they
     * were started for and drop results for a song that has since been replaced.
     */
    Song song = new Song();
    private LinearLayout mllInfo;
    private TextView mTvTime;

    /**
     * Widths captured on the first touch of the search box and used by zoomOutEdittext and
     * zoomInEdittext to animate between the box's normal and widened size.
     */
    protected int initialWidth;

    protected int actualWidth;

    protected int btnFakeWidth;

    protected int btnBackWidth;

    /**
     * True while the search box is widened and search results are shown; the back button and the
     * hide button leave this mode first.
     */
    protected boolean isInSearchMode;

    private static final long TIME_ANIMATION_EDITTEXT = 300;
    private AnimationZoomOut animationZoomOut;
    private Animation fadeIn;
    private Animation fadeOut;
    /**
     * Microphone recorder, created only in record mode by onPrepared; its output path is passed on
     * to the save screen.
     */
    private RecMicToMp3 mRecMicToMp3;
    private SongPlaylistAdapterSearch searchAdapter;
    /**
     * Latest search text; onSearchMore drops a response whose query no longer matches it.
     */
    protected String textSearch;
    /**
     * Songs queued to sing, with index 0 being the next one. When online this is the list object
     * returned by App.getInstance().getListSongs() itself, so edits here change that app-wide list
     * too.
     */
    private ArrayList<Song> playlistSongs = new ArrayList<Song>();
    protected ArrayList<Song> songsSearch = new ArrayList<Song>();
    /**
     * Search paging state, reset to zero on every change of the search text; totalSearch comes
     * from the first page's total.
     */
    private int totalSearch = 0;
    private int offsetSearch = 0;
    /**
     * Lyric refresher run every 50 ms: it finds the line being sung from the player's position,
     * puts it into one of the two views, and updates the elapsed time and seek bar. It posts
     * itself again only while the player is playing, so pausing or stopping ends the loop and any
     * code that resumes playback must post it again.
     */
    Runnable runUpdateKaraokeText = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer == null) {
                return;
            }
            if (lyric == null)
                return;

            // lyric is only assigned after GetLyricTask has checked that it has at least one line,
            // so get(0) below always has an element.
            final int numberOfLines = lyric.getLines().size();

            int currentPosition = mediaPlayer.getCurrentPosition();
            KaraokeLine currentLine, nextLine = null;

            int i = 0;
            while (i < numberOfLines) {
                if (currentPosition < lyric.getLines().get(i).getStart())
                    break;
                ++i;
            }

            // Step back to the last line already started, staying on the first one if none has
            if (i > 0)
                --i;
            currentLine = lyric.getLines().get(i);

            if (i < numberOfLines - 1)
                nextLine = lyric.getLines().get(i + 1);

            if (i == 0) {
                kokLine1.setLine(currentLine);
                kokLine2.setLine(nextLine);
            } else {
                if (i % 2 == 0)
                    kokLine1.setLine(currentLine);
                else
                    kokLine2.setLine(currentLine);
            }

            kokLine1.invalidate();
            kokLine2.invalidate();

            if (mediaPlayer.isPlaying()) {
                kokCounter.countDown();
                int currentDuration = mediaPlayer.getCurrentPosition();

                lblTimeElapsed.setText(StringHelper.convertMilisecondsToTimeString(currentDuration));
                // The float cast avoids integer division; for example 30000 ms played of 240000
                // gives 0.125 and a progress of 125.
                int progressSeekBar = (int) (currentDuration / (float) duration * 1000);
                skbRecordingProgress.setProgress(progressSeekBar);
                handlerKaraokeText.postDelayed(this, KARAOKE_TEXT_UPDATE_INTERVAL);
                mTvTime.setText(StringHelper.convertMilisecondsToTimeString(currentDuration));
                Log.d("DEBUG", StringHelper.convertMilisecondsToTimeString(currentDuration));
            }
        }
    };

    /**
     * Top 100 paging state. total is 0 until the first successful page sets it to 100, and offset
     * grows by each page's size; load10SongOnTop also sends this offset but does not advance it.
     */
    int total = 0;

    int offset = 0;

    /**
     * Background image URLs, appended from the server response or from the cached setting.
     * loadBackgroundImage runs once per activity, guarded by isLoadedBackground.
     */
    private ArrayList<String> listBackgroundImageUrl = new ArrayList<String>();

    /**
     * Filled on every slideshow tick by BackgroundImageManager.getDownloadedImages; the slideshow
     * cycles through a list copy of it.
     */
    HashSet<String> listDownloadedImages = new HashSet<String>();

    /**
     * Key of the background image shown last, empty until the first swap; passToRecordSaveActivity
     * sends a null image while it is empty.
     */
    String currentImage = "";

    /**
     * Which view sits under the search box: the button menu, the user's playlist or the Top 100
     * list. The search fade animations use it to decide what to hide and what to bring back.
     */
    enum Stage {
        MENU, PLAYLIST, TOP100
    }

    private Stage stage = Stage.MENU;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_karaoke);
        // Keeps the screen on during playback, and line below makes the volume keys adjust the
        // music stream that the player uses.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findView();
        initAnimaiton();

        // The caller passes the song to sing as the Serializable extra "song" and the mode as
        // "state_karaoke", which defaults to listen mode.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            song = (Song) extras.getSerializable("song");
            mState = extras.getInt("state_karaoke", Constant.STATE_KARAOKE_LISTEN);
            if (mState == Constant.STATE_KARAOKE_RECORD) {
                sendEvent("Songs", "Record", song.getTitle());
            } else {
                sendEvent("Songs", "Sing", song.getTitle());
            }
        }
        // Record mode hides the playlist and next-song buttons and shows the info row, whose time
        // label the refresher updates.
        if (mState == Constant.STATE_KARAOKE_RECORD) {
            btnShowPlaylistSongs.setVisibility(View.GONE);
            btnNextSong.setVisibility(View.GONE);
            mllInfo.setVisibility(View.VISIBLE);
            tvTitlePlaylistName.setVisibility(View.GONE);
        } else {
            tvTitlePlaylistName.setVisibility(View.VISIBLE);
            btnShowPlaylistSongs.setVisibility(View.VISIBLE);
            btnNextSong.setVisibility(View.VISIBLE);
            mllInfo.setVisibility(View.INVISIBLE);
        }
        // Online, the playlist is the app-wide list; offline, it is the app's offline list. The
        // null check below keeps later add, remove and contains calls from failing.
        if (XUtil.hasNetworkConnection(this)) {
            playlistSongs = App.getInstance().getListSongs();
        } else {
            isPlaylistOffline = true;
            playlistSongs = App.getInstance().getListSongOffline();
        }

        if (playlistSongs == null) {
            playlistSongs = new ArrayList<Song>();
        }
        songAdapter = new SongPlaylistAdapter(this, playlistSongs);
        songAdapter.setAllowChangeColor(true);
        // Both a tap and a select on a playlist row start that song at once through
        // clickSongTop100.
        songAdapter.setIOnSongClick(new SongPlaylistAdapter.IOnSongClick() {
            @Override
            public void onClickSong(Song song) {
                clickSongTop100(song);
            }

            @Override
            public void onSelectSong(Song song) {
                clickSongTop100(song);
            }

            // Deleting a row removes the song from the "playlist" table in the database and from
            // the in-memory list.
            @Override
            public void onDeleteSong(Song song) {
                new DbConnection(KaraokeActivity.this).deleteSong(song, "playlist");
                playlistSongs.remove(song);
                songAdapter.notifyDataSetChanged();
            }
        });
        listViewPlaylist.setAdapter(songAdapter);

        // Without a usable song from the intent, the first playlist song is used; if there is
        // still none, the first page of hot songs is fetched and load10SongOnTop sings its first
        // entry.
        if (song == null || song.getSong_id() == null || song.getSong_id().length() == 0) {
            if (playlistSongs != null && playlistSongs.size() > 0) {
                song = playlistSongs.get(0);
            }
        }
        if (song != null && song.getSong_id() != null && song.getSong_id().length() > 0) {
            singSong(song);
        } else {
            load10SongOnTop();
        }
    }

    private void initAnimaiton() {

        // The zoom-out animation widens the search box frame by frame through zoomOutEdittext.
        animationZoomOut = new AnimationZoomOut(new IAnimaitonListenter() {

            @Override
            public void applyTransformation(float interpolatedTime, Transformation t) {
                zoomOutEdittext(interpolatedTime, t);
            }
        });
        animationZoomOut.setDuration(TIME_ANIMATION_EDITTEXT);

        // fadeIn plays when search mode ends: the search list is hidden and, on its end, the view
        // for the current Stage is restored.
        fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        fadeIn.setDuration(400);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                edtSearch.setEnabled(false);
                btnHidePlaylistSongs.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                listviewSearch.setVisibility(View.GONE);
                edtSearch.setEnabled(true);
                tvTitlePlaylistName.setVisibility(View.VISIBLE);
                if (stage.equals(Stage.MENU)) {
                    llButton.setVisibility(View.VISIBLE);
                    listViewPlaylist.setVisibility(View.GONE);
                    listViewPlaylistTopSongs.setVisibility(View.GONE);
                    tvTitlePlaylistName.setVisibility(View.INVISIBLE);
                } else if (stage.equals(Stage.PLAYLIST)) {
                    llButton.setVisibility(View.INVISIBLE);
                    listViewPlaylist.setVisibility(View.VISIBLE);
                    listViewPlaylistTopSongs.setVisibility(View.GONE);
                    tvTitlePlaylistName.setVisibility(View.VISIBLE);
                } else if (stage.equals(Stage.TOP100)) {
                    llButton.setVisibility(View.GONE);
                    listViewPlaylist.setVisibility(View.GONE);
                    listViewPlaylistTopSongs.setVisibility(View.VISIBLE);
                    tvTitlePlaylistName.setVisibility(View.VISIBLE);
                }
                // Record mode keeps the playlist title hidden whatever the stage.
                if (mState == Constant.STATE_KARAOKE_RECORD){
                    tvTitlePlaylistName.setVisibility(View.GONE);
                }

            }
        });

        // fadeOut plays when search mode starts: it hides the current stage's view and, on its
        // end, shows the search results list and the hide button.
        fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        fadeOut.setDuration(400);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                tvTitlePlaylistName.setVisibility(View.INVISIBLE);
                if (mState == Constant.STATE_KARAOKE_RECORD){
                    tvTitlePlaylistName.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                llButton.setVisibility(View.GONE);
                listviewSearch.setVisibility(View.VISIBLE);
                btnHidePlaylistSongs.setVisibility(View.VISIBLE);
                listViewPlaylist.setVisibility(View.GONE);
                listViewPlaylistTopSongs.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Fallback when there is no song to sing: fetches 10 hot songs, appends them to the playlist
     * and sings its first entry.
     */
    private void load10SongOnTop() {
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("offset", Integer.toString(offset));
        param.put("limit", Integer.toString(Constant.LIMIT_10));
        param.put("ordering", String.valueOf(Constant.ORDERING_HOT));
        ApiManager.get(Constant.API_GET_LIST_SONG_KARAOKE, param, new ApiManager.CompleteListener() {
            // These counters belong to this one listener, so offsetTop10 starts at 0 for every
            // request.
            private int totalTop10 = 100;
            private int offsetTop10 = 0;

            @Override
            public void onResponse(ApiResponse responseData) {
                if (!responseData.isError()) {
                    isLoadTop10 = true;
                    try {
                        List<JSONObject> data = responseData.getResponseObjects();
                        Gson gson = BaseModel.newGson();
                        for (JSONObject json : data) {
                            Song song = gson.fromJson(json.toString(), Song.class);
                            playlistSongs.add(song);
                        }
                        offsetTop10 += data.size();
                        if (playlistSongs != null && playlistSongs.size() > 0) {
                            // Inside this listener song is the activity's field, since the loop's
                            // local song has gone out of scope; the first playlist entry becomes
                            // the current song.
                            song = playlistSongs.get(0);
                            sendEvent("Songs", "Sing", song.getTitle());
                        }
                        singSong(song);
                    } catch (Exception e) {
                        XLog.e(TAG, e.getMessage());
                    }
                }
                // Guards the playlist before the adapter is notified, whether or not the request
                // failed.
                if (playlistSongs == null) {
                    playlistSongs = new ArrayList<Song>();
                }
                songAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Requests the next page of 10 search results for textSearch, newest first, starting at
     * offsetSearch, and appends them to songsSearch.
     */
    protected void onSearchMore() {
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("offset", Integer.toString(offsetSearch));
        params.put("limit", Integer.toString(Constant.LIMIT_10));
        params.put("ordering", String.valueOf(Constant.ORDERING_NEW));
        params.put("q", textSearch);
        ApiManager.get(Constant.API_SEARCH_SONGS, params, new ApiManager.CompleteListener() {
            @Override
            public void onResponse(ApiResponse responseData) {
                // A response for a query the user has since changed is dropped. For example,
                // typing "ab" and then "abc" fires two requests, and a reply for "ab" arriving
                // after that is ignored.
                if (params.get("q") != null && !params.get("q").equals(textSearch)) {
                    return;
                }
                List<JSONObject> data = null;
                if (!responseData.isError()) {
                    // The total is taken from the first page only, since the text watcher resets
                    // it to 0 for each new query.
                    if (totalSearch == 0) {
                        totalSearch = responseData.getResponseTotalObject();
                    }
                    try {
                        data = responseData.getResponseObjects();
                        Gson gson = BaseModel.newGson();
                        for (JSONObject json : data) {
                            Song song = gson.fromJson(json.toString(), Song.class);
                            songsSearch.add(song);
                        }
                        offsetSearch += data.size();

                    } catch (Exception e) {
                        XLog.e(TAG, e.getMessage());
                        data = null;
                    }
                }
                if (listviewSearch != null) {
                    // Loading more ends on an error or an unparsed page (data null), an empty
                    // page, or once every result is loaded. For example, with a total of 23, pages
                    // of 10, 10 and 3 end it at 23.
                    listviewSearch.setEnded(data == null || data.size() == 0 || songsSearch.size() == totalSearch);
                    listviewSearch.onLoadMoreComplete();
                    if (searchAdapter != null && songsSearch != null) {
                        searchAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

    }

    private void findView() {
        mllInfo = (LinearLayout) findViewById(R.id.llInfo);
        mTvTime = (TextView) findViewById(R.id.tvTime);
        imvGender1 = (ImageView) findViewById(R.id.imv_gender_1);
        imvGender2 = (ImageView) findViewById(R.id.imv_gender_2);
        rlBg = (RelativeLayout) findViewById(R.id.rl_bg);
        imvBgBehide = (ImageView) findViewById(R.id.bg_behide);
        btnShowPlaylistSongs = (Button) findViewById(R.id.btn_list_song);
        btnShowPlaylistSongs.setOnClickListener(this);

        btnBack = (Button) findViewById(R.id.btn_back);

        btnBack.setOnClickListener(this);

        btnFakeLeft = (Button) findViewById(R.id.btn_fake_left);

        btnHidePlaylistSongs = (Button) findViewById(R.id.btn_turn_off_list_song);
        btnHidePlaylistSongs.setOnClickListener(this);
        btnHasSelected = (Button) findViewById(R.id.btn_selected);
        btnHasSelected.setOnClickListener(this);
        llBottom = (LinearLayout) findViewById(R.id.ll_bottom);

        btnTop100 = (Button) findViewById(R.id.btn_top_100);
        btnTop100.setOnClickListener(this);
        btnBackPlaylist = (Button) findViewById(R.id.btn_back_playlist);
        btnBackPlaylist.setOnClickListener(this);
        tvTitlePlaylistName = (TextView) findViewById(R.id.title_playlist_name);
        llButton = (LinearLayout) findViewById(R.id.ll_button);

        btnStopRecord = (ImageButton) findViewById(R.id.rl_stop_record);

        btnNextSong = (LinearLayout) findViewById(R.id.rl_next_song);

        kokLine1 = (KaraokeTextView) findViewById(R.id.kok_line_1);
        kokLine2 = (KaraokeTextView) findViewById(R.id.kok_line_2);
        // The second lyric line is right-aligned while the first keeps the view's default
        // alignment.
        kokLine2.setAlign(KaraokeTextView.Align.RIGHT);

        kokCounter = (KaraokeCountdown) findViewById(R.id.kok_countdown);

        pnlKaraokeText = (LinearLayout) findViewById(R.id.pnl_karaok_text);
        pnlKaraokeText.setVisibility(View.INVISIBLE);

        lblTimeElapsed = (TextView) findViewById(R.id.lbl_time_elapsed);
        lblTimeDuration = (TextView) findViewById(R.id.lbl_time_duration);
        skbRecordingProgress = (SeekBar) findViewById(R.id.skb_recording_progress);
        tvTitleSong = (TextView) findViewById(R.id.tv_title_karaoke);
        llPlaylist = (LinearLayout) findViewById(R.id.ll_playlist);
        rlSearch = (RelativeLayout) findViewById(R.id.rl_search);
        listViewPlaylist = (ListView) findViewById(R.id.listview_playlist);
        // The Top 100 list pages through this activity's onLoadMore; its adapter below shares the
        // songs list.
        listViewPlaylistTopSongs = (EndlessListView) findViewById(R.id.listview_playlist_top_songs);
        listViewPlaylistTopSongs.setOnLoadMoreListener(this);
        mProgressWheel = (ProgressWheel) findViewById(R.id.progressbarwheel);
        mProgressWheel.setVisibility(View.GONE);

        topSongAdapter = new SongPlaylistAdapterSearch(this, songs);
        topSongAdapter.setAllowChangeColor(true);
        topSongAdapter.setIOnSongClick(new SongPlaylistAdapterSearch.IOnSongClick() {
            @Override
            public void onSelectSong(Song song) {
                selectSong(song);
                topSongAdapter.notifyDataSetChanged();
            }

            @Override
            public void onPrioritySong(Song song) {
                prioritySong(song);
                topSongAdapter.notifyDataSetChanged();
            }

            @Override
            public void onClickSong(Song song) {
                clickSongTop100(song);
            }
        });
        listViewPlaylistTopSongs.setAdapter(topSongAdapter);

        listviewSearch = (EndlessListView) findViewById(R.id.listview_playlist_search);
        // Starting to scroll or fling the search results hides the keyboard.
        listviewSearch.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL || scrollState == SCROLL_STATE_FLING) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        listviewSearch.setOnLoadMoreListener(new EndlessListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                onSearchMore();
            }
        });

        // Search results adapter over songsSearch, which onSearchMore fills.
        searchAdapter = new SongPlaylistAdapterSearch(this, songsSearch);
        searchAdapter.setAllowChangeColor(true);
        searchAdapter.setIOnSongClick(new SongPlaylistAdapterSearch.IOnSongClick() {

            @Override
            public void onClickSong(Song song) {
                clickSongTop100(song);
            }

            @Override
            public void onPrioritySong(Song song) {
                prioritySong(song);
            }

            @Override
            public void onSelectSong(Song song) {
                selectSong(song);
            }
        });
        listviewSearch.setAdapter(searchAdapter);

        edtSearch = (EditText) findViewById(R.id.edt_search);
        // The first touch enters search mode: it records the current widths and computes the
        // widened width as the search row's width plus the fake button's width minus the back
        // button's. For example, a row of 600, a fake button of 80 and a back button of 100 give
        // 580. It returns false so the EditText still handles the touch and gains focus.
        edtSearch.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!isInSearchMode) {
                    isInSearchMode = true;
                    initialWidth = edtSearch.getWidth();
                    btnFakeWidth = btnFakeLeft.getWidth();
                    btnBackWidth = btnBack.getWidth();
                    actualWidth = rlSearch.getWidth() + btnFakeWidth - btnBackWidth;

                    edtSearch.startAnimation(animationZoomOut);
                    if (stage.equals(Stage.MENU)) {
                        llButton.startAnimation(fadeOut);
                    } else if (stage.equals(Stage.PLAYLIST)) {
                        listViewPlaylist.startAnimation(fadeOut);
                    } else if (stage.equals(Stage.TOP100)) {
                        listViewPlaylistTopSongs.startAnimation(fadeOut);
                    }
                    sendEvent("Songs", "Search", getScreenName());
                }
                return false;
            }
        });
        // Each edit restarts the search from offset 0, except when the text ends with a space; so
        // "hello " sends nothing, and "hello w" searches again.
        edtSearch.addTextChangedListener(new TextWatcher() {

            private SongsFragment newFragment;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                textSearch = s.toString();
                if (textSearch == null || textSearch.endsWith(" ")) {
                    return;
                }
                totalSearch = 0;
                offsetSearch = 0;
                searchAdapter.clear();
                onSearchMore();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Returning true consumes every touch, so the seek bar can't be dragged.
        skbRecordingProgress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        kokLine1.setOnHighlightListener(this);
        kokLine2.setOnHighlightListener(this);

        btnStopRecord.setOnClickListener(this);
        btnNextSong.setOnClickListener(this);

        rlPoint = (RelativeLayout) findViewById(R.id.rl_point);
        tvSongTitlePoint = (TextView) findViewById(R.id.tv_song_title);
        tvSingerPoint = (TextView) findViewById(R.id.tv_singer);
        tvPoint = (TextView) findViewById(R.id.tv_point);
    }

    /**
     * Shared by every list's tap handler: ends the current playback and recording, sings the
     * tapped song and closes the playlist panel.
     */
    protected void clickSongTop100(Song song) {
        stopRecord();
        singSong(song);
        llPlaylist.setVisibility(View.INVISIBLE);
        isPlayistVisible = false;
    }

    /**
     * Moves the song to the front of the playlist, removing it first so it is listed only once;
     * [A, B, C] with C prioritised becomes [C, A, B], and nextRecord sings index 0.
     */
    protected void prioritySong(Song song) {
        if (playlistSongs.contains(song)) {
            playlistSongs.remove(song);
        }
        playlistSongs.add(0, song);
        songAdapter.notifyDataSetChanged();
        searchAdapter.notifyDataSetChanged();
    }

    /**
     * Appends the song to the end of the playlist unless it is already there.
     */
    protected void selectSong(Song song) {
        if (!playlistSongs.contains(song)){
            playlistSongs.add(song);
            songAdapter.notifyDataSetChanged();
            searchAdapter.notifyDataSetChanged();
        }
        
        
    }

    /**
     * Makes the song the current one and sings it from the start: its title shows, and its beat
     * and lyric load before the beat plays.
     */
    private void singSong(Song song) {
        this.song = song;
        // Clearing lyric makes runDetailSong download and parse the new song, and a position of 0
        // makes play() load a new data source.
        lyric = null;
        currentPlayingPosition = 0;
        rlPoint.setVisibility(View.GONE);
        kokCounter.reset();
        setTextTitle();
        runDetailSong();
    }

    @Override
    protected void onResume() {
        // isLive is checked by onPrepared. Playback resumes here only when pause() left a
        // position, so a song stopped or not yet prepared is not started by this.
        isLive = true;
        // Start or resume the background sound and karaoke text refreshing
        // timer
        if (mediaPlayer != null && currentPlayingPosition > 0) {
            mediaPlayer.seekTo(currentPlayingPosition);
            mediaPlayer.start();
            handlerKaraokeText = new Handler();
            handlerKaraokeText.postDelayed(runUpdateKaraokeText, KARAOKE_TEXT_UPDATE_INTERVAL);
            btnStopRecord.setBackgroundResource(R.drawable.btn_pause);
        }
        super.onResume();
    }

    /**
     * With the lyric loaded, starts the beat and the refresher; otherwise loads the song, and
     * GetLyricTask calls back here once the lyric is parsed. When play() prepares asynchronously,
     * onPrepared also starts a refresher.
     */
    protected void runDetailSong() {
        if (lyric != null) {
            play();
            handlerKaraokeText = new Handler();
            handlerKaraokeText.postDelayed(runUpdateKaraokeText, KARAOKE_TEXT_UPDATE_INTERVAL);
        } else loadKaraoke();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            // The back button inside the panel steps out one level: first search mode, then
            // closing the panel from the menu, then from search results to the menu, and otherwise
            // from a list back to the menu.
            case R.id.btn_back_playlist:
                if (isInSearchMode) {
                    isInSearchMode = false;
                    invisibleSearch();
                } else if (llButton.getVisibility() == View.VISIBLE) {
                    llPlaylist.setVisibility(View.INVISIBLE);
                    isPlayistVisible = false;
                } else if (listviewSearch != null && listviewSearch.getVisibility() == View.VISIBLE) {
                    stage = Stage.MENU;
                    btnTop100.setVisibility(View.VISIBLE);
                    btnHasSelected.setVisibility(View.VISIBLE);
                    listviewSearch.setVisibility(View.GONE);
                } else {
                    llButton.setVisibility(View.VISIBLE);
                    listViewPlaylist.setVisibility(View.GONE);
                    listViewPlaylistTopSongs.setVisibility(View.GONE);
                    edtSearch.setVisibility(View.VISIBLE);
                    stage = Stage.MENU;
                    tvTitlePlaylistName.setVisibility(View.INVISIBLE);

                }
                break;
            case R.id.btn_list_song:
                llPlaylist.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_selected:
                llButton.setVisibility(View.GONE);
                listviewSearch.setVisibility(View.GONE);
                listViewPlaylist.setVisibility(View.VISIBLE);
                listViewPlaylistTopSongs.setVisibility(View.GONE);
                stage = Stage.PLAYLIST;
                btnBackPlaylist.setVisibility(View.VISIBLE);
                tvTitlePlaylistName.setVisibility(View.VISIBLE);
                tvTitlePlaylistName.setText(getString(R.string.has_selected));
                sendEvent("Songs", "Karaoke Menu", "Karaoke Selected");
                break;
            // Top 100 fetches its first page only when the list is empty, so reopening it keeps
            // the pages loaded before.
            case R.id.btn_top_100:

                llButton.setVisibility(View.GONE);
                listviewSearch.setVisibility(View.GONE);
                listViewPlaylist.setVisibility(View.GONE);
                listViewPlaylistTopSongs.setVisibility(View.VISIBLE);
                stage = Stage.TOP100;
                btnBackPlaylist.setVisibility(View.VISIBLE);
                tvTitlePlaylistName.setVisibility(View.VISIBLE);
                tvTitlePlaylistName.setText(getString(R.string.top_100));
                // The list loads more only while scrolled, so its first page is asked for here.
                if (songs.isEmpty()) {
                    listViewPlaylistTopSongs.onLoadMore();
                }
                sendEvent("Songs", "Karaoke Menu", "Karaoke Top");
                break;
            case R.id.btn_turn_off_list_song:
                if (isInSearchMode) {
                    isInSearchMode = false;
                    invisibleSearch();
                } else {
                    llPlaylist.setVisibility(View.INVISIBLE);
                }

                break;
            // Skipping stops playback and recording and deletes the current song from the playlist
            // and database, so nextRecord sings what is now at index 0.
            case R.id.rl_next_song:
                stop();
                stopRecord();
                pnlKaraokeText.setVisibility(View.INVISIBLE);
                deleteCurrentSong();
                nextRecord();
                break;
            // Play and pause toggle. In record mode a pause ends the take: the recorder stops and
            // the save screen opens with what was recorded. Resuming seeks back to the position
            // saved by pause() and posts the refresher again, since it stopped reposting while
            // paused.
            case R.id.rl_stop_record:
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    pause();
                    if (mState == Constant.STATE_KARAOKE_RECORD) {
                        stopRecord();
                        passToRecordSaveActivity();
                    }
                    if (btnStopRecord != null) {
                        btnStopRecord.setBackgroundResource(R.drawable.btn_play);
                    }
                } else if (mediaPlayer != null) {
                    mediaPlayer.seekTo(currentPlayingPosition);
                    mediaPlayer.start();
                    handlerKaraokeText = new Handler();
                    handlerKaraokeText.postDelayed(runUpdateKaraokeText, KARAOKE_TEXT_UPDATE_INTERVAL);
                    btnStopRecord.setBackgroundResource(R.drawable.btn_pause);
                }
                break;

            default:
                break;
        }
        // Record mode keeps the playlist title hidden after any click.
        if (mState == Constant.STATE_KARAOKE_RECORD){
            tvTitlePlaylistName.setVisibility(View.GONE);
        }

    }

    /**
     * Shrinks the search box back and fades the current stage's view back in. Clearing the text
     * goes through the text watcher, which resets the search paging.
     */
    private void invisibleSearch() {
        AnimationZoomIn animationZoomIn = new AnimationZoomIn(new IAnimaitonListenter() {

            @Override
            public void applyTransformation(float interpolatedTime, Transformation t) {
                zoomInEdittext(interpolatedTime, t);
            }
        });
        animationZoomIn.setDuration(TIME_ANIMATION_EDITTEXT);
        edtSearch.startAnimation(animationZoomIn);
        edtSearch.setText("");
        if (stage.equals(Stage.MENU)) {
            llButton.startAnimation(fadeIn);
        } else if (stage.equals(Stage.PLAYLIST)) {
            listViewPlaylist.startAnimation(fadeIn);
        } else if (stage.equals(Stage.TOP100)) {
            listViewPlaylistTopSongs.startAnimation(fadeIn);
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
    }

    /**
     * Back closes search mode first, then the playlist panel, and only then leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (isInSearchMode) {
            isInSearchMode = false;
            invisibleSearch();
        } else if (llPlaylist.getVisibility() == View.VISIBLE) {
            llPlaylist.setVisibility(View.INVISIBLE);
            isPlayistVisible = false;
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Attemp to stop the recording, playing, reproducing
     * the beat with Karaoke exclusive text
     */
    private void stopRecord() {
        isShowButtonRepeatRecord = true;
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            stop();
        }
        if (mRecMicToMp3 != null) {
            mRecMicToMp3.stop();
        }

        if (handlerKaraokeText != null) {
            handlerKaraokeText.removeCallbacksAndMessages(null);
            handlerKaraokeText = null;
        }
        // Asks the options menu to be rebuilt.
        supportInvalidateOptionsMenu();
    }

    /**
     * Returning false makes MediaPlayer call onCompletion after the error, so the same end-of-song
     * handling runs.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        XLog.e(TAG, "mp onError");
        stop();
        return false;
    }

    /**
     * Stops the playback and the recording on completion, then either
     * passes the recording on or shows the point of the song
     */
    public void onCompletion(MediaPlayer mp) {

        XLog.i(TAG, "mp onCompletion");
        stop();
        stopRecord();
        // In listen mode the end panel shows only when the beat ran to its end: position 0 or at
        // most 2 seconds left. For example, a 200000 ms beat stopped at 199000 leaves 1000 ms and
        // shows the panel.
        int timeRemaining = mp.getDuration() - mp.getCurrentPosition();
        if (mState == Constant.STATE_KARAOKE_RECORD) {
            passToRecordSaveActivity();
        } else {
            if (mp.getCurrentPosition() == 0 || timeRemaining <= 2000) {
                showPoint(song);
                pnlKaraokeText.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Sings the head of the playlist, or fetches the top 10 when the playlist is empty.
     */
    private void nextRecord() {
        if (playlistSongs != null && playlistSongs.size() > 0) {
            song = playlistSongs.get(0);
            sendEvent("Songs", "Sing", song.getTitle());
            singSong(song);
        } else {
            load10SongOnTop();
        }
    }

    /**
     * Shows the end panel with the song's title and singer. No score is computed.
     */
    private void showPoint(Song song) {
        tvSongTitlePoint.setText(song.getTitle());
        tvSingerPoint.setText(song.getSinger_names());
        rlPoint.setVisibility(View.VISIBLE);
    }

    private void saveRecordToDb(Song song) {

    }

    /**
     * Opens the save screen with the song, the recorded voice, the beat and the background image
     * shown last (none before the first swap).
     */
    private void passToRecordSaveActivity() {
        // beat is set by loadKaraoke's success callback before anything plays, so it is set when
        // this runs after playback in record mode. The screen's result comes back in
        // onActivityResult.
        Intent intent = new Intent(this, RecordSaveActivity.class);
        intent.putExtra("song", song);
        intent.putExtra("path_rec", mRecMicToMp3 != null ? mRecMicToMp3.getPath() : null);
        intent.putExtra("path_beat", beat.getAbsolutePath());
        intent.putExtra("image", currentImage.length() > 0 ? BackgroundImageManager.getInstance(this).getPath(currentImage) : null);
        startActivityForResult(intent, REQUEST_UPLOAD_RECORD);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Does nothing while the activity is paused (isLive false).
        if (isLive) {
            duration = mediaPlayer.getDuration();
            lblTimeDuration.setText(StringHelper.convertMilisecondsToTimeString(duration));

            // Assign player instance for the custom views
            kokLine1.setPlayer(mediaPlayer);
            kokLine2.setPlayer(mediaPlayer);
            kokCounter.setPlayer(mediaPlayer);
            // The countdown ends as the first line begins; for example, a first line at 5000 ms
            // with a 3000 ms countdown starts it at 2000 ms. Any exception here is printed and
            // playback goes on.
            try {
                // Set the counter start time to the first karaoke line
                // start time minus counter duration
                kokCounter.setStartTime(lyric.getLines().get(0).getStart() - kokCounter.getDuration());
                kokCounter.invalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Start the karaoke text refresher
            handlerKaraokeText = new Handler();
            handlerKaraokeText.postDelayed(runUpdateKaraokeText, KARAOKE_TEXT_UPDATE_INTERVAL);

            // The recording goes next to the beat with "_record.mp3" after its base name; a beat
            // at dir/song.mp3 records to dir/song_record.mp3.
            String recordPath = beat.getAbsolutePath().substring(0,
                    beat.getAbsolutePath().lastIndexOf(File.separator)) + File.separator + FileHelper.getFileNameWithoutExtension(beat.getName()) + "_record.mp3";
            System.out.println(recordPath);

            if (mState == Constant.STATE_KARAOKE_RECORD) {
                // Only record mode records the microphone, at 44100 Hz. The recorder
                // starts just before the beat so both begin together.
                mRecMicToMp3 = new RecMicToMp3(recordPath, 44100);
                mRecMicToMp3.start();
            }
            try {

                mProgressWheel.setVisibility(View.GONE);
                if (mState != Constant.STATE_KARAOKE_RECORD) btnShowPlaylistSongs.setVisibility(View.VISIBLE);
                pnlKaraokeText.setVisibility(View.VISIBLE);

                // currentPlayingPosition is 0 for a newly loaded song, so playback starts from the
                // beginning.
                mp.seekTo(currentPlayingPosition);
                mp.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The background slideshow starts with the first prepared song and isn't restarted for
            // later songs.
            if (!isLoadedBackground) {
                isLoadedBackground = true;
                loadBackgroundImage();
            }
        }

    }

    /**
     * Gets the list of background image URLs, from the server when online or from the JSON cached
     * in settings under "background" when offline, and asks BackgroundImageManager to download
     * them. It then starts a timer that cross-fades to the next downloaded image every
     * timerBgPerios. The JSON is expected to be an object whose "data" array holds the URLs as
     * strings.
     */
    private void loadBackgroundImage() {

        final int maxDimention = ScreenUtils.getMaxDimention(this);
        final int minDimention = ScreenUtils.getMinDimention(this);

        HashMap<String, String> param = new HashMap<String, String>();
        if (XUtil.hasNetworkConnection(this)) {
            ApiManager.get(Constant.API_GET_BACKGROUND, param, new ApiManager.CompleteListener() {
                @Override
                public void onResponse(ApiResponse responseData) {
                    if (!responseData.isError()) {
                        try {
                            SharedPreferencesUtils.saveSetting(KaraokeActivity.this, "background", responseData.getData().toString());
                            JSONArray jsonArray = (new JSONObject(responseData.getData().toString())).getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                String url = jsonArray.getString(i);
                                listBackgroundImageUrl.add(url);
                            }
                            BackgroundImageManager.getInstance(KaraokeActivity.this).downloadListImage(listBackgroundImageUrl, maxDimention, minDimention);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            String backgroundString = SharedPreferencesUtils.getSetting(KaraokeActivity.this, "background", null);
            if (backgroundString != null && backgroundString.length() > 0) {
                try {
                    JSONArray jsonArray = (new JSONObject(backgroundString)).getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String url = jsonArray.getString(i);
                        listBackgroundImageUrl.add(url);
                    }
                    BackgroundImageManager.getInstance(KaraokeActivity.this).downloadListImage(listBackgroundImageUrl, maxDimention, minDimention);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Any earlier slideshow timer is cancelled so only one swaps images.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        final Animation animaitonFadeIn = AnimationUtils.loadAnimation(KaraokeActivity.this, android.R.anim.fade_in);
        // Each new image fades in over 5 seconds, within the 15-second swap period.
        animaitonFadeIn.setDuration(5000);
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's thread; view changes are posted with runOnUiThread below.
                BackgroundImageManager.getInstance(KaraokeActivity.this).getDownloadedImages(listBackgroundImageUrl, listDownloadedImages);
                ArrayList<String> list = new ArrayList<String>(listDownloadedImages);
                if (list.size() > 0) {
                    // Pick the image after the current one, wrapping around to the first
                    int indexOfCurrentImage = 0;
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).equals(currentImage)) {
                            indexOfCurrentImage = i + 1;
                        }
                    }
                    if (indexOfCurrentImage == list.size()) {
                        indexOfCurrentImage = 0;
                    }
                    currentImage = list.get(indexOfCurrentImage);
                    if (currentImage != null && currentImage.length() > 0) {
                        String path = BackgroundImageManager.getInstance(KaraokeActivity.this).getPath(currentImage);
                        if (path != null) {
                            final File f = new File(path);
                            if (f.exists()) {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The front view's old bitmap is recycled before the new
                                        // file is decoded into it, and it fades in over the back
                                        // view. When the fade ends, the back view gets its own
                                        // decode of the same file, so the next swap fades in over
                                        // the current image.
                                        imvBg = (ImageView) findViewById(R.id.bg);
                                        BitmapDrawable drawable = (BitmapDrawable) imvBg.getDrawable();
                                        if (drawable != null) {
                                            if (drawable.getBitmap() != null) {
                                                drawable.getBitmap().recycle();
                                                imvBg.setImageBitmap(null);
                                            }
                                        }
                                        Bitmap bm = ImageUtils.decodeFile(f, maxDimention, minDimention);
                                        imvBg.setImageBitmap(bm);
                                        animaitonFadeIn.setAnimationListener(new Animation.AnimationListener() {
                                            @Override
                                            public void onAnimationStart(Animation animation) {
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animation animation) {

                                            }

                                            @Override
                                            public void onAnimationEnd(Animation animation) {
                                                BitmapDrawable drawableBg = (BitmapDrawable) imvBgBehide.getDrawable();
                                                if (drawableBg != null) {
                                                    if (drawableBg.getBitmap() != null) {
                                                        drawableBg.getBitmap().recycle();
                                                        imvBgBehide.setImageBitmap(null);
                                                    }
                                                }
                                                Bitmap bmBack = ImageUtils.decodeFile(f, maxDimention, minDimention);
                                                imvBgBehide.setImageBitmap(bmBack);
                                            }
                                        });
                                        imvBg.startAnimation(animaitonFadeIn);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        };
        // First tick runs at once, then every 15 seconds.
        timer.scheduleAtFixedRate(timerTask, 0, timerBgPerios);
    }

    @Override
    public void OnHighlight(KaraokeTextView view) {
        KaraokeLyric lyric = this.lyric;
        if (view.shouldShowNextLine() && lyric != null && lyric.getLines().size() > 0) {
            int size = lyric.getLines().size();
            if (view.getLine().getIndex() < size - 1) {
                KaraokeLine nextLine = lyric.getLines().get(view.getLine().getIndex() + 1);
                if (view == kokLine1) {
                    kokLine2.setLine(nextLine);
                } else if (view == kokLine2) {
                    kokLine1.setLine(nextLine);
                }
            }
        }

        // When this view has nothing highlighted, the other view is redrawn.
        if (view.getHighligtedWidth() == 0) {
            if (view == kokLine1) kokLine2.invalidate();
            else if (view == kokLine2) kokLine1.invalidate();
        }
    }

    /**
     * Shows the singer icon beside the view whose line is being sung and hides the other one.
     * FEMALE and MALE use their drawables, TOTAL a green background and any other gender a white
     * one.
     */
    @Override
    public void OnChangeSinger(KaraokeTextView view, Gender gender) {
        if (!view.shouldShowNextLine() && view == kokLine1) {
            imvGender1.setVisibility(View.VISIBLE);
            imvGender2.setVisibility(View.INVISIBLE);
            if(gender.equals(Gender.FEMALE)) {
                imvGender1.setBackgroundResource(R.drawable.item_nucasi);
            } else if(gender.equals(Gender.MALE)) {
                imvGender1.setBackgroundResource(R.drawable.item_namcasi);
            } else if (gender.equals(Gender.TOTAL)){
                imvGender1.setBackgroundColor(Color.GREEN);
            } else {
                imvGender1.setBackgroundColor(Color.WHITE);
            }
        } else if (!view.shouldShowNextLine() && view == kokLine2) {
            imvGender1.setVisibility(View.INVISIBLE);
            imvGender2.setVisibility(View.VISIBLE);
            if(gender.equals(Gender.FEMALE)) {
                imvGender2.setBackgroundResource(R.drawable.item_nucasi);
            } else if(gender.equals(Gender.MALE)) {
                imvGender2.setBackgroundResource(R.drawable.item_namcasi);
            } else if (gender.equals(Gender.TOTAL)){
                imvGender2.setBackgroundColor(Color.GREEN);
            } else {
                imvGender2.setBackgroundColor(Color.WHITE);
            }
        }
    }

    @Override
    public void OnInvisibleSinger(KaraokeTextView view) {
        if (view == kokLine1) {
            imvGender1.setVisibility(View.INVISIBLE);
        } else if (view == kokLine2) {
            imvGender2.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Pause the playback
     */
    private void pause() {
        // Saves the position so play(), onResume and the play button can seek back to it.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            currentPlayingPosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.pause();
        }
    }

    /**
     * Stops the playback
     */
    private void stop() {
        // Resetting the position to 0 makes the next play() reload the data source and prepare
        // again.
        currentPlayingPosition = 0;
        if (mediaPlayer != null && mediaPlayer.isPlaying())
            mediaPlayer.stop();
    }

    @Override
    protected void onPause() {
        // Clearing isLive stops onPrepared from starting playback while the screen is not visible;
        // the playlist is saved on every pause.
        isLive = false;
        pause();
        btnStopRecord.setBackgroundResource(R.drawable.btn_play);
        saveListSong();
        super.onPause();
    }

    private void saveListSong() {
        // The TaskNet gets this activity as both its context and its listener, which is how
        // onDoInBackground comes to run.
        TaskNet taskNetSave = new TaskNet(this, this);
        taskNetSave.execute(null, null, null);

    }

    /**
     * Creates the media player object if needed and starts the playback
     */
    private void play() {
        // The player is made once and reused between songs, with this activity as its completion,
        // prepared and error listener.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
        }
        // At position 0 the player is reset to the beat file and prepared asynchronously, and
        // onPrepared starts it; any other position resumes at once from there. Exceptions from
        // setting the source are printed and preparation is still requested.
        if (currentPlayingPosition == 0) {
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(beat.getPath());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            XLog.i(TAG, "start preparing");
            mediaPlayer.prepareAsync();
        } else {
            mediaPlayer.seekTo(currentPlayingPosition);
            mediaPlayer.start();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code RESULT_FINISH from the upload screen closes this screen as well.
        if (requestCode == REQUEST_UPLOAD_RECORD && resultCode == Constant.RESULT_FINISH) {
            finish();

        }
    }

    @Override
    public void onDestroy() {
        // Tears everything down: the slideshow timer, the player (stopped, then released), pending
        // refresher posts and the recorder.
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (handlerKaraokeText != null) {
            handlerKaraokeText.removeCallbacksAndMessages(null);
            handlerKaraokeText = null;
        }
        if (mRecMicToMp3 != null) {
            mRecMicToMp3.stop();
        }
        super.onDestroy();
    }

    /**
     * Pages the Top 100 list 10 at a time. total is fixed at 100, so loading ends once 100 songs
     * are in (after ten full pages) or a page comes back empty or fails to parse.
     */
    @Override
    public void onLoadMore() {
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("offset", Integer.toString(offset));
        param.put("limit", Integer.toString(Constant.LIMIT_10));
        param.put("ordering", String.valueOf(Constant.ORDERING_HOT));
        ApiManager.get(Constant.API_GET_LIST_SONG_KARAOKE, param, new ApiManager.CompleteListener() {
            @Override
            public void onResponse(ApiResponse responseData) {
                List<JSONObject> data = null;
                if (!responseData.isError()) {
                    // The total is fixed at 100, not read from the response; offset advances by
                    // each page's size, so ten pages of 10 bring the list to 100 and end loading.
                    total = 100;
                    try {
                        data = responseData.getResponseObjects();
                        Gson gson = BaseModel.newGson();
                        for (JSONObject json : data) {
                            Song song = gson.fromJson(json.toString(), Song.class);
                            songs.add(song);
                        }
                        offset += data.size();
                    } catch (Exception e) {
                        XLog.e(TAG, e.getMessage());
                        data = null;
                    }
                }
                if (listViewPlaylistTopSongs != null) {
                    listViewPlaylistTopSongs.setEnded(data == null || data.size() == 0 || songs.size() == total);
                    listViewPlaylistTopSongs.onLoadMoreComplete();
                    if (topSongAdapter != null) {
                        topSongAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Parses the lyric text off the main thread, then sings the song it belongs to if that is
     * still the current one.
     */
    private class GetLyricTask extends AsyncTask<Void, Void, Void> {
        /**
         * Song the lyric belongs to, compared by reference with the current song before the result
         * is used.
         */
        private final Song taskSong;
        private final String subtitle;
        private KaraokeLyric parsed;

        GetLyricTask(Song taskSong, String subtitle) {
            this.taskSong = taskSong;
            this.subtitle = subtitle;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The lyric text is a JSON array; any parse error leaves parsed null, which
                // onPostExecute reports as a load error.
                parsed = new KaraokeLyric(new JSONArray(subtitle));
            } catch (Exception e) {
                XLog.e(TAG, "lyric error: " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dropped when the screen is finishing or another song has been chosen meanwhile.
            if (isFinishing() || taskSong != song) {
                return;
            }
            if (parsed == null || parsed.getLines().size() == 0) {
                onLoadError();
                return;
            }
            lyric = parsed;
            runDetailSong();
        }
    }

    /**
     * Only hides the progress wheel; the song stays unplayed until the user picks another one.
     */
    private void onLoadError() {
        mProgressWheel.setVisibility(View.GONE);
    }

    /**
     * Removes the current song from the "playlist" table and from the in-memory list.
     */
    private void deleteCurrentSong() {
        DbConnection db = new DbConnection(this);
        db.deleteSong(song, "playlist");
        playlistSongs.remove(song);
        if (songAdapter != null) {
            songAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onPreExcute() {

    }

    /**
     * A playlist built by the user is stored from a shallow clone so the UI thread can keep
     * changing playlistSongs meanwhile. If the list came from the top-10 fallback, it is not
     * stored and the app-wide list, which may be the one shown, is cleared on the UI thread
     * instead.
     */
    @Override
    public void onDoInBackground() {
        if (!isLoadTop10) {
            // The clone holds the same Song objects in a separate list.
            ArrayList<Song> snapshot = (ArrayList<Song>) playlistSongs.clone();
            DbConnection db = new DbConnection(this);
            db.addPlaylist(snapshot);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (App.getInstance().getListSongs() != null) {
                        App.getInstance().getListSongs().clear();
                    }
                    songAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onPostExcute() {

    }

    /**
     * Widens the search box from initialWidth to actualWidth as interpolatedTime goes from 0 to 1,
     * and slides the fake left button by the difference between the fake and back button widths.
     * With 400 and 580 at t = 0.5 the box is 490 wide; with a fake button of 80 and a back button
     * of 100 its left margin is 10.
     */
    protected void zoomOutEdittext(float interpolatedTime, Transformation t) {
        int width = (int) ((actualWidth - initialWidth) * interpolatedTime);
        ((RelativeLayout.LayoutParams) edtSearch.getLayoutParams()).width = width + initialWidth;
        int moveDistance = btnFakeWidth - btnBackWidth;
        int leftMarginFakeBtn = (int) (-moveDistance * interpolatedTime);
        ((RelativeLayout.LayoutParams) btnFakeLeft.getLayoutParams()).leftMargin = leftMarginFakeBtn;
        edtSearch.requestLayout();
    }

    /**
     * Reverses zoomOutEdittext: the width goes from actualWidth back to initialWidth, and the fake
     * button's margin goes from the zoom-out's end value back to 0, so both animations meet at the
     * same values.
     */
    protected void zoomInEdittext(float interpolatedTime, Transformation t) {
        int width = actualWidth - (int) ((actualWidth - initialWidth) * interpolatedTime);
        ((RelativeLayout.LayoutParams) edtSearch.getLayoutParams()).width = width;
        int moveDistance = -(btnFakeWidth - btnBackWidth);
        int leftMarginFakeBtn = (int) (moveDistance * (1 - interpolatedTime));
        ((RelativeLayout.LayoutParams) btnFakeLeft.getLayoutParams()).leftMargin = leftMarginFakeBtn;
        edtSearch.requestLayout();
    }

    /**
     * Set the title text: the song's title and singer
     */
    private void setTextTitle() {
        tvTitleSong.setText(song.getTitle() + " - " + song.getSinger_names());
    }

    /**
     * Loads the beat and the lyric of the current song (from the disk cache when downloaded
     * before), showing the download progress, then parses the lyric
     */
    private void loadKaraoke() {
        // Captures the song being loaded so callbacks arriving after another song was chosen are
        // ignored.
        final Song loading = song;
        mProgressWheel.setProgress(0);
        mProgressWheel.setText("0%");
        mProgressWheel.setVisibility(View.VISIBLE);
        DiskKaraokeCache.getInstance(this).downloadSongData(loading, new DiskKaraokeCache.CompleteListener() {
            @Override
            public void onSucess(String subtitle, File beatFile, File subtitleFile) {
                if (isFinishing() || loading != song) {
                    return;
                }
                // The beat file is kept for play() and for the recording path; the lyric text is
                // parsed off the UI thread.
                beat = beatFile;
                new GetLyricTask(loading, subtitle).execute();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (!isFinishing() && loading == song) {
                    onLoadError();
                }
            }

            @Override
            public void onProgressUpdate(int percent) {
                // The wheel takes degrees, so a percent is scaled to 360; 50% gives 180.
                mProgressWheel.setProgress(percent * 360 / 100);
                mProgressWheel.setText(percent + "%");
            }
        });
    }

    @Override
    public String getScreenName() {
        // Screen name sent with the search analytics event.
        return "Karaoke Screen";
    }

}
