package kd.tmc.fpm.business.spread.generator;

import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;

/**
 * Builds a cell's auxiliary style from its computed value, or back from its style mark.
 */
public interface ICellStyleInfoConvert {

    AuxiliaryCellStyleInfo toAuxiliaryCellStyle(ReportCalcVal reportCalcVal, CellDimTypeEnum cellDimType);

    /**
     * The mark is read in the form toBitSetMark writes.
     */
    AuxiliaryCellStyleInfo toAuxiliaryCellStyle(String cellStyleBitSetMark);
}
