/*
 * Shared flow for applying a user's edit to one spreadsheet cell. update() asks the subclass's
 * check to judge the new value and builds a fresh one-by-one cell at the edited position from the
 * original cell's lock, type and style. It then either clears the values and applies the error
 * style, or applies the normal style and lets the subclass's dealValue store the value. Last it
 * sets the font colour of numeric values and returns the cell with the clear flag, message and
 * success flag.
 */
package kd.tmc.fpm.business.spread.update;

import kd.bos.dataentity.Tuple;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.spread.update.bean.CellUpdateResult;
import kd.tmc.fpm.spread.command.event.CellValueEvent;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;
import kd.tmc.fpm.spread.widget.style.VerticalAlignEnum;

/**
 * 更新cell共用能力抽象
 */
public abstract class AbsCellValueUpdate implements ICellSpecialStyle, ICellUpdate {

    // 通过校验表示ok，但不清空值
    protected static final Tuple<Boolean, String> CHECK_NOTCLEAR_MSG = Tuple.create(false, null);

    private CellValueEvent event;
    private Cell originCell;

    public AbsCellValueUpdate(CellValueEvent event, Cell originCell) {
        this.event = event;
        this.originCell = originCell;
    }

    private AbsCellValueUpdate() {
    }

    /**
     * 更新cell
     *
     * @return cellUpdateResult
     * @throws Exception
     */
    @Override
    public CellUpdateResult update() throws Exception {

        // A null event or original cell, as the private constructor leaves them, makes update
        // return null instead of a result.
        if (event != null && originCell != null) {
            CellUpdateResult cellUpdateResult = new CellUpdateResult();

            //1.合法性校验
            Tuple<Boolean, String> result = this.check(event, originCell.getCellType());
            // The first tuple item decides whether the value is cleared and the second is the
            // message; success only means the message is empty, so a cleared result without a
            // message still counts as successful.
            cellUpdateResult.setClear(result.item1);
            cellUpdateResult.setErrMsg(result.item2);
            cellUpdateResult.setSuccess(EmptyUtil.isEmpty(result.item2));

            //2.更新样式和值
            Cell cell = new Cell();
            cell.setRowAndCol(event.getCell().getRow(), event.getCell().getCol());
            cell.setRowSpan(1);
            cell.setColSpan(1);
            CellStyleInfo csi;
            if(!(originCell instanceof CacheCell)){
            	cell.setLock(originCell.isLock());
            	cell.setCellType(originCell.getCellType());
            	csi = originCell.getStyleInfo();
            	
            } else {
            	// A cache cell gives no style or type to copy, so the style starts empty and the
            	// lock follows whether the cache cell is a summary.
            	csi = new CellStyleInfo();
            	cell.setLock(((CacheCell)originCell).isSummary());
            }

            //自定义样式
            this.custom(csi);

            //非法清空
            if (cellUpdateResult.isClear()) {
                //删除时，显示值内容，实际计算值及编辑值置为空。
                cell.setDisplayValue(null);
                cell.setValue(null);
                cell.setNewValue(null);
                //显示红色
                this.error(csi);
            }
            else {
                //特性值更新
                //样式处理
                this.normal(cell, csi);
                //非法值 或 空 设0或空。合法值则按所录输入
                this.dealValue(cell, event.getNewValue());
            }

            //数字值为空时，单元格灰色。数字值非空时，黑色
            if (EmptyUtil.isEmpty(cell.getValue()) && cell.getValue() instanceof Number) {
                // Non-numeric values keep whatever font colour the style already had; for numbers
                // the colour depends on whether EmptyUtil treats the value as empty.
                csi.setFrc("#999999");
            }
            else if (EmptyUtil.isNoEmpty(cell.getValue()) && cell.getValue() instanceof Number) {
                csi.setFrc("#000000");
            }

            cell.setStyleInfo(csi);
            cellUpdateResult.setCell(cell);

            return cellUpdateResult;
        }
        return null;
    }

    /**
     * 自定义逻辑
     */
    @Override
    public void custom(CellStyleInfo cellStyle) {
        cellStyle.setVa(VerticalAlignEnum.Center);
    }

    /**
     * Returns (clear, message); CHECK_NOTCLEAR_MSG, which is (false, null), means the value passes
     * and is kept.
     */
    protected abstract Tuple<Boolean, String> check(CellValueEvent event, CellTypeEnum cellType);

    protected abstract void dealValue(Cell cell, Object newValue) throws Exception;


    public CellValueEvent getChangeEvent() {
        return event;
    }
}
