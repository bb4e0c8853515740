/*
 * Shows the app's help page in a WebView, loaded from the server base URL plus a fixed path, with
 * a loading dialog until the first page finishes. Page titles reported by the WebView become the
 * activity title. Links open inside the same view, and the back key steps through the WebView
 * history before leaving the activity.
 */
package com.talroto.donkeybus.myinfo;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talroto.donkeybus.R;
import com.talroto.donkeybus.widget.ActionBarUtil;
import com.talroto.donkeybus.widget.CustomProgressDialog;

/**
 *用户帮助页面
 */

public class HelperActivity extends Activity {
	
	private WebView webView;			//网页视图
	/**
	 * Read from the baseurl string resource; page paths are appended to it with no separator
	 * added.
	 */
	private String baseUrl;				//网址
	private CustomProgressDialog loading;//加载中
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advertisement_detail);
		ActionBarUtil.setSubPageActionBarLayout(getResources().getString(
				R.string.myinfo_help), this.getActionBar(), this);
		loading = new CustomProgressDialog(HelperActivity.this,
				"正在加载数据...", R.anim.frame);
		loading.show();
		webView = (WebView) findViewById(R.id.advertisement_detail_webview);
		baseUrl = getResources().getString(R.string.baseurl);
		// Enabled before any page loads so the help page's scripts run.
		webView.getSettings().setJavaScriptEnabled(true);
		// 设置Web视图
		WebChromeClient wvcc = new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// 设置页面标题
				HelperActivity.this.setTitle(title);
			}
		};
		webView.setWebChromeClient(wvcc);
		// 加载帮助页面
		webView.loadUrl(baseUrl + "app/help_APP.html");
		webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading every clicked URL here and returning true keeps navigation inside this
				// activity rather than handing it to another app.
				view.loadUrl(url);
				return true;
			}
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The dialog shown before loading starts is dismissed when the first page finishes.
				// Later pages finishing call dismiss again, which does nothing on a dismissed dialog.
				loading.dismiss();
			}
		});
	}
	
	/***
	 * 窗口后退按钮监听
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back moves through pages visited inside the WebView; only when there is no history left
		// does the default handling close the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
