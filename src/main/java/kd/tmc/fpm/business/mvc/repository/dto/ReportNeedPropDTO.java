/*
 * Carries ten boolean flags naming which properties a report load should fill in, such as
 * template, period member, system id, rate table and report status. Every flag starts false, so a
 * new instance asks for nothing until its setters are called, while buildAll returns one with
 * every flag on. Being Serializable, an instance can be written out and read back with its flags
 * intact.
 */
package kd.tmc.fpm.business.mvc.repository.dto;

import java.io.Serializable;

/**
 * @Description: 上报需要MAP属性
 */
public class ReportNeedPropDTO implements Serializable {
	/**
	 * Fixed at 1L so that serialized copies keep reading back after compatible field changes,
	 * instead of relying on a version id computed from the class shape.
	 */
	private static final long serialVersionUID = 1L;

	private boolean needTemplate;

	private boolean needPeriodMember;

	private boolean needSystemId;

	private boolean needReportPeriodType;

	private boolean needAuditErId;

	private boolean needInformantErId;

	private boolean needCompanyMember;

	private boolean needRateTableId;

	private boolean needRateDate;

	private boolean needReportStatus;


	/**
	 * Turns on all ten flags one by one; any new flag would stay false here unless its setter is
	 * also called in this method.
	 */
	public static ReportNeedPropDTO buildAll() {
		ReportNeedPropDTO needProp = new ReportNeedPropDTO();
		needProp.setNeedTemplate(true);
		needProp.setNeedAuditErId(true);
		needProp.setNeedCompanyMember(true);
		needProp.setNeedPeriodMember(true);
		needProp.setNeedRateTableId(true);
		needProp.setNeedReportPeriodType(true);
		needProp.setNeedReportStatus(true);
		needProp.setNeedSystemId(true);
		needProp.setNeedInformantErId(true);
		needProp.setNeedRateDate(true);
		return needProp;
	}

	/**
	 * Each getter only reports its flag; nothing in this class checks the flags against each
	 * other, so any mix of true and false is allowed.
	 */
	public boolean isNeedTemplate() {
		return needTemplate;
	}

	public void setNeedTemplate(boolean needTemplate) {
		this.needTemplate = needTemplate;
	}

	public boolean isNeedPeriodMember() {
		return needPeriodMember;
	}

	public void setNeedPeriodMember(boolean needPeriodMember) {
		this.needPeriodMember = needPeriodMember;
	}

	public boolean isNeedSystemId() {
		return needSystemId;
	}

	public void setNeedSystemId(boolean needSystemId) {
		this.needSystemId = needSystemId;
	}

	public boolean isNeedReportPeriodType() {
		return needReportPeriodType;
	}

	public void setNeedReportPeriodType(boolean needReportPeriodType) {
		this.needReportPeriodType = needReportPeriodType;
	}

	public boolean isNeedAuditErId() {
		return needAuditErId;
	}

	public void setNeedAuditErId(boolean needAuditErId) {
		this.needAuditErId = needAuditErId;
	}

	public boolean isNeedInformantErId() {
		return needInformantErId;
	}

	public void setNeedInformantErId(boolean needInformantErId) {
		this.needInformantErId = needInformantErId;
	}

	public boolean isNeedCompanyMember() {
		return needCompanyMember;
	}

	public void setNeedCompanyMember(boolean needCompanyMember) {
		this.needCompanyMember = needCompanyMember;
	}

	public boolean isNeedRateTableId() {
		return needRateTableId;
	}

	public void setNeedRateTableId(boolean needRateTableId) {
		this.needRateTableId = needRateTableId;
	}

	public boolean isNeedRateDate() {
		return needRateDate;
	}

	public void setNeedRateDate(boolean needRateDate) {
		this.needRateDate = needRateDate;
	}

	public boolean isNeedReportStatus() {
		return needReportStatus;
	}

	public void setNeedReportStatus(boolean needReportStatus) {
		this.needReportStatus = needReportStatus;
	}
}
