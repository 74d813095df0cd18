/*
 * Contract for per-entity import handlers: getHandleEntity names the entity handled, getOrder sets
 * the run order, and handler processes its rows.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.handler;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 方案导入，单据处理器
 */
public interface IBodySystemImportHandler {

    /**
     * 单条处理
     */
    default void handler(DynamicObject dynamicObject) {
        // A single row is wrapped in an immutable singleton list, so an implementation that adds
        // to or removes from the list will throw.
        handler(Collections.singletonList(dynamicObject));
    }

    /**
     * 批量处理
     */
    void handler(List<DynamicObject> dynamicObjects);

    /**
     * 处理的实体
     */
    String getHandleEntity();

    /**
     * 执行顺序，越小越先执行
     *
     * @return 默认最后执行
     */
    default int getOrder() {
        // Smaller values run first, so handlers that keep this default run after all ordered ones.
        return Integer.MAX_VALUE;
    }
}
