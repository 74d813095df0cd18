/*
 * Reads a summary plan parameter config record into the domain model. The record's entity type
 * name decides whether a snapshot subtype is built. Scalar fields and the IDs of the selected
 * report period types are copied first. The tree entry rows are then converted and linked into a
 * parent/child tree. Snapshot records also carry the source config ID and the MD5 stored with
 * them.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.SumRepulseStatusType;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigSnapshot;
import kd.tmc.fpm.business.mvc.converter.control.Converter;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;

public class SumPlanParamConfigConverter implements Converter<SumPlanParamConfig> {

    /**
     * 转换器
     */
    @Override
    public SumPlanParamConfig convert(DynamicObject dynamicObject) {
        // Only the entity name "fpm_summaryconfig_snp" yields a snapshot, and later code relies on
        // this flag to cast safely.
        boolean isSnapshot = Objects.equals("fpm_summaryconfig_snp", dynamicObject.getDataEntityType().getName());
        SumPlanParamConfig sumPlanParamConfig = isSnapshot ? new SumPlanParamConfigSnapshot() : new SumPlanParamConfig();
        // The primary key must be a Long, or this cast throws.
        sumPlanParamConfig.setId((Long) dynamicObject.getPkValue());
        sumPlanParamConfig.setName(dynamicObject.getString("name"));
        sumPlanParamConfig.setNumber(dynamicObject.getString("number"));
        sumPlanParamConfig.setSumRepulseStatusType(
                ITypeEnum.getByNumber(
                        dynamicObject.getString("sumrepulsestatus"), SumRepulseStatusType.class));
        // The system field must be filled, because its primary key is read without a null check.
        sumPlanParamConfig.setSystemId((Long) dynamicObject.getDynamicObject("bodysys").getPkValue());
        sumPlanParamConfig.setEnable(dynamicObject.getBoolean("enable"));
        sumPlanParamConfig.setAllowSubmit(dynamicObject.getBoolean("allowsubmit"));
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("sumreporttype");
        // Each row of the multi-select collection holds one base-data object under "fbasedataid",
        // and its key becomes one list element in the same order.
        sumPlanParamConfig.setReportPeriodTypeIdS(dynamicObjectCollection
                .stream()
                .map(dy -> dy.getDynamicObject("fbasedataid"))
                .map(DataEntityBase::getPkValue)
                .map(id -> (Long)id)
                .collect(Collectors.toList()));

        // 配置信息
        DynamicObjectCollection treeentryentity = dynamicObject.getDynamicObjectCollection("treeentryentity");
        List<SumPlanParamConfigInfo> sumPlanParamConfigInfos = ConverterUtils.convert(SumPlanParamConfigInfo.class, treeentryentity);
        // The tree is linked before the list is attached, so callers see children already filled.
        fillChildren(sumPlanParamConfigInfos);
        sumPlanParamConfig.setConfigInfoList(sumPlanParamConfigInfos);

        // 快照
        if (isSnapshot) {
            SumPlanParamConfigSnapshot sumPlanParamConfigSnapshot = (SumPlanParamConfigSnapshot) sumPlanParamConfig;
            // The snapshot keeps the ID of the config it was taken from and the stored hash of its
            // entry rows.
            sumPlanParamConfigSnapshot.setSummaryConfigId(dynamicObject.getLong("summaryconfig"));
            sumPlanParamConfigSnapshot.setConfigInfoListMD5(dynamicObject.getString("treeentryentitymd5"));
        }
        return sumPlanParamConfig;
    }

    private void fillChildren(List<SumPlanParamConfigInfo> sumPlanParamConfigInfos) {
        // Groups rows by parent ID. For example, rows A (org 1, parent 0), B (org 2, parent 1) and
        // C (org 3, parent 1) give {0: [A], 1: [B, C]}. A null parent ID would make groupingBy
        // throw.
        Map<Long, List<SumPlanParamConfigInfo>> collect = sumPlanParamConfigInfos.stream().collect(Collectors.groupingBy(SumPlanParamConfigInfo::getParentId));
        for (SumPlanParamConfigInfo sumPlanParamConfigInfo : sumPlanParamConfigInfos) {
            Long orgMemberId = sumPlanParamConfigInfo.getOrgMemberId();
            // A row's children are the rows whose parent ID equals this row's org member ID; in
            // the example above, A gets [B, C].
            List<SumPlanParamConfigInfo> children = collect.get(orgMemberId);
            if (EmptyUtil.isEmpty(children)) {
                // Leaf rows keep whatever children value they already had, since nothing is set
                // for them.
                continue;
            }
            sumPlanParamConfigInfo.setChildren(children);
        }
    }
}
