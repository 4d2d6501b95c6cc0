/*
 * Shows the battle song list in a BattleSongFragment held in R.id.container, with a header search
 * box whose text is handed to that fragment. Touching the box turns on isInSearchMode and sends a
 * "Search" event the first time. Each text change forwards the whole current text to the
 * fragment's search method. While in search mode, the sing-now button and the back key leave
 * search mode by clearing the text and hiding the keyboard, instead of opening KaraokeActivity or
 * finishing. Two animations resize the box between initialWidth and actualWidth and swap the clear
 * icon and the title's visibility.
 */
package vn.fentavio.okara.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import vn.fentavio.okara.R;
import vn.fentavio.okara.animation.AnimationZoomIn;
import vn.fentavio.okara.animation.AnimationZoomOut;
import vn.fentavio.okara.animation.IAnimaitonListenter;
import vn.fentavio.okara.fragment.BattleSongFragment;

public class SongsBattleActivity extends BaseActivity implements View.OnClickListener {

	// Views
	private Button btnSingNow;
	private EditText edtSearch;
	private ImageView imvClearEdittext;
	private LinearLayout rlSearch;

	// Fragment
	private BattleSongFragment songsFragment;

	// Animation
	private AnimationZoomOut animationZoomOut;
	private AnimationZoomIn animaitonZoomIn;

	int initialWidth;
	int actualWidth;

	protected boolean isInSearchMode;
	private TextView tvTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_songs_battle);

		findView();

		// Only a fresh start builds and adds the fragment; after recreation the fragment manager
		// has already restored it, and adding again would put a second copy in the container.
		if (savedInstanceState == null) {
			songsFragment = new BattleSongFragment();
			Bundle bundle = new Bundle();
			// The fragment gets the hot ordering under the "ordering" argument key.
			bundle.putInt("ordering", Constant.ORDERING_HOT);
			songsFragment.setArguments(bundle);
			getSupportFragmentManager().beginTransaction().add(R.id.container, songsFragment).commit();
		} else {
			// Re-attach to the fragment restored by the fragment manager
			songsFragment = (BattleSongFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		}
	}

	@Override
	public String getScreenName() {
		// Passed as the third argument of each sendEvent call on this screen.
		return "Battle Songs Screen";
	}

	/**
	 * Runs from onCreate before songsFragment is set, which works because the text watcher reads
	 * songsFragment only when the text later changes.
	 */
	private void findView() {
		findViewById(R.id.btn_back).setOnClickListener(this);
		btnSingNow = (Button) findViewById(R.id.btn_sing_now);
		btnSingNow.setOnClickListener(this);
		edtSearch = (EditText) findViewById(R.id.edt_search);
		imvClearEdittext = (ImageView) findViewById(R.id.imv_clear_edittext);
		imvClearEdittext.setOnClickListener(this);
		rlSearch = (LinearLayout) findViewById(R.id.rl_edittext_search);
		tvTitle = (TextView) findViewById(R.id.tv_title);

		animationZoomOut = new AnimationZoomOut(new IAnimaitonListenter() {

			@Override
			public void applyTransformation(float interpolatedTime, Transformation t) {
				zoomOutEdittext(interpolatedTime, t);
			}
		});
		animationZoomOut.setDuration(Constant.TIME_ANIMATION_EDITTEXT);
		animationZoomOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				tvTitle.setVisibility(View.GONE);
				imvClearEdittext.setBackgroundResource(R.drawable.item_delete);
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
		animaitonZoomIn.setDuration(Constant.TIME_ANIMATION_EDITTEXT);
		animaitonZoomIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				imvClearEdittext.setBackgroundResource(R.drawable.item_search);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				tvTitle.setVisibility(View.VISIBLE);
			}
		});

		edtSearch.setClickable(true);
		edtSearch.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The flag makes the event fire once per entry into search mode; returning false
				// leaves the touch to the EditText, so it still takes focus and opens the
				// keyboard.
				if (!isInSearchMode) {
					isInSearchMode = true;
					sendEvent("Songs", "Search", getScreenName());
				}
				return false;
			}
		});

		edtSearch.addTextChangedListener(new TextWatcher() {
			private BattleSongFragment newFragment;

			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String input = s.toString();
				// Every edit, including the clears done by the clear button and invisibleSearch,
				// sends the full text, so clearing sends an empty string.
				songsFragment.search(input);
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_back) {
			finish();
		} else if (id == R.id.btn_sing_now) {
			// In search mode this button acts as a close-search control rather than starting
			// KaraokeActivity.
			if (isInSearchMode) {
				isInSearchMode = false;
				invisibleSearch();
			} else {
				startActivity(new Intent(SongsBattleActivity.this, KaraokeActivity.class));
				sendEvent("Songs", "Go Singing", getScreenName());
			}
		} else if (id == R.id.imv_clear_edittext) {
			edtSearch.setText("");
		}
	}

	@Override
	public void onBackPressed() {
		// The back key follows the same two-step rule as the sing-now button: the first press
		// leaves search mode, and the next one finishes.
		if (isInSearchMode) {
			isInSearchMode = false;
			invisibleSearch();
		} else {
			finish();
		}
	}

	private void invisibleSearch() {
		// Callers clear isInSearchMode first; this restores the button background, empties the
		// box, and hides the soft keyboard using the box's window token.
		btnSingNow.setBackgroundResource(R.drawable.btn_home_sing_now);
		edtSearch.setText("");
		InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
	}

	protected void zoomOutEdittext(float interpolatedTime, Transformation t) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) edtSearch.getLayoutParams();
		// Grows linearly from initialWidth to actualWidth; with initialWidth 100 and actualWidth
		// 400, t = 0.5 gives 100 + 150 = 250 and t = 1 gives 400.
		layoutParams.width = (int) ((actualWidth - initialWidth) * interpolatedTime) + initialWidth;
		edtSearch.requestLayout();
	}

	protected void zoomInEdittext(float interpolatedTime, Transformation t) {
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) edtSearch.getLayoutParams();
		// The mirror of zoomOutEdittext: with the same 100 and 400, t = 0.5 gives 400 − 150 = 250
		// and t = 1 gives 100.
		layoutParams.width = actualWidth - (int) ((actualWidth - initialWidth) * interpolatedTime);
		edtSearch.requestLayout();
	}
}
