/*
 * Narrows each bill's upstream-bill list, stored in the inspection context, to bills whose entity
 * type appears as a business bill in the control time's actual or pre-occupy entries. The bill
 * list itself is not changed; only the per-bill upstream lists in the shared record info shrink,
 * so later steps that read them see only configured types.
 */
package kd.tmc.fpm.business.mvc.service.inspection.postprocessor;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlActTime;
import kd.tmc.fpm.business.domain.model.control.ControlBOTPInfo;
import kd.tmc.fpm.business.domain.model.control.ControlPreTime;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.mvc.service.inspection.IDataInspectParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.param.InspectParam;

/**
 * 控制链路过滤：上游单据只保留在控制时点中配置过的业务单据类型
 */
public class BillControlTraceFilterPostProcessor implements IDataInspectParamPostProcessor {

    @Override
    public void postProcess(InspectContext inspectContext, InspectParam inspectParam) {
        ControlTime controlTime = inspectContext.getControlTime();
        // With no control time configured, every upstream list is left as it is.
        if (Objects.isNull(controlTime)) {
            return;
        }
        // Union of business bill types from both actual-time and pre-occupy-time entries; a type
        // listed in both is stored once.
        Set<String> configBillTypes = new HashSet<>(16);
        controlTime.getControlActTimeList().stream().map(ControlActTime::getBizBill).forEach(configBillTypes::add);
        controlTime.getControlPreTimeList().stream().map(ControlPreTime::getBizBill).forEach(configBillTypes::add);
        for (BillBizInfo billBizInfo : inspectParam.getBillBizInfoList()) {
            // Expects an upstream list to be stored for every bill id, as the info-fill
            // post-processor does, since the result is used without a null check.
            List<ControlBOTPInfo> upperBillList = inspectContext.getBusinessBillExecuteRecordInfo().getUpperBillBIzInfoList(billBizInfo.getBillId());
            // Example: configured types {A, B} and upstream bills of types [A, C] leave only the A
            // bill in the stored list.
            upperBillList.removeIf(upperBill -> !configBillTypes.contains(upperBill.getEntityType()));
        }
    }
}
