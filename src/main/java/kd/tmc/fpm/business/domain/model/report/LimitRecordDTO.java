package kd.tmc.fpm.business.domain.model.report;

import java.math.BigDecimal;

/**
 * A report data row shown in the limit record, with its currency and the amount used.
 */
public class LimitRecordDTO extends ReportData {
    /**
     * Both fields start null; the inherited fields start as in the ReportData default constructor.
     */
    private Long limitCurrencyId;
    private BigDecimal useAmt;

    private static final long serialVersionUID = 1L;

    public void setLimitCurrencyId(Long limitCurrencyId) {
        this.limitCurrencyId = limitCurrencyId;
    }

    public void setUseAmt(BigDecimal useAmt) {
        this.useAmt = useAmt;
    }
}
