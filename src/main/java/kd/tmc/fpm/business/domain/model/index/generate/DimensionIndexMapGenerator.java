package kd.tmc.fpm.business.domain.model.index.generate;

import java.util.List;

import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * Builds the bitmap index of report data by dimension member, keyed by report data id.
 */
public class DimensionIndexMapGenerator {

    private DimensionIndexMapGenerator() {
    }

    public static ReportDataIndexQueryMap<Long> build(List<ReportData> reportDataList) {
        // Sized to the row count. Each row is added with its dimensions, their values and its own
        // id.
        ReportDataIndexQueryMap<Long> indexQueryMap = new ReportDataIndexQueryMap<>(reportDataList.size());
        for (ReportData reportData : reportDataList) {
            indexQueryMap.addData(reportData.getDimList(), reportData.getDimValList(), reportData.getId());
        }
        return indexQueryMap;
    }
}
