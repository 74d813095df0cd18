/*
 * Serializable bean holding one report data id in two forms, a Long and a String, together with
 * its approved BigDecimal amount and a list of detail infos. Nothing here keeps the two id forms
 * in step, and nothing makes approvedAmt equal the sum of the details.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * The approved amount of one summary report data row and its detail.
 */
public class ApprovedAmountAmtInfo implements Serializable {
    private List<ApprovedAmountAmtDetailInfo> amtDetailInfoList;
    private BigDecimal approvedAmt;
    /**
     * reportDataId and reportDataIdStr are set separately, so one can be null while the other
     * holds a value.
     */
    private Long reportDataId;
    private String reportDataIdStr;

    public List<ApprovedAmountAmtDetailInfo> getAmtDetailInfoList() {
        return amtDetailInfoList;
    }

    public void setAmtDetailInfoList(List<ApprovedAmountAmtDetailInfo> amtDetailInfoList) {
        this.amtDetailInfoList = amtDetailInfoList;
    }

    public BigDecimal getApprovedAmt() {
        return approvedAmt;
    }

    public void setApprovedAmt(BigDecimal approvedAmt) {
        this.approvedAmt = approvedAmt;
    }

    public Long getReportDataId() {
        return reportDataId;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }

    public String getReportDataIdStr() {
        return reportDataIdStr;
    }

    public void setReportDataIdStr(String reportDataIdStr) {
        this.reportDataIdStr = reportDataIdStr;
    }
}
