/*
 * Checks that plan amounts agree with control-side execution for a fund plan system. For each
 * period in the inspection range, it reads control records in batches. It maps each record onto
 * the called report data it matched, and accumulates expected lock and actual amounts in a
 * ControlAmountCache. It then compares those amounts one report at a time through a chain of
 * bottom, related and packaging handlers. After all periods, a summary-level handler runs once
 * over the whole log. Any exception info collected in the log turns the run into EXCEPTION with a
 * PENDING repair result, which the base class then uses to notify staff.
 */
package kd.tmc.fpm.business.mvc.service.inspection.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.InspectionExecResult;
import kd.tmc.fpm.business.domain.enums.InspectionRepairResult;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.inspection.AmtConsistencyExecRecord;
import kd.tmc.fpm.business.domain.model.inspection.BatchDataSet;
import kd.tmc.fpm.business.domain.model.inspection.InspectDateRange;
import kd.tmc.fpm.business.domain.model.inspection.InspectQueryParam;
import kd.tmc.fpm.business.domain.model.inspection.log.AmtConsistencyLog;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.service.inspection.compare.BottomCompareHandler;
import kd.tmc.fpm.business.mvc.service.inspection.compare.DataPackageHandler;
import kd.tmc.fpm.business.mvc.service.inspection.compare.InspectChainContext;
import kd.tmc.fpm.business.mvc.service.inspection.compare.InspectHandlerChain;
import kd.tmc.fpm.business.mvc.service.inspection.compare.RelateCompareHandler;
import kd.tmc.fpm.business.mvc.service.inspection.compare.SumPlanCompareHandler;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.query.IInspectDataQueryService;
import kd.tmc.fpm.business.mvc.service.inspection.query.impl.AmountConsistencyQueryService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

import org.apache.commons.collections.CollectionUtils;

/**
 * 金额一致性执行服务。
 */
public class AmountConsistencyInspectService extends AbstractDataInspectService<AmtConsistencyLog> {

    private final Log logger = LogFactory.getLog(AmountConsistencyInspectService.class);

    private final IReportDataQueryService reportDataQueryService =
            FpmServiceFactory.getBizService(IReportDataQueryService.class);

    private final IInspectDataQueryService<AmtConsistencyExecRecord> inspectDataQueryService = new AmountConsistencyQueryService();

    /**
     * A single summary handler per service instance; it runs once per doDataInspect, after all
     * periods.
     */
    private final SumPlanCompareHandler sumPlanCompareHandler = new SumPlanCompareHandler();

    public AmountConsistencyInspectService(InspectContext inspectContext) {
        super(inspectContext);
    }

    /**
     * 执行巡检主方法：
     * 1、按控制侧单据数据计算被调报表数据的额度；
     * 2、比较底层栏目和明细数的等额关系；
     * 3、比较关联栏目和明细数的等额关系；
     * 4、汇总层分别比较控制侧和表内侧的金额；
     *
     * @param amtConsistencyLog amtConsisLog
     */
    @Override
    protected void doDataInspect(AmtConsistencyLog amtConsistencyLog) {
        // 比较时间点为开始执行巡检的时候
        Date createTime = new Date();
        logger.info("[AmountConsistencyInspectService] >>>>> Start Executing Amount Consistency Inspection, Start Date:[{}]", createTime);
        // The createTime captured above is passed to every period's query, so all periods are read
        // against the same point in time.
        InspectDateRange inspectDateRange = inspectContext.getInspectDateRange();
        Set<Long> allPeriodMemberIdList = inspectDateRange.getAllPeriodMemberIdList();
        // An empty period set returns at once. This skips the summary comparison and the exception
        // marking, so the log keeps SUCCESS.
        if (EmptyUtil.isEmpty(allPeriodMemberIdList)) {
            return;
        }
        // 核对单元为巡检范围内的组织
        List<OrgMember> orgMemberList = getOrgMemberList();
        // These are the ids of the orgs in the inspection scope, or of every org when the scope is
        // empty. The same list filters the query for every period.
        List<Long> orgIdList = orgMemberList.stream().map(DimMember::getId).collect(Collectors.toList());

        for (Long periodId : allPeriodMemberIdList) {
            // 分批查询控制数据
            try (BatchDataSet<AmtConsistencyExecRecord> batchDataSet = inspectDataQueryService.query(inspectContext,
                    new InspectQueryParam().addParam("reportOrgId", orgIdList)
                            .addParam("reportPeriodId", periodId)
                            .addParam("createTime", createTime))) {
                // A fresh cache per period keeps amounts of different periods from being mixed
                // into one comparison.
                ControlAmountCache controlAmountCache = new ControlAmountCache();
                // All batches are folded into the cache before any comparison starts. An amount
                // whose records span several batches is therefore complete when compared.
                while (batchDataSet.hasNext()) {
                    List<AmtConsistencyExecRecord> batchData = batchDataSet.getBatchData();
                    // 更新额度缓存
                    updateControlAmountCache(batchData, controlAmountCache);
                }
                // 根据被调报表id进行分组，每一组进行一次比较
                Map<Long, List<ControlAmountCache.AmountInfo>> reportAmountMap =
                        controlAmountCache.getAllData().stream().collect(Collectors.groupingBy(ControlAmountCache.AmountInfo::getReportId));
                logger.info("[AmountConsistencyInspectService] >>>>> Grouping by reportId, reportAmountMap Size:[{}]", reportAmountMap.size());
                // Each called report gets its own handler chain run, containing only the amount
                // infos whose report id matches.
                for (Map.Entry<Long, List<ControlAmountCache.AmountInfo>> entry : reportAmountMap.entrySet()) {
                    List<ControlAmountCache.AmountInfo> amountInfoList = entry.getValue();
                    Long reportId = entry.getKey();
                    doInspect(amountInfoList, amtConsistencyLog, reportId);
                }
            }
        }

        // 汇总层比较
        this.sumPlanCompareHandler.doHandle(amtConsistencyLog, inspectContext);

        // Exception info may come from the per-report handlers or the summary handler. Any entry
        // at all flips the result and leaves repair pending.
        if (CollectionUtils.isNotEmpty(amtConsistencyLog.getAmtExceptionInfoList())) {
            amtConsistencyLog.setExecResult(InspectionExecResult.EXCEPTION);
            amtConsistencyLog.setInspectionRepairResult(InspectionRepairResult.PENDING);
        }
        logger.info("[AmountConsistencyInspectService] >>>>> Finish Executing Amount Consistency Inspection");
    }


    /**
     * 更新控制侧金额信息
     * 1、只更新会影响额度的单据
     * 2、只更新底层非合计的单据
     */
    private void updateControlAmountCache(List<AmtConsistencyExecRecord> amtConsistencyExecRecordList,
                                          ControlAmountCache controlAmountCache) {
        // 1、筛选出底层非合计的单据
        Dimension subjectDim = inspectContext.getSystem().getMainDimensionByDimType(DimensionType.SUBJECTS);
        // Leaf subject ids are rebuilt for every batch, and contains on this list is a linear scan
        // per record.
        List<Long> leafSubjectMember = subjectDim.getAllDimMemberList()
                .stream().filter(DimMember::isLeaf)
                .map(DimMember::getId)
                .collect(Collectors.toList());
        // removeIf changes the batch list passed in. Records booked on non-leaf (summary) subjects
        // are dropped, so only bottom-level amounts reach the cache.
        amtConsistencyExecRecordList.removeIf(amtConsistencyExecRecord ->
                !leafSubjectMember.contains(amtConsistencyExecRecord.getSubjectMember()));

        // 2、构建被调报表数据缓存，以报表数据id为key
        // 查询被调报表数据ids;
        Set<Long> allReportDataIdSet = amtConsistencyExecRecordList.stream()
                .flatMap(r -> r.getMatchedReportDataIdList().stream())
                .collect(Collectors.toSet());
        // One query loads every report data id matched by any remaining record. If nothing comes
        // back, the cache is left untouched for this batch.
        List<ReportData> reportDataList = getReportData(new ArrayList<>(allReportDataIdSet));
        if (CollectionUtils.isEmpty(reportDataList)) {
            return;
        }
        // Should the query return an id twice, the first report data object is kept.
        Map<Long, ReportData> reportDataMap = reportDataList.stream()
                .collect(Collectors.toMap(ReportData::getId, v -> v, (k1, k2) -> k1));


        // 依次处理控制侧数据映射到被调报表数据（包括本期预占、本期实占）
        Long systemId = inspectContext.getSystem().getId();
        // One record may match several report data; each match is checked and updated on its own.
        for (AmtConsistencyExecRecord amtConsistencyExecRecord : amtConsistencyExecRecordList) {
            List<Long> matchedReportDataIdList = amtConsistencyExecRecord.getMatchedReportDataIdList();
            Long reportOrgId = amtConsistencyExecRecord.getReportOrgId();
            for (Long reportDataId : matchedReportDataIdList) {
                PlanExecuteOpType executeOpType = amtConsistencyExecRecord.getExecuteOpType();
                // 使用被调报表数据进行原币和本位币额度的初始化
                if (!reportDataMap.containsKey(reportDataId)) {
                    // Matched ids missing from the query result are skipped without error.
                    continue;
                }
                ReportData reportData = reportDataMap.get(reportDataId);
                // 当前组织等于被调组织
                if (!Objects.equals(reportOrgId, reportData.getDimValByDimType(DimensionType.ORG))) {
                    // A record counts only toward report data whose org dimension value equals the
                    // record's report org. A record from another org adds nothing to that report
                    // data.
                    continue;
                }
                // The cache is initialised from the stored report data before the update for this
                // pair. init runs for every matching pair, including pairs whose operation type
                // updates no amount below.
                controlAmountCache.init(reportData, systemId);
                // 按被调报表数据换算执行金额
                BigDecimal execAmt = reportData.getReportActAmount(amtConsistencyExecRecord.getActAmount());
                // --------------------处理预占-------------------
                if (executeOpType == PlanExecuteOpType.PRE_OCCUPY_WRITE
                        || executeOpType == PlanExecuteOpType.PRE_OCCUPY_RELEASE) {
                    // PRE_OCCUPY_WRITE and PRE_OCCUPY_RELEASE feed the lock amount, while WRITE,
                    // RELEASE and UPDATE feed the actual amount. PRE_OCCUPY_DELETE and CANCEL
                    // match neither branch, so they change no amount here. For example, a WRITE
                    // record matched to report data A and B of its own org has its actual amount
                    // converted separately by A and by B. Each result is then passed to
                    // updateActAmount under that data's id.
                    controlAmountCache.updateLockAmount(reportData.getId(), execAmt);
                    // --------------------处理实占-------------------
                } else if (executeOpType == PlanExecuteOpType.WRITE
                        || executeOpType == PlanExecuteOpType.RELEASE
                        || executeOpType == PlanExecuteOpType.UPDATE) {
                    controlAmountCache.updateActAmount(reportData.getId(), execAmt);
                }
            }
        }
    }

    /**
     * 比较数据库中的被调报表数据和底层单据控制数据生成的被调报表数据
     *
     * @param amtConsistencyLog amtConsisLog
     */
    private void doInspect(List<ControlAmountCache.AmountInfo> amountInfoList,
                           AmtConsistencyLog amtConsistencyLog,
                           Long reportId) {
        // 控制侧的金额信息，以被调报表数据id为key
        Map<Long, ControlAmountCache.AmountInfo> amountInfoMap = amountInfoList.stream()
                .collect(Collectors.toMap((ControlAmountCache.AmountInfo::getReportDataId), Function.identity(), (a, b) -> a));
        // 被调报表数据id列表
        List<Long> allReportDataIdList = amountInfoList.stream()
                .map(ControlAmountCache.AmountInfo::getReportDataId)
                .collect(Collectors.toList());

        // The report data are queried again for this report only; these stored values are what the
        // handlers compare against the cache amounts. Duplicate report data ids in the amount list
        // keep the first amount info in the map.
        List<ReportData> matchedReportDataList = getReportData(allReportDataIdList);
        logger.info("[AmountConsistencyInspectService] >>>>> matchedReportDataList size:[{}], reportId:[{}]", matchedReportDataList.size(), reportId);
        // The chain context bundles the log to write findings into, the stored report data, the
        // control amounts keyed by report data id, and the system.
        InspectChainContext context = new InspectChainContext(amtConsistencyLog, matchedReportDataList, amountInfoMap, inspectContext.getSystem());
        // A new chain is built for each report, and its handlers run in the order they are added:
        // bottom, then related, then packaging.
        InspectHandlerChain inspectHandlerChain = new InspectHandlerChain();
        inspectHandlerChain
                .addHandler(new BottomCompareHandler())
                .addHandler(new RelateCompareHandler())
                .addHandler(new DataPackageHandler());
        inspectHandlerChain.doHandle(context);
    }

    /**
     * 获取巡检范围内的组织成员，巡检范围为空时取全部组织
     *
     * @return List
     */
    private List<OrgMember> getOrgMemberList() {
        FundPlanSystem system = inspectContext.getSystem();
        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
        // Every member of the org dimension is cast to OrgMember, so a member of another type
        // would throw ClassCastException.
        List<OrgMember> orgMemberList = orgDim.getAllDimMemberList().stream().map(OrgMember.class::cast).filter(orgMember -> {
            // An empty report org scope keeps all orgs; otherwise only members whose id is in the
            // scope remain.
            if (CollectionUtils.isEmpty(inspectContext.getInspectReportOrgScope())) {
                return true;
            } else {
                return inspectContext.getInspectReportOrgScope().contains(orgMember.getId());
            }
        }).collect(Collectors.toList());
        // The filtered list is also stored on the shared context, not only returned.
        inspectContext.setOrgMemberList(orgMemberList);

        return orgMemberList;
    }

    @Override
    protected AmtConsistencyLog getLogInstance() {
        return new AmtConsistencyLog();
    }

    /**
     * 查询被调报表数据
     */
    private List<ReportData> getReportData(List<Long> allReportDataIds) {
        // An empty id list returns an empty list without querying, so callers never issue a query
        // with an empty id filter.
        if (CollectionUtils.isEmpty(allReportDataIds)) {
            return new ArrayList<>(1);
        }
        List<ReportData> reportDataList = reportDataQueryService.queryReportData(t -> {
            t.setIdList(allReportDataIds);
            t.setNeedDimIfValueIsNotEmpty(true);
        });
        return reportDataList;
    }


}
