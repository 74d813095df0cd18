package kd.tmc.fpm.business.service.fundsys.copy;

import kd.tmc.fpm.business.service.fundsys.copy.model.BaseDataCopyContext;

/**
 * One step of copying a funds-plan system: copies one kind of base data, reading the ids mapped
 * by earlier steps from the context and recording its own there.
 */
public abstract class BaseDataCopyHandler {

    protected BaseDataCopyContext context;

    /**
     * Must be set before handler(). All handlers of one copy share the context, so later steps see
     * the id mappings of earlier ones.
     */
    public void setContext(BaseDataCopyContext context) {
        this.context = context;
    }

    /**
     * Copies the handler's base data.
     */
    public abstract void handler();
}
