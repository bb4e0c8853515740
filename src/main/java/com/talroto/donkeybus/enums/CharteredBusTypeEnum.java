/*
 * Pairs the chartered-bus trip types with display labels and codes 0, 1 and 2.
 * getStringValueByIntValue scans values() for the matching code and returns its label, or null
 * when no constant has that code, for example -1.
 */
package com.talroto.donkeybus.enums;

public enum CharteredBusTypeEnum {
	
	sigle("单程", 0),
	round("往返", 1),
	for_day("包天",2);
	
	
	private String StringValue ;
	private int intValue ;

	private CharteredBusTypeEnum(String StringValue, int intValue) {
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
		for (CharteredBusTypeEnum c : CharteredBusTypeEnum.values()) {
			if (c.getIntValue() == intValue) {
				stringRet = c.getStringValue();
				break;
			}
		}
		return stringRet;
	}

	

	

	
	
}
