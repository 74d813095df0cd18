/*
 * Classifies report dimensions by type and groups them into four system types (organization,
 * period, subject, currency), three virtual types and a wider set of main types. Each type also
 * maps to the member class that holds its members and to a sort rank for analysis. That rank puts
 * organization, period, subject and currency first, in that order, and ties every other type
 * behind them.
 */
package kd.tmc.fpm.business.domain.enums;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.CurrencyMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;

/**
 * 维度类型枚举
 */
public enum DimensionType {

    /**
     * Codes are mixed case and SETTLEMENT_TYPE's contains a space; the lookup ignores case but not
     * spacing.
     */
    ORG("Org"),
    PERIOD("Period"),
    CURRENCY("Currency"),
    SUBJECTS("Subjects"),
    SETTLEMENT_TYPE("Settlement Method"),
    COMPANY("Company"),
    DETAILDIM("Detaildim"),
    METRIC("Metric"),
    CUSTOM("Custom"),
    ACCOUNTTYPE("AccountType"), //虚拟维度-科目类型
    AMTTYPE("AmtType"),//虚拟维度-金额类型
    ADJUSTDATATYPE("AdjustDataType");//虚拟维度-数据类型

    private String number;

    DimensionType(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /**
     * An unknown code returns null, and null input throws NullPointerException.
     */
    public static DimensionType getDimsionByNumber(String number) {
        for (DimensionType dt : values()) {
            if (number.equalsIgnoreCase(dt.getNumber())) {
                return dt;
            }
        }
        return null;
    }

    /**
     * Builds a new unmodifiable set on each call, so callers cannot add to it, and each
     * isSystemDim check creates one again.
     */
    public static Set<DimensionType> getSystemDimensionTypeList() {
        Set<DimensionType> dimensionTypeSet = new HashSet<>(8);
        dimensionTypeSet.add(ORG);
        dimensionTypeSet.add(PERIOD);
        dimensionTypeSet.add(SUBJECTS);
        dimensionTypeSet.add(CURRENCY);
        return Collections.unmodifiableSet(dimensionTypeSet);
    }

    /**
     * Like the system set, this is rebuilt and made unmodifiable on each call, including every
     * isVirtualDim check.
     */
    public static Set<DimensionType> getVirtualDimensionTypeList() {
        Set<DimensionType> dimensionTypeSet = new HashSet<>(8);
        dimensionTypeSet.add(ACCOUNTTYPE);
        dimensionTypeSet.add(AMTTYPE);
        dimensionTypeSet.add(ADJUSTDATATYPE);

        return Collections.unmodifiableSet(dimensionTypeSet);
    }

    /**
     * 是否是主要维度("组织、币别、科目、期间、结算方式、企业、自定义")
     *
     * @return
     */
    public boolean isMainDimensionType() {
        // DETAILDIM, METRIC and the three virtual types are the only ones outside this set.
        return isOrgDim() || isCurrencyDim() || isSubjectDim() || isPeriodDim() || isSettlementType() || isCompany() || isCustomDim();
    }

    /**
     * 是否是默认对比维度("组织、币别、科目、期间")
     *
     * @return
     */
    public boolean isDefaultCompareMainDimension() {
        // Same membership as the system set, but checked directly rather than through
        // getSystemDimensionTypeList.
        return isOrgDim() || isCurrencyDim() || isSubjectDim() || isPeriodDim();
    }


    public boolean isSystemDim() {
        return getSystemDimensionTypeList().contains(this);
    }


    public boolean isCurrencyDim() {
        return this == CURRENCY;
    }

    public boolean isSubjectDim() {
        return this == SUBJECTS;
    }

    public boolean isPeriodDim() {
        return this == PERIOD;
    }

    public boolean isOrgDim() {
        return this == ORG;
    }

    public boolean isMetric() {
        return this == METRIC;
    }

    public boolean isDetailDim() {
        return this == DETAILDIM;
    }

    public boolean isCustomDim() {
        return this == CUSTOM;
    }

    public boolean isCompany() {
        return this == COMPANY;
    }

    public boolean isSettlementType() {
        return this == SETTLEMENT_TYPE;
    }

    public boolean isVirtualDim() {
        return getVirtualDimensionTypeList().contains(this);
    }


    /**
     * Only the four system types have a specific member class; every other type, virtual ones
     * included, uses the base DimMember.
     */
    public Class<? extends DimMember> getMemberTypeByDimensionType() {
        switch (this) {
            case SUBJECTS:
                return AccountMember.class;
            case PERIOD:
                return PeriodMember.class;
            case CURRENCY:
                return CurrencyMember.class;
            case ORG:
                return OrgMember.class;
            default:
                return DimMember.class;
        }
    }

    /**
     * 主要维度排序：组织 > 期间 > 科目 > 币别 > 其他维度
     * @return
     */
    public int getAnalyseDimOrder(){
        return getAnalyseDimOrder(this);
    }

    /**
     * Sorting ascending puts ORG (0) before PERIOD (1), SUBJECTS (2) and CURRENCY (3); every other
     * type gets 99, so METRIC and CUSTOM, for example, tie and keep the order a stable sort leaves
     * them in.
     */
    public static int getAnalyseDimOrder(DimensionType type){
        switch (type) {
            case SUBJECTS:
                return 2;
            case PERIOD:
                return 1;
            case CURRENCY:
                return 3;
            case ORG:
                return 0;
            default:
                return 99;
        }
    }

}
