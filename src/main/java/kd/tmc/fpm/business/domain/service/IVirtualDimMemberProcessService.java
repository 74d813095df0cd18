package kd.tmc.fpm.business.domain.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * Derives the members of virtual dimensions for queried report data, after the query, since
 * virtual dimensions are not stored.
 */
public interface IVirtualDimMemberProcessService {

    /**
     * Works in place on the given list; nothing is returned.
     */
    void processVirtualDimMember(List<ReportData> reportDataList);
}
