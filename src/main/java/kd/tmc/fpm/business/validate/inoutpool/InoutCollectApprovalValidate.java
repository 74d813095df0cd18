/*
 * Checks collection-pool bills before they are sent for approval, raising at most one error per
 * entity. An abandoned bill is rejected for that reason alone, and a live bill is rejected unless
 * its approval status equals the not-approved code. getSelector lists the loaded fields, which
 * include the two that validate reads.
 */
package kd.tmc.fpm.business.validate.inoutpool;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fpm.common.enums.InoutCollectApprovalStatusEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 收支申报池-报批校验
 */
public class InoutCollectApprovalValidate extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        return Arrays.asList("id",
                "billno",//单据编号
                "applyorg",//申报组织
                "businesstype",//业务类型
                "inoutdirection",//收支方向
                "approvalstatus",//报批状态
                "abandonstatus"//废弃状态
        );
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject dynamicObject = entity.getDataEntity();
            boolean abandon = dynamicObject.getBoolean("abandonstatus");//废弃状态
            // The status check sits in the else branch, so an abandoned bill gets one message
            // rather than two.
            if (abandon) {
                addErrorMessage(entity, ResManager.loadKDString("报批失败，已作废单据不能执行报批操作。",
                        "InoutCollectApprovalValidate_0",
                        "tmc-fpm-business", new Object[]{}));

            } else {
                String approvalStatus = dynamicObject.getString("approvalstatus");//报批状态
                // StringUtils.equals treats a null status as unequal to the code, so a bill with
                // no status is rejected as well.
                if (!StringUtils.equals(approvalStatus, InoutCollectApprovalStatusEnum.NOT_APPROVAL.getCode())) {
                    addErrorMessage(entity, ResManager.loadKDString("报批失败，只有未报批的单据才可以执行报批操作。",
                            "InoutCollectApprovalValidate_1",
                            "tmc-fpm-business", new Object[]{}));
                }
            }
        }
    }

    @Override
    public boolean isAddBillNoForContent() {
        // Returning true sets the base class's bill-number flag for the messages added above.
        return true;
    }
}
