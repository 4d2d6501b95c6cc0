/*
 * Binds a list of Category items to rows built from listitem_category, each showing the item's
 * title and an image loaded by Picasso. Each row is inflated once, and its two views are cached in
 * a ViewHolder stored as the row's tag, so a recycled row is only rebound. A tap on a row passes
 * that row's Category to the CategoryAdapterCallback set by setCategoryAdapterCallback, and with
 * none set a tap does nothing.
 */
package vn.fentavio.okara.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import vn.fentavio.okara.R;
import vn.fentavio.okara.model.Category;

public class CategoryAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    Context mContext;
    /**
     * The constructor always replaces this empty list with the caller's list, not a copy, so
     * getCount and getItem follow later changes to it; a null list makes getCount throw.
     */
    ArrayList<Category> listCategory = new ArrayList<>();
    CategoryAdapterCallback categoryAdapterCallback;

    public CategoryAdapter(Context context, ArrayList<Category> list) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        listCategory = list;
    }

    @Override
    public int getCount() {
        return listCategory.size();
    }

    @Override
    public Category getItem(int pos) {
        return listCategory.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // The id is the position, so an id names a different Category once the list is reordered.
        return pos;
    }

    class ViewHolder {
        ImageView icon;
        TextView txt;

    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // With a null parent the root's layout_ attributes in the XML are not applied.
            convertView = mInflater.inflate(R.layout.listitem_category, null);

            holder.txt = (TextView) convertView.findViewById(R.id.tv_category);
            holder.icon = (ImageView) convertView.findViewById(R.id.imv_category);
            convertView.setTag(holder);
        } else {
            // A recycled row keeps the holder made when it was first inflated, so findViewById
            // runs once per row.
            holder = (ViewHolder) convertView.getTag();
        }

        final Category item = getItem(pos);
        holder.txt.setText(item.getTitle());

        // Picasso shows the placeholder while loading and the no-photo drawable if the load fails;
        // a new request into the same ImageView replaces the one a recycled row had started.
        Picasso.with(mContext).load(item.getImage()).error(R.drawable.bg_placeholder_nophoto_collection)
                .placeholder(R.drawable.bg_placeholder_collection).into(holder.icon);
        // The listener is set again on each bind, so a recycled row reports the Category it shows
        // now and not the one it was built for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (categoryAdapterCallback != null) {
                    categoryAdapterCallback.onClickCategory(item);
                }
            }
        });

        return convertView;
    }

    public interface CategoryAdapterCallback {
        public void onClickCategory(Category category);

    }

    public void setCategoryAdapterCallback(CategoryAdapterCallback categoryAdapterCallback) {
        this.categoryAdapterCallback = categoryAdapterCallback;
    }
}
