/*
 * Runs one data inspection for an inspection header. The factory picks the inspect service that
 * matches the header, that service produces a log, and the log is inserted through the inspection
 * log repository before success is returned.
 */
package kd.tmc.fpm.business.mvc.service.inspection.impl;

import kd.tmc.fpm.business.domain.model.inspection.header.InspectHeader;
import kd.tmc.fpm.business.domain.model.inspection.log.BaseLog;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.inspection.IInspectionLogRepository;
import kd.tmc.fpm.business.mvc.service.inspection.IDataInspectService;
import kd.tmc.fpm.business.mvc.service.inspection.IInspectionExecuteBizService;
import kd.tmc.fpm.business.mvc.service.inspection.factory.DataInspectServiceFactory;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

public class InspectionExecuteBizService implements IInspectionExecuteBizService {

    /**
     * The repository is looked up once, when this service instance is created.
     */
    private final IInspectionLogRepository inspectionLogRepository = FpmServiceFactory.getBizService(IInspectionLogRepository.class);

    @Override
    public FpmOperateResult<Void> execute(InspectHeader header) {
        // 查出定义的数据巡检服务
        IDataInspectService<? extends BaseLog> dataInspectService = DataInspectServiceFactory.getDataInspectService(header);
        // 执行数据巡检
        BaseLog log = dataInspectService.dataInspect();
        // 记录巡检日志
        inspectionLogRepository.insert(log);
        // Success is returned whatever the log's result; an exception from the inspection or the
        // insert propagates, because nothing here catches it.
        return FpmOperateResult.success();
    }

}
