/*
 * Turns an AuxiliaryReportData model into a new row of the auxentry collection of a freshly
 * created fpm_report object. convert returns null for null input. Otherwise getDynamicObject
 * creates the row and fillEntry copies the id, report data id and content into it and links the
 * auxiliary field.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.model.sumplan.AuxiliaryReportData;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

/**
 * @Description 辅助填报数据 Entity转动态对象
 */
public class AuxiliaryReportDataDynamicConverter implements IConverter<DynamicObject, AuxiliaryReportData> {


    @Override
    public DynamicObject convert(AuxiliaryReportData auxiliaryReportData) {
        if (Objects.isNull(auxiliaryReportData)) {
            return null;
        }
        DynamicObject auxEntry = getDynamicObject();
        fillEntry(auxEntry, auxiliaryReportData);
        return auxEntry;
    }

    private void fillEntry(DynamicObject auxEntry, AuxiliaryReportData auxiliaryReportData) {
        auxEntry.set("id", auxiliaryReportData.getId());
        auxEntry.set("aux_reportdataid", auxiliaryReportData.getReportDataId());
        // The auxiliary field is set as a new fpm_auxiliaryfields object that carries only its id,
        // so no field record is loaded here.
        DynamicObject dynamicObject = TmcDataServiceHelper.newDynamicObject("fpm_auxiliaryfields");
        dynamicObject.set("id", auxiliaryReportData.getAuxiliaryFieldId());
        auxEntry.set("aux_bdtype", dynamicObject);
        auxEntry.set("aux_content", auxiliaryReportData.getContent());
    }

    private DynamicObject getDynamicObject() {
        DynamicObject dynamicObject = TmcDataServiceHelper.newDynamicObject("fpm_report");
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("auxentry");
        // Each call creates its own fpm_report parent, so the returned row belongs to a new report
        // object made just for it.
        return dynamicObjectCollection.addNew();
    }
}
