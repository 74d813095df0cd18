/*
 * Merges a spreadsheet's edited cells for a plan change report into that report's data list.
 * receiveReportData first reads the adjustment virtual dimension to find which columns hold the
 * current adjustment amount, the reference indicators and the remark. It then walks every cell in
 * those adjustment columns. It updates existing change records through dealAdjustData, or creates
 * new ones through buildNewReportData, which fills them via getRealDimesionInfo and
 * initReportChangeData. isEmptyDimData marks detail rows whose dimensions were all cleared, and
 * rows deleted in the sheet are dropped at the end.
 */
package kd.tmc.fpm.business.spread.datamanager.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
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

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;
import kd.tmc.fpm.business.spread.datamanager.ISpreadDataReceiver;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.helper.LoggerPrintHelper;
import kd.tmc.fpm.spread.widget.CellTypeEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class SpreadPlanChangeDataReceiver implements ISpreadDataReceiver {

    private static final Log logger = LogFactory.getLog(SpreadPlanChangeDataReceiver.class);

    /**
     * Report that receiveReportData reads its template, period and data list from, and whose data
     * list it changes in place by adding records, changing their amounts and flags, and removing
     * deleted rows.
     */
    private PlanChangeReport planChangeReport;

    public SpreadPlanChangeDataReceiver(PlanChangeReport planChangeReport) {
        this.planChangeReport = planChangeReport;
    }

    /**
     * Precondition: the system must contain a dimension of type ADJUSTDATATYPE, because
     * findFirst().get() throws if it is missing. The adjustment-amount member must also be among
     * its members, or a KDBizException is thrown. Only cells in the adjustment-amount column
     * ranges or the remark column are processed; all other columns are left alone.
     */
    @Override
    public void receiveReportData(FundPlanSystem system, CellDataSource cellDS) {
        CacheCellMeta meta = cellDS.getMeta();
        List<CacheCell> allCell = cellDS.getAllCell();
        ReportCalcTree colDimTree = meta.getColDimTree();
        List<DimMember> virtualMemberLst =
                system.getDimList().stream().filter(o -> o.getDimType() == DimensionType.ADJUSTDATATYPE).findFirst().get().getMemberList();
        Set<Long> virtualMemberIds = virtualMemberLst.stream().filter(Objects::nonNull).map(DimMember::getId).collect(Collectors.toSet());
        Set<String> adjustReferSigns = Arrays.stream(PlanChangeReferIndex.values()).map(PlanChangeReferIndex::getValue).collect(Collectors.toSet());
        // Reference-indicator members are the virtual members whose number equals the value of any
        // PlanChangeReferIndex constant.
        List<Long> adjustReferIds = virtualMemberLst.stream().filter(o -> adjustReferSigns.contains(o.getNumber())).map(DimMember::getId).collect(Collectors.toList());
        Optional<DimMember> adjustAmtDimMemberOp =
                virtualMemberLst.stream().filter(o -> o.getNumber().equals(PlanChangeReferIndex.ADJUSTAMT.getValue())).findFirst();
        if (!adjustAmtDimMemberOp.isPresent()) {
            //报错处理
            String errorMessage = ResManager.loadKDString("无法在计划调整单找到对应的“本次调整金额”参考指标虚拟维度成员。", "SpreadPlanChangeDataReceiver_0", "tmc-fpm-business", new Object[0]);
            logger.error(errorMessage);
            throw new KDBizException(errorMessage);
        }
        DimMember adjustAmtDimMember = adjustAmtDimMemberOp.get();
        // Takes the adjustment amount out of the reference list, so nonCheckColSet below holds
        // only the read-only reference columns.
        adjustReferIds.remove(adjustAmtDimMember.getId());
        List<ReportData> reportDataList = planChangeReport.getReportDataList();
        //记录重复id的对象
        StringBuilder sb = new StringBuilder("=> ");
        List<ReportData> reports = new ArrayList<>(10);
        Set<Long> idSet = new HashSet<>(10);
        // Each id seen a second time is added to the log text, and reports is replaced by all
        // records that share that id. The log therefore shows the records of the last duplicate
        // found, and it is written before the toMap below, which throws on duplicate keys.
        for (ReportData reportData : reportDataList) {
            if (!idSet.add(reportData.getId())) {
                sb.append(reportData.getId()).append(",");
                reports = reportDataList.stream().filter(o -> o.getId().compareTo(reportData.getId()) == 0).collect(Collectors.toList());
            }
        }
        logger.info(String.format("重复id：%s, %s", sb.toString(), LoggerPrintHelper.printObjectLoggerByJSON(reports)));
        Map<Long, ReportData> reportDataMap = reportDataList.stream().collect(Collectors.toMap(ReportData::getId, Function.identity()));
        List<ReportCalcVal> colDimCalcVal =
                colDimTree.getRoot().getAllChildren().stream().map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
        Optional<ReportCalcVal> remarkCalcValOp = colDimCalcVal.stream().filter(ReportCalcVal::isRemarkCell).findFirst();
        // Detail templates may have no remark column; in that case remarkCol stays -1 and
        // remarkDimId stays 0, so no cell is treated as a remark.
        if (!remarkCalcValOp.isPresent() && planChangeReport.getTemplate().getTemplateType() != TemplateType.DETAIL) {
            String errorMessage = ResManager.loadKDString("异常信息：未找到调整单对应的备注虚拟维度。", "SpreadPlanChangeDataReceiver_1", "tmc-fpm-business", new Object[0]);
            logger.error(errorMessage);
            throw new KDBizException(errorMessage);
        }
        //所有属于“本次调整金额”区域的列集合
        Set<Integer> adjustColSet = new HashSet<>(8);
        //本次调整金额
        List<ReportCalcVal> adjustAmtCalcValList = colDimCalcVal.stream().filter(o -> !o.isRemarkCell()).filter(o -> Long.valueOf(o.getValue().toString()).compareTo(adjustAmtDimMember.getId()) == 0).collect(Collectors.toList());
        // Each matching column-header node covers startCol to endCol inclusive, so a header
        // spanning columns 3 to 5 adds 3, 4 and 5. Non-remark header values must parse as Long
        // member ids.
        adjustAmtCalcValList.forEach(calcVal -> IntStream.rangeClosed(calcVal.getStartCol(), calcVal.getEndCol()).mapToObj(Integer::valueOf).forEach(col -> adjustColSet.add(col)));
        //参考指标列（不含本次调整金额）
        Set<Integer> nonCheckColSet = colDimCalcVal.stream().filter(o -> !o.isRemarkCell()).filter(o -> adjustReferIds.contains(Long.valueOf(o.getValue().toString()))).map(ReportCalcVal::getCol).collect(Collectors.toSet());
        //处理“调整原因” 虚拟维度
        int remarkCol = -1;
        //“备注”虚拟维度对应的维度Id值
        Long remarkDimId = 0L;
        // The remark column joins the adjustment columns, so remark cells are visited by the main
        // loop.
        if (remarkCalcValOp.isPresent()) {
            remarkCol = remarkCalcValOp.get().getStartCol();
            adjustColSet.add(remarkCol);
            remarkDimId = remarkCalcValOp.get().getDimensionId();
        }
        //新添加的业务数据ID数量
        int count =
                (int) allCell.stream().filter(o -> o.getDataId() == null && (o.getCellType() == CellTypeEnum.AMOUNT || o.getCellType() == CellTypeEnum.TEXT)).count();
        //ids队列
        Deque<Long> idQueue = new LinkedList<>();
        // Ids are reserved in one batch for every AMOUNT or TEXT cell without a data id, even
        // outside the adjustment columns. buildNewReportData polls this queue and generates a
        // single id only once the queue is empty.
        if (count > 0) {
            long[] ids = DB.genLongIds("t_fpm_reportdatamain", count);
            Arrays.stream(ids).forEach(o -> idQueue.offer(o));
        }
        for (CacheCell cacheCell : allCell) {
            Long dataId = (Long) cacheCell.getDataId();
            //当前单元格不属于调整区域，跳过
            if (!adjustColSet.contains(cacheCell.getCol())) {
                // Cells outside the adjustment and remark columns never create or change change
                // records.
                continue;
            }
            DimensionInfoBean dimensionInfo = cellDS.getDimensionInfo(cacheCell.getCol(), cacheCell.getRow());
            // Because remarkCol is -1 when no remark header exists, this flag is then false for
            // every cell.
            boolean isAdjustRemark = cacheCell.getCol() == remarkCol;
            // A cell is treated as new when it has no data id, or when its id is not in the
            // report's current data list.
            if (dataId != null && reportDataMap.containsKey(dataId)) {
                //之前已插入数据, 存在于已插入集合中
                ReportData oldReportData = reportDataMap.get(dataId);
                //将所有dirty状态更新为0, 在数据处理过程中重新置为最新
                oldReportData.setDirty(false);
                //明细模板处理
                if (planChangeReport.getTemplate().getTemplateType() == TemplateType.DETAIL) {
                    // 一行数据每变更一个调整金额数据，就必须更新该行数据的所有调整金额数据
                    if (isModifiedOldAdjustDataIfDetail(cacheCell, cellDS, colDimCalcVal, nonCheckColSet, adjustColSet)) {
                        // In detail templates, editing any dimension cell in the row marks every
                        // adjustment record of that row dirty. This lets the new dimension values
                        // be rewritten into each of them.
                        oldReportData.setDirty(true);
                    }
                    if (isAdjustRemark) {
                        oldReportData.setDirty(true);
                    }
                    // Dirty was reset to false just above, so an unchanged detail row is skipped
                    // and leaves the record marked clean.
                    if (!oldReportData.isDirty()) {
                        continue;
                    }
                } else {
                    //非明细模板处理
                    if (!cellDS.isDirty(cacheCell)) {
                        // In non-detail templates, only the cell's own dirty state decides whether
                        // it is processed.
                        continue;
                    }
                    oldReportData.setDirty(true);
                }
                // Records that are already change records are updated in place; plain plan data is
                // never changed here and gets a new change record that copies from it.
                if (oldReportData instanceof ReportChangeData) {
                    ReportChangeData reportChangeData = (ReportChangeData) reportDataMap.get(dataId);
                    reportChangeData.setDirty(true);
                    dealAdjustData(planChangeReport.getTemplate(), reportChangeData, cacheCell, dimensionInfo, isAdjustRemark, virtualMemberIds, remarkDimId);
                } else {
                    //第一次从计划调整单填报，构建一个调整单属性的业务数据
                    ReportChangeData newReportData = buildNewReportData(oldReportData, dimensionInfo, cacheCell, isAdjustRemark, virtualMemberIds, idQueue, remarkDimId);
                    // buildNewReportData has already pointed the cell at the new record's id, so
                    // later reads of this cell map to the change record instead of the original
                    // plan data.
                    planChangeReport.getReportDataList().add(newReportData);
                    //处理将原业务数据的维度值，手动全删除的情况，此时该行是否能自动删除
                    if (Objects.nonNull(newReportData)) {
                        //手动删除处理
                        if (isEmptyDimData(planChangeReport.getTemplate(), newReportData)) {
                            // Marks as deleted a detail change record whose non-page dimensions
                            // are all empty and whose adjustment is zero or null.
                            newReportData.setDelete(true);
                        }
                    }
                }
            } else {
                // 非脏数据跳过
                if (!cellDS.isDirty(cacheCell)) {
                    // New cells are only built from when they were edited.
                    continue;
                }
                //构建一个新的计划调整单的业务数据
                ReportChangeData reportData = buildNewReportData(null, dimensionInfo, cacheCell, isAdjustRemark, virtualMemberIds, idQueue, remarkDimId);
                if (Objects.nonNull(reportData)) {
                    // Auxiliary records, which resolve fewer dimensions than the template shows,
                    // are kept even when their dimensions are empty. Other new records are added
                    // only if some dimension is filled in or the adjustment is non-zero.
                    if (reportData.isAuxiliaryInfo() || !isEmptyDimData(planChangeReport.getTemplate(), reportData)) {
                        planChangeReport.getReportDataList().add(reportData);
                    }
                }
            }
        }
        //移除已删除的数据
        List<Long> deletedDataIdList = cellDS.getDeletedDataIdList();
        // Removal runs last, so records created or updated above for deleted ids are dropped too.
        if (CollectionUtils.isNotEmpty(deletedDataIdList)) {
            planChangeReport.getReportDataList().removeIf(item -> deletedDataIdList.contains(item.getId()));
        }
    }

    /**
     * For a remark cell, the text (empty if null) is stored as an auxiliary value under the remark
     * dimension id. For an amount cell, the current adjustment is replaced and the adjusted plan
     * amount is shifted by the difference.
     */
    private void dealAdjustData(ReportTemplate template, ReportChangeData reportChangeData, CacheCell cacheCell, DimensionInfoBean dimInfoBean, boolean isRemark, Set<Long> virtualMemberIds, Long adjustRemarkDimId) {
        Object value = cacheCell.getValue();
        if (isRemark) {
            String remarkDesc = Objects.nonNull(value) ? value.toString() : "";
            reportChangeData.putAuxiliaryVal(adjustRemarkDimId, remarkDesc);
        } else {
            //处理调整金额
            BigDecimal newAmt = Objects.isNull(value) ? BigDecimal.ZERO : new BigDecimal(value.toString());
            // Detail rows can have their dimension cells edited, so only this branch also rebuilds
            // the record's dimension lists from the cell's current dimension info.
            if (template.getTemplateType() == TemplateType.DETAIL) {
                //根据已有的差异化单据，用新的金额去更新
                BigDecimal oldCurrentAdjustAmt = reportChangeData.getCurrentAdjustAmt();
                BigDecimal oldAdjustedPlanAmt = reportChangeData.getAdjustedPlanAmt();
                reportChangeData.setCurrentAdjustAmt(newAmt);
                // Removes the old adjustment and applies the new one. For example, adjusted 1100,
                // old adjustment 100 and new value 250 give 1100 - 100 + 250 = 1250.
                reportChangeData.setAdjustedPlanAmt(oldAdjustedPlanAmt.subtract(oldCurrentAdjustAmt).add(newAmt));
                Tuple<List<TemplateDim>, List<Object>> realDimesionInfo =
                        getRealDimesionInfo(template, dimInfoBean, virtualMemberIds);
                reportChangeData.setDimList(realDimesionInfo.item1);
                reportChangeData.setDimValList(realDimesionInfo.item2);
            } else {
                // Non-detail records keep their dimensions and only get the same amount
                // arithmetic.
                BigDecimal oldCurrentAdjustAmt = reportChangeData.getCurrentAdjustAmt();
                BigDecimal oldAdjustedPlanAmt = reportChangeData.getAdjustedPlanAmt();
                reportChangeData.setCurrentAdjustAmt(newAmt);
                reportChangeData.setAdjustedPlanAmt(oldAdjustedPlanAmt.subtract(oldCurrentAdjustAmt).add(newAmt));
            }
            //处理将原业务数据的维度值，手动全删除的情况，此时该行是否能自动删除
            if (Objects.nonNull(reportChangeData)) {
                //手动删除处理
                if (isEmptyDimData(template, reportChangeData)) {
                    // Runs after the amount changes, so setting the adjustment back to zero in a
                    // detail row with no dimensions flags the record for deletion.
                    reportChangeData.setDelete(true);
                }
            }
        }
    }

    /**
     * 明细手工删除维度数据校验
     * @param template
     * @param reportChangeData
     * @return
     */
    private boolean isEmptyDimData(ReportTemplate template, ReportChangeData reportChangeData) {
        // Always returns false for non-detail templates.
        if (template.getTemplateType() == TemplateType.DETAIL) {
            boolean removeFlag = true;
            List<TemplateDim> dimList = reportChangeData.getDimList();
            //排除PAGE区域维度数据
            List<TemplateDim> noPageDimList = dimList.stream().filter(item -> Objects.nonNull(item) && item.getLocation() != DimLocation.PAGE).collect(Collectors.toList());
            for (TemplateDim templateDim : noPageDimList) {
                Object dimVal = reportChangeData.getDimValByDimensionId(templateDim.getDimensionId());
                // A dimension counts as filled only if it is not expanded and its value is a
                // non-zero Long, a non-empty String or any Date. Any other value, including null,
                // counts as empty.
                if (dimVal instanceof Long && !dimVal.equals(0L) && !templateDim.isExpand()) {
                    removeFlag = false;
                    break;
                } else if (dimVal instanceof String && StringUtils.isNotEmpty(dimVal.toString()) && !templateDim.isExpand()) {
                    removeFlag = false;
                    break;
                } else if (dimVal instanceof Date && !templateDim.isExpand()) {
                    removeFlag = false;
                    break;
                }
            }
            // Both conditions must hold: all dimensions empty and the adjustment null or zero.
            // Empty dimensions with an adjustment of 5 return false.
            if (removeFlag && (reportChangeData.getCurrentAdjustAmt() == null || reportChangeData.getCurrentAdjustAmt().compareTo(BigDecimal.ZERO) == 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills the report ids, the original data id and the copied amounts on a change record. With
     * no source data, it uses id 0, effect flag true and zero amounts. It does not touch the
     * current or adjusted amounts that buildNewReportData set earlier.
     */
    private void initReportChangeData(ReportChangeData reportChangeData, ReportData reportData) {
        Long reportId = planChangeReport.getReportId();
        // The original report id is set to the same plan change report id as reportId.
        Long originalReportId = reportId;
        Long originalReportDataId = 0L;
        boolean effectFlag = true;
        BigDecimal actAmt = BigDecimal.ZERO;
        BigDecimal lockAmt = BigDecimal.ZERO;
        BigDecimal planAmt = BigDecimal.ZERO;
        BigDecimal originalPlanAmt = BigDecimal.ZERO;
        //报表中已经存入过该格子的数据
        if (Objects.nonNull(reportData)) {
            // Links the change record back to the plan data it was derived from and copies its
            // actual, locked, plan and original plan amounts.
            originalReportDataId = reportData.getId();
            effectFlag = reportData.isEffectFlag();
            actAmt = reportData.getActAmt();
            lockAmt = reportData.getLockAmt();
            planAmt = reportData.getPlanAmt();
            originalPlanAmt = reportData.getOriginalPlanAmt();
        }
        reportChangeData.setReportId(reportId);
        reportChangeData.setOriginalReportId(originalReportId);
        reportChangeData.setOriginalReportDataId(originalReportDataId);
        reportChangeData.setEffectFlag(effectFlag);
        reportChangeData.setActAmt(actAmt);
        reportChangeData.setLockAmt(lockAmt);
        reportChangeData.setPlanAmt(planAmt);
        reportChangeData.setOriginalPlanAmt(originalPlanAmt);
    }

    /**
     * 根据旧的数据，构建一个新的单据插入属性，防止对原始单据的污染
     *
     * @param oldReportData
     * @return
     */
    private ReportChangeData buildNewReportData(ReportData oldReportData, DimensionInfoBean dimInfoBean, CacheCell cell, boolean isAdjustReason,
                                                Set<Long> virtualMemberIds, Deque<Long> idQueue, Long remarkDimId) {
        // oldReportData may be null for a cell that had no data before. It is only read from,
        // never changed.
        ReportChangeData reportChangeData = new ReportChangeData();
        // Uses a pre-reserved id when one is left, otherwise reserves a single new id from the
        // same table.
        Long pkId = idQueue.isEmpty() ? DB.genLongIds("t_fpm_reportdatamain", 1)[0] : idQueue.poll();
        ReportTemplate template = planChangeReport.getTemplate();
        reportChangeData.setId(pkId);
        // Writing the id back into the cell binds the sheet cell to this new record.
        cell.setDataId(pkId);
        reportChangeData.setVersion(1);
        reportChangeData.setLinkedReportId(planChangeReport.getReportId());
        reportChangeData.setRow(cell.getRow());
        reportChangeData.setCol(cell.getCol());
        reportChangeData.setDirty(true);
        Tuple<List<TemplateDim>, List<Object>> realDimesionInfo =
                getRealDimesionInfo(template, dimInfoBean, virtualMemberIds);
        reportChangeData.setDimList(realDimesionInfo.item1);
        reportChangeData.setDimValList(realDimesionInfo.item2);
        reportChangeData.setReportPeriodId(planChangeReport.getReportPeriodId());
        reportChangeData.setMainTable(template.isMainTable());
        reportChangeData.setAmountUnit(template.getAmountUnit());
        if (isAdjustReason) {
            String adjustReason = Objects.nonNull(cell.getValue()) ? cell.getValue().toString() : "";
            reportChangeData.putAuxiliaryVal(remarkDimId, adjustReason);
        } else {
            // A null cell value is taken as a zero adjustment. A non-null value must be a numeric
            // string, or the BigDecimal constructor throws.
            BigDecimal currentAdjustAmt = Objects.nonNull(cell.getValue()) ? new BigDecimal(cell.getValue().toString()) : BigDecimal.ZERO;
            reportChangeData.setCurrentAdjustAmt(currentAdjustAmt);
            BigDecimal adjustedAmt = null;
            if (oldReportData != null) {
                // The adjusted amount starts from the source plan amount. For example, a plan of
                // 1000 with an adjustment of 200 gives 1200; without source data, the adjusted
                // amount equals the adjustment.
                adjustedAmt = oldReportData.getPlanAmt().add(currentAdjustAmt);
            } else {
                adjustedAmt = BigDecimal.ZERO.add(currentAdjustAmt);
            }
            reportChangeData.setAdjustedPlanAmt(adjustedAmt);
        }
        // Called after the amounts are set; it only adds ids, the effect flag and the copied
        // amounts.
        initReportChangeData(reportChangeData, oldReportData);
        // TODO 是不是应该在fillDim时处理,不然模板维度会占用
        List<TemplateDim> templateDims =
                template.getAllTemplateDim().stream().filter(o -> o.getDetailDimType() != DetailDimType.PLAN_AMOUNT).filter(o -> !o.isDetailDim() || (o.isVisible() && o.isDetailDim())).collect(Collectors.toList());
        // The comparison set is all template dimensions except PLAN_AMOUNT detail types and
        // invisible detail dimensions. If the cell resolved fewer dimensions than this set, the
        // record is flagged as auxiliary, which keeps it even when its dimensions are empty.
        if (realDimesionInfo.item1.size() < templateDims.size()) {
            reportChangeData.setAuxiliaryInfo(true);
        }
        return reportChangeData;
    }

    /**
     * 过滤掉维值为调整单维值的维度
     *
     * @param template
     * @param dimInfoBean
     * @param virtualMemberIds
     * @return
     */
    private Tuple<List<TemplateDim>, List<Object>> getRealDimesionInfo(ReportTemplate template, DimensionInfoBean dimInfoBean, Set<Long> virtualMemberIds) {
        List<TemplateDim> targetTplDimLst = new ArrayList<>(5);
        List<Object> targetTplDimValLst = new ArrayList<>(5);
        List<TemplateDim> allTemplateDims = template.getAllTemplateDim();
        // Collectors.toMap throws if two template dimensions share a dimension id.
        Map<Long, TemplateDim> templateDimMappingRelation =
                allTemplateDims.stream().filter(Objects::nonNull).collect(Collectors.toMap(TemplateDim::getDimensionId, o -> o));
        // memberIdList and dimensionIdList are parallel lists read by the same index. The two
        // returned lists stay aligned, with each value at the same position as its dimension.
        for (int index = 0; index < dimInfoBean.getMemberIdList().size(); index++) {
            Object memberId = dimInfoBean.getMemberIdList().get(index);
            // Skips the adjustment-type virtual members, such as the adjustment amount and
            // reference indicators, so only real business dimensions are stored.
            if (!virtualMemberIds.contains(memberId)) {
                Long dimId = dimInfoBean.getDimensionIdList().get(index);
                TemplateDim templateDim = templateDimMappingRelation.get(dimId);
                // Dimensions of the cell that the template does not contain are dropped.
                if (!Objects.isNull(templateDim)) {
                    targetTplDimValLst.add(memberId);
                    targetTplDimLst.add(templateDim);
                }
            }
        }
        return Tuple.create(targetTplDimLst, targetTplDimValLst);
    }

    /**
     * 判断旧调整数据是否被修改，如果明细一行数据中的任何一个调整金额被修改，都需要更新该行调整金额数据
     *
     * @param cacheCell
     * @param colDimCalcVal
     * @param adjustColSet
     * @return
     */
    private boolean isModifiedOldAdjustDataIfDetail(CacheCell cacheCell, CellDataSource cellDS,
                                                    List<ReportCalcVal> colDimCalcVal, Set<Integer> nonCheckColSet, Set<Integer> adjustColSet) {
        // Returns true when, in the same row, a non-adjustment column or the cell's own column has
        // a dirty cell. It returns false if none does.
        for (ReportCalcVal reportCalcVal : colDimCalcVal) {
            // Reference-indicator and remark columns never count as a change to the row.
            if (nonCheckColSet.contains(reportCalcVal.getCol()) || reportCalcVal.isRemarkCell()) {
                continue;
            }
            //只检查非调整区域的列以及当前单元格所在列
            if (adjustColSet.contains(reportCalcVal.getCol()) && reportCalcVal.getCol() != cacheCell.getCol()) {
                continue;
            }
            // Only the header's getCol is checked, so a header spanning several columns is tested
            // at that one column.
            CacheCell cell = cellDS.getCell(cacheCell.getRow(), reportCalcVal.getCol());
            if (cellDS.isDirty(cell)) {
                return true;
            }
        }
        return false;
    }
}
