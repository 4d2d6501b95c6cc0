/*
 * Shows local image files, given as paths, in a grid of 200 by 200 center-cropped thumbnails,
 * marking each path that also appears in the selected list. Rows are inflated from item_image once
 * and their two ImageViews cached in a ViewHolder tag. A tap passes the row's path to the
 * ImageAdapterCallback set with setImageAdapterCallback; items are reached through that path
 * rather than getItem, which returns null. Both lists are held by reference, so changes made to
 * them by the caller show on the next bind.
 */
package vn.fentavio.okara.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import vn.fentavio.okara.R;

public class ImageAdapter extends BaseAdapter {
    private static final String TAG = ImageAdapter.class.getSimpleName();
    private Context mContext;
    private LayoutInflater mInflater;
    private List<String> mListImage = new ArrayList<>();
    private List<String> mListImageSelected = new ArrayList<>();
    ImageAdapterCallback imageAdapterCallback;

    public ImageAdapter(Context c, List<String> images, ArrayList<String> mListImageSelected) {
        mContext = c;
        mInflater = LayoutInflater.from(mContext);
        // A null image list leaves the empty list in place, so getCount returns 0 and no rows are
        // drawn.
        if (images != null) {
            mListImage = images;
        }
        // Kept without a null check; a null selected list makes getView throw when it loops over
        // it.
        this.mListImageSelected = mListImageSelected;
    }

    public int getCount() {
        return mListImage.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final String item = mListImage.get(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_image, null);
            holder = new ViewHolder();
            holder.img = (ImageView) convertView.findViewById(R.id.img);
            holder.imgSelect = (ImageView) convertView.findViewById(R.id.imv_select);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        File file = new File(item);
        // Resizing to 200 by 200 before centerCrop decodes a small bitmap instead of the full
        // file; a missing or unreadable file shows the photo placeholder.
        Picasso.with(mContext).load(file).placeholder(R.drawable.bg_placeholder_photos)
                .error(R.drawable.bg_placeholder_photos).resize(200, 200).centerCrop().into(holder.img);

        // Hidden first because a recycled row may still show the mark of the path it had before;
        // the loop then shows it on the first exact match, so with three selected paths a row
        // makes at most three comparisons.
        holder.imgSelect.setVisibility(View.GONE);
        for (String itemSelect : mListImageSelected) {
            if (item.equals(itemSelect)) {
                holder.imgSelect.setVisibility(View.VISIBLE);
                break;
            }
        }

        // Set on each bind so a recycled row reports the path it shows now.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (imageAdapterCallback != null) {
                    imageAdapterCallback.onClickImage(item);
                }
            }
        });

        return convertView;
    }

    class ViewHolder {
        ImageView img;
        ImageView imgSelect;
    }

    public interface ImageAdapterCallback {
        void onClickImage(String path);
    }

    public void setImageAdapterCallback(ImageAdapterCallback imageAdapterCallback) {
        this.imageAdapterCallback = imageAdapterCallback;
    }
}
