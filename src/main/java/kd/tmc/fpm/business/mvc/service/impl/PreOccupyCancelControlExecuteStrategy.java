/*
 * Cancels a pre-occupation by reusing the actual-cancel control strategy unchanged on the same
 * control context.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import kd.tmc.fpm.business.mvc.service.context.ControlContext;

public class PreOccupyCancelControlExecuteStrategy extends ActualCancelControlExecuteStrategy {

    public PreOccupyCancelControlExecuteStrategy(ControlContext controlContext) {
        super(controlContext);
    }

}
