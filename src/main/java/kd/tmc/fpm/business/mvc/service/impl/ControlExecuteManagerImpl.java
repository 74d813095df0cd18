/*
 * Runs fund plan control requests and later confirms or undoes what they held. prepare converts
 * the incoming log DTOs into execute parameters, passes them through a chain of post-processors
 * sorted by order, and lets a strategy chosen from the context validate them and build the changes
 * in memory. batchUpdate then writes those changes in a new transaction: execute records, released
 * amounts on the executeplan table, and report data amounts. commit and rollback load records that
 * are still holding, replay them in execute date order through an amount cache and a relate
 * manager, and write the results in a new transaction; commit also deletes local transaction
 * records after the commit. The post-processor list lives on the instance, while
 * ControlBotpUpperHolder is set for each commit or rollback and cleared in finally.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.context.ControlBotpUpperHolder;
import kd.tmc.fpm.business.dataproc.exception.UpdateException;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.impl.SyncShrekReportDataSaveServiceImpl;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.control.ControlCoefficientInfo;
import kd.tmc.fpm.business.domain.model.control.ControlRequestUpdateInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.control.ControlUpdateInfo;
import kd.tmc.fpm.business.domain.model.control.PlanExecuteRecord;
import kd.tmc.fpm.business.domain.model.control.WaitConsumeInfo;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.ReportDataControlCoefficientHelper;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.service.IControlExecuteManager;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.IControlExecuteStrategy;
import kd.tmc.fpm.business.mvc.service.IControlTraceService;
import kd.tmc.fpm.business.mvc.service.IRelateReportDataManager;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.control.factory.ControlStrategyFactory;
import kd.tmc.fpm.business.mvc.service.control.serial.ControlUpdateSerialManager;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ControlParamResultDTO;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

/**
 * description: 维护实际的执行
 */
public class ControlExecuteManagerImpl implements IControlExecuteManager {

    private final static Log logger = LogFactory.getLog(ControlExecuteManagerImpl.class);

    /**
     * Inserts new execute records during batchUpdate and loads records by id in commit and
     * rollback.
     */
    private IControlRepository controlRepository = FpmServiceFactory.getBizService(IControlRepository.class);

    /**
     * Supplies the control trace info for one bill and system; getControlTraceMap calls it once
     * per distinct system and bill pair.
     */
    private IControlTraceService controlTraceService = FpmServiceFactory.getBizService(IControlTraceService.class);

    /**
     * Every SQL update in this class goes through this service wrapped around the registered save
     * service. updateAndCheckResult takes a statement, a list of items and a binder that appends
     * each item's parameters in placeholder order; when an update fails it throws UpdateException,
     * and the catch blocks below read the failing item back from it with getObj.
     */
    private IDataSaveService dataSaveService = new SyncShrekReportDataSaveServiceImpl(FpmServiceFactory.getBizService(IDataSaveService.class));

    /**
     * Java runs field initializers before the constructor body, so the processor list declared
     * below already exists when registerDefault fills it.
     */
    public ControlExecuteManagerImpl() {
        // 默认支持的处理器列表
        registerDefault();
    }


    /**
     * Processors shared by every prepare call on this instance; registerControlParamProcessor
     * appends to it and skips one already present by equals.
     */
    private List<IControlExecuteParamPostProcessor> controlExecuteParamPostProcessorList = new ArrayList<>(16);


    /**
     * Reports problems through the returned result's error message instead of throwing. A
     * validation failure returns early. Any exception after the strategy is created is caught,
     * logged and turned into the error message. In both cases the request's update record is
     * deleted.
     */
    @Override
    public ControlResult prepare(ControlContext controlContext, List<ControlExcuteServiceLogParamDTO> executeServiceLogParamDTOList) {
        return CommonUtils.printTrace(ControlExecuteManagerImpl.class.getName(),
                (span) -> {
                    span.addTag("step 1 convertControlExecuteParam");
                    logger.info("执行控制参数转换:{}。。。。。", CommonUtils.getSubListForSize(executeServiceLogParamDTOList, 20));
                    // Copies the incoming DTOs into fresh ControlExecuteParam objects; the
                    // processors below work on this list, not on the DTOs.
                    List<ControlExecuteParam> controlExecuteParamList = ConverterUtils.convertList(ControlExecuteParam.class, executeServiceLogParamDTOList);
                    // 处理器链路执行
                    span.addTag("step 2 invokeControlParamProcessor");
                    // Processors may fill, merge or drop entries of the list in place, so the list
                    // stored on the context next is the processed one.
                    invokeControlParamProcessor(controlContext, controlExecuteParamList);
                    logger.info("设置参数到控制上下文。。。。");
                    controlContext.setControlExecuteParamList(controlExecuteParamList);
                    // When the processors leave nothing to control, an empty result with no error
                    // message is returned and no strategy is created.
                    if (controlContext.isEmpty()) {
                        logger.info("校验并过滤参数后，参数为空，直接返回。。。。。");
                        return new ControlResult();
                    }
                    logger.info("根据控制上下文获取执行的策略对象。。。。");
                    // The factory picks the strategy from the context, which is why the parameter
                    // list is set on the context before this call.
                    IControlExecuteStrategy strategy = ControlStrategyFactory.getControlStrategy(controlContext);
                    // Starts empty so that an exception thrown before validation still returns a
                    // result that carries only the error message.
                    ControlResult controlResult = new ControlResult();
                    try {
                        span.addTag("step 6 beforeDoControl");
                        logger.info("开始执行beforeDoControl:{}。。。。。", CommonUtils.getSubListForSize(controlExecuteParamList, 20));
                        strategy.beforeDoControl();
                        FpmOperateResult<ControlResult> operateResult = strategy.validate();
                        // A null operate result becomes an empty ControlResult. A failed one
                        // becomes a new result whose error message joins the messages with
                        // semicolons. A successful one passes the strategy's own result through.
                        controlResult = processResult(operateResult);
                        if (controlResult.isFailed()) {
                            logger.info("校验失败，{}", controlResult.getErrMsg());
                            // Deleting the request's update record here keeps a rejected request
                            // from being treated as pending later.
                            ControlRequestUpdateRecordManager.deleteControlUpdateRecordInfoIfNeed(controlContext.getRequestId());
                            return controlResult;
                        }
                        span.addTag("step 13 handleRecord");
                        logger.info("调用handleRecord处理业务{}。。。。", CommonUtils.getSubListForSize(controlExecuteParamList, 10));
                        // handleRecord builds the records and amount changes in memory; nothing is
                        // written until batchUpdate runs below.
                        ControlUpdateInfo controlUpdateInfo = strategy.handleRecord();
                        // batchUpdate runs in its own new transaction, so its writes to records,
                        // the executeplan table and report data are separate from any transaction
                        // of the caller.
                        FpmOperateResult<Object> result = CommonUtils.processInTransactionRequiresNew(() -> {
                            span.addTag("step 14 batchUpdate");
                            logger.info("准备执行批量更新：{}", controlUpdateInfo);
                            batchUpdate(controlUpdateInfo, controlContext);
                            return FpmOperateResult.success();
                        });
                        // A failed transaction result is turned into an exception carrying its
                        // messages joined by commas, and the catch below records it as the error
                        // message.
                        FpmAssertUtil.isTrue(result.isSuccess(), String.join(",", result.getMessageList()));
                        // Only records whose op type equals the request's op type are reported
                        // back as successes, keyed by bill id. Records of any other op type saved
                        // in the same batch are left out of the result.
                        for (PlanExecuteRecord planExecuteRecord : controlUpdateInfo.getSavePlanExecuteRecordList()) {
                            if (planExecuteRecord.getExecuteOpType() != controlContext.getPlanExecuteOpType()) {
                                continue;
                            }
                            controlResult.addSuccessExecuteRecordId(planExecuteRecord.getBillBizInfo().getBillId(), planExecuteRecord.getId());
                        }
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        // The same cleanup as on validation failure. The exception message
                        // replaces the error message of the result built so far, and the result is
                        // returned instead of rethrown.
                        ControlRequestUpdateRecordManager.deleteControlUpdateRecordInfoIfNeed(controlContext.getRequestId());
                        controlResult.setErrMsg(e.getMessage());
                    }
                    return controlResult;
                });
    }

    private ControlResult processResult(FpmOperateResult<ControlResult> operateResult) {
        if (Objects.isNull(operateResult)) {
            return new ControlResult();
        }
        if (operateResult.isSuccess()) {
            return operateResult.getData();
        } else {
            ControlResult controlResult = new ControlResult();
            controlResult.setErrMsg(String.join(";", operateResult.getMessageList()));
            return controlResult;
        }
    }

    /**
     * 获取需要更新报表数据的集合
     *
     * @param controlUpdateInfo 更新信息
     * @return 报表数据集合
     */
    private List<ReportData> getNeedUpdateReportDataList(ControlUpdateInfo controlUpdateInfo) {
        // Returns the report data rows whose ids appear in the amount updates. It reuses rows
        // already attached to saved or updated records and queries only the rest. Example: update
        // ids {1, 2, 3} and records carrying rows 1 and 5 give row 1 from memory and a query for
        // ids 2 and 3. Row 5 is dropped because no amount update names it.
        List<ControlAmountCache.AmountInfo> updateAmountInfoList = controlUpdateInfo.getUpdateAmountInfoList();
        Set<Long> reportDataIds = updateAmountInfoList.stream().map(ControlAmountCache.AmountInfo::getReportDataId).collect(Collectors.toSet());
        List<PlanExecuteRecord> savePlanExecuteRecordList = controlUpdateInfo.getSavePlanExecuteRecordList();
        // Null lists and null rows are skipped, and within one list a repeated id keeps its first
        // row.
        Map<Long, ReportData> reportDataMap = savePlanExecuteRecordList.stream()
                .map(PlanExecuteRecord::getMatchedReportDataList)
                .filter(Objects::nonNull).flatMap(Collection::stream)
                .filter(Objects::nonNull).collect(Collectors.toMap(ReportData::getId, Function.identity(), (a, b) -> a));
        List<PlanExecuteRecord> updatePlanExecuteRecordList = controlUpdateInfo.getUpdatePlanExecuteRecordList();
        Map<Long, ReportData> updateRecordReportDataMap = updatePlanExecuteRecordList.stream().map(PlanExecuteRecord::getMatchedReportDataList).filter(Objects::nonNull).flatMap(Collection::stream).filter(Objects::nonNull).collect(Collectors.toMap(ReportData::getId, Function.identity(), (a, b) -> a));
        // putAll lets rows from updated records replace rows with the same id from saved records.
        reportDataMap.putAll(updateRecordReportDataMap);
        List<ReportData> reportDataList = reportDataMap.values().stream().filter(rd -> reportDataIds.contains(rd.getId())).collect(Collectors.toList());
        Set<Long> dataIds = reportDataMap.keySet();
        // These are ids that no record carries in memory; when the list is empty the query is
        // skipped entirely.
        List<Long> notExistsIds = reportDataIds.stream().filter(dataId -> !dataIds.contains(dataId)).collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(notExistsIds)) {
            List<ReportData> dataList = new ReportDataQueryService().queryReportData(t -> t.setIdList(notExistsIds));
            reportDataList.addAll(dataList);
        }
        return reportDataList;

    }

    /**
     * Writes in a fixed order: insert new records, update existing records, write their relate and
     * original ids, apply released amounts to the executeplan table, rebuild the request record,
     * then update report data. Each failing step throws and stops the steps after it.
     */
    private void batchUpdate(ControlUpdateInfo controlUpdateInfo, ControlContext controlContext) {
        // With nothing to write, the request is still marked consumed so it is not left pending.
        if (controlUpdateInfo.isEmpty()) {
            controlContext.getControlRequestUpdateRecordManager().updateControlRequestToConsume();
            return;
        }
        List<PlanExecuteRecord> savePlanExecuteRecordList = controlUpdateInfo.getSavePlanExecuteRecordList();
        // 新增执行记录
        controlRepository.savePlanExecuteRecord(savePlanExecuteRecordList);
        List<PlanExecuteRecord> updatePlanExecuteRecordList = controlUpdateInfo.getUpdatePlanExecuteRecordList();
        // 更新执行记录
        try {
            dataSaveService.updateAndCheckResult(IDataSaveService.Constants.CONTROL_PLAN_EXECUTE_RECORD_UPDATE, updatePlanExecuteRecordList, (k, o) -> {
                o.add(CommonUtils.getBooleanStringValue(k.getDeleteStatus()));
                o.add(k.getExecuteStatus().getValue());
                o.add(k.getAclRemainAmt());
                o.add(k.getId());
                o.add(k.getOriginalExecuteStatus().getValue());
                o.add(CommonUtils.getBooleanStringValue(k.getOriginalDeleteStatus()));
            });
        } catch (UpdateException e) {
            logger.info("更新失败，sql:{},参数：{},影响的行数：{},异常信息：{}", e.getSql(), Arrays.asList(e.getParams()), e.getUpdateCount(), e.getMessage(), e);
            PlanExecuteRecord planExecuteRecord = (PlanExecuteRecord) e.getObj();
            String errorMsg = getErrorMsg(Collections.singletonList(planExecuteRecord));
            throw new KDBizException(errorMsg);
        }

        // The relate and original record ids are written in a second statement. An UpdateException
        // here is not caught and propagates unchanged.
        dataSaveService.updateAndCheckResult(IDataSaveService.Constants.CONTROL_PLAN_EXECUTE_RECORD_E_UPDATE, updatePlanExecuteRecordList, (k, o) -> {
            o.add(k.getRelateRecordId());
            o.add(k.getOriginalRecordId());
            o.add(k.getId());
        });

        // 获取释放的金额 更新执行单额度
        Map<Long, PlanExecuteRecord> allPlanExecuteMap = getAllPlanExecuteMap(controlContext, controlUpdateInfo);


        // Release amounts are keyed by original record id, so the lookup map must hold both the
        // trace records loaded into the context and the records just saved, which
        // getAllPlanExecuteMap combines.
        Map<String, List<Map.Entry<Long, AtomicReference<BigDecimal>>>> sqlMap = getSqlMap(allPlanExecuteMap, controlUpdateInfo);
        try {
            // Each distinct SQL string is one batch. The amount is bound twice, once in SET and
            // once in the WHERE guard. Example for a write-type original with faclremainamt 100:
            // releasing 30 leaves 70, while releasing 130 fails the guard because 100 - 130 < 0.
            // No row changes, and the catch below names the record and the amount.
            sqlMap.forEach((sql, releaseEntryList) -> {
                // 更新执行单额度
                dataSaveService.updateAndCheckResult(() -> sql, releaseEntryList, (k, o) -> {
                    o.add(k.getValue().get());
                    o.add(k.getKey());
                    o.add(k.getValue().get());
                });
            });
        } catch (UpdateException e) {
            logger.info("更新失败，sql:{},参数：{},影响的行数：{},异常信息：{}", e.getSql(), Arrays.asList(e.getParams()), e.getUpdateCount(), e.getMessage(), e);
            // The exception carries the map entry whose update failed; its key is the original
            // record id used to find the record number.
            Map.Entry<Long, AtomicReference<BigDecimal>> entry = (Map.Entry<Long, AtomicReference<BigDecimal>>) e.getObj();
            PlanExecuteRecord planExecuteRecord = allPlanExecuteMap.get(entry.getKey());
            String errorMsg = String.format(ResManager.loadKDString("当前执行记录：【%1$s】有其他线程正在释放额度，本次释放：【%2$s】导致额度不足。请稍后再试。",
                    "ControlExecuteManagerImpl_0", "tmc-fpm-business"), planExecuteRecord.getRecordNumber(), entry.getValue().get());
            throw new KDBizException(errorMsg);
        }

        // 合并更新信息. 会增加更新信息,把重算到的报表数据一并加入到更新列表
        List<ControlAmountCache.AmountInfo> updateAmountInfoList = mergeRelateDiffAmountInfo(controlUpdateInfo, controlContext.getRelateReportDataManager());

        // 生成最小更新信息
        updateControlUpdateInfo(updateAmountInfoList, controlContext);

        // 获取编制数据的控制系数
        Function<Long, ControlCoefficientInfo> coefficientFunction = ReportDataControlCoefficientHelper.getInstance(controlContext)
                .getReportDataControlCoefficientFunction();


        // The amount list used here already includes rows recalculated through related report data
        // and is sorted by report data id. updateControlUpdateInfo has rebuilt the request record
        // from the same list. The coefficient lookup serves both the occupy statement and the
        // error message.
        try {
            // 按操作类型逐行更新编制数据
            switch (controlContext.getPlanExecuteOpType()) {
                // Pre-occupy ops bind the lock diff, the id, the coefficient's calculated amount
                // and the lock diff again. When a row is not updated, the catch below reports it
                // through getErrorMsg with the available amount.
                case PRE_OCCUPY_WRITE:
                case PRE_OCCUPY_DELETE:
                case PRE_OCCUPY_RELEASE:
                    dataSaveService.updateAndCheckResult(IDataSaveService.Constants.CONTROL_OCCUPY_HOLD_REPORT_DATA_UPDATE, updateAmountInfoList, (k, o) -> {
                        o.add(k.getLockDiffAmt());
                        o.add(k.getReportDataId());
                        o.add(coefficientFunction.apply(k.getReportDataId()).getCalculateData());
                        o.add(k.getLockDiffAmt());
                    });
                    break;
                // Actual-type ops bind the actual diff, the lock diff and the id, with no
                // calculated amount.
                case WRITE:
                case CANCEL:
                case RELEASE:
                case UPDATE:
                    dataSaveService.updateAndCheckResult(IDataSaveService.Constants.CONTROL_ACT_HOLD_REPORT_DATA_UPDATE, updateAmountInfoList, (k, o) -> {
                        o.add(k.getActDiffAmt());
                        o.add(k.getLockDiffAmt());
                        o.add(k.getReportDataId());
                    });
                    break;
                // Any other op type writes no report data, although records and released amounts
                // were already written above.
                default:
                    break;
            }
            // 占用类操作递增更新序号
            if (controlContext.getPlanExecuteOpType().isOccupy()) {
                // Only occupy-type ops advance the serial, and only after every report data update
                // has passed.
                ControlUpdateSerialManager.getControlUpdateSerialManager().increment();
            }

        } catch (UpdateException e) {
            // The failing amount info gives the report data id used to look up its coefficient. If
            // getErrorMsg returns null, the raw exception message is used instead.
            ControlAmountCache.AmountInfo info = (ControlAmountCache.AmountInfo) e.getObj();
            Long reportDataId = info.getReportDataId();
            ControlCoefficientInfo coefficientInfo = coefficientFunction.apply(reportDataId);
            logger.info("更新失败，sql:{},参数：{},影响的行数：{},异常信息：{}", e.getSql(), Arrays.asList(e.getParams()), e.getUpdateCount(), e.getMessage(), e);
            ControlParamResultDTO.ErrorMessage errorMessage = getErrorMsg(coefficientInfo, controlContext, info);
            throw new KDBizException(errorMessage == null ? e.getMessage() : errorMessage.getMessage());
        }

    }

    /**
     * 获取按sql分组的释放额度信息
     *
     * @param planExecuteRecordMap 执行记录map
     * @param controlUpdateInfo    更新信息
     * @return sql与释放额度列表的映射
     */
    public Map<String, List<Map.Entry<Long, AtomicReference<BigDecimal>>>> getSqlMap(Map<Long, PlanExecuteRecord> planExecuteRecordMap, ControlUpdateInfo controlUpdateInfo) {
        // 获取需要释放的额度
        Map<Long, AtomicReference<BigDecimal>> releasedAmtFormUpdateRecords = getReleasedAmtFormUpdateRecords(controlUpdateInfo);
        // Groups the released amounts by the SQL that applies them. The amounts come from
        // getReleasedAmtFormUpdateRecords keyed by original record id, and the original record
        // decides the statement. The capacity of 4 matches the four strings getSql can return.
        Map<String, List<Map.Entry<Long, AtomicReference<BigDecimal>>>> sqlMap = new HashMap<>(4);
        for (Map.Entry<Long, AtomicReference<BigDecimal>> entry : releasedAmtFormUpdateRecords.entrySet()) {
            Long key = entry.getKey();
            // The lookup is by original record id, so a release whose original is not in the given
            // map is logged and skipped.
            PlanExecuteRecord planExecuteRecord = planExecuteRecordMap.get(key);
            if (Objects.isNull(planExecuteRecord)) {
                logger.info("不可能走到这里的。：{},{}", key, entry.getKey());
                continue;
            }
            // Zero or negative actual amounts take the <= 0 variant of the statement.
            boolean positive = planExecuteRecord.getActAmount().compareTo(BigDecimal.ZERO) > 0;

            String sql = getSql(positive, planExecuteRecord.getExecuteOpType());
            List<Map.Entry<Long, AtomicReference<BigDecimal>>> entryList = sqlMap.computeIfAbsent(sql, k -> new ArrayList<>(10));
            entryList.add(entry);
        }
        // id 排序
        sqlMap.forEach((key, value) -> value.sort(Map.Entry.comparingByKey()));
        // Each list has been sorted by record id ascending, so every batch touches executeplan
        // rows in the same order.
        return sqlMap;
    }

    /**
     * Write-type originals have faclremainamt reduced. Other originals have freleasedamt
     * increased, bounded by frealamt. The guard flips with the sign of the original's amount so
     * the balance may not cross zero. Example with a negative original whose remainder is -50: a
     * release of -20 gives -30, which passes the <= 0 guard, while a release of -60 gives +10 and
     * fails.
     */
    private String getSql(boolean positive, PlanExecuteOpType executeOpType) {
        if (executeOpType.isWrite()) {
            return positive ? "update t_fpm_executeplan set faclremainamt=faclremainamt-? where fid =? and faclremainamt-?>=0" :
                    "update t_fpm_executeplan set faclremainamt=faclremainamt-?  where fid =? and faclremainamt-?<=0";
        } else {
            return positive ? "update t_fpm_executeplan set freleasedamt=freleasedamt+? where fid=? and frealamt-freleasedamt-?>=0" :
                    "update t_fpm_executeplan set freleasedamt=freleasedamt+? where fid=? and frealamt-freleasedamt-?<=0";
        }
    }


    /**
     * 获取所有执行记录Map
     *
     * @param controlContext    控制上下文
     * @param controlUpdateInfo 待更新记录
     * @return 执行记录map
     */
    private Map<Long, PlanExecuteRecord> getAllPlanExecuteMap(ControlContext controlContext, ControlUpdateInfo controlUpdateInfo) {
        // Flattens every execute record from every trace info list in the context and skips nulls
        // at each level. When an id repeats, the first record wins.
        Map<Long, PlanExecuteRecord> executeRecordMap = controlContext.getControlTraceInfoMap().values().stream()
                .filter(Objects::nonNull).flatMap(Collection::stream)
                .filter(Objects::nonNull).map(ControlTraceInfo::getExecuteRecordList)
                .filter(Objects::nonNull).flatMap(Collection::stream)
                .collect(Collectors.toMap(PlanExecuteRecord::getId, Function.identity(), (a, b) -> a));
        // Newly saved records are added only under ids not already present, so a trace record with
        // the same id is kept.
        controlUpdateInfo.getSavePlanExecuteRecordList().forEach(p -> {
            PlanExecuteRecord record = executeRecordMap.putIfAbsent(p.getId(), p);
        });
        return executeRecordMap;
    }


    /**
     * 获取错误信息
     *
     * @param coefficientInfo 当前编制数据
     * @param controlContext  控制上下文
     * @param amountInfo      额度信息
     * @return 用于提示的信息
     */
    private ControlParamResultDTO.ErrorMessage getErrorMsg(ControlCoefficientInfo coefficientInfo, ControlContext controlContext, ControlAmountCache.AmountInfo amountInfo) {
        // Builds the over-limit message for a report data row whose update failed, or returns null
        // when no matching parameter or row is found. The available amount is the coefficient's
        // calculated amount minus the freshly queried used amounts of every row in the coefficient
        // group.
        FundPlanSystem system = controlContext.getSystem(amountInfo.getSystemId());

        List<ReportData> reportDataList = coefficientInfo.getReportDataList();


        ControlExecuteParam correspondingControlExecuteParam = getCorrespondingControlExecuteParam(controlContext, system, coefficientInfo);
        if (correspondingControlExecuteParam == null) {
            logger.info("编制数据id：{}找不到对应的参数。", coefficientInfo.getReportDataId());
            return null;
        }

        // The failing row is looked for first among the coefficient's rows, then among the matched
        // parameter's related rows.
        Optional<ReportData> first = reportDataList.stream().filter(rd -> Objects.equals(coefficientInfo.getReportDataId(), rd.getId())).findFirst();
        if (!first.isPresent()) {
            first = correspondingControlExecuteParam.getRelateReportDataList().stream()
                    .filter(rd -> Objects.equals(coefficientInfo.getReportDataId(), rd.getId()))
                    .findFirst();
        }
        if (!first.isPresent()) {
            logger.info("{}找不到对应的编制数据", coefficientInfo.getReportDataId());
            return null;
        }
        ReportData reportData = first.get();


        IReportDataQueryService reportDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);
        // Amounts are queried again rather than taken from memory, so the message reflects what
        // other writers have already stored.
        List<ReportData> dataList = reportDataQueryService.queryReportData(t -> t.setIdList(reportDataList.stream().map(ReportData::getId).collect(Collectors.toList())));
        BigDecimal subtract = BigDecimal.ZERO;
        // Used amount = act + lock + holdAct + holdLock, summed over all rows. Example: a
        // calculated amount of 1000 and two rows using 300 and 200 in total give an available
        // amount of 500.
        for (ReportData rd : dataList) {
            subtract = subtract.add(rd.getActAmt()
                    .add(rd.getLockAmt())
                    .add(rd.getHoldActAmt())
                    .add(rd.getHoldLockAmt()));
        }
        BigDecimal availableAmt = coefficientInfo.getCalculateData().subtract(subtract);

        // dimList and dimValList are read as parallel lists: the value at each index belongs to
        // the dimension at that index.
        List<TemplateDim> dimList = reportData.getDimList();
        List<Object> dimValList = reportData.getDimValList();
        Map<Long, Object> dimensionValueMap = new HashMap<>(dimList.size());
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            dimensionValueMap.put(templateDim.getDimensionId(), dimValList.get(i));
        }

        // Only main dimensions present on the row are named, ordered by DimensionInfoHelper's type
        // score. Each value is cast to Long to find the member whose name is shown.
        List<String> dimensionNameList = system.getMainDimList().stream()
                .filter(dimension -> dimensionValueMap.containsKey(dimension.getId()))
                .sorted(Comparator.comparing(DimensionInfoHelper::getScoreByDimensionType))
                .map(dimension -> dimension.getDimMemberById((Long) dimensionValueMap.get(dimension.getId()))).map(DimMember::getName)
                .collect(Collectors.toList());
        // The message carries the matched parameter's bill number, the row's plan amount, the lock
        // diff that was attempted, the computed available amount and the row's unit.
        return new ControlParamResultDTO.ErrorMessage(correspondingControlExecuteParam.getBillBizInfo().getBillNo(),
                system, dimensionNameList, reportData.getPlanAmt(), amountInfo.getLockDiffAmt(), availableAmt, reportData.getAmountUnit());
    }

    /**
     * 获取对应的参数
     *
     * @param controlContext      控制上下文
     * @param system              方案体系
     * @param coefficientInfo     系数对象
     * @return 对应的参数
     */
    private ControlExecuteParam getCorrespondingControlExecuteParam(ControlContext controlContext, FundPlanSystem system, ControlCoefficientInfo coefficientInfo) {
        // Finds the control parameter behind a failing report data row. A parameter matches
        // directly when the row id is among its matched or related rows. Otherwise, if the failing
        // row is in the coefficient's list, a parameter matches when one of its rows has the same
        // dimension values after the subject is swapped. The first match in list order wins; null
        // when none matches.
        List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();
        Long reportDataId = coefficientInfo.getReportDataId();
        Dimension subjectDim =  system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        DimensionInfoBean dimensionInfoBean = null;
        Optional<ReportData> optional = coefficientInfo.getReportDataList().stream().filter(rd -> Objects.equals(rd.getId(), coefficientInfo.getReportDataId())).findFirst();
        if (optional.isPresent()) {
            dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBean(optional.get());
        }

        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            // Copied so that adding related rows does not change the parameter's own matched list.
            List<ReportData> matchedReportDataList = new ArrayList<>(controlExecuteParam.getMatchedReportDataList());
            List<ReportData> relateReportDataList = controlExecuteParam.getRelateReportDataList();
            if (EmptyUtil.isNoEmpty(relateReportDataList)) {
                matchedReportDataList.addAll(relateReportDataList);
            }
            Optional<ReportData> first = matchedReportDataList.stream().filter(rd -> Objects.equals(reportDataId, rd.getId())).findFirst();
            if (first.isPresent()) {
                return controlExecuteParam;
            }
            // Without the failing row's dimension info, only direct id matches are possible.
            if (dimensionInfoBean != null) {
                // 替换科目维度后按维度组合查找匹配的编制数据
                QueryIndexInfo<Object, ReportData> dataQueryIndexInfo = QueryIndexInfoMapGenerator.buildReportDataIndex(matchedReportDataList, controlContext.getSystem(controlExecuteParam.getSystemId()));
                // For each of the parameter's rows, a fresh copy of the failing row's dimensions
                // takes that row's subject value. The index lookup then asks whether the parameter
                // has a row with exactly that combination. Copying each time keeps one replacement
                // from carrying into the next.
                for (ReportData rd : matchedReportDataList) {
                    Object subjectId = rd.getDimValByDimType(DimensionType.SUBJECTS);
                    DimensionInfoBean copy = dimensionInfoBean.copy();
                    copy.replaceValueIfContains(subjectDim.getId(),subjectId);
                    ReportData one = dataQueryIndexInfo.findOne(copy);
                    if (one != null) {
                        return controlExecuteParam;
                    }
                }


            }
        }

        return null;

    }

    /**
     * 合并关联算出来的差额信息。
     *
     * @param controlUpdateInfo      更新信息
     * @param relateReportDataManager 关联的编制管理器
     * @return 更新信息
     */
    private List<ControlAmountCache.AmountInfo> mergeRelateDiffAmountInfo(ControlUpdateInfo controlUpdateInfo, IRelateReportDataManager relateReportDataManager) {
        // 获取更新的编制信息
        List<ControlAmountCache.AmountInfo> updateAmountInfoList = controlUpdateInfo.getUpdateAmountInfoList();
        // Related report data recalculation starts from the rows to update and the direct amount
        // changes; the manager's cache then yields the extra rows affected. commit and rollback
        // pass a null relate manager.
        RelateReportDataDiffManager relateReportDataDiffManager = new RelateReportDataDiffManager(getNeedUpdateReportDataList(controlUpdateInfo), updateAmountInfoList, relateReportDataManager);
        ControlAmountCache reCalculateDagControlAmountCache = relateReportDataDiffManager.getReCalculateDagControlAmountCache();
        List<ControlAmountCache.AmountInfo> updateData = reCalculateDagControlAmountCache.getUpdateData();
        // Direct changes are appended after the recalculated ones, and the whole list is sorted by
        // report data id ascending so rows are always updated in the same order.
        updateData.addAll(updateAmountInfoList);
        return updateData.stream().sorted(Comparator.comparing(ControlAmountCache.AmountInfo::getReportDataId)).collect(Collectors.toList());
    }

    /**
     * 更新请求更新信息
     *
     * @param updateAmountInfoList 更新信息列表
     * @param controlContext       控制上下文
     */
    private void updateControlUpdateInfo(List<ControlAmountCache.AmountInfo> updateAmountInfoList, ControlContext controlContext) {
        // Rebuilds the request update record so that it holds only the final merged amounts, then
        // marks the request consumed. An empty list clears the record and still marks the request
        // consumed.
        ControlRequestUpdateRecordManager controlRequestUpdateRecordManager = controlContext.getControlRequestUpdateRecordManager();
        if (EmptyUtil.isEmpty(updateAmountInfoList)) {
            controlRequestUpdateRecordManager.getControlRequestUpdateInfo().clear();
            controlRequestUpdateRecordManager.updateControlRequestToConsume();
            return;
        }
        ControlRequestUpdateInfo controlRequestUpdateInfo = controlRequestUpdateRecordManager.getControlRequestUpdateInfo();
        // 清除，只需要保留最小的更新
        controlRequestUpdateInfo.clear();
        // 把增加、更新的行都加入列表
        for (ControlAmountCache.AmountInfo amountInfo : updateAmountInfoList) {
            controlRequestUpdateInfo.updateByAmountInfo(amountInfo);
        }
        controlRequestUpdateRecordManager.updateControlRequestToConsume();
    }


    /**
     * Confirms holding records so that their held amounts become actual amounts. Only records that
     * are not deleted and are still holding are used. The upper holder is set for the whole run
     * and cleared in finally, even when an exception escapes.
     */
    @Override
    public void commit(List<Long> recordIdList) {
        logger.info("准备消费的执行记录id:{}", recordIdList);
        Set<Long> needConsumerIds = new HashSet<>(32);
        List<PlanExecuteRecord> planExecuteRecordList = controlRepository.loadPlanExecuteRecords(recordIdList);
        planExecuteRecordList = planExecuteRecordList.stream().filter(p -> !p.getDeleteStatus()).filter(p -> p.getExecuteStatus().isHolding()).collect(Collectors.toList());
        // An empty list after filtering returns without any writes.
        if (EmptyUtil.isEmpty(planExecuteRecordList)) {
            return;
        }
        try {
            // The filtered records are handled as one request: only the first record's request id
            // is used.
            Long requestId = planExecuteRecordList.get(0).getRequestId();
            // 设置执行记录到上下文
            ControlBotpUpperHolder.set(planExecuteRecordList);
            // 数据填充
            fillTraceIdAndNeedSearchInfo(planExecuteRecordList, needConsumerIds);
            try {
                Map<String, List<PlanExecuteRecord>> controlTraceRecordListMap = getControlTraceMap(planExecuteRecordList);
                Map<Long, ReportData> reportDataMap = new HashMap<>(64);
                Map<String, List<Long>> dbRouteKeyGroupRecordIdMap = new HashMap<>(needConsumerIds.size());
                // reportDataMap and the route map start empty and are filled by doConfirm. The
                // consume ids include records waiting on the withholding ones, as gathered by
                // fillTraceIdAndNeedSearchInfo.
                ControlUpdateInfo controlUpdateInfo = doConfirm(controlTraceRecordListMap, needConsumerIds, reportDataMap, dbRouteKeyGroupRecordIdMap);
                // 日志、更新数据
                logger.info("ControlUpdateInfo: {}", controlUpdateInfo);
                // Updates run in a new transaction. Any exception marks it for rollback and is
                // rethrown, and closing the handle ends the transaction.
                try (TXHandle h = TX.requiresNew()) {
                    // The commit listener is registered inside this transaction, so local
                    // transaction records are deleted only after these updates commit.
                    try {
                        // 开启新的事务进行数据更新 以及日志的删除  监听提交完成后 删除本地事务表的记录
                        confirmBatchUpdateData(controlTraceRecordListMap, controlUpdateInfo, requestId);
                        // 提交后删除本地事务记录
                        addCommitListener(dbRouteKeyGroupRecordIdMap);
                    } catch (Exception e) {
                        h.markRollback();
                        throw e;
                    }
                }
            } catch (Exception e1) {
                logger.info(e1.getMessage(), e1);
                throw e1;
            }
        } finally {
            // 执行完清除掉设置的参数
            ControlBotpUpperHolder.clean();
        }

    }

    /**
     * After the commit, each route key's local transaction records are deleted in their own new
     * transaction. A failure is logged and rolled back for that key only, and the remaining keys
     * are still processed.
     */
    private void addCommitListener(Map<String, List<Long>> dbRouteKeyGroupRecordIdMap) {
        // 事务提交后按数据库路由删除本地事务记录
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onCommitted() {
                for (Map.Entry<String, List<Long>> entry : dbRouteKeyGroupRecordIdMap.entrySet()) {
                    String dbRouteKey = entry.getKey();
                    List<Long> value = entry.getValue();
                    try (TXHandle h = TX.requiresNew()) {
                        try {
                            ControlLocalMessageManager.getInstance().deleteLocalTxRecord(dbRouteKey,value);
                        } catch (Exception e) {
                            h.markRollback();
                            logger.info(e.getMessage(), e);
                        }
                    }
                }
            }

        });
    }

    /**
     * Applies the same record updates as batchUpdate. Released amounts are written only when the
     * request's op type is a delete. It then merges related report data with no relate manager,
     * marks the request consumed and runs the confirm update of report data. An UpdateException is
     * logged and rethrown unchanged, not converted.
     */
    private void confirmBatchUpdateData(Map<String, List<PlanExecuteRecord>> controlTraceRecordListMap, ControlUpdateInfo controlUpdateInfo, Long requestId) {
        // 执行记录
        List<PlanExecuteRecord> needUpdateRecords = controlUpdateInfo.getUpdatePlanExecuteRecordList();
        try {
            dataSaveService.updateAndCheckResult(IDataSaveService.Constants.CONTROL_PLAN_EXECUTE_RECORD_UPDATE, needUpdateRecords, (k, o) -> {
                o.add(CommonUtils.getBooleanStringValue(k.getDeleteStatus()));
                o.add(k.getExecuteStatus().getValue());
                o.add(k.getAclRemainAmt());
                o.add(k.getId());
                o.add(k.getOriginalExecuteStatus().getValue());
                o.add(CommonUtils.getBooleanStringValue(k.getOriginalDeleteStatus()));
            });
            dataSaveService.updateAndCheckResult(IDataSaveService.Constants.CONTROL_PLAN_EXECUTE_RECORD_E_UPDATE, needUpdateRecords, (k, o) -> {
                o.add(k.getRelateRecordId());
                o.add(k.getOriginalRecordId());
                o.add(k.getId());
            });
            // 撤销需要操作占后额度
            ControlRequestUpdateRecordManager instanceByRequestId = ControlRequestUpdateRecordManager.getInstanceByRequestId(requestId);
            // Only delete-type requests give amounts back to the executeplan table; originals are
            // looked up among the trace records of the affected bills.
            if (instanceByRequestId.getControlRequestUpdateInfo().getPlanExecuteOpType().isDelete()) {
                Map<Long, PlanExecuteRecord> executeRecordMap = controlTraceRecordListMap.values().stream()
                        .flatMap(Collection::stream).filter(Objects::nonNull)
                        .collect(Collectors.toMap(PlanExecuteRecord::getId, Function.identity(), (a, b) -> a));
                Map<String, List<Map.Entry<Long, AtomicReference<BigDecimal>>>> sqlMap = getSqlMap(executeRecordMap, controlUpdateInfo);

                sqlMap.forEach((sql, releaseEntryList) -> {
                    // 更新执行单额度
                    dataSaveService.updateAndCheckResult(() -> sql, releaseEntryList, (k, o) -> {
                        o.add(k.getValue().get());
                        o.add(k.getKey());
                        o.add(k.getValue().get());
                    });
                });
            }

            // 合并更新信息. 会增加更新信息,把重算到的报表数据一并加入到更新列表
            List<ControlAmountCache.AmountInfo> amountInfoList = mergeRelateDiffAmountInfo(controlUpdateInfo, null);
            ControlRequestUpdateRecordManager.updateConsumed(requestId);
            // 更新编制数据
            dataSaveService.updateAndCheckResult(IDataSaveService.Constants.CONTROL_OCCUPY_CONFIRM_REPORT_DATA_UPDATE, amountInfoList, (k, o) -> {
                // Binds the lock diff and the actual diff, each a second time, then the report
                // data id.
                o.add(k.getLockDiffAmt());
                o.add(k.getActDiffAmt());
                o.add(k.getLockDiffAmt());
                o.add(k.getActDiffAmt());
                o.add(k.getReportDataId());
            });
        } catch (UpdateException e) {
            logger.info("更新失败，sql:{},参数：{},影响的行数：{},异常信息：{}", e.getSql(), Arrays.asList(e.getParams()), e.getUpdateCount(), e.getMessage(), e);
            throw e;
        }
    }


    /**
     * 获取释放类执行记录需要释放的金额，按原始记录id汇总
     *
     * @param controlUpdateInfo 更新信息。
     * @return 合并数据
     */
    private Map<Long, AtomicReference<BigDecimal>> getReleasedAmtFormUpdateRecords(ControlUpdateInfo controlUpdateInfo) {
        // Sums, per original record id, what release-type records among the saved and updated ones
        // give back to their original. A deleted record adds its actual amount. A record that was
        // holding and is now holding or failed subtracts it. A record that was successful and is
        // not deleted adds it, since subtracting the negated amount is an addition. Example: for
        // original 7, a deleted release of 40 plus a successful one of 10 gives 50; a holding one
        // of 15 now failed gives -15.
        List<PlanExecuteRecord> allPlanExecuteRecordList = new ArrayList<>(controlUpdateInfo.getSavePlanExecuteRecordList());
        allPlanExecuteRecordList.addAll(controlUpdateInfo.getUpdatePlanExecuteRecordList());
        Map<Long, AtomicReference<BigDecimal>> releasedAmtMap = new HashMap<>();
        for (PlanExecuteRecord planExecuteRecord : allPlanExecuteRecordList) {
            PlanExecuteOpType executeOpType = planExecuteRecord.getExecuteOpType();
            // 只处理释放类操作
            if (executeOpType.isRelease()) {
                Long originalRecordId = planExecuteRecord.getOriginalRecordId();
                // Release records without an original id are logged and skipped.
                if (EmptyUtil.isEmpty(originalRecordId)) {
                    logger.warn("执行记录：{}操作类型为：{}，原始记录id为空，为异常记录。。", planExecuteRecord.getRecordNumber(), planExecuteRecord.getExecuteOpType());
                    continue;
                }
                // The entry is created before the branches, so a record matching none of them
                // still leaves a zero amount for its original.
                AtomicReference<BigDecimal> atomicReleaseAmt = releasedAmtMap.computeIfAbsent(originalRecordId, k -> new AtomicReference<>(BigDecimal.ZERO));
                if (planExecuteRecord.getDeleteStatus()) { // 已被删除的记录，累加其金额
                    atomicReleaseAmt.set(atomicReleaseAmt.get().add(planExecuteRecord.getActAmount()));
                    continue;
                }
                // 如果原状态是占用，那么本次需要回退掉原记录的占用
                if (planExecuteRecord.getOriginalExecuteStatus().isHolding() && (planExecuteRecord.getExecuteStatus().isHolding() || planExecuteRecord.getExecuteStatus() == PlanExecuteStatus.FAILURE)) {
                    atomicReleaseAmt.set(atomicReleaseAmt.get().add(planExecuteRecord.getActAmount().negate()));
                    continue;
                }
                // 如果原状态为实占且未删除，那么本次则需要把额度归还回去。
                if (planExecuteRecord.getOriginalExecuteStatus().isSuccess() && !planExecuteRecord.getDeleteStatus()) {
                    atomicReleaseAmt.set(atomicReleaseAmt.get().subtract(planExecuteRecord.getActAmount().negate()));
                }
            }
        }
        return releasedAmtMap;
    }

    /**
     * 获取错误信息
     *
     * @param needUpdateRecords 执行记录
     * @return 错误信息
     */
    private String getErrorMsg(List<PlanExecuteRecord> needUpdateRecords) {
        // Names every given record, joined by commas, as consumed by another thread.
        String collect = needUpdateRecords.stream().map(PlanExecuteRecord::getRecordNumber).collect(Collectors.joining(","));
        return String.format(ResManager.loadKDString("操作失败，执行记录：【%1$s】已经被其他线程消费。",
                "ControlExecuteManagerImpl_1",
                "tmc-fpm-business"), collect);
    }

    /**
     * 执行记录确认
     *
     * @param controlTraceRecordListMap     控制日志
     * @param needConsumerIds               需要消费的记录ID
     * @param reportDataMap                 已经存在的编制数据
     * @param dbRouteKeyGroupRecordIdMap    数据库路由分组后记录id
     * @return 更新信息
     */
    private ControlUpdateInfo doConfirm(Map<String, List<PlanExecuteRecord>> controlTraceRecordListMap, Set<Long> needConsumerIds, Map<Long, ReportData> reportDataMap, Map<String, List<Long>> dbRouteKeyGroupRecordIdMap) {
        // Replays the records to consume in ascending execute date order against an amount cache
        // and collects record and amount changes in a new ControlUpdateInfo. The relate manager
        // shares the cache, the update info, the map of all trace records and reportDataMap, so
        // consumerHoldingAmt and process see each earlier record's effect.
        List<PlanExecuteRecord> waitConsumerRecords = controlTraceRecordListMap.values().stream().flatMap(Collection::stream).filter(p -> needConsumerIds.contains(p.getId())).sorted(Comparator.comparing(PlanExecuteRecord::getExecuteDate)).collect(Collectors.toList());
        // 可以看作是更新信息。
        ControlUpdateInfo controlUpdateInfo = new ControlUpdateInfo();
        // 获取所有的执行记录 转map
        Map<Long, PlanExecuteRecord> executeRecordMap = controlTraceRecordListMap.values().stream().flatMap(Collection::stream).filter(Objects::nonNull).collect(Collectors.toMap(PlanExecuteRecord::getId, Function.identity(), (a, b) -> a));
        // 额度缓存
        ControlAmountCache controlAmountCache = new ControlAmountCache();
        // 关联管理器
        RelateExecutePlanRecordManager relateExecutePlanRecordManager = new RelateExecutePlanRecordManager(controlUpdateInfo, controlAmountCache, executeRecordMap, reportDataMap);
        for (PlanExecuteRecord planExecuteRecord : waitConsumerRecords) {
            // 按数据库路由分组记录id
            List<Long> dbRouteKeyRecordIdList = dbRouteKeyGroupRecordIdMap.computeIfAbsent(planExecuteRecord.getDbRouteKey(), k->new ArrayList<>());
            // Every record is grouped by its route key before the status check, so local
            // transaction records are deleted even for records already consumed.
            dbRouteKeyRecordIdList.add(planExecuteRecord.getId());
            if (planExecuteRecord.getExecuteStatus() != PlanExecuteStatus.WITHHOLDING) {
                logger.info("记录{}已消费", planExecuteRecord);
                continue;
            }
            // Rows registered here become visible to the relate manager through the shared map,
            // with duplicates keeping the first row. The cache is then initialized from the same
            // rows before the holding amount is consumed.
            reportDataMap.putAll(planExecuteRecord.getMatchedReportDataList().stream().filter(Objects::nonNull).collect(Collectors.toMap(ReportData::getId, Function.identity(), (a, b) -> a)));

            // 初始化编制信息 初始化最新的编制信息到内存中
            controlAmountCache.init(planExecuteRecord.getMatchedReportDataList(), planExecuteRecord.getSystemId());
            // 更新预占信息 相当于是实占
            relateExecutePlanRecordManager.consumerHoldingAmt(planExecuteRecord);
            // 更新执行记录
            planExecuteRecord.setExecuteStatus(PlanExecuteStatus.SUCCESSFUL);
            // The record becomes successful with the current date. CANCEL and PRE_OCCUPY_DELETE
            // records are also flagged deleted.
            planExecuteRecord.setExecuteDate(DateUtils.getCurrentDate());
            planExecuteRecord.setDeleteStatus(isNeedFlagDelete(planExecuteRecord));
            controlUpdateInfo.addUpdatePlanExecuteRecord(planExecuteRecord);
            // 记录变更后后处理
            relateExecutePlanRecordManager.process(planExecuteRecord);

        }
        // 添加更新信息
        List<ControlAmountCache.AmountInfo> updateData = controlAmountCache.getUpdateData();
        // Amount changes gathered in the cache are copied into the update info after all records
        // have been replayed.
        updateData.forEach(controlUpdateInfo::addUpdateAmountInfo);
        return controlUpdateInfo;

    }

    /**
     * 获取控制日志
     *
     * @param planExecuteRecordList 执行记录
     * @return 控制日志
     */
    private Map<String, List<PlanExecuteRecord>> getControlTraceMap(List<PlanExecuteRecord> planExecuteRecordList) {
        // Loads execute records once per distinct system and bill pair. The key joins the system
        // id and bill id with an underscore, so system 10 and bill 2001 give "10_2001".
        Map<String, List<PlanExecuteRecord>> controlTraceRecordListMap = new HashMap<>(planExecuteRecordList.size());
        for (PlanExecuteRecord planExecuteRecord : planExecuteRecordList) {
            Long systemId = planExecuteRecord.getSystemId();
            BillBizInfo billBizInfo = planExecuteRecord.getBillBizInfo();
            String billSystemKey = String.join("_", systemId.toString(), billBizInfo.getBillId().toString());
            // Null trace infos, null record lists and null records are skipped while flattening.
            controlTraceRecordListMap.computeIfAbsent(billSystemKey, (key) -> controlTraceService.getControlTraceInfo(billBizInfo, systemId).stream()
                    .filter(Objects::nonNull).map(ControlTraceInfo::getExecuteRecordList)
                    .filter(Objects::nonNull)
                    .flatMap(Collection::stream)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList()));
        }
        return controlTraceRecordListMap;
    }

    /**
     * 是否需要删除标记
     *
     * @param planExecuteRecord 执行记录
     * @return 是否需要
     */
    private boolean isNeedFlagDelete(PlanExecuteRecord planExecuteRecord) {
        // Only CANCEL and PRE_OCCUPY_DELETE set the deleted flag; every other op type returns
        // false.
        if (planExecuteRecord.getExecuteOpType() == PlanExecuteOpType.CANCEL) {
            return true;
        }
        if (planExecuteRecord.getExecuteOpType() == PlanExecuteOpType.PRE_OCCUPY_DELETE) {
            return true;
        }
        return false;
    }


    /**
     * 填充需要消费的记录id
     *
     * @param planExecuteRecordList 需要填充的记录
     * @param needConsumerIds 需要消费的id
     */
    private void fillTraceIdAndNeedSearchInfo(List<PlanExecuteRecord> planExecuteRecordList, Set<Long> needConsumerIds) {
        // Collects the ids to consume: each withholding record plus the records listed as waiting
        // on it. The set drops duplicates when several records name the same waiting record.
        for (PlanExecuteRecord planExecuteRecord : planExecuteRecordList) {
            if (planExecuteRecord.getExecuteStatus() != PlanExecuteStatus.WITHHOLDING) {
                continue;
            }
            needConsumerIds.add(planExecuteRecord.getId());
            // 填充
            List<WaitConsumeInfo> waitConsumeInfoList = planExecuteRecord.getWaitConsumeInfoList();
            if (EmptyUtil.isEmpty(waitConsumeInfoList)) {
                continue;
            }
            needConsumerIds.addAll(
                    waitConsumeInfoList.stream().map(WaitConsumeInfo::getWaitConsumeRecordId).collect(Collectors.toSet()));

        }
    }


    /**
     * Undoes holding records instead of confirming them. Unlike commit, the requested ids are used
     * directly with no wait-consume expansion, and no local transaction cleanup is registered.
     * Failures are logged at error level before being rethrown.
     */
    @Override
    public void rollback(List<Long> recordIdList) {
        List<PlanExecuteRecord> planExecuteRecordList = controlRepository.loadPlanExecuteRecords(recordIdList);
        planExecuteRecordList = planExecuteRecordList.stream().filter(p -> !p.getDeleteStatus()).filter(p -> p.getExecuteStatus().isHolding()).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(planExecuteRecordList)) {
            return;
        }
        try {

            // As in commit, only the first remaining record's request id is used.
            Long requestId = planExecuteRecordList.get(0).getRequestId();
            // 设置执行记录到上下文
            ControlBotpUpperHolder.set(planExecuteRecordList);
            try {
                Map<String, List<PlanExecuteRecord>> controlTraceRecordListMap = getControlTraceMap(planExecuteRecordList);
                Map<Long, ReportData> reportDataMap = new HashMap<>(64);
                // The full requested id list is passed as the consume filter, not only the ids
                // kept by the filter above.
                ControlUpdateInfo controlUpdateInfo = doRollBack(controlTraceRecordListMap, recordIdList, reportDataMap);
                // 日志、更新数据
                logger.info("ControlUpdateInfo: {}", controlUpdateInfo);
                try (TXHandle h = TX.requiresNew()) {
                    try {
                        // 开启新的事务进行数据更新
                        rollBackBatchUpdateData(controlUpdateInfo, requestId);
                    } catch (Exception e) {
                        h.markRollback();
                        throw e;
                    }
                }
            } catch (Exception e1) {
                logger.error(e1.getMessage(), e1);
                throw e1;
            }
        } finally {
            ControlBotpUpperHolder.clean();
        }
    }

    /**
     * Runs the same replay as doConfirm but with the rollback relate manager. Each withholding
     * record ends as FAILURE rather than SUCCESSFUL, and no route key grouping is collected.
     */
    private ControlUpdateInfo doRollBack(Map<String, List<PlanExecuteRecord>> controlTraceRecordListMap, List<Long> needConsumerIds, Map<Long, ReportData> reportDataMap) {
        List<PlanExecuteRecord> waitConsumerRecords = controlTraceRecordListMap.values().stream().flatMap(Collection::stream)
                .filter(p -> needConsumerIds.contains(p.getId())).sorted(Comparator.comparing(PlanExecuteRecord::getExecuteDate)).collect(Collectors.toList());
        // 可以看作是更新信息。
        ControlUpdateInfo controlUpdateInfo = new ControlUpdateInfo();
        // 获取所有的执行记录 转map
        Map<Long, PlanExecuteRecord> executeRecordMap = controlTraceRecordListMap.values().stream().flatMap(Collection::stream).filter(Objects::nonNull).collect(Collectors.toMap(PlanExecuteRecord::getId, Function.identity(), (a, b) -> a));
        // 额度缓存
        ControlAmountCache controlAmountCache = new ControlAmountCache();
        // 关联管理器
        RelateExecutePlanRecordManager relateExecutePlanRecordManager = new RollBackRelateExecutePlanRecordManager(controlUpdateInfo, controlAmountCache, executeRecordMap, reportDataMap);
        for (PlanExecuteRecord planExecuteRecord : waitConsumerRecords) {
            if (planExecuteRecord.getExecuteStatus() != PlanExecuteStatus.WITHHOLDING) {
                logger.info("记录{}已消费", planExecuteRecord);
                continue;
            }
            reportDataMap.putAll(planExecuteRecord.getMatchedReportDataList().stream().filter(Objects::nonNull).collect(Collectors.toMap(ReportData::getId, Function.identity(), (a, b) -> a)));

            // 初始化编制信息 初始化最新的编制信息到内存中
            controlAmountCache.init(planExecuteRecord.getMatchedReportDataList(), planExecuteRecord.getSystemId());
            // 处理预占信息
            relateExecutePlanRecordManager.consumerHoldingAmt(planExecuteRecord);
            // 更新执行记录
            planExecuteRecord.setExecuteStatus(PlanExecuteStatus.FAILURE);
            planExecuteRecord.setExecuteDate(DateUtils.getCurrentDate());
            // The same delete rule as in commit: only CANCEL and PRE_OCCUPY_DELETE records are
            // flagged deleted.
            planExecuteRecord.setDeleteStatus(isNeedFlagDelete(planExecuteRecord));
            controlUpdateInfo.addUpdatePlanExecuteRecord(planExecuteRecord);
            // 记录变更后后处理
            relateExecutePlanRecordManager.process(planExecuteRecord);

        }
        // 添加更新信息
        List<ControlAmountCache.AmountInfo> updateData = controlAmountCache.getUpdateData();
        updateData.forEach(controlUpdateInfo::addUpdateAmountInfo);
        return controlUpdateInfo;
    }

    /**
     * 回退时批量更新数据
     *
     * @param controlUpdateInfo 更新信息
     * @param requestId          请求id
     */
    private void rollBackBatchUpdateData(ControlUpdateInfo controlUpdateInfo, Long requestId) {
        // 执行记录
        List<PlanExecuteRecord> needUpdateRecords = controlUpdateInfo.getUpdatePlanExecuteRecordList();
        // 获取执行单额度信息
        Map<Long, AtomicReference<BigDecimal>> releasedAmtFormUpdateRecords = getReleasedAmtFormUpdateRecords(controlUpdateInfo);
        // Release amounts are sorted by original record id, so the batch updates executeplan rows
        // in ascending id order.
        List<Map.Entry<Long, AtomicReference<BigDecimal>>> releaseEntryList = releasedAmtFormUpdateRecords.entrySet().stream().sorted(Comparator.comparing(Map.Entry::getKey)).collect(Collectors.toList());
        try {
            dataSaveService.updateAndCheckResult(IDataSaveService.Constants.CONTROL_PLAN_EXECUTE_RECORD_UPDATE, needUpdateRecords, (k, o) -> {
                o.add(CommonUtils.getBooleanStringValue(k.getDeleteStatus()));
                o.add(k.getExecuteStatus().getValue());
                o.add(k.getAclRemainAmt());
                o.add(k.getId());
                o.add(k.getOriginalExecuteStatus().getValue());
                o.add(CommonUtils.getBooleanStringValue(k.getOriginalDeleteStatus()));
            });
            dataSaveService.updateAndCheckResult(IDataSaveService.Constants.CONTROL_PLAN_EXECUTE_RECORD_E_UPDATE, needUpdateRecords, (k, o) -> {
                o.add(k.getRelateRecordId());
                o.add(k.getOriginalRecordId());
                o.add(k.getId());
            });
            // Subtracts the computed amount from freleasedamt matched by id alone, with no guard
            // on the resulting balance.
            dataSaveService.updateAndCheckResult(() -> "update t_fpm_executeplan set freleasedamt=freleasedamt-? where fid=? ", releaseEntryList, (k, o) -> {
                o.add(k.getValue().get());
                o.add(k.getKey());
            });


            //  合并更新信息. 会增加更新信息,把重算到的报表数据一并加入到更新列表
            List<ControlAmountCache.AmountInfo> amountInfoList = mergeRelateDiffAmountInfo(controlUpdateInfo, null);
            // The request record is marked deleted inside the current transaction rather than a
            // new one, and only when the instance exists.
            ControlRequestUpdateRecordManager instanceByRequestId = ControlRequestUpdateRecordManager.getInstanceByRequestId(requestId);
            if(EmptyUtil.isNoEmpty(instanceByRequestId)){
                instanceByRequestId.updateControlRequestToDeleteNotNewTransaction();
            }
            // 更新编制数据
            dataSaveService.updateAndCheckResult(IDataSaveService.Constants.CONTROL_ROLLBACK_REPORT_DATA_UPDATE, amountInfoList, (k, o) -> {
                // Binds the lock diff, the actual diff and the report data id.
                o.add(k.getLockDiffAmt());
                o.add(k.getActDiffAmt());
                o.add(k.getReportDataId());
            });


        } catch (UpdateException e) {
            // Any failing update in this method is reported as all affected records having been
            // consumed by another thread.
            logger.error(e.getMessage(), e);
            String errorMsg = getErrorMsg(needUpdateRecords);
            throw new KDBizException(errorMsg);
        }
    }


    /**
     * 处理器链路调用
     *
     * @param controlContext           控制上下文
     * @param controlExecuteParamList 参数列表
     */
    private void invokeControlParamProcessor(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList) {
        // When no default processors are registered, the context's own processors do not run
        // either.
        if (EmptyUtil.isEmpty(controlExecuteParamPostProcessorList)) {
            return;
        }
        List<IControlExecuteParamPostProcessor> list = new ArrayList<>(controlExecuteParamPostProcessorList);
        list.addAll(controlContext.getControlExecuteParamPostProcessorList());
        // List.sort is stable, so processors with equal order keep the defaults first, in
        // registration order, followed by the context's processors.
        list.sort(Comparator.comparing(IControlExecuteParamPostProcessor::getOrder));

        // Each processor receives the same context and list and changes them in place.
        for (IControlExecuteParamPostProcessor controlExecuteParamPostProcessor : list) {
            controlExecuteParamPostProcessor.postProcess(controlContext, controlExecuteParamList);
        }
    }


    /**
     * 注册控制参数处理器
     *
     * @param controlExecuteParamPostProcessor 处理器
     */
    public void registerControlParamProcessor(IControlExecuteParamPostProcessor controlExecuteParamPostProcessor) {
        // Duplicates are detected with contains, which compares by equals.
        if (!controlExecuteParamPostProcessorList.contains(controlExecuteParamPostProcessor)) {
            this.controlExecuteParamPostProcessorList.add(controlExecuteParamPostProcessor);
        }
    }


    /**
     * Registers twelve default processors. Their run order comes from getOrder; registration order
     * only breaks ties.
     */
    private void registerDefault() {
        // 默认支持的处理器列表
        registerControlParamProcessor(new ControlTimeCheckProcessor());
        registerControlParamProcessor(new RequestIdTimeOutMakDeletePostProcessor());
        registerControlParamProcessor(new ControlContextFillBackPostProcessor());
        registerControlParamProcessor(new MatchFieldRelateMergeKeyPostProcessor());
        registerControlParamProcessor(new ControlExecuteParamPostProcessorImpl());
        registerControlParamProcessor(new ZeroFilterPostProcessor());
        registerControlParamProcessor(new SubjectCheckPostProcessorImpl());
        registerControlParamProcessor(new ReportOrgEnableDatePostProcessor());
        registerControlParamProcessor(new MultiSourceInfoPostProcessor());
        registerControlParamProcessor(new ControlTraceIdProcessPostProcessor());
        registerControlParamProcessor(new ControlTraceFillBackProcessor());
        registerControlParamProcessor(new BizCurrencyFillBackPostProcessor());
    }


}
