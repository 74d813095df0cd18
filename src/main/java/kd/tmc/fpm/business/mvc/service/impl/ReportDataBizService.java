/*
 * Loads report data of one fund plan system. It logs the system id and report period, gets the
 * report data query service from the service factory, and passes a callback that copies the
 * dimension ids, dimension values, report period, report status list, main-table flag and template
 * type from the dto onto the query condition. The returned list is wrapped as a success; the
 * system argument is used only for the log line.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.IReportDataBizService;
import kd.tmc.fpm.business.mvc.service.dto.RDBizLoadDto;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * Loads report data by dimension values, report period, report status and table type.
 */
public class ReportDataBizService implements IReportDataBizService {

    private static final Log logger = LogFactory.getLog(ReportDataBizService.class);

    @Override
    public FpmOperateResult<List<ReportData>> loadReportData(RDBizLoadDto rdBizLoadDto, FundPlanSystem system) {
        // getId is called on system here, so the system must not be null.
        logger.info("加载体系{}的报表数据，编报期间：{}", system.getId(), rdBizLoadDto.getReportPeriodId());
        IReportDataQueryService reportDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);
        List<ReportData> reportDataList = reportDataQueryService.queryReportData(t -> {
            t.setDimIdList(rdBizLoadDto.getDimIdList());
            t.setDimValList(rdBizLoadDto.getDimValList());
            t.setReportPeriodId(rdBizLoadDto.getReportPeriodId());
            t.setReportStatuss(rdBizLoadDto.getReportStatusList());
            t.setMainTable(rdBizLoadDto.isMainTable());
            t.setTemplateType(rdBizLoadDto.getTemplateType());
        });
        // No check is made on the result, so an empty list is also returned as a success.
        return FpmOperateResult.success(reportDataList);
    }
}
