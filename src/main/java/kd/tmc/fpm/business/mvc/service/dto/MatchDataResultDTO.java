/*
 * Pairs one matched ReportData with a map from template dimensions to the values each was matched
 * on. Both start null and are set after construction.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * A report data row matched for a bill, with the detail match information.
 */
public class MatchDataResultDTO implements Serializable {
    /**
     * Keyed by TemplateDim, so lookups rely on that type's equals and hashCode; values are Object
     * and must be cast by readers.
     */
    private Map<TemplateDim, Object> detailMatchInfo;
    private ReportData reportData;

    public Map<TemplateDim, Object> getDetailMatchInfo() {
        return detailMatchInfo;
    }

    public void setDetailMatchInfo(Map<TemplateDim, Object> detailMatchInfo) {
        this.detailMatchInfo = detailMatchInfo;
    }

    public ReportData getReportData() {
        return reportData;
    }

    public void setReportData(ReportData reportData) {
        this.reportData = reportData;
    }
}
