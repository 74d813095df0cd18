package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

/**
 * The detail control of each control strategy of a control run, made once per strategy.
 */
public class ControlStrategyDetailControlInfo implements Serializable {
    private final ControlContext controlContext;
    /**
     * Keyed by strategy id, so strategies with the same id share one DetailControlInfo.
     */
    private final Map<Long, DetailControlInfo> strategyDetailControlInfoMap = new HashMap<>();

    public ControlStrategyDetailControlInfo(ControlContext controlContext) {
        this.controlContext = controlContext;
    }

    /**
     * The detail control of the strategy that applies to the execute parameter.
     */
    public DetailControlInfo getDetailControlInfo(ControlExecuteParam controlExecuteParam) {
        // Looked up from the system, report type and report organization of the parameter.
        return getDetailControlInfo(controlContext.getControlStrategy(controlExecuteParam.getSystemId(),
                controlExecuteParam.getReportTypeId(), controlExecuteParam.getReportOrgId()));
    }

    /**
     * The detail control of the strategy, or null without a strategy.
     */
    public DetailControlInfo getDetailControlInfo(ControlStrategy controlStrategy) {
        // A missing strategy is not cached, so every call without a strategy returns null again.
        if (controlStrategy == null) {
            return null;
        }
        // Built on first request for a strategy and reused after that.
        return strategyDetailControlInfoMap.computeIfAbsent(controlStrategy.getId(), id -> new DetailControlInfo(controlStrategy));
    }
}
