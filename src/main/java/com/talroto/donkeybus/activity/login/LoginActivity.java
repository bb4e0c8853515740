/*
 * Signs a user in with account and password. After both required fields pass validation, a worker
 * thread posts the credentials and the push client id to the server and reports the outcome
 * through MyHandler on the main thread. Success saves the returned user record in the "login"
 * preferences and finishes with RESULT_OK. The forget-password and register screens are started
 * for a result with one shared request code, and a RESULT_OK from either one also finishes this
 * screen with RESULT_OK.
 */
package com.talroto.donkeybus.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Required;
import com.talroto.donkeybus.R;
import com.talroto.donkeybus.constents.CommonConstents;
import com.talroto.donkeybus.utils.HttpRequestUtils;
import com.talroto.donkeybus.utils.LoginUtil;
import com.talroto.donkeybus.widget.ActionBarUtil;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

/**
 * 
 *  类名称：LoginActivity
 *  类描述：登录
 */
public class LoginActivity extends Activity implements Validator.ValidationListener {

	// 控件
	@Required(message = "账号不能为空", order = 1)
	private EditText account;// 账号
	@Required(message = "密码不能为空", order = 2)
	private EditText password;// 密码
	private Button loginBtn;// 登录
	private TextView forgetPassword;// 忘记密码
	private TextView register;// 注册

	// 消息处理
	private Handler handler;

	// 验证组件
	private Validator validator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		ActionBarUtil.setSubPageActionBarLayout("登录", getActionBar(), this);

		// 创建validator实例
		validator = new Validator(this);
		// 设置ValidationListener
		validator.setValidationListener(this);

		// The handler is built on the main thread, so messages sent by the login thread are
		// handled on the UI thread.
		handler = new MyHandler();

		account = (EditText) findViewById(R.id.login_account);
		password = (EditText) findViewById(R.id.login_password);
		loginBtn = (Button) findViewById(R.id.login_btn);
		forgetPassword = (TextView) findViewById(R.id.login_forgetpassword);
		register = (TextView) findViewById(R.id.login_regist);

		this.bindEventListener();
	}

	/**
	 * 
	 * 方法名：bindEventListener 功能描述：为控件绑定事件监听器 返回类型：void
	 */
	private void bindEventListener() {
		// 登录
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				validator.validate();
			}
		});
		// 忘记密码
		forgetPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 跳转到忘记密码页面
				Intent intent = new Intent(LoginActivity.this, ForgetPasswordActivity.class);
				// Both child screens use the same request code, so onActivityResult cannot tell
				// them apart and treats success from either one the same way.
				startActivityForResult(intent, CommonConstents.REQUESTCODE_REGISTER_FORGETPASSWORD);
			}
		});
		// 注册
		register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 跳转到注册页面
				Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
				startActivityForResult(intent, CommonConstents.REQUESTCODE_REGISTER_FORGETPASSWORD);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both child screens save the user record before returning RESULT_OK, so this screen
		// passes that result on instead of asking for a login. A cancelled child leaves the login
		// form open.
		if (requestCode == CommonConstents.REQUESTCODE_REGISTER_FORGETPASSWORD && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onValidationFailed(View failedView, Rule<?> failedRule) {
		String message = failedRule.getFailureMessage();
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onValidationSucceeded() {
		// 开线程登录
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// 得到手机唯一标识码
				TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

				// 登录请求参数
				Map<String, String> param = new HashMap<String, String>();
				param.put("username", account.getText().toString());
				param.put("userpwd", password.getText().toString());
				// The push SDK's client id is sent as pushToken; RegisterActivity sends the same
				// key on registration.
				param.put("pushToken", PushManager.getInstance().getClientid(LoginActivity.this));
				LoginUtil.putClientId(param, tm);
				JSONObject result = HttpRequestUtils.httpPost(getResources().getString(R.string.baseurlWithoutApp) + "/app/RegisterUser/loginUser", JSONObject.fromObject(param));

				if (null != result) {
					Message msg = new Message();
					msg.obj = result.get("msg");
					// Unlike the register and reset screens, success here is the code string
					// parsed as a boolean. "true" in any letter case means success, while "0",
					// "false" or any other text is a failure that shows the server msg.
					if (Boolean.parseBoolean(result.getString("code"))) {
						JSONObject userInfo = JSONObject.fromObject(result.get("APPUSER"));
						// commit writes the user record synchronously on this worker thread,
						// before the success message reaches the handler and closes the screen.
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes without calling setResult, so the caller receives RESULT_CANCELED.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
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
			switch (msg.what) {
			case 0:
				// Unlike the other two screens, a successful login shows the server's msg before
				// closing with RESULT_OK.
				Toast.makeText(LoginActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK);
				finish();
				break;
			case 1:
				Toast.makeText(LoginActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(LoginActivity.this, "网络错误，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}
}
