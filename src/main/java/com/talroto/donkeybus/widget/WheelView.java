/*
 * Vertical picker built on ScrollView. setItems fills one LinearLayout with a row for each item,
 * placed between two blank rows, all 40 dp high. A selection, by tapping a row or letting a drag
 * settle, colours that row black and the others gray. It then scrolls so the row sits one row
 * below the top and informs the listener. After the finger lifts, a polling Runnable waits for the
 * scroll to stop before snapping to the nearest item.
 */
package com.talroto.donkeybus.widget;

import java.util.List;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 滚轮选择器：显示三行，中间一行是选中项。滚动停下或点击某项时回调onSelected
 */
public class WheelView extends ScrollView {

	public interface OnWheelViewListener {
		void onSelected(int selectedIndex, String item);
	}

	private LinearLayout views;
	private List<String> items;
	private int itemHeight;
	private int lastScrollY;
	private OnWheelViewListener onWheelViewListener;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVerticalScrollBarEnabled(false);
		// 40 dp in pixels: at density 2, each row is 80 px.
		itemHeight = (int) (40 * getResources().getDisplayMetrics().density);
		views = new LinearLayout(context);
		views.setOrientation(LinearLayout.VERTICAL);
		addView(views);
	}

	public void setItems(List<String> list) {
		items = list;
		views.removeAllViews();
		// 首尾各加一行空白，使第一项和最后一项能滚到中间
		for (int i = -1; i <= list.size(); i++) {
			TextView tv = new TextView(getContext());
			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(18);
			if (i >= 0 && i < list.size()) {
				tv.setText(list.get(i));
				final int index = i;
				tv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						select(index);
					}
				});
			}
			views.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
		}
	}

	public void setSeletion(final int position) {
		for (int i = 0; i < views.getChildCount(); i++) {
			((TextView) views.getChildAt(i)).setTextColor(i == position + 1 ? Color.BLACK : Color.GRAY);
		}
		// Posted so that the scroll happens on a later turn of the UI thread, after the current
		// call returns.
		post(new Runnable() {
			@Override
			public void run() {
				// An item's row top is (position + 1) rows down, so scrolling by position rows
				// leaves it one row below the top. With 80 px rows, position 2 scrolls to 160.
				smoothScrollTo(0, position * itemHeight);
			}
		});
	}

	public void setOnWheelViewListener(OnWheelViewListener onWheelViewListener) {
		this.onWheelViewListener = onWheelViewListener;
	}

	private void select(int index) {
		setSeletion(index);
		if (onWheelViewListener != null) {
			onWheelViewListener.onSelected(index, items.get(index));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			// -1 is below any scroll offset, so the first check always sees movement and polls
			// again.
			lastScrollY = -1;
			post(checkStopped);
		}
		return super.onTouchEvent(ev);
	}

	/** 滚动停下后对齐到最近的一项并回调 */
	private final Runnable checkStopped = new Runnable() {
		@Override
		public void run() {
			if (getScrollY() != lastScrollY) {
				lastScrollY = getScrollY();
				// Polls every 50 ms until two checks in a row see the same offset.
				postDelayed(this, 50);
			} else if (items != null && !items.isEmpty()) {
				// Example: stopping at 130 px with 80 px rows gives 1.625, which rounds to 2. The
				// index is capped at the last item.
				select(Math.min(Math.round((float) lastScrollY / itemHeight), items.size() - 1));
			}
		}
	};
}
