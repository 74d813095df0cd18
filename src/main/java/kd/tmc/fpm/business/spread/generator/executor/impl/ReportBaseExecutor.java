/*
 * Runs a caller-supplied list of report actions in order on a ReportModel. A nested builder
 * collects actions through chained calls and hands its list to a new executor.
 */
package kd.tmc.fpm.business.spread.generator.executor.impl;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;

public class ReportBaseExecutor implements IReportDataProcessExecutor {
    /**
     * Starts empty, so executeAction on an executor with no list set does nothing.
     */
    private List<IReportDataProcessAction> actionList = new ArrayList<>();

    public ReportBaseExecutor() {
    }

    public void setActionList(List<IReportDataProcessAction> actionList) {
        // Keeps the reference, not a copy. Later changes to the passed list show up in later runs,
        // and a null list makes executeAction throw NullPointerException.
        this.actionList = actionList;
    }

    @Override
    public void executeAction(ReportModel reportModel) {
        // 依次执行行为
        for (IReportDataProcessAction action : actionList) {
            action.execute(reportModel);
        }
    }

    public static class ExecutorBuilder {
        private List<IReportDataProcessAction> actionList = new ArrayList<>();

        public ExecutorBuilder addAction(IReportDataProcessAction action) {
            this.actionList.add(action);
            return this;
        }

        public ReportBaseExecutor build() {
            ReportBaseExecutor baseExecutor = new ReportBaseExecutor();
            // Hands over the builder's own list, so executors from repeated build calls share it,
            // and actions added after build reach them too.
            baseExecutor.setActionList(this.actionList);
            return baseExecutor;
        }
    }
}
