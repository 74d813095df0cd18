/*
 * Reshapes a report's template for execution-deviation analysis. It queries the enabled auxiliary
 * fields of that use type for the report's system and appends them as remark fields after removing
 * remarks of other use types. When metric ids are given, it narrows the metric dimension to them.
 * The period dimension is always cut to its first member.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AuxiliaryFieldsUseType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.template.AuxiliaryField;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.IExecBiasAnalysService;

public class ExecBiasAnalysService implements IExecBiasAnalysService {
    @Override
    public void transfer(Report report, List<Long> metricMemberIds) {
        ReportTemplate template = report.getTemplate();

        DynamicObjectCollection auxiliaryFields =
                QueryServiceHelper.query("fpm_auxiliaryfields",
                    "id,name",
                    new QFilter[]{
                            new QFilter("bodysys", "=", report.getSystemId()),
                            new QFilter("usetype", "=", "execDeviationAnalysis"),
                            new QFilter("enable", "=", "1"),
                    });


        List<AuxiliaryField> remarkEntityList = new ArrayList<>(2);
        // Remarks are switched on even when the query returns no fields.
        template.setRemarkVisible(true);
        for (DynamicObject auxiliaryField : auxiliaryFields) {
            AuxiliaryField auxField = new AuxiliaryField();
            auxField.setId(auxiliaryField.getLong("id"));
            auxField.setName(auxiliaryField.getString("name"));
            remarkEntityList.add(auxField);
        }

        // Only entries already marked with the execution-deviation use type survive. The queried
        // fields are appended after them.
        template.getRemarkEntityList().removeIf(a->a.getUseType() != AuxiliaryFieldsUseType.EXEC_DEVIATION_ANALYSIS);
        if (EmptyUtil.isNoEmpty(remarkEntityList)) {
            template.getRemarkEntityList().addAll(remarkEntityList);
        }

        // A null or empty list leaves the metric scope unchanged.
        if (EmptyUtil.isNoEmpty(metricMemberIds)) {
            TemplateDim templateDim = template.getMetricTplDim();
            templateDim.setMemberScope(metricMemberIds);
            template.setMetricTplDim(templateDim);
        }

        // Requires a period dimension (get() throws otherwise) and a non-empty scope. For example,
        // [p1, p2, p3] becomes [p1]. The singleton list is immutable, so later in-place edits of
        // this scope would throw UnsupportedOperationException.
        TemplateDim templatePeriodDim = template.getAllTemplateDim().stream()
                .filter(c -> c.getDimType() == DimensionType.PERIOD)
                .findFirst()
                .get();
        templatePeriodDim.setMemberScope(Collections.singletonList(templatePeriodDim.getMemberScope().get(0)));
    }
}
