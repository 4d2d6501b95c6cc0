/*
 * Binds Song items to rows built from listitem_song with title, singer names and a download
 * progress bar. Progress comes from a map filled by updateProgress, so a caller updates a song's
 * percent there and the bar changes the next time that row is bound. A tap on the rl_bg view goes
 * to the IOnSongClick listener if one is set, otherwise to the ListView's item click as the inline
 * comment says. ArrayAdapter and this class share the same list, so both read the same songs.
 */
package vn.fentavio.okara.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import vn.fentavio.okara.R;
import vn.fentavio.okara.model.Song;

public class SongAdapter extends ArrayAdapter<Song> {
    private Context mContext;
    private ArrayList<Song> songs;
    private SongAdapter.IOnSongClick mIOnSongClick;
    private boolean isAllowChangeColor;
    protected boolean isShowStateSelected;

    public boolean isAllowChangeColor() {
        return isAllowChangeColor;
    }

    public void setAllowChangeColor(boolean isAllowChangeColor) {
        this.isAllowChangeColor = isAllowChangeColor;
    }

    public SongAdapter(Context context, ArrayList<Song> songs) {
        super(context, R.layout.listitem_song, songs);
        this.mContext = context;
        this.songs = songs;
    }

    public class ViewHolder {
        public RelativeLayout bg;
        public RelativeLayout rlSongTitle;
        public TextView lblSong;
        public TextView lblSinger;
        public ProgressBar progressbar;
        public RelativeLayout rltArrowRight;
    }

    @Override
    public int getCount() {
        // Reads the list given to the constructor, which is the same list ArrayAdapter holds.
        return songs.size();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A null parent means the root's layout_ attributes from the XML are ignored.
            convertView = inflater.inflate(R.layout.listitem_song, null);
            viewHolder = new ViewHolder();
            viewHolder.lblSong = (TextView) convertView.findViewById(R.id.lbl_song_title);
            viewHolder.lblSinger = (TextView) convertView.findViewById(R.id.lbl_singer_name);
            viewHolder.progressbar = (ProgressBar) convertView.findViewById(R.id.progress);
            viewHolder.bg = (RelativeLayout) convertView.findViewById(R.id.rl_bg);
            viewHolder.rlSongTitle = (RelativeLayout) convertView
                    .findViewById(R.id.rl_song_title);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Returns the row unbound for a position past the end, e.g. position 3 when there are 3
        // songs, since 4 > 3.
        if (this.getCount() == 0 || (position + 1) > this.getCount()) {
            return convertView;
        }

        final Song item = songs.get(position);
        // Null title or singer names throw here; both are upper-cased with the default locale.
        viewHolder.lblSong.setText(item.getTitle().toUpperCase());
        viewHolder.lblSinger.setText(item.getSinger_names().toUpperCase());
        // Looked up through Song's equals and hashCode, so the key given to updateProgress must
        // match the row's Song that way; a song never updated gets null.
        Integer progress = downloadProgress.get(item);
        // The bar shows only for a known value under 100: 42 shows it, 100 hides it, and no entry
        // hides it.
        viewHolder.progressbar.setVisibility(progress != null && progress < 100 ? View.VISIBLE : View.GONE);
        // With no entry the bar is reset to 0, so a recycled row does not keep the last song's
        // value.
        viewHolder.progressbar.setProgress(progress == null ? 0 : progress);

        // Set on each bind so a recycled row reports the song it shows now. With no callback set,
        // a tap goes to the list's item click.
        final View row = convertView;
        viewHolder.bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIOnSongClick != null) {
                    mIOnSongClick.onSongClick(item);
                } else if (parent instanceof ListView) {
                    ((ListView) parent).performItemClick(row, position, getItemId(position));
                }
            }
        });
        return convertView;
    }

    public interface IOnSongClick {
        public void onSongClick(Song song);

    }

    public void setIOnSongClick(IOnSongClick mIOnSongClick) {
        this.mIOnSongClick = mIOnSongClick;
    }

    /**
     * Download progress in percent by song, shown on its row until it reaches 100.
     */
    private HashMap<Song, Integer> downloadProgress = new HashMap<Song, Integer>();

    /**
     * Only records the value; the row changes when it is next bound, for example after
     * notifyDataSetChanged. Entries are never removed, so a finished song stays in the map with
     * its bar hidden.
     */
    public void updateProgress(Song songDonwload, int progress) {
        downloadProgress.put(songDonwload, progress);
    }
}
