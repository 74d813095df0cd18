package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;

public class SourceIdQueryParam implements Serializable {
    private List<ReportData> reportDataList;
    private Long reportId;
    private Long reportOrgId;
    private Long reportPeriodId;
    private Long systemId;
    private TemplateType templateType;
    private TemplateUseType templateUseType;
    private boolean mainTable;

    public List<ReportData> getReportDataList() {
        return reportDataList;
    }

    public Long getReportId() {
        return reportId;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public Long getSystemId() {
        return systemId;
    }

    public TemplateType getTemplateType() {
        return templateType;
    }

    public TemplateUseType getTemplateUseType() {
        return templateUseType;
    }

    public boolean isMainTable() {
        return mainTable;
    }
}
