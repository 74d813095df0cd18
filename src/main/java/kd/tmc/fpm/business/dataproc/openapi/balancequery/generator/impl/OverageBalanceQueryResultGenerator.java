/*
 * Runs after the rest of the chain to flag overdrafts and deduct each bill's executed amount from
 * the shared available amounts. First, the details are grouped by system and entry id, or bill id
 * when there is no entry, keeping one AvailableInfo per key. Those AvailableInfo objects are then
 * regrouped by control dimension info. Each detail whose control dimensions equal those of its
 * key's AvailableInfo is flagged as overage or not. Its amount is then subtracted from every
 * AvailableInfo with the same dimensions, and from those of each parent subject up the tree. The
 * AvailableInfo objects are mutated in place, so a later detail sees the deductions made by
 * earlier ones, and list order affects the result.
 */
package kd.tmc.fpm.business.dataproc.openapi.balancequery.generator.impl;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.openapi.model.AvailableInfo;
import kd.tmc.fpm.business.dataproc.openapi.model.BalanceQueryDetailInfo;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.business.utils.ListHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * <pre>
 *
 * 根据可用额度判断是否透支，并扣减同一控制维度下的可用余额
 *
 * 同一件事件下的科目维度与主维度可用余额的处理
 *  eg 差旅费-人员
 *       差旅费-人员-员工A
 *  需要根据差旅费-人员-员工A的执行金额 更新 父节点可用余额,同理查找父的父
 * </pre>
 *
 */
public class OverageBalanceQueryResultGenerator extends AbstractBalanceQueryResultGenerator {

  /**
   * Built from another generator, whose state the base constructor takes over.
   */
  public OverageBalanceQueryResultGenerator(AbstractBalanceQueryResultGenerator abstractBalanceQueryResultGenerator) {
    super(abstractBalanceQueryResultGenerator);
  }

  @Override
  public List<BalanceQueryDetailInfo> generate() {
    List<BalanceQueryDetailInfo> balanceQueryDetailInfoList = super.generate();
    if (EmptyUtil.isEmpty(balanceQueryDetailInfoList)) {
      return balanceQueryDetailInfoList;
    }
    //1.处理是否可以透支
    BitMap<Long, AvailableInfo> minAvailableBitMap = getMinAvailableBitMap(balanceQueryDetailInfoList);
    Set<AvailableInfo> availableInfos = minAvailableBitMap.values();
    // AvailableInfo objects are grouped by their control dimension bean, so this grouping depends
    // on DimensionInfoBean equality.
    Map<DimensionInfoBean, List<AvailableInfo>> availableDimInfoMap = availableInfos.stream().collect(Collectors.groupingBy(AvailableInfo::getDimensionInfoBean));
    // Pools the indexed report data from every detail and rebuilds one index per system. This lets
    // a parent-subject lookup find records that sit outside a detail's own index. Each group's
    // system is taken from its first record, since the group is keyed by that system id.
    Map<Long, QueryIndexInfo<Object, ReportData>> queryIndexInfoMap = balanceQueryDetailInfoList.stream().map(BalanceQueryDetailInfo::getQueryIndexInfo).filter(Objects::nonNull)
            .map(QueryIndexInfo::getDataMap).filter(Objects::nonNull)
            .map(Map::values).flatMap(Collection::stream)
            .collect(Collectors.groupingBy(ReportData::getSystemId)).entrySet()
            .stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> QueryIndexInfoMapGenerator.buildReportDataIndex(entry.getValue(), controlContext.getSystem(entry.getValue().get(0).getSystemId()))));
    //2.更新父节点可用余额
    for (BalanceQueryDetailInfo balanceQueryDetailInfo : balanceQueryDetailInfoList) {
      Long entryId = getEntryId(balanceQueryDetailInfo);
      Set<Long> keys = ListHelper.asSet(balanceQueryDetailInfo.getSystemId(), entryId);
      // The bitmap was filled from this same list, so a missing key means it was not built for
      // this detail.
      AvailableInfo one = minAvailableBitMap.findOne(keys);
      if (one == null) {
        throw new KDBizException("keys:" + keys + "bitMap is not init");
      }
      DimensionInfoBean dimensionInfoBean = one.getDimensionInfoBean().copy();
      //不相等直接跳过
      if (!Objects.equals(dimensionInfoBean, balanceQueryDetailInfo.getControlDimensionInfoBean())) {
        continue;
      }
      // Negated so that the update adds a negative amount. For example, an executed amount of 300
      // lowers every matching remainder by 300.
      BigDecimal executeActAmount = balanceQueryDetailInfo.getControlExecuteParam().getExecuteActAmount().negate();
      // Overage is judged on the positive amount, before this detail's own deduction is applied.
      balanceQueryDetailInfo.setOverage(one.isOverage(balanceQueryDetailInfo.getControlExecuteParam().getExecuteActAmount()));
      // This list is never null, because its key is equal to the bean of an AvailableInfo that was
      // grouped above.
      List<AvailableInfo> availableInfoList = availableDimInfoMap.get(dimensionInfoBean);
      //只有当控制维度信息相同时，可用额度才相等，同时才需要对同级的可用额度进行扣减
      availableInfoList.forEach(availableInfo -> availableInfo.updateRemainAvailableAmt(executeActAmount));
      //更新父节点科目可用余额
      ControlStrategyDetail controlStrategyDetail = balanceQueryDetailInfo.getControlStrategyDetail();
      // Without a strategy detail there is no subject to climb from, so parent amounts stay
      // unchanged.
      if (Objects.isNull(controlStrategyDetail)) {
        continue;
      }
      Long subjectId = controlStrategyDetail.getSubjectId();
      FundPlanSystem system = controlContext.getSystem(balanceQueryDetailInfo.getSystemId());
      Dimension subjectDim = dimensionInfoCacheManager.getDimension(system, DimensionType.SUBJECTS);
      DimMember dimMember = dimensionInfoCacheManager.getDimMember(subjectDim, subjectId);
      QueryIndexInfo<Object, ReportData> queryIndexInfo = queryIndexInfoMap.get(system.getId());
      // With no pooled index for the system, the parent walk is skipped.
      if (Objects.isNull(queryIndexInfo)) {
        continue;
      }
      // Climbs the subject tree until no parent is left. For a subject C under P under G, it
      // deducts from the AvailableInfo of P and then of G. The continue statements still advance,
      // because the parent is reassigned in the loop condition.
      while (EmptyUtil.isNoEmpty(dimMember = dimMember.getParent())) {
        DimensionInfoBean subjectParentDimensionInfo = getSubjectParentDimensionInfo(balanceQueryDetailInfo, subjectDim, dimMember, queryIndexInfo);
        if (subjectParentDimensionInfo == null) {
          continue;
        }
        List<AvailableInfo> parentAvailableInfoList = availableDimInfoMap.get(subjectParentDimensionInfo);
        if (EmptyUtil.isEmpty(parentAvailableInfoList)) {
          continue;
        }
        parentAvailableInfoList.forEach(availableInfo -> availableInfo.updateRemainAvailableAmt(executeActAmount));
      }
    }
    return balanceQueryDetailInfoList;
  }

  /**
   * Finds the control dimensions a parent subject's amounts are grouped under, or null if the
   * parent has no report data. The query keeps only the system dimensions of the detail's report
   * data, with the subject swapped for the parent. One main record yields that system-only bean.
   * Several candidates are compared, on optional dimensions, against the detail's control
   * dimensions.
   */
  private DimensionInfoBean getSubjectParentDimensionInfo(BalanceQueryDetailInfo balanceQueryDetailInfo, Dimension subjectDim, DimMember dimMember, QueryIndexInfo<Object, ReportData> queryIndexInfo) {
    ReportData reportData = balanceQueryDetailInfo.getControlExecuteParam().getReportData();
    DimensionInfoBean dimensionInfoBeanByFilter = DimensionInfoHelper.getDimensionInfoBeanByFilter(reportData, td -> td.getDimType().isSystemDim());
    dimensionInfoBeanByFilter.replaceValueIfContains(subjectDim.getId(), dimMember.getId());
    List<ReportData> reportDataList = queryIndexInfo.findList(dimensionInfoBeanByFilter);
    //不存在说明没有维护模板
    if (EmptyUtil.isEmpty(reportDataList)) {
      return null;
    }
    List<ReportData> mainReportDataList = mainReportData(reportDataList);
    //只有一个可以直接找模板
    if (mainReportDataList.size() == 1) {
      return dimensionInfoBeanByFilter;
    }
    //未获得主报表
    if (EmptyUtil.isEmpty(mainReportDataList)) {
      mainReportDataList = reportDataList;
    }
    DimensionInfoBean controlDimensionInfoBean = balanceQueryDetailInfo.getControlDimensionInfoBean();
    List<Long> controlDimensionIdList = controlDimensionInfoBean.getDimensionIdList();
    Set<Long> controlDimensionIds = new HashSet<>(controlDimensionIdList);
    // Uses the first candidate's optional dimensions that also appear in the control bean.
    if (mainReportDataList.size() > 1) {
      ReportData rd = mainReportDataList.get(0);
      //加上系统维度有+4 都应该有
      DimensionInfoBean currentOptionalDimInfo = DimensionInfoHelper.getDimensionInfoBeanByFilter(rd, td -> !td.getDimType().isSystemDim() && controlDimensionIds.contains(td.getDimensionId()));
      List<Long> currentDimensionIdList = currentOptionalDimInfo.getDimensionIdList();
      // The +4 counts the system dimensions. For example, with 4 system and 2 optional control
      // dimensions, a candidate that has both optional ones gives 2+4=6, and the child's control
      // bean is reused as is.
      if (currentDimensionIdList.size() + 4 == controlDimensionIdList.size()) {
        return controlDimensionInfoBean;
      }
      // Otherwise a bean is built in control order, with every system dimension and only the
      // optional ones the candidate has. For example, with optional dimensions {A,B} and a
      // candidate having only A, the bean holds the 4 system dimensions and A.
      FundPlanSystem system = controlContext.getSystem(balanceQueryDetailInfo.getSystemId());
      DimensionInfoBean dimensionInfoBean = new DimensionInfoBean();
      List<Object> memberIdList = controlDimensionInfoBean.getMemberIdList();
      for (int i = 0; i < controlDimensionIdList.size(); i++) {
        Dimension dimension = dimensionInfoCacheManager.getDimension(system, controlDimensionIdList.get(i));
        if (dimension.getDimType().isSystemDim()) {
          dimensionInfoBean.addDimensionInfo(dimension.getId(), memberIdList.get(i));
        } else {
          if (currentDimensionIdList.contains(dimension.getId())) {
            dimensionInfoBean.addDimensionInfo(dimension.getId(), memberIdList.get(i));
          }
        }
      }
      return dimensionInfoBean;
    } else {
      // This branch is reached only when no main record exists and exactly one report data was
      // found.
      throw new KDBizException("parent subject" + "：" + dimMember.getParentId() +
              " dimensionInfo large then child subject" + " ：" + dimMember.getId()
              + "reportDataId:" + reportData.getId());
    }
  }

  /**
   * Uses the bill id when the entry id is empty, so header-level bills still get a key.
   */
  private Long getEntryId(BalanceQueryDetailInfo balanceQueryDetailInfo) {
    BillBizInfo billBizInfo = balanceQueryDetailInfo.getControlExecuteParam().getBillBizInfo();
    Long entryId = billBizInfo.getEntryId();
    if (EmptyUtil.isEmpty(entryId)) {
      entryId = billBizInfo.getBillId();
    }
    return entryId;
  }

  /**
   * 按 系统+entry(无entry时取billId) 组装最小可用额度的bitMap，
   * 同一个key下保留最小的可用额度信息
   */
  private BitMap<Long, AvailableInfo> getMinAvailableBitMap(List<BalanceQueryDetailInfo> balanceQueryDetailInfoList) {
    // The first detail for a key creates its AvailableInfo from that detail's control dimensions
    // and available amount. Later details with the same key only update it toward the minimum.
    BitMap<Long, AvailableInfo> availableInfoBitMap = new BitMap<>(balanceQueryDetailInfoList.size());
    for (BalanceQueryDetailInfo balanceQueryDetailInfo : balanceQueryDetailInfoList) {
      //entryId 可能不存在
      Long entryId = getEntryId(balanceQueryDetailInfo);
      Set<Long> keys = ListHelper.asSet(balanceQueryDetailInfo.getSystemId(), entryId);
      AvailableInfo one = availableInfoBitMap.findOne(keys);
      if (one == null) {
        one = new AvailableInfo(balanceQueryDetailInfo.getControlDimensionInfoBean(),entryId, balanceQueryDetailInfo.getAvailableAmt());
        availableInfoBitMap.addValue(keys, one);
      } else {
        one.updateMinAvailableAmt(balanceQueryDetailInfo);
      }
    }
    return availableInfoBitMap;
  }
}
