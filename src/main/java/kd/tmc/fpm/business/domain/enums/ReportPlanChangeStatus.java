/*
 * Tracks a plan report's adjustment state (unchanged, changing or changed), keyed by lowercase
 * values with localized names.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 计划调整状态
 */
public enum  ReportPlanChangeStatus {

	UNCHANGE(new MultiLangEnumBridge("未调整" , "ReportPlanChangeStatusEnum_0","tmc-fpm-business"), "unchange"),
	CHANGING(new MultiLangEnumBridge("调整中", "ReportPlanChangeStatusEnum_1","tmc-fpm-business"), "changing"),
	CHANGED(new MultiLangEnumBridge("已调整", "ReportPlanChangeStatusEnum_2","tmc-fpm-business"), "changed");

	private MultiLangEnumBridge bridge = null;
	private String value;
	
	private ReportPlanChangeStatus(MultiLangEnumBridge bridge, String value){
		this.value = value;
		this.bridge = bridge;
	}

	public String getValue(){
		return value;
	}

	public String getName() {
		return bridge.loadKDString();
	}
	
	/**
	 * Turns a stored value directly into its display name. Matching is case-sensitive, so
	 * "Changed" finds nothing, and null and unknown values both return null.
	 */
	public static String getName(String value) {
		if(value == null) {
			return null;
		}
		for (ReportPlanChangeStatus se : ReportPlanChangeStatus.values()) {
            if (value.equals(se.getValue())) {
                return se.getName();
            }
        }
		return null;
	}

	/**
	 * Returns the constant whose value matches exactly, or null. Each constant's value is the
	 * receiver of equals, so a null argument needs no separate check and also returns null.
	 */
	public static ReportPlanChangeStatus getByVal(String value) {
		ReportPlanChangeStatus[] values = ReportPlanChangeStatus.values();
		for(ReportPlanChangeStatus reportProcessStatus : values) {
			if(reportProcessStatus.getValue().equals(value)) {
				return reportProcessStatus;
			}
		}
		return null;
	}
}
