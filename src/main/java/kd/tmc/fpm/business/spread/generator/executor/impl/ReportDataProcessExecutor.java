/*
 * Builds a fixed chain of six report-processing actions at construction and runs them in that
 * order over one report model, inside a trace span. Every action that takes them gets the same
 * system and report data source. The model passed to executeAction is shared by all the actions,
 * each working on it in turn. The three constructors differ only in how the structure-split step
 * is paged: the whole report, a list of page dimension ids, or a page index.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.DetailReportFormulaProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.DetailTotalRowBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.PeriodStartEndSummaryFormulaDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReferenceReportNotExistsLockReferenceCellAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessV2Action;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportStructSplitBuildAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportTemplateBuildV2Action;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

/**
 * 分录报表数据处理执行器
 */
public class ReportDataProcessExecutor implements IReportDataProcessExecutor {

    /**
     * Filled once by initActions; the list order is the execution order.
     */
    private List<IReportDataProcessAction> actionList;

    public ReportDataProcessExecutor(FundPlanSystem system, ReportDataSource report,boolean isSmartVersion) {
        initActions(system, report, null,null,isSmartVersion);
    }

    public ReportDataProcessExecutor(FundPlanSystem system, ReportDataSource report, List<Long> pageDimS, boolean isSmartVersion) {
        initActions(system, report, pageDimS,null,isSmartVersion);
    }

    public ReportDataProcessExecutor(FundPlanSystem system, ReportDataSource report, Integer pageIndex, boolean isSmartVersion) {
        initActions(system, report, null,pageIndex,isSmartVersion);
    }


    /**
     * Exactly one split-build variant is chosen. If both paging arguments are null, the whole
     * structure is built; otherwise a non-null pageDimS wins over pageIndex. No constructor passes
     * both, so the last branch is reached only from the pageIndex constructor.
     */
    private void initActions(FundPlanSystem system, ReportDataSource report, List<Long> pageDimS,Integer pageIndex,boolean isSmartVersion){
        actionList = new ArrayList<>(5);
        actionList.add(new ReportTemplateBuildV2Action(system, report));
        if(pageDimS == null && pageIndex == null){
            actionList.add(new ReportStructSplitBuildAction(system, report));
        } else if(pageDimS != null){
            actionList.add(new ReportStructSplitBuildAction(system, report,pageDimS));
        } else {
            actionList.add(new ReportStructSplitBuildAction(system, report,pageIndex));
        }
        actionList.add(new DetailTotalRowBuildAction(system, report));
        actionList.add(new ReportDataProcessV2Action(system, report, true));
        // The detail formula action is not added as its own step but is wrapped by the period
        // start/end summary action.
        actionList.add(new PeriodStartEndSummaryFormulaDataProcessAction(new DetailReportFormulaProcessAction(system,report)));
        actionList.add(new ReferenceReportNotExistsLockReferenceCellAction(report));
    }

    @Override
    public void executeAction(ReportModel reportModel) {
        // One span covers the whole chain and is closed by try-with-resources even when an action
        // throws. Each action's simple class name is tagged before it runs, so after a failure the
        // last tag names the action that threw.
        try (IFpmTraceSpan span = IFpmTracer.getInstance()
                .createSpan(ReportDataProcessExecutor.class.getSimpleName())) {
            for(IReportDataProcessAction iReportDataProcessAction : actionList){
                span.addTag(iReportDataProcessAction.getClass().getSimpleName());
                iReportDataProcessAction.execute(reportModel);
            }
        }

    }
}
