/*
 * Adds load-more to the pull-to-refresh layout. On first layout it adopts a ListView child and
 * becomes that list's scroll listener. It records the finger's raw Y on every touch. After an
 * upward drag of at least the touch slop, with the last row visible, it calls onLoad once and
 * marks itself loading. The caller ends a load with setLoading(false) and can block further loads
 * with setCanLoad(false).
 */
package com.talroto.donkeybus.utils;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * 下拉刷新，并且在列表到底后上拉时加载更多
 */
public class SwipeRefreshUtil extends SwipeRefreshLayout implements AbsListView.OnScrollListener {

	public interface OnLoadListener {
		void onLoad();
	}

	private final int touchSlop;
	private ListView listView;
	private OnLoadListener onLoadListener;
	private float downY, lastY;
	private boolean loading = false;
	private boolean canLoad = true;

	public SwipeRefreshUtil(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Touch slop in pixels for this display. Upward moves shorter than this are not treated as
		// a pull.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// 找到包着的ListView
		if (listView == null && getChildCount() > 0 && getChildAt(0) instanceof ListView) {
			listView = (ListView) getChildAt(0);
			listView.setOnScrollListener(this);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Positions are recorded before the event is passed on, so tracking still works when the
		// list consumes the touch.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = lastY = event.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			lastY = event.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			lastY = event.getRawY();
			loadMoreIfNeeded();
			break;
		}
		return super.dispatchTouchEvent(event);
	}

	/** 上拉、列表已到底、允许加载且不在加载中时加载更多 */
	private void loadMoreIfNeeded() {
		// Example: with a slop of 8 px, a finger down at 500 and up at 480 gives 20, which passes.
		// A downward drag gives a negative value and returns here.
		if (listView == null || onLoadListener == null || !canLoad || loading || downY - lastY < touchSlop) {
			return;
		}
		int count = listView.getAdapter() == null ? 0 : listView.getAdapter().getCount();
		// Loads only when the adapter's last row is on screen: with 10 rows, the last visible
		// position must be 9.
		if (count > 0 && listView.getLastVisiblePosition() == count - 1) {
			setLoading(true);
			onLoadListener.onLoad();
		}
	}

	public void setOnLoadListener(OnLoadListener onLoadListener) {
		this.onLoadListener = onLoadListener;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
		if (!loading) {
			// Zeroing both positions makes the drag distance 0, so onScroll cannot start another
			// load until the next touch records a new drag.
			downY = lastY = 0;
		}
	}

	public void setCanLoad(boolean canLoad) {
		this.canLoad = canLoad;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// 手指还在上拉时滚到底部也加载
		loadMoreIfNeeded();
	}
}
