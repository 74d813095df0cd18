/*
 * Runs as a post-query step over report data. Unless the header's internal offset state calls for
 * offset display, it zeroes the offset amount of each item. In that case it only logs the system
 * and report names and leaves the data as queried. The header, report and system are fixed at
 * construction and only read here.
 */
package kd.tmc.fpm.business.domain.service;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.enums.InternalOffsetStateType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * Internal offset: when the header asks for data before offset, the report data loses its offset
 * amounts so that summing offsets nothing; after offset the amounts are kept.
 */
public class InnerCancelProcessServiceImpl implements IVirtualDimMemberProcessService {

    private static final Log logger = LogFactory.getLog(InnerCancelProcessServiceImpl.class);

    private final AnalysisHeader header;

    private final AnalysisReport analysisReport;

    private final FundPlanSystem system;

    public InnerCancelProcessServiceImpl(AnalysisHeader header, AnalysisReport analysisReport, FundPlanSystem system) {
        this.header = header;
        this.analysisReport = analysisReport;
        this.system = system;
    }

    @Override
    public void processVirtualDimMember(List<ReportData> reportDataList) {
        // checkOffset decides from the header's state alone; when it is true, the offset amounts
        // stay as queried.
        if (InternalOffsetStateType.checkOffset(header.getInternalOffsetState())) {
            logger.info("体系：{}，报表：{}按抵消后展示", system.getName(), analysisReport.getName());
            return;
        }
        // Each item is changed in place, so the caller's list sees the zeroed amounts; an empty
        // list leaves nothing to do.
        reportDataList.forEach(reportData -> reportData.setOffsetAmt(BigDecimal.ZERO));
    }
}
