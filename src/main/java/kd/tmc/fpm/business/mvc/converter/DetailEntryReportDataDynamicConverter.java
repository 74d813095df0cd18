/*
 * Turns a DetailEntryReportData model into a new row of the detailentry collection of a freshly
 * created fpm_report object. Besides the id, main dim data id and remark, it walks the template
 * dimensions and their values side by side and writes only detail dimensions. Each target property
 * comes either from the system's extra-field mapping or from ReportPoConverter's type mapping.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.sumplan.DetailEntryReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.business.utils.DimensionMappingHelper;

/**
 * @Description 明细录入数据 Entity转动态对象
 */
public class DetailEntryReportDataDynamicConverter implements IConverter<DynamicObject, DetailEntryReportData> {

    /**
     * Detail dimension types stored as base-data references; their property name gets an "_id"
     * suffix so that the value is written as the referenced id.
     */
    private static final Set<DetailDimType> BASE_DATA_PROP;

    static {
        Set<DetailDimType> set = new HashSet<>(16);
        set.add(DetailDimType.COUNTERPARTY_NAME);
        set.add(DetailDimType.BANK_CATE);
        set.add(DetailDimType.BUSINESS_PARTNER);
        set.add(DetailDimType.BANK_ACCOUNT);
        BASE_DATA_PROP = Collections.unmodifiableSet(set);
    }


    @Override
    public DynamicObject convert(DetailEntryReportData reportData) {
        if (Objects.isNull(reportData)) {
            return null;
        }
        DynamicObject detailEntry = getDynamicObject();
        detailEntry.set("id", reportData.getId());
        // maindimdataid gets the same id as the row itself.
        detailEntry.set("maindimdataid", reportData.getId());
        detailEntry.set("remark", reportData.getRemark());
        //给明细维度分录赋值
        List<TemplateDim> dimList = reportData.getDimList();
        List<Object> dimValList = reportData.getDimValList();
        // 额外字段的映射
        Map<String, String> detailExtraFieldsMapping = DimensionMappingHelper.getDetailExtraFieldsMapping(reportData.getSystemId(), "fpm_report");
        // Dimensions and values are read by the same index, so the value list must be at least as
        // long as the dimension list.
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            Object value = dimValList.get(i);
            DimensionType dimType = templateDim.getDimType();
            //针对明细维度字段赋值,其余字段不赋值
            if (dimType.isDetailDim()) {
                DetailDimType detailDimType = templateDim.getDetailDimType();
                String entrySignByDimType;
                // 额外字段处理
                if (DetailDimType.isExtraField(detailDimType)) {
                    entrySignByDimType = detailExtraFieldsMapping.get(detailDimType.getNumber());
                    // Date values of extra fields are stored as epoch milliseconds, the long
                    // returned by getTime().
                    if (value instanceof Date) {
                        value = ((Date) value).getTime();
                    }
                } else {
                    entrySignByDimType = getEntrySignByDimType(detailDimType.getNumber());
                }
                // A detail dimension with no mapped property is skipped without writing anything.
                if (entrySignByDimType != null) {
                    if (BASE_DATA_PROP.contains(detailDimType)) {
                        // For example, a mapped property p is written as p_id, so the value must
                        // be the referenced id rather than an object.
                        entrySignByDimType = String.join("_", entrySignByDimType, "id");
                    }
                    detailEntry.set(entrySignByDimType, value);
                }
            }
        }
        return detailEntry;
    }

    /**
     * Returns null for a number missing from the mapping, which makes convert skip that dimension.
     */
    private static String getEntrySignByDimType(String number) {
        return ReportPoConverter.TYPE_MAPPING_MAP.get(number);
    }

    private DynamicObject getDynamicObject() {
        DynamicObject dynamicObject = TmcDataServiceHelper.newDynamicObject("fpm_report");
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("detailentry");
        return dynamicObjectCollection.addNew();
    }
}
