/*
 * Hosts a categories fragment under a search box and sends each edit of the box to that fragment.
 * onCreate inflates the layout, wires the views through findView, and adds the fragment only on a
 * fresh start. The first touch on the box sets isInSearchMode, and onBackPressed reads that flag
 * to choose between clearing the search and closing the screen. Two animations drive the box width
 * between initialWidth and actualWidth, and their listeners swap the title and the clear icon.
 */
package vn.fentavio.okara.main;

import android.content.Context;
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

import androidx.fragment.app.FragmentTransaction;

import vn.fentavio.okara.R;
import vn.fentavio.okara.animation.AnimationZoomIn;
import vn.fentavio.okara.animation.AnimationZoomOut;
import vn.fentavio.okara.animation.IAnimaitonListenter;
import vn.fentavio.okara.fragment.FragmentCategories;

public class CategoriesActivity extends BaseActivity implements View.OnClickListener {
	protected static final String TAG = "CategoriesFragment";
	private FragmentCategories fragmentCategories;
	
	private EditText edtSearch;
	private LinearLayout rlSearch;
	private TextView tvTitle;
	private ImageView imvClearEdittext;	
	
	private AnimationZoomOut animationZoomOut;
	private AnimationZoomIn animaitonZoomIn;
	
	private Button btnSingNow;
	/**
	 * Narrow and full widths of the search box in pixels; the widen and narrow formulas
	 * interpolate between these two values.
	 */
	int actualWidth;
	int initialWidth;
	/**
	 * Set by the first touch on the search box and cleared by the back key, so back leaves search
	 * mode before it closes the screen.
	 */
	protected boolean isInSearchMode;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_categories);
		findView();
		
		// After recreation the fragment manager restores the old fragment, so nothing is added and
		// fragmentCategories stays null.
		if (savedInstanceState == null) {
			fragmentCategories = new FragmentCategories();
			Bundle bundle = new Bundle();
			bundle.putString("search", "");
			fragmentCategories.setArguments(bundle);
			getSupportFragmentManager().beginTransaction().add(R.id.container, fragmentCategories).commit();
		}
	}



	/*******************************************************************************
	 * Support functions
	 ******************************************************************************/
	private void findView() {
		RelativeLayout btnBack = (RelativeLayout) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		
		btnSingNow = (Button) findViewById(R.id.btn_sing_now);
		btnSingNow.setOnClickListener(this);
		
		edtSearch = (EditText) findViewById(R.id.edt_search);
		imvClearEdittext = (ImageView) findViewById(R.id.imv_clear_edittext);
		imvClearEdittext.setOnClickListener(this);
		rlSearch = (LinearLayout) findViewById(R.id.rl_edittext_search);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		// Each applyTransformation call from the animation is forwarded to zoomOutEdittext, which
		// turns interpolatedTime into a width.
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
				// Widening hides the title and switches the icon to the delete image as soon as it
				// starts; the narrowing listener below restores the search image at its start and
				// shows the title only at its end.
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
				// Only the first touch after entering search mode sends the Songs/Search event
				// with the screen name; later touches skip it until back clears the flag.
				if (!isInSearchMode) {
					isInSearchMode = true;
					sendEvent("Songs", "Search",getScreenName());
				}
				// Returning false leaves the touch unconsumed, so the EditText still takes focus
				// as usual.
				return false;
			}
		});
		edtSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String contents = s.toString();
				// The field is null only after recreation; the first keystroke then builds a
				// fragment seeded with the current text, replaces the container and puts the swap
				// on the back stack. Otherwise the text goes straight to search, including an
				// empty string.
				if (fragmentCategories == null) {
					fragmentCategories = new FragmentCategories();
					Bundle bundle = new Bundle();
					bundle.putString("search", contents);
					fragmentCategories.setArguments(bundle);
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.replace(R.id.container, fragmentCategories);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					ft.addToBackStack(null);
					ft.commit();
				}else {
					fragmentCategories.search(contents);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}

	/*******************************************************************************
	 * Implement onclick
	 ******************************************************************************/

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
			
		case R.id.imv_clear_edittext:
			// Clearing the text fires the watcher, which passes an empty query to the fragment.
			edtSearch.setText("");
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// In search mode the first back only clears the box and hides the keyboard; the next back
		// finishes.
		if (isInSearchMode) {
			isInSearchMode = false;
			invisibleSearch();
		}else {
			finish();
		}
	}


	private void invisibleSearch() {
		edtSearch.setText("");
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden through the search box's window token.
		imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
	}


	protected void zoomOutEdittext(float interpolatedTime, Transformation t) {
		// Widening example: with initialWidth 200 and actualWidth 600, interpolatedTime 0.5 gives
		// 400 * 0.5 + 200 = 400 and 1.0 gives 600; the cast truncates the product.
		int width = (int) ((actualWidth - initialWidth) * interpolatedTime) + initialWidth;
		// The cast only works if the box's parent is a RelativeLayout; requestLayout applies the
		// new width.
		RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) edtSearch.getLayoutParams();
		params.width = width;
		edtSearch.requestLayout();
	}

	protected void zoomInEdittext(float interpolatedTime, Transformation t) {
		// Narrowing mirrors the widening formula: with the same widths, 0.5 gives 600 - 200 = 400
		// and 1.0 gives back 200.
		int width = actualWidth - (int) ((actualWidth - initialWidth) * interpolatedTime);
		RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) edtSearch.getLayoutParams();
		params.width = width;
		edtSearch.requestLayout();
	}

	@Override
	public String getScreenName() {
		return "Top Songs Screen";
	}
}
