/*
 * Indexes the details of one control strategy by subject id and answers, for a subject, which
 * dimension ids its detail-control basis names, split into main and detail dimensions by each
 * basis's dimension type. Both public queries go through one private filter, which returns an
 * empty set when the subject is not controlled in detail.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * The dimensions each subject of a control strategy is controlled by in detail.
 */
public class DetailControlInfo implements Serializable {
    private final ControlStrategy controlStrategy;
    private final Map<Long, ControlStrategyDetail> subjectDetailMap;

    public DetailControlInfo(ControlStrategy controlStrategy) {
        this.controlStrategy = controlStrategy;
        // When two details share a subject id, the merge function keeps the first one met in the
        // strategy's list and drops the later one.
        this.subjectDetailMap = controlStrategy.getControlStrategyDetails().stream()
                .collect(Collectors.toMap(ControlStrategyDetail::getSubjectId, Function.identity(), (a, b) -> a));
    }

    public ControlStrategy getControlStrategy() {
        return controlStrategy;
    }

    private Set<Long> getBasisDimIds(Long subjectId, boolean detailDim) {
        ControlStrategyDetail detail = subjectDetailMap.get(subjectId);
        // An unknown subject, a detail with detail control off, or a detail with no basis list
        // each give a new empty set rather than null.
        if (detail == null || !detail.getDetailControl() || detail.getDetailControlBasisList() == null) {
            return new HashSet<>();
        }
        // The flag picks the side: true keeps bases whose dimension type is a detail dimension,
        // false keeps the rest.
        return detail.getDetailControlBasisList().stream()
                .filter(basis -> basis.getDimensionType().isDetailDim() == detailDim)
                .map(ControlStrategyDetail.DetailControlBasis::getDimensionId)
                .collect(Collectors.toSet());
    }

    /**
     * The main dimensions the subject is controlled by in detail.
     */
    public Set<Long> getOptionalDimIds(Long subjectId) {
        return getBasisDimIds(subjectId, false);
    }

    /**
     * The detail dimensions the subject is controlled by in detail.
     */
    public Set<Long> getDetailDimIds(Long subjectId) {
        return getBasisDimIds(subjectId, true);
    }
}
