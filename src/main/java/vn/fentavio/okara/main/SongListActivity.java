/*
 * Shows the shared list of selected songs, loads it through a TaskNet, and lets the user sing,
 * delete, prioritise or download a chosen song from a bottom panel. onCreate reads optional
 * extras: song ids plus top, clean and sing flags. It then starts the task with this activity as
 * the listener. onPreExcute, onDoInBackground and onPostExcute build listSongsShow and bind it to
 * a SongSelectedAdapter, and getSongDefault responses insert the passed-in songs later. A row's
 * more action stores the song in the song field and slides rlMore in. The panel buttons act on
 * that song, then slide the panel out; isLayoutMoreVisible and animationRunning keep two
 * animations from overlapping.
 */
package vn.fentavio.okara.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import vn.fentavio.okara.R;
import vn.fentavio.okara.adapter.SongSelectedAdapter;
import vn.fentavio.okara.database.DbConnection;
import vn.fentavio.okara.lib.ApiManager;
import vn.fentavio.okara.lib.ApiResponse;
import vn.fentavio.okara.lib.DiskKaraokeCache;
import vn.fentavio.okara.lib.XLog;
import vn.fentavio.okara.lib.XUtil;
import vn.fentavio.okara.model.BaseModel;
import vn.fentavio.okara.model.Song;
import vn.fentavio.okara.net.IDownloadListener;
import vn.fentavio.okara.net.TaskNet;

public class SongListActivity extends BaseActivity implements IDownloadListener,
        SongSelectedAdapter.IOnSongClick, View.OnClickListener, AbsListView.OnScrollListener {

    /**
     * Bottom panel for the chosen song, shown by slideFrombottom and hidden by slideOutBottom.
     */
    private RelativeLayout rlMore;
    /**
     * isLayoutMoreVisible turns true only when the slide-in ends and false when the slide-out
     * ends. animationRunning is true between the start and end of either animation, so every guard
     * starts an animation only when the panel is at rest.
     */
    protected boolean isLayoutMoreVisible, animationRunning;
    private Animation slideFrombottom, slideOutBottom;
    /**
     * Song picked through a row's more action; null until one is picked, and the panel buttons all
     * act on it.
     */
    private Song song;
    /**
     * Shared selected-songs list, re-read from App in onResume and onDoInBackground.
     */
    private ArrayList<Song> listSongs;
    private ListView listview;
    private int scrollState;
    private Button btnSelect;
    private Button btn_sing_record;
    private Button btnSongOffline;
    private SongSelectedAdapter songAdapter;
    private TextView tvSongTitle;
    /**
     * Filled from the database only when there is no network.
     */
    private ArrayList<Song> listSongsOfflines;
    /**
     * Ids passed in under "listsongid"; set to null once processed, so they are fetched only once.
     */
    private ArrayList<String> arrSongId;
    /**
     * All three constants are 1, and Bundle.getInt yields 0 for a missing key, so an absent flag
     * counts as off.
     */
    private static final int IS_TOP = 1;
    private static final int IS_CLEAN = 1;
    private static final int IS_SING = 1;
    private int top;
    private int clean;
    private int sing;
    /**
     * Rows the adapter shows; with a network it is the same object as listSongs, so removing from
     * one removes from both.
     */
    private ArrayList<Song> listSongsShow = new ArrayList<Song>();
    private TaskNet tasknet;
    private String songFirtsId;
    @SuppressWarnings("unused")
    private int lengId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_songs_playlist);
        listview = (ListView) findViewById(R.id.list);
        listview.setOnScrollListener(this);
        Button btnBack = (Button) findViewById(R.id.btn_back);
        tvSongTitle = (TextView) findViewById(R.id.tv_song_title);
        rlMore = (RelativeLayout) findViewById(R.id.rl_more);
        // Touching the open panel slides it out; returning false leaves the touch unconsumed.
        rlMore.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isLayoutMoreVisible && !animationRunning) {
                    rlMore.startAnimation(slideOutBottom);
                }
                return false;
            }
        });
        btnSelect = (Button) findViewById(R.id.btn_select);
        btnSelect.setOnClickListener(this);
        // This button is relabelled delete; its click removes the chosen song.
        btnSelect.setText(getString(R.string.tv_delete));
        Button btnSingNow = (Button) findViewById(R.id.btn_sing_now);
        btnSingNow.setOnClickListener(this);
        Button btnSingnowTop = (Button) findViewById(R.id.btn_sing_now_top);
        btnSingnowTop.setOnClickListener(this);
        Button btnPriority = (Button) findViewById(R.id.btn_priority);
        btnPriority.setOnClickListener(this);
        btnSongOffline = (Button) findViewById(R.id.btn_song_offline);
        btnSongOffline.setOnClickListener(this);
        inItAnimation();
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        btn_sing_record = (Button) findViewById(R.id.btn_sing_record);
        // Opens karaoke in record mode for the chosen song, which is still null if no row's more
        // action has been used.
        btn_sing_record.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(SongListActivity.this, KaraokeActivity.class);
                i.putExtra("song", song);
                i.putExtra("state_karaoke", Constant.STATE_KARAOKE_RECORD);
                startActivity(i);
            }
        });
        // Without extras, arrSongId stays null and onDoInBackground skips the id handling.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            arrSongId = new ArrayList<String>();
            arrSongId.addAll(bundle.getStringArrayList("listsongid"));
            top = bundle.getInt("top");
            clean = bundle.getInt("clean");
            sing = bundle.getInt("sing");
        }
        // This activity is both the context and the listener whose three callbacks below load and
        // bind the list.
        tasknet = new TaskNet(this, this);
        tasknet.execute(null, null, null);

    }

    /**
     * The slide-in shows rlMore at its start so it is visible while moving; the slide-out hides it
     * only at its end.
     */
    private void inItAnimation() {
        slideFrombottom = AnimationUtils.loadAnimation(this, R.anim.slide_from_bottom);
        slideFrombottom.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                animationRunning = true;
                rlMore.setVisibility(View.VISIBLE);
                XLog.e("start.................................");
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

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * The adapter is bound to listSongsShow, so this refresh shows changes to the shared list only
     * while both fields hold the same object.
     */
    @SuppressWarnings("unused")
    @Override
    protected void onResume() {
        super.onResume();
        listSongs = App.getInstance().getListSongs();
        if (listSongs == null) {
            listSongs = new ArrayList<Song>();
        }
        if (songAdapter != null) {
            songAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Shows the loading view and keeps the first passed id before the list is built.
     */
    @Override
    public void onPreExcute() {
        showLoading();
        if (arrSongId != null) {
            if (arrSongId.size() > 0) {
                songFirtsId = arrSongId.get(0);
            }
        }
    }

    /**
     * Picks the rows to show, then applies the passed ids through getSongDefault, whose responses
     * arrive asynchronously and add to listSongsShow after this returns.
     */
    @Override
    public void onDoInBackground() {
        DbConnection dbConnection = new DbConnection(this);
        listSongs = App.getInstance().getListSongs();
        if (listSongs == null) {
            listSongs = new ArrayList<Song>();
        }
        final boolean isHasNetwork = XUtil.hasNetworkConnection(this);
        if (isHasNetwork) {
            listSongsShow = listSongs;
        } else {
            // Without a network only the selected songs that are downloaded can be sung.
            listSongsOfflines = dbConnection.getAllSongOffline();
            listSongsShow = new ArrayList<Song>();
            if (listSongs != null && listSongs.size() > 0) {
                // Keeps the order of listSongs but adds the offline copy; for example, selected
                // [A, B, C] and offline [C, A] give [A, C].
                for (Song song : listSongs) {
                    for (Song songsOf : listSongsOfflines) {
                        if (song.equals(songsOf)) {
                            listSongsShow.add(songsOf);
                        }
                    }
                }
            }
        }
        // Writing back guarantees App holds a non-null list even when it had none.
        App.getInstance().setListSongs(listSongs);
        if (arrSongId != null) {
            // With clean set, the shown rows and the "playlist" table are emptied before the new
            // ids are added; with a network this also empties listSongs.
            if (clean == IS_CLEAN) {
                listSongsShow.clear();
                dbConnection.deleteSongAll("playlist");
            }
            // Top mode walks the ids backwards because each response inserts at index 0. Ids [a,
            // b, c] are requested as c, b, a, so if the replies come back in that order the list
            // starts a, b, c.
            if (top == IS_TOP) {
                for (int i = arrSongId.size() - 1; i >= 0; i--) {
                    getSongDefault(arrSongId.get(i));
                }
            } else {
                for (String songId : arrSongId) {
                    getSongDefault(songId);
                }
            }
            arrSongId = null;
            // App now holds listSongsShow, which without a network is the filtered offline list.
            App.getInstance().setListSongs(listSongsShow);
        }

    }

    @Override
    public void onPostExcute() {
        if (isLive) {
            if (listSongsShow == null) {
                listSongsShow = new ArrayList<Song>();
            }
        }
        // A new adapter is built on listSongsShow each time the task finishes; with
        // notify-on-change off, every list change in this class is followed by an explicit
        // notifyDataSetChanged.
        songAdapter = new SongSelectedAdapter(this, listSongsShow);
        songAdapter.setAllowChangeColor(true);
        songAdapter.setIOnSongClick(this);
        listview.setAdapter(songAdapter);
        songAdapter.notifyDataSetChanged();
        songAdapter.setNotifyOnChange(false);
        hideLoading();

    }

    /**
     * Tapping a title sings that song at once, without going through the panel.
     */
    @Override
    public void onClickSongTitle(Song song) {
        Intent i = new Intent(this, KaraokeActivity.class);
        i.putExtra("song", song);
        startActivity(i);
    }

    @Override
    public String getScreenName() {
        return "Selected Screen";
    }

    @Override
    public void onClickSongMore(Song song) {
        this.song = song;
        tvSongTitle.setText(song.getTitle());
        // The offline button reads remove when App's offline list already holds the song,
        // otherwise download.
        btnSongOffline.setText(App.getInstance().getListSongOffline().contains(song) ? R.string.playlist_remove_offline
                : R.string.download_offline);
        if (!isLayoutMoreVisible && !animationRunning) {
            rlMore.startAnimation(slideFrombottom);
        }
    }

    @Override
    public void onClickSongSinger(Song song) {

    }

    /**
     * Every branch ends in invisibleLayoutMore, so any panel button also slides the panel out,
     * under the same guard.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sing_now_top:
                // Starts karaoke without a song extra.
                Intent i = new Intent(SongListActivity.this, KaraokeActivity.class);
                startActivity(i);
                break;
            case R.id.btn_sing_now:
                Intent iSing = new Intent(SongListActivity.this, KaraokeActivity.class);
                iSing.putExtra("song", song);
                startActivity(iSing);
                sendEvent("Songs", "Go Singing", getScreenName());
                if (isLayoutMoreVisible && !animationRunning) {
                    rlMore.startAnimation(slideOutBottom);
                }
                break;
            case R.id.btn_select:
                // This button is labelled delete. It removes the selected song from the shared
                // list, the shown list and the "playlist" table.
                if (song != null) {
                    // Deletes only a song that is shown, removing it from memory and from the
                    // "playlist" table.
                    if (listSongsShow != null && listSongsShow.contains(song)) {
                        listSongs.remove(song);
                        listSongsShow.remove(song);
                        songAdapter.notifyDataSetChanged();
                        DbConnection db = new DbConnection(this);
                        db.deleteSong(song, "playlist");
                    }
                }
                if (isLayoutMoreVisible && !animationRunning) {
                    rlMore.startAnimation(slideOutBottom);
                }
                break;
            case R.id.btn_priority:
                addToFirstPlaylist();
                break;
            case R.id.btn_song_offline:
                // Toggles offline storage: a song not yet stored is downloaded; a stored one loses
                // its "offline" row and is dropped from App's offline list and from the shown
                // rows.
                ArrayList<Song> listSongOffline = App.getInstance().getListSongOffline();
                if (song != null) {
                    if (!listSongOffline.contains(song)) {
                        downloadOffline();
                    } else {
                        DbConnection db = new DbConnection(this);
                        db.deleteSong(song, "offline");
                        listSongOffline.remove(song);
                        listSongsShow.remove(song);
                        if (songAdapter != null) {
                            songAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                break;
        }
        invisibleLayoutMore();

    }

    private void invisibleLayoutMore() {
        if (isLayoutMoreVisible && !animationRunning) {
            rlMore.startAnimation(slideOutBottom);
        }
    }

    /**
     * Maps an adapter position to its on-screen child, or null when it is off screen. With first
     * visible position 10 and 5 children, positions 10 to 14 map to children 0 to 4, and 15 gives
     * null.
     */
    public View getViewByPosition(int position, ListView listview) {
        int firstListItemPosition = listview.getFirstVisiblePosition();
        int lastListItemPosition = firstListItemPosition + listview.getChildCount() - 1;
        if (position < firstListItemPosition || position > lastListItemPosition) {
            return null;
        } else {
            int childIndex = position - firstListItemPosition;
            return listview.getChildAt(childIndex);
        }
    }

    /**
     * Moves the chosen song to the top of the shown rows, or inserts it there if absent; the
     * database is not written here.
     */
    private void addToFirstPlaylist() {
        if (song != null) {
            if (!listSongsShow.contains(song)) {
                listSongsShow.add(0, song);
            } else {
                listSongsShow.remove(song);
                listSongsShow.add(0, song);
            }
            songAdapter.notifyDataSetChanged();
        }
        if (isLayoutMoreVisible && !animationRunning) {
            rlMore.startAnimation(slideOutBottom);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;
    }

    /**
     * Back first closes an open panel and only leaves the screen when the panel is closed.
     */
    @Override
    public void onBackPressed() {
        if (isLayoutMoreVisible && !animationRunning) {
            rlMore.startAnimation(slideOutBottom);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Fetches one song's details by id. On success, a song not already shown (by Song.equals) is
     * stored in the "playlist" table. Top mode puts it first, otherwise last; errors only log the
     * id.
     */
    private void getSongDefault(final String songId) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("song_id", songId);
        ApiManager.get(Constant.API_GET_SONG_DETAILS, params, new ApiManager.CompleteListener() {

            @Override
            public void onResponse(ApiResponse responseData) {
                if (!responseData.isError()) {
                    Song song = BaseModel.newGson().fromJson(responseData.getData().toString(), Song.class);
                    if (top == IS_TOP) {
                        if (!listSongsShow.contains(song)) {
                            listSongsShow.add(0, song);
                            DbConnection db = new DbConnection(SongListActivity.this);
                            db.addSongToPlaylist(song);
                        }
                    } else {
                        if (!listSongsShow.contains(song)) {
                            DbConnection db = new DbConnection(SongListActivity.this);
                            db.addSongToPlaylist(song);
                            listSongsShow.add(song);
                        }

                    }
                    if (songAdapter != null) {
                        songAdapter.notifyDataSetChanged();
                    }
                    if (sing == IS_SING) {

                    }
                } else {
                    XLog.d("Record notification error : " + songId);
                }
            }
        });
    }

    /**
     * Fetches the song's details, downloads its beat and lyric with the progress on its row, and
     * stores it as an offline song.
     */
    private void downloadOffline() {
        // The song is copied into a local so later panel choices don't change which song this
        // download updates. The caller guarantees it is non-null, and a progress of 1 marks the
        // row as started before the request returns.
        final Song songSelected = song;
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("song_id", songSelected.getSong_id());
        songAdapter.updateProgress(songSelected, 1);
        songAdapter.notifyDataSetChanged();
        ApiManager.get(Constant.API_GET_SONG_DETAILS, param, new ApiManager.CompleteListener() {
            @Override
            public void onResponse(ApiResponse responseData) {
                if (responseData.isError()) {
                    return;
                }
                final Song songDownload = BaseModel.newGson().fromJson(responseData.getData().toString(), Song.class);
                DiskKaraokeCache.getInstance(SongListActivity.this).downloadSongData(songDownload,
                        new DiskKaraokeCache.CompleteListener() {
                            @Override
                            public void onSucess(String subtitle, File fileBeat, File fileSub) {
                                // On success the row shows 100, the file paths are saved and the
                                // song joins App's offline list, which flips the panel label next
                                // time.
                                songAdapter.updateProgress(songDownload, 100);
                                songAdapter.notifyDataSetChanged();
                                new DbConnection(SongListActivity.this).addSongDownloadOffline(songDownload,
                                        fileBeat.getAbsolutePath(), fileSub.getAbsolutePath());
                                App.getInstance().getListSongOffline().add(songDownload);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                            }

                            @Override
                            public void onProgressUpdate(int percent) {
                                songAdapter.updateProgress(songDownload, percent);
                                songAdapter.notifyDataSetChanged();
                            }
                        });
            }
        });
    }
}
