package kd.tmc.fpm.business.context;

/**
 * Holds, for the current thread, the upstream data (bills or execute records) of the plan control
 * being run.
 */
public class ControlBotpUpperHolder {

    /**
     * A value stays on a pooled thread until clean runs, so each set needs a matching clean.
     */
    private static final ThreadLocal<Object> HOLDER = new ThreadLocal<>();

    private ControlBotpUpperHolder() {
    }

    public static void set(Object upper) {
        HOLDER.set(upper);
    }

    public static Object get() {
        return HOLDER.get();
    }

    public static void clean() {
        HOLDER.remove();
    }
}
