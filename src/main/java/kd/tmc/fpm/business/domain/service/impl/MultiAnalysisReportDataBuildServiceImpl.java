package kd.tmc.fpm.business.domain.service.impl;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.AnalysisReportDataService;
import kd.tmc.fpm.business.domain.service.InnerCancelProcessServiceImpl;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;

/**
 * Multidimensional analysis: the report of the analysis template chosen in the header, with the
 * member scopes chosen in the header (the template scope where none is chosen); the data comes from
 * the multidimensional store when multidimensional query is on, else from the report data.
 */
public class MultiAnalysisReportDataBuildServiceImpl extends AbstractAnalysisReportDataBuildService {

    private final ITemplateRepository templateRepository = new TemplateRepository();

    public MultiAnalysisReportDataBuildServiceImpl(AnalysisHeader header, FundPlanSystem system) {
        super(header, system);
    }

    @Override
    protected void buildSystem() {
        // Only the report currency is created at this stage.
        createReportCurrency();
    }

    @Override
    protected void buildTemplate() {
        // The scopes of the loaded template are changed in place below.
        analysisTemplate = templateRepository.loadTemplate(header.getAnalysisTemplateId());
        for (TemplateDim templateDim : analysisTemplate.getAllTemplateDim()) {
            // Hidden dimensions keep the template scope and get no extra members.
            if (!templateDim.isVisible()) {
                continue;
            }
            List<Long> headerScope = getHeaderMemberScope(templateDim);
            // a dimension with no choice in the header keeps the template scope
            if (EmptyUtil.isNoEmpty(headerScope)) {
                templateDim.setMemberScope(headerScope);
            }
            // Runs for every visible dimension, whether or not the header chose members.
            addAllMemberIfNeed(templateDim);
        }
    }

    /**
     * Custom dimensions are matched in the header by dimension number; an unknown dimension or no
     * custom choice gives an empty list, which keeps the template scope.
     */
    private List<Long> getHeaderMemberScope(TemplateDim templateDim) {
        switch (templateDim.getDimType()) {
            case CURRENCY:
                return header.getCurrency();
            case PERIOD:
                return header.getPeriodId();
            case SUBJECTS:
                return header.getSubjects();
            case SETTLEMENT_TYPE:
                return header.getSettlementMethod();
            case COMPANY:
                return header.getCompany();
            case ORG:
                return header.getOrg();
            case CUSTOM:
                Dimension dimension = system.getMainDimensionByDimensionId(templateDim.getDimensionId());
                if (Objects.isNull(dimension) || Objects.isNull(header.getCustomDimension())) {
                    return Collections.emptyList();
                }
                return header.getCustomDimension().getOrDefault(dimension.getNumber(), Collections.emptyList());
            default:
                return Collections.emptyList();
        }
    }

    @Override
    AnalysisReportDataService getAnalysisReportDataService() {
        // Both stores get the same member rules, so switching store does not change the scope.
        return addDimensionMemberRules(isFromMultiDim()
                ? new ShrekAnalysisReportDataService(system, analysisReport, queryAllDimensionIds)
                : new ReportSearchRelationAnalysisReportDataService(system, analysisReport, queryAllDimensionIds));
    }

    /**
     * Organizations come from the header with their children, periods from the report, the other
     * dimensions from the template scope with their children; internal offset follows the header.
     */
    protected AbstractAnalysisReportDataService addDimensionMemberRules(AbstractAnalysisReportDataService analysisReportDataService) {
        // Order matters: the org and period strategies answer first for their dimensions, and the
        // common one, which never returns null, takes the rest.
        return analysisReportDataService
                .addDimensionMemberStrategy(new AnalysisOrgMemberStrategy(header.getOrg(), true))
                .addDimensionMemberStrategy(new AnalysisPeriodMemberStrategy(analysisReport))
                .addDimensionMemberStrategy(new CommonDimMemberStrategy())
                .addVirtualDimMemberProcessService(new InnerCancelProcessServiceImpl(header, analysisReport, system));
    }
}
