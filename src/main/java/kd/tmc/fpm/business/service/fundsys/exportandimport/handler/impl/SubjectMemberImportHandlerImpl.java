/*
 * Imports the subject members of a body system. It sorts them by level, passes each clone to
 * register under its original's id and zeros the clone's source id. After every record is handled,
 * it publishes each old-to-new pair to the "fpm_member" pool, then rewrites formulas, properties
 * and org on every new record before the base afterHandler runs.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.handler.impl;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.service.fundsys.exportandimport.context.BodySysImportContext;
import kd.tmc.fpm.common.enums.WaysEnum;

/**
 * <h1> 体系 科目成员 导入处理器
 *
 */
public class SubjectMemberImportHandlerImpl extends AbstractBodySystemImportHandler {

    public SubjectMemberImportHandlerImpl(BodySysImportContext bodySysImportContext) {
        super(bodySysImportContext);
    }

    /**
     * Sorts the list in place by level, ascending, so a record with a lower level value is handled
     * before one with a higher value.
     */
    @Override
    protected void beforeHandler(List<DynamicObject> dynamicObjectList) {
        // 这里按照层级的顺序去处理
        dynamicObjectList.sort(Comparator.comparing(dy -> dy.getLong("level")));
    }

    @Override
    protected void doHandler(DynamicObject clone, DynamicObject originalDy) {
        register(getId(originalDy), clone);
        cleanSourceId(clone);
    }

    @Override
    protected void afterHandler(List<DynamicObject> dynamicObjectList) {
        List<DynamicObject> allNewDynamicObjectList = getIdPool().getAllNewDynamicObjectList();
        Set<Long> oldIds = getIdPool().getOldIds();
        // Each subject is also entered in the shared "fpm_member" pool, so lookups by old id
        // through the member pool also find the imported subjects.
        for (Long oldId: oldIds) {
            bodySystemImportIdPool.getIdPool("fpm_member")
                    .registerNewIdExists(oldId, getIdPool().getDynamicObjectByOldId(oldId));
        }

        // Runs only after every record has been registered, so each rewrite can resolve references
        // to any subject in the import.
        for (DynamicObject subject: allNewDynamicObjectList) {
            fillFormulaInfoIfNeed(subject);
            resetProp(subject);
            resetOrg(subject);
        }
        // The base step runs last, after all new subjects have been rewritten.
        super.afterHandler(dynamicObjectList);
    }

    /**
     * <h2> 如果取数的取值方式是公式， 那么需要找到对应的科目</h2>
     * 需要修改的属性有：formulavalue、formulavalue_tag
     * @param subject: 科目成员
     **/
    private void fillFormulaInfoIfNeed(DynamicObject subject) {
        String ways = subject.getString("ways");
        // Only the formula-term way has formulas to remap; for any other way both formula fields
        // stay as they are.
        if (!Objects.equals(ways, WaysEnum.FORMULA_TERM.getValue())) {
            return;
        }
        // 需要修改的属性有：formulavalue、formulavalue_tag
        subject.set("formulavalue", getNewFormulaValue(subject.getString("formulavalue"), getHandleEntity()));
        subject.set("formulavalue_tag", getNewFormulaValue(subject.getString("formulavalue_tag"), getHandleEntity()));
    }

    /**
     * <h2> 设置对应体系的组织 </h2>
     **/
    private void resetOrg(DynamicObject subjectDy) {
        // The subject takes the org of the body system it points to, so "bodysysmanage" must
        // already be set here.
        DynamicObject systemDy = subjectDy.getDynamicObject("bodysysmanage");
        subjectDy.set("org", systemDy.get("org"));
    }

    /**
     * <h2> 清除来源ID </h2>
     * @param clone: 复制的目标元数据
     **/
    private void cleanSourceId(DynamicObject clone) {
        // Zero is written so the clone carries no link to the record it was copied from.
        clone.set("sourceid", 0L);
    }

    @Override
    public String getHandleEntity() {
        return "fpm_membersubject";
    }
}
