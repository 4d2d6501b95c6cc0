/*
 * Shows a pageable list of songs, fetched from the server by category, collection, singer or
 * search query, or read from the local database when opened as the offline playlist.
 * onActivityCreated reads the fragment arguments to pick the source, wires the adapter and list
 * view, and requests the first page. loadData then appends each page to songs and advances offset
 * until the server's total is reached. Tapping a song asks whether to record audio or video, and
 * onSelected starts the matching record activity. Song ids passed as arguments are fetched in
 * onStart and opened for karaoke or downloaded offline.
 */
package vn.fentavio.okara.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import vn.fentavio.okara.R;
import vn.fentavio.okara.adapter.SongAdapter;
import vn.fentavio.okara.database.DbConnection;
import vn.fentavio.okara.dialog.DialogAskCaptureVideo;
import vn.fentavio.okara.lib.ApiManager;
import vn.fentavio.okara.lib.ApiResponse;
import vn.fentavio.okara.lib.DiskKaraokeCache;
import vn.fentavio.okara.lib.StringHelper;
import vn.fentavio.okara.lib.XLog;
import vn.fentavio.okara.lib.XUtil;
import vn.fentavio.okara.main.App;
import vn.fentavio.okara.main.BaseActivity;
import vn.fentavio.okara.main.Constant;
import vn.fentavio.okara.main.KaraokeActivity;
import vn.fentavio.okara.main.SongRecordV2Activity;
import vn.fentavio.okara.main.VideoRecordV2Activity;
import vn.fentavio.okara.model.BaseModel;
import vn.fentavio.okara.model.Song;
import vn.fentavio.okara.net.IDownloadListener;
import vn.fentavio.okara.net.TaskNet;
import vn.fentavio.okara.view.EndlessListView;

public class SongsFragment extends BaseFragment implements
EndlessListView.OnLoadMoreListener, View.OnClickListener, SongAdapter.IOnSongClick,
AbsListView.OnScrollListener, IDownloadListener, DialogAskCaptureVideo.DialogAskCaptureVideoCallback {

	protected static final String TAG = "SongsFragment";
	
	/**
	 * Filters for loadData: cat_id wins over collection_id, which wins over singerId, when no
	 * search is active.
	 */
	String collection_id;
	protected String searchQuery;
	
	/**
	 * Decides whether loadData sends a search request; set when a "search" argument exists or
	 * search gets a non-blank query.
	 */
	protected boolean isSearch;
	
	ArrayList<Song> songs = new ArrayList<Song>();
	EndlessListView listView;
	SongAdapter listAdapter;
	ProgressBar prgLoading;

	/**
	 * total comes from the first page after a reset and stays fixed until the next reset. offset
	 * counts songs received so far and becomes the next request's offset.
	 */
	int total = 0;
	int offset = 0;
	String cat_id = null;
	
	private boolean isPlaylistOffline;
	private Dialog dialogOption;
	private TextView tvSongTitle;
	private Button btnSongOffline;
	private Button btnSelect;
	/**
	 * Song id from the arguments; onStart fetches it once and then clears it.
	 */
	private String SongId;
	private String singerId;
	/**
	 * Ids from the "listsongid" argument, each fetched in onStart and then dropped by setting the
	 * list to null.
	 */
	private ArrayList<String> arrId;
	private DialogAskCaptureVideo dialogAskCaptureVideo;
	private Song songSelected;
	
	private Animation slideFrombottom;
	private Animation slideOutBottom;
	/**
	 * isLayoutMoreVisible is true only after the slide-in ends. animationRunning blocks a new
	 * slide while one is playing, so a touch, scroll or back press mid-animation does nothing.
	 */
	private boolean isLayoutMoreVisible;
	private RelativeLayout rlMore;
	
	private boolean animationRunning;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_songs, container, false);

		rlMore = (RelativeLayout) view.findViewById(R.id.rl_more);
		// Returning false leaves the touch unconsumed, so the panel's own children still receive
		// it while the panel starts to hide.
		rlMore.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (isLayoutMoreVisible && !animationRunning) {
					invisibleLayoutMore();
				}
				return false;
			}
		});
		
		dialogAskCaptureVideo = new DialogAskCaptureVideo();
		dialogAskCaptureVideo.setDialogAskCaptureVideoCallback(this);

		prgLoading = (ProgressBar) view.findViewById(R.id.prgLoading);

		Button btnSingRecord = (Button) view.findViewById(R.id.btn_sing_record);
		btnSingRecord.setOnClickListener(this);
		btnSelect = (Button) view.findViewById(R.id.btn_select);
		btnSelect.setOnClickListener(this);

		Button btnSingNow = (Button) view.findViewById(R.id.btn_sing_now);
		btnSingNow.setOnClickListener(this);

		Button btnPriority = (Button) view.findViewById(R.id.btn_priority);
		btnPriority.setOnClickListener(this);
		
		btnSongOffline = (Button) view.findViewById(R.id.btn_song_offline);
		btnSongOffline.setOnClickListener(this);
		
		tvSongTitle = (TextView) view.findViewById(R.id.tv_song_title);
		
		listView = (EndlessListView) view.findViewById(R.id.listview);
		inItAnimation();
		return view;
	}

	/**
	 * The panel is shown when the slide-in starts and hidden only when the slide-out ends, so the
	 * slide-out stays visible while it plays.
	 */
	private void inItAnimation() {

		slideFrombottom = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_from_bottom);
		slideFrombottom.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
				animationRunning = true;
				rlMore.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				animationRunning = false;
				isLayoutMoreVisible = true;
			}
		});

		slideOutBottom = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_bottom);
		slideOutBottom.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
				animationRunning = true;
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				animationRunning = false;
				isLayoutMoreVisible = false;
				rlMore.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (getArguments() != null) {
			try {
				// Missing keys read as null, or as false for the boolean, so an empty bundle
				// leaves every filter unset.
				collection_id = getArguments().getString("collection_id", null);
				cat_id = getArguments().getString("cat_id", null);
				singerId = getArguments().getString("singer_id");
				searchQuery = getArguments().getString("search");
				isPlaylistOffline = getArguments().getBoolean("is_playlist_offline");
				arrId = new ArrayList<String>();
				SongId = getArguments().getString("song_id");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Any "search" argument, even an empty string, switches on search mode.
			if(searchQuery != null){
				isSearch = true;
			}
			
			try {
				// ArrayList.addAll throws NullPointerException when the "listsongid" list is
				// absent. The catch leaves arrId empty in that case.
				arrId.addAll(getArguments().getStringArrayList("listsongid"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The offline playlist comes whole from the database, so the list is marked ended and no
		// load-more listener is set. Only the online branch pages.
		if (isPlaylistOffline) {
			DbConnection db = new DbConnection(getActivity());
			songs = db.getAllSongOffline();
			if (songs == null) {
				songs = new ArrayList<Song>();
			}
			listAdapter = new SongAdapter(getActivity(), songs);

			listView.onLoadMoreComplete();
			listView.setEnded(true);
			btnSongOffline.setText(getString(R.string.delete));
		} else {
			if (songs == null) {
				songs = new ArrayList<Song>();
			}
			listAdapter = new SongAdapter(getActivity(), songs);
			listView.setOnLoadMoreListener(this);
		}
		listAdapter.setAllowChangeColor(true);
		listAdapter.setIOnSongClick(this);
		listView.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();
		listView.setOnScrollListener(this);

		// Without a network connection no first page is requested.
		if (!isPlaylistOffline && XUtil.hasNetworkConnection(getActivity())) {
			loadData();
		}
	}

	/**
	 * Builds a new dialog on each call. The three option rows send their clicks to this fragment's
	 * onClick, and close only dismisses the dialog.
	 */
	private void showDialogOption(Song song) {
		dialogOption = new Dialog(getActivity(), android.R.style.Theme_Dialog);
		dialogOption.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogOption.setCancelable(true);
		dialogOption.setContentView(R.layout.dialog_context_menu_song);
		LinearLayout LL_sing_online = (LinearLayout) dialogOption.findViewById(R.id.btn_sing_online);
		LL_sing_online.setOnClickListener(this);
		LinearLayout LL_add_to_list = (LinearLayout) dialogOption.findViewById(R.id.btn_add_to_list);
		LL_add_to_list.setOnClickListener(this);
		LinearLayout LL_download_offline = (LinearLayout) dialogOption.findViewById(R.id.btn_download_offline);
		LL_download_offline.setOnClickListener(this);
		LinearLayout LL_close = (LinearLayout) dialogOption.findViewById(R.id.btn_close);
		LL_close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialogOption.dismiss();
			}
		});
		dialogOption.show();
	}

	private void addToList() {
	}
	
	/**
	 * Downloads the song's beat and lyric with the progress on its row, then stores it as an
	 * offline song. A song already listed is already downloaded.
	 */
	private void downloadOffline( Song song) {
		// contains uses Song.equals, so the check only matches songs that compare equal to one
		// already in the list.
		if (songs.contains(song)) {
			return;
		}
		final Song songDownload = song;
		final Context context = getActivity();
		// Placed at the top with progress 1 so its row shows the download has started. onError
		// removes it again.
		songs.add(0, songDownload);
		listAdapter.updateProgress(songDownload, 1);
		listAdapter.notifyDataSetChanged();
		DiskKaraokeCache.getInstance(context).downloadSongData(songDownload, new DiskKaraokeCache.CompleteListener() {

			@Override
			public void onSucess(String subtitle, File fileBeat, File fileSub) {
				listAdapter.updateProgress(songDownload, 100);
				listAdapter.notifyDataSetChanged();
				// On success, the beat and subtitle file paths are stored with the song, and the
				// song joins the app-wide offline list.
				new DbConnection(context).addSongDownloadOffline(songDownload, fileBeat.getAbsolutePath(),
						fileSub.getAbsolutePath());
				App.getInstance().getListSongOffline().add(songDownload);
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				songs.remove(songDownload);
				listAdapter.notifyDataSetChanged();
			}

			@Override
			public void onProgressUpdate(int percent) {
				listAdapter.updateProgress(songDownload, percent);
				listAdapter.notifyDataSetChanged();
			}
		});
	}
	

	protected void loadData() {
		
		// The spinner appears only for a first page; later pages rely on the list's own load-more
		// state.
		if (songs.size() == 0) {
			prgLoading.setVisibility(View.VISIBLE);
		}
		
		HashMap<String, String> params = new HashMap<String, String> ();
		
		params.put("offset", Integer.toString(offset));
		params.put("limit", Integer.toString(Constant.LIMIT_20));
		
		String url = null;
		// Example: with no search and cat_id "5", the request goes to API_GET_SONGS with offset,
		// limit and cat_id. With no filter at all, url stays null and nothing is sent.
		if (!isSearch){
			if (cat_id != null){
				params.put("cat_id", cat_id);
				url = Constant.API_GET_SONGS;
			}else if (collection_id != null){
				params.put("collection_id", collection_id);
				url = Constant.API_GET_SONGS;
			}else if (singerId != null){
				params.put("singer_id", singerId);
				url = Constant.API_GET_SONGS;
			}
		}else{
			if (StringHelper.isBlank(searchQuery) || !isSearch){
				url = Constant.API_GET_SONGS;
			}else{
				params.put("q", searchQuery);
				url = Constant.API_SEARCH_SONGS;
			}
		}
		
		if (url == null){
			prgLoading.setVisibility(View.GONE);
			return;
		}

		ApiManager.get(url, params, new ApiManager.CompleteListener() {

			@Override
			public void onResponse(ApiResponse responseData) {
				prgLoading.setVisibility(View.GONE);
				// drop results of a search that is no longer the current one (a request sent
				// outside a search or for a blank query has no "q")
				if (params.get("q") == null ? isSearch && !StringHelper.isBlank(searchQuery)
						: !params.get("q").equals(searchQuery)) {
					return;
				}

				List<JSONObject> responseList = null;

				if (!responseData.isError()) {

					if (total == 0) {
						// A zero total from the server is read again on each later page until it
						// is non-zero.
						total = responseData.getResponseTotalObject();
					}

					try {
						
						responseList = responseData.getResponseObjects();
						Gson gson = BaseModel.newGson();
						ArrayList<Song> allSong = App.getInstance().getListSongs();
						
						for (JSONObject item : responseList) {
							Song song = gson.fromJson(item.toString(),
									Song.class);
							allSong.contains(song);
							
							songs.add(song);
						}

						// Example: offset 0 and a page of 20 songs give offset 20 for the next
						// request. A parse failure leaves offset unchanged.
						offset += responseList.size();
					} catch (Exception e) {
						e.printStackTrace();
						responseList = null;
					}

				}

				if (listView != null) {

					// Paging stops on an error or a page that failed to parse, an empty page, or
					// when the count reaches total.
					// With total 45, pages of 20, 20 and 5 end the list after the third.
					listView.setEnded(responseList == null || responseList.size() == 0 || songs.size() == total);
					listView.onLoadMoreComplete();
					
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
			}
		});
	}

	@Override
	public void onLoadMore() {
		// Only further pages are fetched here. The first page comes from onActivityCreated or
		// search, so an empty list waits for those.
		if (songs.size() == 0) {
			return;
		}
		loadData();
	}

	@Override
	public void onClick(View view) {

		// Of all the buttons registered with this listener, only btn_select has an action here;
		// every other id falls to default.
		switch (view.getId()) {

		case R.id.btn_select:
			if (!isPlaylistOffline) {
				addToList();
			}
			((BaseActivity) getActivity()).sendEvent("Songs", "Menu Song",
					"Menu Select");
			invisibleLayoutMore();
			break;

		default:
			break;
		}
	}

	/**
	 * Maps an adapter position to its on-screen row, or null when the row is scrolled off.
	 * Example: first visible 10 with 5 children covers 10 to 14, so pos 12 gives child 2 and pos
	 * 15 gives null.
	 */
	public View getViewByPosition(int pos, ListView listView) {
		final int firstListItemPosition = listView.getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition
				+ listView.getChildCount() - 1;

		if (pos < firstListItemPosition || pos > lastListItemPosition) {
			return null;
		} else {
			final int childIndex = pos - firstListItemPosition;
			return listView.getChildAt(childIndex);
		}
	}
	
	public void onSongClick(Song song) {
		// Kept for onSelected, which the capture dialog calls once a recording type is chosen.
		songSelected = song;
		dialogAskCaptureVideo.createDialog(getActivity());
		dialogAskCaptureVideo.show();
	}

	/**
	 * Returns true when it consumed the press by starting to hide the panel.
	 */
	public boolean onBackPressed() {
		if (isLayoutMoreVisible && !animationRunning) {
			invisibleLayoutMore();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Last state reported by onScrollStateChanged, read by onScroll to tell user scrolling from
	 * idle.
	 */
	int scrollState;

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// While the user drags or flings, the soft keyboard and the bottom panel are both hidden.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING
				|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
			invisibleLayoutMore();
		}

	}

	private void invisibleLayoutMore() {
		if (isLayoutMoreVisible && !animationRunning) {
			rlMore.startAnimation(slideOutBottom);
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
	}

	/**
	 * Resets paging so the next response sets total again and starts from offset 0, then asks the
	 * list view to load more.
	 */
	public void reload() {
		offset = 0;
		total = 0;
		songs.clear();
		listAdapter.notifyDataSetChanged();
		listView.onLoadMore();
	}

	@Override
	public void onResume() {
		if (listAdapter != null) {
			if (songs != null && songs.size() > 0) {
				if (XUtil.hasNetworkConnection(getActivity())) {
					for (Song song : songs) {
					}
				}

			}
			listAdapter.notifyDataSetChanged();

		}
		super.onResume();
	}

	@Override
	public void onPause() {
		saveListSong();
		super.onPause();
	}

	private void saveListSong() {
		// Starts a TaskNet with this fragment as its listener; the playlist saving itself is done
		// in onDoInBackground.
		new TaskNet(getActivity(), this).execute(null, null, null);
	}

	@Override
	public void onDoInBackground() {
		// Skips saving once the fragment is detached or no longer visible.
		if (getActivity() == null || !isVisible()) {
			return;
		}
		try {
			ArrayList<Song> listSongApp = App.getInstance().getListSongs();
			// ArrayList.clone makes a shallow copy, so the database write works on a snapshot of
			// the app's list. Any failure is ignored.
			ArrayList<Song> myListSong = (ArrayList<Song>) listSongApp.clone();
			DbConnection db = new DbConnection(getActivity());
			db.addPlaylist(myListSong);
		} catch (Exception e) {
		}

	}

	@Override
	public void onPreExcute() {
	}

	@Override
	public void onPostExcute() {
	}

	public void search(String textSearch) {
		// A null text keeps the current list and offset, turns search off and loads the next page
		// with the remaining filters.
		if (textSearch == null) {
			isSearch = false;
			loadData();
			return;
		}

		// Example: "" resets to the unfiltered list, "abc " is ignored until the next character
		// arrives, and "abc" clears the list and starts a fresh search from offset 0.
		if (textSearch.length() == 0) {
			total = 0;
			offset = 0;
			searchQuery = "";
			songs.clear();
			isSearch = false;
			listAdapter.notifyDataSetChanged();
			loadData();
		} else if (textSearch.endsWith(" ")) {
			return;
		} else {
			isSearch = true;
			total = 0;
			offset = 0;
			searchQuery = textSearch;
			songs.clear();
			listAdapter.notifyDataSetChanged();
			loadData();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Both sources are cleared after use, so restarting the fragment does not open the same
		// songs again.
		if(SongId != null){
			getSongDefault(SongId);
			SongId = null;
		}
		
		if(arrId != null && arrId.size() > 0){
			for (String id : arrId) {
				getSongDefault(id);
			}
			arrId = null;
		}
	}
	
	/**
	 * Fetches one song's details. Outside the offline playlist it opens the karaoke screen in
	 * record state; inside it, the song is downloaded.
	 */
	private void getSongDefault(final String SongId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("song_id", SongId);
		ApiManager.get(Constant.API_GET_SONG_DETAILS, params,
				new ApiManager.CompleteListener() {

					@Override
					public void onResponse(ApiResponse responseData) {
						// A reply that comes after the screen is gone has nothing to open.
						if (getActivity() == null) {
							return;
						}
						if(!responseData.isError()){
							Song song = BaseModel.newGson().fromJson(
									responseData.getData().toString(), Song.class);
							if (!isPlaylistOffline) {
								Intent intentKara = new Intent(getActivity(),
										KaraokeActivity.class);
								intentKara.putExtra("song", song);
								intentKara.putExtra("state_karaoke", Constant.STATE_KARAOKE_RECORD);
								startActivity(intentKara);
							} else {
								downloadOffline(song);
							}
						}else{
							XLog.d("Record notification error : " + SongId);
						}
					}
				});
	}

	@Override
	public void onSelected(int type) {
		if (songSelected == null) {
			return;
		}
		switch (type) {
		case DialogAskCaptureVideo.TYPE_RECORD_AUDIO:
			Intent audioIntent = new Intent(getActivity(), SongRecordV2Activity.class);
			audioIntent.putExtra("song", songSelected);
			startActivity(audioIntent);
			break;
		case DialogAskCaptureVideo.TYPE_RECORD_VIDEO:
			Intent videoIntent = new Intent(getActivity(), VideoRecordV2Activity.class);
			videoIntent.putExtra("song", songSelected);
			startActivity(videoIntent);
			break;
		default:
			break;
		}
	}
}
