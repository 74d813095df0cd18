package kd.tmc.fpm.business.mvc.service.dimmapping;

/**
 * Listens to the outcome of mapping a bill value to a dimension member.
 */
public interface IDimMatchListener {
}
