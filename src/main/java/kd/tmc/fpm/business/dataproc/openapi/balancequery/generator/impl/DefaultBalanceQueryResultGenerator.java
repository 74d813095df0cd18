/*
 * Builds one BalanceQueryDetailInfo for each ControlExecuteParam in the control context that
 * carries report data, and attaches to each its control strategy and a query index over the report
 * data it may draw on. Each index is built against the fund plan system of its own param. If the
 * context has no executable params, nothing is built; the generator throws a business exception
 * made of the params' failure causes instead.
 */
package kd.tmc.fpm.business.dataproc.openapi.balancequery.generator.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.openapi.model.BalanceQueryDetailInfo;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.utils.CommonUtils;

/**
 * <pre>
 *   获取基本数据，为初始化DefaultBalanceQueryResultGenerator
 *
 *   process:
 *    1.初始化balanceQueryDetailInfo
 *    2.初始化QueryIndexInfo
 * </pre>
 *
 */
public class DefaultBalanceQueryResultGenerator extends AbstractBalanceQueryResultGenerator {

    public DefaultBalanceQueryResultGenerator(ControlContext controlContext, boolean accurate) {
        super(controlContext, accurate);
    }

    /**
     * <pre>
     *
     *   初始化balanceQueryDetailInfoList,为后续Generator服务(BalanceQueryDetailInfo)
     * </pre>
     */
    @Override
    public List<BalanceQueryDetailInfo> generate() {
        List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();
        // With no executable params, the distinct failure causes are joined by CRLF into the
        // exception text. For example, three failed params with causes X, X and Y give "X\r\nY".
        if (EmptyUtil.isEmpty(controlExecuteParamList)) {
            List<ControlExecuteParam> failedControlExecuteParamList = controlContext.getFailedControlExecuteParamList();
            String message = failedControlExecuteParamList.stream()
                    .map(ControlExecuteParam::getFailedCause).distinct()
                    .collect(Collectors.joining("\r\n"));
            throw new KDBizException(message);
        }
        //每个带报表数据的controlExecuteParam对应一个BalanceQueryDetailInfo
        List<BalanceQueryDetailInfo> balanceQueryDetailInfoList = new ArrayList<>(controlExecuteParamList.size());
        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            // Params without report data are skipped with a warning, so the result can be shorter
            // than the param list; the list's initial capacity is only an upper bound.
            if (Objects.isNull(controlExecuteParam.getReportData())) {
                logger.warn("controlExecuteParam:{} reportData isn null", controlExecuteParam);
                continue;
            }
            BalanceQueryDetailInfo balanceQueryDetailInfo = new BalanceQueryDetailInfo(controlExecuteParam);
            // The strategy is looked up by the triple of system, report type and report org of
            // this param.
            balanceQueryDetailInfo.setControlStrategy(controlContext.getControlStrategy(controlExecuteParam.getSystemId(),
                    controlExecuteParam.getReportTypeId(),
                    controlExecuteParam.getReportOrgId()));
            balanceQueryDetailInfoList.add(balanceQueryDetailInfo);
            //初始化数据索引信息
            List<ReportData> matchedReportDataList = new ArrayList<>(controlExecuteParam.getMatchedReportDataList());
            // The copy made just above takes the matched, same and optional lists in that order.
            // Because it is a new list, these addAll calls leave the param's own lists unchanged.
            matchedReportDataList.addAll(controlExecuteParam.getMatchedSameReportDataList());
            matchedReportDataList.addAll(controlExecuteParam.getOptionalMaybeNeedReportDataList());
            // Deduplicates by report data id, so a record found in both the matched and the
            // optional list is indexed once.
            matchedReportDataList = CommonUtils.getDistinctList(matchedReportDataList, ReportData::getId);
            FundPlanSystem system = controlContext.getSystem(controlExecuteParam.getSystemId());
            QueryIndexInfo<Long, ReportData> reportDataQueryIndexInfo =
                    QueryIndexInfoMapGenerator.buildReportDataIndex(matchedReportDataList, system);
            balanceQueryDetailInfo.setQueryIndexInfo(reportDataQueryIndexInfo);
        }
        return balanceQueryDetailInfoList;
    }
}
