/*
 * Runs caller-supplied work under a named distributed lock and a platform transaction, and adds
 * small helpers for defaults, number conversion, id batches, sub-lists and de-duplication. The
 * lock methods try the lock and only then run the supplier, either joining the caller's
 * transaction or opening a new one. Whether the lock is released at once or when the transaction
 * ends depends on which of the two was used. The transaction helpers mark a rollback on any
 * Exception, and most of them turn it into an error result instead of throwing. The trace helpers
 * hand a named span to a function and print the tracer afterwards.
 */
package kd.tmc.fpm.business.utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.model.dimension.member.CurrencyMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.olap.utils.ShrekIdUtil;

/**
 * 公共工具类
 */

public class CommonUtils {

    private static final Log logger = LogFactory.getLog(CommonUtils.class);

    /**
     * 在分布式锁内执行，并带事务支持
     */
    public static <T> FpmOperateResult<T> processInDLock(String dLockName, Supplier<FpmOperateResult<T>> supplier) {
        // 120000 is the default duration handed to tryLock when the caller gives none; the work
        // also runs in a transaction.
        Long duration = 120000L;
        return processInDLock(dLockName, duration, supplier, true);
    }

    /**
     * 在分布式锁内执行，并开启事务
     */
    public static <T> FpmOperateResult<T> processInDLock(String dLockName, Long duration, Supplier<FpmOperateResult<T>> supplier) {
        return processInDLock(dLockName, duration, supplier, true);
    }

    /**
     * 在分布式锁内执行，支持选择是否开启事务
     */
    public static <T> FpmOperateResult<T> processInDLock(String dLockName, Long duration, Supplier<FpmOperateResult<T>> supplier, boolean needInTransaction) {
        // Each call creates its own DLock for the name. If tryLock fails within the duration, the
        // supplier never runs and an error result is returned instead of an exception.
        DLock dLock = DLock.create(dLockName);
        logger.info("准备获取分布式锁:{}。。。", dLockName);
        if (dLock.tryLock(duration)) {
            logger.info("获取分布式锁:{}成功。。。。", dLockName);
            try {
                // The work joins the caller's transaction when one is open, so the lock is kept until
                // that transaction ends and another holder cannot see uncommitted work from this call.
                return needInTransaction ? processInTransaction(supplier) : supplier.get();
            } finally {
                logger.info("释放分布式锁：{}", dLockName);
                // Release is tied to the end of the surrounding transaction rather than done here,
                // so the lock can outlive this method while a caller's transaction is still open.
                unlockWhenTransactionEnds(dLock);
            }
        } else {
            logger.info("获取分布式锁：{}失败", dLockName);
            return FpmOperateResult.error("get dLock failed:{}");
        }
    }

    /**
     * 在分布式锁内执行，并且事务独立(requires_new)
     */
    public static <T> FpmOperateResult<T> processInDLockRequiresNew(String dLockName, Supplier<FpmOperateResult<T>> supplier) {
        return processInDLockRequiresNew(dLockName, 120000L, supplier);
    }

    /**
     * 在分布式锁内执行，并且事务独立(requires_new)
     */
    public static <T> FpmOperateResult<T> processInDLockRequiresNew(String dLockName, Long duration, Supplier<FpmOperateResult<T>> supplier) {
        return processInDLockRequiresNewIfNeed(dLockName, duration, supplier, true);
    }

    /**
     * 在分布式锁内执行，可选择事务是否独立(requires_new)
     */
    public static <T> FpmOperateResult<T> processInDLockRequiresNewIfNeed(String dLockName, Long duration, Supplier<FpmOperateResult<T>> supplier,
                                                                          boolean requiresNew) {
        DLock dLock = DLock.create(dLockName);
        logger.info("准备获取分布式锁:{}。。。", dLockName);
        if (dLock.tryLock(duration)) {
            logger.info("获取分布式锁:{}成功。。。。", dLockName);
            try {
                // With requiresNew, the inner transaction has already committed or rolled back by
                // the time processInTransactionRequiresNew returns, so the finally below can
                // unlock at once. Otherwise the work joined the caller's transaction and the
                // unlock has to wait for it.
                return requiresNew ? processInTransactionRequiresNew(supplier) : processInTransaction(supplier);
            } finally {
                logger.info("释放分布式锁：{}", dLockName);
                if (requiresNew) {
                    dLock.unlock();
                } else {
                    unlockWhenTransactionEnds(dLock);
                }
            }
        } else {
            logger.info("获取分布式锁：{}失败", dLockName);
            return FpmOperateResult.error("get dLock failed:{}");
        }
    }

    /**
     * Unlocks when the transaction open on this thread commits or rolls back; at once when none is
     * open.
     */
    private static void unlockWhenTransactionEnds(DLock dLock) {
        // Both outcomes release the lock; a listener that handled only onCommitted would leave the
        // lock held after a rollback.
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onCommitted() {
                dLock.unlock();
            }

            @Override
            public void onRollbacked() {
                dLock.unlock();
            }
        });
    }

    /**
     * Joins the current transaction or starts one. An Exception from the supplier marks it for
     * rollback and comes back as an error result, so callers must check the result rather than
     * catch.
     */
    public static <T> FpmOperateResult<T> processInTransaction(Supplier<FpmOperateResult<T>> supplier) {
        try (TXHandle h = TX.required()) {
            try {
                return supplier.get();
            } catch (Exception e) {
                h.markRollback();
                logger.error(e.getMessage(), e);
                return FpmOperateResult.error(e.getMessage());
            }
        }
    }

    /**
     * Always runs in a transaction of its own, so its commit or rollback does not depend on the
     * caller's. Failures come back as an error result, as in processInTransaction.
     */
    public static <T> FpmOperateResult<T> processInTransactionRequiresNew(Supplier<FpmOperateResult<T>> supplier) {
        try (TXHandle h = TX.requiresNew()) {
            try {
                return supplier.get();
            } catch (Exception e) {
                h.markRollback();
                logger.error(e.getMessage(), e);
                return FpmOperateResult.error(e.getMessage());
            }
        }
    }

    /**
     * Like processInTransaction but for plain values: a failure marks the rollback, is logged and
     * is rethrown, so it reaches the caller.
     */
    public static <T> T inTransaction(Supplier<T> supplier) {
        try (TXHandle h = TX.required()) {
            try {
                return supplier.get();
            } catch (Exception e) {
                h.markRollback();
                logger.error(e.getMessage(), e);
                throw e;
            }
        }
    }

    /**
     * Same flow as processInTransactionRequiresNew: a new, independent transaction in which an
     * exception marks the rollback and becomes an error result.
     */
    public static <T> FpmOperateResult<T> processInNewTransaction(Supplier<FpmOperateResult<T>> supplier) {
        try (TXHandle h = TX.requiresNew()) {
            try {
                return supplier.get();
            } catch (Exception e) {
                h.markRollback();
                logger.error(e.getMessage(), e);
                return FpmOperateResult.error(e.getMessage());
            }
        }
    }

    /**
     * The span closes before the finally runs, so print includes the finished span; the tracer
     * itself closes last.
     */
    public static <T> FpmOperateResult<T> trace(String traceName, Function<IFpmTraceSpan, FpmOperateResult<T>> function) {
        try (IFpmTracer tracer = IFpmTracer.getInstance();) {
            try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(traceName)) {
                return function.apply(span);
            } finally {
                tracer.print();
            }
        }
    }

    /**
     * Creates a span without printing, for steps nested inside a trace or printTrace call whose
     * tracer prints once at the end.
     */
    public static <T> FpmOperateResult<T> traceInTracer(String traceName, Function<IFpmTraceSpan, FpmOperateResult<T>> function) {
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(traceName)) {
            return function.apply(span);
        }
    }

    /**
     * Same order as trace, but for any return type, not only FpmOperateResult.
     */
    public static <T> T printTrace(String traceName, Function<IFpmTraceSpan, T> function) {
        try (IFpmTracer tracer = IFpmTracer.getInstance();) {
            try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(traceName)) {
                return function.apply(span);
            } finally {
                tracer.print();
            }
        }
    }

    /**
     * 获取默认值
     */
    public static <T> T getOrDefault(T val, T defaultVal) {
        return Objects.isNull(val) ? defaultVal : val;
    }

    /**
     * A value equal to zero at any scale, such as 0.00, comes back as BigDecimal.ZERO; other
     * values are returned as given. A null argument throws from compareTo, so pass non-null or use
     * getValueIfNull.
     */
    public static BigDecimal getIfZeroValue(BigDecimal value) {
        if (BigDecimal.ZERO.compareTo(value) == 0) {
            return BigDecimal.ZERO;
        }
        return value;
    }

    public static BigDecimal getValueIfNull(BigDecimal bigDecimal) {
        // Null first becomes ZERO, then zero of any scale is normalized: null gives 0, 0.000 gives
        // 0, and 12.5 stays 12.5.
        return getIfZeroValue(getValueOrDefault(bigDecimal, BigDecimal.ZERO));
    }

    /**
     * 获取对应值，为空时返回默认值
     */
    public static <T> T getValueOrDefault(T value, T defaultVal) {
        if (Objects.isNull(value)) {
            return defaultVal;
        }
        return value;
    }

    /**
     * A count of zero or less returns an empty deque without calling DB. Otherwise the ids are
     * queued in the order genGlobalLongIds returns them, for callers to take from the front.
     */
    public static Deque<Long> batchGenerateIds(int count) {
        Deque<Long> idQueue = new LinkedList<>();
        if (count > 0) {
            long[] idArr = DB.genGlobalLongIds(count);
            for (long id : idArr) {
                idQueue.offer(id);
            }
        }
        return idQueue;
    }


    /**
     * Null, unlisted types such as Float or Short, and strings that do not parse all give ZERO
     * rather than an error.
     */
    public static BigDecimal getBigDecimalValue(Object value) {
        if (Objects.isNull(value)) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Double) {
            // valueOf goes through the double's decimal string, so 0.1 becomes 0.1 rather than its
            // long binary expansion.
            return BigDecimal.valueOf((Double) value);
        }
        if (value instanceof Integer) {
            return BigDecimal.valueOf((Integer) value);
        }
        if (value instanceof Long) {
            return BigDecimal.valueOf((Long) value);
        }
        if (value instanceof BigInteger) {
            return new BigDecimal(value.toString());
        }
        // For example "12.50" gives 12.50 with its scale kept, while "abc" fails to parse and
        // falls through to ZERO.
        if (value instanceof String) {
            try {
                return new BigDecimal((String) value);
            } catch (Exception ex) {
                // ignore
            }
        }
        return BigDecimal.ZERO;
    }

    public static String getSyncShrekKey(DimMember dimMember) {
        // Currency members are keyed by their id together with their number; every other member is
        // keyed by number alone.
        if (dimMember instanceof CurrencyMember) {
            return ShrekIdUtil.getSpecialMemberNumber(String.valueOf(dimMember.getId()), dimMember.getNumber());
        } else {
            return ShrekIdUtil.getDefaultMemberNumber(dimMember.getNumber());
        }
    }

    /**
     * Negates only when asked, and values for which EmptyUtil.isEmpty is true are returned as they
     * are rather than negated.
     */
    public static BigDecimal getNegativeValueIfNeed(BigDecimal bigDecimal, boolean negative) {
        if (!negative) {
            return bigDecimal;
        }
        if (EmptyUtil.isEmpty(bigDecimal)) {
            return bigDecimal;
        }
        return bigDecimal.negate();
    }

    public static <T> List<T> getSubListForSize(List<T> dataList, int maxLength) {
        return getSubListForSize(dataList, 0, maxLength);
    }

    /**
     * 获取子列表
     */
    public static <T> List<T> getSubListForSize(List<T> dataList, int formIndex, int maxLength) {
        // An empty list or a negative start returns the input itself, not a slice.
        if (EmptyUtil.isEmpty(dataList)) {
            return dataList;
        }
        if (formIndex < 0) {
            return dataList;
        }
        int size = dataList.size();
        if (formIndex >= size) {
            return Collections.emptyList();
        }
        // The end is capped at the size: with size 10, formIndex 8 and maxLength 5 the end is
        // min(13, 10) = 10, giving elements 8 and 9. A negative maxLength puts the end below the
        // start and makes subList throw. The result is a view backed by dataList.
        int endIndex = Math.min(formIndex + maxLength, size);
        return dataList.subList(formIndex, endIndex);
    }

    public static String getEnumNumberOrDefault(ITypeEnum typeEnum, String defaultVal) {
        if (Objects.isNull(typeEnum)) {
            return defaultVal;
        }
        return typeEnum.getNumber();
    }

    public static String getBooleanStringValue(Boolean bVal) {
        // Null counts as false, so it gives "0".
        return getBooleanStringValue(bVal, "1", "0");
    }

    public static String getBooleanStringValue(Boolean bVal, String successVal, String failValue) {
        if (Objects.isNull(bVal)) {
            return failValue;
        }
        return bVal ? successVal : failValue;
    }

    public static <T, V> List<T> getDistinctList(List<T> list, Function<T, V> function) {
        if (EmptyUtil.isEmpty(list)) {
            return list;
        }
        // Keeps the first element seen for each key, because the merge returns a. The result takes
        // the map's value order, not the order of the input list.
        Map<V, T> vtMap = list.stream()
                .collect(Collectors.toMap(function, Function.identity(), (a, b) -> a));
        return new ArrayList<>(vtMap.values());
    }
}
