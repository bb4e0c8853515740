/*
 * Sends a text suggestion with the logged-in user's id to the server on a worker thread. MyHandler
 * reports the outcome on the main thread: 0 thanks the user and closes the screen, 1 reports a
 * failed send, 2 asks for text when the box is empty.
 */
package com.talroto.donkeybus.myinfo;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talroto.donkeybus.R;
import com.talroto.donkeybus.utils.HttpRequestUtils;
import com.talroto.donkeybus.utils.LoginUtil;
import com.talroto.donkeybus.widget.ActionBarUtil;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

public class MySuggestionActivity extends Activity {

	private EditText editText;
	private Button btn;
	private Handler handler;
	private String userId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 顶部actionbar
		ActionBarUtil.setSubPageActionBarLayout(getResources().getString(R.string.myinfo_suggestion), getActionBar(), this);
		setContentView(R.layout.myinfo_suggestion);
		
		editText = (EditText) findViewById(R.id.suggestion_edittext);
		btn = (Button) findViewById(R.id.suggestion_btn);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty box sends message 2 without making a request.
				if (editText.getText().length()<1) {
					handler.sendEmptyMessage(2);
				}else {
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							Map<String, String> param = new HashMap<String, String>();
							param.put("content", editText.getText().toString());
							// userId stays null when there is no login data.
							param.put("userId", userId);
							try{
							// The reply is not read. Message 0 is sent whenever the call returns,
							// and 1 only when it throws.
							HttpRequestUtils.httpPostForJSONObjectResult( 
									getResources().getString(R.string.baseurlWithoutApp) + "/appsuggestion/insertSuggestion", 
									JSONObject.fromObject(param),
									true);
							handler.sendEmptyMessage(0);
							}catch(Exception e) {
								e.printStackTrace();
								handler.sendEmptyMessage(1);
							}
						}
					});
					t.start();
				}
			}
		});
		// Set after the listener but still within onCreate, so it exists before any click can be
		// handled.
		handler = new MyHandler();
		
		SharedPreferences sp = LoginUtil.getLoginData(this);
		if(sp!=null){
			this.userId = sp.getString("userId", "");
		}
	}

	class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Toast.makeText(MySuggestionActivity.this, "提交成功！感谢您的参与", Toast.LENGTH_SHORT).show();
				// Closing the screen after a successful send returns the user to the previous
				// screen.
				MySuggestionActivity.this.finish();
			}else if (msg.what == 1) {
				Toast.makeText(MySuggestionActivity.this, "对不起，提交失败！请检查网络或稍后提交", Toast.LENGTH_SHORT).show();
			}else if(msg.what == 2) {
				Toast.makeText(MySuggestionActivity.this, "请输入您的建议", Toast.LENGTH_SHORT).show();
			}
		}
		
		public MyHandler() {
		}
		
		public MyHandler(Looper L) {
			super(L);
		}
	}
}
