/*
 * Gathers and slices the report data that an internal offset run works on for one summary-plan
 * record. prepare loads the record, its plan system, the matching offset rules and the summary
 * parameter config into fields. It returns an error or advice message, or null when all is ready.
 * getInternalOffsetParam and getOffsetRuleRelationMap read those fields, so prepare must run first
 * and succeed. For each rule, rows are queried with a condition from generateQueryCondi, filed in
 * a dimension index tree, split into InternalOffsetParam objects by subject config, currency and
 * period, then filtered and grouped by an exact or inexact match mode.
 */
package kd.tmc.fpm.business.service.interior.offset.service.datasource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.MessageType;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.generate.DimensionIndexTreeGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.strategy.IndexTreeGenerateStrategy;
import kd.tmc.fpm.business.domain.model.index.generate.strategy.IndexTreeGenerateStrategyFactory;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRule;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRuleParam;
import kd.tmc.fpm.business.domain.model.sumplan.InnerRuleSubjectConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.service.interior.offset.model.AuxiliaryDataInfo;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetMessage;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetParam;
import kd.tmc.fpm.business.service.interior.offset.service.datasource.impl.AccurateMatchMode;
import kd.tmc.fpm.business.service.interior.offset.service.datasource.impl.InexactMatchMode;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * 内部抵消数据来源处理器
 */
public class DataSourceHandler {

    /**
     * Built here rather than injected, so every handler queries through its own
     * ReportDataQueryService.
     */
    private IReportDataQueryService queryService = new ReportDataQueryService();

    private ISumPlanRepository sumPlanRepository;

    private IDimensionRepository dimensionRepository;

    private IReportRepository reportRepository;

    /**
     * Filled by prepare and read by the later methods; it stays null until prepare has run.
     */
    private SumPlanRecord sumPlanRecord;

    private List<InnerCancelRule> offsetRules;

    private FundPlanSystem fundPlanSystem;

    private SumPlanParamConfig sumPlanParamConfig;

    /**
     * The config entry whose org member equals the record's org; generateQueryCondi walks its
     * subtree to collect report orgs.
     */
    private SumPlanParamConfigInfo sumPlanParamConfigInfo;

    private Long sumPlanId;

    /**
     * The record's period member ids, possibly cut to the first one by getPeriodFilterRoll.
     */
    private List<Long> periodMemberIdList;

    public DataSourceHandler( Long sumPlanId,
                              ISumPlanRepository sumPlanRepository,
                              IDimensionRepository dimensionRepository,
                              IReportRepository reportRepository) {
        // Only stores the dependencies; nothing is loaded until prepare is called.
        this.sumPlanRepository = sumPlanRepository;
        this.dimensionRepository = dimensionRepository;
        this.reportRepository = reportRepository;
        this.sumPlanId = sumPlanId;
    }

    /**
     * 前置处理
     */
    public InternalOffsetMessage prepare() {
        // Checks run in order and the first failure returns at once. A missing record, an enabled
        // report status or an audited bill each end with an Error message.
        this.sumPlanRecord = sumPlanRepository.loadSumPlanRecord(sumPlanId);
        if (EmptyUtil.isEmpty(sumPlanRecord)) {
            return new InternalOffsetMessage(MessageType.Error, String.format(
                    ResManager.loadKDString("异常:查询不到id=%1$s的汇总编报的记录信息.", "DataSourceHandler_0", "tmc-fpm-business", new Object[0])
                    , sumPlanId));
        }
        if (sumPlanRecord.getReportStatus() == ReportStatus.ENABLE) {
            return new InternalOffsetMessage(MessageType.Error, ResManager.loadKDString("已生效的汇总单据，不能再抵消", "DataSourceHandler_1", "tmc-fpm-business", new Object[0]));
        }
        if (sumPlanRecord.getStatus() == BillStatus.AUDITED) {
            return new InternalOffsetMessage(MessageType.Error, ResManager.loadKDString("已审核的汇总单据，不能再抵消", "DataSourceHandler_2", "tmc-fpm-business", new Object[0]));
        }

        // Loaded before the rule lookup because the no-rule message below reads org and
        // report-type members from it.
        this.fundPlanSystem = dimensionRepository.loadSystem(sumPlanRecord.getSystemId());
        // 获取相应的抵消规则
        InnerCancelRuleParam innerCancelRuleParam = InnerCancelRuleParam.builder()
                .systemId(sumPlanRecord.getSystemId())
                .orgId(sumPlanRecord.getOrgId())
                .reportTypeId(sumPlanRecord.getReportPeriodTypeId()).build();
        // First try rules bound to the record's org as well as its system and report period type.
        this.offsetRules = sumPlanRepository.loadInCancelRule(innerCancelRuleParam);
        if (EmptyUtil.isEmpty(offsetRules)) {
            innerCancelRuleParam = InnerCancelRuleParam.builder().systemId(sumPlanRecord.getSystemId())
                    .reportTypeId(sumPlanRecord.getReportPeriodTypeId()).build();
            this.offsetRules = sumPlanRepository.loadInCancelRule(innerCancelRuleParam);
            // Fallback: query without the org, then keep only rules with an empty org list, which
            // apply to any org. A rule bound to other orgs is dropped here.
            offsetRules = offsetRules.stream().filter(o -> o.getOrgIdList().isEmpty()).collect(Collectors.toList());
        }
        if (EmptyUtil.isEmpty(offsetRules)) {
            // With no rule at all, the record is saved with innerCancel false before returning, so
            // this early exit still writes.
            sumPlanRecord.setInnerCancel(false);
            sumPlanRepository.saveSumPlanRecord(sumPlanRecord);
            // Label of the record's org as [number:name], searched across all members of ORG
            // dimensions; an empty string when no member has that id.
            String orgName = fundPlanSystem.getDimList().stream().filter(o -> o.getDimType() == DimensionType.ORG)
                    .map(o -> o.getAllDimMemberList())
                    .flatMap(Collection::stream)
                    .filter(o -> o.getId().compareTo(sumPlanRecord.getOrgId()) == 0)
                    .findFirst()
                    .map(o -> String.format("[%s:%s]", o.getNumber(), o.getName()))
                    .orElseGet(() -> "");
            // Same [number:name] label for the report type whose period id matches the record's
            // report period type.
            String reportTypeStr = fundPlanSystem.getReportTypeList().stream()
                    .filter(o -> o.getReportPeriodId().compareTo(sumPlanRecord.getReportPeriodTypeId()) == 0)
                    .findFirst()
                    .map(o -> String.format("[%s:%s]", o.getNumber(), o.getName()))
                    .orElseGet(() -> "");
            String tipMsg = String.format(
                    ResManager.loadKDString("汇总单据【%1$s】无法查找到包含编报主体%2$s和编报类型%3$s的内部抵消规则单，请检查配置后再执行内部抵消。", "DataSourceHandler_3", "tmc-fpm-business", new Object[0])
                    , sumPlanRecord.getNumber()
                    , orgName
                    , reportTypeStr
            );
            // Returned as Advise, not Error, unlike the other failures in this method.
            return new InternalOffsetMessage(MessageType.Advise, tipMsg);
        }
        this.sumPlanParamConfig = sumPlanRepository.loadSumConfigBySystem(sumPlanRecord.getSystemId(), sumPlanRecord.getReportPeriodTypeId());
        // When no config exists or no entry matches the record's organization, the config info
        // stays null and preparation fails below, since generateQueryCondi needs a non-null value.
        if (Optional.ofNullable(sumPlanParamConfig).isPresent()) {
            // findAny: if more than one non-null entry carries the record's org, which one is used
            // is not fixed.
            this.sumPlanParamConfigInfo = sumPlanParamConfig.getConfigInfoList().stream()
                                    .filter(Objects::nonNull)
                                    .filter(o -> o.getOrgMemberId().compareTo(sumPlanRecord.getOrgId()) == 0)
                                    .findAny().map(o -> o).orElseGet(() -> null);
        }
        if (sumPlanParamConfig == null || sumPlanParamConfigInfo == null) {
            return new InternalOffsetMessage(MessageType.Error, String.format(
                    ResManager.loadKDString("异常:查询不到汇总单据【%1$s】编报主体对应的汇总参数配置.", "DataSourceHandler_4", "tmc-fpm-business", new Object[0])
                    , sumPlanRecord.getNumber()));
        }
        // Sets periodMemberIdList, which getInternalOffsetParam needs; the null return then
        // signals success.
        getPeriodFilterRoll(sumPlanRecord);
        return null;
    }

    /**
     * 封装内部抵消参数
     */
    public List<InternalOffsetParam> getInternalOffsetParam () {

        // The rule count is only a capacity hint; each rule can add one param per subject config,
        // currency and period.
        List<InternalOffsetParam> internalOffsetParams = new ArrayList<>(offsetRules.size());

        for (InnerCancelRule innerCancelRule : offsetRules) {
            // 币别维度
            Dimension currencyDimension = fundPlanSystem.getMainDimensionByDimType(DimensionType.CURRENCY);
            // Currencies the rule applies to. An empty apply list, or one whose ids match no
            // member, falls back to every member of the currency dimension.
            Set<DimMember> currencyDimMembers = currencyDimension.getMemberList().stream()
                    .filter(dimMember -> innerCancelRule.getApplyCurrencyList().contains(dimMember.getId()))
                    .collect(Collectors.toSet());
            if(EmptyUtil.isEmpty(currencyDimMembers)){
                // 全部币种
                currencyDimMembers = currencyDimension.getMemberList().stream().collect(Collectors.toSet());
            }

            // 期间维度
            Dimension periodDimension = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);
            // Expands each member in periodMemberIdList to all its child members, then adds the
            // record's full period list back. For record periods [p1,p2,p3] cut to [p1], the set
            // is p1's children plus p1, p2 and p3.
            Set<Long> periodMemberIds = periodDimension.getAllDimMemberList().stream()
                    .filter(item -> periodMemberIdList.contains(item.getId()))
                    .map(item -> item.getAllChildMember()).flatMap(Collection::stream).map(DimMember::getId).collect(Collectors.toSet());
            periodMemberIds.addAll(sumPlanRecord.getPeriodMemberIdList());
            // Turns the id set back into members, searching only among the child members of period
            // dimension members; an id that is no member's child yields nothing.
            Set<DimMember> periodDimMembers = periodDimension.getAllDimMemberList().stream()
                    .map(item -> item.getAllChildMember()).flatMap(Collection::stream).filter(o->periodMemberIds.contains(o.getId())).map(o -> o).collect(Collectors.toSet());

            // 附加条件维度
            List<DimMember> optionalDimMembers = fundPlanSystem.getDimList().stream().filter(Objects::nonNull)
                    .map(o -> o.getAllDimMemberList()).flatMap(Collection::stream)
                    .filter(Objects::nonNull)
                    .filter(o -> innerCancelRule.getAllOptionalDimIds().contains(o.getId()))
                    .collect(Collectors.toList());
            // 生成查询条件
            ReportDataQueryObject queryObjectCondi = generateQueryCondi(innerCancelRule, currencyDimMembers, periodDimMembers);
            // 执行查询操作
            List<ReportDataQueryResult> reportDataQueryResults = queryService.queryReportData(queryObjectCondi);

            // Rows are split into one param per subject config, currency and period; an entry can
            // hold an empty list.
            Map<InternalOffsetParam, List<ReportDataQueryResult>> iopMap = buildInternalOffsetParam(
                    reportDataQueryResults,
                    innerCancelRule,
                    currencyDimMembers,
                    periodDimMembers,
                    optionalDimMembers);
            // Output order follows the HashMap's iteration, not the rule's config order.
            for (Map.Entry<InternalOffsetParam, List<ReportDataQueryResult>> iopEntry : iopMap.entrySet()) {
                InternalOffsetParam internalOffsetParam = iopEntry.getKey();
                List<ReportDataQueryResult>  entryQueryResults =  iopEntry.getValue();
                // 获取对应的数据过滤策略
                IInternalOffsetDataSource matchMode = new AccurateMatchMode(reportRepository);
                // The subject config on each param's auxiliary data decides the mode, so params of
                // one rule can use different modes.
                boolean accurateMatchMode = internalOffsetParam.getAuxiliaryData().getSubjectConfig().isAccurateMatchMode();
                if(!accurateMatchMode){
                    // 取值方式影响了模式
                    matchMode = new InexactMatchMode(matchMode);
                }
                // 过滤计划金额为0的数据
                entryQueryResults = entryQueryResults.stream().filter(o -> o.getPlanAmt().compareTo(BigDecimal.ZERO) != 0).collect(Collectors.toList());
                // 数据过滤
                entryQueryResults = matchMode.dataFilter(internalOffsetParam, entryQueryResults);
                // 数据分组
                matchMode.dataGroup(internalOffsetParam, entryQueryResults);
                // 保存数据
                internalOffsetParams.add(internalOffsetParam);
            }
        }
        return internalOffsetParams;
    }

    /**
     * 构建内部抵消参数数据
     * @param reportDataQueryResults           数据
     * @param innerCancelRule                   规则配置
     * @param currencyDimMembers                币种
     * @param periodDimMembers                  期间
     * @param optionalDimMembers                默认附加条件维度成员
     */
    private Map<InternalOffsetParam, List<ReportDataQueryResult>> buildInternalOffsetParam(
            List<ReportDataQueryResult> reportDataQueryResults,
            InnerCancelRule innerCancelRule,
            Set<DimMember> currencyDimMembers,
            Set<DimMember> periodDimMembers,
            List<DimMember> optionalDimMembers
    ) {

        // Every queried row is indexed by currency, period and subject, so the loops below pick
        // rows per combination instead of rescanning the list.
        DimensionIndexTree indexTree = getIndexTree(reportDataQueryResults);

        List<InnerRuleSubjectConfig> subjectConfigList = innerCancelRule.getSubjectConfigList();
        Dimension currencyDimension = fundPlanSystem.getMainDimensionByDimType(DimensionType.CURRENCY);
        Dimension periodDimension = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);
        Dimension subjectDimession = fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS);
        Map<InternalOffsetParam, List<ReportDataQueryResult>> dataMap = new HashMap<>(16);
        // Nested over subject configs, currencies and periods: 2 configs, 3 currencies and 2
        // periods give 12 params.
        for (InnerRuleSubjectConfig subjectConfig : subjectConfigList) {
            for (DimMember currencyDimMember : currencyDimMembers) {
                for (DimMember periodDimMember : periodDimMembers) {
                    // In and out subjects go into one set, so a subject listed on both sides is
                    // looked up once and its rows are not duplicated.
                    Set<Long> subjectIds = new HashSet<>(10);
                    subjectIds.addAll(subjectConfig.getInSubjectOrderList().stream().map(InnerRuleSubjectConfig.SubjectOrder::getSubjectId).collect(Collectors.toSet()));
                    subjectIds.addAll(subjectConfig.getOutSubjectOrderList().stream().map(InnerRuleSubjectConfig.SubjectOrder::getSubjectId).collect(Collectors.toSet()));
                    List<ReportDataQueryResult> queryResults = new ArrayList<>(10);
                    for (Long subjectId : subjectIds) {
                        // Dimension ids and member ids are paired by position: currency, period,
                        // subject, the same three types getIndexTree indexes.
                        List<Long> dimIdLst = new ArrayList<>(3);
                        List<Object> dimMemIdLst = new ArrayList<>(3);
                        // 币种
                        dimIdLst.add(currencyDimension.getId());
                        dimMemIdLst.add(currencyDimMember.getId());
                        // 期间
                        dimIdLst.add(periodDimension.getId());
                        dimMemIdLst.add(periodDimMember.getId());
                        // 科目
                        dimIdLst.add(subjectDimession.getId());
                        dimMemIdLst.add(subjectId);
                        DimensionInfoBean dimensionInfoBean = new DimensionInfoBean();
                        dimensionInfoBean.setDimensionIdList(dimIdLst);
                        dimensionInfoBean.setMemberIdList(dimMemIdLst);
                        TreeNode treeNode = indexTree.find(dimensionInfoBean);
                        if (EmptyUtil.isNoEmpty(treeNode)) {
                            List<Object> dataList = treeNode.getDataList();
                            if (EmptyUtil.isNoEmpty(dataList)) {
                                // A node can hold other objects; only ReportDataQueryResult
                                // entries are kept.
                                List<ReportDataQueryResult> datas = dataList.stream().filter(o1 -> o1 instanceof ReportDataQueryResult)
                                        .map(o1 -> (ReportDataQueryResult) o1)
                                        .collect(Collectors.toList());
                                if (EmptyUtil.isNoEmpty(datas)) {
                                    queryResults.addAll(datas);
                                }
                            }
                        }
                    }
                    // The plan system, rule, record and configs are the same objects on every
                    // param; only the auxiliary data differs per combination.
                    InternalOffsetParam internalOffsetParam = new InternalOffsetParam();
                    internalOffsetParam.setPlanSystem(fundPlanSystem);  // 方案
                    internalOffsetParam.setInnerCancelRule(innerCancelRule);    //规则
                    internalOffsetParam.setSumPlanRecord(sumPlanRecord);    // 汇总编报记录
                    internalOffsetParam.setSumPlanParamConfig(sumPlanParamConfig);  // 汇总参数配置
                    internalOffsetParam.setSumPlanParamConfigInfo(sumPlanParamConfigInfo);  // 汇总参数配置相关信息
                    // 创建抵消辅助数据
                    AuxiliaryDataInfo auxiliaryData = new AuxiliaryDataInfo.AuxiliaryDataInfoBuilder()
                            .setPeriodDimMember(periodDimMember)
                            .setSubjectConfig(subjectConfig)
                            .setCurrencyDimMember(currencyDimMember)
                            .setOptionalDimMembers(optionalDimMembers)
                            .builder();
                    internalOffsetParam.setAuxiliaryData(auxiliaryData);

                    // A param is stored even when queryResults is empty.
                    dataMap.put(internalOffsetParam, queryResults);
                }
            }
        }
        return dataMap;
    }


    /**
     * Returns whatever prepare loaded; null before prepare has run.
     */
    public SumPlanRecord getSumPlanRecord() {
        return sumPlanRecord;
    }

    /**
     * 生成查询条件
     */
    private ReportDataQueryObject generateQueryCondi(InnerCancelRule innerCancelRule, Set<DimMember> currencyDimMembers, Set<DimMember> periodDimMembers) {
        // Builds one query for the rule: a map from dimension id to the wanted member ids, plus
        // report orgs, plan type and statuses.
        List<InnerRuleSubjectConfig> subjectConfigList = innerCancelRule.getSubjectConfigList();
        // 附加条件维度ID
        List<Long> otherOptionalDimList = innerCancelRule.getAllOptionalDimIds();
        // 根据传参信息规范orgIds
        List<Long> orgIds = new ArrayList<>(10);
        // Collects every non-audit org in the record's config subtree.
        recursiveGetOrgIds(sumPlanParamConfigInfo, orgIds);
        // When the rule names orgs, report orgs are narrowed to the non-audit orgs under those
        // orgs' audit nodes. Subtree orgs [B,D,E] and rule leaf ids [D] give [D]. A rule without
        // orgs yields an empty list and keeps the full set.
        List<Long> applyOrgLeafIds = getApplyOrgLeafOrgIds(sumPlanParamConfig, innerCancelRule.getOrgIdList());
        if(applyOrgLeafIds != null && !applyOrgLeafIds.isEmpty()){
            orgIds = orgIds.stream().filter(Objects::nonNull).filter(applyOrgLeafIds::contains).collect(Collectors.toList());
        }

        Dimension currencyDimension = fundPlanSystem.getMainDimensionByDimType(DimensionType.CURRENCY);
        Dimension periodDimension = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);
        Dimension subjectDimession = fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS);
        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        Map<Long, Set<Long>> dimRelationInfo = new HashMap<>(16);
        // The triple loop only builds unions. Afterwards currency holds every given currency id,
        // period every period id, and subjects the in and out ids of every config; repeated passes
        // add nothing new.
        for (DimMember currencyDimMember : currencyDimMembers) {
            for (DimMember periodDimMember : periodDimMembers) {
                for (InnerRuleSubjectConfig subjectConfig : subjectConfigList) {
                    // 币种
                    Set<Long> currencyIds = dimRelationInfo.get(currencyDimension.getId());
                    if (currencyIds == null) {
                        currencyIds = new HashSet<>(3);
                    }
                    currencyIds.add(currencyDimMember.getId());
                    dimRelationInfo.put(currencyDimension.getId(), currencyIds);
                    // 期间
                    Set<Long> periodIds = dimRelationInfo.get(periodDimension.getId());
                    if (periodIds == null) {
                        periodIds = new HashSet<>(3);
                    }
                    periodIds.add(periodDimMember.getId());
                    dimRelationInfo.put(periodDimension.getId(), periodIds);
                    // 科目
                    Set<Long> subjectIds = dimRelationInfo.get(subjectDimession.getId());
                    if (subjectIds == null) {
                        subjectIds = new HashSet<>(3);
                    }
                    Set<Long> inSubAcctId = subjectConfig.getInSubjectOrderList().stream()
                            .map(InnerRuleSubjectConfig.SubjectOrder::getSubjectId).collect(Collectors.toSet());
                    Set<Long> outSubAcctId = subjectConfig.getOutSubjectOrderList().stream()
                            .map(InnerRuleSubjectConfig.SubjectOrder::getSubjectId).collect(Collectors.toSet());
                    if (EmptyUtil.isNoEmpty(inSubAcctId)) {
                        subjectIds.addAll(inSubAcctId);
                    }
                    if (EmptyUtil.isNoEmpty(outSubAcctId)) {
                        subjectIds.addAll(outSubAcctId);
                    }
                    dimRelationInfo.put(subjectDimession.getId(), subjectIds);

                    // 附加条件信息
                    for (Dimension dimension : fundPlanSystem.getDimList()) {
                        List<Long> dimMemberIds = dimension.getDimMemberIds();
                        if (!Collections.disjoint(dimMemberIds, otherOptionalDimList)) {
                            List<Long> intersectionIds = dimMemberIds.stream().distinct().filter(otherOptionalDimList::contains).collect(Collectors.toList());
                            Set<Long> dimMemberIdLst = dimRelationInfo.get(dimension.getId());
                            if (dimMemberIdLst == null) {
                                dimMemberIdLst = new HashSet<>(3);
                            }
                            dimMemberIdLst.addAll(intersectionIds);
                            dimRelationInfo.put(dimension.getId(), dimMemberIdLst);
                        }
                    }
                }
            }
        }
        // dimensions and dimValLst are parallel: index i of both describes the same dimension, in
        // the map's iteration order.
        List<Dimension> dimensions = new ArrayList<>(dimRelationInfo.size());
        List<List<Object>> dimValLst = new ArrayList<>(dimRelationInfo.size());
        // Dimension objects are resolved from the main dimension list only.
        Map<Long, Dimension> dimMap = fundPlanSystem.getMainDimList().stream().collect(Collectors.toMap(o -> o.getId(), o -> o));
        for (Map.Entry<Long, Set<Long>> entry : dimRelationInfo.entrySet()) {
            Long dimmensionId = entry.getKey();
            Dimension dimension = dimMap.get(dimmensionId);
            dimensions.add(dimension);
            dimValLst.add(new ArrayList(entry.getValue()));
        }
        queryObject.setDimIdList(dimensions);
        queryObject.setDimValList(dimValLst);
        // Only report plans in status ENABLE or REPORTING are queried, limited to the org ids
        // gathered above.
        queryObject.setReportPlanType(ReportPlanType.REPORTPLAN);
        List<ReportStatus> statuss = new ArrayList<>(2);
        statuss.add(ReportStatus.ENABLE);
        statuss.add(ReportStatus.REPORTING);
        queryObject.setReportStatuss(statuss);
        queryObject.setReportOrgIds(orgIds);
        return queryObject;
    }

    /**
     * 获取期间范围
     * @param sumPlanRecord 汇总编报记录
     */
    private void getPeriodFilterRoll(SumPlanRecord sumPlanRecord) {
        // Starts from the record's full period list.
        periodMemberIdList = sumPlanRecord.getPeriodMemberIdList();
        List<Report> sumPlanReportList = new ArrayList<>(sumPlanRecord.getSumPlanReportList());
        List<Long> sumPlanReportIdList = sumPlanRecord.getOriginalReportIdList();
        // Reports come from the record when it holds any; otherwise they are loaded by the
        // original report ids, with template, period member and report period type.
        if(EmptyUtil.isEmpty(sumPlanReportList) && EmptyUtil.isNoEmpty(sumPlanReportIdList)){
            ReportNeedPropDTO reportNeedPropDTO = new ReportNeedPropDTO();
            reportNeedPropDTO.setNeedTemplate(true);
            reportNeedPropDTO.setNeedPeriodMember(true);
            reportNeedPropDTO.setNeedReportPeriodType(true);
            sumPlanReportList = reportRepository.loadSimpleReport(new HashSet<>(sumPlanReportIdList), reportNeedPropDTO);
        }
        if(EmptyUtil.isNoEmpty(sumPlanReportList)){
            // Only the first report decides. If it does not roll in detail, only the first period
            // id is kept, e.g. [p1,p2,p3] becomes [p1].
            Report sumPlanReport = sumPlanReportList.get(0);
            if (!sumPlanReport.isRollContainsDetail() && EmptyUtil.isNoEmpty(periodMemberIdList)) {
                periodMemberIdList = Collections.singletonList(periodMemberIdList.get(0));
            }
        }
    }

    /**
     * 递归获取orgIds
     */
    public void recursiveGetOrgIds(SumPlanParamConfigInfo sumPlanParamConfigInfo, List<Long> orgIds) {
        // Pre-order walk: each node that is not a sum-audit node appends its org, then its
        // children are visited. For audit root A with leaf B and audit child C holding leaf D,
        // orgIds ends as [B, D]. Duplicates are not removed.
        if (!sumPlanParamConfigInfo.isSumAuditNode()) {
            orgIds.add(sumPlanParamConfigInfo.getOrgMemberId());
        }
        List<SumPlanParamConfigInfo> childs = sumPlanParamConfigInfo.getChildren();
        if (EmptyUtil.isNoEmpty(childs)) {
            for (SumPlanParamConfigInfo child : childs) {
                recursiveGetOrgIds(child, orgIds);
            }
        }
    }


    /**
     * 获取内部规则适用组织下的非汇总节点组织
     * @param orgIdList 内部规则配置的组织
     */
    private List<Long> getApplyOrgLeafOrgIds(SumPlanParamConfig sumPlanParamConfig, List<Long> orgIdList) {
        // Looks only at top-level config entries that are audit nodes and whose org is in the
        // rule's list. It adds the org ids of non-audit nodes from their getAllChildren. It never
        // returns null, and an empty rule org list gives an empty result.
        List<Long> orgIds = new ArrayList<>(10);
        List<SumPlanParamConfigInfo> configs = sumPlanParamConfig.getConfigInfoList();
        for (SumPlanParamConfigInfo config : configs) {
            if (!config.isSumAuditNode()) {
                continue;
            }
            boolean isContain = orgIdList.contains(config.getOrgMemberId());
            if(isContain){
                Set<Long> needIds = config.getAllChildren().stream().filter(Objects::nonNull)
                                        .filter(o -> !o.isSumAuditNode())
                                        .map(SumPlanParamConfigInfo::getOrgMemberId)
                                        .collect(Collectors.toSet());
                if (EmptyUtil.isNoEmpty(needIds)) {
                    orgIds.addAll(needIds);
                }
            }
        }
        return orgIds;
    }

    public Map<Long, InnerCancelRule> getOffsetRuleRelationMap() {
        // Maps rule id to rule for the rules prepare kept; toMap throws IllegalStateException if
        // two rules share an id.
        return offsetRules.stream().filter(Objects::nonNull).collect(Collectors.toMap(o -> o.getId(), o -> o));
    }

    /**
     * 生成索引树
     * @param queryResults  数据源
     */
    private DimensionIndexTree getIndexTree(List<ReportDataQueryResult> queryResults){
        // The tree's shape comes from a strategy built for the plan system; the tree is built
        // first, then rows are placed into it.
        IndexTreeGenerateStrategy strategy = IndexTreeGenerateStrategyFactory.createInternalOffsetIndexTreeStrategy(fundPlanSystem);
        DimensionIndexTreeGenerator generator = new DimensionIndexTreeGenerator(strategy);
        DimensionIndexTree indexTree = generator.build();
        for (ReportDataQueryResult queryResult : queryResults) {
            List<Long> dimIdLst = new ArrayList<>(3);
            List<Object> dimMemIdLst = new ArrayList<>(3);
            List<Object> dimValList = queryResult.getDimValList();
            List<TemplateDim> dimList = queryResult.getDimList();
            // Picks currency, subject and period from the row's template dims, taking the member
            // value from dimValList at the same index.
            for (int inx = 0; inx < dimList.size(); inx++) {
                TemplateDim templateDim = dimList.get(inx);
                // 币种、科目、期间
                if (templateDim.getDimType() == DimensionType.CURRENCY
                        || templateDim.getDimType() == DimensionType.SUBJECTS
                        || templateDim.getDimType() == DimensionType.PERIOD) {
                    dimIdLst.add(templateDim.getDimensionId());
                    dimMemIdLst.add(dimValList.get(inx));
                }
            }
            DimensionInfoBean dimensionInfoBean = new DimensionInfoBean();
            dimensionInfoBean.setDimensionIdList(dimIdLst);
            dimensionInfoBean.setMemberIdList(dimMemIdLst);
            TreeNode treeNode = indexTree.find(dimensionInfoBean);
            // A row whose key matches no node is not indexed, so it reaches no param.
            if (treeNode != null) {
                treeNode.addData(queryResult);
            }
        }
        return indexTree;
    }
}
