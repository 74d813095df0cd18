/*
 * Immutable link from one report data row, named by report id and data id, to a source id.
 * Equality covers all three fields, so identical links collapse to one in sets.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.Objects;

/**
 * Links a report data row to a source row it was summed or taken from.
 */
public class SourceIdEntryData implements Serializable {
    private final Long reportId;
    private final Long reportDataId;
    private final Long sourceId;

    public SourceIdEntryData(Long reportId, Long reportDataId, Long sourceId) {
        this.reportId = reportId;
        this.reportDataId = reportDataId;
        this.sourceId = sourceId;
    }

    public Long getReportId() {
        return reportId;
    }

    public Long getReportDataId() {
        return reportDataId;
    }

    public Long getSourceId() {
        return sourceId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SourceIdEntryData)) {
            return false;
        }
        SourceIdEntryData that = (SourceIdEntryData) o;
        // All three ids must match, with null matching null; the same data row linked to two
        // sources gives two distinct entries.
        return Objects.equals(reportId, that.reportId) && Objects.equals(reportDataId, that.reportDataId)
                && Objects.equals(sourceId, that.sourceId);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, so equal links hash alike.
        return Objects.hash(reportId, reportDataId, sourceId);
    }
}
