/*
 * Walks the params with an iterator. For each one it finds the param's system in the context and
 * its report org member in the system's main org dimension. A param whose member is not enabled at
 * the current moment gets a localized cause, is added to the context's failed list and is removed
 * from the given list. One timestamp taken at the start of the call is used for every param.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * Report org enable date check: params whose report org is not enabled today, or already disabled,
 * fail.
 */
public class ReportOrgEnableDatePostProcessor implements IControlExecuteParamPostProcessor {

    private static final Log logger = LogFactory.getLog(ReportOrgEnableDatePostProcessor.class);

    @Override
    public void postProcess(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList) {
        Date currentDate = new Date();
        Iterator<ControlExecuteParam> iterator = controlExecuteParamList.iterator();
        while (iterator.hasNext()) {
            ControlExecuteParam controlExecuteParam = iterator.next();
            FundPlanSystem system = controlContext.getSystem(controlExecuteParam.getSystemId());
            // Params without a system or a report org are kept without any check.
            if (Objects.isNull(system) || Objects.isNull(controlExecuteParam.getReportOrgId())) {
                continue;
            }
            Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
            DimMember member = orgDim.getDimMemberById(controlExecuteParam.getReportOrgId());
            // A member that is not an OrgMember, including a null member, is kept.
            if (!(member instanceof OrgMember) || isEnable((OrgMember) member, currentDate)) {
                continue;
            }
            logger.info("体系：{}，编报主体：{}当前未生效", system.getName(), member.getName());
            // The cause text names the member so that the error shown for the bill says which
            // report org failed.
            controlExecuteParam.setFailedCause(String.format(ResManager.loadKDString("编报主体“%1$s”当前未生效或已失效。",
                    "ReportOrgEnableDatePostProcessor_0", "tmc-fpm-business"), member.getName()));
            controlContext.addFailedControlExecuteParam(controlExecuteParam);
            // Removal goes through the iterator because the list is being walked.
            iterator.remove();
        }
    }

    /**
     * An empty enable date or disable date means no limit on that side.
     */
    private boolean isEnable(OrgMember orgMember, Date date) {
        Date enableDate = orgMember.getEnableDate();
        Date disableDate = orgMember.getDisableDate();
        // The enable date must not be after now and the disable date must be strictly after now.
        // So an org whose disable date equals the current moment is already disabled, while one
        // whose enable date equals it is enabled.
        return (Objects.isNull(enableDate) || !enableDate.after(date))
                && (Objects.isNull(disableDate) || disableDate.after(date));
    }

    /**
     * Runs after the report org of each param is mapped.
     */
    @Override
    public int getOrder() {
        return -5;
    }
}
