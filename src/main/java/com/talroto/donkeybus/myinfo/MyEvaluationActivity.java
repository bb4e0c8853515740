/*
 * Lets the user rate a driver with stars and a remark, then posts the ticketId and driverId from
 * the launching intent, plus a score and the remark, on a worker thread. Two listeners dim the
 * submit button and make it unclickable when the rating is below 3 and the remark is empty.
 * MyHandler shows a thank-you or failure toast for the result.
 */
package com.talroto.donkeybus.myinfo;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.talroto.donkeybus.R;
import com.talroto.donkeybus.utils.HttpRequestUtils;
import com.talroto.donkeybus.widget.ActionBarUtil;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

public class MyEvaluationActivity extends Activity {

	private RatingBar ratingBar;
	private EditText edittext;
	private Button submitBtn;
	
	private Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 顶部actionbar
		ActionBarUtil.setSubPageActionBarLayout(getResources().getString(R.string.ticket_evaluation), getActionBar(), MyEvaluationActivity.this);
		setContentView(R.layout.myevaluation);
		handler = new MyHandler();

		ratingBar = (RatingBar) findViewById(R.id.myevaluation_ratingBar);
		edittext = (EditText) findViewById(R.id.myevaluation_edittext);
		submitBtn = (Button) findViewById(R.id.myevaluation_btn);
		
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				
				if (fromUser) {//只有手动滑动RatingBar才会返回true,此判断是为了避免无限循环调用本方法事件
					boolean shouldEvaluation = true;
					// A rating below 3 needs a remark, so an empty box blocks submitting. A rating
					// of 3 or more always enables the button here.
					if (rating < 3 && edittext.getText().toString().isEmpty()) {
						shouldEvaluation = false;
					}
					if (shouldEvaluation) {
						submitBtn.setClickable(true);
						submitBtn.setAlpha(1f);
					}else {
						submitBtn.setClickable(false);
						submitBtn.setAlpha(0.5f);
					}
				}
				
			}
		});
		
		edittext.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				boolean shouldNotEvaluation = false;
				
				// Runs after every text change. It disables the button only when it is enabled,
				// the box is empty and the rating is below 3. Otherwise it re-enables a disabled
				// button.
				if (edittext.getText().toString().isEmpty() 
						&& ratingBar.getRating() < 3 && submitBtn.isClickable()) {
					shouldNotEvaluation = true;
				}
				
				if (shouldNotEvaluation) {
					submitBtn.setClickable(false);
					submitBtn.setAlpha(0.5f);
				}else if (!submitBtn.isClickable()) {
					submitBtn.setClickable(true);
					submitBtn.setAlpha(1f);
				}
			}
		});
		
		submitBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						Map<String, String> param = new HashMap<String, String>();
						param.put("ticketId", getIntent().getStringExtra("ticketId"));
						param.put("driverId", getIntent().getStringExtra("driverId"));
						// The star rating is scaled by 20 and sent as float text. For example, 4.5
						// stars become "90.0".
						param.put("score", String.valueOf(ratingBar.getRating()*20));
						param.put("remark", edittext.getText().toString());
						JSONObject result = HttpRequestUtils.httpPostForJSONObjectResult( getResources().getString(R.string.baseurlWithoutApp) + "/appDriverScheduleController/saveServiceScore", 
															JSONObject.fromObject(param), false);
						// Message 0 (thanks) only when the server saved the evaluation, else 1.
						handler.sendEmptyMessage(result != null && Boolean.parseBoolean(String.valueOf(result.get("success"))) ? 0 : 1);
					}
				});
				t.start();
			}
		});
	}
	
	/**
	 * Created on the main thread in onCreate, so the toasts run there even though the worker
	 * thread sends the messages.
	 */
	private class MyHandler extends Handler {

		public MyHandler() {
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Toast.makeText(MyEvaluationActivity.this, "感谢您的参与，谢谢", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				Toast.makeText(MyEvaluationActivity.this, "评价未提交成功，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	}
}
