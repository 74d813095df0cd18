/*
 * Scheduled clean-up that deletes collect logs older than a cutoff in bounded batches. execute
 * reads timeRange (default 15) and maxLimit (default 500), rejects values outside 0–90 and 0–1000,
 * derives the cutoff from the current time and the interval, and counts matching logs. It then
 * calls handleDeleteLog up to count / maxLimit + 1 times, each call querying at most maxLimit logs
 * before the cutoff and deleting them by id.
 */
package kd.tmc.fpm.business.task;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fpm.business.domain.model.smartcollect.CollectLog;
import kd.tmc.fpm.business.mvc.service.smartcollect.CollectLogQueryService;
import kd.tmc.fpm.business.mvc.service.smartcollect.CollectLogService;
import kd.tmc.fpm.business.mvc.service.smartcollect.impl.CollectLogQueryServiceImpl;
import kd.tmc.fpm.business.mvc.service.smartcollect.impl.CollectLogServiceImpl;
import kd.tmc.fpm.common.utils.FpmAssertUtil;
import kd.tmc.fpm.common.utils.NumberUtils;

public class CollectLogCleanTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(CollectLogCleanTask.class);
    public static final String TIME_RANGE = "timeRange";
    public static final String MAX_LIMIT = "maxLimit";
    private CollectLogQueryService queryService = new CollectLogQueryServiceImpl();
    private CollectLogService logService = new CollectLogServiceImpl();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> param) throws KDException {
        // Values may arrive as numbers or strings since both are read through toString; text that
        // is not an integer makes parseInt throw NumberFormatException.
        Object timeParam = param.getOrDefault(TIME_RANGE, "15");
        Object maxLimitParam = param.getOrDefault(MAX_LIMIT, "500");
        int interval = Integer.parseInt(timeParam.toString());
        int maxLimit = Integer.parseInt(maxLimitParam.toString());

        // Each bound fails through FpmAssertUtil.isFalse when its condition holds, e.g. timeRange
        // 91 or maxLimit -1; 90 and 1000 themselves pass.
        FpmAssertUtil.isFalse(NumberUtils.greaterThan(interval, 90), ResManager.loadKDString("日期间隔不能超过90天。",
                "CollectLogCleanTask_0", "tmc-fpm-business", new Object[0]));
        FpmAssertUtil.isFalse(NumberUtils.lessThan(interval, 0), ResManager.loadKDString("日期间隔不能小于0天。",
                "CollectLogCleanTask_1", "tmc-fpm-business", new Object[0]));
        FpmAssertUtil.isFalse(NumberUtils.greaterThan(maxLimit, 1000), ResManager.loadKDString("最大清理数量不能超过1000条。",
                "CollectLogCleanTask_2", "tmc-fpm-business", new Object[0]));
        FpmAssertUtil.isFalse(NumberUtils.lessThan(maxLimit, 0), ResManager.loadKDString("最大清理数量不能小于0条。",
                "CollectLogCleanTask_3", "tmc-fpm-business", new Object[0]));

        Date currentTime = DateUtils.getCurrentTime();
        //截止日期
        Date endTime = DateUtils.getLastDay(currentTime, interval);
        int realDelCount = 0;
        //查询符合条件的日志数量
        int count = queryService.countCollectLogsByEndTime(endTime);
        // With no matching logs the task ends before any batch runs.
        if (count <= 0) {
            logger.info("采集日志清理任务已结束，查询无待清理日志");
            return;
        }
        //计算执行次数
        int pageSize = count / maxLimit + 1;
        logger.info("采集日志清理任务已启动，当前待清理数量：{}，批次最大执行数量：{}，总页数：{}", count, maxLimit, pageSize);
        // The pass count covers the counted logs plus one spare pass: 1200 logs with maxLimit 500
        // give 1200 / 500 + 1 = 3 passes of 500, 500 and 200.
        for (int i = 0; i < pageSize; i++) {
            try {
                int delNum = this.handleDeleteLog(maxLimit, endTime);
                realDelCount += delNum;
                // An empty batch means nothing is left before the cutoff, so the remaining passes
                // are skipped.
                if (delNum <= 0) {
                    break;
                }
            } catch (Exception e) {
                // A failing batch is logged and the loop moves on, still using up one of the
                // passes.
                logger.error("采集日志清理任务异常,{}", e.getMessage(), e);
            }
        }
        logger.info("采集日志清理任务已结束，共计处理:{}", realDelCount);
    }

    /**
     * 处理数据
     * @param maxLimit 最大数量
     * @param endTime 期间
     */
    private int handleDeleteLog(int maxLimit, Date endTime) {
        // Every pass queries with the same cutoff and limit rather than an offset.
        List<CollectLog> collectLogs = queryService.queryCollectLogsByEndTime(endTime, maxLimit);
        if (CollectionUtils.isEmpty(collectLogs)) {
            logger.info("采集日志列表数据为空，无需进行日志清理.");
            return 0;
        }
        List<Long> collectIds = collectLogs.stream().map(CollectLog::getId).collect(Collectors.toList());
        logService.batchDeleteCollectLogs(collectIds);
        // Returns the number of ids sent for deletion, which the caller adds to its total.
        return collectIds.size();
    }
}
