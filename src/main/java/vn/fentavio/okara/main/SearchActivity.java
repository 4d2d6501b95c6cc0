/*
 * Shows song search results in a SongsFragment inside pnl_search_songs, with a SearchView for new
 * queries. The starting query comes from saved state, or else from the intent's "search" extra.
 * Submitting a different non-blank query swaps in a new fragment and pushes the old one on the
 * back stack.
 */
package vn.fentavio.okara.main;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.SearchView;

import androidx.fragment.app.FragmentTransaction;

import vn.fentavio.okara.R;
import vn.fentavio.okara.fragment.SongsFragment;
import vn.fentavio.okara.lib.StringHelper;

public class SearchActivity extends BaseActivity implements
        SearchView.OnQueryTextListener, SearchView.OnSuggestionListener {
    String search;

    SearchView searchView;
    MenuItem menuSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        searchView = (SearchView) findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(this);
        // Saved state wins over the intent. Without saved state the intent must carry extras,
        // since getExtras() is dereferenced directly.
        if (savedInstanceState != null) {
            search = savedInstanceState.getString("search");
        } else {
            search = getIntent().getExtras().getString("search");
        }

        SongsFragment songsFragment = (SongsFragment) getSupportFragmentManager()
                .findFragmentById(R.id.pnl_search_songs);
        // The fragment is null only on first creation; after recreation the FragmentManager
        // restores it, so a second copy isn't added.
        if (songsFragment == null) {
            songsFragment = new SongsFragment();
            Bundle args = new Bundle();
            args.putString("search", search);
            songsFragment.setArguments(args);

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.pnl_search_songs, songsFragment).commit();
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the latest submitted query, so recreation restores it rather than the intent's
        // original one.
        outState.putString("search", search);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves text changes to the SearchView's default handling; results update
        // only on submit.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {

        // Example: with search "Abc", submitting "abc" or "   " returns false and keeps the
        // current results. Submitting "xyz" replaces the fragment.
        if (!StringHelper.isBlank(query) && !query.equalsIgnoreCase(search)) {
            search = query;
            SongsFragment songsFragment = new SongsFragment();
            Bundle args = new Bundle();
            args.putString("search", search);
            songsFragment.setArguments(args);

            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();
            ft.replace(R.id.pnl_search_songs, songsFragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // The back stack entry lets Back return to the previous results.
            ft.addToBackStack(null);
            ft.commit();
            searchView.clearFocus();

            return true;
        }
        return false;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        return false;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    @Override
    protected void onResume() {
        // On resume, focus is cleared from the focused view and the search view.
        if (this.getCurrentFocus() != null) {
            this.getCurrentFocus().clearFocus();
            searchView.clearFocus();
        }
        super.onResume();
    }

    public SearchView getSearchView() {
        return searchView;
    }


}
