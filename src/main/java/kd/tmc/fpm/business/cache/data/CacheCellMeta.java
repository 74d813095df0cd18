/*
 * Holds the layout and dimension data for one page of a cached calculation grid. This covers
 * property columns, row and column sizes and offsets, block counts, the two dimension trees, page
 * values and row filter results. It only stores what callers set, and getDataCnt is its one
 * derived value. Collections and trees are kept by reference, so changing a list or map returned
 * by a getter changes this object.
 */
package kd.tmc.fpm.business.cache.data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;

/**
 * Java serialization writes every field, so the trees, the value list, the map and the set are all
 * part of the serialized form.
 */
public class CacheCellMeta implements Serializable {

    /**
     * 属性列表，即报表数据模型表格设置的列
     */
    private List<String> propList;

    /**
     * 整个反算缓存集合中每一页缓存所在列的长度
     */
    private int colLen;

    /**
     * 整个反算缓存集合中每一页缓存所在行的长度
     */
    private int rowLen;

    /**
     * 整个反算缓存集合中偏移量
     */
    private int colOffSet;

    /**
     * 行偏移量
     */
    private int rowOffSet;

    /**
     * 当前页最大列
     */
    private int maxCol;

    /**
     * 当前页最大行
     */
    private int maxRow;

    /**
     * 块个数
     */
    private int blockCnt;

    /**
     * 每块的数据量
     */
    private int totalCnt;

    /**
     * DIM维度树
     */
    private ReportCalcTree colDimTree;

    /**
     * ACCOUNT树
     */
    private ReportCalcTree rowDimTree;

    /**
     * 业务维度列表
     */
    private List<ReportCalcVal> pageCalcValList;

    /**
     * 行维度过滤后的单元格行范围
     * key:行数 value:索引值（有且只有一个）
     */
    private Map<Integer,Set<Integer>> rowNonEmptyValMap;

    /**
     * 合计行集合 行过滤置false
     */
    private Set<Integer> hideRowSet;

    /**
     * Cell count of one page as colLen times rowLen; for example, 12 columns by 50 rows gives 600.
     * It does not read maxCol, maxRow, the offsets or totalCnt.
     */
    public int getDataCnt() {
        return this.colLen * this.rowLen;
    }

    public List<String> getPropList() {
        return propList;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show up here.
     */
    public void setPropList(List<String> propList) {
        this.propList = propList;
    }

    public int getColLen() {
        return colLen;
    }

    public void setColLen(int colLen) {
        this.colLen = colLen;
    }

    public int getRowLen() {
        return rowLen;
    }

    public void setRowLen(int rowLen) {
        this.rowLen = rowLen;
    }

    public int getColOffSet() {
        return colOffSet;
    }

    public void setColOffSet(int colOffSet) {
        this.colOffSet = colOffSet;
    }

    public int getRowOffSet() {
        return rowOffSet;
    }

    public void setRowOffSet(int rowOffSet) {
        this.rowOffSet = rowOffSet;
    }

    public int getBlockCnt() {
        return blockCnt;
    }

    public void setBlockCnt(int blockCnt) {
        this.blockCnt = blockCnt;
    }

    public int getMaxCol() {
        return maxCol;
    }

    public void setMaxCol(int maxCol) {
        this.maxCol = maxCol;
    }

    public int getMaxRow() {
        return maxRow;
    }

    public void setMaxRow(int maxRow) {
        this.maxRow = maxRow;
    }

    public int getTotalCnt() {
        return totalCnt;
    }

    /**
     * blockCnt and totalCnt are plain stored values; nothing here derives one from the other or
     * from the page sizes.
     */
    public void setTotalCnt(int totalCnt) {
        this.totalCnt = totalCnt;
    }

    public ReportCalcTree getColDimTree() {
        return colDimTree;
    }

    public void setColDimTree(ReportCalcTree colDimTree) {
        this.colDimTree = colDimTree;
    }

    public ReportCalcTree getRowDimTree() {
        return rowDimTree;
    }

    public void setRowDimTree(ReportCalcTree rowDimTree) {
        this.rowDimTree = rowDimTree;
    }

    public List<ReportCalcVal> getPageCalcValList() {
        return pageCalcValList;
    }

    public void setPageCalcValList(List<ReportCalcVal> pageCalcValList) {
        this.pageCalcValList = pageCalcValList;
    }

    public Map<Integer, Set<Integer>> getRowNonEmptyValMap() {
        return rowNonEmptyValMap;
    }

    /**
     * The map is stored as given. Per the field note each row maps to one index, and callers must
     * supply it that way because this setter checks nothing.
     */
    public void setRowNonEmptyValMap(Map<Integer, Set<Integer>> rowNonEmptyValMap) {
        this.rowNonEmptyValMap = rowNonEmptyValMap;
    }

    public Set<Integer> getHideRowSet() {
        return hideRowSet;
    }

    public void setHideRowSet(Set<Integer> hideRowSet) {
        this.hideRowSet = hideRowSet;
    }
}
