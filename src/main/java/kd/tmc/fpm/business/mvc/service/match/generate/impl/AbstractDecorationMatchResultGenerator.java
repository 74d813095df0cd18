/*
 * Base for generators that wrap another generator. The wrapped generator builds the whole result
 * list, then process is called on each successful result in list order to change it in place.
 * Failed results, and the list itself, are returned as they came. Decorators can be stacked, and
 * each runs after the ones it wraps.
 */
package kd.tmc.fpm.business.mvc.service.match.generate.impl;

import java.util.List;

import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchResult;
import kd.tmc.fpm.business.mvc.service.match.generate.IMatchResultGenerator;

/**
 * 匹配结果生成器装饰类：先由被包装的生成器生成，再逐个处理成功的结果
 */
public abstract class AbstractDecorationMatchResultGenerator implements IMatchResultGenerator {

    private final IMatchResultGenerator generator;

    protected AbstractDecorationMatchResultGenerator(IMatchResultGenerator generator) {
        this.generator = generator;
    }

    @Override
    public List<MatchResult> generate(MatchInfo matchInfo, List<GroupReportData> groupReportDataList) {
        List<MatchResult> matchResultList = generator.generate(matchInfo, groupReportDataList);
        for (MatchResult matchResult : matchResultList) {
            if (matchResult.isSuccess()) {
                process(matchInfo, matchResult);
            }
        }
        return matchResultList;
    }

    /**
     * 处理一个成功的匹配结果
     */
    protected abstract void process(MatchInfo matchInfo, MatchResult matchResult);
}
