/*
 * Shows a paged list of karaoke rooms fetched from the API and lets the user call one. onCreate
 * sets up the endless list and loads the first page. Each onLoadMore asks for the page starting at
 * offset and turns every JSON object into a RoomKaraoke with Gson. The rooms are appended to
 * listDatas, which the adapter shows, and then the list is told whether more pages remain. Each
 * row shows the name, address and logo, plus a button that dials the room.
 */
package vn.fentavio.okara.main;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import vn.fentavio.okara.R;
import vn.fentavio.okara.lib.ApiManager;
import vn.fentavio.okara.lib.ApiParams;
import vn.fentavio.okara.lib.ApiResponse;
import vn.fentavio.okara.lib.ImageCacheManager;
import vn.fentavio.okara.lib.XLog;
import vn.fentavio.okara.model.BaseModel;
import vn.fentavio.okara.model.RoomKaraoke;
import vn.fentavio.okara.view.EndlessListView;

public class BookRoomActivity extends BaseAuthActivity implements
        EndlessListView.OnLoadMoreListener {
    protected static final String TAG = BookRoomActivity.class.getSimpleName();

    private EndlessListView listView;
    private RoomKaraokeAdapter listAdapter;
    EditText txtUsername;
    EditText txtPassword;
    Button btnSelelectAvatar;

    DialogFragment dlgSelectPhotoSource;

    Bitmap imgSelected;
    /**
     * The server's total room count, read from the first successful response; 0 means it is not
     * known yet.
     */
    int total = 0;
    /**
     * The number of rooms appended so far, sent as the start of the next page.
     */
    int offset = 0;
    /**
     * The adapter is built on this same list, so adding to it and calling notifyDataSetChanged
     * shows the new rooms.
     */
    List<RoomKaraoke> listDatas = new ArrayList<RoomKaraoke>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_room);
        listView = (EndlessListView) findViewById(R.id.lst_room);
        listView.setOnLoadMoreListener(this);
        listAdapter = new RoomKaraokeAdapter();
        listView.setAdapter(listAdapter);
        onLoadMore();
    }

    private class RoomKaraokeAdapter extends ArrayAdapter<RoomKaraoke> {

        public RoomKaraokeAdapter() {
            super(BookRoomActivity.this, R.layout.listitem_room_karaoke,
                    listDatas);
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {

            ViewHolder holder;

            // A row is inflated only when no recycled view is offered; its holder travels as the
            // view's tag.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.listitem_room_karaoke,
                        null);

                holder = new ViewHolder();
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (getCount() == 0) {
                return convertView;
            }

            if ((position + 1) <= getCount()) {
                final RoomKaraoke item = getItem(position);

                // The holder's views are looked up again on every bind, not only when the row is
                // inflated.
                holder.lblName = (TextView) convertView
                        .findViewById(R.id.lbl_name);
                holder.lblAddress = (TextView) convertView
                        .findViewById(R.id.lbl_address);
                holder.imgLogo = (NetworkImageView) convertView
                        .findViewById(R.id.img_logo);
                holder.llCall = (LinearLayout) convertView
                        .findViewById(R.id.ll_call);

                holder.lblName.setText(item.getName());
                holder.lblAddress.setText(item.getAddress());
                // The logo is loaded through the shared ImageLoader of ImageCacheManager.
                holder.imgLogo.setImageUrl(item.getImage(), ImageCacheManager
                        .getInstance().getImageLoader());
                // A new listener is made on every bind and holds this row's item, so a recycled
                // row calls the room it now shows.
                holder.llCall.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        call(item);
                    }
                });
            }
            return convertView;
        }

        class ViewHolder {
            NetworkImageView imgLogo;
            TextView lblName;
            TextView lblAddress;
            LinearLayout llCall;

        }
    }

    @Override
    public void onLoadMore() {
        ApiParams params = new ApiParams();
        params.putParam("offset", offset);
        params.putParam("limit", Constant.LIMIT_10);
        params.putParam("ordering", Constant.ORDERING_NEW);
        ApiManager.get(Constant.API_GET_LIST_KARAOKE_ROOM, params,
                new ApiManager.CompleteListener() {

                    @SuppressWarnings("unused")
					@Override
                    public void onResponse(ApiResponse response) {
                        List<JSONObject> list = null;
                        if (!response.isError()) {
                            // total is read only once, so later pages do not change it.
                            if (total == 0) {
                                total = response.getResponseTotalObject();
                            }
                            try {
                                list = response.getResponseObjects();
                                Gson gson = BaseModel.newGson();
                                // A parse failure stops the rest of the page and ends loading.
                                // Rooms added before it stay, but offset is not advanced.
                                for (JSONObject objDetail : list) {
                                    RoomKaraoke room = gson.fromJson(
                                            objDetail.toString(),
                                            RoomKaraoke.class);

                                    listDatas.add(room);

                                }
                                // Example: after two full pages of 10, offset is 20.
                                offset += list.size();
                            } catch (Exception ex) {
                                XLog.e(TAG, ex.getMessage());
                                list = null;
                            }
                        } else {
                            XLog.e(TAG, response.getMessage());
                            // An API error closes the screen, though the list update below still
                            // runs.
                            finish();
                        }
                        listAdapter.notifyDataSetChanged();
                        // Loading ends when a page failed, came back empty, or the count reaches
                        // total. Example: with total = 25, the page that brings listDatas to 25
                        // ends it.
                        listView.setEnded(list == null || list.size() == 0
                                || listDatas.size() == total);
                        // Clears the list's loading state so scrolling to the end can ask for the
                        // next page.
                        listView.onLoadMoreComplete();
                    }
                });
    }

    @Override
    public void onLoggedIn() {

    }

    @Override
    public void onLoggedOut() {

    }

    private void loadData() {

    }

    /**
     * ACTION_CALL dials directly and needs the CALL_PHONE permission; without it, it is asked for
     * and the call waits for the next tap. The phone value is appended to "tel:" as it is.
     */
    protected void call(RoomKaraoke room) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CALL_PHONE }, 1002);
            return;
        }
        String phone = room.getPhone();
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + phone));
        startActivity(callIntent);
    }

}
