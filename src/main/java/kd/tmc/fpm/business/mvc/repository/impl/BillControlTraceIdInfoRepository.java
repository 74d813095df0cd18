package kd.tmc.fpm.business.mvc.repository.impl;

import kd.tmc.fpm.business.domain.model.control.BillControlTraceIdInfo;
import kd.tmc.fpm.business.mvc.repository.IBillControlTraceIdInfoRepository;

/**
 * Repository of the control trace ids of bills.
 */
public class BillControlTraceIdInfoRepository extends BaseRepository<BillControlTraceIdInfo> implements IBillControlTraceIdInfoRepository {
}
