// Replacement of the maker's framework.
package kd.tmc.fbp.common.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Numbers new data entities by the entity's code rule: the entity key, the date and a sequence
 * of the entity, for example FPM_TEMPLATE-20240131-0001.
 */
public class CodeRuleHelper {

    private static final Map<String, AtomicInteger> SEQUENCES = new ConcurrentHashMap<>();

    public static String generateNumber(String entity, DynamicObject dataEntity, String orgId, String defaultNumber) {
        int seq = SEQUENCES.computeIfAbsent(entity, k -> new AtomicInteger()).incrementAndGet();
        return String.format("%s-%s-%04d", entity.toUpperCase(), new SimpleDateFormat("yyyyMMdd").format(new Date()), seq);
    }
}
