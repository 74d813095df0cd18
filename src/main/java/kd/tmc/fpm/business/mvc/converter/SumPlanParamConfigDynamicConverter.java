/*
 * Writes a SumPlanParamConfig back into a given config record, the reverse of the reader. When
 * inserting, it generates a new ID first. It copies the scalar fields and appends one row per
 * report period type and one tree row per config info. A second pass then points each tree row at
 * its parent row. For a snapshot record it also stores an MD5 of selected config info properties.
 */
package kd.tmc.fpm.business.mvc.converter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.common.property.SummaryConfigSnapshotProp;
import kd.tmc.fpm.common.utils.GlobalIdUtil;
import kd.tmc.fpm.common.utils.MD5Utils;

public class SumPlanParamConfigDynamicConverter implements IConverter<DynamicObject, SumPlanParamConfig> {

    private DynamicObject sumPlanParamConfigDy;
    /**
     * The choice made at construction between a fresh global ID and the model's own ID.
     */
    private boolean isInsert;

    public SumPlanParamConfigDynamicConverter() {
    }

    /**
     * isInsert must not be null, because it is unboxed into the primitive field.
     */
    public SumPlanParamConfigDynamicConverter(DynamicObject sumPlanParamConfigDy, Boolean isInsert) {
        this.sumPlanParamConfigDy = sumPlanParamConfigDy;
        this.isInsert = isInsert;
    }

    @Override
    public DynamicObject convert(SumPlanParamConfig sumPlanParamConfig) {
        // 新增则生成id
        long id = isInsert ? GlobalIdUtil.genGlobalLongId() : sumPlanParamConfig.getId();
        sumPlanParamConfigDy.set("id", id);
        sumPlanParamConfigDy.set("name", sumPlanParamConfig.getName());
        sumPlanParamConfigDy.set("number", sumPlanParamConfig.getNumber());
        sumPlanParamConfigDy.set("sumrepulsestatus", sumPlanParamConfig.getSumRepulseStatusType().getNumber());
        sumPlanParamConfigDy.set("bodysys", sumPlanParamConfig.getSystemId());
        sumPlanParamConfigDy.set("enable", sumPlanParamConfig.isEnable() ? BaseEnableEnum.ENABLE.getValue() : BaseEnableEnum.DISABLE.getValue());
        // The submit permission is stored as "1" or "0", while enable uses the BaseEnableEnum
        // values.
        sumPlanParamConfigDy.set("allowsubmit", sumPlanParamConfig.isAllowSubmit() ? "1" : "0");
        DynamicObjectCollection sumReportTypeDyColl = sumPlanParamConfigDy.getDynamicObjectCollection("sumreporttype");
        // Rows are appended with addNew and existing rows are not removed, so a record that
        // already has rows keeps them.
        sumPlanParamConfig.getReportPeriodTypeIdS().forEach(reportPeriodTypeId -> {
            // 填报周期信息
            DynamicObject reportPeriodTypeDy = sumReportTypeDyColl.addNew();
            reportPeriodTypeDy.set("fbasedataid", reportPeriodTypeId);
        });

        DynamicObjectCollection summaryMainParamDyColl = sumPlanParamConfigDy.getDynamicObjectCollection("treeentryentity");

        // Maps each org member ID to its new tree row; if two infos share an org ID, the later row
        // replaces the earlier one.
        Map<Long, DynamicObject> orgId2EntryRowMap = Maps.newHashMapWithExpectedSize(16);
        sumPlanParamConfig.getConfigInfoList().forEach(sumPlanParamConfigInfo -> {
            // 汇总方案参数配置信息 每条配置对应一行明细
            DynamicObject sumPlanParamConfigInfoDy = summaryMainParamDyColl.addNew();
            ConverterUtils.convertWithArgs(DynamicObject.class, sumPlanParamConfigInfo, sumPlanParamConfigInfoDy, true);
            orgId2EntryRowMap.put(sumPlanParamConfigInfo.getOrgMemberId(), sumPlanParamConfigInfoDy);
        });
        // The links are set in a second pass after all rows exist, so a parent listed after its
        // child is still found.
        summaryMainParamDyColl.forEach(dy -> {
            // 父组织
            Long parentOrgId = dy.getLong("sum_parentorg");
            DynamicObject parentEntryRowDy = orgId2EntryRowMap.get(parentOrgId);
            if (Objects.nonNull(parentEntryRowDy)) {
                // pid holds the parent row's primary key; a row whose parent org has no row in
                // this list keeps pid unset and stays a root.
                dy.set("pid", parentEntryRowDy.getPkValue());
            }
        });

        // snapshot 处理MD5
        boolean isSnapshot = Objects.equals("fpm_summaryconfig_snp", sumPlanParamConfigDy.getDataEntityType().getName());
        if (isSnapshot) {
            SimplePropertyPreFilter simplePropertyPreFilter = new SimplePropertyPreFilter();
            simplePropertyPreFilter.getIncludes().addAll(SummaryConfigSnapshotProp.CALCULATE_MD5_PROPS);
            SerializeFilter[] filters = {simplePropertyPreFilter};
            // Only properties named in CALCULATE_MD5_PROPS are serialized, and WriteMapNullValue
            // keeps null ones in the JSON, so the hash changes only when one of those properties
            // changes.
            String sumPlanParamConfigInfoJson = JSON.toJSONString(sumPlanParamConfig.getConfigInfoList(), filters, SerializerFeature.WriteMapNullValue);
            String MD5 = MD5Utils.getMD5Code(sumPlanParamConfigInfoJson);
            // The stored hash is what the reader exposes as the snapshot's configInfoListMD5.
            sumPlanParamConfigDy.set("treeentryentitymd5", MD5);
        }
        return sumPlanParamConfigDy;
    }
}
