/*
 * Carries the state that one sheet import shares: the Apache POI sheet being read, the report and
 * its calculation model, the fund plan system, and layout values such as the column height, the
 * list of valid lines and a column range. Each field is set and read through its own accessor, and
 * nothing is computed or checked, so a field not yet set reads as null, or as zero for colHeight.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * What an import of report data from a sheet works on: the report, the system, the sheet and its layout.
 */
public class ImportDataContext implements Serializable {
    private Set<Long> baseDataSet;
    private int colHeight;
    private Report report;
    private ReportCalcModel reportCalcModel;
    private Sheet sheet;
    private FundPlanSystem system;
    /**
     * Held as the caller's own list rather than a copy, so later changes the caller makes to it
     * show through getValidLines.
     */
    private List<Integer> validLines;
    private Tuple<Integer, Integer> dataColRange;

    public Set<Long> getBaseDataSet() {
        return baseDataSet;
    }

    public void setBaseDataSet(Set<Long> baseDataSet) {
        this.baseDataSet = baseDataSet;
    }

    public int getColHeight() {
        return colHeight;
    }

    public void setColHeight(int colHeight) {
        this.colHeight = colHeight;
    }

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    public ReportCalcModel getReportCalcModel() {
        return reportCalcModel;
    }

    public void setReportCalcModel(ReportCalcModel reportCalcModel) {
        this.reportCalcModel = reportCalcModel;
    }

    public Sheet getSheet() {
        return sheet;
    }

    public void setSheet(Sheet sheet) {
        this.sheet = sheet;
    }

    public FundPlanSystem getSystem() {
        return system;
    }

    public void setSystem(FundPlanSystem system) {
        this.system = system;
    }

    public List<Integer> getValidLines() {
        return validLines;
    }

    public void setValidLines(List<Integer> validLines) {
        this.validLines = validLines;
    }

    public void setDataColRange(Tuple<Integer, Integer> dataColRange) {
        this.dataColRange = dataColRange;
    }
}
