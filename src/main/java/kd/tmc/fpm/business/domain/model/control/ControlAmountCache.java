package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

public class ControlAmountCache implements Serializable {
    private Object allData;
    private List<ControlAmountCache.AmountInfo> updateData;

    public Object getAllData() {
        return allData;
    }

    public List<ControlAmountCache.AmountInfo> getUpdateData() {
        return updateData;
    }

    public static class AmountInfo {
        private BigDecimal actDiffAmt;
        private BigDecimal lockDiffAmt;
        private Long reportDataId;
        private Long systemId;

        public BigDecimal getActDiffAmt() {
            return actDiffAmt;
        }

        public BigDecimal getLockDiffAmt() {
            return lockDiffAmt;
        }

        public Long getReportDataId() {
            return reportDataId;
        }

        public Long getSystemId() {
            return systemId;
        }
    }
}
