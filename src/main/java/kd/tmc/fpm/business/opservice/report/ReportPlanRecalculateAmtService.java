/*
 * Recalculates plan amounts for the selected reports in one call. The system and period come from
 * the first entity, and only reports whose planstatus maps to ENABLE are passed on.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.dto.RecalculateReportPlanAmtParamDTO;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

public class ReportPlanRecalculateAmtService extends AbstractTmcBizOppService {

    /**
     * Obtained from the service factory once per service instance.
     */
    private IReportBizService iReportBizService = FpmServiceFactory.getBizService(IReportBizService.class);

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("bodysys.id");
        selector.add("reportorg.id");
        selector.add("reportperiod.id");
        selector.add("planstatus");
        return selector;
    }

    /**
     * Reads the system and period from element 0, so the array must not be empty, and all reports
     * are treated as sharing that system and period.
     */
    public void process(DynamicObject[] dynamicObjects) throws KDException {
        Long systemId = dynamicObjects[0].getLong("bodysys.id");
        Long reportPeriodId = dynamicObjects[0].getLong("reportperiod.id");
        // For example, if three reports are selected and one is enabled, the list holds that one
        // id. When none are enabled, an empty list is still sent to recalculateReportPlanAmt.
        List<Long> reportIds = Arrays.stream(dynamicObjects)
                .filter(dy -> ReportStatus.ENABLE == ReportStatus.getByVal(dy.getString("planstatus")))
                .map(dy -> dy.getLong("id")).collect(Collectors.toList());
        RecalculateReportPlanAmtParamDTO qParam = new RecalculateReportPlanAmtParamDTO();
        qParam.setSystemId(systemId);
        qParam.setReportPeriodId(reportPeriodId);
        qParam.setReportIds(reportIds);
        iReportBizService.recalculateReportPlanAmt(qParam);
    }
}
