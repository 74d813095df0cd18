/*
 * Models a report sheet as cells grouped by role (page, column-dimension, row-dimension, data and
 * extension cells), together with row and column trees that turn a sheet position into dimension
 * members. getDimensionInfo and getDimensionInfoWithVirtual combine the page dimension cells with
 * the members found through the trees for a column and row. They use a row-and-column grid when
 * both trees exist and a column-only walk over a detail table's rows otherwise. getReportCalcVal
 * finds the cell at a coordinate by first deciding, from rowOffset, colOffset and the tree sizes,
 * which region it falls in. Data cells are also grouped by row in a lazily filled cache used by
 * the detail-table path.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

import org.apache.commons.collections.MapUtils;

/*
    ReportCalcModel 报表图纸领域模型
*/
public class ReportCalcModel implements Serializable {
    // 页维度单元数据列表
    private List<ReportCalcVal> pageDimValList = new ArrayList<>(4);
    // 列维度单元数据列表
    private List<ReportCalcVal> colDimValList = new ArrayList<>(4);
    // 行维度单元数据列表
    private List<ReportCalcVal> rowDimValList = new ArrayList<>(4);
    // 数据值单元数据列表
    private List<ReportCalcVal> dataValList = new ArrayList<>(512);
    // 扩展单元格列表
    private List<ReportCalcVal> extValList = new ArrayList<>(4);

    /**
     * Transient, so it is not serialized and is null after deserialization until set again.
     */
    private transient DimensionIndexTree indexTree;
    // 行树
    private ReportCalcTree rowTree;
    // 列树
    private ReportCalcTree colTree;

    // 数据区(不包含维度和取值单元格)的列偏移位置
    private int colOffset;
    // 数据区(不包含维度和取值单元格)的行偏移位置
    private int rowOffset;

    /**
     * Data cells grouped by row number, filled from dataValList on first use; it is not refreshed
     * when dataValList later changes unless it is replaced or emptied through its setter.
     */
    private Map<Integer, List<ReportCalcVal>> detailReportCalcValGroupByRow;

    /**
     * Needs both row and column trees and throws KDBizException otherwise; the result joins the
     * column, row and page dimensions in that order.
     */
    @Deprecated
    public DimensionInfoBean getFixedTemplateDimensionInfo(int col, int row) {
        DimensionInfoBean pageDimInfoBean = new DimensionInfoBean();
        for (ReportCalcVal reportCalcVal : pageDimValList) {
            pageDimInfoBean.getDimensionIdList().add(reportCalcVal.getDimensionId());
            pageDimInfoBean.getMemberIdList().add(reportCalcVal.getValue());
        }

        DimensionInfoBean colDimList = null;
        DimensionInfoBean rowDimList = null;
        if (colTree != null && rowTree != null) {
            colDimList = colTree.getDimInfoByLocation(col, colOffset);
            rowDimList = rowTree.getDimInfoByLocation(row, rowOffset);

            DimensionInfoBean dimensionInfoBean = DimensionInfoBean.concat(colDimList, rowDimList, pageDimInfoBean);
            return dimensionInfoBean;
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("通过行列号获取维度信息失败，对应的行或列树为空。[row=%1$s, col=%2$s]", "ReportCalcModel_0", "tmc-fpm-business", new Object[0]), row, col));
        }
    }

    /**
     * Returns a cell's dimensions with virtual column cells excluded, while
     * getDimensionInfoWithVirtual keeps them; only the column-only path looks at the virtual flag.
     */
    public DimensionInfoBean getDimensionInfo(int col, int row) {
        return getDimensionInfoBean(col, row, true);
    }

    public DimensionInfoBean getDimensionInfoWithVirtual(int col, int row) {
        return getDimensionInfoBean(col, row, false);
    }

    private DimensionInfoBean getDimensionInfoBean(int col, int row, boolean needFilterVirtual) {
        DimensionInfoBean dimensionInfoBean = null ;
        DimensionInfoBean pageDimInfoBean = new DimensionInfoBean();
        // Page dimension cells contribute their dimension id and value to every result, whatever
        // the cell position.
        for (ReportCalcVal reportCalcVal : pageDimValList) {
            pageDimInfoBean.getDimensionIdList().add(reportCalcVal.getDimensionId());
            pageDimInfoBean.getMemberIdList().add(reportCalcVal.getValue());
        }

        // With both trees, the column and row leaves at the given positions supply the members,
        // concatenated column first, then row, then page.
        if (colTree != null && rowTree != null) {
            DimensionInfoBean colDimList = colTree.getDimInfoByLocation(col, colOffset);
            DimensionInfoBean rowDimList = rowTree.getDimInfoByLocation(row,rowOffset);

            dimensionInfoBean = DimensionInfoBean.concat(colDimList, rowDimList, pageDimInfoBean);
        } else if (colTree != null) {   // 明细单表
            DimensionInfoBean colDimList = new DimensionInfoBean();

            List<ReportCalcValTreeNode> leafList = colTree.getLeafList();
            List<ReportCalcVal> reportCalcValByRow = getReportCalcValByRow(row);
            // Indexes this row's data cells by column; two cells with the same column in one row
            // make Collectors.toMap throw IllegalStateException.
            Map<Integer, ReportCalcVal> rowDataByColMap = reportCalcValByRow
                    .stream()
                    .collect(Collectors.toMap(ReportCalcVal::getCol, Function.identity()));
            // Top-level leaves are always walked, and deeper leaves only when the requested column
            // lies inside their col..endCol span; e.g. a leaf spanning columns 4 to 6 is used for
            // col 5 but not for col 7.
            for (ReportCalcValTreeNode node : leafList) {
                ReportCalcVal currLeafCalcVal = node.getCalcVal();

                // 非一级节点
                if (node.getParent() != null && node.getParent() != colTree.getRoot()) {
                    // 列号不在该单元格中
                    if (currLeafCalcVal.getCol() > col || currLeafCalcVal.getEndCol() < col) {
                        continue;
                    }
                }


                // Walks from the leaf up to the root, adding at most one dimension entry per node;
                // skip-value and remark nodes, and nodes with no data cell in this row, add
                // nothing. Entries are appended in this order, with no check for a dimension
                // already added through another leaf.
                while (node != null && node != colTree.getRoot()) {
                    // 仅维度字段有数据
                    if (node.isSkipVal() || node.isRemark()) {
                        node = node.getParent();
                        continue;
                    }
                    ReportCalcVal calcVal = node.getCalcVal();
                    Long dimensionId = calcVal.getDimensionId();
                    ReportCalcVal cell = rowDataByColMap.get(calcVal.getCol());
                    // 该列在当前行无数据时跳过
                    if (Objects.isNull(cell)) {
                        node = node.getParent();
                        continue;
                    }
                    Object value = cell.getValue();
                    // 是否合法当前列
                    boolean isDim = true;

                    // When a node's value equals its dimension id, the member comes from the row's
                    // data cell; otherwise the node carries its own member, which counts only if
                    // the requested column lies in the node's span.
                    if (!dimensionId.equals(calcVal.getValue())) {
                        if (calcVal.getCol() <= col && calcVal.getEndCol() >= col) {
                            value = calcVal.getValue();
                        } else {
                            isDim = false;
                        }
                    }

                    // Virtual cells are dropped only in the filtered variant.
                    if (needFilterVirtual) {
                        isDim = !calcVal.isVirtualCell() && isDim;
                    }

                    if (isDim) {
                        colDimList.getDimensionIdList().add(dimensionId);
                        colDimList.getMemberIdList().add(value);
                    }
                    node = node.getParent();
                }
            }

            dimensionInfoBean = DimensionInfoBean.concat(colDimList, pageDimInfoBean);

        } else {
            // With neither tree set, there is no way to map a position to dimensions.
            throw new KDBizException(ResManager.loadKDString("行列维信息异常","ReportCalcModel_1", "tmc-fpm-business", new Object[0]));
        }
        return dimensionInfoBean;
    }

    public ReportCalcVal getReportCalcVal(int col, int row) {
        ReportCalcVal calcVal = null;

        // The last data row and column come from the tree leaf counts when trees exist, e.g.
        // rowOffset 2 with 5 row leaves gives maxRow 6. Without a tree they are the largest row or
        // column among the data cells, which needs a non-empty dataValList, since Optional.get
        // throws otherwise.
        int maxRow = 0;
        if (rowTree != null) {
            maxRow = rowOffset + rowTree.getLeafList().size() - 1;
        } else {
            maxRow = this.dataValList.stream().max(Comparator.comparingInt(ReportCalcVal::getRow)).get().getRow();
        }

        int maxCol = 0;
        if (colTree != null) {
            maxCol = colOffset + colTree.getLeafList().size() - 1;
        } else {
            maxCol = this.dataValList.stream().max(Comparator.comparingInt(ReportCalcVal::getCol)).get().getCol();
        }

        // Region order matters: cells left of colOffset at or below rowOffset are looked up in
        // colDimValList, cells above rowOffset in rowDimValList, cells inside the data bounds in
        // dataValList, and everything else in extValList. Each lookup returns null when no cell
        // matches.
        if (0 <= col && col < colOffset && row >= rowOffset) {
            calcVal = this.colDimValList.stream().filter(o -> o.getCol() == col
                    && o.getRow() == row).findFirst().orElse(null);
        } else if (0 <= row && row < rowOffset) {
            calcVal = this.rowDimValList.stream().filter( o -> o.getCol() == col
                    && o.getRow() == row).findFirst().orElse(null);
        } else if (row >= rowOffset && row <= maxRow && col >= colOffset && col <= maxCol) {
            // 数据取值区域
            if (colTree != null && rowTree != null) {
                // Direct indexing relies on dataValList being a full row-major grid of colLen
                // cells per row; e.g. rowOffset 2, colOffset 1, 4 leaf columns and cell (col 3,
                // row 5) give (5-2)*4 + (3-1) = 14.
                int rowIdx = row - rowOffset;
                int colIdx = col - colOffset;
                int colLen = colTree.getLeafList().size();
                calcVal = this.dataValList.get(rowIdx * colLen + colIdx);
            } else {
                // Without both trees, data cells are found by a linear scan on the exact row and
                // column.
                calcVal = this.dataValList.stream()
                        .filter(o -> o.getCol() == col && o.getRow() == row).findFirst().orElse(null);
            }
        } else {
            calcVal = this.extValList.stream()
                    .filter(o -> o.getCol() == col && o.getRow() == row).findFirst().orElse(null);
        }
        return calcVal;
    }

    public List<ReportCalcVal> getReportCalcValByRow(int row) {
        // Groups on the first call and serves later calls from the cache. An empty dataValList
        // leaves the map empty, so grouping runs again on each call; rows without cells yield an
        // immutable empty list.
        if (MapUtils.isEmpty(this.detailReportCalcValGroupByRow)) {
            this.detailReportCalcValGroupByRow= this.dataValList
                    .stream()
                    .collect(Collectors.groupingBy(ReportCalcVal::getRow));
        }
        return this.detailReportCalcValGroupByRow.getOrDefault(row, Collections.emptyList());
    }

    /**
     * Fills the same row cache eagerly so that later getReportCalcValByRow calls skip the
     * grouping; it does nothing when the cache already holds entries.
     */
    public void initDetailReportCalcValGroupMap() {
        if (MapUtils.isEmpty(this.detailReportCalcValGroupByRow)) {
            this.detailReportCalcValGroupByRow= this.dataValList
                    .stream()
                    .collect(Collectors.groupingBy(ReportCalcVal::getRow));
        }
    }

    public List<ReportCalcVal> getPageDimValList() {
        return pageDimValList;
    }

    public void setPageDimValList(List<ReportCalcVal> pageDimValList) {
        this.pageDimValList = pageDimValList;
    }

    public List<ReportCalcVal> getColDimValList() {
        return colDimValList;
    }

    public void setColDimValList(List<ReportCalcVal> colDimValList) {
        this.colDimValList = colDimValList;
    }

    public List<ReportCalcVal> getRowDimValList() {
        return rowDimValList;
    }

    public void setRowDimValList(List<ReportCalcVal> rowDimValList) {
        this.rowDimValList = rowDimValList;
    }

    public List<ReportCalcVal> getDataValList() {
        return dataValList;
    }

    public void setDataValList(List<ReportCalcVal> dataValList) {
        this.dataValList = dataValList;
    }

    public List<ReportCalcVal> getExtValList() {
        return extValList;
    }

    public void setExtValList(List<ReportCalcVal> extValList) {
        this.extValList = extValList;
    }

    public DimensionIndexTree getIndexTree() {
        return indexTree;
    }

    public void setIndexTree(DimensionIndexTree indexTree) {
        this.indexTree = indexTree;
    }

    public int getColOffset() {
        return colOffset;
    }

    public void setColOffset(int colOffset) {
        this.colOffset = colOffset;
    }

    public int getRowOffset() {
        return rowOffset;
    }

    public void setRowOffset(int rowOffset) {
        this.rowOffset = rowOffset;
    }

    public ReportCalcTree getRowTree() {
        return rowTree;
    }

    public void setRowTree(ReportCalcTree rowTree) {
        this.rowTree = rowTree;
    }

    public ReportCalcTree getColTree() {
        return colTree;
    }

    public void setColTree(ReportCalcTree colTree) {
        this.colTree = colTree;
    }

    public Map<Integer, List<ReportCalcVal>> getDetailReportCalcValGroupByRow() {
        return detailReportCalcValGroupByRow;
    }

    public void setDetailReportCalcValGroupByRow(Map<Integer, List<ReportCalcVal>> detailReportCalcValGroupByRow) {
        this.detailReportCalcValGroupByRow = detailReportCalcValGroupByRow;
    }
}
