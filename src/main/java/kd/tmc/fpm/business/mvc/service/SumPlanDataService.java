/*
 * Declares a single operation that batch-saves one SumPlanUpdateInfo.
 */
package kd.tmc.fpm.business.mvc.service;

import kd.tmc.fpm.business.domain.model.sumplan.SumPlanUpdateInfo;

public interface SumPlanDataService {

     void batchSaveSumPlanUpdateInfo(SumPlanUpdateInfo info);

}
