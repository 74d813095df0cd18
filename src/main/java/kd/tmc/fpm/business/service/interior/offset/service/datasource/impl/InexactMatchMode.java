package kd.tmc.fpm.business.service.interior.offset.service.datasource.impl;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetParam;
import kd.tmc.fpm.business.service.interior.offset.service.datasource.IInternalOffsetDataSource;

/**
 * 一致性匹配: no pairing by the match scheme; all data of the rule's inflow and outflow subjects for
 * the currency and period offset each other in one group. The wrapped mode gives the validation and
 * the group key.
 */
public class InexactMatchMode implements IInternalOffsetDataSource {

    /**
     * Used only for validation and group keys; filtering and grouping do not go through it.
     */
    private final IInternalOffsetDataSource matchMode;

    public InexactMatchMode(IInternalOffsetDataSource matchMode) {
        this.matchMode = matchMode;
    }

    @Override
    public List<ReportDataQueryResult> dataFilter(InternalOffsetParam internalOffsetParam,
                                                  List<ReportDataQueryResult> reportDataQueryResults) {
        // Only the subject filter applies here; the scheme-field check of
        // AccurateMatchMode.dataFilter does not.
        return AccurateMatchMode.filterOffsetSubject(internalOffsetParam, reportDataQueryResults);
    }

    /**
     * One group of all the data; it fails when the data hold only inflow or only outflow subjects.
     */
    @Override
    public void dataGroup(InternalOffsetParam internalOffsetParam, List<ReportDataQueryResult> reportDataQueryResults) {
        // Always a single group under the key from "1", even when validation fails.
        String groupKey = matchMode.generateGroupKey("1");
        String errMsg = matchMode.validate(internalOffsetParam, reportDataQueryResults);
        // The one-side check runs only after validation passes, so a validation message is never
        // replaced.
        Boolean inflowOnly = errMsg == null ? AccurateMatchMode.getOneSide(internalOffsetParam, reportDataQueryResults) : null;
        if (inflowOnly != null) {
            errMsg = String.format(ResManager.loadKDString("内部抵消规则%1$s在币种%2$s、期间%3$s下只有%4$s方科目的数据，无法抵消。",
                    "InexactMatchMode_0", "tmc-fpm-business"), internalOffsetParam.getInnerCancelRule().getName(),
                    internalOffsetParam.getAuxiliaryData().getCurrencyDimMember().getName(),
                    internalOffsetParam.getAuxiliaryData().getPeriodDimMember().getName(),
                    AccurateMatchMode.getSideName(inflowOnly));
        }
        // The group is added even when it fails, and its message is kept with it.
        internalOffsetParam.getGroupDatas().add(AccurateMatchMode.newGroup(groupKey, reportDataQueryResults, errMsg));
    }
}
