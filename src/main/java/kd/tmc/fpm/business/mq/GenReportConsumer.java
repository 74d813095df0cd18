/*
 * Consumes report generation messages whose content is a report preparation id. After the same
 * sent-or-resent status gate used by the other consumers, it asks the report business service to
 * generate reports for that preparation. It then appends an execution-result entry to the
 * preparation's entries, renumbers every entry so the newest comes first, and saves the
 * preparation. The MQ record is set to finished or errored, and the message is acknowledged in
 * both cases.
 */
package kd.tmc.fpm.business.mq;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.impl.ReportBizService;
import kd.tmc.fpm.business.mvc.service.report.generate.enums.ExecuteResult;
import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;
import kd.tmc.fpm.common.enums.MQMsgStatusEnum;
import kd.tmc.fpm.common.enums.ReportPrepareExecResultEnum;
import kd.tmc.fpm.common.helper.StringHelper;
import kd.tmc.fpm.common.property.TMCMQRecordProp;

import org.apache.commons.collections.CollectionUtils;

/**
 * Generates reports for a report preparation and records the execution result on it.
 */
public class GenReportConsumer extends AbstractMessageConsumer{

    /**
     * Created once in the constructor and reused for every message this consumer handles.
     */
    private IReportBizService reportBizService;

    public GenReportConsumer() {
        this.reportBizService = new ReportBizService();
    }

    @Override
    public boolean canApply(String type) {
        // Matches only the plain report generation business type; the fixed-frequency type is
        // handled by a separate consumer.
        return MQBusinessTypeEnum.GEN_REPORT.getValue().equals(type);
    }

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
        TMCMQMessage tmcmqMessage = (TMCMQMessage) message;
        // Id of the MQ record carried by the message
        Long mqRecordId =  tmcmqMessage.getMqRecordId();
        String prop = String.join(",", TMCMQRecordProp.HEAD_MSGSTATUS, TMCMQRecordProp.HEAD_BUSINESSSTATUS);
        DynamicObject recordObj = QueryServiceHelper.queryOne("tmc_mq_record", prop, new QFilter[]{new QFilter("id", "=", mqRecordId)});
        // Only the id and the two statuses are copied into the object handed to
        // updateRecordStatus.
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
            // The content is the preparation id itself as a Long, not JSON. Any other type fails
            // the cast and the record is marked as errored.
            Long recordId = (Long)tmcmqMessage.getMessageContent();
            // The preparation is loaded with the fpm_reportpreparation metadata so that its
            // entryentity collection can be changed and saved back.
            DynamicObject dbData = TmcDataServiceHelper.loadSingle(recordId, MetadataServiceHelper.getDataEntityType("fpm_reportpreparation"));
            // The result carries a success flag, the generated report ids, a warning, tips and
            // error messages, each of which is read below.
            FpmOperateResult<List<Long>>  result  = reportBizService.generateReportByPrepareId(recordId);
            // Add an execution result entry
            DynamicObjectCollection entryColl = dbData.getDynamicObjectCollection("entryentity");
            DynamicObject newEntryData = entryColl.addNew();

            newEntryData.set("exectime", new Date());

            // Placeholder sequence, renumbered below
            newEntryData.set("seq", 1);

            String warnMessage = result.getWarnMessage();
            if(result.isSuccess()){
                List<Long> dataList = result.getData();
                List<String> reportIdList = dataList.stream().map(Object::toString).collect(Collectors.toList());
                // Success with no warning records SUCCESS. Success with a warning records the
                // partial-success number from ExecuteResult instead.
                newEntryData.set("execresult", EmptyUtil.isEmpty(warnMessage)?ReportPrepareExecResultEnum.SUCCESS.getValue():ExecuteResult.SOME_SUCCESS.getNumber());

                // Worked example: 3 generated ids, tips [a, b] and warning w give the localized
                // count text, then ";a;b", then ", w", so the result reads "<count text>;a;b, w".
                String successInfo = String.format(ResManager.loadKDString("\u672c\u6b21\u751f\u6210\u8d44\u91d1\u8ba1\u5212\u5355\u636e%1$s\u6761", "GenReportConsumer_0", "tmc-fpm-business"), reportIdList.size());
                List<String> tipsInfoList = result.getTipsInfoList();
                if (CollectionUtils.isNotEmpty(tipsInfoList)) {
                    successInfo = String.format("%s;%s", successInfo, String.join(";", tipsInfoList));
                }
                if(EmptyUtil.isNoEmpty(warnMessage)){
                    successInfo = String.format("%s, %s", successInfo, warnMessage);
                }
                // Truncate to the field length
                newEntryData.set("execresultdetail", StringHelper.subStringAppendThreePoint(successInfo, 1000));
                // Report ids are joined with ";", so ids 11 and 12 are stored as "11;12".
                newEntryData.set("planreportbillids_tag", String.join(";", reportIdList));
            }else{
                // On failure no report ids are stored; the detail is every message joined with
                // ";".
                newEntryData.set("execresult", ReportPrepareExecResultEnum.FAIL.getValue());
                // Truncate to the field length
                newEntryData.set("execresultdetail", StringHelper.subStringAppendThreePoint(String.join(";", result.getMessageList()), 1000));
            }

            // The acting user is taken from the current request context.
            newEntryData.set("opreateuser", RequestContext.get().getUserId());


            // The sorted list only fixes the numbering order. The entries stay in entryColl, and
            // only their seq values are rewritten.
            List<DynamicObject> entryCollList = entryColl.stream()
                    .filter(Objects::nonNull)
                    .sorted((o1, o2) -> {
                        // Entries without an execution time are placed last
                        Date date1 = o1.getDate("exectime");
                        Date date2 = o2.getDate("exectime");
                        if (date1 != null && date2 != null) {
                            return date1.compareTo(date2);
                        } else {
                            return 1;
                        }
                    }) // Ascending by execution time
                    .collect(Collectors.toList());

            // Worked example: three entries executed at t1 < t2 < t3 sort as t1, t2, t3 and get
            // seq 3, 2, 1. The entry just added carries the current time, so it gets 1 and
            // replaces its placeholder.
            int tMaxSeq = entryColl.size();
            // Number the entries so that the newest gets sequence 1
            for(DynamicObject tEntryData : entryCollList){
                tEntryData.set("seq", tMaxSeq--);
            }
            // The new entry and the renumbered seq values are saved together. If the save throws,
            // the catch block marks the record as errored.
            TmcDataServiceHelper.save(new DynamicObject[]{dbData});
            updateRecordStatus(record, MQMsgStatusEnum.FIN, null);
        } catch (Exception e) {
            // Generation failures, cast failures and save failures all end here with an ERR
            // status.
            updateRecordStatus(record, MQMsgStatusEnum.ERR, e.getStackTrace());
            logger.error("[GenReportConsumer] >>>>> MQ\u6d88\u8d39\u5f02\u5e38\uff1a", e);
        }
        // Acknowledge whether or not processing succeeded
        messageAcker.ack(messageId);
    }

}
