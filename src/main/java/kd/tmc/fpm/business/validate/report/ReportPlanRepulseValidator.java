/*
 * Allows sending reports back only for main-table reports whose plan status is reporting. Every
 * report is checked on its own, and each failing report gets one error while the rest of the batch
 * proceeds.
 */
package kd.tmc.fpm.business.validate.report;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;

/**
 * 打回校验器
 */
public class ReportPlanRepulseValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // The template is loaded as a whole object because validate reads ismaintable from it.
        List<String> selector = super.getSelector();
        selector.add("planstatus");
        selector.add("template");
        selector.add("reportorg");
        selector.add("bodysys");
        selector.add("reportperiod");
        selector.add("billno");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject entity = extendedDataEntity.getDataEntity();
            DynamicObject reportTemplate = entity.getDynamicObject("template");
            // The sub-table check comes first, so a sub-table gets error 21 whatever its plan
            // status is.
            if (!reportTemplate.getBoolean("ismaintable")) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("操作失败，请针对计划状态=【上报中】的下级主体的主表单据进行打回处理。", "ReportPlanRepulseValidator_21", "tmc-fpm-business"));
            } else if (!Objects.equals(entity.getString("planstatus"), ReportPlanStatusEnum.REPORTING.getValue())) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("操作失败，请针对计划状态=【上报中】的下级主体的主表单据进行打回处理。", "ReportPlanRepulseValidator_22", "tmc-fpm-business"));
            }
        }
    }
}
