/*
 * Marks whether amounts are taken before or after internal offsetting, keyed by lowercase numbers
 * with localized names.
 */
package kd.tmc.fpm.business.domain.enums;

import java.util.Objects;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 内部抵消状态
 */
public enum  InternalOffsetStateType implements ITypeEnum{

	BEFOREOFFSET("beforeoffset",new MultiLangEnumBridge("抵消前", "InternalOffsetStateType_0","tmc-fpm-business")),
	AFTEROFFSET("afteroffset",new MultiLangEnumBridge("抵消后", "InternalOffsetStateType_1","tmc-fpm-business"));

	 private String number;
     
	 private MultiLangEnumBridge name;
     
     InternalOffsetStateType(String number, MultiLangEnumBridge name) {
		this.number = number;
		this.name = name;
	}
    
    @Override
    public String getNumber() {
        return number;
    }
	public String getName() {
		return name.loadKDString();
	}

	/**
     * 判断是否是抵消后的状态
     */
	public static boolean checkOffset(String number) {
        return Objects.equals(number, AFTEROFFSET.getNumber());
    }
	
    /**
     * Ignores case, unlike checkOffset, so "AFTEROFFSET" returns AFTEROFFSET. An unknown number
     * returns null, and a null argument throws NullPointerException.
     */
    public static InternalOffsetStateType getByNumber(String number) {
        for (InternalOffsetStateType mt : InternalOffsetStateType.values()) {
            if (number.equalsIgnoreCase(mt.getNumber())) {
                return mt;
            }
        }
        return null;
    }
}
