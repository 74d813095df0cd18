/*
 * Checks reports before smart value fetching. A batch spanning more than one body system is
 * rejected as a whole. Otherwise each report is checked in turn: its system must have a usable
 * fetch rule, its type must be plan compilation, and its bill status must be staged. Each report
 * is marked only for the first of these checks it fails. The rule lookup runs once for the batch,
 * before the per-report loop.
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
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.enums.BillStatusEnum;
import kd.tmc.fpm.common.enums.ReportPlanTypeEnum;

/**
 * 智能取数校验器
 */
public class ReportPlanSmartGelValValidator extends AbstractTmcBizOppValidator {

    /**
     * The repository is taken from the service factory when the validator is built, and validate
     * uses it for the rule lookup.
     */
    private IControlRepository iControlRepository = FpmServiceFactory.getBizService(IControlRepository.class);

    /**
     * 获取单据字段
     *
     * @return 结果
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("bodysys.id");
        selector.add("billno");
        selector.add("reportplantype");
        selector.add("billstatus");
        return selector;
    }

    /**
     * 校验
     *
     * @param extendedDataEntities 数据对象
     * @throws KDBizException ex
     */
    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // After this check every report shares one body system, so the id list built below holds
        // at most one id.
        if (this.isManySystem(extendedDataEntities)) {
            return;
        }

        List<Long> systemIds = Arrays.stream(extendedDataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .map(dy -> dy.getLong("bodysys.id"))
                .distinct()
                .collect(Collectors.toList());
        // Asks which of these system ids have a matching plan rule for the inoutcollect entity;
        // any id missing from the returned set counts as having no usable rule.
        Set<Long> existRuleSystemIdSet = iControlRepository.existPlanMatchRule("fpm_inoutcollect", systemIds);

        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject reportDy = dataEntity.getDataEntity();
            String billNo = reportDy.getString("billno");
            Long systemId = reportDy.getLong("bodysys.id");
            // The rule check comes first. A report whose system lacks a rule gets only that error,
            // even if its type or status is also wrong.
            if (!existRuleSystemIdSet.contains(systemId)) {
                addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("执行失败，报表【%1$s】所属体系下无可用状态的计划编制业务取数规则，请检查相关配置。", "ReportPlanSmartGelValValidator_0", "tmc-fpm-business"),
                                billNo));
            } else if (!Objects.equals(ReportPlanTypeEnum.REPORTPLAN.getValue(), reportDy.getString("reportplantype"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("执行失败，报表【%1$s】不是计划编制类型。", "ReportPlanSmartGelValValidator_1", "tmc-fpm-business"), billNo));
            } else if (!Objects.equals(BillStatusEnum.STAGE.getCode(), reportDy.getString("billstatus"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("执行失败，报表【%1$s】不是暂存状态。", "ReportPlanSmartGelValValidator_2", "tmc-fpm-business"), billNo));
            }
        }
    }

    private boolean isManySystem(ExtendedDataEntity[] extendedDataEntities) {
        Set<Long> systemIdSet = Arrays.stream(extendedDataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .map(dy -> dy.getLong("bodysys.id"))
                .collect(Collectors.toSet());
        // Example: bodysys ids 3 and 4 give a set of size 2, so every report gets the same-system
        // error and validate skips all later checks.
        if (systemIdSet.size() > 1) {
            for (ExtendedDataEntity dataEntity : extendedDataEntities) {
                addErrorMessage(dataEntity, ResManager.loadKDString("多个报表智能取数必须处于同一体系下。", "ReportPlanSmartGelValValidator_3", "tmc-fpm-business"));
            }
            return true;
        }
        return false;
    }

}
