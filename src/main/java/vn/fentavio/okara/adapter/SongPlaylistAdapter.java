/*
 * Binds Song items to playlist rows built from listitem_song_playlist, each with title, singer
 * names and select and delete controls. Every control forwards the row's Song to the three-method
 * IOnSongClick listener set by setIOnSongClick, and with none set taps do nothing. The list passed
 * in is shared with ArrayAdapter, and getCount reads it directly. Rows are inflated once, while
 * their views are looked up again on every bind.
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

public class SongPlaylistAdapter extends ArrayAdapter<Song> {
    private Context mContext;
    private ArrayList<Song> songs;
    private SongPlaylistAdapter.IOnSongClick mIOnSongClick;
    private boolean isAllowChangeColor;

    public boolean isAllowChangeColor() {
        return isAllowChangeColor;
    }

    public void setAllowChangeColor(boolean isAllowChangeColor) {
        this.isAllowChangeColor = isAllowChangeColor;
    }

    public SongPlaylistAdapter(Context context, ArrayList<Song> songs) {
        // ArrayAdapter never inflates this layout because getView is overridden; rows come from
        // listitem_song_playlist instead.
        super(context, R.layout.listitem_song, songs);
        this.mContext = context;
        this.songs = songs;
    }

    public class ViewHolder {
        public TextView lblSong;
        public TextView lblSinger;
        public TextView lblSelect;
        public TextView lblDelete;
        public LinearLayout llTitle;
    }

    @Override
    public int getCount() {
        // Same list that ArrayAdapter holds, so adding or removing through either shows here.
        return songs.size();
    }

    @Override
    public void notifyDataSetChanged() {
        // Only delegates, so redraws work the same as in ArrayAdapter.
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SongPlaylistAdapter.ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so the root's layout_ parameters are not applied.
            convertView = inflater.inflate(R.layout.listitem_song_playlist, null);

            viewHolder = new SongPlaylistAdapter.ViewHolder();
            // The holder starts empty; its fields are filled below on each bind, after the range
            // check.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SongPlaylistAdapter.ViewHolder) convertView.getTag();
        }

        // A position past the end, e.g. 4 with 4 songs, returns the row without binding or
        // listeners.
        if (this.getCount() == 0 || (position + 1) > this.getCount()) {
            return convertView;
        }

        final Song item = getItem(position);
        // Looked up on every bind, so these fields always point into the current row view.
        viewHolder.lblSong = (TextView) convertView.findViewById(R.id.lbl_song_title);
        viewHolder.lblSinger = (TextView) convertView.findViewById(R.id.lbl_singer_name);
        viewHolder.lblSelect = (TextView) convertView.findViewById(R.id.tv_select);
        viewHolder.lblDelete = (TextView) convertView.findViewById(R.id.tv_delete);
        viewHolder.llTitle = (LinearLayout) convertView.findViewById(R.id.ll_title);
        // A null title or singer names throws; upper-casing uses the default locale.
        viewHolder.lblSong.setText(item.getTitle().toUpperCase());
        viewHolder.lblSinger.setText(item.getSinger_names().toUpperCase());

        // Each listener is set again per bind so a recycled row acts on the Song it shows now.
        viewHolder.lblSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIOnSongClick != null) {
                    mIOnSongClick.onSelectSong(item);
                }
            }
        });

        viewHolder.lblDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIOnSongClick != null) {
                    // Only passes the Song on; the row disappears once the caller changes the list
                    // and refreshes.
                    mIOnSongClick.onDeleteSong(item);
                }
            }
        });

        // The title area and the whole row both call onClickSong, so a tap on the title or
        // elsewhere on the row gives the same result.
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

        public void onDeleteSong(Song song);
    }

    public void setIOnSongClick(SongPlaylistAdapter.IOnSongClick mIOnSongClick) {
        this.mIOnSongClick = mIOnSongClick;
    }

    /**
     * Rows here have no progress bar, so calls are accepted and have no effect.
     */
    public void updateProgress(Song songDonwload, int progress) {
    }
}
