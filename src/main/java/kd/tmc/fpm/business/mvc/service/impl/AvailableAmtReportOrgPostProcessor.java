/*
 * Fills in the report organisation of each control execution parameter from a map keyed by fund
 * plan system id, and drops parameters whose system has no entry. postProcess changes the given
 * list in place: a match gets setReportOrgId, a miss is logged with the system's name and the
 * configured report org number and then removed. When the map is null or empty, nothing is changed
 * and no parameter is dropped.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

import org.apache.commons.collections4.MapUtils;

public class AvailableAmtReportOrgPostProcessor implements IControlExecuteParamPostProcessor {
    private Map<Long, Long> systemReportOrgMap;
    private String reportOrgNumber;

    private static final Log logger = LogFactory.getLog(AvailableAmtReportOrgPostProcessor.class);

    public AvailableAmtReportOrgPostProcessor(Map<Long, Long> systemReportOrgMap, String reportOrgNumber) {
        this.systemReportOrgMap = systemReportOrgMap;
        this.reportOrgNumber = reportOrgNumber;
    }

    @Override
    public void postProcess(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList) {
        if (MapUtils.isEmpty(systemReportOrgMap)) {
            return;
        }
        Iterator<ControlExecuteParam> iterator = controlExecuteParamList.iterator();
        while (iterator.hasNext()) {
            ControlExecuteParam controlExecuteParam = iterator.next();
            Long systemId = controlExecuteParam.getSystemId();
            Long reportOrgId = systemReportOrgMap.get(systemId);
            if (EmptyUtil.isNoEmpty(reportOrgId)) {
                controlExecuteParam.setReportOrgId(reportOrgId);
            } else {
                // 未找到报表主体成员
                String message =
                    String.format(ResManager.loadKDString("体系【%1$s】没有编码【%2$s】的编报主体。",
                        "AvailableAmtReportOrgPostProcessor_0", "tmc-fpm-business",
                        new Object[0]),
                        controlContext.getSystem(systemId).getName(), reportOrgNumber);
                logger.warn(message);

                // Removing through the iterator avoids a ConcurrentModificationException during
                // the loop; the passed list must support removal.
                iterator.remove();
            }
        }
    }

    /**
     * Fixed position of this processor among the control execution parameter post-processors.
     */
    @Override
    public int getOrder() {
        return -8;
    }
}
