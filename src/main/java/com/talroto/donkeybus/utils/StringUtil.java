/*
 * strToInt and objToDouble both end in strToDouble, whose catch turns null, blank or non-numeric
 * input into 0.
 */
package com.talroto.donkeybus.utils;

/**
 * 字符串、json值转数字；空串或非数字得0
 */
public class StringUtil {

	public static int strToInt(String str) {
		// The cast truncates toward zero: "3.9" gives 3 and "-2.5" gives -2.
		return (int) strToDouble(str);
	}

	public static double strToDouble(String str) {
		try {
			return Double.parseDouble(str.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static double objToDouble(Object obj) {
		// A null object becomes the text "null", which fails to parse and gives 0.
		return obj instanceof Number ? ((Number) obj).doubleValue() : strToDouble(String.valueOf(obj));
	}
}
