package kd.tmc.fpm.common.property;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Field keys of the control execute time entity (fpm_executetime): the pre-occupation entry
 * (entryentity) and the actual occupation entry (entryentity_actual), each naming a business bill
 * and the operation codes that trigger each timing.
 */
public class ExecuteTimeProp {

    /**
     * Entry fields are queried as flat keys prefixed by the entry name, one result row per entry
     * row.
     */
    public static final String ENTRY_ENTITY = "entryentity";

    public static final String ENTRY_ENTITY_ACTUAL = "entryentity_actual";

    /**
     * The fields the control execute time rules are built from.
     */
    public static final List<String> QUERY_RULE_PROPS = Collections.unmodifiableList(Arrays.asList(
            "id",
            ENTRY_ENTITY + ".entry_businessbill",
            ENTRY_ENTITY + ".entry_preemptedtimecode",
            ENTRY_ENTITY + ".entry_unpreemptedcode",
            ENTRY_ENTITY + ".entry_releasecode",
            ENTRY_ENTITY_ACTUAL + ".entry_aclbusinessbill",
            ENTRY_ENTITY_ACTUAL + ".entry_acldeductioncode",
            ENTRY_ENTITY_ACTUAL + ".entry_unacldeductioncode",
            ENTRY_ENTITY_ACTUAL + ".entry_releaseacltimecode",
            ENTRY_ENTITY_ACTUAL + ".entry_aclupdatetimecode"));

    /**
     * Entry entity to its business bill field.
     */
    public static final Map<String, String> ENTRY_ENTITY_BUSINESS_BILL_MAP;

    /**
     * Timing field to the field holding its operation codes.
     */
    public static final Map<String, String> OPERATOR_NAME_KEY_MAP;

    /**
     * Entry entity to the operation code fields of its timings.
     */
    public static final Map<String, Set<String>> ENTRY_ENTTIY_BUSINESS_BILL_OPERATION_CODE_MAP;

    static {
        // Insertion order is kept, so the pre-occupation entry is always visited before the actual
        // one.
        Map<String, String> billMap = new LinkedHashMap<>(2);
        billMap.put(ENTRY_ENTITY, "entry_businessbill");
        billMap.put(ENTRY_ENTITY_ACTUAL, "entry_aclbusinessbill");
        ENTRY_ENTITY_BUSINESS_BILL_MAP = Collections.unmodifiableMap(billMap);

        // The first three timings belong to entryentity and the last four to entryentity_actual.
        Map<String, String> operatorMap = new LinkedHashMap<>(8);
        operatorMap.put("entry_preemptedtime", "entry_preemptedtimecode");
        operatorMap.put("entry_unpreempted", "entry_unpreemptedcode");
        operatorMap.put("entry_release", "entry_releasecode");
        operatorMap.put("entry_acldeduction", "entry_acldeductioncode");
        operatorMap.put("entry_unacldeduction", "entry_unacldeductioncode");
        operatorMap.put("entry_releaseacltime", "entry_releaseacltimecode");
        operatorMap.put("entry_aclupdatetime", "entry_aclupdatetimecode");
        OPERATOR_NAME_KEY_MAP = Collections.unmodifiableMap(operatorMap);

        // Each set must list exactly the code fields of OPERATOR_NAME_KEY_MAP for its entry. A new
        // timing has to be added here, in OPERATOR_NAME_KEY_MAP and in QUERY_RULE_PROPS, or its
        // codes are never loaded.
        Map<String, Set<String>> codeMap = new LinkedHashMap<>(2);
        codeMap.put(ENTRY_ENTITY, Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "entry_preemptedtimecode", "entry_unpreemptedcode", "entry_releasecode"))));
        codeMap.put(ENTRY_ENTITY_ACTUAL, Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
                "entry_acldeductioncode", "entry_unacldeductioncode", "entry_releaseacltimecode", "entry_aclupdatetimecode"))));
        ENTRY_ENTTIY_BUSINESS_BILL_OPERATION_CODE_MAP = Collections.unmodifiableMap(codeMap);
    }
}
