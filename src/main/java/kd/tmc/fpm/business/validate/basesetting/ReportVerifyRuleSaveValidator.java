/*
 * Checks a report verification rule before it is saved. The plan subject must appear either on
 * both the checking and checked sides, or as a row of the applicable dimension range with members
 * filled in. An inter-table check may pick at most one report type, and the range must be
 * non-empty and must include the reporting organization. The checking and checked sides are read
 * as JSON arrays of ReportVerifyRuleDimension from two tag fields. The range rows come from
 * "entryentity", and each row points to a dimension identified by its "number".
 */
package kd.tmc.fpm.business.validate.basesetting;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckTypeEnum;
import kd.tmc.fpm.business.domain.model.report.ReportVerifyRuleDimension;
import kd.tmc.fpm.common.enums.DimsionEnums;

import org.apache.commons.lang3.StringUtils;

/**
 * 报表校验规则保存校验
 */
public class ReportVerifyRuleSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Checks run in a fixed order and each failure adds one message, then moves on to the next
     * entity, so every entity in the batch is validated.
     */
    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject dataObject = entity.getDataEntity();
            // The subject check runs first, so a rule with an empty range usually fails here with
            // the subject message. It reaches the empty-range message below only when both JSON
            // sides already name the subject.
            boolean hasInvalidDimension = !this.handleCheckDimensionContainSubject(dataObject);
            if (hasInvalidDimension) {
                this.addErrorMessage(entity, ResManager.loadKDString("保存失败，校验项配置中应含所需校验的计划科目，"
                        + "或者在适用维度成员范围中配置计划科目的范围。请确认后再操作", "ReportVerifyRuleSaveValidator_0", "tmc-fpm-business", new Object[0]));
                continue;
            }
            boolean reportTypeValidate = this.handleCheckReportType(dataObject);
            if (!reportTypeValidate) {
                this.addErrorMessage(entity, ResManager.loadKDString("保存失败，当前校验类型为表间数据校验，适用编报类型不支持多选。请确认后再操作", "ReportVerifyRuleSaveValidator_1", "tmc-fpm-business", new Object[0]));
                continue;
            }
            // 规则适用维度若未录入对应成员，提示保存报错
            DynamicObjectCollection dynamicObjectCollection = dataObject.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                this.addErrorMessage(entity, ResManager.loadKDString("保存失败，维度成员适用范围不可以为空。请确认后再操作", "ReportVerifyRuleSaveValidator_2", "tmc-fpm-business", new Object[0]));
                continue;
            }
            // 规则适用维度必须包含编报主体
            boolean containOrg = dynamicObjectCollection.stream().map(t -> t.getDynamicObject("dimension")).filter(Objects::nonNull)
                    .anyMatch(t -> DimsionEnums.ORG.getNumber().equals(t.get("number")));
            // Rows without a dimension are ignored, so a range made only of blank rows fails with
            // the organization message.
            if (!containOrg) {
                this.addErrorMessage(entity, ResManager.loadKDString("保存失败，维度成员适用范围不可以缺少编报主体。请确认后再操作", "ReportVerifyRuleSaveValidator_3", "tmc-fpm-business", new Object[0]));
                continue;
            }
        }
    }

    /**
     * 校验和被校验维度里是否都已经有计划科目，否则适用维度中的计划科目需配置成员
     */
    private boolean handleCheckDimensionContainSubject(DynamicObject dataObject) {
        // Both flags start false, so a missing, empty or unparsable-to-empty tag counts as the
        // subject being absent on that side.
        boolean checkDimension = false;
        boolean checkedDimension = false;
        String checkedDimensionJson = (String)dataObject.get("checkeddimensionvalue_tag");
        if (StringUtils.isNotEmpty(checkedDimensionJson)) {
            // The JSON sides are matched by dimension name against SUBJECT's name, while the range
            // rows further down are matched by dimension number.
            List<ReportVerifyRuleDimension> reportVerifyRuleDimensionParams = JSON.parseArray(checkedDimensionJson, ReportVerifyRuleDimension.class);
            if (!CollectionUtils.isEmpty(reportVerifyRuleDimensionParams)) {
                checkedDimension = reportVerifyRuleDimensionParams.stream()
                        .map(ReportVerifyRuleDimension::getDimensionName)
                        .anyMatch(t -> t.equals(DimsionEnums.SUBJECT.getName()));
            }
        }
        String checkDimensionJson = (String)dataObject.get("checkdimensionvalue_tag");
        if (StringUtils.isNotEmpty(checkDimensionJson)) {
            List<ReportVerifyRuleDimension> reportVerifyRuleDimensionParams = JSON.parseArray(checkDimensionJson, ReportVerifyRuleDimension.class);
            if (!CollectionUtils.isEmpty(reportVerifyRuleDimensionParams)) {
                checkDimension = reportVerifyRuleDimensionParams.stream()
                        .map(ReportVerifyRuleDimension::getDimensionName)
                        .anyMatch(t -> t.equals(DimsionEnums.SUBJECT.getName()));
            }
        }
        // Both sides must name the subject for this shortcut. Example: subject only on the checked
        // side gives false && true, so the decision falls to the range rows.
        boolean result = checkDimension && checkedDimension;
        if(result){
            return true;
        }
        // 规则适用维度必须包含计划科目
        DynamicObjectCollection dynamicObjectCollection = dataObject.getDynamicObjectCollection("entryentity");
        // An empty range can only pass through the shortcut above.
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return false;
        }
        result = dynamicObjectCollection.stream().map(t -> t.getDynamicObject("dimension")).filter(Objects::nonNull)
                .anyMatch(t -> DimsionEnums.SUBJECT.getNumber().equals(t.get("number")));
        if (!result) {
            return false;
        }
        // 但凡计划科目给定了成员那此校验规则就是有用的
        for(DynamicObject keyDimension :dynamicObjectCollection){
            DynamicObject dynamicObject = keyDimension.getDynamicObject("dimension");
            if(Objects.nonNull(dynamicObject) && DimsionEnums.SUBJECT.getNumber().equals(dynamicObject.get("number"))){
                // Each subject row overwrites result, so when several rows carry the subject the
                // last one decides. Example: rows [subject with members, subject without members]
                // give false.
                result =   !CollectionUtils.isEmpty(keyDimension.getDynamicObjectCollection("mulmembers"));
            }
        }
        return result;
    }

    /**
     * Returns false only when the check type code maps to BETWEEN_TABLE and more than one report
     * type is chosen. Unknown codes (getByCode returns null) and every other type pass.
     */
    private boolean handleCheckReportType(DynamicObject dataObject) {
        ReportVerifyCheckTypeEnum checkType = ReportVerifyCheckTypeEnum.getByCode(dataObject.getString("checktype"));
        DynamicObjectCollection reportType = dataObject.getDynamicObjectCollection("reporttype");
        if (Objects.nonNull(checkType) && ReportVerifyCheckTypeEnum.BETWEEN_TABLE == checkType) {
            // Zero selected report types also passes.
            return reportType.size() <= 1;
        }
        return true;
    }

}
