/*
 * Implements the business service for summary plan records: it loads a record with its single
 * summary report, collects lower-level report data, and builds analysis views of it. It also runs
 * audit and unaudit, which either push lower-level plan data into the nearest upper summary report
 * or, when there is none, rewrite approved amounts downward and mark the whole chain effective.
 * The load paths go loadSumPlanReport, then getSumPlanInfo, then getDownSubReportDataIfNeed, then
 * service.transfer. Audit and unaudit against an upper report run inside a distributed lock named
 * after that report's id. Without an upper report they run inside
 * CommonUtils.processInTransaction. Inner cancel saves its records through its own TXHandle.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IDimensionCombinationQueryService;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.ISyncShrekReportDataService;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.SunReportSumStatus;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.WarpBean;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.MetricHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.DetailEntryReportData;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionCombination;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionVal;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelDetail;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRecord;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRule;
import kd.tmc.fpm.business.domain.model.sumplan.MainEntryReportData;
import kd.tmc.fpm.business.domain.model.sumplan.SumOrCancelPlanReportUpperParam;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigSnapshot;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecordCount;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanUpdateInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.domain.service.ISumPlanService;
import kd.tmc.fpm.business.helper.FpmAsyncCalculateHelper;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportQDTO;
import kd.tmc.fpm.business.mvc.service.IRelateReportDataManager;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.IReportDataBizService;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.mvc.service.SumPlanDataService;
import kd.tmc.fpm.business.mvc.service.control.factory.RelateReportDataManagerFactory;
import kd.tmc.fpm.business.mvc.service.dto.RDBizLoadDto;
import kd.tmc.fpm.business.mvc.service.dto.RecalculateSumPlanAmtParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportQueryParamDTO;
import kd.tmc.fpm.business.service.interior.offset.context.InternalOffsetContext;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetGroupData;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetMessage;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetParam;
import kd.tmc.fpm.business.service.interior.offset.service.datasource.DataSourceHandler;
import kd.tmc.fpm.business.service.sumreport.service.ISummaryConfigService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.business.utils.ReportUtils;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.helper.AmountCurrencyRateHelper;
import kd.tmc.fpm.common.property.SummaryConfigSnapshotProp;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.common.utils.MD5Utils;
import kd.tmc.fpm.common.utils.NumberUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 汇总编制业务服务实现类
 *
 */
public class SumPlanBizServiceImpl implements ISumPlanBizService {

    private static Log logger = LogFactory.getLog(SumPlanBizServiceImpl.class);

    private ISumPlanRepository repository = FpmServiceFactory.getBizService(ISumPlanRepository.class);

    private IReportRepository reportRepository;

    private IReportBizService reportBizService;

    private IDimensionRepository dimensionRepository;

    private IReportService reportService;

    private ISumPlanService service = FpmServiceFactory.getBizService(ISumPlanService.class);

    private IReportDataQueryService dataQueryService;

    private IReportDataBizService reportDataBizService;

    private IDataSaveService dataSaveService;

    private ITemplateRepository templateRepository;

    private IDimensionCombinationQueryService dimensionCombinationQueryService;

    private ISyncShrekReportDataService shrekReportDataService;

    /**
     * Persists a whole SumPlanUpdateInfo in one call; the roll-up in sumReportSumAllData and the
     * recalculation path save through it, while audit and unaudit save through batchSaveOrUpdate
     * instead.
     */
    private SumPlanDataService sumPlanDataService;
    /**
     * Provides the summary parameter config for a report and generates, reads and attaches summary
     * config snapshots.
     */
    private ISummaryConfigService iSummaryConfigService;

    /**
     * Resolves the remaining collaborators from FpmServiceFactory; repository and service come
     * from their field initializers, which run before this body, so all fields are set once
     * construction ends.
     */
    public SumPlanBizServiceImpl() {
        reportRepository = FpmServiceFactory.getBizService(IReportRepository.class);
        reportService = FpmServiceFactory.getBizService(IReportService.class);
        dimensionRepository = FpmServiceFactory.getBizService(IDimensionRepository.class);
        dataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);
        reportDataBizService = FpmServiceFactory.getBizService(IReportDataBizService.class);
        reportBizService = FpmServiceFactory.getBizService(IReportBizService.class);
        dataSaveService = FpmServiceFactory.getBizService(IDataSaveService.class);
        templateRepository = FpmServiceFactory.getBizService(ITemplateRepository.class);
        dimensionCombinationQueryService = FpmServiceFactory.getBizService(IDimensionCombinationQueryService.class);
        shrekReportDataService = FpmServiceFactory.getBizService(ISyncShrekReportDataService.class);
        sumPlanDataService = FpmServiceFactory.getBizService(SumPlanDataService.class);
        iSummaryConfigService = FpmServiceFactory.getBizService(ISummaryConfigService.class);
    }

    /**
     * Returns the bare record from the repository with no reports attached; callers that need the
     * summary report use the three-argument overload or loadWithReport.
     */
    @Override
    public SumPlanRecord load(Long id) {
        SumPlanRecord load = repository.load(id);
        return load;
    }

    /**
     * Builds the full view of one summary record: attaches its report with reference-period data,
     * gathers approval and inner-cancel data, pulls lower-level rows when the template asks for
     * them, then lets the domain service merge everything into the report. Failed sub-steps come
     * back as error results with their messages, while a KDBizException is logged and rethrown.
     */
    @Override
    public FpmOperateResult<SumPlanRecord> load(Long id, FundPlanSystem system, SumPlanHeader sumPlanHeader) {
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(SumPlanBizServiceImpl.class.getSimpleName())) {
            span.addTag("load step1: loadSumPlanRecord");
            SumPlanRecord sumPlanRecord = repository.load(id);
            span.addTag("load step2: getSumPlanReports");
            // Passing true asks the report load for reference-period data; loadWithOutReference is
            // the same flow with false.
            FpmOperateResult<Void> loadSumPlanReportResult = loadSumPlanReport(sumPlanRecord, system, true);
            if (!loadSumPlanReportResult.isSuccess()) {
                return FpmOperateResult.error(loadSumPlanReportResult.getMessageList());
            }
            span.addTag("load step3: getSumPlanInfo");
            SumPlanInfo sumPlanInfo = getSumPlanInfo(sumPlanRecord, sumPlanHeader, system);
            span.addTag("load step4: loadSumConfigBySystem for DIRECT_SUB_LEVEL");
            List<SumPlanReport> sumPlanReportList = sumPlanRecord.getSumPlanReportList();
            // Taking index 0 relies on loadSumPlanReport, which on success sets the list to
            // exactly one report.
            List<ReportData> subReportDataList = getDownSubReportDataIfNeed(sumPlanReportList.get(0), sumPlanRecord.getReportOrg(), system);
            span.addTag("load step6: transfer");
            FpmOperateResult<Void> transferResult = service.transfer(sumPlanInfo, subReportDataList);
            if (!transferResult.isSuccess()) {
                return FpmOperateResult.error(transferResult.getMessageList());
            }
            return FpmOperateResult.success(sumPlanRecord);
        }catch (KDBizException e){
            logger.error(e.getMessage(),e);
            throw e;
        }
    }

    /**
     * Same steps as the three-argument load, except that the summary report is loaded without
     * reference-period data, so the transfer works only on the report's own period data.
     */
    @Override
    public FpmOperateResult<SumPlanRecord> loadWithOutReference(Long id, FundPlanSystem system, SumPlanHeader sumPlanHeader) {
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(SumPlanBizServiceImpl.class.getSimpleName())) {
            span.addTag("load step1: loadSumPlanRecord");
            SumPlanRecord sumPlanRecord = repository.load(id);
            span.addTag("load step2: getSumPlanReports");
            FpmOperateResult<Void> loadSumPlanReportResult = loadSumPlanReport(sumPlanRecord, system, false);
            if (!loadSumPlanReportResult.isSuccess()) {
                return FpmOperateResult.error(loadSumPlanReportResult.getMessageList());
            }
            span.addTag("load step3: getSumPlanInfo");
            SumPlanInfo sumPlanInfo = getSumPlanInfo(sumPlanRecord, sumPlanHeader, system);
            span.addTag("load step4: loadSumConfigBySystem for DIRECT_SUB_LEVEL");
            List<SumPlanReport> sumPlanReportList = sumPlanRecord.getSumPlanReportList();
            List<ReportData> subReportDataList = getDownSubReportDataIfNeed(sumPlanReportList.get(0), sumPlanRecord.getReportOrg(), system);
            span.addTag("load step6: transfer");
            FpmOperateResult<Void> transferResult = service.transfer(sumPlanInfo, subReportDataList);
            if (!transferResult.isSuccess()) {
                return FpmOperateResult.error(transferResult.getMessageList());
            }
            return FpmOperateResult.success(sumPlanRecord);
        }catch (KDBizException e){
            logger.error(e.getMessage(),e);
            throw e;
        }
    }


    /**
     * 获取sumPlanInfo
     *
     * @param sumPlanRecord  汇总记录
     * @param sumPlanHeader  条件参数
     * @param system         体系
     * @return
     */
    private SumPlanInfo getSumPlanInfo(SumPlanRecord sumPlanRecord, SumPlanHeader sumPlanHeader, FundPlanSystem system) {
        // The order matters: getRelationReportData reads the approved-amount record and the
        // inner-cancel list from sumPlanInfo, so both must be set on it before the relation data
        // is computed.
        List<SumPlanReport> sumPlanReportList = sumPlanRecord.getSumPlanReportList();
        Dimension orgDimension = system.getMainDimensionByDimType(DimensionType.ORG);
        // The summary org member is resolved from the system's main ORG dimension by the record's
        // report org id.
        DimMember dimMember = orgDimension.getDimMemberById(sumPlanRecord.getReportOrg());
        SumPlanInfo sumPlanInfo = SumPlanInfo.builder().sumPlanHeader(sumPlanHeader).report(sumPlanReportList.get(0)).sumOrgMember(dimMember).system(system).currencyRateMap(sumPlanRecord.getCurrencyRateMap()).build();
        // Approval data is looked up only while the record's report status is not ENABLE; for an
        // effective record the approved-amount record stays unset.
        if (sumPlanRecord.getReportStatus() != ReportStatus.ENABLE) {
            ApprovedAmountRecord approvedAmountRecord = repository.loadApprovedAmtBySumId(sumPlanRecord.getId());
            sumPlanInfo.setApprovedAmountRecord(approvedAmountRecord);
        }
        List<InnerCancelRecord> innerCancelRecords = getInnerCancelRecords(sumPlanRecord.getId(), sumPlanHeader);
        sumPlanInfo.setInnerCancelRecordList(innerCancelRecords);
        List<ReportData> relationDataList = getRelationReportData(sumPlanInfo);
        sumPlanInfo.setRelationDataList(relationDataList);
        return sumPlanInfo;
    }


    /**
     * Decides whether lower-level rows are needed. ANALYSIS templates always need them, and
     * templates of any use other than SUMMARY never do. A SUMMARY template needs them only when it
     * has an ORG dimension whose scope type is DIRECT_SUB_LEVEL; a SUMMARY template with no ORG
     * dimension returns false.
     */
    private boolean needSearchDownData(ReportTemplate reportTemplate, TemplateDim orgDim) {
        if (reportTemplate.getTemplateUse() == TemplateUseType.ANALYSIS) {
            return true;
        } else if (reportTemplate.getTemplateUse() != TemplateUseType.SUMMARY) {
            return false;
        }
        if (Objects.isNull(orgDim)) {
            return false;
        }
        if (orgDim.getScopeType() != TemplateDimMemScopeType.DIRECT_SUB_LEVEL) {
            return false;
        }
        return true;
    }


    /**
     * Builds one report-data query from the template's visible dimensions and runs it against
     * main-table rows in status REPORTING or ENABLE for the report's first period. It then rolls
     * those rows up to the summary scope's orgs in handleSubLevelData. It returns an empty list
     * when needSearchDownData says no or when the load fails.
     */
    private List<ReportData> getDownSubReportDataIfNeed(Report report, Long sumOrgId, FundPlanSystem system) {

        ReportPeriodType reportPeriodType = report.getReportPeriodType();
        PeriodType detailPeriodType = reportPeriodType.getDetailPeriodType();

        ReportTemplate template = report.getTemplate();
        // The template must have an ORG dimension; findFirst().get() throws NoSuchElementException
        // otherwise.
        TemplateDim orgTplDim = template.getAllTemplateDim().stream().filter(item -> item.getDimType() == DimensionType.ORG).findFirst().get();
        if (!needSearchDownData(template, orgTplDim)) {
            return Collections.emptyList();
        }

        SumPlanParamConfig sumPlanParamConfig = iSummaryConfigService.getSummaryParamConfig(report);
        List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
        Map<Long, SumPlanParamConfigInfo> configInfoMap = configInfoList.stream().collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, Function.identity(), (a, b) -> a));
        // Unlike configInfoMap above, this toMap has no merge function, so two config entries for
        // the same org member throw IllegalStateException.
        Map<Long/*orgMemberId*/, Boolean/*isSumAuditNode*/> configInfoSumAuditMap = configInfoList.stream().collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, SumPlanParamConfigInfo::isSumAuditNode));


        RDBizLoadDto rdBizLoadDto = new RDBizLoadDto();
        List<Dimension> dimIdList = new ArrayList<>(6);
        List<List<Object>> dimValList = new ArrayList<>(6);
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        List<Long> orgMemberScope = Collections.emptyList();
        // Invisible dimensions are skipped, so the query puts no condition on them.
        for (TemplateDim templateDim : allTemplateDim) {
            if (!templateDim.isVisible()) {
                continue;
            }
            Dimension dimension = system.getMainDimensionByDimensionId(templateDim.getDimensionId());
            List<Long> memberScope = new ArrayList<>(templateDim.getMemberScope());

            // ORG scope: the summary org itself is dropped, and all descendants are added for each
            // remaining scope member that is not a summary audit node. Example: scope {S, A, B}
            // with S the summary org, B a summary audit node, and A having children A1 and A2
            // gives {A, B, A1, A2}; B's subtree is not expanded. orgMemberScope keeps the
            // unfiltered list for handleSubLevelData.
            if (templateDim.getDimType() == DimensionType.ORG) {
                orgMemberScope = new ArrayList<>(templateDim.getMemberScope());
                memberScope = memberScope.stream().filter(item -> !Objects.equals(item, sumOrgId)).collect(Collectors.toList());
                List<Long> finalMemberScope = memberScope;
                List<Long> allChildrenIdList = dimension.getAllDimMemberList().stream()
                        .filter(item -> finalMemberScope.contains(item.getId())
                                && !configInfoSumAuditMap.getOrDefault(item.getId(), Boolean.FALSE))
                        .map(DimMember::getAllChildMember)
                        .flatMap(Collection::stream)
                        .map(DimMember::getId)
                        .collect(Collectors.toList());
                memberScope.addAll(allChildrenIdList);
            }
            // PERIOD scope, only when the period type has detail periods. If the rolling periods
            // do not contain detail, only the first period is expanded to its children and the
            // later rolling periods are added as bare ids. Example: periods [P1, P2, P3] give
            // children(P1) + [P2, P3]. Otherwise the children of every period are used.
            if (templateDim.getDimType() == DimensionType.PERIOD && detailPeriodType != null) {
                List<PeriodMember> periodMemberList = report.getPeriodMemberList();
                List<PeriodMember> memberList = periodMemberList;
                List<Long> rollPeriodMembers = Collections.emptyList();
                if (!report.isRollContainsDetail()) {
                    PeriodMember periodMember = periodMemberList.get(0);
                    memberList = Collections.singletonList(periodMember);
                    rollPeriodMembers = periodMemberList.subList(1, periodMemberList.size()).stream().map(DimMember::getId).collect(Collectors.toList());
                }
                memberScope = memberList
                        .stream()
                        .map(DimMember::getAllChildMember)
                        .flatMap(Collection::stream).map(DimMember::getId)
                        .collect(Collectors.toList());
                memberScope.addAll(rollPeriodMembers);
            }

            // CURRENCY scope needs a config entry for the summary org; a missing entry makes
            // configInfo null and the next line throws.
            if (templateDim.getDimType() == DimensionType.CURRENCY) {
                SumPlanParamConfigInfo configInfo = configInfoMap.get(sumOrgId);

                // 汇总审核节点且配置了币种映射方案时，补充下级编报币种
                SumPlanParamConfigInfo.CurrencyMapCase currencyMapCase = configInfo.getCurrencyMapCase();
                // Adds the sub-org report currencies from the mapping case, skipping null lists
                // and duplicate ids. This applies only when the summary org is a summary audit
                // node with a currency mapping case.
                if (configInfo.isSumAuditNode() && Objects.nonNull(currencyMapCase)) {
                    List<SumPlanParamConfigInfo.CurrencyMapCaseInfo> currencyMapCaseInfoList = currencyMapCase.getCurrencyMapCaseInfoList();
                    List<Long> currencyIdList = currencyMapCaseInfoList.stream()
                            .map(SumPlanParamConfigInfo.CurrencyMapCaseInfo::getSubOrgReportCurrencyId)
                            .filter(Objects::nonNull).flatMap(Collection::stream)
                            .distinct().collect(Collectors.toList());
                    memberScope.addAll(currencyIdList);
                }
            }

            dimIdList.add(dimension);
            dimValList.add(memberScope.stream().map((item -> item)).collect(Collectors.toList()));
        }
        rdBizLoadDto.setDimIdList(dimIdList);
        rdBizLoadDto.setDimValList(dimValList);
        rdBizLoadDto.setReportPeriodId(report.getPeriodMemberList().get(0).getId());
        // Rows are taken from the main table only, in status REPORTING or ENABLE, for the first
        // report period id set just above.
        List<ReportStatus> statusList = new ArrayList<>(2);
        statusList.add(ReportStatus.REPORTING);
        statusList.add(ReportStatus.ENABLE);
        rdBizLoadDto.setMainTable(Boolean.TRUE);
        rdBizLoadDto.setReportStatusList(statusList);
        FpmOperateResult<List<ReportData>> subReportDataResult = reportDataBizService.loadReportData(rdBizLoadDto, system);
        // A failed load is not reported upward; the caller just proceeds with no lower-level rows.
        if (!subReportDataResult.isSuccess()) {
            return Collections.emptyList();
        }
        List<ReportData> subReportDataList = subReportDataResult.getData();
        // handleSubLevelData changes this list in place, by rewriting org values or appending
        // copies, before it is returned.
        handleSubLevelData(orgMemberScope, sumOrgId, system, subReportDataList, orgTplDim);
        return subReportDataList;
    }

    /**
     * 汇总，下钻层级数据 。
     *
     * @param orgMemberScope
     * @param sumOrgId
     * @param system
     * @param subReportDataList
     * @param orgDim
     */
    private void handleSubLevelData(List<Long> orgMemberScope, Long sumOrgId, FundPlanSystem system, List<ReportData> subReportDataList, TemplateDim orgDim) {


        // Maps each org that has data to the scope members it must be summed into, then relabels
        // rows accordingly. Example: scope {S, A, A1}, S the summary org, A1 a child of A, and
        // only A1 with data. A finds A1 through buildNeedOrg, so the map gets A1→{A}; A1 then
        // finds itself, giving A1→{A, A1}. With org not in page, one copy of the A1 row labelled A
        // is appended and the A1 label is skipped.
        if (EmptyUtil.isEmpty(subReportDataList)) {
            return;
        }

        Dimension orgDimension = system.getMainDimensionByDimType(DimensionType.ORG);
        Map<Long/*memberId*/, DimMember> orgDimMemberMap = orgDimension.getAllDimMemberList()
                .stream()
                .collect(Collectors.toMap(DimMember::getId,
                        Function.identity(),
                        (a, b) -> a));

        // Holds every org value present in the loaded rows; buildNeedOrg checks membership here
        // with equals on Long ids.
        Set<Object> dataAllOrgSet = subReportDataList.stream()
                .map(rd -> rd.getDimValByDimType(DimensionType.ORG, null))
                .collect(Collectors.toSet());

        // Scope members are sorted by level ascending, so higher members come first. Every scope
        // id must exist in the ORG dimension, otherwise the null member fails in the comparator.
        List<DimMember> subLevelOrgMemberList = orgMemberScope.stream()
                .filter(orgId -> !Objects.equals(orgId, sumOrgId))
                .map(orgDimMemberMap::get)
                .sorted(Comparator.comparing(DimMember::getLevel))
                .collect(Collectors.toList());

        Map<Long/*公司*/, Set<Long>/*上级单位*/> subOrgToParentSetMap = new HashMap<>(64);

        //存汇总范围内的已被汇总的低级成员id
        Set<Long> nonNeedOrgSet = new HashSet<>(subLevelOrgMemberList.size());

        for (DimMember dimMember : subLevelOrgMemberList) {

            // 如果nonNeedOrgSet中包含dimMember.getId(),表示已有父级节点存在当前下级组织的下级，无需在继续往下找了
            if (nonNeedOrgSet.contains(dimMember.getId()) && orgDim.getLocation().inPage()) {
                continue;
            }
            Set<Long> resultSet = new HashSet<>(32);
            buildNeedOrg(Collections.singletonList(dimMember), dataAllOrgSet, resultSet, nonNeedOrgSet);
            if (EmptyUtil.isEmpty(resultSet)) {
                continue;
            }
            // One org with data can map to several scope members, because ancestors at different
            // levels can each reach it; the parent ids are collected in a set.
            for (Long subOrg : resultSet) {
                // 根据子公司查上级组织
                // 1、页面维度 则是一个子公司 汇总到多个上级  可能重复
                if (subOrgToParentSetMap.containsKey(subOrg)) {
                    subOrgToParentSetMap.get(subOrg).add(dimMember.getId());
                } else {
                    Set<Long> parentIdSet = new HashSet<>(16);
                    parentIdSet.add(dimMember.getId());
                    subOrgToParentSetMap.put(subOrg, parentIdSet);
                }
            }
        }

        //累积层级合并
        List<ReportData> summaryDataList = new ArrayList<>(subReportDataList.size());
        for (ReportData reportData : subReportDataList) {
            // Auxiliary-info rows are never rolled up.
            if (reportData.isAuxiliaryInfo()) {
                continue;
            }
            Long currentOrgId = reportData.getDimValByDimType(DimensionType.ORG, null);
            // 当前组织无需合并上级
            if (!subOrgToParentSetMap.containsKey(currentOrgId)) {
                continue;
            }
            Set<Long> needToSumParentSet = subOrgToParentSetMap.get(currentOrgId);
            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dimValList = reportData.getDimValList();
            for (int i = 0; i < dimList.size(); i++) {
                TemplateDim templateDim = dimList.get(i);
                if (templateDim.getDimType() != DimensionType.ORG) {
                    continue;
                }
                for (Long parentId : needToSumParentSet) {
                    //页面维度，仅修改原幅度的org的维度成员
                    if (orgDim.getLocation().inPage()) {
                        dimValList.set(i, parentId);
                    } else {

                        Object orgId = dimValList.get(i);
                        // 组织已经是上级了, 不需要复制
                        if (Objects.equals(orgId, parentId)) {
                            continue;
                        }

                        ReportData copy = new ReportData(reportData);
                        copy.getDimValList().set(i, parentId);
                        copy.setId(DB.genGlobalLongId());
                        summaryDataList.add(copy);
                    }
                }
                // Only the first ORG dimension of a row is rewritten.
                break;
            }
        }

        // Copies are collected separately and appended after the loop, so the list is not modified
        // while it is iterated.
        subReportDataList.addAll(summaryDataList);
    }

    /**
     * 获取关联的reportData
     *
     * @param sumPlanInfo
     * @return
     */
    private List<ReportData> getRelationReportData(SumPlanInfo sumPlanInfo) {

        // Collects the ids of rows tied to the record's approvals and inner cancels, then loads
        // those rows with their dimension values filled. It returns an empty list when there is no
        // approved-amount record or inner-cancel record, or when no ids result.
        Report sumPlanReport = sumPlanInfo.getReport();
        ApprovedAmountRecord approvedAmountRecord = sumPlanInfo.getApprovedAmountRecord();
        List<InnerCancelRecord> innerCancelRecords = sumPlanInfo.getInnerCancelRecordList();

        if (EmptyUtil.isEmpty(approvedAmountRecord) && EmptyUtil.isEmpty(innerCancelRecords)) {
            return Collections.emptyList();
        }
        List<Long> reportDataIdList = new ArrayList<>(16);
        if (Objects.nonNull(approvedAmountRecord)) {
            //编制数据核定
            Set<Long> sumReportDataIdSet = approvedAmountRecord.getAmountAmtInfoList().stream()
                    .map(ApprovedAmountAmtInfo::getReportDataIdStr)
                    .map(str -> str.split(","))
                    .flatMap(Arrays::stream)
                    .map(Long::valueOf)
                    .collect(Collectors.toSet());

            List<ReportData> sumReportData = sumPlanReport.getReportDataList().stream()
                    .filter(i -> sumReportDataIdSet.contains(i.getId()))
                    .collect(Collectors.toList());

            // 补充明细期间数据对应的报表期间汇总数据
            FundPlanSystem system = sumPlanInfo.getSystem();
            // For each approved row on a detail period, the matching row on its report period is
            // added too. The match is found through the report's index tree by swapping in the
            // parent period and keeping the other dimensions. Rows whose period already is the
            // report period, or that has no mapping, are skipped.
            Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
            List<ReportData> relData = new ArrayList<>(sumReportData);

            // 这个构建是一次性, 直接全量查询即可
            DimensionIndexTree indexTree = sumPlanReport.rebuildTree(system);
            Map<Long, PeriodMember> periodMemberIdReportPeriodMap = ReportUtils.getPeriodMemberIdReportPeriodMap(sumPlanReport);
            // rebuildTree builds the index once for this lookup; clearIndexTree after the loop
            // drops it again.
            for (ReportData reportData : sumReportData) {
                if (reportData.isAuxiliaryInfo()) {
                    continue;
                }
                Long periodMemberId = reportData.getDimValByDimType(DimensionType.PERIOD);
                PeriodMember periodMember = periodMemberIdReportPeriodMap.get(periodMemberId);
                if (Objects.isNull(periodMember)) {
                    continue;
                }
                Long parentPeriodId = periodMember.getId();
                // 本身就是报表期间, 不需要做
                if (Objects.equals(parentPeriodId, periodMemberId)) {
                    continue;
                }

                DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBean(reportData);
                dimensionInfoBean.replaceValueIfContains(periodDim.getId(), parentPeriodId);
                TreeNode node = indexTree.find(dimensionInfoBean);
                if (node != null && !CollectionUtils.isEmpty(node.getDataList())) {
                    List<ReportData> rdList = node.getDataList().stream().map(ReportData.class::cast).collect(Collectors.toList());
                    relData.addAll(rdList);
                }
            }

            // 释放缓存
            sumPlanReport.clearIndexTree();
            // 所有的sourceReportData
            Set<Long> subMainReportDataIds = relData.stream().map(ReportData::getSourceIdList).flatMap(Collection::stream).collect(Collectors.toSet());
            // 合并过的子级主表id
            reportDataIdList.addAll(subMainReportDataIds);
            // 所有的 未参与核定的sourceReportId
            List<Long> nonApprovedAmtLeafRDIds = sumPlanReport.getReportDataList().stream()
                    .filter(item -> {
                        if (CollectionUtils.isNotEmpty(item.getSourceIdList())) {
                            return item.getSourceIdList().stream().anyMatch(subMainReportDataIds::contains);
                        }
                        return false;
                    })
                    .map(item -> item.getSourceIdList().stream()
                            .filter(sourceId -> !subMainReportDataIds.contains(sourceId))
                            .collect(Collectors.toList())
                    )
                    .flatMap(Collection::stream).collect(Collectors.toList());
            // The source ids of all these rows are included. So are the other sources of any
            // summary row that shares at least one source with them. Example: a summary row with
            // sources [1, 2], where 1 is in the set, adds 2, so all sources of a touched summary
            // row get loaded.
            reportDataIdList.addAll(nonApprovedAmtLeafRDIds);
        }

        // Each inner-cancel detail names the row it offsets; records with a null detail list are
        // skipped.
        if (EmptyUtil.isNoEmpty(innerCancelRecords)) {
            //内部抵消
            List<Long> innerCancelRDIdList = innerCancelRecords.stream()
                    .filter(item -> item.getCancelDetailList() != null)
                    .map(InnerCancelRecord::getCancelDetailList)
                    .flatMap(Collection::stream)
                    .map(InnerCancelDetail::getReportDataId)
                    .collect(Collectors.toList());
            reportDataIdList.addAll(innerCancelRDIdList);
        }

        if (EmptyUtil.isEmpty(reportDataIdList)) {
            return Collections.emptyList();
        }
        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        // Asks the query to return dimensions only where their value is not empty.
        queryObject.setNeedDimIfValueIsNotEmpty(true);
        queryObject.setIdList(reportDataIdList);
        List<ReportDataQueryResult> relationDataResult = dataQueryService.queryReportData(queryObject);
        return ReportHelper.convert(relationDataResult);
    }


    /**
     * Loads the record first to find its system, then runs the full load. Data status is 2 when
     * the record is inner-cancelled and 1 otherwise, which getInnerCancelRecords compares with
     * DATA_STATUS_INNER_CANCEL_AFTER.
     */
    @Override
    public FpmOperateResult<SumPlanRecord> loadWithReport(Long id) {
        SumPlanRecord sumPlanRecord = load(id);
        FundPlanSystem system = dimensionRepository.loadSystem(sumPlanRecord.getSystemId());
        SumPlanHeader sumPlanHeader = new SumPlanHeader();
        sumPlanHeader.setDataStatus(sumPlanRecord.isInnerCancel() ? 2 : 1);
        return load(id, system, sumPlanHeader);
    }

    /**
     * 递归查找存在数据的下级组织
     *
     * @param dimMemberS     汇总范围内下级
     * @param dataAllOrgSet
     * @param resultOrgSet   结果
     * @param nonNeedOrgSet
     */
    private void buildNeedOrg(List<DimMember> dimMemberS, Set<Object> dataAllOrgSet, Set<Long> resultOrgSet, Set<Long> nonNeedOrgSet) {
        // Depth-first search that stops at the first member on each branch with data: that member
        // goes into the result and all its descendants go into nonNeedOrgSet. A member without
        // data is passed over and its children are searched, since data can sit several levels
        // down.
        for (DimMember dimMember : dimMemberS) {

            if (dataAllOrgSet.contains(dimMember.getId())) {
                resultOrgSet.add(dimMember.getId());
                nonNeedOrgSet.addAll(dimMember.getAllChildMember()
                        .stream()
                        .map(DimMember::getId)
                        .collect(Collectors.toSet()));
                continue;
            }

            //递归找子节点，因为可能是不连续的。
            if (CollectionUtils.isNotEmpty(dimMember.getChildren())) {
                buildNeedOrg(dimMember.getChildren(), dataAllOrgSet, resultOrgSet, nonNeedOrgSet);
            }
        }
    }


    /**
     * Only the first original report id is loaded, with roll data off and reference data per the
     * flag. The result must be a SumPlanReport, otherwise the cast throws. On success the record's
     * report list is replaced by a one-element list.
     */
    private FpmOperateResult<Void> loadSumPlanReport(SumPlanRecord sumPlanRecord, FundPlanSystem system, boolean includeRefPeriod) {
        List<Long> originalReportIdList = sumPlanRecord.getOriginalReportIdList();
        Long reportId = originalReportIdList.get(0);

        ReportQueryParamDTO reportQueryParamDTO = new ReportQueryParamDTO();
        reportQueryParamDTO.setSystem(system);
        reportQueryParamDTO.setReportId(reportId);
        reportQueryParamDTO.setQueryRollData(false);
        reportQueryParamDTO.setQueryRefData(includeRefPeriod);
        FpmOperateResult<Report> reportFpmOperateResult = reportBizService.loadReportByParam(reportQueryParamDTO);
        if (!reportFpmOperateResult.isSuccess()) {
            return FpmOperateResult.error(reportFpmOperateResult.getMessageList());
        }
        SumPlanReport report = (SumPlanReport) reportFpmOperateResult.getData();
        // Copies the record's inner-cancel flag onto the report so later calculations know which
        // data view to use.
        report.setInnerOffset(sumPlanRecord.isInnerCancel());
        sumPlanRecord.setSumPlanReportList(Collections.singletonList(report));
        return FpmOperateResult.success();
    }


    /**
     * With a report id, loads just that report. Otherwise it loads every original report without
     * reference data, limited to the header's metric members when some are given. The load results
     * are not checked before getData is cast.
     */
    @Override
    public void getSumPlanReports(Long reportId, SumPlanRecord sumPlanRecord, SumPlanHeader sumPlanHeader) {

        List<SumPlanReport> reportList = new ArrayList<>(1);
        if (reportId != null) {
            FpmOperateResult<Report> reportFpmOperateResult = reportBizService.loadReport(reportId);
            SumPlanReport report = (SumPlanReport) reportFpmOperateResult.getData();
            report.setInnerOffset(sumPlanRecord.isInnerCancel());
            reportList.add(report);
        } else {
            List<Long> reportIdList = sumPlanRecord.getOriginalReportIdList();
            MetricHeader metricHeader = null;
            if (sumPlanHeader != null && EmptyUtil.isNoEmpty(sumPlanHeader.getMetricMemberIds())) {
                metricHeader = new MetricHeader();
                metricHeader.setMetricMemberIds(sumPlanHeader.getMetricMemberIds());
            }
            for (Long reportid : reportIdList
            ) {
                // metricHeader stays null when there is no header or no metric member ids, which
                // leaves the metric dimension unrestricted.
                FpmOperateResult<Report> reportFpmOperateResult = reportBizService.loadReportNotContRefData(reportid, metricHeader);
                SumPlanReport report = (SumPlanReport) reportFpmOperateResult.getData();
                report.setInnerOffset(sumPlanRecord.isInnerCancel());
                reportList.add(report);
            }
        }
        sumPlanRecord.setSumPlanReportList(reportList);
    }

    /**
     * Loads the record, its original reports and the summary config for its system and report
     * period type, then rolls all lower data into the first report only. The inner call's result
     * is not inspected, so this returns success unless an exception escapes.
     */
    @Override
    public FpmOperateResult<Void> sumReportSumAllData(Long sumRecordId) {
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(SumPlanBizServiceImpl.class.getSimpleName())) {
            logger.info("汇总所有下级数据{}", sumRecordId);
            span.addTag("sumReportSumAllData step1: loadSumPlanRecord");
            SumPlanRecord sumPlanRecord = repository.loadSumPlanRecord(sumRecordId);
            List<Long> sumPlanReportIdList = sumPlanRecord.getOriginalReportIdList();
            span.addTag("sumReportSumAllData step2: loadReport");
            List<Report> reportList = reportRepository.loadReport(new HashSet<>(sumPlanReportIdList));
            List<SumPlanReport> sumPlanReportList = reportList.stream().map(item -> (SumPlanReport) item).collect(Collectors.toList());
            span.addTag("sumReportSumAllData step3: loadSumConfigBySystem");
            SumPlanParamConfig sumPlanParamConfig = repository.loadSumConfigBySystem(sumPlanRecord.getSystemId(), sumPlanRecord.getReportPeriodTypeId());
            span.addTag("sumReportSumAllData step4: sumReportSumAllData");
            sumReportSumAllData(sumPlanReportList.get(0), sumPlanParamConfig);
            span.addTag("sumReportSumAllData step5: updateReport");
        }
        return FpmOperateResult.success();
    }


    @Override
    public SumPlanRecordCount countSumPlan(Long sumRecordId) {
        return repository.countSumPlan(sumRecordId);
    }

    /**
     * Recomputes offset amounts on the record's first report from its inner-cancel records. Every
     * row's offsetAmt is first set to zero. Then each detail amount is added to every row that
     * matches on period, org, currency and subject; settle type and company match too unless they
     * are null on the detail. Touched rows get formulas recalculated, and the report is rebuilt
     * and saved.
     */
    @Override
    public FpmOperateResult<Void> genSumOrgOffsetAmt(Long sumRecordId) {
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(SumPlanBizServiceImpl.class.getSimpleName())) {
            span.addTag("genSumOrgOffsetAmt step1: loadSumPlanRecord");
            SumPlanRecord sumPlanRecord = repository.loadSumPlanRecord(sumRecordId);
            span.addTag("genSumOrgOffsetAmt step2: loadInCRecordBySumId");
            List<InnerCancelRecord> innerCancelRecords = repository.loadInCRecordBySumId(sumRecordId);
            if(innerCancelRecords.isEmpty()){
                return FpmOperateResult.success();
            }
            List<ReportData> reportData = new ArrayList<>(16);
            span.addTag("genSumOrgOffsetAmt step3: loadReport");
            Report report = reportRepository.loadReport(sumPlanRecord.getOriginalReportIdList().get(0));
            Map<String,BigDecimal> info = new HashMap<>(16);
            BigDecimal bigDecimal = new BigDecimal(0);
            // The zero is one shared BigDecimal; since BigDecimal is immutable, sharing it among
            // rows is harmless.
            report.getReportDataList().stream().forEach(rd->rd.setOffsetAmt(bigDecimal));
            innerCancelRecords.stream().forEach(item->{
                for(ReportData data:report.getReportDataList()){
                    Object period = data.getDimValByDimType(DimensionType.PERIOD,null);
                    Object org = data.getDimValByDimType(DimensionType.ORG,null);
                    Object currency = data.getDimValByDimType(DimensionType.CURRENCY,null);
                    Object settlement = data.getDimValByDimType(DimensionType.SETTLEMENT_TYPE,null);
                    Object subjects = data.getDimValByDimType(DimensionType.SUBJECTS,null);
                    Object company = data.getDimValByDimType(DimensionType.COMPANY,null);
                    if(!item.getCancelPeriod().equals(period)){continue;}
                    if(!item.getOrgId().equals(org)){continue;}
                    if(!item.getCurrencyId().equals(currency)){continue;}
                    // Example: two details for the same subject with amounts 100 and 50, both
                    // matching a row, leave that row's offsetAmt at 150. Zero amounts are skipped,
                    // compared with compareTo so 0.00 also counts as zero.
                    item.getCancelDetailList().stream().forEach(cancelDetail->{
                        if(cancelDetail.getSubjectId().equals(subjects)){
                            if(bigDecimal.compareTo(cancelDetail.getCancelAmt()) != 0){
                                if(null == cancelDetail.getSettleTypeId() || cancelDetail.getSettleTypeId().equals(settlement)) {
                                    if(null == cancelDetail.getCompanyId() || cancelDetail.getCompanyId().equals(company)) {
                                        reportData.add(data);
                                        info.put(cancelDetail.getReportNumber(),cancelDetail.getCancelAmt());
                                        data.setOffsetAmt(cancelDetail.getCancelAmt().add(data.getOffsetAmt()));
                                    }
                                }
                            }
                            // This return ends only the current lambda call inside forEach, so
                            // later details of the same record are still checked against the row.
                            return;
                        }
                    });
                }
            });
            span.addTag("genSumOrgOffsetAmt step4: loadSystem");
            FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem(report.getSystemId());
            // A row hit by several details was added several times; distinct keeps one instance
            // per row for the formula calculation.
            List<ReportData> reportDataList = reportData.stream().distinct().collect(Collectors.toList());
            logger.info("offsetlist to " + info.toString());
            span.addTag("genSumOrgOffsetAmt step5: calcFormulaData");
            reportService.calcFormulaData(report, fundPlanSystem, reportDataList);
            span.addTag("genSumOrgOffsetAmt step6: reBuildReportData");
            reportService.reBuildReportData(report);
            span.addTag("genSumOrgOffsetAmt step7: saveReport");
            reportRepository.saveReport(report);
            return FpmOperateResult.success();
        }
    }

    /**
     * Builds a summary view laid out with an analysis template. A transient record built from the
     * header ids is loaded like a real one. The exchange rates are filled and the report is
     * switched to the analysis template. Lower rows are added when needed, the template is
     * trimmed, the data is transferred and indexed, page dimensions fixed by the header are
     * removed, and the report data is rebuilt.
     */
    @Override
    public FpmOperateResult<Report> loadSumPlanAnalysisReport(FundPlanSystem system, ReportTemplate analysisReportTemplate, AnalysisHeader headerInfo) {
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(SumPlanBizServiceImpl.class.getSimpleName())) {

            span.addTag("load step1: getSumPlanReports");
            SumPlanRecord sumPlanRecord = new SumPlanRecord();
            sumPlanRecord.setId(headerInfo.getReportSumRecordId());
            sumPlanRecord.setOriginalReportIdList(Collections.singletonList(headerInfo.getReportSumId()));
            // The result of this load is not checked; the next step uses the report list it sets.
            loadSumPlanReport(sumPlanRecord, system, false);

            span.addTag("load step2: getSumPlanInfo");

            SumPlanHeader sumPlanHeader = new SumPlanHeader();
            // The header's internal-offset state string must parse as an int; when it is empty,
            // the data is shown as before inner cancel.
            int dataStatus = EmptyUtil.isNoEmpty(headerInfo.getInternalOffsetState()) ? Integer.parseInt(headerInfo.getInternalOffsetState()) : SumPlanHeader.DATA_STATUS_INNER_CANCEL_BEFORE;
            sumPlanHeader.setDataStatus(dataStatus);
            sumPlanRecord.setReportOrg(headerInfo.getSumReportOrg());
            SumPlanInfo sumPlanInfo = getSumPlanInfo(sumPlanRecord, sumPlanHeader, system);
            // 原汇总编制报表，后续计算与构建改用分析模板
            Report report = sumPlanInfo.getReport();
            // Rates are filled while the report still holds its own template, and reference period
            // and template are swapped only afterwards.
            fillIntoExchangeRate(system, analysisReportTemplate, report);

            report.setReferencePeriodMember(null);
            report.setTemplate(analysisReportTemplate);
            List<SumPlanReport> sumPlanReportList = sumPlanRecord.getSumPlanReportList();

            span.addTag("load step3: getDownSubReportDataIfNeed");
            List<ReportData> subReportDataList = new ArrayList<>(10);
            boolean orgDimInPage = analysisReportTemplate.getAllTemplateDim().stream().filter(item -> item.getDimType().isOrgDim()).anyMatch(item -> item.getLocation().inPage());
            // Lower rows are skipped only when the header orgs include the summary org and org is
            // a page dimension. Example: header orgs [S], summary org S, org in page → skip;
            // header orgs [A] → load.
            if (!headerInfo.getOrg().contains(headerInfo.getSumReportOrg()) || !orgDimInPage) {
                subReportDataList = getDownSubReportDataIfNeed(sumPlanReportList.get(0), sumPlanRecord.getReportOrg(), system);
            }

            //模板适配：移除原报表中不可见的维度
            analysisTemplateAdaptor(analysisReportTemplate, report);

            // When lower rows exist and org is a page dimension, the report's own rows are
            // replaced by an empty list, so the view is built from the lower rows alone.
            if (!CollectionUtils.isEmpty(subReportDataList) && orgDimInPage) {
                report.setReportDataList(Lists.newArrayListWithCapacity(subReportDataList.size()));
            }

            span.addTag("load step4: transfer");
            FpmOperateResult<Void> transferResult = service.transfer(sumPlanInfo, subReportDataList);
            if (!transferResult.isSuccess()) {
                return FpmOperateResult.error(transferResult.getMessageList());
            }
            // 先建索引, 在进行重建, 否则会出现模板有变化时出现问题
            sumPlanInfo.rebuildIndex();

            // Removes every page dimension for which the header supplies members, after the index
            // is built as the existing comment demands.
            adaptorAnalysisTemplateByAnalysisHeader(analysisReportTemplate, headerInfo);

            service.rebuildReportData(sumPlanInfo);
            return FpmOperateResult.success(report);
        }catch (KDBizException e){
            logger.error(e.getMessage(),e);
            throw e;
        }
    }

    /**
     * Fills report.exchangeRateMap keyed by currency member id. Each rate converts the member's
     * source currency to the system currency. When no CURRENCY dimension includes a sum, every
     * rate is 1; otherwise a currency equal to the target gets 1 and the others are read from the
     * report's exchange rate table for its rate date.
     */
    public void fillIntoExchangeRate(FundPlanSystem system, ReportTemplate template, Report report) {
        Long targetCurrencyId = system.getCurrencyId();
        boolean existsCurrency = template.getAllTemplateDim().stream().anyMatch(item -> item.getDimType() == DimensionType.CURRENCY && item.isIncludeSum());
        // 如果存在汇总币种, 那汇率日期是必须存在的
        Date exchangeRateDate = report.getExchangeRateDate();
        // With a summed currency dimension, a missing rate date is a hard error thrown as
        // KDBizException.
        if (existsCurrency && exchangeRateDate == null) {
            throw new KDBizException(ResManager.loadKDString("未获取到正确的汇率日期，请检查计划编制中的汇率日期。", "SumPlanBizServiceImpl_0", "tmc-fpm-business", new Object[0]));
        }
        // 存在汇总币种时按汇率表取各币种到体系币种的汇率，否则汇率为1
        BigDecimal baseRate = BigDecimal.ONE;

        Map<Object, BigDecimal> exchangeRateMap = Maps.newHashMapWithExpectedSize(10);
        Dimension currencyDim = system.getMainDimensionByDimType(DimensionType.CURRENCY);
        List<Long> currencyIdList = currencyDim.getAllDimMemberList().stream().map(DimMember::getId).collect(Collectors.toList());

        for (Long currencyRangeId : currencyIdList) {
            DimMember currencyMember = currencyDim.getDimMemberById(currencyRangeId);
            Long sourceId = currencyMember.getSourceId();

            BigDecimal exchangeRate = null;
            // Example: target currency T, members m1 (source T) and m2 (source U). With a summed
            // currency dimension, m1 maps to 1 and m2 to the table rate U→T; if that rate is null,
            // m2 is left out of the map.
            if (!existsCurrency || sourceId.compareTo(targetCurrencyId) == 0) {
                exchangeRate = baseRate;
            } else {
                exchangeRate = BaseDataServiceHelper.getExchangeRate(report.getExchangeRateTableId(), sourceId, targetCurrencyId, exchangeRateDate);
                if (Objects.isNull(exchangeRate)) {
                    continue;
                }
            }
            exchangeRateMap.put(currencyRangeId, exchangeRate);
        }
        // An empty map leaves any existing rate map on the report untouched.
        if (exchangeRateMap.size() > 0) {
            report.setExchangeRateMap(exchangeRateMap);
        }
    }



    /**
     * Goes through the template's page dimensions and removes each ORG, PERIOD, COMPANY, SUBJECTS,
     * SETTLEMENT_TYPE or CUSTOM one for which the header gives a non-empty member list. Removal
     * goes through the iterator, so the list returned by getPageDimList is changed in place.
     */
    private void adaptorAnalysisTemplateByAnalysisHeader(ReportTemplate analysisReportTemplate, AnalysisHeader headerInfo) {
        List<TemplateDim> pageDimList = analysisReportTemplate.getPageDimList();
        Iterator<TemplateDim> iterator = pageDimList.iterator();
        while (iterator.hasNext()) {
            TemplateDim templateDim = iterator.next();
            DimensionType dimType = templateDim.getDimType();
            switch (dimType) {
                case ORG:
                    removePageDimIfNeed(iterator, () -> {
                        return headerInfo.getOrg();
                    });
                    break;
                case PERIOD:
                    removePageDimIfNeed(iterator, () -> {
                        return headerInfo.getPeriodId();
                    });
                    break;
                case COMPANY:
                    removePageDimIfNeed(iterator, () -> {
                        return headerInfo.getCompany();
                    });
                    break;
                case SUBJECTS:
                    removePageDimIfNeed(iterator, () -> {
                        return headerInfo.getSubjects();
                    });
                    break;
                case SETTLEMENT_TYPE:
                    removePageDimIfNeed(iterator, () -> {
                        return headerInfo.getSettlementMethod();
                    });
                    break;
                case CUSTOM:
                    Long dimensionId = templateDim.getDimensionId();
                    Map<String, List<Long>> customDimension = headerInfo.getCustomDimension();
                    // Custom selections are keyed by the dimension id as a string; a dimension
                    // without an entry gets an empty list and stays.
                    List<Long> customDimensionOrDefault = customDimension.getOrDefault(dimensionId.toString(), Collections.emptyList());
                    removePageDimIfNeed(iterator, () -> {
                        return customDimensionOrDefault;
                    });
                default:
            }

        }
    }

    /**
     * Must be called right after iterator.next() for the current element, because
     * iterator.remove() removes that element.
     */
    private void removePageDimIfNeed(Iterator<TemplateDim> iterator, Supplier<List<Long>> getter) {
        List<Long> memberScope = getter.get();
        if (EmptyUtil.isEmpty(memberScope)) {
            return;
        }
        iterator.remove();
    }


    /**
     * Builds a detail-table analysis view of a summary report. It loads the report shell with
     * template, periods and period type, checks that the summary config has at least one summary
     * audit node, and queries detail rows filtered by the analysis template and the header. The
     * rows are converted to the template's amount unit, sorted, and laid out row by row, merged
     * when a dimension is expanded.
     */
    @Override
    public FpmOperateResult<Report> loadSumPlanDetailAnalysisReport(FundPlanSystem fundPlanSystem, ReportTemplate reportTemplate, AnalysisHeader headerInfo) {
        Long reportSumId = headerInfo.getReportSumId();
        List<Report> reports = reportRepository.loadSimpleReport(Sets.newHashSet(reportSumId), p -> {
            p.setNeedTemplate(true);
            p.setNeedPeriodMember(true);
            p.setNeedReportPeriodType(true);
        });
        Report report = reports.get(0);

        ReportPeriodType reportPeriodType = report.getReportPeriodType();
        PeriodType detailPeriodType = reportPeriodType.getDetailPeriodType();

        SumPlanParamConfig sumPlanParamConfig = iSummaryConfigService.getSummaryParamConfig(report);
        // A report without summary config, or whose config has no summary audit node, fails with a
        // KDBizException; sumOrgIds is used only for this check.
        if (Objects.isNull(sumPlanParamConfig)) {
            throw new KDBizException("sumPlanParamConfigs is null");
        }

        List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();

        List<Long> sumOrgIds = configInfoList.stream()
                .filter(SumPlanParamConfigInfo::isSumAuditNode)
                .sorted(Comparator.comparing(SumPlanParamConfigInfo::getLevel))
                .map(SumPlanParamConfigInfo::getOrgMemberId)
                .collect(Collectors.toList());

        if (EmptyUtil.isEmpty(sumOrgIds)) {
            logger.warn("sumPlanParamConfigs isSumAuditNode sumOrgIds is null， number:{}", sumPlanParamConfig.getNumber());
            throw new KDBizException("sumPlanParamConfigs isSumAuditNode sumOrgIds is null");
        }

        RDBizLoadDto rdBizLoadDto = new RDBizLoadDto();
        List<Dimension> dimIdList = new ArrayList<>(6);
        List<List<Object>> dimValList = new ArrayList<>(6);
        // VI dimensions are left out; the loop below also skips invisible and DETAILDIM dimensions
        // when it builds query conditions.
        List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim().stream()
                .filter(tpl -> !tpl.isViDim())
                .collect(Collectors.toList());


        boolean onlyIncludeDetailPeriod = false;
        TemplateDim totalDim = null;
        TemplateDim expandDim = null;

        for (TemplateDim templateDim : allTemplateDim) {
            if (!templateDim.isVisible()) {
                continue;
            }
            // The last visible total-row dimension and the last expanded dimension win; both
            // affect the row offset and the merge step.
            if (templateDim.isTotalRow()) {
                totalDim = templateDim;
            }
            if (templateDim.isExpand()) {
                expandDim = templateDim;
            }
            if (templateDim.getDimType() == DimensionType.DETAILDIM) {
                continue;
            }
            Dimension dimension = fundPlanSystem.getMainDimensionByDimensionId(templateDim.getDimensionId());
            List<Long> memberScope = new ArrayList<>(templateDim.getMemberScope());


            // Org scope always comes from the header, not the template.
            if (templateDim.getDimType() == DimensionType.ORG) {
                memberScope = headerInfo.getOrg();
            }

            // A custom dimension keeps the template scope unless the header gives a non-empty
            // member list for its id.
            if (templateDim.getDimType() == DimensionType.CUSTOM) {
                Map<String, List<Long>> customDimension = headerInfo.getCustomDimension();
                List<Long> memberIds = customDimension.get(templateDim.getDimensionId().toString());
                if (CollectionUtils.isNotEmpty(memberIds)) {
                    memberScope = memberIds;
                }
            }

            if (templateDim.getDimType() == DimensionType.PERIOD && detailPeriodType != null) {
                Map<Long, DimMember> periodMembersMap = dimension.getAllDimMemberList().stream().collect(Collectors.toMap(DimMember::getId, Function.identity()));
                List<PeriodMember> periodMemberList = report.getPeriodMemberList();
                List<PeriodMember> memberList = periodMemberList;
                List<Long> rollPeriodMembers = Collections.emptyList();
                if (!report.isRollContainsDetail()) {
                    PeriodMember periodMember = periodMemberList.get(0);
                    memberList = Collections.singletonList(periodMember);
                    rollPeriodMembers = periodMemberList.subList(1, periodMemberList.size()).stream().map(DimMember::getId).collect(Collectors.toList());
                }
                memberScope = memberList
                        .stream()
                        .map(DimMember::getAllChildMember)
                        .flatMap(Collection::stream)
                        .map(DimMember::getId).collect(Collectors.toList());
                memberScope.addAll(rollPeriodMembers);
                //优先按模板查询，如果header有就再过滤下
                if (!CollectionUtils.isEmpty(headerInfo.getPeriodId())) {
                    // Header periods are expanded to each member plus all its children, and only
                    // those present in the template-derived scope are kept, in header order.
                    // Header ids unknown to the period dimension are ignored.
                    List<Long> members = new ArrayList<>(headerInfo.getPeriodId().size());
                    List<Long> periodId = new ArrayList<>(16);
                    for (Long id : headerInfo.getPeriodId()) {
                        DimMember member = periodMembersMap.get(id);
                        if (Objects.isNull(member)) {
                            continue;
                        }
                        List<Long> childMembers = member.getAllChildMember().stream().map(DimMember::getId).collect(Collectors.toList());
                        periodId.addAll(childMembers);
                        periodId.add(member.getId());
                    }
                    for (Long id : periodId) {
                        if (memberScope.contains(id)) {
                            members.add(id);
                        }
                    }
                    memberScope = members;
                    List<DimMember> periodMembers = headerInfo.getPeriodId().stream().map(periodMembersMap::get).filter(Objects::nonNull).collect(Collectors.toList());
                    List<DimMember> leafPeriodMembers = periodMembers.stream().filter(DimMember::isLeaf).collect(Collectors.toList());
                    List<DimMember> parentPeriodMembers = periodMembers.stream().filter(item -> !item.isLeaf()).collect(Collectors.toList());
                    // With a mix of leaf and parent periods, only the parents are written into the
                    // template's period scope, for example Q2 for April to June. With leaves only,
                    // onlyIncludeDetailPeriod shifts the start row by one.
                    if (CollectionUtils.isNotEmpty(leafPeriodMembers) && CollectionUtils.isNotEmpty(parentPeriodMembers)) {
                        // 如果是 4~6月 我们只需要 第二季度这一个维度即可, 设置到模板上, 后续可以仅仅通过template进行构建即可
                        List<Long> tplMemberScope = parentPeriodMembers.stream().map(DimMember::getId).collect(Collectors.toList());
                        templateDim.setMemberScope(tplMemberScope);
                    } else if (CollectionUtils.isNotEmpty(leafPeriodMembers)) {
                        // 仅选择了明细期间, 直接从模板构建, 不需要刷新模板维度
                        onlyIncludeDetailPeriod = true;
                    }
                }
            }
            // A dimension with an empty scope adds no condition, so it does not restrict the
            // query.
            if (CollectionUtils.isNotEmpty(memberScope)) {
                dimIdList.add(dimension);
                dimValList.add(memberScope.stream().map((item -> item)).collect(Collectors.toList()));
            }
        }
        rdBizLoadDto.setDimIdList(dimIdList);
        rdBizLoadDto.setDimValList(dimValList);
        rdBizLoadDto.setReportPeriodId(report.getPeriodMemberList().get(0).getId());
        List<ReportStatus> statusList = new ArrayList<>(2);
        statusList.add(ReportStatus.REPORTING);
        statusList.add(ReportStatus.ENABLE);
        rdBizLoadDto.setReportStatusList(statusList);
        // Unlike the summary-data load, this reads detail-template rows (mainTable false) in
        // status REPORTING or ENABLE.
        rdBizLoadDto.setTemplateType(TemplateType.DETAIL);
        rdBizLoadDto.setMainTable(false);
        FpmOperateResult<List<ReportData>> subReportDataResult = reportDataBizService.loadReportData(rdBizLoadDto, fundPlanSystem);
        List<ReportData> subReportDataList = subReportDataResult.getData();
        // Converts the amounts to the original report template's amount unit before sorting and
        // merging, so merged sums are in one unit.
        transferAmountUnit(subReportDataList, report.getTemplate().getAmountUnit());
        // Sorting puts equal dimension combinations next to each other for the ordered grouping in
        // summarizingDataIfExpand.
        subReportDataList = subReportDataList.stream().sorted(getReportDataComparator(report, fundPlanSystem)).collect(Collectors.toList());
        // Example: a template start row of 5 becomes 4 when only detail periods are chosen, and 3
        // when a dimension is also expanded and a total-row dimension exists.
        int rowOffset = reportTemplate.getDataStartRow(detailPeriodType != null);
        rowOffset = onlyIncludeDetailPeriod ? rowOffset - 1 : rowOffset;
        if (expandDim != null) {
            // 展开了, 存在合计行时起始行再减一
            rowOffset = (totalDim == null ? rowOffset : rowOffset - 1);
        }
        summarizingDataIfExpand(report, rowOffset, subReportDataList, reportTemplate, expandDim);
        return FpmOperateResult.success(report);
    }

    /**
     * Without an expanded dimension, each row gets its own line, numbered from rowOffset, and
     * maxLineCount is the row count. With one, rows are grouped by the non-expanded, non-VI
     * dimensions (detail dimension included); each group takes one line, and within it rows
     * sharing an expand-dimension value are merged.
     */
    private void summarizingDataIfExpand(Report report, int rowOffset, List<ReportData> subReportDataList, ReportTemplate reportTemplate, TemplateDim expandDim) {
        if (expandDim == null) {
            for (int i = 0; i < subReportDataList.size(); i++) {
                ReportData reportData = subReportDataList.get(i);
                reportData.setRow(i + rowOffset);
            }
            reportTemplate.setMaxLineCount(subReportDataList.size());
            report.setReportDataList(subReportDataList);
            return;
        }

        List<Long> needGroupDimensionIdList = reportTemplate.getAllTemplateDim().stream()
                .filter(tpl -> !tpl.isViDim())
                .filter(templateDim -> !templateDim.isExpand())
                .map(TemplateDim::getDimensionId).collect(Collectors.toList());


        // LinkedHashMap keeps the groups in the sorted order of the input, so line numbers follow
        // the sort.
        Map<EvalDimensionCombination, List<ReportData>> combinationListMap = subReportDataList
                .stream()
                .collect(Collectors.groupingBy(rd -> EvalDimensionCombination.getEvalDimensionCombinationWithDetailDim(rd,
                        td -> needGroupDimensionIdList.contains(td.getDimensionId())),
                        LinkedHashMap::new,
                        Collectors.toList()));

        List<ReportData> result = new ArrayList<>(subReportDataList.size());
        int idx = 0;
        for (Map.Entry<EvalDimensionCombination, List<ReportData>> entry : combinationListMap.entrySet()) {
            int row = idx + rowOffset;

            List<ReportData> mergeResult = new ArrayList<>(entry.getValue().size());
            // 其他维度是一致的，按照展开维度合并数据
            DimensionType dimType = expandDim.getDimType();
            // Example: a group whose rows carry expand-dimension values C1 and C1 with plan
            // amounts 100 and 30 becomes one merged C1 row with 130.
            Map<Object, List<ReportData>> dataGroup = entry.getValue().stream().collect(Collectors.groupingBy(reportData -> reportData.getDimValByDimType(dimType)));
            for (Map.Entry<Object, List<ReportData>> innerEntry : dataGroup.entrySet()) {
                List<ReportData> dataList = innerEntry.getValue();
                if (dataList.size() <= 1) {
                    // A single row is reused as is, not copied, so setRow below changes the
                    // original row.
                    mergeResult.add(dataList.get(0));
                    continue;
                }
                // 合并
                ReportData mergeData = new ReportData(dataList.get(0));
                mergeData.clearAmt();
                for (ReportData reportData : dataList) {
                    // The first row always matches its own copy; adding stops at the first row
                    // whose report period differs from it, and rows after it are not added even if
                    // they match.
                    if (!Objects.equals(mergeData.getReportPeriodId(), reportData.getReportPeriodId())) {
                        break;
                    }
                    // 先默认金额可叠加
                    mergeData.addPlanAmt(reportData.getPlanAmt());
                    mergeData.addReportPlanAmt(reportData.getReportPlanAmt());
                    mergeData.addOriginalPlanAmt(reportData.getOriginalPlanAmt());
                    mergeData.addPlanReferenceAmt(reportData.getPlanReferenceAmt());
                    mergeData.addLockAmt(reportData.getLockAmt());
                    mergeData.addActAmt(reportData.getActAmt());
                }
                mergeResult.add(mergeData);
            }

            mergeResult.forEach(reportData -> reportData.setRow(row));
            result.addAll(mergeResult);

            idx++;
        }

        // 重置maxLineCount
        reportTemplate.setMaxLineCount(combinationListMap.size());
        report.setReportDataList(result);
    }

    /**
     * Finds the effective, audited SUMPLAN reports of the given orgs for the given period and
     * recalculates each one. A KDBizException from any report ends the loop and propagates.
     */
    @Override
    public FpmOperateResult<Void> recalculateSumPlanAmt(RecalculateSumPlanAmtParamDTO qParam) {
        Map<Long, Set<Long>> existsReportIdMap = reportRepository.getExistsReportId(t -> {
            t.setReportOrgIdList(qParam.getReportOrgIds());
            t.setReportPeriodId(qParam.getReportPeriodId());
            t.setReportPlanType(ReportPlanType.SUMPLAN);
            t.setProcessStatus(ReportProcessStatus.AUDIT);
            t.setReportStatus(ReportStatus.ENABLE);
        });
        FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem(qParam.getSystemId());
        for (Map.Entry<Long, Set<Long>> entry : existsReportIdMap.entrySet()) {
            Set<Long> sumReportIdSet = entry.getValue();
            if (EmptyUtil.isEmpty(sumReportIdSet)) {
                continue;
            }
            for (Long sumReportId : sumReportIdSet) {
                recalculateSingleSumReportAmt(sumReportId, fundPlanSystem);
            }
        }

        return FpmOperateResult.success(null);
    }


    /**
     * Orders rows dimension by dimension, by member sort code. It covers the template dimensions
     * marked for default main comparison, taken in their analysis order. The member map spans all
     * dimensions, so the same member id in two dimensions makes toMap throw.
     */
    private Comparator<ReportData> getReportDataComparator(Report report, FundPlanSystem system) {

        Map<Long, DimMember> dimMemberMap = system.getDimList().stream()
                .map(Dimension::getAllDimMemberList)
                .flatMap(Collection::stream).collect(Collectors.toMap(DimMember::getId, Function.identity()));
        ReportTemplate template = report.getTemplate();

        List<TemplateDim> sortMainDimList = template.getAllTemplateDim().stream()
                .filter(item -> item.getDimType().isDefaultCompareMainDimension())
                .sorted(Comparator.comparingInt(i -> i.getDimType().getAnalyseDimOrder()))
                .collect(Collectors.toList());
        return (o1, o2) -> defaultSortResult(dimMemberMap, sortMainDimList, o1, o2);
    }

    /**
     * Returns the first non-zero dimension comparison, or 0 when all are equal.
     */
    private int defaultSortResult(Map<Long, DimMember> dimMemberMap, List<TemplateDim> sortMainDimList, ReportData o1, ReportData o2) {
        for (TemplateDim templateDim : sortMainDimList) {
            int result = sortByDimType(dimMemberMap, templateDim, o1, o2);
            if (NumberUtils.equalsZero(result)) {
                continue;
            }
            return result;
        }
        return 0;
    }


    /**
     * 按维度成员的排序码比较，空值排在前面
     */
    private int sortByDimType(Map<Long, DimMember> dimMemberMap, TemplateDim finalSortDim, ReportData o1, ReportData o2) {
        // Rows without a value sort first, and two missing values compare equal. A value that is
        // not a known member id gives a null member and the sort-code comparison throws.
        Object o1Value = o1.getDimValByDimType(finalSortDim.getDimType());
        Object o2Value = o2.getDimValByDimType(finalSortDim.getDimType());
        //空先排除
        if (Objects.isNull(o1Value) && Objects.nonNull(o2Value)) {
            return -1;
        } else if (Objects.nonNull(o1Value) && Objects.isNull(o2Value)) {
            return 1;
        } else if (Objects.isNull(o1Value)) {
            return 0;
        }

        DimMember dimMember1 = dimMemberMap.get(o1Value);
        DimMember dimMember2 = dimMemberMap.get(o2Value);

        int result = dimMember1.getSortCode().compareTo(dimMember2.getSortCode());
        if (NumberUtils.equalsZero(result)) {
            return 0;
        }
        return result;
    }

    /**
     * 目前直接用id比较
     */
    private int getLongCompareResult(TemplateDim finalSortDim, ReportData o1, ReportData o2) {

        // Same rule for missing values, but compares the raw values as long, so both must be Long
        // or the cast throws ClassCastException.
        Object o1Value = o1.getDimValByDimType(finalSortDim.getDimType());
        Object o2Value = o2.getDimValByDimType(finalSortDim.getDimType());

        //空先排除
        if (Objects.isNull(o1Value) && Objects.nonNull(o2Value)) {
            return -1;
        } else if (Objects.nonNull(o1Value) && Objects.isNull(o2Value)) {
            return 1;
        } else if (Objects.isNull(o1Value)) {
            return 0;
        }
        return Long.compare((long) o1Value, (long) o2Value);
    }

    /**
     * Converts the six amount fields of each row from the row's own unit to the target unit.
     * Amount-type detail dimension values are converted too and stored back as strings, whether
     * they arrived as BigDecimal or as a non-empty string. Empty strings and other types are left
     * alone.
     */
    public void transferAmountUnit(List<ReportData> subReportDataList, AmountUnit amountUnit) {
        for (ReportData rd : subReportDataList) {
            rd.setPlanAmt(AmountCurrencyRateHelper.convertAmt(rd.getPlanAmt(), AmountUnit.convert(rd.getAmountUnit()), AmountUnit.convert(amountUnit)));
            rd.setPlanReferenceAmt(AmountCurrencyRateHelper.convertAmt(rd.getPlanReferenceAmt(), AmountUnit.convert(rd.getAmountUnit()), AmountUnit.convert(amountUnit)));
            rd.setActAmt(AmountCurrencyRateHelper.convertAmt(rd.getActAmt(), AmountUnit.convert(rd.getAmountUnit()), AmountUnit.convert(amountUnit)));
            rd.setReportPlanAmt(AmountCurrencyRateHelper.convertAmt(rd.getReportPlanAmt(), AmountUnit.convert(rd.getAmountUnit()), AmountUnit.convert(amountUnit)));
            rd.setLockAmt(AmountCurrencyRateHelper.convertAmt(rd.getLockAmt(), AmountUnit.convert(rd.getAmountUnit()), AmountUnit.convert(amountUnit)));
            rd.setOriginalPlanAmt(AmountCurrencyRateHelper.convertAmt(rd.getOriginalPlanAmt(), AmountUnit.convert(rd.getAmountUnit()), AmountUnit.convert(amountUnit)));
            for (int i = 0; i < rd.getDimList().size(); i++) {
                TemplateDim templateDim = rd.getDimList().get(i);
                if (templateDim.isDetailDim() && templateDim.getDetailDataType() == DetailDataType.AMOUNT) {
                    Object val = rd.getDimValList().get(i);
                    if (val instanceof BigDecimal) {
                        BigDecimal newAmount = AmountCurrencyRateHelper.convertAmt((BigDecimal) val, AmountUnit.convert(rd.getAmountUnit()), AmountUnit.convert(amountUnit));
                        rd.getDimValList().set(i, newAmount.toString());
                    } else if (val instanceof String) {
                        String amountStr = (String) val;
                        if (StringUtils.isNotEmpty(amountStr)) {
                            BigDecimal newAmount = AmountCurrencyRateHelper.convertAmt(new BigDecimal(amountStr), AmountUnit.convert(rd.getAmountUnit()), AmountUnit.convert(amountUnit));
                            rd.getDimValList().set(i, newAmount.toString());
                        }
                    }
                }
            }
        }
    }

    /**
     * 适配分析报表模板
     * 分析报表只保留原报表中可见的维度
     */
    private void analysisTemplateAdaptor(ReportTemplate analysisReportTemplate, Report report) {
        // Drops from the analysis template's page, row and column lists every dimension whose id
        // has no visible dimension in report.getTemplate(). In loadSumPlanAnalysisReport the
        // report already holds the analysis template when this runs, so both sides are read from
        // that template.
        ReportTemplate template = report.getTemplate();
        Set<Long> dimensionIds = template.getAllTemplateDim().stream()
                .filter(TemplateDim::isVisible).map(TemplateDim::getDimensionId).collect(Collectors.toSet());
        List<TemplateDim> allTemplateDim = analysisReportTemplate.getAllTemplateDim();
        Map<DimLocation, List<TemplateDim>> dimLocationListMap = allTemplateDim.stream().filter(templateDim -> !dimensionIds.contains(templateDim.getDimensionId())).collect(Collectors.groupingBy(TemplateDim::getLocation));

        //按维度位置移除
        for (Map.Entry<DimLocation, List<TemplateDim>> entry : dimLocationListMap.entrySet()) {
            switch (entry.getKey()) {
                case PAGE:
                    analysisReportTemplate.getPageDimList().removeAll(entry.getValue());
                    break;
                case ROW:
                    analysisReportTemplate.getRowDimList().removeAll(entry.getValue());
                    break;
                case COL:
                    analysisReportTemplate.getColDimList().removeAll(entry.getValue());
                    break;
                default:
            }
        }
    }


    /**
     * Rolls every lower plan report in scope into the given summary report, one lower org at a
     * time, saving each result. Scope stops below summary nodes whose record is not audited. The
     * first failed roll-up returns an error; results saved for earlier orgs stay saved.
     */
    public FpmOperateResult<Void> sumReportSumAllData(SumPlanReport sumPlanReport, SumPlanParamConfig sumPlanParamConfig) {


        Long reportOrgId = sumPlanReport.getCompanyMemberList().get(0).getId();
        Long reportPeriodId = sumPlanReport.getPeriodMemberList().get(0).getId();
        Long systemId = sumPlanReport.getSystemId();
        List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
        // No merge function here: two config entries for one org throw. The report's own org must
        // have an entry, or currConfigInfo is null.
        Map<Long, SumPlanParamConfigInfo> configInfoMap = configInfoList.stream().collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, Function.identity()));

        FundPlanSystem system = dimensionRepository.loadSystem(systemId);
        SumPlanParamConfigInfo currConfigInfo = configInfoMap.get(reportOrgId);

        List<Long> subSumOrgIds = currConfigInfo.getAllChildren().stream().filter(SumPlanParamConfigInfo::isSumAuditNode).map(SumPlanParamConfigInfo::getOrgMemberId).collect(Collectors.toList());

        List<SumPlanRecord> sumPlanRecords = repository.loadSumPlanRecord(subSumOrgIds, reportPeriodId);
        // Summary nodes whose record for this period is not AUDITED are collected so the tree walk
        // below does not descend past them.
        Set<Long> nonAuditSumOrgIds = sumPlanRecords.stream().filter(sumPlanRecord -> sumPlanRecord.getStatus() != BillStatus.AUDITED).map(SumPlanRecord::getReportOrg).collect(Collectors.toSet());
        //未审核的下级汇总节点不再向下展开

        List<SumPlanParamConfigInfo> allChildIfAudit = getAllChildIfAudit(currConfigInfo, nonAuditSumOrgIds);
        // Summary audit nodes themselves are skipped; only plain orgs contribute, through their
        // audited main-table plan reports still in status REPORTING.
        for (SumPlanParamConfigInfo orgMember : allChildIfAudit) {

            if (orgMember.isSumAuditNode()) {
                continue;
            }
            ReportQDTO reportQDTO = new ReportQDTO();
            reportQDTO.setReportOrgId(orgMember.getOrgMemberId());
            reportQDTO.setReportPeriodId(reportPeriodId);
            reportQDTO.setReportPlanType(ReportPlanType.REPORTPLAN);
            reportQDTO.setProcessStatus(ReportProcessStatus.AUDIT);
            reportQDTO.setReportStatus(ReportStatus.REPORTING);
            reportQDTO.setMainTable(true);
            List<Report> mainReportList = reportRepository.loadReportWithAllDimensionByParam(reportQDTO);
            if (CollectionUtils.isEmpty(mainReportList)) {
                continue;
            }

            FpmOperateResult<SumPlanUpdateInfo> fpmOperateResult = service.sumPlanReportUpper(mainReportList, sumPlanReport, system);
            if (!fpmOperateResult.isSuccess()) {
                logger.error("汇总异常，{}", JSON.toJSONString(fpmOperateResult.getMessageList()));
                return FpmOperateResult.error(fpmOperateResult.getMessageList());
            }
            sumPlanDataService.batchSaveSumPlanUpdateInfo(fpmOperateResult.getData());
        }
        return FpmOperateResult.success();
    }

    /**
     * Collects all descendants of the node, depth first. It includes each unaudited summary node
     * but not that node's subtree. Example: root R with children A (summary, unaudited) and B,
     * where A has child A1 and B has child B1, gives [A, B, B1].
     */
    private List<SumPlanParamConfigInfo> getAllChildIfAudit(SumPlanParamConfigInfo currConfigInfo, Set<Long> nonAuditSumOrgIds) {

        //merge 子节点
        List<SumPlanParamConfigInfo> allChildren = new ArrayList<>(16);
        getAllChildren(allChildren, currConfigInfo.getChildren(), nonAuditSumOrgIds);
        return allChildren;
    }

    private void getAllChildren(List<SumPlanParamConfigInfo> allChildren, List<SumPlanParamConfigInfo> children, Set<Long> nonAuditSumOrgIds) {

        if (EmptyUtil.isEmpty(children)) {
            return;
        }
        allChildren.addAll(children);
        for (SumPlanParamConfigInfo configInfo : children) {
            if (nonAuditSumOrgIds.contains(configInfo.getOrgMemberId())) {
                continue;
            }
            getAllChildren(allChildren, configInfo.getChildren(), nonAuditSumOrgIds);
        }
    }


    @Override
    public FpmOperateResult<Void> save(SumPlanRecord sumPlanRecord) {
        repository.save(sumPlanRecord);
        return FpmOperateResult.success();
    }

    /**
     * Submitting runs inner cancel on the record; messages of a failed inner cancel are copied
     * onto the returned result.
     */
    @Override
    public FpmOperateResult<Void> submit(Long id) {
        FpmOperateResult<Void> result = FpmOperateResult.success();
        if (result.isSuccess()) {
            FpmOperateResult<SumPlanRecord> innerCancelResult = innerCancelAmt(id);
            if (!innerCancelResult.isSuccess()) {
                innerCancelResult.setSuccess(false);
                result.setMessageList(innerCancelResult.getMessageList());
            }
        }
        return result;
    }

    @Override
    public FpmOperateResult<Void> audit(Long id, FundPlanSystem system) {
        // Audit of a summary record. A missing record or missing report returns success without
        // changes. Otherwise the record and report are marked audited, and the nearest upper
        // summary report is looked up. If there is one, the lower data is summed into it under a
        // lock; if not, approved amounts are rewritten downward and the whole chain is made
        // effective inside a transaction.
        return CommonUtils.trace(SumPlanBizServiceImpl.class.getSimpleName(),
                span -> {
                    logger.info(String.format("汇总编报审核，%s", id));
                    span.addTag("sumPlan audit step1: loadSumPlanRecord");
                    SumPlanRecord sumPlanRecord = repository.loadSumPlanRecord(id);

                    if (EmptyUtil.isEmpty(sumPlanRecord)) {
                        return FpmOperateResult.success();
                    }
                    getSumPlanReports(null, sumPlanRecord, null);
                    List<SumPlanReport> currReportList = sumPlanRecord.getSumPlanReportList();
                    if (CollectionUtils.isEmpty(currReportList)) {
                        return FpmOperateResult.success();
                    }

                    span.addTag("sumPlan audit step2: loadSumConfigBySystem");
                    // The config is loaded by system and report type, and the record's org must
                    // appear in it as a summary audit node, otherwise first.get() throws
                    // NoSuchElementException.
                    SumPlanParamConfig sumPlanParamConfig = repository.loadSumConfigBySystem(sumPlanRecord.getSystemId(), sumPlanRecord.getReportType());
                    SumPlanReport sumReport = currReportList.get(0);
                    OrgMember reportOrg = sumReport.getCompanyMemberList().get(0);
                    span.addTag("sumPlan audit step2: loadSumConfigBySystem");
                    Long reportPeriodId = sumPlanRecord.getReportPeriodId();

                    Optional<SumPlanParamConfigInfo> first = sumPlanParamConfig.getConfigInfoList().stream()
                            .filter(SumPlanParamConfigInfo::isSumAuditNode)
                            .filter(info -> Objects.equals(info.getOrgMemberId(), reportOrg.getId()))
                            .findFirst();
                    if (!first.isPresent()) {
                    }
                    SumPlanParamConfigInfo configInfo = first.get();
                    //本级直接设置审核状态
                    sumPlanRecord.setStatus(BillStatus.AUDITED);
                    // Status fields are changed in memory here and written by the later batch
                    // updates.
                    sumReport.setRecordBillStatus(BillStatus.AUDITED);
                    sumReport.setProcessStatus(ReportProcessStatus.AUDIT);

                    span.addTag("sumPlan audit step3: getUpperSumReport");
                    // An upper summary report exists when some ancestor summary node has a DISABLE
                    // summary report for this period.
                    List<Long> reportIdList = getUpperSumReport(reportOrg, reportPeriodId, sumPlanParamConfig);
                    if (EmptyUtil.isNoEmpty(reportIdList)) {
                        // 存在上级汇总表：汇总到上级
                        sumPlanRecord.setReportStatus(ReportStatus.REPORTING);
                        sumReport.setReportStatus(ReportStatus.REPORTING);

                        Long upperSumPlanReportId = reportIdList.get(0);
                        // The lock name holds the account id and the upper report id, and unAudit
                        // builds the same name, so audits and unaudits into one upper report run
                        // one at a time.
                        String dLockName = String.format("%s.%s.%s",
                                CacheKeyUtil.getAcctId(), "sumReportAuditOrUnAudit", upperSumPlanReportId);
                        BiFunction<List<Report>, SumPlanReport, FpmOperateResult<SumPlanUpdateInfo>> callBack =
                                (subReports, upperSumReport) -> {
                                    return service.sumPlanReportUpper(subReports, upperSumReport, system);
                                };
                        span.addTag("sumPlan audit step4.1: sumOrSubDownReportDataToUpper");
                        // The supplier is called inside the locked action, so the upper report is
                        // read only after the lock is held.
                        Supplier<SumPlanReport> supplier = () -> (SumPlanReport) reportRepository.loadReport(upperSumPlanReportId);
                        FpmOperateResult<Void> voidFpmOperateResult = CommonUtils.processInDLock(dLockName,
                                () -> sumOrSubDownReportDataToUpper(sumPlanRecord, supplier.get(), configInfo, callBack));
                        if (!voidFpmOperateResult.isSuccess()) {
                            return voidFpmOperateResult;
                        }
                    } else {
                        // 不存在上级汇总表：反写下级并生效
                        span.addTag("sumPlan audit step4.2 option: reverse write planning Report");
                        sumPlanRecord.setReportStatus(ReportStatus.ENABLE);
                        sumReport.setReportStatus(ReportStatus.ENABLE);
                        // With no upper report, this record is the top of the chain and becomes
                        // ENABLE together with all its audited lower levels.
                        FpmOperateResult<Void> sumPlanResult = CommonUtils.processInTransaction(() -> reverseWriteDownReport(sumPlanRecord, configInfo, system, sumPlanParamConfig));
                        if (Objects.nonNull(sumPlanResult) && !sumPlanResult.isSuccess()) {
                            return sumPlanResult;
                        }
                    }
                    span.addTag("sumPlan audit step5 option: send message for execute inner cancel");
                    return FpmOperateResult.success();
                });
    }


    /**
     * 反写下级所有报表
     * 以当前汇总单元开始，找到所有下级已审核的汇总记录（含本身），按核定记录反写对应的汇总编制数据，
     * 并将末级计划编制表、下级汇总记录及汇总表置为已生效，同步汇总参数快照
     *
     * @param sumPlanRecord          当前汇总记录
     * @param sumPlanParamConfigInfo 当前汇总记录的汇总配置参数
     * @param system                 体系
     * @param sumPlanParamConfig     汇总参数配置
     * @return
     */
    private FpmOperateResult<Void> reverseWriteDownReport(SumPlanRecord sumPlanRecord, SumPlanParamConfigInfo sumPlanParamConfigInfo, FundPlanSystem system, SumPlanParamConfig sumPlanParamConfig) {
        // Rewrites the chain downward and activates it. First it recomputes summary rows from
        // approved last-stage rows. Then the last-stage plan reports under the topmost audited
        // node become effective, followed by lower summary records and reports. Last, the config
        // snapshot is attached to all touched reports and a post-commit calculation of actual
        // amounts is scheduled.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("reverseWriteDownReport")) {
            span.addTag("getAllDownLevelAuditedSumPlanRecords");
            List<SumPlanRecord> downLevelSumPlanRecords = getAllDownLevelAuditedSumPlanRecords(sumPlanRecord, sumPlanParamConfigInfo);
            List<SumPlanRecord> downLevelSumPlanRecordsContainsCurrent = new ArrayList<>(downLevelSumPlanRecords);
            downLevelSumPlanRecordsContainsCurrent.add(sumPlanRecord);
            SumPlanReport sumPlanReport = sumPlanRecord.getSumPlanReportList().get(0);
            span.addTag("doReverseWriteDownReport");
            logger.info("开始反写所有下级(含本身)存在核定记录时的编制数据");
            // Amounts are rewritten before any status changes, and the current record is included
            // so its own report's rows are rebuilt too.
            doReverseWriteDownReport(downLevelSumPlanRecordsContainsCurrent, sumPlanReport, system);

            span.addTag("getSumReportMapLastStageReportOrgIds");
            logger.info("获取所有下级(含本级)对应的所有末级编报主体");
            // false limits the map to the topmost audited summary node, which covers the whole
            // audited subtree.
            Map<Long, Set<Long>> sumOrgIdMapLastStageReportOrgIds = getSumReportMapLastStageReportOrgIds(sumPlanParamConfigInfo, downLevelSumPlanRecordsContainsCurrent, false);
            logger.info("所有下级(含本级)对应的所有末级编报主体：{}", sumOrgIdMapLastStageReportOrgIds);

            List<Long> lastStageReportOrgIds = sumOrgIdMapLastStageReportOrgIds.values().stream().flatMap(Collection::stream).distinct().collect(Collectors.toList());
            logger.info("准备更新末级计划编制数据状态和计划编制表状态为已生效");

            span.addTag("updateLastStageReportStatus");
            // true moves those plan reports from REPORTING to ENABLE; the returned set is later
            // extended with summary report ids.
            Set<Long> lastReportIds = updateLastStageReportStatus(lastStageReportOrgIds, sumPlanRecord.getReportPeriodId(), true, system);
            logger.info("开始更新末级(含本级)汇总记录状态和汇总表及汇总编制数据状态为已生效");
            downLevelSumPlanRecords.forEach(t -> t.setReportStatus(ReportStatus.ENABLE));
            span.addTag("updateSumRecordsStatus");
            // updateSumRecordsStatus also appends the current record to downLevelSumPlanRecords.
            Set<Long> sumReportIds = updateSumRecordsStatus(sumPlanRecord, downLevelSumPlanRecords, system);
            lastReportIds.addAll(sumReportIds);
            logger.info("生成汇总参数快照并同步相关报表");
            // Every report made effective here, plan and summary, gets the same snapshot id.
            syncSummaryConfigSnapshot(sumPlanReport, sumPlanParamConfig, lastReportIds);
            logger.info("更新期初科目的实际数等于计划数");
            // Runs as a post-commit callback, so the calculation starts only after the statuses
            // above have been written.
            updateActAmtForPeriodStartEndIfNeed(sumPlanRecord, lastReportIds, system);
            return FpmOperateResult.success();
        }
    }


    /**
     * 根据汇总结点获取所有下级已审核的汇总记录，不含本身
     */
    private List<SumPlanRecord> getAllDownLevelAuditedSumPlanRecords(SumPlanRecord sumPlanRecord, SumPlanParamConfigInfo currentConfigInfo) {
        // Returns the AUDITED summary records for this period whose org is a summary audit node
        // anywhere below the given node; the node's own record is not included. Callers append to
        // the returned list.
        List<SumPlanParamConfigInfo> allChildren = currentConfigInfo.getAllChildren();
        Set<Long> sumReportOrgMemberIds = allChildren
                .stream()
                .filter(SumPlanParamConfigInfo::isSumAuditNode)
                .map(SumPlanParamConfigInfo::getOrgMemberId)
                .collect(Collectors.toSet());

        if (EmptyUtil.isEmpty(sumReportOrgMemberIds)) {
            return new ArrayList<>(1);
        }

        logger.info("查询下级所有已审核的汇总记录，所有下级编报主体：{}，编报期间:{}", sumReportOrgMemberIds, sumPlanRecord.getReportPeriodId());
        // Records of the same orgs in any other status are filtered out.
        List<SumPlanRecord> downLevelSumPlanRecords = repository.loadSumPlanRecord(sumReportOrgMemberIds, sumPlanRecord.getReportPeriodId())
                .stream()
                .filter(record -> record.getStatus() == BillStatus.AUDITED)
                .collect(Collectors.toList());
        return downLevelSumPlanRecords;
    }


    /**
     * Loads every row of the given summary reports whose subject is among the subjects of the
     * approved last-stage rows. Subject is the only dimension filter, so the result can hold more
     * rows than will match; exact matching happens later through the index.
     */
    private List<ReportData> queryAllSumReportDataByApprovalReportDataDimensionInfo(List<Long> sumReportIds, List<ReportData> lastStageApprovalReportData, Dimension subjectDimension) {
        logger.info("开始查询参与核定了的末级计划编制数据对应的科目的所有汇总编制数据，所有汇总编制表：{}", sumReportIds);

        if (EmptyUtil.isEmpty(lastStageApprovalReportData)) {
            logger.info("末级没有参与核定的计划编制数据");
            return Collections.emptyList();
        }

        ReportDataQueryObject reportDataQueryObject = new ReportDataQueryObject();
        reportDataQueryObject.setReportIdS(sumReportIds);
        // A row without a subject adds null to the set, which then becomes part of the subject
        // filter.
        Set<Object> subjectIds = new HashSet<>(256);
        for (ReportData rd : lastStageApprovalReportData) {
            Object subjectId = rd.getDimValByDimType(DimensionType.SUBJECTS, null);

            subjectIds.add(subjectId);
        }
        reportDataQueryObject.setDimIdList(Collections.singletonList(subjectDimension));
        reportDataQueryObject.setDimValList(Collections.singletonList(new ArrayList<>(subjectIds)));
        List<ReportDataQueryResult> reportDataQueryResults = dataQueryService.queryReportData(reportDataQueryObject);
        return ReportHelper.convert(reportDataQueryResults);
    }


    /**
     * Writes statuses in a fixed order. The lower records and their reports get their own status.
     * Then the current record is appended to the list, and effective flags are written for all of
     * them: "1" for ENABLE, "0" otherwise. Last come the current record's status and its report's
     * bill and process status.
     */
    private Set<Long> updateSumRecordsStatus(SumPlanRecord sumPlanRecord, List<SumPlanRecord> downLevelSumPlanRecords, FundPlanSystem system) {
        logger.info("更新下级(不含本级汇总记录状态为已生效|上报中)");

        dataSaveService.update(IDataSaveService.Constants.SUM_RECORD_STATUS_UPDATE, downLevelSumPlanRecords, (t, d) -> {
            d.add(t.getReportStatus().getVal());
            d.add(t.getId());
        });
        logger.info("更新下级(不含本级汇总编制表状态为已生效|上报中)");

        dataSaveService.update(IDataSaveService.Constants.REPORT_STATUS_UPDATE, downLevelSumPlanRecords, (t, d) -> {
            d.add(t.getReportStatus().getVal());
            d.add(t.getOriginalReportIdList().get(0));
        });
        logger.info("更新下级(含本级汇总编制数据状态为已生效|未生效)");

        // This changes the caller's list, so later users of downLevelSumPlanRecords see the
        // current record in it.
        downLevelSumPlanRecords.add(sumPlanRecord);
        dataSaveService.update(IDataSaveService.Constants.REPORT_DATA_EFFECTIVE_UPDATE, downLevelSumPlanRecords, (t, d) -> {
            d.add(t.getReportStatus() == ReportStatus.ENABLE ? "1" : "0");
            d.add(t.getOriginalReportIdList().get(0));
        });

        logger.info("更新本级汇总记录状态为已生效|未生效");
        dataSaveService.updateSingle(IDataSaveService.Constants.SUM_RECORD_STATUS_UPDATE, sumPlanRecord, (t, d) -> {
            d.add(t.getReportStatus().getVal());
            d.add(t.getId());
        });
        logger.info("更新本级汇总编制表状态为已生效|未生效");
        dataSaveService.updateSingle(IDataSaveService.Constants.REPORT_BILL_STATUS_UPDATE, sumPlanRecord, (t, d) -> {
            d.add(t.getReportStatus().getVal());
            d.add(t.getSumPlanReportList().get(0).getProcessStatus().getValue());
            d.add(t.getOriginalReportIdList().get(0));
        });


        // Returns the original report ids of the listed records, now including the current one,
        // plus the current report id; reverseWriteDownReport passes them to
        // syncSummaryConfigSnapshot.
        Set<Long> reportIds = downLevelSumPlanRecords.stream()
                .map(SumPlanRecord::getOriginalReportIdList)
                .flatMap(Collection::stream)
                .filter(EmptyUtil::isNoEmpty)
                .collect(Collectors.toSet());
        reportIds.add(sumPlanRecord.getSumPlanReportList().get(0).getId());
        return reportIds;
    }

    private void updateActAmtForPeriodStartEndIfNeed(SumPlanRecord sumPlanRecord, Set<Long> reportIds, FundPlanSystem system) {
        // Registers a CommitListener whose onCommitted starts the asynchronous
        // 'updateBeginEndSubjectRealAmount' calculation, keyed by the record id, with the report
        // ids and system as parameters, inside a new TXHandle.
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onCommitted() {
                try (TXHandle tx = TX.requiresNew()) {
                    Map<String, Object> param = new HashMap<>(4);
                    param.put("reportIds", reportIds);
                    param.put("system", system);
                    FpmAsyncCalculateHelper.asyncCalculate(String.valueOf(sumPlanRecord.getId()), "updateBeginEndSubjectRealAmount", param);
                }
            }
        });

    }


    /**
     * 根据末级编报主体查询计划编制表，并更新计划编制表及编制数据的状态
     *
     * @param lastStageReportOrgIds
     * @return
     */
    private Set<Long> updateLastStageReportStatus(List<Long> lastStageReportOrgIds, Long reportPeriodId, boolean isAudit, FundPlanSystem system) {
        logger.info("根据末级汇总编报主体，查询可能存在的计划编制表id");
        // Audit looks for REPORTING plan reports and sets them to ENABLE with effective flag "1";
        // unaudit does the reverse, ENABLE to REPORTING with "0". Only audited REPORTPLAN reports
        // of the given orgs and period are touched.
        ReportStatus queryReportStatus = isAudit ? ReportStatus.REPORTING : ReportStatus.ENABLE;

        Map<Long, Set<Long>> existsReportId = reportRepository.getExistsReportId(t -> {
            t.setReportOrgIdList(lastStageReportOrgIds);
            t.setReportPeriodId(reportPeriodId);
            t.setReportStatus(queryReportStatus);
            t.setReportPlanType(ReportPlanType.REPORTPLAN);
            t.setProcessStatus(ReportProcessStatus.AUDIT);
        });
        // With no matching plan report, an empty mutable set is returned so callers can still add
        // to it.
        if (kd.bos.orm.util.CollectionUtils.isEmpty(existsReportId)) {
            logger.info("不存在末级计划编制表");
            return Sets.newHashSet();
        }
        Set<Long> reportIds = existsReportId.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        if (EmptyUtil.isEmpty(reportIds)) {
            logger.info("不存在末级计划编制表。。。");
            return Sets.newHashSet();
        }

        logger.info("所有末级计划编制表id：{}", reportIds);
        // After the report status, the rows' effective flag and org plan amount are updated, then
        // the reports are synced through syncReport.
        ReportStatus reportStatus = isAudit ? ReportStatus.ENABLE : ReportStatus.REPORTING;
        logger.info("开始更新末级计划编制表状态为 " + reportStatus.getName());
        dataSaveService.update(IDataSaveService.Constants.REPORT_STATUS_UPDATE, new ArrayList<>(reportIds), (t, d) -> {
            d.add(reportStatus.getVal());
            d.add(t);
        });

        String effectiveFlag = isAudit ? "1" : "0";

        logger.info("开始更新计划编制数据状态为" + effectiveFlag);
        dataSaveService.update(IDataSaveService.Constants.REPORT_DATA_EFFECTIVE_UPDATE, new ArrayList<>(reportIds), (t, d) -> {
            d.add(effectiveFlag);
            d.add(t);
        });

        // 同步orgPlanAmt
        dataSaveService.update(IDataSaveService.Constants.REPORT_DATA_ORG_PLAN_AMT_UPDATE, new ArrayList<>(reportIds), (t, d) -> {
            d.add(t);
        });

        shrekReportDataService.syncReport(reportIds);
        return reportIds;
    }



    /**
     * 获取已核定的汇总结点对应的末级（非汇总）编报主体id，遇到未核定的汇总结点时不再向下展开
     *
     * @param sumPlanParamConfigInfo     根节点汇总组织 对应的汇总配置参数
     * @param downLevelSumPlanRecords 所有状态为核定的结点对应的汇总记录集合（含本身）
     * @param needAllLevel            是否需要至上而下全级次的汇总组织对应的所有末级组织id
     * @return
     */
    private Map<Long, Set<Long>> getSumReportMapLastStageReportOrgIds(SumPlanParamConfigInfo sumPlanParamConfigInfo, List<SumPlanRecord> downLevelSumPlanRecords, boolean needAllLevel) {

        // Maps audited summary nodes to the plain orgs below them that are reached without passing
        // an unaudited summary node. Nodes are sorted top down, so the first audited node is the
        // highest one. Example: with root R audited and child summary node A not audited, R maps
        // to the plain orgs under R, with A itself excluded and A's subtree not entered.
        Set<Long> auditedSumReportOrgIds = downLevelSumPlanRecords
                .stream()
                .map(SumPlanRecord::getReportOrg)
                .collect(Collectors.toSet());

        // The node itself is added, because the audited set usually contains the current record's
        // org.
        List<SumPlanParamConfigInfo> allChildren = new ArrayList<>(sumPlanParamConfigInfo.getAllChildren());
        allChildren.add(sumPlanParamConfigInfo);

        //将所有的汇总结点按层级排序: 从上而下
        Collections.sort(allChildren, Comparator.comparing(SumPlanParamConfigInfo::getLevel));


        List<SumPlanParamConfigInfo> auditSumReportConfigInfoList = new ArrayList<>(auditedSumReportOrgIds.size());
        Set<Long> unAuditSumReportOrgIds = new HashSet<>(8);
        for (SumPlanParamConfigInfo configInfo : allChildren) {
            if (!configInfo.isSumAuditNode()) {
                continue;
            }
            Long orgMemberId = configInfo.getOrgMemberId();
            if (!auditedSumReportOrgIds.contains(orgMemberId)) {
                unAuditSumReportOrgIds.add(orgMemberId);
                continue;
            }

            //记录已核定的汇总结点
            auditSumReportConfigInfoList.add(configInfo);

        }
        Map<Long, Set<Long>> map = new HashMap<>(auditSumReportConfigInfoList.size());
        for (SumPlanParamConfigInfo configInfo : auditSumReportConfigInfoList) {

            // 每一个审核节点都需要过滤出待处理的节点
            List<SumPlanParamConfigInfo> allChildIfAudit = getAllChildIfAudit(configInfo, unAuditSumReportOrgIds);
            map.put(configInfo.getOrgMemberId(), allChildIfAudit.stream()
                    .filter(t -> !t.isSumAuditNode())
                    .map(SumPlanParamConfigInfo::getOrgMemberId)
                    .collect(Collectors.toSet()));

            // With needAllLevel false, only the highest audited node is mapped; all callers in
            // this class pass false.
            if (!needAllLevel) {
                // 不需要全级次时只取最上级
                break;
            }
        }
        return map;
    }

    /**
     * Finds the approved last-stage rows for these records, plus related rows and the remaining
     * sources of the summary rows. It then indexes the summary rows by dimension values and
     * recomputes every summary row that any of these rows feeds. Each recomputed summary row gets
     * the sum of its sources' original plan amounts, and its plan amount is set to the same.
     * Changed rows are saved in one batch.
     */
    private void doReverseWriteDownReport(List<SumPlanRecord> sumPlanRecordList, SumPlanReport sumPlanReport, FundPlanSystem system) {

        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("doReverseWriteDownReport")) {
            List<Long> downLevelSumRecordIds = sumPlanRecordList.stream().map(SumPlanRecord::getId).collect(Collectors.toList());
            span.addTag("queryApprovalReportDataList");
            List<ReportData> reportDataList = queryApprovalReportDataList(downLevelSumRecordIds, system);
            if (EmptyUtil.isEmpty(reportDataList)) {
                logger.info("末级参与核定的编制数据为空");
                return;
            }



            List<Long> sumReportIds = sumPlanRecordList.stream().map(SumPlanRecord::getOriginalReportIdList).flatMap(Collection::stream).collect(Collectors.toList());
            List<Long> sumReportOrgList = sumPlanRecordList.stream().map(SumPlanRecord::getReportOrg).distinct().collect(Collectors.toList());
            span.addTag("queryAllSumReportDataByApprovalReportDataDimensionInfo");
            // Summary rows come from every report of these records, the current one included;
            // sumReportOrgList gives the org ids that are swapped into each last-stage row when
            // looking them up.
            List<ReportData> sumReportDataList = queryAllSumReportDataByApprovalReportDataDimensionInfo(sumReportIds, reportDataList, system.getMainDimensionByDimType(DimensionType.SUBJECTS));
            if (EmptyUtil.isEmpty(sumReportDataList)) {
                logger.info("参与核定了的末级计划编制数据对应的科目的所有汇总编制数据为空");
                return;
            }
            span.addTag("queryRemainSourceReportData");
            // After this call reportDataList holds every source of every candidate summary row, so
            // a summary row is rebuilt from all its sources, not only the approved ones.
            queryRemainSourceReportData(sumReportDataList, reportDataList);
            List<WarpBean<Long, ReportData>> warpBeanList = getWarpBeanList(sumReportDataList, null);

            SumPlanUpdateInfo sumPlanUpdateInfo = new SumPlanUpdateInfo();
            logger.info("对所有参与核定的计划编制对应的科目的所有汇总编制数据构建倒排索引");
            span.addTag("QueryIndexInfoMapGenerator.build");
            // Auxiliary-info rows are left out of the index, so they are never rewritten.
            QueryIndexInfo<Long, ReportData> queryIndexInfo = QueryIndexInfoMapGenerator.build(warpBeanList, system, rd -> !rd.isAuxiliaryInfo());
            // A single consumer instance carries the set of already-reset summary rows across all
            // last-stage rows.
            Consumer<ReportData> reverseWriteSumReportDataConsumer = reverseWriteSumReportDataConsumer(sumPlanUpdateInfo, sumReportOrgList, queryIndexInfo);
            span.addTag("reverseWriteSumReportData");
            reportDataList.stream()
                    .forEach(reverseWriteSumReportDataConsumer::accept);

            logger.info("准备批量更新");
            span.addTag("batchSaveOrUpdate");
            batchSaveOrUpdate(sumPlanUpdateInfo);
        }
    }

    /**
     * Loads the source rows of the summary rows that are not yet in reportDataList and appends
     * them to that list. Example: a summary row with sources [1, 2, 3] and only row 1 already
     * loaded triggers a query for 2 and 3.
     */
    private void queryRemainSourceReportData(List<ReportData> sumReportDataList, List<ReportData> reportDataList) {
        if (EmptyUtil.isEmpty(sumReportDataList)) {
            return;
        }
        Set<Long> reportIdSet = reportDataList.stream().map(ReportData::getId).collect(Collectors.toSet());
        logger.info("准备查询剩余的关联数据。。。。");
        List<Long> remainReportDataIds = sumReportDataList.stream().map(ReportData::getSourceIdList).flatMap(Collection::stream).filter(id -> !reportIdSet.contains(id)).distinct().collect(Collectors.toList());
        if (EmptyUtil.isEmpty(remainReportDataIds)) {
            logger.info("所有关联数据都已查出。。。。");
            return;
        }
        ReportDataQueryObject reportDataQueryObject = new ReportDataQueryObject();
        reportDataQueryObject.setIdList(remainReportDataIds);
        logger.info("查询关联数据前数据集大小：{},待查询的关联数据id:{}", reportDataList.size(), remainReportDataIds);
        List<ReportDataQueryResult> reportDataQueryResults = dataQueryService.queryReportData(reportDataQueryObject);
        List<ReportData> dataList = ReportHelper.convert(reportDataQueryResults);
        reportDataList.addAll(dataList);
        logger.info("查询关联数据后数据集大小：{}", reportDataList.size());
    }

    /**
     * Only plan and original plan amounts are cleared; the other amounts of the summary row are
     * kept.
     */
    private void reset(ReportData sumReportData) {
        //重置汇总编制数据的计划数与原计划数，后续按末级编制数据重新累加
        sumReportData.setPlanAmt(BigDecimal.ZERO);
        sumReportData.setOriginalPlanAmt(BigDecimal.ZERO);
    }

    /**
     * Wraps each row as its id, its dimension info and the row itself for
     * QueryIndexInfoMapGenerator. The optional consumer runs on each row before wrapping, and a
     * null consumer is skipped.
     */
    private List<WarpBean<Long, ReportData>> getWarpBeanList(List<ReportData> sumReportDataList, Consumer<ReportData> consumer) {

        List<WarpBean<Long, ReportData>> warpBeanList = new ArrayList<>(sumReportDataList.size());
        for (ReportData reportData : sumReportDataList) {
            if (Objects.nonNull(consumer)) {
                consumer.accept(reportData);
            }
            warpBeanList.add(new WarpBean<>(reportData.getId(), DimensionInfoHelper.getDimensionInfoBean(reportData), reportData));
        }
        return warpBeanList;
    }

    /**
     * 需要更新的 sumReportData集合
     *
     * @param sumPlanUpdateInfo       最终需要批量更新的集合
     * @param sumReportOrgList        汇总范围内的 所有下级组织（含本身）
     * @param queryIndexInfo          汇总范围内的 所有下级组织（含本身） 所有计划编制数据集合倒排索引
     * @return
     */
    private Consumer<ReportData> reverseWriteSumReportDataConsumer(SumPlanUpdateInfo sumPlanUpdateInfo,
                                                                   List<Long> sumReportOrgList,
                                                                   QueryIndexInfo<Long, ReportData> queryIndexInfo) {

        ReportDataIndexQueryMap<Long> indexQueryMap = queryIndexInfo.getIndexQueryMap();
        Map<Long/* reportDataId */, ReportData> dataMap = queryIndexInfo.getDataMap();
        // Shared by all calls of the returned consumer, so a summary row reached from several
        // last-stage rows is reset only on the first hit.
        Set<Long> summedReportDataIdSet = new HashSet<>(dataMap.size());

        return reportData -> {
            // Sets the last-stage row's plan amount equal to its original plan amount in memory;
            // that row is not added to the update set.
            reportData.setPlanAmt(reportData.getOriginalPlanAmt());
            Consumer<ReportData> consumer = reverseLastPlanAmtToSumPlanAmtAndOriginalAmt(reportData, sumPlanUpdateInfo, summedReportDataIdSet);
            for (Long sumOrgId : sumReportOrgList) {
                // Looks up summary rows that carry the same dimension values as the last-stage
                // row, with its org replaced by each summary org in turn.
                DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.replaceSumOrgFromDownDimensionInfo(reportData, sumOrgId);

                List<Long> list = indexQueryMap.findList(dimensionInfoBean);
                if (EmptyUtil.isEmpty(list)) {
                    continue;
                }
                // Index hits that do not list this last-stage row among their sources are ignored,
                // so a summary row only takes amounts from its own sources.
                list.stream()
                        .map(dataMap::get)
                        .filter(Objects::nonNull)
                        //仅处理来源包含当前编制数据的汇总编制数据
                        .filter(rd -> rd.getSourceIdList()
                                .contains(reportData.getId()))
                        .forEach(consumer::accept);
            }
        };
    }

    /**
     * 首次命中的汇总编制数据先重置，再按金额单位换算累加末级编制数据的原计划数，并同步计划数
     *
     * @param lastStageReportData
     * @param sumPlanUpdateInfo
     * @param summedReportDataIdSet
     * @return
     */
    private Consumer<ReportData> reverseLastPlanAmtToSumPlanAmtAndOriginalAmt(ReportData lastStageReportData, SumPlanUpdateInfo sumPlanUpdateInfo, Set<Long> summedReportDataIdSet) {
        // Example: a summary row fed by last-stage rows with original plan amounts 100 and 200 in
        // the same unit is reset to 0, becomes 100, then 300; its plan amount follows at each
        // step.
        return sumReportData -> {
            if (summedReportDataIdSet.add(sumReportData.getId())) {
                reset(sumReportData);
            }
            // The source amount is converted from the last-stage row's unit to the summary row's
            // unit before it is added.
            sumReportData.addOriginalPlanAmt(AmountCurrencyRateHelper.convertAmt(lastStageReportData.getOriginalPlanAmt(),
                    AmountUnit.convert(lastStageReportData.getAmountUnit()), AmountUnit.convert(sumReportData.getAmountUnit())));
            sumReportData.setPlanAmt(sumReportData.getOriginalPlanAmt());
            sumPlanUpdateInfo.addUpdateReportData(sumReportData);
        };
    }

    /**
     * Returns the distinct, non-null row ids recorded in the approval details of the given summary
     * records, loaded as rows and extended with related rows. An empty approval, id list or query
     * result returns an empty list.
     */
    private List<ReportData> queryApprovalReportDataList(List<Long> downLevelSumRecordIds, FundPlanSystem system) {

        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("queryApprovalReportDataList")) {
            span.addTag("loadApprovedAmtBySumIds");
            logger.info("开始查询所有汇总编制记录：{}的核定记录", downLevelSumRecordIds);
            // null is passed as the second argument, so the details are not narrowed further by
            // it.
            List<ApprovedAmountAmtDetailInfo> detailInfoList = repository.loadApprovedAmtBySumIds(downLevelSumRecordIds, null);
            if (EmptyUtil.isEmpty(detailInfoList)) {
                logger.info("所有汇总编制记录都没有做金额核定");
                return Collections.emptyList();
            }
            //参与核定了的末级编制数据
            List<Long> reportDataIds = detailInfoList
                    .stream()
                    .map(ApprovedAmountAmtDetailInfo::getReportDataId)
                    .filter(Objects::nonNull)
                    .distinct()
                    .collect(Collectors.toList());

            if (EmptyUtil.isEmpty(reportDataIds)) {
                logger.info("参与金额核定的末级编制记录id为空。。。");
                return Collections.emptyList();
            }
            span.addTag("queryReportData");
            logger.info("开始查询所有末级参与核定的计划编制数据:{}", reportDataIds);
            //查询参与核定的末级编制主表数据 查询维度值
            ReportDataQueryObject reportDataQueryObject = new ReportDataQueryObject();
            reportDataQueryObject.setIdList(reportDataIds);
            List<ReportDataQueryResult> reportDataQueryResults = dataQueryService.queryReportData(reportDataQueryObject);
            List<ReportData> reportDataList = ReportHelper.convert(reportDataQueryResults);
            if (EmptyUtil.isEmpty(reportDataList)) {
                logger.info("所有末级参与核定的计划编制数据:{}不存在或被已删除。。", reportDataIds);
                return Collections.emptyList();
            }
            span.addTag("queryRelationReportData");
            logger.info("查询关联数据前，reportDataList大小:{}", reportDataList.size());
            queryRelationReportData(reportDataList, system);
            logger.info("查询关联数据后，reportDataList大小:{}", reportDataList.size());
            return reportDataList;
        }
    }

    /**
     * The manager is chosen for the given rows and system; the related rows it returns are
     * appended to the same list.
     */
    private void queryRelationReportData(List<ReportData> reportDataList, FundPlanSystem system) {
        if (EmptyUtil.isEmpty(reportDataList)) {
            return;
        }
        IRelateReportDataManager relateReportDataManager = RelateReportDataManagerFactory.getRelateReportDataManagerInstance(reportDataList, system);
        List<ReportData> dataListBySourceCanDiff = relateReportDataManager.getRelateReportDataListBySourceCanDiff(reportDataList);
        reportDataList.addAll(dataListBySourceCanDiff);
    }

    /**
     * Returns a consumer that turns each dimension info bean into an EvalDimensionCombination for
     * the system and adds it to the given set. Only dimensions among the system's main dimensions
     * are kept, and beans with no dimensions add nothing.
     */
    private Consumer<DimensionInfoBean> getDimensionInfoBeanToDimensionCombinationConsumer(Set<EvalDimensionCombination> combinations, FundPlanSystem system) {
        List<Dimension> mainDimList = system.getMainDimList();
        Map<Long, Dimension> dimensionMap = mainDimList.stream().collect(Collectors.toMap(Dimension::getId, Function.identity()));
        return dimensionInfoBean -> {
            EvalDimensionCombination combination = new EvalDimensionCombination(system.getId());
            List<Long> dimensionIdList = dimensionInfoBean.getDimensionIdList();
            List<Object> memberIdList = dimensionInfoBean.getMemberIdList();
            if (EmptyUtil.isEmpty(dimensionIdList)) {
                return;
            }
            for (int i = 0; i < dimensionIdList.size(); i++) {
                Long dimensionId = dimensionIdList.get(i);
                if (!dimensionMap.containsKey(dimensionId)) {
                    continue;
                }
                Dimension dimension = dimensionMap.get(dimensionId);
                if (Objects.isNull(dimension)) {
                    continue;
                }
                combination.addEvalDimensionVal(new EvalDimensionVal(dimensionId, dimension.getDimType(), memberIdList.get(i)));
            }
            combinations.add(combination);
        };
    }

    /**
     * 将当前汇总记录范围内（含已核定的下级汇总结点）的末级计划编制表逐套汇总（或反汇总）到上级汇总编制表，
     * 最后更新汇总编制记录和汇总编制表的状态
     *
     * @param sumPlanRecord
     * @param upperSumPlanReport
     * @param sumPlanParamConfigInfo
     * @param callBack
     * @return
     */
    private FpmOperateResult<Void> sumOrSubDownReportDataToUpper(SumPlanRecord sumPlanRecord, SumPlanReport upperSumPlanReport, SumPlanParamConfigInfo sumPlanParamConfigInfo, BiFunction<List<Report>, SumPlanReport, FpmOperateResult<SumPlanUpdateInfo>> callBack) {
        // Rolls lower data into, or out of, the upper summary report, depending on callBack, and
        // runs inside the caller's distributed lock. The plain orgs under the topmost audited node
        // are gathered and their audited REPORTING main plan reports loaded. Each returned id set
        // is processed as one batch through callBack and saved right away; the first failure
        // returns an error. Last, the record's own statuses are written.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("sumOrSubDownReportDataToUpper")) {
            String number = sumPlanRecord.getNumber();
            Long reportOrg = sumPlanRecord.getReportOrg();
            span.addTag("getAllDownLevelAuditedSumPlanRecords");
            logger.info("汇总末级数据到上级，开始查询当前汇总编制记录：{}汇总编报主体：{}下级所有已审核的汇总记录", number, reportOrg);
            // The current record is appended to the list so that its own node is part of the
            // audited set.
            List<SumPlanRecord> downLevelAuditedSumPlanRecords = getAllDownLevelAuditedSumPlanRecords(sumPlanRecord, sumPlanParamConfigInfo);
            downLevelAuditedSumPlanRecords.add(sumPlanRecord);
            span.addTag("getSumReportMapLastStageReportOrgIds");
            Map<Long, Set<Long>> sumOrgIdMapLastStageReportOrgIds = getSumReportMapLastStageReportOrgIds(sumPlanParamConfigInfo, downLevelAuditedSumPlanRecords, false);
            List<Long> subPlanOrgList = sumOrgIdMapLastStageReportOrgIds
                    .values()
                    .stream()
                    .flatMap(Collection::stream)
                    .distinct()
                    .collect(Collectors.toList());

            logger.info("开始查询当前汇总记录：{}当前汇总编报主体：{}所有非直接末级的末级非汇总编报主体可能存在的计划编制表id，查询条件：末级编报主体：{}，编报期间：{}，上报中的已审核的计划编制表", number, reportOrg, subPlanOrgList, sumPlanRecord.getReportPeriodId());
            //查询所有非直接末级的末级非汇总编报主体可能存在的计划编制表id
            Map<Long, Set<Long>> existsReportIdMap = reportRepository.getExistsReportId(t -> {
                t.setReportOrgIdList(subPlanOrgList);
                t.setReportPeriodId(sumPlanRecord.getReportPeriodId());
                t.setReportPlanType(ReportPlanType.REPORTPLAN);
                t.setProcessStatus(ReportProcessStatus.AUDIT);
                t.setReportStatus(ReportStatus.REPORTING);
                t.setMainTable(Boolean.TRUE);
            });
            if (kd.bos.orm.util.CollectionUtils.isEmpty(existsReportIdMap)) {
                logger.warn("当前汇总记录：{}当前汇总编报主体：{}不存在非直接末级的末级计划编制表", number, reportOrg);
            }
            span.addTag("one by one sum to upper");
            //一套一套地汇总
            logger.info("当前汇总记录：{}当前汇总编报主体：{},开始汇总非直接末级的一套一套末级计划编制表", number, reportOrg);
            // Each id set is processed and saved on its own, so an error in a later set leaves
            // earlier sets already written.
            for (Map.Entry<Long, Set<Long>> reportIdEntry : existsReportIdMap.entrySet()) {
                Long downLevelSumOrgId = reportIdEntry.getKey();
                Set<Long> reportIdSet = reportIdEntry.getValue();
                if (EmptyUtil.isEmpty(reportIdSet)) {
                    logger.info("下级汇总编报主体：{}，不存在末级计划编制表", downLevelSumOrgId);
                }
                span.addTag("one by one sum to upper, loadReport");
                logger.info("开始查询非直接末级的末级计划编制表:{}", reportIdSet);
                List<Report> subPlanReportList = reportRepository.loadReportWithAllDimension(reportIdSet);
                if (EmptyUtil.isEmpty(subPlanReportList)) {
                    logger.info("非直接末级的末级计划编制表:{}不存在", reportIdSet);
                    continue;
                }
                span.addTag("one by one sum to upper, sumPlanReportUpper");
                logger.info("准备汇总非直接末级的末级计划编制数据到当前汇总记录：{}的汇总编制表：{}", number, upperSumPlanReport.getNumber());
                // callBack is sumPlanReportUpper for audit and cancelSumPlanReportUpper for
                // unaudit; both return the rows and sum records to save.
                FpmOperateResult<SumPlanUpdateInfo> operateResult = callBack.apply(subPlanReportList, upperSumPlanReport);
                if (!operateResult.isSuccess()) {
                    logger.info("汇总非直接末级的末级计划编制数据到当前汇总记录：{}的汇总编制表：{}异常，异常信息：{}", number, upperSumPlanReport.getNumber(), operateResult.getMessageList());
                    return FpmOperateResult.error(operateResult.getMessageList());
                }
                SumPlanUpdateInfo sumPlanUpdateInfo = operateResult.getData();
                logger.info("汇总当前套表：{}到汇总编制表：{}成功，准备更新数据：{}", reportIdSet, upperSumPlanReport.getNumber());
                batchSaveOrUpdate(sumPlanUpdateInfo);
            }

            span.addTag("one by one sum to upper, batchSaveOrUpdate");
            logger.info("准备更新汇总编制记录和汇总编制表。。。");
            // The end flag makes batchSaveOrUpdate write the report and record statuses set in
            // memory by audit or unaudit.
            SumPlanUpdateInfo sumPlanUpdateInfo = new SumPlanUpdateInfo(sumPlanRecord);
            sumPlanUpdateInfo.setEnd(true);
            batchSaveOrUpdate(sumPlanUpdateInfo);
        }
        return FpmOperateResult.success();
    }

    /**
     * Persists one update set in order: amount updates on existing rows; then, when a report is
     * present, new and changed sub-report sum records, source-id entries and new rows. Only for
     * the end step does it also write the summary report's bill status and the record status.
     */
    private void batchSaveOrUpdate(SumPlanUpdateInfo sumPlanUpdateInfo) {
        if (Objects.isNull(sumPlanUpdateInfo)) {
            return;
        }
        logger.info("开始批量保存更新。。。。");
        SumPlanReport sumPlanReport = sumPlanUpdateInfo.getSumPlanReport();
        if (Objects.isNull(sumPlanReport)) {
            logger.info("传入的汇总编制表为空，不能保存数据，只能更新编制数据");
        }
        List<ReportData> updateReportDataList = sumPlanUpdateInfo.getUpdateReportDataList();
        logger.info("开始更新需要更新的编制数据：{}条", updateReportDataList.size());
        // The consumer adds plan, report-plan, original-plan and reference amounts, then the row
        // id last for the where clause; keep this order in step with the statement.
        dataSaveService.update(IDataSaveService.Constants.SUM_REPORT_REPORT_DATA_UPDATE, updateReportDataList, (t, d) -> {
            d.add(t.getPlanAmt());
            d.add(t.getReportPlanAmt());
            d.add(t.getOriginalPlanAmt());
            d.add(t.getPlanReferenceAmt());
            // where句使用
            d.add(t.getId());
        });
        // Without a summary report only row amounts can be updated; sum records, source entries
        // and new rows all need the report id.
        if (Objects.nonNull(sumPlanReport)) {
            List<SumPlanReport.SunReportSumRecord> sunReportSumRecordList = sumPlanUpdateInfo.getSaveReportSumRecordList();
            logger.info("开始保存汇总表的汇总汇总记录：{}", sunReportSumRecordList);
            //保存sumRecordList
            dataSaveService.saveEntryDataThrow(sunReportSumRecordList, sumPlanReport.getId());
            List<SumPlanReport.SunReportSumRecord> updateReportSumRecordList = sumPlanUpdateInfo.getUpdateReportSumRecordList();
            logger.info("开始更新汇总表的汇总汇总记录：{}", updateReportSumRecordList);
            //更新汇总记录状态
            dataSaveService.update(IDataSaveService.Constants.SUM_REPORT_SUM_RECORD_STATUS_UPDATE, updateReportSumRecordList, (t, d) -> {
                d.add(t.getSumStatus().getNumber());
                d.add(sumPlanReport.getId());
                d.add(t.getSunReportId());
            });
            //保存来源编制数据
            dataSaveService.saveEntryDataThrow(new ArrayList<>(sumPlanUpdateInfo.getSaveSourceIdEntryDataSet()), sumPlanReport.getId());
            //生成编制数据
            saveReportData(sumPlanUpdateInfo, sumPlanReport);
        }

        //更新汇总表状态
        if (sumPlanUpdateInfo.isEnd()) {
            // In the end step the report's status and process status and the record's status are
            // the in-memory values set by audit or unaudit.
            logger.info("最后更新汇总编制表状态。。。");
            dataSaveService.updateSingle(IDataSaveService.Constants.REPORT_BILL_STATUS_UPDATE, sumPlanReport, (t, d) -> {
                d.add(t.getReportStatus().getVal());
                d.add(t.getProcessStatus().getValue());
                d.add(t.getId());
            });
            logger.info("最后更新汇总记录状态。。。");
            SumPlanRecord sumPlanRecord = sumPlanUpdateInfo.getSumPlanRecord();
            //更新汇总记录状态
            dataSaveService.updateSingle(IDataSaveService.Constants.SUM_RECORD_STATUS_UPDATE, sumPlanRecord, (t, d) -> {
                d.add(t.getReportStatus().getVal());
                d.add(t.getId());
            });
        }
    }

    /**
     * Each new row is saved twice under the summary report id, as a main entry carrying the system
     * id and as a detail entry, both with the row's id.
     */
    private void saveReportData(SumPlanUpdateInfo sumPlanUpdateInfo, SumPlanReport sumPlanReport) {
        List<ReportData> saveReportDataList = sumPlanUpdateInfo.getSaveReportDataList();
        logger.info("开始保存编制数据:{}条", saveReportDataList.size());
        List<MainEntryReportData> mainEntryReportDataList = new ArrayList<>(saveReportDataList.size());
        List<DetailEntryReportData> detailEntryReportDataList = new ArrayList<>(saveReportDataList.size());
        for (ReportData reportData : saveReportDataList) {
            MainEntryReportData mainEntryReportData = new MainEntryReportData(reportData);
            mainEntryReportData.setId(reportData.getId());
            mainEntryReportData.setSystemId(sumPlanReport.getSystemId());
            mainEntryReportDataList.add(mainEntryReportData);
            DetailEntryReportData detailEntryReportData = new DetailEntryReportData(reportData);
            detailEntryReportData.setId(reportData.getId());
            detailEntryReportDataList.add(detailEntryReportData);
        }
        dataSaveService.saveEntryDataThrow(mainEntryReportDataList, sumPlanReport.getId());
        dataSaveService.saveEntryDataThrow(detailEntryReportDataList, sumPlanReport.getId());
    }

    /**
     * 寻找上级汇总组织的汇总编制表，汇总到哪
     *
     * @param currentSumOrg
     * @param reportPeriodId
     * @return 默认只取一个
     */
    private List<Long> getUpperSumReport(OrgMember currentSumOrg, Long reportPeriodId,
                                         SumPlanParamConfig sumPlanParamConfig) {

        // Finds the nearest ancestor summary node that has a DISABLE summary report for this
        // period and system, and returns all its report ids; callers use the first. Example: org C
        // with summary ancestors B (level 2) and A (level 1), where only A has a report {900},
        // gives [900].
        List<DimMember> allParentMember = currentSumOrg.getAllParentMember();
        if (EmptyUtil.isEmpty(allParentMember)) {
            return Collections.emptyList();
        }
        Set<Long> parentMemIdSet = allParentMember.stream()
                .map(DimMember::getId)
                .collect(Collectors.toSet());

        List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();

        // Sorting by level descending puts the deepest ancestor first, which is the nearest one.
        List<Long> sumOrgList = configInfoList
                .stream()
                .filter(SumPlanParamConfigInfo::isSumAuditNode)
                .sorted(Comparator.comparing(SumPlanParamConfigInfo::getLevel)
                        .reversed())
                .map(SumPlanParamConfigInfo::getOrgMemberId)
                .filter(parentMemIdSet::contains)
                .collect(Collectors.toList());

        if (EmptyUtil.isEmpty(sumOrgList)) {
            return Collections.emptyList();
        }

        //先全部查出，再按层级从近到远取最近的上级汇总表
        Map<Long, Set<Long>> existsReportId = reportRepository.getExistsReportId(t -> {
            t.setReportPlanType(ReportPlanType.SUMPLAN);
            t.setReportStatus(ReportStatus.DISABLE);
            t.setReportPeriodId(reportPeriodId);
            t.setReportOrgIdList(sumOrgList);
            t.setBodySysId(sumPlanParamConfig.getSystemId());
        });
        // All candidate ancestors are queried at once and then scanned nearest first.
        if (MapUtils.isEmpty(existsReportId)) {
            return Collections.emptyList();
        }

        //已排序
        for (Long sumReportOrgId : sumOrgList) {
            Set<Long> reportIds = existsReportId.get(sumReportOrgId);
            if (EmptyUtil.isEmpty(reportIds)) {
                continue;
            }
            //符合条件取第一个；
            return new ArrayList<>(reportIds);
        }

        return Collections.emptyList();
    }

    @Override
    public FpmOperateResult<Void> unSubmit(Long id) {
        return null;
    }


    /**
     * Reverses an audit. The record and report fall back to DISABLE, STAGE and SAVE. With no upper
     * summary report, the lower chain is set back from ENABLE to REPORTING inside a transaction.
     * Otherwise the lower data is taken back out of the upper report under the same lock name that
     * audit uses.
     */
    @Override
    public FpmOperateResult<Void> unAudit(Long id, FundPlanSystem system) {
        return CommonUtils.trace(SumPlanBizServiceImpl.class.getSimpleName(),
                span -> {
                    logger.info(String.format("汇总编报反审核，%s", id));
                    span.addTag("sumPlan unAudit step1: loadSumPlanRecord");
                    SumPlanRecord sumPlanRecord = repository.loadSumPlanRecord(id);

                    if (EmptyUtil.isEmpty(sumPlanRecord)) {
                        return FpmOperateResult.success();
                    }
                    getSumPlanReports(null, sumPlanRecord, null);
                    List<SumPlanReport> currReportList = sumPlanRecord.getSumPlanReportList();
                    if (CollectionUtils.isEmpty(currReportList)) {
                        return FpmOperateResult.success();
                    }

                    span.addTag("sumPlan unAudit step2: loadSumConfigBySystem");
                    SumPlanParamConfig sumPlanParamConfig = repository.loadSumConfigBySystem(sumPlanRecord.getSystemId(), sumPlanRecord.getReportType());
                    SumPlanReport sumReport = currReportList.get(0);
                    OrgMember reportOrg = sumReport.getCompanyMemberList().get(0);

                    Long reportPeriodId = sumPlanRecord.getReportPeriodId();

                    Optional<SumPlanParamConfigInfo> first = sumPlanParamConfig.getConfigInfoList().stream()
                            .filter(SumPlanParamConfigInfo::isSumAuditNode)
                            .filter(info -> Objects.equals(info.getOrgMemberId(), reportOrg.getId()))
                            .findFirst();
                    if (!first.isPresent()) {
                    }
                    SumPlanParamConfigInfo configInfo = first.get();
                    span.addTag("sumPlan audit step3: getUpperSumReport");
                    // The upper report is looked up before the status fields below are changed in
                    // memory.
                    List<Long> reportList = getUpperSumReport(reportOrg, reportPeriodId, sumPlanParamConfig);

                    sumPlanRecord.setReportStatus(ReportStatus.DISABLE);
                    sumPlanRecord.setStatus(BillStatus.STAGE);
                    sumReport.setReportStatus(ReportStatus.DISABLE);
                    sumReport.setProcessStatus(ReportProcessStatus.SAVE);
                    sumReport.setRecordBillStatus(BillStatus.STAGE);
                    if (EmptyUtil.isEmpty(reportList)) {
                        span.addTag("sumPlan audit step4.1: reverseAllChildReportStatus");
                        return CommonUtils.processInTransaction(()
                                -> reverseAllChildReportStatus(sumPlanRecord, configInfo, system));
                    }

                    Long upperSumPlanReportId = reportList.get(0);
                    String dLockName = String.format("%s.%s.%s",
                            CacheKeyUtil.getAcctId(), "sumReportAuditOrUnAudit", upperSumPlanReportId);
                    BiFunction<List<Report>, SumPlanReport, FpmOperateResult<SumPlanUpdateInfo>> callBack =
                            (subReports, upperSumReport) -> {
                                return service.cancelSumPlanReportUpper(subReports, upperSumReport, system);
                            };

                    span.addTag("sumPlan audit step4.2: sumOrSubDownReportDataToUpper");
                    Supplier<SumPlanReport> supplier = () -> (SumPlanReport) reportRepository.loadReport(upperSumPlanReportId);
                    // Same roll-up flow as audit, with cancelSumPlanReportUpper as the callback;
                    // the end step writes the DISABLE status set above.
                    return CommonUtils.processInDLock(dLockName, () -> sumOrSubDownReportDataToUpper(sumPlanRecord,
                            supplier.get(), configInfo, callBack));
                });
    }

    /**
     * The mirror of reverseWriteDownReport for unaudit: it resolves the same chain and sets
     * last-stage plan reports and lower summary records back to REPORTING. The current record
     * keeps the DISABLE status set by the caller, so its rows get effective flag "0". Amounts,
     * snapshots and actual amounts are left untouched.
     */
    private FpmOperateResult<Void> reverseAllChildReportStatus(SumPlanRecord sumPlanRecord,
                                                               SumPlanParamConfigInfo sumPlanParamConfigInfo,
                                                               FundPlanSystem system) {

        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("reverseAllChildReportStatus")) {
            span.addTag("getAllDownLevelAuditedSumPlanRecords");
            List<SumPlanRecord> downLevelSumPlanRecords = getAllDownLevelAuditedSumPlanRecords(sumPlanRecord, sumPlanParamConfigInfo);
            List<SumPlanRecord> downLevelSumPlanRecordsContainsCurrent = new ArrayList<>(downLevelSumPlanRecords);
            downLevelSumPlanRecordsContainsCurrent.add(sumPlanRecord);
            span.addTag("getSumReportMapLastStageReportOrgIds");
            logger.info("获取所有下级(含本级)对应的所有末级编报主体");
            Map<Long, Set<Long>> sumOrgIdMapLastStageReportOrgIds = getSumReportMapLastStageReportOrgIds(sumPlanParamConfigInfo, downLevelSumPlanRecordsContainsCurrent, false);
            logger.info("所有下级(含本级)对应的所有末级编报主体：{}", sumOrgIdMapLastStageReportOrgIds);

            List<Long> lastStageReportOrgIds = sumOrgIdMapLastStageReportOrgIds.values().stream().flatMap(Collection::stream).distinct().collect(Collectors.toList());

            span.addTag("updateLastStageReportStatus");
            logger.info("准备更新末级计划编制数据状态和计划编制表状态为上报中");
            updateLastStageReportStatus(lastStageReportOrgIds, sumPlanRecord.getReportPeriodId(), false, system);
            logger.info("开始更新末级(不含本级)汇总记录状态和汇总表及汇总编制数据状态为上报中");
            downLevelSumPlanRecords.stream().forEach(t -> t.setReportStatus(ReportStatus.REPORTING));
            span.addTag("updateSumRecordsStatus");
            logger.info("开始更新末级汇总记录状态和汇总表及汇总编制数据状态为上报中,本级汇总记录为未生效");
            updateSumRecordsStatus(sumPlanRecord, downLevelSumPlanRecords, system);
            return FpmOperateResult.success();
        }
    }

    /**
     * Runs inner cancel for one summary record. The handler prepares the data, and a non-empty
     * preparation message is returned as the result. Group errors are collected per rule, and the
     * offset records are computed. When records exist, the old records are deleted, the record is
     * flagged and the new records are saved inside one TXHandle. The messages are then built from
     * the save error or the rule errors.
     */
    @Override
    public FpmOperateResult<SumPlanRecord> innerCancelAmt(Long sumId) {
        logger.info("开始执行内部抵消-sumId[{}]", sumId);
        DataSourceHandler handler = new DataSourceHandler(sumId, repository, dimensionRepository, reportRepository);

        InternalOffsetMessage message = handler.prepare();
        if (EmptyUtil.isNoEmpty(message)) {
            return message.getOpResult();
        }

        List<InternalOffsetParam> internalOffsetParams = handler.getInternalOffsetParam();
        Map<Long, List<String>> errMsgMap = new HashMap<>(16);
        for (InternalOffsetParam internalOffsetParam : internalOffsetParams) {
            Long ruleId = internalOffsetParam.getInnerCancelRule().getId();
            // Several parameters can share a rule id; their errors go into one list, which is
            // stored only when it is not empty.
            List<String> errMsgs = errMsgMap.containsKey(ruleId) ? errMsgMap.get(ruleId) : new ArrayList<>(10);
            for (InternalOffsetGroupData groupData : internalOffsetParam.getGroupDatas()) {
                boolean success = groupData.isSuccess();
                if (!success) {
                    errMsgs.add(groupData.getErrMsg());
                }
            }
            if (EmptyUtil.isNoEmpty(errMsgs)) {
                errMsgMap.put(ruleId, errMsgs);
            }
        }

        InternalOffsetContext context = new InternalOffsetContext();
        List<InnerCancelRecord> records = context.calling(internalOffsetParams);
        SumPlanRecord sumPlanRecord = handler.getSumPlanRecord();
        String saveErrMsg = null;
        if (EmptyUtil.isNoEmpty(records)) {
            // If saving fails, markRollback is called on the handle and the stack trace text
            // becomes the result's message, so the earlier records are not deleted.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    // 如果已经抵消过，则先删除之前的抵消记录
                    repository.deleteInnerCancleRecordBySumPlanId(sumId);
                    // 更新单据状态
                    sumPlanRecord.setInnerCancel(true);
                    repository.saveSumPlanRecord(sumPlanRecord);
                    // 保存结果
                    repository.batchSaveInnerCancleRecord(records);
                    tx.commit();
                } catch (Exception ex) {
                    tx.markRollback();
                    logger.error("抵消记录数据入库失败，失败信息：\n", ex);
                    saveErrMsg = ExceptionUtils.getExceptionStackTraceMessage(ex);
                }
            }
        }

        // Precedence: a save error fails the result; otherwise no rule errors gives the success
        // message; otherwise every rule with errors adds a message and the result fails.
        FpmOperateResult<SumPlanRecord> operateResult = FpmOperateResult.success();
        operateResult.setMessageList(new ArrayList<>(1));
        boolean isSuccess = true;
        if (EmptyUtil.isNoEmpty(saveErrMsg)) {
            isSuccess = false;
            operateResult.getMessageList().add(saveErrMsg);
        } else if (errMsgMap == null || errMsgMap.isEmpty()) {
            operateResult.setSuccessMessage(ResManager.loadKDString("内部抵消已成功。", "SumPlanBizServiceImpl_4", "tmc-fpm-business", new Object[0]));
        } else {
            Map<Long, InnerCancelRule> offsetRuleRelationMap = handler.getOffsetRuleRelationMap();
            isSuccess = false;
            for (Map.Entry<Long, List<String>> entry : errMsgMap.entrySet()) {
                //空字符串占位
                String otherErrMsg = "";
                if (EmptyUtil.isNoEmpty(entry.getValue())) {
                    otherErrMsg = "，" + String.format(ResManager.loadKDString("其中：%1$s", "SumPlanBizServiceImpl_1", "tmc-fpm-business", new Object[0]), entry.getValue().stream().collect(Collectors.joining("\r\n")));

                }
                InnerCancelRule innerCancelRule = offsetRuleRelationMap.get(entry.getKey());
                String errMsg = null;
                // The count in each rule's message is the total number of records produced, not a
                // per-rule count. Example: 3 records and rule R with two group errors give one
                // message reporting 3 records, followed by both errors joined by CRLF.
                if (records.size() > 0) {
                    errMsg = String.format(ResManager.loadKDString("“%1$s”单据“%2$s”抵消规则本次执行成功，已按规则生成抵消记录%3$s笔%4$s。", "SumPlanBizServiceImpl_2", "tmc-fpm-business", new Object[0]), sumPlanRecord.getNumber(), innerCancelRule.getNumber(), records.size(), otherErrMsg);
                } else {
                    errMsg = String.format(ResManager.loadKDString("当前汇总单据执行内部抵消失败，%1$s", "SumPlanBizServiceImpl_3", "tmc-fpm-business", new Object[0]), otherErrMsg);

                }
                operateResult.getMessageList().add(errMsg);
            }
        }
        operateResult.setSuccess(isSuccess);
        operateResult.setData(sumPlanRecord);
        return operateResult;
    }


    /**
     * Inner-cancel records are loaded only for the after-inner-cancel data status; any other
     * status gets an empty list.
     */
    private List<InnerCancelRecord> getInnerCancelRecords(Long id, SumPlanHeader sumPlanHeader) {
        if (sumPlanHeader.getDataStatus() != SumPlanHeader.DATA_STATUS_INNER_CANCEL_AFTER) {
            return Collections.emptyList();
        }
        return repository.loadInCRecordBySumId(id);
    }


    /**
     * Attaches a summary config snapshot to the given reports. A new snapshot is generated when
     * the report has none, when its snapshot no longer exists, or when the current config hashes
     * differently from the stored one. In every case the resulting snapshot id is attached to all
     * given reports.
     */
    private void syncSummaryConfigSnapshot(SumPlanReport sumPlanReport, SumPlanParamConfig sumPlanParamConfig, Set<Long> syncReportIdSet) {
        Long summaryConfigSnapshotId = sumPlanReport.getSumParamConfigSnapshotId();
        //没有快照
        if (EmptyUtil.isEmpty(summaryConfigSnapshotId)) {
            summaryConfigSnapshotId = iSummaryConfigService.generateSnapshot(sumPlanParamConfig);
            iSummaryConfigService.syncSnapshotToReport(summaryConfigSnapshotId, syncReportIdSet);
            return;
        }
        SumPlanParamConfigSnapshot oldSnapshot = iSummaryConfigService.getSummaryParamConfigSnapshot(summaryConfigSnapshotId);
        if (Objects.isNull(oldSnapshot)) {
            summaryConfigSnapshotId = iSummaryConfigService.generateSnapshot(sumPlanParamConfig);
            iSummaryConfigService.syncSnapshotToReport(summaryConfigSnapshotId, syncReportIdSet);
            return;
        }

        // Only the properties in CALCULATE_MD5_PROPS are serialized, with null values written out,
        // so the hash changes only with those properties, null-valued ones included.
        SimplePropertyPreFilter filter = new SimplePropertyPreFilter();
        filter.getIncludes().addAll(SummaryConfigSnapshotProp.CALCULATE_MD5_PROPS);
        SerializeFilter[] filters = {filter};

        String newestConfigInfoJson = JSON.toJSONString(sumPlanParamConfig.getConfigInfoList(), filters, SerializerFeature.WriteMapNullValue);
        String newestConfigInfoMD5 = MD5Utils.getMD5Code(newestConfigInfoJson);

        boolean isChanged = !Objects.equals(newestConfigInfoMD5, oldSnapshot.getConfigInfoListMD5());
        if (isChanged) {
            summaryConfigSnapshotId = iSummaryConfigService.generateSnapshot(sumPlanParamConfig);
        }

        iSummaryConfigService.syncSnapshotToReport(summaryConfigSnapshotId, syncReportIdSet);
    }

    /**
     * 重算汇总报表的数据
     * 1. 取汇总报表中已汇总的下级报表ID
     * 2. 将汇总报表的编制数据金额置0
     * 3. 下级报表按5个一组拆分，逐个重新汇总到汇总报表
     *
     * @param sumReportId 汇总报表id
     */
    private void recalculateSingleSumReportAmt(Long sumReportId, FundPlanSystem fundPlanSystem) {
        SumPlanReport sumPlanReport = (SumPlanReport) reportRepository.loadReport(sumReportId);
        List<SumPlanReport.SunReportSumRecord> sunReportSumRecordList = CollectionUtils.isEmpty(sumPlanReport.getSunReportSumRecordList())
                ? Collections.EMPTY_LIST : sumPlanReport.getSunReportSumRecordList();
        List<Long> subPlanReportIds = sunReportSumRecordList.stream()
                .filter(item -> item.getSumStatus() == SunReportSumStatus.SUM)
                .map(SumPlanReport.SunReportSumRecord::getSunReportId)
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(subPlanReportIds)) {
            return;
        }
        // The six amounts of every summary row are zeroed on the loaded report in memory before
        // the lower reports are summed in again.
        sumPlanReport.getReportDataList().forEach(reportData -> {
            reportData.setPlanAmt(BigDecimal.ZERO);
            reportData.setReportPlanAmt(BigDecimal.ZERO);
            reportData.setOriginalPlanAmt(BigDecimal.ZERO);
            reportData.setLockAmt(BigDecimal.ZERO);
            reportData.setActAmt(BigDecimal.ZERO);
            reportData.setPlanReferenceAmt(BigDecimal.ZERO);
        });
        // Each group holds at most five ids, and every id in every group is re-summed one at a
        // time, in order.
        List<List<Long>> subPlanReportIdGroup = Lists.partition(subPlanReportIds, 5);
        for (List<Long> group : subPlanReportIdGroup) {
            for (Long subPlanReportId : group) {
                FpmOperateResult<Void> againSumResult = doPlanReportAgainUpperSum(subPlanReportId, sumPlanReport, fundPlanSystem);
                if (!againSumResult.isSuccess()) {
                    // A failed re-sum stops the recalculation with a KDBizException carrying the
                    // comma-joined messages.
                    throw new KDBizException(againSumResult.getMessageList().stream().map(String::valueOf).collect(Collectors.joining(",")));
                }
            }
        }


    }

    /**
     * 将下级计划编制表重新汇总到汇总报表
     *
     * @param subPlanReportId
     * @param sumPlanReport
     * @param fundPlanSystem
     * @return
     */
    private FpmOperateResult<Void> doPlanReportAgainUpperSum(Long subPlanReportId, SumPlanReport sumPlanReport, FundPlanSystem fundPlanSystem) {
        // 查询下级计划编制表（含全部维度）
        Set<Long> subPlanReportIdSet = Sets.newHashSet(subPlanReportId);
        // The same in-memory summary report, zeroed by the caller, is passed for every sub report,
        // tagged with SUM status and business type REBUILD_SUM_REPORT_DATA. Each result is saved
        // through sumPlanDataService before the next sub report.
        List<Report> reportList = reportRepository.loadReportWithAllDimension(subPlanReportIdSet);
        SumOrCancelPlanReportUpperParam upperParam = new SumOrCancelPlanReportUpperParam();
        upperParam.setSystem(fundPlanSystem);
        upperParam.setSumPlanReport(sumPlanReport);
        upperParam.setReportPlanList(reportList);
        upperParam.setSumStatus(SunReportSumStatus.SUM);
        upperParam.setBusinessType("REBUILD_SUM_REPORT_DATA");
        FpmOperateResult<SumPlanUpdateInfo> sumPlanResult = service.rebuildSumReportData(upperParam);
        if (!sumPlanResult.isSuccess()) {
            logger.error("主表【】汇总编报，更新汇总表【】-失败", reportList.stream().map(Report::getId).map(String::valueOf).collect(Collectors.joining(",")), sumPlanReport.getId());
            return FpmOperateResult.error(sumPlanResult.getMessageList());
        }
        sumPlanDataService.batchSaveSumPlanUpdateInfo(sumPlanResult.getData());
        return FpmOperateResult.success();
    }

}
