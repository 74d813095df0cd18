/*
 * Fills in the details that have no control strategy, taking the list produced by
 * super.generate(). In the non-accurate mode, it replaces the period value with the report period,
 * looks up matching report data, snapshots the control dimensions and keeps only the main report
 * data. In the accurate mode, a detail with no matched bill detail gets every found record. A
 * detail with a match gets the records whose detail-dimension set equals that of the record
 * matching the most detail dimensions. Details that already have a control strategy pass through
 * untouched.
 */
package kd.tmc.fpm.business.dataproc.openapi.balancequery.generator.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.tmc.fpm.business.dataproc.openapi.model.BalanceQueryDetailInfo;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * 对于无控制方案的明细的处理（区分精确与非精确方案）
 */
public class NoControlStrategyAccurateBalanceQueryResultGenerator extends AbstractBalanceQueryResultGenerator {

  /**
   * Built from another generator, whose state the base constructor takes over.
   */
  public NoControlStrategyAccurateBalanceQueryResultGenerator(AbstractBalanceQueryResultGenerator abstractBalanceQueryResultGenerator) {
    super(abstractBalanceQueryResultGenerator);
  }

  @Override
  public List<BalanceQueryDetailInfo> generate() {
    List<BalanceQueryDetailInfo> balanceQueryDetailInfoList = super.generate();
    // Non-accurate branch: the period is always replaced and only main report data is added.
    if (! isAccurate()) {
      for (BalanceQueryDetailInfo balanceQueryDetailInfo : balanceQueryDetailInfoList) {
        if (balanceQueryDetailInfo.hasControlStrategy()) continue;
        //用报表期间替换期间维度值
        FundPlanSystem system = controlContext.getSystem(balanceQueryDetailInfo.getSystemId());
        Dimension periodDim = dimensionInfoCacheManager.getDimension(system, DimensionType.PERIOD);
        DimensionInfoBean dimensionInfoBean = balanceQueryDetailInfo.getDimensionInfoBean();
        // Swaps the period member for the report period so the index lookup matches report data by
        // report period rather than by the bill's own period.
        dimensionInfoBean.replaceValueIfContains(periodDim.getId(), balanceQueryDetailInfo.getReportPeriodId());
        QueryIndexInfo<Long, ReportData> queryIndexInfo = balanceQueryDetailInfo.getQueryIndexInfo();
        List<ReportData> reportDataList = queryIndexInfo.findList(dimensionInfoBean);
        // The check runs before the control snapshot and before any amounts are added.
        check(balanceQueryDetailInfo, dimensionInfoBean, reportDataList);
        //快照一次控制维度 只读
        balanceQueryDetailInfo.setControlDimensionInfoBean(dimensionInfoBean.copy());
        //非精确方案只取主报表数据
        addReportDataListAndUpdateAvailableAmt(balanceQueryDetailInfo, mainReportData(reportDataList));
      }
      return balanceQueryDetailInfoList;
    }
    // Accurate branch: the period is replaced only when no bill detail was matched.
    for (BalanceQueryDetailInfo balanceQueryDetailInfo : balanceQueryDetailInfoList) {
      if (balanceQueryDetailInfo.hasControlStrategy()) continue;
      DimensionInfoBean dimensionInfoBean = balanceQueryDetailInfo.getDimensionInfoBean();
      ControlExecuteParam controlExecuteParam = balanceQueryDetailInfo.getControlExecuteParam();
      if (! controlExecuteParam.matchedDetail()) {
        //用报表期间替换期间维度值
        FundPlanSystem system = controlContext.getSystem(balanceQueryDetailInfo.getSystemId());
        Dimension periodDim = dimensionInfoCacheManager.getDimension(system, DimensionType.PERIOD);
        dimensionInfoBean.replaceValueIfContains(periodDim.getId(), balanceQueryDetailInfo.getReportPeriodId());
      }
      QueryIndexInfo<Long, ReportData> queryIndexInfo = balanceQueryDetailInfo.getQueryIndexInfo();
      List<ReportData> reportDataList = queryIndexInfo.findList(dimensionInfoBean);
      // The control bean is a separate copy, so the detail-dimension values added to it further
      // down do not change the bean used for the lookup.
      DimensionInfoBean controlDimensionInfoBean = dimensionInfoBean.copy();
      balanceQueryDetailInfo.setControlDimensionInfoBean(controlDimensionInfoBean);
      // Without a matched detail, every found record is added and no check is done.
      if (!controlExecuteParam.matchedDetail()) {
        //未匹配到明细，取所有的报表数据，更新可用余额即可
        addReportDataListAndUpdateAvailableAmt(balanceQueryDetailInfo, reportDataList);
        continue;
      }
      check(balanceQueryDetailInfo, dimensionInfoBean, reportDataList);
      // Maps a report data id to the ids of the detail dimensions that record matched.
      BitMap<Long, Long> detailDimBitMap = controlExecuteParam.getDetailDimBitMap();
      //取一个匹配最多明细维度维度的报表数据
      ReportData reportData = reportDataList.stream().max(Comparator.comparing(rd -> detailDimBitMap.getKeys(rd.getId()).size()))
              .get();
      // The record matching the most detail dimensions sets the target set. For example, A has
      // {d1,d2}, B has {d1} and C has {d1,d2}; the target is {d1,d2}.
      Set<Long> detailDimIds = detailDimBitMap.getKeys(reportData.getId());
      List<ReportData> dataList = new ArrayList<>(16);
      boolean flag = true;
      for (ReportData rd : reportDataList) {
        Set<Long> keys  = detailDimBitMap.getKeys(rd.getId());
        // Equal size plus containsAll means the same set. In the example above, A and C are kept
        // and B is dropped.
        if (keys.size() != detailDimIds.size()) continue;
        if (detailDimIds.containsAll(keys)) {
          dataList.add(rd);
          // Only the first kept record contributes its detail-dimension values to the control
          // bean.
          if (flag) {
            Map<Long, Object> detailDimValueMap = DimensionInfoHelper.getDetailDimValueMap(rd, keys);
            detailDimValueMap.forEach(controlDimensionInfoBean::addDimensionInfo);
            flag = false;
          }
        }
      }
      addReportDataListAndUpdateAvailableAmt(balanceQueryDetailInfo, dataList);
    }
    return balanceQueryDetailInfoList;
  }
}
