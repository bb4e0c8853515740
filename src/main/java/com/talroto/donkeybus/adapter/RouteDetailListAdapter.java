/*
 * Lists the stations of a route, one text row per station map. Each row has a left icon chosen by
 * station type and a shared right arrow. Recycled rows reuse a holder from the view tag, and both
 * the icon and the text are reset on every bind.
 */
package com.talroto.donkeybus.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talroto.donkeybus.R;

import java.util.List;
import java.util.Map;

/**
 * 线路详情界面中所需要的适配器
 */
public class RouteDetailListAdapter extends BaseAdapter {

	private Context context;// 上下文对象
	private List<Map<String, String>> data;// 要显示的线路信息
	private LayoutInflater layoutInflater;// 用来进行布局文件的加载
	private Drawable arrowRight;// 每个站点右边的小箭头

	public RouteDetailListAdapter(Context context,
			List<Map<String, String>> data) {
		this.context = context;
		this.data = data;
		layoutInflater = LayoutInflater.from(context);
		// Loaded once and handed to every row, so all rows share this one Drawable instance.
		arrowRight = context.getResources().getDrawable(R.drawable.arrow_right);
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
		RouteDetailItem routeDetail;
		if (convertView == null) {
			routeDetail = new RouteDetailItem();
			convertView = layoutInflater.inflate(
					R.layout.searchbusinfo_leftview_item, null);
			routeDetail.textView = (TextView) convertView
					.findViewById(R.id.searchbusinfo_left_item);

			convertView.setTag(routeDetail);
		} else {
			routeDetail = (RouteDetailItem) convertView.getTag();
		}
		
		// stationType "1" picks the start icon, "2" the end icon, and any other value the plain
		// location icon; a missing stationType throws on equals.
		Integer imgId = R.drawable.cehua_location;
		
		if(data.get(position).get("stationType").equals("1")){
			imgId = R.drawable.cehua_location_start;
		}else if(data.get(position).get("stationType").equals("2")){
			imgId = R.drawable.cehua_location_end;
		}
		
		routeDetail.id = data.get(position).get("id");
		Drawable d = convertView.getResources().getDrawable(imgId);
		// Both drawables keep their intrinsic size, with the icon on the left, the arrow on the
		// right, and nothing above or below.
		routeDetail.textView.setCompoundDrawablesWithIntrinsicBounds(d,null,arrowRight,null);
		routeDetail.textView.setText(data.get(position).get("stationName"));
		return convertView;
	}

	public class RouteDetailItem {
		public String id;
		public TextView textView;
	}
}
