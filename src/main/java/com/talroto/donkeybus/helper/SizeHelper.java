/*
 * View size helpers. One sets a ListView's height to the total of its rows so that every row shows
 * inside a scrolling parent. The other converts dp to pixels.
 */
package com.talroto.donkeybus.helper;

import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class SizeHelper {

	/**
	 * ScrollView里的ListView只显示一行，按所有行的高度设置它的高度
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		// Before layout the list's width is 0, so rows are then measured with no width limit.
		int widthSpec = MeasureSpec.makeMeasureSpec(listView.getWidth(),
				listView.getWidth() > 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED);
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(widthSpec, MeasureSpec.UNSPECIFIED);
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Example: 3 rows of 40 px with a 2 px divider give 120 + 2 × 2 = 124. An empty adapter
		// gives 0.
		params.height = totalHeight + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
		listView.setLayoutParams(params);
	}

	public static Integer dp2px(Context context, float dp) {
		// Adding 0.5 before the cast rounds the result: 15 dp at density 1.5 is 22.5, plus 0.5
		// gives 23 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
