/*
 * Lets the user pick a carpool start point and destination and then opens a bus search for them.
 * Tapping either location box opens MapFindLocation, and the chosen name, longitude and latitude
 * come back through onActivityResult into one of two triples of EditTexts. A swap button exchanges
 * the two triples, and the search button runs the Saripaar validator. That validator calls back
 * into onValidationFailed, which shows a toast, or into onValidationSucceeded, which packs all six
 * values into a Bundle for SearchBusActivity. The EditText fields are the only state, and every
 * handler reads them on the UI thread.
 */
package com.talroto.donkeybus.activity.carpool;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Required;
import com.talroto.donkeybus.R;
import com.talroto.donkeybus.constents.CommonConstents;
import com.talroto.donkeybus.map.MapFindLocation;
import com.talroto.donkeybus.searchbus.SearchBusActivity;
import com.talroto.donkeybus.widget.ActionBarUtil;

/**
 * 拼车主页
 * 
 */
public class CarpoolActivity extends Activity implements Validator.ValidationListener {

	/**
	 * Saripaar checks this only when validator.validate() runs; order 1 ranks this check ahead of
	 * the destination's order 2, and the message text is what onValidationFailed shows.
	 */
	@Required(order = 1, message = "请输入出发地信息")
	private EditText startLocation;		// 出发地
	/**
	 * X holds longitude and Y holds latitude, as the locationLng/positionLng keys used with them
	 * show; neither carries a validation rule, so either may still be empty text at search time.
	 */
	private EditText startLocaionDetailX;			// 出发地经纬度
	private EditText startLocaionDetailY;

	@Required(order = 2, message = "请输入目的地信息")
	private EditText destination;		// 目的地
	private EditText destinationDetailX;

	private EditText destinationDetailY;

	/**
	 * Tapping it swaps all three start values with the three destination values.
	 */
	private ImageView changeImage;		// 更换出发地和目的地按钮

	private Button searchBusInfo;    // 寻找车次

	/**
	 * Built in onCreate with this activity as both context and listener, so validate() reads this
	 * activity's annotated fields.
	 */
	private Validator validator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.carpool_main);

		/**
		 * 设置 ActionBar布局
		 */
		ActionBarUtil.setSubPageActionBarLayout("实时拼车", this.getActionBar(),
				this);

		// 初始化 validate
		validator = new Validator(this);
		// This must be set before the search button can call validate(), since the results arrive
		// only through this listener.
		validator.setValidationListener(this);

		// 初始化 控件
		startLocation = (EditText) this
				.findViewById(R.id.startLocation_carpool);
		startLocaionDetailX = (EditText) this
				.findViewById(R.id.startLocaionDetailX_carpool);
		startLocaionDetailY = (EditText) this
				.findViewById(R.id.startLocaionDetailY_carpool);
		destination = (EditText) this.findViewById(R.id.destination_carpool);
		destinationDetailX = (EditText) this
				.findViewById(R.id.destinationDetailX_carpool);
		destinationDetailY = (EditText) this
				.findViewById(R.id.destinationDetailY_carpool);

		// 出发地输入框的图片设置 start
		Drawable drawableShang = getResources().getDrawable(R.drawable.shang);
		// setCompoundDrawables draws nothing for a drawable without bounds; this rectangle spans
		// 55 px wide (5 to 60) and 78 px high (2 to 80).
		drawableShang.setBounds(5, 2, 60, 80);
		startLocation.setCompoundDrawables(drawableShang, null, null, null);
		// 出发地输入框的图片设置 end

		// 目的地输入框的图片设置 start
		Drawable drawableXia = getResources().getDrawable(R.drawable.xia);
		drawableXia.setBounds(5, 2, 60, 80);
		destination.setCompoundDrawables(drawableXia, null, null, null);
		// 目的地输入框的图片设置 end

		changeImage = (ImageView) this.findViewById(R.id.changeLocation_carpool);
		searchBusInfo = (Button) this
				.findViewById(R.id.carpool_searchbus_button);

		// This runs last because each listener dereferences view fields that are assigned above.
		this.bindEventListener();
	}

	/**
	* 设置页面中控件的事件监听
	*/
	private void bindEventListener() {
		// 出发地文本框事件
		startLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CarpoolActivity.this,
						MapFindLocation.class);
				Bundle bundle = new Bundle();
				// setPositionResultInfo reads positionType back from the returned extras, and 1
				// selects the start fields to fill.
				bundle.putInt("positionType", 1);
				bundle.putString("locationLng",
						startLocaionDetailX.getText().toString());
				bundle.putString("locationLat",
						startLocaionDetailY.getText().toString());
				intent.putExtras(bundle);
				// The request code is the only thing onActivityResult checks before handling the
				// reply.
				CarpoolActivity.this.startActivityForResult(intent, CommonConstents.REQUESTCODE_MAPFINDLOCATION);
			}
		});

		// 目的地文本框事件
		destination.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CarpoolActivity.this,
						MapFindLocation.class);
				Bundle bundle = new Bundle();
				// 2 makes setPositionResultInfo fill the destination fields when the map returns.
				bundle.putInt("positionType", 2);
				bundle.putString("locationLng",
						destinationDetailX.getText().toString());
				bundle.putString("locationLat",
						destinationDetailY.getText().toString());
				intent.putExtras(bundle);
				CarpoolActivity.this.startActivityForResult(intent, CommonConstents.REQUESTCODE_MAPFINDLOCATION);
			}
		});

		// 出发地与目的地 更换文本框数据
		changeImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 备份 出发地数据
				// 之前的 出发地数据
				String startLocationStr = startLocation.getText().toString();
				String startLocaionDetailXStr = startLocaionDetailX.getText()
						.toString();
				String startLocaionDetailYStr = startLocaionDetailY.getText()
						.toString();

				// 之前的 目的地数据
				String destinationStr = destination.getText().toString();
				String destinationDetailXStr = destinationDetailX.getText()
						.toString();
				String destinationDetailYStr = destinationDetailY.getText()
						.toString();

				// 设置 出发地数据为 目的地数据
				startLocation.setText(destinationStr);
				startLocaionDetailX.setText(destinationDetailXStr);
				startLocaionDetailY.setText(destinationDetailYStr);

				// 设置 目的地数据为 出发地数据
				destination.setText(startLocationStr);
				destinationDetailX.setText(startLocaionDetailXStr);
				destinationDetailY.setText(startLocaionDetailYStr);
			}
		});

		searchBusInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// validate() reports through onValidationFailed or onValidationSucceeded and does
				// not return the result here.
				validator.validate();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Replies with any other request code are ignored.
		if (requestCode == CommonConstents.REQUESTCODE_MAPFINDLOCATION) { // 获取地图上地址
			this.setPositionResultInfo(resultCode, data);
		}
	}

	/**
	* 响应地图选点后的返回值
	* 
	* @param resultCode
	* @param data
	*/
	private void setPositionResultInfo(int resultCode, Intent data) {
		// A result other than RESULT_OK, such as the user backing out, leaves every field
		// unchanged.
		if (resultCode == Activity.RESULT_OK) {
			Bundle b = data.getExtras(); // data为地图选点页面回传的Intent
			int fromType = b.getInt("positionType");

			// Any positionType other than 1 or 2 is dropped without updating a field.
			if (fromType == 1) { // 选取的地址位置为出发地
				String stratName = b.getString("positionName");
				String startLng = b.getString("positionLng");
				String startLat = b.getString("positionLat");
				startLocation.setText(stratName);
				startLocaionDetailX.setText(startLng);
				startLocaionDetailY.setText(startLat);

			} else if (fromType == 2) { // 选取的地址位置为目的地
				String endName = b.getString("positionName");
				String endLng = b.getString("positionLng");
				String endLat = b.getString("positionLat");
				destination.setText(endName);
				destinationDetailX.setText(endLng);
				destinationDetailY.setText(endLat);
			}
		}
	}

	@Override
	public void onValidationFailed(View arg0, Rule<?> failedRule) {
		// Only the rule passed in is reported, so one toast shows one message per validate() call.
		String message = failedRule.getFailureMessage();
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onValidationSucceeded() {
		// Only the two names passed a Required rule; the coordinate strings are sent as they
		// stand, possibly empty.
		String startLocationStr = startLocation.getText().toString();
		String startLocaionDetailXStr = startLocaionDetailX.getText().toString();
		String startLocaionDetailYStr = startLocaionDetailY.getText().toString();

		String destinationStr = destination.getText().toString();
		String destinationDetailXStr = destinationDetailX.getText().toString();
		String destinationDetailYStr = destinationDetailY.getText().toString();

		Intent intent = new Intent(CarpoolActivity.this,
				SearchBusActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("startLocationStr", startLocationStr);
		bundle.putString("startLocaionDetailXStr", startLocaionDetailXStr);
		bundle.putString("startLocaionDetailYStr", startLocaionDetailYStr);
		bundle.putString("destinationStr", destinationStr);
		bundle.putString("destinationDetailXStr", destinationDetailXStr);
		bundle.putString("destinationDetailYStr", destinationDetailYStr);
		// orderType is passed as the string "4", not an int, so the receiver must read it with
		// getString.
		bundle.putString("orderType", "4");
		intent.putExtras(bundle);

		startActivity(intent);
	}
}
