/*
 * Carries what a template check works on: the fund plan system, the template, its sub templates,
 * summary plan configs and the templates related above and below it, plus an opKey, an int type
 * and an error message. The builder gathers these and copies them into a new instance on build.
 * After that only errMsg and type can be reassigned; the rest have getters only. RelationTemplate
 * groups a main template with its sub templates and an assignMemberId, and CheckType pairs each
 * check kind with an int.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

/**
 * What a template check works on: the system, the template, its sub templates and related summary templates.
 */
public class TemplateParamDTO implements Serializable {
    /**
     * Templates related below this one, each a main template with its sub templates;
     * upperRelationTemplates holds those above.
     */
    private List<TemplateParamDTO.RelationTemplate> downRelationTemplates;
    private String errMsg;
    private String opKey;
    private List<ReportTemplate> subTemplateList;
    private List<SumPlanParamConfig> sumPlanParamConfigList;
    private FundPlanSystem system;
    private ReportTemplate template;
    /**
     * A plain int with no range check; it is 0 unless set through the builder or setType.
     */
    private int type;
    private List<TemplateParamDTO.RelationTemplate> upperRelationTemplates;

    public static TemplateParamDTOBuilder builder() {
        return new TemplateParamDTOBuilder();
    }

    /**
     * Each setter stores its argument and returns the same builder, so calls chain. A field never
     * set stays null, or 0 for type.
     */
    public static class TemplateParamDTOBuilder {
        private FundPlanSystem system;
        private ReportTemplate template;
        private List<ReportTemplate> subTemplateList;
        private String opKey;
        private List<SumPlanParamConfig> sumPlanParamConfigList;
        private List<TemplateParamDTO.RelationTemplate> upperRelationTemplates;
        private List<TemplateParamDTO.RelationTemplate> downRelationTemplates;
        private int type;
        private String errMsg;

        public TemplateParamDTOBuilder system(FundPlanSystem system) {
            this.system = system;
            return this;
        }

        public TemplateParamDTOBuilder template(ReportTemplate template) {
            this.template = template;
            return this;
        }

        public TemplateParamDTOBuilder subTemplateList(List<ReportTemplate> subTemplateList) {
            this.subTemplateList = subTemplateList;
            return this;
        }

        public TemplateParamDTOBuilder opKey(String opKey) {
            this.opKey = opKey;
            return this;
        }

        public TemplateParamDTOBuilder sumPlanParamConfigList(List<SumPlanParamConfig> sumPlanParamConfigList) {
            this.sumPlanParamConfigList = sumPlanParamConfigList;
            return this;
        }

        public TemplateParamDTOBuilder upperRelationTemplates(List<TemplateParamDTO.RelationTemplate> upperRelationTemplates) {
            this.upperRelationTemplates = upperRelationTemplates;
            return this;
        }

        public TemplateParamDTOBuilder downRelationTemplates(List<TemplateParamDTO.RelationTemplate> downRelationTemplates) {
            this.downRelationTemplates = downRelationTemplates;
            return this;
        }

        public TemplateParamDTOBuilder type(int type) {
            this.type = type;
            return this;
        }

        public TemplateParamDTOBuilder errMsg(String errMsg) {
            this.errMsg = errMsg;
            return this;
        }

        /**
         * Copies references, not list contents, so the DTO shares each list with whoever passed it
         * in. Two builds from one builder give two DTOs sharing the same lists.
         */
        public TemplateParamDTO build() {
            // Uses the no-argument constructor and writes the private fields directly, which the
            // builder can do as a nested class.
            TemplateParamDTO result = new TemplateParamDTO();
            result.system = system;
            result.template = template;
            result.subTemplateList = subTemplateList;
            result.opKey = opKey;
            result.sumPlanParamConfigList = sumPlanParamConfigList;
            result.upperRelationTemplates = upperRelationTemplates;
            result.downRelationTemplates = downRelationTemplates;
            result.type = type;
            result.errMsg = errMsg;
            return result;
        }
    }

    public List<TemplateParamDTO.RelationTemplate> getDownRelationTemplates() {
        return downRelationTemplates;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getOpKey() {
        return opKey;
    }

    public List<ReportTemplate> getSubTemplateList() {
        return subTemplateList;
    }

    public List<SumPlanParamConfig> getSumPlanParamConfigList() {
        return sumPlanParamConfigList;
    }

    public FundPlanSystem getSystem() {
        return system;
    }

    public ReportTemplate getTemplate() {
        return template;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<TemplateParamDTO.RelationTemplate> getUpperRelationTemplates() {
        return upperRelationTemplates;
    }

    /**
     * Final fields fix which objects it refers to, but the sub template list is stored as given,
     * so changes made through the caller's reference still show here.
     */
    public static class RelationTemplate implements Serializable {
        private final ReportTemplate mainTemplate;
        private final List<ReportTemplate> subTemplate;
        private final Long assignMemberId;

        public RelationTemplate(ReportTemplate mainTemplate, List<ReportTemplate> subTemplate, Long assignMemberId) {
            this.mainTemplate = mainTemplate;
            this.subTemplate = subTemplate;
            this.assignMemberId = assignMemberId;
        }

        public Long getAssignMemberId() {
            return assignMemberId;
        }

        public ReportTemplate getMainTemplate() {
            return mainTemplate;
        }

        public List<ReportTemplate> getSubTemplate() {
            return subTemplate;
        }
    }

    /**
     * Pairs each check kind with an int: through getValue, PLANING gives 1 and SUMMARY gives 2.
     */
    public enum CheckType {
        PLANING(1),
        SUMMARY(2);

        private final int value;

        CheckType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
