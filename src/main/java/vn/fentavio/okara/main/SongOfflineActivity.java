/*
 * Hosts a SongsFragment in offline-playlist mode, handing it any "listsongid" ids from the intent,
 * and handles the back and sing-now buttons. Song clicks open SongRecordV2Activity for that song.
 */
package vn.fentavio.okara.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

import vn.fentavio.okara.R;
import vn.fentavio.okara.adapter.SongAdapter;
import vn.fentavio.okara.fragment.SongsFragment;
import vn.fentavio.okara.model.Song;

public class SongOfflineActivity extends BaseActivity implements SongAdapter.IOnSongClick, View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_songs_offline);

        Button btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);

        Button btnSingNow = (Button) findViewById(R.id.btn_sing_now);
        btnSingNow.setOnClickListener(this);
        // Stays null when there are no extras, and then no ids are passed to the fragment.
        ArrayList<String> arrSongId = null;
        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            arrSongId = bundle.getStringArrayList("listsongid");
        }
        // The fragment is added only on first creation, since the fragment manager restores it
        // when the activity is recreated.
        if (savedInstanceState == null) {
            final SongsFragment songsFragment = new SongsFragment();
            Bundle args = new Bundle();
            args.putBoolean("is_playlist_offline", true);
            songsFragment.setArguments(args);
            if (arrSongId != null) {
                // Only a non-empty list of ids is added to the fragment's arguments.
                if (arrSongId != null && arrSongId.size() > 0) {
                    args.putStringArrayList("listsongid", arrSongId);
                }
            }
            getSupportFragmentManager().beginTransaction().add(R.id.container, songsFragment).commit();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Hides the loading view when the screen stops so it is not left showing.
     */
    @Override
    protected void onStop() {
        hideLoading();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * A song click opens the recording screen with the song as an extra.
     */
    @Override
    public void onSongClick(Song song) {
        Intent i = new Intent(this, SongRecordV2Activity.class);
        i.putExtra("song", song);
        startActivity(i);
    }

    @Override
    public String getScreenName() {
        return "Offline Screen";
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_sing_now:
                // Starts karaoke without a song extra.
                Intent iSing = new Intent(SongOfflineActivity.this, KaraokeActivity.class);
                startActivity(iSing);
                break;
            default:
                break;
        }

    }

}
