/*
 * Holds one auxiliary item's text content for a report data row, linked by report id, report data
 * id and auxiliary field id. Every setter stores the value as given, with no checks, and returns
 * this so calls can be chained.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

/**
 * 辅助项信息
 */
public class AuxiliaryReportData {
    /**
     * 报表数据辅助项信息主键id
     */
    private Long id;
    /**
     * 报表Id
     */
    private Long reportId;
    /**
     * 报表数据id
     */
    private Long reportDataId;
    /**
     * 辅助项id
     */
    private Long auxiliaryFieldId;
    /**
     * 辅助项内容
     */
    private String content;

    public Long getId() {
        return id;
    }

    public AuxiliaryReportData setId(Long id) {
        this.id = id;
        return this;
    }

    public Long getReportId() {
        return reportId;
    }

    public AuxiliaryReportData setReportId(Long reportId) {
        this.reportId = reportId;
        return this;
    }

    public Long getReportDataId() {
        return reportDataId;
    }

    public AuxiliaryReportData setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
        return this;
    }

    public Long getAuxiliaryFieldId() {
        return auxiliaryFieldId;
    }

    public AuxiliaryReportData setAuxiliaryFieldId(Long auxiliaryFieldId) {
        this.auxiliaryFieldId = auxiliaryFieldId;
        return this;
    }

    public String getContent() {
        return content;
    }

    /**
     * Content is kept as a free string; null or empty content is accepted unchanged.
     */
    public AuxiliaryReportData setContent(String content) {
        this.content = content;
        return this;
    }
}
