/*
 * Regex checks for phone numbers and person counts. The ID-number check tests the format, the
 * check character of an 18-digit number, and whether the embedded birth date is a real date.
 */
package com.talroto.donkeybus.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class ValidatorUtil {

	/** 手机号：1开头的11位数字 */
	public static boolean isMobile(String str) {
		// matches needs the whole string to fit, so extra characters or a second digit of 0 to 2
		// fail.
		return str.matches("1[3-9]\\d{9}");
	}

	/** 人数：正整数 */
	public static boolean isPersonNum(String str) {
		// Leading zeros are refused, so "05" fails while "5" and "50" pass.
		return str.matches("[1-9]\\d*");
	}

	/** 身份证号：15位，或18位（最后一位校验码） */
	public static boolean isValidatedAllIdcard(String idcard) {
		String birth;
		if (idcard.matches("\\d{15}")) {
			// A 15-digit number holds a two-digit year, so "19" is prefixed to form yyyyMMdd.
			birth = "19" + idcard.substring(6, 12);
		} else if (idcard.matches("\\d{17}[\\dXx]")) {
			birth = idcard.substring(6, 14);
			int[] weights = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
			int sum = 0;
			for (int i = 0; i < 17; i++) {
				sum += (idcard.charAt(i) - '0') * weights[i];
			}
			// sum mod 11 indexes the table of check characters: a remainder of 2 requires X, in
			// either case.
			if ("10X98765432".charAt(sum % 11) != Character.toUpperCase(idcard.charAt(17))) {
				return false;
			}
		} else {
			return false;
		}
		// 出生日期必须是真实的日期
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		// Strict parsing rejects impossible dates, such as a 30th of February, instead of rolling
		// them over.
		sdf.setLenient(false);
		try {
			sdf.parse(birth);
			return true;
		} catch (ParseException e) {
			return false;
		}
	}
}
