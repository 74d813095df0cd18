/*
 * Checks submission of summary plan reports against their summary configuration. Each entity's
 * body system and report type select a config; when that config does not allow submission, the
 * entity's report org is located in the config's org tree and its descendant orgs are collected.
 * One query then fetches the fpm_report rows of those descendants for the same report periods
 * whose plan status is not REPORTING, and any entity with at least one such row gets an error
 * carrying the count. Entities with no config or an allow-submit config skip the check, and their
 * pk ids are joined with commas into the operate option variable allowSubmitIds for validators
 * that run later.
 */
package kd.tmc.fpm.business.validate.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.utils.ListHelper;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;

import org.apache.commons.collections4.MapUtils;

public class SumPlanAllowSubmitDownReportNotReportedValidator extends AbstractTmcBizOppValidator {
    private static final SumPlanRepository sumPlanRepository = new SumPlanRepository();

    /**
     * Adds the four reference ids that validate and getSumPlanConfigBitMap read from each data
     * entity, so they are loaded along with the entity.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("reporttype.id");
        selector.add("bodysys.id");
        selector.add("reportorg.id");
        selector.add("reportperiod.id");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        if (dataEntity == null || dataEntity.length == 0) {
            return;
        }
        // Built once for the whole batch, so the configs come from one repository call rather than
        // one per entity.
        BitMap<Long, SumPlanParamConfig> sumPlanConfigBitMap = getSumPlanConfigBitMap(dataEntity);
        // Maps each checked report org id to the org member ids of all its descendants in the
        // config tree.
        Map<Long, Set<Long>> sumOrgChildIdMap = new HashMap<>(16);
        Set<Long> reportPeriodIds = new HashSet<>(16);
        OperateOption option = this.getOption();
        // Collects the pk ids of entities that skip the descendant check, each followed by a
        // comma; the trailing comma is removed at the end.
        StringBuilder sb = new StringBuilder();
        List<ExtendedDataEntity> needValidateList = new ArrayList<>(10);
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject entity = extendedDataEntity.getDataEntity();
            Set<Long> keys = ListHelper.asSet(entity.getLong("bodysys.id"), entity.getLong("reporttype.id"));
            SumPlanParamConfig one = sumPlanConfigBitMap.findOne(keys);
            // No config, or a config that allows submission, means the entity is recorded as
            // allowed to submit instead of being checked here.
            if (one == null || one.isAllowSubmit()) {
                sb.append(extendedDataEntity.getBillPkId()).append(",");
                continue;

            }
            long reportOrgId = entity.getLong("reportorg.id");
            List<SumPlanParamConfigInfo> configInfoList = one.getConfigInfoList();
            // Only the first config node whose org member equals the entity's report org is used;
            // if the org is not in the tree, the entity is neither checked nor recorded as
            // allowed.
            Optional<SumPlanParamConfigInfo> first = configInfoList.stream().filter(sumPlanParamConfigInfo -> Objects.equals(reportOrgId, sumPlanParamConfigInfo.getOrgMemberId())).findFirst();
            if (!first.isPresent()) {
                continue;
            }
            SumPlanParamConfigInfo sumPlanParamConfigInfo = first.get();
            List<SumPlanParamConfigInfo> allChildren = sumPlanParamConfigInfo.getAllChildren();
            // The map entry is created before the empty-children check, so an org with no
            // descendants still appears with an empty set.
            Set<Long> set = sumOrgChildIdMap.computeIfAbsent(reportOrgId, k -> new HashSet<>(16));
            if (EmptyUtil.isEmpty(allChildren)) {
                continue;
            }
            allChildren.stream().map(SumPlanParamConfigInfo::getOrgMemberId).forEach(set::add);
            // Periods are gathered only for entities that reach the check, and they feed the
            // single batch query below.
            reportPeriodIds.add(entity.getLong("reportperiod.id"));
            needValidateList.add(extendedDataEntity);
        }
        if (EmptyUtil.isNoEmpty(reportPeriodIds) && MapUtils.isNotEmpty(sumOrgChildIdMap)) {
            // Descendant ids of every checked org are merged, so the query may return pairs that
            // belong to other entities; the per-entity lookup below keeps only its own (child,
            // period) pairs.
            Set<Long> reportOrgIds = sumOrgChildIdMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
            String selectFields = String.join(",", "reportorg", "reportperiod");
            QFilter qFilter = new QFilter("reportorg", "in", reportOrgIds)
                    .and(new QFilter("reportperiod", "in", reportPeriodIds))
                    .and(new QFilter("planstatus", "!=", ReportPlanStatusEnum.REPORTING.getValue()));
            DynamicObjectCollection query = QueryServiceHelper.query("fpm_report", selectFields, new QFilter[]{qFilter});
            BitMap<Long, AtomicInteger> bitMap = new BitMap<>(16);
            for (DynamicObject dynamicObject : query) {
                // One entry is stored per returned row under the key {org, period}, so two rows
                // for the same child and period add two entries.
                bitMap.addValue(ListHelper.asSet(dynamicObject.getLong("reportorg"), dynamicObject.getLong("reportperiod")), new AtomicInteger(1));
            }
            for (ExtendedDataEntity extendedDataEntity : needValidateList) {
                DynamicObject entity = extendedDataEntity.getDataEntity();
                long reportOrgId = entity.getLong("reportorg.id");
                long reportPeriodId = entity.getLong("reportperiod.id");
                Set<Long> childReportOrgIds = sumOrgChildIdMap.getOrDefault(reportOrgId, Collections.emptySet());
                // For example, with children {11, 12} and period 7, two rows for 11 and one for 12
                // add list sizes 2 and 1 for a count of 3, which the message reports as the number
                // of bills.
                int count = 0;
                for (Long childReportOrgId : childReportOrgIds) {
                    List<AtomicInteger> list = bitMap.findList(ListHelper.asSet(childReportOrgId, reportPeriodId));
                    count += list.size();
                }
                // Zero matching rows means every descendant passes and no error is added.
                if (count == 0) {
                    continue;
                }
                String errorMsg = String.format(
                        ResManager.loadKDString("提交失败，汇总处理单【%1$s】当前未上报单据数量为%2$s张，请等待下级均上报后再提交。", "SumPlanAllowSubmitDownReportNotReportedValidator_0", "tmc-fpm-business", new Object[0])
                        , entity.getString("billno"), count);
                this.addErrorMessage(extendedDataEntity, errorMsg);
            }
        }
        if (sb.length() > 0) {
            // Drops the trailing comma, so the ids read "1,2" rather than "1,2,".
            sb.deleteCharAt(sb.length() - 1);
        }
        // Written whenever the batch is non-empty, even as an empty string, so a validator later
        // in the same operation reads this batch's ids.
        option.setVariableValue("allowSubmitIds", sb.toString());
    }

    /**
     * 获取汇总处理配置
     *
     * @param dataEntity 实体数据
     * @return BitMap<Long, SumPlanParamConfig>
     */
    private BitMap<Long, SumPlanParamConfig> getSumPlanConfigBitMap(ExtendedDataEntity[] dataEntity) {
        // Ids are collected into sets so the repository is called once per batch with distinct
        // system and report type ids.
        Set<Long> systemIds = new HashSet<>(16);
        Set<Long> reportTypeIds = new HashSet<>(16);
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject entity = extendedDataEntity.getDataEntity();
            systemIds.add(entity.getLong("bodysys.id"));
            reportTypeIds.add(entity.getLong("reporttype.id"));
        }
        List<SumPlanParamConfig> sumPlanParamConfigList = sumPlanRepository.loadSumConfigBySystems(systemIds, reportTypeIds, true);
        BitMap<Long, SumPlanParamConfig> bitMap = new BitMap<>(16);
        for (SumPlanParamConfig sumPlanParamConfig : sumPlanParamConfigList) {
            // Each config is added under its system id and also under the set of its report period
            // type ids; validate looks it up with the set {body system id, report type id}.
            bitMap.addValue(sumPlanParamConfig.getSystemId(), sumPlanParamConfig);
            bitMap.addValue(new HashSet<>(sumPlanParamConfig.getReportPeriodTypeIdS()), sumPlanParamConfig);
        }
        return bitMap;
    }
}
