package kd.tmc.fpm.business.mvc.converter.inspection;

import kd.bos.algo.Row;
import kd.tmc.fpm.business.domain.model.inspection.SimpleReportData;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

/**
 * Maps one report data row to the light SimpleReportData used by the inspections.
 */
public class SimpleReportDataConverter implements IConverter<SimpleReportData, Row> {

    @Override
    public SimpleReportData convert(Row row) {
        SimpleReportData simpleReportData = new SimpleReportData();
        // Only the id is read; the other fields of SimpleReportData keep their defaults, so the
        // query needs only id.
        simpleReportData.setId(row.getLong("id"));
        return simpleReportData;
    }
}
