package kd.tmc.fpm.business.domain.model.match;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.exception.match.MatchException;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

public class GroupReportData implements Serializable {
    private DimensionInfoBean dimensionInfoBean;
    private List<ReportData> reportDataList;
    private Long reportOrgId;
    private boolean detailPeriodData;
    private MatchException matchException;
    private Long sumReportOrgId;

    public DimensionInfoBean getDimensionInfoBean() {
        return dimensionInfoBean;
    }

    public List<ReportData> getReportDataList() {
        return reportDataList;
    }

    public void setReportDataList(List<ReportData> reportDataList) {
        this.reportDataList = reportDataList;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public boolean isDetailPeriodData() {
        return detailPeriodData;
    }

    public void setMatchException(MatchException matchException) {
        this.matchException = matchException;
    }

    public void setSumReportOrgId(Long sumReportOrgId) {
        this.sumReportOrgId = sumReportOrgId;
    }
}
