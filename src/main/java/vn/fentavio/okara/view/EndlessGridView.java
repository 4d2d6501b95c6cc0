/*
 * A GridView that asks a listener for more items once its last row comes into view. init makes the
 * grid its own scroll listener, and each callback is passed first to a listener the caller may
 * set. onScroll starts a load when the visible range reaches the total count, unless a load is
 * already running or setEnded(true) has been called. onLoadMore marks a load as running, and the
 * caller must call onLoadMoreComplete before the next load can start.
 */
package vn.fentavio.okara.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

import vn.fentavio.okara.lib.XLog;

public class EndlessGridView extends GridView implements
		AbsListView.OnScrollListener {
	private static final String TAG = EndlessGridView.class.getSimpleName();
	private LayoutInflater inflater;
	private ProgressBar progressBarLoading;

	private AbsListView.OnScrollListener onScrollListener;
	private OnLoadMoreListener onLoadMoreListener;

	private boolean isLoading = false;
	private boolean ended;
	private int currentScrollState;

	public EndlessGridView(Context context) {
		super(context);

		init(context);
	}

	public EndlessGridView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public EndlessGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	private void init(Context context) {
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Registered through super, because the override below only stores the caller's listener
		// and would never attach the grid to scroll events.
		super.setOnScrollListener(this);
	}

	// A grid takes no footer, so it has no bar of its own: progressBarLoading stays null.
	public void showProgressBar(boolean visible) {
		if (progressBarLoading != null) {
			progressBarLoading.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
	}

	/**
	 * Stores the caller's listener instead of replacing the grid as the scroll listener, so paging
	 * keeps working while onScroll and onScrollStateChanged forward each event.
	 */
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
				// With first 8, visible 4 and total 12, the sum 12 reaches the total and a load
				// starts; with a total of 13 it waits. A call with all three at zero also counts
				// as the end.
				boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
				if (!isLoading && loadMore) {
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
	 * Sets isLoading before calling the listener, so onScroll calls made while the listener works
	 * start no second load.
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
	 * Until this is called, onScroll starts no further load.
	 */
	public void onLoadMoreComplete() {
		isLoading = false;
		showViews(false);
	}

	public boolean isEnded() {
		return ended;
	}

	/**
	 * True stops scrolling from starting loads; false lets it start them again.
	 */
	public void setEnded(boolean ended) {
		this.ended = ended;
	}

	public interface OnLoadMoreListener {
		public void onLoadMore();
	}

	// The grid has no footer view, so there is nothing to show or hide
	private void showViews(boolean show) {
	}
}
