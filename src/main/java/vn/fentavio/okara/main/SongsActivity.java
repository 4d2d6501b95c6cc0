/*
 * Shows songs in a SongsFragment, filtered by a singer, category or collection passed in the
 * intent, and offers a search box that opens a second SongsFragment. onCreate reads the extras,
 * wires the views, then puts the list fragment into R.id.container. The first text change adds a
 * search fragment with the same filters plus the typed text, and later changes call its search
 * method. isInSearchMode, set on the first touch of the search box, decides what back and the
 * sing-now button do. A song_id extra makes onStart push one more fragment for that song, once.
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
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import vn.fentavio.okara.R;
import vn.fentavio.okara.animation.AnimationZoomIn;
import vn.fentavio.okara.animation.AnimationZoomOut;
import vn.fentavio.okara.animation.IAnimaitonListenter;
import vn.fentavio.okara.fragment.SongsFragment;

public class SongsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Duration in milliseconds of both search-box width animations.
     */
    private static final long TIME_ANIMATION_EDITTEXT = 300;
    private EditText edtSearch;
    private LinearLayout rlSearch;
    private TextView tvTitle;

    private Button btnSingNow;
    private ImageView imvClearEdittext;
    private SongsFragment songsFragment;

    private AnimationZoomOut animationZoomOut;
    private AnimationZoomIn animaitonZoomIn;
    /**
     * Narrow and wide widths, in pixels, that the two zoom animations interpolate between.
     */
    int initialWidth;
    int actualWidth;

    protected boolean isInSearchMode;
    /**
     * Filters and titles from the intent; any of them may be null when the extra is absent.
     */
    private String singerId, singerName, cat_id, cat_title, collection_id, collection_title;
    /**
     * Cleared after onStart uses it, so the song fragment is pushed only once.
     */
    private String songId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_songs);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            singerId = extras.getString("singer_id");
            singerName = extras.getString("singer_name");
            cat_id = extras.getString("cat_id");
            cat_title = extras.getString("cat_title");
            collection_id = extras.getString("collection_id");
            collection_title = extras.getString("collection_title");
            songId = extras.getString("song_id");
        }
        findView();
        edtSearch.setClickable(true);
        edtSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the first touch of a search session sends the analytics event. Returning
                // false lets the EditText still handle the touch for focus and cursor.
                if (!isInSearchMode) {
                    isInSearchMode = true;
                    sendEvent("Songs", "Search", getScreenName());
                }
                return false;
            }
        });
        edtSearch.addTextChangedListener(new TextWatcher() {
            // Held by the watcher, so the search fragment is built on the first text change and
            // reused for every later one.
            private SongsFragment newFragment;

            @Override
            public void afterTextChanged(Editable arg0) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String value = s.toString();
                // First change: the search text (left out when empty) and each non-null filter go
                // into the arguments. The fragment then replaces the container and is added to the
                // back stack.
                if (newFragment == null) {
                    newFragment = new SongsFragment();
                    Bundle bundle = new Bundle();
                    if (value != null && value.length() > 0) {
                        bundle.putString("search", value);
                    }
                    if (singerId != null) {
                        bundle.putString("singer_id", singerId);
                    }
                    if (cat_id != null) {
                        bundle.putString("cat_id", cat_id);
                    }
                    if (collection_id != null) {
                        bundle.putString("collection_id", collection_id);
                    }
                    newFragment.setArguments(bundle);
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.container, newFragment);
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } else {

                    // Every later change, including an emptied box, goes to the same fragment's
                    // search.
                    if (value != null && value.length() > 0) {
                        newFragment.search(value);
                    } else {
                        newFragment.search(value);
                    }
                }
            }
        });
        // Each matching filter replaces both the arguments bundle and the title. So when several
        // are set, the last one checked (singer, then category, then collection) wins; for
        // example, singer and category together give the category title and only cat_id.
        if (songsFragment == null) {
            songsFragment = new SongsFragment();
            if (singerId != null) {
                tvTitle.setText(singerName);
                Bundle bundle = new Bundle();
                bundle.putString("singer_id", singerId);
                songsFragment.setArguments(bundle);
            }
            if (cat_id != null && cat_title != null) {
                tvTitle.setText(cat_title);
                Bundle bundle = new Bundle();
                bundle.putString("cat_id", cat_id);
                songsFragment.setArguments(bundle);
            }
            if (collection_id != null && collection_title != null) {
                tvTitle.setText(collection_title);
                Bundle bundle = new Bundle();
                bundle.putString("collection_id", collection_id);
                songsFragment.setArguments(bundle);
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, songsFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    private void findView() {
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        btnSingNow = (Button) findViewById(R.id.btn_sing_now);
        btnSingNow.setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.title);
        rlSearch = (LinearLayout) findViewById(R.id.rl_edittext_search);
        edtSearch = (EditText) findViewById(R.id.edt_search);
        imvClearEdittext = (ImageView) findViewById(R.id.imv_clear_edittext);
        imvClearEdittext.setOnClickListener(this);
        // Zoom-out widens the EditText from initialWidth toward actualWidth; when it starts, the
        // icon becomes a delete sign and the title is hidden.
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
                imvClearEdittext.setBackgroundResource(R.drawable.item_delete);
                tvTitle.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });
        // Zoom-in narrows it back. When it ends, the text is cleared, which also runs the text
        // watcher, and the title is shown again.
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
                imvClearEdittext.setBackgroundResource(R.drawable.item_search);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                edtSearch.setText("");
                tvTitle.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * In search mode, back leaves search mode, and it also finishes the screen when the screen was
     * opened with a filter; the keyboard is hidden either way. Otherwise the list fragment handles
     * back first, and the activity finishes only if the fragment returns false.
     */
    @Override
    public void onBackPressed() {
        if (isInSearchMode) {
            isInSearchMode = false;
            if (cat_id != null || singerId != null || collection_id != null) {
                finish();
            }
            invisibleSearch();
        } else {
            if (songsFragment != null) {
                if (!songsFragment.onBackPressed()) {
                    finish();
                }
            } else {
                finish();
            }
        }
    }

    /**
     * Back hides the keyboard before finishing. Sing-now acts as a cancel in search mode and
     * otherwise opens KaraokeActivity and logs an event. The clear icon empties the text, which
     * the watcher passes on as a search.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                hideKeyboard();
                finish();
                break;
            case R.id.btn_sing_now:
                if (isInSearchMode) {
                    isInSearchMode = false;
                    invisibleSearch();
                } else {
                    Intent intent = new Intent(this, KaraokeActivity.class);
                    startActivity(intent);
                    sendEvent("Songs", "Go Singing", getScreenName());
                }
                break;
            case R.id.imv_clear_edittext:
                edtSearch.setText("");
                break;
            default:
                break;
        }
    }

    /**
     * Leaving search only hides the keyboard here; the search fragment stays in the container.
     */
    private void invisibleSearch() {
        hideKeyboard();
    }

    /**
     * The LayoutParams object is changed in place, and requestLayout applies the new width.
     * Example: with initial 200, actual 600 and time 0.25, the width is 200 + (int)(400 * 0.25) =
     * 300.
     */
    protected void zoomOutEdittext(float interpolatedTime, Transformation t) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) edtSearch.getLayoutParams();
        params.width = initialWidth + (int) ((actualWidth - initialWidth) * interpolatedTime);
        edtSearch.requestLayout();
    }

    /**
     * The mirror of zoom-out. Example: with initial 200, actual 600 and time 0.25, the width is
     * 600 - 100 = 500.
     */
    protected void zoomInEdittext(float interpolatedTime, Transformation t) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) edtSearch.getLayoutParams();
        params.width = actualWidth - (int) ((actualWidth - initialWidth) * interpolatedTime);
        edtSearch.requestLayout();
    }

    /**
     * Runs after onCreate, so the song fragment replaces the list fragment in the container. The
     * local variable shadows the field, so onBackPressed still consults the list fragment.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (songId != null) {
            SongsFragment songsFragment = new SongsFragment();

            Bundle bundle = new Bundle();
            bundle.putString("song_id", songId);
            songsFragment.setArguments(bundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, songsFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack(null);
            transaction.commit();
            songId = null;
        }
    }

    /**
     * Falls back to a new View when nothing has focus, so v is never null when its window token is
     * read.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getCurrentFocus();
        if (v == null)
            v = new View(this);

        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Screen label sent with every analytics event logged from this activity.
     */
    @Override
    public String getScreenName() {
        return "Songs Screen";
    }
}
