/*
 * Fills the shared record info with each bill's upstream bills, looked up by entity type and bill
 * id. Later post-processors and strategies read these lists by bill id.
 */
package kd.tmc.fpm.business.mvc.service.inspection.postprocessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlBOTPInfo;
import kd.tmc.fpm.business.helper.ControlBOTPHelper;
import kd.tmc.fpm.business.mvc.service.inspection.IDataInspectParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.param.InspectParam;

/**
 * 补充每张单据的上游单据信息
 */
public class DataInspectParamInfoFillPostProcessor implements IDataInspectParamPostProcessor {

    @Override
    public void postProcess(InspectContext inspectContext, InspectParam inspectParam) {
        for (BillBizInfo billBizInfo : inspectParam.getBillBizInfoList()) {
            // The helper may return null; that case becomes an empty list, so readers can iterate
            // without null checks.
            List<ControlBOTPInfo> upperBillList = ControlBOTPHelper.findUpBill(billBizInfo.getEntityType(), billBizInfo.getBillId());
            inspectContext.getBusinessBillExecuteRecordInfo().putUpperBillBizInfoList(billBizInfo.getBillId(),
                    Objects.isNull(upperBillList) ? new ArrayList<>(0) : new ArrayList<>(upperBillList));
        }
    }
}
