package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;

public class RDBizLoadDto implements Serializable {
    private List<Dimension> dimIdList;
    private List<List<Object>> dimValList;
    private boolean mainTable;
    private Long reportPeriodId;
    private List<ReportStatus> reportStatusList;
    private TemplateType templateType;

    public void setDimIdList(List<Dimension> dimIdList) {
        this.dimIdList = dimIdList;
    }

    public void setDimValList(List<List<Object>> dimValList) {
        this.dimValList = dimValList;
    }

    public void setMainTable(boolean mainTable) {
        this.mainTable = mainTable;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public void setReportStatusList(List<ReportStatus> reportStatusList) {
        this.reportStatusList = reportStatusList;
    }

    public void setTemplateType(TemplateType templateType) {
        this.templateType = templateType;
    }
}
