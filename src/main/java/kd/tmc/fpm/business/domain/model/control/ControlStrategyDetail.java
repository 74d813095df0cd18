/*
 * Serializable settings record for how one subject is controlled under a strategy. It holds the
 * subject's place in the subject tree through its parent id and ancestor ids, its flow type,
 * control intensity and coefficient, and whether detail control applies along a list of dimension
 * bases. The nested DetailControlBasis names one dimension by type and id and has value equality,
 * so bases can be compared, deduplicated in sets or used as map keys.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.ControlIntensityType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.SubjectFlowType;

/**
 * How one subject is controlled by a strategy: intensity, coefficient and the dimensions of detail control.
 */
public class ControlStrategyDetail implements Serializable {
    /**
     * Ancestor ids are held apart from parentId, and the setters do not keep the two consistent.
     */
    private List<Long> allParentIdS;
    /**
     * The coefficient is null until set, and no scale or range is enforced here.
     */
    private BigDecimal controlCoefficient;
    private ControlIntensityType controlIntensity;
    /**
     * Defaults to false; detailControlBasisList is stored independently of this flag, so a basis
     * list can be present while the flag is false.
     */
    private boolean detailControl;
    private List<DetailControlBasis> detailControlBasisList;
    private Long parentId;
    private SubjectFlowType subjectFlow;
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

    public void setControlCoefficient(BigDecimal controlCoefficient) {
        this.controlCoefficient = controlCoefficient;
    }

    public ControlIntensityType getControlIntensity() {
        return controlIntensity;
    }

    public void setControlIntensity(ControlIntensityType controlIntensity) {
        this.controlIntensity = controlIntensity;
    }

    public boolean getDetailControl() {
        return detailControl;
    }

    public void setDetailControl(boolean detailControl) {
        this.detailControl = detailControl;
    }

    public List<DetailControlBasis> getDetailControlBasisList() {
        return detailControlBasisList;
    }

    public void setDetailControlBasisList(List<DetailControlBasis> detailControlBasisList) {
        this.detailControlBasisList = detailControlBasisList;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public SubjectFlowType getSubjectFlow() {
        return subjectFlow;
    }

    public void setSubjectFlow(SubjectFlowType subjectFlow) {
        this.subjectFlow = subjectFlow;
    }

    public Long getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(Long subjectId) {
        this.subjectId = subjectId;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public String getSubjectNumber() {
        return subjectNumber;
    }

    public void setSubjectNumber(String subjectNumber) {
        this.subjectNumber = subjectNumber;
    }

    /**
     * Names one dimension of detail control by its type and id; the no-argument constructor leaves
     * both fields null.
     */
    public static class DetailControlBasis implements Serializable {
        private Long dimensionId;
        private DimensionType dimensionType;

        public DetailControlBasis() {
        }

        public DetailControlBasis(DimensionType dimensionType, Long dimensionId) {
            this.dimensionType = dimensionType;
            this.dimensionId = dimensionId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof DetailControlBasis)) {
                return false;
            }
            DetailControlBasis that = (DetailControlBasis) o;
            return dimensionType == that.dimensionType && Objects.equals(dimensionId, that.dimensionId);
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares, which keeps equal bases in one hash
            // bucket.
            return Objects.hash(dimensionType, dimensionId);
        }

        public Long getDimensionId() {
            return dimensionId;
        }

        public void setDimensionId(Long dimensionId) {
            this.dimensionId = dimensionId;
        }

        public DimensionType getDimensionType() {
            return dimensionType;
        }

        public void setDimensionType(DimensionType dimensionType) {
            this.dimensionType = dimensionType;
        }
    }
}
