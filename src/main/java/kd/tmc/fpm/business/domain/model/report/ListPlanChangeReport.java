package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.List;

public class ListPlanChangeReport implements Serializable {
    private List<AdjustAmtInfo> adjustAmtInfoList;
    private Long recordId;
    private List<PlanChangeReport> reportList;

    public List<AdjustAmtInfo> getAdjustAmtInfoList() {
        return adjustAmtInfoList;
    }

    public Long getRecordId() {
        return recordId;
    }

    public List<PlanChangeReport> getReportList() {
        return reportList;
    }
}
