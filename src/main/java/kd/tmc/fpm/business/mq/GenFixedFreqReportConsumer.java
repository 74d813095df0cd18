/*
 * Handles the fixed-frequency report generation business type. It rebuilds a small MQ record
 * object holding the record's message and business status, and acknowledges the message without
 * doing any work unless it is in sent or resent state. Otherwise it parses the JSON content into a
 * report preparation id and a list of period member ids and passes them to the report generation
 * service. The record is then marked finished or errored through updateRecordStatus, and the
 * message is acknowledged either way.
 */
package kd.tmc.fpm.business.mq;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.mvc.service.report.generate.IReportGenerateService;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGenerateParam;
import kd.tmc.fpm.business.mvc.service.report.generate.impl.ReportGenerateServiceImpl;
import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;
import kd.tmc.fpm.common.enums.MQMsgStatusEnum;
import kd.tmc.fpm.common.helper.StringHelper;
import kd.tmc.fpm.common.property.TMCMQRecordProp;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

/**
 * Generates reports of a report preparation for the given periods on a fixed frequency.
 */
public class GenFixedFreqReportConsumer extends AbstractMessageConsumer {
    /**
     * FpmMQConsumer asks its consumers in registration order and hands the message to the first
     * one that returns true.
     */
    @Override
    public boolean canApply(String type) {
        return MQBusinessTypeEnum.GEN_FIXED_FREQ_REPORT.getValue().equals(type);
    }

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
        TMCMQMessage tmcmqMessage = (TMCMQMessage) message;
        // Id of the MQ record carried by the message
        Long mqRecordId =  tmcmqMessage.getMqRecordId();
        String prop = String.join(",", TMCMQRecordProp.HEAD_MSGSTATUS, TMCMQRecordProp.HEAD_BUSINESSSTATUS);
        DynamicObject recordObj = QueryServiceHelper.queryOne("tmc_mq_record", prop, new QFilter[]{new QFilter("id", "=", mqRecordId)});
        // A new object with only the id and the two queried statuses is what updateRecordStatus
        // receives later, in place of a fully loaded record.
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("tmc_mq_record");
        record.set("id", mqRecordId);
        record.set(TMCMQRecordProp.HEAD_MSGSTATUS, recordObj.getString(TMCMQRecordProp.HEAD_MSGSTATUS));
        record.set(TMCMQRecordProp.HEAD_BUSINESSSTATUS, recordObj.get(TMCMQRecordProp.HEAD_BUSINESSSTATUS));

        String msgStatus = record.getString(TMCMQRecordProp.HEAD_MSGSTATUS);
        if (!MQMsgStatusEnum.SEND.getValue().equals(msgStatus) && !MQMsgStatusEnum.REP.getValue().equals(msgStatus)) {
            // Only messages in sent or resent state are consumed
            messageAcker.ack(messageId);
            return;
        }
        try {
            String content = (String) tmcmqMessage.getMessageContent();
            // The content must be a JSON object string. Content of another type fails the cast
            // above and lands in the catch block, which marks the record as errored.
            Map<String, String> taskParam = SerializationUtils.fromJsonString(content, HashMap.class);
            String reportPrepareIdStr = StringHelper.getStringValue(taskParam.get("reportPrepareId"));
            logger.info("[GenFixedFreqReportConsumer] >>>>> \u5f00\u59cb\u5904\u7406\u7f16\u62a5\u51c6\u5907\u751f\u4ea7\u7f16\u5236\u8868\u4efb\u52a1:{}", reportPrepareIdStr);
            // A blank preparation id is rejected here, before Long.parseLong runs.
            FpmAssertUtil.isNotBlank(reportPrepareIdStr, "reportPrepareId is empty");
            long reportPrepareId = Long.parseLong(reportPrepareIdStr);
            String reportPeriodIdStr = StringHelper.getStringValue(taskParam.get("historyPeriodMemberIds"));
            // The id string is split into elements by StringHelper.split, one Long per element;
            // for example, the elements "101" and "102" give [101, 102]. Any non-numeric element
            // makes parseLong throw, and the catch block turns that into an error status.
            String[] split = StringHelper.split(reportPeriodIdStr);
            List<Long> reportPeriodIds = Arrays.stream(split).map(Long::parseLong).collect(Collectors.toList());
            ReportGenerateParam reportGenerateParam = ReportGenerateParam.getInstance(reportPrepareId, reportPeriodIds);
            IReportGenerateService reportGenerateService = new ReportGenerateServiceImpl();
            reportGenerateService.generate(reportGenerateParam);
            logger.info("[GenFixedFreqReportConsumer] >>>>> \u5904\u7406\u7f16\u62a5\u51c6\u5907\u751f\u4ea7\u7f16\u5236\u8868\u4efb\u52a1\u7ed3\u7b97:{}", reportPrepareIdStr);
            // Reached only when generate returns without throwing.
            updateRecordStatus(record, MQMsgStatusEnum.FIN, null);
        }catch (Exception e){
            // The stack trace is passed as the error detail, not the exception message.
            updateRecordStatus(record, MQMsgStatusEnum.ERR, e.getStackTrace());
            logger.error("[GenFixedFreqReportConsumer] >>>>> MQ\u6d88\u8d39\u5f02\u5e38\uff1a", e);
        }
        // Acknowledge whether or not processing succeeded
        messageAcker.ack(messageId);
    }
}
