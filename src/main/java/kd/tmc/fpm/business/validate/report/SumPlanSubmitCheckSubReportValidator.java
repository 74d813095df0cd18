/*
 * Checks on submit that each summary report already passed by the allow-submit check has summed
 * lower-level reports. It reads the comma-separated pk ids stored under the operate option
 * variable allowSubmitIds, so the validator that writes that variable must run first in the same
 * operation, and only entities in that set are checked. Each entity's originalreportids is parsed
 * as one report id, fpm_report is queried once for entries of those reports with sum status SUM,
 * and an entity whose report has no such entry gets an error.
 */
package kd.tmc.fpm.business.validate.report;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.SunReportSumStatus;
import kd.tmc.fpm.common.helper.StringHelper;

/**
 * @description: 汇总处理提交校验 【下级单据是否已汇总】
 */

public class SumPlanSubmitCheckSubReportValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("originalreportids");
        return selector;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // The option value is split and each piece goes through Long.parseLong, so every piece
        // must be a plain number.
        Set<Long> allowSubmitIds = Arrays.stream(StringHelper.split(this.getOption().getVariableValue("allowSubmitIds")))
                                   .map(Long::parseLong)
                                   .collect(Collectors.toSet());
        // The pk is cast to Long, so a bill whose pk id has another type fails here instead of
        // being skipped.
        List<ExtendedDataEntity> extendedDataEntityList = Arrays.stream(dataEntity).filter(extendedDataEntity -> allowSubmitIds.contains((Long) extendedDataEntity.getBillPkId())).collect(Collectors.toList());

        // originalreportids is parsed as a single long, so a value holding several ids, or none,
        // would throw.
        Set<Long> sumReportIds = extendedDataEntityList.stream()
                                 .map(ExtendedDataEntity::getDataEntity)
                                 .map(dy -> dy.getString("originalreportids"))
                                 .map(Long::parseLong)
                                 .collect(Collectors.toSet());

        String subReportIdProp = String.join(".", "sumentry", "sumorgreportid");       // 上报下级汇总的报告子报告id
        String subReportSumStatusProp = String.join(".", "sumentry", "sumstatus");
        String selectFields = String.join(",",
                "id",
                subReportIdProp);
        // One row comes back per sumentry line with status SUM, carrying the report id and that
        // line's sub report id.
        DynamicObjectCollection query = QueryServiceHelper.query("fpm_report", selectFields, new QFilter[]{new QFilter("id", "in", sumReportIds)
                                                                                                                  .and(new QFilter(subReportSumStatusProp, "=", SunReportSumStatus.SUM.getNumber()))});

        String errorMsg = ResManager.loadKDString("操作失败，下级编报主体尚未进行计划额度上报，请确认。", "SumPlanSubmitCheckSubReportValidator_0", "tmc-fpm-business", new Object[0]);

        // If no report has a summed entry, every checked entity fails at once.
        if (EmptyUtil.isEmpty(query)) {
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntityList) {
                this.addErrorMessage(extendedDataEntity, errorMsg);
            }
            return;
        }
        // Groups sub report ids by report id; for example, rows (5, 21) and (5, 22) give 5 -> [21,
        // 22].
        Map<Long, List<Long>> sumReportMap = query.stream().collect(Collectors.groupingBy(dy -> dy.getLong("id"), Collectors.mapping(dy -> dy.getLong(subReportIdProp), Collectors.toList())));
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntityList) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            String originalReportId = dynamicObject.getString("originalreportids");
            long sumReportId = Long.parseLong(originalReportId);
            List<Long> summedSubChildReport = sumReportMap.getOrDefault(sumReportId, Collections.emptyList());
            // A report with no summed entry gets the error; one or more summed entries are enough
            // to pass.
            if(EmptyUtil.isEmpty(summedSubChildReport)) {
                this.addErrorMessage(extendedDataEntity, errorMsg);
            }
        }
    }
}
