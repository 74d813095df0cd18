/*
 * Loads enabled report verification rules for one fund plan system and a list of report types from
 * fpm_reportcheckrule through the platform's cache-backed loader. Each loaded object is converted
 * into a ReportVerifyRule, using the property list that getSelectFields builds.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fpm.business.domain.model.report.ReportVerifyRule;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.IReportVerifyRuleRepository;

public class ReportVerifyRuleRepository implements IReportVerifyRuleRepository {

    @Override
    public List<ReportVerifyRule> load(Long systemId, List<Long> reportTypeId) {
        // All three conditions are ANDed; the report type condition matches a rule when any of its
        // report types is in reportTypeId.
        QFilter qFilter = new QFilter("bodysysmanage.id", "=", systemId).and("enable", "=", BaseEnableEnum.ENABLE.getValue()).and("reporttype.fbasedataid.id", "in", reportTypeId);
        Map<Object, DynamicObject> cacheRuleMap = BusinessDataServiceHelper.loadFromCache("fpm_reportcheckrule",
                getSelectFields(), new QFilter[]{ qFilter });
        // A null or empty result gives a new empty list instead of null.
        if (CollectionUtils.isEmpty(cacheRuleMap)) {
            return Lists.newArrayListWithCapacity(0);
        }
        List<ReportVerifyRule> result = new ArrayList<>(cacheRuleMap.size());
        // Result order follows the iteration order of the returned map.
        cacheRuleMap.forEach((k, v) -> result.add(ConverterUtils.convert(ReportVerifyRule.class, v)));
        return result;
    }

    /**
     * Comma-joined list of properties to load, including multi-select base data and the
     * entryentity rows; a property left out here is not requested from the loader.
     */
    private String getSelectFields() {
       return String.join(",",
                "id", "number", "name", "status", "bodysysmanage", "reporttype.fbasedataid.*", "checktype", "templatecheck",
                "templaterange.fbasedataid.*",
                "checkeffect", "tolerance",

                "checkreporttype", "checkdimension", "checkdimensionvalue_tag",
                "valueformula", "valueformulavalue_tag",

                "checkedreporttype", "checkeddimension", "checkeddimensionvalue_tag",
                "valuedformula", "valuedformulavalue_tag",
                "duringdeviation", "dataverifyrel", "expression",
                "entryentity.dimension", "entryentity.mulmembers"
        );
    }
}
