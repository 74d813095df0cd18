/*
 * Builds a ReportType from a DynamicObject record by copying its id, number and name and resolving
 * its two period codes through PeriodType; ConverterFactory registers it under the
 * ReportType-from-DynamicObject key.
 */
package kd.tmc.fpm.business.mvc.converter.control;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.control.ReportType;

public class ReportTypeConverter implements Converter<ReportType> {

    @Override
    public ReportType convert(DynamicObject dynamicObject) {
        // A null record gives null rather than a ReportType, so callers must check the result.
        if (Objects.isNull(dynamicObject)) {
            return null;
        }
        ReportType reportType = new ReportType();
        reportType.setId(dynamicObject.getLong("id"));
        reportType.setNumber(dynamicObject.getString("number"));
        reportType.setName(dynamicObject.getString("name"));
        reportType.setPeriodType(PeriodType.getByNumber(dynamicObject.getString("orgreportcycle")));
        reportType.setDetailPeriodType(PeriodType.getByNumber(dynamicObject.getString("orgreporttype")));
        return reportType;
    }
}
