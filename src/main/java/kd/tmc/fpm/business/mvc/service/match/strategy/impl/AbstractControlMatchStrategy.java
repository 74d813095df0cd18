/*
 * Decorator base for control match strategies: both interface methods forward to the wrapped
 * strategy, so a subclass can take the delegate's match results and post-process them. The three
 * subclasses here call super.getMatchInfoList first, trim the returned MatchInfo objects, and then
 * use splitWithReportType.
 */
package kd.tmc.fpm.business.mvc.service.match.strategy.impl;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchParam;
import kd.tmc.fpm.business.mvc.service.match.strategy.IControlMatchStrategy;

/**
 * description: 增强类
 */
public abstract class AbstractControlMatchStrategy implements IControlMatchStrategy {

    /**
     * Wrapped strategy that produces the raw results; it is set once in the constructor and is not
     * null-checked, so it must be non-null before either method is called.
     */
    private IControlMatchStrategy controlMatchStrategy;

    public AbstractControlMatchStrategy(IControlMatchStrategy controlMatchStrategy) {
        this.controlMatchStrategy = controlMatchStrategy;
    }

    @Override
    public List<MatchInfo> getMatchInfoList(List<MatchParam> matchParamList) {
        return controlMatchStrategy.getMatchInfoList(matchParamList);
    }

    @Override
    public List<GroupReportData> getGroupReportDataList(List<MatchInfo> matchInfoList) {
        return controlMatchStrategy.getGroupReportDataList(matchInfoList);
    }

    /**
     * 将匹配结果拆分成只有一个报表类型的状态
     */
    protected List<MatchInfo> splitWithReportType(List<MatchInfo> matchInfoList) {
        // Each MatchInfo expands into the collection returned by its own splitWithReportType, and
        // the pieces are flattened in input order into one new list; an empty input gives an empty
        // list.
        return matchInfoList.stream()
                .map(MatchInfo::splitWithReportType)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }
}
