/*
 * Builds, in one static block, maps from dimension type numbers to report field names: short
 * names, names qualified with their entry entity, and combined maps merging main and detail
 * dimensions. The main maps are plain mutable HashMap copies, while the detail and combined maps
 * are unmodifiable views. The copies are taken before the local maps are merged, so the merging
 * does not leak detail keys into the main maps.
 */
package kd.tmc.fpm.business.constant;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;

public class ReportConstant {

    /**
     * 维度对应实体
     */
    public static final Map<String, String> MAIN_DIM_ENTRY_ENTIRE_NAME_MAPPING_MAP;
    public static final Map<String, String> DETAIL_DIM_ENTRY_ENTIRE_NAME_MAPPING_MAP;
    public static final Map<String, String> MAIN_DIM_ENTRY_MAPPING_MAP;
    public static final Map<String, String> DETAIL_DIM_ENTRY_MAPPING_MAP;

    /**
     * Combined main and detail mappings whose values carry the entry entity prefix.
     */
    public static final Map<String, String> TYPE_MAPPING_ENTIRE_NAME_MAP;
    /**
     * Combined main and detail mappings with short field names.
     */
    public static final Map<String, String> TYPE_MAPPING_MAP;

    static {
        Map<String, String> mainDimensionEntryMappingMap = new HashMap<>(16);
        mainDimensionEntryMappingMap.put(DimensionType.ORG.getNumber(), "main_orgmem");
        mainDimensionEntryMappingMap.put(DimensionType.CURRENCY.getNumber(), "main_currencymem");
        mainDimensionEntryMappingMap.put(DimensionType.PERIOD.getNumber(), "main_periodmem");
        mainDimensionEntryMappingMap.put(DimensionType.SUBJECTS.getNumber(), "main_subjectmem");
        mainDimensionEntryMappingMap.put(DimensionType.COMPANY.getNumber(), "main_companymem");
        mainDimensionEntryMappingMap.put(DimensionType.SETTLEMENT_TYPE.getNumber(), "main_settletypemem");
        // The custom dimension maps to three comma-joined fields; the single-argument join just
        // yields "main_extmem1", giving
        // "main_extmem1,main_entryentity.main_extmem2,main_entryentity.main_extmem3".
        mainDimensionEntryMappingMap.put(DimensionType.CUSTOM.getNumber(),
                String.join(",",
                        String.join(".", "main_extmem1"),
                        String.join(".", "main_entryentity", "main_extmem2"),
                        String.join(".", "main_entryentity", "main_extmem3")));
        Map<String, String> detailDimensionEntryMappingMap = new HashMap<>(32);
        detailDimensionEntryMappingMap.put(DetailDimType.CONNTERPARTY_TYPE.getNumber(), "detail_opusertype");
        detailDimensionEntryMappingMap.put(DetailDimType.COUNTERPARTY_NAME.getNumber(), "detail_opusername");
        detailDimensionEntryMappingMap.put(DetailDimType.BANK_CATE.getNumber(), "detail_bankcate");
        detailDimensionEntryMappingMap.put(DetailDimType.CONTRACT_NO.getNumber(), "detail_contractno");
        detailDimensionEntryMappingMap.put(DetailDimType.CONTRACT_NAME.getNumber(), "detail_contractname");
        detailDimensionEntryMappingMap.put(DetailDimType.PLAN_DATE.getNumber(), "detail_plandate");
        detailDimensionEntryMappingMap.put(DetailDimType.BANK_ACCOUNT.getNumber(), "detail_bankaccount");
        detailDimensionEntryMappingMap.put(DetailDimType.BUSINESS_PARTNER.getNumber(), "detail_businesspartner");

        // A copy, so the putAll into the local map further down leaves this field without detail
        // keys.
        MAIN_DIM_ENTRY_MAPPING_MAP = new HashMap<>(mainDimensionEntryMappingMap);
        DETAIL_DIM_ENTRY_MAPPING_MAP = Collections.unmodifiableMap(detailDimensionEntryMappingMap);

        // Each value gets one "main_entryentity." prefix; the custom entry's whole comma string is
        // prefixed once, producing
        // "main_entryentity.main_extmem1,main_entryentity.main_extmem2,main_entryentity.main_extmem3".
        Map<String, String> stringMap = MAIN_DIM_ENTRY_MAPPING_MAP.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> String.join(".", "main_entryentity",
                        entry.getValue())));
        // Copied for the same reason as the main map above: stringMap is merged with detail
        // entries later.
        MAIN_DIM_ENTRY_ENTIRE_NAME_MAPPING_MAP = new HashMap<>(stringMap);

        Map<String, String> detailMap = DETAIL_DIM_ENTRY_MAPPING_MAP.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> String.join(".", "detail_entryentity",
                        entry.getValue())));
        DETAIL_DIM_ENTRY_ENTIRE_NAME_MAPPING_MAP = Collections.unmodifiableMap(detailMap);

        // On a key present in both maps, the detail value replaces the main one.
        mainDimensionEntryMappingMap.putAll(detailDimensionEntryMappingMap);
        TYPE_MAPPING_MAP = Collections.unmodifiableMap(mainDimensionEntryMappingMap);
        stringMap.putAll(detailMap);
        TYPE_MAPPING_ENTIRE_NAME_MAP = Collections.unmodifiableMap(stringMap);
    }
}
