package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.dto.RDBizLoadDto;

/**
 * Loads report data by dimension values, report period, report status and table type.
 */
public interface IReportDataBizService {

    /**
     * Loads the report data matching the dto's filters within the given system.
     */
    FpmOperateResult<List<ReportData>> loadReportData(RDBizLoadDto rdBizLoadDto, FundPlanSystem system);
}
