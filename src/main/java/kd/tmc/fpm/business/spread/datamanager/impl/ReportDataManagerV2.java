/*
 * Keeps the cells of a cached spreadsheet report consistent after user edits. Edited values are
 * written into the cache cells, and amount edits can be pushed to dependent cells through a DAG
 * formula manager. Base-data and multi-type widgets then get their display text, and summary rows
 * are adjusted incrementally: old amounts are subtracted and new ones added per dimension key.
 * Net-flow totals are then recomputed as inflow minus outflow. A repository supplies the template,
 * fund plan system and formula manager, and a lazily created set gathers every touched cell for
 * getNeedUpdateValList.
 */
package kd.tmc.fpm.business.spread.datamanager.impl;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.mvc.repository.IReportPlanRepositoryV2;
import kd.tmc.fpm.business.mvc.repository.impl.ReportPlanRepositoryV2;
import kd.tmc.fpm.business.provider.ReportBaseDataByCacheCellProvider;
import kd.tmc.fpm.business.spread.datamanager.CellDataUpdateInfo;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.ISpreadDataReceiver;
import kd.tmc.fpm.business.spread.formula.IFormulaManagerV2;
import kd.tmc.fpm.business.spread.formula.impl.DAGFormulaManagerV2;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.enums.FlowEnum;
import kd.tmc.fpm.common.utils.NumberUtils;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;

import org.apache.commons.collections.CollectionUtils;

public class ReportDataManagerV2 implements IReportDataManagerV2 {
  private static final long serialVersionUID = 1L;
  private static final Log logger = LogFactory.getLog(ReportDataManagerV2.class);
  /**
   * Holds the template, fund plan system and formula manager that every update reads; the
   * no-argument constructor leaves it null, so setRepository must be called before any other
   * method.
   */
  private IReportPlanRepositoryV2 repository;
  /**
   * Cells written by updateCalcValData or zeroed by clearTotalRows; it is only ever added to in
   * this class, so getNeedUpdateValList returns everything touched over the object's life. Access
   * goes through getLastUpdatedValList, which creates it lazily.
   */
  private transient Set<Cell> lastUpdatedValList;
  /**
   * Calculation model that updateFormulaManager rebuilds the DAG from; set by the full constructor
   * or setCurrCalcModel.
   */
  private transient ReportCalcModel currCalcModel;

  public ReportDataManagerV2() {
  }

  /**
   * Repository bound to report id 0 with no template, system or formula manager saved yet; those
   * have to be stored before cells are updated.
   */
  public ReportDataManagerV2(IFpmPageCacheService cacheService) {
    this.repository = new ReportPlanRepositoryV2(Long.valueOf(0L), cacheService);
  }

  /**
   * Builds the DAG formula manager from the calculation model, passing visitAllNode through, and
   * stores it, the template and the system in a new repository for this report so later updates
   * can read them back.
   */
  public ReportDataManagerV2(Long reportId, IFpmPageCacheService cacheService, ReportCalcModel calcModel,
                             ReportTemplate template, FundPlanSystem system, Boolean visitAllNode) {
    this.repository = new ReportPlanRepositoryV2(reportId, cacheService);
    DAGFormulaManagerV2 dagFormulaManager = new DAGFormulaManagerV2(calcModel, visitAllNode);
    this.repository.saveFormulaManger(dagFormulaManager);
    this.repository.saveReportTemplate(template);
    this.repository.saveSystem(system);
    this.currCalcModel = calcModel;
  }

  @Override
  public void updateCellData(List<CellDataUpdateInfo> updateInfoList, CellDataSource dataSource) {
    // An empty list or a missing data source changes nothing: no cell, total row or updated-cell
    // set is touched.
    if (CollectionUtils.isEmpty(updateInfoList) || dataSource == null) {
      return;
    }
    ReportTemplate template = this.repository.getReportTemplate();
    // Formula propagation to dependent cells runs only for fixed templates or templates with
    // summing enabled; otherwise an amount edit updates just the edited cell and the totals.
    boolean enableDag = TemplateInfoHelper.isFix(template) || TemplateInfoHelper.enableSum(template);
    this.updateCell(updateInfoList, dataSource, template, enableDag);
  }

  /**
   * Same path as updateCellData, but amount edits are always pushed through the formula manager
   * whatever the template settings.
   */
  @Override
  public void updateCellDataForceDAG(List<CellDataUpdateInfo> updateInfoList, CellDataSource dataSource) {
    if (CollectionUtils.isEmpty(updateInfoList) || dataSource == null) {
      return;
    }
    ReportTemplate template = this.repository.getReportTemplate();
    this.updateCell(updateInfoList, dataSource, template, true);
  }

  /**
   * Works in fixed order: queue each edit plus formula results and counterparty-name resets, write
   * all queued values into the cache cells, refresh widget display text, then adjust the summary
   * rows. Each step reads values written by the step before it.
   */
  private void updateCell(List<CellDataUpdateInfo> updateInfoList, CellDataSource dataSource, ReportTemplate template, boolean enableDAG) {
    IFormulaManagerV2 formulaManager = this.repository.getFormulaManager();
    CacheCellMeta meta = dataSource.getMeta();
    ReportCalcTree colDimTree = meta.getColDimTree();
    // Column of the subject when a subject edit has to refresh the flow column beside it; a
    // negative value disables that refresh in interactUpdateSubjectFlowColIfNeed.
    int subjectCol4UpdateFlowCol = ReportHelper.getSubjectColIfNeedUpdateSubjectFlow(template, colDimTree);
    List<CellDataUpdateInfo> finalUpdateInfoList = new ArrayList(updateInfoList.size());
    for (CellDataUpdateInfo cellDataUpdateInfo : updateInfoList) {
      int col = cellDataUpdateInfo.getCol();
      int row = cellDataUpdateInfo.getRow();
      Object newVal = cellDataUpdateInfo.getVal();
      CacheCell cell = dataSource.getCell(row, col);
      // Edits aimed at a position the data source holds no cell for are logged and dropped, so
      // they never reach the totals.
      if (Objects.isNull(cell)) {
        logger.info("row:{},col:{},CacheCell is null", row, col);
      } else {
        // The old value defaults to the cell's cached value, read before anything below overwrites
        // it; a caller-supplied old value takes priority. The totals logic later uses this old
        // value, so it must be the one from before this edit.
        CellDataUpdateInfo updateInfo = new CellDataUpdateInfo(row, col, newVal, cell.getValue());
        if (Objects.nonNull(cellDataUpdateInfo.getOldVal())) {
          updateInfo.setOldVal(cellDataUpdateInfo.getOldVal());
        }
        finalUpdateInfoList.add(updateInfo);
        CellTypeEnum cellType = cell.getCellType();
        if (cellType == CellTypeEnum.AMOUNT) {
          if (enableDAG) {
            // The new value must be in the cell before updateData runs so dependent formulas read
            // it; each returned cell other than the edited one is queued with its computed value.
            cell.setValue(newVal);
            List<CacheCell> cacheCells = formulaManager.updateData(cell, dataSource);
            if (CollectionUtils.isNotEmpty(cacheCells)) {
              for (CacheCell calcVal : cacheCells) {
                if (calcVal.getRow() != cell.getRow() || calcVal.getCol() != cell.getCol()) {
                  finalUpdateInfoList.add(new CellDataUpdateInfo(calcVal.getRow(), calcVal.getCol(), calcVal.getValue()));
                }
              }
            }
          }
        } else if (CellTypeEnum.MUTITYPEWIDGET == cellType) {
          // For a multi-type widget, the column's first calculation value gives its dimension and
          // the matching template column gives the detail type; only a counterparty-type column
          // does more. findFirst().get() throws NoSuchElementException when no template column
          // matches.
          ReportCalcVal currColCalVal = colDimTree.getDimCalcValList(col, 0).get(0);
          Long dimensionId = currColCalVal.getDimensionId();
          List<TemplateDim> colDimList = template.getColDimList();
          TemplateDim templateDim = colDimList.stream().filter(item -> item.getDimensionId().equals(dimensionId)).findFirst().get();
          DetailDimType detailDimType = templateDim.getDetailDimType();
          if (DetailDimType.CONNTERPARTY_TYPE == detailDimType) {
            TemplateDim targetDim = colDimList.stream()
                    .filter(item -> DetailDimType.COUNTERPARTY_NAME == item.getDetailDimType()).findFirst().get();
            // The counterparty-name column is found among the column tree's leaves; its cell in
            // the same row takes the new value as widget value, and a null update is queued so
            // updateCalcValData clears its value and display text.
            ReportCalcVal targetReportCalVal = colDimTree.getLeafList().stream()
                    .map(ReportCalcValTreeNode::getCalcVal)
                    .filter(item -> item.getDimensionId().equals(targetDim.getDimensionId())).findFirst().get();
            int targetCol = targetReportCalVal.getCol();
            CacheCell targetCellCalVal = dataSource.getCell(row, targetCol);
            targetCellCalVal.setWidgetValue(newVal);
            finalUpdateInfoList.add(new CellDataUpdateInfo(row, targetCol, null, null));
          }
        }
      }
    }
    // Writes every queued value into its cell and records the cell as updated; a queued position
    // with no cell throws KDBizException here.
    finalUpdateInfoList.forEach(cellDataUpdateInfo -> this.updateCalcValData(cellDataUpdateInfo, dataSource));
    List<Cell> finalUpdateDataList = this.getNeedUpdateValList();
    // The provider is built from all cells updated so far, so base data for each F7 cell in the
    // loop can be resolved through it.
    ReportBaseDataByCacheCellProvider reportBaseDataProvider = new ReportBaseDataByCacheCellProvider(finalUpdateDataList.stream()
            .map(o -> (CacheCell) o).collect(Collectors.toList()));
    for (Object reportCalcVal : finalUpdateDataList) {
      CacheCell cell = (CacheCell) reportCalcVal;
      Object value = cell.getValue();
      CellTypeEnum cellType = cell.getCellType();
      // F7 cells need both a widget value and a numeric id in the value; the base data's name
      // becomes the display text, and an edit on the subject column may also rewrite the adjacent
      // flow column.
      if (CellTypeEnum.F7WIDGET == cellType) {
        Object widgetValue = cell.getWidgetValue();
        if (widgetValue != null && value != null) {
          DynamicObject baseData = reportBaseDataProvider.getBaseData(widgetValue.toString(), Long.valueOf(value.toString()));
          if (baseData != null) {
            cell.setDisplayValue(baseData.getString("name"));
            interactUpdateSubjectFlowColIfNeed(subjectCol4UpdateFlowCol, cell.getRow(), cell.getCol(), dataSource, baseData);
          }
        }
      } else if (CellTypeEnum.MUTITYPEWIDGET == cellType) {
        // The column's value type holds a label-to-stored-value map; the display text becomes the
        // label whose value equals the cell value, the last match winning if several do. With no
        // match the display text stays as updateCalcValData wrote it.
        ReportCalcVal currColCalVal = colDimTree.getDimCalcValList(cell.getCol(), 0).get(0);
        Map<String, String> bdValue = (Map) currColCalVal.getValueType().getValue();
        Iterator<Map.Entry<String, String>> next = bdValue.entrySet().iterator();
        while (next.hasNext()) {
          Map.Entry<String, String> next1 = next.next();
          if (next1.getValue().equals(cell.getValue())) {
            cell.setDisplayValue(next1.getKey());
          }
        }
      }
    }

    // Totals come last because they read the cell values written above and the old values kept in
    // each update info.
    this.updateTotalRows(dataSource, finalUpdateInfoList);
  }

  /**
   * Adjusts the summary rows for edits already written into the cells; only row, column and new
   * value are copied from each entry, and the list must not be null.
   */
  @Override
  public void updateTotalRows(List<CellDataUpdateInfo> updateInfoList, CellDataSource dataSource) {
    List<CellDataUpdateInfo> finalUpdateInfoList = new ArrayList(updateInfoList.size());
    for (CellDataUpdateInfo cellDataUpdateInfo : updateInfoList) {
      finalUpdateInfoList.add(new CellDataUpdateInfo(cellDataUpdateInfo.getRow(), cellDataUpdateInfo.getCol(), cellDataUpdateInfo.getVal()));
    }
    this.updateTotalRows(dataSource, finalUpdateInfoList);
  }

  /**
   * Zeroes value and display of every summary amount cell at or above the last total row and
   * records them as updated. The last total row is the data start row plus the total-row count
   * minus one; for example start row 4 and 3 total rows give rows up to 6. The start row depends
   * on whether the template's periods have a detail period.
   */
  @Override
  public void clearTotalRows(CellDataSource dataSource) {
    ReportTemplate reportTemplate = this.getReportTemplate();
    FundPlanSystem fundPlanSystem = this.getSystem();
    boolean hasDetailPeriod = this.hasDetailPeriodByReportTemplate(fundPlanSystem, reportTemplate);
    int totalRow = reportTemplate.getDataStartRow(hasDetailPeriod) + reportTemplate.getTotalRow() - 1;
    List<CacheCell> summaryCells = dataSource.getAllCell().stream()
            .filter(CacheCell::isSummary).filter(item -> item.getCellType() == CellTypeEnum.AMOUNT)
            .filter(item -> NumberUtils.lessEqualsThan(item.getRow(), totalRow)).collect(Collectors.toList());
    // Nothing is recorded when no summary amount cell lies in that range.
    if (CollectionUtils.isEmpty(summaryCells)) {
      return;
    }
    summaryCells.forEach(item -> {
      item.setValue(BigDecimal.ZERO);
      item.setDisplayValue(BigDecimal.ZERO);
    });
    this.getLastUpdatedValList().addAll(summaryCells);
  }

  /**
   * 集合更新信息更新所有的合计行
   *
   * @param dataSource
   * @param finalUpdateInfoList 集合更新信息
   */
  private void updateTotalRows(CellDataSource dataSource, List<CellDataUpdateInfo> finalUpdateInfoList) {
    ReportTemplate reportTemplate = this.getReportTemplate();
    // Columns of extra-field detail dimensions that are not themselves total rows; edits there are
    // filtered out and never change the totals.
    Set<Long> dimIdSet = reportTemplate.getColDimList().stream()
            .filter(item -> item.isDetailDim() && item.getDetailDimType().isExtraField())
            .filter(item -> !item.isTotalRow())
            .map(TemplateDim::getDimensionId).collect(Collectors.toSet());
    List<ReportCalcValTreeNode> leafList = dataSource.getMeta().getColDimTree().getLeafList();
    Set<Integer> extraCustomAmountColumnColSet = leafList.stream()
            .filter(item -> dimIdSet.contains(item.getCalcVal().getDimensionId()))
            .map(ReportCalcValTreeNode::getCol).collect(Collectors.toSet());
    // Little-summary columns are recomputed by the formula manager at the end instead of being
    // adjusted incrementally.
    Set<Integer> littleSummaryColSet = leafList.stream()
            .filter(ReportCalcValTreeNode::isLittleSummary).map(ReportCalcValTreeNode::getCol).collect(Collectors.toSet());
    int totalRow = reportTemplate.getTotalRow();
    // A template without total rows has nothing to adjust, and the limit below needs a positive
    // count.
    if (totalRow == 0) {
      return;
    }
    // Summary rows are the distinct rows holding summary cells, capped at totalRow in the data
    // source's cell order; edits landing on them are ignored.
    Set<Integer> unDataRowSet = dataSource.getAllCell().stream()
            .filter(CacheCell::isSummary).map(CacheCell::getRow).distinct().limit(totalRow).collect(Collectors.toSet());
    finalUpdateInfoList = this.filterUpdateInfo(finalUpdateInfoList, extraCustomAmountColumnColSet, littleSummaryColSet, unDataRowSet);
    if (CollectionUtils.isEmpty(finalUpdateInfoList)) { // all filtered
      return;
    }
    // Old values keyed as row_col; a duplicate position keeps the first entry.
    Map<String, Object> oldCellValueMap = finalUpdateInfoList.stream()
            .filter(item -> Objects.nonNull(item.getOldVal()))
            .collect(Collectors.toMap(k -> k.getRow() + "_" + k.getCol(), CellDataUpdateInfo::getOldVal, (a, b) -> a));
    ReportCalcTree colDimTree = dataSource.getMeta().getColDimTree();
    Optional<TemplateDim> currencyOptional = this.getReportTemplate().getColDimList().stream()
            .filter(templateDim -> templateDim.getDimType() == DimensionType.CURRENCY)
            .findFirst();
    Long currencyDimId = currencyOptional.map(TemplateDim::getDimensionId).orElse(null);
    // Whether currency members are spread over separate columns; false when the template has no
    // currency column dimension.
    boolean currencyExpend = currencyOptional.map(TemplateDim::isExpand).orElse(Boolean.FALSE);
    Set<Integer> updateRowSet = finalUpdateInfoList.stream().map(CellDataUpdateInfo::getRow).collect(Collectors.toSet());
    // Values in virtual columns make up the dimension key that links a data row to its summary
    // row.
    Set<Integer> virtualCol = colDimTree.getLeafList().stream()
            .filter(item -> item.getCalcVal().isVirtualCell())
            .map(ReportCalcValTreeNode::getCol)
            .collect(Collectors.toSet());
    Set<Integer> currencyColSet = getCurrencyColSet(colDimTree, currencyOptional, currencyDimId, currencyExpend);
    // An amount column is any column holding at least one amount cell in any row.
    Set<Integer> amountColSet = dataSource.getAllCell().stream().filter(item ->
            item.getCellType() == CellTypeEnum.AMOUNT).map(CacheCell::getCol).collect(Collectors.toSet());
    Set<Integer> updateAmountColSet = finalUpdateInfoList.stream()
            .map(CellDataUpdateInfo::getCol).filter(amountColSet::contains).collect(Collectors.toSet());
    // When no remaining edit touches an amount, currency or virtual column, the totals are left as
    // they are.
    boolean inUpdateRange = finalUpdateInfoList.stream()
            .map(CellDataUpdateInfo::getCol)
            .anyMatch(item -> amountColSet.contains(item) || currencyColSet.contains(item) || virtualCol.contains(item));
    if (!inUpdateRange) {
      // 没有修改金额、币种、维度, 无需更新合计行
      return;
    }
    List<CellDataUpdateInfo> totalColUpdateList = new ArrayList(16);
    // Maps each summary row's dimension key to its amount cells, using the same key layout as
    // isDimDel so a data row finds its summary row by key.
    Map<String, List<CacheCell>> summaryDimCellMap = getSummaryCellMap(dataSource, currencyExpend, virtualCol, currencyColSet, amountColSet, totalRow);
    Set<Map.Entry<Integer, List<CacheCell>>> updateRowEntrySet = dataSource.getAllCell().stream()
            .filter(cacheCell1 -> updateRowSet.contains(cacheCell1.getRow()))
            .collect(Collectors.groupingBy(CacheCell::getRow))
            .entrySet();
    // Every cell of the edited rows keyed as row_col; duplicates keep the first.
    Map<String, CacheCell> amountCellRowMap = updateRowEntrySet.stream().map(Map.Entry::getValue)
            .flatMap(Collection::stream)
            .collect(Collectors.toMap(k -> k.getRow() + "_" + k.getCol(), Function.identity(), (a, b) -> a));

    // Keys of summary rows that actually changed; the net-flow recalculation uses them to find the
    // affected inflow and outflow rows.
    Set<String> editFlowTotalRowKeySet = Sets.newHashSetWithExpectedSize(8);
    for (Map.Entry<Integer, List<CacheCell>> entry : updateRowEntrySet) {
      StringBuilder keyBuilder = new StringBuilder(), oldKeyBuilder = new StringBuilder();
      Integer row = entry.getKey();
      // isDimDel fills keyBuilder with the row's current key and oldKeyBuilder with the key before
      // the edit, and reports whether a key cell is now empty.
      boolean dimDel = isDimDel(dataSource, oldCellValueMap, currencyExpend, virtualCol, currencyColSet, amountColSet, keyBuilder, oldKeyBuilder, entry);
      // True when the old and new keys are equal, so the branch below runs only when the row moved
      // to another dimension key.
      boolean dimChange = StringUtils.equals(oldKeyBuilder.toString(), keyBuilder.toString());
      if (!dimChange) {
        // 维度修改, 原维度减掉 oldValue
        List<CacheCell> totalAmountCol = summaryDimCellMap.get(oldKeyBuilder.toString());
        List<CellDataUpdateInfo> infoList = dimChangeUpdateAmount(totalAmountCol, oldCellValueMap, amountCellRowMap, row);
        totalColUpdateList.addAll(infoList);
        if (CollectionUtils.isNotEmpty(infoList)) {
          editFlowTotalRowKeySet.add(oldKeyBuilder.toString());
        }
      }
      List<CacheCell> totalAmountCol = summaryDimCellMap.get(keyBuilder.toString());
      // A row whose key matches no summary row adds to no total.
      if (CollectionUtils.isEmpty(totalAmountCol)) {
        continue;
      }
      // When a key cell was emptied, the row's amounts are subtracted from the matching summary
      // row instead of added.
      if (dimDel) {
        List<CellDataUpdateInfo> infos = clearAmount(updateAmountColSet, amountCellRowMap, row, totalAmountCol);
        totalColUpdateList.addAll(infos);
        if (CollectionUtils.isNotEmpty(infos)) {
          editFlowTotalRowKeySet.add(keyBuilder.toString());
        }
        continue;
      }

      // Only amount columns edited in this row are adjusted; if none were edited, as in a key-only
      // change, updateAmount walks every amount column of the summary row.
      Set<Integer> rowUpdateAmountColSet = finalUpdateInfoList.stream()
              .filter(item -> Objects.equals(item.getRow(), row))
              .map(CellDataUpdateInfo::getCol).filter(amountColSet::contains).collect(Collectors.toSet());
      List<CellDataUpdateInfo> infos = updateAmount(oldCellValueMap, rowUpdateAmountColSet, amountCellRowMap, row, totalAmountCol);
      totalColUpdateList.addAll(infos);
      if (CollectionUtils.isNotEmpty(infos)) {
        editFlowTotalRowKeySet.add(keyBuilder.toString());
      }
    }

    // Runs after all inflow and outflow totals are adjusted, because the net-flow totals are
    // recomputed from them.
    totalColUpdateList.addAll(calNetFlowTotalRowUpdateInfoIfNeed( summaryDimCellMap, editFlowTotalRowKeySet));

    // little summary col
    List<CacheCell> summaryOfLittle = dataSource.getAllCell().stream()
            .filter(item -> unDataRowSet.contains(item.getRow()))
            .filter(item -> littleSummaryColSet.contains(item.getCol())).collect(Collectors.toList());
    // Each little-summary cell on a summary row goes through the formula manager, and every cell
    // it returns is queued.
    IFormulaManagerV2 formulaManager = this.repository.getFormulaManager();
    for (CacheCell cacheCell : summaryOfLittle) {
      List<CacheCell> cacheCells = formulaManager.updateData(cacheCell, dataSource);
      if (CollectionUtils.isNotEmpty(cacheCells)) {
        for (CacheCell calcVal : cacheCells) {
          totalColUpdateList.add(new CellDataUpdateInfo(calcVal.getRow(), calcVal.getCol(), calcVal.getValue()));
        }
      }
    }
    // All total adjustments are written into the cells and recorded as updated in one pass at the
    // end.
    totalColUpdateList.forEach(cellDataUpdateInfo -> this.updateCalcValData(cellDataUpdateInfo, dataSource));
  }

  /**
   * Keeps only edits that can change a total: not on a summary row, not in an extra-field or
   * little-summary column, and with a numeric change. Non-numeric values count as zero, so an edit
   * from 100 to 100.00 is dropped, as is one between two non-numeric values.
   */
  private List<CellDataUpdateInfo> filterUpdateInfo(List<CellDataUpdateInfo> finalUpdateInfoList, Set<Integer> extraCustomAmountColumnColSet, Set<Integer> littleSummaryColSet, Set<Integer> unDataRowSet) {
    finalUpdateInfoList = finalUpdateInfoList.stream()
            .filter(item -> !unDataRowSet.contains(item.getRow()))
            .filter(item -> CollectionUtils.isEmpty(extraCustomAmountColumnColSet)
                    || !extraCustomAmountColumnColSet.contains(item.getCol()))
            .filter(item -> CollectionUtils.isEmpty(littleSummaryColSet)
                    || !littleSummaryColSet.contains(item.getCol()))
            .filter(item -> {
              if (Objects.isNull(item.getVal()) && Objects.isNull(item.getOldVal())) {
                return false;
              }
              BigDecimal newVal = NumberUtils.isNumber(item.getVal()) ? new BigDecimal(item.getVal().toString()) : BigDecimal.ZERO;
              BigDecimal oldVal = NumberUtils.isNumber(item.getOldVal()) ? new BigDecimal(item.getOldVal().toString()) : BigDecimal.ZERO;
              return newVal.compareTo(oldVal) != 0;
            }).collect(Collectors.toList());
    return finalUpdateInfoList;
  }

  /**
   * Builds the row's current and pre-edit keys into the given builders and returns true when a
   * virtual or currency cell of the row is empty. Virtual values are joined with '-', then the
   * currency value is appended when currency is not expanded, otherwise '-' plus each amount
   * column index. For example virtual values 3 and 7 with currency 1 give 3-7-1.
   */
  private boolean isDimDel(CellDataSource dataSource, Map<String, Object> oldCellValueMap, boolean currencyExpend, Set<Integer> virtualCol, Set<Integer> currencyColSet, Set<Integer> amountColSet, StringBuilder keyBuilder, StringBuilder oldKeyBuilder, Map.Entry<Integer, List<CacheCell>> entry) {
    Integer row = entry.getKey();
    List<CacheCell> rowCell = entry.getValue();

    boolean dimDel = false;
    for (Integer col : virtualCol) {
      Object value = null;
      CacheCell cell = dataSource.getCell(row, col);
      if (Objects.isNull(cell)) {
        continue;
      }
      if (Objects.nonNull(cell.getValue())) {
        value = cell.getValue();
        Object oldValue = oldCellValueMap.get(row + "_" + col);
        // The old key takes the supplied old value only when one was given and differs; otherwise
        // old and new keys share this part.
        if (Objects.nonNull(oldValue) && !Objects.equals(value, oldValue)) {
          oldKeyBuilder.append(oldValue).append("-");
        } else {
          oldKeyBuilder.append(value).append("-");
        }
      } else {
        Object oldValue = oldCellValueMap.get(row + "_" + col);
        oldKeyBuilder.append(oldValue).append("-");
        dimDel = true;
      }
      if (Objects.nonNull(value)) {
        keyBuilder.append(value).append("-");
      }
    }
    // Drops the trailing '-' left by the virtual-column loop so the key layout matches
    // getSummaryCellMap.
    if (keyBuilder.length() > 0) {
      keyBuilder.deleteCharAt(keyBuilder.length() - 1);
    }
    if (oldKeyBuilder.length() > 0) {
      oldKeyBuilder.deleteCharAt(oldKeyBuilder.length() - 1);
    }
    if (!currencyExpend && !CollectionUtils.isEmpty(currencyColSet)) {
      for (Integer col : currencyColSet) {
        Object value = null;
        CacheCell cell = dataSource.getCell(row, col);
        if (Objects.isNull(cell)) {
          continue;
        }
        if (Objects.nonNull(cell.getValue())) {
          value = cell.getValue();
          Object oldValue = oldCellValueMap.get(row + "_" + col);
          if (Objects.nonNull(oldValue) && value != oldValue ) {
            oldKeyBuilder.append("-").append(oldValue);
          } else {
            oldKeyBuilder.append("-").append(value);
          }
        } else {
          Object oldValue = oldCellValueMap.get(row + "_" + col);
          oldKeyBuilder.append("-").append(oldValue);
          dimDel = true;
        }
        if (Objects.nonNull(value)) {
          keyBuilder.append("-").append(value);
        }
      }
    } else {
      // With expanded or absent currency, the key ends with the indexes of the row's amount
      // columns, mirroring the summary-row key.
      List<CacheCell> currencyCell = rowCell.stream()
              .filter(i -> amountColSet.contains(i.getCol())).collect(Collectors.toList());
      for (CacheCell cacheCell : currencyCell) {
        keyBuilder.append("-").append(cacheCell.getCol());
        oldKeyBuilder.append("-").append(cacheCell.getCol());
      }
    }
    return dimDel;
  }

  /**
   * Subtracts the row's amount in the same column from each amount cell of the old-key summary
   * row. A null current amount falls back to the recorded old value, then to zero; a total of 500
   * and a row amount of 120 leave 380. The edited row must have a cell in each of those columns.
   */
  private List<CellDataUpdateInfo> dimChangeUpdateAmount(List<CacheCell> totalAmountCol, Map<String, Object> oldCellValueMap, Map<String, CacheCell> amountCellRowMap, Integer row) {
    List<CellDataUpdateInfo> totalColUpdateList = new ArrayList(0);
    if (!CollectionUtils.isEmpty(totalAmountCol)) {
      totalColUpdateList = new ArrayList(totalAmountCol.size());
      for (CacheCell cacheCell : totalAmountCol) {
        CacheCell amountCell = amountCellRowMap.get(row + "_" + cacheCell.getCol());
        Object totalAmount = amountCell.getValue();
        BigDecimal currVal = CommonUtils.getBigDecimalValue(cacheCell.getValue());
        if (Objects.isNull(totalAmount)) {
          totalAmount = oldCellValueMap.getOrDefault(row + "_" + cacheCell.getCol(), BigDecimal.ZERO);
        }
        BigDecimal newValue = currVal.subtract(new BigDecimal(totalAmount.toString()));
        cacheCell.setValue(newValue);
        totalColUpdateList.add(new CellDataUpdateInfo(cacheCell.getRow(), cacheCell.getCol(), cacheCell.getValue()));
      }
    }
    return totalColUpdateList;
  }

  /**
   * Subtracts the row's current amount from the summary row, limited to the edited amount columns
   * when there are any. Missing values count as zero, and a column is skipped when EmptyUtil
   * reports both the total and the row amount empty.
   */
  private List<CellDataUpdateInfo> clearAmount(Set<Integer> updateAmountColSet, Map<String, CacheCell> amountCellRowMap, Integer row, List<CacheCell> totalAmountCol) {
    List<CellDataUpdateInfo> totalColUpdateList;
    totalColUpdateList = new ArrayList(totalAmountCol.size());
    for (CacheCell cacheCell : totalAmountCol) {
      // 未修改对应金额列
      if (CollectionUtils.isNotEmpty(updateAmountColSet) && !updateAmountColSet.contains(cacheCell.getCol())) {
        continue;
      }
      CacheCell amountCell = amountCellRowMap.get(row + "_" + cacheCell.getCol());
      Object currVal = Optional.ofNullable(cacheCell.getValue()).orElse(BigDecimal.ZERO);
      Object totalAmount = Optional.ofNullable(amountCell.getValue()).orElse(BigDecimal.ZERO);
      if (EmptyUtil.isEmpty(currVal) && EmptyUtil.isEmpty(totalAmount)) {
        continue;
      }
      BigDecimal subtract = new BigDecimal(currVal.toString()).subtract(new BigDecimal(totalAmount.toString()));
      cacheCell.setValue(subtract);
      totalColUpdateList.add(new CellDataUpdateInfo(cacheCell.getRow(), cacheCell.getCol(), cacheCell.getValue()));
    }
    return totalColUpdateList;
  }

  /**
   * Adjusts each summary amount cell by the row's amount in the same column, limited to edited
   * amount columns when there are any. An empty total takes the row amount directly; with a
   * differing old value the total becomes total minus old plus new, e.g. 500 - 100 + 150 = 550;
   * with no old value the new amount is added, e.g. 500 + 80 = 580.
   */
  private List<CellDataUpdateInfo> updateAmount(Map<String, Object> oldCellValueMap, Set<Integer> updateAmountColSet, Map<String, CacheCell> amountCellRowMap, Integer row, List<CacheCell> totalAmountCol) {
    List<CellDataUpdateInfo> totalColUpdateList;
    totalColUpdateList = new ArrayList(totalAmountCol.size());
    for (CacheCell cacheCell : totalAmountCol) {
      // 未修改对应金额列
      if (CollectionUtils.isNotEmpty(updateAmountColSet) && !updateAmountColSet.contains(cacheCell.getCol())) {
        continue;
      }
      CacheCell amountCell = amountCellRowMap.get(row + "_" + cacheCell.getCol());
      Object currVal = Optional.ofNullable(cacheCell.getValue()).orElse(BigDecimal.ZERO);
      Object totalAmount = Optional.ofNullable(amountCell.getValue()).orElse(BigDecimal.ZERO);
      Object oldValue = oldCellValueMap.get(amountCell.getRow() + "_" + amountCell.getCol());
      // Nothing to do when total, new amount and old value are all empty.
      if (EmptyUtil.isEmpty(currVal) && EmptyUtil.isEmpty(totalAmount) && EmptyUtil.isEmpty(oldValue)) {
        continue;
      }
      if (EmptyUtil.isEmpty(currVal) && EmptyUtil.isNoEmpty(totalAmount)) {
        cacheCell.setValue(totalAmount);
      } else {
        // 旧值与新值不同时, 先减掉旧值再加上新值
        BigDecimal newValue = new BigDecimal(cacheCell.getValue().toString());
        if (Objects.nonNull(oldValue) && NumberUtils.notEquals(new BigDecimal(totalAmount.toString()), new BigDecimal(oldValue.toString()))) {
          newValue = newValue.subtract(new BigDecimal(oldValue.toString()))
                  .add(new BigDecimal(totalAmount.toString()));
        } else {
          newValue = newValue.add(new BigDecimal(totalAmount.toString()));
        }
        cacheCell.setValue(newValue);
      }
      totalColUpdateList.add(new CellDataUpdateInfo(cacheCell.getRow(), cacheCell.getCol(), cacheCell.getValue()));
    }
    return totalColUpdateList;
  }

  /**
   * Keys each summary row by its non-null virtual-column values joined with '-', then either the
   * value of its first currency cell (currency not expanded) or '-' and each amount column index.
   * The map value is that row's amount cells. Summary rows with equal keys overwrite each other,
   * and a non-expanded summary row without a currency cell makes get(0) throw.
   */
  private Map<String, List<CacheCell>> getSummaryCellMap(CellDataSource dataSource, boolean currencyExpend, Set<Integer> virtualCol, Set<Integer> currencyColSet, Set<Integer> amountColSet, int totalRow) {
    Map<String, List<CacheCell>> summaryDimCellMap = new HashMap(16);
    Set<Integer> summaryRowSet = dataSource.getAllCell().stream()
            .filter(CacheCell::isSummary).map(CacheCell::getRow).distinct().limit(totalRow).collect(Collectors.toSet());

    Map<Integer, List<CacheCell>> summaryCellMap = dataSource.getAllCell().stream()
            .filter(item -> summaryRowSet.contains(item.getRow()))
            .collect(Collectors.groupingBy(CacheCell::getRow));
    for (Map.Entry<Integer, List<CacheCell>> cellEntry : summaryCellMap.entrySet()) {
      List<CacheCell> cellList = cellEntry.getValue();
      String virtualColStr = cellList.stream().filter(i -> virtualCol.contains(i.getCol()))
              .map(CacheCell::getValue).filter(Objects::nonNull).map(Object::toString)
              .collect(Collectors.joining("-"));
      StringBuilder keyBuilder = new StringBuilder(virtualColStr);
      if (!currencyExpend && !CollectionUtils.isEmpty(currencyColSet)) {
        // 币种不展开时, key 中记录该合计行的币种值
        List<CacheCell> currencyCell = cellList.stream().filter(i -> currencyColSet.contains(i.getCol())).collect(Collectors.toList());
        CacheCell cacheCell = currencyCell.get(0);
        keyBuilder.append("-").append(cacheCell.getValue());
        List<CacheCell> amountCells = cellList.stream().filter(item -> amountColSet.contains(item.getCol())).collect(Collectors.toList());
        summaryDimCellMap.put(keyBuilder.toString(), amountCells);
      } else {
        List<CacheCell> currencyCell = cellList.stream().filter(i -> amountColSet.contains(i.getCol())).collect(Collectors.toList());
        for (CacheCell cacheCell : currencyCell) {
          keyBuilder.append("-").append(cacheCell.getCol());
        }
        summaryDimCellMap.put(keyBuilder.toString(), currencyCell);
      }
    }
    return summaryDimCellMap;
  }

  /**
   * With expanded currency, currency columns are leaves whose value is a Long inside the currency
   * dimension's member scope; otherwise they are the leaves of the currency dimension, and none
   * when there is no currency dimension.
   */
  private Set<Integer> getCurrencyColSet(ReportCalcTree colDimTree, Optional<TemplateDim> currencyOptional, Long currencyDimId, boolean currencyExpend) {
    Set<Integer> currencyColSet;
    if (currencyExpend) {
      Set<Long> currencyMemberScopeList = currencyOptional.map(item -> new HashSet<>(item.getMemberScope())).orElseGet(Sets::newHashSet);
      currencyColSet = colDimTree.getLeafList().stream()
              .filter(item -> {
                Object value = item.getCalcVal().getValue();
                return value instanceof Long && currencyMemberScopeList.contains(value);
              })
              .map(ReportCalcValTreeNode::getCol)
              .collect(Collectors.toSet());
    } else {
      currencyColSet = colDimTree.getLeafList().stream()
              .filter(item -> Objects.nonNull(currencyDimId) && Objects.equals(item.getCalcVal().getDimensionId(), currencyDimId))
              .map(ReportCalcValTreeNode::getCol).collect(Collectors.toSet());
    }
    return currencyColSet;
  }

  /**
   * 根据流入/流出合计行的修改, 重新计算净流额合计行
   * @param summaryDimCellMap 合计行单元格
   * @param editFlowTotalRowKeySet 修改后的影响合计行的key
   * @return 净流额合计行的更新信息
   */
  private List<CellDataUpdateInfo> calNetFlowTotalRowUpdateInfoIfNeed(Map<String, List<CacheCell>> summaryDimCellMap, Set<String> editFlowTotalRowKeySet) {
    // 包含净流额行 才需要计算更新该行值
    boolean nonExistNetFlowTotalRow = summaryDimCellMap.keySet().stream()
            .map(key -> key.split("-")[0])
            .noneMatch(virtualId -> Objects.equals(String.valueOf(FlowType.NETINFLOW.getVirtualId()), virtualId));
    // The first '-' part of a key is the first virtual-column value; only when some key starts
    // with the net-flow virtual id is there a net-flow total row to refresh.
    if (nonExistNetFlowTotalRow) {
      return new ArrayList<>(0);
    }

    // 筛选出 流入/流出楼层引起的合计行key, 映射到 净流额楼层引起的合计行key
    Set<String> waitEditNetInFlowKeySet = Sets.newHashSetWithExpectedSize(editFlowTotalRowKeySet.size() / 2);
    // Each changed inflow or outflow key is rewritten to the net-flow key with the same remaining
    // parts, so with IN, OUT and NET standing for the virtual ids, IN-5-1 and OUT-5-1 both give
    // NET-5-1 and that row is recomputed once.
    editFlowTotalRowKeySet.stream()
            .map(key -> key.split("-"))
            .filter(keyElementArray -> Objects.equals(keyElementArray[0], String.valueOf(FlowType.IN.getVirtualId()))
                    || Objects.equals(keyElementArray[0], String.valueOf(FlowType.OUT.getVirtualId())))
            .forEach(keyElementArray -> {
              keyElementArray[0] = String.valueOf(FlowType.NETINFLOW.getVirtualId());
              String netInFlowKey = String.join("-", keyElementArray);
              waitEditNetInFlowKeySet.add(netInFlowKey);
            });

    // 开始计算更新 净流额楼层合计值
    List<CellDataUpdateInfo> netFlowTotalRowUpdateInfoList = new LinkedList<>();
    final List<FlowType> inOutFlowTypeList = Arrays.asList(FlowType.IN, FlowType.OUT);
    Predicate<CacheCell> summaryAmtCacheCellPredicate = cacheCell -> Objects.nonNull(cacheCell) && cacheCell.isSummary()
            && cacheCell.getCellType() == CellTypeEnum.AMOUNT;
    // summaryDimCellMap has to hold each collected net-flow key and its inflow and outflow
    // counterparts; a missing one throws NullPointerException on stream().
    for (String netInFlowKey : waitEditNetInFlowKeySet) {
      List<CacheCell> netFlowRowCacheCellList = summaryDimCellMap.get(netInFlowKey);
      netFlowRowCacheCellList = netFlowRowCacheCellList.stream()
              .filter(summaryAmtCacheCellPredicate)
              .collect(Collectors.toList());
      String[] keyElementArray = netInFlowKey.split("-");
      for (CacheCell netFlowRowCacheCell : netFlowRowCacheCellList) {
        // 遍历净流额楼层相应的 流入行, 流出行, 累加结果, 计算最终值
        BigDecimal netFlowTotalAmt = BigDecimal.ZERO;
        for (FlowType flowType : inOutFlowTypeList) {
          // The same array is reused for both flow types; only its first part is overwritten, so
          // the rest of the key stays that of the net-flow row.
          keyElementArray[0] = String.valueOf(flowType.getVirtualId());
          String inOutFlowKey = String.join("-", keyElementArray);
          List<CacheCell> inOutFlowRowCacheCellList = summaryDimCellMap.get(inOutFlowKey);
          // 过滤合计金额
          List<CacheCell> sameColInOutFlowRowCacheCellList = inOutFlowRowCacheCellList.stream()
                  // 相同列
                  .filter(item -> item.getCol() == netFlowRowCacheCell.getCol())
                  // 合计金额单元格
                  .filter(summaryAmtCacheCellPredicate)
                  .collect(Collectors.toList());
          BigDecimal currFlowTotalAmt = BigDecimal.ZERO;
          for (CacheCell cacheCell : sameColInOutFlowRowCacheCellList) {
            BigDecimal val = new BigDecimal(cacheCell.getValue().toString());
            currFlowTotalAmt = currFlowTotalAmt.add(val);
          }
          // 净流额实际为流入和流出的差值, 因此流出楼层的合计值需取反
          currFlowTotalAmt = flowType == FlowType.OUT ? currFlowTotalAmt.negate() : currFlowTotalAmt;
          netFlowTotalAmt = netFlowTotalAmt.add(currFlowTotalAmt);
        }
        // Inflow 800 and outflow 300 in this column give 500; the value and plain-string display
        // are set here and also queued, so the caller writes them again through updateCalcValData.
        netFlowRowCacheCell.setValue(netFlowTotalAmt);
        netFlowRowCacheCell.setDisplayValue(netFlowTotalAmt.toPlainString());
        netFlowTotalRowUpdateInfoList.add(
                new CellDataUpdateInfo(netFlowRowCacheCell.getRow(), netFlowRowCacheCell.getCol(), netFlowTotalAmt)
        );
      }
    }
    return netFlowTotalRowUpdateInfoList;
  }

  @Override
  public ReportTemplate getReportTemplate() {
    return this.repository.getReportTemplate();
  }

  @Override
  public FundPlanSystem getSystem() {
    return this.repository.getSystem();
  }

  /**
   * Casts to ReportPlanRepositoryV2, so another repository implementation set through
   * setRepository throws ClassCastException here and in getPageId.
   */
  @Override
  public Long getReportId() {
    return ((ReportPlanRepositoryV2) this.repository).getReportId();
  }

  @Override
  public String getPageId() {
    return ((ReportPlanRepositoryV2) this.repository).getPageId();
  }

  /**
   * Wraps one update and follows the same path as updateCellData, including the template check for
   * formula propagation.
   */
  @Override
  public void updateSingleCellData(CellDataUpdateInfo updateInfo, CellDataSource dataSource) {
    List<CellDataUpdateInfo> updateInfoList = Collections.singletonList(updateInfo);
    this.updateCellData(updateInfoList, dataSource);
  }

  /**
   * Returns a copy, so callers can change it without touching the accumulated set.
   */
  @Override
  public List<Cell> getNeedUpdateValList() {
    return new ArrayList(this.getLastUpdatedValList());
  }

  /**
   * Hands the whole data source and the repository's system to the receiver.
   */
  @Override
  public void reverseDataToReportDataReceiver(CellDataSource cellDataSource, ISpreadDataReceiver receiver) {
    FundPlanSystem system = this.repository.getSystem();
    receiver.receiveReportData(system, cellDataSource);
  }

  @Override
  public void setCacheService(IFpmPageCacheService cacheService) {
    this.repository.setCacheService(cacheService);
  }

  @Override
  public ReportCalcModel getCurrCalcModel() {
    return this.currCalcModel;
  }

  @Override
  public void setCurrCalcModel(ReportCalcModel calcModel) {
    this.currCalcModel = calcModel;
  }

  /**
   * Replaces the stored formula manager with one built from the current calculation model, without
   * the visitAllNode flag; call after setCurrCalcModel so later edits use the new model.
   */
  @Override
  public void updateFormulaManager() {
    DAGFormulaManagerV2 dagFormulaManager = new DAGFormulaManagerV2(this.getCurrCalcModel());
    this.repository.saveFormulaManger(dagFormulaManager);
  }

  /**
   * Writes one update into its cell and records it. Amount cells get a BigDecimal parsed from the
   * value's text, so non-numeric text throws NumberFormatException, and show the same number;
   * dates display as yyyy-MM-dd; other values are stored as given with their text as display.
   */
  private void updateCalcValData(CellDataUpdateInfo updateInfo, CellDataSource dataSource) {
    CacheCell cell = dataSource.getCell(updateInfo.getRow(), updateInfo.getCol());
    if (cell == null) {
      throw new KDBizException(String.format(ResManager.loadKDString("编辑的单元格不存在，row:%1$s,col:%2$s", "ReportDataManagerV2_0", "tmc-fpm-business", new Object[0]), updateInfo.getRow(), updateInfo.getCol()));
    } else {
      Object displayVal = updateInfo.getVal() == null ? null : updateInfo.getVal().toString();
      CellTypeEnum cellType = cell.getCellType();
      if (cellType == CellTypeEnum.AMOUNT) {
        Object data = updateInfo.getVal() == null ? null : new BigDecimal(updateInfo.getVal().toString());
        displayVal = data;
        cell.setPropValue("value", data);
      } else {
        if (updateInfo.getVal() != null && updateInfo.getVal() instanceof Date) {
          Date date = (Date) updateInfo.getVal();
          displayVal = DateUtils.formatString(date, "yyyy-MM-dd");
          cell.setValue(updateInfo.getVal());
        }

        cell.setValue(updateInfo.getVal());
      }

      // An F7 cell whose display text is empty or "0" is cleared in both value and display.
      if (cellType == CellTypeEnum.F7WIDGET && (EmptyUtil.isEmpty(displayVal) || "0".equals(displayVal))) {
        cell.setDisplayValue("");
        cell.setValue(null);
      } else {
        cell.setDisplayValue(displayVal);
      }

      this.getLastUpdatedValList().add(cell);
    }
  }

  public IReportPlanRepositoryV2 getRepository() {
    return this.repository;
  }

  public void setRepository(IReportPlanRepositoryV2 repository) {
    this.repository = repository;
  }

  /**
   * Creates the set on first use; being transient, the field is null after deserialization and
   * this getter restores it.
   */
  public Set<Cell> getLastUpdatedValList() {
    this.lastUpdatedValList = this.lastUpdatedValList == null ? new HashSet() : this.lastUpdatedValList;
    return this.lastUpdatedValList;
  }

  /**
   * 如果需要 更新科目楼层对类型楼层的影响
   *
   * @param subjectCol4UpdateFlowCol 科目列, 小于0 表示不需要该判断更新
   * @param currSubjectRow           修改行
   * @param currSubjectCol           修改列
   * @param dataSource               数据源
   * @param subjectBaseData          科目基础资料
   */
  private void interactUpdateSubjectFlowColIfNeed(int subjectCol4UpdateFlowCol, int currSubjectRow, int currSubjectCol,
                                                  CellDataSource dataSource, DynamicObject subjectBaseData) {
    // Acts only on edits to the configured subject column. The flow column is the next one; its
    // value becomes the FlowType virtual id whose number equals the subject's flow property and
    // its display the matching FlowEnum name, or empty. A null flow clears the value; a flow with
    // no matching FlowType makes get() throw.
    if (subjectCol4UpdateFlowCol < 0
            || currSubjectCol != subjectCol4UpdateFlowCol
            || Objects.isNull(subjectBaseData)) {
      return;
    }
    CacheCell cell = dataSource.getCell(currSubjectRow, currSubjectCol + 1);
    String newFlowTypeVal = subjectBaseData.getString("flow");
    Optional<String> displayValOpt = Arrays.stream(FlowEnum.values())
            .filter(flowEnum -> Objects.equals(flowEnum.getValue(), newFlowTypeVal))
            .map(FlowEnum::getName).findAny();
    Object flowNewVal = Objects.isNull(newFlowTypeVal) ? null : Arrays.stream(FlowType.values())
            .filter(flowType -> Objects.equals(flowType.getNumber(), newFlowTypeVal))
            .map(FlowType::getVirtualId).findAny().get();
    cell.setValue(flowNewVal);
    cell.setDisplayValue(displayValOpt.orElse(""));
  }

  /**
   * 判断模板所用期间成员对应的报表周期类型中是否存在明细周期
   * @param fundPlanSystem 系统
   * @param reportTemplate 模板
   * @return 是否有明细时间
   */
  private boolean hasDetailPeriodByReportTemplate(FundPlanSystem fundPlanSystem, ReportTemplate reportTemplate) {
    // Collects the period members named in the template's period-dimension scopes, maps each to
    // its report period type through the system, and answers true if any has a detail period type.
    // Duplicate report period ids keep the first; a period type id missing from the system's list
    // leads to a NullPointerException.
    Map<Long, ReportPeriodType> reportPeriodTypeMap = fundPlanSystem.getReportTypeList()
            .stream().collect(Collectors.toMap(ReportPeriodType::getReportPeriodId, Function.identity(), (a, b) -> a));
    Dimension periodDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);
    Set<Long> periodIdSet = reportTemplate.getAllTemplateDim().stream()
            .filter(tpl -> Objects.equals(tpl.getDimensionId(), periodDim.getId()))
            .map(TemplateDim::getMemberScope).flatMap(Collection::stream).collect(Collectors.toSet());
    return periodDim.getAllDimMemberList(PeriodMember.class).stream()
            .filter(member -> periodIdSet.contains(member.getId()))
            .map(PeriodMember::getPeriodTypeId).map(reportPeriodTypeMap::get)
            .map(ReportPeriodType::getDetailPeriodType).anyMatch(Objects::nonNull);
  }
}
