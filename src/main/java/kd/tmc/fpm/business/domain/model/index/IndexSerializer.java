/*
 * Converts a DimensionIndexTree to and from a string by delegating both directions to
 * FpmSerializeUtil.
 */
package kd.tmc.fpm.business.domain.model.index;

import kd.tmc.fpm.common.utils.FpmSerializeUtil;

public class IndexSerializer {

    public static String serialize(DimensionIndexTree tree) {
        return FpmSerializeUtil.serialize(tree);
    }

    public static DimensionIndexTree deserialize(String text) {
        return FpmSerializeUtil.deserialize(text, DimensionIndexTree.class);
    }

}
