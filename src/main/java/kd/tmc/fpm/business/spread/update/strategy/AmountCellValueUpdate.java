/*
 * Validates and stores amount input typed into a spreadsheet cell. check accepts null and any text
 * matching REGEXP_SCIENTIFICCOUNT, and otherwise asks for the value to be cleared with a message
 * naming the cell position and type. dealValue stores the number without trailing zeros in plain
 * notation. custom adds right alignment and a thousands-separated two-decimal format to the base
 * style.
 */
package kd.tmc.fpm.business.spread.update.strategy;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.spread.update.AbsCellValueUpdate;
import kd.tmc.fpm.spread.command.event.CellValueEvent;
import kd.tmc.fpm.spread.utils.ExcelUtils;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;
import kd.tmc.fpm.spread.widget.style.HorizontalAlignEnum;

/**
 * 金额类型单元格
 * 特性：显示：千分位分隔符，2位小数。
 * 实际值：去除尾部0，不使用科学计数法。
 * 金额类型公共父类
 */
public class AmountCellValueUpdate extends AbsCellValueUpdate {

    /**
     * 校验数字正则表达
     */
    private static final String REGEXP_ISDIGITAL = "^-?[0-9]+(\\.[0-9]+)?$";
    /**
     * 校验科学计数正则计算式
     */
    private static final String REGEXP_SCIENTIFICCOUNT = "^-?[0-9]+(\\.[0-9]+)?([Ee][+-]?[0-9]+)?$";
    /**
     * 校验数字大小正则表达式
     */
    private static final String REGEXP_DIGITALRANGE = "^-?[0-9]{1,13}(\\.[0-9]{1,10})?$";
    private static final Integer DEFAULT_AMTPRECISION = 4;



    public AmountCellValueUpdate(CellValueEvent event, Cell originCell) {
        super(event, originCell);
    }

    @Override
    protected Tuple<Boolean, String> check(CellValueEvent event, CellTypeEnum cellType) {
        String errMsg;
        Object newValue = event.getNewValue();
        boolean scientificCheck;
        if (null == newValue || Objects.isNull(newValue)) {
            //值为空，通过校验
            return CHECK_NOTCLEAR_MSG;
        }

        //校验是否为数字
        scientificCheck = newValue.toString().matches(REGEXP_SCIENTIFICCOUNT);
        // The pattern takes an optional minus sign, digits, an optional fraction and an optional
        // exponent, so "-12.5" and "3E+2" pass while "1,000" and "abc" fail.
        boolean fmResult = newValue.toString().matches(REGEXP_SCIENTIFICCOUNT);
        if (!fmResult) {
            errMsg = String.format(ResManager.loadKDString("单元格%1$s为%2$s类型单元格，请填写正确的值。", "AmountCellValueUpdate_0", "tmc-fpm-business",
                            new Object[0]), ExcelUtils.xy2Pos(event.getCell().getCol(),
                    event.getCell().getRow()), cellType.getName());
            // true asks the caller to clear the cell and show errMsg.
            return Tuple.create(true, errMsg);
        }

        //范围也无需校验

        if (!scientificCheck) {
            errMsg = ResManager.loadKDString("不支持科学计数法的数字，原因：存在精度损失。请填写正确的值。", "AmountCellValueUpdate_1", "tmc-fpm-business", new Object[0]);
            return Tuple.create(true, errMsg);
        }

        return CHECK_NOTCLEAR_MSG;
    }


    @Override
    protected void dealValue(Cell cell, Object newValue) {

        // Null or blank input is stored as zero.
        newValue = (newValue != null && !EmptyUtil.isEmpty(newValue.toString().trim())) ? newValue : BigDecimal.ZERO;
        //去除尾部0
        String plainVal = new BigDecimal(newValue.toString()).stripTrailingZeros().toPlainString();
        // Round-tripping through the plain string keeps the scale non-negative: "1000" strips to
        // 1E+3, prints as "1000" and parses back with scale 0, and "12.500" becomes 12.5. The same
        // value becomes the value, new value and display value.
        BigDecimal tureVal = new BigDecimal(plainVal);
        cell.setValue(tureVal);
        cell.setNewValue(tureVal);
        cell.setDisplayValue(tureVal);
    }

    @Override
    public void custom(CellStyleInfo cellStyle) {
        super.custom(cellStyle);
        cellStyle.setHa(HorizontalAlignEnum.RIGHT);
        // With this format 1200.5 shows as 1,200.50 while the stored value stays 1200.5.
        cellStyle.setFm("#,##0.00");
    }
}
