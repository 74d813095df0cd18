/*
 * Blocks deletion of an fpm_report bill unless it and the linked bills that the delete would also
 * remove are all still in the SAVE status. validate first checks the bill's own status. For a SAVE
 * bill it reloads the full report and runs up to three lookups: child bills, then parent bills,
 * then same-level bills. Each lookup uses the same report org and the earliest period in the
 * report's period list that belongs to its body system. Each lookup returns the bill numbers of
 * matches not in SAVE, and any hit becomes an error on that entity. The parent and same-level
 * lookups run only when the child lookup finds nothing.
 */
package kd.tmc.fpm.business.validate.report;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.common.enums.DimsionEnums;

import org.apache.commons.collections.CollectionUtils;

/**
 * @className: ReportProcessDeleteValidator
 * @description: 删除编报主单校验器
 */
public class ReportProcessDeleteValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds billno and billstatus to the base field list so that validate can read both from the
     * data entity for the messages and the status gate.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("billstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Each entity is judged on its own, and its error messages are attached to that entity
        // only.
        for (ExtendedDataEntity data : extendedDataEntities) {
            // 主表
            DynamicObject reportProcess = data.getDataEntity();
            String billNo = reportProcess.getString("billno");
            String billStatus = reportProcess.getString("billstatus");

            // 单据状态不是暂存则不允许删除
            if (!ReportProcessStatus.SAVE.getValue().equals(billStatus)) {
                String errorMsg = String.format(ResManager.loadKDString("操作失败。单据“%s”不是暂存状态，无法删除。",
                        "ReportProcessDeleteValidator_0",
                        "tmc-fpm-business"), billNo);
                addErrorMessage(data, errorMsg);
            } else {
                // 如果要删除数据所关联的子表单据存在审核中的则需要提示不让删除

                // 加载完整的编报单
                DynamicObject reportPlan = TmcDataServiceHelper.loadSingle(reportProcess.getPkValue(), "fpm_report");

                // 获取同一编报主体下子表非暂存状态的单据编号
                List<String> nonSaveSubReportBillNos = getNonSaveSubReportBillNos(reportPlan);

                // The helpers return null rather than an empty list when there is nothing to
                // report, so both null and empty must count as "no conflict".
                if (nonSaveSubReportBillNos != null && nonSaveSubReportBillNos.size() > 0) {
                    // 拼接
                    String nonSaveSubReportBillNoStr = String.join("，", nonSaveSubReportBillNos);

                    // 【操作失败。本次操作将会联动删除同一编报主体下的主子表关联单据。单据“{1}”关联的主表/子表单据“{2}”非暂存状态，不允许删除。】
                    String errorMsg = String.format(ResManager.loadKDString(
                            "操作失败。本次操作将会联动删除同一编报主体下的主子表关联单据。单据“%1$s”关联的主表/子表单据“%2$s”非暂存状态，不允许删除。",
                            "ReportProcessDeleteValidator_1", "tmc-fpm-business"), billNo, nonSaveSubReportBillNoStr);

                    addErrorMessage(data, errorMsg);

                } else {


                    // 获取上级非暂存状态的单据编号
                    List<String> nonSaveParentReportBillNos = getNonSaveParentReportBillNo(reportPlan);


                    if (nonSaveParentReportBillNos != null && nonSaveParentReportBillNos.size() > 0) {
                        // 拼接
                        String nonSaveParentReportBillNoStr = String.join("，", nonSaveParentReportBillNos);

                        String errorMsg = String.format(ResManager.loadKDString("操作失败，本次操作将会联动删除同一编报主体下的主子表关联单据，而单据【%1$s】关联的主表/子表单据【%2$s】非暂存状态，不允许删除。",
                                "ReportProcessDeleteValidator_2", "tmc-fpm-business"), billNo, nonSaveParentReportBillNoStr);

                        addErrorMessage(data, errorMsg);
                    }


                    // The same-level check runs whether or not the parent check failed, so one
                    // bill can receive two error messages here.
                    List<String> nonSavaSameLevelReportBillNos = getNonSavaSameLevelReportBillNos(reportPlan);


                    if (CollectionUtils.isNotEmpty(nonSavaSameLevelReportBillNos)) {
                        String errorMsg = String.format(ResManager.loadKDString("操作失败，本次操作将会联动删除同一编报主体下的主子表关联单据，而单据【%1$s】关联的主表/子表单据【%2$s】非暂存状态，不允许删除。",
                                "ReportProcessDeleteValidator_3", "tmc-fpm-business"), billNo, String.join("，", nonSavaSameLevelReportBillNos));

                        addErrorMessage(data, errorMsg);
                    }
                }
            }
        }
    }

    /**
     * Finds non-SAVE child bills: reports whose parent template id equals this report's
     * templatebak "templateid", in the same earliest period and for the same report org; returns
     * null when inputs are missing or nothing matches.
     */
    private List<String> getNonSaveSubReportBillNos(DynamicObject reportMain) {
        // 编报方案所属体系
        DynamicObject bodySysDy = reportMain.getDynamicObject("bodysys");
        // 模板
        DynamicObject templateDy = reportMain.getDynamicObject("templatebak");
        // Without a body system the period filter cannot be built, and without a template there is
        // no child key, so the check is skipped.
        if (Objects.isNull(bodySysDy) || Objects.isNull(templateDy)) {
            return null;
        }
        // 填报单位
        Long reportOrgId = reportMain.getLong("reportorg.id");
        // The org id is re-read as a full fpm_member record; if it no longer exists, the check is
        // skipped.
        DynamicObject reportOrg = TmcDataServiceHelper.loadSingle(reportOrgId, MetadataServiceHelper.getDataEntityType("fpm_member"));
        if (Objects.isNull(reportOrg)) {
            return null;
        }
        // 编报参数中属于本体系的最早的期间成员
        DynamicObjectCollection periodObjColl = reportMain.getDynamicObjectCollection("periodlist");
        // periodlist is a multi-select base-data collection; each row's fbasedataid.id is the id
        // of a selected period member.
        List<Object> periodObjArr = periodObjColl.stream().map(item -> item.get("fbasedataid.id")).collect(Collectors.toList());
        // This query fetches only ids, and it keeps only members of the period dimension that
        // belong to this report's body system, dropping periods of other systems.
        DynamicObject[] periodMemberIdArr = TmcDataServiceHelper.load(DimsionEnums.PERIOD.getMetadata(), "id", new QFilter[]{
                new QFilter("id", "in", periodObjArr),
                new QFilter("dimtype", "=", DimsionEnums.PERIOD.getNumber()),
                new QFilter("bodysystem", "=", bodySysDy.getPkValue()),
        });
        Object[] memIdArr = Arrays.stream(periodMemberIdArr).map(DataEntityBase::getPkValue).toArray();
        // A second load fetches the full period members, because the first query selected only
        // "id" and startdate is needed for the ordering.
        DynamicObject[] periodMemberArr = TmcDataServiceHelper.load(memIdArr, EntityMetadataCache.getDataEntityType(DimsionEnums.PERIOD.getMetadata()));

        // The earliest startdate wins; with periods starting on the first of March, January and
        // February, the January member is chosen.
        Optional<DynamicObject> optional = Arrays.stream(periodMemberArr).min(Comparator.comparing(ReportProcessDeleteValidator::getPeriodCompareDate));
        if (!optional.isPresent()) {
            return null;
        }
        DynamicObject periodDy = optional.get();

        // Each of the four filters must hold together; the query reads only billno because only
        // the numbers are shown in the error.
        DynamicObject[] ids = TmcDataServiceHelper.load("fpm_report", "billno", new QFilter[]{
                new QFilter("parenttemplate.id", "=", templateDy.getLong("templateid")),
                new QFilter("reportperiod", "=", periodDy.getPkValue()),
                new QFilter("reportorg", "=", reportOrg.getPkValue()),
                new QFilter("billstatus", "<>", ReportProcessStatus.SAVE.getValue()),
        });

        if (Objects.isNull(ids) || ids.length < 1) {
            return null;
        }

        // Each matched bill contributes its billno, in the order the query returned them.
        return Arrays.stream(ids).map(id -> id.getString("billno")).collect(Collectors.toList());
    }

    /**
     * Finds non-SAVE parent bills: same steps as the child lookup, but it matches reports whose
     * own template id equals this report's parenttemplate id.
     */
    private List<String> getNonSaveParentReportBillNo(DynamicObject reportMain) {
        // 编报方案所属体系
        DynamicObject bodySysDy = reportMain.getDynamicObject("bodysys");
        // 父系模板
        DynamicObject parentTemplateDy = reportMain.getDynamicObject("parenttemplate");
        // A report without a parent template has no parent bill, so null is returned and the check
        // passes.
        if (Objects.isNull(bodySysDy) || Objects.isNull(parentTemplateDy)) {
            return null;
        }
        // 填报单位
        Long reportOrgId = reportMain.getLong("reportorg.id");
        DynamicObject reportOrg = TmcDataServiceHelper.loadSingle(reportOrgId, MetadataServiceHelper.getDataEntityType("fpm_member"));
        if (Objects.isNull(reportOrg)) {
            return null;
        }
        // 编报参数中属于本体系的最早的期间成员
        DynamicObjectCollection periodObjColl = reportMain.getDynamicObjectCollection("periodlist");
        List<Object> periodObjArr = periodObjColl.stream().map(item -> item.get("fbasedataid.id")).collect(Collectors.toList());
        DynamicObject[] periodMemberIdArr = TmcDataServiceHelper.load(DimsionEnums.PERIOD.getMetadata(), "id", new QFilter[]{
                new QFilter("id", "in", periodObjArr),
                new QFilter("dimtype", "=", DimsionEnums.PERIOD.getNumber()),
                new QFilter("bodysystem", "=", bodySysDy.getPkValue()),
        });
        Object[] memIdArr = Arrays.stream(periodMemberIdArr).map(DataEntityBase::getPkValue).toArray();
        DynamicObject[] periodMemberArr = TmcDataServiceHelper.load(memIdArr, EntityMetadataCache.getDataEntityType(DimsionEnums.PERIOD.getMetadata()));

        Optional<DynamicObject> optional = Arrays.stream(periodMemberArr).min(Comparator.comparing(ReportProcessDeleteValidator::getPeriodCompareDate));
        if (!optional.isPresent()) {
            return null;
        }
        DynamicObject periodDy = optional.get();

        // Here the parent template is matched against the other bill's "template.id", which
        // selects the bill built on the parent template.
        DynamicObject[] ids = TmcDataServiceHelper.load("fpm_report", "billno", new QFilter[]{
                new QFilter("template.id", "=", parentTemplateDy.getLong("id")),
                new QFilter("reportperiod", "=", periodDy.getPkValue()),
                new QFilter("reportorg", "=", reportOrg.getPkValue()),
                new QFilter("billstatus", "<>", ReportProcessStatus.SAVE.getValue()),
        });

        if (Objects.isNull(ids) || ids.length < 1) {
            return null;
        }

        return Arrays.stream(ids).map(id -> id.getString("billno")).collect(Collectors.toList());
    }


    // 获取同级单据的非暂存状态的单据
    private List<String> getNonSavaSameLevelReportBillNos(DynamicObject reportMain) {


        // 编报方案所属体系
        DynamicObject bodySysDy = reportMain.getDynamicObject("bodysys");
        // 父系模板
        DynamicObject parentTemplateDy = reportMain.getDynamicObject("parenttemplate");
        // A top-level report has no parent template and so has no siblings here; null means the
        // check passes.
        if (Objects.isNull(bodySysDy) || Objects.isNull(parentTemplateDy)) {
            return null;
        }
        // 填报单位
        Long reportOrgId = reportMain.getLong("reportorg.id");
        DynamicObject reportOrg = TmcDataServiceHelper.loadSingle(reportOrgId, MetadataServiceHelper.getDataEntityType("fpm_member"));
        if (Objects.isNull(reportOrg)) {
            return null;
        }
        // 编报参数中属于本体系的最早的期间成员
        DynamicObjectCollection periodObjColl = reportMain.getDynamicObjectCollection("periodlist");
        List<Object> periodObjArr = periodObjColl.stream().map(item -> item.get("fbasedataid.id")).collect(Collectors.toList());
        DynamicObject[] periodMemberIdArr = TmcDataServiceHelper.load(DimsionEnums.PERIOD.getMetadata(), "id", new QFilter[]{
                new QFilter("id", "in", periodObjArr),
                new QFilter("dimtype", "=", DimsionEnums.PERIOD.getNumber()),
                new QFilter("bodysystem", "=", bodySysDy.getPkValue()),
        });
        Object[] memIdArr = Arrays.stream(periodMemberIdArr).map(DataEntityBase::getPkValue).toArray();
        DynamicObject[] periodMemberArr = TmcDataServiceHelper.load(memIdArr, EntityMetadataCache.getDataEntityType(DimsionEnums.PERIOD.getMetadata()));

        Optional<DynamicObject> optional = Arrays.stream(periodMemberArr).min(Comparator.comparing(ReportProcessDeleteValidator::getPeriodCompareDate));
        if (!optional.isPresent()) {
            return null;
        }
        DynamicObject periodDy = optional.get();

        // Siblings share this report's parenttemplate, period and org; the filters are chained
        // with and() and turned into an array for load.
        DynamicObject[] ids = TmcDataServiceHelper.load("fpm_report", "billno", new QFilter("parenttemplate", "=", parentTemplateDy.getLong("id"))
                .and("reportperiod", "=", periodDy.getPkValue())
                .and("reportorg", "=", reportOrg.getPkValue())
                .and("billstatus", "<>", ReportProcessStatus.SAVE.getValue()).toArray());

        if (Objects.isNull(ids) || ids.length < 1) {
            return null;
        }

        return Arrays.stream(ids).map(id -> id.getString("billno")).collect(Collectors.toList());
    }

    /**
     * Sort key for choosing the earliest period member; it reads the member's startdate field.
     */
    private static Date getPeriodCompareDate(DynamicObject dynamicObject) {
        return dynamicObject.getDate("startdate");
    }
}
