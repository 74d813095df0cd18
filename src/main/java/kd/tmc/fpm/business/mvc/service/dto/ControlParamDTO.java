/*
 * A parameter bag for checking a bill against a control strategy: it has getters but no setters,
 * so the nested builder is the only way to fill it. References are stored as given, so lists and
 * models are shared with whoever built the object, not copied.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.DetailControlInfo;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.service.impl.ControlStrategyDelegate;

/**
 * What a check against a control strategy works on: the strategy, the bill, the amounts and the report data.
 */
public class ControlParamDTO implements Serializable {
    /**
     * Serialization succeeds only if each field's type is serializable, including BillBizInfo,
     * ControlStrategyDelegate and QueryIndexInfo, since no field is transient.
     */
    private BillBizInfo billBizInfo;
    private ControlAmountCache controlAmountCache;
    private ControlStrategy controlStrategy;
    /**
     * Typed to the concrete ControlStrategyDelegate class rather than an interface, which ties
     * this DTO to the impl package.
     */
    private ControlStrategyDelegate controlStrategyDelegate;
    private DimMember currPeriodMember;
    private DetailControlInfo detailControlInfo;
    private FundPlanSystem fundPlanSystem;
    private List<Dimension> matchedDimensions;
    private BigDecimal realAmount;
    /**
     * Keyed by Long and holding ReportData; the generic type is spelled out here, in the builder
     * and in the getter, so changing it means changing all three.
     */
    private QueryIndexInfo<Long,  ReportData> relateReportDataQueryIndexInfo;
    private ReportData reportData;
    private ReportTemplate template;
    /**
     * Primitive, so it is false unless the builder sets it, while every object field defaults to
     * null.
     */
    private boolean accurateMatch;
    private BigDecimal holdAmount;
    private List<ReportData> relReportDataList;

    /**
     * Each call returns a fresh builder, so builders are never shared between callers of this
     * method.
     */
    public static ControlParamDTOBuilder builder() {
        return new ControlParamDTOBuilder();
    }

    /**
     * Mutable and unsynchronized; a builder can be reused, and each build call makes a new DTO
     * that holds the same references.
     */
    public static class ControlParamDTOBuilder {
        private ControlStrategy controlStrategy;
        private BillBizInfo billBizInfo;
        private BigDecimal realAmount;
        private BigDecimal holdAmount;
        private DimMember currPeriodMember;
        private ReportData reportData;
        private List<ReportData> relReportDataList;
        private FundPlanSystem fundPlanSystem;
        private boolean accurateMatch;
        private List<Dimension> matchedDimensions;
        private ReportTemplate template;
        private ControlAmountCache controlAmountCache;
        private QueryIndexInfo<Long,  ReportData> relateReportDataQueryIndexInfo;
        private DetailControlInfo detailControlInfo;
        private ControlStrategyDelegate controlStrategyDelegate;

        /**
         * Each setter stores the value and returns this for chaining, and calling one twice keeps
         * the last value.
         */
        public ControlParamDTOBuilder controlStrategy(ControlStrategy controlStrategy) {
            this.controlStrategy = controlStrategy;
            return this;
        }

        public ControlParamDTOBuilder billBizInfo(BillBizInfo billBizInfo) {
            this.billBizInfo = billBizInfo;
            return this;
        }

        public ControlParamDTOBuilder realAmount(BigDecimal realAmount) {
            this.realAmount = realAmount;
            return this;
        }

        public ControlParamDTOBuilder holdAmount(BigDecimal holdAmount) {
            this.holdAmount = holdAmount;
            return this;
        }

        public ControlParamDTOBuilder currPeriodMember(DimMember currPeriodMember) {
            this.currPeriodMember = currPeriodMember;
            return this;
        }

        public ControlParamDTOBuilder reportData(ReportData reportData) {
            this.reportData = reportData;
            return this;
        }

        public ControlParamDTOBuilder relReportDataList(List<ReportData> relReportDataList) {
            this.relReportDataList = relReportDataList;
            return this;
        }

        public ControlParamDTOBuilder fundPlanSystem(FundPlanSystem fundPlanSystem) {
            this.fundPlanSystem = fundPlanSystem;
            return this;
        }

        /**
         * If this call is omitted, accurateMatch stays false.
         */
        public ControlParamDTOBuilder accurateMatch(boolean accurateMatch) {
            this.accurateMatch = accurateMatch;
            return this;
        }

        public ControlParamDTOBuilder matchedDimensions(List<Dimension> matchedDimensions) {
            this.matchedDimensions = matchedDimensions;
            return this;
        }

        public ControlParamDTOBuilder template(ReportTemplate template) {
            this.template = template;
            return this;
        }

        public ControlParamDTOBuilder controlAmountCache(ControlAmountCache controlAmountCache) {
            this.controlAmountCache = controlAmountCache;
            return this;
        }

        public ControlParamDTOBuilder relateReportDataQueryIndexInfo(QueryIndexInfo<Long,  ReportData> relateReportDataQueryIndexInfo) {
            this.relateReportDataQueryIndexInfo = relateReportDataQueryIndexInfo;
            return this;
        }

        public ControlParamDTOBuilder detailControlInfo(DetailControlInfo detailControlInfo) {
            this.detailControlInfo = detailControlInfo;
            return this;
        }

        public ControlParamDTOBuilder controlStrategyDelegate(ControlStrategyDelegate controlStrategyDelegate) {
            this.controlStrategyDelegate = controlStrategyDelegate;
            return this;
        }

        /**
         * All fifteen fields are copied one by one. A new field needs a DTO field, a builder field
         * with its setter, a line here and a getter, or it stays null.
         */
        public ControlParamDTO build() {
            ControlParamDTO result = new ControlParamDTO();
            // The assignment order differs from the field order, which is harmless because each
            // value is assigned by name.
            result.controlStrategy = controlStrategy;
            result.billBizInfo = billBizInfo;
            result.realAmount = realAmount;
            result.holdAmount = holdAmount;
            result.currPeriodMember = currPeriodMember;
            result.reportData = reportData;
            result.relReportDataList = relReportDataList;
            result.fundPlanSystem = fundPlanSystem;
            result.accurateMatch = accurateMatch;
            result.matchedDimensions = matchedDimensions;
            result.template = template;
            result.controlAmountCache = controlAmountCache;
            result.relateReportDataQueryIndexInfo = relateReportDataQueryIndexInfo;
            result.detailControlInfo = detailControlInfo;
            result.controlStrategyDelegate = controlStrategyDelegate;
            // The result is a new object, and later builder calls change it only through the
            // references both share.
            return result;
        }
    }

    /**
     * Getters return the stored references directly, so mutating a returned list or model changes
     * this DTO's state too.
     */
    public BillBizInfo getBillBizInfo() {
        return billBizInfo;
    }

    public ControlAmountCache getControlAmountCache() {
        return controlAmountCache;
    }

    public ControlStrategy getControlStrategy() {
        return controlStrategy;
    }

    public ControlStrategyDelegate getControlStrategyDelegate() {
        return controlStrategyDelegate;
    }

    public DimMember getCurrPeriodMember() {
        return currPeriodMember;
    }

    public DetailControlInfo getDetailControlInfo() {
        return detailControlInfo;
    }

    public FundPlanSystem getFundPlanSystem() {
        return fundPlanSystem;
    }

    public List<Dimension> getMatchedDimensions() {
        return matchedDimensions;
    }

    public BigDecimal getRealAmount() {
        return realAmount;
    }

    public QueryIndexInfo<Long,  ReportData> getRelateReportDataQueryIndexInfo() {
        return relateReportDataQueryIndexInfo;
    }

    public ReportData getReportData() {
        return reportData;
    }

    public ReportTemplate getTemplate() {
        return template;
    }

    /**
     * Follows bean naming for a primitive boolean, hence "is" instead of "get".
     */
    public boolean isAccurateMatch() {
        return accurateMatch;
    }
}
