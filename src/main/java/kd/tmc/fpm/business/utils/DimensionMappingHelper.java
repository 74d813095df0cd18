/*
 * Builds maps from detail dimension type numbers to field names for each plan system, for several
 * entities. getDetailExtraFieldsMappings loads cached configuration rows for the requested systems
 * and keeps only the extra-field types. It names each field from the entity's prefix plus the part
 * of the type number after the underscore. The scenario methods then copy a fixed base map and lay
 * these extra fields over it, some with a sub-entry prefix. The base maps are copied each time, so
 * the shared constants are left unchanged.
 */
package kd.tmc.fpm.business.utils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.constant.ExecutePlanConstant;
import kd.tmc.fpm.business.constant.ReportConstant;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.mvc.repository.impl.DetailPlanFieldsRepository;
import kd.tmc.fpm.common.property.EvaluateAmtDetailProp;
import kd.tmc.fpm.common.property.ReportLinkExecRecordProp;

public class DimensionMappingHelper {

    public static final String REPORT_DETAIL_PREFIX = "detailext";
    public static final String LINK_EXECUTE_RECORD_DETAIL_PREFIX = "limit_detailext";

    public static final String DETAIL_DETAIL_PREFIX = "detail_detailext";

    /**
     * Keys are the entity ids passed in as appId; each value is the field-name prefix that entity
     * uses for extra detail fields.
     */
    public static final Map<String, String> ENTITY_DETAIL_FIELD_NAME_MAP = new HashMap<String, String>() {
        {
            put("fpm_report", REPORT_DETAIL_PREFIX);
            put("fpm_report_bak", REPORT_DETAIL_PREFIX);
            put("fpm_executeplan", REPORT_DETAIL_PREFIX);
            put("fpm_report_process", REPORT_DETAIL_PREFIX);
            put("fpm_linkexecrecord", LINK_EXECUTE_RECORD_DETAIL_PREFIX);
            put("fpm_querybalance", DETAIL_DETAIL_PREFIX);
            put("fpm_detailamtevaluate", DETAIL_DETAIL_PREFIX);
            put("fpm_reportplan_adjust", DETAIL_DETAIL_PREFIX);
        }
    };


    public static Map<Long, Map<String, String>> getDetailExtraFieldsMappings(Collection<Long> systemIds, String appId) {
        Map<Long, Map<String, String>> detailFieldsMappingMap = new HashMap<>(systemIds.size());
        String detailPrefix = ENTITY_DETAIL_FIELD_NAME_MAP.get(appId);
        //每个表需要什么明细扩展属性，需要根据具体实现分别收集。
        Map<Object, DynamicObject> loadFromCache = DetailPlanFieldsRepository.loadFromCache("id,detaildimtype,bodysys.id",
                new QFilter[]{new QFilter("bodysys", "in", systemIds)});
        // Rows are grouped by system id, so a system with no configuration rows gets no entry at
        // all in the result.
        Map<Long, List<DynamicObject>> systemMap = loadFromCache.values().stream().collect(Collectors.groupingBy(d -> d.getLong("bodysys.id")));
        for (Map.Entry<Long, List<DynamicObject>> entry : systemMap.entrySet()) {
            Long systemId = entry.getKey();
            List<DynamicObject> detailFields = entry.getValue();
            Map<String, String> detailMappingMap = new HashMap<>(32);
            for (DynamicObject dynamicObject : detailFields) {
                String detailDimTypeStr = dynamicObject.getString("detaildimtype");
                DetailDimType detailDimType = DetailDimType.getDimsionByNumber(detailDimTypeStr);
                // Rows whose type is unknown or is not an extra field are skipped.
                if (detailDimType == null || !DetailDimType.isExtraField(detailDimType)) {
                    continue;
                }
                // Takes the segment after the first underscore, so a number X_N under fpm_report
                // maps to detailextN. Extra-field type numbers must contain an underscore for
                // index 1 to exist.
                String suffix = detailDimType.getNumber().split("_")[1];
                String detailField = detailPrefix + suffix;
                detailMappingMap.put(detailDimType.getNumber(), detailField);
            }
            detailFieldsMappingMap.put(systemId, detailMappingMap);
        }
        return detailFieldsMappingMap;
    }

    public static Map<String, String> getDetailExtraFieldsMapping(Long systemId, String appId) {
        // An empty systemId skips the load and returns an empty, modifiable map.
        if (EmptyUtil.isEmpty(systemId)) {
            return new HashMap<>(0);
        }
        Map<String, String> map = getDetailExtraFieldsMappings(Collections.singletonList(systemId), appId).get(systemId);
        // A system with no configuration rows is absent from the batch result, so its null is
        // replaced by an empty map.
        return map != null ? map : new HashMap<>(0);
    }

    /**
     * 累计执行明细场景，属性映射表，是不包含子分录前缀的
     */
    public static Map<String, String> getLinkExecDetailMappingWithoutEntry(Long systemId) {
        Map<String, String> linkExecExtraMappingWithoutEntry = getDetailExtraFieldsMapping(systemId,
                "fpm_linkexecrecord");
        // Copies the fixed map first; putAll then lets an extra field replace a fixed entry with
        // the same type number.
        Map<String, String> detailMappingMap = new HashMap<>(ReportLinkExecRecordProp.detailPlanFieldMap);
        detailMappingMap.putAll(linkExecExtraMappingWithoutEntry);
        return detailMappingMap;
    }

    /**
     * 余额查询场景，扩展属性映射表，是不包含子分录前缀的
     */
    public static Map<String, String> getQueryBalanceExtraMappingWithoutEntry(Long systemId) {
        return getDetailExtraFieldsMapping(systemId, "fpm_querybalance");
    }


    /**
     * 预算填报相关场景属性映射表，是包含子分录前缀的
     */
    public static Map<String, String> getReportPlanDetailMappingWithEntry(Long systemId) {
        Map<String, String> detailMappingMap = new HashMap<>(ReportDataQueryService.DETAILDIM_ENTRY_MAPPING_MAP);
        Map<String, String> detailExtraFieldsMapping = getDetailExtraFieldsMapping(systemId,
                "fpm_report");
        // Extra fields are qualified with the detailentry sub-entry, so detailextN becomes
        // detailentry.detailextN.
        detailExtraFieldsMapping.forEach((k, v) -> detailMappingMap.put(k, String.join(".", "detailentry", v)));
        return detailMappingMap;
    }

    /**
     * 预算填报相关场景属性映射表（按体系分组），是包含子分录前缀的
     */
    public static Map<Long, Map<String, String>> getReportPlanDetailMappingWithEntrys(Collection<Long> systemIds) {
        // Unlike the single-system method, systems with no configuration rows are left out here
        // instead of getting the fixed map alone.
        Map<Long, Map<String, String>> detailFiledsMappingMap = new HashMap<>(systemIds.size());
        Map<Long, Map<String, String>> detailExtraFieldsMappingMap = getDetailExtraFieldsMappings(systemIds,
                "fpm_report");
        for (Map.Entry<Long, Map<String, String>> entry : detailExtraFieldsMappingMap.entrySet()) {
            Long systemId = entry.getKey();
            Map<String, String> detailExtraFieldsMapping = entry.getValue();
            Map<String, String> detailMappingMap = new HashMap<>(ReportDataQueryService.DETAILDIM_ENTRY_MAPPING_MAP);
            detailExtraFieldsMapping.forEach((k, v) -> detailMappingMap.put(k, String.join(".", "detailentry", v)));
            detailFiledsMappingMap.put(systemId, detailMappingMap);
        }
        return detailFiledsMappingMap;
    }

    public static Map<String, String> getEvaluateDetailMappingWithoutEntry(Long systemId) {
        // Fixed entries go in first; extra fields with the detail_detailext prefix then override
        // any entry with the same key.
        Map<String, String> detailMappingMap = new HashMap<>(EvaluateAmtDetailProp.DETAIL_ENTRY_DIM_TYPE_FIELD_MAP);
        Map<String, String> detailExtraFieldsMapping = getDetailExtraFieldsMapping(systemId, "fpm_detailamtevaluate");
        detailMappingMap.putAll(detailExtraFieldsMapping);
        return detailMappingMap;
    }

    public static Map<String, String> getExecutePlanMappingWithoutEntry(Long systemId) {
        // The extra fields here use the detailext prefix and override fixed entries with the same
        // key.
        Map<String, String> detailMappingMap = new HashMap<>(ExecutePlanConstant.DETAILDIM_ENTRY_MAPPING_MAP);
        Map<String, String> detailExtraFieldsMapping = getDetailExtraFieldsMapping(systemId, "fpm_executeplan");
        detailMappingMap.putAll(detailExtraFieldsMapping);
        return detailMappingMap;
    }

    public static Map<String, String> getAdjustDetailMappingWithEntry(Long systemId) {
        // Extra fields are qualified with detail_entryentity, so detail_detailextN becomes
        // detail_entryentity.detail_detailextN.
        Map<String, String> detailMappingMap = new HashMap<>(ReportConstant.DETAIL_DIM_ENTRY_ENTIRE_NAME_MAPPING_MAP);
        Map<String, String> detailExtraFieldsMapping = getDetailExtraFieldsMapping(systemId,
                "fpm_reportplan_adjust");
        detailExtraFieldsMapping.forEach((k, v) -> {
            detailMappingMap.put(k, String.join(".", "detail_entryentity", v));
        });
        return detailMappingMap;
    }

    public static Map<String, String> getAdjustAllDimMappingWithoutEntry(Long systemId) {
        // Starts from the full type map and adds the extra fields without a sub-entry prefix, for
        // lookups made directly by field name.
        Map<String, String> mappingMap = new HashMap<>(ReportConstant.TYPE_MAPPING_MAP);
        Map<String, String> detailExtraFieldsMapping = getDetailExtraFieldsMapping(systemId,
                "fpm_reportplan_adjust");
        mappingMap.putAll(detailExtraFieldsMapping);
        return mappingMap;
    }
}
