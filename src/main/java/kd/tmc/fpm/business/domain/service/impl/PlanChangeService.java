/*
 * Builds the fund-plan adjustment sheet from a source report and prepares it for saving. transfer
 * rewrites the loaded report's template: it clears metrics and sums and adds a virtual column
 * dimension with one member per chosen reference index. It then merges and copies source rows and
 * splits every data cell into one cell per reference index. beforeSave runs over the whole change
 * record before it is persisted. It filters rows, completes and extends the original main report,
 * sums sub-reports into the main report, recomputes summary and formula rows, and builds
 * adjustment totals by currency and page dimension. Each step changes the passed reports,
 * templates and plan system in place, so the order of the calls inside both methods matters.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.WarpBean;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.AdjustAmtInfo;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.template.AuxiliaryField;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.domain.model.template.TemplateMetric;
import kd.tmc.fpm.business.domain.service.IPlanChangeService;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;
import kd.tmc.fpm.business.mvc.service.impl.PlanChangeManageServiceImpl;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.AuxiliaryFieldTypeEnum;
import kd.tmc.fpm.common.property.AuxiliaryFieldsProp;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.common.utils.NumberUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 调整实现类
 *
 */
public class PlanChangeService implements IPlanChangeService {

    private static Log logger = LogFactory.getLog(PlanChangeManageServiceImpl.class);

    /**
     * Report service used only by fillSummaryAndFormulaChangeData, to recalculate summary and
     * formula rows after adjusted input amounts are written into the original report.
     */
    private IReportService iReportService = new ReportService();

    /**
     * createTemplate must run first. It fills virtMembers and appends the ADJUSTDATATYPE column,
     * and changeDataBuildByTpl needs both, throwing KDBizException when that column is absent.
     * Everything between the two steps works on the unsplit rows, so that the final split sees
     * merged amounts and the copied source rows.
     */
    @Override
    public void transfer(Report report, PlanChangeReport changeReport, FundPlanSystem system, PlanChangeHeader changeHeader) {
        try(IFpmTraceSpan ignored = IFpmTracer.getInstance().createSpan(PlanChangeService.class.getSimpleName())){
            // Virtual members keyed by member number, which createTemplate sets to the reference
            // index value. changeDataBuildByTpl reads it back to find the virtual member id for
            // each reference index.
            Map<String, DimMember> virtMembers = new HashMap<>(16);
            ignored.addTag("Adjustment sheet loading-Create report template");
            // 模板构建
            ReportTemplate template = createTemplate(changeReport.getTemplate(), changeHeader, virtMembers,system);
            // createTemplate returns the same template object it was given, after changing it, so
            // this call stores the mutated instance again.
            changeReport.setTemplate(template);
            // 新增数据填充至原始主表
            fillOriginalMainReportNewData(changeReport, report);

            ignored.addTag("Adjustment sheet report data merge if main table");
            // 主表合并明细录入数据
            mergeDetailInputReportDataAmtIfAdjustMainTable(system, changeReport, report);

            // Unaudited sheets receive the current source rows and their lock and actual amounts.
            // Audited sheets keep only their stored rows, and the subject scope is narrowed to the
            // subjects those rows use.
            if(changeReport.getRecordBillStatus() != BillStatus.AUDITED){
                ignored.addTag("Adjustment sheet loading-Report data transfer");
                // 数据构建
                changeDataBuildByRD(changeReport, report);
            }else {
                ignored.addTag("Adjustment sheet loading-Non-adjustment account removal");
                // 移除非调整科目
                removeUnChangeAccount(template, changeReport);
            }
            ignored.addTag("Adjustment sheet loading-Detail-Report template adding subject flow virtual col");
            // 明细模板按需增加科目流向列
            TemplateInfoHelper.addSubjectFlowColIfDetailTemplateNeed(template, system);
            // Turns off the total row on every column dimension after the helper has added its
            // columns, so any column it added is covered as well.
            changeReport.getTemplate().getColDimList().forEach(templateDim -> templateDim.setTotalRow(false));
            // 记录源报表的合计行数
            changeReport.setSourceReportTotalRowSize(report);
            // Last step. Each remaining cell is replaced by one cell per reference index, so every
            // earlier step must work on the original one-cell-per-value layout.
            ignored.addTag("Adjustment sheet loading-Report template splitting");
            // 按参考指标分列
            changeDataBuildByTpl(changeReport, template, changeHeader, virtMembers);
        }
    }

    /**
     * The first filter call leaves the main report untouched and removes every
     * non-ReportChangeData row from the other reports, because filterZero is false. The
     * zero-amount filter runs only after the child-to-main summary, so parent rows written by that
     * summary are judged on their summed values. Summary and formula rows are added after that
     * filter, so they are kept even when their adjustment is zero. The adjustment totals are built
     * last, from the rows that remain.
     */
    @Override
    public void beforeSave(PlanChangeRecord changeData, FundPlanSystem fundPlanSystem, List<Report> originalReports) {
        // 非主表仅保留调整数据行
        filterReportData(changeData, true, false);
        // 补全原始主表数据的维度
        fillOriginalMainReportOldDataFullDim(changeData, originalReports, fundPlanSystem);
        // 新增数据填充至原始主表
        fillOriginalMainReportNewData(changeData, originalReports);
        // 子表汇总至主表
        summaryChildToMain(changeData, fundPlanSystem, originalReports);
        // 仅保留调整过的数据
        filterReportData(changeData, false, true);
        // 填充合计行、公式行调整数据
        fillSummaryAndFormulaChangeData(changeData.getChangeReportList(), fundPlanSystem, originalReports);
        // 填充调整详情
        fillAdjustAmtInfoList(changeData, fundPlanSystem);

    }

    /**
     * 过滤调整单
     * @param changeRecord 调整单
     * @param notFilterMain 是否排除主表过滤
     * @param filterZero 是否过滤0金额
     */
    private void filterReportData(PlanChangeRecord changeRecord, boolean notFilterMain, boolean filterZero) {
        // In both modes the list is rebuilt with ReportChangeData rows only. filterZero adds the
        // per-row rules below.
        List<PlanChangeReport> changeReportList =  changeRecord.getChangeReportList();
        for(PlanChangeReport changeReport : changeReportList){
            // The main report is matched by its report id against the record's main report id, and
            // it keeps every row when notFilterMain is set.
            if(notFilterMain && Objects.equals(changeReport.getReportId(), changeRecord.getMainReportId())){
                continue;
            }
            // Only the zero filter uses these two values. Subjects set to MANUAL_INPUT on a fixed
            // template are dropped when nothing marks them as changed.
            boolean isFixTemplate = changeReport.getTemplate().getTemplateType().isFixed();
            Set<Long> manualSubjectIdSet = changeReport.getTemplate().getAccountSettings().stream()
                    .filter(setting -> setting.getInputType() == ReportInputType.MANUAL_INPUT)
                    .map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toSet());
            List<ReportData> reportDataList = changeReport.getReportDataList().stream().filter(ReportChangeData.class::isInstance)
                    .map(reportData -> ((ReportChangeData) reportData))
                    .filter(reportChangeData -> {
                        // 过滤未调整的数据
                        if(filterZero) {
                            // Rules run in order: a non-zero adjustment keeps the row, then a
                            // remark or auxiliary info keeps it, then the template-specific drop
                            // rules apply, and finally the dirty flag decides. For example, on a
                            // fixed template a manual-input row with adjustment 0 and no remark is
                            // dropped even when it is dirty.
                            boolean nonZeroAmountReportData = Objects.nonNull(reportChangeData.getCurrentAdjustAmt())
                                    && reportChangeData.getCurrentAdjustAmt().compareTo(BigDecimal.ZERO) != 0;
                            if (nonZeroAmountReportData) {
                                return true;
                            }
                            // 有备注或辅助信息的保留
                            boolean nonEmptyRemarkReportData = EmptyUtil.isNoEmpty(reportChangeData.getRemark()) || reportChangeData.isAuxiliaryInfo();
                            if(nonEmptyRemarkReportData){
                                return true;
                            }
                            // 固定模板的手工录入科目不保留
                            if(isFixTemplate && manualSubjectIdSet.contains(reportChangeData.getDimValByDimType(DimensionType.SUBJECTS))){
                                // Decided before the dirty check, so a dirty flag cannot keep
                                // these rows.
                                return false;
                            }
                            // 非固定模板中已有原始数据的不保留
                            if(!isFixTemplate && EmptyUtil.isNoEmpty(reportChangeData.getOriginalReportDataId())){
                                // On non-fixed templates a zero-adjusted row that points at an
                                // existing original row is removed. Only new rows with no original
                                // id can reach the dirty check.
                                return false;
                            }
                            // A null dirty flag counts as not dirty.
                            return reportChangeData.isDirty() != null && reportChangeData.isDirty();
                        }

                        // Without filterZero every ReportChangeData row passes. Only the type
                        // filter above removes rows.
                        return true;
                    }).collect(Collectors.toList());
            // The report gets a new list, so any other reference to the old list no longer
            // reflects the filtered rows.
            changeReport.setReportDataList(reportDataList);
        }
    }

    /**
     * 创建变更单模板
     * @param baseTemplate 基准模板
     * @return 新的模板信息
     */
    private ReportTemplate createTemplate(ReportTemplate baseTemplate, PlanChangeHeader changeHeader, Map<String, DimMember> virtMembers, FundPlanSystem system) {
        // 列维度
        List<TemplateDim> colDimList = baseTemplate.getColDimList();
        // 原模板的指标维度
        List<TemplateMetric> metrics = baseTemplate.getMetrics();
        // The metrics list is emptied in place. The reference indexes added below as a column
        // dimension take over their role.
        if(CollectionUtils.isNotEmpty(metrics)){
            metrics.clear();
        }
        // 维度布局
        TemplateLayout dimLayout = baseTemplate.getDimLayout();
        // 行、列的合计置为否
        baseTemplate.setTotalSumVisible(false);
        baseTemplate.setSubSumVisible(false);

        // 1、设置备注栏 调整原因
        Long systemId = baseTemplate.getSystemId();
        // Looks up at most one auxiliary field of type ADJUST_REASON for the template's plan
        // system. queryOne returns null when there is none.
        QFilter qFilter = new QFilter("bodysys", "=", systemId);
        qFilter.and("type", "=", AuxiliaryFieldTypeEnum.ADJUST_REASON.getValue());
        DynamicObject load = QueryServiceHelper.queryOne("fpm_auxiliaryfields", AuxiliaryFieldsProp.CONVERT_FIELDS, new QFilter[]{qFilter});
        // 因为可能没有这种类型的辅助属性，所以必须进行此判断
        if(!Objects.isNull(load) && baseTemplate.getTemplateType() != TemplateType.DETAIL) {
            // For non-detail templates with such a field, the remark list is replaced by that
            // single field and the remark column is titled with the localized adjust-reason text.
            AuxiliaryField adjustReason = ConverterUtils.convert(AuxiliaryField.class, load);
            baseTemplate.getRemarkEntityList().clear();
            baseTemplate.getRemarkEntityList().add(adjustReason);
            baseTemplate.setRemarkName(ResManager.loadKDString("调整原因", "PlanChangeService_0", "tmc-fpm-business", new Object[0]));
            baseTemplate.setRemarkVisible(true);
        }else {
            // Detail templates, and templates whose system has no adjust-reason field, show no
            // remark column.
            baseTemplate.setRemarkVisible(false);
        }
        // The metric template dimension is cleared because the virtual adjustment dimension
        // replaces metrics as columns.
        baseTemplate.setMetricTplDim(null);
        // 2、布局不含合计
        List<TemplateLayout.LayoutInfo> dimLayoutInfoList = dimLayout.getDimLayoutInfoList();
        // Sum positions are removed from every layout entry, to match the total flags switched off
        // above.
        for(TemplateLayout.LayoutInfo layoutInfo : dimLayoutInfoList){
            layoutInfo.setIncludeSum(false);
        }

        List<TemplateDim> allTemplateDim = baseTemplate.getAllTemplateDim();
        // Every template dimension, on any axis, loses its subtotal and total members, so the
        // sheet has only leaf data cells.
        for(TemplateDim templateDim : allTemplateDim){
            // 不包含小计和合计
            templateDim.setIncludeSubSum(false);
            templateDim.setIncludeSum(false);
        }
        // 期间维度按明细期间限定范围
        List<Long> detailPeriods = changeHeader.getDetailPeriods();
        // Only the first PERIOD column dimension is limited. If the header has no detail periods,
        // the scope stays as it was.
        Optional<TemplateDim> periodOp = colDimList.stream().filter(o1 -> o1.getDimType() == DimensionType.PERIOD).findFirst();
        // Both a period column and a non-empty period list are required. Otherwise the template
        // keeps its full period scope.
        if(periodOp.isPresent() && EmptyUtil.isNoEmpty(detailPeriods)){
            TemplateDim templateDim = periodOp.get();
            templateDim.setMemberScope(detailPeriods);
        }

        // 3、新增列指标 根据调整单的配置
        List<PlanChangeReferIndex> referIndexS = changeHeader.getReferIndexS();
        // Sorting by sort number creates a new list, so the header's own list keeps its order.
        // changeDataBuildByTpl later iterates that unsorted header list.
        referIndexS = referIndexS.stream().sorted(Comparator.comparingInt(PlanChangeReferIndex::getSortNo))
                .collect(Collectors.toList());
        // Checked before any ids are generated. A sheet needs at least one reference index to
        // build the virtual column.
        if(EmptyUtil.isEmpty(referIndexS)){
            throw new KDBizException(ResManager.loadKDString("参考信息为空。", "PlanChangeService_1", "tmc-fpm-business", new Object[0]));
        }
        // 缓存虚拟维度，列转行时使用编码回查
        virtMembers.clear();
        // One id per reference index is generated in a single batch, and the ids are assigned in
        // sorted order.
        long[] memberIds = DB.genLongIds("fpm_member", referIndexS.size());
        List<DimMember> virtualMembers = new ArrayList<>(referIndexS.size());
        List<Long> virtualMemberIds = new ArrayList<>(referIndexS.size());
        // 每个参考指标生成一个虚拟维度成员
        for(int index = 0; index < referIndexS.size(); index++){
            // Each virtual member is built from its reference index. The number is the index value
            // as text, and the long number and sort code are the sort number and the value joined
            // by an underscore, for example "3_X" for sort number 3 and value X.
            PlanChangeReferIndex referIndex = referIndexS.get(index);
            DimMember virtMember = new DimMember();
            virtMember.setId(memberIds[index]);
            virtualMemberIds.add(memberIds[index]);
            virtMember.setName(referIndex.getName());
            virtMember.setNumber(String.format("%s", referIndex.getValue()));
            virtMember.setLongNumber(String.format("%s_%s", referIndex.getSortNo(), referIndex.getValue()));
            virtMember.setSortCode(virtMember.getLongNumber());
            virtMember.setMemberType(MemberType.DIM_MEMBER);
            virtualMembers.add(virtMember);
            // Members are keyed by number. Two reference indexes with the same value would leave
            // only the later one in the map.
            virtMembers.put(virtMember.getNumber(), virtMember);
        }
        // The virtual dimension gets a fresh id, and it is appended to the plan system's dimension
        // list, so the shared system object changes.
        Dimension virtDim = new Dimension();
        virtDim.setId(DB.genLongId("fpm_dimension"));
        virtDim.setDimType(DimensionType.ADJUSTDATATYPE);
        virtDim.setName("Adjust-Virtual-Dimenssion");
        virtDim.setVisible(true);
        virtDim.setNumber(DimensionType.ADJUSTDATATYPE.getNumber());
        virtDim.setMemberList(virtualMembers);
        // This adds to the plan system passed in. A second call on the same system appends another
        // virtual dimension.
        system.getDimList().add(virtDim);
        TemplateLayout.LayoutInfo virtLayout  = new TemplateLayout.LayoutInfo();
        // The virtual column takes the highest level among the existing column dimensions. The
        // get() call needs at least one column dimension.
        Optional<TemplateDim> max = colDimList.stream().max(Comparator.comparingInt(TemplateDim::getLevel));
        int maxLevel = max.get().getLevel();
        // 取列维度最大的level
        virtLayout.setLevel(maxLevel);
        virtLayout.setDimensionId(virtDim.getId());
        virtLayout.setVisible(true);
        virtLayout.setDimLocation(DimLocation.COL);

        TemplateDim virtTempDim = new TemplateDim();
        virtTempDim.setDimensionId(virtDim.getId());
        // The sequence comes after all existing template dimensions. For example, 5 dimensions
        // give sequence 6.
        virtTempDim.setSequence(baseTemplate.getAllTemplateDim().size() + 1);
        virtTempDim.setDimensionName(virtDim.getName());
        // The scope holds exactly the generated member ids, so the column shows one member per
        // reference index.
        virtTempDim.setMemberScope(virtualMemberIds);
        virtTempDim.setVisible(true);
        DimensionType dimType = virtDim.getDimType();
        virtTempDim.setDimType(dimType);
        virtTempDim.setLocation(virtLayout.getDimLocation());
        virtTempDim.setLevel(virtLayout.getLevel());

        // 列维度追加虚拟维度
        colDimList.add(virtTempDim);
        // The same list object is set back after the virtual dimension has been appended to it.
        baseTemplate.setColDimList(colDimList);
        return baseTemplate;
    }

    /**
     * Merges current source amounts into the change report's own rows and appends source rows that
     * have no counterpart. The target list is changed in place, and only source rows inside the
     * change report's periods are considered.
     */
    @Override
    public void changeDataBuildByRD(PlanChangeReport changeReport, Report report) {
        List<ReportData> targetPlanDataList = changeReport.getReportDataList();
        List<ReportData> sourceReportDataList = report.getReportDataList();
        // Change rows are keyed by their original row id, or by their own id when they have none,
        // so they can be matched to source row ids. Auxiliary rows are left out, and on duplicate
        // keys the first row wins.
        Map<Long, ReportData> reportDataMap = targetPlanDataList.stream()
                .filter(ReportChangeData.class::isInstance)
                .map(reportData -> (ReportChangeData) reportData)
                .filter(rd -> !rd.isAuxiliaryInfo())
                .collect(Collectors.toMap(rd -> EmptyUtil.isNoEmpty(rd.getOriginalReportDataId()) ?
                        rd.getOriginalReportDataId() : rd.getId(), Function.identity(), (a, b) -> a));
        // 调整单的所有期间成员
        Set<Long> memberIds = changeReport.getAllPeriodMemberIds();
        // 明细表新增数据区域的开始行
        changeReport.calNewDataStartRowIfDetailTemplate(sourceReportDataList, memberIds);
        // Returns when the source has no rows, or only auxiliary ones. The start row for new
        // detail data has already been computed by then.
        if(CollectionUtils.isEmpty(sourceReportDataList) || sourceReportDataList.stream().noneMatch(item -> !item.isAuxiliaryInfo())){
            return;
        }
        // Auxiliary source rows are never copied or merged.
        List<ReportData> sourceReportValidDataList = sourceReportDataList.stream().filter(item -> !item.isAuxiliaryInfo()).collect(Collectors.toList());
        for(ReportData reportData : sourceReportValidDataList){
            Long memberId = (Long) reportData.getDimValByDimType(DimensionType.PERIOD);
            // Source rows in periods outside the sheet are ignored entirely.
            if(!memberIds.contains(memberId)){
                continue;
            }
            Long id = reportData.getId();
            // 清空源数据备注
            if (EmptyUtil.isNoEmpty(reportData.getRemark())) {
                // The remark is cleared on the source row object itself. That object may be
                // appended to the target list below.
                reportData.setRemark(null);
            }
            // A source row with no change row is added as the plain ReportData object.
            // filterReportData later drops such rows on save, and changeDataBuildByTpl gives them
            // plain, non-change cells.
            if(!reportDataMap.containsKey(id)){
                targetPlanDataList.add(reportData);
                continue;
            }
            // For rows already on the sheet, only lock and actual amounts are refreshed. Plan and
            // adjustment values stay as stored.
            ReportData reportChangeData = reportDataMap.get(id);
            reportChangeData.setLockAmt(reportData.getLockAmt());
            reportChangeData.setActAmt(reportData.getActAmt());
        }
    }

    /**
     * 按参考指标将数据分列
     * @param planChangeReport 变更单
     * @param template 模板
     * @param virtMembers 虚拟维成员
     * @param changeHeader 调整单头
     */
    private void changeDataBuildByTpl(PlanChangeReport planChangeReport, ReportTemplate template, PlanChangeHeader changeHeader, Map<String, DimMember> virtMembers) {
        // Replaces every non-auxiliary cell with one new cell per reference index. Each new cell
        // carries the source dimensions plus the virtual member for that index, and auxiliary
        // cells stay as they are.
        try(IFpmTraceSpan ignored = IFpmTracer.getInstance().createSpan("changeDataBuildByTpl")) {
            // A HashSet removes rows that are equal to each other and drops the list order. The
            // resulting list comes out in set iteration order.
            Set<ReportData> planDataList = new HashSet<>(planChangeReport.getReportDataList());
            // 调整单虚拟维度
            Optional<TemplateDim> virtTempDimOp = template.getColDimList().stream().filter(Objects::nonNull)
                    .filter(o -> o.getDimType() == DimensionType.ADJUSTDATATYPE).findAny();
            // Thrown when createTemplate did not add the virtual column to this template.
            if (!virtTempDimOp.isPresent()) {
                throw new KDBizException(ResManager.loadKDString("没有创建对应的调整单虚拟维度（没有选择对应的参考指标）", "PlanChangeService_2", "tmc-fpm-business", new Object[0]));
            }
            // The header order is used here, not the sort-number order used to build the virtual
            // members.
            List<PlanChangeReferIndex> refers = changeHeader.getReferIndexS();
            Set<ReportData> oldReportDatas = new HashSet<>(planDataList.size());
            // 按行分组
            Map<Integer, List<ReportData>> reportMaps = planDataList.stream().filter(Objects::nonNull).collect(Collectors.groupingBy(o -> o.getRow()));
            Set<Map.Entry<Integer, List<ReportData>>> entries = reportMaps.entrySet();
            // init the list of data which we need.
            ignored.addTag("init create cells.");
            // On audited detail sheets every generated change cell is read-only, whatever its
            // original row id.
            boolean auditedDetailTemplate = planChangeReport.getRecordBillStatus() == BillStatus.AUDITED && template.getTemplateType() == TemplateType.DETAIL;
            for (Map.Entry<Integer, List<ReportData>> entry : entries) {
                // Within a row the cells are sorted by column, and the lowest column is the start
                // offset. For example, 2 cells at columns 3 and 4 with 3 reference indexes on a
                // detail template take columns 3 to 8, in the order cell 1 with each index, then
                // cell 2 with each index.
                List<ReportData> reportDatas = entry.getValue().stream().filter(Objects::nonNull).sorted(Comparator.comparingInt(ReportData::getCol)).collect(Collectors.toList());
                if (EmptyUtil.isEmpty(reportDatas)) {
                    continue;
                }
                int offset = reportDatas.get(0).getCol();

                // 将每行的原始填报数据，根据虚拟维度生成为多列数据
                long referSize = refers.stream().filter(item -> item != PlanChangeReferIndex.ADJUSTAMT).count();
                int count =  reportDatas.size() * (int) referSize;
                Deque<Long> idQueue = new LinkedList<>();
                // No ids are generated when ADJUSTAMT is the only reference index.
                if(count > 0){
                    long[] idArr = DB.genGlobalLongIds(count);
                    for (long id : idArr) {
                        idQueue.offer(id);
                    }
                }
                for(ReportData reportData : reportDatas){
                    // 辅助属性的行不进行适配
                    if(reportData.isAuxiliaryInfo()){
                        // Auxiliary cells are not added to oldReportDatas, so they stay in the
                        // output unchanged.
                        continue;
                    }
                    // The source cell is marked for removal after the loop, once all its
                    // replacement cells exist.
                    oldReportDatas.add(reportData);
                    List<TemplateDim> dimList = reportData.getDimList();
                    List<Object> dimValList = reportData.getDimValList();
                    for(PlanChangeReferIndex refer : refers){
                        ReportData virtData = null;
                        // Change cells become ReportChangeData, and plain source rows copied from
                        // the report become plain ReportData. Editability is set only on change
                        // cells.
                        if(reportData instanceof ReportChangeData){
                            virtData = new ReportChangeData();
                            // 已关联原始数据的不可编辑
                            Long originalReportDataId = ((ReportChangeData)reportData).getOriginalReportDataId();
                            // An original row id other than null or 0 means the cell mirrors saved
                            // report data and cannot be edited.
                            if(originalReportDataId != null && !originalReportDataId.equals(0L)){
                                virtData.setEditable(false);
                            }else if (auditedDetailTemplate) {
                                // 已审核的明细表不可编辑
                                virtData.setEditable(false);
                            }else{
                                virtData.setEditable(true);
                            }
                        }else{
                            // Cells built from plain source rows get no editable flag here.
                            virtData = new ReportData();
                        }
                        // 调整金额沿用原数据id，其余指标使用新id
                        Long reportDataId = refer == PlanChangeReferIndex.ADJUSTAMT ? reportData.getId() : idQueue.poll();
                        virtData.setId(reportDataId);
                        // Version, report period and unit come from the source. Amounts are zeroed
                        // first, so only the chosen reference amount is set below.
                        virtData.setVersion(reportData.getVersion());
                        virtData.setReportPeriodId(reportData.getReportPeriodId());
                        virtData.setAmountUnit(reportData.getAmountUnit());
                        virtData.setActAmt(BigDecimal.ZERO);
                        virtData.setPlanAmt(BigDecimal.ZERO);
                        virtData.setLockAmt(BigDecimal.ZERO);
                        // 辅助属性需要保留
                        virtData.setAuxiliaryValMap(reportData.getAuxiliaryValMap());
                        // 维度信息
                        List<TemplateDim> virtTempDims = new ArrayList<>(dimList);
                        // The template dimensions are copied and the virtual dimension is
                        // appended, so each new cell has one more dimension than its source.
                        virtTempDims.add(virtTempDimOp.get());
                        virtData.setDimList(virtTempDims);
                        List<Object> virtDimVals = new ArrayList<>(dimValList);
                        // The member is found by the reference index value, which createTemplate
                        // used as the member number. The cell's last dimension value is that
                        // member's id.
                        virtDimVals.add(virtMembers.get(refer.getValue()).getId());
                        virtData.setDimValList(virtDimVals);
                        // The same amount becomes both the plan amount and the displayed value of
                        // the cell.
                        BigDecimal referAmt = calcReferAmtValue(refer, reportData);
                        virtData.setPlanAmt(referAmt);
                        virtData.setBigDecimalValueOrDefault(referAmt);
                        // 明细模板按列依次排布
                        if (template.getTemplateType() == TemplateType.DETAIL) {
                            // On detail templates, cells from plain source rows move one row down,
                            // while change cells keep their row. Other template types keep the
                            // source row and column.
                            if(!(reportData instanceof ReportChangeData)){
                                // 非调整数据下移一行
                                virtData.setRow(reportData.getRow() + 1);
                            }else{
                                virtData.setRow(reportData.getRow());
                            }
                            // Each generated cell takes the next column after the row's first
                            // column, as in the example above.
                            virtData.setCol(offset++);

                        }
                        // New cells are added to the same set that is iterated for the output, and
                        // they never enter oldReportDatas.
                        planDataList.add(virtData);
                    }
                }


            }
            // 删除老的数据
            ignored.addTag("remove old cells.");
            // The replaced source cells are removed by equality. What remains is the new cells
            // plus the untouched auxiliary cells.
            planDataList.removeAll(oldReportDatas);
            // The report receives a new list built from the set, so row order is not kept.
            planChangeReport.setReportDataList(new ArrayList<>(planDataList));
        }
    }

    /**
     * Maps a reference index to an amount of the cell. Adjustment amounts and adjusted plan
     * amounts exist only on ReportChangeData, so for plain rows they stay zero. Any index not
     * handled here also yields zero.
     */
    private BigDecimal calcReferAmtValue(PlanChangeReferIndex refer, ReportData reportData) {
        BigDecimal referAmt = BigDecimal.ZERO;
        // CURRENTPLANAMT is the current plan amount, while PLANAMT below is the original plan
        // amount.
        if(PlanChangeReferIndex.CURRENTPLANAMT == refer){
            referAmt = reportData.getPlanAmt();
        }else if(PlanChangeReferIndex.ADJUSTAMT == refer){
            // For plain ReportData the adjustment stays at BigDecimal.ZERO.
            if(reportData instanceof ReportChangeData){
                referAmt = ((ReportChangeData) reportData).getCurrentAdjustAmt();
            }
        }else if(PlanChangeReferIndex.AFTERADJUSTAMT == refer){
            if(reportData instanceof ReportChangeData){
                referAmt = ((ReportChangeData) reportData).getAdjustedPlanAmt();
            }
        }else if(PlanChangeReferIndex.PLANAMT == refer){
            referAmt = reportData.getOriginalPlanAmt();
        }else if(PlanChangeReferIndex.LOCKAMT == refer){
            referAmt = reportData.getLockAmt();
        }else if(PlanChangeReferIndex.REALAMT == refer){
            referAmt = reportData.getActAmt();
        } else if(PlanChangeReferIndex.AVAILABLEAMT == refer){
            // 可用余额：计划金额-锁定金额-实占金额
            BigDecimal beforeAdjustAmt = reportData.getPlanAmt();
            // For example, plan 100, lock 20 and actual 30 give an available balance of 50.
            referAmt = beforeAdjustAmt
                    .subtract(reportData.getLockAmt())
                    .subtract(reportData.getActAmt());
        } else if(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT == refer){
            // Starts from the current plan amount and uses the adjusted plan amount for change
            // rows. For example, adjusted plan 120, lock 20 and actual 30 give 70.
            BigDecimal afterAdjustAmt = reportData.getPlanAmt();
            if(reportData instanceof ReportChangeData){
                afterAdjustAmt = ((ReportChangeData) reportData).getAdjustedPlanAmt();
            }
            // 调整后可用余额：调整后计划金额-锁定金额-实占金额
            referAmt = afterAdjustAmt.subtract(reportData.getLockAmt()).subtract(reportData.getActAmt());
        }
        return referAmt;
    }

    /**
     * Sums each listed sub-report into the first change report whose template is the main table.
     * Without a main report, or without its original report, nothing happens.
     */
    private void summaryChildToMain(PlanChangeRecord changeData, FundPlanSystem fundPlanSystem, List<Report> originalReports) {
        List<PlanChangeReport> changeReportList = changeData.getChangeReportList();
        // 主表
        Optional<PlanChangeReport> first = changeReportList.stream().filter(planChangeReport -> planChangeReport.getTemplate().isMainTable()).findFirst();
        if(!first.isPresent()){
            return;
        }
        PlanChangeReport mainReport = first.get();
        // The original main report is matched by report id. If it is missing, no summing is done.
        Optional<Report> originalMainReportOpt = originalReports.stream().filter(report -> Objects.equals(report.getId(), mainReport.getReportId())).findAny();
        if(!originalMainReportOpt.isPresent()){
            return;
        }
        Report originalMainReport = originalMainReportOpt.get();
        // Only sub-reports whose id is in the record's original report id list are summed.
        Set<Long> originalReportIds = new HashSet<>(changeData.getOriginalReportIdList());
        for(PlanChangeReport planChangeReport : changeReportList){
            // The main report is skipped by object identity, so it is never summed into itself.
            if(mainReport == planChangeReport){
                continue;
            }
            Long reportId = planChangeReport.getReportId();
            if(!originalReportIds.contains(reportId)){
                continue;
            }
            // Each call rebuilds the parent rows for this sub-report's summary subjects from zero,
            // because of the clearing step and a fresh tracking map.
            sumSubData(mainReport, planChangeReport, fundPlanSystem, originalMainReport);

        }

    }

    /**
     * 子表汇总数据到主表
     * @param parentReport 主表调整数据
     * @param subReport 子表调整数据
     * @param fundPlanSystem 方案
     * @param originalParentReport 原始主表
     */
    private void sumSubData(PlanChangeReport parentReport, PlanChangeReport subReport, FundPlanSystem fundPlanSystem, Report originalParentReport) {
        // For each summary subject in a leaf period of the sub-report, the sub change row's
        // adjustment is added to the matching main change row. Missing parent rows are first found
        // or created through an index over the original main report.
        ReportTemplate parentTemplate = parentReport.getTemplate();
        ReportTemplate subTemplate = subReport.getTemplate();
        logger.info("子表模板[{}]向主表模板[{}]汇总数据", subTemplate.getId(), parentTemplate.getId());
        // Only subjects that the helper reports as needing summary to the main report are
        // processed. An empty set leaves the parent untouched, without clearing.
        Set<Long> needSummarySubjectIdSet = TemplateInfoHelper.loadNeedSummaryToMainReportAllSubjectIds(parentTemplate, subTemplate);
        if(CollectionUtils.isEmpty(needSummarySubjectIdSet)){
            return;
        }
        // Parent change rows for these subjects and periods are reset first: adjustment 0 and
        // adjusted plan equal to plan. Parent rows with no matching sub row end up with zero
        // adjustment.
        clearParentNodeData(needSummarySubjectIdSet, parentReport, fundPlanSystem);
        Dimension subjectDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS);
        Dimension periodDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);
        // Leaf periods are all sheet periods minus the current report period or the rolling period
        // members. Summary periods are never summed directly.
        Set<Long> reportLeafPeriodIdSet = getReportLeafPeriodSet(subReport);
        // This index is updated below when parent rows are found by a wider match or newly
        // created, so later sub rows with the same dimensions reuse them.
        QueryIndexInfo<Object, ReportData> originalParentQueryIndex = originalParentReport.getQueryIndexInfo(fundPlanSystem, true);
        // Parent change rows are keyed by original row id, or their own id, so they can be matched
        // with original main-report rows.
        Map<Long, ReportChangeData> reportDataId2ChangeDataMap = parentReport.getReportDataList().stream()
                .filter(ReportChangeData.class::isInstance)
                .map(o -> (ReportChangeData) o)
                .collect(Collectors.toMap(rd -> EmptyUtil.isNoEmpty(rd.getOriginalReportDataId()) ?
                        rd.getOriginalReportDataId() : rd.getId(), Function.identity(), (a, b) -> a));
        // Records which parent change rows have already received a sub amount in this call. Their
        // first contribution starts from zero and later ones add to it.
        HashMap<ReportData, Boolean> handleMap = new HashMap<>(16);
        // Collects original-parent ids created in this call, so the change rows pointing at them
        // can be reset after the loop.
        Set<Long> firstSumOriginalParentRDIdSet = new HashSet<>(16);
        // A sub row counts only if it is a non-auxiliary ReportChangeData with a summary subject
        // and a leaf period.
        for(ReportData subReportData : subReport.getReportDataList()){
            if(!(subReportData instanceof ReportChangeData)){
                continue;
            }
            ReportChangeData subReportChangeData = (ReportChangeData) subReportData;
            if(subReportData.isAuxiliaryInfo()){
                continue;
            }
            // The subject and period are read through the plan system's main dimension ids, not
            // through the template dimension types.
            Long subjectId = (Long) subReportChangeData.getDimValByDimensionId(subjectDim.getId());
            if(!needSummarySubjectIdSet.contains(subjectId)){
                continue;
            }
            Long periodId = (Long) subReportChangeData.getDimValByDimensionId(periodDim.getId());
            if(!reportLeafPeriodIdSet.contains(periodId)){
                continue;
            }

            boolean isFirstSum;
            DimensionInfoBean subDimensionInfoBean = DimensionInfoHelper.getDimensionInfoBean(subReportChangeData);
            // 按子表维度查找原始主表中汇总数据的父节点，可能为空
            ReportData originalParentRD = originalParentQueryIndex.findOne(subDimensionInfoBean);
            // With no exact match on the sub row's full dimensions, the search uses the dimensions
            // projected onto the parent template. A match is accepted only if it is unique and has
            // fewer dimensions than the sub row.
            if (EmptyUtil.isEmpty(originalParentRD)) {
                DimensionInfoBean parentDimensionInfoBean = DimensionInfoHelper.getDimensionInfoBean(subReportChangeData, parentTemplate);
                List<ReportData> originalParentRDList = originalParentQueryIndex.findList(parentDimensionInfoBean);
                if (CollectionUtils.isNotEmpty(originalParentRDList) && originalParentRDList.size() == 1 &&
                        DimensionInfoHelper.getDimensionInfoBean(originalParentRDList.get(0)).getDimensionIdList().size() < subDimensionInfoBean.getDimensionIdList().size()) {
                    // The matched row's dimensions are replaced by the sub row's main-type
                    // dimensions. For example, a parent row with 3 dimensions then carries the 4
                    // main dimensions of the sub row.
                    originalParentRD = originalParentRDList.get(0);
                    // 回填原指标行缺失的维度，使其可以获取到准确的父节点信息 并更新到维度树
                    fillMainDim(subReportChangeData.getDimList(), subReportChangeData.getDimValList(), originalParentRD.getDimList(), originalParentRD.getDimValList());
                    // The index is updated under the sub row's dimension key, so the next sub row
                    // with the same key finds this parent directly.
                    originalParentQueryIndex.updateIndex(new WarpBean<>(originalParentRD.getId(), subDimensionInfoBean, originalParentRD));
                }
            }
            // 标记是否是第一次对父节点汇总
            isFirstSum = EmptyUtil.isEmpty(originalParentRD);
            // When there is still no parent, a new ReportData copied from the sub row is given a
            // fresh global id and the main report id. It is added to the index only, not to the
            // original report's data list.
            if (isFirstSum) {
                // 父节点为空时新建父节点记录
                originalParentRD = createNewReportDataIfNeed(originalParentRD, subReportChangeData, originalParentReport);
                // 新建的父节点加入索引
                originalParentQueryIndex.updateIndex(new WarpBean<>(originalParentRD.getId(), DimensionInfoHelper.getDimensionInfoBean(originalParentRD), originalParentRD));
                // 记录新建的父节点
                firstSumOriginalParentRDIdSet.add(originalParentRD.getId());
            }
            // 查找父节点对应的主表调整数据
            ReportChangeData parentReportChangeData = reportDataId2ChangeDataMap.get(originalParentRD.getId());
            // When no change row exists, one is built from the parent row. It is appended to the
            // parent report and registered in the map under the parent's id, or the parent itself
            // is returned if it is already a change row.
            if (EmptyUtil.isEmpty(parentReportChangeData)) {
                // 在调整单中尝试查询主表匹配维度信息的调整数据，不存在则创建一条
                parentReportChangeData = createNewReportChangeDataIfNeed(originalParentRD, parentReport, reportDataId2ChangeDataMap);
            }
            // Skips the sub row when no parent change row could be found or built.
            if (EmptyUtil.isEmpty(parentReportChangeData)) {
                continue;
            }
            // A parent change row with fewer dimensions than the sub row gets the original
            // parent's main dimensions copied in, so its own parent lookups resolve correctly.
            DimensionInfoBean parentDimensionInfoBean = DimensionInfoHelper.getDimensionInfoBean(parentReportChangeData);
            if (parentDimensionInfoBean.getDimensionIdList().size() < subDimensionInfoBean.getDimensionIdList().size()) {
                // 回填变更行缺失的维度，使其自身父节点可以获取到准确的信息。
                fillMainDim(originalParentRD.getDimList(), originalParentRD.getDimValList(), parentReportChangeData.getDimList(), parentReportChangeData.getDimValList());
            }
            // isAdd is true, so the sub row's adjustment is added.
            summaryToMainReportChangeData(parentReportChangeData, subReportChangeData, handleMap, true);
        }
        // Change rows whose parent row was created in this call get original id 0L, because that
        // parent exists only in this call's index.
        firstSumOriginalParentRDIdSet.stream()
                .filter(reportDataId2ChangeDataMap::containsKey)
                .map(reportDataId2ChangeDataMap::get)
                .forEach(reportChangeData -> reportChangeData.setOriginalReportDataId(0L));
    }

    /**
     * Resets parent change rows so the following summation starts from zero. Only rows for the
     * given subjects in the parent's leaf periods are touched.
     */
    private void clearParentNodeData(Set<Long> needSummarySubjectIds, ReportDataSource parentReport, FundPlanSystem fundPlanSystem) {
        // The cast requires a PlanChangeReport. Any other ReportDataSource would throw
        // ClassCastException.
        PlanChangeReport planChangeReport = (PlanChangeReport) parentReport;
        // Leaf periods come from the parent report here, while sumSubData filters sub rows by the
        // sub-report's leaf periods.
        Set<Long> reportLeafPeriodIdSet = getReportLeafPeriodSet(planChangeReport);
        Dimension subjectDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS);
        Dimension periodDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);
        for (ReportData reportData : parentReport.getReportDataList()) {
            if (!(reportData instanceof ReportChangeData)) {
                continue;
            }
            ReportChangeData changeData = (ReportChangeData) reportData;
            if (changeData.isAuxiliaryInfo()) {
                continue;
            }
            // The subject value is used as an Object for the lookup. A null or non-Long value just
            // fails the set check.
            Object subjectId = changeData.getDimValByDimensionId(subjectDim.getId());
            if (!needSummarySubjectIds.contains(subjectId)) {
                continue;
            }
            Long periodId = (Long) changeData.getDimValByDimensionId(periodDim.getId());
            if (!reportLeafPeriodIdSet.contains(periodId)) {
                continue;
            }
            // The dirty flag lets a cleared row pass the final zero-amount filter where that
            // filter reaches its dirty check.
            changeData.setCurrentAdjustAmt(BigDecimal.ZERO);
            changeData.setAdjustedPlanAmt(changeData.getPlanAmt());
            changeData.setDirty(true);
        }
    }

    /**
     * Adds one sub row's adjustment to a parent change row and recomputes the parent's adjusted
     * plan amount as plan plus adjustment, with a null plan treated as 0.
     */
    private void summaryToMainReportChangeData(ReportChangeData parentReportChangeData, ReportChangeData subReportChangeData,
                                               HashMap<ReportData, Boolean> handleMap, boolean isAdd) {
        // Any adjustment the parent held before this call is discarded on its first contribution.
        // The handleMap check decides whether this is the first.
        BigDecimal currentAdjustAmt = parentReportChangeData.getCurrentAdjustAmt();
        if (!handleMap.getOrDefault(parentReportChangeData, Boolean.FALSE)) {
            // 首次汇总时调整金额从零开始累加
            currentAdjustAmt = BigDecimal.ZERO;
        }
        // A null running total is treated as 0.
        currentAdjustAmt = currentAdjustAmt == null ? BigDecimal.ZERO : currentAdjustAmt;
        BigDecimal subActAmount = subReportChangeData.getCurrentAdjustAmt();
        // With isAdd false the total becomes 0. For example, parent plan 500 with sub adjustments
        // 30 then −10 gives adjustment 30 and adjusted 530, then adjustment 20 and adjusted 520.
        currentAdjustAmt = isAdd ? currentAdjustAmt.add(subActAmount) : BigDecimal.ZERO;
        parentReportChangeData.setCurrentAdjustAmt(currentAdjustAmt);
        // The adjusted plan is always rebuilt from the current plan and the accumulated
        // adjustment, never added to incrementally.
        BigDecimal planAmt = parentReportChangeData.getPlanAmt() == null ? BigDecimal.ZERO : parentReportChangeData.getPlanAmt();
        parentReportChangeData.setAdjustedPlanAmt(planAmt.add(currentAdjustAmt));
        parentReportChangeData.setDirty(true);
        handleMap.put(parentReportChangeData, true);
    }

    /**
     * Returns the given row if it is already a ReportChangeData. Otherwise it builds a change row
     * that mirrors the parent row, adds it to the change report and registers it in the map.
     */
    private ReportChangeData createNewReportChangeDataIfNeed(ReportData parentRD, PlanChangeReport planChangeReport, Map<Long, ReportChangeData> parentReportChangeDataMap) {
        // A parent row that is already a change row is used as it is and is not registered again.
        if(parentRD instanceof ReportChangeData){
            return (ReportChangeData) parentRD;
        }
        // The new change row belongs to the change report's id and period. It keeps the parent's
        // report id and row id as its original references.
        ReportChangeData reportChangeData = new ReportChangeData();
        ReportTemplate template = planChangeReport.getTemplate();
        // New change rows start at version 1.
        reportChangeData.setVersion(1);
        reportChangeData.setLinkedReportId(planChangeReport.getReportId());
        reportChangeData.setDimList(parentRD.getDimList());
        reportChangeData.setDimValList(parentRD.getDimValList());
        reportChangeData.setReportPeriodId(planChangeReport.getReportPeriodId());
        reportChangeData.setMainTable(template.isMainTable());
        reportChangeData.setAmountUnit(template.getAmountUnit());
        reportChangeData.setOriginalReportId(parentRD.getReportId());
        reportChangeData.setOriginalReportDataId(parentRD.getId());
        reportChangeData.setPlanAmt(parentRD.getPlanAmt());
        reportChangeData.setLockAmt(parentRD.getLockAmt());
        reportChangeData.setActAmt(parentRD.getActAmt());
        reportChangeData.setOriginalPlanAmt(parentRD.getOriginalPlanAmt());
        // The row is appended to the change report's list, so the later filter and summary steps
        // see it.
        planChangeReport.getReportDataList().add(reportChangeData);
        // Registered under the parent row id, so later sub rows that resolve to the same parent
        // reuse this change row.
        parentReportChangeDataMap.put(reportChangeData.getOriginalReportDataId(), reportChangeData);
        return reportChangeData;
    }

    /**
     * 填充按币别、页面维度分组后的各个调整详情
     * @param planChangeRecord 调整单
     * @param fundPlanSystem 当前方案
     */
    public void fillAdjustAmtInfoList(PlanChangeRecord planChangeRecord, FundPlanSystem fundPlanSystem) {
        // 主表
        List<PlanChangeReport> changeReportList = planChangeRecord.getChangeReportList();
        // Totals are built only from the main-table change report. Without one, the record's list
        // is left as it is.
        Optional<PlanChangeReport> first = changeReportList.stream().filter(planChangeReport -> planChangeReport.getTemplate().isMainTable()).findFirst();
        if(!first.isPresent()){
            return;
        }
        PlanChangeReport planChangeReport = first.get();
        // Subject members are keyed by id. When ids repeat, the first member wins.
        Map<Long, AccountMember> subjectMemberMap = fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS).getAllDimMemberList(AccountMember.class)
                .stream().collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        // 调整详情的生成
        List<AdjustAmtInfo> adjustAmtInfoList = generateAdjustAmtInfoList(planChangeReport, subjectMemberMap, planChangeRecord);
        // 按组合键分组
        Map<AdjustAmtInfo.CombinationKey, List<AdjustAmtInfo>> combinationKeyListMap = adjustAmtInfoList.stream()
                .collect(Collectors.groupingBy(AdjustAmtInfo::getCombinationKey));
        // The combined infos replace the per-row infos, one per combination key.
        List<AdjustAmtInfo> adjustAmtInfos = new ArrayList<>(combinationKeyListMap.size());
        // 同一组合键的调整金额相加
        for(Map.Entry<AdjustAmtInfo.CombinationKey, List<AdjustAmtInfo>> entry : combinationKeyListMap.entrySet()){
            List<AdjustAmtInfo> amtInfos = entry.getValue();
            if(CollectionUtils.isEmpty(amtInfos)){
                continue;
            }
            // Each merged info takes the amount unit of the first info in its group, and all infos
            // of the group are added into it.
            AdjustAmtInfo amtInfo = new AdjustAmtInfo(entry.getKey(), amtInfos.get(0).getAmountUnit());
            for(AdjustAmtInfo adjustAmtInfo : amtInfos){
                amtInfo.addAdjustAmtInfo(adjustAmtInfo);
            }
            adjustAmtInfos.add(amtInfo);
        }
        // The record's detail list is replaced, not appended to.
        planChangeRecord.setAdjustAmtInfoList(adjustAmtInfos);
    }

    /**
     * 生成调整详情
     * @param planChangeReport 单据
     * @param subjectMemberMap 科目成员MAP
     * @param planChangeRecord 调整单
     * @return 所有的调整详情
     */
    public List<AdjustAmtInfo> generateAdjustAmtInfoList(PlanChangeReport planChangeReport, Map<Long, AccountMember> subjectMemberMap, PlanChangeRecord planChangeRecord) {
        // Produces one currency-level info per qualifying row, plus one info keyed by its first
        // one or two page members. fillAdjustAmtInfoList later sums equal keys.
        ReportTemplate template = planChangeReport.getTemplate();
        List<ReportData> reportDataList = planChangeReport.getReportDataList();
        // Returns an empty list when there are no rows or no subject members.
        if(CollectionUtils.isEmpty(reportDataList)){
            return Collections.emptyList();
        }
        if(Objects.isNull(subjectMemberMap) || subjectMemberMap.isEmpty()){
            return Collections.emptyList();
        }
        // Reused buffer holding the current row's values of qualifying page dimensions. It is
        // cleared for every row.
        List<Long> pageList = new ArrayList<>(2);
        List<TemplateDim> pageDimList = template.getPageDimList();
        // Page dimensions are matched by dimension id, taken from the template's page axis.
        Set<Long> pageDimIds = pageDimList.stream().map(TemplateDim::getDimensionId).collect(Collectors.toSet());
        // 科目为公式行和汇总行的id, 调整详情去除这两种行;
        Set<Long> formulaAndSummarySubjectIdSet = template.getAccountSettings().stream()
                .filter(item -> item.getInputType() == ReportInputType.FORMULA || item.getInputType() == ReportInputType.SUMMARY)
                .map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toSet());

        // Ordered period members. The first and last decide whether opening and closing balance
        // rows count.
        List<PeriodMember> currentAllPeriodMembers = planChangeReport.loadCurrentAllPeriodMembers();
        List<AdjustAmtInfo> adjustAmtInfoList = new ArrayList<>(reportDataList.size());
        for(ReportData reportData : reportDataList){
            if(reportData.isAuxiliaryInfo()){
                continue;
            }
            // Non-auxiliary rows are cast to ReportChangeData. filterReportData has left only
            // change rows by this point in beforeSave.
            ReportChangeData reportChangeData = (ReportChangeData) reportData;
            BigDecimal currentAdjustAmt = reportChangeData.getCurrentAdjustAmt();
            // 调整金额为空的排除
            if(EmptyUtil.isEmpty(currentAdjustAmt)){
                continue;
            }
            List<TemplateDim> dimList = reportChangeData.getDimList();
            // 币别、科目
            Long currencyId = (Long) reportChangeData.getDimValByDimType(DimensionType.CURRENCY, null);
            // Currency and subject default to null when the row lacks that dimension.
            Long subjectId = (Long) reportChangeData.getDimValByDimType(DimensionType.SUBJECTS, null);
            // 去除科目为公式行和合计行
            if(formulaAndSummarySubjectIdSet.contains(subjectId)){
                continue;
            }
            AccountMember subjectMember = subjectMemberMap.get(subjectId);
            // 期间余额科目只计算期初、期末
            if(subjectMember.isPeriodAccount() && subjectMember.getFlowType() == FlowType.BALANCE){
                // For period balance accounts, opening-direction rows count only in the first
                // period and closing-direction rows only in the last. For example, with periods
                // Jan, Feb and Mar, an opening row in Feb is skipped and a closing row in Mar is
                // kept.
                Long periodMemberId = (Long) reportChangeData.getDimValByDimType(DimensionType.PERIOD);
                // 期初且不是第一个期间的排除、期末且不是最后一个期间的排除
                if((subjectMember.getPeriodDirection().isBeginning() && !Objects.equals(periodMemberId, currentAllPeriodMembers.get(0).getId())) ||
                        (subjectMember.getPeriodDirection().isEnding() && !Objects.equals(periodMemberId, currentAllPeriodMembers.get(currentAllPeriodMembers.size() - 1).getId()))){
                    // A skipped balance row adds nothing, not even to the currency total.
                    continue;
                }
            }
            // The flow type decides whether the amount goes to the in, out or balance total.
            FlowType flowType = subjectMemberMap.get(subjectId).getFlowType();
            // Every counted row adds to a currency-only key, with 0 in both page positions.
            AdjustAmtInfo adjustAmtInfoSum = new AdjustAmtInfo(new AdjustAmtInfo.CombinationKey(currencyId, 0L, 0L), reportChangeData.getAmountUnit());
            setAmtByFlowType(flowType, adjustAmtInfoSum, currentAdjustAmt);
            adjustAmtInfoList.add(adjustAmtInfoSum);

            // Cleared per row, so page values never carry over between rows.
            pageList.clear();
            // 遍历所有的维度, 找到页面维度
            for(int i = 0; i < dimList.size(); i++
            ){
                // Dimensions are scanned in the row's own order, so the first and second
                // qualifying ones fill page type 1 and 2.
                TemplateDim templateDim = dimList.get(i);
                // Only page dimensions of type settlement type, period or company qualify.
                if(candidate(templateDim, pageDimIds)){
                    // 记录前两个页面维度的类型
                    if(pageList.isEmpty() && StringUtils.isBlank(planChangeRecord.getPageDimensionType1())){
                        // Page dimension type 1 is set once, from the first qualifying dimension
                        // of the first row that has one.
                        planChangeRecord.setPageDimensionType1(templateDim.getDimType().getNumber());
                    }
                    // Page dimension type 2 is set once, from a later qualifying dimension, when
                    // type 2 is still blank.
                    if(!pageList.isEmpty() && StringUtils.isBlank(planChangeRecord.getPageDimensionType2())){
                        planChangeRecord.setPageDimensionType2(templateDim.getDimType().getNumber());
                    }
                    // The value is read by dimension type. A row without that type contributes
                    // null.
                    pageList.add((Long) reportChangeData.getDimValByDimType(templateDim.getDimType(), null));

                }
            }
            // Adds the page-level info for this row, if any.
            generateAdjustAmtInfoForPageList(adjustAmtInfoList, reportChangeData, pageList, currencyId, flowType);
        }

        return adjustAmtInfoList;
    }

    /**
     * 填充变更数据
     * @param adjustAmtInfoList 调整详情列表
     * @param reportChangeData 变更行
     * @param pageList 页签列表
     * @param currencyId 币别
     * @param flowType 流向
     */
    private void generateAdjustAmtInfoForPageList(List<AdjustAmtInfo> adjustAmtInfoList, ReportChangeData reportChangeData,
                                                  List<Long> pageList, Long currencyId, FlowType flowType) {
        // With no page values, only the currency total from the caller counts for this row.
        if (pageList.isEmpty()) {
            return;
        }
        // One page value gives the key currency plus that page member. For example, a row in CNY
        // for company A adds a (CNY, A) info.
        if (pageList.size() == 1) {
            AdjustAmtInfo adjustAmtInfo = new AdjustAmtInfo(new AdjustAmtInfo.CombinationKey(currencyId, pageList.get(0)), reportChangeData.getAmountUnit());
            setAmtByFlowType(flowType, adjustAmtInfo, reportChangeData.getCurrentAdjustAmt());
            adjustAmtInfoList.add(adjustAmtInfo);
            return;
        }
        // Two page values give a three-part key. With more than two, nothing is added here.
        if (pageList.size() == 2) {
            AdjustAmtInfo adjustAmtInfo = new AdjustAmtInfo(new AdjustAmtInfo.CombinationKey(currencyId, pageList.get(0), pageList.get(1)), reportChangeData.getAmountUnit());
            setAmtByFlowType(flowType, adjustAmtInfo, reportChangeData.getCurrentAdjustAmt());
            adjustAmtInfoList.add(adjustAmtInfo);
        }
    }

    /**
     * Writes the amount into the in, out or balance slot by flow type. Other flow types leave all
     * three slots empty.
     */
    private static void setAmtByFlowType(FlowType flowType, AdjustAmtInfo adjustAmtInfo, BigDecimal currentAdjustAmt) {
        switch (flowType) {
            case IN:
                adjustAmtInfo.setAdjustSumAmtIn(currentAdjustAmt);
                break;
            case OUT:
                adjustAmtInfo.setAdjustSumAmtOut(currentAdjustAmt);
                break;
            case BALANCE:
                adjustAmtInfo.setAdjustSumAmtBal(currentAdjustAmt);
                break;
            // Flow types other than IN, OUT and BALANCE contribute no amount.
            default:
                break;
        }
    }

    /**
     * A dimension qualifies only if it is on the page axis and is of one of three types.
     */
    private boolean candidate(TemplateDim templateDim, Set<Long> pageDimIdSet) {
        Long dimensionId = templateDim.getDimensionId();
        // 是页签
        if(!pageDimIdSet.contains(dimensionId)){
            return false;
        }
        // The type check runs only for dimensions already on the page axis.
        switch (templateDim.getDimType()){
            case SETTLEMENT_TYPE:
            case PERIOD:
            case COMPANY:
                return true;
            default:
                return false;
        }
    }

    /**
     * 移除非调整科目
     * @param template 模板
     * @param changeReport 调整单
     */
    private void removeUnChangeAccount(ReportTemplate template, PlanChangeReport changeReport) {
        // Used for audited sheets. It narrows the subject dimension's scope to subjects that
        // appear on non-auxiliary rows.
        List<ReportData> reportDataList = changeReport.getReportDataList();
        // Subject values come from non-auxiliary rows, with null when a row has no subject
        // dimension.
        Set<Object> subjectIdSet = reportDataList.stream().filter(item -> !item.isAuxiliaryInfo()).map(item -> item.getDimValByDimType(DimensionType.SUBJECTS, null)).collect(Collectors.toSet());
        // 科目维度仅保留有数据的科目
        TemplateDim templateDim = template.getAllTemplateDim().stream().filter(item -> item.getDimType() == DimensionType.SUBJECTS).findFirst().get();
        // The scope keeps its original order. The get() call above requires a subject dimension in
        // the template.
        List<Long> finalMemberScope = templateDim.getMemberScope().stream().filter(item -> subjectIdSet.contains(item)).collect(Collectors.toList());
        templateDim.setMemberScope(finalMemberScope);
    }

    /**
     * On main tables, several source rows of a detail-input subject can share one template
     * dimension key. They are merged into a single row, and the matching change row is rebuilt
     * from the merged amounts.
     */
    private void mergeDetailInputReportDataAmtIfAdjustMainTable(FundPlanSystem system, PlanChangeReport planChangeReport, Report report) {
        // 非主表或没有有效数据时不处理
        if (!report.getTemplate().isMainTable()
                || CollectionUtils.isEmpty(report.getReportDataList()) || report.getReportDataList().stream().noneMatch(item -> !item.isAuxiliaryInfo())) {
            return;
        }
        // Only DETAIL_INPUT subjects are merged. Without any, the method returns without changes.
        List<TemplateAccountSetting> accountSettings = report.getTemplate().getAccountSettings();
        Set<Long> detailInputSubjects = accountSettings.stream()
                .filter(item -> ReportInputType.DETAIL_INPUT == item.getInputType())
                .map(TemplateAccountSetting::getAccountMemId)
                .collect(Collectors.toSet());
        if (detailInputSubjects.isEmpty()) {
            return;
        }
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // Source rows of those subjects, with auxiliary rows excluded.
        List<ReportData> detailInputRdList = report.getReportDataList().stream()
                .filter(item -> !item.isAuxiliaryInfo())
                .filter(item -> {
                    Object subjectMemId = item.getDimValByDimensionId(subjectDim.getId());
                    return detailInputSubjects.contains((Long) subjectMemId);
                })
                .collect(Collectors.toList());
        // Keys are projected onto the template dimensions, so rows that differ only in other
        // dimensions share one key.
        Set<DimensionInfoBean> dimBeanList = detailInputRdList.stream()
                .map(rd -> DimensionInfoHelper.getDimensionInfoBean(rd, report.getTemplate()))
                .collect(Collectors.toSet());

        // Ids of rows folded into another row. They are removed from both lists after the loop.
        Set<Long> waitRemoveReportDataIds = new HashSet<>(8);

        // Change rows are keyed by original row id or own id, to find which source rows already
        // have adjustments.
        Map<Long, ReportChangeData> reportDataId2ChangeDataMap = planChangeReport.getReportDataList().stream()
                .filter(ReportChangeData.class::isInstance)
                .map(reportData -> (ReportChangeData) reportData)
                .filter(rd -> !rd.isAuxiliaryInfo())
                .collect(Collectors.toMap(rd -> EmptyUtil.isNoEmpty(rd.getOriginalReportDataId()) ?
                        rd.getOriginalReportDataId() : rd.getId(), Function.identity(), (a, b) -> a));
        // 调整单是否已审核
        boolean changeReportAudited = planChangeReport.getRecordBillStatus() == BillStatus.AUDITED;

        // The index tree is built before any rows are removed, and it is cleared at the end
        // because the data list changes.
        DimensionIndexTree indexTree = report.getIndexTree(system);
        for (DimensionInfoBean dimensionInfoBean : dimBeanList) {
            // Keys without a node or data are skipped.
            TreeNode treeNode = indexTree.find(dimensionInfoBean);
            if (Objects.isNull(treeNode) || CollectionUtils.isEmpty(treeNode.getDataList())) {
                continue;
            }
            List<ReportData> dataList = treeNode.getDataList().stream()
                    .map(rd -> (ReportData) rd)
                    .filter(rd -> !rd.isAuxiliaryInfo())
                    .collect(Collectors.toList());
            // A row that already has a change row is preferred as the merge target, so the
            // adjustment stays attached. Otherwise the first row is used.
            Optional<ReportData> adjustedOriginalReportDataOpt = dataList.stream()
                    .filter(reportData -> reportDataId2ChangeDataMap.containsKey(reportData.getId()))
                    .findAny();
            // dataList is non-empty here unless every row in the node is auxiliary, in which case
            // get(0) throws.
            ReportData sumReportData = adjustedOriginalReportDataOpt.isPresent() ? adjustedOriginalReportDataOpt.get() : dataList.get(0);
            // The merge target is marked clean before it absorbs the others.
            sumReportData.setDirty(false);
            // Sums the source plan amounts of rows that have change rows, before merging. It is
            // used below to rebase audited sheets.
            BigDecimal currPlanAmtBeforeSum = BigDecimal.ZERO;
            if (adjustedOriginalReportDataOpt.isPresent()) {
                currPlanAmtBeforeSum = dataList
                        .stream()
                        .filter(reportData -> reportDataId2ChangeDataMap.containsKey(reportData.getId()))
                        .map(ReportData::getPlanAmt)
                        .reduce(BigDecimal::add)
                        .orElse(BigDecimal.ZERO);
            }
            // Every other row's amounts are added into the target, and that row is queued for
            // removal. For example, A (plan 100, with a change row) and B (plan 50) give A a plan
            // of 150, and B is removed.
            dataList.stream().filter(reportData -> !Objects.equals(reportData.getId(), sumReportData.getId())).forEach(reportData -> {
                sumReportData.addPlanAmt(reportData.getPlanAmt());
                sumReportData.addActAmt(reportData.getActAmt());
                sumReportData.addLockAmt(reportData.getLockAmt());
                sumReportData.addPlanReferenceAmt(reportData.getPlanReferenceAmt());
                sumReportData.addReportPlanAmt(reportData.getReportPlanAmt());
                sumReportData.addOriginalPlanAmt(reportData.getOriginalPlanAmt());
                // 合并后移除被合并的数据
                waitRemoveReportDataIds.add(reportData.getId());
            });
            // Change rows are rebuilt only when at least one merged row has a change row.
            if (adjustedOriginalReportDataOpt.isPresent()) {
                List<ReportChangeData> changeDataList = dataList
                        .stream()
                        .map(ReportData::getId)
                        .filter(reportDataId2ChangeDataMap::containsKey)
                        .map(reportDataId2ChangeDataMap::get)
                        .collect(Collectors.toList());
                // The target row was chosen from rows with change entries, so this lookup finds
                // its change row.
                ReportChangeData currChangeData = reportDataId2ChangeDataMap.get(sumReportData.getId());

                // Sum of the plan amounts stored on the change rows, taken as the plan before
                // adjustment.
                BigDecimal planAmtBeforeAdjust = changeDataList.stream()
                        .map(ReportData::getPlanAmt)
                        .reduce(BigDecimal::add)
                        .orElse(BigDecimal.ZERO);
                // Audited sheets replace the current source plan of the changed rows with the plan
                // stored on their change rows. For example, merged 170 with 120 current and 100
                // stored gives 150. Unaudited sheets show the merged 170.
                BigDecimal currDisplayPlanAmt = changeReportAudited ? (sumReportData.getPlanAmt().subtract(currPlanAmtBeforeSum).add(planAmtBeforeAdjust)) : sumReportData.getPlanAmt();
                currChangeData.setPlanAmt(currDisplayPlanAmt);

                // Adjustments of all merged change rows are summed onto the target's change row.
                BigDecimal currAdjustPlanAmt = changeDataList.stream()
                        .map(ReportChangeData::getCurrentAdjustAmt)
                        .reduce(BigDecimal::add)
                        .orElse(BigDecimal.ZERO);
                currChangeData.setCurrentAdjustAmt(currAdjustPlanAmt);
                // The adjusted plan is the displayed plan plus the summed adjustment. For example,
                // 150 + 20 = 170.
                BigDecimal adjustedPlanAmt = currChangeData.getPlanAmt().add(currAdjustPlanAmt);
                currChangeData.setAdjustedPlanAmt(adjustedPlanAmt);

                currChangeData.setActAmt(sumReportData.getActAmt());
                currChangeData.setLockAmt(sumReportData.getLockAmt());
                currChangeData.setPlanReferenceAmt(sumReportData.getPlanReferenceAmt());
                currChangeData.setReportPlanAmt(sumReportData.getReportPlanAmt());
                currChangeData.setOriginalPlanAmt(sumReportData.getOriginalPlanAmt());
            }
        }
        // The folded rows are removed from the source report.
        report.getReportDataList().removeIf(reportData -> waitRemoveReportDataIds.contains(reportData.getId()));
        // Matches change rows by original row id, or own id when there is none, the same key used
        // for the change map.
        Predicate<ReportData> removeReportDataFilter = reportData -> {
            if (reportData instanceof ReportChangeData) {
                ReportChangeData changeData = (ReportChangeData) reportData;
                Long waitRemoveReportDataId = EmptyUtil.isEmpty(changeData.getOriginalReportDataId()) ?
                        changeData.getId() : changeData.getOriginalReportDataId();
                return waitRemoveReportDataIds.contains(waitRemoveReportDataId);
            }
            return false;
        };
        // Change rows of folded source rows are removed, so only the target's change row remains.
        planChangeReport.getReportDataList().removeIf(removeReportDataFilter);
        // Clears the cached index tree because the data list changed. Later calls to getIndexTree
        // will rebuild it.
        report.clearIndexTree();
    }

    /**
     * 根据调整后的录入数据重算合计行和公式行，并填充其调整数据
     * @param changeReportList 变更信息
     * @param originalReports 原始报表数据
     */
    private void fillSummaryAndFormulaChangeData(List<PlanChangeReport> changeReportList, FundPlanSystem fundPlanSystem, List<Report> originalReports) {

        // Original reports are keyed by id. When ids repeat, the first report wins.
        Map<Long, Report> originalReportMap = originalReports.stream().collect(Collectors.toMap(Report::getId, Function.identity(), (a, b) -> a));

        for(PlanChangeReport planChangeReport : changeReportList){

            // 只针对固定模板处理
            if (!planChangeReport.getTemplate().getTemplateType().isFixed()) {
                // Only fixed templates have summary and formula rows that are recomputed here.
                continue;
            }

            // The original report must exist for each fixed change report, otherwise the template
            // access below throws.
            Report originReport = originalReportMap.get(planChangeReport.getReportId());

            // 手工录入和明细录入的科目
            Set<Long> leafSubjectIdSet = originReport.getTemplate().getAccountSettings().stream()
                    .filter(item -> item.getInputType() == ReportInputType.MANUAL_INPUT || item.getInputType() == ReportInputType.DETAIL_INPUT)
                    .map(TemplateAccountSetting::getAccountMemId)
                    .collect(Collectors.toSet());

            // Subjects are read through the plan system's main subject dimension.
            Dimension subjectDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS);
            // The copy is taken before plan amounts are changed below. It keeps the pre-adjustment
            // values for computing new change rows.
            Report originReportCopy = originReport.copyReportData();
            // Change rows are keyed by original row id or own id. When keys repeat, the first row
            // wins.
            Map<Long, ReportChangeData> reportChangeDataMap = planChangeReport.getReportDataList().stream().filter(ReportChangeData.class::isInstance)
                    .map(o -> (ReportChangeData) o).filter(o -> !o.isAuxiliaryInfo())
                    .collect(Collectors.toMap(rd -> EmptyUtil.isNoEmpty(rd.getOriginalReportDataId()) ?
                            rd.getOriginalReportDataId() : rd.getId(), Function.identity(), (a, b) -> a));

            // 调整后的录入数据
            List<ReportData> manualInputReportDataListAfterAdjust = originReport.getReportDataList().stream()
                    .filter(item -> reportChangeDataMap.containsKey(item.getId()))
                    .filter(rd -> leafSubjectIdSet.contains(rd.getDimValByDimensionId(subjectDim.getId())))
                    .collect(Collectors.toList());

            // Writes each adjustment into the original report's input rows in place, with a null
            // adjustment treated as 0. For example, plan 200 with adjustment −50 becomes 150. The
            // original report passed in keeps these amounts afterwards.
            manualInputReportDataListAfterAdjust.forEach(item -> item.setPlanAmt(item.getPlanAmt().add(Optional.ofNullable(reportChangeDataMap.get(item.getId()).getCurrentAdjustAmt()).orElse(BigDecimal.ZERO))));

            // The report service is given the changed input rows. Its result is treated as the
            // recalculated summary and formula rows, keyed by row id.
            List<ReportData> summaryAndFormulaReportDataListAfterAdjust = iReportService.calculateReportScope(originReport, fundPlanSystem, manualInputReportDataListAfterAdjust);
            if(EmptyUtil.isEmpty(summaryAndFormulaReportDataListAfterAdjust)){
                continue;
            }
            // When recalculated rows share an id, the first one wins.
            Map<Long, ReportData> summaryAndFormulaReportDataMapAfterAdjust = summaryAndFormulaReportDataListAfterAdjust.stream().collect(Collectors.toMap(ReportData::getId, Function.identity(), (a, b) -> a));

            // 更新已有的合计、公式行调整数据
            reportChangeDataMap.values().stream().filter(reportChangeData -> summaryAndFormulaReportDataMapAfterAdjust.containsKey(reportChangeData.getOriginalReportDataId())).forEach(reportChangeData -> {
                // For existing change rows, the adjustment becomes the recalculated plan minus the
                // change row's plan. For example, recalculated 900 against a plan of 1000 gives
                // −100.
                ReportData reportDataAfterAdjust = summaryAndFormulaReportDataMapAfterAdjust.get(reportChangeData.getOriginalReportDataId());
                BigDecimal currentAdjustAmt = reportDataAfterAdjust.getPlanAmt().subtract(reportChangeData.getPlanAmt());
                // The row is updated and marked dirty only when the adjustment actually differs.
                if (NumberUtils.notEquals(currentAdjustAmt, reportChangeData.getCurrentAdjustAmt())) {
                    reportChangeData.setCurrentAdjustAmt(currentAdjustAmt);
                    reportChangeData.setAdjustedPlanAmt(reportDataAfterAdjust.getPlanAmt());
                    reportChangeData.setDirty(Boolean.TRUE);
                }
            });

            // 新增的合计、公式行调整数据
            Map<Long, ReportData> originalReportDataMap = originReportCopy.getReportDataList().stream().collect(Collectors.toMap(ReportData::getId, Function.identity(), (a, b) -> a));
            // Recalculated rows with no change row become new change rows. The plan is restored
            // from the copy, and the adjustment is the recalculated plan minus the original plan.
            List<ReportChangeData> formulaAndSummaryNewReportChangeDataList = summaryAndFormulaReportDataListAfterAdjust.stream().filter(reportData -> !reportChangeDataMap.containsKey(reportData.getId())).map(reportData -> {
                ReportChangeData reportChangeData = new ReportChangeData(reportData);
                ReportData originalReportData = originalReportDataMap.get(reportData.getId());
                reportChangeData.setAdjustedPlanAmt(reportChangeData.getPlanAmt());
                // For example, original 800 and recalculated 750 give adjustment −50, with 750 as
                // the adjusted plan.
                reportChangeData.setCurrentAdjustAmt(reportChangeData.getPlanAmt().subtract(originalReportData.getPlanAmt()));
                reportChangeData.setPlanAmt(originalReportData.getPlanAmt());
                reportChangeData.setDirty(Boolean.TRUE);
                return reportChangeData;
            }).collect(Collectors.toList());
            // These rows are added after the zero filter in beforeSave, so they stay even when
            // their adjustment is zero.
            planChangeReport.getReportDataList().addAll(formulaAndSummaryNewReportChangeDataList);

        }
    }

    /**
     * Returns the sheet's period ids without the summary periods. For example, {P, d1, d2} with
     * current period P gives {d1, d2}.
     */
    private Set<Long> getReportLeafPeriodSet(PlanChangeReport planChangeReport) {
        Set<Long> allPeriodMemberIds = planChangeReport.getAllPeriodMemberIds();
        PeriodType detailPeriodType = planChangeReport.getReportPeriodType().getDetailPeriodType();
        // When the report period type has a detail type, the current report period itself is a
        // summary and is removed.
        if (detailPeriodType != null) {
            PeriodMember currPeriodMember = planChangeReport.getCurrentReportPeriod();
            allPeriodMemberIds.removeIf(periodId -> Objects.equals(periodId, currPeriodMember.getId()));
        }
        // For rolling reports that contain detail, every member of the period member list is
        // removed as well.
        if (planChangeReport.isRollContainsDetail()) {
            List<PeriodMember> periodMembers = planChangeReport.getPeriodMemberList();
            Set<Long> periodIds = periodMembers.stream()
                    .map(DimMember::getId)
                    .collect(Collectors.toSet());
            allPeriodMemberIds.removeIf(period -> periodIds.contains(period));
        }
        // The set returned by getAllPeriodMemberIds is the one modified and returned here.
        return allPeriodMemberIds;
    }

    /**
     * Returns the existing row. When there is none, it builds a main-table copy of the sub row
     * that belongs to the main report.
     */
    private ReportData createNewReportDataIfNeed(ReportData mainReportData, ReportData subReportData, Report mainReport) {
        if (EmptyUtil.isNoEmpty(mainReportData)) {
            return mainReportData;
        }
        // The copy starts from the sub row's data and then gets the main report id, the main-table
        // flag and a new global id.
        mainReportData = new ReportData(subReportData);
        mainReportData.setReportId(mainReport.getId());
        mainReportData.setMainTable(true);
        // A fresh global id is needed so the new parent cannot collide with the sub row it was
        // copied from.
        mainReportData.setId(DB.genGlobalLongId());
        return mainReportData;
    }



    /**
     * 填充主报表的维度信息, 使得子节点的维度集能挂载到最合适的位置
     * @param currDimList   源维度
     * @param currDimValList    源维度值
     * @param currMainDimList   目标主维度
     * @param currMainDimValList    目标主维度值
     */
    private void fillMainDim(List<TemplateDim> currDimList, List<Object> currDimValList, List<TemplateDim> currMainDimList, List<Object> currMainDimValList) {
        // The target lists are cleared first, then only pairs with a main dimension type are
        // copied, index by index, up to the shorter source list. The target lists must be
        // different objects from the source lists, because clearing them first would otherwise
        // empty the source too.
        currMainDimList.clear();
        currMainDimValList.clear();
        for (int i = 0; i < currDimList.size() && i < currDimValList.size(); i++) {
            TemplateDim templateDim = currDimList.get(i);
            // Non-main dimension types are left out. For example, source dimensions subject,
            // period and a non-main type leave only subject and period in the target.
            if (templateDim.getDimType().isMainDimensionType()) {
                currMainDimList.add(templateDim);
                currMainDimValList.add(currDimValList.get(i));
            }
        }
    }

    /**
     * 用主表明细录入科目的调整数据补全原始主表数据的维度信息。
     * @param planChangeRecord 变更记录。
     * @param originalReports 原始报表记录。
     * @param fundPlanSystem 当前方案系统。
     */
    private void fillOriginalMainReportOldDataFullDim(PlanChangeRecord planChangeRecord, List<Report> originalReports, FundPlanSystem fundPlanSystem) {
        // Finds a main-table change report. Without one, nothing is filled.
        Optional<PlanChangeReport> mainReportOpt = planChangeRecord.getChangeReportList()
                .stream()
                .filter(report -> report.getTemplate().isMainTable())
                .findAny();
        if (!mainReportOpt.isPresent()) {
            return;
        }
        PlanChangeReport mainReport = mainReportOpt.get();
        // The original reports must contain the main report's id. Otherwise get() throws
        // NoSuchElementException.
        Report originalMainReport = originalReports.stream()
                .filter(report -> Objects.equals(report.getId(), mainReport.getReportId()))
                .findAny()
                .get();
        // Delegates to the overload that works on the single main report pair.
        fillOriginalMainReportOldDataFullDim(mainReport, originalMainReport, fundPlanSystem);
    }

    /**
     * Gives original main-report rows of detail-input subjects the fuller main dimensions of their
     * change rows. Audited sheets are skipped.
     */
    private void fillOriginalMainReportOldDataFullDim(PlanChangeReport planChangeReport, Report originalReport, FundPlanSystem fundPlanSystem) {
        // 已审核、非主表或没有有效数据时不处理
        if (planChangeReport.getRecordBillStatus() == BillStatus.AUDITED
                || !originalReport.getTemplate().isMainTable()
                || CollectionUtils.isEmpty(originalReport.getReportDataList())
                || originalReport.getReportDataList().stream().noneMatch(item -> !item.isAuxiliaryInfo())) {
            return;
        }
        // Only DETAIL_INPUT subjects are handled. Without any, the method returns without changes.
        List<TemplateAccountSetting> accountSettings = originalReport.getTemplate().getAccountSettings();
        Set<Long> detailInputSubjects = accountSettings.stream()
                .filter(item -> ReportInputType.DETAIL_INPUT == item.getInputType())
                .map(TemplateAccountSetting::getAccountMemId)
                .collect(Collectors.toSet());
        if (detailInputSubjects.isEmpty()) {
            return;
        }
        Dimension subjectDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // Candidates are non-auxiliary change rows that point at an original row and have a
        // non-null detail-input subject.
        List<ReportChangeData> detailInputChangeRDList = planChangeReport.getReportDataList().stream()
                .filter(ReportChangeData.class::isInstance)
                .map(rd -> (ReportChangeData) rd)
                .filter(rd -> !rd.isAuxiliaryInfo())
                .filter(rd -> EmptyUtil.isNoEmpty(rd.getOriginalReportDataId()))
                .filter(rd -> {
                    Object subjectMemId = rd.getDimValByDimensionId(subjectDim.getId());
                    if (subjectMemId == null) {
                        return false;
                    }
                    return detailInputSubjects.contains((Long) subjectMemId);
                })
                .collect(Collectors.toList());
        // Original rows are keyed by id. When ids repeat, the first row wins.
        Map<Long, ReportData> reportDataMap = originalReport.getReportDataList()
                .stream()
                .collect(Collectors.toMap(ReportData::getId, Function.identity(), (a, b) -> a));
        // 调整数据的维度多于原始数据时，用调整数据的主维度补全原始数据
        for (ReportChangeData changeData : detailInputChangeRDList) {
            // The original row is found through the change row's original row id.
            ReportData reportData = reportDataMap.get(changeData.getOriginalReportDataId());
            DimensionInfoBean changeDataDimInfoBean = DimensionInfoHelper.getDimensionInfoBean(changeData);
            DimensionInfoBean reportDataDimInfoBean = DimensionInfoHelper.getDimensionInfoBean(reportData);
            // Dimensions are copied only when the change row has more of them than the original
            // row. Equal or smaller counts leave the original row unchanged.
            if (changeDataDimInfoBean.getDimensionIdList().size() > reportDataDimInfoBean.getDimensionIdList().size()) {
                fillMainDim(changeData.getDimList(), changeData.getDimValList(), reportData.getDimList(), reportData.getDimValList());
            }
        }
    }

    /**
     * 将本次新增数据填充至原始主表中。
     * @param planChangeRecord 变更记录。
     * @param originalReports 原始报表记录。
     */
    private void fillOriginalMainReportNewData(PlanChangeRecord planChangeRecord, List<Report> originalReports) {
        // Finds a main-table change report. Without one, nothing is added.
        Optional<PlanChangeReport> mainReportOpt = planChangeRecord.getChangeReportList()
                .stream()
                .filter(report -> report.getTemplate().isMainTable())
                .findAny();
        if (!mainReportOpt.isPresent()) {
            return;
        }
        PlanChangeReport mainReport = mainReportOpt.get();
        // The original reports must contain the main report's id. Otherwise get() throws
        // NoSuchElementException.
        Report originalMainReport = originalReports.stream()
                .filter(report -> Objects.equals(report.getId(), mainReport.getReportId()))
                .findAny()
                .get();
        fillOriginalMainReportNewData(mainReport, originalMainReport);
    }

    /**
     * Also called directly from transfer with the loaded report. On audited sheets, and on any
     * non-main report, it does nothing.
     */
    private void fillOriginalMainReportNewData(PlanChangeReport planChangeReport, Report originalReport) {
        // Audited sheets are skipped, so their stored state is not extended with new rows.
        if (!planChangeReport.getTemplate().isMainTable() || planChangeReport.getRecordBillStatus() == BillStatus.AUDITED) {
            return;
        }
        // Only change rows without an original row id are new. Each is copied into a plain
        // ReportData that keeps the change row's id.
        List<ReportData> noneExistOriginalReportNewDataList = planChangeReport.getReportDataList().
                stream().filter(ReportChangeData.class::isInstance)
                .map(rd -> (ReportChangeData) rd)
                // 仅保留没有原始数据的新增数据
                .filter(rd -> EmptyUtil.isEmpty(rd.getOriginalReportDataId()))
                .map(rd -> {
                    // The id is set again on the copy, so the original report's new row and the
                    // change row share one id.
                    ReportData newRD = new ReportData(rd);
                    newRD.setId(rd.getId());
                    return newRD;
                })
                .collect(Collectors.toCollection(LinkedList::new));
        List<ReportData> reportDataList = originalReport.getReportDataList()== null ?
                new ArrayList<>(noneExistOriginalReportNewDataList.size()) : originalReport.getReportDataList();
        // The copies are appended to the original report's list. Calling this twice on the same
        // report would append them twice.
        reportDataList.addAll(noneExistOriginalReportNewDataList);
    }
}
