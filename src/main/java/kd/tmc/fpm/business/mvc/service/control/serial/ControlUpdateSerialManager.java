package kd.tmc.fpm.business.mvc.service.control.serial;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 控制更新序号管理器：占用类控制每完成一次编制数据更新，序号递增一次，
 * 序号变化即说明编制数据的占用金额已被改动。
 */
public class ControlUpdateSerialManager {

    private static final ControlUpdateSerialManager INSTANCE = new ControlUpdateSerialManager();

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
        return serial.incrementAndGet();
    }
}
