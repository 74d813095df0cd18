/*
 * Blocks enabling a fund-plan match rule when another rule for the same body system and business
 * bill is already enabled, either in storage or earlier in the same batch. validate loads the
 * stored rows for the passed ids and collects their body-system ids. It then queries the enabled
 * rules in those systems once and groups them under a body-system and business-bill key. Each
 * entity still disabled in storage is checked against that grouping and against a batch cache, and
 * the first unflagged entity claims its key so later duplicates in the batch fail.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * description:资金计划匹配规则，启用状态校验；
 */
public class MatchRuleEnableValidator extends AbstractTmcBizOppValidator{
    private static final String ID = "id";
    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // A null or empty batch has nothing to check, so no load or query is made.
        if (Objects.isNull(extendedDataEntities) || (extendedDataEntities.length == 0)){
            return;
        }

        List<Object> idList = Stream.of(extendedDataEntities).map(e -> e.getBillPkId()).collect(Collectors.toList());
        // State is read from storage rather than from the passed entities, so the enable flag
        // tested below is the value before this operation.
        DynamicObject[] dbDataArr = TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_matchrule"));
        // Body-system ids are gathered as a side effect of the map step and bound the single
        // enabled-rule query that follows.
        Set<Object> bodySysIdSet = new HashSet<>(extendedDataEntities.length);
        Map<Object, DynamicObject> dynamicObjectMap = Stream.of(dbDataArr).map(dynamicObject -> {
            bodySysIdSet.add(dynamicObject.getDynamicObject("bodysys").getPkValue());
            return dynamicObject;
        }).collect(Collectors.toMap(e -> e.getPkValue(), Function.identity()));

        //缓存跟其它本次传入的数据为启用状态的
        Map<String, DynamicObject> enabled = new HashMap<>(extendedDataEntities.length);
        StringBuilder sb = new StringBuilder();
        String selectFields = String.join(",", ID, "bodysys", "businessbill", "name", "number");
        QFilter qFilter = new QFilter("bodysys", "in", bodySysIdSet).and("enable", "=", "1");
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("fpm_matchrule", selectFields, new QFilter[]{qFilter});
        // Keys take the form body system, underscore, business bill; several enabled rules may
        // share a key, and only the first is cited in the message.
        Map<String, List<DynamicObject>> existsEnabled = dynamicObjectCollection.stream().collect(Collectors.groupingBy(o -> o.getString("bodysys") + "_" + o.getString("businessbill")));
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities){
            DynamicObject enabledDynamicObject = null;
            Object id = extendedDataEntity.getBillPkId();
            DynamicObject dbData = dynamicObjectMap.get(id);
            //假如一开始就是启用了的，就不用管
            if (!dbData.getBoolean("enable")){
                Object bodySys = dbData.get("bodysys.id");
                DynamicObject businessBillObj = (DynamicObject) dbData.get("businessbill");
                String businessBill = businessBillObj.getString("number");
                // One StringBuilder is reused, and the delete on the next line empties it so keys
                // do not run together across iterations.
                String key = sb.append(bodySys).append("_").append(businessBill).toString();
                sb.delete(0, sb.length());
                List<DynamicObject> dynamicObjectList = existsEnabled.get(key);
                if (CollectionUtils.isNotEmpty(dynamicObjectList)){
                    enabledDynamicObject = dynamicObjectList.get(0);
                }
                // A rule already enabled in storage takes precedence over a batch conflict when
                // choosing which rule the message names.
                if (Objects.isNull(enabledDynamicObject)){
                    enabledDynamicObject = enabled.get(key);
                }
                // Message arguments are the business bill name, then the conflicting rule's number
                // and name.
                if (Objects.nonNull(enabledDynamicObject)){
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("启用失败。系统已存在“可用”状态下的%1$s资金计划执行的取数规则“%2$s”（%3$s）。请确认后再操作。", "MatchRuleEnableValidator_0", "tmc-fpm-business"),
                            businessBillObj.getString("name"), enabledDynamicObject.getString("number"), enabledDynamicObject.getString("name")));
                }else if (!enabled.containsKey(key)){
                    //这样保证缓存存的数据可以被取出判断后第一个值
                    enabled.put(key, dbData);
                }
            }
        }
    }
}
