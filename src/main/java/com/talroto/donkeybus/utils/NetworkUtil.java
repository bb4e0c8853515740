/*
 * Checks for a connected network and offers a dialog that opens the system wireless settings.
 */
package com.talroto.donkeybus.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

public class NetworkUtil {

	/** 是否有可用的网络连接 */
	public static boolean isNetworkConn(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// With no default network, getActiveNetworkInfo returns null, which counts as offline. A
		// network that is still connecting also counts as offline.
		return info != null && info.isConnected();
	}

	/** 提示网络不可用，并可打开网络设置 */
	public static void setNetworkMethod(final Activity activity) {
		// Needs a running Activity for the dialog to show. The cancel button only dismisses it,
		// because its listener is null.
		new AlertDialog.Builder(activity).setTitle("网络设置提示").setMessage("网络连接不可用,是否进行设置?")
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				}).setNegativeButton("取消", null).show();
	}
}
