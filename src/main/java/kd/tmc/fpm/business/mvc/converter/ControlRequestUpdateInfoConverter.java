/*
 * Reads a fpm_controlupdateinfo row back into a control request. The stored op type decides how
 * the instance is created. Then id, request id and status are set, and each entry row adds its
 * lock and fact amounts keyed by report data id and report id.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.enums.ControlRequestStatus;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.ControlRequestUpdateInfo;
import kd.tmc.fpm.business.mvc.converter.control.Converter;

/**
 * Rebuilds a control request from its fpm_controlupdateinfo row, with the lock and fact amounts
 * it recorded per report data.
 */
public class ControlRequestUpdateInfoConverter implements Converter<ControlRequestUpdateInfo> {

    @Override
    public ControlRequestUpdateInfo convert(DynamicObject dynamicObject) {
        // The instance is created from the stored op type first, since the type is passed at
        // creation.
        ControlRequestUpdateInfo info = ControlRequestUpdateInfo.newInstance(
                PlanExecuteOpType.get(dynamicObject.getString("planexecuteop")));
        info.setId((Long) dynamicObject.getPkValue());
        info.setRequestId(dynamicObject.getLong("requestid"));
        // The status is mapped from its stored number into ControlRequestStatus.
        info.setControlStatus(ITypeEnum.getByNumber(dynamicObject.getString("controlstatus"), ControlRequestStatus.class));
        for (DynamicObject entry : dynamicObject.getDynamicObjectCollection("entryentity")) {
            Long reportDataId = entry.getLong("e_reportdataid");
            Long reportId = entry.getLong("e_reportid");
            BigDecimal lockAmt = entry.getBigDecimal("e_lockexecuteamt");
            BigDecimal factAmt = entry.getBigDecimal("e_factexecuteamt");
            // Null and zero amounts are skipped. An entry with lock 100 and fact 0 adds only the
            // lock amount, and an entry with both at zero adds nothing.
            if (lockAmt != null && lockAmt.signum() != 0) {
                info.addLockExecuteAmt(reportDataId, reportId, lockAmt);
            }
            if (factAmt != null && factAmt.signum() != 0) {
                info.addFactExecuteAmt(reportDataId, reportId, factAmt);
            }
        }
        return info;
    }
}
