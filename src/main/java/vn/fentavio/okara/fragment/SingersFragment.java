/*
 * Shows a paged grid of singers from the server, narrowed by a gender picked in a slide-up menu or
 * by text typed in a search box. Every load goes through loadData, which asks for the next page
 * from the current offset and appends the reply to the singers list that the adapter also reads.
 * Changing the gender or the query first resets the list, offset and total. Replies for a gender
 * or query that is no longer current are dropped. Tapping a singer opens the songs screen, and a
 * singer id passed in the arguments is fetched once on start and opened the same way.
 */
package vn.fentavio.okara.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import vn.fentavio.okara.R;
import vn.fentavio.okara.adapter.SingerAdapter;
import vn.fentavio.okara.animation.AnimationZoomIn;
import vn.fentavio.okara.animation.AnimationZoomOut;
import vn.fentavio.okara.animation.IAnimaitonListenter;
import vn.fentavio.okara.lib.ApiManager;
import vn.fentavio.okara.lib.ApiResponse;
import vn.fentavio.okara.lib.StringHelper;
import vn.fentavio.okara.lib.XLog;
import vn.fentavio.okara.main.BaseActivity;
import vn.fentavio.okara.main.Constant;
import vn.fentavio.okara.main.KaraokeActivity;
import vn.fentavio.okara.main.SongsActivity;
import vn.fentavio.okara.model.BaseModel;
import vn.fentavio.okara.model.Singer;
import vn.fentavio.okara.view.EndlessGridView;

public class SingersFragment extends BaseFragment implements SingerAdapter.IOnSingerClick, View.OnClickListener,
		AbsListView.OnScrollListener, EndlessGridView.OnLoadMoreListener {
	/**
	 * Duration in milliseconds of the search box zoom animations.
	 */
	private static final long TIME_ANIMATION_EDITTEXT = 300;
	/**
	 * Codes sent as the "gender" parameter; the gender field starts at 0, so the first load asks
	 * for GENDER_ALL.
	 */
	private static final int GENDER_ALL = 0;
	private static final int GENDER_MALE = 1;
	private static final int GENDER_FEMALE = 2;
	private static final int GENDER_BAND = 3;

	/**
	 * Singer to open once in onStart; it is null when no "singer_id" argument was given.
	 */
	private String mIdSinger;
	/**
	 * Current search box text; a blank value means the plain listing with no "q".
	 */
	private String textSearch;
	private RelativeLayout rlMore;
	private EndlessGridView gridview;

	private SingerAdapter listAdapter;

	private Button btnSingNow;
	/**
	 * The adapter is built over this same list in onActivityCreated, so clearing or adding here
	 * changes the grid after notifyDataSetChanged.
	 */
	private ArrayList<Singer> singers = new ArrayList<Singer>();
	private int gender;
	private Button btnFilter;
	private TextView title;
	private int scrollState;


	/**
	 * total is the server's count for the current filter. offset is how many singers have arrived
	 * so far and is sent as the next page's start. Both go back to 0 on every filter or query
	 * change.
	 */
	int total = 0;
	int offset = 0;
	private EditText edtSearch;

	private AnimationZoomIn animaitonZoomIn;
	private AnimationZoomOut animationZoomOut;
	private ImageView imvClearEdittext;
	/**
	 * Set on the first tap in the search box; while set, the sing-now button shows a cancel image
	 * and leaves search mode instead of starting karaoke.
	 */
	protected boolean isInSearchMode;

	protected int initialWidth;
	protected int actualWidth;
	protected int filterWidth;
	protected int titleWidth;
	/**
	 * True only once the slide-in has finished and false once the slide-out ends; animationRunning
	 * keeps either animation from starting while the other one runs.
	 */
	private boolean isLayoutMoreVisible;

	private Animation slideFrombottom;
	private Animation slideOutBottom;

	private boolean animationRunning;

	private LinearLayout rlSearch;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_singers, container, false);

		Bundle args = getArguments();
		if (args != null) {
			mIdSinger = args.getString("singer_id");
			// Removed so that a view made again, as on rotation, does not open the singer again.
			args.remove("singer_id");
		}

		gridview = (EndlessGridView) rootView.findViewById(R.id.gridview);
		gridview.setOnScrollListener(this);
		gridview.setOnLoadMoreListener(this);

		rootView.findViewById(R.id.btn_back).setOnClickListener(this);
		btnFilter = (Button) rootView.findViewById(R.id.btn_filter);
		btnFilter.setOnClickListener(this);

		rlMore = (RelativeLayout) rootView.findViewById(R.id.rl_more);
		// A touch on the open menu's area closes it and consumes the event; otherwise the touch
		// passes through.
		rlMore.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(isLayoutMoreVisible && !animationRunning){
					runAnimationOut();
					return true;
				}
				return false;
			}
		});

		rootView.findViewById(R.id.btn_male).setOnClickListener(this);
		rootView.findViewById(R.id.btn_female).setOnClickListener(this);
		rootView.findViewById(R.id.btn_band).setOnClickListener(this);
		rootView.findViewById(R.id.btn_all).setOnClickListener(this);
		btnSingNow = (Button) rootView.findViewById(R.id.btn_sing_now);
		btnSingNow.setOnClickListener(this);

		title = (TextView) rootView.findViewById(R.id.title);
		edtSearch = (EditText) rootView.findViewById(R.id.edt_search);
		rlSearch = (LinearLayout) rootView.findViewById(R.id.rl_edittext_search);
		imvClearEdittext = (ImageView) rootView.findViewById(R.id.imv_clear_edittext);
		imvClearEdittext.setOnClickListener(this);
		prgLoading = (ProgressBar) rootView.findViewById(R.id.prgLoading);

		// Only the first tap enters search mode and logs the analytics event; later taps do
		// nothing until search mode is left.
		edtSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isInSearchMode) {
					isInSearchMode = true;
					btnSingNow.setBackgroundResource(R.drawable.btn_home_cancel);
					((BaseActivity) getActivity()).sendEvent("Singers", "Search",
							((BaseActivity) getActivity()).getScreenName());
				}
			}
		});

		edtSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence text, int arg1, int arg2, int arg3) {

				textSearch = text.toString();
				// Text ending in a space does not reload. For example, typing "an" and then a
				// space keeps the "an" results, and typing "an b" reloads from offset 0 with q "an
				// b".
				if (textSearch != null && !textSearch.endsWith(" ")) {

					total = 0;
					offset = 0;

					singers.clear();
					loadData();

				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});

		// Animations are built before the first load so the menu and search box can use them from
		// the start.
		inItAnimation();
		loadData();
		return rootView;
	}

	protected void onSearch(String query) {

		if (query == null || query.length() == 0) {
			return;
		}

		if (query.endsWith(" ")) {
			return;
		}

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("q", query);
		params.put("offset", Integer.toString(offset));
		params.put("limit", Integer.toString(Constant.LIMIT_10));

		ApiManager.get(Constant.API_SEARCH_SINGERS, params, new ApiManager.CompleteListener() {

			@Override
			public void onResponse(ApiResponse responseData) {

				if (!responseData.isError()) {

					if (total == 0)
						total = responseData.getResponseTotalObject();
					try {
						singers.clear();

						List<JSONObject> list = responseData.getResponseObjects();
						Gson gson = BaseModel.newGson();

						for (JSONObject obj : list) {
							Singer singer = gson.fromJson(obj.toString(), Singer.class);
							singers.add(singer);
						}
						offset += list.size();

					} catch (Exception e) {
					}
				}

				listAdapter.notifyDataSetChanged();

			}
		});
	}


	/**
	 * Builds four animations: a slide-in and slide-out for the filter menu, whose listeners track
	 * its state, and a zoom-out and zoom-in for the search box, whose per-frame work goes to
	 * zoomOutEdittext and zoomInEdittext.
	 */
	private void inItAnimation() {

		slideFrombottom = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_from_bottom);
		slideFrombottom.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				animationRunning = true;
				// The menu is made visible when the slide-in starts so it can be seen while it
				// moves in.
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

		slideOutBottom = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_bottom);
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
				// The menu is hidden only after the slide-out ends, so it stays visible while it
				// moves away.
				rlMore.setVisibility(View.INVISIBLE);
			}
		});

		animationZoomOut = new AnimationZoomOut(new IAnimaitonListenter() {

			@Override
			public void applyTransformation(float interpolatedTime, Transformation t) {
				zoomOutEdittext(interpolatedTime, t);
			}
		});
		animationZoomOut.setDuration(TIME_ANIMATION_EDITTEXT);
		animationZoomOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// When the zoom-out starts, the icon becomes the delete image and the filter
				// button and title are hidden while the box is wide.
				imvClearEdittext.setBackgroundResource(R.drawable.item_delete);
				btnFilter.setVisibility(View.INVISIBLE);
				title.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		animaitonZoomIn = new AnimationZoomIn(new IAnimaitonListenter() {

			@Override
			public void applyTransformation(float interpolatedTime, Transformation t) {

				zoomInEdittext(interpolatedTime, t);
			}
		});

		animaitonZoomIn.setDuration(TIME_ANIMATION_EDITTEXT);
		animaitonZoomIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// When the zoom-in starts, the icon goes back to the search image; the title
				// returns only when the animation ends.
				imvClearEdittext.setBackgroundResource(R.drawable.item_search);

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				title.setVisibility(View.VISIBLE);
			}
		});
	}

	ProgressBar prgLoading;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter wraps the very list that loadData fills, and this fragment receives its
		// singer clicks.
		listAdapter = new SingerAdapter(getActivity(), singers);
		listAdapter.setIOnSingerClick(this);
		gridview.setAdapter(listAdapter);
	}

	/**
	 * Leaves search mode. Setting the text to "" fires the TextWatcher, which resets paging and
	 * reloads the unfiltered list, and then the keyboard is hidden.
	 */
	private void invisibleSearch() {
		btnSingNow.setBackgroundResource(R.drawable.btn_home_sing_now);
		edtSearch.startAnimation(animaitonZoomIn);
		edtSearch.setText("");
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
	}

	/**
	 * Asks for LIMIT_20 singers starting at offset for the current gender. A blank query uses
	 * API_GET_SINGERS, and any other query uses API_SEARCH_SINGERS with a "q" parameter.
	 */
	private void loadData() {
		// The spinner shows only for an empty list; pages after the first rely on the grid's own
		// load-more state.
		if (singers.size() == 0) {
			prgLoading.setVisibility(View.VISIBLE);
		}

		String url = null;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("offset", Integer.toString(offset));
		params.put("limit", Integer.toString(Constant.LIMIT_20));
		params.put("gender", Integer.toString(gender));

		if (StringHelper.isBlank(textSearch)) {
			url = Constant.API_GET_SINGERS;
		} else {
			if (textSearch == null || textSearch.length() == 0) {
				return;
			}
			params.put("q", textSearch);
			url = Constant.API_SEARCH_SINGERS;
		}

		if (url == null) {
			prgLoading.setVisibility(View.GONE);
			return;
		}

		ApiManager.get(url, params, new ApiManager.CompleteListener() {

			@Override
			public void onResponse(ApiResponse responseData) {

				// The spinner is hidden before the stale-reply check, so a dropped reply still
				// hides it.
				prgLoading.setVisibility(View.GONE);
				// drop results of a query or gender that is no longer the current one (a blank
				// query sends no "q")
				if (!params.get("gender").equals(Integer.toString(gender)) || (params.get("q") == null
						? !StringHelper.isBlank(textSearch) : !params.get("q").equals(textSearch))) {
					return;
				}

				// list stays null on an error reply or a parse failure, which the end check below
				// treats as no more data.
				List<JSONObject> list = null;

				if (!responseData.isError()) {

					// total is taken only from the first reply after a reset, so later pages do
					// not change it.
					if (total == 0)
						total = responseData.getResponseTotalObject();
					try {
						list = responseData.getResponseObjects();
						Gson gson = BaseModel.newGson();

						for (JSONObject obj : list) {
							Singer singer = gson.fromJson(obj.toString(), Singer.class);
							singers.add(singer);
						}
						offset += list.size();
					} catch (Exception e) {
						list = null;
					}

				}

				if (gridview != null) {
					// The grid is marked ended when nothing came back, when every one of total has
					// loaded, or when a page is short. For example, with total 45 the pages hold
					// 20, 20 and 5; after the third, 45 equals total and 5 is less than 20, so no
					// further load-more runs.
					gridview.setEnded(list == null || list.size() == 0 || singers.size() == total || list.size() < Constant.LIMIT_20);
					// Ends the grid's current load-more so it can ask again if it is not ended.
					gridview.onLoadMoreComplete();
				}

				listAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onLoadMore() {
		// Load-more is ignored while the list is empty, because the first page comes from
		// onCreateView, a text change or a gender change.
		if (singers.size() == 0) {
			return;
		}
		loadData();
	}

	@Override
	public void onClickSinger(Singer singer) {

		// The songs screen receives the singer's id and title as extras; getInfoSinger also opens
		// singers through this method.
		Intent mainIntent = new Intent(getActivity(), SongsActivity.class);
		mainIntent.putExtra("singer_id", singer.getSingerId());
		mainIntent.putExtra("singer_name", singer.getTitle());
		startActivity(mainIntent);

	}

	/**
	 * Returns true when the back press was handled here. An open, settled menu is closed first;
	 * otherwise search mode is left. False lets the activity handle the press.
	 */
	public boolean onBackPressed() {

		if (isLayoutMoreVisible && !animationRunning) {
			runAnimationOut();
			return true;
		}

		if (isInSearchMode) {
			isInSearchMode = false;
			invisibleSearch();
			return true;
		}

		return false;

	}

	protected void zoomOutEdittext(float interpolatedTime, Transformation t) {
	}

	protected void zoomInEdittext(float interpolatedTime, Transformation t) {
	}

	@Override
	public void onClick(View v) {
		// Gender buttons reload the grid and log an event. The filter button slides the menu in
		// only when it is not already shown.
		switch (v.getId()) {
		case R.id.btn_all:
			loadSingerBy(GENDER_ALL);
			((BaseActivity) getActivity()).sendEvent("Songs", "Menu Singer", "Menu All");
			break;
		case R.id.btn_filter:
			if (!isLayoutMoreVisible) {

				rlMore.startAnimation(slideFrombottom);
			}
			break;
		case R.id.btn_male:
			loadSingerBy(GENDER_MALE);
			((BaseActivity) getActivity()).sendEvent("Songs", "Menu Singer", "Menu Male");
			break;
		case R.id.btn_female:
			loadSingerBy(GENDER_FEMALE);
			((BaseActivity) getActivity()).sendEvent("Songs", "Menu Singer", "Menu Female");
			break;
		case R.id.btn_band:
			loadSingerBy(GENDER_BAND);
			((BaseActivity) getActivity()).sendEvent("Songs", "Menu Singer", "Menu Band");
			break;
		case R.id.btn_sing_now:
			if (isInSearchMode) {
				isInSearchMode = false;
				invisibleSearch();
			} else {
				startActivity(new Intent(getActivity(), KaraokeActivity.class));
				((BaseActivity) getActivity()).sendEvent("Songs", "Go Singing",
						((BaseActivity) getActivity()).getScreenName());
			}
			break;
		case R.id.imv_clear_edittext:
			// Clearing the text goes through the TextWatcher, so the unfiltered list reloads from
			// offset 0.
			edtSearch.setText("");
			break;
		case R.id.btn_back:
			getActivity().finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Resets paging and empties the list before loadData, so the new gender starts at offset 0;
	 * replies still in flight for the old gender fail loadData's gender check and are dropped.
	 */
	private void loadSingerBy(int gender) {
		total = 0;
		offset = 0;
		this.gender = gender;

		singers.clear();
		loadData();
	}

	@Override
	public void onScroll(AbsListView arg0, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		// The adapter's visible-position values are only updated when a first child is laid out.
		View c = gridview.getChildAt(0);
		if (c != null) {
			int top = c.getTop();
			int firstVisibPosition = gridview.getFirstVisiblePosition();
			int heightItem = c.getHeight();

			// valueScroll / heightItem is always firstVisibPosition % 5, so the group is -top plus
			// that remainder. E.g. position 7, item height 200, top -50: valueScroll = 400, 400 /
			// 200 = 2, firstVisibleGroup = 50 + 2 = 52.
			int valueScroll = (firstVisibPosition % 5) * heightItem;

			int firstVisibleGroup = -top + valueScroll / heightItem;

			listAdapter.setFisrtVisible(firstVisibPosition % 5, firstVisibleGroup);
		}

		// Any scroll callback closes the filter menu if it is fully open.
		if (isLayoutMoreVisible && !animationRunning) {
			runAnimationOut();
		}
	}

	private void runAnimationOut() {
		rlMore.startAnimation(slideOutBottom);
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int scrollState) {
		this.scrollState = scrollState;

		if (edtSearch != null) {
			// The keyboard is hidden as soon as the grid starts moving, whether by touch or by
			// fling.
			if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
			}

		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// The singer passed as "singer_id" is opened once; clearing it (and the argument, in
		// onCreateView) stops the songs screen from reopening each time the fragment starts again.
		if (mIdSinger != null) {
			getInfoSinger(mIdSinger);
		}
		mIdSinger = null;
	}

	/**
	 * Fetches one singer by id and opens its songs through onClickSinger; an error reply is only
	 * logged.
	 */
	private void getInfoSinger(final String idSinger) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("singer_id", idSinger);

		ApiManager.get(Constant.API_GET_INFO_SINGERS, params, new ApiManager.CompleteListener() {

			@Override
			public void onResponse(ApiResponse responseData) {
				// A reply that comes after the screen is gone has nothing to open.
				if (getActivity() == null) {
					return;
				}
				if (!responseData.isError()) {
					Gson gson = BaseModel.newGson();
					// The reply's data object is parsed into a Singer, and a null result opens
					// nothing.
					Singer singer = gson.fromJson(responseData.getData().toString(), Singer.class);
					if (singer != null) {
						onClickSinger(singer);
					}
				} else {
					XLog.e("Singer Id " + idSinger + " error");
				}
			}
		});
	}

}
