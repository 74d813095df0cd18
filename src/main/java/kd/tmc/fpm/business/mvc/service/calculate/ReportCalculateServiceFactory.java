/*
 * Builds a new calculation service on every call, registers its formula strategies in a set order
 * and applies the default formula order through sort(). Because each call returns a fresh
 * instance, callers do not share the strategy list, comparator or temporary id state.
 */
package kd.tmc.fpm.business.mvc.service.calculate;

import kd.tmc.fpm.business.mvc.service.calculate.impl.ReportCalculateServiceImpl;
import kd.tmc.fpm.business.mvc.service.calculate.impl.ReportScopeCalculateServiceImpl;
import kd.tmc.fpm.business.mvc.service.calculate.impl.ReportTreeNodeScopeCalculateServiceImpl;
import kd.tmc.fpm.business.mvc.service.calculate.strategy.CompletionSubjectFormulaGenerateStrategy;
import kd.tmc.fpm.business.mvc.service.calculate.strategy.CustomFormulaGenerateStrategy;
import kd.tmc.fpm.business.mvc.service.calculate.strategy.SubjectPeriodFormulaGenerateStrategy;
import kd.tmc.fpm.business.mvc.service.calculate.strategy.SummaryFormulaGenerateStrategy;

/**
 * 表间取数、表间计算服务工厂
 */
public class ReportCalculateServiceFactory {

    /**
     * 获取报表计算服务
     */
    public static ReportCalculateService getService() {
        // The plain and scope services register the same three strategies in the same order, so
        // summary formulas are collected first, before sorting reorders them by column and type.
        ReportCalculateServiceImpl service = new ReportCalculateServiceImpl();
        service
                .addStrategy(new SummaryFormulaGenerateStrategy())
                .addStrategy(new CustomFormulaGenerateStrategy())
                .addStrategy(new SubjectPeriodFormulaGenerateStrategy())
                .sort();
        return service;
    }


    public static ReportCalculateService getScopeService() {
        ReportScopeCalculateServiceImpl service = new ReportScopeCalculateServiceImpl();
        service
                .addStrategy(new SummaryFormulaGenerateStrategy())
                .addStrategy(new CustomFormulaGenerateStrategy())
                .addStrategy(new SubjectPeriodFormulaGenerateStrategy())
                .sort();
        return service;
    }

    /**
     * The tree node scope service registers only the completion subject strategy.
     */
    public static ReportCalculateService getTreeNodeScopeService() {
        ReportTreeNodeScopeCalculateServiceImpl treeNodeScopeCalculateService = new ReportTreeNodeScopeCalculateServiceImpl();
        treeNodeScopeCalculateService
                .addStrategy(new CompletionSubjectFormulaGenerateStrategy())
                .sort();
        return treeNodeScopeCalculateService;
    }

}
