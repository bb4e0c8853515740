/*
 * Hosts the date-picking web page in a WebView loaded from the base URL. When a page from that
 * same origin finishes loading, it pushes the caller's chooseDate_data map into the page as JSON.
 * The page sends the chosen data back through the myObj bridge, which opens PaymentActivity. Links
 * to other origins go to an external app.
 */
package com.talroto.donkeybus.activity.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.talroto.donkeybus.R;
import com.talroto.donkeybus.widget.ActionBarUtil;
import com.talroto.donkeybus.widget.CustomProgressDialog;

import java.util.HashMap;

import net.sf.json.JSONObject;

public class ChooseDateActivity extends Activity{
	private CustomProgressDialog loading;
	private WebView mWebView;
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBarUtil.setSubPageActionBarLayout(this
				.getResources().getString(R.string.chooseDate), getActionBar(),
				this);
		setContentView(R.layout.advertisement_detail);
		
		// Shown before loading starts, hidden in onPageFinished or onReceivedError, and cancelled
		// in onDestroy.
		loading = new CustomProgressDialog(this, "正在加载数据...", R.anim.frame);
		 loading.show();
		mWebView = (WebView) findViewById(R.id.advertisement_detail_webview);  
		mWebView.getSettings().setDefaultTextEncodingName("utf-8") ;
		// 如果访问的页面中要与Javascript交互，则webview必须设置支持Javascript  
		mWebView.getSettings().setJavaScriptEnabled(true);  
		
		 mWebView.setWebViewClient(new WebViewClient(){
			 @Override  
			    public boolean shouldOverrideUrlLoading(WebView view, String url) {  
			         // 重写此方法返回true：本站页面的链接在当前的webview里跳转，其他链接交给浏览器打开  
			        if (isAppPage(url)) {
			            view.loadUrl(url);  
			        } else {
			            try {
			                // Links to other origins open in an external viewer, and an unhandled
			                // URL is silently ignored; returning true keeps the WebView from
			                // loading them either way.
			                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			            } catch (ActivityNotFoundException e) {
			                // 没有可打开该链接的应用
			            }
			        }
			         return true;  
			    }  
			 
			 @Override  
			  public void onPageFinished(WebView view, String url) {  
				 if (isAppPage(url)) {
					 // Only same-origin pages receive the map through initDataFromAPP.
					 HashMap<String, String> params=(HashMap<String, String>) getIntent().getSerializableExtra("chooseDate_data");
					 mWebView.loadUrl("javascript:initDataFromAPP("+JSONObject.fromObject(params)+")");
				 }
				
			        loading.hide();  // 页面加载完时结束滚动条  
			   }  
			 
			 @Override  
			    public void onReceivedError(WebView view, int errorCode,  
			            String description, String failingUrl) {  
			        // 断网或者网络连接超时  
			       loading.hide();  // 页面加载错误时结束滚动条  
			       super.onReceivedError(view, errorCode, description, failingUrl);  
			   }  
		 });
		
		 mWebView.setWebChromeClient(new WebChromeClient(){  
			    @Override  
			    public boolean onConsoleMessage(ConsoleMessage cm) {  
			    // Returning true marks console messages as handled, so they are not passed to the
			    // default log.
			    return true;  
			    }  
			  
			    @Override  
			    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {  
			        Toast.makeText(ChooseDateActivity.this, message, Toast.LENGTH_SHORT).show();  
			        // cancel() completes the JS alert call so the page script resumes; the message
			        // appears only as a toast.
			        result.cancel();  
			        return true;  
			    }  
			  });  
		 
		 // Exposed to page scripts as window.myObj; the page calls callAndroid with a JSON string,
		 // which is parsed and sent under "param".
		 mWebView.addJavascriptInterface(new Contact() {  
			    @Override
			    @JavascriptInterface  
			    public void  callAndroid(String object){  
			        // 通过js拿到要传的数据，跳转到支付界面  
			    	Intent intent=new Intent(ChooseDateActivity.this,PaymentActivity.class);
			    	intent.putExtra("param", JSONObject.fromObject(object));
			    	startActivity(intent);
			    } 
			}, "myObj");  
		mWebView.loadUrl(getResources().getString(R.string.baseurl)+"app/chooseDate_APP.html"); 
		
	}
	
	 private interface Contact{  
	        @JavascriptInterface  
	        void  callAndroid(String object);  
	    } 

	 private boolean isAppPage(String url) {
		 if (url == null) {
			 return false;
		 }
		 Uri base = Uri.parse(getResources().getString(R.string.baseurl));
		 Uri target = Uri.parse(url);
		 return base.getScheme() != null && base.getScheme().equalsIgnoreCase(target.getScheme())
				 && base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
				 && base.getPort() == target.getPort();
	 }
	 
	 @Override  
	    protected void onDestroy() {  
	        // Passing true also deletes the disk cache files, not only the in-memory cache.
	        mWebView.clearCache(true);  
	        loading.cancel();
	        super.onDestroy();  
	    } 

}
