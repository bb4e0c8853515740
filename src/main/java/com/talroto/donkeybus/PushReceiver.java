/*
 * Receives broadcasts from the Getui push SDK and chooses a branch by the integer "action" extra.
 * For a pass-through message it sends a feedback receipt first. If the receipt succeeds and a
 * payload is present, it opens the chartered detail screen with the payload text as its id. It
 * also keeps that text in a shared buffer. The client-id, online-state and tag-result broadcasts
 * are only read and logged.
 */
package com.talroto.donkeybus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.igexin.sdk.PushManager;
import com.talroto.donkeybus.activity.chartered.CharteredDetailFormActivity;

/**
 * 功能:个推消息透传接收器
 */
public class PushReceiver extends BroadcastReceiver {
	/**
	 * Static and shared by every receiver instance in the process; each opened payload is appended
	 * here, one per line.
	 */
	public static StringBuilder payloadData = new StringBuilder();
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Log.d("GetuiSdkDemo", "onReceive() action=" + bundle.getInt("action"));
		switch (bundle.getInt("action")) {
		case 10001:
			// 获取透传数据，打开包车详情页
			byte[] payload = bundle.getByteArray("payload");
			String taskid = bundle.getString("taskid");
			String messageid = bundle.getString("messageid");
			boolean result = PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90007);
			// The detail screen opens only when the feedback call returned true and a payload is
			// present.
			if (result && payload != null) {
				// Decoded with the platform default charset.
				String data= new String(payload);
				Log.d("GetuiSdkDemo", "receiver payload : " + data);
				Intent it = new Intent(context, CharteredDetailFormActivity.class);
				// A receiver context is not an activity, so starting an activity from it needs
				// NEW_TASK.
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				it.putExtra("id", data);
				context.startActivity(it);
				payloadData.append(data);
				payloadData.append("\n");
			}      
			System.out.println("第三方回执接口调用" + (result ? "成功" : "失败"));
			break;
		case 10002:
			// 获取ClientID(CID)
			bundle.getString("clientid");
			break;
		case 10007:
			boolean online = bundle.getBoolean("onlineState");
			Log.d("GetuiSdkDemo", "online = " + online);
			break;
		case 10009:
			String sn = bundle.getString("sn");
			String code = bundle.getString("code");

			// Codes not listed below keep this text.
			String text = "设置标签失败, 未知异常";
			switch (Integer.valueOf(code)) {
			case 0:
				text = "设置标签成功";
				break;

			case 20001:
				text = "设置标签失败, tag数量过大, 最大不能超过200个";
				break;

			case 20002:
				text = "设置标签失败, 频率过快, 两次间隔应大于1s";
				break;

			case 20003:
				text = "设置标签失败, 标签重复";
				break;

			case 20004:
				text = "设置标签失败, 服务未初始化成功";
				break;

			case 20005:
				text = "设置标签失败, 未知异常";
				break;

			case 20006:
				text = "设置标签失败, tag 为空";
				break;

			case 20008:
				text = "还未登陆成功";
				break;
			case 20009:
				text = "该应用已经在黑名单中,请联系售后支持!";
				break;
			case 20010:
				text = "已存 tag 超过限制";
				break;
			default:
				break;
			}

			Log.d("GetuiSdkDemo", "settag result sn = " + sn + ", code = " + code);
			Log.d("GetuiSdkDemo", "settag result sn = " + text);
			break;
		default:
			break;
		}
	}
}
