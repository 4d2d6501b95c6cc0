/*
 * Shows either a grid of collections or a paged list of song search results, each fetched through
 * ApiManager; onActivityCreated reads the "search" argument and, when a network connection exists,
 * starts the first onLoadMore. Search pages build up in songs, with offset moving forward by each
 * page, until paging is marked ended; search() and reload() reset offset, total and songs before
 * loading again. Tapping a song opens a dialog whose choice starts video or audio recording, and
 * tapping a collection opens its song list. A panel that slides in and out is hidden on touch or
 * scroll, and onPause hands the fragment to TaskNet so onDoInBackground can store the app's
 * playlist in the database.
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
import vn.fentavio.okara.adapter.CollectionAdapter;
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
import vn.fentavio.okara.model.Collection;
import vn.fentavio.okara.model.Song;
import vn.fentavio.okara.net.IDownloadListener;
import vn.fentavio.okara.net.TaskNet;
import vn.fentavio.okara.view.EndlessListView;

public class FragmentCollection extends BaseFragment implements EndlessListView.OnLoadMoreListener, View.OnClickListener, SongAdapter.IOnSongClick, AbsListView.OnScrollListener, IDownloadListener, CollectionAdapter.CollectionAdapterCallback, DialogAskCaptureVideo.DialogAskCaptureVideoCallback {
	protected static final String TAG = "FragmentCollection";

	ArrayList<Song> songs = new ArrayList<Song>();
	ArrayList<Collection> collections = new ArrayList<Collection>();
	/**
	 * total is the server's result count, read from the first successful page after a reset while
	 * it is still 0; offset is the number of songs already received and is sent as the next page's
	 * offset.
	 */
	int total = 0;
	int offset = 0;
	/**
	 * Last value from onScrollStateChanged, which onScroll checks so it acts only while the user
	 * drags or flings.
	 */
	int scrollState;
	ProgressBar prgLoading;
	GridView grvCollections;
	CollectionAdapter collectionAdapter;
	SongAdapter listAdapter;
	EndlessListView listView;
	private Button btnSelect;
	private Button btnSongOffline;
	protected String searchQuery;
	protected boolean isSearch;
	private Animation slideFrombottom;
	private Animation slideOutBottom;
	private RelativeLayout rlMore;
	/**
	 * Both flags are set only by the animation listeners; together they let invisibleLayoutMore
	 * start the slide-out only when the panel is fully shown and no animation is running.
	 */
	private boolean animationRunning;
	private boolean isLayoutMoreVisible;
	private DialogAskCaptureVideo dialogAskCaptureVideo;
	/**
	 * Song tapped last, kept until the dialog reports a choice to onSelected.
	 */
	private Song songSelected;
	/**
	 * Ids read in onStart and cleared right after their details are requested, so a later onStart
	 * does not open them again.
	 */
	private String SongId;
	private ArrayList<String> arrId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_collection, container, false);
		rlMore = (RelativeLayout) view.findViewById(R.id.rl_more);
		rlMore.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// After starting the slide-out, returning false lets the touch go on to other
				// views; at any other time the panel consumes it.
				if (isLayoutMoreVisible && !animationRunning) {
					invisibleLayoutMore();
					return false; 
				}

				return true;
			}
		});
		prgLoading = (ProgressBar) view.findViewById(R.id.prgLoading);
		grvCollections = (GridView) view.findViewById(R.id.grvCollection);
		collectionAdapter = new CollectionAdapter(getActivity(), collections);
		collectionAdapter.setCollectionAdapterCallback(this);
		grvCollections.setAdapter(collectionAdapter);
		Button btnSingRecord = (Button) view.findViewById(R.id.btn_sing_record);
		btnSingRecord.setOnClickListener(this);
		dialogAskCaptureVideo = new DialogAskCaptureVideo();
		dialogAskCaptureVideo.setDialogAskCaptureVideoCallback(this);
		btnSelect = (Button) view.findViewById(R.id.btn_select);
		btnSelect.setOnClickListener(this);
		
		Button btnSingNow = (Button) view.findViewById(R.id.btn_sing_now);
		btnSingNow.setOnClickListener(this);
		
		Button btnPriority = (Button) view.findViewById(R.id.btn_priority);
		btnPriority.setOnClickListener(this);
		
		btnSongOffline = (Button) view.findViewById(R.id.btn_song_offline);
		btnSongOffline.setOnClickListener(this);
		
		listView = (EndlessListView) view.findViewById(R.id.listview_search);
		
		inItAnimation();
		return view;
	}

	private void inItAnimation() {
		slideFrombottom = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_from_bottom);
		slideFrombottom.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// The panel is made visible when the slide-in starts so the motion can be seen,
				// but isLayoutMoreVisible is set only when it ends, so a touch during the
				// animation cannot start the slide-out.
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
				// GONE is applied only after the slide-out finishes, otherwise the panel would
				// vanish before the animation could be seen.
				rlMore.setVisibility(View.GONE);

			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if(getArguments() != null) {
			try {
				searchQuery = getArguments().getString("search");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if(searchQuery != null) {
				isSearch = true;
			}
		}
		
		if (songs == null)
			songs = new ArrayList<Song>();
		listAdapter = new SongAdapter(getActivity(), songs);
		listView.setOnLoadMoreListener(this);
		listAdapter.setAllowChangeColor(true);
		listAdapter.setIOnSongClick(this);
		listView.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();
		listView.setOnScrollListener(this);

		// With no connection nothing is requested here, and the view stays empty until a
		// load-more, search or reload.
		if (XUtil.hasNetworkConnection(getActivity()))
			onLoadMore();
	}

	@Override
	public void onLoadMore() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("offset", Integer.toString(offset));
		params.put("limit", Integer.toString(Constant.LIMIT_20));
		// Search mode needs both isSearch and a non-blank query. The spinner shows only when
		// nothing is loaded yet. Otherwise the whole grid is reloaded, so collections is cleared
		// first because that request carries no paging.
		if(!StringHelper.isBlank(searchQuery) && isSearch) {
			if(songs.size() == 0)
				prgLoading.setVisibility(View.VISIBLE);
			
			params.put("q", searchQuery);
			loadDataSearchSong(params);
			listView.setVisibility(View.VISIBLE);
			grvCollections.setVisibility(View.GONE);
		} else {
			if(collections.size() == 0)
				prgLoading.setVisibility(View.VISIBLE);
			
			collections.clear();
			loadDataCollections();
			listView.setVisibility(View.GONE);
			grvCollections.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * params is final so the callback can compare the "q" it was sent with against the current
	 * searchQuery.
	 */
	private void loadDataSearchSong(final HashMap<String, String> params) {
		ApiManager.get(Constant.API_SEARCH_SONGS, params, new ApiManager.CompleteListener() {

			@Override
			public void onResponse(ApiResponse responseData) {
				prgLoading.setVisibility(View.GONE);
				
				// ignore responses that belong to an outdated query
				if(params.get("q") != null && !params.get("q").equals(searchQuery))
					return;
				
				List<JSONObject> responseObjects = null;
				if (!responseData.isError()) {
					
					// total is read only once per reset, so later pages cannot change it.
					if (total == 0)
						total = responseData.getResponseTotalObject();
					
					try {
						
						responseObjects = responseData.getResponseObjects();
						
						Gson gson = BaseModel.newGson();
						ArrayList<Song> savedListSongs = App.getInstance().getListSongs();
												
						for (JSONObject jsonObject : responseObjects) {
							Song song = gson.fromJson(jsonObject.toString(), Song.class);
							
							savedListSongs.contains(song);
							
							songs.add(song);
						}
						// offset grows by the number of objects in the page, e.g. a 20-object page
						// moves it from 0 to 20. If parsing fails, offset stays where it was.
						offset += responseObjects.size();
					} catch (Exception e) {
						e.printStackTrace();
						responseObjects = null;
					}
					
				}
				
				if (listView != null) {
					// Paging stops on an error or a page that failed to parse (responseObjects is
					// null), on an empty page, or when the song count reaches total, e.g. 47 of 47.
					listView.setEnded(responseObjects == null || responseObjects.size() == 0 || songs.size() == total);
					listView.onLoadMoreComplete();
					if(listAdapter != null)
						listAdapter.notifyDataSetChanged();
				}
				
			}
		});
	}
	private void loadDataCollections() {
		// No offset or limit is sent, so one response fills the grid. On an error or a parse
		// failure the grid keeps what it had, and the adapter is notified in every case.
		ApiManager.get(Constant.API_GET_COLLECTIONS, new ApiManager.CompleteListener() {

			@Override
			public void onResponse(ApiResponse responseData) {
				prgLoading.setVisibility(View.GONE);
				if (!responseData.isError()) {
					try {
						
						List<JSONObject> responseObjects = responseData.getResponseObjects();
						
						Gson gson = BaseModel.newGson();
						
						for (JSONObject jsonObject : responseObjects) {
							Collection collection = gson.fromJson(jsonObject.toString(), Collection.class);
							collections.add(collection);
						}
						
						
					} catch (Exception e) {
						XLog.e(TAG, e.getMessage());
					}
					
				}
				
				collectionAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// The save is queued before super.onPause. TaskNet receives this fragment as its
		// IDownloadListener, and the database write is in onDoInBackground.
		saveListSong();
		super.onPause();
	}

	private void saveListSong() {
		new TaskNet(getActivity(), this).execute(null, null, null);

	}

	/**
	 * Paging is reset so the next page starts at offset 0 and total is read again. The fetch is
	 * then left to the EndlessListView's own onLoadMore.
	 */
	public void reload() {
		offset = 0;
		total = 0;
		songs.clear();
		listAdapter.notifyDataSetChanged();
		listView.onLoadMore();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}

	/**
	 * Maps an adapter position to its on-screen row, or null if that row is off screen. For
	 * example, with the first visible position at 10 and 6 children, rows 10 to 15 are shown, so
	 * pos 12 returns child 2.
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
	public void onPreExcute() {

	}

	@Override
	public void onPostExcute() {

	}

	@Override
	public void onSongClick(Song song) {
		songSelected = song;
		// The dialog is built again on every tap before it is shown.
		dialogAskCaptureVideo.createDialog(getActivity());
		dialogAskCaptureVideo.show();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The keyboard and the panel are hidden only during a touch scroll or a fling, not when
		// the list is idle.
		if (scrollState == SCROLL_STATE_TOUCH_SCROLL
				|| scrollState == SCROLL_STATE_FLING) {
			InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getView()
					.getWindowToken(), 0);
			invisibleLayoutMore();
		}

	}

	private void invisibleLayoutMore() {
		if (isLayoutMoreVisible && !animationRunning) {
			rlMore.startAnimation(slideOutBottom);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view,
			int scrollState) {
		this.scrollState = scrollState;
	}

	@Override
	public void onDoInBackground() {
		// The write is skipped when the fragment is detached or hidden. It works on a shallow copy
		// of the app's song list, and any exception is swallowed, so a failed save goes unnoticed.
		if (getActivity() != null && isVisible()) {
			try {
				ArrayList<Song> songsInPlaylist = (ArrayList<Song>) App
						.getInstance().getListSongs().clone();
				DbConnection connection = new DbConnection(getActivity());
				connection.addPlaylist(songsInPlaylist);
			} catch (Exception e) {
				
			}
		}
	}
	
	/**
	 * A null query is ignored. An empty one leaves search mode and reloads the collections. A
	 * query ending in a space is ignored, so "love " keeps the old results and "love s" runs a new
	 * search.
	 */
	public void search(String textSearch) {
		if (textSearch == null) {
			return;
		}

		if (textSearch.length() == 0) {
			total = 0;
			offset = 0;
			searchQuery = "";
			songs.clear();
			isSearch = false;
			listAdapter.notifyDataSetChanged();
			onLoadMore();
			
		} else {
			if (textSearch.endsWith(" ")) {
				return;
			}
			isSearch = true;
			total = 0;
			offset = 0;
			searchQuery = textSearch;
			songs.clear();
			listAdapter.notifyDataSetChanged();
			onLoadMore();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Each stored id is fetched and opened in karaoke record mode, then cleared.
		if(SongId != null) {
			getSongDefault(SongId);
			SongId = null;
		}
		
		if(arrId != null && arrId.size() > 0) {
			for(String id : arrId) {
				getSongDefault(id);
			}
			arrId = null;
		}
	}

	/**
	 * On success opens KaraokeActivity for this song in STATE_KARAOKE_RECORD. Error responses are
	 * ignored without any message.
	 */
	private void getSongDefault(final String SongId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("song_id", SongId);
		ApiManager.get(Constant.API_GET_SONG_DETAILS, params, new ApiManager.CompleteListener() {
			
			@Override
			public void onResponse(ApiResponse responseData) {
				if (!responseData.isError()) {
					Song song = BaseModel.newGson().fromJson(responseData.getData().toString(), Song.class);
					Intent intent = new Intent(getActivity(), KaraokeActivity.class);
					intent.putExtra("song", song);
					intent.putExtra("state_karaoke", Constant.STATE_KARAOKE_RECORD);
					startActivity(intent);
				}
			}
		});
	}
	
	@Override
	public void onClickCollection(Collection collection) {
		Intent intent = new Intent(getActivity(), SongsActivity.class);
		intent.putExtra("collection_id", collection.getCollection_id());
		intent.putExtra("collection_title", collection.getTitle());
		
		startActivity(intent);
	}

	@Override
	public void onSelected(int type) {
		// A choice made with no song tapped is ignored, and an unknown type does nothing.
		if(songSelected == null) {
			return;
		}
		
		switch (type) {
		case DialogAskCaptureVideo.TYPE_RECORD_VIDEO:
			Intent intent = new Intent(getActivity(), VideoRecordV2Activity.class);
			intent.putExtra("song", songSelected);
			startActivity(intent);
			break;
		case DialogAskCaptureVideo.TYPE_RECORD_AUDIO:
			Intent intentRecord = new Intent(getActivity(), SongRecordV2Activity.class);
			intentRecord.putExtra("song", songSelected);
			startActivity(intentRecord);
			break;
		default:
			break;
		}
	}

}
