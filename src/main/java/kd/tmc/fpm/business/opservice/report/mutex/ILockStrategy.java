/*
 * Defines the locking contract used for task records: a non-blocking tryLock, a blocking lock,
 * unLock, and an optional getException that returns null unless an implementation records errors.
 */
package kd.tmc.fpm.business.opservice.report.mutex;

public interface ILockStrategy {

    /**
     * 尝试加锁
     * @return 加锁成功返回true，否则返回false
     */
    boolean tryLock();

    /**
     * 加锁，直到加锁成功为止。
     */
    void lock();

    /**
     * 释放锁
     */
    void unLock();

    default Exception getException(){
        return null;
    }
}
