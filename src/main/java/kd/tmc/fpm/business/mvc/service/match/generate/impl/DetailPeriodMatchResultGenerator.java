/*
 * Innermost generator, which turns each remaining group into exactly one result, in order. A group
 * with a match exception becomes a failed result carrying it. Any other group becomes a success
 * whose report data is its first row, with all its rows as matched data plus its matched
 * detail-dimension bitmap. Both kinds get the bill, rule, period, unique key and report type, so
 * every result can be traced back to its match info.
 */
package kd.tmc.fpm.business.mvc.service.match.generate.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchResult;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.service.match.generate.IMatchResultGenerator;

/**
 * 基础匹配结果生成：每个分组一个结果，带上分组的期间、维度、匹配到的数据与明细维度位图；分组匹配失败时生成失败结果
 */
public class DetailPeriodMatchResultGenerator implements IMatchResultGenerator {

    @Override
    public List<MatchResult> generate(MatchInfo matchInfo, List<GroupReportData> groupReportDataList) {
        List<MatchResult> matchResultList = new ArrayList<>(groupReportDataList.size());
        for (GroupReportData groupReportData : groupReportDataList) {
            MatchResult matchResult;
            if (groupReportData.hasMatchException()) {
                matchResult = new MatchResult();
                matchResult.setMatchException(groupReportData.getMatchException());
            } else {
                List<ReportData> reportDataList = groupReportData.getReportDataList();
                // 每组第一条即为匹配上的数据
                matchResult = new MatchResult(reportDataList.get(0), groupReportData.getDimensionInfoBean());
                matchResult.addMatchedReportDataList(reportDataList);
                matchResult.setMatchedDetailDim(groupReportData.getMatchedDetailDim());
            }
            matchResult.setBillBizInfo(matchInfo.getBillBizInfo());
            matchResult.setMatchRule(matchInfo.getMatchRule());
            // The period comes from the group; the other fields come from the match info.
            matchResult.setReportPeriod(groupReportData.getPeriodMemId());
            matchResult.setUniqueKey(matchInfo.getUniqueId());
            matchResult.setReportTypeId(matchInfo.getReportTypeId());
            matchResultList.add(matchResult);
        }
        return matchResultList;
    }
}
