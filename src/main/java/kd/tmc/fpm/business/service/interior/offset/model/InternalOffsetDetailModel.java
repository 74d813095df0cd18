package kd.tmc.fpm.business.service.interior.offset.model;

import java.math.BigDecimal;
import java.util.EnumMap;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.DiffProcessModeType;

/**
 * The totals of one offset group: the amount offset and the difference left, as each way of
 * processing the difference gives them, and the side the difference lies on.
 */
public class InternalOffsetDetailModel {

    /**
     * Keyed by the way the difference is processed; each way keeps its own totals.
     */
    private final Map<DiffProcessModeType, BigDecimal> sumCancelAmtMap = new EnumMap<>(DiffProcessModeType.class);

    private final Map<DiffProcessModeType, BigDecimal> sumDiffAmtMap = new EnumMap<>(DiffProcessModeType.class);

    /**
     * Null until set.
     */
    private String diffDirection;

    /**
     * The amount offset when the difference is processed the given way; zero when not set.
     */
    public BigDecimal getSumCancelAmt(DiffProcessModeType diffProcessModeType) {
        // Zero rather than null, so callers can add to it without a null check.
        return sumCancelAmtMap.getOrDefault(diffProcessModeType, BigDecimal.ZERO);
    }

    public void putSumCancelAmt(DiffProcessModeType diffProcessModeType, BigDecimal sumCancelAmt) {
        sumCancelAmtMap.put(diffProcessModeType, sumCancelAmt);
    }

    /**
     * The difference left when it is processed the given way; zero when not set.
     */
    public BigDecimal getSumDiffAmt(DiffProcessModeType diffProcessModeType) {
        return sumDiffAmtMap.getOrDefault(diffProcessModeType, BigDecimal.ZERO);
    }

    public void putSumDiffAmt(DiffProcessModeType diffProcessModeType, BigDecimal sumDiffAmt) {
        sumDiffAmtMap.put(diffProcessModeType, sumDiffAmt);
    }

    public String getDiffDirection() {
        return diffDirection;
    }

    public void setDiffDirection(String diffDirection) {
        this.diffDirection = diffDirection;
    }
}
