/*
 * Locks reference cells when the report they would refer to does not exist. The constructor keeps
 * the data source only if it is a Report, and it creates its own repository. execute queries for
 * an enabled report of the first company org, for the reference period and the same plan type. If
 * none is found, it disables every reference cell in the model.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.List;
import java.util.Objects;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportQDTO;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;

/**
 * @description: 引用参照表-被引用表不存在，则锁定所有引用参照表单元格
 **/
public class ReferenceReportNotExistsLockReferenceCellAction implements IReportDataProcessAction {

    private IReportRepository reportRepository;
    private Report report;

    public ReferenceReportNotExistsLockReferenceCellAction(ReportDataSource reportDataSource) {
        // Any other data source type leaves report null, and execute then returns at once.
        if (reportDataSource instanceof Report) {
            this.report = (Report) reportDataSource;
        }
        this.reportRepository = new ReportRepository();
    }

    @Override
    public void execute(ReportModel reportModel) {

    	if(report == null) {
    		return;
    	}

        // Without a reference period or any company member there is nothing to look up, so all
        // cells keep their flags.
        PeriodMember referencePeriodMember = report.getReferencePeriodMember();
        if (Objects.isNull(referencePeriodMember)) {
            return;
        }
        List<OrgMember> companyMemberList = this.report.getCompanyMemberList();
        if(EmptyUtil.isEmpty(companyMemberList)){
            return;
        }
        // Only the first company member goes into the query.
        OrgMember orgMember = companyMemberList.get(0);
        // 查询是否存在引用期间的表，若没有则锁定
        ReportQDTO reportQDTO = new ReportQDTO();
        reportQDTO.setReportOrgId(orgMember.getId());
        reportQDTO.setReportPeriodId(referencePeriodMember.getId());
        reportQDTO.setReportStatus(ReportStatus.ENABLE);
        reportQDTO.setReportPlanType(report.getReportPlanType());
        // An empty callback is passed as the second argument. If any report matches, execution
        // returns early and reference cells stay editable.
        List<Report> reports = reportRepository.loadSimpleReport(reportQDTO, t->{});
        if(EmptyUtil.isNoEmpty(reports)){
            return;
        }

        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        // Models with an empty data list are skipped. Only cells flagged as reference cells are
        // disabled, and all other flags are left unchanged.
        reportCalcModelList.forEach(reportCalcModel -> {
            List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
            if(EmptyUtil.isEmpty(dataValList)){
                return;
            }
            dataValList.forEach(r->{
                if(r.isReferenceCell()){
                    r.setEnable(false);
                }
            });

        });
    }

}
