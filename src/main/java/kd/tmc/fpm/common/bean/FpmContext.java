package kd.tmc.fpm.common.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * Values shared by the steps of one piece of work on the current thread, such as the system loaded once for a batch.
 */
public class FpmContext {
    /**
     * One context per thread, created on the first get().
     */
    private static final ThreadLocal<FpmContext> CONTEXT = ThreadLocal.withInitial(FpmContext::new);

    private final Map<String, Object> valueMap = new HashMap<>();

    private FpmContext() {
    }

    /**
     * The context of the current thread.
     */
    public static FpmContext get() {
        return CONTEXT.get();
    }

    public Object get(String key) {
        return valueMap.get(key);
    }

    public void put(String key, Object value) {
        valueMap.put(key, value);
    }

    /**
     * Forgets every value of the current thread's context.
     */
    public void clear() {
        valueMap.clear();
        // Removing the thread-local also drops this instance, so the next get() creates a fresh
        // one; otherwise pooled threads keep values from earlier work.
        CONTEXT.remove();
    }
}
