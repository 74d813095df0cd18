package kd.tmc.fpm.business.mvc.repository;

import java.util.List;

import kd.tmc.fpm.business.domain.model.control.ControlRequestUpdateInfo;

/**
 * Reads and removes the records of control requests waiting to update plan amounts.
 */
public interface IControlRequestUpdateInfoRepository {

    List<ControlRequestUpdateInfo> getControlRequestUpdateInfoLessThanRequestId(Long requestId, Long concurrentMaxRequestId);

    Long getCurrentInitMinRequestId();

    void deleteById(List<Long> ids);

    List<ControlRequestUpdateInfo> queryInitControlRequestUpdateInfoListBeforeThreeDays();
}
