/*
 * Delegates both directions to the shared serialization utility; deserialize passes null as the
 * second argument and casts the result to T unchecked.
 */
package kd.tmc.fpm.business.cache.serialize;

import kd.tmc.fpm.common.utils.FpmSerializeUtil;

public class CommonSerializer<T> implements IFpmSerializer<T> {
    @Override
    public String serialize(T object) {
        return FpmSerializeUtil.serialize(object);
    }

    @Override
    public T deserialize(String serializeStr) {
        return (T) FpmSerializeUtil.deserialize(serializeStr, null);
    }
}
