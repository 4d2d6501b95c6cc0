/*
 * Fills list rows for songs with the title, the singer name and an optional download progress bar,
 * and passes taps on the title area, singer name and more arrow to an IOnSongClick callback.
 * Download progress comes in through updateProgress and is kept per song in a map that getView
 * reads when it builds a row. getView inflates a new row on every call instead of reusing
 * convertView, so nothing carries over between rows.
 */
package vn.fentavio.okara.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import vn.fentavio.okara.R;
import vn.fentavio.okara.model.Song;

public class SongSelectedAdapter extends ArrayAdapter<Song> {
    public class ViewHolder {
        public TextView lblSong;
        public TextView lblSinger;
        public RelativeLayout rltArrowRight;
        public ImageView imgMore;
        public ProgressBar progressbar;
        public RelativeLayout bg;
        public RelativeLayout rlSongTitle;
    }

    private Context mContext;
    private ArrayList<Song> songs;
    private IOnSongClick mIOnSongClick;
    protected boolean isShowStateSelected;
    private boolean isAllowChangeColor;

    public boolean isAllowChangeColor() {
        return isAllowChangeColor;
    }

    public void setAllowChangeColor(boolean isAllowChangeColor) {
        this.isAllowChangeColor = isAllowChangeColor;
    }

    public SongSelectedAdapter(Context context, ArrayList<Song> songs) {
        super(context, R.layout.listitem_song, songs);
        mContext = context;
        this.songs = songs;
    }

    @Override
    public int getCount() {
        return songs.size();
    }

    /**
     * Download progress in percent by song, shown on its row until it reaches 100.
     */
    private HashMap<Song, Integer> downloadProgress = new HashMap<Song, Integer>();

    /**
     * Only records the value; the bar changes when the list is next redrawn, such as after
     * notifyDataSetChanged. The map finds songs by Song equality, so the caller must pass a song
     * equal to the one in the list.
     */
    public void updateProgress(Song songDonwload, int progress) {
        downloadProgress.put(songDonwload, progress);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // convertView is ignored and a new row is inflated on every call, so the holder is built
        // fresh and never stored as a tag.
        convertView = inflater.inflate(R.layout.listitem_song_selected, null);
        ViewHolder holder = new ViewHolder();
        holder.lblSong = (TextView) convertView.findViewById(R.id.lbl_song_title);
        holder.lblSinger = (TextView) convertView.findViewById(R.id.lbl_singer_name);
        holder.progressbar = (ProgressBar) convertView.findViewById(R.id.progress);
        holder.bg = (RelativeLayout) convertView.findViewById(R.id.rl_bg);
        holder.rlSongTitle = (RelativeLayout) convertView.findViewById(R.id.rl_song_title);
        holder.rltArrowRight = (RelativeLayout) convertView.findViewById(R.id.rlt_arrow_right);
        // Positions past the end of the list get an unbound row, as in the other adapter.
        if (getCount() == 0 || position + 1 > getCount()) {
            return convertView;
        }
        final Song item = songs.get(position);
        // The arrow may be absent from the layout; when findViewById finds none, the row simply
        // has no more action.
        if (holder.rltArrowRight != null) {
            holder.rltArrowRight.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mIOnSongClick != null) {
                        mIOnSongClick.onClickSongMore(item);
                    }

                }
            });
        }
        holder.lblSong.setText(item.getTitle().toUpperCase());
        holder.lblSinger.setText(item.getSinger_names().toUpperCase());
        Integer progress = downloadProgress.get(item);
        // The bar shows only while a progress value exists and is below 100. A value of 40 shows
        // the bar at 40, 100 hides it, and a song never updated has no entry, so its bar is hidden
        // and set to 0.
        holder.progressbar.setVisibility(progress != null && progress < 100 ? View.VISIBLE : View.GONE);
        holder.progressbar.setProgress(progress == null ? 0 : progress);
        holder.rlSongTitle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mIOnSongClick != null) {
                    mIOnSongClick.onClickSongTitle(item);
                }
            }
        });
        holder.lblSinger.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Records that a singer was tapped before passing the tap on; nothing in this
                // class clears the flag again.
                isShowStateSelected = true;
                if (mIOnSongClick != null) {
                    mIOnSongClick.onClickSongSinger(item);
                }
            }
        });
        holder.bg.setBackgroundResource(R.drawable.bg_list);

        return convertView;
    }

    /**
     * Receives the Song of the row whose title area, more arrow or singer name was tapped.
     */
    public interface IOnSongClick {
        public void onClickSongTitle(Song song);

        public void onClickSongMore(Song song);

        public void onClickSongSinger(Song song);
    }

    public void setIOnSongClick(IOnSongClick mIOnSongClick) {
        this.mIOnSongClick = mIOnSongClick;
    }
}
