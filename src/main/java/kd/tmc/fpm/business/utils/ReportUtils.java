/*
 * Maps each reporting period of a report, and each of its direct children, to that reporting
 * period so that a row's period id can be traced back to its reporting period.
 */
package kd.tmc.fpm.business.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;

/**
 * 报表相关工具类
 */
public class ReportUtils {

    /**
     * 返回所有编报期间及子期间id与所属编报期间的映射map
     *
     * @param report 编报主体信息
     * @return 编报期间/子期间 Id-所属编报期间
     */
    public static Map<Long, PeriodMember> getPeriodMemberIdReportPeriodMap(Report report) {
        List<PeriodMember> periodMemberList = report.getPeriodMemberList();
        if (EmptyUtil.isEmpty(periodMemberList)) {
            // Collections.emptyMap is immutable, so callers must not add to the result when the
            // report has no periods.
            return Collections.emptyMap();
        }
        Map<Long, PeriodMember> periodMemberReportPeriodIdMap = new HashMap<>(16);
        for (PeriodMember periodMember : periodMemberList) {
            List<DimMember> children = periodMember.getChildren();
            // A period maps to itself, and only its direct children are added, not deeper
            // descendants. Example: P with children C1 and C2 gives {P→P, C1→P, C2→P}. A child id
            // under two periods maps to the later one.
            periodMemberReportPeriodIdMap.put(periodMember.getId(), periodMember);
            if (EmptyUtil.isEmpty(children)) {
                continue;
            }
            for (DimMember dimMember : children) {
                periodMemberReportPeriodIdMap.put(dimMember.getId(), periodMember);
            }
        }
        return periodMemberReportPeriodIdMap;
    }
}
