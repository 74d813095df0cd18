/*
 * Imports control strategies for body systems created earlier in the same import, and relies on
 * the shared id pool already holding fpm_bodysysmanage and fpm_orgreporttype mappings. skip drops
 * disabled strategies and those whose report types map to none of the new body system's applicable
 * report types, and it trims the rest down to report types that do map. doHandler registers the
 * clone, clears entryentity, resets properties and gives tree entries fresh ids, while doReset
 * rewrites the ids embedded in entry_detailcontrolbasis. afterHandler disables every strategy that
 * shares a report type with an earlier one before handing over to the base class.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.handler.impl;

import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.fundsys.exportandimport.context.BodySysImportContext;
import kd.tmc.fpm.business.utils.CommonUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * 导入控制策略Handler
 **/
public class ControlStrategyImportHandlerImpl extends AbstractBodySystemImportHandler {


    public ControlStrategyImportHandlerImpl(BodySysImportContext bodySysImportContext) {
        super(bodySysImportContext);
    }

    @Override
    public String getHandleEntity() {
        return "fpm_controlwayconfig";
    }

    @Override
    protected void doHandler(DynamicObject clone, DynamicObject originalDy) {
        // 注册到上下文
        this.registerAndResetNumber(getId(originalDy), clone);

        // 清除分录
        cleanEntry(clone, "entryentity");
        // 重置prop字段
        resetProp(clone);

        // 更新树结构关系
        updateTreeParent(clone, originalDy);
    }

    @Override
    protected boolean skip(DynamicObject dynamicObject) {
        // 判断是否禁用，禁用跳过
        if (!dynamicObject.getBoolean("enable")) {
            return true;
        }
        // Expects the body system import to have registered the new body system under this old id.
        Long oldSystemId = getId(dynamicObject.getDynamicObject("bodysys"));
        DynamicObject newSystemDy = bodySystemImportIdPool.getIdPool("fpm_bodysysmanage").getDynamicObjectByOldId(oldSystemId);
        // 首先捞出来新的体系下编报类型的Id集合
        Set<Long> reportTypeIds = newSystemDy.getDynamicObjectCollection("applyrereportentry").stream()
                .map(dy -> dy.getDynamicObject("rerporttype")).map(DataEntityBase::getPkValue)
                .map(Long.class::cast)
                .collect(Collectors.toSet());
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("reporttype");

        // Each fbasedataid is translated to its new report type id, and ids with no mapping or
        // outside the new body system's set are dropped. If none survive, the strategy is skipped.
        // Otherwise the removeIf below deletes the rows that were dropped.
        List<Long> controlReportTypeIds = dynamicObjectCollection.stream()
                .map(dy -> dy.getDynamicObject("fbasedataid"))
                .filter(Objects::nonNull).map(DataEntityBase::getPkValue).map(Long.class::cast)
                .map(id -> bodySystemImportIdPool.getIdPool("fpm_orgreporttype").getId(id))
                .filter(EmptyUtil::isNoEmpty)
                .filter(reportTypeIds::contains)
                .collect(Collectors.toList());
        // 编报类型为空不导入
        if (EmptyUtil.isEmpty(controlReportTypeIds)) {
            return true;
        }
        // 移除不在新编报类型的中的数据
        dynamicObjectCollection.removeIf(dy -> !reportTypeIds.contains(
                bodySystemImportIdPool.getIdPool("fpm_orgreporttype").getId(getId(dy.getDynamicObject("fbasedataid")))));

        return false;
    }

    @Override
    protected void afterHandler(List<DynamicObject> dynamicObjectList) {
        // 重构控制策略，尽量避免两个策略reporttype作用范围相同
        List<DynamicObject> allDynamicObjectList = getIdPool().getAllNewDynamicObjectList();
        // The first strategy to use a report type claims it. Given A {1,2}, B {2,3} and C {3}: A
        // claims 1 and 2, B hits 2 and is disabled without claiming 3, and C claims 3 and stays
        // enabled.
        Map<Long, Boolean> map = new HashMap<>(16);
        for (DynamicObject dynamicObject : allDynamicObjectList) {
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("reporttype");
            List<Long> reportTypeIds = dynamicObjectCollection.stream()
                    .map(dy -> dy.getDynamicObject("fbasedataid"))
                    .map(this::getId).collect(Collectors.toList());
            boolean flag = true;
            // 检查当前策略的编报类型Id是否已被其他策略占用
            for (Long reportTypeId : reportTypeIds) {
                // 已经有依赖的禁用掉
                if (map.getOrDefault(reportTypeId, Boolean.FALSE)) {
                    dynamicObject.set("enable", "0");
                    flag = false;
                    break;
                }
            }
            // 如果当前的策略是启用的，那么将reportTypeId放到map中
            if (flag) {
                reportTypeIds.forEach(rtId -> {
                    Boolean b = map.putIfAbsent(rtId, Boolean.TRUE);
                });
            }
        }

        // The enable flags are changed before the base handler runs, so the base handler sees the
        // disabled strategies.
        super.afterHandler(dynamicObjectList);
    }


    /**
     * 匹配 detailcontrolbasis 中需要替换的数字Id
     */
    private static final Pattern pattern = Pattern.compile("([0-9]+)");

    /**
     * Every digit run in entry_detailcontrolbasis is treated as an old id. For example, 123 mapped
     * to 900 in the fpm_dimension pool turns "a123b" into "a900b".
     */
    @Override
    protected void doReset(DynamicObject restDy, IDataEntityProperty dataEntityProperty) {
        super.doReset(restDy, dataEntityProperty);
        if (!Objects.equals(dataEntityProperty.getName(), "entry_detailcontrolbasis")) {
            return;
        }
        String detailControlBasisStr = restDy.getString(dataEntityProperty);
        // 当前值为空不需要处理
        if (EmptyUtil.isEmpty(detailControlBasisStr)) {
            return;
        }
        Matcher matcher = pattern.matcher(detailControlBasisStr);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String group = matcher.group(1);
            // The dimension mapping is tried first, and the detail plan field pool is used only
            // when the dimension pool has no new id.
            Long id = bodySystemImportIdPool.getIdPool("fpm_dimension").getId(Long.parseLong(group));
            if (EmptyUtil.isEmpty(id)) {
                id = bodySystemImportIdPool.getIdPool("fpm_detailplanfields").getId(Long.parseLong(group));
            }
            // Only the matched digit run itself is substituted, so other numbers stay intact.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(id.toString()));
        }
        // appendTail copies whatever text follows the last match, and the rebuilt string is
        // written back without going through the normal setter.
        matcher.appendTail(sb);
        dataEntityProperty.setValueFast(restDy, sb.toString());
    }

    /**
     * 更新树结构关系
     */
    private void updateTreeParent(DynamicObject clone, DynamicObject originalDy) {
        // Rows are paired by index, so the clone's tree entries must match the original's in size
        // and order. A pid that has no entry in the map is set to null.
        Map<Long, Long> oldNewIdMap = getOldNewIdMap(originalDy);
        if (MapUtils.isEmpty(oldNewIdMap)) {
            return;
        }
        DynamicObjectCollection dynamicObjectCollection = clone.getDynamicObjectCollection("treeentryentity");
        DynamicObjectCollection oldDc = originalDy.getDynamicObjectCollection("treeentryentity");
        // 替换为新的id和pid
        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
            DynamicObject dynamicObject = dynamicObjectCollection.get(i);
            DynamicObject oldDy = oldDc.get(i);
            dynamicObject.set("id", oldNewIdMap.get(oldDy.getLong("id")));
            dynamicObject.set("pid", oldNewIdMap.get(oldDy.getLong("pid")));
        }

    }

    private Map<Long, Long> getOldNewIdMap(DynamicObject originalDy) {
        // New ids are drawn in batches of 10, and the deque is refilled when it runs out. For
        // example, 23 distinct ids use three batches and leave 7 spare. Empty ids are skipped, and
        // a repeated id keeps the first new id it was given.
        Deque<Long> deque = CommonUtils.batchGenerateIds(10);
        DynamicObjectCollection dynamicObjectCollection = originalDy.getDynamicObjectCollection("treeentryentity");
        Map<Long, Long> oldNewIdMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            long id = dynamicObject.getLong("id");
            if (EmptyUtil.isEmpty(Long.valueOf(id)) || oldNewIdMap.containsKey(id)) {
                continue;
            }
            if (deque.isEmpty()) {
                deque = CommonUtils.batchGenerateIds(10);
            }
            Long newId = deque.poll();
            oldNewIdMap.putIfAbsent(id, newId);
        }
        return oldNewIdMap;
    }


}
