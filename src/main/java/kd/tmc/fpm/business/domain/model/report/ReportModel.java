package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.List;

/**
 * The calculation models of a report view: one for the template and one for each report.
 */
public class ReportModel implements Serializable {
    /**
     * One model per report. The template's model is held apart in templateModel.
     */
    private List<ReportCalcModel> reportCalcModelList;
    private ReportCalcModel templateModel;

    public List<ReportCalcModel> getReportCalcModelList() {
        return reportCalcModelList;
    }

    public void setReportCalcModelList(List<ReportCalcModel> reportCalcModelList) {
        this.reportCalcModelList = reportCalcModelList;
    }

    public ReportCalcModel getTemplateModel() {
        return templateModel;
    }

    public void setTemplateModel(ReportCalcModel templateModel) {
        this.templateModel = templateModel;
    }
}
