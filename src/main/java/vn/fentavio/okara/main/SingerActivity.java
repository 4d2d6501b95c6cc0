/*
 * Hosts a SingersFragment in the container, passing an optional "singer_id" extra to it on first
 * creation, and lets the fragment handle Back before the activity does.
 */
package vn.fentavio.okara.main;

import android.os.Bundle;

import vn.fentavio.okara.R;
import vn.fentavio.okara.fragment.SingersFragment;

public class SingerActivity extends BaseActivity {
    private SingersFragment singerFragment;
    public String mIdSinger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_singers);
        Bundle bundle = getIntent().getExtras();
        if( bundle != null) {
            mIdSinger = bundle.getString("singer_id");
        }

        // Only a fresh start creates the fragment; after recreation the FragmentManager has
        // restored it, and it is only looked up again.
        if (savedInstanceState == null) {
            singerFragment = new SingersFragment();
            if(mIdSinger != null) {
                Bundle args = new Bundle();
                args.putString("singer_id", mIdSinger);
                singerFragment.setArguments(args);
                // The id is cleared once handed to the fragment's arguments, so after a fresh
                // start this field is null whenever an id was passed.
                mIdSinger = null;
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.container, singerFragment).commit();
        } else {
            singerFragment = (SingersFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment returning true consumes Back; otherwise, or with no fragment found, the
        // activity handles it.
        if (singerFragment == null || !singerFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public String getScreenName() {
        return "Singers Screen";
    }
}
