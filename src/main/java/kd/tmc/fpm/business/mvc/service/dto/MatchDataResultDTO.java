package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

public class MatchDataResultDTO implements Serializable {
    private Map<TemplateDim, Object> detailMatchInfo;
    private ReportData reportData;

    public Map<TemplateDim, Object> getDetailMatchInfo() {
        return detailMatchInfo;
    }

    public ReportData getReportData() {
        return reportData;
    }
}
