/*
 * Lists the songs of the first event in App's event list and filters them locally by title prefix.
 * loadData appends each parsed song both to the displayed list songs and to the backing list
 * listTemp. search rebuilds songs from listTemp, so the backing list is what survives a search.
 * Paging is turned off: onLoadMore only ends the list view's loading state.
 */
package vn.fentavio.okara.fragment;

import android.content.Intent;
import android.view.View;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import vn.fentavio.okara.lib.ApiManager;
import vn.fentavio.okara.lib.ApiResponse;
import vn.fentavio.okara.lib.StringHelper;
import vn.fentavio.okara.main.App;
import vn.fentavio.okara.main.BattleRecordV2Activity;
import vn.fentavio.okara.main.Constant;
import vn.fentavio.okara.model.BaseModel;
import vn.fentavio.okara.model.Song;

public class BattleSongFragment extends SongsFragment {
	protected final static String TAG = "SongsFragment";
	private ArrayList<Song> listTemp = new ArrayList<>();

	@Override
	public void onLoadMore() {
			// Ends the loading footer at once without making a request, so no further page is
			// fetched.
			listView.onLoadMoreComplete();
	}
	
	@Override
	protected void loadData() {
		if (songs.size() == 0) {
			prgLoading.setVisibility(View.VISIBLE);
		}
		
		HashMap<String, String> params = new HashMap<String,String>();
		// The event id comes from the first entry of App's event list; an empty list throws here
		// before any request is sent.
		params.put("event_id",  App.getInstance().getEvents().get(0).getEvent_id());
		
		ApiManager.get(Constant.API_GET_EVENT_SONGS, params, new ApiManager.CompleteListener() {
			
			@Override
			public void onResponse(ApiResponse response) {
				prgLoading.setVisibility(View.GONE);
				List<JSONObject> os = null;
				if (!response.isError()) {
					if (total == 0) {
						total = response.getResponseTotalObject();
					}
					try {
						os = response.getResponseObjects();
						Gson gson = BaseModel.newGson();
						ArrayList<Song> listSongs = App.getInstance().getListSongs();
						
						for (JSONObject o : os) {
							Song song = gson.fromJson(o.toString(), Song.class);
							listSongs.contains(song);
							
							listTemp.add(song);
							songs.add(song);
						}
						offset += os.size();
					} catch (Exception e) {
						e.printStackTrace();
						os = null;
					}
				}
				
				if (listView != null) {
				        // The list is marked ended if the response was an error or failed to parse
				        // (os is null), returned no items, or the shown count equals the server
				        // total; for example, with total 20 and 20 songs shown, it stops.
				        listView.setEnded(os == null || os.size() == 0 || songs.size() == total);
					listView.onLoadMoreComplete();
					if (listAdapter != null)
						listAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/** search song */
	@Override
	public void search(String textSearch) {
		// Matching is a case-sensitive prefix test on the title over listTemp: "Love" matches
		// "Love Song" but not "love song". A null or empty query restores the full list.
		this.songs.clear();

		if (StringHelper.isNullOrEmpty(textSearch)) {
			songs.addAll(listTemp);
		} else {
			for (Song s : listTemp) {
				if (s.getTitle().startsWith(textSearch)) {
					songs.add(s);
				}
			}
		}

		if (listAdapter != null)
			listAdapter.notifyDataSetChanged();
	}
	
	@Override
    public void onSongClick(Song song) {
        // Sends the Song as the "song" extra, which requires Song to be Parcelable or Serializable
        // so the Intent can carry it.
        Intent i = new Intent(getActivity(), BattleRecordV2Activity.class);
        i.putExtra("song", song);
        startActivity(i);
    }
	
}
