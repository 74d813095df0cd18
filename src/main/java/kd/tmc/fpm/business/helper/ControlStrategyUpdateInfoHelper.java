/*
 * Records this request's execution amounts for concurrent plan control and attaches a record
 * manager to the ControlContext. It then uses that manager to decide whether control strategies
 * must be checked again and to merge earlier concurrent requests' amounts into the context's
 * report data. insertControlUpdateInfoAndFillBackRequestId has to run first, because it sets the
 * requestId and the ControlRequestUpdateRecordManager that needReCheck and
 * fillBackConcurrentAmountInfo read back from the context. fillBackConcurrentAmountInfo adds the
 * earlier requests' lock and fact amounts as concurrent amounts. It then overwrites amounts from
 * the concurrent data set and recalculates the related report data.
 */
package kd.tmc.fpm.business.helper;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.ControlRequestUpdateInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.service.IRelateReportDataManager;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.impl.ControlRequestUpdateRecordManager;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

public class ControlStrategyUpdateInfoHelper {

    private static final Log logger = LogFactory.getLog(ControlStrategyUpdateInfoHelper.class);


    /**
     * Delegates with searchPre set to true, so the context always gets the manager that is looked
     * up by requestId.
     */
    public static void insertControlUpdateInfoAndFillBackRequestId(ControlContext controlContext) {
        ControlStrategyUpdateInfoHelper.insertControlUpdateInfoAndFillBackRequestId(controlContext, true);
    }

    /**
     * 记录本次并发操作行为，获取本次并发操作的requestId
     *
     * @param controlContext
     */
    public static void insertControlUpdateInfoAndFillBackRequestId(ControlContext controlContext, boolean searchPre) {
        ControlRequestUpdateInfo controlRequestUpdateInfo = ControlRequestUpdateInfo.newInstance(controlContext.getPlanExecuteOpType());
        PlanExecuteOpType planExecuteOpType = controlContext.getPlanExecuteOpType();
        // 正向操作时记录执行金额
        if (planExecuteOpType.isPositiveOp()) {
            // Only positive operations record amounts; any other operation registers an update
            // info that carries no amounts.
            fillControlUpdateInfo(controlContext, controlRequestUpdateInfo);
        }
        // getInstance is called on every path, but when searchPre is true its result is replaced
        // by the lookup below.
        ControlRequestUpdateRecordManager instance = ControlRequestUpdateRecordManager.getInstance(controlRequestUpdateInfo);
        Long requestId = controlRequestUpdateInfo.getRequestId();
        // The requestId is stored in the context before the lookup; later steps read it from
        // there, including needReCheck's log lines.
        controlContext.setRequestId(requestId);
        if (searchPre){
            // The lookup passes both this request's id and the context's current minimum
            // requestId.
            instance = ControlRequestUpdateRecordManager.getInstanceByRequestId(requestId,controlContext.getCurrentMinRequestId());
        }
        controlContext.setControlRequestUpdateRecordManager(instance);
    }

    /**
     * Walks every execute param that has matched report data, and skips those whose matched list
     * is empty. Each matched report data converts the param's executeActAmount through
     * getReportActAmount, and the result is keyed by report data id and report id. Occupy
     * operations add it as a lock amount and all other operations add it as a fact amount.
     */
    private static void fillControlUpdateInfo(ControlContext controlContext, ControlRequestUpdateInfo controlRequestUpdateInfo) {
        PlanExecuteOpType planExecuteOpType = controlContext.getPlanExecuteOpType();
        // 占用记为锁定执行金额，其余记为实际执行金额
        for (ControlExecuteParam controlExecuteParam : controlContext.getControlExecuteParamList()) {
            List<ReportData> matchedReportDataList = controlExecuteParam.getMatchedReportDataList();
            if (EmptyUtil.isEmpty(matchedReportDataList)) {
                continue;
            }
            BigDecimal executeActAmount = controlExecuteParam.getExecuteActAmount();
            for (ReportData reportData : matchedReportDataList) {
                // The same executeActAmount goes to every matched report data of the param, and
                // each report data derives its own amount from it.
                BigDecimal reportActAmount = reportData.getReportActAmount(executeActAmount);
                Long reportDataId = reportData.getId();
                Long reportId = reportData.getReportId();
                if (planExecuteOpType.isOccupy()) {
                    controlRequestUpdateInfo.addLockExecuteAmt(reportDataId, reportId, reportActAmount);
                } else {
                    controlRequestUpdateInfo.addFactExecuteAmt(reportDataId, reportId, reportActAmount);
                }
            }
        }
    }

    /**
     * Needs the manager that insertControlUpdateInfoAndFillBackRequestId put on the context. Each
     * distinct param updates its related report data through a shared consumer and then
     * recalculates that data.
     */
    public static void fillBackConcurrentAmountInfo(ControlContext controlContext) {
        List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();
        IRelateReportDataManager relateReportDataManager = controlContext.getRelateReportDataManager();
        ControlRequestUpdateRecordManager controlRequestUpdateRecordManager = controlContext.getControlRequestUpdateRecordManager();
        List<ControlRequestUpdateInfo> preControlRequestUpdateInfoList = controlRequestUpdateRecordManager.getPreControlRequestUpdateInfoList();
        List<ReportData> concurrentReportDataList = controlRequestUpdateRecordManager.getConcurrentReportDataList();
        //按id去重，相同id保留第一个
        Map<Long,ReportData> concurrentReportDataMap =
                concurrentReportDataList.stream().collect(Collectors.toMap(ReportData::getId, Function.identity(), (a, b) -> a));
        logger.info("当前requestId:{}存在并发控制，前面并发对象:{},并发数据集:{}", controlContext.getRequestId(), preControlRequestUpdateInfoList, concurrentReportDataList);

        // The consumer keeps one set of visited ids across the whole loop, so a report data id
        // that appears in several params' related lists is adjusted only once.
        Consumer<ReportData> consumer = updateReportDataConsumer(concurrentReportDataMap, preControlRequestUpdateInfoList);
        Set<String> mergeKeys = new HashSet<>(128);
        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            String mergeKey = controlExecuteParam.getMergeKey();
            // The merge key is the mergeKey followed by the report type id. For example, mergeKey
            // "A" with type 5 gives "A5", and a later param that builds "A5" is skipped. Params
            // with an empty mergeKey are always processed.
            if (EmptyUtil.isNoEmpty(mergeKey)) {
                mergeKey = String.join("", mergeKey, controlExecuteParam.getReportTypeId().toString());
            }
            if (EmptyUtil.isNoEmpty(mergeKey) && !mergeKeys.add(mergeKey)) {
                //与前面的校验方案相同，不需要关联处理。
                continue;
            }
            List<ReportData> relateReportDataList = controlExecuteParam.getRelateReportDataList();
            relateReportDataList.forEach(rd -> consumer.accept(rd));
            // Recalculation runs for every processed param, even when the consumer skipped all of
            // its items because their ids were already seen.
            relateReportDataManager.reCalculateRelateDataByDAGAndCompletionIndex(relateReportDataList);
        }

    }


    /**
     * Builds the per-report-data update. Only the first item seen for an id is changed. Every
     * earlier request's amounts for that id are added to it. If the concurrent data set holds the
     * same id, that entry's lock, hold-lock, actual and hold-actual amounts then replace the
     * item's own values.
     */
    private static Consumer<ReportData> updateReportDataConsumer(Map<Long, ReportData> concurrentReportDataMap, List<ControlRequestUpdateInfo> preControlRequestUpdateInfoList) {
        Set<Long> dataIds = new HashSet<>(concurrentReportDataMap.size());
        return reportData -> {
            Long reportDataId = reportData.getId();
            if (!dataIds.add(reportDataId)) {
                return;
            }
            // Both the lock and the fact amount of each earlier request are added through
            // addConcurrentAmt.
            preControlRequestUpdateInfoList.stream().forEach(info -> updateAmount(info, reportData));
            ReportData updatedReportData = concurrentReportDataMap.get(reportDataId);
            // An id missing from the concurrent data set keeps its own amounts and receives only
            // the added concurrent amounts.
            if (Objects.isNull(updatedReportData)) {
                return;
            }
            reportData.setLockAmt(updatedReportData.getLockAmt());
            reportData.setHoldLockAmt(updatedReportData.getHoldLockAmt());

            reportData.setActAmt(updatedReportData.getActAmt());
            reportData.setHoldActAmt(updatedReportData.getHoldActAmt());
        };
    }

    private static void updateAmount(ControlRequestUpdateInfo controlRequestUpdateInfo, ReportData reportData) {
        reportData.addConcurrentAmt(controlRequestUpdateInfo.getLockExecuteAmt(reportData.getId()));
        reportData.addConcurrentAmt(controlRequestUpdateInfo.getFactExecuteAmt(reportData.getId()));
    }


    /**
     * 判断是否需要再次校验控制策略。<br>
     * 存在并发数据集时需要再次校验；前面没有并发请求时不需要；
     * 否则当本次匹配或关联的编制数据与前面并发请求更改过的编制数据有交集时需要再次校验。
     *
     * @param controlContext
     * @return
     */
    public static boolean needReCheck(ControlContext controlContext) {
        // Gathers every report data id that earlier requests changed. It then removes this
        // request's matched and related ids from a copy of that set, and returns true at the first
        // removal.
        Long requestId = controlContext.getRequestId();
        ControlRequestUpdateRecordManager controlRequestUpdateRecordManager = controlContext.getControlRequestUpdateRecordManager();
        List<ControlRequestUpdateInfo> preControlRequestUpdateInfoList = controlRequestUpdateRecordManager.getPreControlRequestUpdateInfoList();
        List<ReportData> concurrentReportDataList = controlRequestUpdateRecordManager.getConcurrentReportDataList();
        if (EmptyUtil.isNoEmpty(concurrentReportDataList)){
            logger.info("当前请求：{} 存在并发数据集，需要再次检查控制策略。。。",requestId);
            //前面的请求对当前请求的数据产生了影响，必须需要运行一次再次校验。
            return true;
        }
        if (EmptyUtil.isEmpty(preControlRequestUpdateInfoList)) {
            logger.info("当前请求：{} 前不存在并发请求，不需要再次校验控制策略。。。",requestId);
            return false;
        }
        Set<Long> reportDataIds = preControlRequestUpdateInfoList.stream().map(ControlRequestUpdateInfo::getReportDataIds).flatMap(Collection::stream).collect(Collectors.toSet());
        // The copy only shrinks, so a size that differs from the original means an overlap. For
        // example, earlier ids {1,2,3} and matched ids {3,4} leave {1,2}; the size drops from 3 to
        // 2, and the method returns true.
        Set<Long> waitDeleteReportIds = new HashSet<>(reportDataIds);
        Set<String> mergeKeys = new HashSet<>(64);
        for (ControlExecuteParam controlExecuteParam : controlContext.getControlExecuteParamList()) {
            String mergeKey = controlExecuteParam.getMergeKey();
            // The set is filled with each processed param's uniqueId below, so a param is skipped
            // only when its non-empty mergeKey equals the uniqueId of an earlier param.
            if (EmptyUtil.isNoEmpty(mergeKey) && mergeKeys.contains(mergeKey)) {
                //与前面的校验方案相同，不需要验证
                continue;
            }
            List<ReportData> matchedReportDataList = controlExecuteParam.getMatchedReportDataList();
            waitDeleteReportIds.removeAll(matchedReportDataList.stream().map(ReportData::getId).collect(Collectors.toSet()));
            if (waitDeleteReportIds.size() != reportDataIds.size()) {
                //前期请求的编制数据与现阶段请求的编制对象一样
                logger.info("当前请求：{} 前存在并发请求，且存在匹配到相同的编制数据，需要进行重新校验控制策略。。",requestId);
                return true;
            }
            List<ReportData> relateReportDataList = controlExecuteParam.getRelateReportDataList();
            waitDeleteReportIds.removeAll(relateReportDataList.stream().map(ReportData::getId).collect(Collectors.toSet()));
            if (waitDeleteReportIds.size() != reportDataIds.size()) {
                //前期请求的编制数据与现阶段请求关联的编制对象一样
                logger.info("当前请求：{} 前存在并发请求，且存在匹配到相同的关联的编制数据，需要进行重新校验控制策略。。",requestId);
                return true;
            }
            mergeKeys.add(controlExecuteParam.getUniqueId());
        }

        // Reached only when no processed param matched or related any report data id changed by an
        // earlier request.
        return false;
    }
}
