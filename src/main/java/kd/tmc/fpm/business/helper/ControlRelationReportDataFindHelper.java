/*
 * Finds the report data rows controlled together with a given row by querying an index. The query
 * uses the row's system dimension values, with its period switched to the current period when one
 * is given. When the strategy detail controls by detail, it adds the row's values of the detail's
 * control basis dimensions. Instances are created per call through getInstance and hold the
 * control context.
 */
package kd.tmc.fpm.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * Finds the report data controlled together with a row: the rows of the same system dimension
 * members in the current period and, when the strategy controls by detail items, of the same
 * members of its control basis dimensions.
 */
public class ControlRelationReportDataFindHelper {

    private final ControlContext controlContext;

    private ControlRelationReportDataFindHelper(ControlContext controlContext) {
        this.controlContext = controlContext;
    }

    public static ControlRelationReportDataFindHelper getInstance(ControlContext controlContext) {
        return new ControlRelationReportDataFindHelper(controlContext);
    }

    public List<ReportData> getControlReportDataList(QueryIndexInfo<Long, ReportData> queryIndexInfo,
                                                     ControlStrategyDetail controlStrategyDetail, ReportData reportData,
                                                     ControlStrategy controlStrategy, PeriodMember currentPeriodMember) {
        DimensionInfoBean dimensionInfo = DimensionInfoHelper.getDimensionInfoBeanByFilter(reportData,
                templateDim -> templateDim.getDimType().isSystemDim());
        // With no current period, the row's own period stays in the query.
        if (currentPeriodMember != null) {
            Dimension periodDim = controlStrategy.getFundPlanSystem().getMainDimensionByDimType(DimensionType.PERIOD);
            // The period value is swapped within the same bean, keeping the row's other system
            // dimension values.
            dimensionInfo.replaceValueIfContains(periodDim.getId(), currentPeriodMember.getId());
        }
        if (controlStrategyDetail.getDetailControl() && controlStrategyDetail.getDetailControlBasisList() != null) {
            // Dimension id maps to the row's value paired by position, so dimList and dimValList
            // must line up and dimValList must be at least as long.
            Map<Long, Object> dimValueMap = new HashMap<>(8);
            List<TemplateDim> dimList = reportData.getDimList();
            for (int i = 0; i < dimList.size(); i++) {
                dimValueMap.put(dimList.get(i).getDimensionId(), reportData.getDimValList().get(i));
            }
            for (ControlStrategyDetail.DetailControlBasis basis : controlStrategyDetail.getDetailControlBasisList()) {
                // Only basis dimensions that are neither detail nor system dimensions are added,
                // since system ones are already in the query; a basis dimension missing from the
                // row is queried with 0.
                if (!basis.getDimensionType().isDetailDim() && !basis.getDimensionType().isSystemDim()) {
                    // a member of 0 is controlled too
                    dimensionInfo.addDimensionInfo(basis.getDimensionId(), dimValueMap.getOrDefault(basis.getDimensionId(), 0L));
                }
            }
        }
        return queryIndexInfo.findList(dimensionInfo);
    }
}
