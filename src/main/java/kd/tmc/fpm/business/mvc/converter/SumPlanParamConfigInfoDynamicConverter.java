/*
 * Writes one organization's summary-plan parameter settings from a SumPlanParamConfigInfo model
 * into a DynamicObject row that the caller supplies, together with an insert flag, when the
 * converter is built. convert fills the key, reporting org, audit flag, sub-limit check type,
 * sequence and a JSON string for the currency mapping, then returns that same row. The parent org
 * and the level are written only when the row's parent entity is the snapshot type
 * fpm_summaryconfig_snp. Each instance writes into one row, so converting several models
 * overwrites it each time.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.common.bean.CurrencyMapConfig;
import kd.tmc.fpm.common.utils.GlobalIdUtil;

/**
 * 方案组织配置
 */

public class SumPlanParamConfigInfoDynamicConverter implements IConverter<DynamicObject, SumPlanParamConfigInfo> {

    /**
     * Target row that each convert call writes into and returns, so one instance serves one row.
     */
    private DynamicObject summaryMainParamDy;
    /**
     * When true, convert gives the row a newly generated global id and does not use the model's
     * own id.
     */
    private boolean isInsert;

    public SumPlanParamConfigInfoDynamicConverter() {
    }

    public SumPlanParamConfigInfoDynamicConverter(DynamicObject summaryMainParamDy, Boolean isInsert) {
        this.summaryMainParamDy = summaryMainParamDy;
        this.isInsert = isInsert;
    }

    /**
     * Description  paramConfigInfo -> dynamicObject
     * @param sumPlanParamConfigInfo
     * @return  kd.bos.dataentity.entity.DynamicObject
     */
    @Override
    public DynamicObject convert(SumPlanParamConfigInfo sumPlanParamConfigInfo) {

        // 获取主键id
        long id = isInsert ? GlobalIdUtil.genGlobalLongId() : sumPlanParamConfigInfo.getId();
        // On update the model's id becomes the row key, so it has to match the stored record for
        // the row to be matched.
        summaryMainParamDy.set("id", id);
        // 汇报组织
        summaryMainParamDy.set("sum_reportorg", sumPlanParamConfigInfo.getOrgMemberId());
        // 是否汇总审核节点
        summaryMainParamDy.set("sum_issumaudit", sumPlanParamConfigInfo.isSumAuditNode());
        // 汇总到此节点时是否进行子级限额检查
        if (sumPlanParamConfigInfo.getCheckSubLimitType() != null) {
            // The enum's number code is stored. When the type is null this field keeps whatever
            // value the row already held.
            summaryMainParamDy.set("sum_ischecksublimit", sumPlanParamConfigInfo.getCheckSubLimitType().getNumber());
        }
        // 汇总序号
        summaryMainParamDy.set("seq", sumPlanParamConfigInfo.getSeq());
        //货币映射
        summaryMainParamDy.set("sum_currencymapcasereal_tag", serializeCurrencyMapCase(sumPlanParamConfigInfo.getCurrencyMapCase()));

        // The parent is the header entity that holds this row. A detached row has no parent and is
        // treated as non-snapshot.
        DynamicObject sumPlanParamConfigDy = (DynamicObject) summaryMainParamDy.getParent();
        boolean isSnapshot = Objects.nonNull(sumPlanParamConfigDy) && Objects.equals(sumPlanParamConfigDy.getDataEntityType().getName(), "fpm_summaryconfig_snp");
        if (isSnapshot) {
            // 组织层级父级ID（快照）
            summaryMainParamDy.set("sum_parentorg", sumPlanParamConfigInfo.getParentId());
            // 组织层级（快照）
            summaryMainParamDy.set("sum_reportorglevel", sumPlanParamConfigInfo.getLevel());
        }
        // The same instance that was passed to the constructor is returned, now filled in.
        return summaryMainParamDy;
    }

    /**
     * Description  pojo-->字符串
     * @param currencyMapCase 中间模型
     * @return  java.lang.String
     */
    private String serializeCurrencyMapCase(SumPlanParamConfigInfo.CurrencyMapCase currencyMapCase) {
        // A null mapping is stored as a single space, not as null.
        if (currencyMapCase == null) {
            return " ";
        }
        CurrencyMapConfig currencyMapConfig = new CurrencyMapConfig();
        currencyMapConfig.setName(currencyMapCase.getName());
        currencyMapConfig.setNumber(currencyMapCase.getNumber());
        // With no mapping entries the JSON carries only the name and the number, and the map
        // config list stays unset.
        if (CollectionUtils.isEmpty(currencyMapCase.getCurrencyMapCaseInfoList())) {
            return SerializationUtils.toJsonString(currencyMapConfig);
        }
        // Each entry becomes a MapConfig that pairs the summary currency member id with its list
        // of sub-org report currency ids.
        List<CurrencyMapConfig.MapConfig> mapConfigList = currencyMapCase.getCurrencyMapCaseInfoList().stream()
                .map(currencyMapCaseInfo -> {
                    CurrencyMapConfig.MapConfig mapConfig = new CurrencyMapConfig.MapConfig();
                    mapConfig.setSumCurrencyMemberId(currencyMapCaseInfo.getSumCurrencyId());
                    mapConfig.setSubMainReportCurrencyId(currencyMapCaseInfo.getSubOrgReportCurrencyId());
                    return mapConfig;
                }).collect(Collectors.toList());
        currencyMapConfig.setMapConfigList(mapConfigList);
        return SerializationUtils.toJsonString(currencyMapConfig);
    }
}
