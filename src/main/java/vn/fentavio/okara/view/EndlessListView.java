/*
 * A ListView that shows a loading footer and asks a listener for more rows when the user scrolls
 * to the end. init inflates the footer with its progress bar, adds it to the list and makes the
 * list its own scroll listener, passing each callback on to a listener the caller may set.
 * onScroll starts a load only while a scroll is under way, the last item is visible, no load is
 * running and setEnded(true) has not been called. When every item already fits on screen, it hides
 * the footer instead. onLoadMore shows the footer and marks a load as running, and the caller must
 * call onLoadMoreComplete afterwards to clear the flag and hide the footer.
 */
package vn.fentavio.okara.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import vn.fentavio.okara.R;
import vn.fentavio.okara.lib.XLog;

public class EndlessListView extends ListView implements
		AbsListView.OnScrollListener {
	private static final String TAG = EndlessListView.class.getSimpleName();
	private LayoutInflater inflater;
	private RelativeLayout footerView;
	private ProgressBar progressBarLoading;

	private AbsListView.OnScrollListener onScrollListener;
	private OnLoadMoreListener onLoadMoreListener;

	private boolean isLoading = false;
	private boolean ended;
	/**
	 * Starts at 0, which is SCROLL_STATE_IDLE, so no load begins before the first real scroll.
	 */
	private int currentScrollState;

	public EndlessListView(Context context) {
		super(context);

		init(context);
	}

	public EndlessListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public EndlessListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	private void init(Context context) {
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated with the list as parent but not attached, so the layout params fit the list
		// while addFooterView does the attaching.
		footerView = (RelativeLayout) inflater.inflate(
				R.layout.listitem_load_more, this, false);
		progressBarLoading = (ProgressBar) footerView
				.findViewById(R.id.listitem_load_more_progressbar);
		// The footer is added before any adapter is set. Older platform versions reject
		// addFooterView after setAdapter. It is not selectable: a tap or a selection on it is no row.
		addFooterView(footerView, null, false);
		setFooterDividersEnabled(false);
		// Through super, because the override below only stores a caller's listener.
		super.setOnScrollListener(this);
	}

	/**
	 * Only toggles the bar inside the footer; showViews shows or hides the footer itself.
	 */
	public void showProgressBar(boolean visible) {
		progressBarLoading.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
	}

	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		this.onLoadMoreListener = onLoadMoreListener;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (onScrollListener != null) {
			onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}

		if (onLoadMoreListener != null) {
			if (!ended) {
				// if the set of visible items is the same
				// as the set of all items do not paginate
				if (visibleItemCount == totalItemCount && !isLoading) {
					// With 5 rows all on screen, visible and total are both 5, so the footer is
					// hidden and no load starts.
					showViews(false);
					return;
				}

				boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
				// The idle check lets a load start only during a touch scroll or fling, not from
				// onScroll calls made while the list is at rest, such as after the data changes.
				if (!isLoading && loadMore
						&& currentScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					onLoadMore();
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.currentScrollState = scrollState;

		if (this.onScrollListener != null) {
			this.onScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	/**
	 * Shows the footer and sets isLoading before calling the listener, so scroll events during the
	 * listener's work start no second load.
	 */
	public void onLoadMore() {
		XLog.d(TAG, "onLoadMore");

		showViews(true);

		isLoading = true;

		if (onLoadMoreListener != null) {
			onLoadMoreListener.onLoadMore();
		}
	}

	/**
	 * The caller must call this after each load, or onScroll never starts another.
	 */
	public void onLoadMoreComplete() {
		isLoading = false;
		showViews(false);
	}

	public boolean isEnded() {
		return ended;
	}

	public void setEnded(boolean ended) {
		this.ended = ended;
	}

	public interface OnLoadMoreListener {
		public void onLoadMore();
	}

	/**
	 * GONE rather than INVISIBLE, so the hidden footer takes no space at the end of the list.
	 */
	private void showViews(boolean show) {
		if (show) {
			footerView.setVisibility(View.VISIBLE);
		} else {
			footerView.setVisibility(View.GONE);
		}
	}
}
