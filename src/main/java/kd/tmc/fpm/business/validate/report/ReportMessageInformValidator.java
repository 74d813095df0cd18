/*
 * Checks the bills selected for a reminder. If any bill's report period name differs from the
 * first bill's, one error is added on the first bill only. Each bill whose status is "C" then gets
 * a message saying it is already approved and needs no reminder.
 */
package kd.tmc.fpm.business.validate.report;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 催报校验：校验单据属于同一编报期间，以及单据是否已审批通过
 */
public class ReportMessageInformValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // reportperiod is added so that reportperiod.name can be read below; billstatus, billno
        // and name feed the per-bill message.
        selector.add("reportperiod");
        selector.add("declaredeadline");
        selector.add("billstatus");
        selector.add("billno");
        selector.add("name");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // 校验被选中的单据均属于同一个编报期间
        String repoName = dataEntity[0].getDataEntity().getString("reportperiod.name");
        if (!Arrays.stream(dataEntity).allMatch(e -> repoName.equals(e.getDataEntity().getString("reportperiod.name")))) {
            this.addErrorMessage(dataEntity[0]
                    , ResManager.loadKDString("操作失败。仅支持同一编报期间下的计划编制单据进行批量催报，请确认单据范围。"
                    , "ReportMessageInformValidator_0"
                    , "tmc-fpm-business"
                    , new Object[]{})
            );
        }

        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject dy = extendedDataEntity.getDataEntity();
            // This uses addMessage rather than addErrorMessage, and it runs for every bill whether
            // or not the period check failed.
            if ("C".equals(dy.getString("billstatus"))) {
                this.addMessage(extendedDataEntity
                        , String.format(ResManager.loadKDString("“%1$s”（%2$s）已审批通过，无须进行催报，请确认后再操作。"
                        , "ReportMessageInformValidator_1"
                        , "tmc-fpm-business"
                        , new Object[]{})
                                , dy.getString("billno")
                                , dy.getString("name"))
                );
            }
        }
    }
}
