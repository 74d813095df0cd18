/*
 * Backs the spreadsheet page of a plan adjustment document. It loads a data manager for one report
 * of a change record, applies typed or pasted cell edits, builds lookup filters for base-data
 * cells, saves the record and clears deleted rows. Every edit path ends the same way: the updates
 * pass through rebuildUpdateCellsIfNeed, which in detail templates adds matching flow-column
 * updates for subject cells. They are then applied with manager.updateCellDataForceDAG, and
 * manager.getNeedUpdateValList supplies the cells the page must redraw. Saving reloads the stored
 * record, overlays the page's header fields, drops change reports whose report left the original
 * list, rebuilds each remaining change report against its original report, writes the grid back
 * and persists.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IPlanChangeService;
import kd.tmc.fpm.business.domain.service.impl.PlanChangeService;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.IPlanChangeBizService;
import kd.tmc.fpm.business.mvc.service.IPlanChangeManageService;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.spread.datamanager.CellDataUpdateInfo;
import kd.tmc.fpm.business.spread.datamanager.CopyDataInfo;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManager;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.ReportDataManagerFactoryV2;
import kd.tmc.fpm.business.spread.datamanager.ReportDataReceiverFactory;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.business.spread.generator.AuxiliaryCellStyleConvert;
import kd.tmc.fpm.business.spread.generator.AuxiliaryCellStyleInfo;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

import org.apache.commons.collections.CollectionUtils;

/**
 * Its only fields are the collaborators built in the constructor, so each call depends only on its
 * arguments and what those collaborators return.
 */
public class PlanChangeManageServiceImpl implements IPlanChangeManageService {

    /**
     * Only the first load overload writes to this logger.
     */
    private static Log logger = LogFactory.getLog(PlanChangeManageServiceImpl.class);

    private IDimensionRepository dimRepo;
    private IPlanChangeBizService bizService;

    private IReportBizService reportBizService;

    private IReportRepository reportRep;

    private IPlanChangeService planChangeService;

    /**
     * Concrete repositories and services are created directly here, so every instance shares no
     * collaborators with any other instance.
     */
    public PlanChangeManageServiceImpl() {
        this.dimRepo = new DimensionRepository();
        this.bizService = new PlanChangeBizServiceImpl();
        reportBizService = new ReportBizService();
        reportRep = new ReportRepository();
        this.planChangeService = new PlanChangeService();
    }

    /**
     * Finds the fund plan system through the report-to-system id map and loads the change record
     * for that report. It keeps the first non-null change report whose id equals reportId and has
     * the factory build an adjustment data manager over it. The pageId argument appears only in
     * the log line.
     */
    @Override
    public FpmOperateResult<IReportDataManagerV2> load(Long changeId, Long reportId, String pageId, PlanChangeHeader changeHeader, IFpmPageCacheService cacheService) {
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(PlanChangeManageServiceImpl.class.getSimpleName())) {
            logger.info("开始加载调整单：{}，报表id：{}，页面维：{}", changeId, reportId, pageId);
            // 加载报表下的维度信息
            span.addTag("Adjustment Doc Load - Load System Information");
            // loadReportSystemId takes a list, so the single report id is wrapped in a one-element
            // list and looked up again by the same id.
            List<Long> reportIdList = new ArrayList<>(1);
            reportIdList.add(reportId);
            Map<Long, Long> reportId2SystemIdMap = reportRep.loadReportSystemId(reportIdList);
            FundPlanSystem system = dimRepo.loadSystem(reportId2SystemIdMap.get(reportId));
            // 加载调整单的信息
            span.addTag("Adjustment Doc Load - Load adjustment Doc report information");
            // After loading, the change report is chosen with compareTo on the boxed Long ids,
            // which compares values rather than references. If no change report matches,
            // Optional.get throws NoSuchElementException.
            PlanChangeRecord changeRecord = bizService.load(changeId, reportId, system, changeHeader);
            // 找到我们对应的变更报表
            PlanChangeReport changeReport = changeRecord.getChangeReportList().stream()
                    .filter(Objects::nonNull)
                    .filter(o -> o.getReportId().compareTo(reportId) == 0)
                    .findFirst()
                    .get();
            span.addTag("Adjustment sheet loading - data manager building");
            // 构建 manager
            ReportDataManagerV2 manager = ReportDataManagerFactoryV2.getAdjustReportDataManager(system, changeReport, cacheService);
            return FpmOperateResult.success(manager);
        }
    }

    /**
     * Follows the same lookup as the other overload. The difference is that the manager is built
     * with getAdjustReportDataManagerByPageDim, which also receives the page dimension member ids
     * in pageDimS.
     */
    @Override
    public FpmOperateResult<IReportDataManagerV2> load(Long changeId, Long reportId, List<Long> pageDimS, String pageId, PlanChangeHeader changeHeader, IFpmPageCacheService cacheService) {
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(PlanChangeManageServiceImpl.class.getSimpleName())) {
            // 加载报表下的维度信息
            span.addTag("Adjustment Doc Load - Load System Information");
            List<Long> reportIdList = new ArrayList<>(1);
            reportIdList.add(reportId);
            Map<Long, Long> reportId2SystemIdMap = reportRep.loadReportSystemId(reportIdList);
            FundPlanSystem system = dimRepo.loadSystem(reportId2SystemIdMap.get(reportId));
            // 加载调整单的信息
            span.addTag("Adjustment Doc Load - Load adjustment Doc report information");
            PlanChangeRecord changeRecord = bizService.load(changeId, reportId, system, changeHeader);
            // 找到我们对应的变更报表
            PlanChangeReport changeReport = changeRecord.getChangeReportList().stream()
                    .filter(Objects::nonNull)
                    .filter(o -> o.getReportId().compareTo(reportId) == 0)
                    .findFirst()
                    .get();
            span.addTag("Adjustment sheet loading - data manager building");
            // 构建 manager
            ReportDataManagerV2 manager = ReportDataManagerFactoryV2.getAdjustReportDataManagerByPageDim(system, changeReport, cacheService, pageDimS);
            return FpmOperateResult.success(manager);
        }
    }


    /**
     * Passes the edited cells through rebuildUpdateCellsIfNeed, applies them and returns the cells
     * the manager then reports as needing a refresh.
     */
    @Override
    public FpmOperateResult<List<Cell>> update(IReportDataManagerV2 manager, List<CellDataUpdateInfo> updateCells, CellDataSource dataSource) {
        // 明细表中编辑科目列时，需同步更新科目的流向列
        List<CellDataUpdateInfo> rebuildList = rebuildUpdateCellsIfNeed(updateCells, manager, dataSource);
        // This call must come after the rebuild step, because in detail templates the rebuilt list
        // also carries the flow-column updates derived from the edited subject cells.
        manager.updateCellDataForceDAG(rebuildList, dataSource);
        // 加载待更新的列表
        List<Cell> needUpdateValList = manager.getNeedUpdateValList();
        return FpmOperateResult.success(needUpdateValList);
    }

    @Override
    public FpmOperateResult<IReportDataManager> audit(IReportDataManager manager) {
        return null;
    }

    /**
     * Turns pasted text into typed cell values, one cell kind at a time. Counterparty type cells
     * map the text through their type map and keep the counterparty name column in step. F7 cells
     * resolve names to base-data ids with one query per column and entity type. F7 cells without
     * an entity type keep their current value. Drop-down cells keep the text only when it is an
     * option key. Cells of any other kind produce no update.
     */
    @Override
    public FpmOperateResult<List<Cell>> copy(IReportDataManagerV2 manager, List<CopyDataInfo> copyDataInfoList, CellDataSource cellDataSource) {
        // Nothing is pasted when the list is empty or the template is FIXED; a successful result
        // with an empty cell list is returned and the grid is untouched.
        if (CollectionUtils.isEmpty(copyDataInfoList) || manager.getReportTemplate().getTemplateType() == TemplateType.FIXED
        ) {
            return FpmOperateResult.success(new ArrayList<>(1));
        }
        // A null value becomes an empty string so the later toString().trim() calls on pasted
        // values cannot hit a null.
        copyDataInfoList.stream().forEach(item -> {
            if (item.getVal() == null) {
                item.setVal("");
            }
        });

        CacheCellMeta meta = cellDataSource.getMeta();

        // Indexes the paste by column, then by row. A value pasted at row 5, column 3 is found
        // with get(3).get(5), and the first entry of that list is the one used.
        Map<Integer, Map<Integer, List<CopyDataInfo>>> colAndRowCopyDataMap = copyDataInfoList.stream().collect(Collectors.groupingBy(CopyDataInfo::getCol,
                Collectors.groupingBy(CopyDataInfo::getRow)));
        // 复制后的所有单元格数据
        List<Cell> needHandleDataList = new ArrayList<>(copyDataInfoList.size());
        // Collects the current grid cell at each pasted position; cell type and widget value are
        // read from these cells to decide how each value is converted.
        copyDataInfoList.stream().forEach(item -> {
            needHandleDataList.add(cellDataSource.getCell(item.getRow(), item.getCol()));
        });
        List<CellDataUpdateInfo> updateInfoList = new ArrayList<>(needHandleDataList.size());
        // 处理往来类型单元格，同步往来名称列
        FundPlanSystem system = manager.getSystem();
        Dimension opNameDim = system.getDetailDimensionByDetailType(DetailDimType.COUNTERPARTY_NAME);
        Dimension opTypeDim = system.getDetailDimensionByDetailType(DetailDimType.CONNTERPARTY_TYPE);
        // Flattens every column-header node into its calc value; each carries a dimension id and
        // the column it occupies, which is how the counterparty columns are located.
        List<ReportCalcVal> colDimValList = meta.getColDimTree().getRoot().getAllChildren().stream()
                .map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
        Optional<ReportCalcVal> opNameOptional = colDimValList.stream()
                .filter(item -> opNameDim.getId().equals(item.getDimensionId())).findFirst();
        Optional<ReportCalcVal> opTypeOptional = colDimValList.stream()
                .filter(item -> opTypeDim.getId().equals(item.getDimensionId())).findFirst();
        // A value of -1 means the column is not in the layout; the later checks use >= 0 to skip
        // work on the name column when it is absent.
        int opNameCol = -1;
        if (opNameOptional.isPresent()) {
            ReportCalcVal reportCalcVal = opNameOptional.get();
            opNameCol = reportCalcVal.getCol();
        }
        int opTypeColTep = -1;
        ReportCalcVal opTypeCalcVal = null;
        if (opTypeOptional.isPresent()) {
            opTypeCalcVal = opTypeOptional.get();
            opTypeColTep = opTypeCalcVal.getCol();
        }
        // A final copy is needed because the filter lambda below captures the column index.
        final int opTypeCol = opTypeColTep;

        // Only multi-type widget cells that sit in the counterparty type column are handled here.
        List<Cell> opTypeDataList = needHandleDataList.stream().filter(item -> item.getCellType() == CellTypeEnum.MUTITYPEWIDGET && item.getCol() == opTypeCol).collect(Collectors.toList());
        for (Cell dataCell : opTypeDataList) {
            int row = dataCell.getRow();
            int col = dataCell.getCol();
            // With no counterparty type column in the header there is no type map to translate
            // through, so the cell is skipped.
            if (opTypeCalcVal == null) {
                continue;
            }
            ReportValueType valueType = opTypeCalcVal.getValueType();
            // The type column's value type holds a map from the text a user may enter to the
            // stored key.
            Map<String, Object> extMap = (Map<String, Object>) valueType.getValue();
            Map<Integer, List<CopyDataInfo>> colDataMap = colAndRowCopyDataMap.get(col);
            List<CopyDataInfo> copyDataInfoS = colDataMap.get(row);
            if (CollectionUtils.isNotEmpty(copyDataInfoS)) {
                CopyDataInfo copyDataInfo = copyDataInfoS.get(0);
                String copyDataVal = copyDataInfo.getVal().toString().trim();
                // When the text is a key of the map, the looked-up value becomes the type cell's
                // new value and is also set as the widget value of the name cell on the same row.
                // When it is not, the type cell is cleared and a null update is queued for the
                // name cell.
                Object key = extMap.get(copyDataVal);
                Object newVal = key;
                if (!Objects.isNull(key)) {
                    if (opNameCol >= 0) {
                        CacheCell cell = cellDataSource.getCell(copyDataInfo.getRow(), opNameCol);
                        cell.setWidgetValue(key);
                    }
                } else {
                    newVal = null;
                    if (opNameCol >= 0) {
                        CacheCell cell = cellDataSource.getCell(copyDataInfo.getRow(), opNameCol);
                        CellDataUpdateInfo cellDataUpdateInfo = new CellDataUpdateInfo(cell.getRow(), cell.getCol(), null);
                        updateInfoList.add(cellDataUpdateInfo);
                    }
                }
                CellDataUpdateInfo cellDataUpdateInfo = new CellDataUpdateInfo(row, col, newVal);
                updateInfoList.add(cellDataUpdateInfo);
            }
        }

        // 处理基础资料F7和枚举
        List<Cell> f7DataList = needHandleDataList.stream().filter(item -> item.getCellType() == CellTypeEnum.F7WIDGET && !StringUtils.isEmpty(item.getWidgetValue())).collect(Collectors.toList());
        // Keeps only F7 cells with a non-empty widget value, which is used as the base-data entity
        // name, and groups them by column.
        Map<Integer, List<Cell>> f7ColMap = f7DataList.stream().collect(Collectors.groupingBy(item -> item.getCol()));
        Iterator<Map.Entry<Integer, List<Cell>>> iterator = f7ColMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, List<Cell>> next = iterator.next();
            List<Cell> currDataList = next.getValue();
            // Within one column the cells are grouped again by entity name, so each column and
            // entity pair costs one metadata lookup and one query.
            Map<Object, List<Cell>> f7TypeColMap = currDataList.stream().collect(Collectors.groupingBy(item -> item.getWidgetValue()));
            Iterator<Map.Entry<Object, List<Cell>>> f7TypeIt = f7TypeColMap.entrySet().iterator();
            while (f7TypeIt.hasNext()) {
                Map.Entry<Object, List<Cell>> f7TypeNext = f7TypeIt.next();
                String f7EntityType = f7TypeNext.getKey().toString();
                currDataList = f7TypeNext.getValue();
                Cell firstData = currDataList.get(0);
                // Gathers the distinct trimmed, non-empty pasted names of the group. If all are
                // blank, the group is skipped and its cells get no update at all.
                Set<String> nameSet = new HashSet<>(16);
                currDataList.stream().forEach(item -> {
                    Map<Integer, List<CopyDataInfo>> copyDataColMap = colAndRowCopyDataMap.get(item.getCol());
                    List<CopyDataInfo> copyDataInfoS1 = copyDataColMap.get(item.getRow());
                    nameSet.addAll(copyDataInfoS1.stream().map(o -> o.getVal().toString().trim()).filter(str -> !StringUtils.isEmpty(str)).collect(Collectors.toSet()));
                });
                if (nameSet.size() == 0) {
                    continue;
                }
                // Starts from the same member-scope filter used for the F7 picker of this column;
                // the name argument is null, so no partial-name condition is added.
                List<QFilter> filter = getF7Filter(system, colDimValList, manager.getReportTemplate(), firstData.getCol(), null);
                // The entity's name property decides which field the pasted names are matched
                // against. Entities without one are skipped.
                BasedataEntityType basedataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(f7EntityType);
                String nameProperty = basedataEntityType.getNameProperty();
                if (StringUtils.isEmpty(nameProperty)) {
                    continue;
                }
                QFilter nameQFilter = new QFilter(nameProperty, "in", nameSet);
                filter.add(nameQFilter);
                DynamicObjectCollection dbDataColl = QueryServiceHelper.query(f7EntityType, "id,name", filter.toArray(new QFilter[0]));
                // Maps each returned row by its name field. If two rows share a name, the first
                // one returned wins.
                Map<String, DynamicObject> nameAndIdMap = dbDataColl.stream().collect(Collectors.toMap(item -> item.getString("name"), Function.identity(), (k1, k2) -> k1));
                currDataList.stream().forEach(item -> {
                    Map<Integer, List<CopyDataInfo>> copyDataRowMap = colAndRowCopyDataMap.get(item.getCol());
                    List<CopyDataInfo> copyDataInfoS1 = copyDataRowMap.get(item.getRow());
                    // Each cell uses its own trimmed pasted text. A name found in the query result
                    // becomes that row's id, and an unmatched name clears the cell.
                    String val = copyDataInfoS1.get(0).getVal().toString();
                    val = val.trim();
                    DynamicObject dbData = nameAndIdMap.get(val);
                    CellDataUpdateInfo cellDataUpdateInfo1 = null;
                    if (dbData != null) {
                        cellDataUpdateInfo1 = new CellDataUpdateInfo(item.getRow(), item.getCol(), dbData.getLong("id"));
                    } else {
                        cellDataUpdateInfo1 = new CellDataUpdateInfo(item.getRow(), item.getCol(), null);
                    }
                    updateInfoList.add(cellDataUpdateInfo1);
                });
            }

        }
        // F7 cells with no entity type are resubmitted with their current value, so pasting over
        // them leaves them unchanged.
        List<Cell> f7NoTypeDataList = needHandleDataList.stream().filter(item -> item.getCellType() == CellTypeEnum.F7WIDGET && StringUtils.isEmpty(item.getWidgetValue())).collect(Collectors.toList());
        for (Cell dataCell : f7NoTypeDataList) {
            CellDataUpdateInfo cellDataUpdateInfo = new CellDataUpdateInfo(dataCell.getRow(), dataCell.getCol(), dataCell.getValue());
            updateInfoList.add(cellDataUpdateInfo);
        }


        // Drop-down cells are grouped by column, and the first cell's widget value is read as that
        // column's option map for all of its rows.
        List<Cell> enumDataList = needHandleDataList.stream().filter(item -> item.getCellType() == CellTypeEnum.DOWNBOXWIDGET).collect(Collectors.toList());
        Map<Integer, List<Cell>> enumDataColMap = enumDataList.stream().collect(Collectors.groupingBy(item -> item.getCol()));
        Iterator<Map.Entry<Integer, List<Cell>>> enumDataColMapIterator = enumDataColMap.entrySet().iterator();
        while (enumDataColMapIterator.hasNext()) {
            Map.Entry<Integer, List<Cell>> next = enumDataColMapIterator.next();
            List<Cell> currColDataList = next.getValue();
            Cell firstData = currColDataList.get(0);
            Map<String, String> enumValueMap = (Map<String, String>) firstData.getWidgetValue();
            currColDataList.stream().forEach(item -> {
                Map<Integer, List<CopyDataInfo>> copyDataRowMap = colAndRowCopyDataMap.get(item.getCol());
                List<CopyDataInfo> copyDataInfoS1 = copyDataRowMap.get(item.getRow());
                // Unlike the F7 path, the text is not trimmed here. It must equal an option key
                // exactly to be kept; otherwise the cell is cleared.
                String val = copyDataInfoS1.get(0).getVal().toString();
                CellDataUpdateInfo cellDataUpdateInfo1 = null;
                if (enumValueMap.containsKey(val)) {
                    cellDataUpdateInfo1 = new CellDataUpdateInfo(item.getRow(), item.getCol(), val);
                } else {
                    cellDataUpdateInfo1 = new CellDataUpdateInfo(item.getRow(), item.getCol(), null);
                }
                updateInfoList.add(cellDataUpdateInfo1);
            });
        }

        // Same finish as update: derived flow-column updates are added, everything is applied, and
        // the cells needing a redraw are returned.
        List<CellDataUpdateInfo> rebuildList = rebuildUpdateCellsIfNeed(updateInfoList, manager, cellDataSource);
        manager.updateCellDataForceDAG(rebuildList, cellDataSource);
        return FpmOperateResult.success(manager.getNeedUpdateValList());
    }

    /**
     * Builds query filters for an F7 column. Scope conditions are added only when exactly one
     * header calc value sits in column col and the template has a non-detail dimension with the
     * same id. In that case they limit results to the configured members of this system and
     * dimension type. A non-empty name always adds a partial-name condition.
     */
    private List<QFilter> getF7Filter(FundPlanSystem fundPlanSystem, List<ReportCalcVal> colDimValList, ReportTemplate template, int col, String name) {
        List<QFilter> qFilterList = new ArrayList<>();
        List<ReportCalcVal> currColDimList = colDimValList.stream().filter(item -> col == item.getCol()).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(colDimValList) && currColDimList.size() == 1) {
            ReportCalcVal currCol = currColDimList.get(0);
            List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
            Optional<TemplateDim> currColTemplateDimOpt = allTemplateDim.stream()
                    .filter(item -> item.getDimensionId().equals(currCol.getDimensionId())).findFirst();
            if (!currColTemplateDimOpt.isPresent()) {
                // A column whose dimension is not in the template gets no filter at all; even the
                // name condition is skipped because of this early return.
                return qFilterList;
            }
            // 获取这个字段的显示类型
            TemplateDim currColTemplateDim = currColTemplateDimOpt.get();
            // 明细维度不加约束，直接显示
            if (DimensionType.DETAILDIM != currColTemplateDim.getDimType()) {
                // 获取指定维度设置作为过滤条件依据。
                DimensionType dimType = currColTemplateDim.getDimType();
                // The member scope is the list of member ids the template dimension is set to
                // offer.
                List<Long> memberScope = currColTemplateDim.getMemberScope();
                if (DimensionType.PERIOD == dimType) {
                    // Defaults to the configured scope, which is used when none of the configured
                    // period members has child members.
                    List<Long> finalPeriodMemberScope = memberScope;
                    // 1、获取系统中维度对应的维度成员
                    Dimension orgPeriodDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);
                    // 2、获取对应的各级成员
                    List<DimMember> periodMemberList = orgPeriodDim.getAllDimMemberList().stream().filter(item -> memberScope.contains(item.getId())).collect(Collectors.toList());
                    // 3、父级成员获取明细成员
                    List<DimMember> childMemberList = periodMemberList.stream().map(DimMember::getAllChildMember).filter(Objects::nonNull).flatMap(Collection::stream).collect(Collectors.toList());
                    // 4、如果存在明细成员，使用明细成员，不存在，使用当前配置的成员。
                    if (CollectionUtils.isNotEmpty(childMemberList)) {
                        // Configured period members are swapped for all their descendant members.
                        // For example, a scope holding one quarter whose descendants are its three
                        // months yields an id filter on those three months.
                        finalPeriodMemberScope = childMemberList.stream().map(DimMember::getId).collect(Collectors.toList());
                    }
                    qFilterList.add(new QFilter("id", "in", finalPeriodMemberScope));
                } else {
                    qFilterList.add(new QFilter("id", "in", memberScope));
                }
                // These two conditions keep results to members of this fund plan system and of the
                // column's dimension type.
                qFilterList.add(new QFilter("bodysystem", "=", fundPlanSystem.getId()));
                qFilterList.add(new QFilter("dimtype", "=", dimType.getNumber()));
            }
        }
        if (EmptyUtil.isNotEmpty(name)) {
            // Matches the typed text anywhere in the name. The text is inserted as is, so any
            // wildcard characters it contains are passed through.
            qFilterList.add(new QFilter("name", "like", "%" + name + "%"));
        }
        return qFilterList;
    }

    /**
     * Persists the adjustment document. The stored record is the base and the page record pc only
     * supplies header fields. Grid data is written into the change report matching the manager's
     * report, and the whole record is saved together with the original reports it was rebuilt
     * from. A KDBizException is thrown when that change report is gone.
     */
    @Override
    public FpmOperateResult<IReportDataManagerV2> save(IReportDataManagerV2 manager, PlanChangeRecord pc, CellDataSource cellDataSource) {
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(PlanChangeManageServiceImpl.class.getSimpleName())) {
            span.addTag("save_step_1");
            // 1、拿到所有数据
            PlanChangeRecord planChangeRecord = bizService.loadWithoutOriginalReportData(pc.getId());
            span.addTag("save_step_2");
            // 2、将界面数据的表头更新至 PlanChangeRecord
            updateHeadInfo(planChangeRecord, pc);
            span.addTag("save_step_3");
            // 3、将已经不存在的原始报表数据删除
            deleteNotExistsReportData(planChangeRecord);
            // 4、 加载原始报表数据
            Set<Long> reportIds = planChangeRecord.getOriginalReportIdList().stream().collect(Collectors.toSet());
            // Each remaining change report is rebuilt against its original report by id; a change
            // report whose original report was not loaded gets null from the map.
            List<Report> originalReports = reportRep.loadReportWithAllDimension(reportIds);
            Map<Long, Report> reportMap = originalReports.stream().collect(Collectors.toMap(Report::getId, Function.identity()));
            // 5、遍历所有的 ChangeReport，做数据的刷新
            List<PlanChangeReport> changeReportList = planChangeRecord.getChangeReportList();
            for (PlanChangeReport planChangeReport : changeReportList) {
                planChangeService.changeDataBuildByRD(planChangeReport, reportMap.get(planChangeReport.getReportId()));
            }
            // 6、保存调整单
            Optional<PlanChangeReport> first = planChangeRecord.getChangeReportList().stream().filter(report -> Objects.equals(manager.getReportId(), report.getReportId())).findFirst();
            // The manager's report may have been dropped in step 3 if it is no longer an original
            // report. Without a matching change report there is nowhere to write the grid, so the
            // save stops with an error.
            if (!first.isPresent()){
                throw new KDBizException(String.format(ResManager.loadKDString("未找到与调整单“%1$s”记录相关的计划编制单据“%2$s”信息。",
                        "PlanChangeManageServiceImpl_5", "tmc-fpm-business", new Object[0]),pc.getId(),manager.getReportId()));
            }
            span.addTag("save_step_4");
            // The receiver is created over the change report instance held in planChangeRecord's
            // own list, and that same record is passed to bizService.save next.
            manager.reverseDataToReportDataReceiver(cellDataSource,
                    ReportDataReceiverFactory.createPlanChangeDataReceiver(first.get()));
            span.addTag("save_step_5");
            bizService.save(planChangeRecord, manager.getSystem(), originalReports);
            // Dirty marks are cleared only after save returns; if save throws, the cells stay
            // dirty.
            cellDataSource.updateCellAndClearDirty(cellDataSource.getAllCell());
            return FpmOperateResult.success(manager);
        }
    }


    /**
     * Reads only the calc values that apply to column col, using the column offset, instead of the
     * whole header tree. The private overload then builds the filter, including the partial-name
     * condition.
     */
    @Override
    public FpmOperateResult<List<QFilter>> getF7Filter(IReportDataManagerV2 manager, int col, String name, CellDataSource cellDataSource) {
        CacheCellMeta meta = cellDataSource.getMeta();
        ReportCalcTree colDimTree = meta.getColDimTree();
        List<ReportCalcVal> currColDimValList = colDimTree.getDimCalcValList(col, meta.getColOffSet());
        return FpmOperateResult.success(getF7Filter(manager.getSystem(), currColDimValList, manager.getReportTemplate(), col, name));
    }

    /**
     * Only these header fields are taken from the page record; everything else keeps the values
     * loaded from storage.
     */
    private void updateHeadInfo(PlanChangeRecord planChangeRecord, PlanChangeRecord pc) {
        planChangeRecord.setCreatorId(pc.getCreatorId());
        planChangeRecord.setApplyDate(pc.getApplyDate());
        planChangeRecord.setAdjustReason(pc.getAdjustReason());
        planChangeRecord.setAdjustType(pc.getAdjustType());
        planChangeRecord.setOriginalReportIdList(pc.getOriginalReportIdList());
        planChangeRecord.setAmountUnit(pc.getAmountUnit());
        planChangeRecord.setAdjustRollPeriod(pc.getAdjustRollPeriod());
    }

    /**
     * Removes, in place on the record's own list, every change report whose report id is no longer
     * in the original report id list. An empty id list therefore removes all of them.
     */
    private void deleteNotExistsReportData(PlanChangeRecord planChangeRecord) {
        Set<Long> reportIdSet = new HashSet<>(planChangeRecord.getOriginalReportIdList());
        List<PlanChangeReport> changeReportList = planChangeRecord.getChangeReportList();
        List<PlanChangeReport> notExistReports = changeReportList.stream()
                .filter(report -> !reportIdSet.contains(report.getReportId()))
                .collect(Collectors.toList());
        changeReportList.removeAll(notExistReports);
    }

    @Override
    public FpmOperateResult<List<ReportCalcVal>> updateCellData(IReportDataManager manager, List<CellDataUpdateInfo> updateInfoList) {
        return null;
    }

    /**
     * In detail templates whose subject column needs its flow kept in step, it adds one update per
     * edited subject cell for the flow cell directly to its right. The new flow value comes from
     * the member's stored flow. It returns the input updates unchanged, with the derived ones
     * appended. It also sets the old value on each subject update from the cache.
     */
    private List<CellDataUpdateInfo> rebuildUpdateCellsIfNeed(List<CellDataUpdateInfo> updateInfoList, IReportDataManagerV2 dataManager, CellDataSource cellDataSource) {
        ReportTemplate reportTemplate = dataManager.getReportTemplate();
        if (!reportTemplate.getTemplateType().isDetail()) {
            return updateInfoList;
        }
        // A negative column means the helper found no subject column that needs flow syncing, so
        // the input list is returned as is.
        int subjectCol4UpdateFlowCol = ReportHelper.getSubjectColIfNeedUpdateSubjectFlow(reportTemplate, cellDataSource.getMeta().getColDimTree());
        if (subjectCol4UpdateFlowCol < 0) {
            return updateInfoList;
        }
        // 科目列的更新数值
        List<CellDataUpdateInfo> subjectUpdateInfoList =
                updateInfoList.stream()
                        .filter(info -> info.getCol() == subjectCol4UpdateFlowCol)
                        .collect(Collectors.toList());
        // 更新数值的科目成员id集合
        Set<Long> subjectMemberIdSet =
                subjectUpdateInfoList.stream()
                        .map(CellDataUpdateInfo::getVal)
                        .filter(Objects::nonNull)
                        .map(o -> (Long) o).collect(Collectors.toSet());
        String selectProperties = "id,flow";
        // One query fetches the flow field of every member named in the subject updates.
        DynamicObjectCollection subjectMemberDyColl = QueryServiceHelper.query("fpm_member", selectProperties, new QFilter[]{new QFilter("id", "in", subjectMemberIdSet)});
        // 按成员id映射查询结果
        Map<Long, DynamicObject> memberId2DyMap = subjectMemberDyColl.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (a, b) -> a));
        List<CellDataUpdateInfo> subjectFlowUpdateInfoList = new ArrayList<>(subjectUpdateInfoList.size());
        for (CellDataUpdateInfo info : subjectUpdateInfoList) {
            if (info.getCol() != subjectCol4UpdateFlowCol) {
                continue;
            }
            CacheCell subjectCacheCell = cellDataSource.getCell(info.getRow(), info.getCol());
            info.setOldVal(subjectCacheCell.getValue());
            int flowCellRow = info.getRow();
            // The flow cell is assumed to sit in the column right after the subject column, on the
            // same row.
            int flowCellCol = info.getCol() + 1;
            CacheCell subjectFlowCacheCell = cellDataSource.getCell(flowCellRow, flowCellCol);
            Object flowOldVal = subjectFlowCacheCell.getValue();
            // The flow value is null when the member was not found or the subject was cleared.
            String newFlowTypeVal = Objects.nonNull(memberId2DyMap.get(info.getVal())) ? memberId2DyMap.get(info.getVal()).getString("flow") : null;
            // The flow number is turned into the matching FlowType's virtual id. For example, a
            // subject update at row 7, column 4 whose member's flow equals some FlowType's number
            // yields an update at row 7, column 5 carrying that type's virtual id and the cell's
            // current value as old value. A non-null flow number that matches no FlowType makes
            // get() throw.
            Object flowNewVal = Objects.isNull(newFlowTypeVal) ? null : Arrays.stream(FlowType.values())
                    .filter(flowType -> Objects.equals(flowType.getNumber(), newFlowTypeVal))
                    .map(FlowType::getVirtualId)
                    .findAny()
                    .get();
            CellDataUpdateInfo subjectFlowUpdateInfo =
                    new CellDataUpdateInfo(flowCellRow, flowCellCol, flowNewVal, flowOldVal);
            subjectFlowUpdateInfoList.add(subjectFlowUpdateInfo);
        }
        List<CellDataUpdateInfo> rebuildList = new ArrayList<>(updateInfoList.size() + subjectFlowUpdateInfoList.size());
        rebuildList.addAll(updateInfoList);
        rebuildList.addAll(subjectFlowUpdateInfoList);
        return rebuildList;
    }

    @Override
    public FpmOperateResult<List<Cell>> deleteRows(IReportDataManagerV2 manager, CellDataSource dataSource, AskExecuteEvent event) {
        FpmOperateResult<List<Cell>> result = FpmOperateResult.success();
        // 有效的参数
        List<Integer> rows = ((List<Integer>) event.getParams()).stream().filter(Objects::nonNull).filter(o -> o != 0).sorted().collect(Collectors.toList());
        if (rows == null || rows.size() == 0) {
            result.setData(new ArrayList<>(10));
            return result;
        }

        // 超过最大行数的行
        ReportTemplate reportTemplate = manager.getReportTemplate();
        // The row limit is the template's data start row plus its maximum line count; the start
        // row depends on whether the report's period type has a detail period.
        Integer maxLineCount = reportTemplate.getMaxLineCount();
        Long reportId = manager.getReportId();
        Set<Long> reportIdSet = new HashSet<>(1, 1);
        reportIdSet.add(reportId);
        // Loads a lightweight report with its period type set to be included, solely to learn
        // whether a detail period exists.
        Report simpleReport = reportRep.loadSimpleReport(reportIdSet, t -> t.setNeedReportPeriodType(true)).get(0);
        boolean hasDetailPeriod = simpleReport.getReportPeriodType().getDetailPeriodType() != null;
        // For example, a data start row of 3 and a maximum of 100 give a limit of 103. Row index
        // 104 is then rejected and shown to the user as row 105, since messages add 1 to each
        // index.
        int detailTemplateMaxRow = reportTemplate.getDataStartRow(hasDetailPeriod) + maxLineCount;
        List<Integer> collect =
                rows.stream().filter(index -> index > detailTemplateMaxRow).map(integer -> integer + 1).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(collect)) {
            String join = collect.stream().map(integer -> integer.toString()).collect(Collectors.joining("、"));
            String errorMessage =
                    String.format(ResManager.loadKDString("待删除的第%1$s行大于明细表模板设置的最大行数：%2$s，请确认后再操作。",
                            "PlanChangeManageServiceImpl_0", "tmc-fpm-business", new Object[0]), join,
                            detailTemplateMaxRow + 1);
            return FpmOperateResult.error(errorMessage);
        }

        FundPlanSystem system = manager.getSystem();
        // 获取科目维
        Optional<Dimension> subjectDimensionOp = system.getDimList().stream()
                .filter(Objects::nonNull)
                .filter(o -> o.getDimType() == DimensionType.SUBJECTS)
                .findAny();
        // The subject column is needed to judge each row, so a system without a subject dimension
        // is treated as a data error.
        if (!subjectDimensionOp.isPresent()) {
            throw new KDBizException(ResManager.loadKDString("没有科目维度，存在数据问题。", "PlanChangeManageServiceImpl_1", "tmc-fpm-business", new Object[0]));
        }
        CacheCellMeta meta = dataSource.getMeta();
        List<ReportCalcVal> colDimList = meta.getColDimTree().getRoot().getAllChildren().stream()
                .map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());
        // Column of the subject dimension in the header; if the header has no such column, get()
        // throws.
        Integer subjectDimCol = colDimList.stream()
                .filter(calcVal -> Objects.nonNull(calcVal.getDimensionId()))
                .filter(calcVal -> Objects.equals(calcVal.getDimensionId(), subjectDimensionOp.get().getId()))
                .map(ReportCalcVal::getCol)
                .findAny()
                .get();
        // The largest header row index marks the end of the header; rows at or above it cannot be
        // deleted.
        Integer startRow = colDimList.stream().map(ReportCalcVal::getRow).max(Integer::compareTo).get();
        AuxiliaryCellStyleConvert auxiliaryCellStyleConvert = new AuxiliaryCellStyleConvert();
        // 表头和已生效的编制数据不允许删除
        List<Integer> nonDeleteRows = rows.stream().filter(row -> {
            if (row <= startRow) {
                return true;
            }
            CacheCell subjectCell = dataSource.getCell(row, subjectDimCol);
            if (Objects.isNull(subjectCell)) {
                return false;
            }
            AuxiliaryCellStyleInfo auxiliaryCellStyleInfo =
                    auxiliaryCellStyleConvert.toAuxiliaryCellStyle(subjectCell.getCellStyleMark());
            CellStyleInfo cellStyleInfo = auxiliaryCellStyleInfo.generateStyle();
            return cellStyleInfo.isL();
        }).collect(Collectors.toList());
        List<Integer> deleteRows = rows.stream().filter(row -> !nonDeleteRows.contains(row)).collect(Collectors.toList());
        // When every requested row is protected, nothing is cleared and an error lists the
        // protected rows as 1-based numbers.
        if (EmptyUtil.isEmpty(deleteRows)) {
            result.setData(new ArrayList<>(10));
            String errorMessage = String.format(
                    ResManager.loadKDString("无法删除选中的“%s”行，表头和已生效的编制数据不允许被删除。", "PlanChangeManageServiceImpl_2",
                            "tmc-fpm-business", new Object[0]),
                    nonDeleteRows.stream().map(row -> String.valueOf(row + 1)).collect(Collectors.joining(",")));
            return FpmOperateResult.error(errorMessage);
        }
        List<CacheCell> allCell = dataSource.getAllCell();
        // Cells are grouped by row so each deletable row's cells can be cleared in one pass; a row
        // with no cells is skipped.
        Map<Integer, List<CacheCell>> rowMap = allCell.stream().collect(Collectors.groupingBy(CacheCell::getRow));
        // 清空待删除行的单元格
        List<CellDataUpdateInfo> updateCellDataList = new ArrayList<>(16);
        List<Long> deleteDataIdList = new ArrayList<>();
        for (Integer deleteRow : deleteRows) {
            List<CacheCell> cols = rowMap.get(deleteRow);
            if (cols != null) {
                for (CacheCell cell : cols) {
                    // Cells that have a stored data id have it collected. The data source records
                    // these ids so the rows are removed in storage, while every cell of the row is
                    // also queued to become null.
                    if (cell.getDataId() != null) {
                        deleteDataIdList.add((Long) cell.getDataId());
                    }
                    updateCellDataList.add(new CellDataUpdateInfo(cell.getRow(), cell.getCol(), null));
                }
            }
        }
        if (deleteDataIdList.size() > 0) {
            // 收集dataIdList，后台删除行数据
            dataSource.addDeletedDataIdList(deleteDataIdList);
        }

        // When no row was protected, the deleted rows equal the requested rows, so the full
        // requested list is shown.
        if (EmptyUtil.isEmpty(nonDeleteRows)) {
            String successMessage = String.format(ResManager.loadKDString("已成功删除行“%1$s”。", "PlanChangeManageServiceImpl_3",
                    "tmc-fpm-business", new Object[0]),
                    rows.stream().map(row -> String.valueOf(row + 1)).collect(Collectors.joining(",")));
            result.setSuccessMessage(successMessage);
        } else {
            String warnMessage = String.format(ResManager.loadKDString(
                    "选中数据中，已成功删除“%1$s”行，“%2$s”行无法删除，表头和已生效的编制数据不允许被删除。", "PlanChangeManageServiceImpl_4",
                    "tmc-fpm-business", new Object[0]),
                    deleteRows.stream().map(row -> String.valueOf(row + 1)).collect(Collectors.joining(",")),
                    nonDeleteRows.stream().map(row -> String.valueOf(row + 1)).collect(Collectors.joining(",")));
            result.setSuccessMessage(warnMessage);
        }
        // Clearing goes through the same forced DAG update as edits, so cells that depend on the
        // cleared ones are recalculated before the redraw list is returned.
        manager.updateCellDataForceDAG(updateCellDataList, dataSource);
        result.setData(manager.getNeedUpdateValList());
        return result;
    }


}
