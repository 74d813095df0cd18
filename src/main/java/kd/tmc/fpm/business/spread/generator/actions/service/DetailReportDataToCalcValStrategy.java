/*
 * Fills the cells of a detail-report calc model from the report's data records. A transfer first
 * rebuilds two lookup indexes: one over auxiliary-info records and one over ordinary records. It
 * then walks each non-summary row of calc cells, with non-data cells before data cells. Dimension
 * cells copy values from the row's first record, remark cells read auxiliary values, and data
 * cells look up their record by dimension info and take an amount chosen by reference type or
 * metric. After all cells are filled, base-data cells get display text and the model's detail
 * group map is initialised.
 */
package kd.tmc.fpm.business.spread.generator.actions.service;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AuxiliaryFieldsUseType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateReferencePosType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.WarpBean;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.template.AuxiliaryField;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.provider.ReportBaseDataProvider;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.FlowEnum;
import kd.tmc.fpm.common.enums.SpecialColorEnum;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Stateful per transfer: the two index fields are replaced by generateIndex on every call, so one
 * instance should not run transfers concurrently.
 */
public class DetailReportDataToCalcValStrategy implements IReportDataToCalcValStrategy {

    /**
     * May be null; then a metric column keeps the record's plan amount unless a reference type
     * applies.
     */
    private ReportDataGetValService getValService;

    /**
     * Supplies the auxiliary fields and dimensions read by the constructor, and is passed to the
     * index builders.
     */
    private FundPlanSystem system;

    /**
     * Keyed by auxiliary field id; on duplicate ids the first field is kept.
     */
    private Map<Long, AuxiliaryField> auxiliaryFieldMap;

    /**
     * Index over auxiliary-info records only, keyed by random UUID strings; used by remark cells.
     */
    private QueryIndexInfo<String, ReportData> auxiliaryInfoQueryIndex;

    /**
     * Index over records that are not auxiliary info, queried with a cell's trimmed dimension
     * info.
     */
    private QueryIndexInfo<Long, ReportData> queryIndexInfo;

    /**
     * Dimension lookup by id used by filterEmpty; on duplicate ids the first dimension wins.
     */
    private Map<Long, Dimension> dimensionMap;



    /**
     * Both maps are built once here with Collectors.toMap, so they reflect the system's lists at
     * construction time.
     */
    public DetailReportDataToCalcValStrategy(FundPlanSystem system, ReportDataGetValService getValService) {
        this.getValService = getValService;
        this.system = system;
        auxiliaryFieldMap = system.getAuxiliaryFieldList().stream().collect(Collectors.toMap(AuxiliaryField::getId, v -> v, (k1, k2) -> k1));
        dimensionMap = system.getDimList().stream().collect(Collectors.toMap(Dimension::getId, Function.identity(), (a, b) -> a));
    }

    /**
     * 生成索引
     * @param report
     */
    private void  generateIndex(ReportDataSource report) {
        // Each record is wrapped with a fresh UUID key and its dimension info without virtual
        // dimensions, so records with identical dimensions still get distinct keys.
        List<WarpBean<String, ReportData>> warpBeanList = report.getReportDataList().stream().map(item -> {
            DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBeanByFilter(item, rd -> !rd.getDimType().isVirtualDim());
            return new WarpBean<String, ReportData>(UUID.randomUUID().toString(), dimensionInfoBean, item);
        }).collect(Collectors.toList());
        // The two filter predicates are complementary, so each record lands in exactly one of the
        // two indexes.
        auxiliaryInfoQueryIndex = QueryIndexInfoMapGenerator.build(warpBeanList, this.system, ReportData::isAuxiliaryInfo);
        queryIndexInfo = QueryIndexInfoMapGenerator.buildReportDataIndex(report.getReportDataList(), this.system, rd -> !rd.isAuxiliaryInfo());
    }


    @Override
    public void transfer(ReportDataSource report, ReportCalcModel reportCalcModel) {
        // Must run first: the data-cell lookup and dealRemarkCell read the index fields it sets.
        generateIndex(report);
        // Values of the page dimensions; only records whose dimension values contain all of them
        // are used. An empty page list keeps every record, since containsAll of an empty list is
        // true.
        List<Object> pageIDList = reportCalcModel.getPageDimValList().stream().map(ReportCalcVal::getValue).collect(Collectors.toList());
        // Grouped by row number so each calc row finds its own records.
        Map<Integer, List<ReportData>> rowAndRDMap = report.getReportDataList().stream().filter(o -> o.getDimValList().containsAll(pageIDList)).collect(Collectors.groupingBy(ReportData::getRow));
        List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList();
        // Metric column headers by column; Collectors.toMap has no merge function here, so two
        // metric headers on one column throw IllegalStateException.
        Map<Integer, Object> colAndMetricMap = colDimValList.stream().filter(ReportCalcVal::isMetric).collect(Collectors.toMap(ReportCalcVal::getCol, ReportCalcVal::getValue));
        // Only reference headers spanning a single column are mapped; if two share a column, the
        // later one wins.
        Map<Integer, Object> colAndMReferenceMap = colDimValList.stream().filter(item -> item.isReferenceCell() && item.getColSpan() == 1)
                .collect(Collectors.toMap(ReportCalcVal::getCol, ReportCalcVal::getValue, (o1, o2) -> o2));
        List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
        // Summary cells are excluded, so this method never changes their values.
        Map<Integer, List<ReportCalcVal>> dataValRowMap = dataValList.stream().filter(item->!item.isSummary()).collect(Collectors.groupingBy(ReportCalcVal::getRow));
        Iterator<Map.Entry<Integer, List<ReportCalcVal>>> rowIterator = dataValRowMap.entrySet().iterator();
        while (rowIterator.hasNext()) {
            Map.Entry<Integer, List<ReportCalcVal>> next = rowIterator.next();
            Integer currRow = next.getKey();
            List<ReportCalcVal> rowReportCalcValList = next.getValue();
            List<ReportData> rowReportDataList = rowAndRDMap.get(currRow);
            // Rows with no page-matching record are left untouched.
            if(CollectionUtils.isEmpty(rowReportDataList))
                continue;
            // Sorting on isDataCell puts false before true, so dimension and remark cells of a row
            // are filled before its amount cells.
            List<ReportCalcVal> sortRowReportCalcValList = rowReportCalcValList.stream().sorted(Comparator.comparing(ReportCalcVal::isDataCell)).collect(Collectors.toList());
            for (ReportCalcVal reportCalcVal : sortRowReportCalcValList) {
                int currCol = reportCalcVal.getCol();
                ReportData currRowFirstRD = rowReportDataList.get(0);
                if (reportCalcVal.isDataCell()) {
                    // Dimension info for this cell's coordinates, trimmed in place by filterEmpty
                    // before the index query.
                    DimensionInfoBean currDimInfo = reportCalcModel.getDimensionInfo(currCol, currRow);
                    filterEmpty(currDimInfo);
                    List<ReportData> list = queryIndexInfo.findList(currDimInfo);
                    if(EmptyUtil.isEmpty(list)) {
                        continue;
                    }
                    // The index can return records from other rows with the same dimension key;
                    // keeping only this cell's row picks its own record.
                    List<ReportData> targetRDList = list.stream().filter(rd->rd.getRow() == reportCalcVal.getRow()).collect(Collectors.toList());
                    if (CollectionUtils.isEmpty(targetRDList)) {
                        continue;
                    }
                    // Two records at the same row and dimensions are rejected with a business
                    // exception instead of picking one.
                    if(targetRDList.size() > 1) {
                        throw new KDBizException(ResManager.loadKDString("明细表同一行列存在重复数据。", "DetailReportDataToCalcValStrategy_0", "tmc-fpm-business", new Object[0]));
                    }
                    ReportData targetReportData = targetRDList.get(0);
                    if (targetReportData != null) {
                        // Plan amount is the default. For example, with plan 100, actual 30 and
                        // locked 20: ACTMAT gives 30, AVLIABLEBANLANCE gives 100-30-20=50,
                        // BANLANCE gives 70, and other reference types keep 100.
                        BigDecimal amtVal = targetReportData.getPlanAmt();
                        if(reportCalcVal.isReferenceCell()) {
                            Object reference = colAndMReferenceMap.get(reportCalcVal.getCol());
                            TemplateReferencePosType referenceType = TemplateReferencePosType.getByNumber(reference.toString());
                            if (referenceType == TemplateReferencePosType.ACTMAT) {
                                amtVal = targetReportData.getActAmt();
                            } else if (referenceType == TemplateReferencePosType.AVLIABLEBANLANCE) {
                                amtVal = targetReportData.getPlanAmt().subtract(targetReportData.getActAmt()).subtract(targetReportData.getLockAmt());
                            } else if(referenceType == TemplateReferencePosType.BANLANCE) {
                                amtVal = targetReportData.getPlanAmt().subtract(targetReportData.getActAmt());
                            }
                        } else if(getValService != null && colAndMetricMap.containsKey(reportCalcVal.getCol())) {
                            Object metric = colAndMetricMap.get(reportCalcVal.getCol());
                            // valueOf needs the header value's string to equal an enum constant
                            // name, otherwise it throws IllegalArgumentException.
                            TemplateMetricType metricType = TemplateMetricType.valueOf(metric.toString());
                            amtVal = getValService.getVal(targetReportData, metricType);
                            // Only the sum-report service with the original-plan metric also reads
                            // the report plan amount, so the cell is coloured when the two differ.
                            if (getValService instanceof SumReportDataGetValService && metricType == TemplateMetricType.ORIGINALPLANAMT) {
                                BigDecimal val = getValService.getVal(targetReportData, TemplateMetricType.REPORTPLANAMT);
                                if (amtVal.compareTo(val) != 0) {
                                    // 原预算金额与报表预算金额不一致时高亮显示
                                    reportCalcVal.setSpecialColor(SpecialColorEnum.APPROVED_COLOR);
                                }
                            }
                        } else if (getValService instanceof ReportDataSmartValVerService) {
                            // The smart-value service is called with a null metric type.
                            amtVal = getValService.getVal(targetReportData, null);
                        }

                        reportCalcVal.setValue(amtVal);
                        //  审定表sumplan 使用 id 集合标识
                        if (report instanceof SumPlanReport) {
                            reportCalcVal.setDataId(targetReportData.getSourceIdList());
                        } else {
                            reportCalcVal.setDataId(targetReportData.getId());
                        }
                        reportCalcVal.setSourceIdList(targetReportData.getSourceIdList());
                        // A null amount displays as an empty string.
                        reportCalcVal.setDisplayVal(amtVal == null ? "" : amtVal.toString());
                    }
                    // The cell is marked as an amount data cell, and a value type is created if it
                    // had none.
                    ReportValueType valueType = reportCalcVal.getValueType();
                    valueType = valueType == null ? new ReportValueType() : valueType;
                    valueType.setReportCellType(ReportCellType.AMOUNT);
                    reportCalcVal.setValueType(valueType);
                    reportCalcVal.setDataCell(true);
                } else {
                    // For non-data cells, the row's first record supplies the dimension values.
                    if (currRowFirstRD == null) {
                        continue;
                    }
                    List<TemplateDim> dimList = currRowFirstRD.getDimList();
                    List<Object> dimValList = currRowFirstRD.getDimValList();
                    // A null dimension id becomes 0L, which only matches a template dimension
                    // whose id is 0.
                    Long dimensionId = reportCalcVal.getDimensionId() == null ? 0L : reportCalcVal.getDimensionId();
                    Optional<TemplateDim> dimOptional = dimList.stream().filter(item->item.getDimensionId().equals(dimensionId)).findFirst();
                    // Columns that are not dimensions of the record but are remark cells take
                    // auxiliary text; other unmatched columns are skipped.
                    if(!dimOptional.isPresent() && reportCalcVal.isRemarkCell()) {
                        dealRemarkCell(reportCalcVal, reportCalcModel, report, auxiliaryInfoQueryIndex);
                        continue;
                    } else if(!dimOptional.isPresent()) {
                        continue;
                    }
                    TemplateDim templateDim = dimOptional.get();
                    // dimList and dimValList are parallel, so the dimension's position in one
                    // gives its value in the other.
                    int dimIndex = dimList.indexOf(templateDim);
                    Object data = dimValList.get(dimIndex);
                    reportCalcVal.setValue(data);
                    if(data != null) {
                        reportCalcVal.setDisplayVal(data.toString());
                    }
                    // Adjusts value type and display for counterparty, date, base-data and amount
                    // dimensions.
                    setDetailDimInfoIfNeed(reportCalcVal, currRowFirstRD, templateDim, data);
                }
            }
        }
        // Runs after the loop because it reads the values and value types set above.
        bdDisplayValHandle(reportCalcModel, report.getTemplate());
        reportCalcModel.initDetailReportCalcValGroupMap();
    }



    /**
     * 基础数据的显示值处理
     * @param reportCalcModel
     * @param reportTemplate
     */
    private void bdDisplayValHandle(ReportCalcModel reportCalcModel, ReportTemplate reportTemplate){
        // The provider serves base-data lookups for just this one model.
        ReportBaseDataProvider reportBaseDataProvider = new ReportBaseDataProvider(Collections.singletonList(reportCalcModel));
        // Columns whose header display type is NUMBER show the base data's number instead of its
        // name.
        Set<Integer> numberColSet = reportCalcModel.getColDimValList().stream().filter(c -> c.getDisplayType() == DisplayTypeEnum.NUMBER)
                .map(ReportCalcVal::getCol)
                .collect(Collectors.toSet());
        for (ReportCalcVal reportCalcVal : reportCalcModel.getDataValList()) {
            ReportValueType valueType = reportCalcVal.getValueType();
            ReportCellType reportCellType = valueType.getReportCellType();
            // Only base-data cells with both a value-type value and a cell value are resolved;
            // that value, as a string, and the cell value are passed to the provider.
            if (ReportCellType.BASE_DATA == reportCellType && valueType.getValue() != null
                    && reportCalcVal.getValue() != null) {
                DynamicObject baseData = reportBaseDataProvider.getBaseData(valueType.getValue().toString(), reportCalcVal.getValue());
                if (baseData != null) {
                    reportCalcVal.setDisplayVal(baseData.getString("name"));
                    if (CollectionUtils.isNotEmpty(numberColSet)
                            && numberColSet.contains(reportCalcVal.getCol())) {
                        reportCalcVal.setDisplayVal(baseData.getString("number"));
                    }
                    // 若是当前单元格是科目维的直接对应的动因值，且需要更新科目属性维的流向，则更新流向并切换文本
                    setSubjectFlowValIfNeed(reportCalcVal, baseData, reportCalcModel, reportTemplate);
                }
            } else if (ReportCellType.MUTI_BASE_DATA == reportCellType) {
                // For multi-base-data cells the value type holds a map from display text to value.
                // The cell shows the key whose value equals the cell value, and with several
                // matches the last one iterated wins.
                Map<String, Object> value = (Map<String, Object>) valueType.getValue();
                Iterator<Map.Entry<String, Object>> iterator = value.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Object> next = iterator.next();
                    if (next.getValue().equals(reportCalcVal.getValue())) {
                        reportCalcVal.setDisplayVal(next.getKey());
                    }
                }
            }
        }
    }


    /**
     * 处理表头结构 remark 的数据 当明细表的列中存在辅助属性显示时和 remark 对应时， 显示辅助属性的历史数据信息
     * @param reportCalcVal
     * @param reportCalcModel
     * @param report
     * @param auxiliaryInfoQueryIndex
     */
    private void dealRemarkCell(ReportCalcVal reportCalcVal, ReportCalcModel reportCalcModel, ReportDataSource report,
                                QueryIndexInfo<String, ReportData> auxiliaryInfoQueryIndex) {
        // Keys from this index are UUID strings that the data map turns back into records.
        ReportDataIndexQueryMap<String> remarkIndexQueryMap = auxiliaryInfoQueryIndex.getIndexQueryMap();
        Map<String, ReportData> remarkDataMap = auxiliaryInfoQueryIndex.getDataMap();
        // Non-remark cells, or a source with no auxiliary records, leave the cell unchanged.
        if (!reportCalcVal.isRemarkCell() || MapUtils.isEmpty(remarkDataMap)) {
            return;
        }

        ReportData reportData = findAuxiliaryValue(reportCalcModel, reportCalcVal, remarkIndexQueryMap, remarkDataMap,
                report);
        if (reportData != null) {
            // The remark text is the record's auxiliary value stored under this cell's dimension
            // id.
            String remark = reportData.getAuxiliaryVal(reportCalcVal.getDimensionId());
            reportCalcVal.setDisplayVal(remark);
            reportCalcVal.setValue(remark);
            // The matched record is moved to this cell's coordinates unless the source is a Report
            // with its init flag set; any other source type is always updated.
            if ((!(report instanceof Report) || !((Report) report).getInitFlag())) {
                reportData.setCol(reportCalcVal.getCol());
                reportData.setRow(reportCalcVal.getRow());
            }
            reportCalcVal.setDataId(reportData.getId());
            ReportValueType valueType = reportCalcVal.getValueType();
            valueType = valueType == null ? new ReportValueType() : valueType;
            // Remark cells become TEXT cells, and a value type is created if absent.
            valueType.setReportCellType(ReportCellType.TEXT);
            reportCalcVal.setValueType(valueType);
        }
    }

    private ReportData findAuxiliaryValue(ReportCalcModel reportCalcModel, ReportCalcVal reportCalcVal,
                                          ReportDataIndexQueryMap<String> remarkIndexQueryMap, Map<String, ReportData> remarkDataMap,
                                          ReportDataSource report) {

        // The cell's full dimension info is queried against the auxiliary index and the keys are
        // mapped back to records.
        DimensionInfoBean dimensionInfoBean = reportCalcModel.getDimensionInfo(reportCalcVal.getCol(),
                reportCalcVal.getRow());
        List<String> list = remarkIndexQueryMap.findList(dimensionInfoBean);
        if(EmptyUtil.isEmpty(list)) {
            return null;
        }
        List<ReportData> reportDataList = list.stream().map(remarkDataMap::get).collect(Collectors.toList());
        ReportData reportData = null;
        Long dimensionId = reportCalcVal.getDimensionId();
        AuxiliaryField auxiliaryField = auxiliaryFieldMap.get(dimensionId);

        //因明细表版本只会取一个版本的数据，此处直接取reportPeriodMemberList第一个期间成员即可
        PeriodMember periodMember = report.getPeriodMemberList().get(0);
        Predicate<ReportData> predicate;
        // For fields used for execution deviation analysis, the report's reference period is
        // preferred when set. This branch casts to Report, so the source must be a Report here.
        if (auxiliaryField != null && auxiliaryField.getUseType() == AuxiliaryFieldsUseType.EXEC_DEVIATION_ANALYSIS) {
            PeriodMember referencePeriodMember = ((Report) report).getReferencePeriodMember();

            if (referencePeriodMember == null) {
                predicate = r -> r.getReportPeriodId().equals(periodMember.getId());
            } else {
                predicate = r -> r.getReportPeriodId().equals(referencePeriodMember.getId());
            }

        } else {
            predicate = r -> r.getReportPeriodId().equals(periodMember.getId());
        }

        // The first record from the chosen period wins; if none matches, null is returned and the
        // remark cell stays unchanged.
        Optional<ReportData> find = reportDataList.stream().filter(predicate).findFirst();
        if (find.isPresent()) {
            reportData = find.get();
        }
        return reportData;
    }


    /**
     * 取传进来的维度信息的主维度列表
     * @param dimensionInfo
     * @param simpleDimList
     * @return
     */
    private DimensionInfoBean getMainDimensionInfoBean(DimensionInfoBean dimensionInfo, List<TemplateDim> simpleDimList) {
        // Keeps, in simpleDimList order, the dimension and member pairs from dimensionInfo for
        // template dimensions that are neither detail nor virtual; template dimensions absent from
        // dimensionInfo are skipped.
        List<Long> dimensionIdList = new LinkedList<>();
        List<Object> memberIdList = new LinkedList<>();
        for (int i = 0; i < simpleDimList.size(); i++) {
            TemplateDim templateDim = simpleDimList.get(i);
            if (!templateDim.isDetailDim() && !templateDim.isViDim()) {
                OptionalInt idxOpt = IntStream.range(0, dimensionInfo.getDimensionIdList().size())
                        .filter(j -> dimensionInfo.getDimensionIdList().get(j).compareTo(templateDim.getDimensionId()) == 0)
                        .findAny();
                if (idxOpt.isPresent()) {
                    dimensionIdList.add(dimensionInfo.getDimensionIdList().get(idxOpt.getAsInt()));
                    memberIdList.add(dimensionInfo.getMemberIdList().get(idxOpt.getAsInt()));
                }
            }
        }
        // A new bean is returned, so the input bean is not modified.
        return new DimensionInfoBean(dimensionIdList, memberIdList);
    }

    /**
     * 若是当前单元格是科目维的直接对应的动因值，且需要更新科目属性维的流向，则更新流向并切换文本
     * @param subjectCalcVal
     * @param subjectBaseData
     * @param reportCalcModel
     * @param reportTemplate 报表模板
     */
    private void setSubjectFlowValIfNeed(ReportCalcVal subjectCalcVal, DynamicObject subjectBaseData,
                                                ReportCalcModel reportCalcModel, ReportTemplate reportTemplate) {
        Long currCalcDimId = subjectCalcVal.getDimensionId();
        // Only acts when the template names a subject dimension needing flow updates and this cell
        // belongs to it.
        Optional<Long> subjectDimIdOpt = ReportHelper.getSubjectDimIdIfNeedUpdateSubjectFlow(reportTemplate);
        if (subjectDimIdOpt.isPresent()  && Objects.equals(subjectDimIdOpt.get(), currCalcDimId)) {
            // The flow cell is taken to be the column immediately right of the subject cell in the
            // same row.
            ReportCalcVal subjectFlowCalcVal = reportCalcModel.getReportCalcVal(subjectCalcVal.getCol()+1, subjectCalcVal.getRow());
            // The base data's flow string is matched against FlowEnum values for the display name
            // and FlowType numbers for the member id; with no match the value becomes null and the
            // display empty.
            Object val = subjectBaseData.getString("flow");
            Optional<String> displayValOpt = Arrays.stream(FlowEnum.values()).filter(flowEnum -> Objects.equals(flowEnum.getValue(), val)).map(FlowEnum::getName).findAny();
            Optional<Long> memberIdOpt = Arrays.stream(FlowType.values()).filter(flowType -> Objects.equals(flowType.getNumber(), val)).map(FlowType::getVirtualId).findAny();
            subjectFlowCalcVal.setValue(memberIdOpt.orElse(null));
            subjectFlowCalcVal.setDisplayVal(displayValOpt.orElse(""));
        }
    }

    /**
     * 设置明细行交易对手和计划日期的value
     * @param reportCalcVal
     * @param reportData
     * @param templateDim
     * @param data
     */
    private void setDetailDimInfoIfNeed(ReportCalcVal reportCalcVal, ReportData reportData, TemplateDim templateDim, Object data) {
        // For a counterparty name cell, the value type's value is set to the counterparty type
        // found in the same record, so both are read together.
        if (DetailDimType.COUNTERPARTY_NAME == templateDim.getDetailDimType()) {
            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dimValList = reportData.getDimValList();
            Optional<TemplateDim> typeDimOptional = dimList.stream().filter(item -> DetailDimType.CONNTERPARTY_TYPE == item.getDetailDimType()).findFirst();
            if(typeDimOptional.isPresent()){
                TemplateDim typeDim = typeDimOptional.get();
                int typeDimIndex = dimList.indexOf(typeDim);
                Object currType = dimValList.get(typeDimIndex);
                reportCalcVal.getValueType().setValue(currType);
            }
            // 如果交易对手维度值为空，直接设置显示值为空
            if ("0".equalsIgnoreCase(reportCalcVal.getDisplayVal())){
                reportCalcVal.setDisplayVal("");
            }
        } else if (DetailDimType.PLAN_DATE == templateDim.getDetailDimType() || data instanceof Date) {
            String dateStr = data == null? null : String.format("%s", ((Date) data).getTime());
            reportCalcVal.setDisplayVal(dateStr);
        } else {
            // For base-data cells, "0" means no member and is shown as empty.
            if (reportCalcVal.getValueType().getReportCellType() == ReportCellType.BASE_DATA) {
                // 如果基础数据维度值为空，直接设置显示值为空
                if ("0".equalsIgnoreCase(reportCalcVal.getDisplayVal())){
                    reportCalcVal.setDisplayVal("");
                }
            } else {
                // For amount cells, numeric text is parsed and anything else becomes zero, e.g.
                // "12.50" gives 12.50 and "abc" gives 0. Value and display are both replaced.
                if (reportCalcVal.getValueType().getReportCellType() == ReportCellType.AMOUNT) {
                    String memStr = data.toString();
                    BigDecimal amount = BigDecimal.ZERO;
                    if(NumberUtils.isNumber(memStr)) {
                        amount = new BigDecimal(memStr);
                    }
                    reportCalcVal.setDisplayVal(amount.toString());
                    reportCalcVal.setValue(amount);
                }
            }
        }
    }

    /**
     * 过滤掉明细维、体系中不存在的维度以及成员为空的维度
     * @param dimensionInfo
     */
    private void filterEmpty(DimensionInfoBean dimensionInfo) {
        // Mutates the bean's two parallel lists in place, so the caller's bean is trimmed.
        List<Long> dimensionIdList = dimensionInfo.getDimensionIdList();
        List<Object> memberIdList = dimensionInfo.getMemberIdList();
        // Iterating from the end keeps the indexes of unvisited entries valid after each removal.
        for (int i = dimensionIdList.size() - 1; i >= 0; i--) {
            Long dimensionId = dimensionIdList.get(i);
            Dimension dimension = dimensionMap.get(dimensionId);
            // Dimensions unknown to the system or of detail type are removed from both lists.
            if (Objects.isNull(dimension) || dimension.getDimType() == DimensionType.DETAILDIM) {
                memberIdList.remove(i);
                dimensionIdList.remove(i);
                continue;
            }
            Object memberId = memberIdList.get(i);
            // Members judged empty by EmptyUtil are also removed, so they do not constrain the
            // index query.
            if (EmptyUtil.isEmpty(memberId)) {
                memberIdList.remove(i);
                dimensionIdList.remove(i);
            }
        }
    }

}
