package kd.tmc.fpm.business.mvc.converter;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.model.report.EntryReportData;
import kd.tmc.fpm.business.domain.model.sumplan.MainEntryReportData;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

/**
 * @Description 主维度录入数据 Entity转动态对象
 */
public class MainEntryReportDataDynamicConverter implements IConverter<DynamicObject, MainEntryReportData> {

    /**
     * Builds a new main entry row for one data item through the report data entry converter; a
     * null input gives null.
     */
    @Override
    public DynamicObject convert(MainEntryReportData reportData) {
        if (Objects.isNull(reportData)) {
            return null;
        }
        // The fpm_report object only supplies a maindimentry row of the right type; only the row
        // is returned.
        DynamicObject mainEntry = TmcDataServiceHelper.newDynamicObject("fpm_report")
                .getDynamicObjectCollection("maindimentry").addNew();
        // The row is filled by ReportDataDynamicEntryConverter, with the data wrapped under its
        // system id.
        return new ReportDataDynamicEntryConverter(mainEntry)
                .convert(new EntryReportData(reportData.getSystemId(), reportData));
    }
}
