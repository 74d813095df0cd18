package kd.tmc.fpm.business.mvc.converter;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.model.sumplan.SourceIdEntryData;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

/**
 * @Description 报表数据来源分录 Entity转动态对象
 */
public class SourceIdEntryDataDynamicConverter implements IConverter<DynamicObject, SourceIdEntryData> {

    /**
     * Builds a new source id entry row linking a report data id to its source data id; the report
     * itself is given as the key when the rows are saved.
     */
    @Override
    public DynamicObject convert(SourceIdEntryData sourceIdEntryData) {
        // A null record gives null instead of a row.
        if (Objects.isNull(sourceIdEntryData)) {
            return null;
        }
        // The fpm_report object only supplies a sourceidentry row of the right type; only the row
        // is returned.
        DynamicObject sourceIdEntry = TmcDataServiceHelper.newDynamicObject("fpm_report")
                .getDynamicObjectCollection("sourceidentry").addNew();
        sourceIdEntry.set("rdi_reportdataid", sourceIdEntryData.getReportDataId());
        sourceIdEntry.set("sourcedocid", sourceIdEntryData.getSourceId());
        return sourceIdEntry;
    }
}
