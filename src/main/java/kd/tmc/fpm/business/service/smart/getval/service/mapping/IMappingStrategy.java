package kd.tmc.fpm.business.service.smart.getval.service.mapping;

import kd.tmc.fpm.business.domain.model.dimension.MappingInfo;

/**
 * A mapping of fetched values to dimension members: process runs it, getResult gives its outcome.
 */
public interface IMappingStrategy {

    /**
     * Must run before getResult is read.
     */
    void process();

    MappingInfo getResult();
}
