package kd.tmc.fpm.common.property;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Field keys of the linked execute record (fpm_linkexecrecord).
 */
public class ReportLinkExecRecordProp {

    /**
     * Detail dimension number (of DetailDimType) to the field holding its value.
     */
    public static final Map<String, String> detailPlanFieldMap;

    static {
        // Capacity 16 holds the eight entries below the 0.75 load factor, so the map never resizes
        // while it is filled.
        Map<String, String> map = new HashMap<>(16);
        map.put("connterparty_type", "limit_opusertype");
        map.put("counterparty_name", "limit_opusername");
        map.put("bank_cate", "limit_bankcate");
        map.put("contract_no", "limit_contractno");
        map.put("contract_name", "limit_contractname");
        map.put("plan_date", "limit_plandate");
        map.put("bank_account", "limit_bankaccount");
        map.put("business_partner", "limit_businesspartner");
        // Read-only once built: lookups work, but any put or remove throws
        // UnsupportedOperationException.
        detailPlanFieldMap = Collections.unmodifiableMap(map);
    }
}
