/*
 * Carries a balance detail query: the report and report data ids, plus two maps around
 * BalanceResultInfo.DimensionAndDetailType. The maps can be chained: a string key finds a type in
 * configMap, and that type finds its value in dimensionValMap.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.query.BalanceResultInfo;

/**
 * What a balance detail is queried with.
 */
public class QueryDetailParam implements Serializable {
    private Map<String,  BalanceResultInfo.DimensionAndDetailType> configMap;
    /**
     * Values are Object, so a reader casts each to the type it expects; a type with no entry gives
     * null from get.
     */
    private Map<BalanceResultInfo.DimensionAndDetailType, Object> dimensionValMap;
    private Long reportDataId;
    private Long reportId;

    public Map<String,  BalanceResultInfo.DimensionAndDetailType> getConfigMap() {
        return configMap;
    }

    public void setConfigMap(Map<String,  BalanceResultInfo.DimensionAndDetailType> configMap) {
        this.configMap = configMap;
    }

    public Map<BalanceResultInfo.DimensionAndDetailType, Object> getDimensionValMap() {
        return dimensionValMap;
    }

    public void setDimensionValMap(Map<BalanceResultInfo.DimensionAndDetailType, Object> dimensionValMap) {
        this.dimensionValMap = dimensionValMap;
    }

    public Long getReportDataId() {
        return reportDataId;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }
}
