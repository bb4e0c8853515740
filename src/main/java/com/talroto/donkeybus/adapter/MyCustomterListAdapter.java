/*
 * Lists customised routes, one row per string map, each with a sign-up button whose look and
 * behaviour depend on the row's hasCustomized flag. Rows are recycled through a holder kept in the
 * view tag and also on the button, and the holder carries the current row's id and position.
 * Confirming the sign-up dialog posts a message with what set to 4 to the Handler given in the
 * constructor. The message carries the route id and list position. After sending it, the adapter
 * changes neither the data nor the button.
 */
package com.talroto.donkeybus.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.talroto.donkeybus.R;

import java.util.List;
import java.util.Map;

public class MyCustomterListAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, String>> data;
	private LayoutInflater layoutInflater;
	private Handler handler;
	private Button testBtn;
	
	public MyCustomterListAdapter(Context context,
			List<Map<String, String>> data, Handler handler) {
		this.context = context;
		this.data = data;
		layoutInflater = LayoutInflater.from(context);
		this.handler = handler;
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

		MyCustomterItem customterItem;

		if (convertView == null) {

			customterItem = new MyCustomterItem();
			convertView = layoutInflater.inflate(
					R.layout.myinfo_customter_item, null);

			customterItem.startTime = (TextView) convertView
					.findViewById(R.id.myinfo_customter__startTime);
			customterItem.startLocation = (TextView) convertView
					.findViewById(R.id.myinfo_customter__startLocation);

			customterItem.endLocation = (TextView) convertView
					.findViewById(R.id.myinfo_customter__endLocation);
			customterItem.personNum = (TextView) convertView
					.findViewById(R.id.myinfo_customter_personNum);

			customterItem.launchTime = (TextView) convertView
					.findViewById(R.id.myinfo_customter_launchTime);
			customterItem.btn = (Button) convertView
					.findViewById(R.id.myinfo_customter_btn);
			convertView.setTag(customterItem);

		} else {

			customterItem = (MyCustomterItem) convertView.getTag();
		}
		
		// id and position are rewritten on every bind, so a recycled row's holder always names the
		// row it now shows, which the click listener depends on.
		customterItem.id = data.get(position).get("id");
		customterItem.position = position;
		customterItem.startTime.setText(data.get(position).get(
				"startTime"));
		
		customterItem.startLocation.setText(data.get(position).get(
				"startLocationName"));
		
		customterItem.endLocation.setText(data.get(position).get(
				"endLocationName"));
		customterItem.personNum.setText(data.get(position)
				.get("count"));
		customterItem.launchTime.setText("发起定制时间-"
				+ data.get(position).get("launchTime"));

		{
			// Each map must hold hasCustomized, since a missing value throws on equals; only "1"
			// disables the button, and any other value leaves it open for sign-up.
			customterItem.hasCustomized = data.get(position).get(
					"hasCustomized");
			
			// 已报名
			if (customterItem.hasCustomized.equals("1")) {
				// Both branches set text, alpha and clickability, so a recycled button never keeps
				// the state of the row it showed before.
				customterItem.btn.setText("已报名");
				customterItem.btn.setAlpha(0.5f);
				customterItem.btn.setClickable(false);
			} else {
				// The holder goes on the button so that the listener, created fresh on each bind,
				// can recover it from the clicked view.
				customterItem.btn.setTag(customterItem);
				customterItem.btn.setText("报名");
				customterItem.btn.setAlpha(1.0f);
				customterItem.btn.setClickable(true);

				// 设置点击报名按钮后的监听器
				customterItem.btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Read at click time from the button's tag, so id and position are those
						// of the row the button shows when tapped.
						final MyCustomterItem currentItem = (MyCustomterItem) v
								.getTag();

						testBtn = (Button)v;

						AlertDialog isSignUp = new AlertDialog.Builder(context)
								.create();
						isSignUp.setTitle("系统提示");
						isSignUp.setMessage("确定报名？");
						// The listener given to the plain setButton serves the positive button, so
						// which is BUTTON_POSITIVE and only that case sends the message.
						isSignUp.setButton("确定",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										switch (which) {

										case AlertDialog.BUTTON_POSITIVE:
											// Example: confirming position 2 whose id is 17 sends
											// what 4 with userRouteId "17" and position 2.
											Message msg = new Message();
											msg.what = 4;
											Bundle bundle = new Bundle();
											bundle.putString("userRouteId",
													currentItem.id);
											bundle.putInt("position",
													currentItem.position);

											msg.setData(bundle);

											handler.sendMessage(msg);
											break;
										case AlertDialog.BUTTON_NEUTRAL:
											break;
										case AlertDialog.BUTTON_NEGATIVE:
											break;
										default:
											break;
										}
									}
								});

						// setButton2 fills the negative button; no case acts, so cancelling just
						// closes the dialog.
						isSignUp.setButton2("取消",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
										switch (which) {

										case AlertDialog.BUTTON_POSITIVE:

											break;
										case AlertDialog.BUTTON_NEUTRAL:
											break;
										case AlertDialog.BUTTON_NEGATIVE:
											break;
										default:
											break;
										}
									}

								});

						isSignUp.show();
					}
				});
			}
		}
		
		
		return convertView;
	}

	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:

				break;
			default:
				break;
			}
		}

	};
	

	/**
	 * Holder for one row's views plus its id, position and flag; the row view and its button both
	 * carry it as their tag.
	 */
	public class MyCustomterItem implements Parcelable {
		public String id;
		public TextView startTime;
		public TextView startLocation;
		public TextView endLocation;
		public TextView personNum;
		public TextView launchTime;
		public Button btn;
		public String hasCustomized;
		public int position;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			
		}

	}

}
