/*
 * Opens the page named by the "adDetailUrl" extra in a WebView, under a sub-page action bar titled
 * with the advertisement_detail string.
 */
package com.talroto.donkeybus.advertisement;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talroto.donkeybus.R;
import com.talroto.donkeybus.widget.ActionBarUtil;

/**
 * 显示extra "adDetailUrl"给出的网页
 */
public class AdvertisementDetailActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.advertisement_detail);
		ActionBarUtil.setSubPageActionBarLayout(getResources().getString(
				R.string.advertisement_detail), this.getActionBar(), this);
		WebView webView = (WebView) findViewById(R.id.advertisement_detail_webview);
		// WebView runs no JavaScript by default, so pages that need scripts depend on this
		// setting.
		webView.getSettings().setJavaScriptEnabled(true);
		// 链接在本页面内打开
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("adDetailUrl"));
	}
}
