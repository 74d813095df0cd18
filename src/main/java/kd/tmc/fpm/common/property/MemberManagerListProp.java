package kd.tmc.fpm.common.property;

import java.util.Collections;
import java.util.Map;

/**
 * Keys of the dimension member list.
 */
public class MemberManagerListProp {

    /**
     * Dimension number to the operation its imported members run before they are saved; a
     * dimension without an entry is only saved. No dimension has one.
     */
    public static final Map<String, Object> DIM_MEMBER_SAVE_OP_MAP = Collections.emptyMap();
}
