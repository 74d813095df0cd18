package kd.tmc.fpm.business.dataproc.save.domain;

import java.io.Serializable;

public class ReportDataBatchSaveParam implements Serializable {
    private Object batchSaveData;
    private Object reportOrgCode;
    private Object reportPeriodCode;
    private String systemCode;
    private String templateCode;

    public Object getBatchSaveData() {
        return batchSaveData;
    }

    public Object getReportOrgCode() {
        return reportOrgCode;
    }

    public Object getReportPeriodCode() {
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
