/*
 * Pairs the six order types with display labels and codes 1 to 6. getStringValueByIntValue does a
 * linear scan of values() and returns the matching label, so 6 gives Chartered's label, while 0 or
 * 7 give null.
 */
package com.talroto.donkeybus.enums;

public enum OrderTypeEnum {
	
	GoAndBackWork("上下班", 1),
	Train("直通车", 2),
	Tourism("周边游",3),
	RealTimeRide("实时拼车",4),
	Ride("顺风车",5),
	Chartered("包车",6);
	
	private String StringValue ;
	private int intValue ;

	private OrderTypeEnum(String StringValue, int intValue) {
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
		for (OrderTypeEnum c : OrderTypeEnum.values()) {
			if (c.getIntValue() == intValue) {
				stringRet = c.getStringValue();
				break;
			}
		}
		return stringRet;
	}

	

	

	
	
}
