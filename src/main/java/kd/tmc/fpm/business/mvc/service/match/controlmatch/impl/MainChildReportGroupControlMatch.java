/*
 * Splits each group whose rows come from more than one report into one group per report id, so
 * later steps and the generator see one report per group. Groups carrying a match exception, and
 * groups with rows from a single report, pass through as they are. The step always succeeds.
 */
package kd.tmc.fpm.business.mvc.service.match.controlmatch.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchResultInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * 主子报表组合拦截：一个分组内的数据来自多张报表（主表与子表）时，按报表拆成多个分组，使每个分组只含一张报表的数据
 */
public class MainChildReportGroupControlMatch extends AbstractControlMatch {

    @Override
    MatchResultInfo doMatch(MatchInfo matchInfo, List<GroupReportData> groupReportDataList) {
        List<GroupReportData> result = new ArrayList<>(groupReportDataList.size());
        for (GroupReportData groupReportData : groupReportDataList) {
            if (groupReportData.hasMatchException()) {
                result.add(groupReportData);
                continue;
            }
            // 保持原有顺序按报表分组
            Map<Long, List<ReportData>> reportDataMap = groupReportData.getReportDataList().stream()
                    .collect(Collectors.groupingBy(ReportData::getReportId, LinkedHashMap::new, Collectors.toList()));
            if (reportDataMap.size() <= 1) {
                result.add(groupReportData);
                continue;
            }
            for (List<ReportData> reportDataList : reportDataMap.values()) {
                // Each split starts from a copy of the source group and then gets only that
                // report's rows.
                GroupReportData copy = groupReportData.copy();
                copy.setReportDataList(reportDataList);
                result.add(copy);
            }
        }
        return success(result);
    }
}
