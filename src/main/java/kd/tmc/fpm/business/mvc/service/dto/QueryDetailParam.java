package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.query.BalanceResultInfo;

public class QueryDetailParam implements Serializable {
    private Map<String,  BalanceResultInfo.DimensionAndDetailType> configMap;
    private Map<BalanceResultInfo.DimensionAndDetailType, Object> dimensionValMap;
    private Long reportDataId;
    private Long reportId;

    public Map<String,  BalanceResultInfo.DimensionAndDetailType> getConfigMap() {
        return configMap;
    }

    public Map<BalanceResultInfo.DimensionAndDetailType, Object> getDimensionValMap() {
        return dimensionValMap;
    }

    public Long getReportDataId() {
        return reportDataId;
    }

    public Long getReportId() {
        return reportId;
    }
}
