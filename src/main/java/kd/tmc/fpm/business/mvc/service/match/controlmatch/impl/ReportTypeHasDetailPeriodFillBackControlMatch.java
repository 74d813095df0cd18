/*
 * Wraps another step. After that step succeeds, every surviving group is marked as detail-period
 * data if the system report type whose id equals the match info's report type id has a detail
 * period type. Failures from the wrapped step are returned untouched.
 */
package kd.tmc.fpm.business.mvc.service.match.controlmatch.impl;

import java.util.List;
import java.util.Objects;

import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchResultInfo;

/**
 * 报表类型有明细期间时回填：被包装环节匹配成功后，若匹配信息的报表类型带明细期间，把分组标记为明细期间数据
 */
public class ReportTypeHasDetailPeriodFillBackControlMatch extends AbstractControlMatch {

    private final AbstractControlMatch controlMatch;

    public ReportTypeHasDetailPeriodFillBackControlMatch(AbstractControlMatch controlMatch) {
        this.controlMatch = controlMatch;
    }

    @Override
    MatchResultInfo doMatch(MatchInfo matchInfo, List<GroupReportData> groupReportDataList) {
        // Calls the wrapped doMatch directly; this works because both classes are in the same
        // package.
        MatchResultInfo matchResultInfo = controlMatch.doMatch(matchInfo, groupReportDataList);
        if (matchResultInfo.hasException()) {
            return matchResultInfo;
        }
        // If no report type has that id, anyMatch is false and the groups stay unmarked.
        boolean hasDetailPeriod = matchInfo.getFundPlanSystem().getReportTypeList().stream()
                .filter(reportPeriodType -> Objects.equals(reportPeriodType.getReportPeriodId(), matchInfo.getReportTypeId()))
                .map(ReportPeriodType::getDetailPeriodType)
                .anyMatch(Objects::nonNull);
        if (hasDetailPeriod) {
            matchResultInfo.getGroupReportDataList().forEach(group -> group.setDetailPeriodData(true));
        }
        return matchResultInfo;
    }
}
