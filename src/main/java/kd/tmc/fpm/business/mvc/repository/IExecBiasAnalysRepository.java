package kd.tmc.fpm.business.mvc.repository;

import kd.tmc.fpm.business.domain.model.execbiasanalys.ExecBiasAnalys;

/**
 * Loads execution bias analysis bills.
 */
public interface IExecBiasAnalysRepository {

    /**
     * Loads one bill by its id.
     */
    ExecBiasAnalys load(Long id);
}
