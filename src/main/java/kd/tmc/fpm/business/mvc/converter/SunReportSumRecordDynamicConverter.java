/*
 * Turns one sub report sum record into a new row in the sumentry collection of a newly created
 * fpm_report object. Each call creates its own report object, so the row is not attached to any
 * stored report. It carries only the sub report id and the status code.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

/**
 * @Description 下级报表汇总记录 Entity转动态对象
 */
public class SunReportSumRecordDynamicConverter implements IConverter<DynamicObject, SumPlanReport.SunReportSumRecord> {

    /**
     * Builds a new sum entry row holding the sub report id and its sum status number.
     */
    @Override
    public DynamicObject convert(SumPlanReport.SunReportSumRecord sunReportSumRecord) {
        if (Objects.isNull(sunReportSumRecord)) {
            return null;
        }
        DynamicObject sumEntry = TmcDataServiceHelper.newDynamicObject("fpm_report")
                .getDynamicObjectCollection("sumentry").addNew();
        sumEntry.set("sumorgreportid", sunReportSumRecord.getSunReportId());
        // A record with no sum status writes null rather than calling getNumber on it.
        sumEntry.set("sumstatus", sunReportSumRecord.getSumStatus() == null ? null : sunReportSumRecord.getSumStatus().getNumber());
        return sumEntry;
    }
}
