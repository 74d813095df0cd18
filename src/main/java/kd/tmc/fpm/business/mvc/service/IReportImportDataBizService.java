package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;

/**
 * Imports the sheets of a file into a report.
 */
public interface IReportImportDataBizService {

    /**
     * Imports each sheet of the list into the report of reportId.
     */
    void importReportBatch(long reportId, List<Sheet> sheetList);
}
