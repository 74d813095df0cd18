package kd.tmc.fpm.business.domain.model.dimension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.template.AuxiliaryField;

/**
 * A funds plan system (body system): its dimensions, report types and auxiliary fields.
 */
public class FundPlanSystem implements Cloneable, Serializable {
    private List<AuxiliaryField> auxiliaryFieldList;
    private Long currencyId;
    private String currencyName;
    private List<Dimension> dimList;
    private Long id;
    private String name;
    private String number;
    private Long orgId;
    private List<ReportPeriodType> reportTypeList;
    private boolean enable;
    private Long exchangeRateId;
    private String shrekKey;

    /**
     * The main dimensions: every dimension of the system but the detail dimensions.
     */
    public List<Dimension> getMainDimList() {
        // A dimension with no type counts as main, so the main and detail lists split dimList with
        // no overlap and no gap. Each call builds a new list, and a null dimList throws.
        return dimList.stream().filter(d -> d.getDimType() == null || !d.getDimType().isDetailDim())
                .collect(Collectors.toList());
    }

    public List<Dimension> getDetailDimList() {
        return dimList.stream().filter(d -> d.getDimType() != null && d.getDimType().isDetailDim())
                .collect(Collectors.toList());
    }

    /**
     * The first main dimension of the given type, or null when the system has none.
     */
    public Dimension getMainDimensionByDimType(DimensionType dimType) {
        // Types are compared by identity; a null type matches only dimensions that have no type.
        return getMainDimList().stream().filter(d -> d.getDimType() == dimType).findFirst().orElse(null);
    }

    /**
     * The dimension of the system with the given id, a detail dimension (a detail field) included,
     * or null when the system has none.
     */
    public Dimension getMainDimensionByDimensionId(Long dimensionId) {
        // The first dimension with an equal id wins; a null id finds a dimension whose id is null.
        return dimList.stream().filter(d -> Objects.equals(d.getId(), dimensionId)).findFirst().orElse(null);
    }

    public Dimension getDetailDimensionByDetailType(DetailDimType detailDimType) {
        // Null when the system has no detail dimension of that type.
        return getDetailDimList().stream().filter(d -> d.getDetailDimType() == detailDimType).findFirst().orElse(null);
    }

    /**
     * The report type of the system whose report period is the given one, or null.
     */
    public ReportPeriodType getPeriodTypeByPeriodTypeId(Long reportPeriodId) {
        // Matches on the report period id, not on the report type's own id.
        return reportTypeList.stream().filter(t -> Objects.equals(t.getReportPeriodId(), reportPeriodId))
                .findFirst().orElse(null);
    }

    /**
     * A copy of the system with lists of its own, so dimensions or types added to or removed from
     * the copy stay in the copy; the dimensions themselves are shared.
     */
    @Override
    public FundPlanSystem clone() {
        FundPlanSystem copy;
        try {
            // The copy first shares every field with this system; the three lists are replaced
            // below.
            copy = (FundPlanSystem) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen because the class implements Cloneable; wrapping it spares callers a
            // checked exception.
            throw new IllegalStateException(e);
        }
        // A null list stays null in the copy.
        copy.dimList = dimList == null ? null : new ArrayList<>(dimList);
        copy.reportTypeList = reportTypeList == null ? null : new ArrayList<>(reportTypeList);
        copy.auxiliaryFieldList = auxiliaryFieldList == null ? null : new ArrayList<>(auxiliaryFieldList);
        return copy;
    }

    public List<AuxiliaryField> getAuxiliaryFieldList() {
        return auxiliaryFieldList;
    }

    public void setAuxiliaryFieldList(List<AuxiliaryField> auxiliaryFieldList) {
        this.auxiliaryFieldList = auxiliaryFieldList;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public List<Dimension> getDimList() {
        return dimList;
    }

    public void setDimList(List<Dimension> dimList) {
        this.dimList = dimList;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public List<ReportPeriodType> getReportTypeList() {
        return reportTypeList;
    }

    public void setReportTypeList(List<ReportPeriodType> reportTypeList) {
        this.reportTypeList = reportTypeList;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setExchangeRateId(Long exchangeRateId) {
        this.exchangeRateId = exchangeRateId;
    }

    public String getShrekKey() {
        return shrekKey;
    }

    public void setShrekKey(String shrekKey) {
        this.shrekKey = shrekKey;
    }
}
