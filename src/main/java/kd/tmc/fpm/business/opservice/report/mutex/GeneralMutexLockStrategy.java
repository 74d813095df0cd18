/*
 * Locks task records through the batch mutex service, one mutex per task id under "fpm_taskrecord"
 * and "LocalSequentTaskConsumer". getLockStrategy must be called first to queue the ids; tryLock
 * then requests them all at once. Ids that succeed are kept for unLock. Blocking lock is not
 * supported, and a failed request is kept for getException.
 */
package kd.tmc.fpm.business.opservice.report.mutex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.utils.CommonUtils;

public class GeneralMutexLockStrategy implements ILockStrategy, ILockStrategyFactory{

    private static final Log logger = LogFactory.getLog(GeneralMutexLockStrategy.class);
    /**
     * Filled by getLockStrategy and never cleared, so repeated calls on one instance accumulate
     * ids.
     */
    private final List<String> waitLockIds = new ArrayList<>(16);
    /**
     * Ids granted by the mutex service; only these are released, even when tryLock reports failure
     * because other ids were refused.
     */
    private final List<String> successIds = new ArrayList<>(16);
    private Exception e;

    @Override
    public boolean tryLock() {
        // Clears any earlier error so that getException reflects only this attempt.
        cleanException();
        // With nothing queued there is nothing to lock, so the call succeeds.
        if (EmptyUtil.isEmpty(waitLockIds))
            return true;
        List<String> requestFailIds = new ArrayList<>(16);
        try {
            Map<String, Boolean> lockMap = MutexServiceHelper.batchRequest(waitLockIds, "fpm_taskrecord", "LocalSequentTaskConsumer");
            for (Map.Entry<String, Boolean> next : lockMap.entrySet()) {
                String key = next.getKey();
                Boolean result = next.getValue();
                // A null result counts as a refusal.
                if (result != null && result) {
                    successIds.add(key);
                } else {
                    requestFailIds.add(key);
                }
            }
            // One refused id makes the whole attempt fail; the granted ids stay in successIds
            // until unLock.
            if (requestFailIds.size() > 0) {
                logger.info("加锁失败数量：{},{}", requestFailIds.size(), CommonUtils.getSubListForSize(requestFailIds,100));
                return false;
            }
            return true;
        }catch (Exception e){
            logger.error(e.getMessage(),e);
            // The error is kept for getException and reported as a failed lock rather than thrown.
            this.e = e;
            return false;
        }
    }

    private void cleanException(){
        this.e = null;
    }

    @Override
    public void lock() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unLock() {
        // Release runs only for ids actually granted; the list is cleared so a second call does
        // nothing.
        if (EmptyUtil.isEmpty(successIds))
            return;
        MutexServiceHelper.batchRelease(successIds, "fpm_taskrecord", "LocalSequentTaskConsumer");
        successIds.clear();
    }

    @Override
    public Exception getException() {
        return e;
    }

    @Override
    public ILockStrategy getLockStrategy(List<TaskRecord> taskRecordList) {
        // Task ids are converted to strings and de-duplicated within this call before being
        // queued.
        taskRecordList.stream().map(TaskRecord::getId).map(String::valueOf).distinct().forEach(waitLockIds::add);
        return this;
    }
}
