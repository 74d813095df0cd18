/*
 * Runs report generation for the selected preparation records and records the outcome. Records are
 * reloaded by id from fpm_reportpreparation. Fixed-frequency ones go to
 * FixedFrequencyGenReportService, which writes its own result rows. The others call
 * ReportBizService and get a new entry row here that describes success or failure. Failures are
 * also added to the operation result with the record number, and all reloaded records are saved in
 * one call at the end.
 */
package kd.tmc.fpm.business.opservice.basesetting;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.impl.ReportBizService;
import kd.tmc.fpm.common.enums.ReportPrepareExecResultEnum;
import kd.tmc.fpm.common.helper.StringHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description:  规则表明细单据生成后，更新明细单据的状态为生成成功或失败
 */
public class ReportPreparationGenReportService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        // One instance for the whole batch, so its errors land in this operation's result.
        FixedFrequencyGenReportService fixedFrequencyGenReportService = new FixedFrequencyGenReportService(operationResult);
        List<Long> idList = Arrays.stream(dynamicObjects).map(item -> (Long) item.get("id")).collect(Collectors.toList());
        DynamicObject[] dbDataArr = TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_reportpreparation"));
        // Keyed by primary key so each operation entity finds its fully loaded copy, which carries
        // the entry collection.
        Map<Object, DynamicObject> dbDataMap = Arrays.stream(dbDataArr).collect(Collectors.toMap(item -> item.getPkValue(), Function.identity()));
        for (DynamicObject dynamicObject : dynamicObjects) {

            ReportBizService reportBizService = new ReportBizService();
            DynamicObject dbData = dbDataMap.get(dynamicObject.getPkValue());
            boolean fixedFrequency = dbData.getBoolean("fixedfrequency");
            if(fixedFrequency){
                fixedFrequencyGenReportService.fixedFrequencyGenReport(Long.valueOf(dbData.getPkValue().toString()));
            }else {
                // 最大行在最上，从上往下数序号小
                FpmOperateResult<List<Long>> result = reportBizService.generateReportByPrepareId(Long.valueOf(dbData.getPkValue().toString()));
                // 新增明细实体并赋值
                DynamicObjectCollection entryColl = dbData.getDynamicObjectCollection("entryentity");
                // The new row starts at seq 1 and gets its final number in the renumbering below.
                DynamicObject newEntryData = entryColl.addNew();
                newEntryData.set("exectime", new Date());
                newEntryData.set("seq", 1);
                if (result.isSuccess()) {
                    List<Long> dataList = result.getData();
                    // The count in the message is the number of generated report ids; the same ids
                    // are stored, joined with ';', in planreportbillids_tag.
                    List<String> reportIdList = dataList.stream().map(item -> item.toString()).collect(Collectors.toList());
                    newEntryData.set("execresult", ReportPrepareExecResultEnum.SUCCESS.getValue());
                    String successInfo = String.format(ResManager.loadKDString("本次生成资金计划单据%s条。", "ReportPreparationGenReportService_0", "tmc-fpm-business", new Object[0]), reportIdList.size());
                    List<String> tipsInfoList = result.getTipsInfoList();
                    if(CollectionUtils.isNotEmpty(tipsInfoList)){
                        successInfo = String.format("%s;%s",successInfo, String.join(";",tipsInfoList));
                    }
                    // Tips, when present, follow the count after a ';', and StringHelper limits
                    // the combined text to 1000 characters before it is saved.
                    newEntryData.set("execresultdetail", StringHelper.subStringAppendThreePoint(successInfo, 1000));
                    newEntryData.set("planreportbillids_tag", String.join(";", reportIdList));
                } else {
                    // 获取的错误信息中包含单据编号
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setLevel(ErrorLevel.Error);
                    // The number comes from the operation entity, not the reloaded copy. The
                    // message list is joined with ';' both here and in execresultdetail.
                    operateErrorInfo.setMessage(dynamicObject.get("number")+":"+String.join(";", result.getMessageList()));
                    operateErrorInfo.setPkValue(dynamicObject.getPkValue());
                    operationResult.addErrorInfo(operateErrorInfo);
                    operationResult.setSuccess(false);
                    newEntryData.set("execresult", ReportPrepareExecResultEnum.FAIL.getValue());
                    newEntryData.set("execresultdetail", StringHelper.subStringAppendThreePoint(String.join(";", result.getMessageList()), 1000));
                }
                newEntryData.set("opreateuser", RequestContext.get().getUserId());

                // Rows are sorted oldest first by exectime and numbered down from the row count,
                // so the newest row gets 1. Example: rows at 09:00 and 10:00 plus the new one get
                // seq 3, 2 and 1.
                List<DynamicObject> entryCollList = entryColl.stream().filter(dy -> Objects.nonNull(dy)).sorted((o1, o2) -> {
                    Date date1 = o1.getDate("exectime");
                    Date date2 = o2.getDate("exectime");
                    if (date1 == null || date2 == null) {
                        return 1;
                    }
                    return date1.compareTo(date2);
                }).collect(Collectors.toList());
                int tMaxSeq = entryColl.size();
                for (DynamicObject tEntryData : entryCollList) {
                    tEntryData.set("seq", tMaxSeq--);
                }
            }
        }
        // Saves every reloaded record, including the fixed-frequency ones this loop left
        // unchanged.
        SaveServiceHelper.save(dbDataArr);
    }


}
