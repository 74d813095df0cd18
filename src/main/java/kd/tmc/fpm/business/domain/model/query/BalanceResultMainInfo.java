/*
 * Extends the balance result with the settings shown on the main view: the plan system id, the
 * amount unit, the period control strategy name, the control intensity, the control coefficient,
 * and a text listing the detail control basis dimensions. Its build override runs the base build
 * first, so the dimension maps and amounts are filled. It then adds these fields from the same
 * builder, each only when the builder input it needs is present.
 */
package kd.tmc.fpm.business.domain.model.query;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.ControlIntensityType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.common.enums.ControlIntensityEnum;
import kd.tmc.fpm.common.enums.PeriodControlStrategyEnum;

/**
 * 主界面余额结果实体
 *
 */
public class BalanceResultMainInfo extends BalanceResultInfo {

    private Long systemId;
    private String periodControlStrategy;
    private String controlIntensity;
    private BigDecimal controlCoefficient;
    private String detailControlBasis;
    private String amtUnit;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public String getPeriodControlStrategy() {
        return periodControlStrategy;
    }

    public void setPeriodControlStrategy(String periodControlStrategy) {
        this.periodControlStrategy = periodControlStrategy;
    }

    public String getControlIntensity() {
        return controlIntensity;
    }

    public void setControlIntensity(String controlIntensity) {
        this.controlIntensity = controlIntensity;
    }

    public BigDecimal getControlCoefficient() {
        return controlCoefficient;
    }

    public void setControlCoefficient(BigDecimal controlCoefficient) {
        this.controlCoefficient = controlCoefficient;
    }

    public String getDetailControlBasis() {
        return detailControlBasis;
    }

    public void setDetailControlBasis(String detailControlBasis) {
        this.detailControlBasis = detailControlBasis;
    }

    public String getAmtUnit() {
        return amtUnit;
    }

    public void setAmtUnit(String amtUnit) {
        this.amtUnit = amtUnit;
    }

    /**
     * Runs when a builder's build(existing) receives an instance of this class. The declared
     * return type stays BalanceResultInfo, so reaching the extra getters needs a cast.
     */
    @Override
    public BalanceResultInfo build(BalanceResultInfoBuilder balanceResultInfoBuilder) {
        super.build(balanceResultInfoBuilder);
        if (Objects.nonNull(balanceResultInfoBuilder.fundPlanSystem)) {
            this.systemId = balanceResultInfoBuilder.fundPlanSystem.getId();
        }
        if (Objects.nonNull(balanceResultInfoBuilder.reportData)) {
            // The unit name is read from the report data's amount unit, which must be present
            // whenever report data is given.
            amtUnit = balanceResultInfoBuilder.reportData.getAmountUnit().getName();
        }

        if (Objects.nonNull(balanceResultInfoBuilder.periodControlStrategy)) {
            // Converts between enums by constant name. The strategy type's toString must match a
            // PeriodControlStrategyEnum constant, or valueOf throws IllegalArgumentException.
            periodControlStrategy = PeriodControlStrategyEnum.valueOf(balanceResultInfoBuilder.periodControlStrategy.toString()).getName();
        }

        // 若存在控制策略明细配置则将明细显示出来
        if (Objects.nonNull(balanceResultInfoBuilder.controlStrategyDetail)) {
            // The coefficient is copied as given, even when null; the intensity is mapped by
            // constant name like the period strategy and turned into text through loadKDString.
            this.controlCoefficient = balanceResultInfoBuilder.controlStrategyDetail.getControlCoefficient();
            ControlIntensityType controlIntensity = balanceResultInfoBuilder.controlStrategyDetail.getControlIntensity();
            if (Objects.nonNull(controlIntensity)) {
                this.controlIntensity = ControlIntensityEnum.valueOf(controlIntensity.toString()).getName().loadKDString();
            }
            List<ControlStrategyDetail.DetailControlBasis> detailControlBasisList = balanceResultInfoBuilder.controlStrategyDetail.getDetailControlBasisList();
            // When detail control is off, the basis list is swapped for an empty one. As long as a
            // plan system is present, detailControlBasis then becomes empty text rather than null.
            detailControlBasisList = balanceResultInfoBuilder.controlStrategyDetail.getDetailControl() ? detailControlBasisList : Collections.emptyList();

            if (Objects.nonNull(balanceResultInfoBuilder.fundPlanSystem)) {
                List<Dimension> detailDimList = balanceResultInfoBuilder.fundPlanSystem.getDetailDimList();
                StringBuilder sb = new StringBuilder();
                // Builds a semicolon-separated list of dimension names; for example, a detail
                // basis named Project followed by a main basis named Org gives Project;Org. Detail
                // bases are looked up among the system's detail dimensions and skipped when no id
                // matches, while other bases are resolved as main dimensions by id.
                for (ControlStrategyDetail.DetailControlBasis controlBasis : detailControlBasisList) {
                    DimensionType dimensionType = controlBasis.getDimensionType();
                    if (dimensionType == DimensionType.DETAILDIM) {
                        Dimension detailField = detailDimList.stream().filter(dimension -> Objects.equals(dimension.getId(), controlBasis.getDimensionId())).findFirst().orElse(null);
                        if (Objects.nonNull(detailField)) {
                                if (sb.length() == 0) {
                                    sb.append(detailField.getName());
                                } else {
                                    sb.append(SEPARATOR).append(detailField.getName());
                                }
                        }
                    } else {
                        Dimension mainDimensionByDimType = balanceResultInfoBuilder.fundPlanSystem.getMainDimensionByDimensionId(controlBasis.getDimensionId());
                        if (sb.length() == 0) {
                            sb.append(mainDimensionByDimType.getName());
                        } else {
                            sb.append(SEPARATOR).append(mainDimensionByDimType.getName());
                        }
                    }
                }
                // Stays null when no plan system is given, even if a control strategy detail is
                // present.
                this.detailControlBasis = sb.toString();
            }
        }

        return this;
    }

    @Override
    public String toString() {
        // Prints the added fields first, then appends the base class text.
        return "BalanceResultMainInfo{" +
                "systemId=" + systemId +
                ", periodControlStrategy='" + periodControlStrategy + '\'' +
                ", controlIntensity='" + controlIntensity + '\'' +
                ", controlCoefficient=" + controlCoefficient +
                ", detailControlBasis='" + detailControlBasis + '\'' +
                ", amtUnit='" + amtUnit +  '\'' +
                '}' + super.toString();
    }
}
