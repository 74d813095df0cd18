package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;

/**
 * What two execute records are compared on when their order is decided: the report data and the amount.
 */
public class ExecContrCompareParamDTO implements Serializable {
    private final Long reportDataId;
    private final BigDecimal actAmount;

    public ExecContrCompareParamDTO(PlanExecuteRecord planExecuteRecord) {
        this.reportDataId = planExecuteRecord.getReportData() == null ? null : planExecuteRecord.getReportData().getId();
        // A missing amount counts as zero, so compare never meets a null amount. A record without
        // report data gets a null id.
        this.actAmount = planExecuteRecord.getActAmount() == null ? BigDecimal.ZERO : planExecuteRecord.getActAmount();
    }

    /**
     * Compares the record with another one on the same report data.
     *
     * @return 0 when both hold the same amount, 1 when the other holds less, 2 when the other
     * holds more, -1 when they are on different report data
     */
    public int compare(ExecContrCompareParamDTO other) {
        // Objects.equals treats two null ids as equal, so two records without report data count as
        // on the same report data.
        if (!Objects.equals(reportDataId, other.reportDataId)) {
            return -1;
        }
        // compareTo ignores scale, so 1.0 and 1.00 give 0 here. The other param must not be null.
        int amtCompare = actAmount.compareTo(other.actAmount);
        if (amtCompare == 0) {
            return 0;
        }
        return amtCompare > 0 ? 1 : 2;
    }
}
