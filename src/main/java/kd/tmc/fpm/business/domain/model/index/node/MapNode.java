package kd.tmc.fpm.business.domain.model.index.node;

import java.io.Serializable;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The bitmaps of one dimension: for each member, the positions of the data that hold it.
 */
public class MapNode implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Only the starting size of each bitmap; a larger index still fits, since a BitSet grows.
     */
    private final int dataCnt;
    private final Map<Long, BitSet> dimAndMemberMap = new HashMap<>();

    public MapNode(int dataCnt) {
        this.dataCnt = dataCnt;
    }

    public void addData(Long memberId, int idx) {
        // Bit idx of a member's bitmap is set when the data at idx holds that member; adding the
        // same pair twice changes nothing.
        dimAndMemberMap.computeIfAbsent(memberId, k -> new BitSet(dataCnt)).set(idx);
    }

    public Map<Long, BitSet> getDimAndMemberMap() {
        return dimAndMemberMap;
    }
}
