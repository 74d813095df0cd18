package kd.tmc.fpm.business.service.fundsys.copy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DynamicObjectUtil;
import kd.tmc.fpm.business.service.fundsys.copy.model.BaseDataCopyContext.CopyBaseDataInfo;

/**
 * 复制维度成员数据：成员挂到新体系、新维度及已复制的上级成员下
 */
public class MemberCopyHandler extends BaseDataCopyHandler {

    @Override
    public void handler() {
        CopyBaseDataInfo fundSysInfo = context.getCopyBDInfoS("fpm_bodysysmanage").get(0);
        List<CopyBaseDataInfo> dimensionInfoS = context.getCopyBDInfoS("fpm_dimension");
        List<Object> memberIds = QueryServiceHelper.queryPrimaryKeys("fpm_member",
                new QFilter[]{new QFilter("bodysystem", "=", fundSysInfo.getOldId())}, null, -1);
        DynamicObject[] members = BusinessDataServiceHelper.load(memberIds.toArray(), MetadataServiceHelper.getDataEntityType("fpm_member"));
        // 按层级复制，上级成员先于下级成员保存
        Arrays.sort(members, Comparator.comparing(dy -> dy.getLong("level")));

        Map<Long, DynamicObject> newMemberMap = new HashMap<>(members.length);
        List<CopyBaseDataInfo> copyBDInfoS = new ArrayList<>();
        for (DynamicObject oldMember : members) {
            DynamicObject newMember = BusinessDataServiceHelper.newDynamicObject("fpm_member");
            DynamicObjectUtil.copy(oldMember, newMember, new String[]{"id", "bodysystem", "dimension", "parent",
                    "createtime", "creator", "modifytime", "modifier", "masterid"});
            newMember.set("bodysystem", fundSysInfo.getNewObj());
            Optional<CopyBaseDataInfo> dimensionOptional = dimensionInfoS.stream()
                    .filter(c -> c.getOldId().equals(oldMember.getLong("dimension.id"))).findFirst();
            dimensionOptional.ifPresent(c -> newMember.set("dimension", TmcDataServiceHelper.loadSingle(c.getNewId(), "fpm_dimension")));
            newMember.set("parent", newMemberMap.get(oldMember.getLong("parent.id")));
            newMember.set("creator", RequestContext.get().getCurrUserId());
            newMember.set("createtime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{newMember});

            newMemberMap.put((Long) oldMember.getPkValue(), newMember);
            CopyBaseDataInfo copyBaseDataInfo = new CopyBaseDataInfo();
            copyBaseDataInfo.setOldId((Long) oldMember.getPkValue());
            copyBaseDataInfo.setNewId(newMember.getLong("id"));
            copyBDInfoS.add(copyBaseDataInfo);
        }
        context.setCopyBDInfoS("fpm_member", copyBDInfoS);
    }
}
