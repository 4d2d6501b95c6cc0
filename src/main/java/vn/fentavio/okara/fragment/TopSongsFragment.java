/*
 * Lists top songs by reusing SongsFragment's list, paging and callbacks, with a loadData that
 * requests the top-songs endpoint, or the search endpoint when a non-blank query is set.
 */
package vn.fentavio.okara.fragment;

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
import vn.fentavio.okara.main.Constant;
import vn.fentavio.okara.model.BaseModel;
import vn.fentavio.okara.model.Song;

public class TopSongsFragment extends SongsFragment {

	/**
	 * Hides the parent's constant of the same value.
	 */
	protected static final String TAG = "SongsFragment";
	
	public void onLoadMore() {
		if (songs.size() == 0) {
			return;
		}
		loadData();
	}
	
	
	protected void loadData() {
		
		if (songs.size() == 0) {
			prgLoading.setVisibility(View.VISIBLE);
		}
		
		HashMap<String, String> params = new HashMap<String, String> ();
		
		params.put("offset", Integer.toString(offset));
		params.put("limit", Integer.toString(Constant.LIMIT_20));
		
		String url = null;
		// Example: no query and no search give API_GET_TOP_SONGS. Search mode with a blank query
		// sends nothing and hides the spinner, and "abc" goes to API_SEARCH_SONGS with q=abc.
		if (StringHelper.isBlank(searchQuery) && !this.isSearch){
			url = Constant.API_GET_TOP_SONGS;
			
		}else{
			if (StringHelper.isBlank(searchQuery)){
				prgLoading.setVisibility(View.GONE);
				return;
			}else{
				params.put("q", searchQuery);
				url = Constant.API_SEARCH_SONGS;
			}
		}
		
		if (url == null){
			prgLoading.setVisibility(View.GONE);
			return;
		}

		ApiManager.get(url, params, new ApiManager.CompleteListener() {

			@Override
			public void onResponse(ApiResponse responseData) {
				prgLoading.setVisibility(View.GONE);
				// drop results of a query that is no longer the current one (a blank query sends
				// no "q")
				if (params.get("q") == null ? !StringHelper.isBlank(searchQuery)
						: !params.get("q").equals(searchQuery)) {
					return;
				}
				
				List<JSONObject> responseList = null;

				if (!responseData.isError()) {

					if (total == 0) {
						total = responseData.getResponseTotalObject();
					}

					try {
						
						responseList = responseData.getResponseObjects();
						Gson gson = BaseModel.newGson();
						ArrayList<Song> allSong = App.getInstance().getListSongs();
						
						for (JSONObject item : responseList) {
							Song song = gson.fromJson(item.toString(),
									Song.class);
							allSong.contains(song);
							
							songs.add(song);
						}

						// Each parsed page moves offset past the songs added, so the next
						// load-more continues from there.
						offset += responseList.size();
					} catch (Exception e) {
						e.printStackTrace();
						responseList = null;
					}

				}

				if (listView != null) {

					// Paging stops on an error or a page that failed to parse, an empty page, or
					// when the count reaches total.
					listView.setEnded(responseList == null || responseList.size() == 0 || songs.size() == total);
					listView.onLoadMoreComplete();
					
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
			}
		});
	}

}
