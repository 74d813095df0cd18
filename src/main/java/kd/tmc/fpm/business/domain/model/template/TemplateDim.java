/*
 * Describes one dimension placed on a report template row or column. Its fields cover which
 * dimension it is, how its members are scoped and filtered, whether it is shown, expanded or
 * summed, its level and order, and its detail-data settings. Apart from isViDim, which classifies
 * the dimension by its business type, and toString, every method reads or writes a single field.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;

/**
 * Serializable with no declared serialVersionUID, so the runtime derives one from the class
 * structure and any member change alters it.
 */
public class TemplateDim implements Serializable {

    /**
     * 模板行或列上的维度
     */
    private Long id;

    /**
     * 维度id
     */
    private Long dimensionId;

    /**
     * 维度名称
     */
    private String dimensionName;

    /**
     * 是否包含汇总
     */
    private boolean includeSum;
    /**
     * 是否展示该维度
     */
    private boolean visible;

    /**
     * 是否展开
     */
    private boolean expand;


    /**
     * 是否是明细维度
     */
    private boolean isDetailDim;

    /**
     * 成员范围类型
     */
    private TemplateDimMemScopeType scopeType ;


    /**
     * 成员范围
     */
    private List<Long> memberScope;

    /**
     * 默认显示成员
     */
    private Long defaultDisplayMember;

    /**
     * 位置
     */
    private DimLocation location;

    /**
     * 维度业务类型
     */
    private DimensionType dimType;

    /**
     * 明细维度类型
     */
    private DetailDimType detailDimType;

    /**
     * 显示层级
     */
    private int level;

    /**
     * 维序
     */
    private int sequence;

    /**
     * 包含下级汇总
     */
    private boolean includeSubSum ;


    /**
     * 过滤左侧维度
     */
    private boolean filterDim;

    /**
     * 是否是合计行
     */
    private boolean isTotalRow;

    /**
     * 科目流水是否合计
     */
    private boolean subjectFlowTotal;

    /**
     * 默认过滤
     */
    private List<Long> defaultFilter;

    /**
     * 明细数据类型
     */
    private DetailDataType detailDataType;

    /**
     * 基础资料类型
     */
    private String baseDataType;

    /**
     * 是否是默认排序项
     */
    private boolean isDefaultSortItem;

    /**
     * The field is named isDefaultSortItem, but under JavaBeans naming this getter and
     * setDefaultSortItem form the property defaultSortItem.
     */
    public boolean isDefaultSortItem() {
        return isDefaultSortItem;
    }

    public void setDefaultSortItem(boolean defaultSortItem) {
        isDefaultSortItem = defaultSortItem;
    }

    public Long getDefaultDisplayMember() {
        return defaultDisplayMember;
    }

    public void setDefaultDisplayMember(Long defaultDisplayMember) {
        this.defaultDisplayMember = defaultDisplayMember;
    }

    public String getBaseDataType() {
        return baseDataType;
    }

    public void setBaseDataType(String baseDataType) {
        this.baseDataType = baseDataType;
    }

    /**
     * The same JavaBeans naming applies here: isTotalRow and setTotalRow form the property
     * totalRow.
     */
    public boolean isTotalRow() {
        return isTotalRow;
    }

    public void setTotalRow(boolean totalRow) {
        isTotalRow = totalRow;
    }

    public DetailDataType getDetailDataType() {
        return detailDataType;
    }

    public void setDetailDataType(DetailDataType detailDataType) {
        this.detailDataType = detailDataType;
    }
    /**
     * Returns the stored list itself, without copying, and null when it was never set.
     */
    public List<Long> getDefaultFilter() {
        return defaultFilter;
    }

    public void setDefaultFilter(List<Long> defaultFilter) {
        this.defaultFilter = defaultFilter;
    }

    /**
     * True only when dimType is ACCOUNTTYPE, AMTTYPE or ADJUSTDATATYPE; every other type, and a
     * null dimType, gives false.
     */
    public boolean isViDim(){
        // The constant is on the left of each == comparison, so a null dimType simply fails each
        // test instead of throwing.
        if(DimensionType.ACCOUNTTYPE == this.dimType
                || DimensionType.AMTTYPE == this.dimType
                || DimensionType.ADJUSTDATATYPE == this.dimType){
            return true;
        }
        return false;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public boolean isIncludeSum() {
        return includeSum;
    }

    public void setIncludeSum(boolean includeSum) {
        this.includeSum = includeSum;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Member ids come back as the same list that was set, so changes by the caller show up here.
     */
    public List<Long> getMemberScope() {
        return memberScope;
    }

    public void setMemberScope(List<Long> memberScope) {
        this.memberScope = memberScope;
    }

    public boolean isExpand() {
        return expand;
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }


    /**
     * level and sequence are primitives and stay 0 until set.
     */
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    /**
     * The getter isDetailDim and the setter setDetailDim form the bean property detailDim.
     */
    public boolean isDetailDim() {
        return isDetailDim;
    }

    public void setDetailDim(boolean detailDim) {
        isDetailDim = detailDim;
    }

    public DimLocation getLocation() {
        return location;
    }

    public void setLocation(DimLocation location) {
        this.location = location;
    }

    public DimensionType getDimType() {
        return dimType;
    }

    public void setDimType(DimensionType dimType) {
        this.dimType = dimType;
    }

    public DetailDimType getDetailDimType() {
        return detailDimType;
    }

    public void setDetailDimType(DetailDimType detailDimType) {
        this.detailDimType = detailDimType;
    }

    public boolean isIncludeSubSum() {
        return includeSubSum;
    }

    public void setIncludeSubSum(boolean includeSubSum) {
        this.includeSubSum = includeSubSum;
    }

    /**
     * The scope type and memberScope are stored independently, and nothing here checks that they
     * agree.
     */
    public TemplateDimMemScopeType getScopeType() {
        return scopeType;
    }

    public void setScopeType(TemplateDimMemScopeType scopeType) {
        this.scopeType = scopeType;
    }

    public boolean isFilterDim() {
        return filterDim;
    }

    public void setFilterDim(boolean filterDim) {
        this.filterDim = filterDim;
    }

    public boolean isSubjectFlowTotal() {
        return subjectFlowTotal;
    }

    public void setSubjectFlowTotal(boolean subjectFlowTotal) {
        this.subjectFlowTotal = subjectFlowTotal;
    }

    /**
     * Prints the fields from id through includeSubSum only. scopeType, defaultDisplayMember,
     * filterDim, isTotalRow, subjectFlowTotal, defaultFilter, detailDataType, baseDataType and
     * isDefaultSortItem do not appear, so a new field shows up here only if it is added to this
     * chain.
     */
    @Override
    public String toString() {
        // dimensionName is wrapped in single quotes, lists and enums print through their own
        // toString, and null values print as null.
        return "TemplateDim{" +
                "id=" + id +
                ", dimensionId=" + dimensionId +
                ", dimensionName='" + dimensionName + '\'' +
                ", includeSum=" + includeSum +
                ", visible=" + visible +
                ", expand=" + expand +
                ", isDetailDim=" + isDetailDim +
                ", memberScope=" + memberScope +
                ", location=" + location +
                ", dimType=" + dimType +
                ", detailDimType=" + detailDimType +
                ", level=" + level +
                ", sequence=" + sequence +
                ", includeSubSum=" + includeSubSum +
                '}';
    }
}
