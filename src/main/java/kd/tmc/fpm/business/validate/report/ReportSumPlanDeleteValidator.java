/*
 * Allows a sum plan bill to be deleted only while its billstatus equals the STAGE number; any
 * other status adds an error naming the bill's billno.
 */
package kd.tmc.fpm.business.validate.report;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fpm.business.domain.enums.BillStatus;

import org.apache.commons.lang.StringUtils;

/**
 * 删除操作校验
 */
public class ReportSumPlanDeleteValidator extends AbstractTmcBizOppValidator  {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("billno");
        selector.add("billstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) {

        for (ExtendedDataEntity data : dataEntity) {
            // 主表
            DynamicObject sumPlan = data.getDataEntity();
            // StringUtils.equals treats null as unequal to the STAGE number, so a bill with no
            // status is also refused.
            if (!StringUtils.equals(BillStatus.STAGE.getNumber(), sumPlan.getString("billstatus"))) {
                String errorMsg = String.format(ResManager
                        .loadKDString("操作失败，单据“%s”不是暂存状态，无法删除。",
                                "ReportSumPlanDeleteValidator_0", "tmc-fpm-business"), sumPlan.get("billno"));
                this.addErrorMessage(data, errorMsg);
            }
        }
    }
}
