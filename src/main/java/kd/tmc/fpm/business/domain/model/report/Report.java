/*
 * Holds one report's header data, its ReportData cells and the period, template and exchange-rate
 * context needed to work on them. A DimensionIndexTree is built lazily from the non-auxiliary
 * cells and is then used to find cells by parallel lists of dimension ids and member ids. The
 * formula manager is built from that tree: summary and formula account rows become per-cell
 * formulas over the Cartesian product of the template's non-subject scopes, and linked accounts
 * also get a formula that reads the previous period. Period aggregation rolls detail-period
 * amounts into parent-period cells. The tree, the formula manager and the query index are caches
 * that setReportDataList does not reset, so callers clear or rebuild them after changing data.
 */
package kd.tmc.fpm.business.domain.model.report;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodDirection;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.ReportPlanChangeStatus;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.formula.ReportTreeNodeFormulaManager;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.generate.DimensionIndexTreeGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.index.generate.strategy.IndexTreeGenerateStrategy;
import kd.tmc.fpm.business.domain.model.index.generate.strategy.IndexTreeGenerateStrategyFactory;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperationValUp;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.common.utils.CollectionBuildUtil;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 报表
 */
public class Report implements ReportDataSource {

    private static final long serialVersionUID = 1L;
    // 报表数据
    protected List<ReportData> reportDataList = new ArrayList<>(16);
    private Long id;
    private Long systemId;
    private String name;
    private String number; // 编码
    private Date startDate;
    private Date closeDate;
    private Long exchangeRateTableId; // 汇率表id
    private Date exchangeRateDate; // 汇率日期
    /**
     * Keyed by currency id. addExchangeRate keeps the first rate stored for a currency, and
     * getExchangeRate answers ONE for any currency that is missing.
     */
    private Map<Object, BigDecimal> exchangeRateMap = new HashMap<>(16);// 汇率
    private Boolean initFlag; // 初始化标记
    private ReportProcessStatus processStatus; // 处理状态
    private ReportStatus reportStatus; // 报表状态
    private Long attachId; // 组件id
    /**
     * 报表计划类型
     */
    private ReportPlanType reportPlanType;
    /**
     * 汇总参数所设置的快照
     */
    private Long sumParamConfigSnapshotId;
    // 来源模板id
    private Long parentTemplateId;


    // 所属组织
    private List<OrgMember> companyMemberList;
    // 期间成员，第一个为当前期间
    private List<PeriodMember> periodMemberList;

    /**
     * getFormulaManager and periodAgg read this field directly, so it must be set before they run;
     * needSplit and isRollContainsDetail return false when it is null.
     */
    protected ReportTemplate template;
    // 本期的时间维度
    protected ReportPeriodType reportPeriodType;
    // 参照数据的时点
    protected ReportPeriodType referencePeriodType;
    // 参照数据的期间
    private PeriodMember referencePeriodMember;
    // 变更状态
    private ReportPlanChangeStatus changeStatus;
    // 审批流流程节点操作人
    private Long auditErId;
    // 汇报说明创建人
    private Long informantErId;
    // 汇报说明
    private String informanStr;

    /**
     * Lazily built cache. Because it is transient it is null after deserialization, and
     * getIndexTree then builds it again. clearTreeNodeData and getTreeNodeList(List) assert that
     * it already exists instead of building it.
     */
    protected transient DimensionIndexTree indexTree;

    /**
     * Copied by copyReportData but not by copySimpleReport.
     */
    private boolean zeroReport;

    /**
     * Transient cache filled by getQueryIndexInfo from the non-auxiliary rows only; it is not
     * refreshed when reportDataList changes.
     */
    protected transient QueryIndexInfo<Object, ReportData> queryIndexInfo;

    /**
     * Returns the cached tree, or null if it has not been built or was cleared.
     */
    public DimensionIndexTree getIndexTree() {
        return indexTree;
    }
     /**
     * 构建报表索引树
     *
     * @param system 方案架构
     */
    public void buildIndexTree(FundPlanSystem system) {
        // Called only for its side effect. An existing tree is kept as it is, so use rebuildTree
        // to pick up rows added since the last build.
        getIndexTree(system);
    }

    /**
     * 获取索引树
     *
     * @param system 方案架构
     * @return DimensionIndexTree
     */
    @Override
    public DimensionIndexTree getIndexTree(FundPlanSystem system) {
        return getIndexTree(system, null);
    }

    /**
     * 获取索引树
     *
     * @return DimensionIndexTree
     */
    @Override
    public DimensionIndexTree getIndexTree(FundPlanSystem system, Long summaryDimId) {
        // The tree is built once and then reused. Later changes to reportDataList are not mounted
        // unless the caller calls mountReportData or clears the tree. The strategy takes this
        // report and the system as the source of the tree's shape.
        if (indexTree == null) {
            //建树的基础数据
            IndexTreeGenerateStrategy strategy = IndexTreeGenerateStrategyFactory.createReportDataStrategy(this, system);
            DimensionIndexTreeGenerator generator = new DimensionIndexTreeGenerator(strategy);
            indexTree = generator.build();
            // 建树后把数据挂载到树上
            List<ReportData> mountReportDataList = getReportDataList().stream().filter(o -> !o.isAuxiliaryInfo())
                    .collect(Collectors.toList());
            mountReportData(mountReportDataList);
        }
        return indexTree;
    }

    /**
     * 清理树信息
     */
    public void clearIndexTree() {
        indexTree = null;
    }

    /**
     * 移除树节点数据
     *
     * @param reportData
     */
    public void clearTreeNodeData(ReportData reportData) {
        clearTreeNodeData(Collections.singletonList(reportData));
    }

    /**
     * 移除树节点数据
     *
     * @param reportDataList
     */
    public void clearTreeNodeData(List<ReportData> reportDataList) {
        FpmAssertUtil.isNotNull(indexTree, "indexTree is not initialized");

        // Each row is turned into a lookup bean through the template. The beans are collected into
        // a set, so rows that share a cell key clear that node only once.
        indexTree.clearTreeNodeData(reportDataList.stream().map(rd -> DimensionInfoHelper.getDimensionInfoBean(rd, this.getTemplate())).collect(Collectors.toSet()));
    }

    /**
     * 重新构建树
     *
     * @param system 方案架构
     * @return DimensionIndexTree
     */
    public DimensionIndexTree rebuildTree(FundPlanSystem system) {
        // Only the tree is dropped. The cached formula manager and query index stay as they are;
        // call their getters with rebuild=true to make them follow the new tree.
        clearIndexTree();
        return getIndexTree(system);
    }

    /**
     * 挂载树数据到树上
     *
     * @param mountReportDataList 挂载的数据
     */
    public void mountReportData(List<ReportData> mountReportDataList) {
        // Requires indexTree to be built already, because it is used directly. For each row the
        // key is made from every non-detail dimension in dimList order, paired by index with
        // getDimValList. For example, dims [ORG, PERIOD, DETAILDIM, SUBJECTS] with values [o1, p1,
        // d1, s1] give the key ids [org, period, subject] and members [o1, p1, s1].
        for (ReportData reportData : mountReportDataList) {
            // 定位目标数据
            List<Long> dimIdList = new ArrayList<>(reportData.getDimList().size());
            List<Object> dimMemIdList = new ArrayList<>(reportData.getDimList().size());
            List<Object> prepareDatas = reportData.getDimValList();
            for (int inx = 0; inx < reportData.getDimList().size(); inx++) {
                TemplateDim templateDim = reportData.getDimList().get(inx);
                if (templateDim.getDimType() == DimensionType.DETAILDIM) {
                    continue;
                }
                dimIdList.add(templateDim.getDimensionId());
                dimMemIdList.add(prepareDatas.get(inx));
            }
            DimensionInfoBean dimensionInfoBean = new DimensionInfoBean();
            dimensionInfoBean.setDimensionIdList(dimIdList);
            dimensionInfoBean.setMemberIdList(dimMemIdList);
            // find returns null when no node matches, and such rows are left unmounted. Several
            // rows whose non-detail keys match end up on the same node, which is why later code
            // handles nodes holding more than one row.
            TreeNode node = this.indexTree.find(dimensionInfoBean);

            if (node != null) {
                // 挂载数据
                node.addData(reportData);
            }
        }
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    @Override
    public ReportTemplate getTemplate() {
        return template;
    }

    public void setTemplate(ReportTemplate template) {
        this.template = template;
    }

    public Date getCloseDate() {
        return closeDate;
    }

    public void setCloseDate(Date closeDate) {
        this.closeDate = closeDate;
    }

    public Long getExchangeRateTableId() {
        return exchangeRateTableId;
    }

    public void setExchangeRateTableId(Long exchangeRateTableId) {
        this.exchangeRateTableId = exchangeRateTableId;
    }

    public Date getExchangeRateDate() {
        return exchangeRateDate;
    }

    public void setExchangeRateDate(Date exchangeRateDate) {
        this.exchangeRateDate = exchangeRateDate;
    }

    public Map<Object, BigDecimal> getExchangeRateMap() {
        return exchangeRateMap;
    }

    public void setExchangeRateMap(Map<Object, BigDecimal> exchangeRateMap) {
        this.exchangeRateMap = exchangeRateMap;
    }

    @Override
    public List<ReportData> getReportDataList() {
        return reportDataList;
    }

    public void setReportDataList(List<ReportData> reportDataList) {
        this.reportDataList = reportDataList;
    }

    @Override
    public ReportPeriodType getReportPeriodType() {
        return reportPeriodType;
    }

    public void setReportPeriodType(ReportPeriodType reportPeriodType) {
        this.reportPeriodType = reportPeriodType;
    }

    public List<OrgMember> getCompanyMemberList() {
        return companyMemberList;
    }

    public void setCompanyMemberList(List<OrgMember> companyMemberList) {
        this.companyMemberList = companyMemberList;
    }

    @Override
    public List<PeriodMember> getPeriodMemberList() {
        return periodMemberList;
    }

    public void setPeriodMemberList(List<PeriodMember> periodMemberList) {
        this.periodMemberList = periodMemberList;
    }

    public Boolean getInitFlag() {
        return initFlag;
    }

    public void setInitFlag(Boolean initFlag) {
        this.initFlag = initFlag;
    }

    public Long getParentTemplateId() {
        return parentTemplateId;
    }

    public void setParentTemplateId(Long parentTemplateId) {
        this.parentTemplateId = parentTemplateId;
    }

    public ReportProcessStatus getProcessStatus() {
        return processStatus;
    }

    public void setProcessStatus(ReportProcessStatus processStatus) {
        this.processStatus = processStatus;
    }

    public ReportStatus getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(ReportStatus reportStatus) {
        this.reportStatus = reportStatus;
    }

    public Long getAttachId() {
        return attachId;
    }

    public void setAttachId(Long attachId) {
        this.attachId = attachId;
    }

    public Long getAuditErId() {
        return auditErId;
    }

    public void setAuditErId(Long auditErId) {
        this.auditErId = auditErId;
    }

    public Long getInformantErId() {
        return informantErId;
    }

    public void setInformantErId(Long informantErId) {
        this.informantErId = informantErId;
    }

    public ReportPlanChangeStatus getChangeStatus() {
        return changeStatus;
    }

    public void setChangeStatus(ReportPlanChangeStatus changeStatus) {
        this.changeStatus = changeStatus;
    }

    public String getInformanStr() {
        return informanStr;
    }

    public void setInformanStr(String informanStr) {
        this.informanStr = informanStr;
    }

    public ReportPeriodType getReferencePeriodType() {
        return referencePeriodType;
    }

    public void setReferencePeriodType(ReportPeriodType referencePeriodType) {
        this.referencePeriodType = referencePeriodType;
    }

    public PeriodMember getReferencePeriodMember() {
        return referencePeriodMember;
    }

    public void setReferencePeriodMember(PeriodMember referencePeriodMember) {
        this.referencePeriodMember = referencePeriodMember;
    }

    public ReportPlanType getReportPlanType() {
        return reportPlanType;
    }

    public void setReportPlanType(ReportPlanType reportPlanType) {
        this.reportPlanType = reportPlanType;
    }

    public Long getSumParamConfigSnapshotId() {
        return sumParamConfigSnapshotId;
    }

    public void setSumParamConfigSnapshotId(Long sumParamConfigSnapshotId) {
        this.sumParamConfigSnapshotId = sumParamConfigSnapshotId;
    }

    /**
     * Copies only the identity and status fields. The copy has no template, no period data and an
     * empty data list, so methods that read those, such as isRollContainsDetail or
     * getFormulaManager, cannot run on it.
     */
    public Report copySimpleReport() {
        Report report = new Report();
        report.setId(this.id);
        report.setName(this.name);
        report.setInitFlag(this.initFlag);
        report.setProcessStatus(this.processStatus);
        report.setReportStatus(this.reportStatus);
        report.setAttachId(this.attachId);
        return report;
    }

    /**
     * Metadata and collections (template, company and period lists, exchange-rate map, reference
     * period) are shared by reference with the source. Only the ReportData rows are duplicated.
     * parentTemplateId, auditErId, changeStatus and the cached tree, formula manager and query
     * index are not carried over, so the copy rebuilds its caches lazily.
     */
    public Report copyReportData() {
        // 是否是汇总的预算报告，判断创建哪种报告
        boolean isSumPlanReport = this instanceof SumPlanReport;
        // Keeps the runtime type, so a SumPlanReport copies to a SumPlanReport; its summary record
        // list is then shared with the source, not duplicated.
        Report report = isSumPlanReport ? new SumPlanReport() : new Report();
        report.setId(this.id);
        report.setName(this.name);
        report.setNumber(this.number);
        report.setSystemId(this.systemId);
        report.setTemplate(this.template);
        report.setExchangeRateTableId(this.exchangeRateTableId);
        report.setExchangeRateDate(this.exchangeRateDate);
        report.setAttachId(this.attachId);
        report.setInformantErId(this.informantErId);
        report.setInformanStr(this.informanStr);
        report.setReportPlanType(this.reportPlanType);
        report.setZeroReport(this.zeroReport);
        // 是的话就将汇总的计划接报告中的list设置进去
        if (isSumPlanReport) {
            ((SumPlanReport) report).setSunReportSumRecordList(((SumPlanReport) this).getSunReportSumRecordList());
        }

        report.setReportPeriodType(this.reportPeriodType);
        report.setStartDate(this.startDate);
        report.setCloseDate(this.closeDate);
        report.setInitFlag(this.initFlag);
        report.setReportStatus(this.reportStatus);
        report.setProcessStatus(this.processStatus);
        report.setSumParamConfigSnapshotId(this.sumParamConfigSnapshotId);
        report.setCompanyMemberList(this.companyMemberList);
        report.setPeriodMemberList(this.periodMemberList);
        report.setReferencePeriodMember(this.referencePeriodMember);
        report.setReferencePeriodType(this.referencePeriodType);
        report.setExchangeRateMap(this.exchangeRateMap);
        // When the source list is empty, the copy keeps its own freshly created empty list.
        if (EmptyUtil.isNoEmpty(this.reportDataList)) {
            List<ReportData> reportDataCopyList = new ArrayList<>(this.reportDataList.size());
            this.reportDataList.forEach(item -> {
                ReportData copy = new ReportData(item);
                // The id is set explicitly from the source row, so every copy carries the same id
                // as the row it came from.
                copy.setId(item.getId());
                reportDataCopyList.add(copy);
            });
            report.setReportDataList(reportDataCopyList);
        }
        return report;
    }
    /**
     * 缓存代理
     */
    private ReportTreeNodeFormulaManager reportTreeNodeFormulaManager;
    /**
     * 获取公式代理
     * @return 报表公式代理类
     */
    public ReportTreeNodeFormulaManager getFormulaManager(FundPlanSystem system) {
        // Reuses the cached manager when one exists; see the two-argument overload.
        return getFormulaManager(system, false);
    }


    /**
     * With rebuild=false a non-null cached manager is returned as it is. A null result (DETAIL
     * template or no subject dimension) is never cached, so those reports recompute on every call.
     */
    public ReportTreeNodeFormulaManager getFormulaManager(FundPlanSystem system, boolean rebuild) {
        if (!rebuild && Objects.nonNull(reportTreeNodeFormulaManager)) {
            return reportTreeNodeFormulaManager;
        }
        // The tree itself is not rebuilt even when rebuild is true. Call rebuildTree first if the
        // formulas must reflect changed data.
        DimensionIndexTree indexTree = getIndexTree(system);
        reportTreeNodeFormulaManager = getFormulaManager(system, indexTree);
        return reportTreeNodeFormulaManager;
    }
    /**
     * Returns null for DETAIL templates and for templates without a subject dimension. Otherwise
     * it returns one formula per cell that exists, for each summary or formula account row, plus
     * the linked-account formulas added by findBeginOfTermFormula.
     */
    public ReportTreeNodeFormulaManager getFormulaManager(FundPlanSystem system, DimensionIndexTree indexTree) {
        if (template.getTemplateType() == TemplateType.DETAIL) {
            return null;
        }
        // 拿到时间维度
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        periodDim.getAllDimMemberList();
        // 不包含科目维度的模板维度
        List<TemplateDim> allTemplateDimOutSubject = template.getAllTemplateDim().stream().filter(item -> item.getDimType() != DimensionType.SUBJECTS).collect(Collectors.toList());
        // 科目维度
        Optional<TemplateDim> subjectOptional = template.getAllTemplateDim().stream().filter(item -> item.getDimType() == DimensionType.SUBJECTS).findFirst();
        // Without a subject dimension no cell key can be finished, so no formulas are produced.
        if (!subjectOptional.isPresent()) {
            return null;
        }
        TemplateDim subjectTplDim = subjectOptional.get();
        // 将所有模板维度的成员范围放到一块求笛卡尔积，保证有序性
        List<List<Long>> tplDimScopeListS = allTemplateDimOutSubject.stream().map(item -> {
            // For the period dimension the template's member scope is replaced by
            // getDetailPeriodMemberScope, so formulas also cover detail-period cells and the
            // report periods themselves.
            if (item.getDimType() == DimensionType.PERIOD) {
                return getDetailPeriodMemberScope();
            }
            return item.getMemberScope();
        }).collect(Collectors.toList());
        // Each combination holds one member per non-subject dimension, in template order. The
        // count is the product of the scope sizes: org scope [o1, o2] and period scope [p1, p2,
        // p3] give 6 combinations. Guava returns no combinations at all if any scope is empty.
        List<List<Long>> descartes = Lists.cartesianProduct(tplDimScopeListS);
        // The subject dimension id goes last so that it lines up with the account member id
        // appended to each combination below.
        List<Long> dimIdList = allTemplateDimOutSubject.stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());
        dimIdList.add(subjectTplDim.getDimensionId());

        List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
        // 过滤合计、公式行中的行科目
        List<TemplateAccountSetting> targetAcctSettings = accountSettings.stream().filter(Objects::nonNull).filter(item -> ReportInputType.SUMMARY == item.getInputType()
                || ReportInputType.FORMULA == item.getInputType()).collect(Collectors.toList());
        List<Formula> formulaList = new ArrayList<>(16);
        for (TemplateAccountSetting targetAcctSetting : targetAcctSettings) {
            // Rows whose setting yields no formula are skipped.
            Formula formulaInfo = targetAcctSetting.buildFormulaInfo();
            if (formulaInfo == null) {
                continue;
            }
            // The template-level operator sequence is only read, never changed, so the same deque
            // is safely walked once for every combination.
            Deque<IFormulaOperator> operator = formulaInfo.getOperator();
            for (List<Long> dimMemberS : descartes) {
                // dimMemberS 复制内部元素是为了存放科目元素
                List<Object> targetMemberS = new ArrayList<>(dimMemberS);
                // 构建最终公式
                targetMemberS.add(targetAcctSetting.getAccountMemId());
                // A new operator deque is made per combination, so each cell's formula holds its
                // own resolved tree nodes.
                Deque<IFormulaOperator> finalOperator = new LinkedList<>();
                // The left side is the cell of the summary or formula account itself for this
                // combination.
                TreeNode leftTreeNode = indexTree.find(new DimensionInfoBean(dimIdList, targetMemberS));
                // 左值为空则略过
                if (Objects.isNull(leftTreeNode)) {
                    continue;
                }
                Formula finalFormula = new Formula();
                formulaList.add(finalFormula);
                FormulaOperationValUp<TreeNode> leftVal = new FormulaOperationValUp<>();
                leftVal.setName(leftTreeNode);
                finalFormula.setLeftValUp(leftVal);

                // Operands carry an account member id in their name and are swapped for the tree
                // node of that account in the same combination. Every other operator (signs,
                // brackets and so on) is copied through unchanged, in its original order.
                for (IFormulaOperator currOperator : operator) {
                    if (currOperator instanceof FormulaOperationVal) {
                        FormulaOperationVal operationVal = (FormulaOperationVal) currOperator;
                        // 获取到当前科目ID，科目ID放在最后
                        Long childAcctMemId = Long.valueOf(operationVal.getName());
                        // The last element is always the subject member, so replacing it in place
                        // reuses the combination list for each operand in turn.
                        targetMemberS.remove(targetMemberS.size() - 1);
                        targetMemberS.add(childAcctMemId);
                        TreeNode childrenTreeNode = indexTree.find(new DimensionInfoBean(dimIdList, targetMemberS));
                        // 右值为空则略过
                        if (Objects.isNull(childrenTreeNode)) {
                            continue;
                        }
                        FormulaOperationValUp<TreeNode> val = new FormulaOperationValUp<>();
                        val.setName(childrenTreeNode);
                        finalOperator.add(val);
                    } else {
                        finalOperator.add(currOperator);
                    }
                    finalFormula.setOperator(finalOperator);
                }
            }
        }
        // The subject dimension is appended here so that this list has the same order as the
        // combination-plus-account keys built in findBeginOfTermFormula.
        allTemplateDimOutSubject.add(subjectTplDim);
        // Linked-account formulas are added to the same list, so the manager evaluates both kinds
        // together.
        findBeginOfTermFormula(allTemplateDimOutSubject, formulaList, descartes, accountSettings, system, indexTree);
        return new ReportTreeNodeFormulaManager(formulaList);
    }


    /**
     * Adds formulas of the form cell(account A, period P) = cell(account B, period before P). Here
     * B is an account with a period direction whose associated account is A, and A is set up as a
     * manual-input row. dimList must contain exactly the dimensions of each key, in order: the
     * non-subject dimensions followed by the subject.
     */
    private void findBeginOfTermFormula(List<TemplateDim> dimList, List<Formula> formulaList, List<List<Long>> descartes, List<TemplateAccountSetting> accountSettings, FundPlanSystem system, DimensionIndexTree indexTree) {
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        List<DimMember> memberList = subjectDim.getAllDimMemberList();
        // Key is the associated account id and value is the id of the account that names it. When
        // several accounts name the same associated account, the merge function keeps the first.
        // Every subject member is cast to AccountMember.
        Map<Long, Long> beginEndPeriodMap = memberList.stream()
                .map(AccountMember.class::cast)
                .filter(accountMember -> Objects.nonNull(accountMember.getPeriodDirection()) && Objects.nonNull(accountMember.getAssociateAccount()))
                .collect(Collectors.toMap(accountMember -> accountMember.getAssociateAccount().getId(), DimMember::getId, (k1, k2) -> k1));
        // Without any such links there is nothing to add.
        if (beginEndPeriodMap.isEmpty()) {
            return;
        }
        // 期间按开始日期排序
        List<PeriodMember> sortedPeriodList = getCurrentAllPeriodMembers().stream()
                .sorted(Comparator.comparing(PeriodMember::getStartDate))
                .collect(Collectors.toList());
        // Maps each period id to the id of the period just before it by start date; the first
        // period maps to 0L. For example, sorted [Jan, Feb, Mar] gives {Jan: 0, Feb: Jan, Mar:
        // Feb}. A repeated period id would make toMap throw IllegalStateException.
        Map<Long, Long> previousPeriodMap = IntStream.range(0, sortedPeriodList.size())
                .boxed()
                .collect(Collectors.toMap(i -> sortedPeriodList.get(i).getId(),
                        i -> i > 0 ? sortedPeriodList.get(i - 1).getId() : 0L));
        // Only rows whose account is some account's associated account can take a value from
        // another period.
        List<TemplateAccountSetting> beginTermSettings = accountSettings.stream().filter(Objects::nonNull).filter(item -> beginEndPeriodMap.containsKey(item.getAccountMemId()))
                .collect(Collectors.toList());
        List<Long> dimIdList = dimList.stream()
                .map(TemplateDim::getDimensionId)
                .collect(Collectors.toList());

        for (TemplateAccountSetting accountSetting : beginTermSettings) {
            // 只处理手工录入的科目
            if (accountSetting.getInputType() != ReportInputType.MANUAL_INPUT) {
                continue;
            }

            for (List<Long> dimMemberS : descartes) {
                // dimMemberS 复制内部元素是为了存放科目元素
                List<Object> beginMemberIds = new ArrayList<>(dimMemberS);
                // 构建最终公式
                beginMemberIds.add(accountSetting.getAccountMemId());
                TreeNode leftTreeNode = indexTree.find(new DimensionInfoBean(dimIdList, beginMemberIds));
                // 左值为空则略过
                if (Objects.isNull(leftTreeNode)) {
                    continue;
                }

                // 找到结束科目节点
                List<Object> endMemberIds = new ArrayList<>(dimMemberS);
                // The linked account replaces the subject at the end of the key, and then the
                // period is shifted to the previous one.
                endMemberIds.add(beginEndPeriodMap.get(accountSetting.getAccountMemId()));
                // 当前期间维度的下标
                int periodIndex = dimList.indexOf(dimList.stream().filter(item -> item.getDimType() == DimensionType.PERIOD).findFirst().get());
                // The int index selects List.remove(int), which removes by position and returns
                // the period id that was there. The findFirst().get() above throws
                // NoSuchElementException if the template has no period dimension.
                Long removePeriodId = (Long) endMemberIds.remove(periodIndex);
                // 本期期初取前一期的期末
                if (previousPeriodMap.containsKey(removePeriodId) && EmptyUtil.isNoEmpty(previousPeriodMap.get(removePeriodId))) {
                    // The previous period is put back at the same position, so the key stays
                    // aligned with dimIdList. Periods missing from previousPeriodMap (not in the
                    // current period list) produce no formula.
                    endMemberIds.add(periodIndex, previousPeriodMap.get(removePeriodId));
                } else {
                    continue;
                }

                TreeNode rightTreeNode = indexTree.find(new DimensionInfoBean(dimIdList, endMemberIds));
                if (Objects.isNull(rightTreeNode)) {
                    continue;
                }

                // The formula has a single operand, so evaluating it copies the previous period's
                // linked-account cell into this cell.
                Formula finalFormula = new Formula();
                formulaList.add(finalFormula);
                FormulaOperationValUp<TreeNode> leftVal = new FormulaOperationValUp<>();
                leftVal.setName(leftTreeNode);
                finalFormula.setLeftValUp(leftVal);

                Deque<IFormulaOperator> finalOperator = new LinkedList<>();
                FormulaOperationValUp<TreeNode> rightVal = new FormulaOperationValUp<>();
                rightVal.setName(rightTreeNode);
                finalOperator.add(rightVal);
                finalFormula.setOperator(finalOperator);
            }
        }

    }

    /**
     * Returns the detail period ids followed by the report periods' own ids.
     */
    public List<Long> getDetailPeriodMemberScope() {
        return getDetailPeriodMemberScope(true);
    }

    /**
     * Precondition: periodMemberList is not empty. Children come from getAllChildMember of every
     * report period when isRollContainsDetail is true, and of the first period only otherwise;
     * null lists and null members are dropped. For example, periods [Q1, Q2] whose Q1 children are
     * M1..M3, not rolling, give [M1, M2, M3, Q1, Q2].
     */
    private List<Long> getDetailPeriodMemberScope(boolean needCurrentReportPeriod) {
        // 获取到时间维度
        List<PeriodMember> periodMemberList = getPeriodMemberList();
        // 循环滚动且包含明细时取所有期间，否则只取第一个期间
        List<PeriodMember> needAllChildPeriod = isRollContainsDetail() ? periodMemberList : Collections.singletonList(periodMemberList.get(0));
        List<Long> allChildMemberIds = needAllChildPeriod.stream().map(DimMember::getAllChildMember)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .map(DimMember::getId)
                .collect(Collectors.toList());
        if (needCurrentReportPeriod) {
            allChildMemberIds.addAll(periodMemberList.stream().map(DimMember::getId).collect(Collectors.toList()));
        }
        return allChildMemberIds;
    }

    /**
     * 期间汇总到本期
     *
     * @param system          方案架构
     * @param finalState      是否到最终状态
     */
    public void sumToParentPeriod(FundPlanSystem system, boolean finalState) {
        // Aggregates into every period in the report's own period list.
        periodAgg(periodMemberList, system, finalState);

    }

    /**
     * 汇总期间数据到选中的期间上
     *
     * @param periodMemberList 被选中的期间维度集合
     * @param system           方案架构
     * @param finalState       是否终态
     */
    public void sumToParentPeriodByScope(List<PeriodMember> periodMemberList, FundPlanSystem system, boolean finalState) {
        // Works like sumToParentPeriod but over the periods the caller passes. Element 0 of that
        // list is treated as the current period when isRollContainsDetail is false.
        periodAgg(periodMemberList, system, finalState);
    }

    /**
     * Does nothing unless the report period type has a detail period type. FIXED templates fill
     * parent-period cells from the tree's reference nodes. Other templates drop or zero the
     * existing parent-period rows, rebuild the tree, and then add each detail row into its
     * parent's cell. The PLANAMT metric lookup runs before the detail check, so the metric
     * dimension must contain such a member.
     */
    private void periodAgg(List<PeriodMember> periodMemberList, FundPlanSystem system, boolean finalState) {
        // The try-with-resources closes the trace span however the method exits.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(String.format("%s-%s", Report.class.getSimpleName(), "sumToParentPeriod"))) {
            span.addTag("Time consuming to build dimension tree");
            // 取出时间维度
            Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);

            // All members of the period dimension keyed by id; used to find a row's period member
            // and its parent.
            Map<Long, DimMember> periodMemberMap = periodDim.getAllDimMemberList().stream().collect(Collectors.toMap(DimMember::getId, Function.identity()));
            // Ensures the tree exists; an existing tree is reused as it is.
            DimensionIndexTree indexTree = getIndexTree(system, periodDim.getId());

            // Maps a set of non-period member ids to a report data id. It is filled only for nodes
            // holding several rows and is cleared after each such node.
            BitMap<Long, Long> subReportIndex = new BitMap<>();

            PeriodType detailPeriodType = getReportPeriodType().getDetailPeriodType();
            boolean hasDetailPeriod = detailPeriodType != null;
            // 获取科目维度
            Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
            List<DimMember> memberList = subjectDim.getAllDimMemberList();
            // 拿到指标维度中计划金额的指标用以汇总填充
            Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
            MetricMember metricMember = metricDim.getAllDimMemberList().stream().map(item -> (MetricMember) item).filter(item -> TemplateMetricType.PLANAMT == item.getTemplateMetricType()).findFirst().get();

            // 期初方向的科目
            Set<Long> periodBeginningSet = memberList.stream()
                    .map(AccountMember.class::cast)
                    .filter(accountMember -> Objects.nonNull(accountMember.getPeriodDirection()) && accountMember.getPeriodDirection() == PeriodDirection.BEGINNING)
                    .map(DimMember::getId)
                    .collect(Collectors.toSet());
            // 期末方向的科目
            Set<Long> periodEndingSet = memberList.stream()
                    .map(AccountMember.class::cast)
                    .filter(accountMember -> Objects.nonNull(accountMember.getPeriodDirection()) && accountMember.getPeriodDirection() == PeriodDirection.ENDING)
                    .map(DimMember::getId)
                    .collect(Collectors.toSet());

            if (hasDetailPeriod) {
                List<ReportData> newRDList = new ArrayList<>();
                // The periods that receive totals are every given period when rolling with detail,
                // and only the first otherwise.
                List<PeriodMember> detailPeriodMemberScope = isRollContainsDetail() ? periodMemberList: Collections.singletonList(periodMemberList.get(0));

                // 根据模板类型来区分时间维度是列或行上
                if (template.getTemplateType() == TemplateType.FIXED) {
                    // 行列均有可能有时间维度，取除明细维度外的所有维度
                    List<TemplateDim> templateDimLst = getTemplate().getAllTemplateDim().stream().filter(o -> !o.isDetailDim()).collect(Collectors.toList());
                    // dimIds and dimMemberIds are filled in step by fillIntoDimensionId; the
                    // period slot holds only the target periods and the metric slot only PLANAMT.
                    List<Long> dimIds = new ArrayList<>(templateDimLst.size());
                    List<List<Long>> dimMemberIds = new ArrayList<>(templateDimLst.size());

                    // 将除去明细维度外的所有维度成员进行笛卡尔积
                    fillIntoDimensionId(metricMember, detailPeriodMemberScope, templateDimLst, dimIds, dimMemberIds);

                    // Each group is one parent-period PLANAMT cell over every combination of the
                    // other non-detail dimension scopes.
                    List<List<Long>> descartesMemberIdGroups = CollectionBuildUtil.descartes(dimMemberIds);
                    // 以笛卡尔积作为组合进行汇总，并创建父期间数据
                    span.addTag("Period data aggregation time");
                    for (List<Long> descartesMemberIdGroup : descartesMemberIdGroups) {
                        List<Object> members = new ArrayList<>(descartesMemberIdGroup);
                        DimensionInfoBean findBean = new DimensionInfoBean();
                        findBean.setDimensionIdList(dimIds);
                        findBean.setMemberIdList(members);
                        // Assumes the rebuilt tree has a node for every combination, since the
                        // result is used without a null check.
                        TreeNode treeNode = indexTree.find(findBean);
                        // 大于1时节点上存在多条数据，需逐条汇总
                        List<Object> dataList = treeNode.getDataList();
                        // A node holding several rows needs each row aggregated on its own,
                        // matched to reference-node rows with the same non-period members through
                        // subReportIndex.
                        boolean moreThanOne = isMoreThanOne(dataList);
                        if (moreThanOne) {
                            List<ReportData> reportDataList = treeNode.getDataList().stream()
                                    .filter(Objects::nonNull)
                                    .filter(o -> o instanceof ReportData)
                                    .map(o -> (ReportData) o)
                                    .map(o -> {
                                        // Only non-null Long member ids go into the key; other
                                        // value types are left out.
                                        Set<Long> memberIdSet = o.getDimValList().stream().filter(Objects::nonNull).filter(i1 -> i1 instanceof Long).map(i2 -> (Long) i2).collect(Collectors.toSet());
                                        Object periodMemberId = o.getDimValByDimType(DimensionType.PERIOD);
                                        // 移除时间维度成员
                                        memberIdSet.remove((Long) periodMemberId);
                                        // Registers the key under this row's id so
                                        // getReportDataByBitMap can later pick out the matching
                                        // detail rows.
                                        subReportIndex.addValue(memberIdSet, o.getId());
                                        return o;
                                    }).collect(Collectors.toList());
                            for (ReportData reportData : reportDataList) {
                                listRefNodeAndSum(subReportIndex, periodMemberMap, periodBeginningSet, periodEndingSet, treeNode, reportData);
                            }
                            // 切换到下一个集合，清空
                            subReportIndex.clear();
                            // The single-row path below must not run for this node; subReportIndex
                            // was cleared just above.
                            continue;
                        }

                        // On this path subReportIndex is empty, so getReportDataByBitMap takes the
                        // first row of each reference node.
                        ReportData summaryReportData;
                        // 不存在需要添加到树中
                        if (CollectionUtils.isEmpty(dataList)) {
                            // A missing parent cell is created with zero amounts and mounted on
                            // the node, so the aggregation below has a row to write into.
                            summaryReportData = buildSumPeriodRD(templateDimLst, members);
                            initReportDataAmt(summaryReportData);
                            treeNode.addData(summaryReportData);
                            // New summary data are added to the report list and put on the node.
                            reportDataList.add(summaryReportData);
                            newRDList.add(summaryReportData);
                        } else {
                            Optional<ReportData> summaryOp = treeNode.getDataList()
                                    .stream()
                                    .filter(Objects::nonNull)
                                    .filter(o -> o instanceof ReportData)
                                    .map(o -> (ReportData) o)
                                    .findFirst();
                            // Reuses the node's only row; get() assumes that entry is a
                            // ReportData.
                            summaryReportData = summaryOp.get();
                        }

                        // Overwrites the parent row's amounts from the detail cells and marks it
                        // dirty.
                        listRefNodeAndSum(subReportIndex, periodMemberMap, periodBeginningSet, periodEndingSet, treeNode, summaryReportData);
                    }

                } else {
                    // Tracks target rows already seen, so initReportDataAmt runs on each one only
                    // once.
                    Set<ReportData> handledRDSet = new HashSet<>();
                    // These are the periods whose existing rows are dropped or zeroed below: all
                    // report periods when rolling with detail, and only the first otherwise.
                    List<Long> parentPeriodIdList = isRollContainsDetail() ? periodMemberList.stream().map(DimMember::getId).collect(
                            Collectors.toList()) : Collections.singletonList(periodMemberList.get(0).getId());

                    // Maps each report period id to its direct children sorted by start date; the
                    // first child gives opening balances and the last gives closing balances.
                    // Repeated ids keep the first mapping.
                    Map<Long, List<PeriodMember>> beginToEndPeriodMap = periodMemberList.stream().collect(Collectors.toMap(DimMember::getId, obj -> obj.getChildren().stream().map(PeriodMember.class::cast).sorted(Comparator.comparing(PeriodMember::getStartDate)).collect(Collectors.toList()), (k1, k2) -> k1));
                    // This is the report's own list, so removeIf and addAll below change the
                    // report itself.
                    List<ReportData> reportDataList = getReportDataList();
                    // 非终态移除父期间数据，终态将父期间数据金额置0
                    if (!finalState) {
                        // getDimValByDimType(PERIOD, null) returns null for rows without a period
                        // value, and contains(null) is false for them, so those rows are kept.
                        reportDataList.removeIf(rd -> parentPeriodIdList.contains(rd.getDimValByDimType(DimensionType.PERIOD, null)));
                    } else {
                        reportDataList
                                .stream()
                                .filter(rd -> parentPeriodIdList.contains(rd.getDimValByDimType(DimensionType.PERIOD, null)))
                                .forEach(rd -> {
                                    rd.setPlanAmt(BigDecimal.ZERO);
                                    rd.setReportPlanAmt(BigDecimal.ZERO);
                                    rd.setOriginalPlanAmt(BigDecimal.ZERO);
                                    rd.setPlanReferenceAmt(BigDecimal.ZERO);
                                    rd.setActAmt(BigDecimal.ZERO);
                                    rd.setLockAmt(BigDecimal.ZERO);
                                    rd.setValue(BigDecimal.ZERO);
                                    rd.setOffsetAmt(BigDecimal.ZERO);
                                });
                    }
                    // Holds all report periods, even where only the first was reset, so rows that
                    // sit on any report period are never summed into another cell.
                    Set<Long> parentPeriodIdSet = periodMemberList.stream().map(DimMember::getId).collect(Collectors.toSet());
                    // The tree is rebuilt after rows were removed or zeroed, so nodes no longer
                    // hold rows that were just removed.
                    clearIndexTree();
                    // 重新创建树
                    indexTree = getIndexTree(system);
                    // The label lets the period checks inside the inner loop skip the whole row
                    // instead of only one dimension.
                    l2:
                    for (ReportData reportData : reportDataList) {
                        DimensionInfoBean infoBean = new DimensionInfoBean();
                        // The lookup key leaves out detail and metric dimensions, so rows that
                        // differ only in metric land on the same node and are told apart by
                        // getReportDataByDimInfo.
                        List<Long> mainDimIdList = new ArrayList<>(6);
                        List<Object> mainDimMemberIdList = new ArrayList<>(6);
                        infoBean.setDimensionIdList(mainDimIdList);
                        infoBean.setMemberIdList(mainDimMemberIdList);
                        List<TemplateDim> dimList = reportData.getDimList();
                        // Keyed by dimension id; a row listing the same dimension twice would make
                        // toMap throw IllegalStateException.
                        Map<Long, TemplateDim> tplDimMap = dimList.stream().collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));
                        List<Object> dimValList = reportData.getDimValList();
                        for (int i = 0; i < dimList.size(); i++) {
                            TemplateDim templateDim = dimList.get(i);
                            if (templateDim.getDimType() == DimensionType.DETAILDIM || templateDim.getDimType() == DimensionType.METRIC) {
                                continue;
                            }
                            mainDimIdList.add(templateDim.getDimensionId());
                            // 判断当前维度为时间维度并将明细期间获取其父期间进行替换作为查询的键
                            if (templateDim.getDimType() == DimensionType.PERIOD) {
                                Object periodMemId = dimValList.get(i);
                                // Rows with no period value are not aggregated.
                                if (EmptyUtil.isEmpty(periodMemId)) {
                                    continue l2;
                                }
                                Long periodMemIdLong = (Long) periodMemId;
                                // 父期间本身的数据跳过
                                if (parentPeriodIdSet.contains(periodMemIdLong)) {
                                    continue l2;
                                }
                                // Period ids unknown to the period dimension, or periods with no
                                // parent, are skipped, so only rows on a child period contribute.
                                DimMember dimMember = periodMemberMap.get(periodMemIdLong);
                                if (Objects.isNull(dimMember)) {
                                    continue l2;
                                }
                                // 获取到该期间的父期间，准备将该期间构建查询目标单元格
                                DimMember parent = dimMember.getParent();
                                if (Objects.isNull(parent)) {
                                    continue l2;
                                }
                                // The detail period is replaced by its parent in the key. For
                                // example, a row on M2 whose parent is Q1 is looked up under Q1
                                // with the same other members.
                                mainDimMemberIdList.add(parent.getId());
                            } else {
                                mainDimMemberIdList.add(dimValList.get(i));
                            }
                        }
                        // A key with no node in the tree means the row is not aggregated.
                        TreeNode treeNode = indexTree.find(infoBean);
                        if (treeNode != null) {
                            // Every entry on the node is cast to ReportData.
                            List<ReportData> dataList = CollectionUtils.isEmpty(treeNode.getDataList()) ? Collections.emptyList()
                                    : treeNode.getDataList().stream().map(o -> (ReportData) o).collect(Collectors.toList());
                            // 将明细期间数据汇总到目标的父期间单元格中
                            List<ReportData> targetRDList = getReportDataByDimInfo(mainDimIdList, mainDimMemberIdList, dataList);
                            ReportData targetRD = null;
                            // 找不到构建目标节点进行汇总   存在的话直接更新
                            if (CollectionUtils.isEmpty(targetRDList)) {
                                List<TemplateDim> currDimList = new ArrayList<>(dimList.size());
                                for (Long mainDimId : mainDimIdList) {
                                    currDimList.add(tplDimMap.get(mainDimId));
                                }
                                // The new row gets only the key's dimensions, in key order, so it
                                // has no detail or metric dimension. It is mounted on the node so
                                // that later child rows of the same cell find it instead of
                                // creating another.
                                targetRD = buildSumPeriodRD(currDimList, mainDimMemberIdList);
                                // New rows are appended to the report only after the loop, so the
                                // loop never visits its own outputs.
                                newRDList.add(targetRD);
                                treeNode.addData(targetRD);
                            } else {
                                targetRD = targetRDList.get(0);
                                // An existing parent row is marked dirty because its amounts are
                                // about to change.
                                targetRD.setDirty(Boolean.TRUE);
                            }
                            // initReportDataAmt only replaces null amounts with zero; an existing
                            // row that survived in final state already holds zeros set above.
                            if (handledRDSet.add(targetRD)) {
                                initReportDataAmt(targetRD);
                            }

                            Long dimVal = (Long) targetRD.getDimValByDimType(DimensionType.SUBJECTS, null);
                            Long parentPeriod = (Long) targetRD.getDimValByDimType(DimensionType.PERIOD, null);
                            Long detailPeriod = (Long) reportData.getDimValByDimType(DimensionType.PERIOD, null);
                            // The children of the target's parent period, earliest first.
                            List<PeriodMember> periodMembers = beginToEndPeriodMap.get(parentPeriod);
                            // 期初取第一个子期间的值
                            if (periodBeginningSet.contains(dimVal)) {
                                // Opening-balance accounts take only the earliest child. For Q1
                                // with children [Jan, Feb, Mar], only the Jan row is added and the
                                // Feb and Mar rows are skipped.
                                if (CollectionUtils.isNotEmpty(periodMembers) && Objects.equals(periodMembers.get(0).getId(), detailPeriod)) {
                                    calcAmt(targetRD, reportData);
                                }
                                continue;
                            }
                            // 期末取最后一个子期间的值
                            if (periodEndingSet.contains(dimVal)) {
                                // Closing-balance accounts take only the latest child, so for Q1
                                // only the Mar row is added.
                                if (CollectionUtils.isNotEmpty(periodMembers) && Objects.equals(periodMembers.get(periodMembers.size() - 1).getId(), detailPeriod)) {
                                    calcAmt(targetRD, reportData);
                                }
                                continue;
                            }
                            // All other accounts add every child period: Jan 10, Feb 20 and Mar 30
                            // give 60 on Q1.
                            calcAmt(targetRD, reportData);
                        }
                    }

                    // Appended after the loop; see the comment on newRDList above.
                    reportDataList.addAll(newRDList);
                }
            }
        }
    }


    /**
     * The summary row's subject decides the rule: opening accounts take the earliest matching
     * detail row, closing accounts the latest, and all other accounts the sum. The row is marked
     * dirty even when no reference node held a matching row.
     */
    private void listRefNodeAndSum(BitMap<Long, Long> subReportIndex, Map<Long, DimMember> periodMemberMap, Set<Long> periodBeginningSet, Set<Long> periodEndingSet, TreeNode treeNode, ReportData summaryReportData) {
        Long dimVal = (Long) summaryReportData.getDimValByDimType(DimensionType.SUBJECTS, null);
        // 期初期末科目取对应期间的值，其他科目汇总
        if (periodBeginningSet.contains(dimVal)) {
            balanceSubjectHandle(subReportIndex, treeNode, summaryReportData, periodMemberMap, PeriodDirection.BEGINNING);

        } else if (periodEndingSet.contains(dimVal)) {
            balanceSubjectHandle(subReportIndex, treeNode, summaryReportData, periodMemberMap, PeriodDirection.ENDING);
        } else {
            // 只汇总明细科目
            detailAggregation(subReportIndex, treeNode, summaryReportData);
        }

        summaryReportData.setDirty(Boolean.TRUE);
    }

    private boolean isMoreThanOne(List<Object> dataList) {
        return !CollectionUtils.isEmpty(dataList) && dataList.size() > 1;
    }

    /**
     * 将所有维度的ID和对应的成员ID填充，时间维度取传入的期间，指标只取计划数
     *
     * @param metricMember   指标
     * @param periodMemberList    期间
     * @param templateDimLst 模板维度
     * @param dimIds         维度ID集合
     * @param dimMemberIds   维度成员ID集合
     */
    private void fillIntoDimensionId(
            MetricMember metricMember,
            List<PeriodMember> periodMemberList,
            List<TemplateDim> templateDimLst, List<Long> dimIds, List<List<Long>> dimMemberIds) {
        // 目前只考虑模板设置的维度
        templateDimLst.stream().filter(Objects::nonNull).forEach(o -> {
            // Both output lists grow together, so dimMemberIds.get(i) is the member scope of
            // dimIds.get(i). Null dimensions are skipped in both lists, which keeps them aligned.
            dimIds.add(o.getDimensionId());
            // 如果当前是时间维度需要将当前期间集合加入到算子用以后续求和
            if (o.getDimType() == DimensionType.PERIOD) {
                // The period slot uses the given periods, not the template scope, so each
                // combination addresses a parent-period cell.
                List<Long> periodMemberIds = periodMemberList.stream().filter(Objects::nonNull).map(DimMember::getId).collect(Collectors.toList());
                dimMemberIds.add(periodMemberIds);
            } else if (o.getDimType() == DimensionType.METRIC) {
                // 此处需要计划数
                dimMemberIds.add(Lists.newArrayList(metricMember.getId()));
            } else {
                // Every other dimension uses its template member scope as it is.
                dimMemberIds.add(o.getMemberScope());
            }
        });
    }

    /**
     * 初始化报表数据的数值为0，防止填充时计算为null
     *
     * @param reportData 报表数据
     */
    private void initReportDataAmt(ReportData reportData) {
        // Only null amounts are replaced; existing values are left as they are, so this does not
        // reset a row's totals. calcAmt requires these target fields to be non-null.
        if (reportData.getPlanAmt() == null) {
            reportData.setPlanAmt(BigDecimal.ZERO);
        }
        // 报表计划数
        if (reportData.getReportPlanAmt() == null) {
            reportData.setReportPlanAmt(BigDecimal.ZERO);
        }
        // 原始计划数
        if (reportData.getOriginalPlanAmt() == null) {
            reportData.setOriginalPlanAmt(BigDecimal.ZERO);
        }
        // 计划参照数
        if (reportData.getPlanReferenceAmt() == null) {
            reportData.setPlanReferenceAmt(BigDecimal.ZERO);
        }
        // 实际数
        if (reportData.getActAmt() == null) {
            reportData.setActAmt(BigDecimal.ZERO);
        }
        // 同期实际
        if (reportData.getLockAmt() == null) {
            reportData.setLockAmt(BigDecimal.ZERO);
        }
        if (reportData.getValue() == null) {
            reportData.setValue(BigDecimal.ZERO);
        }
        // 抵消数
        if (reportData.getOffsetAmt() == null) {
            reportData.setOffsetAmt(BigDecimal.ZERO);
        }
    }

    /**
     * 求和
     *
     * @param targetRD 目标值
     * @param reportData     子期间值
     */
    private void calcAmt(ReportData targetRD, ReportData reportData) {
        // Adds each source amount to the target; a null source amount counts as zero, for example
        // a target of 100 plus a null source stays 100. The target fields must be non-null, so
        // call initReportDataAmt first. The offset amount is not added.
        targetRD.setPlanAmt(targetRD.getPlanAmt().add(dealAmtData(reportData.getPlanAmt())));
        // 报表计划数
        targetRD.setReportPlanAmt(targetRD.getReportPlanAmt().add(dealAmtData(reportData.getReportPlanAmt())));
        // 原始计划数
        targetRD.setOriginalPlanAmt(targetRD.getOriginalPlanAmt().add(dealAmtData(reportData.getOriginalPlanAmt())));
        // 计划参照数
        targetRD.setPlanReferenceAmt(targetRD.getPlanReferenceAmt().add(dealAmtData(reportData.getPlanReferenceAmt())));
        // 实际数
        targetRD.setActAmt(targetRD.getActAmt().add(dealAmtData(reportData.getActAmt())));
        // 同期实际
        targetRD.setLockAmt(targetRD.getLockAmt().add(dealAmtData(reportData.getLockAmt())));
        // The generic value is combined through getBigDecimalValue and setBigDecimalValueOrDefault
        // rather than dealAmtData.
        targetRD.setBigDecimalValueOrDefault(targetRD.getBigDecimalValue().add(reportData.getBigDecimalValue()));
    }

    /**
     * 引用节点中期末期初科目的处理
     * @param subReportIndex     键值对
     * @param treeNode           树节点
     * @param summaryReportData  父期间报表数据
     * @param periodMemberMap    期间成员
     * @param periodDirection    期初期末方向
     */
    private void balanceSubjectHandle(BitMap<Long, Long> subReportIndex, TreeNode treeNode, ReportData summaryReportData, Map<Long, DimMember> periodMemberMap, PeriodDirection periodDirection) {

        // Walks the non-virtual reference nodes that hold data and takes each node's matching row.
        // The first match is always taken, and a later one replaces it only if its period starts
        // strictly earlier (BEGINNING) or later (ENDING). So refs in order Feb, Jan, Mar under
        // BEGINNING end on Jan, whatever order the set returns. Plan, actual, report plan,
        // original plan, plan reference and value are copied; lock and offset amounts are not.
        Set<TreeNode> refNodes = treeNode.getRefNodes();
        if (CollectionUtils.isEmpty(refNodes)) {
            return;
        }
        PeriodMember currPeriodMember = null;
        for (TreeNode node : refNodes) {
            // 跳过虚节点
            if (node.isVirtual()) {
                continue;
            }
            Optional<List<Object>> dataList = Optional.ofNullable(node.getDataList());
            if (!dataList.isPresent()) {
                continue;
            }
            // 获取其他维度相同的报表数据
            ReportData refNodeReportData = getReportDataByBitMap(summaryReportData, subReportIndex, dataList.get());
            if (Objects.isNull(refNodeReportData)) {
                continue;
            }
            // 拿到时间维度和时间维度中的期间
            Long dimVal = (Long) refNodeReportData.getDimValByDimType(DimensionType.PERIOD, null);
            // Ref rows are expected to have a period that is in periodMemberMap, because the
            // member is compared by start date.
            PeriodMember dimMember = (PeriodMember) periodMemberMap.get(dimVal);
            if (currPeriodMember != null && !balanceDateCompare(dimMember, currPeriodMember, periodDirection)) {
                continue;
            }
            summaryReportData.setPlanAmt(refNodeReportData.getPlanAmt());
            summaryReportData.setActAmt(refNodeReportData.getActAmt());
            summaryReportData.setReportPlanAmt(refNodeReportData.getReportPlanAmt());
            summaryReportData.setOriginalPlanAmt(refNodeReportData.getOriginalPlanAmt());
            summaryReportData.setPlanReferenceAmt(refNodeReportData.getPlanReferenceAmt());
            summaryReportData.setBigDecimalValueOrDefault(refNodeReportData.getBigDecimalValue());
            currPeriodMember = dimMember;
        }
    }

    /**
     * 从图中获取其他维度相同的报表数据
     * @param summaryReportData     父节点数据
     * @param subReportIndex        键值对
     * @param dataList              树节点数组
     * @return ReportData           其他维度都ID和父一样的报表数据
     */
    private ReportData getReportDataByBitMap(ReportData summaryReportData, BitMap<Long, Long> subReportIndex, List<Object> dataList) {
        // When subReportIndex is empty, the first ReportData in the list is the match. Otherwise a
        // row matches only if its non-period member ids map in the index to the summary row's id.
        // For example, summary id 7 registered under {o1, s1, m1} matches a ref row whose members
        // are {o1, p2, s1, m1} once p2 is removed.
        ReportData refNodeReportData = null;
        List<ReportData> refList = dataList.stream()
                .filter(Objects::nonNull)
                .filter(o -> o instanceof ReportData)
                .map(o -> (ReportData) o)
                .collect(Collectors.toList());

        for (ReportData reportData : refList) {
            if (subReportIndex.isEmpty()) {
                refNodeReportData = reportData;
                break;
            }
            DimensionInfoBean mainDimensionInfoBean = DimensionInfoHelper.getMainDimensionInfoBean(reportData);
            List<Object> memberIdList = mainDimensionInfoBean.getMemberIdList();
            //移除时间维度，非时间维度位图求差
            Object periodMemberId = reportData.getDimValByDimType(DimensionType.PERIOD);
            // periodMemberId is an Object, so this is List.remove(Object) and removes the first
            // element equal to the period id, not an index.
            memberIdList.remove(periodMemberId);
            // Members are normalised to Long through their string form so they compare equal to
            // the Long keys registered in periodAgg.
            Set<Long> memberSets = memberIdList.stream().map(i -> Long.parseLong(i.toString())).collect(Collectors.toSet());
            Long reportDataId = subReportIndex.findOne(memberSets);
            if (Objects.nonNull(reportDataId) && Objects.equals(summaryReportData.getId(), reportDataId)) {
                refNodeReportData = reportData;
                break;
            }
        }
        return refNodeReportData;
    }


    /**
     * 期初期末取值比较
     *
     * @param dimMember       当前期间维度
     * @param currPeriodMember    上一个期间维度
     * @param periodDirection     期初期末方向
     * @return 期初时当前期间更早、期末时当前期间更晚则为true
     */
    private boolean balanceDateCompare(PeriodMember dimMember, PeriodMember currPeriodMember, PeriodDirection periodDirection) {
        // The comparison is strict, so on equal start dates the row already chosen is kept.
        if (periodDirection == PeriodDirection.BEGINNING) {
            return dimMember.getStartDate().compareTo(currPeriodMember.getStartDate()) < 0;
        }
        return dimMember.getStartDate().compareTo(currPeriodMember.getStartDate()) > 0;
    }

    /**
     * 找到引用节点上对应的明细报表数据汇总到父报表数据
     * @param subReportIndex     键值对
     * @param treeNode           树结构
     * @param summaryReportData  父节点报表数据
     */
    private void detailAggregation(BitMap<Long, Long> subReportIndex, TreeNode treeNode, ReportData summaryReportData) {
        // Sums the matching row of each non-virtual reference node into a fresh zeroed scratch row
        // and then copies the totals over, so the summary's earlier amounts are replaced, not
        // added to. For example, refs of 10, 20 and 30 give 60 whatever the summary held before.
        // If no reference row matches, the summary is left unchanged.
        Set<TreeNode> refNodes = treeNode.getRefNodes();
        if (CollectionUtils.isEmpty(refNodes)) {
            return;
        }
        ReportData calcData = null;
        for (TreeNode node : refNodes) {
            // 跳过虚节点
            if (node.isVirtual()) {
                continue;
            }
            Optional<List<Object>> dataList = Optional.ofNullable(node.getDataList());
            if (!dataList.isPresent()) {
                continue;
            }

            ReportData refData = getReportDataByBitMap(summaryReportData, subReportIndex, dataList.get());
            if (Objects.nonNull(refData)) {
                if (Objects.isNull(calcData)) {
                    calcData = new ReportData();
                    initReportDataAmt(calcData);
                }
                calcAmt(calcData, refData);
            }
        }
        if (calcData != null) {
            updateAmt(summaryReportData, calcData);
        }
    }

    /**
     * 将汇总结果更新到父报表数据
     * @param summaryReportData
     * @param calcData
     */
    private void updateAmt(ReportData summaryReportData, ReportData calcData) {
        // Copies the lock amount as well, but not the offset amount.
        summaryReportData.setPlanAmt(calcData.getPlanAmt());
        summaryReportData.setReportPlanAmt(calcData.getReportPlanAmt());
        summaryReportData.setOriginalPlanAmt(calcData.getOriginalPlanAmt());
        summaryReportData.setLockAmt(calcData.getLockAmt());
        summaryReportData.setActAmt(calcData.getActAmt());
        summaryReportData.setPlanReferenceAmt(calcData.getPlanReferenceAmt());
        summaryReportData.setBigDecimalValueOrDefault(calcData.getBigDecimalValue());
    }

    /**
     * 生成汇总时点数据
     *
     * @param templateDimLst 维度
     * @param members        维度ID
     * @return 报表
     */
    private ReportData buildSumPeriodRD(List<TemplateDim> templateDimLst, List<Object> members) {
        // The summary row has no id yet, is not effective, not editable and not auxiliary, and
        // sits at row 0, col 0. The dimension and member lists are stored as given, not copied.
        ReportData summaryReportData = new ReportData();
        summaryReportData.setId(null);
        summaryReportData.setReportId(this.getId());
        summaryReportData.setDimList(templateDimLst);
        summaryReportData.setDimValList(members);
        summaryReportData.setEffectFlag(false); // 默认设置为无效
        summaryReportData.setSystemId(getSystemId());
        summaryReportData.setMainTable(getTemplate().isMainTable());
        summaryReportData.setAmountUnit(this.getTemplate().getAmountUnit());
        summaryReportData.setRow(0);
        summaryReportData.setCol(0);
        summaryReportData.setAuxiliaryInfo(false);
        summaryReportData.setEditable(false);
        // 取当前期间作为创建的报表数据期间
        summaryReportData.setReportPeriodId(getPeriodMemberList().get(0).getId());
        return summaryReportData;
    }

    /**
     * 金额数据非空处理
     *
     * @param amt 金额
     * @return 待处理的金额
     */
    public BigDecimal dealAmtData(BigDecimal amt) {
        // Returns ZERO for null and the amount itself otherwise.
        return Optional.ofNullable(amt)
                .map(o -> o)
                .orElseGet(() -> BigDecimal.ZERO);
    }

    /**
     * True only when the report has more than one period or a rolling period type, a detail period
     * type exists, a template is set, and either the template lists no report types or the report
     * type matching reportPeriodId is flagged to roll with detail. For example, one period on a
     * non-rolling type is always false. periodMemberList and reportPeriodType must be non-null.
     */
    public boolean isRollContainsDetail() {
        if ((periodMemberList.size() > 1) || reportPeriodType.isRoll()) {
            // 走循环滚动模板逻辑
            if (EmptyUtil.isEmpty(reportPeriodType.getDetailPeriodType())) {
                return false;
            }
            if (Objects.isNull(template)) {
                return false;
            }
            List<TemplateReportType> reportTypeList = template.getReportTypeList();
            if (EmptyUtil.isEmpty(reportTypeList)) {
                return true;
            }
            // Report types are matched by comparing reportPeriodType's report period id with each
            // type's report type id.
            Optional<TemplateReportType> first = reportTypeList.stream().filter(rt -> Objects.equals(reportPeriodType.getReportPeriodId(), rt.getReportTypeId())).findFirst();
            if (!first.isPresent()) {
                return false;
            }
            TemplateReportType templateReportType = first.get();
            if (!templateReportType.isRollContainsDetail()) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public Pair<List<Long>, List<List<Long>>> getTplDimAndValInfo(FundPlanSystem system) {
        // The inherited key ranges are used when rolling with detail, when there is no detail
        // period type, or when only one period is selected. Otherwise the period slot holds the
        // first period's direct children followed by the remaining periods as they are. For
        // example, [Q1, Q2, Q3] with Q1 children M1..M3 gives [M1, M2, M3, Q2, Q3].
        if (isRollContainsDetail()) {
            return ReportDataSource.super.getTplDimAndValInfo(system);
        }

        PeriodType detailPeriodType = getReportPeriodType().getDetailPeriodType();
        if (Objects.isNull(detailPeriodType)) {
            return ReportDataSource.super.getTplDimAndValInfo(system);
        }

        // 只选择一个期间的情况
        if (getPeriodMemberList().size() == 1) {
            return ReportDataSource.super.getTplDimAndValInfo(system);
        }
        // 选中多个期间且明细期间类型存在：当前期间取明细期间，其余期间取本身
        ReportTemplate template = getTemplate();
        // The id and value lists are filled in step over the non-detail template dimensions, so
        // index i of each describes the same dimension.
        List<TemplateDim> templateDimList = template.getAllTemplateDim().stream().filter(item -> item.getDimType() != DimensionType.DETAILDIM).collect(Collectors.toList());
        List<Long> subDimIdList = new ArrayList<>(template.getAllTemplateDim().size());
        List<List<Long>> subDimValList = new ArrayList<>(template.getAllTemplateDim().size());

        List<PeriodMember> currentPeriodMemberList = Collections.singletonList(periodMemberList.get(0));
        // Precondition: at least one period. The remaining periods are added whether or not they
        // are in the template's period scope.
        List<Long> rollPeriodIdList = periodMemberList.subList(1, periodMemberList.size()).stream().map(DimMember::getId).collect(Collectors.toList());
        for (TemplateDim templateDim : templateDimList) {
            subDimIdList.add(templateDim.getDimensionId());
            // 非时间维度直接使用模板定义好的维度
            if (templateDim.getDimType() != DimensionType.PERIOD) {
                // The scope is copied so that callers changing the result do not change the
                // template.
                subDimValList.add(new ArrayList<>(templateDim.getMemberScope()));
                continue;
            }
            // The first period's children are included only if that period is in the template's
            // period scope; otherwise the slot holds just the remaining periods.
            List<Long> detailPeriodMembers = currentPeriodMemberList.stream().filter(Objects::nonNull).filter(b -> templateDim.getMemberScope().contains(b.getId())).map(DimMember::getChildren).flatMap(Collection::stream).map(DimMember::getId).collect(Collectors.toList());
            detailPeriodMembers.addAll(rollPeriodIdList);
            subDimValList.add(detailPeriodMembers);
        }
        return Pair.of(subDimIdList, subDimValList);
    }

    /**
     * 只有固定模板需要分裂到明细
     * @return 是否为固定模板
     */
    public boolean needSplit() {
        if (Objects.isNull(template)) {
            return false;
        }
        return template.getTemplateType() == TemplateType.FIXED;
    }


    /**
     * 获取周期当前期间
     * @return 周期当前期间，宽列模板以左侧为基准
     */
    public PeriodMember getCurrentReportPeriod() {
        // Precondition: periodMemberList is not empty; element 0 is the current period.
        return getPeriodMemberList().get(0);
    }

    /**
     * 获取当前报表期间对应的所有的详细期间 不包含它本身
     * @return 当前期间对应的所有的详细期间
     */
    public List<PeriodMember> getCurrentReportPeriodDetail() {
        ReportPeriodType periodType = getReportPeriodType();
        // Without a detail period type the result is a new empty list, never null. Otherwise every
        // child member of the first period is cast to PeriodMember.
        if (Objects.nonNull(periodType) && Objects.nonNull(periodType.getDetailPeriodType())) {
            return getPeriodMemberList().get(0).getAllChildMember().stream().map(item -> (PeriodMember) item).collect(Collectors.toList());
        }
        return Lists.newArrayListWithCapacity(0);
    }

    /**
     * 获取所有详细期间，没有则取当前期间
     * @return 详细期间
     */
    public List<PeriodMember> getCurrentReportPeriodDetailIfHasDetail() {
        List<PeriodMember> currentReportPeriodDetail = getCurrentReportPeriodDetail();
        // Never empty: falls back to a one-element list holding the current period.
        return EmptyUtil.isEmpty(currentReportPeriodDetail) ? Collections.singletonList(getCurrentReportPeriod()) : currentReportPeriodDetail;
    }

    @Override
    public List<PeriodMember> getCurrentAllPeriodMembers() {

        // Three cases. Without a detail type the report's own period list is returned (the same
        // object, not a copy). When not rolling with detail, the result is the first period's
        // children followed by the other periods. When rolling with detail, it is the children of
        // every period. For example, [Q1, Q2] gives [M1, M2, M3, Q2] in the second case and
        // [M1..M6] in the third.
        if (Objects.isNull(reportPeriodType.getDetailPeriodType())) {
            return periodMemberList;
        }
        if (!isRollContainsDetail()) {
            PeriodMember currPeriodMember = periodMemberList.get(0);
            List<PeriodMember> result = currPeriodMember.getAllChildMember().stream().map(PeriodMember.class::cast).collect(Collectors.toList());
            result.addAll(periodMemberList.subList(1, periodMemberList.size()));
            return result;
        }
        return periodMemberList.stream().map(DimMember::getAllChildMember).flatMap(Collection::stream).map(PeriodMember.class::cast).collect(Collectors.toList());
    }

    public Set<Long> getAllPeriodMemberIds() {
        return getAllPeriodMemberIds(false);
    }

    /**
     * 获取所有的期间数据 包括参照期间
     * @return 所有的期间数据 包括参照期间
     */
    public Set<Long> getAllPeriodMemberIds(boolean needReference) {
        // Always holds the report period ids. The reference period's id is added when asked for,
        // but its children never are.
        Set<Long> periodMemberIds = periodMemberList.stream().map(DimMember::getId).collect(Collectors.toSet());
        if (needReference && Objects.nonNull(referencePeriodMember)) {
            periodMemberIds.add(referencePeriodMember.getId());
        }
        // 只有一个期间时取当前期间的明细期间
        if (periodMemberList.size() == 1) {
            periodMemberIds.addAll(getCurrentReportPeriodDetail().stream().map(DimMember::getId).collect(Collectors.toSet()));
            return periodMemberIds;
        }
        if (Objects.isNull(reportPeriodType.getDetailPeriodType())) {
            return periodMemberIds;
        }

        // 周期第一个为当前期间，后面的都能递归下取
        if (isRollContainsDetail()) {
            periodMemberIds.addAll(
                    periodMemberList.stream()
                            .map(DimMember::getAllChildMember)
                            .flatMap(Collection::stream)
                            .map(DimMember::getId)
                            .collect(Collectors.toSet()));
            return periodMemberIds;
        }
        periodMemberIds.addAll(getCurrentReportPeriodDetail().stream().map(DimMember::getId).collect(Collectors.toSet()));
        return periodMemberIds;
    }

    /**
     * 获取所有的数据找到树节点
     *
     * @return 树节点
     */
    public List<TreeNode> getTreeNodeList() {
        // Requires the tree to be built; see the overload.
        return getTreeNodeList(reportDataList);
    }

    /**
     * 获取指定数据的树节点
     * @param reportDataList 指定的数据
     * @return 对应数据在树上的节点
     */
    public List<TreeNode> getTreeNodeList(List<ReportData> reportDataList) {
        FpmAssertUtil.isNotNull(indexTree, "indexTree is not initialized");
        // Beans are de-duplicated first, so the result can be shorter than the input. A key with
        // no node yields a null entry that is kept, unlike in getTreeNodeListByDimensionBeanList.
        return reportDataList.stream().map(rd -> DimensionInfoHelper.getDimensionInfoBean(rd, template)).distinct().map(this.indexTree::find).collect(Collectors.toList());
    }

    public List<TreeNode> getTreeNodeList(FundPlanSystem system, List<ReportData> reportDataList) {
        if (Objects.isNull(this.indexTree)) {
            // Builds the tree on demand, unlike the one-argument overload, which asserts that it
            // exists.
            getIndexTree(system);
        }
        return reportDataList.stream().map(rd -> DimensionInfoHelper.getDimensionInfoBean(rd, template)).distinct().map(this.indexTree::find).collect(Collectors.toList());
    }

    public List<TreeNode> getTreeNodeListByDimensionBeanList(FundPlanSystem system, Collection<DimensionInfoBean> dimensionInfoBeans) {
        if (Objects.isNull(this.indexTree)) {
            getIndexTree(system);
        }
        // Unmatched beans are dropped, so the result holds only nodes that exist.
        return dimensionInfoBeans.stream().distinct().map(this.indexTree::find).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Returns every row mounted on the nodes of the given rows, including other rows that share
     * those nodes. Each entry is cast to ReportData.
     */
    public List<ReportData> getTreeNodeDataList(List<ReportData> newReportDataList) {
        List<TreeNode> treeNodeList = getTreeNodeList(newReportDataList);
        return treeNodeList.stream().map(TreeNode::getDataList).filter(Objects::nonNull).flatMap(Collection::stream).map(ReportData.class::cast).collect(Collectors.toList());
    }

    /**
     * A null map is replaced by a new one. A null rate is stored as ONE, and putIfAbsent keeps the
     * first rate given for a currency, so later calls for the same currency have no effect.
     */
    public void addExchangeRate(Object currencyId, BigDecimal rate) {
        if (Objects.isNull(exchangeRateMap)) {
            exchangeRateMap = new HashMap<>(16);
        }
        // 为空时置为1（本币）
        if (Objects.isNull(rate)) {
            rate = BigDecimal.ONE;
        }
        exchangeRateMap.putIfAbsent(currencyId, rate);
    }

    /**
     * Returns ONE when the map is null or has no entry for the currency.
     */
    public BigDecimal getExchangeRate(Object currencyId) {
        if (Objects.isNull(exchangeRateMap)) {
            return BigDecimal.ONE;
        }
        return exchangeRateMap.getOrDefault(currencyId, BigDecimal.ONE);
    }

    public QueryIndexInfo<Object, ReportData> getQueryIndexInfo(FundPlanSystem system) {
        return getQueryIndexInfo(system, false);
    }
    /**
     * With rebuild=true the cached index is dropped and built again from the current non-auxiliary
     * rows; otherwise a cached index is returned even if the rows have changed since.
     */
    public QueryIndexInfo<Object, ReportData> getQueryIndexInfo(FundPlanSystem system, boolean rebuild) {
        if (rebuild) {
            // 去掉旧的queryIndexInfo
            queryIndexInfo = null;
        }
        if (queryIndexInfo != null) {
            return queryIndexInfo;
        }
        if (queryIndexInfo == null) {
            queryIndexInfo = QueryIndexInfoMapGenerator.buildReportDataIndex(getReportDataList(), system, rd -> !rd.isAuxiliaryInfo());
        }
        return queryIndexInfo;
    }

    /**
     * Replaces the cached index directly; getQueryIndexInfo returns it until a rebuild is asked
     * for.
     */
    public void setQueryIndexInfo(QueryIndexInfo<Object, ReportData> queryIndexInfo) {
        this.queryIndexInfo = queryIndexInfo;
    }

    public boolean isZeroReport() {
        return zeroReport;
    }

    public void setZeroReport(boolean zeroReport) {
        this.zeroReport = zeroReport;
    }
}
