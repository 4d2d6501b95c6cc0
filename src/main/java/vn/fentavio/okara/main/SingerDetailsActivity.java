/*
 * Lists one singer's songs page by page in an EndlessListView. A tap asks whether to record audio
 * or video, then opens the matching recording activity with the chosen song. Paging keeps offset
 * and total in fields: onCreate requests the first page, and the list calls onLoadMore for each
 * later one. Each response appends to songs and tells the list whether more pages remain.
 */
package vn.fentavio.okara.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import vn.fentavio.okara.R;
import vn.fentavio.okara.adapter.SongAdapter;
import vn.fentavio.okara.dialog.DialogAskCaptureVideo;
import vn.fentavio.okara.fragment.SongsFragment;
import vn.fentavio.okara.lib.ApiManager;
import vn.fentavio.okara.lib.ApiResponse;
import vn.fentavio.okara.model.BaseModel;
import vn.fentavio.okara.model.Song;
import vn.fentavio.okara.view.EndlessListView;

public class SingerDetailsActivity extends BaseActivity implements EndlessListView.OnLoadMoreListener,
        SongAdapter.IOnSongClick,View.OnClickListener, DialogAskCaptureVideo.DialogAskCaptureVideoCallback {
    /**
     * Read from the "singer_id" extra. It stays null without extras but is still sent as a request
     * parameter.
     */
    private String singerId;
    private SongsFragment songsFragment;
    private DialogAskCaptureVideo dialogAskCaptureVideo;
    private Song songSelected;
    /**
     * Total song count from the server; 0 means not yet known, and it is read again on each
     * response while it stays 0.
     */
    int total = 0;
    /**
     * Index of the next song to request, advanced by the number of songs received.
     */
    int offset = 0;
    private EndlessListView listview;
    private SongAdapter listAdapter;
    /**
     * The same list is held by the adapter, so appending here and calling notifyDataSetChanged
     * updates the view.
     */
    ArrayList<Song> songs = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_singer_details);
        Button btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            singerId = bundle.getString("singer_id");
        }

        listAdapter = new SongAdapter(this, songs);
        listAdapter.setIOnSongClick(this);
        listview = (EndlessListView) findViewById(R.id.listview);
        listview.setOnLoadMoreListener(this);
        listview.setAdapter(listAdapter);

        dialogAskCaptureVideo = new DialogAskCaptureVideo();
        dialogAskCaptureVideo.setDialogAskCaptureVideoCallback(this);
        // Requests the first page; later pages come from the list's load-more calls.
        onLoadMore();

    }

    @Override
    public void onLoadMore() {
        HashMap<String, String> params = new HashMap<>();
        // Example: with LIMIT_10 as the limit, the first request sends offset 0; after 10 songs
        // arrive, the next sends offset 10.
        params.put("offset", Integer.toString(offset));
        params.put("limit", Integer.toString(Constant.LIMIT_10));
        params.put("singer_id", singerId);

        ApiManager.get(Constant.API_GET_SONGS, params,
                new ApiManager.CompleteListener() {
                    @Override
                    public void onResponse(ApiResponse responseData) {
                        List<JSONObject> objects = null;
                        if (!responseData.isError()) {
                            if (total == 0) {
                                total = responseData.getResponseTotalObject();
                            }
                            try {
                                objects = responseData.getResponseObjects();
                                Gson gson = BaseModel.newGson();
                                for (JSONObject object : objects) {
                                    Song song = gson.fromJson(object.toString(), Song.class);
                                    songs.add(song);
                                }

                                // Offset advances only after every object parsed. A parse failure
                                // sets objects to null, which ends paging, though songs added
                                // before the failure stay in the list.
                                offset += objects.size();
                            } catch (Exception ignored) {
                                objects = null;
                            }

                        }

                        if (listview != null) {
                            // Paging ends on an error response (objects never set), a parse
                            // failure, an empty page, or once the song count reaches total.
                            // Example: total 23 with pages of 10, 10 and 3 ends after the third
                            // page, at 23 songs.
                            listview.setEnded(objects == null
                                    || objects.size() == 0
                                    || songs.size() == total);
                            // Called on every response path, so the list stops waiting for the
                            // load in progress.
                            listview.onLoadMoreComplete();
                            if(listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }

                        }
                    }
                });
    }
    @Override
    public void onSongClick(Song song) {
        // The tapped song is kept so onSelected, called back from the dialog, knows which song to
        // open.
        songSelected = song;
        dialogAskCaptureVideo.createDialog(this);
        dialogAskCaptureVideo.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
        }
    }

    @Override
    public String getScreenName() {
        return "Singer Songs Screen";
    }

    @Override
    public void onSelected(int type) {
        // Nothing opens if no song has been tapped yet.
        if (songSelected == null) return;
        switch(type) {
            // Both choices pass the song under "song"; any other type value is ignored.
            case DialogAskCaptureVideo.TYPE_RECORD_AUDIO:
                Intent srActivity = new Intent(SingerDetailsActivity.this, SongRecordV2Activity.class);
                srActivity.putExtra("song", songSelected);
                startActivity(srActivity);
                break;
            case DialogAskCaptureVideo.TYPE_RECORD_VIDEO:
                Intent vcActivity = new Intent(SingerDetailsActivity.this, VideoRecordV2Activity.class);
                vcActivity.putExtra("song", songSelected);
                startActivity(vcActivity);
                break;
        }
    }
}
