/*
 * Holds the filters of one report data query as plain fields with getters and setters; the
 * reference-typed ones are null until set. copy() builds a second query from the same filters and
 * hands it to a consumer to change, and searchCondition() renders the non-null filters, minus
 * several that it skips, as one log line. Single and list forms of a filter, such as reportOrgId
 * and reportOrgIds, are separate fields that nothing here keeps in agreement.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.tmc.fpm.business.domain.enums.BillState;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;

/**
 * Conditions of a report data query; a condition left unset adds no filter.
 */
public class ReportDataQueryObject {

    /** report data (main entry) id */
    private Long id;
    /** report data (main entry) ids */
    private List<Long> idList;
    /** report ids */
    private List<Long> reportIdS;
    /**
     * Kept as given: searchCondition prints an empty list as [] but leaves out a null one, and the
     * same holds for every list filter it prints.
     */
    private List<Integer> versionList;
    private Long templateId;
    private Long orgTemplateId;
    private ReportPlanType reportPlanType;
    /**
     * reportOrgId and reportOrgIds, like the period and status pairs below, are independent
     * fields; copy and searchCondition carry both of each pair.
     */
    private Long reportOrgId;
    private List<Long> reportOrgIds;
    private Long reportPeriodId;
    private List<Long> reportPeriodIds;
    /**
     * A Boolean rather than a boolean, so null stands for unset, and only a set TRUE or FALSE
     * shows up in searchCondition.
     */
    private Boolean effectFlag;
    private ReportStatus reportStatus;
    private List<ReportStatus> reportStatuss;
    private List<BillState> billStateList;
    private TemplateType templateType;
    /**
     * Boxed for the same reason as effectFlag; ReportDataQueryResult keeps its mainTable as a
     * primitive, so passing this value to that setter unboxes it and throws NullPointerException
     * while it is null.
     */
    private Boolean mainTable;
    /** at most this many report ids are read; 0 or less reads all */
    private int idTopSize;
    /** where the query comes from, e.g. "openApi" */
    private String resource;
    /** dimensions filtered on, paired by index with dimValList */
    private List<Dimension> dimIdList;
    /** the member values of each dimension in dimIdList */
    private List<List<Object>> dimValList;
    /** metric members whose values are filled */
    private List<Long> metricMemberScope;
    /**
     * Primitive, so false when never set; copy carries it but searchCondition leaves it out of the
     * log, as it does idTopSize, resource, metricMemberScope, needDimIfValueIsNotEmpty,
     * currencyIds, subjectIds and queryDetail.
     */
    private boolean split;
    /** keep a dimension condition only when its values are not empty */
    private boolean needDimIfValueIsNotEmpty;
    /**
     * Copied by copy but absent from the searchCondition text, so a log line does not show
     * currency or subject filters.
     */
    private List<Long> currencyIds;
    private List<Long> subjectIds;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<Long> getIdList() {
        return idList;
    }

    public void setIdList(List<Long> idList) {
        this.idList = idList;
    }

    public List<Long> getReportIdS() {
        return reportIdS;
    }

    public void setReportIdS(List<Long> reportIdS) {
        this.reportIdS = reportIdS;
    }

    public List<Integer> getVersionList() {
        return versionList;
    }

    public void setVersionList(List<Integer> versionList) {
        this.versionList = versionList;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getOrgTemplateId() {
        return orgTemplateId;
    }

    public void setOrgTemplateId(Long orgTemplateId) {
        this.orgTemplateId = orgTemplateId;
    }

    public ReportPlanType getReportPlanType() {
        return reportPlanType;
    }

    public void setReportPlanType(ReportPlanType reportPlanType) {
        this.reportPlanType = reportPlanType;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public List<Long> getReportOrgIds() {
        return reportOrgIds;
    }

    public void setReportOrgIds(List<Long> reportOrgIds) {
        this.reportOrgIds = reportOrgIds;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public List<Long> getReportPeriodIds() {
        return reportPeriodIds;
    }

    public void setReportPeriodIds(List<Long> reportPeriodIds) {
        this.reportPeriodIds = reportPeriodIds;
    }

    public Boolean getEffectFlag() {
        return effectFlag;
    }

    public void setEffectFlag(Boolean effectFlag) {
        this.effectFlag = effectFlag;
    }

    public ReportStatus getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(ReportStatus reportStatus) {
        this.reportStatus = reportStatus;
    }

    public List<ReportStatus> getReportStatuss() {
        return reportStatuss;
    }

    public void setReportStatuss(List<ReportStatus> reportStatuss) {
        this.reportStatuss = reportStatuss;
    }

    public List<BillState> getBillStateList() {
        return billStateList;
    }

    public void setBillStateList(List<BillState> billStateList) {
        this.billStateList = billStateList;
    }

    public TemplateType getTemplateType() {
        return templateType;
    }

    public void setTemplateType(TemplateType templateType) {
        this.templateType = templateType;
    }

    public Boolean getMainTable() {
        return mainTable;
    }

    public void setMainTable(Boolean mainTable) {
        this.mainTable = mainTable;
    }

    public int getIdTopSize() {
        return idTopSize;
    }

    public void setIdTopSize(int idTopSize) {
        this.idTopSize = idTopSize;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public List<Dimension> getDimIdList() {
        return dimIdList;
    }

    public void setDimIdList(List<Dimension> dimIdList) {
        this.dimIdList = dimIdList;
    }

    public List<List<Object>> getDimValList() {
        return dimValList;
    }

    public void setDimValList(List<List<Object>> dimValList) {
        this.dimValList = dimValList;
    }

    public List<Long> getMetricMemberScope() {
        return metricMemberScope;
    }

    public void setMetricMemberScope(List<Long> metricMemberScope) {
        this.metricMemberScope = metricMemberScope;
    }

    public boolean isSplit() {
        return split;
    }

    public void setSplit(boolean split) {
        this.split = split;
    }

    public boolean isNeedDimIfValueIsNotEmpty() {
        return needDimIfValueIsNotEmpty;
    }

    public void setNeedDimIfValueIsNotEmpty(boolean needDimIfValueIsNotEmpty) {
        this.needDimIfValueIsNotEmpty = needDimIfValueIsNotEmpty;
    }

    public List<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(List<Long> currencyIds) {
        this.currencyIds = currencyIds;
    }

    public List<Long> getSubjectIds() {
        return subjectIds;
    }

    public void setSubjectIds(List<Long> subjectIds) {
        this.subjectIds = subjectIds;
    }

   /**
    * Boxed and read through isQueryDetail, which returns the Boolean itself; a caller testing it
    * in a condition unboxes it and gets a NullPointerException while it is still null.
    */
   private Boolean queryDetail;

   public Boolean isQueryDetail() {
       return queryDetail;
   }

   public void setQueryDetail(Boolean queryDetail) {
       this.queryDetail = queryDetail;
   }

   /**
    * A copy of these conditions (the lists shared), changed by the consumer.
    */
   public ReportDataQueryObject copy(QueryServiceParamConsumer<ReportDataQueryObject> consumer) {
       // Fields are copied one by one; a field added to this class has to be added here too, or
       // copies drop it.
       ReportDataQueryObject copy = new ReportDataQueryObject();
       copy.id = id;
       // Lists are assigned, not copied: a consumer that adds to copy.getIdList() also changes the
       // original's list, so it should call a setter with a new list instead.
       copy.idList = idList;
       copy.reportIdS = reportIdS;
       copy.versionList = versionList;
       copy.templateId = templateId;
       copy.orgTemplateId = orgTemplateId;
       copy.reportPlanType = reportPlanType;
       copy.reportOrgId = reportOrgId;
       copy.reportOrgIds = reportOrgIds;
       copy.reportPeriodId = reportPeriodId;
       copy.reportPeriodIds = reportPeriodIds;
       copy.effectFlag = effectFlag;
       copy.reportStatus = reportStatus;
       copy.reportStatuss = reportStatuss;
       copy.billStateList = billStateList;
       copy.templateType = templateType;
       copy.mainTable = mainTable;
       copy.idTopSize = idTopSize;
       copy.resource = resource;
       copy.dimIdList = dimIdList;
       copy.dimValList = dimValList;
       copy.metricMemberScope = metricMemberScope;
       copy.split = split;
       copy.needDimIfValueIsNotEmpty = needDimIfValueIsNotEmpty;
       copy.currencyIds = currencyIds;
       copy.subjectIds = subjectIds;
       copy.queryDetail = queryDetail;
       // The consumer runs after every field is copied, so what it sets wins over the copied
       // value; for example copy(q -> q.setMainTable(true)) returns a query equal to this one
       // except that mainTable is TRUE. A null consumer throws NullPointerException here.
       consumer.accept(copy);
       return copy;
   }

   /**
    * The conditions that are set, as text for the log.
    */
   public String searchCondition() {
       // A LinkedHashMap keeps insertion order, so the log text lists filters in the order of
       // these puts.
       Map<String, Object> conditions = new LinkedHashMap<>();
       conditions.put("id", id);
       conditions.put("idList", idList);
       conditions.put("reportIdS", reportIdS);
       conditions.put("versionList", versionList);
       conditions.put("templateId", templateId);
       conditions.put("orgTemplateId", orgTemplateId);
       conditions.put("reportPlanType", reportPlanType);
       conditions.put("reportOrgId", reportOrgId);
       conditions.put("reportOrgIds", reportOrgIds);
       conditions.put("reportPeriodId", reportPeriodId);
       conditions.put("reportPeriodIds", reportPeriodIds);
       conditions.put("effectFlag", effectFlag);
       conditions.put("reportStatus", reportStatus);
       conditions.put("reportStatuss", reportStatuss);
       conditions.put("billStateList", billStateList);
       conditions.put("templateType", templateType);
       conditions.put("mainTable", mainTable);
       // Dimensions are reduced to their ids so the log shows ids rather than what Dimension's
       // toString prints; a null dimIdList puts no entry at all.
       if (dimIdList != null) {
           List<Object> dimIds = new ArrayList<>(dimIdList.size());
           dimIdList.forEach(dim -> dimIds.add(dim.getId()));
           conditions.put("dimIdList", dimIds);
       }
       // Inner lists print through List.toString, e.g. [[1, 2], [3]].
       conditions.put("dimValList", dimValList);
       // Only null values are dropped, so empty lists still print. With only id 5 and mainTable
       // TRUE set the result is {id=5, mainTable=true}; with nothing set it is {}.
       return conditions.entrySet().stream().filter(e -> e.getValue() != null)
               .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(", ", "{", "}"));
   }
}
