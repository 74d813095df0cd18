/*
 * Wraps one named distributed lock so callers can try to take it, either at once or within a wait,
 * and release it later. The DLock is created on the first tryLock and reused after that. The
 * result of the latest attempt is kept in lockResult, and unLock releases the lock only when that
 * attempt succeeded. Depending on the constructor, a failed attempt either throws a KDBizException
 * built from the supplied message or just returns.
 */
package kd.tmc.fpm.business.mvc.service.lock;

import java.util.Objects;
import java.util.function.Supplier;

import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Description: 分布式锁锁定服务
 *
 */
public class DLockService {
    private static final Log logger = LogFactory.getLog(DLockService.class);

    /**
     * 分布式锁Key
     */
    private final String dLockName;

    /**
     * 分布式锁
     */
    private DLock dLock;

    /**
     * 分布式锁获取结果
     */
    private boolean lockResult;

    /**
     * 锁定分布式锁失败后是否抛出异常
     */
    private final boolean throwIfLockFailed;

    /**
     * 锁定分布式锁失败时抛出异常的错误信息提供
     */
    private final Supplier<String> errorMsgWhenLockFailed;


    public DLockService(String dLockName) {
        this(dLockName, null);
    }

    public DLockService(String dLockName, Supplier<String> errorMsgWhenLockFailed) {
        // Passing a supplier turns throwing on. Passing null, as the one-argument constructor
        // does, leaves failures to return quietly.
        this(dLockName, Objects.nonNull(errorMsgWhenLockFailed), errorMsgWhenLockFailed);
    }

    public DLockService(String dLockName, boolean throwIfLockFailed, Supplier<String> errorMsgWhenLockFailed){
        this.dLockName = dLockName;
        this.throwIfLockFailed = throwIfLockFailed;
        this.errorMsgWhenLockFailed = errorMsgWhenLockFailed;
    }

    /**
     * 尝试锁定分布式锁
     */
    public void tryLock() {
        logger.info("准备尝试获取分布式锁：{}", this.dLockName);
        this.initDLockIfNeed();
        lockResult = this.dLock.tryLock();
        checkAndThrow();
    }

    private void checkAndThrow() {
        if (lockResult) {
            logger.info("获取分布式锁：{}成功。", this.dLockName);
            return;
        }
        // With throwing off, a failed attempt returns normally and the later unLock does nothing.
        if (this.throwIfLockFailed) {
            throw new KDBizException(errorMsgWhenLockFailed.get());
        }
    }


    /**
     * 尝试等待固定时间内锁定分布式锁
     *
     */
    public void tryLock(long duration) {
        logger.info("准备尝试获取分布式锁：{}", this.dLockName);
        this.initDLockIfNeed();
        lockResult = this.dLock.tryLock(duration);
        checkAndThrow();
    }

    /**
     * 解锁分布式锁
     */
    public void unLock() {
        // Guarding on lockResult keeps a lock that was never taken from being unlocked. A later
        // failed tryLock overwrites an earlier true result.
        if (Objects.nonNull(this.dLock) && lockResult) {
            this.dLock.unlock();
        }
    }

    private void initDLockIfNeed() {
        if (Objects.isNull(this.dLock)) {
            this.dLock = DLock.create(this.dLockName);
        }
    }
}
