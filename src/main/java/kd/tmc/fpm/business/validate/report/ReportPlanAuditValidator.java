/*
 * Checks a batch of reports before audit. If the reports belong to more than one body system,
 * every report in the batch is rejected. Otherwise each report must be of the plan-compilation
 * type. A sub-table report is also rejected when its main report is locked by the mutex helper.
 * isManySystem runs first, so the per-report loop only runs on a single-system batch.
 */
package kd.tmc.fpm.business.validate.report;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fpm.business.helper.ReportMutexHelper;
import kd.tmc.fpm.common.enums.ReportPlanTypeEnum;

public class ReportPlanAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds the report fields read by the audit checks to the parent's field list.
        List<String> selector = super.getSelector();
        selector.add("informant");
        selector.add("initflag");
        selector.add("bodysys.id");
        selector.add("reportperiod.reporttype.id");
        selector.add("reportperiod.id");
        selector.add("name");
        selector.add("declaredeadline");
        selector.add("template.templatetype");
        selector.add("template.ismaintable");
        selector.add("reportorg.id");
        selector.add("templatebak.templateid");
        selector.add("reportperiod.id");
        selector.add("reportplantype");
        selector.add("parenttemplate");
        selector.add("billno");
        return selector;
    }

    /**
     * 校验报表审核
     *
     * @param extendedDataEntities 数据对象
     * @throws KDBizException ex
     */
    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // An empty batch gives an empty id set, so it passes this check and the loop below does
        // nothing.
        if (isManySystem(extendedDataEntities)) {
            return;
        }
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject dy = dataEntity.getDataEntity();
            // Each report gets at most one error. A report of another plan type gets the type
            // error and is never looked up as a sub-table.
            if (!Objects.equals(ReportPlanTypeEnum.REPORTPLAN.getValue(), dy.getString("reportplantype"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("审核失败，报表【%1$s】不是计划编制类型。", "ReportPlanAuditValidator_2", "tmc-fpm-business"), dy.getString("billno")));
            } else if (!dy.getBoolean("template.ismaintable")) {
                // The main report is the one with the same period and org whose template equals
                // this report's parent template.
                QFilter qFilter = new QFilter("template.id", "=", dy.get("parenttemplate.id"))
                        .and("reportperiod.id", "=", dy.get("reportperiod.id"))
                        .and("reportorg.id", "=", dy.get("reportorg.id"));
                // When no main report matches, parentReport is null and the sub-table passes
                // without error.
                DynamicObject parentReport = QueryServiceHelper.queryOne("fpm_report", "id,name", qFilter.toArray());
                // A true result from the mutex helper for the main report's id is reported as the
                // main table being under edit.
                if (parentReport != null && ReportMutexHelper.mainReportLockValidator(parentReport.getLong("id"))) {
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("“%1$s”所对应的主表“%2$s”正在编辑中，退出主表编辑才能审核本报表。", "ReportPlanAuditValidator_0", "tmc-fpm-business"), dy.getString("name"), parentReport.getString("name")));
                }
            }
        }
    }

    private boolean isManySystem(ExtendedDataEntity[] extendedDataEntities) {
        Set<Long> systemIdSet = Arrays.stream(extendedDataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .map(dy -> dy.getLong("bodysys.id"))
                .collect(Collectors.toSet());
        // Example: bodysys ids 1, 1 and 2 collapse to the set {1, 2}. Its size of 2 puts the same
        // error on all three reports, and validate then returns early.
        if (systemIdSet.size() > 1) {
            for (ExtendedDataEntity dataEntity : extendedDataEntities) {
                addErrorMessage(dataEntity, ResManager.loadKDString("多个报表审核必须处于同一体系下。", "ReportPlanAuditValidator_1", "tmc-fpm-business"));
            }
            return true;
        }
        return false;
    }

}
