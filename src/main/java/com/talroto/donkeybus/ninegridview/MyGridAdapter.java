/*
 * Supplies a grid with three fixed menu cells. Each cell is an icon and a name, taken from two
 * parallel arrays by position. getItem returns the name, and the item id is the position.
 */
package com.talroto.donkeybus.ninegridview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talroto.donkeybus.R;

/**
 * 首页菜单：0拼车，1周边游，2包车
 */
public class MyGridAdapter extends BaseAdapter {

	/**
	 * Must keep the same order and length as names: getCount reads this array, and getView indexes
	 * both arrays.
	 */
	private static final int[] icons = { R.drawable.dkapp_carpool, R.drawable.dkapp_zb, R.drawable.dkapp_bc };
	private static final String[] names = { "拼车", "周边游", "包车" };
	private Context context;

	public MyGridAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return icons.length;
	}

	@Override
	public Object getItem(int position) {
		return names[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled cell is reused as it is; only its icon and text are set again below.
			convertView = LayoutInflater.from(context).inflate(R.layout.grid_item, parent, false);
		}
		((ImageView) convertView.findViewById(R.id.iv_item)).setImageResource(icons[position]);
		// grid_item的第二个子控件是名称
		((TextView) ((ViewGroup) convertView).getChildAt(1)).setText(names[position]);
		return convertView;
	}
}
