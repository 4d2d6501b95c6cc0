/*
 * Main screen that shows featured songs in a fragment and opens the other screens from entry
 * buttons. Entry buttons are matched by position: ENTRY_IDS[i] opens ENTRY_SCREENS[i], so both
 * arrays must keep the same length and order. The newest and hottest buttons swap the song
 * fragment and mark which of the two is selected.
 */
package vn.fentavio.okara.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import vn.fentavio.okara.R;
import vn.fentavio.okara.fragment.SongsFeatureFragment;

/**
 * The main screen: the featured songs and an entry to each part of the app.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    /** Each entry button and the screen it opens, in the same order. */
    private static final int[] ENTRY_IDS = {R.id.btn_entry_singers, R.id.btn_entry_categories,
            R.id.btn_entry_collections, R.id.btn_entry_top_songs, R.id.btn_entry_selected_songs,
            R.id.btn_entry_offline_songs, R.id.btn_entry_records, R.id.btn_entry_sing_now,
            R.id.btn_entry_book_room, R.id.btn_entry_event, R.id.btn_entry_search};
    /**
     * Runs parallel to ENTRY_IDS: btn_entry_search at index 10 opens SearchActivity at index 10.
     */
    private static final Class<?>[] ENTRY_SCREENS = {SingerActivity.class, CategoriesActivity.class,
            CollectionActivity.class, TopSongsActivity.class, SongListActivity.class,
            SongOfflineActivity.class, SongRecordActivity.class, KaraokeActivity.class,
            BookRoomActivity.class, EventDetailActivity.class, SearchActivity.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        for (int id : ENTRY_IDS) {
            findViewById(id).setOnClickListener(this);
        }
        findViewById(R.id.btn_newest).setOnClickListener(this);
        findViewById(R.id.btn_hottest).setOnClickListener(this);
        // Only on a fresh start. After recreation the fragment manager restores the fragment that
        // was shown, which this would otherwise replace with a newest-first list.
        if (savedInstanceState == null) {
            showSongs(SongsFeatureFragment.ORDERING_NEW);
        }
    }

    /** Shows the featured songs, newest or hottest first. */
    private void showSongs(int ordering) {
        findViewById(R.id.btn_newest).setSelected(ordering == SongsFeatureFragment.ORDERING_NEW);
        findViewById(R.id.btn_hottest).setSelected(ordering == SongsFeatureFragment.ORDERING_HOT);
        SongsFeatureFragment fragment = new SongsFeatureFragment();
        Bundle args = new Bundle();
        args.putInt("ordering", ordering);
        fragment.setArguments(args);
        // replace drops the previous list fragment, and without addToBackStack the Back button
        // does not return to it.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public void onClick(View v) {
        // The ordering buttons are checked first. Any other id goes to the entry lookup, and an id
        // in neither list does nothing.
        if (v.getId() == R.id.btn_newest || v.getId() == R.id.btn_hottest) {
            showSongs(v.getId() == R.id.btn_newest ? SongsFeatureFragment.ORDERING_NEW : SongsFeatureFragment.ORDERING_HOT);
            return;
        }
        // A linear scan over the 11 ids; the matching index picks the screen class, and the search
        // screen also gets an empty "search" extra.
        for (int i = 0; i < ENTRY_IDS.length; i++) {
            if (ENTRY_IDS[i] == v.getId()) {
                Intent intent = new Intent(this, ENTRY_SCREENS[i]);
                if (ENTRY_SCREENS[i] == SearchActivity.class) {
                    intent.putExtra("search", "");
                }
                startActivity(intent);
            }
        }
    }
}
