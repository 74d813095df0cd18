/*
 * Declares the calls for the custom dimension sequence numbers of a system: maps from dimension id
 * to sequence and back, adding or deleting a dimension's sequence, and loading by dimension ids.
 */
package kd.tmc.fpm.business.service.dimension;

import java.util.Collection;
import java.util.Map;

/**
 * Sequence numbers of the custom dimensions of a funds-plan system.
 */
public interface ICustomDimSeqService {

    Map<Long, Integer> loadCustomDimSeqMap(Long systemId);

    Map<Integer, Long> loadSeqCustomDimMap(Long systemId);

    int addCustomDimSeq(Long dimensionId, Long systemId);

    boolean delCustomDimSeq(Long dimensionId);

    Map<Long, Integer> loadCustomDimSeqMapWithoutHistoryData(Long systemId);

    Map<Long, Integer> loadCustomDimSeqMapByIds(Collection<Long> customDimIds);
}
