package kd.tmc.fpm.business.mvc.service.control.serial;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Serial of control updates: each report data update of an occupy operation increments it, so a
 * changed serial tells that occupied amounts have changed.
 */
public class ControlUpdateSerialManager {

    /**
     * One instance per class loader, so every caller in the process shares the serial.
     */
    private static final ControlUpdateSerialManager INSTANCE = new ControlUpdateSerialManager();

    /**
     * Atomic, so concurrent updates each get a distinct value; starts at zero.
     */
    private final AtomicLong serial = new AtomicLong();

    private ControlUpdateSerialManager() {
    }

    public static ControlUpdateSerialManager getControlUpdateSerialManager() {
        return INSTANCE;
    }

    /**
     * @return the serial after this update
     */
    public long increment() {
        // The first call returns 1.
        return serial.incrementAndGet();
    }
}
