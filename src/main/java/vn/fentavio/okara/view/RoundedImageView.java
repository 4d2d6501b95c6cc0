/*
 * Extends ImageView with only the layout-inflation constructor and adds no behaviour of its own.
 */
package vn.fentavio.okara.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The avatar's image view.
 */
public class RoundedImageView extends ImageView {
    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
