/*
 * Accumulates the outcome of a generation run. A template must be registered through addTemplate
 * before addReport accepts a report of it. Registration also indexes the backup template by its
 * copy id for getBackUpTemplate. The result keeps per-template messages, saved report ids, a count
 * of generated reports and a separate error message, and the success and failure checks read these
 * independently.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

public class ReportGenerateResult {

    private final Map<Long, ReportGenerateResultInfo> reportGenerateResultInfoMap;

    /**
     * copy id 模板
     */
    private final Map<Long, ReportTemplate> reportTemplateMap;


    private final ReportGenerateMessage reportGenerateMessage;

    /**
     * 保存成功的id
     */
    private final List<Long> saveSuccessReportIds;

    /**
     * 错误信息
     */
    private String errorMsg;

    /**
     * 生成报表数量
     */
    private int count;

    public ReportGenerateResult() {
        this.reportGenerateResultInfoMap = new HashMap<>(16);
        this.reportTemplateMap = new HashMap<>(16);
        this.reportGenerateMessage = new ReportGenerateMessage();
        this.saveSuccessReportIds = new ArrayList<>(16);
        this.count = 0;
    }

    public void addTemplate(ReportTemplate template) {
        // Registering the same template id twice keeps the first result info, while the copy id
        // entry is overwritten by the latest template.
        this.reportGenerateResultInfoMap.computeIfAbsent(
                template.getId(), k -> new ReportGenerateResultInfo(template)
        );

        this.reportTemplateMap.put(template.getCopyId(), template);
    }

    public void addReport(Report report) {
        ReportTemplate template = report.getTemplate();

        ReportGenerateResultInfo reportGenerateResultInfo = this.reportGenerateResultInfoMap.get(
                template.getId()
        );

        // A report whose template was never registered is rejected; otherwise only the count
        // grows.
        if (reportGenerateResultInfo == null) {
            throw new KDBizException("templateId:" + template.getId() + " templateNumber:" + template.getNumber() + "is not registered");
        }

        this.count++;

    }

    /**
     * Returns a copy, so callers cannot change the stored ids.
     */
    public List<Long> getSaveSuccessReportIds() {
        return new ArrayList<>(this.saveSuccessReportIds);
    }

    /**
     * Empty lists and empty ids are skipped, and each non-empty id is appended once per call,
     * duplicates included.
     */
    public void addSuccessReportId(List<Long> reportIds) {
        if (EmptyUtil.isEmpty(reportIds)) {
            return;
        }
        reportIds.forEach(this::addSuccessReportId);
    }

    public void addSuccessReportId(Long reportId) {
        if (EmptyUtil.isEmpty(reportId)) {
            return;
        }
        this.saveSuccessReportIds.add(reportId);

    }

    public ReportTemplate getBackUpTemplate(Long sourceTemplateId) {
        return this.reportTemplateMap.get(sourceTemplateId);
    }

    public ReportGenerateMessage.MessageItem getOrRegister(Long templateId) {
        return this.reportGenerateMessage.getOrRegister(templateId);
    }

    public int getCount() {
        return this.count;
    }

    /**
     * Any registered message item counts as failure, while isFailed depends only on the error
     * message, so the two checks can disagree.
     */
    public boolean hasFailed() {
        return this.reportGenerateMessage.hasFailed();
    }

    public boolean hasSucceed() {
        return this.count > 0;
    }

    public boolean isFailed() {
        return EmptyUtil.isNoEmpty(this.errorMsg);
    }

    /**
     * Messages are joined with CRLF line breaks.
     */
    public String getMessage() {
        return this.reportGenerateMessage.getAllMessage("\r\n");
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
