/*
 * Narrows each group to the rows that carry the bill's subject, adding the subject dimension to a
 * copy of the group's dimension info before querying the system index. Groups without such rows
 * return null and the parent class drops them, so the step can leave an empty list.
 */
package kd.tmc.fpm.business.mvc.service.match.controlmatch.impl;

import java.util.List;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * 科目匹配：分组内只留下业务单据科目的数据，没有该科目数据的分组被去掉
 */
public class SubjectControlMatch extends AbstractSingleGroupControlMatch {

    @Override
    protected GroupReportData doMatch(MatchInfo matchInfo, GroupReportData groupReportData) {
        Dimension subjectDim = matchInfo.getDimensionByType(DimensionType.SUBJECTS);
        DimensionInfoBean copy = groupReportData.getDimensionInfoBean().copy();
        copy.addDimensionInfo(subjectDim.getId(), matchInfo.getSubjectId());
        // For groups from the default strategy, the query key is the group's currency plus the
        // subject.
        List<ReportData> reportDataList = groupReportData.getQueryIndexInfo(matchInfo.getFundPlanSystem()).findList(copy);
        if (EmptyUtil.isEmpty(reportDataList)) {
            return null;
        }
        GroupReportData result = groupReportData.copy();
        result.setDimensionInfoBean(copy);
        result.setReportDataList(reportDataList);
        return result;
    }
}
