/*
 * Wraps the subject step and turns an empty outcome into a failure. If the wrapped step succeeds
 * but leaves no groups, it returns an error naming the subject dimension. A wrapped exception, or
 * a non-empty group list, is returned as it is.
 */
package kd.tmc.fpm.business.mvc.service.match.controlmatch.impl;

import java.util.List;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchResultInfo;
import kd.tmc.fpm.business.mvc.exception.match.MatchException;

/**
 * 科目未匹配拦截：被包装的科目匹配没有留下任何分组时，判定科目维度不匹配
 */
public class SubjectNotMatchControlMatch extends AbstractControlMatch {

    private final AbstractControlMatch controlMatch;

    public SubjectNotMatchControlMatch(AbstractControlMatch controlMatch) {
        this.controlMatch = controlMatch;
    }

    @Override
    MatchResultInfo doMatch(MatchInfo matchInfo, List<GroupReportData> groupReportDataList) {
        MatchResultInfo matchResultInfo = controlMatch.doMatch(matchInfo, groupReportDataList);
        if (matchResultInfo.hasException() || EmptyUtil.isNoEmpty(matchResultInfo.getGroupReportDataList())) {
            return matchResultInfo;
        }
        // This error stops the service's chain, so the match info yields a single failed result.
        return error(new MatchException(matchInfo, matchInfo.getDimensionByType(DimensionType.SUBJECTS)));
    }
}
