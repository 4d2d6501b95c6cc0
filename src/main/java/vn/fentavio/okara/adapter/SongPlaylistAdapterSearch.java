/*
 * Binds Song items to search-result rows built from listitem_song_playlist_search, each with
 * title, singer names and select and priority controls. Taps on select, priority, the title area
 * or the rest of the row forward the row's Song to the matching method of the IOnSongClick
 * listener set by setIOnSongClick; with none set they do nothing. ArrayAdapter holds the list
 * passed in and supplies getCount and getItem from it. Rows are inflated once, and their views are
 * found again on each bind.
 */
package vn.fentavio.okara.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import vn.fentavio.okara.R;
import vn.fentavio.okara.model.Song;

public class SongPlaylistAdapterSearch extends ArrayAdapter<Song> {
    private Context mContext;
    private ArrayList<Song> songs;
    private SongPlaylistAdapterSearch.IOnSongClick mIOnSongClick;
    private boolean isAllowChangeColor;

    public boolean isAllowChangeColor() {
        return isAllowChangeColor;
    }

    public void setAllowChangeColor(boolean isAllowChangeColor) {
        this.isAllowChangeColor = isAllowChangeColor;
    }

    public SongPlaylistAdapterSearch(Context context, ArrayList<Song> songs) {
        // This layout is never inflated by ArrayAdapter because getView is overridden; rows use
        // listitem_song_playlist_search.
        super(context, R.layout.listitem_song, songs);
        this.mContext = context;
        this.songs = songs;
    }

    public class ViewHolder {
        public TextView lblSong;
        public TextView lblSinger;
        public TextView lblSelect;
        public TextView lblPriority;
        public LinearLayout llTitle;
    }

    @Override
    public void notifyDataSetChanged() {
        // Only delegates, so redraws behave as in ArrayAdapter.
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SongPlaylistAdapterSearch.ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null parent the root's layout_ attributes in the XML are not applied.
            convertView = inflater.inflate(R.layout.listitem_song_playlist_search, null);

            viewHolder = new SongPlaylistAdapterSearch.ViewHolder();
            // The holder starts empty and is filled on each bind below, after the range check.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SongPlaylistAdapterSearch.ViewHolder) convertView.getTag();
        }

        // A position past the end, e.g. 2 with 2 songs, returns the row without binding or
        // listeners.
        if (this.getCount() == 0 || (position + 1) > this.getCount()) {
            return convertView;
        }

        final Song item = getItem(position);
        // Found again on every bind, so the holder always refers to this row's views.
        viewHolder.lblSong = (TextView) convertView.findViewById(R.id.lbl_song_title);
        viewHolder.lblSinger = (TextView) convertView.findViewById(R.id.lbl_singer_name);
        viewHolder.lblSelect = (TextView) convertView.findViewById(R.id.tv_select);
        viewHolder.lblPriority = (TextView) convertView.findViewById(R.id.tv_priority);
        viewHolder.llTitle = (LinearLayout) convertView.findViewById(R.id.ll_title);
        // A null title or singer names throws; upper-casing follows the default locale.
        viewHolder.lblSong.setText(item.getTitle().toUpperCase());
        viewHolder.lblSinger.setText(item.getSinger_names().toUpperCase());

        // Rebound per bind so a recycled row passes the Song it shows now.
        viewHolder.lblSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIOnSongClick != null) {
                    mIOnSongClick.onSelectSong(item);
                }
            }
        });

        // Only reports the Song; what priority means is left to the listener.
        viewHolder.lblPriority.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIOnSongClick != null) {
                    mIOnSongClick.onPrioritySong(item);
                }
            }
        });

        // The title area and the rest of the row both call onClickSong, so either tap gives the
        // same result.
        viewHolder.llTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIOnSongClick != null) {
                    mIOnSongClick.onClickSong(item);
                }
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIOnSongClick != null) {
                    mIOnSongClick.onClickSong(item);
                }
            }
        });
        return convertView;
    }

    public interface IOnSongClick {
        public void onClickSong(Song song);

        public void onSelectSong(Song song);

        public void onPrioritySong(Song song);
    }

    public void setIOnSongClick(SongPlaylistAdapterSearch.IOnSongClick mIOnSongClick) {
        this.mIOnSongClick = mIOnSongClick;
    }

    /**
     * Search rows show no download progress, so calls are accepted and do nothing.
     */
    public void updateProgress(Song songDonwload, int progress) {
    }
}
