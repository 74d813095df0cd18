/*
 * Stops the audit of a sum plan bill when an upper-level summary org has already moved its own sum
 * plan out of the staged status. validate turns each entity into a SumPlanRecord and asks the sum
 * plan service for its reports. It takes the report org of the first report and walks that org's
 * ancestors. It keeps only ancestors that the body system's sum config marks as sum-audit nodes
 * and that have SUMPLAN reports in the same period. Any kept ancestor whose sum plan record is not
 * STAGE produces a fatal error naming those orgs.
 */
package kd.tmc.fpm.business.validate.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportQDTO;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.mvc.service.impl.SumPlanBizServiceImpl;

/**
 * 汇总处理单审核校验：上级汇总主体的汇总处理单已提交审核时，不允许审核当前汇总节点
 */
public class ReportSumPlanAuditValidator extends AbstractTmcBizOppValidator {

    /**
     * The repositories and service are created with the validator and shared by every entity
     * checked in one call.
     */
    private ISumPlanRepository repository = new SumPlanRepository();
    private IReportRepository reportRepository = new ReportRepository();
    private ISumPlanBizService sumPlanBizService = new SumPlanBizServiceImpl();

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("bodysys");
        selector.add("id");
        selector.add("reportorg");
        selector.add("reportperiod");
        selector.add("reporttype");
        selector.add("originalreportids");
        selector.add("offsetornot");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity data : extendedDataEntities) {
            DynamicObject sumPlanDO = data.getDataEntity();
            // bodysys, reporttype and reportperiod must all be set; their primary keys are cast to
            // Long for the config and report queries.
            Long systemId = (Long) sumPlanDO.getDynamicObject("bodysys").getPkValue();
            Long reportType = (Long) sumPlanDO.getDynamicObject("reporttype").getPkValue();
            Long reportPeriodId = (Long) sumPlanDO.getDynamicObject("reportperiod").getPkValue();
            // The record carries only id, original report ids, the offset flag and billno; the
            // service call then works on this same record.
            SumPlanRecord sumPlanRecord = getSumPlanRecord(sumPlanDO);
            sumPlanBizService.getSumPlanReports(null, sumPlanRecord, null);
            // The list checked next is the record's sum plan report list read after the service
            // call; when it is empty the entity passes without further checks.
            List<Report> currReportList = sumPlanRecord.getSumPlanReportList().stream().map(item -> item).collect(Collectors.toList());
            if(!EmptyUtil.isEmpty(currReportList)) {
                // Only the first company member of the first report is used, so all reports of one
                // sum plan are treated as belonging to the same org.
                OrgMember reportOrg = currReportList.get(0).getCompanyMemberList().get(0);
                List<DimMember> allParentMember = reportOrg.getAllParentMember();
                List<OrgMember> sumOrgMemberList = new ArrayList<>();
                if(!EmptyUtil.isEmpty(allParentMember)) {
                    SumPlanParamConfig sumPlanParamConfig = this.repository.loadSumConfigBySystem(systemId, reportType);
                    List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
                    // Maps each configured org member id to its sum-audit flag; Collectors.toMap
                    // throws IllegalStateException if two config entries share an org id.
                    Map<Long, Boolean> configInfoMap = configInfoList.stream().collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, SumPlanParamConfigInfo::isSumAuditNode));

                    for (DimMember currParentMember : allParentMember) {
                        // A parent org with no config entry is not treated as a sum-audit node
                        // and is skipped.
                        if(Boolean.TRUE.equals(configInfoMap.get(currParentMember.getId()))) {
                            // Ancestors flagged in the sum config are used as org members, since
                            // the org id and name are needed below.
                            OrgMember sumOrgMember = (OrgMember)currParentMember;
                            ReportQDTO reportQDTO = new ReportQDTO();
                            reportQDTO.setReportOrgId(sumOrgMember.getId());
                            reportQDTO.setReportPeriodId(reportPeriodId);
                            reportQDTO.setReportPlanType(ReportPlanType.SUMPLAN);
                            // An audit-node ancestor counts only if it has at least one SUMPLAN
                            // report for the same report period.
                            Set<Long> reportList = this.reportRepository.loadReportIdsByParam(reportQDTO);
                            if(!EmptyUtil.isEmpty(reportList)) {
                                sumOrgMemberList.add(sumOrgMember);
                            }
                        }
                    }
                }

                if(!EmptyUtil.isEmpty(sumOrgMemberList)) {
                    // Keys on org id so that the blocking record org ids can be turned back into
                    // org names for the message.
                    Map<Long, String> orgMap = sumOrgMemberList.stream().collect(Collectors.toMap(DimMember::getId, DimMember::getName));
                    List<SumPlanRecord> parentRecords = this.repository.loadSumPlanRecord(new ArrayList<>(orgMap.keySet()), reportPeriodId);
                    // Any status other than STAGE, submitted or later, makes that ancestor block
                    // this audit.
                    List<Long> collect = parentRecords.stream().filter(record -> record.getStatus() != BillStatus.STAGE).map(SumPlanRecord::getOrgId).collect(Collectors.toList());
                    if(!EmptyUtil.isEmpty(collect)) {
                        // Org names are joined with "、", for example two blocking orgs A and B
                        // give "A、B".
                        String join = collect.stream().filter(orgMap::containsKey).map(orgMap::get).collect(Collectors.joining("、"));
                        String errorMessage = String.format(ResManager.loadKDString("汇总处理单“%1$s”所关联的上级汇总主体“%2$s”已提交审核，导致当前汇总节点无法进行审核。", "ReportSumPlanAuditValidator_0", "tmc-fpm-business",
                                new Object[0]), sumPlanRecord.getNumber(), join);
                        // A fatal error is used, so this entity fails outright instead of getting
                        // an ordinary error message.
                        this.addFatalErrorMessage(data, errorMessage);
                    }
                }
            }
        }


    }

    /**
     * Builds the minimal SumPlanRecord from the selected fields; originalreportids is a
     * comma-separated id string.
     */
    private SumPlanRecord getSumPlanRecord(DynamicObject sumPlanDO) {
        Long id = sumPlanDO.getLong("id");
        String reportIds = sumPlanDO.getString("originalreportids");
        // "101,102" becomes [101, 102], and an empty or null string gives an empty list; a
        // non-numeric part makes Long.parseLong throw NumberFormatException.
        List<Long> originalReportIdList = EmptyUtil.isEmpty(reportIds) ? Collections.emptyList() :
                Arrays.stream(reportIds.split(",")).map(Long::parseLong).collect(Collectors.toList());


        SumPlanRecord sumPlanRecord = new SumPlanRecord();
        sumPlanRecord.setId(id);
        sumPlanRecord.setOriginalReportIdList(originalReportIdList);
        sumPlanRecord.setInnerCancel(sumPlanDO.getBoolean("offsetornot"));
        sumPlanRecord.setNumber(sumPlanDO.getString("billno"));
        return sumPlanRecord;
    }
}
