// Stand-in for the Alipay SDK's PayTask: no Alipay here, so every payment comes back as not made (6001).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	/** Test code alone may set this so that payments come back as paid (9000). */
	public static volatile boolean paidForTests;

	public PayTask(Activity activity) {
	}

	/** Blocks like Alipay's flow; returns Alipay's result string for the order. */
	public String pay(String orderInfo, boolean showLoading) {
		if (paidForTests) {
			return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
		}
		return "resultStatus={6001};memo={支付未完成};result={}";
	}
}
