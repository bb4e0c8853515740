/*
 * Splits a raw payment result string of key={value} pairs joined by semicolons into a map, which
 * the three getters read by key. A key that never appears gives null.
 */
package com.talroto.donkeybus.activity.pay;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 支付宝返回的结果串：resultStatus={…};memo={…};result={…}
 */
public class PayResult {

	private Map<String, String> values = new HashMap<String, String>();

	public PayResult(String rawResult) {
		// 值里可能有"}"和";"，只在"};键={"或结尾处断开
		Matcher m = Pattern.compile("(\\w+)=\\{(.*?)\\}(?=;\\w+=\\{|$)", Pattern.DOTALL).matcher(rawResult);
		// Example: "a={x;y}};b={z}" gives a -> "x;y}" and b -> "z". A repeated key keeps its last
		// value.
		while (m.find()) {
			values.put(m.group(1), m.group(2));
		}
	}

	public String getResultStatus() {
		return values.get("resultStatus");
	}

	public String getMemo() {
		return values.get("memo");
	}

	public String getResult() {
		return values.get("result");
	}
}
