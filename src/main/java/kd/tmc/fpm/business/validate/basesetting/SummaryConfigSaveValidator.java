/*
 * Rejects saving a summary report configuration when another enabled configuration already covers
 * the same body system and summary report type. It builds one filter per entity (same body system,
 * any of its report type ids, enable = "1"), ORs them together and loads all matching
 * fpm_summaryconfig records in one query. It indexes those records under "bodySysId_reportTypeId"
 * keys. It then checks each entity's report type rows against that index. Each enabled entity is
 * added to the index after its own check, so entities later in the same batch also clash with
 * earlier ones.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * @Description 汇总编报参数配置保存校验器
 */
public class SummaryConfigSaveValidator extends AbstractTmcBizOppValidator {
    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        List<QFilter> qFilterList = new ArrayList<>(dataEntity.length);
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject dynamicObject = entity.getDataEntity();
            DynamicObject bodySys = dynamicObject.getDynamicObject("bodysys");
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("sumreporttype");
            // Rows whose base data is null are dropped, so only real report type ids go into the
            // "in" condition.
            Set<Object> reportTypeIdSet = dynamicObjectCollection.stream()
                    .map(dy -> dy.getDynamicObject("fbasedataid"))
                    .filter(Objects::nonNull).map(DataEntityBase::getPkValue)
                    .collect(Collectors.toSet());
            String reportTypeProp = String.join(".", Arrays.asList("sumreporttype", "fbasedataid", "id"));
            qFilterList.add(new QFilter(String.join(".", Arrays.asList("bodysys", "id")), "=", bodySys.getPkValue())
                    .and(reportTypeProp, "in", reportTypeIdSet)
                    .and("enable", "=", "1"));
        }
        Map<String, List<DynamicObject>> exists = new HashMap<>(16);
        if (!qFilterList.isEmpty()) {
            // Builds a single disjunction: with filters A, B and C the result is A or B or C.
            QFilter first = qFilterList.get(0);
            for (QFilter qFilter : qFilterList) {
                // Reference comparison skips the seed filter so it is not OR-ed with itself.
                if (first != qFilter) {
                    first = first.or(qFilter);
                }
            }
            String bodySysIdProp = String.join(".", Arrays.asList("bodysys", "id"));
            String selectFields = String.join(",", "id", "number", "name", bodySysIdProp, "sumreporttype");
            DynamicObject[] load = TmcDataServiceHelper.load("fpm_summaryconfig", selectFields, new QFilter[]{first});
            if (load != null && load.length != 0) {
                for (DynamicObject dynamicObject : load) {
                    String bodySysId = dynamicObject.getString(bodySysIdProp);
                    DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("sumreporttype");
                    for (DynamicObject reportType : dynamicObjectCollection) {
                        String reportTypeId = String.valueOf(reportType.getDynamicObject("fbasedataid").getPkValue());
                        // The key joins system and report type ids; for system 100 and report type
                        // 7 it is "100_7". A config with several report types is listed under each
                        // of its keys.
                        List<DynamicObject> dynamicObjectList = exists.computeIfAbsent(String.join("_", bodySysId, reportTypeId), key1 -> new ArrayList<>(2));
                        dynamicObjectList.add(dynamicObject);
                    }
                }
            }
        }
        // A second pass over the same entities, now that existing enabled configs are indexed.
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject dynamicObject = entity.getDataEntity();
            DynamicObject bodySys = dynamicObject.getDynamicObject("bodysys");
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("sumreporttype");
            for (DynamicObject reportType : dynamicObjectCollection) {
                DynamicObject reportTypeObj = reportType.getDynamicObject("fbasedataid");
                String key = String.join("_", bodySys.getPkValue().toString(), reportTypeObj.getPkValue().toString());
                if (exists.containsKey(key)) {
                    List<DynamicObject> summaryConfigList = exists.get(key);
                    for (DynamicObject summaryConfig : summaryConfigList) {
                        // Skips the record being saved when it was loaded from the database, so an
                        // edit does not clash with itself.
                        if (Objects.equals(summaryConfig.getPkValue(), dynamicObject.getPkValue())) {
                            continue;
                        }
                        // A disabled entity can never conflict, so it is checked against nobody.
                        if (!dynamicObject.getBoolean("enable")) {
                            continue;
                        }
                        // Looks up the matching report type inside the other config so its name
                        // can appear in the error message.
                        Optional<DynamicObject> first = summaryConfig.getDynamicObjectCollection("sumreporttype").stream()
                                .map(rt -> rt.getDynamicObject("fbasedataid"))
                                .filter(dy -> Objects.equals(dy.getPkValue(), reportTypeObj.getPkValue()))
                                .findFirst();
                        if (!first.isPresent()) {
                            continue;
                        }
                        // 若该体系下已存在参数配置,该体系下的汇总编报类型已存在参数配置,保存失败
                        addErrorMessage(entity, String.format(ResManager.loadKDString("保存失败。体系“%1$s”下的汇总编报类型“%2$s”已存在参数配置记录“%3$s”。请确认后再操作。",
                                "SummaryConfigSaveValidator_0", "tmc-fpm-business",
                                new Object[0]), bodySys.getString("name"), first.get().getString("name"), summaryConfig.getString("name")));
                    }
                }
                // Registering the current entity under this key lets a later entity in the same
                // batch detect the clash; disabled entities are not registered.
                List<DynamicObject> dynamicObjectList = exists.computeIfAbsent(key, k -> new ArrayList<>(2));
                if (dynamicObject.getBoolean("enable")) {
                    dynamicObjectList.add(dynamicObject);
                }
            }
        }
    }
    /**
     * @return 内容校验添加单据号前缀
     */
    @Override
    public boolean isAddBillNoForContent(){
        return true;
    }
}
