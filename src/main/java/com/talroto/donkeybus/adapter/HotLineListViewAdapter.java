/*
 * Fills one row per hot-route map with start and end times, station names, price, discount and a
 * bottom line, reusing a recycled row's views through a holder stored in the view tag. Values are
 * Objects and pass through String.valueOf, so a missing key shows as the text null instead of
 * failing. The holder's id is rewritten on every bind, so it always matches the row currently
 * shown.
 */
package com.talroto.donkeybus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talroto.donkeybus.R;

import java.util.List;
import java.util.Map;

/**
 * 主界面热门路线信息显示所需要的适配器
 */
public class HotLineListViewAdapter extends BaseAdapter {

	private Context context;// 上下文对象
	private List<Map<String, Object>> data;// 适配器中需要显示的数据
	private LayoutInflater layoutInflater;// 用来进行布局文件的加载

	public HotLineListViewAdapter(Context context,
			List<Map<String, Object>> data) {
		this.context = context;
		this.data = data;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a fresh row inflates the layout and looks up its views; the holder is then tagged
		// onto the view so that later calls with that recycled view skip findViewById.
		HotLine hotLine;
		if (convertView == null) {
			hotLine = new HotLine();
			convertView = layoutInflater.inflate(R.layout.line_item, null);
			hotLine.startTime = (TextView) convertView
					.findViewById(R.id.lineItem_startTime);
			hotLine.endTime = (TextView) convertView
					.findViewById(R.id.lineItem_endTime);
			hotLine.startLocation = (TextView) convertView
					.findViewById(R.id.lineItem_startLocation);
			hotLine.endLocation = (TextView) convertView
					.findViewById(R.id.lineItem_endLocation);
			hotLine.money = (TextView) convertView
					.findViewById(R.id.lineItem_money);
			hotLine.discount = (TextView) convertView
					.findViewById(R.id.lineItem_discount);
			hotLine.bottom = (TextView) convertView
					.findViewById(R.id.lineItem_bottom);

			convertView.setTag(hotLine);
		} else {
			hotLine = (HotLine) convertView.getTag();
		}

		hotLine.id = String.valueOf(data.get(position).get("id"));
		hotLine.startTime.setText(String.valueOf(data.get(position).get(
				"startDate")));
		hotLine.endTime.setText(String
				.valueOf(data.get(position).get("endDate")));
		hotLine.startLocation.setText(String.valueOf(data.get(position).get(
				"stationNameStart")));
		hotLine.endLocation.setText(String.valueOf(data.get(position).get(
				"stationNameEnd")));
		// A price of 30 displays as 30 followed by a fixed suffix, and the discount likewise gets
		// a currency sign appended after the number.
		hotLine.money
				.setText(String.valueOf(data.get(position).get("price")) + "元折后");

		hotLine.discount.setText(String.valueOf(data.get(position).get(
				"discount")) + "￥");

		hotLine.bottom.setText(String.valueOf(data.get(position).get("bottom")));

		return convertView;
	}

	/**
	 * Row holder; id stores the map's id as text, so a numeric id is kept through String.valueOf.
	 */
	public class HotLine {
		public String id;
		public TextView startTime;
		public TextView endTime;
		public TextView startLocation;
		public TextView endLocation;
		public TextView money;
		public TextView discount;
		public TextView bottom;
	}

}
