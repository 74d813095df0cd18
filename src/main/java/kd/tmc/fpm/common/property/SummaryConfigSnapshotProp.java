package kd.tmc.fpm.common.property;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Keys of the summary config snapshot (fpm_summaryconfig_snp).
 */
public class SummaryConfigSnapshotProp {

    /**
     * The config info properties whose values make up the MD5 of a summary config: the org tree,
     * the summary audit and sub limit settings and the currency mapping.
     */
    public static final List<String> CALCULATE_MD5_PROPS = Collections.unmodifiableList(Arrays.asList(
            "orgMemberId", "parentId", "level", "sumAuditNode", "checkSubLimitType", "currencyMapCase",
            "currencyMapCaseInfoList", "subOrgReportCurrencyId", "sumCurrencyId"));
}
