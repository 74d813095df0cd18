/*
 * Copies members after sorting them by level, so each copy's parent is already in newMemberMap
 * when setReferences points it at the copied parent and at the dimension copied earlier.
 */
package kd.tmc.fpm.business.service.fundsys.copy;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.service.fundsys.copy.model.BaseDataCopyContext.CopyBaseDataInfo;

/**
 * 复制维度成员数据：成员挂到新体系、新维度及已复制的上级成员下
 */
public class MemberCopyHandler extends SystemDataCopyHandler {

    /**
     * Maps each old member id to its copy; it fills in the sorted order.
     */
    private final Map<Long, DynamicObject> newMemberMap = new HashMap<>(16);

    public MemberCopyHandler() {
        super("fpm_member", "bodysystem");
    }

    @Override
    protected DynamicObject[] sort(DynamicObject[] members) {
        // 按层级复制，上级成员先于下级成员保存
        Arrays.sort(members, Comparator.comparing(dy -> dy.getLong("level")));
        return members;
    }

    @Override
    protected String[] ignoreProps() {
        return new String[]{"id", "bodysystem", "dimension", "parent",
                "createtime", "creator", "modifytime", "modifier", "masterid"};
    }

    @Override
    protected void setReferences(DynamicObject oldMember, DynamicObject newMember) {
        // Relies on the dimension copies being recorded in the context before this handler runs;
        // with no match the dimension stays unset.
        List<CopyBaseDataInfo> dimensionInfoS = context.getCopyBDInfoS("fpm_dimension");
        Optional<CopyBaseDataInfo> dimensionOptional = dimensionInfoS.stream()
                .filter(c -> c.getOldId().equals(oldMember.getLong("dimension.id"))).findFirst();
        dimensionOptional.ifPresent(c -> newMember.set("dimension", TmcDataServiceHelper.loadSingle(c.getNewId(), "fpm_dimension")));
        // E.g. root id 10 at level 1 is copied first and stored under 10, so a level 2 member with
        // parent 10 then gets that copy; top members get null.
        newMember.set("parent", newMemberMap.get(oldMember.getLong("parent.id")));
        newMemberMap.put((Long) oldMember.getPkValue(), newMember);
    }
}
