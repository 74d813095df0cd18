/*
 * Decorates another info generator. After the wrapped generator succeeds, it moves the end date of
 * qualifying entries to the configured close time on the same calendar day. It acts only when the
 * report prepare is present, controls at org level, and has a sub level. An entry qualifies when
 * its org member's level is at or beyond that sub level. Otherwise the wrapped result is returned
 * as is, and in every case the same result object comes back, with the periods changed in place.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.impl;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.ReportPreSubLevel;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.report.generate.IReportGenerateInfoGenerate;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGenerateInfo;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGeneratePeriod;

/**
 * description: 报表生成信息，期间根据配置的截止时间生成
 *
 */
public class ReportOrgDefineEndTimeReportGenerateInfoGenerateImpl extends AbstractReportGenerateInfoGenerate {
    private ReportPrepare reportPrepare;

    public ReportOrgDefineEndTimeReportGenerateInfoGenerateImpl(ReportPrepare reportPrepare, IReportGenerateInfoGenerate reportGenerateInfoGenerate) {
        super(reportGenerateInfoGenerate);
        this.reportPrepare = reportPrepare;
    }

    @Override
    public FpmOperateResult<List<ReportGenerateInfo>> generateReportGenerateInfo() {
        FpmOperateResult<List<ReportGenerateInfo>> listFpmOperateResult = super.generateReportGenerateInfo();
        if (!listFpmOperateResult.isSuccess()) {
            return listFpmOperateResult;
        }

        List<ReportGenerateInfo> reportGenerateInfoList = listFpmOperateResult.getData();
        // A missing prepare, a prepare not at org-level control, or one without a sub level all
        // pass the result through untouched.
        if (this.reportPrepare == null) {
            return listFpmOperateResult;
        }

        if (!this.reportPrepare.isCtrOrgLevel()) {
            return listFpmOperateResult;
        }

        ReportPreSubLevel reportPreSubLevel = reportPrepare.getReportPreSubLevel();
        if (reportPreSubLevel == null) {
            return listFpmOperateResult;
        }

        int level = reportPreSubLevel.getLevel();


        LocalTime closeTime = reportPrepare.getSubCloseTime();

        for (ReportGenerateInfo reportGenerateInfo : reportGenerateInfoList) {
            OrgMember orgMember = reportGenerateInfo.getReportOrgTemplateInfo().getOrgMember();
            // With sub level 2, orgs at levels 2 and 3 are adjusted and level-1 orgs keep their
            // end date.
            if (orgMember.getLevel() >= level) {
                ReportGeneratePeriod reportGeneratePeriod = reportGenerateInfo.getReportGeneratePeriod();
                Date endDate = reportGeneratePeriod.getEndDate();
                Instant instant = endDate.toInstant();
                ZoneId zoneId = ZoneId.systemDefault();
                // Only the calendar date is kept, read in the system default zone. An end date on
                // a given day with close time 18:00 becomes 18:00 that same day. A null close time
                // makes LocalDateTime.of throw NullPointerException.
                LocalDate localDate = instant.atZone(zoneId).toLocalDate();

                LocalDateTime localDateTime = LocalDateTime.of(localDate, closeTime);

                endDate = Date.from(localDateTime.atZone(zoneId).toInstant());

                // The period object inside the entry is changed directly, so the returned list
                // reflects the new end dates.
                reportGeneratePeriod.setEndDate(endDate);
            }
        }

        return listFpmOperateResult;
    }
}
