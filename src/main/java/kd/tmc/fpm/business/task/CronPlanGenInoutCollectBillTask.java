/*
 * Generates inflow and outflow summary bills from every enabled periodic plan template. execute
 * reads the forecast day count, loads the ids of enabled fpm_cronplanmaintain records and throws a
 * business exception when there are none. The ids are split into groups of SINGLE_EXEC_LIMIT, and
 * each group is written as a comma-separated variable into one shared OperateOption next to the
 * day count. doGenerateBill runs CronPlanCollectGenerateBillService with those variables for each
 * group, and processResult logs the outcome under a batch number starting at 1.
 */
package kd.tmc.fpm.business.task;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.opservice.inoutpool.CronPlanCollectGenerateBillService;

import org.apache.commons.collections.CollectionUtils;

/**
 * 周期计划生成 出入金汇总单
 */
public class CronPlanGenInoutCollectBillTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(CronPlanGenInoutCollectBillTask.class);
    public static final int SINGLE_EXEC_LIMIT = 10;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> param) throws KDException {
        int futureDays = getParamValOrDefault(param);
        logger.info("周期性任务执行参数：futureDays:{}", futureDays);

        //查询所有周期性模板id
        QFilter qFilter = new QFilter("enable", "=", "1");
        DynamicObject[] dynamicObjectList = TmcDataServiceHelper.load("fpm_cronplanmaintain",
                "id", new QFilter[]{qFilter});
        if (dynamicObjectList == null || dynamicObjectList.length == 0) {
            String errorMessage = ResManager.loadKDString("无可用模板。", "CronPlanGenInoutCollectBillTask_0",
                    "tmc-fpm-business", new Object[0]);
            logger.info(errorMessage);
            throw new KDBizException(errorMessage);
        }

        // Records without a primary key value are dropped before the ids are turned into strings.
        List<String> cronTemplateIds = Arrays.stream(dynamicObjectList)
                .map(DataEntityBase::getPkValue).filter(EmptyUtil::isNoEmpty)
                .map(String::valueOf).collect(Collectors.toList());
        OperateOption operateOption = OperateOption.create();

        // 预测未来天数数量
        operateOption.setVariableValue("GENERATE_OPERATOR_VARIABLE_DAYS",
                String.valueOf(futureDays));
        //查询出来的模板id用逗号拼接
        int count = 1;
        // For example, 23 template ids give groups of 10, 10 and 3, logged as batches 1, 2 and 3.
        List<List<String>> partitionIds = Lists.partition(cronTemplateIds, SINGLE_EXEC_LIMIT);
        for (List<String> partitionId : partitionIds) {
            String templateIdStr = String.join(",", partitionId.toArray(new String[0]));
            // The same option object is reused, so each group overwrites the previous template id
            // list while the day count set earlier stays in place.
            operateOption.setVariableValue("GENERATE_OPERATOR_VARIABLE_TEMPLATE_ID", templateIdStr);
            OperationResult operationResult = doGenerateBill(operateOption);
            processResult(operationResult, count);
            count++;
        }


    }

    /**
     * 生成数据
     */
    private OperationResult doGenerateBill(OperateOption operateOption) {
        logger.info("任务调度-开始执行单据生成");
        CronPlanCollectGenerateBillService cronPlanCollectGenerateBillService = new CronPlanCollectGenerateBillService();
        // A new service and OperationResult per group keep one batch's results out of the next.
        cronPlanCollectGenerateBillService.setOperationResult(new OperationResult());
        cronPlanCollectGenerateBillService.setOperationVariable(operateOption.getVariables());
        // The service takes its input from the operation variables, so no data entities are
        // passed.
        cronPlanCollectGenerateBillService.process(null);
        OperationResult operationResult = cronPlanCollectGenerateBillService.getOperationResult();
        logger.info("任务调度-单据生成执行结束");
        return operationResult;
    }

    private void processResult(OperationResult operationResult, int count) {
        // A successful result logs its message; otherwise the first error is logged, or the
        // result's message when the error list is empty. Failures are only logged, so later groups
        // still run.
        if (operationResult.isSuccess()) {
            logger.info("第{}批生成单据结果： " + operationResult.getMessage(), count);
            return;
        }

        List<OperateErrorInfo> allErrorInfo = operationResult.getAllErrorInfo();
        if (CollectionUtils.isEmpty(allErrorInfo)) {
            logger.info("第{}批生成单据结果： " + operationResult.getMessage(), count);
            return;
        }

        OperateErrorInfo operateErrorInfo = allErrorInfo.get(0);
        logger.info("第{}批生成单据结果： " + operateErrorInfo.getMessage(), count);

    }

    /**
     * 获取参数值（对外）或默认值（默认30天）
     */
    private int getParamValOrDefault(Map<String, Object> param) {
        Object futureDaySObj = param.get("futuredays");
        // 30 天全量滚动生成
        int futureDays = 30;
        // The default of 30 stays when the parameter is missing or empty.
        if (EmptyUtil.isEmpty(futureDaySObj)) {
            logger.info("没有配置参数【{}】或参数值为空，将使用默认值：30天", "futuredays");
        } else {
            // 配置的参数值不为空
            if (futureDaySObj instanceof Integer) {
                futureDays = (int) futureDaySObj;
                logger.info("{}:参数值为:{}", "futuredays", futureDays);
            } else if (futureDaySObj instanceof String) {
                // A string that is not an integer is logged and leaves the default of 30; values
                // of other types, such as Long, keep 30 without any log.
                try {
                    futureDays = Integer.parseInt((String) futureDaySObj);
                    logger.info("{}:参数值为:{}", "futuredays", futureDays);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
        return futureDays;
    }
}
