/*
 * Immutable key naming a report by organization, period and template id, with equals and hashCode
 * over all three so it can index reports in hash maps and sets.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies a report by organization, period and template.
 */
public class ReportKey implements Serializable {
    private final Long orgId;
    private final Long periodId;
    private final Long templateId;

    public ReportKey(Long orgId, Long periodId, Long templateId) {
        this.orgId = orgId;
        this.periodId = periodId;
        this.templateId = templateId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The instanceof test lets a subclass instance equal a ReportKey when the three ids match;
        // a null argument fails the test and returns false.
        if (!(o instanceof ReportKey)) {
            return false;
        }
        ReportKey that = (ReportKey) o;
        // Objects.equals treats two null ids as equal, so two separately built keys (1, null, 3)
        // match.
        return Objects.equals(orgId, that.orgId) && Objects.equals(periodId, that.periodId)
                && Objects.equals(templateId, that.templateId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(orgId, periodId, templateId);
    }
}
