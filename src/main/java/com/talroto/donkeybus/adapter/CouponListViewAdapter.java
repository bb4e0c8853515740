/*
 * Shows one row per coupon map, fills five text fields from the map's string values, and greys the
 * whole row when the coupon does not fit the current order. getView inflates a row only when no
 * recycled row is passed in. It keeps the row's views and their layout text colours in a holder
 * stored as the view tag. Every call rebinds both text and colours for the given position. The
 * list is held by reference, so changes to it show once the adapter is notified.
 */
package com.talroto.donkeybus.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talroto.donkeybus.R;

import java.util.List;
import java.util.Map;

/**
 * 优惠券信息适配器
 */
public class CouponListViewAdapter extends BaseAdapter {

	private Context context;// 上下文对象
	/**
	 * Each map must hold orderType, type, id, cost, description, minCost, usefulTime and
	 * phoneNumber; getView calls equals on orderType and compares it with type, so a missing
	 * orderType throws.
	 */
	private List<Map<String, String>> data;// 适配器中需要显示的数据
	private LayoutInflater layoutInflater;

	public CouponListViewAdapter(Context context,
			List<Map<String, String>> data) {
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
		CouponListItem listItem;

		if (convertView == null) {

			listItem = new CouponListItem();

			convertView = layoutInflater.inflate(R.layout.myinfo_coupon_item,
					null);

			listItem.money = (TextView) convertView
					.findViewById(R.id.coupon_money);
			listItem.couponsType = (TextView) convertView
					.findViewById(R.id.coupon_couponsType);
			listItem.minMoney = (TextView) convertView
					.findViewById(R.id.coupon_minMoney);
			listItem.usefulLife = (TextView) convertView
					.findViewById(R.id.coupon_usefulLife);
			listItem.phoneNumberEnd = (TextView) convertView
					.findViewById(R.id.coupon_phoneNumberEnd);
			// Read once right after inflation, before any greying, so these are the layout's own
			// colours that the else branch restores; money keeps its own colour, while the other
			// four fields share the description field's colour.
			listItem.moneyColor = listItem.money.getTextColors();
			listItem.textColor = listItem.couponsType.getTextColors();

			convertView.setTag(listItem);

		} else {

			listItem = (CouponListItem) convertView.getTag();
		}

		// Greys the row when orderType is not "-1" and differs from type: orderType "2" with type
		// "1" greys it, while orderType "-1", or orderType "1" with type "1", keeps normal
		// colours.
		if (!data.get(position).get("orderType").equals("-1")
				&& !data.get(position).get("orderType")
						.equals(data.get(position).get("type"))) {

			convertView.setClickable(false);

			int lightGray = context.getResources().getColor(R.color.lightgray);
			listItem.money.setTextColor(lightGray);
			listItem.couponsType.setTextColor(lightGray);
			listItem.minMoney.setTextColor(lightGray);
			listItem.usefulLife.setTextColor(lightGray);
			listItem.phoneNumberEnd.setTextColor(lightGray);
		} else {
			// A recycled row may have been greyed for another coupon, so its own colours come back.
			listItem.money.setTextColor(listItem.moneyColor);
			listItem.couponsType.setTextColor(listItem.textColor);
			listItem.minMoney.setTextColor(listItem.textColor);
			listItem.usefulLife.setTextColor(listItem.textColor);
			listItem.phoneNumberEnd.setTextColor(listItem.textColor);
		}
		
		
		listItem.id = data.get(position).get("id");
		listItem.money.setText(data.get(position).get("cost"));
		listItem.couponsType.setText(data.get(position).get("description"));
		// Minimum spend, expiry date and phone tail are wrapped in fixed prefix and suffix text;
		// because string concatenation is used, a missing key shows as the text null instead of
		// throwing.
		listItem.minMoney.setText("满" + data.get(position).get("minCost") + "元可用");
		listItem.usefulLife.setText("有效期至"
				+ data.get(position).get("usefulTime"));
		listItem.phoneNumberEnd.setText("限尾号" + data.get(position).get("phoneNumber")
				+ "的手机使用");

		return convertView;
	}

	private class CouponListItem {// 定义这个类是为了对优惠券界面中listView中显示的数据进行展现，先new
									// CouponListItem对象，再把对象某个属性所引用
									// 的对象（例如TextView对象）给具体化，然后通过这个对象访问TextView对象，最后
									// 在TextView对象中设置其要显示的信息

		private String id;
		private TextView money;
		private TextView minMoney;
		private TextView couponsType;
		private TextView usefulLife;
		private TextView phoneNumberEnd;
		private ColorStateList moneyColor;
		private ColorStateList textColor;

	}

}
