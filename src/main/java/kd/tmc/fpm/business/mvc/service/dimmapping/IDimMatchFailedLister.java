package kd.tmc.fpm.business.mvc.service.dimmapping;

import kd.tmc.fpm.business.domain.model.match.DimMatchEvent;

/**
 * Told when a bill value maps to no dimension member.
 */
public interface IDimMatchFailedLister extends IDimMatchListener {

    /**
     * Receives the event of a dimension that found no member.
     */
    void failed(DimMatchEvent dimMatchEvent);
}
