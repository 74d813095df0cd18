/*
 * Starts a recalculation of summary-plan amounts for the selected report bills by filling one
 * RecalculateSumPlanAmtParamDTO and passing it to the sum-plan business service. The body system
 * and report period come from the first row only, the organizations from every row whose
 * planstatus maps to ENABLE, and the plan type is fixed to SUMPLAN.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.mvc.service.dto.RecalculateSumPlanAmtParamDTO;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * <p>填报汇总表重算金额服务</p>
 *
 */
public class ReportSumPlanRecalculateAmtService extends AbstractTmcBizOppService {
    /**
     * Obtained from the service factory once per service instance and reused for each process
     * call.
     */
    private ISumPlanBizService iSumPlanBizService = FpmServiceFactory.getBizService(ISumPlanBizService.class);

    @Override
    public List<String> getSelector() {
        // Adds every field that process reads; fields left out here would not be loaded on the
        // rows.
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("billstatus");
        selector.add("planstatus");
        selector.add("bodysys.id");
        selector.add("reporttype.id");
        selector.add("reportperiod.id");
        selector.add("originalreportids");
        selector.add("reportorg.id");

        return selector;
    }

    @Override
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        // Expects at least one row and takes system and period from the first, so all selected
        // rows are treated as sharing them.
        Long systemId = dynamicObjects[0].getLong("bodysys.id");
        Long reportPeriodId = dynamicObjects[0].getLong("reportperiod.id");
        // Rows whose planstatus does not map to ENABLE are left out; if none qualify, the list is
        // empty but the service is still called.
        List<Long> reportOrgIds  = Arrays.stream(dynamicObjects)
                .filter(dy -> ReportStatus.ENABLE == ReportStatus.getByVal(dy.getString("planstatus")))
                .map(dy -> dy.getLong("reportorg.id"))
                .collect(Collectors.toList());

        RecalculateSumPlanAmtParamDTO qParam = new RecalculateSumPlanAmtParamDTO();
        qParam.setSystemId(systemId);
        qParam.setReportPeriodId(reportPeriodId);
        qParam.setReportOrgIds(reportOrgIds);
        qParam.setReportPlanType(ReportPlanType.SUMPLAN);

        iSumPlanBizService.recalculateSumPlanAmt(qParam);
    }
}
