/*
 * Builds the inspect context from the header and returns a new inspect service for its scope, each
 * service taking that context.
 */
package kd.tmc.fpm.business.mvc.service.inspection.factory;

import kd.tmc.fpm.business.domain.model.inspection.header.InspectHeader;
import kd.tmc.fpm.business.domain.model.inspection.log.BaseLog;
import kd.tmc.fpm.business.mvc.service.inspection.IDataInspectService;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.impl.AmountConsistencyInspectService;
import kd.tmc.fpm.business.mvc.service.inspection.impl.BusinessBillCompareInspectService;
import kd.tmc.fpm.business.mvc.service.inspection.impl.ExecuteRecordSourceBillNotExistsDataInspectService;

/**
 * 根据巡检范围创建对应的数据巡检服务
 */
public class DataInspectServiceFactory {

    private DataInspectServiceFactory() {
    }

    /**
     * Each call builds a fresh context and service, so no state is shared between runs.
     */
    public static IDataInspectService<? extends BaseLog> getDataInspectService(InspectHeader header) {
        // The context is built before the scope is checked, so its repositories are queried even
        // when the scope is unsupported.
        InspectContext inspectContext = InspectContextFactory.getInspectContext(header);
        // A null scope makes this enum switch throw NullPointerException.
        switch (inspectContext.getInspectionScope()) {
            case REPORT_INSPECTION:
                return new AmountConsistencyInspectService(inspectContext);
            case BILL_INSPECTION:
                return new BusinessBillCompareInspectService(inspectContext);
            case EXEC_RECORD_INSPECTION:
                return new ExecuteRecordSourceBillNotExistsDataInspectService(inspectContext);
            default:
                // Any other scope throws, with the scope's name in the message.
                throw new UnsupportedOperationException(String.valueOf(inspectContext.getInspectionScope()));
        }
    }
}
