/*
 * Cascades the effects of one control execution record through the other records it is linked to,
 * either as their original record (getOriginalRecordId) or as their related record
 * (getRelateRecordId). The constructor indexes the records by related-record id once. process then
 * walks from a current record to its original and to the records that relate to it: it marks
 * withholding ones successful, deletes whole chains on cancel or pre-occupy delete, and recurses
 * into related records that are themselves deletes. Amounts move in the shared ControlAmountCache,
 * touched records are registered in ControlUpdateInfo, and report data that must be rewritten is
 * gathered in reportDataMap.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.control.ControlUpdateInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.control.RecordWithoutHoldingInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * 处理控制耗用数据关联的预占记录
 */
public class RelateExecutePlanRecordManager {

    protected ControlUpdateInfo controlUpdateInfo;
    protected ControlAmountCache controlAmountCache;
    /**
     * Built from planExecuteRecordMap in the constructor and keyed by relate record id. Later
     * setRelateRecordId calls, such as the one in process, do not change it.
     */
    protected Map<Long, List<PlanExecuteRecord>> relateRecordMap;
    /**
     * Holds all known records by id. It is used to look up original records and is scanned in full
     * for records whose original is being deleted.
     */
    protected Map<Long, PlanExecuteRecord> planExecuteRecordMap;

    //因释放预占，而需要维护的预占数据
    protected Map<Long, ReportData> reportDataMap;

    public RelateExecutePlanRecordManager(ControlUpdateInfo controlUpdateInfo,
              ControlAmountCache controlAmountCache,Map<Long, PlanExecuteRecord> planExecuteRecordMap,
                                          Map<Long, ReportData> reportDataMap){
        this.controlUpdateInfo = controlUpdateInfo;
        this.controlAmountCache = controlAmountCache;
        this.planExecuteRecordMap = planExecuteRecordMap;
        // Records with an empty relate id are left out. Each group holds every record that points
        // at the same relate id, so two records relating to record 7 both land under key 7.
        this.relateRecordMap = planExecuteRecordMap.values().stream().filter(p -> EmptyUtil.isNoEmpty(p.getRelateRecordId()))
                .collect(Collectors.groupingBy(PlanExecuteRecord::getRelateRecordId));
        this.reportDataMap = reportDataMap;
    }

    /**
     * Handles one record: first its original record, then each non-deleted record related to it.
     * The recursion below follows a chain of delete records to its end, and because records
     * already flagged deleted are filtered out, a record is not handled twice.
     */
    public void process(PlanExecuteRecord currentPlanExecuteRecord){
        //找到原记录，并删除该原记录的整个预占流
        Long originalRecordId = currentPlanExecuteRecord.getOriginalRecordId();
        // A null original id, or one absent from the map, skips straight to the related records.
        if (planExecuteRecordMap.containsKey(originalRecordId)){
            PlanExecuteRecord originalPlanExecuteRecord = planExecuteRecordMap.get(originalRecordId);
            if (isDelete(currentPlanExecuteRecord)) {
                // 作废、删除时把原记录关联到当前记录，并删除原记录的整个关联链
                originalPlanExecuteRecord.setRelateRecordId(currentPlanExecuteRecord.getId());
                deleteAllRelateOfPlanExecuteRecord(originalPlanExecuteRecord);
            }
            // 对于修改操作，如果被修改的记录尚未执行到此处，这里会把被修改记录的金额更新为修改记录的金额
            if (currentPlanExecuteRecord.getExecuteOpType().isUpdate() && controlUpdateInfo.addUpdatePlanExecuteRecord(originalPlanExecuteRecord)){
                originalPlanExecuteRecord.updateAclRemainAmt(currentPlanExecuteRecord.getActAmount());
            }
        }

        // 当前记录没有未删除的关联记录时直接返回
        List<PlanExecuteRecord> relateRecordList = relateRecordMap.getOrDefault(currentPlanExecuteRecord.getId(), Collections.emptyList())
                .stream().filter(p -> !p.getDeleteStatus()).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(relateRecordList)){
            return;
        }
        for (PlanExecuteRecord relateRecord : relateRecordList){
            // A withholding related record has its held amounts applied to the cache unnegated
            // before it is marked successful.
            if (relateRecord.getExecuteStatus() == PlanExecuteStatus.WITHHOLDING) {
                consumerHoldingAmtIfAddUpdate(relateRecord);
                updatePlanExecuteStatus(relateRecord);
            }
            // When the current record cancels or deletes, each related record's chain goes too.
            // deleteAllRelateOfPlanExecuteRecord returns at once for records already flagged
            // deleted.
            if (isDelete(currentPlanExecuteRecord)){
                deleteAllRelateOfPlanExecuteRecord(relateRecord);
            }
            // A related record that is itself a delete is processed first, so that its own
            // original and related records are handled. It is then flagged deleted, and its
            // amounts move only if addUpdatePlanExecuteRecord still accepts it.
            if (isDelete(relateRecord)){
                process(relateRecord);
                updateDeleteStatus(relateRecord);
                consumerHoldingAmtIfAddUpdate(relateRecord);
            }
        }
    }

    protected void updateDeleteStatus(PlanExecuteRecord relateRecord) {
        relateRecord.setDeleteStatus(Boolean.TRUE);
    }

    protected void updatePlanExecuteStatus(PlanExecuteRecord relateRecord){
        relateRecord.setExecuteStatus(PlanExecuteStatus.SUCCESSFUL);
    }

    /**
     * @Description 删除预占记录及其过程数据
     * @param waitDeletePlanExecuteRecord 需要删除的预占记录
     */
    public void deleteAllRelateOfPlanExecuteRecord(PlanExecuteRecord waitDeletePlanExecuteRecord) {
        // The deleted flag doubles as a visited mark, so repeated or circular links stop here.
        if (waitDeletePlanExecuteRecord.getDeleteStatus()) {
            return;
        }
        updateDeleteStatus(waitDeletePlanExecuteRecord);

        //释放类记录只回退自身的金额，不再处理其关联记录
        if (isRelease(waitDeletePlanExecuteRecord)){
            // needPositive=true negates the held amounts, reversing what the release had applied,
            // e.g. a held lock of -100 is added back as +100. This call registers the record.
            consumerHoldingAmtIfAddUpdate(waitDeletePlanExecuteRecord,true);
            return;
        }
        // Records that are not releases are only registered here; their own held amounts are not
        // moved.
        controlUpdateInfo.addUpdatePlanExecuteRecord(waitDeletePlanExecuteRecord);

        // 该预占占用记录的所有释放记录都需要删除
        List<PlanExecuteRecord> relateRecordList = relateRecordMap.getOrDefault(waitDeletePlanExecuteRecord.getId(), Collections.emptyList())
                .stream().filter(p -> !p.getDeleteStatus()).collect(Collectors.toList());
        if (!EmptyUtil.isEmpty(relateRecordList)) {
            for (PlanExecuteRecord relateRecord : relateRecordList){
                updateDeleteStatus(relateRecord);
                // Each release record of this one is flagged and its held amounts are negated into
                // the cache, so a held act amount of 30 is applied as -30.
                consumerHoldingAmtIfAddUpdate(relateRecord,true);
            }
        }

        //以该记录为原记录的记录也一并删除，并回退其金额
        List<PlanExecuteRecord> originalReleaseRecordList = planExecuteRecordMap.values().stream()
                .filter(p -> Objects.equals(p.getOriginalRecordId(), waitDeletePlanExecuteRecord.getId()))
                .filter(p -> !p.getDeleteStatus()).collect(Collectors.toList());

        if (EmptyUtil.isEmpty(originalReleaseRecordList)){
            return;
        }
        for (PlanExecuteRecord originalReleaseRecord : originalReleaseRecordList){
            updateDeleteStatus(originalReleaseRecord);
            // Unlike related records, these move amounts only and do not add their matched report
            // data to reportDataMap.
            if (controlUpdateInfo.addUpdatePlanExecuteRecord(originalReleaseRecord)){
                consumerHoldingAmt(originalReleaseRecord,true);
            }
        }
    }

    /**
     * @Description 判断预占记录本身是否为释放类操作
     * @param waitDeletePlanExecuteRecord 要删除的预占记录
     */
    private boolean isRelease(PlanExecuteRecord waitDeletePlanExecuteRecord) {
        //判断单据操作类型是否为释放或修改类
        if (waitDeletePlanExecuteRecord.getExecuteOpType().isReleaseOrUpdate()){
            return true;
        }

        //预占释放同样视为释放类
        if (waitDeletePlanExecuteRecord.getExecuteOpType() == PlanExecuteOpType.PRE_OCCUPY_RELEASE){
            return true;
        }

        return false;
    }

    private boolean isDelete(PlanExecuteRecord planExecuteRecord) {
        // Only CANCEL and PRE_OCCUPY_DELETE count as deletes; every other op type returns false.
        if (planExecuteRecord.getExecuteOpType() == PlanExecuteOpType.CANCEL){
            return true;
        }
        if (planExecuteRecord.getExecuteOpType() == PlanExecuteOpType.PRE_OCCUPY_DELETE){
            return true;
        }
        return false;
    }

    /**
     * @Description 如果因为释放预占需要更改预占金额，添加到预占原始版报表数据更改Map中
     * @param planExecuteRecord 预占记录
     */
    private void consumerHoldingAmtIfAddUpdate(PlanExecuteRecord planExecuteRecord){
        consumerHoldingAmtIfAddUpdate(planExecuteRecord,false);
    }
    
    private void consumerHoldingAmtIfAddUpdate(PlanExecuteRecord planExecuteRecord,boolean needPositive){
        // Amounts and report data are handled only when addUpdatePlanExecuteRecord returns true.
        // putIfAbsent keeps the first ReportData instance seen for each id.
        if (controlUpdateInfo.addUpdatePlanExecuteRecord(planExecuteRecord)){
            consumerHoldingAmt(planExecuteRecord,needPositive);
            List<ReportData> matchedReportDataList = planExecuteRecord.getMatchedReportDataList();
            for (ReportData reportData : matchedReportDataList){
                reportDataMap.putIfAbsent(reportData.getId(),reportData);
            }
        }
    }

    /**
     * @Description 将预占记录对应的控制耗用金额维度回退回去
     * @param planExecuteRecord 预占记录
     */
    public void consumerHoldingAmt(PlanExecuteRecord planExecuteRecord){
        consumerHoldingAmt(planExecuteRecord,false);
    }
    public void consumerHoldingAmt(PlanExecuteRecord planExecuteRecord,boolean needPositive){
        // init is called with the record's matched report data and system before any update, so
        // the cache has entries for those report data ids. Each holding info then adds its lock
        // and act amounts as they are, or negated when needPositive is true.
        controlAmountCache.init(planExecuteRecord.getMatchedReportDataList(),planExecuteRecord.getSystemId());
        List<RecordWithoutHoldingInfo> recordWithoutHoldingInfoList = planExecuteRecord.getRecordWithoutHoldingInfoList();
        for (RecordWithoutHoldingInfo recordWithoutHoldingInfo : recordWithoutHoldingInfoList) {
            Long reportDataId = recordWithoutHoldingInfo.getReportDataId();
            BigDecimal holdLockAmt = recordWithoutHoldingInfo.getHoldLockAmt();
            BigDecimal holdActAmt = recordWithoutHoldingInfo.getHoldActAmt();
            controlAmountCache.updateLockAmount(reportDataId, needPositive?holdLockAmt.negate():holdLockAmt);
            controlAmountCache.updateActAmount(reportDataId, needPositive?holdActAmt.negate():holdActAmt);
        }
    }
}
