package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.ControlExcuteServiceLogParamDTO;

/**
 * Runs control requests in two phases: prepare writes the execute records, then commit or rollback settles them.
 */
public interface IControlExecuteManager {

    /**
     * First phase: writes the execute records for the logged calls in the list.
     */
    ControlResult prepare(ControlContext controlContext, List<ControlExcuteServiceLogParamDTO> executeServiceLogParamDTOList);

    /**
     * Settles the records that prepare wrote, by their ids.
     */
    void commit(List<Long> recordIdList);

    /**
     * Settles them the other way, undoing what prepare wrote.
     */
    void rollback(List<Long> recordIdList);
}
