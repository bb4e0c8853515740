/*
 * Asks the server for the latest version and compares its versionCode with the installed one. If
 * the server's code is higher, a dialog opens downloadUrl through an ACTION_VIEW intent. Otherwise
 * a toast says the app is already current.
 */
package com.talroto.donkeybus.utils;

import net.sf.json.JSONObject;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.talroto.donkeybus.R;

/**
 * 版本更新：向服务器要最新版本号，和已安装的比较
 */
public class UpdateManager {

	private Context mContext;

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * 检测软件更新。联网请求在调用线程（计时器线程）上做，提示交给主线程显示
	 */
	public void checkUpdate() {
		final JSONObject json = HttpRequestUtils.httpPostForJSONObjectResult(
				mContext.getString(R.string.baseurlWithoutApp) + "/app/version/getLatestVersion", null, false);
		// If no answer arrives, the check ends without a dialog or a toast.
		if (json == null) {
			return;
		}
		// Dialogs and toasts must run on the main thread, so the comparison and its result are
		// posted to a handler on the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Equal codes count as current; only a strictly higher server code offers the
				// update.
				if (json.getInt("versionCode") > getVersionCode()) {
					showNoticeDialog(json.getString("versionName"), json.getString("downloadUrl"));
				} else {
					Toast.makeText(mContext, "已经是最新版本", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/** 已安装的版本号 */
	private int getVersionCode() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			// Returning 0 makes any positive server code look newer.
			return 0;
		}
	}

	/** 提示有新版本，更新时用浏览器打开下载地址 */
	private void showNoticeDialog(String versionName, final String downloadUrl) {
		// mContext must be an Activity, because the dialog needs its window to show.
		new AlertDialog.Builder(mContext).setTitle("软件更新").setMessage("检测到新版本 " + versionName + "，立即更新吗？")
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
					}
				}).setNegativeButton("稍后更新", null).show();
	}
}
