package kd.tmc.fpm.business.dataproc.save.domain;

import java.io.Serializable;
import java.util.List;

/**
 * A batch save of report data through the SDK: the system, organization, period and template codes and the rows.
 */
public class ReportDataBatchSaveParam implements Serializable {
    private List<ReportDataBatchSaveObject> batchSaveData;
    private String reportOrgCode;
    private String reportPeriodCode;
    private String systemCode;
    private String templateCode;

    public List<ReportDataBatchSaveObject> getBatchSaveData() {
        return batchSaveData;
    }

    public String getReportOrgCode() {
        return reportOrgCode;
    }

    public String getReportPeriodCode() {
        return reportPeriodCode;
    }

    public String getSystemCode() {
        return systemCode;
    }

    public void setSystemCode(String systemCode) {
        this.systemCode = systemCode;
    }

    public String getTemplateCode() {
        return templateCode;
    }

    public void setTemplateCode(String templateCode) {
        this.templateCode = templateCode;
    }
}
