/*
 * Robolectric tests for the account screens reached from the 我的 tab. Each test starts with
 * IndexActivity built, its myInfo tab clicked and my set to the tab's activity. It then walks
 * login, registration, password reset or logout through Jobs helpers. Messages asserted right
 * after a tap come from checks done on the device; waitFor is used for messages that arrive after
 * the server answers. backToMyTab pauses and resumes the host, then checks the shown phone and
 * button label. phoneState switches access to the telephony service.
 */
package com.talroto.donkeybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import net.sf.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.talroto.donkeybus.activity.login.ForgetPasswordActivity;
import com.talroto.donkeybus.activity.login.LoginActivity;
import com.talroto.donkeybus.activity.login.RegisterActivity;
import com.talroto.donkeybus.advertisement.AdvertisementDetailActivity;
import com.talroto.donkeybus.utils.HttpRequestUtils;

import stubs.backend.BackendServer;

/** Issue 7: log in, register with an SMS code, reset the password and log out, from the 我的 tab. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * Kept as a controller so that openLogin and backToMyTab can pause and resume the host
	 * activity.
	 */
	private ActivityController<IndexActivity> index;
	private MyInfoActivity my;

	@Before
	public void openMyTab() {
		// Called before IndexActivity is built, so whatever it prepares is in place when the
		// activity starts.
		Jobs.backend();
		index = Robolectric.buildActivity(IndexActivity.class).setup();
		index.get().findViewById(R.id.myInfo).performClick();
		// The tab's content is an embedded activity, so it is taken from the host's
		// LocalActivityManager after the click.
		my = (MyInfoActivity) index.get().getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void logInFromTheMyTab() {
		// a screen that needs a login sends the user to LoginActivity through LoginUtil
		ListView first = (ListView) my.findViewById(R.id.myinfo_list_first);
		// Following this row must reach LoginActivity. That screen is finished so that openLogin
		// can reach a fresh one.
		first.performItemClick(first.getChildAt(0), 0, 0);
		Jobs.follow(my, LoginActivity.class).finish();

		phoneState(false); // as on a recent phone, no device id: logging in still works
		LoginActivity login = openLogin();
		Jobs.type(login, R.id.login_account, "13800000000");
		Jobs.tap(login, R.id.login_btn);
		// Asserted at once, because the empty-password message appears without any server round
		// trip.
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		Jobs.type(login, R.id.login_password, "000000");
		Jobs.tap(login, R.id.login_btn);
		// A wrong password is reported only after the server answers, so the test waits for the
		// toast.
		Jobs.waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		Jobs.type(login, R.id.login_password, "123456");
		Jobs.tap(login, R.id.login_btn);
		Jobs.waitFor(login::isFinishing);
		// A successful login is expected to leave user id "1", and a userInfo text containing the
		// account, in the "login" preferences.
		assertEquals("1", prefs().getString("userId", null));
		assertTrue(prefs().getString("userInfo", "").contains("13800000000"));
		backToMyTab("13800000000", "退出");
	}

	@Test
	public void registerWithAnSmsCode() {
		phoneState(false); // as on a recent phone, no device id: the screen still asks codes and registers
		LoginActivity login = openLogin();
		Jobs.tap(login, R.id.login_regist);
		RegisterActivity register = Jobs.follow(login, RegisterActivity.class);
		Jobs.tap(register, R.id.register_useragreement);
		// The agreement link opens AdvertisementDetailActivity; the next line checks the URL its
		// WebView last loaded.
		WebView page = (WebView) Jobs.follow(register, AdvertisementDetailActivity.class).findViewById(R.id.advertisement_detail_webview);
		assertEquals("http://www.baidu.com", shadowOf(page).getLastLoadedUrl());

		String phone = freshPhone();
		Jobs.type(register, R.id.register_phone, "1234567");
		Jobs.tap(register, R.id.register_getverificationcode);
		// Seven digits are refused on the device before any request, so the toast is checked
		// straight away.
		assertEquals("请输入正确手机号", ShadowToast.getTextOfLatestToast());
		refusedNumber(register, R.id.register_phone, R.id.register_getverificationcode, phone);
		String code = askCode(register, R.id.register_getverificationcode, phone);
		// Prefixing 9 yields a code that differs from the one sent. Once the password checks pass,
		// the server rejects it.
		Jobs.type(register, R.id.register_verificationcode, "9" + code);
		Jobs.type(register, R.id.register_password, "secret1");
		Jobs.type(register, R.id.register_password2, "secret2");
		Jobs.tap(register, R.id.register_btn);
		// Differing passwords are caught before any request is sent.
		assertEquals("两次输入的密码不相同", ShadowToast.getTextOfLatestToast());
		Jobs.type(register, R.id.register_password2, "secret1");
		Jobs.tap(register, R.id.register_btn);
		Jobs.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		Jobs.type(register, R.id.register_verificationcode, code);
		Jobs.tap(register, R.id.register_btn);
		Jobs.waitFor(register::isFinishing);
		// Register finishing does not close login by itself; its result is handed to login, which
		// must then finish too.
		finishWithResult(login, register);
		backToMyTab(phone, "退出");
	}

	/**
	 * Creates an account through direct requests, resets its password through
	 * ForgetPasswordActivity, then shows that only the new password logs in.
	 */
	@Test
	public void resetThePasswordThenOnlyTheNewOneLogsIn() {
		String phone = freshPhone();
		String url = my.getString(R.string.baseurlWithoutApp) + "/app/RegisterUser/";
		// A code is requested first, because registerUser is sent the code that
		// BackendServer.sentCode reports for this phone.
		HttpRequestUtils.httpPostForJSONArrayResult(url + "verificationcode", JSONObject.fromObject(Map.of("userphone", phone)), false);
		HttpRequestUtils.httpPost(url + "registerUser", JSONObject.fromObject(Map.of("userphone", phone, "userpwd", "oldpass", "code", BackendServer.sentCode(phone))));
		LoginActivity login = openLogin();
		Jobs.tap(login, R.id.login_forgetpassword);
		// Set after the forget link is tapped but before its screen is followed, so the reset
		// screen runs with phone state unreadable.
		phoneState(false);
		ForgetPasswordActivity forget = Jobs.follow(login, ForgetPasswordActivity.class);
		refusedNumber(forget, R.id.forgetpassword_phone, R.id.forgetpassword_getverificationcode, phone);
		String code = askCode(forget, R.id.forgetpassword_getverificationcode, phone);
		Jobs.type(forget, R.id.forgetpassword_verificationcode, code);
		Jobs.type(forget, R.id.forgetpassword_password, "new1");
		Jobs.type(forget, R.id.forgetpassword_password2, "new1");
		Jobs.tap(forget, R.id.forgetpassword_btn);
		// Four characters are refused on the device as shorter than six.
		assertEquals("密码小于6个字符", ShadowToast.getTextOfLatestToast());
		Jobs.type(forget, R.id.forgetpassword_password, "newpass");
		Jobs.type(forget, R.id.forgetpassword_password2, "newpass");
		Jobs.tap(forget, R.id.forgetpassword_btn);
		Jobs.waitFor(forget::isFinishing);
		finishWithResult(login, forget);
		backToMyTab(phone, "退出");
		// Access is restored for the final logins, which use a LoginActivity built on its own
		// outside the tab host.
		phoneState(true);

		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Jobs.type(again, R.id.login_account, phone);
		Jobs.type(again, R.id.login_password, "oldpass");
		Jobs.tap(again, R.id.login_btn);
		Jobs.waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		Jobs.type(again, R.id.login_password, "newpass");
		Jobs.tap(again, R.id.login_btn);
		Jobs.waitFor(again::isFinishing);
	}

	@Test
	public void logOutFromTheMyTab() {
		Jobs.login();
		backToMyTab("13800000000", "退出");
		Jobs.tap(my, R.id.login_out_btn);
		// Logout finishes asynchronously, so the test waits for the button to read 登录 before it
		// checks the toast and the preferences.
		Jobs.waitFor(() -> "登录".equals(((Button) my.findViewById(R.id.login_out_btn)).getText().toString()));
		assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().contains("userId"));
		// Once logged out, the tab shows an empty phone and a 登录 button.
		backToMyTab("", "登录");
	}

	private LoginActivity openLogin() {
		// With no one logged in, this button leads to LoginActivity. The host is paused because
		// the new screen covers it.
		Jobs.tap(my, R.id.login_out_btn);
		index.pause();
		return Jobs.follow(my, LoginActivity.class);
	}

	/** Asks a code for a number typed after another prefix, which the server refuses: its message shows, the button works again. */
	private static void refusedNumber(Activity screen, int field, int button, String phone) {
		// The 131 prefix makes a 14-digit number.
		Jobs.type(screen, field, "131" + phone);
		Jobs.tap(screen, button);
		Jobs.waitFor(() -> "手机号码格式不正确".equals(ShadowToast.getTextOfLatestToast()));
		// After the refusal, the button must accept taps again so that the correct number can be
		// tried.
		assertTrue(screen.findViewById(button).isClickable());
		// The correct number is typed back for the askCode that follows.
		Jobs.type(screen, field, phone);
	}

	/** Asks for an SMS code, waits for the button's countdown and reads the code the SMS would bring. */
	private static String askCode(Activity screen, int button, String phone) {
		Jobs.tap(screen, button);
		Jobs.waitFor(() -> ((Button) screen.findViewById(button)).getText().toString().startsWith("重新发送"));
		return BackendServer.sentCode(phone);
	}

	private static void finishWithResult(LoginActivity login, Activity child) {
		// child's starting intent identifies the request. Its result code is delivered to login's
		// onActivityResult with no data intent.
		shadowOf(login).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), null);
		assertTrue(login.isFinishing());
	}

	private void backToMyTab(String phone, String button) {
		// Pausing and resuming the host makes the tab refresh, so the checks below see the current
		// login state.
		index.pause().resume();
		assertEquals(phone, ((TextView) my.findViewById(R.id.user_phone)).getText().toString());
		assertEquals(button, ((Button) my.findViewById(R.id.login_out_btn)).getText().toString());
	}

	/** Whether the app may read the phone's state and its device id. */
	private static void phoneState(boolean readable) {
		// Set on the shadow of the application's TelephonyManager; false makes its
		// permission-checked reads fail.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(readable);
	}

	private static SharedPreferences prefs() {
		// The preferences file where login state is checked: login is expected to fill userId, and
		// logout to remove it.
		return RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE);
	}

	private static String freshPhone() {
		// Builds an 11-digit number starting with 177 from the clock in microseconds. Example:
		// 123456789012 gives 17756789012, and 42 gives 17700000042. Calls made within 100 seconds
		// of each other, at least a microsecond apart, get different numbers.
		return "177" + String.format("%08d", (System.nanoTime() / 1000) % 100000000);
	}
}
