/*
 * Holds the report side of a plan change bill: the source report's id, template, period type,
 * period members and data rows, and answers period and layout questions about them. Built from a
 * Report, it indexes data rows by id and records the source detail table's total row count. Period
 * members are not set by either constructor, so setPeriodMemberList must be called before the
 * period helpers, which read periodMemberList directly. getIndexTree lazily builds a dimension
 * index tree, mounts each non-auxiliary data row on its matching node, and caches the tree until
 * clearIndexTree is called. The period helpers expand the current and rolling periods into their
 * detail child periods, depending on the period type and the template's report type settings.
 */
package kd.tmc.fpm.business.domain.model.report;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.generate.DimensionIndexTreeGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.strategy.IndexTreeGenerateStrategy;
import kd.tmc.fpm.business.domain.model.index.generate.strategy.IndexTreeGenerateStrategyFactory;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

import org.apache.commons.collections.CollectionUtils;

/*
    PlanChangeReport 计划变更单中报表信息
*/
public class PlanChangeReport implements ReportDataSource , Serializable {
    /**
     * 所填报的报表单id
     */
    private Long reportId;

    /**
     * Id of the first period member of the source report, taken as the report's period when built
     * from a Report.
     */
    private Long reportPeriodId;
    /**
     * 对应的原报表单的报表数据,新增单据时为空。
     */
    protected List<ReportData> reportDataList;

    /**
     * 对应的原模版，新增配置
     */
    protected ReportTemplate template;

    /**
     * 报表周期类型
     */
    protected ReportPeriodType reportPeriodType;

    /**
     * 报表的期间范围 ,新增单据时为空
     */
    private List<PeriodMember> periodMemberList;

    /**
     * 对应的原报表的状态，新增单据时为空。
     */
    private BillStatus recordBillStatus;

    /**
     * reportdata 的索引map， value 为 reportData 在数据集合中的索引
     */
    private Map<Long, Integer> reportIndexMap;
    /**
     * 指标树
     */
    private transient DimensionIndexTree indexTree;

    /**
     * “明细表模板”用，“新增单据”用，指示新增的报表项对应的数据在哪行
     */
    private int newDataStartRow;

    /**
     * “明细表模板”用，“新增单据”用，指示需要新增的报表数据参考的原明细表的总行数
     */
    private int sourceReportTotalRowSize;

    /**
     * Starts with an empty data list but leaves reportIndexMap null, so getReportIndexMap returns
     * null for objects built this way.
     */
    public PlanChangeReport() {
        this.reportDataList = new ArrayList<>(16);
    }

    /**
     * The report must have at least one period member, since the first one supplies
     * reportPeriodId. The list returned by report.getReportDataList() is stored as is, without a
     * copy being made here.
     */
    public PlanChangeReport(Report report) {
        this.reportId = report.getId();
        this.template = report.getTemplate();
        this.reportPeriodType = report.getReportPeriodType();
        this.reportPeriodId = report.getPeriodMemberList().get(0).getId();
        List<ReportData> reportDataList = report.getReportDataList();
        // Maps each data row id to its position in reportDataList; with duplicate ids the later
        // position wins, e.g. ids [5, 7, 5] give {5→2, 7→1}.
        this.reportIndexMap = reportDataList == null ? new HashMap<>() : new HashMap<>(reportDataList.size());

        if (CollectionUtils.isNotEmpty(reportDataList)) {
            this.reportDataList = reportDataList;
            for (int i = 0; i < reportDataList.size(); i++) {
                ReportData reportData = reportDataList.get(i);
                this.reportIndexMap.put(reportData.getId(), i);
            }
        }

        // A null or empty source list leaves the field unset, so a fresh empty list is put in its
        // place and callers can iterate without a null check; the index map stays empty in that
        // case.
        if (Objects.isNull(this.reportDataList)) {
            this.reportDataList = new ArrayList<>(16);
        }

        // 设置源报表总行数
        setSourceReportTotalRowSize(report);
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    @Override
    public List<ReportData> getReportDataList() {
        return reportDataList;
    }

    public void setReportDataList(List<ReportData> reportDataList) {
        this.reportDataList = reportDataList;
    }

    @Override
    public ReportTemplate getTemplate() {
        return template;
    }

    public void setTemplate(ReportTemplate template) {
        this.template = template;
    }

    @Override
    public ReportPeriodType getReportPeriodType() {
        return reportPeriodType;
    }

    public void setReportPeriodType(ReportPeriodType reportPeriodType) {
        this.reportPeriodType = reportPeriodType;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public Map<Long, Integer> getReportIndexMap() {
        return reportIndexMap;
    }

    @Override
    public List<PeriodMember> getPeriodMemberList() {
        return periodMemberList;
    }

    /**
     * Returns the raw period members, unlike loadCurrentAllPeriodMembers, which expands them into
     * detail periods and sorts them.
     */
    @Override
    public List<PeriodMember> getCurrentAllPeriodMembers() {
        return periodMemberList;
    }

    public void setPeriodMemberList(List<PeriodMember> periodMemberList) {
        this.periodMemberList = periodMemberList;
    }

    public BillStatus getRecordBillStatus() {
        return recordBillStatus;
    }

    public void setRecordBillStatus(BillStatus recordBillStatus) {
        this.recordBillStatus = recordBillStatus;
    }

    public int getNewDataStartRow() {
        return newDataStartRow;
    }

    public void setNewDataStartRow(int newDataStartRow) {
        this.newDataStartRow = newDataStartRow;
    }

    public int getSourceReportTotalRowSize() {
        return sourceReportTotalRowSize;
    }

    public void setSourceReportTotalRowSize(int sourceReportTotalRowSize) {
        this.sourceReportTotalRowSize = sourceReportTotalRowSize;
    }

    /**
     * Only detail templates record a total row count; a null report, a missing template or a
     * non-detail template leaves the current value, 0 by default, untouched. Because the method is
     * final, the constructor that calls it always runs this version.
     */
    public final void setSourceReportTotalRowSize(Report report) {
        if (report == null || report.getTemplate() == null || !report.getTemplate().getTemplateType().isDetail()) {
            return;
        }
        this.sourceReportTotalRowSize = report.getTemplate().getTotalRow();
    }

    @Override
    public DimensionIndexTree getIndexTree(FundPlanSystem system) {

        // The tree is built once and cached, so the system argument matters only on that first
        // call; because the field is transient, a deserialized object rebuilds the tree. The
        // cached tree does not follow later changes to reportDataList until clearIndexTree is
        // called.
        if (indexTree == null) {
            IndexTreeGenerateStrategy strategy = IndexTreeGenerateStrategyFactory.createReportDataStrategy(this, system);
            DimensionIndexTreeGenerator generator = new DimensionIndexTreeGenerator(strategy);
            indexTree = generator.build();
            // Auxiliary-info rows are never mounted on the tree.
            List<ReportData> mountReportDataList = this.getReportDataList().stream().filter(o -> !o.isAuxiliaryInfo()).collect(Collectors.toList());
            for (ReportData reportData : mountReportDataList   ) {
                List<Long> dimIdList = new ArrayList<>(reportData.getDimList().size());
                List<Object> dimMemIdList = new ArrayList<>(reportData.getDimList().size());
                List<Object> prepareDatas = reportData.getDimValList();
                // Builds the lookup key from the row's dimensions and from the values at the same
                // positions, leaving out detail dimensions; e.g. dims [A, P, D], where D is a
                // detail dimension, with values [10, 20, "x"] give ids [A, P] and members [10,
                // 20].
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
                //查找每个reportData对应的索引节点
                TreeNode node = indexTree.find(dimensionInfoBean);
                // Rows whose dimension combination has no node in the tree stay unmounted, and no
                // error is raised.
                if (node != null) {
                    node.addData(reportData);
                }
            }
        }
        return indexTree;
    }

    /**
     * Drops the cached tree so the next getIndexTree call rebuilds it from the current data.
     */
    public void clearIndexTree() {
        this.indexTree = null;
    }

    /**
     * 如果模板为明细表，则明细表进行增量计算dataRow
     *
     * @param sourceReportDataList
     * @param currReportPeriodSet
     */
    public void calNewDataStartRowIfDetailTemplate(final List<ReportData> sourceReportDataList, final Set<Long> currReportPeriodSet) {
        // Only templates of type DETAIL get a computed start row; otherwise newDataStartRow keeps
        // its current value.
        if (this.template.getTemplateType() != TemplateType.DETAIL) {
            return;
        }

        boolean hasDetailPeriod = this.reportPeriodType.getDetailPeriodType() != null;
        // The default start is the template's data start row (which depends on whether the period
        // type has a detail period) plus its total row count plus one; e.g. data start 3 and total
        // row 1 give 5.
        int dataStartRow = this.template.getDataStartRow(hasDetailPeriod) + this.template.getTotalRow() + 1;
        if (CollectionUtils.isEmpty(sourceReportDataList)) {
            this.newDataStartRow = dataStartRow;
            return;
        }
        int periodDimIdx = -1;
        for (ReportData reportData : sourceReportDataList) {
            if (reportData.isAuxiliaryInfo()) {
                continue;
            }

            // The period dimension position is found once, from the first non-auxiliary row, and
            // reused for every later row, so all source rows must share the same dimension layout.
            if (periodDimIdx < 0) {
                List<TemplateDim> dimList = reportData.getDimList();
                periodDimIdx = IntStream.range(0, dimList.size())
                        .filter(i -> dimList.get(i).getDimType() == DimensionType.PERIOD)
                        .findAny().orElse(-1);
            }

            // Period values are read as Long ids; rows outside the current periods do not move the
            // start row.
            Long periodMemberId = (Long) reportData.getDimValList().get(periodDimIdx);
            if (!currReportPeriodSet.contains(periodMemberId)) {
                continue;
            }

            // New data goes two rows below the lowest matching source row and never above the
            // default; continuing the example, matching rows 7 and 9 give max(5, 9, 11) = 11.
            dataStartRow = Math.max(dataStartRow, reportData.getRow() + 2);
        }

        this.newDataStartRow = dataStartRow;
    }

    /**
     * Requires a non-empty periodMemberList; the first member is treated as the current period.
     */
    public PeriodMember getCurrentReportPeriod() {
        return this.getPeriodMemberList().get(0);
    }

    /**
     * 返回当前有效业务期间
     */
    public List<PeriodMember> getCurrentReportPeriodDetailIfHasDetail() {
        // Falls back to a one-element list holding the current period when there are no detail
        // periods, so callers always get at least one period.
        List<PeriodMember> currentReportPeriodDetail = getCurrentReportPeriodDetail();
        if (EmptyUtil.isEmpty(currentReportPeriodDetail)) {
            return Collections.singletonList(getCurrentReportPeriod());
        }
        return currentReportPeriodDetail;
    }

    public List<PeriodMember> getCurrentReportPeriodDetail() {
        ReportPeriodType periodType = getReportPeriodType();
        // No period type, or no detail period type, yields an empty list; otherwise the result is
        // the children of the first period member, each cast to PeriodMember.
        if (periodType == null || periodType.getDetailPeriodType() == null) {
            return Lists.newArrayListWithCapacity(0);
        }
        return this.getPeriodMemberList().get(0)
                .getAllChildMember()
                .stream()
                .map(item -> (PeriodMember) item)
                .collect(Collectors.toList());
    }

    public boolean isRollContainsDetail() {
        // Only rolling cases count: more than one period member or a rolling period type. A
        // missing detail period type or template gives false and a template without report types
        // gives true. Otherwise the answer is the flag of the first template report type whose id
        // matches the period type's report period id, or false if none matches.
        if (this.periodMemberList.size() > 1 || this.reportPeriodType.isRoll()) {
            if (EmptyUtil.isEmpty(this.reportPeriodType.getDetailPeriodType())) {
                return false;
            }
            if (Objects.isNull(this.template)) {
                return false;
            }
            List<TemplateReportType> reportTypeList = this.template.getReportTypeList();
            if (EmptyUtil.isEmpty(reportTypeList)) {
                return true;
            }
            Optional<TemplateReportType> first = reportTypeList.stream()
                    .filter(rt -> Objects.equals(this.reportPeriodType.getReportPeriodId(), rt.getReportTypeId()))
                    .findFirst();

            //未找到
            if (!first.isPresent()) {
                return false;
            }
            TemplateReportType templateReportType = first.get();


            return templateReportType.isRollContainsDetail();
        }
        return false;
    }


    /**
     * 获取当前所有的期间主键（包含当期、明细期间、滚动期间）
     */
    public Set<Long> getAllPeriodMemberIds() {
        // The result is a set, so ids shared between periods and their children appear once.
        Set<Long> periodMemberIds = this.periodMemberList.stream().map(DimMember::getId).collect(Collectors.toSet());
        // With exactly one period member, its detail children are added (none when there is no
        // detail period type); several members go to the rolling branch.
        if (this.periodMemberList.size() == 1) {
            // 原始单据未启用滚动期间，此时也需要拿到明细期间维度信息
            periodMemberIds.addAll(this.getCurrentReportPeriodDetail().stream().map(DimMember::getId).collect(Collectors.toSet()));
        } else {
            // 考虑滚动用户选择包含明细的情况
            if (Objects.isNull(this.reportPeriodType.getDetailPeriodType())) {
                return periodMemberIds;
            }
            // 判断时候包含明细
            if (this.isRollContainsDetail()) {
                // 所有滚动期间包含的明细期间信息
                periodMemberIds.addAll(this.periodMemberList.stream().map(DimMember::getAllChildMember).flatMap(Collection::stream).map(DimMember::getId).collect(Collectors.toSet()));
            } else {
                periodMemberIds.addAll(this.getCurrentReportPeriodDetail().stream().map(DimMember::getId).collect(Collectors.toSet()));
            }
        }
        return periodMemberIds;
    }


    /**
     * 加载当前所有的期间维度成员
     */
    public List<PeriodMember> loadCurrentAllPeriodMembers() {
        // Without a detail period type, the period members themselves are returned, sorted by
        // start date.
        if (Objects.isNull(this.reportPeriodType.getDetailPeriodType())) {
            return this.periodMemberList
                    .stream()
                    .sorted(Comparator.comparing(PeriodMember::getStartDate))
                    .collect(Collectors.toList());
        }

        // Rolling without detail: the current period is replaced by its children while later
        // periods stay whole, e.g. [M1, M2, M3] with M1 split into W1..W4 gives W1..W4, M2, M3,
        // sorted by start date.
        if (!isRollContainsDetail()) {
            PeriodMember currPeriodMember = this.periodMemberList.get(0);
            List<PeriodMember> result = currPeriodMember.getAllChildMember().stream()
                    .map(PeriodMember.class::cast)
                    .collect(Collectors.toList());
            result.addAll(this.periodMemberList.subList(1, this.periodMemberList.size()));
            return result.stream()
                    .sorted(Comparator.comparing(PeriodMember::getStartDate))
                    .collect(Collectors.toList());
        }

        // Rolling with detail: every period member is replaced by its children, so the parent
        // periods themselves are absent from the result.
        return this.periodMemberList.stream()
                .map(DimMember::getAllChildMember)
                .flatMap(Collection::stream)
                .map(PeriodMember.class::cast)
                .sorted(Comparator.comparing(PeriodMember::getStartDate))
                .collect(Collectors.toList());
    }
}
