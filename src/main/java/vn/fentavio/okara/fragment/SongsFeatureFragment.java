/*
 * Shows a paged list of songs, filtered either by category and ordering or by a search query, and
 * requests the next page from the server whenever the endless list asks for more. The fragment
 * arguments, read when the view is built, choose the mode, while offset and total hold the paging
 * state that onLoadMore advances and reload resets. Tapping a row keeps that song in a field and
 * opens a dialog whose buttons start online singing, download the song for offline use, or add it
 * to the playlist. Download and add both fetch the song's details first, then record the result in
 * the database and in the app-wide lists held by App.
 */
package vn.fentavio.okara.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import vn.fentavio.okara.R;
import vn.fentavio.okara.adapter.SongAdapter;
import vn.fentavio.okara.database.DbConnection;
import vn.fentavio.okara.lib.ApiManager;
import vn.fentavio.okara.lib.ApiResponse;
import vn.fentavio.okara.lib.DiskKaraokeCache;
import vn.fentavio.okara.lib.StringHelper;
import vn.fentavio.okara.lib.XLog;
import vn.fentavio.okara.lib.XUtil;
import vn.fentavio.okara.main.App;
import vn.fentavio.okara.main.Constant;
import vn.fentavio.okara.main.KaraokeActivity;
import vn.fentavio.okara.main.SearchActivity;
import vn.fentavio.okara.model.BaseModel;
import vn.fentavio.okara.model.Song;
import vn.fentavio.okara.view.EndlessListView;
import vn.fentavio.okara.view.ErrorDialogFragment;

/**
 * Acts as the load-more listener for its own list and as the click listener for three of the
 * dialog's buttons.
 */
public class SongsFeatureFragment extends BaseListFragment implements EndlessListView.OnLoadMoreListener, View.OnClickListener {
    protected static final String        TAG           = "SongsFragment";
    SongAdapter                          listAdapter;
    EndlessListView                      listView;
    /**
     * Sent unchanged as the "ordering" request parameter when no search query is set.
     */
    public static final int              ORDERING_NEW  = 0;
    public static final int              ORDERING_HOT  = 1;


    /**
     * The adapter is built on this same list instance, so adding to it and then calling
     * notifyDataSetChanged is enough to update the rows.
     */
    ArrayList<Song>                      songs         = new ArrayList<Song>();
    /**
     * Song count reported by the server. It is taken only while still 0, and the list is marked
     * ended once songs reaches it.
     */
    int                                  total         = 0;
    /**
     * Number of songs received so far, sent as the offset of the next page request.
     */
    int                                  offset        = 0;
    int                                  catId         = 0;
    int                                  ordering      = ORDERING_NEW;
    /**
     * When not blank, requests go to the search endpoint and catId and ordering are not sent.
     */
    String                               searchQuery   = null;

    // Context menu
    private Dialog                       dialogOption;
    /**
     * Row last tapped, read later by onClick, downloadOffline and addToList. addToList replaces it
     * with the detailed copy returned by the server.
     */
    private Song song;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_songs, container, false);
        findView(rootView);
        return rootView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void findView(View rootView) {

        // Must run before the first onLoadMore below, because the request is built from catId,
        // ordering and searchQuery.
        if (getArguments() != null) {
            catId = getArguments().getInt("cat_id", 0);
            ordering = getArguments().getInt("ordering", ORDERING_NEW);
            searchQuery = getArguments().getString("search");
        }

        listAdapter = new SongAdapter(getActivity(), songs);

        listView = (EndlessListView) rootView.findViewById(R.id.listview);
        listView.setOnLoadMoreListener(this);
        listView.setAdapter(listAdapter);

        // Without a connection no first page is requested here.
        if (XUtil.hasNetworkConnection(getActivity())) {
            onLoadMore();
        }

    }

    /**
     * The position is used directly as an index into songs.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
        song = songs.get(position);
        showDialogOption(song);
    }

    private void showDialogOption(Song song) {
        // A new dialog is built on every tap and overwrites the field, so onClick always dismisses
        // the one most recently shown.
        dialogOption = new Dialog(getActivity(), android.R.style.Theme_Dialog);
        dialogOption.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogOption.setCancelable(true);
        dialogOption.setContentView(R.layout.dialog_context_menu_song);
        LinearLayout btnSingOnline = (LinearLayout) dialogOption.findViewById(R.id.btn_sing_online);
        btnSingOnline.setOnClickListener(this);
        LinearLayout btnAddToList = (LinearLayout) dialogOption.findViewById(R.id.btn_add_to_list);
        btnAddToList.setOnClickListener(this);
        LinearLayout btnDownloadOffline = (LinearLayout) dialogOption.findViewById(R.id.btn_download_offline);
        btnDownloadOffline.setOnClickListener(this);
        LinearLayout btnClose = (LinearLayout) dialogOption.findViewById(R.id.btn_close);
        // Close only dismisses the dialog. The other three buttons are handled in onClick.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogOption.dismiss();
            }
        });
        dialogOption.show();
    }

    @Override
    public void onLoadMore() {
        HashMap<String, String> params = new HashMap<String, String>();
        // Paging is by offset: with limit L and offset 2L, the request asks for the third page.
        params.put("offset", Integer.toString(offset));
        params.put("limit", Integer.toString(Constant.LIMIT_10));

        String url = "";
        if (StringHelper.isBlank(searchQuery)) {
            params.put("cat_id", Integer.toString(catId));
            params.put("ordering", Integer.toString(ordering));
            url = Constant.API_GET_SONGS;
        } else {
            params.put("q", searchQuery);
            url = Constant.API_SEARCH_SONGS;
        }
        ApiManager.get(url, params, new ApiManager.CompleteListener() {
            @Override
            public void onResponse(ApiResponse responseData) {
                List<JSONObject> rsSongList = null;
                if (!responseData.isError()) {

                    // Read only on the first successful response after creation or reload, so
                    // later pages cannot change the end condition.
                    if (total == 0) {
                        total = responseData.getResponseTotalObject();
                    }
                    try {
                        rsSongList = responseData.getResponseObjects();
                        Gson gson = BaseModel.newGson();
                        for (JSONObject r : rsSongList) {
                            Song s = gson.fromJson(r.toString(), Song.class);
                            songs.add(s);
                        }

                        // Advances by the number actually received. Two pages of L songs leave
                        // offset at 2L.
                        offset += rsSongList.size();

                    } catch (Exception e) {
                        XLog.e(TAG, e.getMessage());
                        // Nulling the page makes the end check below stop loading. Songs parsed
                        // before the exception stay in the list.
                        rsSongList = null;
                    }
                } else {
                    ErrorDialogFragment.newInstance(responseData.getMessage())
                            .show(getFragmentManager(), "error_getting_songs");
                }

                // Runs on error too, so the list view is always told the load finished.
                listAdapter.notifyDataSetChanged();
                if (listView != null) {
                    // Ends loading on a server error or parse failure (page null), on an empty
                    // page, or when the count reaches total. For example, with total 25 and pages
                    // of 10, 10 and 5, songs reaches 25 and the list ends.
                    listView.setEnded(rsSongList == null || rsSongList.size() == 0 || songs.size() == total);
                    listView.onLoadMoreComplete();
                }
            }
        });
    }

    @Override
    public void onResume() {
        // Puts the query back into the search box, without submitting it, when returning to a
        // SearchActivity. The exact class match leaves out subclasses.
        if (!StringHelper.isBlank(searchQuery)) {
            FragmentActivity parentActivity = getActivity();
            if (parentActivity != null) {
                if (parentActivity.getClass() == SearchActivity.class) {
                    SearchActivity searchActivity = (SearchActivity) parentActivity;
                    if (searchActivity.getSearchView() != null) {
                        searchActivity.getSearchView().setQuery(searchQuery, false);
                    }
                }
            }
        }
        super.onResume();
    }

    /**
     * Resets the paging state and empties the rows, then hands loading back to
     * listView.onLoadMore. The first response after this sets total again.
     */
    public void reload() {
        this.offset = 0;
        this.total = 0;
        songs.clear();
        listAdapter.notifyDataSetChanged();
        listView.onLoadMore();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_sing_online:
                dialogOption.dismiss();
                Intent intent = new Intent(getActivity(), KaraokeActivity.class);
                intent.putExtra("song", song);
                startActivity(intent);
                break;
            case R.id.btn_download_offline:
                dialogOption.dismiss();
                // The duplicate test uses Song equality against the app-wide offline list. A match
                // shows an error dialog instead of downloading.
                ArrayList<Song> listOfflineSongs = App.getInstance().getListSongOffline();
                if (song != null) {
                    if (!listOfflineSongs.contains(song)) {
                        downloadOffline();
                    } else {
                        ErrorDialogFragment.newInstance("da ton tai bai hat nay").show(getFragmentManager(), "error_getting_songs");
                    }
                }
                break;
            case R.id.btn_add_to_list:
                dialogOption.dismiss();
                ArrayList<Song> listSongs = App.getInstance().getListSongs();
                if (song != null) {
                    if (!listSongs.contains(song)) {
                        addToList();
                    } else {
                        ErrorDialogFragment.newInstance("da ton tai bai hat nay").show(getFragmentManager(), "error_getting_songs");
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * The row's progress is set to 1 before the request, so it shows activity at once. Progress is
     * keyed by the Song passed to the adapter. On a server error nothing more happens, and the row
     * keeps its progress value.
     */
    private void downloadOffline() {
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("song_id", song.getSong_id());
        listAdapter.updateProgress(song, 1);
        listAdapter.notifyDataSetChanged();
        ApiManager.get(Constant.API_GET_SONG_DETAILS, param, new ApiManager.CompleteListener() {
            @Override
            public void onResponse(ApiResponse responseData) {
                if (!responseData.isError()) {
                    final Song songDonwload = BaseModel.newGson().fromJson(responseData.getData().toString(), Song.class);
                    // The app's context, not the screen's: the download may end after the user has
                    // left this list.
                    DiskKaraokeCache.getInstance(App.getInstance()).downloadSongData(songDonwload,
                            new DiskKaraokeCache.CompleteListener() {

                                // Download errors are ignored here, so the row's last progress
                                // value stays on screen.
                                @Override
                                public void onError(int errorCode, String errorMsg) {
                                }

                                @Override
                                public void onSucess(String subtitle, File fileBeat, File fileSub) {
                                    // The detailed Song returned by the server is the key used
                                    // here, not the row's own object.
                                    listAdapter.updateProgress(songDonwload, 100);
                                    listAdapter.notifyDataSetChanged();

                                    try {
                                        // Both canonical paths are computed before the database
                                        // call. If either one throws IOException, nothing is
                                        // stored and the offline list is left unchanged.
                                        new DbConnection(App.getInstance()).addSongDownloadOffline(songDonwload, fileBeat.getCanonicalPath(), fileSub.getCanonicalPath());
                                        ArrayList<Song> listDownloadOffline = App.getInstance().getListSongOffline();
                                        // Creates the list when the app has none yet.
                                        // setListSongOffline below then stores it.
                                        if (listDownloadOffline == null) {
                                            listDownloadOffline = new ArrayList<Song>();
                                        }
                                        listDownloadOffline.add(songDonwload);
                                        App.getInstance().setListSongOffline(listDownloadOffline);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onProgressUpdate(int progress) {
                                    // Each progress callback updates the row and redraws the whole
                                    // list.
                                    listAdapter.updateProgress(songDonwload, progress);
                                    listAdapter.notifyDataSetChanged();
                                }

                            });
                }
            }
        });
    }

    private void addToList() {
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("song_id", song.getSong_id());
        // The loading indicator shows for the whole request, and hideLoading runs first in the
        // response whether or not it failed.
        showLoading();
        ApiManager.get(Constant.API_GET_SONG_DETAILS, param, new ApiManager.CompleteListener() {
            @Override
            public void onResponse(ApiResponse responseData) {
                hideLoading();
                if (!responseData.isError()) {
                    // Replaces the tapped song with the server's detailed version before it is
                    // saved.
                    song = BaseModel.newGson().fromJson(responseData.getData().toString(), Song.class);
                    new DbConnection(getActivity()).addSongToPlaylist(song);
                    ArrayList<Song> listPlaylist = App.getInstance().getListSongs();
                    if (listPlaylist == null) {
                        listPlaylist = new ArrayList<Song>();
                    }
                    // Adds to the app-wide playlist after the song has been written to the
                    // database.
                    listPlaylist.add(song);
                }
            }
        });
    }
}
