/*
 * Pairs each chartered-bus state with a display label and an int code from -2 to 3.
 * getStringValueByIntValue scans values() and returns the label whose code matches, for example -1
 * gives cancle's label, and returns null for an unlisted code such as 4.
 */
package com.talroto.donkeybus.enums;

public enum CharteredBusStateEnum {
	
	no_pass("待审核", 0),
	passed("审核通过", 1),
	no_reviewed("审核未通过", -2),
	ordered("已下单",2),
	cancle("取消",-1),
	pay("已支付",3);
	
	
	private String StringValue ;
	private int intValue ;

	private CharteredBusStateEnum(String StringValue, int intValue) {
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
		for (CharteredBusStateEnum c : CharteredBusStateEnum.values()) {
			if (c.getIntValue() == intValue) {
				stringRet = c.getStringValue();
				break;
			}
		}
		return stringRet;
	}

	

	

	
	
}
