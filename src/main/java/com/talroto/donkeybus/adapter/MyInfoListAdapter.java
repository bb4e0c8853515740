/*
 * Shows a menu-style list where each map gives an image resource id and a content value, reusing
 * recycled rows through a holder kept in the view tag.
 */
package com.talroto.donkeybus.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talroto.donkeybus.R;

import java.util.List;
import java.util.Map;

public class MyInfoListAdapter extends BaseAdapter {

	private Context context;// 上下文对象
	/**
	 * Each map's image value must be an Integer resource id, because getView casts it, so a
	 * missing or non-Integer value throws; content goes through String.valueOf, so a missing value
	 * shows as null.
	 */
	private List<Map<String, Object>> data;// 适配器中需要显示的数据
	private LayoutInflater layoutInflater;
	private Drawable arrowRight;

	public MyInfoListAdapter(Context context, List<Map<String, Object>> data) {
		this.context = context;
		this.data = data;
		layoutInflater = LayoutInflater.from(context);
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
		MyInfo myInfo;
		if (convertView == null) {
			myInfo = new MyInfo();
			convertView = layoutInflater
					.inflate(R.layout.myinfo_listitem, null);
			myInfo.image = (ImageView) convertView
					.findViewById(R.id.myinfo_item_img);
			myInfo.textView = (TextView) convertView
					.findViewById(R.id.myinfo_item_text);
			convertView.setTag(myInfo);
		} else {
			myInfo = (MyInfo) convertView.getTag();
		}
		Drawable d = convertView.getResources().getDrawable(
				(Integer) data.get(position).get("image"));
		// The image is set as the ImageView's background rather than its source, so it stretches
		// to fill the view's bounds.
		myInfo.image.setBackgroundResource((Integer) data.get(position).get(
				"image"));

		myInfo.textView.setText(String.valueOf(data.get(position)
				.get("content")));
		return convertView;
	}

	public class MyInfo {
		public ImageView image;
		public TextView textView;
	}

}
