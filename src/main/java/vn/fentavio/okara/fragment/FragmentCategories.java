/*
 * Shows either a grid of categories fetched from the API or, when a search query is set, a paged
 * song list that grows as the user scrolls. onActivityCreated reads the "search" argument, wires
 * the song list and makes the first onLoadMore call only when a network connection exists.
 * onLoadMore then picks the search or categories request and switches which of the two views is
 * shown. Search pages are appended to songs and advance offset, while total is taken from the
 * first successful page of each query. Tapping a song opens a dialog whose choice starts audio or
 * video recording, and tapping a category opens its song list. On pause, a background task writes
 * a copy of the app-wide song list to the database.
 */
package vn.fentavio.okara.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import vn.fentavio.okara.R;
import vn.fentavio.okara.adapter.CategoryAdapter;
import vn.fentavio.okara.adapter.SongAdapter;
import vn.fentavio.okara.database.DbConnection;
import vn.fentavio.okara.dialog.DialogAskCaptureVideo;
import vn.fentavio.okara.lib.ApiManager;
import vn.fentavio.okara.lib.ApiResponse;
import vn.fentavio.okara.lib.StringHelper;
import vn.fentavio.okara.lib.XLog;
import vn.fentavio.okara.lib.XUtil;
import vn.fentavio.okara.main.App;
import vn.fentavio.okara.main.Constant;
import vn.fentavio.okara.main.KaraokeActivity;
import vn.fentavio.okara.main.SongRecordV2Activity;
import vn.fentavio.okara.main.SongsActivity;
import vn.fentavio.okara.main.VideoRecordV2Activity;
import vn.fentavio.okara.model.BaseModel;
import vn.fentavio.okara.model.Category;
import vn.fentavio.okara.model.Song;
import vn.fentavio.okara.net.IDownloadListener;
import vn.fentavio.okara.net.TaskNet;
import vn.fentavio.okara.view.EndlessListView;

public class FragmentCategories extends BaseFragment implements
		EndlessListView.OnLoadMoreListener, View.OnClickListener, SongAdapter.IOnSongClick,
		AbsListView.OnScrollListener, IDownloadListener,CategoryAdapter.CategoryAdapterCallback,
		DialogAskCaptureVideo.DialogAskCaptureVideoCallback {
	protected static final String TAG = "FragmentCategories";
	/**
	 * Becomes true only when the slide-in animation ends and false when the slide-out ends;
	 * together with animationRunning it keeps a second animation from starting midway.
	 */
	private boolean isLayoutMoreVisible;
	private boolean animationRunning;
	/**
	 * The same list object is handed to listAdapter, so reload and search clear it in place rather
	 * than replacing it.
	 */
	ArrayList<Song> songs = new ArrayList<>();
	SongAdapter listAdapter;
	/**
	 * Song count reported by the server for the current query; it stays 0 until the first
	 * successful page sets it.
	 */
	int total = 0;
	/**
	 * Number of songs received so far, sent as the start of the next page.
	 */
	int offset = 0;
	EndlessListView listView;
	/**
	 * Last value from onScrollStateChanged, read by onScroll.
	 */
	int scrollState;
	protected boolean isSearch;
	protected String searchQuery;
	private Button btnSelect;
	private Button btnSongOffline;
	private Animation slideFrombottom;
	private Animation slideOutBottom;
	private RelativeLayout rlMore;
	private DialogAskCaptureVideo dialogAskCaptureVideo;
	private Song songSelected;
	ProgressBar prgLoading;
	GridView grvCategories;
	CategoryAdapter categoryAdapter;
	ArrayList<Category> categories = new ArrayList<>();
	/**
	 * Song ids consumed in onStart, where each one triggers a details request that opens karaoke
	 * recording.
	 */
	private String SongId;
	private ArrayList<String> arrId;

	/**
	 * Khoi tao Layout
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mView = inflater.inflate(R.layout.fragment_categories, container,
				false);
		rlMore = (RelativeLayout) mView.findViewById(R.id.rl_more);
		// While the panel is shown and idle, a touch starts hiding it and returns false so the
		// touch is not consumed; in every other case the panel consumes the touch.
		rlMore.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (isLayoutMoreVisible && !animationRunning) {
					invisibleLayoutMore();
					return false;
				}
				return true;
			}
		});

		// ~ Khoi tao progess loading
		prgLoading = (ProgressBar) mView.findViewById(R.id.prgLoading);

		// ~ Init Dialog Ask Capture Video
		dialogAskCaptureVideo = new DialogAskCaptureVideo();
		// The dialog reports the user's choice back through onSelected.
		dialogAskCaptureVideo.setDialogAskCaptureVideoCallback(this);

		// ~ Khoi tao View Grid Categories
		grvCategories = (GridView) mView.findViewById(R.id.grvCategories);
		// The adapter keeps the categories list, which loadDataCategories fills later, so
		// notifyDataSetChanged is enough to refresh the grid.
		categoryAdapter = new CategoryAdapter(getActivity(), categories);
		categoryAdapter.setCategoryAdapterCallback(this);
		grvCategories.setAdapter(categoryAdapter);

		// ~ Khoi tao button
		mView.findViewById(R.id.btn_sing_record).setOnClickListener(this);
		btnSelect = (Button) mView.findViewById(R.id.btn_select);
		btnSelect.setOnClickListener(this);
		mView.findViewById(R.id.btn_sing_now).setOnClickListener(this);
		mView.findViewById(R.id.btn_priority).setOnClickListener(this);

		btnSongOffline = (Button) mView.findViewById(R.id.btn_song_offline);
		btnSongOffline.setOnClickListener(this);

		// ~ Khoi tao list
		listView = (EndlessListView) mView.findViewById(R.id.listview_search);

		// ~ Add animation
		inItAnimation();

		return mView;
	}

	/**
	 * Khoi tao Animation
	 */
	private void inItAnimation() {
		// The panel is made visible when the slide-in starts so the animation can be seen, but it
		// counts as shown only once the animation ends.
		slideFrombottom = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_from_bottom);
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
		// The panel is set to GONE only at the end of the slide-out, so it stays on screen while
		// it animates.
		slideOutBottom = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_out_bottom);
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
				rlMore.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (getArguments() != null) {
			try {
				searchQuery = getArguments().getString("search");
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Any non-null query, even an empty one, sets isSearch; onLoadMore still needs a
			// non-blank query before it searches.
			if (searchQuery != null)
				isSearch = true;
		}

		if (songs == null) {
			songs = new ArrayList<Song>();
		}

		// The load-more listener and adapter are wired before the first request so its results
		// have somewhere to go.
		listAdapter = new SongAdapter(getActivity(), songs);
		listView.setOnLoadMoreListener(this);
		listAdapter.setAllowChangeColor(true);
		listAdapter.setIOnSongClick(this);
		listView.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();
		listView.setOnScrollListener(this);

		// Without a connection nothing is requested here; search or reload can start loading
		// later.
		if (XUtil.hasNetworkConnection(getActivity())) {
			onLoadMore();
		}
	}

	/**
	 * Goi API
	 */
	@Override
	public void onLoadMore() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("offset", Integer.toString(offset));
		params.put("limit", Integer.toString(Constant.LIMIT_20));
		if (!StringHelper.isBlank(searchQuery) && isSearch) {
			// ~ Check xem co phai tim kiem bai hat khong
			if (songs.size() == 0) {
				prgLoading.setVisibility(View.VISIBLE);
			}
			params.put("q", searchQuery);
			loadDataSearchSong(params);

			listView.setVisibility(View.VISIBLE);
			grvCategories.setVisibility(View.GONE);
		} else {
			// ~ Neu khong phai tim kiem bai hat goi api get listcategory
			if (categories.size() == 0) {
				prgLoading.setVisibility(View.VISIBLE);
			}
			// The grid is emptied before each fetch so the response refills it rather than adding
			// to the old entries.
			categories.clear();
			loadDataCategories();

			listView.setVisibility(View.GONE);
			grvCategories.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Ham lay ban ghi dang search
	 *
	 * @param params
	 */
	private void loadDataSearchSong(final HashMap<String, String> params) {
		ApiManager.get(Constant.API_SEARCH_SONGS, params,
				new ApiManager.CompleteListener() {

					@Override
					public void onResponse(ApiResponse response) {
						prgLoading.setVisibility(View.GONE);
						// Replies for an older query are dropped: if the query changes from "ab"
						// to "abc" before the "ab" reply arrives, params holds "ab", which differs
						// from searchQuery, so nothing is appended.
						if (params.get("q") != null
								&& !params.get("q").equals(searchQuery))
							return;
						List<JSONObject> list = null;
						if (!response.isError()) {
							// search and reload reset total to 0, so it is read once per query,
							// from its first successful page.
							if (total == 0) {
								total = response.getResponseTotalObject();
							}
							try {
								list = response.getResponseObjects();
								Gson gson = BaseModel.newGson();
								ArrayList<Song> songOld = App.getInstance()
										.getListSongs();
								for (JSONObject o : list) {
									Song song = gson.fromJson(o.toString(),
											Song.class);
									songOld.contains(song);
									songs.add(song);
								}
								// offset grows by the number of rows actually received, which can
								// be below the limit on the last page.
								offset += list.size();
							} catch (Exception e) {
								e.printStackTrace();
								list = null;
							}
						}
						if (listView != null) {
							// Paging stops when the request failed or its page did not parse, a page
							// came back empty, or the loaded count reaches total. For example, with
							// total 45 and a limit of 20, pages load at offsets 0, 20 and 40, and
							// after the third page songs holds 45.
							listView.setEnded((list == null)
									|| list.size() == 0
									|| songs.size() == total);
							listView.onLoadMoreComplete();
							if (listAdapter != null) {
								listAdapter.notifyDataSetChanged();
							}
						}
					}
				});
	}

	/**
	 * Ham goi api get categories
	 */
	private void loadDataCategories() {

		ApiManager.get(Constant.API_GET_CATEGORIES, new ApiManager.CompleteListener() {

			@Override
			public void onResponse(ApiResponse response) {
				prgLoading.setVisibility(View.GONE);
				if (!response.isError()) {
					try {
						List<JSONObject> list = response.getResponseObjects();
						Gson gson = BaseModel.newGson();
						for (JSONObject o : list) {
							Category category = gson.fromJson(o.toString(),
									Category.class);
							categories.add(category);
						}

					} catch (Exception e) {
						XLog.e(TAG, e.getMessage());
					}
				}
				// The grid is refreshed even after an error, so it shows whatever categories were
				// parsed.
				categoryAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// The cache is saved before the superclass pause handling runs.
		saveListSong();
		super.onPause();
	}

	/**
	 * Ham save cache vao bo nho
	 */
	private void saveListSong() {
		// This fragment is passed as the listener, and the actual save is done in
		// onDoInBackground.
		new TaskNet(getActivity(), this).execute(null, null, null);
	}

	/**
	 * Ham reload list song
	 */
	public void reload() {
		// Paging restarts from offset 0 with no total, and the emptied list is shown before the
		// list view is asked to load again.
		offset = 0;
		total = 0;
		songs.clear();
		listAdapter.notifyDataSetChanged();
		listView.onLoadMore();
	}

	public void onClick(View v) {
	}

	/**
	 * Only visible rows have child views: with the first visible position at 10 and 5 children,
	 * positions 10 to 14 map to children 0 to 4, so position 12 gives child 2 and position 15
	 * gives null.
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

	@Override
	public void onSongClick(Song song) {
		// The song is kept so that onSelected knows which song the dialog's choice applies to.
		songSelected = song;
		dialogAskCaptureVideo.createDialog(getActivity());
		dialogAskCaptureVideo.show();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The keyboard and panel are hidden only while the user drags or flings, not when onScroll
		// fires with the list idle.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
				|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			InputMethodManager inputManager = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
			invisibleLayoutMore();
		}
	}

	/**
	 * An choi layout
	 */
	private void invisibleLayoutMore() {
		// Does nothing while the panel is hidden or an animation is running.
		if (!isLayoutMoreVisible || animationRunning)
			return;
		rlMore.startAnimation(slideOutBottom);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
	}

	@Override
	public void onPreExcute() {
		// Do Nothing
	}

	@Override
	public void onPostExcute() {
		// Do Nothing
	}

	@Override
	public void onDoInBackground() {
		// Skipped when the fragment has no activity or is not visible; the shallow clone gives the
		// database write its own list object to iterate.
		if (getActivity() == null || !isVisible())
			return;
		try {
			ArrayList<Song> songToSave = (ArrayList<Song>) App.getInstance()
					.getListSongs().clone();
			DbConnection db = new DbConnection(getActivity());
			db.addPlaylist(songToSave);
		} catch (Exception e) {

		}
	}

	/**
	 * @param str
	 *            tu khoa search
	 */
	public void search(String str) {
		// A null query is ignored, and an empty one leaves search mode and returns to the
		// categories grid.
		if (str == null)
			return;

		if (str.length() == 0) {
			total = 0;
			offset = 0;
			searchQuery = "";
			songs.clear();
			isSearch = false;
			listAdapter.notifyDataSetChanged();
			onLoadMore();
		} else {
			// A query ending in a space is skipped, so typing "love " keeps the results for "love"
			// without sending a new request.
			if (str.endsWith(" "))
				return;
			isSearch = true;
			total = 0;
			offset = 0;
			searchQuery = str;
			songs.clear();
			listAdapter.notifyDataSetChanged();
			onLoadMore();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Each pending id opens the song through getSongDefault and is cleared afterwards, so a
		// later start does not open it again.
		if (SongId != null) {
			getSongDefault(SongId);
			SongId = null;
		}
		if (arrId != null && arrId.size() > 0) {
			for (String sId : arrId) {
				getSongDefault(sId);
			}
			arrId = null;
		}
	}

	private void getSongDefault(String songId) {

		HashMap<String, String> params = new HashMap<>();
		params.put("song_id", songId);
		ApiManager.get(Constant.API_GET_SONG_DETAILS, params, new ApiManager.CompleteListener() {

			@Override
			public void onResponse(ApiResponse response) {
				// On success the song is opened in KaraokeActivity in record state; a failed
				// request opens nothing.
				if (!response.isError()) {
					Gson gson = BaseModel.newGson();
					Song song = gson.fromJson(response.getData().toString(),
							Song.class);
					Intent intent = new Intent(getActivity(),
							KaraokeActivity.class);
					intent.putExtra("song", song);
					intent.putExtra("state_karaoke", Constant.STATE_KARAOKE_RECORD);
					startActivity(intent);
				}

			}
		});

	}

	@Override
	public void onClickCategory(Category item) {
		// The category id and title are passed on to SongsActivity.
		Intent intent = new Intent(getActivity(), SongsActivity.class);
		intent.putExtra("cat_id", item.getCategory_id());
		intent.putExtra("cat_title", item.getTitle());
		startActivity(intent);
	}

	@Override
	public void onSelected(int type) {
		// Without a selected song nothing starts; a type other than audio or video also starts
		// nothing.
		if (songSelected == null)
			return;

		switch (type) {
		case DialogAskCaptureVideo.TYPE_RECORD_AUDIO:
			Intent intent = new Intent(getActivity(), SongRecordV2Activity.class);
			intent.putExtra("song", songSelected);
			startActivity(intent);
			break;
		case DialogAskCaptureVideo.TYPE_RECORD_VIDEO:
			intent = new Intent(getActivity(), VideoRecordV2Activity.class);
			intent.putExtra("song", songSelected);
			startActivity(intent);
			break;
		}
	}
}
