/*
 * Shows the app's "more" page in a WebView, with a loading dialog shown until the first page
 * finishes and page titles copied to the activity title. The cache mode depends on connectivity
 * when the page opens: fresh content online, cached content allowed offline. Links stay inside the
 * view, and the back key walks the WebView history before closing the activity.
 */
package com.talroto.donkeybus.myinfo;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talroto.donkeybus.R;
import com.talroto.donkeybus.utils.NetworkUtil;
import com.talroto.donkeybus.widget.ActionBarUtil;
import com.talroto.donkeybus.widget.CustomProgressDialog;

/**
 * 更多页面
 */
public class MoreActivity extends Activity {

	private WebView webView;// 网页视图
	private CustomProgressDialog loading;
	/**
	 * Base server address from resources; the page path is concatenated directly onto it.
	 */
	private String baseUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advertisement_detail);
		ActionBarUtil.setSubPageActionBarLayout(getResources().getString(
				R.string.myinfo_more), this.getActionBar(), this);
		loading = new CustomProgressDialog(MoreActivity.this,
				"正在加载数据...", R.anim.frame);
		loading.show();
		webView = (WebView) findViewById(R.id.advertisement_detail_webview);
		baseUrl = getResources().getString(R.string.baseurl);
		WebSettings webSettings = webView.getSettings();

		// 设置WebView属性，可以执行JavaScript脚本
		webSettings.setJavaScriptEnabled(true);
		// Checked once in onCreate: when connected, LOAD_NO_CACHE always fetches from the network;
		// when not, LOAD_DEFAULT lets the WebView fall back to cached copies.
		if (NetworkUtil.isNetworkConn(this)) {
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		} else {
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		}
		// 设置Web视图
		WebChromeClient wvcc = new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// 设置页面标题
				MoreActivity.this.setTitle(title);
			}
		};
		webView.setWebChromeClient(wvcc);
		// 加载更多页面
		webView.loadUrl(baseUrl + "app/more_APP.html");
		webView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true after loading the URL here stops the system from opening links
				// outside this screen.
				view.loadUrl(url);
				return true;
			}
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The dialog shown in onCreate is dismissed when the first page finishes.
				loading.dismiss();
			}
		});
	}

	/***
	 * 窗口后退按钮监听
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the WebView has history, back goes to the previous page; otherwise the activity
		// handles the key as usual.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
