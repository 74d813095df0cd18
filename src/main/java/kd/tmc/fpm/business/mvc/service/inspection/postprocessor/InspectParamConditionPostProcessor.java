/*
 * Filters a batch in two steps. First it keeps only bills present in the map of already-loaded
 * bill objects. Then, if the configuration item carries a condition, it turns that JSON condition
 * into a query filter against the batch's entity metadata. Only ids that match in the database are
 * kept.
 */
package kd.tmc.fpm.business.mvc.service.inspection.postprocessor;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.mvc.service.inspection.IDataInspectParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.param.InspectParam;

/**
 * 按巡检配置项的条件过滤业务单据：只保留已加载且满足条件的单据
 */
public class InspectParamConditionPostProcessor implements IDataInspectParamPostProcessor {

    /**
     * key: 单据id; value: 已加载的业务单据
     */
    private final Map<Long, DynamicObject> dynamicObjectMap;

    /**
     * The map is held as given and only read, through containsKey.
     */
    public InspectParamConditionPostProcessor(Map<Long, DynamicObject> dynamicObjectMap) {
        this.dynamicObjectMap = dynamicObjectMap;
    }

    @Override
    public void postProcess(InspectContext inspectContext, InspectParam inspectParam) {
        // This runs before the condition check, so bills that were not loaded are dropped even
        // when no condition is configured.
        inspectParam.getBillBizInfoList().removeIf(billBizInfo -> !dynamicObjectMap.containsKey(billBizInfo.getBillId()));
        String conditionStr = inspectParam.getInspectControlConfigItem().getCondition();
        // With no condition, every loaded bill stays; an empty batch needs no query.
        if (EmptyUtil.isEmpty(conditionStr) || inspectParam.isEmpty()) {
            return;
        }
        // The configured condition is stored as JSON and parsed into a CRCondition.
        CRCondition condition = SerializationUtils.fromJsonString(conditionStr, CRCondition.class);
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(inspectParam.getEntityType());
        // The filter is built against the entity's metadata so that field names in the condition
        // resolve to that entity's fields.
        FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, condition.getFilterCondition(), true);
        filterBuilder.buildFilter(true);
        Set<Long> billIds = inspectParam.getBillBizInfoList().stream().map(b -> b.getBillId()).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", "in", billIds);
        QFilter conditionFilter = filterBuilder.getQFilter();
        // A null built filter leaves only the id restriction, so every loaded bill that still has
        // a row is kept.
        if (conditionFilter != null) {
            qFilter.and(conditionFilter);
        }
        Set<Long> matchedBillIds = QueryServiceHelper.query(inspectParam.getEntityType(), "id", new QFilter[]{qFilter})
                .stream().map(row -> row.getLong("id")).collect(Collectors.toSet());
        // Example: loaded ids {1, 2, 3} with query result {2} leaves only bill 2.
        inspectParam.getBillBizInfoList().removeIf(billBizInfo -> !matchedBillIds.contains(billBizInfo.getBillId()));
    }
}
