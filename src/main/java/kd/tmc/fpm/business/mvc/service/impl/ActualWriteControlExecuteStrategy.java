/*
 * Handles an actual-write (实占) control pass: for each execute parameter it builds a new execute
 * record, then rewinds what the same bill already did in the same plan system before recording the
 * new result. Per bill and system, the history from the context is sorted into a
 * ControlTracePlanRecordSort, which every helper reads and changes as shared state. The steps run
 * in a fixed order: undo earlier releases, cancel earlier actual writes (the bill's own, or else
 * its upper bills'), then consume pre-occupations against the new amount. Every created or changed
 * record goes into one ControlUpdateInfo, which the delegate completes and returns to the caller.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTracePlanRecordSort;
import kd.tmc.fpm.business.domain.model.control.ControlUpdateInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * 实占执行处理
 *
 */
public class ActualWriteControlExecuteStrategy extends AbstractControlExecuteStrategy {



    /**
     * Only hands the shared control context to the parent; the logger, controlContext and
     * controlStrategyDelegate used below are inherited, not declared here.
     */
    public ActualWriteControlExecuteStrategy(ControlContext controlContext){
        super(controlContext);
    }

    /**
     * The per-bill order of steps matters because each helper changes the shared sort object that
     * the next helper reads.
     */
    @Override
    public ControlUpdateInfo handleRecord() {
        // 1.获取本次控制的所有参数
        List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();
        // 获取所有单据的历史控制结果
        Map<String, List<ControlTraceInfo>> controlTraceInfoMap = controlContext.getControlTraceInfoMap();
        // A single update container is shared by every parameter in the loop, so records from all
        // bills end up in one result.
        ControlUpdateInfo controlUpdateInfo = new ControlUpdateInfo();
        // Error records are cleared once, before any bill is handled, and the removals go into the
        // same container.
        logger.info("删除异常数据。。。。。");
        // 1.删除本次新增的异常记录
        controlStrategyDelegate.deleteErrorRecordIfNeed(controlUpdateInfo);
        // Each parameter yields one new record, whose remaining amount to match starts equal to
        // its actual amount.
        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            //2.根据参数生成当前执行记录
            PlanExecuteRecord currentPlanExecuteRecord = controlStrategyDelegate.createPlanExecuteRecord(controlExecuteParam);
            // 记录待配比数据
            currentPlanExecuteRecord.setAclRemainAmt(currentPlanExecuteRecord.getActAmount());
            // History is keyed by bill id and plan-system id joined with "#", e.g. bill 1001 in
            // system 7 gives "1001#7"; a missing key yields an empty list, so a bill with no
            // history still passes through every step.
            String key = String.join("#", controlExecuteParam.getBillBizInfo().getBillId().toString(), currentPlanExecuteRecord.getSystemId().toString());
            // 3.获取与当前单据当前体系相关的所有历史记录
            List<ControlTraceInfo> controlTraceInfoList = controlTraceInfoMap.getOrDefault(key, Collections.emptyList());
            // 3.1 对控制结果进行排序
            ControlTracePlanRecordSort controlTracePlanRecordSort = controlStrategyDelegate.sortedExecuteRecord(controlTraceInfoList, key);

            // 4. 若存在释放操作单据，则需要先处理释放相关的需求
            // 4.1 判断该单据是否存在释放记录，若存在，需要删除释放记录,并删除相关的临时占用记录
            deleteReleaseIfExists(controlTracePlanRecordSort, currentPlanExecuteRecord, controlUpdateInfo);

            // 5. 存在实占操作，则判断之前是否已经做过控制，若存在实占时，则需要取消之前的实占操作，并恢复之前的记录
            cancelActualWriteIfExists(controlTracePlanRecordSort, currentPlanExecuteRecord, controlUpdateInfo);

            // 6. 本次执行的是实占操作，处理当前或上级单据存在的预占记录
            processCurrentOrUpperOccupyIfExists(controlTracePlanRecordSort,currentPlanExecuteRecord,controlUpdateInfo);

            // 6.1 将当前执行记录加入到待消耗集合中
            controlStrategyDelegate.addWaitConsumeInfo(currentPlanExecuteRecord);
            // The trace id is looked up by bill id and set only after all helpers have run, just
            // before the record is queued for saving.
            currentPlanExecuteRecord.setControlTraceId(controlContext.getControlTraceId(currentPlanExecuteRecord.getBillBizInfo().getBillId()));
            controlUpdateInfo.addSavePlanExecuteRecord(currentPlanExecuteRecord);
        }
        // 7.填充预算控制信息
        controlStrategyDelegate.fillCompleteControlUpdateInfo(controlUpdateInfo);
        // The delegate fills in the control info once, after the loop, over the container that
        // holds the records of all bills.
        return controlUpdateInfo;
    }

    /**
     * 处理当前或者上级单据存在的预占记录
     *
     * @param controlTracePlanRecordSort
     * @param currentPlanExecuteRecord
     * @param controlUpdateInfo
     */
    private void processCurrentOrUpperOccupyIfExists(ControlTracePlanRecordSort controlTracePlanRecordSort,
                                              PlanExecuteRecord currentPlanExecuteRecord,
                                              ControlUpdateInfo controlUpdateInfo) {
        // Matches the new actual amount against pre-occupy records of this bill or its upper bills
        // by writing pre-occupy release records, and, unless a same-dimension pre-occupation was
        // found, also books a generated pre-occupy write together with its release.
        boolean hasPreOccupy = controlTracePlanRecordSort.hasOccupy(currentPlanExecuteRecord);
        FundPlanSystem system = controlContext.getSystem(currentPlanExecuteRecord.getSystemId());
        // findFirst().get() needs the system's report-type list to contain the record's report
        // type id, otherwise it throws NoSuchElementException; in this method the result feeds
        // only the log message.
        ReportPeriodType reportPeriodType = system.getReportTypeList().stream()
                .filter(rt -> Objects.equals(rt.getReportPeriodId(), currentPlanExecuteRecord.getReportTypeId()))
                .findFirst().get();
        // With no pre-occupation at all the method returns here, so neither releases nor the
        // generated occupy/release pair are written.
        if (!hasPreOccupy) {
            logger.info("业务单据：{}，体系：{}，编报类型：{}，" +
                            "本单据及其上级不存在预占记录",
                    currentPlanExecuteRecord.getBillBizInfo().getBillNo(),
                    system.getName(),
                    reportPeriodType.getName());
            return;
        }
        // 实占金额
        BigDecimal currentActualAmt = currentPlanExecuteRecord.getActAmount();
        // 是否需要补单的实占生成预占核销记录
        boolean needCreateOccupyRecord = true;
        // sameDim is an out-flag set by getSuitRecord; once it becomes true in any iteration, the
        // generated pre-occupy pair after the loop is skipped.
        AtomicBoolean sameDim = new AtomicBoolean(false);
        // 1. 本次实占金额不为0,则有处理
        while (currentActualAmt.compareTo(BigDecimal.ZERO) != 0) {
            // 获取满足条件的预占记录
            PlanExecuteRecord suitRecord = controlTracePlanRecordSort.getSuitRecord(currentPlanExecuteRecord,
                    sameDim);
            // The flag is read before the null test, so a same-dimension hit counts even on a call
            // that returns no suitable record.
            if (sameDim.get()) {
                needCreateOccupyRecord = false;
            }
            // No further suitable pre-occupy record: whatever actual amount is left stays
            // unmatched.
            if (suitRecord == null) {
                break;
            }
            // The record's unreleased amount is the most it can give up in one step.
            BigDecimal occupyAmt = suitRecord.getUnReleaseAmt();
            // 1.1 本次实占金额大于当前预占额度
            if (controlStrategyDelegate.largeThan(currentActualAmt, occupyAmt)) {
                // 1.1.1 本次执行的金额大于预占金额，生成一条预占释放记录
                PlanExecuteRecord releasePlanExecuteRecord =
                        controlStrategyDelegate.getReleasePlanExecuteRecord(currentPlanExecuteRecord,
                                suitRecord, PlanExecuteOpType.PRE_OCCUPY_RELEASE, occupyAmt);
                controlUpdateInfo.addSavePlanExecuteRecord(releasePlanExecuteRecord);
                // 负向，预占释放
                BigDecimal releaseAmt = occupyAmt.negate();
                // Whole-record case: the release covers the full unreleased amount, the
                // withholding update receives it negated, and the remainder carries into the next
                // iteration; e.g. actual 100 against unreleased 60 releases 60 and leaves 40.
                controlStrategyDelegate.updateWithHoldingAmt(releasePlanExecuteRecord, releaseAmt, false, true);
                currentActualAmt = currentActualAmt.add(releaseAmt);
                // The consumed amount is applied to the pre-occupy record, and the sort object is
                // given the updated record before the next search.
                suitRecord.updateUnReleaseAmt(occupyAmt);
                controlTracePlanRecordSort.updateRecord(suitRecord);
                continue;
            }
            // 本次实占不大于预占额度
            PlanExecuteRecord releasePlanExecuteRecord =
                    controlStrategyDelegate.getReleasePlanExecuteRecord(currentPlanExecuteRecord,
                            suitRecord, PlanExecuteOpType.PRE_OCCUPY_RELEASE, currentActualAmt);
            // Partial case: the release covers only what is left of the actual amount, e.g. the
            // remaining 40 against an unreleased 50, and the loop ends because the actual amount
            // is fully matched.
            controlStrategyDelegate.updateWithHoldingAmt(releasePlanExecuteRecord, false, true);
            controlUpdateInfo.addSavePlanExecuteRecord(releasePlanExecuteRecord);
            // 更新预占金额
            suitRecord.updateUnReleaseAmt(currentActualAmt);
            controlTracePlanRecordSort.updateRecord(suitRecord);
            break;
        }
        // A same-dimension pre-occupation was matched, so no extra occupy record is generated for
        // this bill.
        if (!needCreateOccupyRecord) {
            return;
        }
        // 生成一条预占记录，并立即登记一条对应的预占释放记录
        PlanExecuteRecord actualGenOccupyRecord = controlStrategyDelegate.generateRecordFormPlanExecuteRecord(currentPlanExecuteRecord,
                p -> {
                    // The generated pre-occupy write links to the new actual record through
                    // relateRecordId with original id 0, and carries the full actual amount, not
                    // what was left after the loop.
                    p.setBizOpName(currentPlanExecuteRecord.getBizOpName());
                    p.setOriginalRecordId(0L);
                    p.setRelateRecordId(currentPlanExecuteRecord.getId());
                    p.setExecuteOpType(PlanExecuteOpType.PRE_OCCUPY_WRITE);
                    p.setActAmount(currentPlanExecuteRecord.getActAmount());
                });
        controlUpdateInfo.addSavePlanExecuteRecord(actualGenOccupyRecord);
        // 生成一条预占释放记录
        PlanExecuteRecord releasePlanExecuteRecord =
                controlStrategyDelegate.getReleasePlanExecuteRecord(currentPlanExecuteRecord,
                        actualGenOccupyRecord, PlanExecuteOpType.PRE_OCCUPY_RELEASE);
        // The immediate release uses the overload without an amount and the same withholding flags
        // (false, true) as the releases in the loop.
        controlStrategyDelegate.updateWithHoldingAmt(releasePlanExecuteRecord, false, true);
        controlUpdateInfo.addSavePlanExecuteRecord(releasePlanExecuteRecord);
    }

    /**
     * 处理上级的实占取消操作
     * @param controlTracePlanRecordSort
     * @param currentPlanExecuteRecord
     * @param controlUpdateInfo
     */
    private void cancelUpperActualWriteIfExists(ControlTracePlanRecordSort controlTracePlanRecordSort,
                                                PlanExecuteRecord currentPlanExecuteRecord,
                                                ControlUpdateInfo controlUpdateInfo){
        // Reached only when the bill itself has no earlier actual-write record; the upper bills'
        // WRITE records are then cancelled the same way as the bill's own would be.
        Collection<PlanExecuteRecord> upperActualWriteRecordList = controlTracePlanRecordSort.getUpperByExecuteOp(PlanExecuteOpType.WRITE,
                currentPlanExecuteRecord);
        if(EmptyUtil.isEmpty(upperActualWriteRecordList)){
            return;
        }
        FundPlanSystem system = controlContext.getSystem(currentPlanExecuteRecord.getSystemId());
        ReportPeriodType reportPeriodType = system.getReportTypeList().stream()
                .filter(rt -> Objects.equals(rt.getReportPeriodId(), currentPlanExecuteRecord.getReportTypeId()))
                .findFirst().get();
        doCancelWriteActualRecords(currentPlanExecuteRecord, controlUpdateInfo, upperActualWriteRecordList, controlTracePlanRecordSort);
    }

    /**
     * 实占取消操作
     *
     * @param controlTracePlanRecordSort
     * @param currentPlanExecuteRecord
     * @param controlUpdateInfo
     */
    private void cancelActualWriteIfExists(ControlTracePlanRecordSort controlTracePlanRecordSort,
                                           PlanExecuteRecord currentPlanExecuteRecord,
                                           ControlUpdateInfo controlUpdateInfo) {

        // The bill's own earlier WRITE records take priority; upper bills' writes are looked at
        // only when this collection is empty.
        Collection<PlanExecuteRecord> waitCancelActualWriteRecordList = controlTracePlanRecordSort.getCurrentByExecuteOp(PlanExecuteOpType.WRITE,
                currentPlanExecuteRecord);
        if(EmptyUtil.isEmpty(waitCancelActualWriteRecordList)){
            // 对上级的单据的实占进行取消
            cancelUpperActualWriteIfExists(controlTracePlanRecordSort,
                    currentPlanExecuteRecord,
                    controlUpdateInfo);
            return;
        }
        FundPlanSystem system = controlContext.getSystem(currentPlanExecuteRecord.getSystemId());
        ReportPeriodType reportPeriodType = system.getReportTypeList().stream()
                .filter(rt -> Objects.equals(rt.getReportPeriodId(), currentPlanExecuteRecord.getReportTypeId()))
                .findFirst().get();
        doCancelWriteActualRecords(currentPlanExecuteRecord, controlUpdateInfo, waitCancelActualWriteRecordList, controlTracePlanRecordSort);
    }


    /**
     * Cancels each given actual-write record and rolls back the pre-occupy writes, pre-occupy
     * releases and cancels related to it. Records in withholding state are marked deleted; the
     * others are kept and get an offsetting CANCEL record. Every touched record is queued as an
     * update, and changed amounts are pushed back into the sort object.
     */
    private void doCancelWriteActualRecords(PlanExecuteRecord currentPlanExecuteRecord,
                                            ControlUpdateInfo controlUpdateInfo,
                                            Collection<PlanExecuteRecord> waitCancelActualWriteRecordList,
                                            ControlTracePlanRecordSort controlTracePlanRecordSort) {
        if(EmptyUtil.isEmpty(waitCancelActualWriteRecordList)){
            return;
        }
        // Related records are collected once, from the upper records of the first record in the
        // collection, and grouped by relateRecordId, so each entry maps a write record id to the
        // records pointing at it; records with an empty relate id are dropped.
        Map<Long, List<PlanExecuteRecord>> actualWriteRelateRecordMap = controlTracePlanRecordSort.getUpperByExecuteOps(waitCancelActualWriteRecordList.iterator().next(),
                        PlanExecuteOpType.PRE_OCCUPY_WRITE, PlanExecuteOpType.PRE_OCCUPY_RELEASE, PlanExecuteOpType.CANCEL).values()
                .stream()
                .flatMap(Collection::stream)
                .filter(p -> EmptyUtil.isNoEmpty(p.getRelateRecordId()))
                .collect(Collectors.groupingBy(PlanExecuteRecord::getRelateRecordId));
        for (PlanExecuteRecord waitCancelActualWriteRecord : waitCancelActualWriteRecordList) {
            // isHolding decides both whether a CANCEL record is written and the delete flag of
            // this record and of each of its related records.
            boolean isHolding = waitCancelActualWriteRecord.getExecuteStatus() == PlanExecuteStatus.WITHHOLDING;
            if (waitCancelActualWriteRecord.getExecuteStatus() != PlanExecuteStatus.WITHHOLDING) {
                logger.info("待取消的实占记录:{}不是预扣减状态，需要生成一笔实占取消记录", waitCancelActualWriteRecord);
                // 生成一条取消执行记录
                PlanExecuteRecord actualWriteCancelRecord = controlStrategyDelegate.getReleasePlanExecuteRecord(currentPlanExecuteRecord,
                        waitCancelActualWriteRecord,
                        PlanExecuteOpType.CANCEL, waitCancelActualWriteRecord.getActAmount());
                // The CANCEL record carries the write record's full actual amount.
                controlUpdateInfo.addSavePlanExecuteRecord(actualWriteCancelRecord);
            }
            // 预扣减状态的记录标识为删除
            waitCancelActualWriteRecord.setDeleteStatus(isHolding);
            // The write record is marked consumed in the sort object and queued as an update
            // whatever its status.
            controlTracePlanRecordSort.markConsumed(waitCancelActualWriteRecord);
            controlUpdateInfo.addUpdatePlanExecuteRecord(waitCancelActualWriteRecord);
            // 1.将本单据的预扣减金额恢复
            releaseActualWithHoldingAmt(waitCancelActualWriteRecord);
            // Related records are found by this write record's id; a write with none stops here,
            // after its own withholding amount was restored through the (true, false) flag pair.
            List<PlanExecuteRecord> actualWriteRelateRecordList = actualWriteRelateRecordMap.getOrDefault(waitCancelActualWriteRecord.getId(),
                    Collections.emptyList());
            if(EmptyUtil.isEmpty(actualWriteRelateRecordList)){
                continue;
            }
            // 2. 将关联当前单据下的预占 释放 实占取消要还原
            for (PlanExecuteRecord actualWriteRelateRecord : actualWriteRelateRecordList) {
                // 预扣减状态的记录标识为删除
                actualWriteRelateRecord.setDeleteStatus(isHolding);
                // Each related record takes the delete flag of the write record it points to.
                controlUpdateInfo.addUpdatePlanExecuteRecord(actualWriteRelateRecord);
                // 如果是预占,直接恢复预扣减金额
                if(actualWriteRelateRecord.getExecuteOpType()== PlanExecuteOpType.PRE_OCCUPY_WRITE){
                    // 扣减预扣减金额
                    controlStrategyDelegate.updateWithHoldingAmt(actualWriteRelateRecord,
                            waitCancelActualWriteRecord.getActAmount(),
                            true, true);
                    // 在将预占额度恢复
                    actualWriteRelateRecord.setUnReleaseAmt(actualWriteRelateRecord.getUnReleaseAmt().subtract(waitCancelActualWriteRecord.getActAmount()));
                    // Here the write record's amount, not the related record's own, comes off the
                    // unreleased amount; e.g. unreleased 50 and a write amount of 30 give 20.
                    controlTracePlanRecordSort.updateRecord(actualWriteRelateRecord);
                }
                // 如果为预占释放,直接恢复预扣减金额
                if(actualWriteRelateRecord.getExecuteOpType()== PlanExecuteOpType.PRE_OCCUPY_RELEASE){
                    // 恢复预扣减金额
                    controlStrategyDelegate.updateWithHoldingAmt(actualWriteRelateRecord,
                            actualWriteRelateRecord.getActAmount(),
                            true, true);
                    // 在将预占额度恢复,需要取出预占记录得原始记录
                    PlanExecuteRecord occupyRecord = controlTracePlanRecordSort.getById(actualWriteRelateRecord.getOriginalRecordId());
                    // A pre-occupy release is undone on the pre-occupy record it came from, found
                    // by originalRecordId; if that record is absent from the sort object, only a
                    // log line is written and the next related record follows.
                    if(occupyRecord == null){
                        logger.info("预占释放记录：{}对应的原始记录为空，为异常数据", actualWriteRelateRecord);
                        continue;
                    }
                    // abs() makes the result independent of the release's sign: a release of -30
                    // or 30 adds 30 either way, so unreleased 20 becomes 50.
                    occupyRecord.setUnReleaseAmt(occupyRecord.getUnReleaseAmt().add(actualWriteRelateRecord.getActAmount().abs()));
                    controlTracePlanRecordSort.updateRecord(occupyRecord);
                }

                // 如果为实占取消,直接恢复预扣减金额
                if(actualWriteRelateRecord.getExecuteOpType()== PlanExecuteOpType.CANCEL){
                    // 恢复预扣减金额
                    controlStrategyDelegate.updateWithHoldingAmt(actualWriteRelateRecord,
                            actualWriteRelateRecord.getActAmount(),
                            false, false);
                }
            }
        }
    }

    /**
     * 删除释放记录, 将当前实占的金额恢复到对应的操作记录上
     *
     * @param controlTracePlanRecordSort
     * @param currentPlanExecuteRecord
     * @param controlUpdateInfo
     */
    private void deleteReleaseIfExists(ControlTracePlanRecordSort controlTracePlanRecordSort,
                                       PlanExecuteRecord currentPlanExecuteRecord,
                                       ControlUpdateInfo controlUpdateInfo) {
        // Only live release records of this bill qualify: not deleted, not temp-consumed, and in
        // SUCCESSFUL or WITHHOLDING status.
        List<PlanExecuteRecord> releasePlanExecuteRecordList = controlTracePlanRecordSort.getCurrentByExecuteOp(PlanExecuteOpType.RELEASE,
                currentPlanExecuteRecord)
                .stream()
                .filter(p -> !p.getDeleteStatus())
                .filter(PlanExecuteRecord::isNotTempConsume)
                .filter(p->p.getExecuteStatus() == PlanExecuteStatus.SUCCESSFUL || p.getExecuteStatus()== PlanExecuteStatus.WITHHOLDING)
                .collect(Collectors.toList());
        if(EmptyUtil.isEmpty(releasePlanExecuteRecordList)){
            return;
        }
        FundPlanSystem system = controlContext.getSystem(currentPlanExecuteRecord.getSystemId());
        ReportPeriodType reportPeriodType = system.getReportTypeList().stream()
                .filter(rt -> Objects.equals(rt.getReportPeriodId(), currentPlanExecuteRecord.getReportTypeId()))
                .findFirst().get();
        // 当前单据的实占记录，用于恢复对应的实占额度
        Map<Long, PlanExecuteRecord> actualWriteRecordMap = controlTracePlanRecordSort.getCurrentByExecuteOp(PlanExecuteOpType.WRITE,
                currentPlanExecuteRecord).stream()
                .collect(Collectors.toMap(PlanExecuteRecord::getId, Function.identity(), (a, b) -> a));
        // Write records were indexed by id beforehand, keeping the first on a duplicate id, so
        // each release can find the write it came from through originalRecordId.
        for (PlanExecuteRecord waitDeleteReleaseRecord : releasePlanExecuteRecordList) {
            // 1.将本单据的预扣减金额恢复
            releaseActualWithHoldingAmt(waitDeleteReleaseRecord);
            // The release's withholding amount is restored and the release is marked temp-consumed
            // before its amount is handed back.
            waitDeleteReleaseRecord.markTempConsume();
            BigDecimal actAmount = waitDeleteReleaseRecord.getActAmount();
            // 释放金额还回关联的实占记录上面
            PlanExecuteRecord actualWriteRecord = actualWriteRecordMap.get(waitDeleteReleaseRecord.getOriginalRecordId());
            // A release whose write record is missing aborts the whole pass with a KDBizException
            // after logging, unlike the missing pre-occupy case in the cancel path, which only
            // logs.
            if(Objects.isNull(actualWriteRecord)){
                logger.info("实占返还记录：{}，对应的实占记录id:{}不存在，为异常数据",waitDeleteReleaseRecord.getRecordNumber(),
                        waitDeleteReleaseRecord.getOriginalRecordId());
                // 对应的实占记录不存在时，直接抛出异常
                throw new KDBizException("");
            }
            BigDecimal unReleaseAmt = actualWriteRecord.getUnReleaseAmt();
            // The release amount is added back to the write's unreleased amount, e.g. 40
            // unreleased plus a release of 60 gives 100; this runs before
            // cancelActualWriteIfExists, which then cancels the same write records.
            actualWriteRecord.setUnReleaseAmt(unReleaseAmt.add(actAmount));
            controlTracePlanRecordSort.updateRecord(actualWriteRecord);
        }
    }

    /**
     * 释放已经占用的实占金额
     *
     * @param withHoldingRecord
     */
    private void releaseActualWithHoldingAmt(PlanExecuteRecord withHoldingRecord) {
        // Uses the record's own actual amount as the amount to release.
        releaseActualWithHoldingAmt(withHoldingRecord, withHoldingRecord.getActAmount());
    }

    /**
     * 按指定金额释放已经占用的实占金额
     *
     * @param withHoldingRecord
     * @param releaseAmt
     */
    private void releaseActualWithHoldingAmt(PlanExecuteRecord withHoldingRecord, BigDecimal releaseAmt) {
        // Both overloads end in this delegate call with the flag pair (true, false), the same pair
        // used for a write record's own amount in the cancel path.
        controlStrategyDelegate.updateWithHoldingAmt(withHoldingRecord, releaseAmt, true, false);
    }
}
