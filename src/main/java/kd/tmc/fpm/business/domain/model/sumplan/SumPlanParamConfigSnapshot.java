/*
 * Extends SumPlanParamConfig with the id of the summary configuration it belongs to and a
 * configInfoListMD5 string; both are stored exactly as given, and nothing here computes or checks
 * the string.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

public class SumPlanParamConfigSnapshot extends SumPlanParamConfig {
    private Long summaryConfigId;
    private String configInfoListMD5;

    public Long getSummaryConfigId() {
        return summaryConfigId;
    }

    public void setSummaryConfigId(Long summaryConfigId) {
        this.summaryConfigId = summaryConfigId;
    }

    public String getConfigInfoListMD5() {
        return configInfoListMD5;
    }

    public void setConfigInfoListMD5(String configInfoListMD5) {
        this.configInfoListMD5 = configInfoListMD5;
    }

}
