/*
 * Carries the inputs for loading amounts waiting for approval: report data ids as a list, a set
 * and a string, the allSubOrgId set, currency ids, a sumRecordId and an enable flag. Most fields
 * are set once through the builder and only read afterwards; allChildReportDataIds alone is set
 * later through its own setter.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * What the amounts waiting for approval are loaded with.
 */
public class WaitApprovedAmountAmtDTO implements Serializable {
    /**
     * The builder never sets it, so it is null after build until setAllChildReportDataIds runs.
     */
    private Set<Long> allChildReportDataIds;
    /**
     * A List may hold the same id twice, while the two Sets here hold each id once.
     */
    private List<Long> allReportDataIds;
    private Set<Long> allSubOrgId;
    private List<Long> currencyIds;
    private String reportDataIdStr;
    /**
     * Defaults to false unless the builder's enable(true) is called.
     */
    private boolean enable;
    private Long sumRecordId;
    private Long currencyId;

    public static WaitApprovedAmountAmtDTOBuilder builder() {
        return new WaitApprovedAmountAmtDTOBuilder();
    }

    /**
     * Collects fields through chained setters that each return the builder; build copies them into
     * a new DTO.
     */
    public static class WaitApprovedAmountAmtDTOBuilder {
        private Long sumRecordId;
        private Set<Long> allSubOrgId;
        private String reportDataIdStr;
        private Long currencyId;
        private List<Long> currencyIds;
        private List<Long> allReportDataIds;
        private boolean enable;

        public WaitApprovedAmountAmtDTOBuilder sumRecordId(Long sumRecordId) {
            this.sumRecordId = sumRecordId;
            return this;
        }

        public WaitApprovedAmountAmtDTOBuilder allSubOrgId(Set<Long> allSubOrgId) {
            this.allSubOrgId = allSubOrgId;
            return this;
        }

        public WaitApprovedAmountAmtDTOBuilder reportDataIdStr(String reportDataIdStr) {
            this.reportDataIdStr = reportDataIdStr;
            return this;
        }

        public WaitApprovedAmountAmtDTOBuilder currencyId(Long currencyId) {
            this.currencyId = currencyId;
            return this;
        }

        public WaitApprovedAmountAmtDTOBuilder currencyIds(List<Long> currencyIds) {
            this.currencyIds = currencyIds;
            return this;
        }

        public WaitApprovedAmountAmtDTOBuilder allReportDataIds(List<Long> allReportDataIds) {
            this.allReportDataIds = allReportDataIds;
            return this;
        }

        public WaitApprovedAmountAmtDTOBuilder enable(boolean enable) {
            this.enable = enable;
            return this;
        }

        /**
         * Copies references, so the DTO shares the given sets and lists; an id added to the
         * caller's set after build also shows here.
         */
        public WaitApprovedAmountAmtDTO build() {
            WaitApprovedAmountAmtDTO result = new WaitApprovedAmountAmtDTO();
            result.sumRecordId = sumRecordId;
            result.allSubOrgId = allSubOrgId;
            result.reportDataIdStr = reportDataIdStr;
            result.currencyId = currencyId;
            result.currencyIds = currencyIds;
            result.allReportDataIds = allReportDataIds;
            result.enable = enable;
            return result;
        }
    }

    public Set<Long> getAllChildReportDataIds() {
        return allChildReportDataIds;
    }

    /**
     * The only setter, so allChildReportDataIds is the one field that can be reassigned after
     * build.
     */
    public void setAllChildReportDataIds(Set<Long> allChildReportDataIds) {
        this.allChildReportDataIds = allChildReportDataIds;
    }

    public List<Long> getAllReportDataIds() {
        return allReportDataIds;
    }

    public Set<Long> getAllSubOrgId() {
        return allSubOrgId;
    }

    public List<Long> getCurrencyIds() {
        return currencyIds;
    }

    public String getReportDataIdStr() {
        return reportDataIdStr;
    }

    public boolean isEnable() {
        return enable;
    }
}
