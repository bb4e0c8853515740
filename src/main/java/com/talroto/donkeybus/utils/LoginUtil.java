/*
 * Gives access to the stored login state and adds a device identifier to login-related request
 * parameters.
 */
package com.talroto.donkeybus.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.talroto.donkeybus.activity.login.LoginActivity;

import java.util.Map;

public class LoginUtil {
	
	public static SharedPreferences getLoginData(Context context) {
		
		// The private "login" preferences are returned only when a userId is stored; otherwise
		// LoginActivity is opened and null is returned, so callers must check.
		SharedPreferences sp = context.getSharedPreferences("login", Context.MODE_PRIVATE);
		
		// 未登录时跳转到登录页面
		if(sp.contains("userId") == false) {
			
			Intent intent = new Intent(context,LoginActivity.class);
			// Required because the context passed in may not be an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return null;
			
		}
		
		return sp;
		
	}
	
	/**
	 * 把手机标识码作为clientId放进登录、注册和找回密码的请求参数
	 */
	public static void putClientId(Map<String, String> param, TelephonyManager tm) {
		try {
			param.put("clientId", tm.getDeviceId());
		} catch (SecurityException e) {
			// 没有读取手机状态的权限（新系统也不给应用标识码）时不传clientId
		}
	}
	
}
