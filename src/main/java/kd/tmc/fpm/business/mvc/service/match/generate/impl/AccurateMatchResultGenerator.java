/*
 * Sets the accurate flag on each successful result. It is true only if every optional dimension
 * has a matched member whose dimension id appears in the result's dimension info. For example,
 * with optional dimensions A and B where only A narrowed the group, B's id is missing and the
 * result is not accurate. With no optional dimensions it stays true.
 */
package kd.tmc.fpm.business.mvc.service.match.generate.impl;

import java.util.List;

import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchResult;
import kd.tmc.fpm.business.domain.model.match.MatchValue;
import kd.tmc.fpm.business.mvc.service.match.generate.IMatchResultGenerator;

/**
 * 精确匹配标记：匹配信息的每个可选维度都匹配上成员并参与了结果的维度组合时，结果为精确匹配
 */
public class AccurateMatchResultGenerator extends AbstractDecorationMatchResultGenerator {

    public AccurateMatchResultGenerator(IMatchResultGenerator generator) {
        super(generator);
    }

    @Override
    protected void process(MatchInfo matchInfo, MatchResult matchResult) {
        List<Long> dimensionIdList = matchResult.getDimensionInfoBean().getDimensionIdList();
        boolean accurate = true;
        for (MatchValue matchValue : matchInfo.getOptionalDimMatchValues()) {
            if (!matchValue.isMatched() || !dimensionIdList.contains(matchValue.getDimension().getId())) {
                accurate = false;
                break;
            }
        }
        matchResult.setAccurateMatched(accurate);
    }
}
