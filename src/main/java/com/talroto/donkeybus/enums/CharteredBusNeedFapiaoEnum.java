/*
 * Pairs the yes/no invoice choice with a display label and an int code (1 or 0).
 * getStringValueByIntValue scans values() in declaration order and returns the first matching
 * label, or null for any other code, such as 2.
 */
package com.talroto.donkeybus.enums;

public enum CharteredBusNeedFapiaoEnum {
	
	need("需要", 1),
	need_no("不需要", 0);
	
	private String StringValue ;
	private int intValue ;

	private CharteredBusNeedFapiaoEnum(String StringValue, int intValue) {
		this.StringValue = StringValue;
		this.intValue = intValue;
	}
	
	public String getStringValue() {
		return StringValue;
	}

	public int getIntValue() {
		return intValue;
	}
	
	public static String getStringValueByIntValue(int intValue) {
		String stringRet = null;
		for (CharteredBusNeedFapiaoEnum c : CharteredBusNeedFapiaoEnum.values()) {
			if (c.getIntValue() == intValue) {
				stringRet = c.getStringValue();
				break;
			}
		}
		return stringRet;
	}
	
}
