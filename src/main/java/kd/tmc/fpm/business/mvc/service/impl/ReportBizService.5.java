package kd.tmc.fpm.business.mvc.service.impl;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.TextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IMatchRuleBizBillQueryService;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.MatchRuleBizBillQParam;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.dataproc.save.IInOutCollectSaveService;
import kd.tmc.fpm.business.dataproc.save.IReportDataSaveService;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.formula.ReportTreeNodeFormulaManager;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.helper.MatchRuleHelper;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.provider.BaseDataByNameProvider;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.utils.FpmAssertUtil;
import org.apache.commons.lang3.StringUtils;

public class ReportBizService implements IReportBizService {


    private static Log logger = LogFactory.getLog(ReportBizService.class);

    private IReportRepository reportRepo = FpmServiceFactory.getBizService(IReportRepository.class);
    private IReportService reportService = FpmServiceFactory.getBizService(IReportService.class);
    private IReportDataQueryService reportDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);
    private IReportDataSaveService reportDataSaveService;
    private IMatchRuleBizBillQueryService matchRuleBizBillQueryService;
    private IInOutCollectSaveService iInOutCollectSaveService;


    /**
     * Only a sub-report is summed into its parent main report; a main-table report falls through
     * and nothing happens. A missing parent id or parent report fails the assertion.
     */
    private void sumDataToParent(Report report, FundPlanSystem system) {
        if (!report.getTemplate().isMainTable()) {
            Long parentReportId = reportRepo.queryParentReportId(report.getId());
            FpmAssertUtil.isNotNull(parentReportId, ResManager.loadKDString("未找到关联的主表", "ReportBizService_17", "tmc-fpm-business", new Object[0]));

            // 查询上级报表，用于汇总数据
            ReportNeedPropDTO propDTO = new ReportNeedPropDTO();
            Set<Long> reportIdSet = new HashSet<>(1);
            reportIdSet.add(parentReportId);
            propDTO.setNeedTemplate(true);
            propDTO.setNeedCompanyMember(true);
            propDTO.setNeedPeriodMember(true);
            // loadSimpleReport is asked for exactly one id, so element 0 is the parent report; the
            // null check below guards the loaded entry itself.
            Report parentReport = reportRepo.loadSimpleReport(reportIdSet, propDTO).get(0);
            FpmAssertUtil.isNotNull(parentReport, ResManager.loadKDString("未找到关联的主表", "ReportBizService_17", "tmc-fpm-business", new Object[0]));
            // Records whether the caller passed no sub-report rows, so the placeholder rows loaded
            // below can be removed again after summing.
            boolean subDataEmpty = CollectionUtils.isEmpty(report.getReportDataList());
            if (subDataEmpty) {
                ReportDataQueryObject queryObject = new ReportDataQueryObject();
                queryObject.setReportIdS(Lists.newArrayList(report.getId()));
                // 查询子表 数据 进行反填
                queryObject.setMainTable(false);
                List<ReportDataQueryResult> subReportDataResults = reportDataQueryService.queryReportData(queryObject);
                if (!CollectionUtils.isEmpty(subReportDataResults)) {
                    List<ReportData> subReportDataList = ReportHelper.convert(subReportDataResults);
                    // 数据进行清空
                    subReportDataList.forEach(ReportData::clearAmt);
                    report.setReportDataList(subReportDataList);
                    logger.info("summarySubData2Main 子表数据清空，清空主表数据");
                }
            }
            // Runs for both cases: with the caller's own rows, or with the zeroed rows loaded
            // above when the caller passed none.
            reportService.sumToParent(parentReport, report, system);
            if (subDataEmpty) {
                // Restores the empty list so the zeroed rows loaded above never stay on the
                // sub-report after summing.
                report.setReportDataList(new ArrayList<>(0));
            }

            // 汇总后检查主表数据
            ReportHelper.checkReportDataAmt(parentReport);
            // 保存主表数据
            reportDataSaveService.saveReportData(parentReport.getReportDataList(), parentReport.getSystemId());
        }
    }

    /**
     * 用明细填报科目的库内计划数据替换主表数据
     */
    private void replaceMainTableData(Report report, FundPlanSystem system) {
        if (report.getTemplate().isMainTable()) {
            Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
            ReportTemplate template = report.getTemplate();
            List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
            List<List<Object>> dimValList = new ArrayList<>();
            List<Object> subjectIds = accountSettings.stream().filter(item -> ReportInputType.DETAIL_INPUT == item.getInputType())
                    .map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toList());
            // With no detail-input subject in the template there is nothing to replace, so the
            // report is left unchanged.
            if(CollectionUtils.isEmpty(subjectIds)) {
                return;
            }
            dimValList.add(subjectIds);
            ReportDataQueryObject queryObject = new ReportDataQueryObject();
            queryObject.setReportIdS(Lists.newArrayList(report.getId()));
            queryObject.setDimIdList(Lists.newArrayList(subjectDim));
            queryObject.setDimValList(dimValList);
            queryObject.setMainTable(true);
            // Queries the main table split by the subject dimension, limited to the detail-input
            // subjects collected above and, when the template has a metric dimension, to its
            // member scope.
            queryObject.setSplit(true);
            queryObject.setNeedDimIfValueIsNotEmpty(true);
            TemplateDim metricTplDim = template.getMetricTplDim();
            if (EmptyUtil.isNoEmpty(metricTplDim)) {
                queryObject.setMetricMemberScope(metricTplDim.getMemberScope());
            }
            List<ReportDataQueryResult> reportDataQueryResults = reportDataQueryService.queryReportData(queryObject);
            if (CollectionUtils.isEmpty(reportDataQueryResults)) {
                return;
            }
            // Called for its effect of building the report's index tree, which the tree-node
            // lookups below rely on.
            report.getIndexTree(system);
            // 查询的数据
            List<ReportData> dbRDList = ReportHelper.convert(reportDataQueryResults);
            Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
            // Takes the first metric member of plan-amount type; get() throws if the metric
            // dimension has no such member.
            MetricMember metricMember = metricDim.getAllDimMemberList().stream().map(item -> (MetricMember)item)
                    .filter(item -> TemplateMetricType.PLANAMT == item.getTemplateMetricType()).findFirst().get();
            // Only non-auxiliary rows carrying the plan-amount metric replace report data; other
            // metric rows from the query are dropped.
            dbRDList = dbRDList.stream().filter(item -> item.getDimValList().contains(metricMember.getId()))
                    .filter(item -> !item.isAuxiliaryInfo()).collect(Collectors.toList());
            List<ReportData> treeNodeDataList = report.getTreeNodeDataList(dbRDList);
            Set<Long> treeNodeDataIdSet = treeNodeDataList.stream().map(ReportData::getId).collect(Collectors.toSet());
            // Report rows whose ids match the tree nodes hit by the queried data are removed, so
            // each cell ends up with only the queried row and never two.
            List<ReportData> filterReportData = report.getReportDataList().stream().filter(item -> !treeNodeDataIdSet.contains(item.getId()))
                    .collect(Collectors.toList());
            // 查询的数据和报表上的数据合并
            report.clearTreeNodeData(dbRDList);
            report.mountReportData(dbRDList);
            filterReportData.addAll(dbRDList);
            report.setReportDataList(filterReportData);
            ReportTreeNodeFormulaManager formulaManager = report.getFormulaManager(system);
            // 更新数据要和节点值绑定
            formulaManager.updateData(report.getTreeNodeList(dbRDList));
        }
    }


    @Override
    public FpmOperateResult<Void> smartGetVal(BillMatchRule matchRule, Report report, FundPlanSystem system, List<TemplateDim> tplDimList, boolean isSyncPlanAmt) {
        logger.info("计划编制-智能取值");
        report.getId();
        // get() throws if the template has no subject dimension, so a subject template dimension
        // is required.
        TemplateDim subjectTplDim = tplDimList.stream().filter(item -> item.getDimType() == DimensionType.SUBJECTS).findFirst().get();
        List<Long> subjectMemberScope = subjectTplDim.getMemberScope();
        ReportTemplate template = report.getTemplate();
        // For a fixed template only subjects set to manual input are fetched; detail-input and
        // other subjects are left out of the scope.
        if (template.getTemplateType() == TemplateType.FIXED) {
            List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
            List<Long> inputMemIdList = accountSettings.stream().filter(item -> item.getInputType() == ReportInputType.MANUAL_INPUT).map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toList());
            subjectMemberScope = subjectMemberScope.stream().filter(item -> inputMemIdList.contains(item)).collect(Collectors.toList());
        }
        // An empty subject scope returns success with a message and queries no bills.
        if (CollectionUtils.isEmpty(subjectMemberScope)) {
            FpmOperateResult<Void> success = FpmOperateResult.success();
            success.setSuccessMessage(ResManager.loadKDString("执行成功，对应计划编制表没有需要手工填报的计划科目。",
                    "ReportBizService_12", "tmc-fpm-business", new Object[0]));
            return success;
        }
        MatchRuleBizBillQParam matchRuleBizBillQParam = new MatchRuleBizBillQParam();
        matchRuleBizBillQParam.setEntityType(matchRule.getEntityType());
        matchRuleBizBillQParam.setBaseCondition(matchRule.getApplyCondition());
        // 维度关联申请字段（不包含金额）
        Map<String, List<Object>> bizPropNameAndVal = new HashMap<>(16);
        Map<String, MatchPropType> bizPropAndPropType = new HashMap<>(16);
        matchRuleBizBillQParam.setBizPropNameAndVal(bizPropNameAndVal);
        matchRuleBizBillQParam.setBizPropAndPropType(bizPropAndPropType);
        matchRuleBizBillQParam.setBizPropAndDimMemberMapping(new HashMap<>(8, 1));
        matchRuleBizBillQParam.setBizPropAndAssistBizProp(new HashMap<>(8, 1));
        matchRuleBizBillQParam.setBizPropDimMemberMappingOptionalValMap(new HashMap<>(8, 1));
        List<String> otherQueryPropS = new ArrayList<>(1);
        matchRuleBizBillQParam.setOtherQueryPropS(otherQueryPropS);
        List<Dimension> dimList = system.getDimList();
        Map<Long, Dimension> dimMap = dimList.stream().collect(Collectors.toMap(Dimension::getId, Function.identity()));
        Map<Long, TemplateDim> tplDimMap = tplDimList.stream().collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));
        List<MatchMapping> mappings = matchRule.getMappings();
        // Mappings without a business field are dropped before the maps below are built.
        mappings = mappings.stream().filter(item -> StringUtils.isNoneEmpty(item.getBizProp())).collect(Collectors.toList());
        // 模板维度与业务单据关联属性信息
        Map<Long, String> dimAndPropMap = mappings.stream().collect(Collectors.toMap(MatchMapping::getDimId, MatchMapping::getBizProp));
        Map<String, Long> propAndDimMap = mappings.stream().collect(Collectors.toMap(MatchMapping::getBizProp, MatchMapping::getDimId));
        // 金额字段名称
        String amtFiled = "";
        for (MatchMapping mapping : mappings) {
            // Every remaining mapping's dimension id must exist in the system; otherwise currDim
            // is null and the next line throws.
            Dimension currDim = dimMap.get(mapping.getDimId());
            // The plan-amount mapping only names the amount field to read back; it adds no filter
            // condition. If several exist, the last one wins.
            if (currDim.getDetailDimType() == DetailDimType.PLAN_AMOUNT) {
                amtFiled = mapping.getBizProp();
                otherQueryPropS.add(amtFiled);
                continue;
            }
            TemplateDim templateDim = tplDimMap.get(mapping.getDimId());
            // Dimensions not on this template add no condition.
            if(templateDim == null) {
                continue;
            }
            String bizProp = mapping.getBizProp();
            List<Long> memberScopeTemp = templateDim.getMemberScope();
            if (currDim.getDimType() == DimensionType.SUBJECTS) {
                // The subject filter uses the narrowed scope from above, not the template's full
                // subject scope.
                memberScopeTemp = subjectMemberScope;
            }
            List<Long> memberScope = memberScopeTemp;
            List<Object> memberObjScope = memberScope.stream().map(item -> (Object) item).collect(Collectors.toList());
            if (templateDim.getDimType() != DimensionType.DETAILDIM) {
                if (currDim.getDimType() == DimensionType.PERIOD) {
                    // 处理期间
                    IDataEntityProperty property = new MatchRuleHelper().getFieldType(mapping.getBizProp(), matchRule.getEntityType());
                    List<PeriodMember> periodMemberList = currDim.getAllDimMemberList().stream().filter(item -> memberScope.contains(item.getId())).map(item -> (PeriodMember)item).collect(Collectors.toList());
                    if (property instanceof DateProp) {
                        // For a date field the filter becomes a single range from the earliest
                        // period start to the latest period end, for example periods January and
                        // March give January 1 to March 31. get() throws if no period member is in
                        // scope.
                        Date startDate = periodMemberList.stream().map(PeriodMember::getStartDate).min(Date::compareTo).get();
                        Date endDate = periodMemberList.stream().map(PeriodMember::getEndDate).max(Date::compareTo).get();
                        memberObjScope = new ArrayList<>(2);
                        memberObjScope.add(startDate);
                        memberObjScope.add(endDate);
                    } else if (property instanceof TextProp) {
                        memberObjScope = periodMemberList.stream().map(DimMember::getName).collect(Collectors.toList());
                    } else if (property instanceof BasedataProp) {
                        memberObjScope = periodMemberList.stream().map(DimMember::getNumber).collect(Collectors.toList());
                    }
                } else if (mapping.getMatchPropType() == MatchPropType.NAME) {
                    memberObjScope = currDim.getAllDimMemberList().stream().filter(item -> memberScope.contains(item.getId()))
                            .map(DimMember::getName).collect(Collectors.toList());
                } else if (mapping.getMatchPropType() == MatchPropType.NUMBER) {
                    memberObjScope = currDim.getAllDimMemberList().stream().filter(item -> memberScope.contains(item.getId()))
                            .map(DimMember::getNumber).collect(Collectors.toList());
                }
                bizPropNameAndVal.put(bizProp, memberObjScope);
                bizPropAndPropType.put(bizProp, mapping.getMatchPropType());
                if (Objects.nonNull(mapping.getDimMapping())) {
                    // 该字段有维度成员映射
                    matchRuleBizBillQParam.getBizPropAndDimMemberMapping().put(bizProp,
                            mapping.getDimMapping());
                    // Alongside the member mapping, the allowed member ids are stored so mapped
                    // values can be limited to this template's scope.
                    matchRuleBizBillQParam.getBizPropDimMemberMappingOptionalValMap().put(bizProp,
                            memberScope);
                }
                if (EmptyUtil.isNoEmpty(mapping.getAssistBizProp())) {
                    // 该字段有辅助字段
                    matchRuleBizBillQParam.getBizPropAndAssistBizProp().put(bizProp,
                            mapping.getAssistBizProp());

                }
            } else {
                // Detail dimensions are not filtered; their fields are only read back with the
                // bills.
                otherQueryPropS.add(bizProp);
            }
        }
        logger.info("计划编制-智能取值-查询业务单据信息");
        List<BillBizInfo> billBizInfoS = matchRuleBizBillQueryService.queryBillBizInfoS(matchRuleBizBillQParam);
        Map<Long, List<ReportData>> bizBillAndRDMap = new HashMap<>();
        logger.info("计划编制-智能取值-业务单据数量：{}", CollectionUtils.isEmpty(billBizInfoS) ? 0 : billBizInfoS.size());
        if (!CollectionUtils.isEmpty(billBizInfoS)) {
            // 处理单据与校验数据
            BaseDataByNameProvider baseDataByNameProvider = getBaseDataProvider(billBizInfoS, dimMap, propAndDimMap);
            FpmOperateResult<Void> mappingReportDataResult = bizBillInReport(
                    baseDataByNameProvider,
                    report, mappings, dimList, tplDimList, dimAndPropMap, bizBillAndRDMap, dimMap,
                    billBizInfoS, amtFiled, isSyncPlanAmt, system);
            // A failed mapping of bills to report cells returns before anything is saved.
            if (!mappingReportDataResult.isSuccess()) {
                return mappingReportDataResult;
            }
        }

        logger.info("计划编制-智能取值-取数的单据量：{}", bizBillAndRDMap.size());
        // 智能取值之后的方法
        if (EmptyUtil.isEmpty(bizBillAndRDMap.keySet())) {
            afterSmartGelReportData(report, Collections.EMPTY_SET, system);
        }

        // 重新构建模型树，上面的操作，没有重新构建模型树
        report.rebuildTree(system);

        // Relation saving and report saving share one transaction. Only an exception marks
        // rollback; a save that reports failure returns its error without marking rollback.
        try (TXHandle h = TX.required()) {
            try {
                // 保存报表与业务单据的关联关系
                iInOutCollectSaveService.saveOrUpdateReportRelation(report, bizBillAndRDMap);
                // 保存报表
                FpmOperateResult<Boolean> saveReportResult = saveReport(report, system);
                if (!saveReportResult.isSuccess() || !saveReportResult.getData()) {
                    return FpmOperateResult.error(saveReportResult.getMessageList());
                }
            } catch (Exception e) {
                h.markRollback();
                logger.error("智能取值异常异常", e);
                return FpmOperateResult.error(e.getMessage());
            }
        }
        return FpmOperateResult.success();
    }



}
