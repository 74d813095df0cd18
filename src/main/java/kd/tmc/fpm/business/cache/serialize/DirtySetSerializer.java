package kd.tmc.fpm.business.cache.serialize;

import java.util.BitSet;

import com.alibaba.fastjson.JSON;

/**
 * Stores the set of dirty cell indexes as the JSON array of its 64-bit words.
 */
public class DirtySetSerializer implements IFpmSerializer<BitSet> {

    @Override
    public String serialize(BitSet object) {
        // Bit i sits in word i / 64, so the indexes 0 and 65 give [1,2], and an empty set gives
        // [].
        return JSON.toJSONString(object.toLongArray());
    }

    /**
     * The set that the text gives; null for an empty text.
     */
    @Override
    public BitSet deserialize(String serializeStr) {
        if (serializeStr == null || serializeStr.trim().isEmpty()) {
            return null;
        }
        return BitSet.valueOf(JSON.parseObject(serializeStr, long[].class));
    }
}
