package com.talroto.donkeybus.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.talroto.donkeybus.activity.login.LoginActivity;

public class LoginUtil {
	
	public static SharedPreferences getLoginData(Context context) {
		
		// Returns null when no userId is stored, after opening LoginActivity.
		SharedPreferences sp = context.getSharedPreferences("login", Context.MODE_PRIVATE);
		
		// 未登录时跳转到登录页面
		if(sp.contains("userId") == false) {
			
			Intent intent = new Intent(context,LoginActivity.class);
			// NEW_TASK lets startActivity work from a non-Activity context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return null;
			
		}
		
		return sp;
		
	}
	
}
