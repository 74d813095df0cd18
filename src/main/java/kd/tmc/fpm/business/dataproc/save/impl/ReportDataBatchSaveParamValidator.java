/*
 * Validates a batch report-data save request and records the outcome as an FpmResponse, either the
 * error of the first failed check or success. Call process before getResult, which returns null
 * until process has run. The checks run in a fixed order: required fields, batch size, filling in
 * the system code and then the template code from the reporting org when absent, and allowed
 * metric types. Both lookup steps write their result back into the request. The template lookup
 * uses the system code settled by the step before it, so the order cannot be swapped.
 */
package kd.tmc.fpm.business.dataproc.save.impl;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.domain.FpmResponse;
import kd.tmc.fpm.business.dataproc.save.domain.ReportDataBatchSaveObject;
import kd.tmc.fpm.business.dataproc.save.domain.ReportDataBatchSaveParam;
import kd.tmc.fpm.business.domain.enums.FpmErrorCodeEnum;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;

/**
 * description: 参数验证
 */
public class ReportDataBatchSaveParamValidator {


    /**
     * Outcome of the most recent process call; each new call on the same instance overwrites it.
     */
    private FpmResponse<Void> result;
    /**
     * Upper limit on entries per batch; exactly 1000 entries pass and 1001 are rejected.
     */
    private static final int BATCH_DATA_MAX_SIZE = 1000;

    public ReportDataBatchSaveParamValidator() {}


    /**
     * Each failing step assigns its error and returns at once, so later steps do not run,
     * including the lookups that fill in the system and template codes.
     */
    public void process(ReportDataBatchSaveParam saveParam) {
        // 1. 必录校验
        if (!validateMustInputParam(saveParam)) {
            result = FpmResponse.error(FpmErrorCodeEnum.REQUEST_PARAM_ERROR);
            return;
        }
        // 2. 数据大小校验
        if (saveParam.getBatchSaveData().size() > BATCH_DATA_MAX_SIZE) {
            result = FpmResponse.error(FpmErrorCodeEnum.SAVE_DATA_OVERSIZE);
            return;
        }
        // 3. 汇报单位匹配情景方案
        if (!reportOrgMappingSystemIfNeed(saveParam)) {
            result = FpmResponse.error(FpmErrorCodeEnum.REPORT_ORG_NO_MAPPING_SYSTEM);
            return;
        }
        // 4. 汇报单位匹配模板编码
        if (!reportOrgMappingTemplateIfNeed(saveParam)) {
            result = FpmResponse.error(FpmErrorCodeEnum.REPORT_ORG_NO_MAPPING_SYSTEM);
            return;
        }
        // 5. 指标成员校验
        if (!validateMetricMember(saveParam)) {
            result = FpmResponse.error(FpmErrorCodeEnum.INVALID_METRIC_MEMBER);
            return;
        }

        result = FpmResponse.success(null);
    }

    public FpmResponse<Void> getResult() {
        return result;
    }


    /**
     * 必录项校验
     * <p>
     *     报告期编码、汇报单位编码、批量保存数据不能为空
     *     明细数据的币种编码、科目编码、数据录入期间编码、指标成员及指标类型、金额不能为空
     * </p>
     */
    private boolean validateMustInputParam(ReportDataBatchSaveParam saveParam) {
        if (EmptyUtil.isEmpty(saveParam.getReportPeriodCode())
                || EmptyUtil.isEmpty(saveParam.getReportOrgCode())
                || EmptyUtil.isEmpty(saveParam.getBatchSaveData())) {
            return false;
        }
        List<ReportDataBatchSaveObject> batchSaveData = saveParam.getBatchSaveData();
        // 现在 明细数据的币种编码、科目编码、数据录入期间编码、金额不能为空
        Predicate<ReportDataBatchSaveObject> currencyPredicate = saveObject ->
                EmptyUtil.isEmpty(saveObject.getCurrencyCode());
        // The combined predicate matches an entry missing any required value. A single entry with
        // an empty currency, subject or entry-period code, an empty metric member list, or any
        // member lacking a metric type or amount fails the whole batch.
        currencyPredicate = currencyPredicate
                .or(saveObject -> EmptyUtil.isEmpty(saveObject.getSubjectCode()))
                .or(saveObject -> EmptyUtil.isEmpty(saveObject.getEntryPeriodCode()))
                .or(saveObject -> EmptyUtil.isEmpty(saveObject.getMetricMembers())
                        || saveObject.getMetricMembers().stream().anyMatch(
                        metricMember -> Objects.isNull(metricMember.getTemplateMetricType())
                                || Objects.isNull(metricMember.getAmount())));

        // findAny is enough because one offending entry is sufficient to reject the request.
        Optional<ReportDataBatchSaveObject> loseMustInputParamData = batchSaveData.stream().filter(currencyPredicate).findAny();
        return !loseMustInputParamData.isPresent();
    }

    /**
     * 汇报单位匹配情景方案
     * <p>
     *     请求对象中的业务系统编码为空时，汇报单位可以成功匹配情景方案时将业务系统编码设置给请求对象，匹配失败时返回false
     * </p>
     */
    private boolean reportOrgMappingSystemIfNeed(ReportDataBatchSaveParam saveParam) {
        // A caller-supplied system code is kept as is and is not checked against the org.
        if (EmptyUtil.isNoEmpty(saveParam.getSystemCode())) {
            return true;
        }
        // 按汇报单位编码查询成员及其业务系统编码，需唯一匹配
        QFilter qFilter = new QFilter("number", "=", saveParam.getReportOrgCode());
        String bodySystemNumberProp = String.join(".", "bodysystem", "number");
        // Reads each fpm_member row whose number equals the org code, together with the number of
        // its related bodysystem.
        DynamicObjectCollection reportOrgDyColl = QueryServiceHelper.query("fpm_member", String.join(",", "id", bodySystemNumberProp), qFilter.toArray());
        // Resolution must be unambiguous. No match fails, and so does an org number found in more
        // than one system. Exactly one row writes its system number into the request.
        if (EmptyUtil.isEmpty(reportOrgDyColl) || reportOrgDyColl.size() > 1) {
            return false;
        }
        saveParam.setSystemCode(reportOrgDyColl.get(0).getString(bodySystemNumberProp));
        return true;
    }

    /**
     * 汇报单位匹配模板编码
     * <p>
     *     请求对象中的模板编码为空时，汇报单位可以成功匹配模板编码时将模板编码设置给请求对象中，匹配失败时返回false
     * </p>
     */
    private boolean reportOrgMappingTemplateIfNeed(ReportDataBatchSaveParam saveParam) {
        if (EmptyUtil.isNoEmpty(saveParam.getTemplateCode())) {
            return true;
        }
        // 根据汇报单位+情景方案编码查对应的模板
        // 1. 汇报单位+情景，查询得到唯一的汇报单位
        // 2. 根据上一步查询到的汇报单位+编制模板查询模板编码
        QFilter qFilter = new QFilter("number", "=", saveParam.getReportOrgCode())
                .and(String.join(".", "bodysystem", "number"), "=", saveParam.getSystemCode());
        // Narrows the member lookup to the org number within the resolved system, again requiring
        // exactly one member id.
        List<Object> reportOrgIds = QueryServiceHelper.queryPrimaryKeys("fpm_member", qFilter.toArray(), null, -1);
        if (EmptyUtil.isEmpty(reportOrgIds) || reportOrgIds.size() > 1) {
            return false;
        }

        // The template must list that member among its users, be of planning use and be enabled.
        // Zero matches or several candidates fail; a single match supplies the template number.
        QFilter templateFilter = new QFilter("user.fbasedataid", "=", reportOrgIds.get(0))
                .and("templateuses", "=", TemplateUseType.PLANING.getNumber())
                .and("enable", "=", BaseEnableEnum.ENABLE.getValue());
        DynamicObjectCollection templateDyColl = QueryServiceHelper.query("fpm_template", "number", templateFilter.toArray());
        if (EmptyUtil.isEmpty(templateDyColl) || templateDyColl.size() > 1) {
            return false;
        }
        saveParam.setTemplateCode(templateDyColl.get(0).getString("number"));
        return true;
    }

    /**
     * 校验指标类型
     * <p>
     *     仅支持指定的指标类型填报
     * </p>
     */
    private boolean validateMetricMember(ReportDataBatchSaveParam saveParam) {
        // 非法的指标类型
        Predicate<ReportDataBatchSaveObject.MetricMember> metricMemberPredicate = metricMember ->
                (metricMember.getTemplateMetricType() != TemplateMetricType.PLANAMT
                        && metricMember.getTemplateMetricType() != TemplateMetricType.PLANREFERENCEAMT
                        && metricMember.getTemplateMetricType() != TemplateMetricType.LOCKAMT
                        && metricMember.getTemplateMetricType() != TemplateMetricType.ACTMAT
                        && metricMember.getTemplateMetricType() != TemplateMetricType.REPORTPLANAMT
                        && metricMember.getTemplateMetricType() != TemplateMetricType.ORIGINALPLANAMT);
        // Flattens the metric members of all entries; any member whose type is outside the six
        // allowed ones rejects the batch.
        Optional<ReportDataBatchSaveObject.MetricMember> invalidMetricMemberOp = saveParam.getBatchSaveData().stream().map(saveData -> saveData.getMetricMembers())
                .flatMap(Collection::stream).filter(metricMemberPredicate).findAny();
        return !invalidMetricMemberOp.isPresent();
    }
}
