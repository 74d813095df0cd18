package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.service.IUpgradeService;

public class TemplateParamDTO implements Serializable {
    private List<TemplateParamDTO.RelationTemplate> downRelationTemplates;
    private String errMsg;
    private String opKey;
    private List<ReportTemplate> subTemplateList;
    private List<SumPlanParamConfig> sumPlanParamConfigList;
    private FundPlanSystem system;
    private ReportTemplate template;
    private Class<? extends IUpgradeService> type;
    private List<TemplateParamDTO.RelationTemplate> upperRelationTemplates;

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

    public Class<? extends IUpgradeService> getType() {
        return type;
    }

    public List<TemplateParamDTO.RelationTemplate> getUpperRelationTemplates() {
        return upperRelationTemplates;
    }

    public static class RelationTemplate {
        private Long assignMemberId;
        private ReportTemplate mainTemplate;
        private List<ReportTemplate> subTemplate;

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

    public static class CheckType {
    }
}
