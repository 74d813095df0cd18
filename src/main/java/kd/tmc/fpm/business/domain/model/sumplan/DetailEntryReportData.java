/*
 * Wraps an existing ReportData as an entry for a detail list, building it through the ReportData
 * copy constructor and then setting the source row's id on it.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * description: 详细数据列表的报表对象
 */
public class DetailEntryReportData extends ReportData {

    /**
     * 根据原报表数据构造，并保留原id
     * @param reportData 原报表数据
     */
    public DetailEntryReportData(ReportData reportData) {
        super(reportData);
        this.setId(reportData.getId());
    }
}
