/*
 * Reads one tree entry row of a summary config or its snapshot into a SumPlanParamConfigInfo. It
 * covers the org member, parent, level, audit and limit-check settings, sequence and a currency
 * mapping case parsed from a JSON tag. The owning record decides where the parent and level come
 * from. Snapshot rows use the copies stored on the row, while other rows read them from the live
 * org member object.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.CheckSubLimitType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.mvc.converter.control.Converter;
import kd.tmc.fpm.common.bean.CurrencyMapConfig;

import org.apache.commons.lang3.StringUtils;

public class SumPlanParamConfigInfoConverter implements Converter<SumPlanParamConfigInfo> {

    /**
     * @Description 转换带明细的配置参数
     */
    @Override
    public SumPlanParamConfigInfo convert(DynamicObject dynamicObject) {
        SumPlanParamConfigInfo configInfo = new SumPlanParamConfigInfo();
        configInfo.setId((Long) dynamicObject.getPkValue());

        DynamicObject orgMemberDy = dynamicObject.getDynamicObject("sum_reportorg");
        // The row must reference an org member, because its key is read without a null check.
        configInfo.setOrgMemberId((Long) orgMemberDy.getPkValue());

        // The owning record, not the row itself, tells whether this is a snapshot.
        boolean isSnapshot = Objects.equals(((DynamicObject) dynamicObject.getParent()).getDataEntityType().getName(), "fpm_summaryconfig_snp");
        // A snapshot keeps the parent org from when it was taken, so later changes to the member's
        // parent do not alter it.
        DynamicObject parent = isSnapshot ? dynamicObject.getDynamicObject("sum_parentorg") : orgMemberDy.getDynamicObject("parent");

        // A row without a parent gets parent ID 0, which marks it as a root.
        configInfo.setParentId(EmptyUtil.isNoEmpty(parent) ? ((Long) parent.getPkValue()).longValue() : 0L);
        int level = isSnapshot ? dynamicObject.getInt("sum_reportorglevel") : orgMemberDy.getInt("level");
        configInfo.setLevel(level);
        configInfo.setSumAuditNode(dynamicObject.getBoolean("sum_issumaudit"));
        configInfo.setCheckSubLimitType(
                ITypeEnum.getByNumber(
                        dynamicObject.getString("sum_ischecksublimit"), CheckSubLimitType.class));
        configInfo.setSeq(dynamicObject.getInt("seq"));

        String currencyMapCaseJson = dynamicObject.getString("sum_currencymapcasereal_tag");

        SumPlanParamConfigInfo.CurrencyMapCase currencyMapCase = getCurrencyMapCaseFromJson(currencyMapCaseJson);
        configInfo.setCurrencyMapCase(currencyMapCase);

        return configInfo;
    }

    private SumPlanParamConfigInfo.CurrencyMapCase getCurrencyMapCaseFromJson(String currencyMapCaseJson) {
        // An empty or blank tag means no currency mapping case, and the info keeps null.
        if (StringUtils.isBlank(currencyMapCaseJson)) {
            return null;
        }
        // The tag is JSON for a CurrencyMapConfig and is deserialized with the platform
        // serializer.
        CurrencyMapConfig currencyMapConfig = SerializationUtils.fromJsonString(currencyMapCaseJson, CurrencyMapConfig.class);
        SumPlanParamConfigInfo.CurrencyMapCase currencyMapCase = new SumPlanParamConfigInfo.CurrencyMapCase();
        currencyMapCase.setName(currencyMapConfig.getName());
        currencyMapCase.setNumber(currencyMapConfig.getNumber());

        List<CurrencyMapConfig.MapConfig> mapConfigList = currencyMapConfig.getMapConfigList();
        if (CollectionUtils.isEmpty(mapConfigList)) {
            // A case without mappings keeps only its name and number, and its info list is left
            // unset.
            return currencyMapCase;
        }
        List<SumPlanParamConfigInfo.CurrencyMapCaseInfo> caseInfoList = new ArrayList<>(mapConfigList.size());
        // Each mapping becomes one info that pairs the summary currency member ID with the sub-org
        // report currency ID, in the original order.
        for (CurrencyMapConfig.MapConfig mapConfig : mapConfigList) {
            SumPlanParamConfigInfo.CurrencyMapCaseInfo mapCaseInfo = new SumPlanParamConfigInfo.CurrencyMapCaseInfo();
            mapCaseInfo.setSumCurrencyId(mapConfig.getSumCurrencyMemberId());
            mapCaseInfo.setSubOrgReportCurrencyId(mapConfig.getSubMainReportCurrencyId());
            caseInfoList.add(mapCaseInfo);
        }
        currencyMapCase.setCurrencyMapCaseInfoList(caseInfoList);
        return currencyMapCase;
    }
}
