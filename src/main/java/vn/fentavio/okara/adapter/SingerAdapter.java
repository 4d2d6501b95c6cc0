/*
 * Binds Singer items to rows built from listitem_singer, showing the name in upper case and an
 * avatar loaded by Picasso. ArrayAdapter holds the same list passed to the constructor and
 * supplies getCount and getItem from it. Each row is inflated once with its views kept in a
 * ViewHolder tag. Only a tap on the rl_bg view, not the whole row, reaches the IOnSingerClick
 * listener set with setIOnSingerClick, and with none set it does nothing.
 */
package vn.fentavio.okara.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import vn.fentavio.okara.R;
import vn.fentavio.okara.model.Singer;

public class SingerAdapter extends ArrayAdapter<Singer> {
    private Context mContext;
    private ArrayList<Singer> singers;
    private IOnSingerClick mIOnSingerClick;
    private int firstVisiblePercent;
    private int firstVisible;

    public SingerAdapter(Context context, ArrayList<Singer> singers) {
        // ArrayAdapter keeps this list itself, so its add, remove and clear act on the same list
        // stored in singers.
        super(context, R.layout.listitem_singer, singers);
        this.mContext = context;
        this.singers = singers;
    }

    public class ViewHolder {
        public TextView tvSinger;
        public ImageView imvAvatar;
        public RelativeLayout rlBg;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so the root's layout_ parameters in the XML are not
            // applied.
            convertView = inflater.inflate(R.layout.listitem_singer, null);
            viewHolder = new ViewHolder();
            viewHolder.tvSinger = (TextView) convertView.findViewById(R.id.tv_singer_name);
            viewHolder.imvAvatar = (ImageView) convertView.findViewById(R.id.avatar);
            viewHolder.rlBg = (RelativeLayout) convertView.findViewById(R.id.rl_bg);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Guards a position past the end: with 5 singers, position 5 gives 6 > 5 and the row is
        // returned with whatever it last showed.
        if (this.getCount() == 0 || (position + 1) > this.getCount()) {
            return convertView;
        }
        final Singer item = getItem(position);
        // A null title throws here; upper-casing uses the default locale.
        viewHolder.tvSinger.setText(item.getTitle().toUpperCase());

        // The singer placeholder shows while loading and the no-photo drawable on a failed load.
        Picasso.with(mContext).load(item.getImage())
                .placeholder(R.drawable.bg_placeholder_singer)
                .error(R.drawable.bg_placeholder_nophoto_singer).into(viewHolder.imvAvatar);

        // Set again on each bind so a recycled row reports the Singer it shows now.
        viewHolder.rlBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mIOnSingerClick != null) {
                    mIOnSingerClick.onClickSinger(item);
                }
            }
        });

        return convertView;
    }

    public interface IOnSingerClick {
        public void onClickSinger(Singer singer);
    }

    public void setIOnSingerClick(IOnSingerClick mIOnSingerClick) {
        this.mIOnSingerClick = mIOnSingerClick;
    }

    public void setFisrtVisible(int first, int top) {
        this.firstVisible = first;
        this.firstVisiblePercent = top;
    }
}
