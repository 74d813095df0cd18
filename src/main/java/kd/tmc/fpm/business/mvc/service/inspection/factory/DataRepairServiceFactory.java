/*
 * Returns a new repair service for the scope of the repair context; the services are built without
 * arguments, so the context here serves only to pick one.
 */
package kd.tmc.fpm.business.mvc.service.inspection.factory;

import kd.tmc.fpm.business.mvc.service.inspection.context.RepairContext;
import kd.tmc.fpm.business.mvc.service.inspection.repair.AmtConsistencyDataRepairService;
import kd.tmc.fpm.business.mvc.service.inspection.repair.BillComparisonDataRepairService;
import kd.tmc.fpm.business.mvc.service.inspection.repair.BillNotExistDataRepairService;
import kd.tmc.fpm.business.mvc.service.inspection.repair.IInspectDataRepair;

/**
 * 根据巡检范围返回对应的数据修复服务
 */
public class DataRepairServiceFactory {

    private DataRepairServiceFactory() {
    }

    public static IInspectDataRepair getInspectDataRepairService(RepairContext repairContext) {
        // A null scope makes this enum switch throw NullPointerException.
        switch (repairContext.getInspectionScope()) {
            case REPORT_INSPECTION:
                return new AmtConsistencyDataRepairService();
            case BILL_INSPECTION:
                return new BillComparisonDataRepairService();
            case EXEC_RECORD_INSPECTION:
                return new BillNotExistDataRepairService();
            default:
                // Any other scope throws, with the scope's name in the message.
                throw new UnsupportedOperationException(String.valueOf(repairContext.getInspectionScope()));
        }
    }
}
