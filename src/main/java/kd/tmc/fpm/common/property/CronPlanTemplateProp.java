package kd.tmc.fpm.common.property;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Field keys of the periodic plan template (fpm_cronplanmaintain) used when it generates inout
 * collect bills.
 */
public class CronPlanTemplateProp {

    /**
     * Template field to bill field, copied on generation; an empty bill field means the same name.
     */
    public static final Map<String, String> GENERATE_FILED_MAP = Collections.singletonMap("id", "crontemplateid");

    /**
     * Fields of the inout base info that are not copied from the template: the bill's own id,
     * number, status and audit trail.
     */
    public static final Set<String> IGNORE_PROP_NAME = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "id", "billno", "billstatus", "creator", "createtime", "modifier", "modifytime", "auditor", "auditdate")));
}
