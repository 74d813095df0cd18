/*
 * Handles successful results that matched on a detail dimension. It scans the matched rows for
 * non-main-table rows that have keys in the detail-dimension bitmap. The first such row becomes
 * the result's report data, and each later one is added as same-dimension data. If none qualify,
 * the report data set earlier is kept.
 */
package kd.tmc.fpm.business.mvc.service.match.generate.impl;

import java.util.List;
import java.util.Set;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchResult;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.service.match.generate.IMatchResultGenerator;

/**
 * 主子表结果处理：匹配到明细维度时，结果的报表数据换成第一条匹配上明细维度的明细数据，
 * 其余匹配上明细维度的明细数据放入同维度数据
 */
public class MainDetailReportMatchResultGenerator extends AbstractDecorationMatchResultGenerator {

    public MainDetailReportMatchResultGenerator(IMatchResultGenerator generator) {
        super(generator);
    }

    @Override
    protected void process(MatchInfo matchInfo, MatchResult matchResult) {
        if (!matchResult.isMatchedDetail()) {
            return;
        }
        BitMap<Long, Long> matchedDetailDim = matchResult.getMatchedDetailDim();
        ReportData detailReportData = null;
        for (ReportData reportData : matchResult.getMatchedReportDataList()) {
            if (reportData.isMainTable()) {
                continue;
            }
            // Example: rows M (main), D1 (has keys), D2 (no keys), D3 (has keys) make D1 the
            // report data and D3 same-dimension data, and ignore D2.
            Set<Long> keys = matchedDetailDim.getKeys(reportData.getId());
            if (EmptyUtil.isEmpty(keys)) {
                continue;
            }
            if (detailReportData == null) {
                detailReportData = reportData;
            } else {
                matchResult.addSameDimReportData(reportData);
            }
        }
        if (detailReportData != null) {
            matchResult.setReportData(detailReportData);
        }
    }
}
