/*
 * Applies the optional dimensions flagged not-skip-if-empty strictly. Each must have a matched
 * member, and the group must hold rows that carry it together with the dimensions already added.
 * On the first failure, a copy of the group gets a MatchException naming that dimension and is
 * returned instead of being dropped, so it later becomes a failed result. Groups that have already
 * failed pass through.
 */
package kd.tmc.fpm.business.mvc.service.match.controlmatch.impl;

import java.util.List;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchValue;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.exception.match.MatchException;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * 其他维度（值为空不跳过）匹配：每个这样的维度都必须匹配上成员，并且分组内要有该成员的数据
 */
public class OtherNotSkipDimControlMatch extends AbstractSingleGroupControlMatch {

    @Override
    protected GroupReportData doMatch(MatchInfo matchInfo, GroupReportData groupReportData) {
        if (groupReportData.hasMatchException()) {
            return groupReportData;
        }
        DimensionInfoBean copy = groupReportData.getDimensionInfoBean().copy();
        List<ReportData> reportDataList = groupReportData.getReportDataList();
        GroupReportData result = groupReportData.copy();
        for (MatchValue matchValue : matchInfo.getOptionalDimMatchValues()) {
            // Skip-if-empty dimensions are handled by the optional step.
            if (!matchValue.isNotSkipIfEmpty()) {
                continue;
            }
            // 未匹配上成员，或分组内没有该成员的数据，则该分组匹配失败
            if (!matchValue.isMatched()) {
                result.setMatchException(new MatchException(matchInfo, matchValue.getDimension()));
                return result;
            }
            copy.addDimensionInfo(matchValue.getDimension().getId(), matchValue.getMatchValue());
            // The lookup is cumulative, so a later dimension with no rows fails the group even if
            // earlier ones matched.
            reportDataList = groupReportData.getQueryIndexInfo(matchInfo.getFundPlanSystem()).findList(copy);
            if (EmptyUtil.isEmpty(reportDataList)) {
                result.setMatchException(new MatchException(matchInfo, matchValue.getDimension()));
                return result;
            }
        }
        // With no not-skip dimensions, the copy keeps the original dimension info and rows.
        result.setDimensionInfoBean(copy);
        result.setReportDataList(reportDataList);
        return result;
    }
}
