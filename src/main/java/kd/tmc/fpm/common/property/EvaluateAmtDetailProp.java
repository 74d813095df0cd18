package kd.tmc.fpm.common.property;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Field keys of the detail amount evaluation (fpm_detailamtevaluate).
 */
public class EvaluateAmtDetailProp {

    /**
     * Detail dimension number (of DetailDimType) to the field of the detail entry holding its value.
     */
    public static final Map<String, String> DETAIL_ENTRY_DIM_TYPE_FIELD_MAP;

    static {
        Map<String, String> map = new HashMap<>(16);
        // Keys must equal the DetailDimType numbers exactly as stored; a number missing here gets
        // null from the map.
        map.put("connterparty_type", "detail_opusertype");
        map.put("counterparty_name", "detail_opusername");
        map.put("bank_cate", "detail_bankcate");
        map.put("contract_no", "detail_contractno");
        map.put("contract_name", "detail_contractname");
        map.put("plan_date", "detail_plandate");
        map.put("bank_account", "detail_bankaccount");
        map.put("business_partner", "detail_businesspartner");
        // The map cannot be changed after class load; new dimension types must be added in this
        // block.
        DETAIL_ENTRY_DIM_TYPE_FIELD_MAP = Collections.unmodifiableMap(map);
    }
}
