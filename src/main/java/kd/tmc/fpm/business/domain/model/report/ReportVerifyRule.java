package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;

/**
 * A rule a report is verified against before it is submitted.
 */
public class ReportVerifyRule implements Serializable {
}
