/*
 * Repairs inspection findings in which business bills and plan execution records no longer agree,
 * by rerunning the control write logic for the affected bills and recording each outcome.
 * inspectDataRepair gives each repair info its own new transaction, in which doRepair loads the
 * bills, builds execution params for the inspected plan system, prepares them, marks the log
 * entries repaired and commits the prepared ids. Listeners on that transaction fill repair details
 * after a commit, or roll back the prepared ids after a rollback. The header, the details and the
 * failed bill numbers live in instance fields set only by the constructor, so they accumulate
 * across calls on one instance. Once every info has been handled, the header and the details are
 * saved together in one more new transaction.
 */
package kd.tmc.fpm.business.mvc.service.inspection.repair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;
import kd.tmc.fpm.business.domain.enums.InspectionTargetType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.inspection.ControlRepairInfo;
import kd.tmc.fpm.business.domain.model.inspection.log.RepairRecord;
import kd.tmc.fpm.business.domain.model.inspection.log.RepairRecordDetail;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.IControlExecuteManager;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.mvc.service.impl.ActualUpdateCheckPostProcessor;
import kd.tmc.fpm.business.mvc.service.impl.ControlExecuteManagerImpl;
import kd.tmc.fpm.business.mvc.service.inspection.context.RepairContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.service.rpc.helper.GenerateControlExecLogParamHelper;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.helper.StringHelper;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

import org.apache.commons.collections4.MapUtils;

public class BillComparisonDataRepairService implements IInspectDataRepair {

    private static final Log logger = LogFactory.getLog(BillComparisonDataRepairService.class);

    /**
     * Used both to save the repair record and its details and to run the plain SQL status updates
     * in updateLogStatus.
     */
    private IDataSaveService dataSaveService = FpmServiceFactory.getBizService(IDataSaveService.class);
    /**
     * Only commit and rollback go through this directly built manager; prepare in the inner
     * doRepair uses a manager obtained from FpmServiceFactory.
     */
    private IControlExecuteManager controlExecuteManager = new ControlExecuteManagerImpl();
    /**
     * Single repair header for this instance; addCount is called once for every detail row, so its
     * counts follow repairRecordDetailList.
     */
    private RepairRecord repairRecord;
    /**
     * Filled only from the commit listener and the error-message pass, so repairs whose
     * transaction rolled back add no rows.
     */
    private List<RepairRecordDetail> repairRecordDetailList;
    /**
     * Bill id to bill number for bills with any failure; putIfAbsent keeps the first number seen,
     * and the values become the header's failed bill list.
     */
    private Map<Long, String> errorBillIdNoMap;

    public BillComparisonDataRepairService() {
        initRepairInfo();
    }

    /**
     * Runs only from the constructor. The header id comes from DB.genGlobalLongId and the executor
     * is the current request user.
     */
    private void initRepairInfo() {
        repairRecord = new RepairRecord();
        repairRecord.setId(DB.genGlobalLongId());
        repairRecord.setRepairDate(new Date());
        repairRecord.setExecuteMan(RequestContext.get().getCurrUserId());
        //noinspection MagicNumber
        repairRecordDetailList = new ArrayList<>(16);
        errorBillIdNoMap = new HashMap<>(16);
    }

    /**
     * Returns success at once for a null or empty list, without saving any header. A failed info
     * rolls back only its own transaction; its messages are logged as a warning and are not
     * returned to the caller.
     */
    @Override
    public FpmOperateResult<Object> inspectDataRepair(RepairContext repairContext) {
        List<ControlRepairInfo> controlRepairInfoList = repairContext.getControlRepairInfoList();
        if (EmptyUtil.isEmpty(controlRepairInfoList)) {
            return FpmOperateResult.success();
        }
        //noinspection MagicNumber
        List<String> messageList = new ArrayList<>(16);
        for (ControlRepairInfo controlRepairInfo : controlRepairInfoList) {
            // Business-trace findings are never repaired here and produce no detail rows.
            if (controlRepairInfo.getInspectionTargetType() == InspectionTargetType.INSPECT_BUSINESS_TRACE) {
                continue;
            }
            FpmOperateResult<Object> result = CommonUtils.processInTransactionRequiresNew(() -> {
                doRepair(controlRepairInfo, repairContext.getSystem());
                return FpmOperateResult.success();
            });
            // A non-success result means that info's transaction did not complete; its messages
            // are gathered and the loop goes on to the next info.
            if (!result.isSuccess()) {
                messageList.addAll(result.getMessageList());
            }
        }
        if (EmptyUtil.isNoEmpty(messageList)) {
            logger.warn(String.join("\r\n", messageList));
        }
        // Bills with no loaded number add empty items, so two failed bills where one is missing
        // may give "B001,". StringHelper.subString caps the text at 1000.
        repairRecord.setFailedBills(StringHelper.subString(String.join(",", errorBillIdNoMap.values()), 1000));
        // Header is saved before its details, and both go under the inspection log id.
        FpmOperateResult<Object> result = CommonUtils.processInTransactionRequiresNew(() -> {
            dataSaveService.saveEntryDataThrow(Collections.singletonList(repairRecord), repairContext.getInspectionLogId());
            dataSaveService.saveEntryDataThrow(repairRecordDetailList, repairContext.getInspectionLogId());
            return FpmOperateResult.success();
        });
        // Throws with the joined messages when the save failed, so only a successful result is
        // ever returned from here.
        FpmAssertUtil.isTrue(result.isSuccess(), String.join(";", result.getMessageList()));
        return result;
    }

    private void doRepair(ControlRepairInfo controlRepairInfo, FundPlanSystem system) {
        // 查询单据
        List<ControlRepairInfo.LogBillInfo> logBillInfoList = controlRepairInfo.getLogBillInfoList();
        // Duplicate bill ids in the log collapse here, so each bill is loaded once.
        Set<Long> billIds = logBillInfoList.stream().map(ControlRepairInfo.LogBillInfo::getBillId).collect(Collectors.toSet());
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(controlRepairInfo.getEntityType());
        DynamicObject[] load = TmcDataServiceHelper.load(billIds.toArray(), dataEntityType);
        // Bills that could not be loaded are absent from this map, and their numbers later default
        // to an empty string.
        Map<Long, String> billIdNumberMap = Arrays.stream(load)
                .collect(Collectors.toMap(dy -> (Long) dy.getPkValue(), dy -> dy.getString("billno"), (a, b) -> a));
        ControlContext controlContext = getControlContext(controlRepairInfo);
        // 构造规则执行参数
        List<ControlExcuteServiceLogParamDTO> executeServiceLogParamDTOList =
                GenerateControlExecLogParamHelper.generatePlanExecuteRecordParamsOfWrite(load, controlContext);
        // Keeps only params whose match rule belongs to the plan system being inspected; a bill
        // that loses all of its params is later flagged with the configuration message.
        executeServiceLogParamDTOList.removeIf(item -> !Objects.equals(system.getId(), item.getMatchRule().getSystemId()));
        // First match rule per bill wins. It is built before markFailedIfConfigIsError trims the
        // list, so trimmed bills still get their rule id in the details.
        Map<Long, Long> billMatchRuleIdMap = executeServiceLogParamDTOList.stream()
                .collect(Collectors.toMap(p -> p.getBillBizInfo().getBillId(), p -> p.getMatchRule().getId(), (a, b) -> a));
        ControlResult result = doRepair(controlContext, executeServiceLogParamDTOList, controlRepairInfo);
        // A null success list, as left by a prepare that threw, becomes empty, so nothing is
        // committed.
        List<Long> successIdList = CommonUtils.getValueOrDefault(result.getSuccessIdList(), Collections.emptyList());
        logger.info("巡检修复：{}，巡检目标：{},业务单据类型:{},预处理操作执行成功，准备注册最终一致性服务。。。",
                controlRepairInfo.getLogDetailEntryId(), controlRepairInfo.getInspectionTargetType().getDescription(),
                controlRepairInfo.getEntityType());
        // The finally block registers both listeners even when updateLogStatus or commit throws,
        // so a rollback of the enclosing transaction still reaches the rollback listener.
        try {
            // 事务内注册最终一致性服务
            if (EmptyUtil.isNoEmpty(successIdList)) {
                // 更新日志状态
                updateLogStatus(controlRepairInfo, successIdList);
                controlExecuteManager.commit(successIdList);
            }
        } finally {
            // 事务提交后，更新修复明细状态
            TX.addCommitListener(new CommitListener() {
                @Override
                public void onCommitted() {
                    Map<Long, Set<Long>> failedBillIdExecuteRecordIdsMap = result.getFailedBillIdExecuteRecordIdsMap();
                    fillRepairDetailInfo(failedBillIdExecuteRecordIdsMap, controlRepairInfo, billIdNumberMap, billMatchRuleIdMap, false);

                    Map<Long, Set<Long>> successBillIdExecuteRecordIdsMap = result.getSuccessBillIdExecuteRecordIdsMap();
                    fillRepairDetailInfo(successBillIdExecuteRecordIdsMap, controlRepairInfo, billIdNumberMap, billMatchRuleIdMap, true);

                    fillRepairDetailInfoForErrorMsg(result, controlRepairInfo, billMatchRuleIdMap, billIdNumberMap);
                }
            });
            // 事务回滚时，回滚最终一致性服务
            TX.addCommitListener(new CommitListener() {
                @Override
                public void onRollbacked() {
                    logger.info("预处理步骤执行失败，准备回滚:{}。。。。", successIdList);
                    // The enclosing transaction is already rolled back, so the prepared ids are
                    // released in a fresh transaction.
                    try (TXHandle txHandle = TX.requiresNew()) {
                        if (EmptyUtil.isNoEmpty(successIdList)) {
                            controlExecuteManager.rollback(successIdList);
                        }
                    }
                }
            });
        }
    }

    /**
     * Flags log bills that ended up with no execution param, prepares the rest, and merges every
     * error message into one ControlResult. For example, log bills 1, 2 and 3 with params only for
     * 1 and 3 give bill 2 the configuration message.
     */
    private ControlResult doRepair(ControlContext controlContext,
                                   List<ControlExcuteServiceLogParamDTO> executeServiceLogParamDTOList,
                                   ControlRepairInfo controlRepairInfo) {
        List<ControlRepairInfo.LogBillInfo> logBillInfoList = new ArrayList<>(controlRepairInfo.getLogBillInfoList());
        Map<Long, String> errorMsgMap = new HashMap<>(logBillInfoList.size());
        Set<Long> billIds = executeServiceLogParamDTOList.stream()
                .map(ControlExcuteServiceLogParamDTO::getBillBizInfo)
                .map(BillBizInfo::getBillId).collect(Collectors.toSet());
        logBillInfoList.removeIf(billInfo -> billIds.contains(billInfo.getBillId()));
        logBillInfoList.forEach(billInfo -> {
            String s = errorMsgMap.put(billInfo.getBillId(), ResManager.loadKDString("执行失败，请检查相关配置是否正确。", "BillComparisonDataRepairService_0", "tmc-fpm-business", new Object[0]));
        });
        IControlExecuteManager executeManager = FpmServiceFactory.getBizService(IControlExecuteManager.class);
        ControlResult controlResult;
        // If prepare throws, the result carries only the overall message, and doFillErrorMsgIfNeed
        // may spread it to each remaining bill.
        try {
            controlResult = executeManager.prepare(controlContext, executeServiceLogParamDTOList);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            controlResult = new ControlResult();
            controlResult.setErrMsg(e.getMessage());
        }
        // This may remove params from the caller's list, and it adds its per-bill messages before
        // the missing-param messages below.
        markFailedIfConfigIsError(controlContext, executeServiceLogParamDTOList, controlResult);
        // 处理修复信息不完整的单据信息
        for (Map.Entry<Long, String> entry : errorMsgMap.entrySet()) {
            controlResult.addErrMsg(entry.getKey(), entry.getValue());
        }
        return controlResult;
    }

    /**
     * Adds one failed detail per bill with an error message, using execute record id 0 because no
     * execution record exists for it. The detail ids are generated as one batch sized to the map
     * and taken in iteration order.
     */
    private void fillRepairDetailInfoForErrorMsg(ControlResult controlResult, ControlRepairInfo controlRepairInfo, Map<Long, Long> billMatchRuleIdMap, Map<Long, String> billIdNumberMap) {
        Map<Long, String> errIdMsgInfo = controlResult.getErrIdMsgInfo();
        Deque<Long> ids = CommonUtils.batchGenerateIds(errIdMsgInfo.size());
        errIdMsgInfo.forEach((billId, msg) -> {
            RepairRecordDetail repairRecordDetail = new RepairRecordDetail();
            repairRecordDetail.setId(ids.poll());
            repairRecordDetail.setRepairId(repairRecord.getId());
            repairRecordDetail.setBillId(billId);
            repairRecordDetail.setEntityType(controlRepairInfo.getEntityType());
            repairRecordDetail.setSuccessFlag(false);
            repairRecordDetail.setExecuteRecordId(0L);
            // Bills that never got an execution param have no rule id, so 0 is used.
            repairRecordDetail.setMatchRuleId(billMatchRuleIdMap.getOrDefault(billId, 0L));
            repairRecordDetail.setFailedReason(msg);
            repairRecordDetailList.add(repairRecordDetail);
            repairRecord.addCount(false);
            // 日志
            String billNo = billIdNumberMap.getOrDefault(billId, "");
            errorBillIdNoMap.putIfAbsent(billId, billNo);
        });
    }

    /**
     * When the context holds fewer params than the DTO list, the DTOs whose uniqueId has no
     * matching param are treated as misconfigured. For example, DTOs u1, u2 and u3 against params
     * u1 and u2 mark u3's bill failed and drop that DTO before the overall error is spread.
     */
    private void markFailedIfConfigIsError(ControlContext controlContext,
                                           List<ControlExcuteServiceLogParamDTO> executeServiceLogParamDTOList,
                                           ControlResult controlResult) {
        List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();
        if (controlExecuteParamList.size() == executeServiceLogParamDTOList.size()) {
            doFillErrorMsgIfNeed(executeServiceLogParamDTOList, controlResult);
            return;
        }
        // 规则参数信息个数不一致，即配置有问题，导致生成业务执行参数不完整
        Set<String> uniqueIds = controlExecuteParamList.stream().map(ControlExecuteParam::getUniqueId).collect(Collectors.toSet());
        List<ControlExcuteServiceLogParamDTO> controlExecuteServiceLogParamDTOList = executeServiceLogParamDTOList.stream()
                .filter(p -> !uniqueIds.contains(p.getUniqueId()))
                .collect(Collectors.toList());
        controlExecuteServiceLogParamDTOList.forEach(p -> controlResult.addErrMsg(p.getBillBizInfo().getBillId(),
                ResManager.loadKDString("执行失败，请检查相关配置是否正确。", "BillComparisonDataRepairService_0", "tmc-fpm-business", new Object[0])));
        // Removing them stops doFillErrorMsgIfNeed from overwriting the configuration message with
        // the overall error.
        executeServiceLogParamDTOList.removeAll(controlExecuteServiceLogParamDTOList);
        doFillErrorMsgIfNeed(executeServiceLogParamDTOList, controlResult);
    }

    /**
     * Applies only when the result is failed and carries an overall message; each remaining bill
     * then receives that message. distinct relies on BillBizInfo equality.
     */
    private void doFillErrorMsgIfNeed(List<ControlExcuteServiceLogParamDTO> executeServiceLogParamDTOList, ControlResult controlResult) {
        if (controlResult.isFailed() && EmptyUtil.isNoEmpty(controlResult.getErrMsg())) {
            executeServiceLogParamDTOList.stream().map(ControlExcuteServiceLogParamDTO::getBillBizInfo)
                    .distinct().forEach(billBizInfo ->
                            controlResult.addErrMsg(billBizInfo.getBillId(), controlResult.getErrMsg())
                    );
        }
    }

    /**
     * Writes one detail per execution record id. For example, {10:{100,101}, 11:{102}} yields
     * three generated ids and three details.
     */
    private void fillRepairDetailInfo(Map<Long, Set<Long>> failedBillIdExecuteRecordIdsMap, ControlRepairInfo controlRepairInfo,
                                      Map<Long, String> billIdNumberMap, Map<Long, Long> billMatchRuleIdMap, boolean isSuccess) {
        if (MapUtils.isEmpty(failedBillIdExecuteRecordIdsMap)) {
            return;
        }
        int count = failedBillIdExecuteRecordIdsMap.values().stream().mapToInt(Set::size).sum();
        Deque<Long> ids = CommonUtils.batchGenerateIds(count);
        failedBillIdExecuteRecordIdsMap.forEach((billId, recordIds) -> {
            for (Long recordId : recordIds) {
                RepairRecordDetail repairRecordDetail = new RepairRecordDetail();
                repairRecordDetail.setId(ids.poll());
                repairRecordDetail.setRepairId(repairRecord.getId());
                repairRecordDetail.setBillId(billId);
                repairRecordDetail.setEntityType(controlRepairInfo.getEntityType());
                repairRecordDetail.setSuccessFlag(isSuccess);
                repairRecordDetail.setExecuteRecordId(recordId);
                repairRecordDetail.setMatchRuleId(billMatchRuleIdMap.getOrDefault(billId, 0L));
                repairRecordDetailList.add(repairRecordDetail);
                repairRecord.addCount(isSuccess);
            }
            // In the success pass, putIfAbsent has no effect on a bill already present, so only
            // the failed pass ever adds entries to the map.
            if (isSuccess && !errorBillIdNoMap.containsKey(billId)) {
                return;
            }
            // 日志
            String billNo = billIdNumberMap.getOrDefault(billId, "");
            errorBillIdNoMap.putIfAbsent(billId, billNo);
        });
    }

    /**
     * Finds the bills behind the successfully prepared execution plan rows and marks their log
     * bill entries REPAIRED. The detail entry is marked REPAIRED only when no bill entry under it
     * is still pending.
     */
    private void updateLogStatus(ControlRepairInfo controlRepairInfo, List<Long> successIdList) {
        DynamicObjectCollection query = QueryServiceHelper.query("fpm_executeplan", "bizbillid",
                new QFilter[]{new QFilter("id", "in", successIdList)});
        Set<Long> ids = query.stream().map(dy -> dy.getLong("bizbillid")).collect(Collectors.toSet());
        List<ControlRepairInfo.LogBillInfo> logBillInfoList = controlRepairInfo.getLogBillInfoList().stream()
                .filter(logBillInfo -> ids.contains(logBillInfo.getBillId()))
                .collect(Collectors.toList());
        dataSaveService.updateAndCheckResult(
                () -> "update t_fpm_log_bizbillerror set frepairresult='REPAIRED' where fentryid=?",
                logBillInfoList,
                (t, d) -> d.add(t.getBillEntryId()));
        // Nested entry fields are addressed as entry.field paths joined with a dot.
        QFilter qFilter = new QFilter(String.join(".", "entry_error_bizinfo", "a_resultentryid"), "=",
                controlRepairInfo.getLogDetailEntryId())
                .and(String.join(".", "entry_error_bizinfo", "a_repairresult"), "=",
                        InspectionRepairResult.PENDING.getNumber());
        boolean exists = QueryServiceHelper.exists("fpm_inspection_log", new QFilter[]{qFilter});
        if (!exists) {
            dataSaveService.updateAndCheckResult(
                    () -> "update t_fpm_inspect_log_detail set frepairresult='REPAIRED' where fentryid=?",
                    Collections.singletonList(controlRepairInfo.getLogDetailEntryId()),
                    (t, d) -> d.add(t));
        }
    }

    /**
     * The route key comes from the bill's entity metadata, and the op name and code are both fixed
     * to inspect-repair.
     */
    private ControlContext getControlContext(ControlRepairInfo controlRepairInfo) {
        ControlContext controlContext = new ControlContext();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(controlRepairInfo.getEntityType());
        controlContext.setDbRouteKey(dataEntityType.getDBRouteKey());
        controlContext.setOpName("inspect-repair");
        controlContext.setOpCode("inspect-repair");
        // Maps the inspection target's value onto the plan execute op type with the same number.
        controlContext.setPlanExecuteOpType(ITypeEnum.getByNumber(controlRepairInfo.getInspectionTargetType().getValue(), PlanExecuteOpType.class));
        controlContext.addControlExecuteParamPostProcessor(new ActualUpdateCheckPostProcessor());
        return controlContext;
    }
}
