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
 * 滚动报表数据版本：期间成员ID -> 该期间数据的版本。期间的版本取其数据中的最大版本，
 * 上级期间取其下级期间中的最大版本，使汇总到上级期间的数据与明细期间版本一致。
 */
public class ReportDataVersionProvider implements IServiceDataProvider<ReportDataVersionParam, Map<Long, Integer>> {

    @Override
    public Map<Long, Integer> getData(ReportDataVersionParam param) {
        Report report = param.getReport();
        Map<Long, Integer> versionMap = new HashMap<>(16);
        for (ReportData reportData : report.getReportDataList()) {
            Object periodId = reportData.getDimValByDimType(DimensionType.PERIOD);
            if (Objects.isNull(periodId) || Objects.isNull(reportData.getVersion())) {
                continue;
            }
            versionMap.merge(Long.valueOf(periodId.toString()), reportData.getVersion(), Math::max);
        }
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
