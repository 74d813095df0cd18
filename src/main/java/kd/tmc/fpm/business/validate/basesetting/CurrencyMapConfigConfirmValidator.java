/*
 * Checks a currency mapping scheme before confirm: name and number length, at least one entry row,
 * and on each row a summary currency plus a non-empty set of lower-level reporting currencies.
 * Across rows, summary currencies must be unique and no lower-level currency may appear in two
 * rows. An entity stops at its first header error, while row errors are collected row by row. Only
 * rows that pass every check are recorded in the two maps that later rows are compared against.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class CurrencyMapConfigConfirmValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject dynamicObject = entity.getDataEntity();
            // Length is counted in Java chars, so exactly 50 passes. A header failure skips the
            // remaining checks for this entity.
            if (dynamicObject.getString("name").length() > 50) {
                this.addErrorMessage(entity, ResManager.loadKDString("方案名称长度不能大于50个字符", "CurrencyMapConfigConfirmValidator_0", "tmc-fpm-business"));
                continue;
            }
            if (dynamicObject.getString("number").length() > 50) {
                this.addErrorMessage(entity, ResManager.loadKDString("方案编码长度不能超过50个字符。", "CurrencyMapConfigConfirmValidator_1", "tmc-fpm-business"));
                continue;
            }
            // Reached only when both header fields are within length.
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
            // 至少设置一条
            if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                this.addErrorMessage(entity, ResManager.loadKDString("请至少设置一条币种折算映射方案。", "CurrencyMapConfigConfirmValidator_2", "tmc-fpm-business"));
                continue;
            }
            // Maps each summary currency id to its 1-based row number, filled only for accepted
            // rows.
            Map<Object, Integer> hashMap = new HashMap<>(dynamicObjectCollection.size());
            // Maps each lower-level currency id to its 1-based row number, for the overlap check
            // below.
            Map<Object, Integer> downLevelMap = new HashMap<>(dynamicObjectCollection.size());
            // i is 0-based; the messages and both maps use i + 1.
            for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                DynamicObject dy = dynamicObjectCollection.get(i);
                // 必填
                DynamicObject currencyMember = dy.getDynamicObject("sumcurrencymemberid");
                if (Objects.isNull(currencyMember)) {
                    // 第%1$s行分录“汇总的成员币种”不能为空。
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("第%1$s行分录“汇总的成员币种”不能为空。", "CurrencyMapConfigConfirmValidator_3", "tmc-fpm-business"), i + 1));
                    continue;
                }
                // 必填以及至少选一条
                DynamicObjectCollection objectCollection = dy.getDynamicObjectCollection("submainreportcurrencyid");
                if (CollectionUtils.isEmpty(objectCollection)) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("第%1$s行分录“下级主体的报送币种”不能为空。", "CurrencyMapConfigConfirmValidator_4", "tmc-fpm-business"), i + 1));
                    continue;
                }
                // 唯一
                Object pkValue = currencyMember.getPkValue();
                // Example: if rows 1 and 3 both have summary currency A, row 3 is reported against
                // row 1, and the rejected row adds nothing to either map.
                if (hashMap.containsKey(pkValue)) {
                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("第%1$s行分录“汇总的成员币种”与第%2$s行的“汇总的成员币种”重复。", "CurrencyMapConfigConfirmValidator_5", "tmc-fpm-business"), i + 1, hashMap.get(pkValue)));
                    continue;
                } else {
                    // index copies i into an effectively final local for the lambdas below. Only
                    // the keys of the resulting map are read later.
                    Integer index = i;
                    Map<Object, Integer> downLevelEntryMap = objectCollection.stream()
                            .map(ds -> ds.getDynamicObject("fbasedataid"))
                            .map(DataEntityBase::getPkValue)
                            .collect(Collectors.toMap(Function.identity(), t -> index));
                    // The intersection is taken on copies, so neither map's key set is changed.
                    Set<Object> downLevelSet = new HashSet<>(downLevelMap.keySet());
                    Set<Object> downLevelEntrySet = new HashSet<>(downLevelEntryMap.keySet());
                    downLevelEntrySet.retainAll(downLevelSet);
                    // Example: row 1 lists lower currencies {X, Y} and row 2 lists {Y}. The
                    // intersection is {Y}, so row 2 is reported against row 1, taken from
                    // downLevelMap. With several shared ids, HashSet order decides which earlier
                    // row is named.
                    if (!downLevelEntrySet.isEmpty()) {
                        Object next = downLevelEntrySet.iterator().next();
                        this.addErrorMessage(entity, String.format(ResManager.loadKDString("第%1$s行分录“汇总的成员币种”与第%2$s行的“汇总的成员币种”重复。", "CurrencyMapConfigConfirmValidator_6", "tmc-fpm-business"), i + 1, downLevelMap.get(next)));
                    } else {
                        // Both maps are updated only here, so rows with errors do not affect later
                        // comparisons.
                        hashMap.put(pkValue, i + 1);
                        downLevelEntryMap.keySet().forEach(k -> downLevelMap.put(k, index + 1));
                    }
                }
            }
        }
    }
}
