package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;

/**
 * A notice of a report verify rule check.
 */
public class ReportVerifyRuleNotifyDTO implements Serializable {
}
