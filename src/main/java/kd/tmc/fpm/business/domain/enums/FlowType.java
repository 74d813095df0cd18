/*
 * Defines the flow kinds used in analysis reports, each with a one-letter code, a display order
 * and a base virtual id. getVirtualId appends twelve zeros to the base to form the flow's fixed
 * id, and getByVid matches against that expanded value. convertEnum maps to the common FlowEnum by
 * comparing its value with the letter code. Static helpers test raw codes without a lookup.
 */
package kd.tmc.fpm.business.domain.enums;

import java.util.Objects;

import kd.tmc.fpm.common.enums.FlowEnum;

/**
 * @description: 分析报表--流量类型
 */
public enum  FlowType {
    //期初金额、借方金额、贷方金额、期末金额、发生额
    BALANCE("A", 3, 1000001l), IN("B", 1, 1000010l), OUT("C", 2, 1000011l), NONLIMIT("D", 4, 1000100l),NETINFLOW("E", 0, 1000101l);
    private String number;
    private int order;
    private long virtualId;

    /**
     * The order ranks flows for display as NETINFLOW 0, IN 1, OUT 2, BALANCE 3 and NONLIMIT 4,
     * which differs from declaration order.
     */
    FlowType(String number, int order, long virtualId) {
        this.number = number;
        this.order = order;
        this.virtualId = virtualId;
    }

    public String getNumber() {
        return number;
    }

    public int getOrder() {
        return order;
    }

    /**
     * An unknown code returns null, and null input throws NullPointerException.
     */
    public static FlowType getByNumber(String number) {
        for (FlowType mt : values()) {
            if (number.equalsIgnoreCase(mt.getNumber())) {
                return mt;
            }
        }
        return null;
    }

    /**
     * Compares with the expanded id from getVirtualId, not the stored base, so IN is found by
     * 1000010000000000000; passing 1000010 finds nothing and returns null.
     */
    public static FlowType getByVid(long virtualId) {
        for (FlowType mt : values()) {
            if (Objects.equals(mt.getVirtualId(), virtualId)) {
                return mt;
            }
        }
        return null;
    }

    /**
     * A null type throws, and if no FlowEnum value equals the letter code the result is null.
     */
    public static FlowEnum convertEnum(FlowType type) {
        for (FlowEnum mt : FlowEnum.values()) {
            if (Objects.equals(mt.getValue(), type.getNumber())) {
                return mt;
            }
        }
        return null;
    }
    /**
     * Built by string concatenation: IN's 1000010 becomes 1000010000000000000, which still fits in
     * a long because every base id has seven digits.
     */
    public long getVirtualId(){
        String virtualIdStr = String.valueOf(virtualId);
        //补位12个零作为流量的固定虚拟id
        virtualIdStr = virtualIdStr + "000000000000";
        return Long.parseLong(virtualIdStr);
    }

    public static boolean isIn(String number) {
        return Objects.equals(number, IN.getNumber());
    }

    public static boolean isOut(String number) {
        return Objects.equals(number, OUT.getNumber());
    }

    public static boolean isBalance(String number) {
        return Objects.equals(number, BALANCE.getNumber());
    }

    public static boolean isNetIn(String number) {
        return Objects.equals(number, NETINFLOW.getNumber());
    }

    public static boolean isNonLimit(String number) {
        return Objects.equals(number, NONLIMIT.getNumber());
    }

    /**
     * True only for IN, OUT and BALANCE; NONLIMIT and NETINFLOW give false.
     */
    public boolean isNonLimitLevel() {
        return Objects.equals(number, IN.getNumber()) || Objects.equals(number, OUT.getNumber()) || Objects.equals(number, BALANCE.getNumber());
    }

    /**
     * Every flow but NONLIMIT counts, and a null number gives false.
     */
    public static boolean isTotalRowsShowType(String number) {
        return isIn(number) || isOut(number) || isBalance(number) || isNetIn(number);
    }
    /**
     * Argument order does not matter: ("B","C") and ("C","B") both give true, while two equal
     * codes give false.
     */
    public static boolean isOppositeFlowType(String flow1, String flow2) {
        //互为正反向流量
        return isIn(flow1) && isOut(flow2) || isOut(flow1) && isIn(flow2);
    }
}
