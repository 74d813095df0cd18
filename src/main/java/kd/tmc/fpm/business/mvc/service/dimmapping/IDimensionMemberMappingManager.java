/*
 * Generic over T, the value type each mapping param carries; a single call processes a whole batch
 * of params.
 */
package kd.tmc.fpm.business.mvc.service.dimmapping;

import java.util.List;

import kd.tmc.fpm.business.domain.model.control.DimensionMemberMappingParam;

/**
 * Maps bill values to dimension members.
 */
public interface IDimensionMemberMappingManager<T> {

    void process(List<DimensionMemberMappingParam<T>> dimensionMemberMappingParamList);
}
