// Replacement of the maker's framework.
package kd.tmc.fbp.common.builder;

import kd.bos.entity.MainEntityType;

/**
 * The context a formula is evaluated in: the entity of the bills it reads.
 */
public interface ISingleTaskContext {

    void setSrcEntityType(MainEntityType srcEntityType);

    MainEntityType getSrcEntityType();
}
