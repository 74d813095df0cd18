package kd.tmc.fpm.business.service.interior.offset.context;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRecord;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetGroupData;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetParam;
import kd.tmc.fpm.business.service.interior.offset.service.IInternalOffset;
import kd.tmc.fpm.business.service.interior.offset.service.impl.SubjectInternalOffsetStrategy;

/**
 * Runs the internal offset of each prepared parameter and gathers the offset records.
 */
public class InternalOffsetContext {

    /**
     * @param internalOffsetParams the parameters with their grouped data
     * @return one record per parameter that has at least one offset detail
     */
    public List<InnerCancelRecord> calling(List<InternalOffsetParam> internalOffsetParams) {
        // Sized for the worst case; the list is shorter when parameters are skipped or give no
        // detail.
        List<InnerCancelRecord> records = new ArrayList<>(internalOffsetParams.size());
        for (InternalOffsetParam internalOffsetParam : internalOffsetParams) {
            // A parameter without a group that can be offset makes no record.
            boolean canOffset = internalOffsetParam.getGroupDatas().stream().anyMatch(InternalOffsetGroupData::isSuccess);
            if (!canOffset) {
                continue;
            }
            // Every parameter gets its own strategy, built from that parameter alone.
            IInternalOffset strategy = new SubjectInternalOffsetStrategy(internalOffsetParam);
            InnerCancelRecord record = strategy.offset();
            // A parameter can have an offsettable group and still produce no detail; such a record
            // is dropped.
            if (EmptyUtil.isNoEmpty(record.getCancelDetailList())) {
                records.add(record);
            }
        }
        return records;
    }
}
