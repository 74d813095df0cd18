package kd.tmc.fpm.business.domain.service;

import kd.tmc.fpm.business.mvc.service.dto.ControlParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ControlParamResultDTO;

/**
 * Checks an amount against the control strategy of the plan data it falls on.
 */
public interface IControlService {

    /**
     * The outcome of the check travels as ControlParamResultDTO inside the operation result.
     */
    FpmOperateResult<ControlParamResultDTO> checkByStrategy(ControlParamDTO controlParamDTO);
}
