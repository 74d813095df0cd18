/*
 * Bundles what one summary plan calculation works with and lazily indexes the report's data. The
 * builder fills the header, report, summary organization member, system and exchange-rate map. The
 * approved amount record, internal offset records and relation data arrive later through setters
 * and stay null until then. getQueryIndexInfo builds the index from the report's data rows on its
 * first call and reuses it after that, so rebuildIndex must be called after the report's data list
 * changes.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;

/**
 * What a summary plan calculation works on: the summary report, its header and organization, the system, exchange rates, approved amounts and offsets.
 */
public class SumPlanInfo implements Serializable {
    private ApprovedAmountRecord approvedAmountRecord;
    /**
     * Rates keyed first by one Long id and then by another; the code here never reads the map, it
     * only hands it out.
     */
    private Map<Long, Map<Long, BigDecimal>> currencyRateMap;
    private List<InnerCancelRecord> innerCancelRecordList;
    private List<ReportData> relationDataList;
    private Report report;
    private DimMember sumOrgMember;
    private SumPlanHeader sumPlanHeader;
    private FundPlanSystem system;

    /**
     * Transient, so a deserialized instance starts without an index and builds one on the next
     * getQueryIndexInfo call.
     */
    private transient QueryIndexInfo<?, ReportData> queryIndexInfo;

    /**
     * The index of the report's data, other than auxiliary data, built on first use; its key is
     * the report data id.
     */
    @SuppressWarnings("unchecked")
    public <K> QueryIndexInfo<K, ReportData> getQueryIndexInfo() {
        if (queryIndexInfo == null) {
            rebuildIndex();
        }
        // The cast is unchecked: K is whatever the caller asks for, while rebuildIndex builds with
        // Long keys, so callers must ask for Long.
        return (QueryIndexInfo<K, ReportData>) queryIndexInfo;
    }

    /**
     * Replaces the cached index; passing null makes the next getQueryIndexInfo rebuild it from the
     * report.
     */
    public void setQueryIndexInfo(QueryIndexInfo<?, ReportData> queryIndexInfo) {
        this.queryIndexInfo = queryIndexInfo;
    }

    public void rebuildIndex() {
        // Reads report.getReportDataList() at call time, so report must be non-null; rows flagged
        // as auxiliary info are left out of the index.
        queryIndexInfo = QueryIndexInfoMapGenerator.<Long>buildReportDataIndex(report.getReportDataList(), system,
                rd -> !rd.isAuxiliaryInfo());
    }

    public static SumPlanInfoBuilder builder() {
        return new SumPlanInfoBuilder();
    }

    /**
     * Sets only five fields; the others remain null in the built object.
     */
    public static class SumPlanInfoBuilder {
        private SumPlanHeader sumPlanHeader;
        private Report report;
        private DimMember sumOrgMember;
        private FundPlanSystem system;
        private Map<Long, Map<Long, BigDecimal>> currencyRateMap;

        public SumPlanInfoBuilder sumPlanHeader(SumPlanHeader sumPlanHeader) {
            this.sumPlanHeader = sumPlanHeader;
            return this;
        }

        public SumPlanInfoBuilder report(Report report) {
            this.report = report;
            return this;
        }

        public SumPlanInfoBuilder sumOrgMember(DimMember sumOrgMember) {
            this.sumOrgMember = sumOrgMember;
            return this;
        }

        public SumPlanInfoBuilder system(FundPlanSystem system) {
            this.system = system;
            return this;
        }

        public SumPlanInfoBuilder currencyRateMap(Map<Long, Map<Long, BigDecimal>> currencyRateMap) {
            this.currencyRateMap = currencyRateMap;
            return this;
        }

        /**
         * Each call creates a new instance that shares the builder's references and has no index
         * until one is first requested.
         */
        public SumPlanInfo build() {
            SumPlanInfo result = new SumPlanInfo();
            result.sumPlanHeader = sumPlanHeader;
            result.report = report;
            result.sumOrgMember = sumOrgMember;
            result.system = system;
            result.currencyRateMap = currencyRateMap;
            return result;
        }
    }

    public ApprovedAmountRecord getApprovedAmountRecord() {
        return approvedAmountRecord;
    }

    public void setApprovedAmountRecord(ApprovedAmountRecord approvedAmountRecord) {
        this.approvedAmountRecord = approvedAmountRecord;
    }

    public Map<Long, Map<Long, BigDecimal>> getCurrencyRateMap() {
        return currencyRateMap;
    }

    public List<InnerCancelRecord> getInnerCancelRecordList() {
        return innerCancelRecordList;
    }

    public void setInnerCancelRecordList(List<InnerCancelRecord> innerCancelRecordList) {
        this.innerCancelRecordList = innerCancelRecordList;
    }

    public List<ReportData> getRelationDataList() {
        return relationDataList;
    }

    public void setRelationDataList(List<ReportData> relationDataList) {
        this.relationDataList = relationDataList;
    }

    public Report getReport() {
        return report;
    }

    public DimMember getSumOrgMember() {
        return sumOrgMember;
    }

    public SumPlanHeader getSumPlanHeader() {
        return sumPlanHeader;
    }

    public FundPlanSystem getSystem() {
        return system;
    }
}
