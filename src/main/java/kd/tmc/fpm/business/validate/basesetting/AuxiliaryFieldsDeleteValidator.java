/*
 * Blocks deletion of auxiliary field records that are system preset or still referenced elsewhere.
 * validate first runs three batch queries: template remark fields, template report-type auxiliary
 * fields, and report auxiliary entries. Each query result is grouped into a map from the
 * referenced field id to the joined names of the records that reference it. It then walks the
 * batch and adds one error for each condition that applies, so a single record can collect up to
 * four messages.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class AuxiliaryFieldsDeleteValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds the fields that validate reads from each entity: the preset flag, plus the number
        // and name used in the messages.
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("ispreset");
        selector.add("number");
        selector.add("name");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Nested property path, so the filter below matches every template whose remark field
        // points at any record in the batch, in one query.
        String remarkBDProp = String.join(".", "remarkfield", "fbasedataid");
        String remarkSelectProp = String.join(",", "id", "number", "name", remarkBDProp);
        List<Object> ids = Arrays.stream(extendedDataEntities).map(e -> e.getDataEntity().getPkValue()).collect(Collectors.toList());
        DynamicObjectCollection remarkLoad = QueryServiceHelper.query("fpm_template", remarkSelectProp, new QFilter(remarkBDProp, "in", ids).toArray());
        // Keys are the referenced field ids and values join each referencing template's number and
        // name with 】【. For example, templates T01 "A" and T02 "B" both referencing id 5 give 5 →
        // "T01A】【T02B".
        Map<Long, String> remarkMap = remarkLoad.stream().collect(Collectors.groupingBy(d -> d.getLong(remarkBDProp)
                , Collectors.mapping(o -> o.getString("number") + o.getString("name"), Collectors.joining("】【"))));
        // The same lookup one level deeper, through each template's report-type entries, producing
        // auxMap in the same shape as remarkMap.
        String auxBDProp = String.join(".", "reporttypeentry", "auxiliaryfield", "fbasedataid");
        String auxSelectProp = String.join(",", "id", "number", "name", auxBDProp);
        DynamicObjectCollection auxLoad = QueryServiceHelper.query("fpm_template", auxSelectProp, new QFilter(auxBDProp, "in", ids).toArray());
        Map<Long, String> auxMap = auxLoad.stream().collect(Collectors.groupingBy(d -> d.getLong(auxBDProp)
                , Collectors.mapping(o -> o.getString("number") + o.getString("name"), Collectors.joining("】【"))));

        String reportAuxBDProp = String.join(".", "auxentry", "aux_bdtype");
        String reportSelectProp = String.join(",", "id", "billno", "name", reportAuxBDProp);
        DynamicObjectCollection reportAuxLoad = QueryServiceHelper.query("fpm_report", reportSelectProp, new QFilter(reportAuxBDProp, "in", ids).toArray());
        // A report row repeats once per aux entry, so rows are first made distinct by report id and
        // aux type. A report is then listed at most once under each aux type it yields.
        Map<Long, String> reportAuxMap = reportAuxLoad.stream().filter(distinctByKey(r -> Arrays.asList(r.getLong("id"), r.getLong(reportAuxBDProp))))
                .collect(Collectors.groupingBy(d -> d.getLong(reportAuxBDProp)
                , Collectors.mapping(o -> o.getString("billno") + o.getString("name"), Collectors.joining("】【"))));
        // Checks never stop early, so every applicable message is reported for each record.
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            boolean isPreset = dynamicObject.getBoolean("ispreset");
            if (isPreset) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("删除失败。系统预置的辅助列字段不允许删除。", "AuxiliaryFieldsDeleteValidator_0", "tmc-fpm-business", new Object[0]));
            }

            // The cast to Long matters because the map keys come from getLong; a key of another
            // numeric type would never match containsKey.
            Long pkId = (Long) dynamicObject.getPkValue();
            if (remarkMap.containsKey(pkId)) {
                addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("辅助列字段“%1$s”（%2$s）已被“%3$s”模板关联引用，不可删除。", "AuxiliaryFieldsDeleteValidator_1", "tmc-fpm-business", new Object[0]),
                                dynamicObject.getString("number"), dynamicObject.getString("name"), remarkMap.get(pkId)));
            }
            if (auxMap.containsKey(pkId)) {
                addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("辅助列字段“%1$s”（%2$s）已被“%3$s”单据关联引用，不可删除。", "AuxiliaryFieldsDeleteValidator_2", "tmc-fpm-business", new Object[0]),
                                dynamicObject.getString("number"), dynamicObject.getString("name"), auxMap.get(pkId)));
            }
            if (reportAuxMap.containsKey(pkId)) {
                addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("辅助列字段【%1$s %2$s】已被【%3$s】单据关联引用，不允许删除。", "AuxiliaryFieldsDeleteValidator_3", "tmc-fpm-business", new Object[0]),
                                dynamicObject.getString("number"), dynamicObject.getString("name"), reportAuxMap.get(pkId)));
            }
        }
    }

    /**
     * Builds a stateful filter that lets only the first element with each key through. The seen
     * map lives as long as the returned predicate, so it must be created once per stream, as
     * above, not once per element.
     */
    private static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        Map<Object, Boolean> seen = new ConcurrentHashMap<>(64);
        return t -> seen.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
    }

}
