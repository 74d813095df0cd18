/*
 * Turns the step contract into per-group matching. Each group goes through the single-group
 * doMatch on its own, groups that come back null are dropped, and the rest are returned as a
 * success in input order. This level never calls error, so such a step cannot fail the whole match
 * info; it can only shrink the list, possibly to empty.
 */
package kd.tmc.fpm.business.mvc.service.match.controlmatch.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchResultInfo;

/**
 * 逐个分组匹配的控制匹配环节：每个分组单独匹配，匹配后为空的分组被去掉
 */
public abstract class AbstractSingleGroupControlMatch extends AbstractControlMatch {

    @Override
    MatchResultInfo doMatch(MatchInfo matchInfo, List<GroupReportData> groupReportDataList) {
        List<GroupReportData> result = new ArrayList<>(groupReportDataList.size());
        for (GroupReportData groupReportData : groupReportDataList) {
            // The GroupReportData argument selects the single-group overload, not this list
            // version.
            GroupReportData matched = doMatch(matchInfo, groupReportData);
            if (Objects.nonNull(matched)) {
                result.add(matched);
            }
        }
        return success(result);
    }

    /**
     * 匹配单个分组
     *
     * @return 匹配后的分组，null 表示该分组不匹配
     */
    protected abstract GroupReportData doMatch(MatchInfo matchInfo, GroupReportData groupReportData);
}
