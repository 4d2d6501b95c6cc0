/*
 * Fills list rows for recorded songs. Each row shows the record's title, whether it is playing
 * with its elapsed time, and the actions its state allows: share, remix, re-upload, stop, delete
 * or a progress indicator. getView resets a row's visibilities for the item at that position, then
 * attaches click handlers that pass the item to the IOnSongClick callback given to
 * setIOnSongClick. The adapter shares its song list with the caller and changes the playing flags
 * in it when a title is tapped. setTime only stores the elapsed time, which appears on the playing
 * row at the next redraw.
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
import vn.fentavio.okara.lib.StringHelper;
import vn.fentavio.okara.model.SongRecord;

public class SongRecordAdapter extends ArrayAdapter<SongRecord> {
    /**
     * Kept as the row view's tag, but getView looks every view up again on each call and
     * overwrites these fields, so the holder only groups them during one call.
     */
    public class ViewHolder {
        public TextView lblSong;
        public TextView tvTime;
        public LinearLayout llReMix;
        public LinearLayout llShare;
        public LinearLayout llReMixShare;
        public LinearLayout llStop;
        public TextView tvReUpReMix;
        public TextView tvBtnDelete;
        public LinearLayout llProccess;
        public LinearLayout llReup;
        public View line2;
        public View line1;
    }

    private Context mContext;
    /**
     * Same list passed to the superclass. getCount reads its size directly and the title click
     * handler walks it to clear playing flags, so changes the caller makes to it appear after
     * notifyDataSetChanged.
     */
    private ArrayList<SongRecord> songs;
    private IOnSongClick mIOnSongClick;
    /**
     * Value handed to StringHelper.convertMilisecondsToTimeString for the playing row; it starts
     * at 0 until setTime is called.
     */
    private int time = 0;

    public SongRecordAdapter(Context context, ArrayList<SongRecord> songs) {
        super(context, R.layout.listitem_song, songs);
        mContext = context;
        this.songs = songs;
    }

    @Override
    public int getCount() {
        return songs.size();
    }

    /**
     * Stores the value without refreshing the list; call notifyDataSetChanged afterwards for the
     * playing row to show it.
     */
    public void setTime(int time) {
        this.time = time;
    }

    public void updateProgress(SongRecord songDonwload, int progress) {

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listitem_song_record, null);
            holder = new ViewHolder();
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Positions at or past the end of the list return the row without binding; with 3 songs,
        // position 3 gives 3 + 1 > 3 and returns early.
        if (getCount() == 0 || position + 1 > getCount()) {
            return convertView;
        }
        final SongRecord item = getItem(position);
        holder.lblSong = (TextView) convertView.findViewById(R.id.tv_title);
        holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);

        holder.llReMix = (LinearLayout) convertView.findViewById(R.id.ll_remix);
        holder.llReup = (LinearLayout) convertView.findViewById(R.id.ll_reup);

        holder.llShare = (LinearLayout) convertView.findViewById(R.id.ll_share);
        holder.llStop = (LinearLayout) convertView.findViewById(R.id.ll_stop);
        holder.tvBtnDelete = (TextView) convertView.findViewById(R.id.tv_deletel);
        holder.llProccess = (LinearLayout) convertView.findViewById(R.id.ll_proccess);
        holder.llReMixShare = (LinearLayout) convertView.findViewById(R.id.ll_mixuperror_share);
        holder.line1 = convertView.findViewById(R.id.line_1);
        holder.line2 = convertView.findViewById(R.id.line_2);

        if (item.getTitle() != null) {
            holder.lblSong.setText(item.getTitle().toUpperCase());
        }

        holder.lblSong.setTextColor(mContext.getResources().getColor(R.color.white));

        // Every optional control is hidden first because a recycled row keeps the visibilities
        // left by the item it showed before; the branches below then switch on what this item
        // needs.
        holder.llReMix.setVisibility(View.GONE);
        holder.llShare.setVisibility(View.GONE);
        holder.llReup.setVisibility(View.GONE);

        holder.line1.setVisibility(View.GONE);
        holder.line2.setVisibility(View.GONE);
        holder.tvBtnDelete.setVisibility(View.GONE);
        holder.llProccess.setVisibility(View.GONE);

        // A playing record shows the stop control and the time from setTime instead of the
        // remix/share group.
        if (item.isPlaying()) {
            holder.llReMixShare.setVisibility(View.GONE);
            holder.llStop.setVisibility(View.VISIBLE);
            holder.line1.setVisibility(View.VISIBLE);
            holder.tvTime.setText(StringHelper.convertMilisecondsToTimeString(time));
        } else {
            holder.llReMixShare.setVisibility(View.VISIBLE);
            holder.llStop.setVisibility(View.GONE);
        }

        // The state picks one action set, each with delete and both divider lines: mixed shows
        // share, mix error shows remix and upload error shows re-upload. Any other state shows the
        // progress group only when the record is not playing.
        int state = item.getState();

        if (state == SongRecord.IS_MIXED) {
            holder.llShare.setVisibility(View.VISIBLE);
            holder.line1.setVisibility(View.VISIBLE);
            holder.line2.setVisibility(View.VISIBLE);
            holder.tvBtnDelete.setVisibility(View.VISIBLE);
        } else if (state == SongRecord.IS_MIX_ERROR) {
            holder.llReMix.setVisibility(View.VISIBLE);
            holder.line1.setVisibility(View.VISIBLE);
            holder.tvBtnDelete.setVisibility(View.VISIBLE);
            holder.line2.setVisibility(View.VISIBLE);

        } else if (state == SongRecord.IS_UPDATE_ERROR) {
            holder.llReup.setVisibility(View.VISIBLE);
            holder.line1.setVisibility(View.VISIBLE);
            holder.tvBtnDelete.setVisibility(View.VISIBLE);
            holder.line2.setVisibility(View.VISIBLE);

        } else {
            if (item.isPlaying()) {
                holder.line2.setVisibility(View.GONE);
                holder.llProccess.setVisibility(View.GONE);
            } else {
                holder.line2.setVisibility(View.VISIBLE);
                holder.llProccess.setVisibility(View.VISIBLE);
            }
        }

        // Tapping the title of a song that is not playing reports it, clears the playing flag on
        // every song in the list and sets it on this one. After this path one song is flagged, and
        // the redraw moves the stop control and time onto its row. Taps on the playing song, or
        // with no callback set, do nothing.
        holder.lblSong.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (!item.isPlaying() && SongRecordAdapter.this.mIOnSongClick != null) {
                    SongRecordAdapter.this.mIOnSongClick.onClickSong(item);
                    for (SongRecord song : songs) {
                        song.setPlaying(false);
                    }
                    item.setPlaying(true);
                    SongRecordAdapter.this.notifyDataSetChanged();
                }
            }
        });

        // The remaining handlers pass the row's item to the matching callback and change no state
        // themselves; each does nothing when no callback is set.
        holder.llReMix.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (SongRecordAdapter.this.mIOnSongClick != null) {
                    SongRecordAdapter.this.mIOnSongClick.OnClickReMix(item);
                }
            }
        });

        holder.llShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (SongRecordAdapter.this.mIOnSongClick != null) {
                    SongRecordAdapter.this.mIOnSongClick.onClickShareFB(item);
                }
            }
        });

        holder.llReup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (SongRecordAdapter.this.mIOnSongClick != null) {
                    SongRecordAdapter.this.mIOnSongClick.onClickReUp(item);
                }
            }
        });

        holder.llStop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (SongRecordAdapter.this.mIOnSongClick != null) {
                    SongRecordAdapter.this.mIOnSongClick.onClickStop(item);
                }
            }
        });

        holder.tvBtnDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (SongRecordAdapter.this.mIOnSongClick != null) {
                    SongRecordAdapter.this.mIOnSongClick.onClickDelete(item);
                }
            }
        });

        return convertView;
    }

    /**
     * Receives the SongRecord of the row whose control was tapped, with one method per control.
     */
    public interface IOnSongClick {
        public void onClickSong(SongRecord song);

        public void OnClickReMix(SongRecord song);

        public void onClickShareFB(SongRecord song);

        public void onClickStop(SongRecord song);

        public void onClickDelete(SongRecord song);

        public void onClickReUp(SongRecord song);
    }

    /**
     * Replaces any earlier callback; passing null makes every row click do nothing.
     */
    public void setIOnSongClick(IOnSongClick mIOnSongClick) {
        this.mIOnSongClick = mIOnSongClick;
    }
}
