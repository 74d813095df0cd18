/*
 * Keeps a rectangular range of spreadsheet cells in a page cache as three stored parts: a meta
 * record, up to five serialized data blocks and a dirty bit set, which are read back lazily.
 * saveAll sorts the cells and builds the meta: bounds, the non-empty data columns of each row,
 * hidden rows and dimension trees. It then slices the dense row-major grid into blocks, with null
 * fillers for gaps, and writes meta, blocks and dirty set. Later calls turn a row and column into
 * a data index and then a block index, loading the block on first use. updateCell marks dirty bits
 * before rewriting blocks; the clear methods reset the bits in the page cache and, for
 * clearAllDirtySet, in the distributed value too.
 */
package kd.tmc.fpm.business.cache.data;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.cache.serialize.CacheBlockSerializer;
import kd.tmc.fpm.business.cache.serialize.DirtySetSerializer;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.widget.core.Cell;

public class CellDataSource {

    private static final Log logger = LogFactory.getLog(CellDataSource.class);
    /**
     * Page cache that holds every stored part; all reads and writes of meta, blocks, dirty bits
     * and the delete list go through it.
     */
    private IFpmPageCacheService cache;

    /**
     * In-memory blocks indexed by block number; a null entry means the block has not been loaded
     * yet, and getCacheBlock then fetches it from the cache.
     */
    private List<CacheBlock> cacheList;

    /**
     * One bit per data index; a set bit marks a cell changed since the last clear. Loaded lazily
     * by getDirtySet.
     */
    private BitSet dirtySet;

    /**
     * Bounds and layout used by every index calculation; it must be present before getDataIndex is
     * called.
     */
    private CacheCellMeta meta;

    /**
     * Set only by checkInit, after which the meta is no longer reread from the cache by that
     * method.
     */
    private boolean isInit;

    /**
     * Upper limit on the block count; smaller grids get one block per data position.
     */
    private static final int MAX_BLOCK_CNT = 5;

    /**
     * Starts with no loaded blocks, so reads made before saveAll depend on data already in the
     * cache.
     */
    public CellDataSource(IFpmPageCacheService cache) {
        this.cache = cache;
        cacheList = new ArrayList<>(16);
    }

    /**
     * Deleted ids are kept as a JSON array under a fixed key; a missing or blank value yields a
     * new empty list that the caller may modify.
     */
    public List<Long> getDeletedDataIdList() {
        String deleteListStr = cache.get("deleteList");
        List<Long> prevIdList = (deleteListStr == null || deleteListStr.trim().length() == 0) ? new ArrayList<>() :
                JSON.parseArray(deleteListStr, Long.class);
        return prevIdList;
    }

    /**
     * Appends to the stored list and writes it back, so duplicates are kept and the order follows
     * call order.
     */
    public void addDeletedDataIdList(List<Long> idList) {
        List<Long> prevIdList = getDeletedDataIdList();
        prevIdList.addAll(idList);
        cache.put("deleteList", JSON.toJSONString(prevIdList));
    }

    /**
     * Rebuilds and stores only the meta; blocks and the dirty set stay as they are, so if the cell
     * bounds change, stored block positions no longer line up with the new index math.
     */
    public void saveMeta(List<Cell> cellList, List<String> cachePropList, ReportCalcModel calcModel) {
        meta = buildMeta(cellList, cachePropList, calcModel);
        cacheMeta();
    }

    /**
     * Same as the four-argument form, with dirty marking enabled for cells whose isInitDirty flag
     * is set.
     */
    public void saveAll(List<Cell> cellList, List<String> cachePropList, ReportCalcModel calcModel) {
        saveAll(cellList, cachePropList, calcModel, Boolean.TRUE);
    }

    public void saveAll(List<Cell> cellList, List<String> cachePropList, ReportCalcModel calcModel,
            boolean isFillDirtySet) {
        // Copies the list so that sorting does not reorder the caller's list.
        cellList = new ArrayList<>(cellList);
        List<CacheCell> dirtyCellList = new ArrayList<>();
        // 1. 统计相关列/行信息，有用单元格范围，填充元数据信息
        cellList.sort(Comparator.comparingInt(Cell::getRow).thenComparingInt(Cell::getCol)); // 保证单元格按row & col有序
        meta = buildMeta(cellList, cachePropList, calcModel);
        cacheMeta();

        // 2. 创建数据缓存块，将单元格切分到数据缓存块中
        int blockCnt = meta.getBlockCnt();
        // Replaces any loaded blocks; the list position of each block is also the number used in
        // its cache key.
        cacheList = new ArrayList<>(blockCnt);

        CacheBlock block;
        int dataIndex = 0, blockSize;
        int zeroCnt = 0; // 为空位置块

        // Every block but the last gets dataCnt / blockCnt positions and the last takes the rest;
        // with 12 positions and 5 blocks that is 2, 2, 2, 2 and 4. getBlockIndex uses the same
        // division, so the two must stay in step.
        for (int i = 0; i < blockCnt; i++) {
            block = new CacheBlock();
            cacheList.add(block);

            // 计算该块应存放多少Cell
            if (i == blockCnt - 1) {
                // 最后一块，放剩下的所有
                blockSize = meta.getDataCnt() - dataIndex;
            } else {
                blockSize = meta.getDataCnt() / blockCnt;
            }
            block.setCellList(new ArrayList<>(blockSize));
            block.setStart(dataIndex);
            while (block.getCellList().size() < blockSize) {
                // zeroCnt counts filler slots already emitted, so dataIndex - zeroCnt is the next
                // unused sorted cell. With offsets 0, colLen 3 and cells (0,0) and (0,2), position
                // 0 stores (0,0), position 1 sees index 2 and adds null, and position 2 stores
                // (0,2).
                Cell cell = cellList.get(dataIndex - zeroCnt);
                int index = getDataIndex(cell.getRow(), cell.getCol());
                if (dataIndex < index) {
                    //空位置补位
                    block.getCellList().add(null);
                    zeroCnt++;
                } else {
                    CacheCell cacheCell = buildCacheCell(cell);
                    block.getCellList().add(cacheCell);
                    if (cell.isInitDirty()) {
                        // Row and column are set only on dirty cells because fillDirtySet reads
                        // them to find the bit.
                        cacheCell.setRow(cell.getRow());
                        cacheCell.setCol(cell.getCol());
                        dirtyCellList.add(cacheCell);
                    }
                }
                dataIndex++;
            }
            // End is inclusive: it is the last data index held by the block.
            block.setEnd(dataIndex - 1);
        }
        // 3. 保存单元格数据
        cacheData(cacheList);

        // 4. 初始化脏数据集合
        this.dirtySet = new BitSet(meta.getDataCnt());
        // When false, the new empty bit set still replaces any earlier dirty state in the cache.
        if (isFillDirtySet) {
            fillDirtySet(dirtyCellList.toArray(new CacheCell[0]));
        }
        cacheDirtySet();
    }

    /**
     * @Description 获取所有Cell
     **/
    public List<CacheCell> getAllCell() {
        // Loads every block first so that this.cacheList holds all of them before the loop below.
        int blockCnt = getMeta().getBlockCnt();
        for (int i = 0; i < blockCnt; i++) {
            getCacheBlock(i);
        }
        List<CacheCell> cellList = new LinkedList<>();
        for (CacheBlock block : this.cacheList) {
            int dataIdx = block.getStart();
            // Each list position maps to dataIdx, so row and column are restored from the index. A
            // null filler slot is skipped.
            for (CacheCell cell : block.getCellList()) {
                int[] rowCol = getRowColInfo(dataIdx++);
                if (cell == null) {
                    continue;
                }
                cell.setRow(rowCol[0]);
                cell.setCol(rowCol[1]);
            }
            cellList.addAll(block.getCellList().stream().filter(Objects::nonNull).collect(Collectors.toList()));
        }
        return cellList;
    }

    /**
     * @Description 清除全部缓存块的脏区数据(不包括已经在分布式节点缓存的脏区)
     **/
    public void clearDirtySet() {
        // getDirtySet loads the bits from the cache if they are not in memory, so clearing works
        // on a fresh instance; it throws when no dirty set was ever stored.
        BitSet dirtySet = getDirtySet();
        dirtySet.clear();
        cacheDirtySet();
    }

    /**
     * @Description 清除全部缓存块的脏区数据(包括已经在分布式节点缓存的脏区)
     **/
    public void clearAllDirtySet() {
        // After the local clear the set is empty, so cacheDistDirtySet writes an empty string to
        // the distributed value.
        clearDirtySet();
        cacheDistDirtySet();
    }

    /**
     * @Description 根据单元格行列信息和缓存单元格中坐标信息获取缓存单元格
     **/
    public CacheCell getCell(int row, int col) {
        // Ensures the meta is loaded from the cache before any index math.
        checkInit();

        // 1. 定位缓存块，获取缓存块中的所有数据单元格
        CacheBlock cacheBlock = getCacheBlock(row, col);

        // 2. 在块中寻址，直接定位到数据单元格
        int start = cacheBlock.getStart();
        int dataIndex = getDataIndex(row, col);
        int range = dataIndex - start;
        // An offset outside the block's slots gives null, and so does a null filler slot.
        if(range < cacheBlock.getCellList().size() && range >= 0){
            CacheCell cell = cacheBlock.getCellList().get(dataIndex - start);
            if (cell == null) {
                return null;
            }
            // Stored cells do not keep their coordinates, so they are set on the returned object
            // each time.
            cell.setRow(row);
            cell.setCol(col);
            return cell;
        }
        return null;
    }

    /**
     * @Description 判断单元格坐标row、col对应的缓存单元格是否存在于当前缓存
     **/
    public boolean checkBounds(int row, int col) {
        // Bounds are inclusive on both ends, matching the minimum and maximum found by buildMeta.
        CacheCellMeta meta = getMeta();
        if (col < meta.getColOffSet() || col > meta.getMaxCol()) {
            return false;
        }

        if (row < meta.getRowOffSet() || row > meta.getMaxRow()) {
            return false;
        }
        return true;
    }

    public void updateCellAndClearDirty(List<CacheCell> cellList) {
        checkInit();
        // Writes the cells before clearing, so the stored blocks hold the new values when the
        // dirty bits go away.
        cacheCells(cellList);
        // 清空脏数据集合
        clearDirtySet();
    }

    /**
     * @Description 更新指定 缓存单元格
     **/
    public void updateCell(List<CacheCell> cellList) {
        checkInit();
        // 标记脏区并将缓存单元格填充到指定块
        fillDirtySet(cellList.toArray(new CacheCell[0]));
        cacheCells(cellList);
        // 缓存脏区集合
        cacheDirtySet();
    }

    private void cacheCells(List<CacheCell> cellList) {
        // Collects each touched block once so that it is serialized a single time.
        Set<CacheBlock> set = new HashSet<>(meta.getBlockCnt());
        // 修改块中指定数据索引上的单元格为新单元格
        Map<Integer, Set<Integer>> rowNonEmptyValMap = meta.getRowNonEmptyValMap();
        for (CacheCell cell : cellList) {
            int row = cell.getRow();
            int col = cell.getCol();
            int index = getDataIndex(row, col);

            CacheBlock block = getCacheBlock(row, col);
            // Replaces the slot at the cell's offset inside its block, which may be a null filler.
            block.getCellList().set(index - block.getStart(), cell);
            set.add(block);

            // Keeps the set of columns with values for each row in step, so getAllEmptyValRows
            // sees rows that became empty or filled; the meta is rewritten below for that reason.
            Set<Integer> cols = rowNonEmptyValMap.computeIfAbsent(row, c -> new HashSet<>(meta.getColLen()));
            if (EmptyUtil.isEmpty(cell.getValue())) {
                cols.remove(col);
            } else {
                cols.add(col);
            }
        }
        cacheData(new ArrayList<>(set));
        cacheMeta();
    }

    /**
     * @Description 缓存元数据信息
     **/
    private void cacheMeta() {
        cache.put(getMetaKey(), FpmSerializeUtil.serialize(meta));
    }

    /**
     * @Description 缓存数据块
     **/
    private void cacheData(List<CacheBlock> cacheList) {
        CacheBlockSerializer serializer = new CacheBlockSerializer(meta);
        for (CacheBlock block : cacheList) {
            // The cache key is the block's position in this.cacheList, so every block passed in
            // must be an element of that list.
            int blockIdx = this.cacheList.indexOf(block);
            cache.put(getBlockCacheKey(blockIdx), serializer.serialize(block));
        }
    }

    /**
     * @Description 缓存脏区信息
     **/
    private void cacheDirtySet() {
        cache.put(getDirtySetKey(), new DirtySetSerializer().serialize(dirtySet));
    }

    private void cacheDistDirtySet() {
        // An empty bit set is stored as an empty string rather than as a serialized value.
        String value = dirtySet.isEmpty() ? "" : new DirtySetSerializer().serialize(dirtySet);
        cache.putDistValue(getDirtySetKey(), value);
    }

    private CacheCell buildCacheCell(Cell cell) {
        List<String> propList = meta.getPropList();
        CacheCell cacheCell = new CacheCell();
        // Copies only the properties listed in the meta, so the meta must be built before cells
        // are converted.
        for (String prop : propList) {
            try {
                Object val = CacheCell.getCellValue(cell, prop);
                CacheCell.setCellValue(cacheCell, prop, val);
            } catch (Exception e) {
                // Any read or write failure for a property is reported as a missing property, with
                // the cause attached.
                throw new IllegalArgumentException("Property not found: " + prop, e);
            }
        }
        return cacheCell;
    }

    /**
     * @Description 构建元数据对象,包含缓存单元格的属性及单元格在电子表中的位置信息
     **/
    private CacheCellMeta buildMeta(List<Cell> cellList, List<String> cachePropList, ReportCalcModel calcModel) {
        CacheCellMeta meta = new CacheCellMeta();
        meta.setPropList(cachePropList);

        // 1. 统计相关列/行信息，有用单元格范围
        int maxCol = -1;
        int maxRow = -1;
        int minCol = Integer.MAX_VALUE;
        int minRow = Integer.MAX_VALUE;
        Map<Integer, Set<Integer>> rowNonEmptyValMap = new HashMap<>(16);
        // One pass finds the bounding box and, for data dimension cells, the columns with
        // non-empty values in each row; a row whose data cells are all empty still gets an empty
        // set.
        for (Cell cell : cellList) {
            int row = cell.getRow();
            int col = cell.getCol();
            maxCol = Math.max(maxCol, col);
            maxRow = Math.max(maxRow, row);
            minCol = Math.min(minCol, col);
            minRow = Math.min(minRow, row);
            CellDimTypeEnum cellDimType = cell.getCellDimType();
            if (cellDimType == CellDimTypeEnum.DATADIMS) {
                Set<Integer> cols = rowNonEmptyValMap.get(cell.getRow());
                if (cols == null) {
                    cols = new HashSet<>(meta.getColLen() - meta.getColOffSet());
                }
                if (EmptyUtil.isNoEmpty(cell.getValue())) {
                    cols.add(cell.getCol());
                }
                rowNonEmptyValMap.put(cell.getRow(), cols);
            }
        }
        meta.setRowNonEmptyValMap(rowNonEmptyValMap);
        // An empty cell list leaves the maxima at -1, and a negative coordinate gives a negative
        // minimum; both are rejected.
        if (maxCol < 0 || maxRow < 0 || minCol < 0 || minRow < 0) {
            throw new IllegalArgumentException("Cell's col param or row param illegal.");
        }

        // 2. 填充列/行信息
        meta.setMaxCol(maxCol);
        meta.setMaxRow(maxRow);
        meta.setColOffSet(minCol);
        meta.setRowOffSet(minRow);
        // The length counts both ends, so columns 2 to 5 give colLen 4.
        meta.setColLen(maxCol - minCol + 1); // 1 base
        meta.setRowLen(maxRow - minRow + 1); // 1 base

        // 3. 计算所需缓存块数量
        int dataSize = meta.getDataCnt();
        // calcBlockCnt caps the count at five; for example, 3 positions give 3 blocks of one
        // position each.
        int blockCnt = calcBlockCnt(dataSize);
        meta.setTotalCnt(dataSize);
        meta.setBlockCnt(blockCnt);

        // Without a calc model, the trees, page values and hidden rows stay unset in the meta.
        if (calcModel != null) {
            meta.setColDimTree(calcModel.getColTree());
            meta.setRowDimTree(calcModel.getRowTree());
            meta.setPageCalcValList(calcModel.getPageDimValList());
            // 隐藏行
            ReportCalcTree rowTree = calcModel.getRowTree();
            if (EmptyUtil.isNoEmpty(rowTree) && EmptyUtil.isNoEmpty(rowTree.getRoot())) {
                Set<Integer> hideRowSet = new HashSet<>();
                rowTree.getRoot()
                        .getAllChildren()
                        .forEach(item -> {
                            ReportCalcVal calcVal = item.getCalcVal();
                            if (EmptyUtil.isNoEmpty(calcVal) && calcVal.isHide()) {
                                // Each hidden node hides every row from its start row to its end
                                // row, inclusive.
                                for (int row1 = calcVal.getRow(); row1 <= calcVal.getEndRow(); row1++) {
                                    hideRowSet.add(row1);
                                }
                            }
                        });
                meta.setHideRowSet(hideRowSet);
            }
        }
        return meta;
    }

    /**
     * @param cells 需要标记为脏区的单元格
     * @Description 将传入的Cell集合填充到指定的缓存块dirtySet中，标记为最新的脏区
     **/
    private void fillDirtySet(CacheCell... cells) {
        // A null array is ignored; each cell's bit is its data index.
        if (cells == null)
            return;
        BitSet dirtySet = getDirtySet();
        for (CacheCell cell : cells) {
            int row = cell.getRow();
            int col = cell.getCol();
            int idx = getDataIndex(row, col);
            dirtySet.set(idx);
        }
    }

    /**
     * @Description 获取脏区数据集合
     **/
    private BitSet getDirtySet() {
        if (this.dirtySet == null) {
            String dirtySetStr = cache.get(getDirtySetKey());
            // A missing key means no dirty set was ever saved to this cache, so nothing can be
            // marked or cleared.
            if (dirtySetStr == null) {
                throw new IllegalStateException("dirty set cache dismiss");
            }
            DirtySetSerializer dirtySetSerializer = new DirtySetSerializer();
            this.dirtySet = dirtySetSerializer.deserialize(dirtySetStr);
            // A null result from deserialization becomes an empty set.
            this.dirtySet = this.dirtySet == null ? new BitSet() : this.dirtySet;
        }
        return this.dirtySet;
    }

    public boolean hasDirty() {
        return !getDirtySet().isEmpty();
    }

    /**
     * @Description 获取行列信息对应的缓存服电子表数据块
     **/
    private CacheBlock getCacheBlock(int row, int col) {
        int blockIdx = getBlockIndex(row, col);
        return getCacheBlock(blockIdx);
    }

    /**
     * @Description 获取数据块索引对应的缓存服电子表数据块
     **/
    private CacheBlock getCacheBlock(int blockIdx) {
        int size = cacheList.size();
        // When blockIdx is past the end, nulls are appended until the list has blockIdx + 1
        // entries; size 0 and blockIdx 2 add three.
        if (blockIdx > size - 1) {
            for (int i = 0; i < blockIdx - (size - 1); i++) {
                cacheList.add(null);
            }
        }
        CacheBlock cacheBlock = this.cacheList.get(blockIdx);
        if (cacheBlock == null) {
            // The block is read once and kept in this.cacheList, so later calls reuse it.
            String cacheStr = cache.get(getBlockCacheKey(blockIdx));
            if (cacheStr == null || cacheStr.length() == 0) {
                throw new IllegalStateException("cache block not found, block index: " + blockIdx);
            }
            CacheBlockSerializer serializer = new CacheBlockSerializer(meta);
            cacheBlock = serializer.deserialize(cacheStr);
            this.cacheList.set(blockIdx, cacheBlock);
        }
        return cacheBlock;
    }

    private void checkInit() {
        if (isInit) {
            return;
        }
        String metaStr = cache.get(getMetaKey());
        if (metaStr == null || metaStr.length() == 0) {
            throw new IllegalStateException("Cell data not init.");
        }
        this.meta = FpmSerializeUtil.deserialize(metaStr, CacheCellMeta.class);
        isInit = true;
    }

    private String getBlockCacheKey(int block) {
        return "Block" + block;
    }

    /**
     * @Description 根据行列信息计算缓存单元格索引
     **/
    private int getDataIndex(int row, int col) {
        // Gives the row-major position inside the bounding box. With rowOffSet 3, colOffSet 2 and
        // colLen 4, cell (5,4) gives 2 + 2*4 = 10.
        int actRow = row - meta.getRowOffSet();
        int actCol = col - meta.getColOffSet();
        return actCol + actRow * meta.getColLen();
    }

    /**
     * @Description 根据缓存单元格索引计算行索引及列索引信息
     **/
    private int[] getRowColInfo(int dataIndex) {
        // Inverse of getDataIndex: index 10 with the same meta gives row 10/4+3 = 5 and column
        // 10%4+2 = 4.
        return new int[]{dataIndex / meta.getColLen() + meta.getRowOffSet(),
                dataIndex % meta.getColLen() + meta.getColOffSet()};
    }

    /**
     * @Description 获取行列信息对应的缓存服电子表数据块索引
     **/
    private int getBlockIndex(int row, int col) {
        int dataIndex = getDataIndex(row, col);
        // Divides by the size of the non-last blocks and caps at the last block, which also takes
        // the remainder; with 12 positions and 5 blocks, index 11 gives 5 and is capped to 4.
        int blockIndex = Math.min(dataIndex / (meta.getTotalCnt() / meta.getBlockCnt()), meta.getBlockCnt() - 1);
        return blockIndex;
    }

    private int calcBlockCnt(int dataSize) {
        // Grids with fewer than five positions get one block per position.
        return dataSize < MAX_BLOCK_CNT ? dataSize : MAX_BLOCK_CNT;
    }

    private String getMetaKey() {
        return "CellMeta";
    }

    private String getDirtySetKey() {
        return "DirtySet";
    }

    public CacheCellMeta getMeta() {
        // Lazily loads the meta from the cache; unlike checkInit, it does not set isInit.
        if (meta == null) {
            this.meta = FpmSerializeUtil.deserialize(cache.get(getMetaKey()), CacheCellMeta.class);
        }
        return meta;
    }

    /**
     * 判断缓存单元格是否为脏区数据
     */
    public boolean isDirty(CacheCell cell) {
        BitSet dirtySet = getDirtySet();
        // The cell must carry its row and column.
        int dataIndex = getDataIndex(cell.getRow(), cell.getCol());
        return dirtySet.get(dataIndex);
    }

    /**
     * 获取目标单元格的维度、成员信息
     */
    public DimensionInfoBean getDimensionInfo(int col, int row) {
        DimensionInfoBean dimensionInfoBean = null;
        // Page dimension ids and members are collected first and appended to every result.
        DimensionInfoBean pageDimInfoBean = new DimensionInfoBean();

        CacheCellMeta currMeta = this.getMeta();
        for (ReportCalcVal reportCalcVal : currMeta.getPageCalcValList()) {
            pageDimInfoBean.getDimensionIdList().add(reportCalcVal.getDimensionId());
            pageDimInfoBean.getMemberIdList().add(reportCalcVal.getValue());
        }
        ReportCalcTree colDimTree = currMeta.getColDimTree();
        ReportCalcTree rowDimTree = currMeta.getRowDimTree();

        // With both trees, the position lookup decides all members; a missing column tree is an
        // error.
        if (null != colDimTree && null != rowDimTree) {
            DimensionInfoBean colDimList = colDimTree.getDimInfoByLocation(col, currMeta.getColOffSet());
            DimensionInfoBean rowDimList = rowDimTree.getDimInfoByLocation(row, currMeta.getRowOffSet());
            dimensionInfoBean = DimensionInfoBean.concat(colDimList, rowDimList, pageDimInfoBean);
        } else if (colDimTree == null) {
            throw new KDBizException(ResManager.loadKDString("行列维信息异常", "CellDataSource_0", "tmc-fpm-business",
                    new Object[0]));
        } else {
            // 列树正常
            DimensionInfoBean colDimList = new DimensionInfoBean();
            // Only the column tree is present here. A leaf is used when it has no parent, its
            // parent is the root, or its span covers col; it is then walked up to the root, adding
            // one dimension for each node not marked skip.
            List<ReportCalcValTreeNode> leafList = colDimTree.getLeafList();
            for (ReportCalcValTreeNode node : leafList) {
                ReportCalcVal currLeafCalcVal = node.getCalcVal();
                if (node.getParent() == null || node.getParent() == colDimTree.getRoot() || (
                        currLeafCalcVal
                                .getCol() <= col && currLeafCalcVal.getEndCol() >= col)) {
                    while (node != null && node != colDimTree.getRoot()) {
                        if (!node.isSkipVal()) {
                            ReportCalcVal calcVal = node.getCalcVal();
                            Long dimensionId = calcVal.getDimensionId();
                            // The member is read from the cell in this row under the node's own
                            // start column.
                            CacheCell cell = getCell(row, calcVal.getCol());

                            Object value = cell == null ? null : cell.getValue();
                            boolean isDim = true;
                            // 触发补维的场景：维成员存在于可以单元值(含多列合并)，则用可以单元值补维，不存在，则用calcVal的值补维；
                            if (!dimensionId.equals(calcVal.getValue())) {
                                if (calcVal.getCol() <= col && calcVal.getEndCol() >= col) {
                                    value = calcVal.getValue();
                                } else {
                                    isDim = false;
                                }
                            }
                            // A value whose text is "0" is treated as no member.
                            if (!Objects.isNull(value) && value.toString().equals("0")) {
                                value = null;
                            }
                            // Virtual cells never contribute a dimension.
                            isDim = calcVal.isVirtualCell() ? false : isDim;
                            if (isDim) {
                                colDimList.getDimensionIdList().add(dimensionId);
                                colDimList.getMemberIdList().add(value);
                            }
                        }
                        node = node.getParent();
                    }
                }

            }
            dimensionInfoBean = DimensionInfoBean.concat(colDimList, pageDimInfoBean);
        }

        return dimensionInfoBean;
    }

    public List<Integer> getAllEmptyValRows() {
        CacheCellMeta meta = this.getMeta();
        // Returns null, not an empty list, when there is no meta or no recorded row.
        if (meta == null) {
            return null;
        }
        Map<Integer, Set<Integer>> rowNonEmptyValMap = meta.getRowNonEmptyValMap();
        if (EmptyUtil.isEmpty(rowNonEmptyValMap)) {
            return null;
        }
        // Hidden rows are excluded; rows with no data dimension cell never appear in the map, so
        // they are not returned.
        Set<Integer> hideRowSet = meta.getHideRowSet();
        List<Integer> rows = rowNonEmptyValMap.entrySet()
                .stream()
                .filter((item) -> CollectionUtils.isEmpty(hideRowSet) || !hideRowSet.contains(item.getKey()))
                .filter(o -> EmptyUtil.isEmpty(o.getValue()) || o.getValue().isEmpty())
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        return rows;
    }
}
