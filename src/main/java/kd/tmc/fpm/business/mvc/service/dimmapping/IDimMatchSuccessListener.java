package kd.tmc.fpm.business.mvc.service.dimmapping;

import kd.tmc.fpm.business.domain.model.match.DimMatchEvent;

/**
 * Told when a bill value maps to a dimension member.
 */
public interface IDimMatchSuccessListener extends IDimMatchListener {

    /**
     * Receives the event with the dimension and the value it matched.
     */
    void success(DimMatchEvent dimMatchEvent);
}
