/*
 * Builds a ControlStrategy from its stored record. Header flags and warning values are copied
 * directly. Report types are reloaded from fpm_orgreporttype using the ids held in the
 * multi-select field. Tree entry rows become ControlStrategyDetail objects and entryentity rows
 * become ApplyReportOrg objects, both through ConverterUtils. Once converted, each detail receives
 * the full chain of its ancestor ids, built by following parentId links through a map keyed by
 * subject id, so a parent id is expected to match another detail's subject id.
 */
package kd.tmc.fpm.business.mvc.converter.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.PeriodControlStrategyType;
import kd.tmc.fpm.business.domain.model.control.ApplyReportOrg;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;
import kd.tmc.fpm.business.domain.model.control.ReportType;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description 控制策略转换器
 */
public class ControlStrategyConverter implements Converter<ControlStrategy> {
    @Override
    public ControlStrategy convert(DynamicObject dynamicObject) {
        ControlStrategy controlStrategy = new ControlStrategy();
        controlStrategy.setId((Long)dynamicObject.getPkValue());
        // The bodysys reference is dereferenced directly, so it must be set, and its primary key
        // is cast to Long.
        controlStrategy.setSystemId((Long)dynamicObject.getDynamicObject("bodysys").getPkValue());
        controlStrategy.setName(dynamicObject.getString("name"));
        controlStrategy.setNumber(dynamicObject.getString("number"));
        controlStrategy.setNeedUnAvailableWarn(dynamicObject.getBoolean("isunavailablewarn"));
        controlStrategy.setUnAvailableWarn(dynamicObject.getInt("unavailablewarn"));
        controlStrategy.setEnable(dynamicObject.getBoolean("enable"));
        setReportType(controlStrategy, dynamicObject.getDynamicObjectCollection("reporttype"));
        // The stored period strategy number is resolved to a PeriodControlStrategyType constant
        // through the shared ITypeEnum lookup.
        controlStrategy.setPeriodControlStrategyType(
                ITypeEnum.getByNumber(dynamicObject.getString("periodstrategy"), PeriodControlStrategyType.class)
        );
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("treeentryentity");
        setControlStrategyDetails(controlStrategy, dynamicObjectCollection);
        controlStrategy.setApplyReportOrgs(
                ConverterUtils.convert(ApplyReportOrg.class, dynamicObject.getDynamicObjectCollection("entryentity"))
        );
        return controlStrategy;
    }

    /**
     * 组装控制详情(树节点的parentidS属性)
     */
    private void setControlStrategyDetails(ControlStrategy controlStrategy, DynamicObjectCollection dynamicObjectCollection) {
        // Null or empty tree entries leave the detail list unset rather than empty, unlike report
        // types, which always receive a list.
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return;
        }
        List<ControlStrategyDetail> controlStrategyDetailList = ConverterUtils.convert(ControlStrategyDetail.class, dynamicObjectCollection);
        // Collectors.toMap throws IllegalStateException on a duplicate key, so every detail's
        // subject id must be unique within the strategy.
        Map<Long, ControlStrategyDetail> strategyDetailMap = controlStrategyDetailList.stream()
                .collect(Collectors.toMap(ControlStrategyDetail::getSubjectId, Function.identity()));
        setParentDetailIdS(controlStrategyDetailList, strategyDetailMap);
        controlStrategy.setControlStrategyDetails(controlStrategyDetailList);
    }

    /**
     * Each detail gets its own new list, so ancestor chains are never shared between details.
     */
    private void setParentDetailIdS(List<ControlStrategyDetail> controlStrategyDetailList, Map<Long, ControlStrategyDetail> strategyDetailMap) {
        for (ControlStrategyDetail controlStrategyDetail : controlStrategyDetailList) {
            List<Long> parentIdS = new ArrayList<>(16);
            setParentDetailIdS(controlStrategyDetail, strategyDetailMap, parentIdS);
            controlStrategyDetail.setAllParentIdS(parentIdS);
        }
    }

    /**
     * Walks upward one level per call: it adds the current parent id, looks that parent up by
     * subject id and repeats until the parent id is null or 0. Example: with C under B, B under A
     * and A under 0, the chain for C is [B, A], nearest ancestor first.
     */
    private void setParentDetailIdS(ControlStrategyDetail strategyDetail, Map<Long, ControlStrategyDetail> strategyDetailMap, List<Long> parentIdS) {
        Long parentId = strategyDetail.getParentId();
        // Null and 0 both mark a top-level node and end the chain.
        if (parentId == null || parentId.compareTo(0L) == 0) {
            return;
        }
        parentIdS.add(parentId);
        setParentDetailIdS(strategyDetailMap.get(parentId), strategyDetailMap, parentIdS);
    }


    /**
     * 组装报表类型
     */
    private void setReportType(ControlStrategy controlStrategy, DynamicObjectCollection dynamicObjectCollection) {
        if (Objects.isNull(dynamicObjectCollection) || dynamicObjectCollection.isEmpty()) {
            controlStrategy.setReportType(Collections.emptyList());
            return;
        }
        // Each row of the multi-select field holds the referenced report type in fbasedataid, and
        // only its primary key is kept for the query.
        Object[] reportTypePks = dynamicObjectCollection.stream()
                .map((dynamicObject -> dynamicObject.getDynamicObject("fbasedataid")))
                .map(DataEntityBase::getPkValue)
                .toArray();
        String selectProp = String.join(",", "id", "number", "name", "orgreportcycle", "orgreporttype");
        // Only these five columns are loaded, and the ReportType objects are built from this query
        // result instead of from the rows stored on the strategy.
        DynamicObjectCollection queryResult = QueryServiceHelper.query("fpm_orgreporttype", selectProp,
                new QFilter[]{new QFilter("id", "in", reportTypePks)});
        // If none of the selected ids match a record, the result is an empty list, the same as
        // when nothing is selected.
        if (CollectionUtils.isEmpty(queryResult)) {
            controlStrategy.setReportType(Collections.emptyList());
            return;
        }
        controlStrategy.setReportType(ConverterUtils.convert(ReportType.class, queryResult));
    }

}
