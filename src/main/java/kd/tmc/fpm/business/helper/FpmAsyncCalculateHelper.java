package kd.tmc.fpm.business.helper;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.service.calculate.ReportCalculateAsyncService;
import kd.tmc.fpm.business.mvc.service.calculate.impl.ReportCalculateAsyncServiceImpl;

/**
 * Runs report calculations in the background, one at a time.
 */
public class FpmAsyncCalculateHelper {

    private static final Log logger = LogFactory.getLog(FpmAsyncCalculateHelper.class);

    /**
     * A single daemon thread. Tasks run one at a time in submission order, and the thread never
     * keeps the JVM from exiting.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "fpm-async-calculate");
        thread.setDaemon(true);
        return thread;
    });

    private FpmAsyncCalculateHelper() {
    }

    /**
     * Queues the calculation named by the method with its parameters; the lock id keeps two
     * calculations of the same reports from running together.
     * For "updateBeginEndSubjectRealAmount" the parameters are "reportIds" (the report ids),
     * "system" (the funds-plan system) and, optionally, "reportPeriodId".
     */
    @SuppressWarnings("unchecked")
    public static void asyncCalculate(String lockId, String method, Map<String, ?> param) {
        ReportCalculateAsyncService service = new ReportCalculateAsyncServiceImpl();
        Runnable task;
        switch (method) {
            case "updateBeginEndSubjectRealAmount":
                // A parameter of the wrong type fails here, in the caller, with
                // ClassCastException. A missing reportPeriodId is passed on as null.
                Set<Long> reportIds = (Set<Long>) param.get("reportIds");
                Long reportPeriodId = (Long) param.get("reportPeriodId");
                FundPlanSystem system = (FundPlanSystem) param.get("system");
                task = () -> service.updateBeginEndSubjectRealAmount(lockId, reportIds, reportPeriodId, system);
                break;
            default:
                // An unknown method fails at once in the caller, before anything is queued.
                throw new IllegalArgumentException("unknown calculation: " + method);
        }
        EXECUTOR.submit(() -> {
            try {
                task.run();
            } catch (Exception e) {
                logger.error(String.format("async calculation %s of %s failed", method, lockId), e);
            }
        });
    }
}
