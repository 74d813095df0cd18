// Replacement of the maker's framework.
package kd.tmc.fbp.common.builder;

import kd.bos.entity.MainEntityType;

/**
 * The context of one formula evaluation.
 */
public class SingleTaskContext implements ISingleTaskContext {

    private MainEntityType srcEntityType;

    @Override
    public void setSrcEntityType(MainEntityType srcEntityType) {
        this.srcEntityType = srcEntityType;
    }

    @Override
    public MainEntityType getSrcEntityType() {
        return srcEntityType;
    }
}
