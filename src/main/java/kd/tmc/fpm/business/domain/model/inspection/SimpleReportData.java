package kd.tmc.fpm.business.domain.model.inspection;

import java.io.Serializable;

public class SimpleReportData implements Serializable {
}
