/*
 * Describes how a template applies to one report type. It keeps the report type id, a reference
 * report type id, the consult seat type, a period count and whether roll data contains detail. It
 * also keeps two id lists, each beside a list of objects, for auxiliary fields and for reference
 * positions, plus a list of reference position types.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.TemplateConsultSeatType;
import kd.tmc.fpm.business.domain.enums.TemplateReferencePosType;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;

/**
 * A report type a template is used for, with its reference settings and auxiliary fields.
 */
public class TemplateReportType implements Serializable {
    /**
     * Each id list and its object list are stored independently; setting one neither fills nor
     * checks the other, so their contents can differ.
     */
    private List<Long> auxiliaryFieldIds;
    private List<AuxiliaryField> auxiliaryFieldList;
    private TemplateConsultSeatType consultSeatType;
    /**
     * Defaults to 0 when never set, and every list field stays null until its setter runs.
     */
    private int periodNum;
    private List<Long> referencePosIds;
    private List<MetricMember> referencePosList;
    /**
     * This class does not tie this list's order or length to referencePosList.
     */
    private List<TemplateReferencePosType> referencePosTypeS;
    private Long referenceReportTypeId;
    private Long reportTypeId;
    private boolean rollContainsDetail;

    public List<Long> getAuxiliaryFieldIds() {
        return auxiliaryFieldIds;
    }

    /**
     * The setters store the caller's list by reference, so later changes by the caller show
     * through the getters.
     */
    public void setAuxiliaryFieldIds(List<Long> auxiliaryFieldIds) {
        this.auxiliaryFieldIds = auxiliaryFieldIds;
    }

    public List<AuxiliaryField> getAuxiliaryFieldList() {
        return auxiliaryFieldList;
    }

    public void setAuxiliaryFieldList(List<AuxiliaryField> auxiliaryFieldList) {
        this.auxiliaryFieldList = auxiliaryFieldList;
    }

    public TemplateConsultSeatType getConsultSeatType() {
        return consultSeatType;
    }

    public void setConsultSeatType(TemplateConsultSeatType consultSeatType) {
        this.consultSeatType = consultSeatType;
    }

    public int getPeriodNum() {
        return periodNum;
    }

    public void setPeriodNum(int periodNum) {
        this.periodNum = periodNum;
    }

    public List<Long> getReferencePosIds() {
        return referencePosIds;
    }

    public void setReferencePosIds(List<Long> referencePosIds) {
        this.referencePosIds = referencePosIds;
    }

    public List<MetricMember> getReferencePosList() {
        return referencePosList;
    }

    public void setReferencePosList(List<MetricMember> referencePosList) {
        this.referencePosList = referencePosList;
    }

    public List<TemplateReferencePosType> getReferencePosTypeS() {
        return referencePosTypeS;
    }

    public void setReferencePosTypeS(List<TemplateReferencePosType> referencePosTypeS) {
        this.referencePosTypeS = referencePosTypeS;
    }

    public Long getReferenceReportTypeId() {
        return referenceReportTypeId;
    }

    public void setReferenceReportTypeId(Long referenceReportTypeId) {
        this.referenceReportTypeId = referenceReportTypeId;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public boolean isRollContainsDetail() {
        return rollContainsDetail;
    }

    public void setRollContainsDetail(boolean rollContainsDetail) {
        this.rollContainsDetail = rollContainsDetail;
    }
}
