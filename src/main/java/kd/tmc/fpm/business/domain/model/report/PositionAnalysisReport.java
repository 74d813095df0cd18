package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;

public class PositionAnalysisReport implements Serializable {
    private Object periodStartBalance;

    public Object getPeriodStartBalance() {
        return periodStartBalance;
    }
}
