/*
 * Locks the summary compilation records named by a batch of MutexRequestInfo objects through the
 * shared mutex service. tryLock groups requests by summary record id and requests one lock per
 * distinct id on fpm_reportplansum under one operation name. It remembers each granted id, and
 * locked becomes true only when no id failed. A failure is logged with the affected report numbers
 * but not thrown, and ids already granted stay held, so callers must call unLock whether or not
 * tryLock succeeded.
 */
package kd.tmc.fpm.business.opservice.report.mutex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;

public class ReportMutexLockService implements ILockStrategy {

    private final List<MutexRequestInfo> mutexRequestInfoList;

    /**
     * Ids granted by the mutex service; unLock releases exactly these and then clears them.
     */
    private final List<String> successIds;

    /**
     * Shared by batchRequest and batchRelease so both address the same lock operation.
     */
    private final static String OP = "reportPlanLockSumPlan";

    private boolean locked;

    private static final Log logger = LogFactory.getLog(ReportMutexLockService.class);

    /**
     * Builds a service with no requests, whose tryLock succeeds at once.
     */
    private ReportMutexLockService() {
        this(new ArrayList<>(16));
    }

    public ReportMutexLockService(List<MutexRequestInfo> mutexRequestInfoList) {
        this.mutexRequestInfoList = mutexRequestInfoList;
        this.successIds = new ArrayList<>(16);
    }

    public boolean isLocked() {
        return locked;
    }

    @Override
    public boolean tryLock() {
        doTryLock();
        return locked;
    }

    private void doTryLock() {
        logger.info("batchLock:{}", mutexRequestInfoList);

        // 没有要获取的锁，表明直接锁定成功
        if (EmptyUtil.isEmpty(mutexRequestInfoList)) {
            this.locked = true;
            return;
        }

        // Several reports under the same summary record collapse into one key, so each record is
        // requested only once.
        Map<Long, List<MutexRequestInfo>> mutexRequestInfoMap = mutexRequestInfoList.stream()
                .collect(Collectors.groupingBy(info -> info.getSumPlanRecord().getId()));

        List<String> stringList = mutexRequestInfoMap.keySet().stream()
                .map(String::valueOf)
                .distinct()
                .collect(Collectors.toList());

        // 按汇总编报记录去重后批量加锁
        Map<String, Boolean> stringBooleanMap = MutexServiceHelper.batchRequest(stringList, "fpm_reportplansum",
                OP);

        // For example, a reply of {1001=true, 1002=false} puts only 1001 into successIds and
        // leaves locked false.
        stringBooleanMap.forEach((k, v) -> {
            if (Boolean.TRUE.equals(v)) {
                this.successIds.add(k);
            }
        });

        // 获取加锁失败的汇总编报单据，返回提示
        Optional<Map.Entry<String, Boolean>> first = stringBooleanMap.entrySet().stream()
                .filter(item -> {
                    Boolean entryValue = item.getValue();
                    // A missing answer for an id counts as a failure.
                    if (entryValue == null) {
                        return true;
                    }

                    return !entryValue;
                })
                .findFirst();

        logger.info("successIds:{}", this.successIds);

        if (first.isPresent()) {
            Map.Entry<String, Boolean> entry = first.get();
            String key = entry.getKey();

            // key 转 id
            List<MutexRequestInfo> mutexRequestInfoList = mutexRequestInfoMap.getOrDefault(Long.parseLong(key),
                    Collections.emptyList());

            String sumPlanRecord = "";

            StringBuilder reportPlan = new StringBuilder();;
            for (MutexRequestInfo mutexRequestInfo : mutexRequestInfoList) {
                if (EmptyUtil.isEmpty(sumPlanRecord)) {
                    sumPlanRecord = mutexRequestInfo.getSumPlanRecord().getNumber();
                }

                reportPlan.append(mutexRequestInfo.getReportPlanNo()).append(",");
            }

            // 去除最后一个逗号
            if (reportPlan.length() > 0) {
                reportPlan.deleteCharAt(reportPlan.length() - 1);
            }

            // Only the first failed record is reported; the message lists its report numbers
            // comma-separated and is logged, not thrown.
            String message = String.format(ResManager.loadKDString("计划编制单据【%1$s】上游汇总编制单据【%2$s】有其他下游计划编制单据正在审核或者反审核，请稍后再试。",
                    "ReportMutexLockService_1", "tmc-fpm-business"),
                    reportPlan, sumPlanRecord);

            logger.error(message);
            return;
        }

        this.locked = true;
    }

    @Override
    public void lock() {
        // A blocking lock is not offered; callers use tryLock.
        throw new UnsupportedOperationException();
    }

    @Override
    public void unLock() {
        logger.info("batchRelease:{}", this.successIds);
        // With nothing granted there is nothing to release, and locked is left as it is.
        if (EmptyUtil.isEmpty(this.successIds)) {
            return;
        }
        MutexServiceHelper.batchRelease(this.successIds,
                "fpm_reportplansum", OP);
        this.locked = false;
        this.successIds.clear();
    }

    /**
     * Maps each report plan id to its summary record for requests whose record lock was granted;
     * Collectors.toMap throws IllegalStateException if two such requests share a report plan id.
     */
    public Map<Long, SumPlanRecord> getLockedSumPlanRecordMap() {
        if (EmptyUtil.isEmpty(this.successIds)) {
            return Collections.emptyMap();
        }
        Set<String> lockedSumRecordIds = new HashSet<>(this.successIds);

        return this.mutexRequestInfoList.stream()
                .filter(mutexRequestInfo -> lockedSumRecordIds.contains(mutexRequestInfo.getWaitLockReportId()))
                .collect(Collectors.toMap(MutexRequestInfo::getReportPlanId, MutexRequestInfo::getSumPlanRecord));
    }

    public List<MutexRequestInfo> getMutexRequestInfoList() {
        return mutexRequestInfoList;
    }
}
