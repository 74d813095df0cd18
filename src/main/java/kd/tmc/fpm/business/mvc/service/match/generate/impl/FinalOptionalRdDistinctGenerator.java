/*
 * For each successful result, rebuilds the optional data list in order. It keeps the first
 * occurrence of each id and drops ids that are already among the matched data.
 */
package kd.tmc.fpm.business.mvc.service.match.generate.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchResult;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.service.match.generate.IMatchResultGenerator;

/**
 * 可选数据最终去重：可选数据按id去重，并去掉已在匹配数据中的数据
 */
public class FinalOptionalRdDistinctGenerator extends AbstractDecorationMatchResultGenerator {

    public FinalOptionalRdDistinctGenerator(IMatchResultGenerator generator) {
        super(generator);
    }

    @Override
    protected void process(MatchInfo matchInfo, MatchResult matchResult) {
        Set<Long> matchedIds = matchResult.getMatchedReportDataIds();
        Set<Long> seenIds = new HashSet<>(16);
        List<ReportData> distinctList = new ArrayList<>(matchResult.getOptionalReportDataList().size());
        for (ReportData reportData : matchResult.getOptionalReportDataList()) {
            // Example: matched ids {1} and optional ids [1, 2, 3, 2] give [2, 3]; because of
            // short-circuiting, id 1 is never added to seenIds.
            if (!matchedIds.contains(reportData.getId()) && seenIds.add(reportData.getId())) {
                distinctList.add(reportData);
            }
        }
        matchResult.setOptionalReportDataList(distinctList);
    }
}
