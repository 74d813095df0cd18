/*
 * Keeps only the period members whose period type is in a fixed set of report type ids given at
 * construction, then splits each result per report type. The delegate is wrapped in
 * PeriodFilterDisableReportTypeControlMatchStrategy, so periods of disabled report types are
 * already gone before this filter runs. The split happens in both branches.
 */
package kd.tmc.fpm.business.mvc.service.match.strategy.impl;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchParam;
import kd.tmc.fpm.business.mvc.service.match.strategy.IControlMatchStrategy;
import kd.tmc.fpm.business.utils.ListHelper;

/**
 * description: 录入的时候使用，录入的时候报表类型是单类型的
 */
public class InputReportTypeFilterControlMatchStrategy extends AbstractControlMatchStrategy {

    /**
     * Report type ids to keep; when this set is empty no period filtering happens and only the
     * split is applied.
     */
    private Set<Long> reportTypeIds;

    public InputReportTypeFilterControlMatchStrategy(IControlMatchStrategy controlMatchStrategy, Long... reportTypeIds) {
        // Wrapping here fixes the order: the delegate's results pass the disabled-type filter
        // first, then this class's type filter.
        super(new PeriodFilterDisableReportTypeControlMatchStrategy(controlMatchStrategy));
        this.reportTypeIds = ListHelper.asSet(reportTypeIds);
    }

    @Override
    public List<MatchInfo> getMatchInfoList(List<MatchParam> matchParamList) {
        List<MatchInfo> matchInfoList = super.getMatchInfoList(matchParamList);
        // With no ids configured the results are only split; otherwise a lookup from period member
        // id to PeriodMember is built over every result's system period dimension, keeping the
        // first member when two systems share an id.
        if(EmptyUtil.isEmpty(reportTypeIds)){
            return splitWithReportType(matchInfoList);
        }else {
            // key为期间id，value为期间维度
            Map<Long, PeriodMember> periodMemberMap = matchInfoList.stream()
                    .map(MatchInfo::getFundPlanSystem)
                    .map(system -> system.getMainDimensionByDimType(DimensionType.PERIOD))
                    .map(Dimension::getAllDimMemberList)
                    .filter(Objects::nonNull)
                    .flatMap(Collection::stream)
                    .map(PeriodMember.class::cast)
                    .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
            // Removal edits each result's own period id set in place, and every id must resolve in
            // the lookup or getPeriodTypeId is called on null. Example: with ids {10}, a period of
            // type 20 is removed and one of type 10 stays.
            for (MatchInfo matchInfo : matchInfoList) {
                // 移除期间类型不属于指定报表类型的期间
                matchInfo.getPeriodMemIds().removeIf(pid -> !reportTypeIds.contains(periodMemberMap.get(pid).getPeriodTypeId()));
            }
            return splitWithReportType(matchInfoList);
        }

    }
}
