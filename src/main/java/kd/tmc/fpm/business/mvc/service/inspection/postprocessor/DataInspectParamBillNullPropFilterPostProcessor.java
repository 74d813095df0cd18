/*
 * Drops bills that cannot be controlled: a bill goes when it has no bill id, has an empty entity
 * type, or has any business property whose value is null.
 */
package kd.tmc.fpm.business.mvc.service.inspection.postprocessor;

import java.util.Objects;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.mvc.service.inspection.IDataInspectParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.param.InspectParam;

/**
 * 过滤掉缺少单据标识或业务属性值为空的单据，这类单据无法参与控制
 */
public class DataInspectParamBillNullPropFilterPostProcessor implements IDataInspectParamPostProcessor {

    @Override
    public void postProcess(InspectContext inspectContext, InspectParam inspectParam) {
        // Removes in place from the batch's own list.
        inspectParam.getBillBizInfoList().removeIf(this::hasNullProp);
    }

    private boolean hasNullProp(BillBizInfo billBizInfo) {
        if (Objects.isNull(billBizInfo.getBillId()) || EmptyUtil.isEmpty(billBizInfo.getEntityType())) {
            return true;
        }
        // A bill with no business properties passes this check, because anyMatch on an empty
        // stream is false.
        return billBizInfo.getBizProps().stream().anyMatch(bizProps -> Objects.isNull(bizProps.getValue()));
    }
}
