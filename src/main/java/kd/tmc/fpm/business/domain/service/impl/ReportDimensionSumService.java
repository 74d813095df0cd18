/*
 * Declares an empty public class with no fields or methods.
 */
package kd.tmc.fpm.business.domain.service.impl;

public class ReportDimensionSumService {
}
