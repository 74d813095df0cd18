package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.ControlIntensityType;
import kd.tmc.fpm.business.domain.enums.DimensionType;

public class ControlStrategyDetail implements Serializable {
    private List<Long> allParentIdS;
    private BigDecimal controlCoefficient;
    private ControlIntensityType controlIntensity;
    private Object detailControl;
    private List<ControlStrategyDetail.DetailControlBasis> detailControlBasisList;
    private Long parentId;
    private Object subjectFlow;
    private Long subjectId;
    private String subjectName;
    private String subjectNumber;

    public List<Long> getAllParentIdS() {
        return allParentIdS;
    }

    public void setAllParentIdS(List<Long> allParentIdS) {
        this.allParentIdS = allParentIdS;
    }

    public BigDecimal getControlCoefficient() {
        return controlCoefficient;
    }

    public ControlIntensityType getControlIntensity() {
        return controlIntensity;
    }

    public Object getDetailControl() {
        return detailControl;
    }

    public List<ControlStrategyDetail.DetailControlBasis> getDetailControlBasisList() {
        return detailControlBasisList;
    }

    public Long getParentId() {
        return parentId;
    }

    public Object getSubjectFlow() {
        return subjectFlow;
    }

    public Long getSubjectId() {
        return subjectId;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public String getSubjectNumber() {
        return subjectNumber;
    }

    public static class DetailControlBasis {
        private Long dimensionId;
        private DimensionType dimensionType;

        public Long getDimensionId() {
            return dimensionId;
        }

        public DimensionType getDimensionType() {
            return dimensionType;
        }
    }
}
