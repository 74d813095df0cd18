/*
 * Wraps a named distributed lock as a lock strategy that also acts as its own factory, returning
 * itself for any task list. The lock name defaults to one built from the account id,
 * "fpm_taskrecord" and "GeneralDLockStrategy". A locked flag records whether this instance holds
 * the lock, so unLock releases only after a successful tryLock or lock. close closes the
 * underlying lock.
 */
package kd.tmc.fpm.business.opservice.report.mutex;

import java.util.List;

import kd.bos.dlock.DLock;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;

public class GeneralDLockStrategy implements ILockStrategy, ILockStrategyFactory, AutoCloseable {

    private final DLock dLock;
    private final String dLockName;
    // 默认锁未加锁
    private boolean locked;

    private static final Log logger = LogFactory.getLog(GeneralDLockStrategy.class);


    public GeneralDLockStrategy(){
        this(String.format("%s.%s.%s", CacheKeyUtil.getAcctId(), "fpm_taskrecord", "GeneralDLockStrategy"));
    }

    public GeneralDLockStrategy(String dLockName){
        this.dLockName = dLockName;
        this.dLock = DLock.create(dLockName);
    }

    @Override
    public boolean tryLock() {
        logger.info("准备加分布式锁：{}", dLockName);
        // Returns at once with the result instead of waiting; a false result leaves locked false.
        locked = dLock.tryLock();
        logger.info("分布式锁：{}加锁结果：{}", dLockName, locked);
        return locked;
    }

    @Override
    public void lock() {
        logger.info("准备加分布式锁：{}", dLockName);
        dLock.lock();
        locked = true;
    }

    @Override
    public void unLock() {
        logger.info("准备释放分布式锁：{}", dLockName);
        // Calling unLock twice, or before locking, only logs.
        if (locked) {
            dLock.unlock();
            // 重置锁状态
            locked = false;
        }
    }

    @Override
    public ILockStrategy getLockStrategy(List<TaskRecord> taskRecordList) {
        // The same instance, and so the same lock, serves every task list.
        return this;
    }

    @Override
    public void close() throws Exception {
        // Closes the lock without checking locked, so callers should unLock first if they still
        // hold it.
        dLock.close();
    }
}
