/*
 * Holds the inputs of one generation run: the report preparation, the fund plan system it belongs
 * to, and an optional list of target period members. The static factories load the preparation
 * through the report repository, then load the system by the preparation's system id. The
 * two-argument factory also narrows the target periods to the given ids.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.domain;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;

/**
 * 编报准备参数
 */
public class ReportGenerateParam {

    /**
     * 编报准备信息
     */
    private final ReportPrepare reportPrepare;

    private final FundPlanSystem fundPlanSystem;

    /**
     * 目标期间
     */
    private final List<PeriodMember> periodMemberList;

    /**
     * The period list starts empty and is filled only through addPeriodMember.
     */
    public ReportGenerateParam(ReportPrepare reportPrepare, FundPlanSystem fundPlanSystem) {
        this.reportPrepare = reportPrepare;
        this.fundPlanSystem = fundPlanSystem;
        this.periodMemberList = new ArrayList<>(16);
    }

    public ReportPrepare getReportPrepare() {
        return reportPrepare;
    }

    public FundPlanSystem getFundPlanSystem() {
        return fundPlanSystem;
    }

    /**
     * Returns the live list, so changes made by callers affect this parameter object.
     */
    public List<PeriodMember> getPeriodMemberList() {
        return periodMemberList;
    }

    public void addPeriodMember(PeriodMember periodMember) {
        this.periodMemberList.add(periodMember);
    }

    /**
     * 获取编报任务数据信息
     *
     * @param reportPrepareId 编报准备ID
     * @return 编报任务数据参数
     */
    public static ReportGenerateParam getInstance(Long reportPrepareId) {

        // An empty id is rejected before any repository is touched.
        if (EmptyUtil.isEmpty(reportPrepareId)) {
            throw new KDBizException("reportPrepareId is empty.");
        }

        IReportRepository reportRepo = new ReportRepository();
        ReportPrepare reportPrepare = reportRepo.loadReportPrepare(reportPrepareId);

        Long systemId = reportPrepare.getSystemId();

        DimensionRepository dimensionRepository = new DimensionRepository();
        FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem(systemId);

        return new ReportGenerateParam(reportPrepare, fundPlanSystem);
    }

    /**
     * 获取编报任务数据信息
     *
     * @param reportPrepareId        编报准备ID
     * @param reportPeriodMemberIdList 报表期间ID集合
     * @return 编报任务数据参数
     */
    public static ReportGenerateParam getInstance(Long reportPrepareId, List<Long> reportPeriodMemberIdList) {
        // An empty id list returns the parameter with no target periods.
        ReportGenerateParam reportGenerateParam = ReportGenerateParam.getInstance(reportPrepareId);
        if (EmptyUtil.isEmpty(reportPeriodMemberIdList)) {
            return reportGenerateParam;
        }
        FundPlanSystem fundPlanSystem = reportGenerateParam.getFundPlanSystem();
        Dimension periodDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);

        // A set is used for lookup, so duplicate ids count once and ids that are not members of
        // the period dimension are ignored. The resulting order follows the dimension's member
        // list, not the input list.
        HashSet<Long> ids = new HashSet<>(reportPeriodMemberIdList);

        // Each matching member is cast to PeriodMember, so members of the period dimension are
        // expected to be of that type.
        periodDim.getAllDimMemberList().stream()
                .filter(dimMember -> ids.contains(dimMember.getId()))
                .map(PeriodMember.class::cast)
                .forEach(reportGenerateParam::addPeriodMember);

        return reportGenerateParam;
    }

}
