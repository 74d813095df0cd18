package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;

public class ReportVerifyRule implements Serializable {
}
