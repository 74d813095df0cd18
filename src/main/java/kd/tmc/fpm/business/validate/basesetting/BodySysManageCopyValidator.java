/*
 * Before a body system is copied, checks that the name of the new backup stays within 50
 * characters. validate loads the current names and takes the text before the first "V" as the
 * prefix. It rejects prefixes that are already 50 characters or longer and passes the rest to
 * secondCheckSystemName. That method counts the stored names starting with prefix + "V" and builds
 * the next name from that count to check its length.
 */
package kd.tmc.fpm.business.validate.basesetting;

import com.google.common.collect.Maps;

import java.util.Arrays;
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

/**
 * desc:体系管理，备份时校验名称
 */
public class BodySysManageCopyValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        List<Object> pks = Arrays.stream(extendedDataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .map(DynamicObject::getPkValue).collect(Collectors.toList());

        // 如果再加上“体系名称长度+备份版本号”长度超过50，则不允许拷贝
        DynamicObjectCollection systemDyColl = QueryServiceHelper.query("fpm_bodysysmanage",
                "id,name",
                new QFilter[]{new QFilter("id", "in", pks)});
        // Maps id to name; the query filters on id, so each key appears once.
        Map<Long, String> systemNameMap = systemDyColl.stream()
                .collect(Collectors.toMap(key -> key.getLong("id"),
                        val -> val.getString("name")));

        Map<Long, String> needSecondCheckedSystemNameMap = Maps.newHashMapWithExpectedSize(extendedDataEntities.length);

        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject dy = dataEntity.getDataEntity();
            // The lookup uses the primary key object directly, which matches only when it is a
            // Long, like the map keys.
            String systemName = systemNameMap.get(dy.getPkValue());

            if (EmptyUtil.isNoEmpty(systemName)) {

                // The first split element is the text before the first "V", or the whole name when
                // it has no "V". For example, "PlanV2.0" yields "Plan", and a name starting with
                // "V" yields an empty prefix.
                String[] nameSplit = systemName.split("V");
                if (nameSplit[0].length() >= 50) {
                    this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("体系名称“%s”已达到规定长度，备份后将不符合规定长度，无法备份。", "BodySysManageCopyValidator_0", "tmc-fpm-business", new Object[0]), nameSplit[0]));
                } else {
                    needSecondCheckedSystemNameMap.put(dy.getLong("id"), nameSplit[0]);
                }
            }
        }

        secondCheckSystemName(extendedDataEntities, needSecondCheckedSystemNameMap);
    }

    /**
     * All pending prefixes are queried at once with OR-ed like filters. Each entity's prefix is
     * then checked against the result.
     */
    private void secondCheckSystemName(ExtendedDataEntity[] extendedDataEntities, Map<Long, String> needSecondCheckedSystemNameMap) {
        if (needSecondCheckedSystemNameMap.isEmpty()) {
            return;
        }

        QFilter qFilter = null;
        for (String prefixName : needSecondCheckedSystemNameMap.values()) {
            if (qFilter == null) {
                qFilter = new QFilter("name", "like", prefixName + "V%");
                continue;
            }

            qFilter.or(new QFilter("name", "like", prefixName + "V%"));
        }

        if (qFilter == null) {
            // 不会存在，兜底
            return;
        }

        // One query returns every stored name matching any of the prefixes.
        DynamicObjectCollection backedSysNameColl = QueryServiceHelper.query("fpm_bodysysmanage", "name", qFilter.toArray());
        Set<String> backedSysNameSet = backedSysNameColl.stream()
                .map(dy -> dy.getString("name"))
                .collect(Collectors.toSet());

        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject dy = dataEntity.getDataEntity();
            Long id = dy.getLong("id");

            if (!needSecondCheckedSystemNameMap.containsKey(id)) {
                continue;
            }

            String prefixName = needSecondCheckedSystemNameMap.get(id) + "V";
            // Counts names that start with prefix + "V". The bare prefix itself, such as "Plan",
            // is not counted.
            long backedSysNameSize = backedSysNameSet.stream()
                    .filter(sysName -> sysName.indexOf(prefixName) == 0)
                    .count();

            // With only "Plan" stored the count is 0, giving "PlanV2.0"; with "PlanV2.0" and
            // "PlanV3.0" stored it gives "PlanV4.0". A 48-character prefix gives 52 characters and
            // is rejected.
            String newName = prefixName + (backedSysNameSize + 2) + ".0";
            if (newName.length() > 50) {
                this.addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("备份体系新名称“%s”长度超过规定长度，无法备份。", "BodySysManageCopyValidator_1", "tmc-fpm-business", new Object[0]), newName));
            }
        }
    }
}
