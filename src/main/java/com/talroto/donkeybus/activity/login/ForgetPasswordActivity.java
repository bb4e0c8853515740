/*
 * Lets a user reset a password by phone number. One worker thread asks the server to send an SMS
 * verification code. Once the annotated fields pass validation, another worker thread posts the
 * phone, new password and code. Both threads report back through MyHandler, which is built on the
 * main thread, so every view change and Toast runs on the UI thread. A successful reset saves the
 * returned user record in the "login" preferences and closes the screen with RESULT_OK; failures
 * show a Toast and leave the form open.
 */
package com.talroto.donkeybus.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.mobsandgeeks.saripaar.annotation.Required;
import com.mobsandgeeks.saripaar.annotation.TextRule;
import com.talroto.donkeybus.R;
import com.talroto.donkeybus.advertisement.AdvertisementDetailActivity;
import com.talroto.donkeybus.utils.HttpRequestUtils;
import com.talroto.donkeybus.utils.LoginUtil;
import com.talroto.donkeybus.widget.ActionBarUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 
 *  类名称：ForgetPasswordActivity
 *  类描述：忘记密码（找回密码）
 */
public class ForgetPasswordActivity extends Activity implements Validator.ValidationListener {

	/**
	 * The order values fix the sequence in which the validator checks these rules, and the message
	 * of a failed rule is what onValidationFailed shows.
	 */
	@Required(message = "手机号为空", order = 1)
	private EditText phone;// 手机号
	@Required(message = "验证码为空", order = 2)
	private EditText verificationCode;// 验证码
	@Password(order = 4)
	@TextRule(message = "密码小于6个字符", minLength = 6, order = 3)
	private EditText password;// 密码
	@Required(message = "确认密码为空", order = 5)
	@ConfirmPassword(message = "两次输入的密码不相同", order = 6)
	private EditText password2;// 确认密码
	private Button getVerificationCodeBtn;// 获取验证码按钮
	private Button submitBtn;// 提交按钮
	private TextView userAgreement;// 用户协议

	// 消息处理
	private Handler handler;

	// 验证组件
	private Validator validator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_forgetpassword);
		ActionBarUtil.setSubPageActionBarLayout("忘记密码", getActionBar(), this);

		// The handler is created on the main thread, so it is bound to the main looper; the worker
		// threads depend on this to update the views safely.
		handler = new MyHandler();

		// 创建validator实例
		validator = new Validator(this);
		// 设置我们的ValidationListener
		validator.setValidationListener(this);

		phone = (EditText) findViewById(R.id.forgetpassword_phone);
		verificationCode = (EditText) findViewById(R.id.forgetpassword_verificationcode);
		password = (EditText) findViewById(R.id.forgetpassword_password);
		password2 = (EditText) findViewById(R.id.forgetpassword_password2);
		getVerificationCodeBtn = (Button) findViewById(R.id.forgetpassword_getverificationcode);
		submitBtn = (Button) findViewById(R.id.forgetpassword_btn);
		userAgreement = (TextView) findViewById(R.id.forgetpassword_useragreement);

		this.bindEventListener();
	}

	/**
	 * 
	 * 方法名：bindEventListener 
	 * 功能描述：为控件绑定事件监听器
	 * 返回类型：void   
	 */
	private void bindEventListener() {
		// 提交
		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 开始验证
				validator.validate();
			}
		});
		// 获取验证码
		getVerificationCodeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 验证手机号
				Pattern pattern = Pattern.compile("^(((13[0-9]{1})|(15[0-9]{1})|(18[0-9]{1})|(17[0-9]{1}))+\\d{8})$");
				Matcher matcher = pattern.matcher(phone.getText().toString());
				if (!matcher.matches()) {
					Toast.makeText(ForgetPasswordActivity.this, "请输入正确手机号", Toast.LENGTH_SHORT).show();
				} else {
					// 让按钮失效
					getVerificationCodeBtn.setClickable(false);
					// 开启子线程抓取验证码
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {

							// 得到手机唯一标识码
							TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

							// 获取验证码的请求参数
							Map<String, String> param = new HashMap<String, String>();
							// This runs on a worker thread because the HTTP call blocks. Every
							// outcome is handed back through handler rather than touching views
							// here.
							param.put("userphone", phone.getText().toString());
							param.put("clientmodel", Build.MODEL);
							LoginUtil.putClientId(param, tm);
							JSONArray result = HttpRequestUtils.httpPostForJSONArrayResult(getResources().getString(R.string.baseurlWithoutApp)
									+ "/app/RegisterUser/verificationcode", JSONObject.fromObject(param), false);

							// A null array counts as a network failure. obtainMessage(2, 1, 0)
							// sets what=2 and arg1=1, so the handler re-enables the code button
							// and shows the network Toast.
							if (result != null) {
								// 取得verification对象所含的参数
								JSONObject resultData = result.getJSONObject(0);
								// Only the first array element is read. Success is recognised by
								// its code text containing 成功; any other text is shown to the user
								// as it stands.
								if (resultData.getString("code").contains("成功")) {
									// 重新发送倒计时
									handler.post(new Runnable() {
										// The countdown state lives inside this runnable, which
										// reposts itself every second on the main thread. The
										// first run shows 重新发送(60) and leaves total at 59. The
										// 60th run shows (1), drops total to 0 and at once
										// restores 获取验证码 and clickability, so the button stays
										// disabled for about 59 seconds.
										int total = 60;

										@Override
										public void run() {
											getVerificationCodeBtn.setText("重新发送(" + (total--) + ")");
											if (total > 0) {
												handler.postDelayed(this, 1000);
											} else {
												getVerificationCodeBtn.setText("获取验证码");
												getVerificationCodeBtn.setClickable(true);
											}
										}

									});
								} else {
									Message msg = new Message();
									msg.obj = resultData.getString("code");
									msg.what = 1;
									// arg1 = 1 tells MyHandler this failure came from the code
									// request, so it re-enables the button as well as showing the
									// server text.
									msg.arg1 = 1;
									handler.sendMessage(msg);
								}
							} else {
								handler.obtainMessage(2, 1, 0).sendToTarget();
							}
						}
					});
					thread.start();
				}
			}
		});
		// 用户协议
		userAgreement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent it = new Intent(ForgetPasswordActivity.this, AdvertisementDetailActivity.class);
				it.putExtra("adDetailUrl", "http://www.baidu.com");
				startActivity(it);
			}
		});
	}

	@Override
	public void onValidationFailed(View failedView, Rule<?> failedRule) {
		// No reset request is sent while any rule fails; the user only sees the rule's message.
		String message = failedRule.getFailureMessage();
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onValidationSucceeded() {
		// 开线程找回密码
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// 得到手机唯一标识码
				TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

				// 找回密码的请求参数
				Map<String, String> param = new HashMap<String, String>();
				// The field text is read on the worker thread when the request is built. password2
				// is not sent, because its match with password was only a validation rule.
				param.put("userphone", phone.getText().toString());
				param.put("userpwd", password.getText().toString());
				param.put("clientmodel", Build.MODEL);
				LoginUtil.putClientId(param, tm);
				param.put("code", verificationCode.getText().toString());
				JSONObject result = HttpRequestUtils.httpPost(getResources().getString(R.string.baseurlWithoutApp) + "/app/RegisterUser/forgetUser", JSONObject.fromObject(param));

				// A null result means no response. An empty message with what=2 leaves arg1 at 0,
				// so only the network Toast appears and the code button is left as it is.
				if (null != result) {
					Message msg = new Message();
					msg.obj = result.get("msg");
					// The reset succeeds only when the integer code is 0. The server's msg is
					// carried in obj either way, but it is shown only on failure.
					if (result.getInt("code") == 0) {
						JSONObject userInfo = JSONObject.fromObject(result.get("APPUSER"));
						// The APPUSER record, its phone and its id are saved. commit writes
						// synchronously before the success message is sent, so the data is on disk
						// before the screen closes.
						SharedPreferences preferences = getSharedPreferences("login", MODE_PRIVATE);
						SharedPreferences.Editor edit = preferences.edit();
						edit.putString("userInfo", result.get("APPUSER").toString());
						edit.putString("userPhone", userInfo.getString("phone"));
						edit.putString("userId", userInfo.getString("id"));
						edit.commit();
						msg.what = 0;
					} else {
						msg.what = 1;
					}
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(2);
				}
			}
		});
		thread.start();
	}

	/**
	 * 继承Handler，主要用来处理线程中的UI更新
	 * 
	 */
	private class MyHandler extends Handler {

		public MyHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			// 0 means success, 1 shows the server text carried in obj, and 2 means the request
			// returned no response. arg1 is 1 when a verification code request failed.
			if (msg.arg1 == 1) {
				// 获取验证码失败，让按钮重新生效
				getVerificationCodeBtn.setClickable(true);
			}
			switch (msg.what) {
			// Success closes the screen without a Toast. LoginActivity reacts to this RESULT_OK by
			// finishing as signed in.
			case 0:
				// 返回成功结果并关闭当前页面
				setResult(RESULT_OK);
				finish();
				break;
			case 1:
				Toast.makeText(ForgetPasswordActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(ForgetPasswordActivity.this, "网络错误，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}
}
