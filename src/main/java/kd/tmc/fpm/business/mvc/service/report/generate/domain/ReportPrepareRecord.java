/*
 * Holds one outcome of a report preparation run: id, sequence, time, result, detail text,
 * operating user and report ids kept as a single string. The static error method builds a FAILURE
 * record with a fresh global id, the current time, the current request user and seq 1.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.domain;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.tmc.fpm.business.mvc.service.report.generate.enums.ExecuteResult;
import kd.tmc.fpm.common.helper.StringHelper;

public class ReportPrepareRecord {
    private Long id;
    private int seq;
    private Date executeTime;
    private ExecuteResult executeResult;
    private String detail;
    private Long operatorUser;
    private String reportIds;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Date getExecuteTime() {
        return executeTime;
    }

    public void setExecuteTime(Date executeTime) {
        this.executeTime = executeTime;
    }

    public ExecuteResult getExecuteResult() {
        return executeResult;
    }

    public void setExecuteResult(ExecuteResult executeResult) {
        this.executeResult = executeResult;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        // Detail is stored only as returned by StringHelper.subStringAppendThreePoint with 1000,
        // so getDetail can differ from the text passed in, including text set by error.
        this.detail = StringHelper.subStringAppendThreePoint(detail, 1000);
    }

    public Long getOperatorUser() {
        return operatorUser;
    }

    public void setOperatorUser(Long operatorUser) {
        this.operatorUser = operatorUser;
    }

    public String getReportIds() {
        return reportIds;
    }

    public void setReportIds(String reportIds) {
        this.reportIds = reportIds;
    }

    /**
     * Reads the user from RequestContext.get(), so it depends on the calling thread's request
     * context, and always sets seq to 1; callers that number runs must set seq again.
     */
    public static ReportPrepareRecord error(String message) {
        final ReportPrepareRecord reportPrepareRecord = new ReportPrepareRecord();
        reportPrepareRecord.setId(DB.genGlobalLongId());
        reportPrepareRecord.setExecuteTime(new Date());
        reportPrepareRecord.setDetail(message);
        reportPrepareRecord.setExecuteResult(ExecuteResult.FAILURE);
        reportPrepareRecord.setOperatorUser(RequestContext.get().getCurrUserId());
        reportPrepareRecord.setSeq(1);
        return reportPrepareRecord;
    }
}
