/*
 * Extends Report with the data a summary plan report needs. It stores the report period id, the
 * bill status recorded when its bill was generated, an inner-offset flag, and a list of sum
 * records, one per lower-level report, each holding that report's id and summing status. needSplit
 * is overridden to return false for this type.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.SunReportSumStatus;
import kd.tmc.fpm.business.utils.CommonUtils;

/**
 * 汇总方案表样
 */
public class SumPlanReport extends Report {

    private Long reportPeriodId;

    /**
     * 记录生成的单据时的单据状态：暂存 或 提交
     */
    private BillStatus recordBillStatus;

    /**
     * 是否内部抵消
     */
    private boolean innerOffset;

    private List<SunReportSumRecord> sunReportSumRecordList;

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public boolean isInnerOffset() {
        return innerOffset;
    }

    public void setInnerOffset(boolean innerOffset) {
        this.innerOffset = innerOffset;
    }

    public BillStatus getRecordBillStatus() {
        return recordBillStatus;
    }

    public void setRecordBillStatus(BillStatus recordBillStatus) {
        this.recordBillStatus = recordBillStatus;
    }

    public List<SunReportSumRecord> getSunReportSumRecordList() {
        // A new two-slot list is built on every call as the fallback and is never stored in the
        // field, so items added to a returned fallback are lost; call the setter to keep a list.
        return CommonUtils.getOrDefault(this.sunReportSumRecordList, new ArrayList<>(2));
    }

    public void setSunReportSumRecordList(List<SunReportSumRecord> sunReportSumRecordList) {
        this.sunReportSumRecordList = sunReportSumRecordList;
    }

    /**
     * 下级报表的汇总记录
     */
    public static class SunReportSumRecord {
        /**
         * Id of the lower-level report; it is null until set, because no constructor assigns it.
         */
        private Long sunReportId;
        private SunReportSumStatus sumStatus;

        public Long getSunReportId() {
            return sunReportId;
        }

        public void setSunReportId(Long sunReportId) {
            this.sunReportId = sunReportId;
        }

        public SunReportSumStatus getSumStatus() {
            return sumStatus;
        }

        public void setSumStatus(SunReportSumStatus sumStatus) {
            this.sumStatus = sumStatus;
        }

        @Override
        public String toString() {
            return "SunReportSumRecord{" +
                    "sunReportId=" + sunReportId +
                    ", sumStatus=" + sumStatus +
                    '}';
        }
    }

    @Override
    public boolean needSplit() {
        // Always false for summary plan reports, whatever the base Report would return.
        return false;
    }
}
