/*
 * Template for one data inspection run that yields a single log of type T. dataInspect asks the
 * subclass for a log instance, fills the common fields from the shared inspect context, lets the
 * subclass run its comparison, and then stamps the finish state. When the run ended in an
 * exception result, it sends a template message to the configured notify objects. The log starts
 * as RUNNING with SUCCESS, so a subclass reports problems by setting the exec result to EXCEPTION
 * inside doDataInspect. The notification step reads exactly that value afterwards.
 */
package kd.tmc.fpm.business.mvc.service.inspection.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.InspectionExecResult;
import kd.tmc.fpm.business.domain.enums.InspectionExecStatus;
import kd.tmc.fpm.business.domain.model.inspection.DateRange;
import kd.tmc.fpm.business.domain.model.inspection.InspectionConfig;
import kd.tmc.fpm.business.domain.model.inspection.log.BaseLog;
import kd.tmc.fpm.business.domain.model.message.MessageParam;
import kd.tmc.fpm.business.mvc.service.inspection.IDataInspectService;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.utils.MessageHelper;

import org.apache.commons.collections.CollectionUtils;

public abstract class AbstractDataInspectService<T extends BaseLog> implements IDataInspectService<T> {

    /**
     * Shared run context; the log's system, config, scope and date fields are all read from it.
     */
    protected InspectContext inspectContext;

    public AbstractDataInspectService(InspectContext inspectContext) {
        this.inspectContext = inspectContext;
    }

    @Override
    public T dataInspect() {
        // The order matters: sendMsgIfException reads the log id set during initialisation and the
        // exec result set during comparison. It must therefore run after both initBaseLogInfo and
        // doDataInspect.
        T log = getLogInstance();
        // 初始化日志
        initBaseLogInfo(log);
        // 执行数据比较
        doDataInspect(log);
        // 更新完成日志状态
        finish(log);
        // 执行异常时发送消息通知
        sendMsgIfException(log);
        return log;
    }

    /**
     * 执行数据比较
     */
    protected abstract void doDataInspect(T inspectionLog);

    /**
     * 获取日志实例
     *
     * @return log instance
     */
    protected abstract T getLogInstance();

    /**
     * 初始化基础日志信息
     *
     * @param log log
     */
    public void initBaseLogInfo(T log) {
        // A new global id is generated for every run, and the warning message later points at the
        // log through this id.
        log.setId(DB.genGlobalLongId());
        log.setSystemId(inspectContext.getSystem().getId());
        log.setInspectionType(inspectContext.getInspectionType());
        log.setInspectionConfigId(inspectContext.getInspectionConfig().getId());
        log.setInspectionScope(inspectContext.getInspectionScope());
        log.setNotifyStaffIdList(inspectContext.getInspectionConfig().getNotifyObjIdList());
        // The inspect date range itself is dereferenced directly, so it must not be null. Only the
        // inner date range may be empty, and in that case the start and end dates stay unset.
        DateRange dateRange = inspectContext.getInspectDateRange().getDateRange();
        if (EmptyUtil.isNoEmpty(dateRange)) {
            log.setInspectionStartDate(dateRange.getStartDate());
            log.setInspectionEndDate(dateRange.getEndDate());
        }

        // 所有参与比较的期间成员
        log.setInspectionPeriodScope(new ArrayList<>(this.inspectContext.getInspectDateRange().getAllPeriodMemberIdList()));
        log.setInspectionOrgScope(new ArrayList<>(this.inspectContext.getInspectReportOrgScope()));
        // 执行日期、执行状态、执行结果
        log.setExecDate(new Date());
        log.setExecStatus(InspectionExecStatus.RUNNING);
        // SUCCESS is only the starting value; a subclass downgrades it to EXCEPTION when its
        // comparison finds problems.
        log.setExecResult(InspectionExecResult.SUCCESS);
    }

    public void finish(T log) {
        // 更新完成日志状态
        log.setFinishDate(new Date());
        // Only the finish date and status change here; the exec result chosen during comparison is
        // kept.
        log.setExecStatus(InspectionExecStatus.FINISHED);
    }

    /**
     * 执行异常时向通知对象发送消息
     *
     * @param logger logger
     */
    protected void sendMsgIfException(T logger) {
        InspectionConfig inspectionConfig = inspectContext.getInspectionConfig();
        // With no notify objects configured, nothing is sent, even for a run that ended in
        // exception.
        if (CollectionUtils.isEmpty(inspectionConfig.getNotifyObjIdList())) {
            return;
        }
        // 仅执行异常时发送通知
        if (logger.getExecResult() != InspectionExecResult.EXCEPTION) {
            return;
        }

        // Recipients are the notify ids collected into a set, so duplicate ids get one message.
        // pkId links the message to this log's record in the inspection log form.
        MessageParam messageParam = MessageParam.builder()
                .userIds(new HashSet<>(inspectionConfig.getNotifyObjIdList()))
                .title(ResManager.loadKDString("资金计划数据巡检执行已结束，存在异常，请尽快查看和处理。", "AbstractDataInspectService_0", "tmc-fpm-business"))
                .tag(ResManager.loadKDString("资金计划数据巡检执行结果", "AbstractDataInspectService_1", "tmc-fpm-business"))
                .tplScene("fpm_inspection_warn")
                .entityName("fpm_inspection_log")
                .formId("fpm_inspection_log")
                .pkId(logger.getId())
                .warpMessage((messageInfo -> {
                    messageInfo.setContent(ResManager.loadKDString("点击查看日志", "AbstractDataInspectService_2", "tmc-fpm-business"));
                }))
                .build();
        MessageHelper.batchSendMessageByTemplate(Collections.singletonList(messageParam));
    }

}
