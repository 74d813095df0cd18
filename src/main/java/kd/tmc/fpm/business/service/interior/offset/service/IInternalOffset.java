package kd.tmc.fpm.business.service.interior.offset.service;

import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRecord;

/**
 * An internal offset strategy: offsets the grouped report data of one offset parameter.
 */
public interface IInternalOffset {

    /**
     * @return the offset record of the parameter, holding one detail per offset report data row and
     * one total per offset batch
     */
    InnerCancelRecord offset();
}
