package kd.tmc.fpm.business.domain.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * Gives the members of a dimension that a template dimension takes in; null when the strategy does
 * not apply to that dimension, so that the next strategy is tried.
 */
public interface IDimensionMemberStrategy {

    /**
     * The element type is left open; the strategies here all give member ids as Long.
     */
    List<?> getMemberScope(Dimension dimension, TemplateDim templateDim);
}
