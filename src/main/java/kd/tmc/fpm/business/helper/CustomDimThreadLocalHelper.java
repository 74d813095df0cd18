package kd.tmc.fpm.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Holds, for the current thread, the custom dimensions of the system being read (dimension number
 * to dimension id), to find the custom dimension that a member belongs to.
 */
public class CustomDimThreadLocalHelper {

    private static final ThreadLocal<CustomDimInfo> HOLDER = new ThreadLocal<>();

    private CustomDimThreadLocalHelper() {
    }

    public static void set(Map<String, Long> customNumberIdMap) {
        // Each set() replaces the holder, so members found for the previous system are forgotten.
        HOLDER.set(new CustomDimInfo(customNumberIdMap));
    }

    public static CustomDimInfo get() {
        return HOLDER.get();
    }

    public static void clean() {
        // Must run on the same thread after reading, or a pooled thread keeps the holder.
        HOLDER.remove();
    }

    /**
     * The custom dimensions by number, and the dimension found for each member asked about.
     */
    public static class CustomDimInfo {

        private final Map<String, Long> customNumberIdMap;

        private final Map<Long, Long> memberDimIdMap = new HashMap<>(16);

        CustomDimInfo(Map<String, Long> customNumberIdMap) {
            this.customNumberIdMap = customNumberIdMap;
        }

        /**
         * The id of the custom dimension that the member belongs to; null when the member is not
         * one of a custom dimension held.
         */
        public Long getCustomDimIdByMemberId(Long memberId) {
            if (memberId == null) {
                return null;
            }
            // computeIfAbsent stores nothing when the mapping gives null. A member outside the
            // held dimensions is therefore queried again on every call.
            return memberDimIdMap.computeIfAbsent(memberId, id -> {
                DynamicObject member = QueryServiceHelper.queryOne("fpm_member", "id,dimension.number",
                        new QFilter[]{new QFilter("id", "=", id)});
                // A member whose dimension number is not among the held custom dimensions gives
                // null.
                return member == null ? null : customNumberIdMap.get(member.getString("dimension.number"));
            });
        }
    }
}
