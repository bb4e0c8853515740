/*
 * Base64-encodes strings, treating each character as one byte. doParamEncode first turns the text
 * into UTF-8 percent-escapes, which are all ASCII, so that assumption holds for the input it
 * passes to base64encode.
 */
package com.talroto.donkeybus.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Base64编码类
 */
public class Base64Encoder {
	
	// 定义一个作为查询的数组，以下是对应字符基数，可以获取根据值获取对应字符
	private final static String base64EncodeChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	public static String base64encode(String str) {
		String out = "";
		int i = 0;
		int len = str.length();
		char c1, c2, c3;
		// 每次处理三个字符
		while (i < len) {
			// 取到前8位
			c1 = (char) (str.codePointAt(i++) & 0xff);
			if (i == len) {
				out += base64EncodeChars.charAt(c1 >> 2);
				out += base64EncodeChars.charAt((c1 & 0x3) << 4);
				out += "==";
				break;
			}
			// 取第二个
			c2 = (char) str.codePointAt(i++);
			// Two leftover bytes give three characters plus "=", e.g. 'M' (77) and 'a' (97) give
			// indexes 19, 22 and 4, i.e. "TWE=".
			if (i == len) {
				out += base64EncodeChars.charAt(c1 >> 2);
				out += base64EncodeChars
						.charAt(((c1 & 0x3) << 4) | ((c2 & 0xF0) >> 4));
				out += base64EncodeChars.charAt((c2 & 0xF) << 2);
				out += "=";
				break;
			}
			// 取第三个
			c3 = (char) str.codePointAt(i++);
			// A full group of 24 bits is split into four 6-bit indexes into base64EncodeChars.
			out += base64EncodeChars.charAt(c1 >> 2);
			out += base64EncodeChars.charAt(((c1 & 0x3) << 4)
					| ((c2 & 0xF0) >> 4));
			out += base64EncodeChars.charAt(((c2 & 0xF) << 2)
					| ((c3 & 0xC0) >> 6));
			out += base64EncodeChars.charAt(c3 & 0x3F);
		}
		return out;
	}

	public static String doParamEncode(String str) {
		String retStr = "";
		try {
			retStr = URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		retStr = base64encode(retStr);
		return retStr;
	}
	
}
