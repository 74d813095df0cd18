/*
 * Imports match rule templates. Each template that is not skipped is cloned, registered with a
 * reset number and passed to the base property reset. A template is skipped when it is disabled,
 * when any entry row has a dimension-member mapping, or when its business bill key does not
 * resolve to an entity type.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.handler.impl;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.fundsys.exportandimport.context.BodySysImportContext;

/**
 * 匹配规则模板导入
 */
public class MatchRuleImportHandlerImpl extends AbstractBodySystemImportHandler {

    private static final Log logger = LogFactory.getLog(MatchRuleImportHandlerImpl.class);

    public MatchRuleImportHandlerImpl(BodySysImportContext bodySysImportContext) {
        super(bodySysImportContext);
    }

    @Override
    public String getHandleEntity() {
        return "fpm_matchrule";
    }

    @Override
    protected void doHandler(DynamicObject clone, DynamicObject originalDy) {
        registerAndResetNumber(getId(originalDy), clone);

        resetProp(clone);

    }


    @Override
    protected boolean skip(DynamicObject dynamicObject) {
        // 不可用的模板跳过导入
        if (!dynamicObject.getBoolean("enable")) {
            return true;
        }

        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");

        //存在配置了维度成员映射的分录时跳过
        Optional<DynamicObject> any = dynamicObjectCollection.stream()
                .filter(dy -> EmptyUtil.isNoEmpty(dy.get("entry_dimensionmembermap")))
                .findAny();

        if (any.isPresent()) {
            return true;
        }

        DynamicObject businessBill = dynamicObject.getDynamicObject("businessbill");

        //对方是不存在的实体
        try {
            // A failed lookup is logged and treated as a skip, so the rest of the import goes on.
            EntityMetadataCache.getDataEntityType(businessBill.getPkValue().toString());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return true;
        }

        return false;
    }


}
