/*
 * Narrows a group by each optional dimension that is flagged skip-if-empty and has a matched
 * member, adding the dimensions to a copy of the group's dimension info. A member that yields no
 * rows is removed again and ignored, so this step never drops or fails a group. Groups that
 * already hold a match exception pass through.
 */
package kd.tmc.fpm.business.mvc.service.match.controlmatch.impl;

import java.util.List;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchValue;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * 可选维度（值为空跳过）匹配：成员为空或分组内没有该成员的数据时跳过该维度，否则按该成员缩小分组数据
 */
public class OptionEmptySkipDimControlMatch extends AbstractSingleGroupControlMatch {

    @Override
    protected GroupReportData doMatch(MatchInfo matchInfo, GroupReportData groupReportData) {
        if (groupReportData.hasMatchException()) {
            return groupReportData;
        }
        DimensionInfoBean copy = groupReportData.getDimensionInfoBean().copy();
        List<ReportData> reportDataList = groupReportData.getReportDataList();
        for (MatchValue matchValue : matchInfo.getOptionalDimMatchValues()) {
            // Not-skip dimensions are left to the strict step, and an unmatched member gives
            // nothing to filter by.
            if (matchValue.isNotSkipIfEmpty() || !matchValue.isMatched()) {
                continue;
            }
            copy.addDimensionInfo(matchValue.getDimension().getId(), matchValue.getMatchValue());
            // The lookup uses every dimension kept so far, so each hit narrows the previous rows
            // rather than the group's original rows.
            List<ReportData> matchedList = groupReportData.getQueryIndexInfo(matchInfo.getFundPlanSystem()).findList(copy);
            if (EmptyUtil.isEmpty(matchedList)) {
                // 没有该成员的数据，跳过该维度
                copy.removeDimensionInfo(matchValue.getDimension().getId());
                continue;
            }
            reportDataList = matchedList;
        }
        GroupReportData result = groupReportData.copy();
        result.setDimensionInfoBean(copy);
        result.setReportDataList(reportDataList);
        return result;
    }
}
