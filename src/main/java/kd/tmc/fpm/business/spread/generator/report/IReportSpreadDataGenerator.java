package kd.tmc.fpm.business.spread.generator.report;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * Makes the sheet data shown for a report's computed model.
 */
public interface IReportSpreadDataGenerator {

    /**
     * Builds the whole sheet for one computed model.
     */
    Book generate(ReportCalcModel reportCalcModel);

    /**
     * Builds cells for the given values alone, without a whole book.
     */
    List<Cell> generate(List<ReportCalcVal> reportCalcVals);
}
