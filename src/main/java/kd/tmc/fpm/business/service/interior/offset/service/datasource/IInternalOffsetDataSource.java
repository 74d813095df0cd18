/*
 * Declares the data source contract for one internal offset run: dataFilter narrows the current
 * period's rows that meet the rule's full conditions, and dataGroup then splits the filtered rows
 * by a strategy. dataGroup returns nothing, so any grouping it builds must be kept in state
 * reachable from its arguments. The default validate gives a pre-check message when no rows were
 * found, and generateGroupKey supplies batch keys.
 */
package kd.tmc.fpm.business.service.interior.offset.service.datasource;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.service.interior.offset.model.AuxiliaryDataInfo;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetParam;

/**
 * 内部抵消数据源
 *
 */
public interface IInternalOffsetDataSource {

    /**
     * 根据过滤条件进行数据过滤
     * @param internalOffsetParam    内部抵消参数封装
     * @param reportDataQueryResults 当前期间，抵消规则下的满足全量条件的数据
     */
    List<ReportDataQueryResult> dataFilter(InternalOffsetParam internalOffsetParam, List<ReportDataQueryResult> reportDataQueryResults);

    /**
     * 根据指定策略进行数据分组
     * @param internalOffsetParam
     * @param reportDataQueryResults 根据过滤条件过滤出来的数据
     */
    void dataGroup(InternalOffsetParam internalOffsetParam, List<ReportDataQueryResult> reportDataQueryResults);

    /**
     * key生成策略
     */
    default String generateGroupKey(String index) {
        // The index is inserted as is, so "3" gives "OS-3" and a null index gives "OS-null".
        return String.format("OS-%1$s", index);
    }

    /**
     * 执行内部抵消的前置校验
     */
    default String validate(InternalOffsetParam internalOffsetParam, List<ReportDataQueryResult> list) {
        // A non-empty list passes and gets null back; only an empty one builds a message naming
        // the currency, period, optional dimensions and offset rule.
        if(EmptyUtil.isEmpty(list)) {
            AuxiliaryDataInfo auxiliaryData = internalOffsetParam.getAuxiliaryData();
            String optionalDimMsgInfo = "";
            // The optional-dimension fragment is added only when members exist; otherwise it stays
            // empty and drops out of the third placeholder.
            if(EmptyUtil.isNoEmpty(auxiliaryData.getOptionalDimMembers())) {
                List<String> optionalDimNames = auxiliaryData.getOptionalDimMembers().stream().map(o -> o.getName()).collect(Collectors.toList());
                optionalDimMsgInfo = "，" + String.format(ResManager.loadKDString("可选维度为[%1$s]", "IInternalOffsetDataSource_0", "tmc-fpm-business"), optionalDimNames.stream().collect(Collectors.joining(",")));
            }
            String errMsg = String.format(ResManager.loadKDString(
                    "主子表内无法关联到币种为%1$s，期间为%2$s%3$s的数据，故无法执行%4$s内部抵消规则，请确认。", "IInternalOffsetDataSource_1", "tmc-fpm-business")
                    , auxiliaryData.getCurrencyDimMember().getName(), auxiliaryData.getPeriodDimMember().getName(), optionalDimMsgInfo,
                    internalOffsetParam.getInnerCancelRule().getName());
            return errMsg;
        }
        return null;
    }
}
