/*
 * Represents one report data row as a balance result: plan, locked and actual amounts, a map from
 * output field name to dimension value, and a parallel map from field name to dimension name.
 * Values are filled by build, driven by a BalanceResultInfoBuilder that carries the report data,
 * the fund plan system and a field-to-dimension-type config. build(builder) is an instance method,
 * so a subclass can override it to add fields. The builder's build(existing) entry point runs that
 * override on an instance the caller supplies.
 */
package kd.tmc.fpm.business.domain.model.query;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.PeriodControlStrategyType;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
* 余额结果实体
*
*/
public class BalanceResultInfo {
    /**
     * The ids and amounts below are copied from the builder's report data in build and stay null
     * when no report data is given.
     */
    private Long reportDataId;
    private Long reportId;
    private BigDecimal planAmt;
    private BigDecimal lockAmt;
    private BigDecimal factAmt;
    /**
     * Keyed by output field name from the dimension config; it holds only fields whose value was
     * found, so a missing key means no value.
     */
    private Map<String, Object> dimensionValueMap = new HashMap<>(16);
    /**
     * Uses the same keys as dimensionValueMap, each mapped to the display name of the dimension
     * the value came from.
     */
    private Map<String, Object> dimensionNameMap = new HashMap<>(16);
    /**
     * Joins dimension names in the detail control basis text that BalanceResultMainInfo builds.
     */
    public static final String SEPARATOR = ";";

    public Map<String, Object> getDimensionNameMap() {
        return dimensionNameMap;
    }

    public void setDimensionNameMap(Map<String, Object> dimensionNameMap) {
        this.dimensionNameMap = dimensionNameMap;
    }

    public Long getReportDataId() {
        return reportDataId;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }

    public BigDecimal getPlanAmt() {
        return planAmt;
    }

    public void setPlanAmt(BigDecimal planAmt) {
        this.planAmt = planAmt;
    }

    public BigDecimal getLockAmt() {
        return lockAmt;
    }

    public void setLockAmt(BigDecimal lockAmt) {
        this.lockAmt = lockAmt;
    }

    public BigDecimal getFactAmt() {
        return factAmt;
    }

    public void setFactAmt(BigDecimal factAmt) {
        this.factAmt = factAmt;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Map<String, Object> getDimensionValueMap() {
        return dimensionValueMap;
    }

    public void setDimensionValueMap(Map<String, Object> dimensionValueMap) {
        this.dimensionValueMap = dimensionValueMap;
    }

    @Override
    public String toString() {
        return "BalanceResultInfo{" +
                "reportDataId=" + reportDataId +
                ", reportId=" + reportId +
                ", planAmt=" + planAmt +
                ", lockAmt=" + lockAmt +
                ", factAmt=" + factAmt +
                ", dimensionValueMap=" + dimensionValueMap +
                '}';
    }

    public static BalanceResultInfoBuilder builder() {
        return new BalanceResultInfoBuilder();
    }

    /**
     * Collects inputs for build; each setter returns the builder for chaining, and nothing is
     * checked until build runs. periodControlStrategy and controlStrategyDetail are not read by
     * BalanceResultInfo's own build, only by the BalanceResultMainInfo override.
     */
    public static class BalanceResultInfoBuilder {
        protected ReportData reportData;
        protected PeriodControlStrategyType periodControlStrategy;
        protected ControlStrategyDetail controlStrategyDetail;
        protected FundPlanSystem fundPlanSystem;
        protected Map<String, DimensionAndDetailType> dimensionConfig;
        protected Map<Integer, Long> seqCustomDimMap;

        public BalanceResultInfoBuilder reportData(ReportData reportData) {
            this.reportData = reportData;
            return this;
        }

        public BalanceResultInfoBuilder periodControlStrategy(PeriodControlStrategyType periodControlStrategy) {
            this.periodControlStrategy = periodControlStrategy;
            return this;
        }

        public BalanceResultInfoBuilder fundPlanSystem(FundPlanSystem fundPlanSystem) {
            this.fundPlanSystem = fundPlanSystem;
            return this;
        }

        public BalanceResultInfoBuilder controlStrategyDetail(ControlStrategyDetail controlStrategyDetail) {
            this.controlStrategyDetail = controlStrategyDetail;
            return this;
        }

        public BalanceResultInfoBuilder dimensionConfig(Map<String, DimensionAndDetailType> dimensionConfig) {
            this.dimensionConfig = dimensionConfig;
            return this;
        }

        public BalanceResultInfoBuilder seqCustomDimMap(Map<Integer, Long> seqCustomDimMap) {
            this.seqCustomDimMap = seqCustomDimMap;
            return this;
        }

        /**
         * Always produces a plain BalanceResultInfo; to get a subclass result, pass an instance to
         * build(BalanceResultInfo), so that its own build override runs.
         */
        public BalanceResultInfo build() {
            return new BalanceResultInfo().build(this);
        }

        public BalanceResultInfo build(BalanceResultInfo balanceResultInfo) {
            return balanceResultInfo.build(this);
        }
    }

    /**
     * Pairs a dimension type with an optional detail type to describe where a config field takes
     * its value from. equals and hashCode cover both parts, so two instances holding the same pair
     * are interchangeable as map keys or set members.
     */
    public static class DimensionAndDetailType {
        DimensionType dimensionType;
        DetailDimType detailDimType;

        public DimensionAndDetailType(DimensionType dimensionType) {
            this(dimensionType, null);
        }

        /**
         * A detail type always implies the DETAILDIM dimension type.
         */
        public DimensionAndDetailType(DetailDimType detailDimType) {
            this(DimensionType.DETAILDIM, detailDimType);
        }

        public DimensionAndDetailType(DimensionType dimensionType, DetailDimType detailDimType) {
            this.dimensionType = dimensionType;
            this.detailDimType = detailDimType;
        }

        public DimensionType getDimensionType() {
            return dimensionType;
        }

        public DetailDimType getDetailDimType() {
            return detailDimType;
        }

        @Override
        public String toString() {
            return "DimensionAndDetailType{" +
                    "dimensionType=" + dimensionType +
                    ", detailDimType=" + detailDimType +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            DimensionAndDetailType that = (DimensionAndDetailType) o;
            return dimensionType == that.dimensionType && detailDimType == that.detailDimType;
        }

        @Override
        public int hashCode() {
            return Objects.hash(dimensionType, detailDimType);
        }
    }

    /**
     * Fills the maps only when both a dimension config and report data are present, while the
     * amounts need only report data. For each config entry, custom dimensions are resolved by
     * getCusDimValue and skipped when it returns null; other types are read from the report data
     * by dimension type and detail type. Returns this so it can be chained.
     */
    public BalanceResultInfo build(BalanceResultInfoBuilder balanceResultInfoBuilder) {
        if (Objects.nonNull(balanceResultInfoBuilder.dimensionConfig) && Objects.nonNull(balanceResultInfoBuilder.reportData)) {
            for (Map.Entry<String, DimensionAndDetailType> entry : balanceResultInfoBuilder.dimensionConfig.entrySet()) {
                String fieldName = entry.getKey();
                DimensionAndDetailType dimensionAndDetailType = entry.getValue();
                DimensionType dimensionType = dimensionAndDetailType.getDimensionType();
                Object dimVal;
                if (dimensionType.isCustomDim()) {
                    dimVal = getCusDimValue(balanceResultInfoBuilder, fieldName);
                    if (dimVal == null) {
                        continue;
                    }
                } else {
                    dimVal = balanceResultInfoBuilder.reportData.getDimValByDimType(dimensionType, dimensionAndDetailType.getDetailDimType());
                }

                // The display name stored in dimensionNameMap comes from the detail dimension
                // found by the entry's detail type.
                Dimension dimension = balanceResultInfoBuilder.fundPlanSystem.getDetailDimensionByDetailType(dimensionAndDetailType.getDetailDimType());
                // 若为基础资料类型需要获取名称字段
                if (fieldName.startsWith("detail_detailext") && dimension.getMemberType() == MemberType.BASE_DATA) {
                    // 值为空时不再获取名称
                    if (EmptyUtil.isEmpty(dimVal)) {
                        continue;
                    }
                    // For base-data fields whose name starts with detail_detailext, the stored
                    // value is replaced by the record's name. The entity type supplies the name
                    // property, and the record is loaded with just that field, so the map shows a
                    // readable name.
                    String baseDataType = dimension.getBaseDataType();
                    BasedataEntityType basedataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(baseDataType);
                    String nameProperty = basedataEntityType.getNameProperty();
                    DynamicObject dynamicObject = TmcDataServiceHelper.loadSingle(dimVal, baseDataType, nameProperty);
                    dimVal = dynamicObject.getString(nameProperty);
                }
                // Entries still null after resolution are left out of both maps, which keeps the
                // two maps on the same keys.
                if(Objects.isNull(dimVal)) {
                    continue;
                }
                this.dimensionValueMap.put(fieldName, dimVal);
                this.dimensionNameMap.put(fieldName, dimension.getName());
            }
        }

        if (Objects.nonNull(balanceResultInfoBuilder.reportData)) {
            this.reportDataId = balanceResultInfoBuilder.reportData.getId();
            this.reportId = balanceResultInfoBuilder.reportData.getReportId();
            this.planAmt = balanceResultInfoBuilder.reportData.getPlanAmt();
            this.lockAmt = balanceResultInfoBuilder.reportData.getLockAmt();
            this.factAmt = balanceResultInfoBuilder.reportData.getActAmt();
        }

        return this;
    }

    /**
     * Reads the custom dimension sequence from the last character of the field name; for example,
     * a field ending in 2 looks up seqCustomDimMap.get(2). It returns null when that character is
     * not a digit, no dimension is mapped to the sequence, or the report data has no value, and
     * null makes build skip the field.
     */
    private Object getCusDimValue(BalanceResultInfoBuilder balanceResultInfoBuilder, String fieldName) {
        try {
            int seq = Integer.parseInt(fieldName.substring(fieldName.length() - 1));
            Long customDimId = balanceResultInfoBuilder.seqCustomDimMap.get(seq);
            if (EmptyUtil.isEmpty(customDimId)) {
                return null;
            }
            Object dimVal = balanceResultInfoBuilder.reportData.getDimValByDimensionId(customDimId);
            if (EmptyUtil.isEmpty(dimVal)) {
                return null;
            }
            // When the dimension is found in the system's dimension list, the raw value is wrapped
            // together with that dimension's name; otherwise the raw value is returned unchanged.
            Optional<Dimension> first = balanceResultInfoBuilder.fundPlanSystem.getDimList().stream().filter(td -> Objects.equals(td.getId(), customDimId)).findFirst();
            if (first.isPresent()) {
                dimVal = new DimValue(first.get().getName(), dimVal);
            }
            return dimVal;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Pairs a custom dimension's name with its value, so the result map carries both for that
     * field.
     */
    public static class DimValue {

        private String name;
        private Object value;

        public DimValue(String name, Object value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }
}
