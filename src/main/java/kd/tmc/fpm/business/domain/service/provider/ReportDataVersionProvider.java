package kd.tmc.fpm.business.domain.service.provider;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.service.IServiceDataProvider;

/**
 * Data versions of a rolling report: period member id -> version of that period's data. A period
 * takes the highest version of its data, a parent period the highest of its child periods, so data
 * summed up to a parent period carries the version of its detail periods.
 */
public class ReportDataVersionProvider implements IServiceDataProvider<ReportDataVersionParam, Map<Long, Integer>> {

    @Override
    public Map<Long, Integer> getData(ReportDataVersionParam param) {
        Report report = param.getReport();
        Map<Long, Integer> versionMap = new HashMap<>(16);
        for (ReportData reportData : report.getReportDataList()) {
            Object periodId = reportData.getDimValByDimType(DimensionType.PERIOD);
            // A row with no period member or no version adds nothing, so such a period is absent
            // from the map rather than zero.
            if (Objects.isNull(periodId) || Objects.isNull(reportData.getVersion())) {
                continue;
            }
            // When several rows share one period, the highest version is kept. For example,
            // versions 2, 3 and 1 give 3.
            versionMap.merge(Long.valueOf(periodId.toString()), reportData.getVersion(), Math::max);
        }
        // A parent takes the highest version among its children already in the map. A parent with
        // no versioned child and no data of its own stays absent.
        for (PeriodMember periodMember : report.getPeriodMemberList()) {
            for (DimMember child : periodMember.getAllChildMember()) {
                Integer childVersion = versionMap.get(child.getId());
                if (Objects.nonNull(childVersion)) {
                    versionMap.merge(periodMember.getId(), childVersion, Math::max);
                }
            }
        }
        return versionMap;
    }
}
