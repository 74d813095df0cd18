/*
 * Flags planning reports as zero reports when their main dimension entries for the report's own
 * period hold no non-zero plan amount. getDataSet picks audited or committed reports of planning
 * templates that are not yet flagged, convert turns each row into a ReportInfo, and doUpgrade
 * checks the amounts and runs the flag update one report at a time.
 */
package kd.tmc.fpm.business.mvc.service.upgrade;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.impl.DataSaveServiceImpl;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.utils.ListHelper;

public class ZeroReportUpgradeServiceImpl extends AbstractUpgradeService<ZeroReportUpgradeServiceImpl.ReportInfo> {
    private static final IDataSaveService dataSaveService = new DataSaveServiceImpl();

    @Override
    protected void doUpgrade(List<ReportInfo> list) {
        for (ReportInfo reportInfo : list) {
            // Committed reports are judged by planamt; every other status, which here means
            // audited, is judged by reportplanamt.
            String conditionField = Objects.equals(BillStatus.COMMITTED.getNumber(), reportInfo.status) ?
                    "maindimentry.planamt" : "maindimentry.reportplanamt";
            QFilter qFilter = new QFilter("id", "=", reportInfo.reportId)
                    .and(new QFilter("maindimentry.entryreportperiod", "=", reportInfo.reportPeriodId))
                    .and(conditionField, "!=", BigDecimal.ZERO);
            // If any entry of the report period has a non-zero amount, the report is not a zero
            // report and is left unchanged.
            boolean exists = QueryServiceHelper.exists("fpm_report", new QFilter[]{qFilter});
            if (exists) {
                continue;
            }
            // The fzeroreport='0' condition keeps the update from touching a report that is
            // already flagged; the lambda binds reportId as the only parameter.
            dataSaveService.updateAndCheckResult(() -> "update t_fpm_report set fzeroreport='1' where fid=? and fzeroreport='0'", Collections.singletonList(reportInfo), (t, d) -> d.add(t.reportId));
        }
    }

    @Override
    ReportInfo convert(Row row) {
        ReportInfo reportInfo = new ReportInfo();
        reportInfo.reportId = row.getLong("id");
        reportInfo.reportPeriodId = row.getLong("reportperiod");
        reportInfo.status = row.getString("billstatus");
        return reportInfo;
    }

    @Override
    DataSet getDataSet() {
        // Builds the filter path from the report's template to its uses, which is then compared
        // with the planning use number.
        String templateUseProp = String.join(".", "template", "templateuses");
        QFilter qFilter = new QFilter("zeroreport", "=", Boolean.FALSE)
                .and(new QFilter("billstatus", "in", ListHelper.asList(new String[]{BillStatus.AUDITED.getNumber(), BillStatus.COMMITTED.getNumber()})))
                .and(new QFilter(templateUseProp, "=", TemplateUseType.PLANING.getNumber()));
        return QueryServiceHelper.queryDataSet("ZeroReportUpgradeServiceImpl.getDataSet", "fpm_report",
                String.join(",", "id", "reportperiod", "billstatus"), new QFilter[]{qFilter}, null);
    }

    static class ReportInfo {
        private Long reportId;
        private Long reportPeriodId;
        private String status;
    }
}
