/*
 * Serializable request model for querying report data, annotated for the open API so each field
 * carries a label: the system, the dimensions and their member values, the reporting period, and
 * filter lists of reporting orgs, currencies and subjects, plus a detail flag and a source string.
 * The nested DimBaseInfo describes one dimension by ID and type, with a detail-plan field type
 * alongside. It only holds values; no setter checks or converts what it receives.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;

@ApiModel
public class ReportDataQParam implements Serializable {

    @ApiParam(value = "体系ID")
    private Long systemId;

    @ApiParam(value = "维度ID列表")
    private List<DimBaseInfo> dimIdList;

    /**
     * Nested list with untyped Object elements, so nothing here fixes the element type or how the
     * inner lists line up with dimIdList.
     */
    @ApiParam(value = "维度成员值列表")
    private List<List<Object>> dimValList;

    @ApiParam(value = "编报期间ID")
    private Long reportPeriodId;

    @ApiParam(value = "编报主体")
    private List<Long> reportOrgIds;

    @ApiParam(value = "币种ID")
    private List<Long> currencyIds;

    @ApiParam(value = "科目ID")
    private List<Long> subjectIds;

    /**
     * Boxed flag that stays null until set, so callers reading it through isQueryDetail must
     * handle null before unboxing.
     */
    @ApiParam(value = "是否查询明细")
    private Boolean queryDetail;

    /**
     * Free-form source string; this model gives it no meaning and no check.
     */
    @ApiParam(value = "来源")
    private String resource;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public List<DimBaseInfo> getDimIdList() {
        return dimIdList;
    }

    public void setDimIdList(List<DimBaseInfo> dimIdList) {
        this.dimIdList = dimIdList;
    }

    public List<List<Object>> getDimValList() {
        return dimValList;
    }

    public void setDimValList(List<List<Object>> dimValList) {
        this.dimValList = dimValList;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public List<Long> getReportOrgIds() {
        return reportOrgIds;
    }

    public void setReportOrgIds(List<Long> reportOrgIds) {
        this.reportOrgIds = reportOrgIds;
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

    public Boolean isQueryDetail() {
        return queryDetail;
    }

    public void setQueryDetail(Boolean queryDetail) {
        this.queryDetail = queryDetail;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    /**
     * Describes one entry of dimIdList; per its label, dimType tells an ordinary dimension from a
     * detail-plan field, and detailDimType names which detail-plan field applies.
     */
    @ApiModel
    public static class DimBaseInfo implements Serializable {

        @ApiParam(value = "维ID")
        private Long id;

        @ApiParam(value = "维度类型 （维度、明细计划字段）")
        private DimensionType dimType;

        @ApiParam(value = "明细计划字段")
        private DetailDimType detailDimType;

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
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
    }


}
