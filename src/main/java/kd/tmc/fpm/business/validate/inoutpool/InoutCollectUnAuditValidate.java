/*
 * Rejects unauditing collection-pool bills that are approved or abandoned, loading only the two
 * fields it reads. The two checks are independent, so a bill that is both approved and abandoned
 * gets two errors.
 */
package kd.tmc.fpm.business.validate.inoutpool;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fpm.common.enums.InoutCollectApprovalStatusEnum;

/**
 * @Description 收支申报池-反审核校验
 */
public class InoutCollectUnAuditValidate extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        return Arrays.asList("approvalstatus", "abandonstatus");
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject dynamicObject = entity.getDataEntity();
            if (StringUtils.equals(dynamicObject.getString("approvalstatus"), InoutCollectApprovalStatusEnum.APPROVED.getCode())) {
                addErrorMessage(entity, ResManager.loadKDString("操作失败，已报批的单据不支持进行反审核处理。",
                        "InoutCollectUnAuditValidate_0",
                        "tmc-fpm-business", new Object[]{}));
            }
            // No else links this check to the one above, so both messages can be added for a
            // single entity.
            if (dynamicObject.getBoolean("abandonstatus")) {
                addErrorMessage(entity, ResManager.loadKDString("操作失败，已废弃的单据不支持进行反审核处理！",
                        "InoutCollectUnAuditValidate_1",
                        "tmc-fpm-business", new Object[]{}));
            }
        }
    }

    @Override
    public boolean isAddBillNoForContent() {
        // Returning true sets the base class's bill-number flag for these messages.
        return true;
    }
}
