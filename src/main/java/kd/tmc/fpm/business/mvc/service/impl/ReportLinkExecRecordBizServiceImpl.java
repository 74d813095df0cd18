/*
 * Answers linked queries on fund plan report data and on the execution logs stored in
 * fpm_executeplan. loadLimitRecords builds a per-dimension filter from the request (subjects,
 * periods, orgs, currencies, companies, settlement types, custom dimensions), runs the report data
 * query and turns the non-empty results into limit records in the requested amount unit. The
 * execution log queries work in two steps: the before* methods return only distinct keys (bill id
 * plus report data id, or execute plan id), and the load* methods can then be narrowed to the keys
 * passed back as lastPage ids. loadExecRecords merges rows per bill and report data id, applying
 * the pre-occupation counting rules of groupByBizBillAndEntryId, and attaches control trace info
 * for each merged bill.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.PlanExecuteStatus;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlTraceInfo;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.ExecDetailRecordVO;
import kd.tmc.fpm.business.domain.model.report.ExecRecordDTO;
import kd.tmc.fpm.business.domain.model.report.ExecRecordVO;
import kd.tmc.fpm.business.domain.model.report.LimitRecordDTO;
import kd.tmc.fpm.business.domain.model.report.LinkExecRecordParamDTO;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.service.IControlTraceService;
import kd.tmc.fpm.business.mvc.service.IReportLinkExecRecordBizService;
import kd.tmc.fpm.business.service.sumreport.service.ISummaryConfigService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.enums.ExecutePlanOpTypeEnum;
import kd.tmc.fpm.common.enums.ExecuteStatusEnum;
import kd.tmc.fpm.common.helper.FpmGlobalConfigHelper;
import kd.tmc.fpm.common.utils.AmountUtil;
import kd.tmc.fpm.common.utils.NumberUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

public class ReportLinkExecRecordBizServiceImpl implements IReportLinkExecRecordBizService {

  /**
   * Collaborating services are fetched from the service factory once per instance: the dimension
   * repository supplies the plan system, the query service reads report cells, the trace service
   * supplies linked bills and the summary config service resolves org hierarchies.
   */
  private final IDimensionRepository dimRepo = FpmServiceFactory.getBizService(IDimensionRepository.class);
  private final IReportDataQueryService iReportDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);
  private final IControlTraceService iControlTraceService = FpmServiceFactory.getBizService(IControlTraceService.class);

  private final ISummaryConfigService iSummaryConfigService = FpmServiceFactory.getBizService(ISummaryConfigService.class);

  /**
   * Upper bound for the configured query batch size; any larger configured value is cut down to
   * this.
   */
  private static final int LIMIT_RECORD_MAX_SIZE = 10000;
  /**
   * Batch size used when the global config key lsinglesize is not set.
   */
  private static final int LIMIT_RECORD_SINGLE_SIZE = 1000;


  @Override
  public FpmOperateResult<List<LimitRecordDTO>> loadLimitRecords(LinkExecRecordParamDTO queryParam) {
    // The system's main dimension list decides which dimensions can appear in the query filter and
    // in what order.
    FundPlanSystem fundPlanSystem = dimRepo.loadSystem(queryParam.getBodySystemId());
    // dimIdList and dimValList are parallel lists, so entry i of the values belongs to dimension
    // i; every branch below adds to both lists together. A dimension that is never added is left
    // unfiltered.
    List<Dimension> dimIdList = new ArrayList<>(fundPlanSystem.getMainDimList().size());
    List<List<Object>> dimValList = new ArrayList<>(fundPlanSystem.getMainDimList().size());
    for (Dimension dimension : fundPlanSystem.getMainDimList()) {
      if (DimensionType.SUBJECTS == dimension.getDimType()) {
        dimIdList.add(dimension);
        // The subject dimension is always filtered. With subject ids, the selected non-leaf
        // subjects are widened to their leaf descendants and the selected ids are kept too;
        // without them, every member of the subject dimension is used.
        List<Long> subjectMemberList = CollectionUtils.isNotEmpty(queryParam.getSubjectIds()) ?
            new ArrayList<>(getAllLeafMemberIdsIfContains(dimension, new HashSet<>(queryParam.getSubjectIds()))) : listDimAllMemberId(dimension);
        FlowType flowType = FlowType.getByNumber(queryParam.getFlow());
        // For NONLIMIT the subject list is used as it is. For any other flow type, only members of
        // the list whose AccountMember flow type equals the requested one are kept; the cast
        // requires every member of this dimension to be an AccountMember.
        List<Object> memberList = flowType == FlowType.NONLIMIT ? new ArrayList<>(subjectMemberList) :
            dimension.getAllDimMemberList().stream().filter(member -> subjectMemberList.contains(member.getId()))
            .map(o -> (AccountMember) o).filter(account -> account.getFlowType() == flowType).map(DimMember::getId).collect(Collectors.toList());
        dimValList.add(memberList);
      } else if (DimensionType.PERIOD == dimension.getDimType() && CollectionUtils.isNotEmpty(queryParam.getPeriodIds())) {
        dimIdList.add(dimension);
        // The requested report type id must match one of the system's report period types, since
        // get() on an empty Optional throws NoSuchElementException.
        ReportPeriodType reportPeriodType = fundPlanSystem.getReportTypeList().stream().filter(type -> type.getReportPeriodId().compareTo(queryParam.getReportTypeId()) == 0).findAny().get();
        List<Object> periodIds;
        // When the report type has a detail period type, the requested ids act as parents: the
        // filter keeps members of this report type whose period type is the detail type and whose
        // parent is requested. For example, requesting parent 10, whose detail-type children are
        // 11 and 12, gives [11, 12].
        if (Objects.nonNull(reportPeriodType.getDetailPeriodType())) {
          periodIds = dimension.getAllDimMemberList().stream().map(PeriodMember.class::cast)
                .filter(periodMember -> Objects.equals(periodMember.getPeriodTypeId(), reportPeriodType.getReportPeriodId()))
                .filter(periodMember -> periodMember.getPeriodType() == reportPeriodType.getDetailPeriodType())
                .filter(periodMember -> queryParam.getPeriodIds().contains(periodMember.getParentId()))
                .map(DimMember::getId).collect(Collectors.toList());
        } else {
          // Without a detail period type the requested period ids are used directly, copied into a
          // List of Object to fit dimValList.
          periodIds = queryParam.getPeriodIds().stream().map(item -> item).collect(Collectors.toList());
        }
        dimValList.add(periodIds);
      } else if (DimensionType.ORG == dimension.getDimType() && CollectionUtils.isNotEmpty(queryParam.getOrgIds())) {
        dimIdList.add(dimension);
        // Org ids are widened to leaf orgs, using the summary parameter config hierarchy when one
        // exists and the dimension tree otherwise.
        dimValList.add(new ArrayList(loadAllLeafOrgIdsIfContains(queryParam, dimension, new HashSet<>(queryParam.getOrgIds()))));
      } else if (DimensionType.CURRENCY == dimension.getDimType() && CollectionUtils.isNotEmpty(queryParam.getCurrencyIds())) {
        dimIdList.add(dimension);
        dimValList.add(queryParam.getCurrencyIds().stream().map(item -> item).collect(Collectors.toList()));
      } else if(DimensionType.COMPANY == dimension.getDimType() && CollectionUtils.isNotEmpty(queryParam.getCompanyIds())){
          dimIdList.add(dimension);
          dimValList.add(new ArrayList(queryParam.getCompanyIds()));
      }
      // This check and the custom dimension check stand outside the else-if chain above, so they
      // are tested for every dimension.
      if(DimensionType.SETTLEMENT_TYPE == dimension.getDimType() && CollectionUtils.isNotEmpty(queryParam.getSettlementMethodIds())) {
        dimIdList.add(dimension);
        dimValList.add(new ArrayList(queryParam.getSettlementMethodIds()));
      }
      // Custom dimension members are looked up by dimension id; a dimension with no entry, or with
      // an empty list, is not added and so stays unfiltered.
      if(DimensionType.CUSTOM == dimension.getDimType() && MapUtils.isNotEmpty(queryParam.getCustomDimension())) {
        List<Long> members = queryParam.getCustomDimension().get(dimension.getId());
        if(CollectionUtils.isNotEmpty(members)) {
          dimIdList.add(dimension);
          dimValList.add(members.stream().map(item -> item).collect(Collectors.toList()));
        }
      }
    }
    // 组装查询对象
    ReportDataQueryObject queryObject = new ReportDataQueryObject();
    queryObject.setDimIdList(dimIdList);
    queryObject.setDimValList(dimValList);
    queryObject.setReportPeriodIds(queryParam.getPeriodIds());
    // Marks the query with the source label openApi for the query service.
    queryObject.setResource("openApi");
    // FIXED scope queries the main table, DETAIL scope asks for detail data, and the scope itself
    // is also passed as the template type.
    queryObject.setMainTable(TemplateType.FIXED == queryParam.getPlanQueryScope());
    queryObject.setTemplateType(queryParam.getPlanQueryScope());
    queryObject.setQueryDetail(TemplateType.DETAIL == queryParam.getPlanQueryScope());
    // 默认每批次1000条
    Optional<Object> singleSizeOpt = Optional.ofNullable(FpmGlobalConfigHelper.loadConfig("lsinglesize"));
    // The configured value is read through toString and Integer.parseInt, so a non-numeric setting
    // throws NumberFormatException; a missing setting gives 1000.
    int singleSize = singleSizeOpt.map(o -> Integer.parseInt(o.toString())).orElse(LIMIT_RECORD_SINGLE_SIZE);
    // Caps the batch size, e.g. a configured 50000 becomes 10000 while 500 stays 500.
    singleSize = Math.min(singleSize, LIMIT_RECORD_MAX_SIZE);
    queryObject.setIdTopSize(singleSize);
    List<ReportDataQueryResult> resultList = iReportDataQueryService.queryReportData(queryObject);
    // Rows whose amounts are all zero, and auxiliary rows, are dropped during conversion, so the
    // result can be shorter than resultList.
    List<LimitRecordDTO> limitRecordDTOList = converterToLimitRecordDTO(resultList, queryParam.getAmountUnit());
    return FpmOperateResult.success(limitRecordDTOList);
  }


  @Override
  public FpmOperateResult<List<ExecRecordVO>> beforeLoadExecRecords(LinkExecRecordParamDTO queryParam) {
    // Path to the report data id on the hold entry rows of an execution plan; filtering and
    // selecting on it produces one row per matching hold entry.
    String entryReportDataIdProp = String.join(".", "hold_entryentity", "hold_reportdataid");
    // Keeps only successful, undeleted execution logs of this body system that have a hold entry
    // pointing at one of the requested report data ids.
    QFilter qFilter = new QFilter(entryReportDataIdProp, "in", queryParam.getReportDataIds())
        .and("executeoperatorstatus", "=", PlanExecuteStatus.SUCCESSFUL.getValue())
        .and("bodysys", "=", queryParam.getBodySystemId())
        .and("deleteflag", "=", "0");
    // The same two fields serve as the selected fields and as the sort order.
    String groupByFields = String.join(",", "bizbillid", entryReportDataIdProp);
    DataSet originalDataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
            "fpm_executeplan", groupByFields, qFilter.toArray(), groupByFields);
    // 分组去除重复记录，减少数据量
    try(DataSet groupByDataSet = originalDataSet.groupBy(new String[]{"bizbillid", entryReportDataIdProp}).finish()) {
      List<ExecRecordVO> execRecordVOList = new LinkedList<>();
      while (groupByDataSet.hasNext()) {
        Row rowData = groupByDataSet.next();
        ExecRecordVO execRecordVO = new ExecRecordVO();
        execRecordVO.setBizBillId(rowData.getLong("bizbillid"));
        execRecordVO.setReportDataId(rowData.getLong(entryReportDataIdProp));
        execRecordVOList.add(execRecordVO);
      }
      return FpmOperateResult.success(execRecordVOList);
    }
  }

  @Override
  public FpmOperateResult<List<ExecRecordVO>> loadExecRecords(LinkExecRecordParamDTO queryParam) {
    String entryReportDataIdProp = String.join(".", "hold_entryentity", "hold_reportdataid");
    QFilter qFilter = new QFilter(entryReportDataIdProp, "in", queryParam.getReportDataIds())
        .and("executeoperatorstatus", "=", PlanExecuteStatus.SUCCESSFUL.getValue())
        .and("bodysys", "=", queryParam.getBodySystemId())
        .and("deleteflag", "=", "0");
    // Narrows to one page only when both lastPage lists are non-empty. The two in-conditions are
    // independent, so any listed bill paired with any listed report data id matches; the merge
    // below then keys on that pair.
    if (CollectionUtils.isNotEmpty(queryParam.getLastPageBizBillIds()) && CollectionUtils.isNotEmpty(queryParam.getLastPageReportDataIds())) {
      qFilter.and(entryReportDataIdProp, "in", queryParam.getLastPageReportDataIds())
            .and("bizbillid", "in", queryParam.getLastPageBizBillIds());
    }
    // Base log fields plus the hold entry report data id and hold entry id, so each row is one
    // hold entry of one log.
    Set<String> execPlanPropertySet = getExecPlanSumPropertySet();
    // Rows come sorted by bill, report data id and then log id; sumExecRecordByBizBill depends on
    // this id order to take the execute date of the last log.
    String orderByFields = String.join(",", "bizbillid", entryReportDataIdProp, "id");
    List<ExecRecordDTO> execRecordDTOList;
    try(DataSet execPlanDataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
            "fpm_executeplan", String.join(",", execPlanPropertySet), qFilter.toArray(), orderByFields)) {
      // Conversion runs inside the try block because the DataSet is read as it is iterated and is
      // closed when the block ends.
      execRecordDTOList = convert(execPlanDataSet, queryParam.getAmountUnit());
    }
    return FpmOperateResult.success(sumExecRecordByBizBill(execRecordDTOList));
  }

  @Override
  public FpmOperateResult<List<ExecDetailRecordVO>> beforeLoadExecDetailRecords(LinkExecRecordParamDTO queryParam) {
    String entryReportDataIdProp = String.join(".", "hold_entryentity", "hold_reportdataid");
    // Same conditions as beforeLoadExecRecords, but the keys returned are execute plan ids.
    QFilter qFilter = new QFilter("bodysys", "=", queryParam.getBodySystemId())
        .and("executeoperatorstatus", "=", ExecuteStatusEnum.SUCCESSFUL.getValue())
        .and("deleteflag", "=", "0")
        .and(entryReportDataIdProp, "in", queryParam.getReportDataIds());
    String orderByFields = String.join(",", entryReportDataIdProp, "id");
    // Selecting only the id still joins the hold entries, so a log with several matching entries
    // gives several identical rows; the groupBy below removes them.
    DataSet execPlanDataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
            "fpm_executeplan", "id", qFilter.toArray(), orderByFields);
    // 分组去除重复记录，减少数据量
    try(DataSet groupByDataSet = execPlanDataSet.groupBy(new String[]{"id"}).finish()) {
      List<ExecDetailRecordVO> execDetailRecordVOList = new LinkedList<>();
      while (groupByDataSet.hasNext()) {
        Row rowData = groupByDataSet.next();
        ExecDetailRecordVO execDetailRecordVO = new ExecDetailRecordVO();
        execDetailRecordVO.setExecutePlanId(rowData.getLong("id"));
        execDetailRecordVOList.add(execDetailRecordVO);
      }
      return FpmOperateResult.success(execDetailRecordVOList);
    }
  }

  @Override
  public FpmOperateResult<List<ExecDetailRecordVO>> loadExecDetailRecords(LinkExecRecordParamDTO queryParam) {
    // Only the id list restricts this query; the status, system and deletion conditions used by
    // beforeLoadExecDetailRecords are not repeated here.
    QFilter qFilter = new QFilter("id", "in", queryParam.getLastPageExecutePlanIds());
    Set<String> execPlanPropertySet = getExecPlanDetailPropertySet();
    String orderByFields = String.join(",", "id");
    try (DataSet execPlanDataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
            "fpm_executeplan", String.join(",", execPlanPropertySet), qFilter.toArray(), orderByFields)) {
      // One detail record per row, in id order, with amounts converted to the requested unit.
      return FpmOperateResult.success(convertToExecDetailRecordDTO(execPlanDataSet, queryParam.getAmountUnit()));
    }
  }

  /**
   * Turns each query result into a limit record. Amounts are converted from the result's own unit
   * to the target unit, and the limit currency is found through the currency member's sourceid.
   */
  private List<LimitRecordDTO> converterToLimitRecordDTO(List<ReportDataQueryResult> resultList, AmountUnit targetAmountUnit) {
    List<LimitRecordDTO> result = new ArrayList<>(resultList.size());
    AmountUnitEnum targetAmountUnitEnum = AmountUnitEnum.get(targetAmountUnit.getNumber());
    // Cache from currency member id to its sourceid, so fpm_member is loaded once for each
    // distinct currency member instead of once per row.
    Map<Long, Long> currencyIdMap = new HashMap<>(4, 1.0f);
    for (ReportDataQueryResult reportDataQueryResult : resultList) {
      // A result is skipped when all six amounts are zero or when it is flagged as auxiliary
      // information.
      if ((NumberUtils.equalsZero(reportDataQueryResult.getPlanAmt())
          && NumberUtils.equalsZero(reportDataQueryResult.getActAmt())
          && NumberUtils.equalsZero(reportDataQueryResult.getLockAmt())
          && NumberUtils.equalsZero(reportDataQueryResult.getApplyPlanAmt())
          && NumberUtils.equalsZero(reportDataQueryResult.getOriginalPlanAmt())
          && NumberUtils.equalsZero(reportDataQueryResult.getOffsetAmt()))
          || reportDataQueryResult.isAuxiliaryInfo()) {
        continue;
      }
      LimitRecordDTO recordDTO = new LimitRecordDTO();
      recordDTO.setId(reportDataQueryResult.getId());
      // The record carries the stored version plus one, e.g. stored version 3 is returned as 4.
      recordDTO.setVersion(reportDataQueryResult.getVersion().intValue() + 1);
      recordDTO.setDimList(reportDataQueryResult.getDimList());
      recordDTO.setDimValList(reportDataQueryResult.getDimValList());
      // Every result must include a period dimension, since get() throws when none is found; the
      // record takes that dimension's id as its report period id.
      TemplateDim templateDim = reportDataQueryResult.getDimList().stream()
          .filter(item -> item.getDimType() == DimensionType.PERIOD).findFirst().get();
      recordDTO.setReportPeriodId(templateDim.getId());
      recordDTO.setReportId(reportDataQueryResult.getReportId());
      recordDTO.setMainTable(reportDataQueryResult.isMainTable());
      recordDTO.setOffsetAmt(reportDataQueryResult.getOffsetAmt());
      recordDTO.setRow(reportDataQueryResult.getRow());
      recordDTO.setCol(reportDataQueryResult.getCol());
      // The source unit is read per result, so results stored in different units all end up in the
      // single target unit.
      AmountUnitEnum sourceAmountUnitEnum = AmountUnitEnum.get(reportDataQueryResult.getAmountUnit().getNumber());
      // 金额单位转换
      recordDTO.setAmountUnit(targetAmountUnit);
      recordDTO.setActAmt(AmountUtil.convert(sourceAmountUnitEnum, targetAmountUnitEnum,
              Optional.ofNullable(reportDataQueryResult.getActAmt()).orElse(BigDecimal.ZERO)));
      recordDTO.setPlanAmt(AmountUtil.convert(sourceAmountUnitEnum, targetAmountUnitEnum,
              Optional.ofNullable(reportDataQueryResult.getPlanAmt()).orElse(BigDecimal.ZERO)));
      recordDTO.setLockAmt(AmountUtil.convert(sourceAmountUnitEnum, targetAmountUnitEnum,
              Optional.ofNullable(reportDataQueryResult.getLockAmt()).orElse(BigDecimal.ZERO)));
      // Usable amount = plan - lock - hold lock - actual - hold actual, taken from the raw values
      // before unit conversion. For example, 100 - 10 - 5 - 20 - 15 = 50. No zero default is
      // applied here, so all five amounts must be non-null.
      BigDecimal useAmt = reportDataQueryResult.getPlanAmt().subtract(reportDataQueryResult.getLockAmt())
          .subtract(reportDataQueryResult.getHoldLockAmt()).subtract(reportDataQueryResult.getActAmt())
          .subtract(reportDataQueryResult.getHoldActAmt());
      recordDTO.setUseAmt(AmountUtil.convert(sourceAmountUnitEnum, targetAmountUnitEnum, useAmt));
      recordDTO.setReportPlanAmt(AmountUtil.convert(sourceAmountUnitEnum, targetAmountUnitEnum,
              Optional.ofNullable(reportDataQueryResult.getReportPlanAmt()).orElse(BigDecimal.ZERO)));
      recordDTO.setOriginalPlanAmt(AmountUtil.convert(sourceAmountUnitEnum, targetAmountUnitEnum,
              Optional.ofNullable(reportDataQueryResult.getApplyPlanAmt()).orElse(BigDecimal.ZERO)));
      recordDTO.putAllMetricVal(reportDataQueryResult.getMetricValMap());
      recordDTO.setRow(reportDataQueryResult.getRow());
      recordDTO.setCol(reportDataQueryResult.getCol());
      // The currency value is looked up in the record's main dimension values; when there is none,
      // the limit currency id is left unset.
      Long currencyDimVal = (Long) DimensionInfoHelper.getMainDimVal(recordDTO.getDimList(), recordDTO.getDimValList(), DimensionType.CURRENCY);
      if (Objects.nonNull(currencyDimVal)) {
        Long limitCurrencyId = currencyIdMap.computeIfAbsent(currencyDimVal, key -> {
          DynamicObject currencyMemberDy = BusinessDataServiceHelper.loadSingle("fpm_member", "sourceid",
              new QFilter[]{new QFilter("id", "=", currencyDimVal)});
          return currencyMemberDy.getLong("sourceid");
        });
        recordDTO.setLimitCurrencyId(limitCurrencyId);
      }
      result.add(recordDTO);
    }
    return result;
  }

  /**
   * Base fpm_executeplan fields shared by the summary and detail queries. A new set is built on
   * each call, so callers can add their own fields without affecting each other.
   */
  private Set<String> getExecPlanPropertySet() {
    Set<String> propertySet = new HashSet<>(16);
    propertySet.add("id");
    propertySet.add("bodysys");
    propertySet.add("bizorg");
    propertySet.add("billbizetype");
    propertySet.add("bizbillcode");
    propertySet.add("bizbillid");
    propertySet.add("entryid");
    propertySet.add("bizbillcurrency");
    propertySet.add("bizbillamount");
    propertySet.add("executedate");
    propertySet.add("planexecuteop");
    propertySet.add("realamt");
    propertySet.add("realamtbase");
    propertySet.add("aclremainamt");
    return propertySet;
  }

  /**
   * Adds the hold entry report data id and hold entry id, which convert reads as report data id
   * and pre-occupy record id.
   */
  private Set<String> getExecPlanSumPropertySet() {
    Set<String> propertySet = getExecPlanPropertySet();
    propertySet.add(String.join(".", "hold_entryentity", "hold_reportdataid"));
    propertySet.add(String.join(".", "hold_entryentity", "id"));
    return propertySet;
  }

  /**
   * Adds the fields needed for detail records; bodysys is already in the base set, and the set
   * ignores the repeat.
   */
  private Set<String> getExecPlanDetailPropertySet() {
    Set<String> execPlanPropertySet = getExecPlanPropertySet();
    execPlanPropertySet.add("billno");
    execPlanPropertySet.add("bodysys");
    execPlanPropertySet.add("executeoperatorstatus");
    execPlanPropertySet.add("exectuefailreason");
    execPlanPropertySet.add("reportorg");
    execPlanPropertySet.add("reporttype");
    execPlanPropertySet.add("subjectmem");
    execPlanPropertySet.add("currencymem");
    execPlanPropertySet.add("rate");
    execPlanPropertySet.add("billstatus");
    execPlanPropertySet.add("creator");
    execPlanPropertySet.add("createtime");
    return execPlanPropertySet;
  }

  /**
   * Maps each summary query row to an ExecRecordDTO. Every stored amount is treated as unit ONE
   * and converted to the target unit, with nulls read as zero.
   */
  private List<ExecRecordDTO> convert(DataSet execPlanDataSet, AmountUnit targetAmountUnit) {
    List<ExecRecordDTO> execRecordDTOList = new ArrayList<>(10);
    AmountUnitEnum targetUnit = AmountUnitEnum.get(targetAmountUnit.getNumber());
    while (execPlanDataSet.hasNext()) {
      Row rowData = execPlanDataSet.next();
      ExecRecordDTO execRecordDTO = new ExecRecordDTO();
      execRecordDTO.setBodySysId(rowData.getLong("bodysys"));
      execRecordDTO.setBizOrg(rowData.getString("bizorg"));
      execRecordDTO.setBillBizType(rowData.getString("billbizetype"));
      execRecordDTO.setBizBillCode(rowData.getString("bizbillcode"));
      execRecordDTO.setBizBillId(rowData.getLong("bizbillid"));
      // 存entryId是字符串，需要兼容没有填字符串的情况
      Long bizBillEntryId = EmptyUtil.isEmpty(rowData.getString("entryid")) ? 0L
              : Long.valueOf(rowData.getString("entryid"));
      execRecordDTO.setBizBillEntryId(bizBillEntryId);
      execRecordDTO.setBizBillCurrencyId(rowData.getLong("bizbillcurrency"));
      execRecordDTO.setBizBillAmt(AmountUtil.convert(AmountUnitEnum.ONE, targetUnit,
              Optional.ofNullable(rowData.getBigDecimal("bizbillamount")).orElse(BigDecimal.ZERO)));
      // 执行时间
      execRecordDTO.setExecuteDate(rowData.getDate("executedate"));
      // 预算操作类型
      execRecordDTO.setPlanExecuteOpType(rowData.getString("planexecuteop"));
      // 预算金额
      execRecordDTO.setRealAmt(AmountUtil.convert(AmountUnitEnum.ONE, targetUnit, Optional.ofNullable(rowData.getBigDecimal("realamt")).orElse(BigDecimal.ZERO)));
      // 累计扣减额
      execRecordDTO.setAclRemainAmt(AmountUtil.convert(AmountUnitEnum.ONE, targetUnit, Optional.ofNullable(rowData.getBigDecimal("aclremainamt")).orElse(BigDecimal.ZERO)));
      // 预算金额本位币
      execRecordDTO.setRealAmtCurrencyId(rowData.getLong("realamtbase"));
      // 报表数据ID
      execRecordDTO.setReportDataId(rowData.getLong(String.join(".", "hold_entryentity", "hold_reportdataid")));
      execRecordDTO.setExecutePlanId(rowData.getLong("id"));
      // The hold entry row id becomes the pre-occupy record id, which groupByBizBillAndEntryId
      // later collects into the hold entry id set.
      execRecordDTO.setPreOccupyRecordId(rowData.getLong(String.join(".", "hold_entryentity", "id")));
      execRecordDTOList.add(execRecordDTO);
    }
    return execRecordDTOList;
  }

  /**
   * Maps each detail query row to one ExecDetailRecordVO, with stored amounts treated as unit ONE
   * and converted to the target unit.
   */
  private List<ExecDetailRecordVO> convertToExecDetailRecordDTO(DataSet execPlanDataSet, AmountUnit targetAmtUnit) {
    List<ExecDetailRecordVO> list = new ArrayList<>(10);
    AmountUnitEnum targetUnit = AmountUnitEnum.get(targetAmtUnit.getNumber());
    while (execPlanDataSet.hasNext()) {
      Row rowData = execPlanDataSet.next();
      ExecDetailRecordVO detailDTO = new ExecDetailRecordVO();
      detailDTO.setExecutePlanId(rowData.getLong("id"));
      detailDTO.setBizOrg(rowData.getString("bizorg"));
      detailDTO.setBillBizType(rowData.getString("billbizetype"));
      detailDTO.setBizBillCode(rowData.getString("bizbillcode"));
      detailDTO.setBizBillId(rowData.getLong("bizbillid"));
      detailDTO.setBizBillCurrencyId(rowData.getLong("bizbillcurrency"));
      detailDTO.setBizBillAmt(AmountUtil.convert(AmountUnitEnum.ONE, targetUnit,
              Optional.ofNullable(rowData.getBigDecimal("bizbillamount")).orElse(BigDecimal.ZERO)));
      detailDTO.setExecuteDate(rowData.getDate("executedate"));
      // The detail record keeps its single operation type both as a one-element list and as a
      // plain value.
      List<String> planExecuteOpList = new ArrayList<>(1);
      planExecuteOpList.add(rowData.getString("planexecuteop"));
      detailDTO.setPlanExecuteOpList(planExecuteOpList);
      // The pre-occupied amount and the real amount are both filled from realamt.
      detailDTO.setPreOccupyAmt(AmountUtil.convert(AmountUnitEnum.ONE, targetUnit,
              Optional.ofNullable(rowData.getBigDecimal("realamt")).orElse(BigDecimal.ZERO)));
      detailDTO.setBillNo(rowData.getString("billno"));
      detailDTO.setBillId(rowData.getLong("bizbillid"));
      detailDTO.setPlanExecuteOp(rowData.getString("planexecuteop"));
      detailDTO.setBodySysId(rowData.getLong("bodysys"));
      detailDTO.setExecOpStatus(rowData.getString("executeoperatorstatus"));
      detailDTO.setExecFailReason(rowData.getString("exectuefailreason"));
      detailDTO.setReportOrgId(rowData.getLong("reportorg"));
      detailDTO.setReportTypeId(rowData.getLong("reporttype"));
      detailDTO.setSubjectMemId(rowData.getLong("subjectmem"));
      detailDTO.setCurrencyMemId(rowData.getLong("currencymem"));
      detailDTO.setRate(rowData.getBigDecimal("rate"));
      detailDTO.setRealAmt(AmountUtil.convert(AmountUnitEnum.ONE, targetUnit,
              Optional.ofNullable(rowData.getBigDecimal("realamt")).orElse(BigDecimal.ZERO)));
      detailDTO.setRealAmtCurrencyId(rowData.getLong("realamtbase"));
      detailDTO.setBillStatus(rowData.getString("billstatus"));
      detailDTO.setCreatorId(rowData.getLong("creator"));
      detailDTO.setCreateTime(rowData.getDate("createtime"));
      list.add(detailDTO);
    }
    return list;
  }

  /**
   * 按照单据ID+报表数据ID合并，单据日期取最后一条执行日志的时间
   * @param execRecordDTOList
   * @return
   */
  private List<ExecRecordVO> sumExecRecordByBizBill(List<ExecRecordDTO> execRecordDTOList) {
    // The group key joins bill id and report data id with '#', e.g. bill 1001 and data 2002 give
    // "1001#2002". Each group list keeps the query's id order, but the map gives no order between
    // groups, so result order is not fixed.
    Map<String, List<ExecRecordDTO>> bizBillIdMap = execRecordDTOList.stream()
            .collect(Collectors.groupingBy(execRecordDTO -> String.join("#",
                    String.valueOf(execRecordDTO.getBizBillId()),
                    String.valueOf(execRecordDTO.getReportDataId()))));
    LinkedList<ExecRecordVO> result = new LinkedList<>();
    for (Map.Entry<String, List<ExecRecordDTO>> sameBillIdEntry : bizBillIdMap.entrySet()) {
      List<ExecRecordDTO> bizBillExecRecordData = sameBillIdEntry.getValue();
      // 执行日志按id顺序排列，取最后一条的执行时间
      Date finalExecDate = bizBillExecRecordData.get(bizBillExecRecordData.size() - 1).getExecuteDate();
      // The first log of the group is the template for the merged record; the amounts and id sets
      // are then added to it entry by entry.
      ExecRecordVO vo = new ExecRecordVO(bizBillExecRecordData.get(0));
      vo.setExecuteDate(finalExecDate);
      // Checked across all entries of the group: when any WRITE log exists, the bill amount is
      // taken from WRITE logs, otherwise from PREEMPTED_WRITE logs.
      boolean existWriteExecRecord = bizBillExecRecordData.stream().anyMatch(record
              -> ExecutePlanOpTypeEnum.WRITE == ExecutePlanOpTypeEnum.get(record.getPlanExecuteOpType()));
      Map<Long, List<ExecRecordDTO>> bizBillEntryIdMap = bizBillExecRecordData.stream().collect(Collectors.groupingBy(ExecRecordDTO::getBizBillEntryId));
      groupByBizBillAndEntryId(vo, bizBillEntryIdMap, existWriteExecRecord);
      // Remaining pre-occupation is the occupied total plus the release total, e.g. 500 plus -200
      // gives 300, so releases reduce it only when stored as negative amounts.
      vo.setRemainPreOccupyAmt(vo.getPreOccupyAmt().add(vo.getPreOccupyReleaseAmt()));
      BillBizInfo billBizInfo = new BillBizInfo();
      billBizInfo.setBillId(vo.getBizBillId());
      billBizInfo.setBillNo(vo.getBizBillCode());
      billBizInfo.setEntityType(vo.getBillBizType());
      // The trace service is called once for each merged group, using the bill id, bill code and
      // bill type of the group's first log.
      List<ControlTraceInfo> controlTraceInfoList = iControlTraceService.getControlTraceInfo(billBizInfo, vo.getBodySysId());
      if (CollectionUtils.isNotEmpty(controlTraceInfoList)) {
        vo.getAssocBizBillInfoList().addAll(controlTraceInfoList);
      }
      result.add(vo);
    }
    return result;
  }

  /**
   * 计算ExecRecordVO对象预算日志操作金额
   * 释放、更新都算在释放金额中
   * @param vo
   * @param op
   * @param addAmt
   */
  private void calVOExecPlanOpAmt(ExecRecordVO vo, ExecutePlanOpTypeEnum op, BigDecimal addAmt) {
    // Routes the amount to a running total by operation type; operation types not listed here add
    // nothing.
    switch (op) {
      case PREEMPTED_WRITE:
        vo.setPreOccupyAmt(vo.getPreOccupyAmt().add(addAmt));
        return;
      case PREEMPTED_RELEASE:
        vo.setPreOccupyReleaseAmt(vo.getPreOccupyReleaseAmt().add(addAmt));
        return;
      case WRITE:
        vo.setWriteAmt(vo.getWriteAmt().add(addAmt));
        return;
      case UPDATE:
      case RELEASE:
        vo.setReleaseAmt(vo.getReleaseAmt().add(addAmt));
        return;
      default:
        return;
    }
  }

  /**
   * 是否需要计算VO对象单据金额
   * @param vo
   * @param op
   * @return
   */
  private boolean calVOBizBillAmt(ExecRecordVO vo, ExecutePlanOpTypeEnum op,
                                  BigDecimal bizBillAmt, boolean existWriteExecRecord) {
    // Only write-type operations can supply the bill amount; the return value tells the caller
    // whether an amount was added.
    if (!(op == ExecutePlanOpTypeEnum.PREEMPTED_WRITE || op == ExecutePlanOpTypeEnum.WRITE)) {
      return false;
    }
    // Without any WRITE log in the group, the pre-occupying write carries the bill amount; once a
    // WRITE log exists, only WRITE rows do, so the amount is never counted from both.
    if (!existWriteExecRecord && op == ExecutePlanOpTypeEnum.PREEMPTED_WRITE) {
      vo.setBizBillAmt(vo.getBizBillAmt().add(bizBillAmt));
      return true;
    }
    if (existWriteExecRecord && op == ExecutePlanOpTypeEnum.WRITE) {
      vo.setBizBillAmt(vo.getBizBillAmt().add(bizBillAmt));
      return true;
    }
    return false;
  }

  /**
   * 预算日志操作类型是否需要合并
   * @param vo
   * @param op
   */
  private void mergeExecPlanOpType(ExecRecordVO vo, ExecutePlanOpTypeEnum op) {
    // Only write-type operations are listed, each at most once, e.g. logs PREEMPTED_WRITE,
    // PREEMPTED_WRITE, WRITE give [PREEMPTED_WRITE, WRITE].
    if (!(op == ExecutePlanOpTypeEnum.PREEMPTED_WRITE || op == ExecutePlanOpTypeEnum.WRITE)) {
      return;
    }
    if (vo.getPlanExecuteOpList().contains(op.getValue())) {
      return;
    }
    vo.getPlanExecuteOpList().add(op.getValue());
  }

  /**
   * Returns the selected ids plus all leaf descendants of the selected non-leaf members. For
   * example, selecting {A, D}, where A has leaves B and C, gives {A, B, C, D}. Selected ids that
   * are not members of the dimension are still returned.
   */
  private Set<Long> getAllLeafMemberIdsIfContains(Dimension dimension, Set<Long> selectedMemberIds) {
    List<DimMember> selectedMemberList = dimension.getAllDimMemberList().stream()
            .filter(dimMember -> selectedMemberIds.contains(dimMember.getId()))
            .collect(Collectors.toList());
    Set<Long> allLeafMemberIdSet = selectedMemberList.stream().filter(dimMember -> !dimMember.isLeaf())
            .map(DimMember::getAllChildMember)
            .flatMap(Collection::stream).filter(DimMember::isLeaf)
            .map(DimMember::getId).collect(Collectors.toSet());
    allLeafMemberIdSet.addAll(selectedMemberIds);
    return allLeafMemberIdSet;
  }

  /**
   * Every member of the dimension, leaf or not.
   */
  private List<Long> listDimAllMemberId(Dimension dimension) {
    return dimension.getAllDimMemberList().stream()
            .map(DimMember::getId).collect(Collectors.toList());
  }

  /**
   * Adds each bill entry's logs into the merged record. Non-pre-occupy operations are always
   * counted, while repeated pre-occupy writes and releases are cut down to the last ones according
   * to the counts taken first.
   */
  private void groupByBizBillAndEntryId(ExecRecordVO vo, Map<Long, List<ExecRecordDTO>> bizBillEntryIdMap, boolean existWriteExecRecord) {
    for (Map.Entry<Long, List<ExecRecordDTO>> sameEntryIdEntry : bizBillEntryIdMap.entrySet()) {
      List<ExecRecordDTO> bizBillEntryExecRecordData = sameEntryIdEntry.getValue();
      // Every entry id is recorded, including 0 for logs without an entry id, even when all of its
      // rows are skipped below.
      vo.getBizBillEntryIdSet().add(sameEntryIdEntry.getKey());
      // The first pass counts the pre-occupying writes and releases of this entry; other operation
      // types do not change these counts.
      int preemptedWriteRecordSize = 0;
      int preemptedReleaseRecordSize = 0;
      for (ExecRecordDTO execRecordDTO : bizBillEntryExecRecordData) {
        ExecutePlanOpTypeEnum execPlanOpType = ExecutePlanOpTypeEnum.get(execRecordDTO.getPlanExecuteOpType());
        if (!ExecutePlanOpTypeEnum.isPreemptedExecuteOp(execPlanOpType)) {
          continue;
        }
        preemptedWriteRecordSize = execPlanOpType == ExecutePlanOpTypeEnum.PREEMPTED_WRITE
                ? preemptedWriteRecordSize + 1 : preemptedWriteRecordSize;
        preemptedReleaseRecordSize = execPlanOpType == ExecutePlanOpTypeEnum.PREEMPTED_RELEASE
                ? preemptedReleaseRecordSize + 1 : preemptedReleaseRecordSize;
      }
      // The balance decides the rule. If writes and releases differ, only the last write counts
      // and no release does. If they are equal, including both zero, the last write and the last
      // release both count.
      boolean preemptedRecordExistDiff = (preemptedWriteRecordSize - preemptedReleaseRecordSize) != 0;
      boolean sameEntryBizBillAmtCalFlag = false;
      for (ExecRecordDTO execRecordDTO : bizBillEntryExecRecordData) {
        ExecutePlanOpTypeEnum execPlanOpType = ExecutePlanOpTypeEnum.get(execRecordDTO.getPlanExecuteOpType());
        if (ExecutePlanOpTypeEnum.isPreemptedExecuteOp(execPlanOpType)) {
          // The counts are decremented before the checks, so from here on they mean how many rows
          // of that type follow the current one; 0 marks the last one.
          preemptedWriteRecordSize = execPlanOpType == ExecutePlanOpTypeEnum.PREEMPTED_WRITE
                  ? preemptedWriteRecordSize - 1 : preemptedWriteRecordSize;
          preemptedReleaseRecordSize = execPlanOpType == ExecutePlanOpTypeEnum.PREEMPTED_RELEASE
                  ? preemptedReleaseRecordSize - 1 : preemptedReleaseRecordSize;
          // 多个相同预占日志尽量只统计最后一条
          if ((preemptedRecordExistDiff && execPlanOpType == ExecutePlanOpTypeEnum.PREEMPTED_WRITE && preemptedWriteRecordSize > 0)
                  || preemptedRecordExistDiff && execPlanOpType == ExecutePlanOpTypeEnum.PREEMPTED_RELEASE) {
            continue;
          }
          int preemptedRecordSize = execPlanOpType == ExecutePlanOpTypeEnum.PREEMPTED_WRITE
                  ? preemptedWriteRecordSize : preemptedReleaseRecordSize;
          // Example with equal counts: write, release, write, release gives 2 and 2. The first
          // pair still has 1 left each and is skipped, and the last write and release are counted.
          if (!preemptedRecordExistDiff && preemptedRecordSize > 0) {
            continue;
          }
        }
        calVOExecPlanOpAmt(vo, execPlanOpType, execRecordDTO.getRealAmt());
        if (execPlanOpType == ExecutePlanOpTypeEnum.WRITE) {
          // The accumulated deducted amount is summed from WRITE logs only.
          vo.setAclRemainAmt(vo.getAclRemainAmt().add(execRecordDTO.getAclRemainAmt()));
        }
        // Once one row of the entry has supplied the bill amount, the flag stops later rows of the
        // same entry from adding it again.
        if (!sameEntryBizBillAmtCalFlag) {
          sameEntryBizBillAmtCalFlag = calVOBizBillAmt(vo, execPlanOpType, execRecordDTO.getBizBillAmt(), existWriteExecRecord);
        }
        mergeExecPlanOpType(vo, execPlanOpType);
        // Only rows that were counted add their execute plan id and hold entry id, so skipped
        // pre-occupy logs are left out of both sets.
        Collections.addAll(vo.getExecutePlanIdSet(), execRecordDTO.getExecutePlanId());
        Collections.addAll(vo.getHoldEntryIdSet(), execRecordDTO.getPreOccupyRecordId());
      }
    }
  }

  /**
   * Uses the summary config of the given report when a report id is present; otherwise it uses the
   * newest enabled config for the body system and report type.
   */
  private Set<Long> loadAllLeafOrgIdsIfContains(LinkExecRecordParamDTO queryParam, Dimension orgDimension, Set<Long> parentOrgIdSet) {
    SumPlanParamConfig sumPlanParamConfig = Objects.isNull(queryParam.getReportId()) ?
            iSummaryConfigService.getNewestEnableSummaryParamConfig(queryParam.getBodySystemId(), queryParam.getReportTypeId())
            : iSummaryConfigService.getSummaryParamConfig(queryParam.getReportId());
    // Without a config, the org dimension tree is used for the expansion instead.
    if (Objects.isNull(sumPlanParamConfig)) {
      return getAllLeafMemberIdsIfContains(orgDimension, parentOrgIdSet);
    }
    // Requested orgs that have children in the config are widened to the descendants that have no
    // children themselves; requested orgs without children add nothing here.
    Set<Long> allLeafMemberIdSet = sumPlanParamConfig.getConfigInfoList().stream()
            // 确定哪些传入的ID是非叶子节点
            .filter(item -> parentOrgIdSet.contains(item.getOrgMemberId()))
            .filter(item -> org.apache.commons.collections4.CollectionUtils.isNotEmpty(item.getChildren()))
            // 获取所有子节点ID
            .map(SumPlanParamConfigInfo::getAllChildren)
            .flatMap(Collection::stream)
            // 获取子节点中叶子节点ID
            .filter(item -> org.apache.commons.collections4.CollectionUtils.isEmpty(item.getChildren()))
            .map(SumPlanParamConfigInfo::getOrgMemberId)
            .collect(Collectors.toSet());
    // The requested ids are always kept as well, e.g. requesting {P}, where P's config children
    // are leaves L1 and L2, gives {P, L1, L2}.
    allLeafMemberIdSet.addAll(parentOrgIdSet);
    return allLeafMemberIdSet;
  }
}
