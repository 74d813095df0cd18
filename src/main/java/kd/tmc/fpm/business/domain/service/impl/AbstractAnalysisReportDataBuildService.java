/*
 * Builds an analysis report from a plan system and a header through a fixed pipeline:
 * getAnalysisReport runs buildSystem, buildTemplate, buildAnalysisReport, rebuildData and
 * afterReBuild in that order. Instances can be chained as decorators through wrapper. A wrapping
 * instance shares the inner one's header, system, subject flow map, query-all dimension set and
 * summary dimension list by reference. Its default stages forward to the inner instance and then
 * copy back the report, template and report currency fields with fillBack. Rebuilding keeps only
 * the latest rolling-period rows per dimension combination, then merges the rows on each index
 * tree leaf into one row converted to the template's amount unit.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.util.ArrayList;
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
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.InternalOffsetStateType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionCombination;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.AnalysisReportDataBuildService;
import kd.tmc.fpm.business.domain.service.AnalysisReportDataService;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.helper.FpmGlobalConfigHelper;
import kd.tmc.fpm.common.utils.AmountUtil;
import kd.tmc.fpm.common.utils.NumberUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 分析表数据构建抽象类
 * 分析表数据重构逻辑：报表取数币种转换，同一主维度体系下，相同科目、补充维度 合并行
 */
public abstract class AbstractAnalysisReportDataBuildService implements AnalysisReportDataBuildService {
    protected static final Log logger = LogFactory.getLog(AbstractAnalysisReportDataBuildService.class);
    /**
     * 分析表参数
     */
    protected AnalysisHeader header;

    /**
     * 编制体系
     */
    protected FundPlanSystem system;

    /**
     * 数据模板
     */
    protected ReportTemplate analysisTemplate;

    /**
     * 分析表
     */
    protected AnalysisReport analysisReport;

    /**
     * 主科目对应体系上资金流向
     */
    protected Map<Long, Long> subject2SubjectFlowMap;

    /**
     * 真实报告币
     */
    protected Long reportCurrency;

    /**
     * 报告币虚拟成员id，原成员id的克隆
     */
    protected Long reportCurrencyVirtualMemberId;

    /**
     * 需要全量查询的维度id
     */
    protected Set<Long> queryAllDimensionIds;

    /**
     * The wrapped inner instance; when it is non-null the default stage methods forward to it
     * instead of doing their own work.
     */
    protected AbstractAnalysisReportDataBuildService abstractAnalysisReportDataBuildService;

    /**
     * 汇总维度列表
     */
    protected List<Dimension> summaryDimIdList;


    /**
     * Rejects a null system or header, then creates the empty collections that any wrappers built
     * on this instance will share.
     */
    public AbstractAnalysisReportDataBuildService(AnalysisHeader header, FundPlanSystem system) {
        if(Objects.isNull(system)) {
            throw new KDBizException("system is null");
        }

        if(Objects.isNull(header)) {
            throw new KDBizException("AnalysisHeader is null");
        }
        this.header = header;
        this.system = system;
        this.subject2SubjectFlowMap = new HashMap<>(64);
        this.queryAllDimensionIds = new HashSet<>(8);
        this.summaryDimIdList = new ArrayList<>(8);
    }

    /**
     * Wrapping constructor: the collections are shared by reference, so anything added through
     * either instance is visible to both. analysisReport and analysisTemplate are not copied here,
     * because the inner instance only creates them in its own later stages; fillBack picks them
     * up.
     */
    public AbstractAnalysisReportDataBuildService(AbstractAnalysisReportDataBuildService abstractAnalysisReportDataBuildService) {
        this.abstractAnalysisReportDataBuildService = abstractAnalysisReportDataBuildService;
        this.header = abstractAnalysisReportDataBuildService.header;
        this.system = abstractAnalysisReportDataBuildService.system;
        this.subject2SubjectFlowMap = abstractAnalysisReportDataBuildService.subject2SubjectFlowMap;
        this.reportCurrency = abstractAnalysisReportDataBuildService.reportCurrency;
        this.reportCurrencyVirtualMemberId = abstractAnalysisReportDataBuildService.reportCurrencyVirtualMemberId;
        this.queryAllDimensionIds = abstractAnalysisReportDataBuildService.queryAllDimensionIds;
        this.summaryDimIdList = abstractAnalysisReportDataBuildService.summaryDimIdList;
    }

    /**
     * Copies the report, template and both report currency ids from the given instance and returns
     * this. It runs after the inner buildTemplate and buildAnalysisReport, because the inner
     * instance assigns these fields during those stages.
     */
    protected AbstractAnalysisReportDataBuildService fillBack(AbstractAnalysisReportDataBuildService analysisReportDataBuildService) {
        this.analysisReport = analysisReportDataBuildService.analysisReport;
        this.analysisTemplate = analysisReportDataBuildService.analysisTemplate;
        this.reportCurrency = analysisReportDataBuildService.reportCurrency;
        this.reportCurrencyVirtualMemberId = analysisReportDataBuildService.reportCurrencyVirtualMemberId;
        return this;
    }

    /**
     * The order matters: init, reached from buildAnalysisReport, reads analysisTemplate, so the
     * template stage must come first, and rebuildData needs the report and its row data to exist.
     */
    @Override
    public AnalysisReport getAnalysisReport() {
        logger.info("headerInfo:{}", header);
        logger.info("构建体系");
        buildSystem();
        logger.info("构建模板");
        buildTemplate();
        logger.info("生成报表");
        buildAnalysisReport();
        logger.info("重构数据");
        rebuildData();

        afterReBuild();

        // analysisReport must be non-null here, which buildAnalysisReport ensures by creating one
        // when neither this instance nor the inner one has.
        logger.info("分析表查询到的数据集大小：{}", analysisReport.getReportDataList().size());
        return analysisReport;
    }

    /**
     * Hook that by default only forwards to the inner instance; subclasses override it to
     * post-process the merged rows.
     */
    protected void afterReBuild() {
        if (Objects.nonNull(abstractAnalysisReportDataBuildService)) {
            abstractAnalysisReportDataBuildService.afterReBuild();
        }
    }

    /**
     * Forwards only; no fillBack is needed because the system object is already shared by
     * reference.
     */
    protected void buildSystem() {
        if (Objects.nonNull(abstractAnalysisReportDataBuildService)) {
            abstractAnalysisReportDataBuildService.buildSystem();
        }
    }

    /**
     * The base class builds no template of its own; the template comes from a subclass override or
     * from the inner instance, copied back through fillBack.
     */
    protected void buildTemplate() {
        if (Objects.nonNull(abstractAnalysisReportDataBuildService)) {
            abstractAnalysisReportDataBuildService.buildTemplate();
            this.fillBack(abstractAnalysisReportDataBuildService);
        }
    }

    /**
     * After delegating and copying back, the early return stops a wrapper from creating a second
     * report and running init again when the inner instance has already built one. Otherwise the
     * report is created through the factory hook and filled by init.
     */
    protected void buildAnalysisReport() {
        if (Objects.nonNull(abstractAnalysisReportDataBuildService)) {
            abstractAnalysisReportDataBuildService.buildAnalysisReport();
            this.fillBack(abstractAnalysisReportDataBuildService);
        }

        if (Objects.nonNull(analysisReport)) {
            return;
        }

        this.analysisReport = getAnalysisReportInstance();
        init();
    }

    /**
     * When wrapping, only the innermost instance performs the rebuild and the outer one returns.
     * Since fillBack made both hold the same report object, the outer instance still sees the
     * rebuilt rows.
     */
    protected void rebuildData() {
        if (Objects.nonNull(abstractAnalysisReportDataBuildService)) {
            abstractAnalysisReportDataBuildService.rebuildData();
            return;
        }
        // Old rolling-period versions are removed before merging so that their amounts are not
        // summed into the leaf rows.
        if (needRemoveNotMaxVersionData()) {
            retainMaxVersionData();
        }
        doRebuildData(true);
    }

    /**
     * Each non-empty leaf of the index tree yields one merged row. For example, a leaf holding
     * rows A (plan 100) and B (plan 250), both already in the target unit, becomes one row with
     * A's id, plan 350 and source ids [A, B].
     */
    protected void doRebuildData(boolean convertUnit) {
        logger.info("{}重构数据，币种转换：{}", this.getClass().getName(), convertUnit);
        DimensionIndexTree indexTree = analysisReport.getIndexTree(system);
        // 获取索引树叶子节点集合
        List<TreeNode> leafList = indexTree.getLeafList();
        // With convertUnit false the function returns each amount unchanged, whatever the source
        // unit.
        BiFunction<BigDecimal, String, BigDecimal> convertUnitFunction = getConvertUnitFunction(analysisTemplate.getAmountUnit().getNumber(), convertUnit);
        List<ReportData> reBuildReportData = new ArrayList<>(leafList.size());
        for (TreeNode treeNode : leafList) {
            List<Object> dataList = treeNode.getDataList();
            // Leaves without data produce no row, so the rebuilt list can be shorter than the leaf
            // list.
            if (EmptyUtil.isEmpty(dataList)) {
                continue;
            }
            ReportData originalReportData = (ReportData) dataList.get(0);
            // The merged row copies the first row's dimensions and takes its id.
            ReportData reportData = new ReportData(originalReportData);
            reportData.setId(originalReportData.getId());
            // The amounts are cleared because the first row is also in dataList and its amounts
            // are added again by the consumer below; without this they would be counted twice.
            reportData.clearAmt();
            Consumer<ReportData> amtAddConsumer = getAmtAddConsumer(reportData, convertUnitFunction);
            dataList.stream().map(ReportData.class::cast).forEach(amtAddConsumer::accept);
            // 清理已计算的数据，重设数据
            dataList.clear();
            dataList.add(reportData);
            reBuildReportData.add(reportData);
        }
        logger.info("{}重构后的数据大小：{}", this.getClass().getName(), reBuildReportData.size());
        // The report's rows are replaced and now follow the leaf order of the index tree.
        analysisReport.setReportDataList(reBuildReportData);
    }

    /**
     * Hook; subclasses return false to keep every rolling-period version before merging.
     */
    protected boolean needRemoveNotMaxVersionData() {
        return true;
    }

    /**
     * Returns a consumer that adds one source row into the target row. Each amount is converted
     * from that source row's own unit to the target unit, and the source row's id is appended to
     * the target's source id list in visiting order.
     */
    protected Consumer<ReportData> getAmtAddConsumer(ReportData reportData, BiFunction<BigDecimal, String, BigDecimal> convertUnitFunction) {
        return data -> {
            String reportDataAmountUnit = data.getAmountUnit().getNumber();
            reportData.addPlanAmt(convertUnitFunction.apply(data.getPlanAmt(), reportDataAmountUnit));
            // When internal offset is on, each source row subtracts its own offset amount
            // (zero if null) from both plan and original plan of the merged row.
            if (InternalOffsetStateType.checkOffset(header.getInternalOffsetState())) {
                BigDecimal offsetAmt = CommonUtils.getValueIfNull(data.getOffsetAmt()).negate();
                reportData.addPlanAmt(offsetAmt);
                reportData.addOriginalPlanAmt(offsetAmt);
            }
            reportData.addActAmt(convertUnitFunction.apply(data.getActAmt(), reportDataAmountUnit));
            reportData.addReportPlanAmt(convertUnitFunction.apply(data.getReportPlanAmt(), reportDataAmountUnit));
            reportData.addOriginalPlanAmt(convertUnitFunction.apply(data.getOriginalPlanAmt(), reportDataAmountUnit));
            reportData.addLockAmt(convertUnitFunction.apply(data.getLockAmt(), reportDataAmountUnit));
            reportData.addPlanReferenceAmt(convertUnitFunction.apply(data.getPlanReferenceAmt(), reportDataAmountUnit));
            //记录源数据id
            reportData.getSourceIdList().add(data.getId());
        };
    }

    /**
     * Converts from the unit number of each source row to the fixed target unit number through
     * AmountUnitEnum lookups and AmountUtil.convert.
     */
    protected BiFunction<BigDecimal, String, BigDecimal> getConvertUnitFunction(String targetAmountUnit, boolean needConvert) {
        if (!needConvert) {
            return (originalAmt, sourceAmountUnit) -> originalAmt;
        }
        return (originalAmt, sourceAmountUnit) -> AmountUtil.convert(AmountUnitEnum.get(sourceAmountUnit), AmountUnitEnum.get(targetAmountUnit), originalAmt);
    }

    /**
     * 滚动期间可能存在多个数据版本，保留最大版本的滚动期间数据
     * 滚动期间数据发数据版本，操作前需要进行数据版本重构，提取保留最大版本的滚动期间数据
     */
    protected void retainMaxVersionData() {
        logger.info("滚动期间可能存在多个数据版本，对滚动期间数据进行重构，保留最大版本的滚动期间数据 start，数据总大小：{}", analysisReport.getReportDataList().size());
        List<ReportData> reportDataList = analysisReport.getReportDataList();
        // Report period ids equal to zero are left out of the period lookup below.
        Set<Long> reportPeriodIds = reportDataList.stream().map(ReportData::getReportPeriodId).filter(i -> !NumberUtils.equalsZero(i)).collect(Collectors.toSet());
        Dimension periodDimension = system.getMainDimensionByDimType(DimensionType.PERIOD);
        // Maps each report period id found in the rows to its period member; if an id occurs
        // twice, the first member is kept.
        Map<Long, PeriodMember> periodMemberMap = periodDimension.getAllDimMemberList().stream()
                .filter(dimMember -> reportPeriodIds.contains(dimMember.getId())).map(PeriodMember.class::cast).collect(Collectors.toMap(DimMember::getId,
                        Function.identity(), (a, b) -> a));
        // Sorts rows so that the row whose report period has the latest start date comes first.
        Comparator<ReportData> comparator = (o1, o2) -> {
            Long reportPeriodIdFirst = o1.getReportPeriodId();
            Long reportPeriodIdSecond = o2.getReportPeriodId();
            PeriodMember periodMemberFirst = periodMemberMap.get(reportPeriodIdFirst);
            PeriodMember periodMemberSecond = periodMemberMap.get(reportPeriodIdSecond);
            if (periodMemberFirst.getStartDate().compareTo(periodMemberSecond.getStartDate()) >= 0) {
                return -1;
            }
            return 1;
        };
        Map<EvalDimensionCombination, List<ReportData>> combinationListMap;
        //汇总类型在模板明细并以明细维度汇总时使用其明细维度维度组合（不包含版本）判断最大发布数据版本
        if (analysisReport.getAnalysisReportType() == AnalysisReportType.SYNTHESIS
                && analysisTemplate.getTemplateType().isDetail()) {
            combinationListMap = reportDataList.stream().collect(Collectors.groupingBy(rd -> EvalDimensionCombination.getEvalDimensionCombinationWithDetailDim(rd, td -> true)));
        } else {
            combinationListMap = reportDataList.stream().collect(Collectors.groupingBy(rd -> EvalDimensionCombination.getEvalDimensionCombinationByReportData(rd, td -> true)));
        }
        // A combination with a single row is already unambiguous and is left as it is.
        for (Map.Entry<EvalDimensionCombination, List<ReportData>> entry : combinationListMap.entrySet()) {
            List<ReportData> dataList = entry.getValue();
            if (dataList.size() <= 1) {
                continue;
            }
            // After sorting, the first row carries the latest report period. The loop sums the
            // rows sharing that period and stops at the first row of another period, so all older
            // periods are dropped. For example, rows for Feb (plan 20) and Jan (plan 10) sort as
            // Feb, Jan and yield one row with plan 20.
            dataList.sort(comparator);
            ReportData rollData = new ReportData(dataList.get(0));
            rollData.clearAmt();
            for (ReportData reportData : dataList) {
                if (!Objects.equals(rollData.getReportPeriodId(), reportData.getReportPeriodId())) {
                    break;
                }
                rollData.addPlanAmt(reportData.getPlanAmt());
                rollData.addReportPlanAmt(reportData.getReportPlanAmt());
                rollData.addOriginalPlanAmt(reportData.getOriginalPlanAmt());
                rollData.addPlanReferenceAmt(reportData.getPlanReferenceAmt());
                rollData.addLockAmt(reportData.getLockAmt());
                rollData.addActAmt(reportData.getActAmt());
            }
            // The group is replaced in place by the single rolled-up row, so the flatten below
            // emits exactly one row per combination.
            dataList.clear();
            dataList.add(rollData);
        }

        // 数据重构，避免返回多个滚动期间数据场景
        analysisReport.setReportDataList(
                combinationListMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList()));
        logger.info("滚动期间数据版本重构end，重构后的数据大小：{}", analysisReport.getReportDataList().size());
    }

    /**
     * Factory hook so that subclasses can supply a report subtype.
     */
    protected AnalysisReport getAnalysisReportInstance() {
        return new AnalysisReport();
    }

    /**
     * Requires analysisTemplate to be set already, since its name and the template itself are
     * copied onto the report.
     */
    protected void init() {

        logger.info("初始化分析表");
        //初始化分析表
        Long reportPeriodId = header.getReportTypeId();
        ReportPeriodType reportPeriodType = system.getPeriodTypeByPeriodTypeId(reportPeriodId);
        analysisReport.setAnalysisReportType(header.getAnalysisReportType());
        analysisReport.setSystemId(system.getId());
        analysisReport.setTemplate(analysisTemplate);
        analysisReport.setReportPeriodType(reportPeriodType);
        analysisReport.setPeriodMemberList(getPeriodMemberList());
        analysisReport.setCompanyMemberList(getOrgMemberList());
        analysisReport.setName(analysisTemplate.getName());
        analysisReport.setInitFlag(false);
        //数据-行数据
        analysisReport.setReportDataList(new ArrayList<>(128));
        analysisReport.setFlow(header.getFlow());
        analysisReport.setSubjectMapSubjectFlowDimMap(subject2SubjectFlowMap);
        // When detail report types are not requested, the detail period type is cleared on the
        // period type object attached to the report.
        if (!header.isContainDetailReportType()) {
            reportPeriodType.setDetailPeriodType(null);
        }

        AnalysisReportDataService analysisReportDataService = getAnalysisReportDataService();
        List<ReportData> reportDataList = analysisReportDataService.getReportDataList();

        analysisReport.setReportDataList(reportDataList);
        // The statistics dimension is the main dimension whose number equals the header's dim
        // type; if none matches, it stays unset.
        if (EmptyUtil.isNoEmpty(header.getDimType())) {
            Optional<Dimension> first = system.getMainDimList().stream()
                    .filter(dimension -> Objects.equals(dimension.getNumber(), header.getDimType())).findFirst();
            first.ifPresent(dimension -> analysisReport.setStatisticsDim(dimension.getId()));
        }
        logger.info("初始化汇率");
        //初始化汇率
        initExchangeRate();
    }

    /**
     * Returns the top-level org members followed by all of their descendants, so company levels
     * below the top can be reported. Duplicates are not removed, and every child is cast to
     * OrgMember.
     */
    protected List<OrgMember> getOrgMemberList() {
        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
        List<OrgMember> orgMemberList = orgDim.getMemberList(OrgMember.class);
        //支持公司级次
        List<OrgMember> reportOrgMemberList = new ArrayList<>(10);
        reportOrgMemberList.addAll(orgMemberList);

        for (OrgMember orgMember : orgMemberList) {
            List<DimMember> allChildMember = orgMember.getAllChildMember();
            List<OrgMember> allOrgChildMember = allChildMember.stream().map(item -> (OrgMember) item).collect(Collectors.toList());
            reportOrgMemberList.addAll(allOrgChildMember);
        }
        return reportOrgMemberList;
    }

    /**
     * Throws a business exception when the header's report type is missing from the system.
     */
    protected List<PeriodMember> getPeriodMemberList() {
        Long reportPeriodId = header.getReportTypeId();
        ReportPeriodType reportPeriodType = system.getPeriodTypeByPeriodTypeId(reportPeriodId);
        if(reportPeriodType == null){
            throw new KDBizException(ResManager.loadKDString("体系中未查询到编报类型","AbstractAnalysisReportDataBuildService_0","tmc-fpm-business",new Object[0]));
        }
        PeriodType periodType = reportPeriodType.getPeriodType();
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        List<PeriodMember> periodList = periodDim.getMemberList(PeriodMember.class);
        //支持周这种下钻情况
        List<PeriodMember> reportPeriodMemList = new ArrayList<>();
        // Collects, under every top-level period member, the children that match the report period
        // type and report period id. For MONTH_WEEK the YEAR_WEEK children are added as well, so
        // week drill-down works either way.
        for (PeriodMember periodMember : periodList) {
            reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(periodType, reportPeriodType.getReportPeriodId()));
            if (PeriodType.MONTH_WEEK == periodType) {
                reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(PeriodType.YEAR_WEEK, reportPeriodType.getReportPeriodId()));
            }
        }
        List<Long> periodId = header.getPeriodId();
        // Only periods whose ids the header selected are kept, in tree order.
        return reportPeriodMemList.stream().filter(p -> periodId.contains(p.getId())).collect(Collectors.toList());
    }

    /**
     * Returns without setting any rates when no published report supplied a rate table or the
     * header has no report currency.
     */
    protected void initExchangeRate() {
        initExchangeTableInfo();
        Long exchangeRateTableId = analysisReport.getExchangeRateTableId();
        Long reportCurrency = header.getReportCurrency();
        if (EmptyUtil.isEmpty(exchangeRateTableId) || Objects.isNull(reportCurrency)) {
            return;
        }

        analysisReport.setReportCurrency(reportCurrency);
        // Falls back to today's date when the published report gave no exchange rate date.
        if (Objects.isNull(analysisReport.getExchangeRateDate())) {
            analysisReport.setExchangeRateDate(DateUtils.getCurrentDate());
        }

        String currencySelectFields = String.join(",", "id", "sourceid", "name", "number");
        DynamicObject targetCurrency = QueryServiceHelper.queryOne("fpm_member", currencySelectFields,
                new QFilter[]{new QFilter("id", "=", reportCurrency)});
        StringBuilder reportCurrencyInfo = new StringBuilder();
        reportCurrencyInfo.append(targetCurrency.getString("name")).append("【")
                .append(targetCurrency.getString("number")).append("】");

        // Loads the currency members of this system, limited to the header's currencies when any
        // are given.
        QFilter currencyFilter = new QFilter("bodysystem", "=", system.getId())
                .and("dimtype", "=", DimensionType.CURRENCY.getNumber());
        if(!CollectionUtils.isEmpty(header.getCurrency())){
            currencyFilter.and("id", "in", header.getCurrency());
        }
        DynamicObjectCollection currencyRanges = QueryServiceHelper.query("fpm_member", currencySelectFields,
                new QFilter[]{currencyFilter});
        StringBuilder errorCurrencyInfo = new StringBuilder();
        for (DynamicObject currencyRange : currencyRanges) {
            Long sourceCurrencyId = currencyRange.getLong("id");
            // The report currency itself gets rate 1, keyed by its member id.
            if (Objects.equals(sourceCurrencyId, analysisReport.getReportCurrency())) {
                analysisReport.addExchangeRate(sourceCurrencyId, BigDecimal.ONE);
                continue;
            }

            // Other currencies are looked up by their source ids, converting to the report
            // currency's source id on the rate date, and their rates are keyed by source id. A
            // currency with no rate gets no entry in the map.
            sourceCurrencyId = currencyRange.getLong("sourceid");
            BigDecimal exchangeValue = BaseDataServiceHelper.getExchangeRate(exchangeRateTableId, sourceCurrencyId,
                    targetCurrency.getLong("sourceid"), analysisReport.getExchangeRateDate());
            if (Objects.isNull(exchangeValue)) {
                errorCurrencyInfo.append(currencyRange.getString("name")).append("【")
                        .append(currencyRange.getString("number")).append("】").append("、");
                continue;
            }
            analysisReport.addExchangeRate(sourceCurrencyId, exchangeValue);
        }
    }

    /**
     * Finds the rate table and date of a published main-table report. It first matches the header
     * periods against the report period. If nothing matches, it falls back to the period member of
     * the main dimension entry and takes the row with the highest version.
     */
    protected void initExchangeTableInfo() {
        QFilter exQFilter = new QFilter("bodysys", "=", system.getId());
        String reportPeriodId = String.join(".", "reportperiod", "id");
        exQFilter.and(reportPeriodId, "in", header.getPeriodId());
        String maindimentryMaintable = String.join(".", "maindimentry", "maintable");
        exQFilter.and(maindimentryMaintable, "=", "1");
        String isPublished = String.join(".", "maindimentry", "effectflag");
        //已发布数据
        exQFilter.and(isPublished, "=", "1");
        DynamicObject exchangeRate = QueryServiceHelper.queryOne("fpm_report", "id,exratetable.id,exchangeratedate,maindimentry.version", new QFilter[]{exQFilter});
        if (Objects.isNull(exchangeRate)) {
            QFilter qFilter = new QFilter("bodysys", "=", system.getId());
            String periodId = String.join(".", "maindimentry", "periodmem", "id");
            qFilter.and(periodId, "in", header.getPeriodId());
            qFilter.and(String.join(".", "maindimentry", "maintable"), "=", "1");
            qFilter.and(String.join(".", "maindimentry", "effectflag"), "=", "1");
            DynamicObjectCollection exchangeRateCollection = QueryServiceHelper.query("fpm_report", "id,exratetable.id,exchangeratedate,maindimentry.version", new QFilter[]{qFilter}, "maindimentry.version desc");
            if (!CollectionUtils.isEmpty(exchangeRateCollection)) {
                exchangeRate = exchangeRateCollection.get(0);
            }
        }

        // With no published report the rate fields stay unset, which makes initExchangeRate return
        // early.
        if (Objects.isNull(exchangeRate)) {
            logger.warn("查询不到汇率，可能无已生效的数据");
            return;
        }
        analysisReport.setExchangeRateTableId(exchangeRate.getLong("exratetable.id"));
        analysisReport.setExchangeRateDate(exchangeRate.getDate("exchangeratedate"));
    }

    /**
     * Assigns depth levels recursively. Calling it with the roots and 1 gives roots level 1, their
     * children 2 and grandchildren 3. A null or empty list ends the recursion.
     */
    protected void rebuildMemberLevel(List<DimMember> memberList, int level) {

        if (CollectionUtils.isEmpty(memberList)) {
            return;
        }

        for (DimMember dimMember : memberList) {
            List<DimMember> children = dimMember.getChildren();
            dimMember.setLevel(level);
            rebuildMemberLevel(children, level + 1);
        }

    }

    /**
     * Adds a virtual copy of the header's report currency to the currency dimension, with a new
     * global id, sort code 0000 and a name marked as report currency. It records both the virtual
     * and the real id. Nothing is set when the system has no currency dimension or the member is
     * not found.
     */
    protected void createReportCurrency() {

        logger.info("创建报告币成员start");
        List<Dimension> dimList = system.getDimList();
        Optional<Dimension> currencyDim = dimList.stream().filter(item -> item.getDimType() == DimensionType.CURRENCY).findFirst();
        if (!currencyDim.isPresent()) {
            return;
        }

        Optional<DimMember> reportCurrencyMem = currencyDim.get().getAllDimMemberList().stream().filter(item -> Objects.equals(header.getReportCurrency(), item.getId())).findFirst();
        if (!reportCurrencyMem.isPresent()) {
            return;
        }
        DimMember reportCurrencyDimMember = reportCurrencyMem.get();
        //增加的币种维度成员
        long memberId = DB.genGlobalLongId();
        DimMember inDimMember = new DimMember();
        inDimMember.setId(memberId);
        inDimMember.setNumber(reportCurrencyDimMember.getNumber());
        inDimMember.setLongNumber(reportCurrencyDimMember.getLongNumber());
        inDimMember.setSortCode("0000");
        inDimMember.setName(String.format(ResManager.loadKDString("%1$s（报告币）", "AbstractAnalysisReportDataBuildService_2", "tmc-fpm-business", new Object[0]), reportCurrencyDimMember.getName()));
        inDimMember.setMemberType(MemberType.DIM_MEMBER);
        inDimMember.setSourceId(reportCurrencyDimMember.getSourceId());

        // The clone is appended to the dimension's top-level member list without a parent, and the
        // list is set back on the dimension.
        List<DimMember> tMemberList = currencyDim.get().getMemberList();

        inDimMember.setDimensionId(currencyDim.get().getId());
        inDimMember.setEnable(true);
        tMemberList.add(inDimMember);
        currencyDim.get().setMemberList(tMemberList);

        reportCurrencyVirtualMemberId = memberId;
        reportCurrency = header.getReportCurrency();
        logger.info("创建报告币成员end,创建出的报告币成员：{}，对应的真实成员id：{}", reportCurrencyVirtualMemberId, reportCurrency);
    }

    /**
     * A dimension is the statistics dimension when its type number equals the header's dim type.
     * Otherwise, if that dim type is not a key of the header's custom dimensions, the dimension's
     * own number must equal it. If it is such a key, any custom dimension matches.
     */
    protected boolean isStatisticsDim(Dimension dimension) {
        DimensionType dimType = dimension.getDimType();
        if (Objects.equals(dimType.getNumber(), header.getDimType())) {
            return true;
        }

        if (!header.getCustomDimension().containsKey(header.getDimType())) {
            return Objects.equals(dimension.getNumber(), header.getDimType());
        }

        return dimension.getDimType().isCustomDim();
    }

    /**
     * A template dimension that has a member scope only gains the virtual report currency id when
     * it is a currency dimension and that id exists. An empty scope is filled with every enabled
     * member of the main dimension, and the dimension id is recorded in queryAllDimensionIds.
     */
    protected void addAllMemberIfNeed(TemplateDim templateDim) {
        if (EmptyUtil.isNoEmpty(templateDim.getMemberScope())) {
            if (templateDim.getDimType().isCurrencyDim() && reportCurrencyVirtualMemberId != null) {
                templateDim.getMemberScope().add(reportCurrencyVirtualMemberId);
            }
            return;
        }

        Dimension dimension = system.getMainDimensionByDimensionId(templateDim.getDimensionId());
        templateDim.setMemberScope(dimension.getAllDimMemberList().stream()
                .filter(DimMember::isEnable)
                .map(DimMember::getId).collect(Collectors.toList()));
        queryAllDimensionIds.add(templateDim.getDimensionId());
        logger.info("维度：{}，没有传入成员范围，添加所有成员", dimension.getName());
    }

    /**
     * Walks up from the member's parent until it finds one contained in the list. It returns null
     * at the root; the starting member itself is never checked.
     */
    protected DimMember getCurrOrgParent(DimMember accountMember, List<DimMember> flowAccountMemList) {
        //支持公司级次的获取
        DimMember parent = accountMember.getParent();
        if (parent == null) {
            return parent;
        }
        if (flowAccountMemList.contains(parent)) {
            return parent;
        }
        return getCurrOrgParent(parent, flowAccountMemList);
    }

    /**
     * Reads the global boolean config "startmutilquery".
     */
    protected boolean isFromMultiDim() {
        return FpmGlobalConfigHelper.getBooleanConfigByKey("startmutilquery");
    }

    /**
     * The innermost instance's data service is used; the base default returns an empty row list.
     */
    AnalysisReportDataService getAnalysisReportDataService() {
        if (Objects.nonNull(abstractAnalysisReportDataBuildService)) {
            return abstractAnalysisReportDataBuildService.getAnalysisReportDataService();
        }
        return Collections::emptyList;
    }

    /**
     * Builds an instance of clazz around this one through its constructor taking
     * AbstractAnalysisReportDataBuildService. For example, base.wrapper(X.class).wrapper(Y.class)
     * gives Y around X around base. If reflection fails, the error is logged and this unwrapped
     * instance is returned.
     */
    public AbstractAnalysisReportDataBuildService wrapper(Class<? extends AbstractAnalysisReportDataBuildService> clazz) {
        Constructor<? extends AbstractAnalysisReportDataBuildService> declaredConstructor;
        try {
            declaredConstructor = clazz.getDeclaredConstructor(AbstractAnalysisReportDataBuildService.class);
            return declaredConstructor.newInstance(this);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return this;
    }

    /**
     * The cast is unchecked; if wrapping failed and this instance is not a T, the
     * ClassCastException appears where the caller uses the result.
     */
    public <T> T wrapperCast(Class<T> clazz) {
        return (T) wrapper((Class) clazz);
    }
}
