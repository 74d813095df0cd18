/*
 * Imports spreadsheet sheets into an existing fund-plan report and saves the result.
 * importReportBatch loads the report and its dimension system, then builds calculation models
 * through an import executor. Each sheet is paired with one calculation model: the first sheet
 * when the template has no page dimensions, otherwise the model whose page-dimension values match
 * the members read from the sheet. Each sheet is then validated by checkSheet and converted by
 * convertToReport through a single ImportDataContext that every sheet reuses. Only after all
 * sheets are converted does one transaction recalculate the report, rebuild it, check amounts,
 * roll a sub-table into its parent and save.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.dataproc.save.IReportDataSaveService;
import kd.tmc.fpm.business.dataproc.save.ReportDataSaveService;
import kd.tmc.fpm.business.domain.enums.ImportDataTypeEnum;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.ImportDataContext;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportFormHeader;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.service.IReportImportDataService;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.service.IReportImportDataBizService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.ReportDataProcessExecutorFactory;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.business.utils.POIHelper;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * 计划编制导入实现
 *
 */
public class ReportImportDataBizServiceImpl implements IReportImportDataBizService {


    private static final Log logger = LogFactory.getLog(ReportImportDataBizServiceImpl.class);

    private IReportRepository reportRepository;

    private IDimensionRepository dimensionRepository;

    private IReportImportDataService reportImportDataService;

    private IReportDataSaveService dataSaveService;

    private IReportService reportService;

    private IReportDataQueryService dataQueryService;

    /**
     * Resolves every collaborator once per instance; the save service is constructed directly
     * while the rest come from FpmServiceFactory.
     */
    public ReportImportDataBizServiceImpl() {
        reportRepository = FpmServiceFactory.getBizService(IReportRepository.class);
        reportImportDataService = FpmServiceFactory.getBizService(IReportImportDataService.class);
        dimensionRepository = FpmServiceFactory.getBizService(IDimensionRepository.class);
        dataSaveService = new ReportDataSaveService();
        reportService = FpmServiceFactory.getBizService(IReportService.class);
        dataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);
    }


    /**
     * Sheets are only read and converted into the in-memory report here, and nothing is saved
     * until the transaction at the end. Any validation or matching error therefore aborts the
     * batch before any write. Without page dimensions, sheetList must hold at least one sheet and
     * only its first sheet is imported. The executor must produce at least one calculation model.
     */
    @Override
    public void importReportBatch(long reportId, List<Sheet> sheetList) {
        ImportDataContext context = new ImportDataContext();
        Report report = reportRepository.loadReportWithAllDimension(reportId);
        // Fixed templates are split into sub-models before the model is built and merged back
        // inside the transaction before calculation, so the split and the merge must stay paired.
        if (report.getTemplate().getTemplateType() == TemplateType.FIXED) {
            //拆分子模型
            MetricValueUtils.splitMetric(report);
        }
        FundPlanSystem system = dimensionRepository.loadSystem(report.getSystemId());

        context.setReport(report);
        context.setSystem(system);

        //明细表 科目+审批流编码在模型中处理
        TemplateInfoHelper.addSubjectFlowColIfDetailTemplateNeed(report.getTemplate(), system);

        // The executor fills reportModel in place; its calculation models give the row, column and
        // cell positions used for validation and conversion.
        IReportDataProcessExecutor executor = ReportDataProcessExecutorFactory.getReportDataExecutorOfImport(system, report);
        ReportModel reportModel = new ReportModel();
        try {
            executor.executeAction(reportModel);
        } catch (Exception e) {
            logger.error("计划编制导入-构建reportModel异常", e);
            // The executor's exception is serialized to JSON with fastjson and used as the message
            // of the business exception.
            throw new KDBizException(JSONObject.toJSONString(e));
        }
        //针对页面维度处理
        if (CollectionUtils.isEmpty(report.getTemplate().getPageDimList())) { // 非页面维度
            // Any sheets after the first are ignored in this branch.
            context.setSheet(sheetList.get(0));
            context.setReportCalcModel(reportModel.getReportCalcModelList().get(0));
            importData(context);

        } else { // 页面维度sheet页和reportCalcModel的页签匹配
            // Keys are unordered sets, so the order of page dimensions on a sheet does not matter.
            // Two models with equal value sets leave only the later one in the map.
            Map<Set<Object>, ReportCalcModel> reportCalcModelMap = new HashMap<>(8);
            for (ReportCalcModel reportCalcModel : reportModel.getReportCalcModelList()) {
                // findReportCalcModel builds its lookup set from DimMember ids, so a sheet matches
                // a model only when these values are equal to those ids.
                Set<Object> key = reportCalcModel.getPageDimValList().stream().map(ReportCalcVal::getValue).collect(Collectors.toSet());
                reportCalcModelMap.put(key, reportCalcModel);
            }
            for (Sheet sheet : sheetList) {
                // An unmatched sheet throws here, stopping the loop before conversion of that
                // sheet and before the transaction starts.
                ReportCalcModel reportCalcModel = findReportCalcModel(system, report, sheet, reportCalcModelMap);
                context.setSheet(sheet);
                context.setReportCalcModel(reportCalcModel);
                try {
                    importData(context);
                } catch (Exception e) {
                    logger.error("导入失败", e);
                    // Only the message of the failure is kept; the full exception goes to the log.
                    throw new KDBizException(e.getMessage());
                }
            }
        }

        // **注意** 触发子表汇总
        // 注意顺序，必须先计算
        try (TXHandle tx = TX.required()) {
            // Any failure in these steps marks the transaction for rollback and rethrows it as a
            // business exception carrying the JSON form of the error. The steps run in order:
            // merge, calculate, rebuild tree and data, check amounts, roll up to parent, then
            // save.
            try {
                //对数据做合并拆分处理操作
                if (report.getTemplate().getTemplateType() == TemplateType.FIXED) {
                    //拆分的子模型，合并成一个模型
                    MetricValueUtils.mergeMetric(report);
                }
                reportService.calculateReport(report, system);
                report.rebuildTree(system);
                reportService.reBuildReportData(report, system);
                ReportHelper.checkReportDataAmt(report);
                // For a sub-table this also saves the parent report's data, and it runs inside
                // this same transaction block.
                sumDataToParent(report, system);
                // The init flag is set just before saving, so the saved report carries it.
                report.setInitFlag(Boolean.TRUE);
                dataSaveService.saveReportData(report);
            } catch (Exception e) {
                logger.error("保存reportData失败");
                tx.markRollback();
                throw new KDBizException(JSONObject.toJSONString(e));

            }
        }

    }


    /**
     * Validation runs first, so a sheet that fails checkSheet is never converted. For detail
     * templates it also stores the data column range, column height, base data set and valid lines
     * on the context.
     */
    private void importData(ImportDataContext context) {
        checkSheet(context);
        doImportData(context);
    }

    private void doImportData(ImportDataContext context) {
        // Joins the page-dimension display values only for the log line; the result is empty when
        // the model has no page dimensions.
        String pageDimName = context.getReportCalcModel().getPageDimValList().stream().map(ReportCalcVal::getDisplayVal).collect(Collectors.joining(","));
        logger.info(String.format("开始导入页签数据：Sheet名称:[%s], 报表:[%s,%s], 页面维:[%s]", context.getSheet().getSheetName(),
                context.getReport().getName(), context.getReport().getNumber(), pageDimName));
        // Conversion reads the sheet and calculation model currently set on the shared context.
        reportImportDataService.convertToReport(context);
        logger.info(String.format("导入页签数据完成：Sheet名称:[%s]", context.getSheet().getSheetName()));
    }

    /**
     * Each column and row header cell must match its model display value. Every non-enterable data
     * cell must be locked. Detail templates also get a per-line required-field check. The first
     * mismatch throws.
     */
    private void checkSheet(ImportDataContext context) {

        ReportCalcModel reportCalcModel = context.getReportCalcModel();
        Sheet sheet = context.getSheet();

        List<ReportCalcVal> rowDimValList = reportCalcModel.getRowDimValList();
        List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList();
        List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
        // 核对列维
        for (ReportCalcVal colDimVal : colDimValList) {
            // Column headers that read as null are skipped, and a non-null header is cast to
            // String. Every '*' is removed and both sides are trimmed, so a cell "*Amount "
            // matches the display value "Amount".
            int col = colDimVal.getCol();
            Object cellValue = POIHelper.getCellValue(colDimVal.getRow(), col, sheet);
            if (cellValue == null) {
                continue;
            }
            String cellValueStr = ((String) cellValue).replace("*", "");
            String displayVal = colDimVal.getDisplayVal().trim();
            if (!displayVal.equals(cellValueStr.trim())) {
                logger.info(String.format("当前列维信息与单元格比对校验失败，列维名称；[%s]，单元格名称：[%s]，当前sheet页：[%s]，行：[%s]，列：[%s]",
                        displayVal,
                        cellValueStr.trim(),
                        sheet.getSheetName(),
                        colDimVal.getRow(),
                        col
                ));
                throw new KDBizException(
                        String.format(ResManager.loadKDString("当前工作表【sheet页：%1$s】内的行列维、页面维信息及维度成员数量与该编报期间下系统已有的计划编制单据的表不一致，无法导入数据，请确认。", "ReportImportDataBizServiceImpl_0", "tmc-fpm-business",
                                new Object[0]), sheet.getSheetName()));
            }
        }
        // 核对行维
        rowDimValList.forEach(rowDimVal -> {
            // Row headers are compared by toString after trimming, with no '*' removal. A null
            // cell is skipped, as it is for columns.
            Object cellValue = POIHelper.getCellValue(rowDimVal.getRow(), rowDimVal.getCol(), sheet);
            if (cellValue != null) {
                String displayVal = rowDimVal.getDisplayVal().trim();
                if (!displayVal.equals((cellValue.toString()).trim())) {
                    logger.info(String.format("当前行维信息与单元格比对校验失败，行维名称；[%s]，单元格名称：[%s]，当前sheet页：[%s]，行：[%s]，列：[%s]",
                            displayVal,
                            cellValue,
                            sheet.getSheetName(),
                            rowDimVal.getRow(),
                            rowDimVal.getCol()
                    ));
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("当前工作表【sheet页：%1$s】内的行列维、页面维信息及维度成员数量与该编报期间下系统已有的计划编制单据的表不一致，无法导入数据，请确认。", "ReportImportDataBizServiceImpl_1", "tmc-fpm-business",
                                    new Object[0]), sheet.getSheetName()));
                }
            }
        });

        //校验不可录入项：其单元格必须为锁定状态
        dataValList.stream().filter(c -> !c.isEnable()).forEach(dataVal -> {
            CellStyle cellStyle = POIHelper.getCellStyle(dataVal.getRow(), dataVal.getCol(), sheet);
            if (!cellStyle.getLocked()) {
                throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s，第%2$s行，存在非手工录入项的计划科目节点，导入数据失败。", "ReportImportDataBizServiceImpl_2", "tmc-fpm-business", new Object[0]), sheet.getSheetName(), dataVal.getRow()));
            }
        });

        //明细表非空校验
        Report report = context.getReport();
        // The detail check also fills the context fields that conversion of a detail sheet can
        // read.
        if (report.getTemplate().getTemplateType() == TemplateType.DETAIL) {
            validateDetailReport(context);
        }
    }


    /**
     * 明细表，非空校验。
     *
     * @param context
     */
    private static void validateDetailReport(ImportDataContext context) {
        // Works out the data column range and the header height, validates each non-empty detail
        // line against the must-record columns, and stores the range, height, base data set and
        // line list on the context.
        ReportCalcModel reportCalcModel = context.getReportCalcModel();
        Sheet sheet = context.getSheet();
        List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList();
        List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
        Report report = context.getReport();

        // A value counts toward the range if it has a dimension id or is a data cell. Data values
        // at columns 2, 3 and 5 give a range of (2, 5). If none qualify, the range stays (99, -1)
        // and no column header passes the filter below.
        int rangeFrom = 99;
        int rangeTo = -1;
        for (ReportCalcVal reportCalcVal : dataValList) {
            if (reportCalcVal.getDimensionId() != null || reportCalcVal.isDataCell()) {
                rangeFrom = Math.min(rangeFrom, reportCalcVal.getCol());
                rangeTo = Math.max(rangeTo, reportCalcVal.getCol());
            }
        }
        Tuple<Integer, Integer> range = new Tuple<>(rangeFrom, rangeTo);
        context.setDataColRange(range);

        List<ReportCalcVal> validColDimValList = colDimValList.stream().filter(v -> v.getCol() >= range.item1 && v.getCol() <= range.item2).collect(Collectors.toList());

        // minRow is the top header row inside the range, or 0 when there is none. The must-record
        // map keeps only headers on that row with display type MUSTRECORD, keyed by column, with
        // the first entry kept on a duplicate column.
        Integer minRow = validColDimValList.stream().min(Comparator.comparing(ReportCalcVal::getRow)).map(ReportCalcVal::getRow).orElse(0);
        //如果存在明细表必填项row和colMap,则说明该模板内包含必填项,那么需要对导入的数据进行校验
        Map<Integer, ReportCalcVal> mustRecordColMap = validColDimValList.stream().filter(c -> c.getRow() == minRow)
                .filter(colDim -> colDim.getDisplayType() != null && colDim.getDisplayType() == DisplayTypeEnum.MUSTRECORD)
                .collect(Collectors.toMap(ReportCalcVal::getCol, Function.identity(), (k1, k2) -> k1));

        // Returns the largest row among column headers that have a dimension name. Sorting before
        // max does not change the returned row value, and the result is 0 when none have a name.
        int colHeight = calcColHeight(validColDimValList);
        context.setColHeight(colHeight);
        // This is a row count, not an index: headers on rows 0 to 2 give 3.
        int modelColHeight = validColDimValList.stream().max(Comparator.comparing(ReportCalcVal::getRow)).map(o -> o.getRow() + 1).orElse(0);
        int totalRow = report.getTemplate().getTotalRow();

        // Keeps the dimension ids that have more than one distinct single-column BD_NAME or
        // BD_NUMBER header within the range. A dimension with both a name column and a number
        // column is included; one with only one of them is not.
        Set<Long> baseDataSet = validColDimValList
                .stream().filter(reportCalcVal -> reportCalcVal.getColSpan() == 1 && Arrays.asList("BD_NAME", "BD_NUMBER").contains(reportCalcVal.getDimensionName()))
                .collect(Collectors.groupingBy(ReportCalcVal::getDimensionId, Collectors.toSet()))
                .entrySet().stream()
                .filter(entry -> entry.getValue().size() > 1)
                .flatMap(entry -> entry.getValue().stream())
                .map(ReportCalcVal::getDimensionId)
                .collect(Collectors.toSet());
        context.setBaseDataSet(baseDataSet);


        // Scans exactly maxLineCount rows starting after the headers and total rows. With a header
        // height of 3, totalRow 1 and maxLineCount 5, zero-based rows 4 to 8 are checked. Rows
        // after that are never read.
        int maxNum = report.getTemplate().getMaxLineCount();
        List<Integer> validLines = new ArrayList<>();
        for (int j = 0; j < maxNum; j++) {
            int rowIdx = modelColHeight + totalRow + j;
            // Blank rows within the data column range are skipped instead of ending the scan, so
            // gaps between lines are allowed. Only non-empty rows are checked and recorded.
            if (!POIHelper.isEmptyRow(sheet, rowIdx, range.item1, range.item2)) {
                validLines.add(rowIdx);
                //进行必填项校验
                for (Map.Entry<Integer, ReportCalcVal> entry : mustRecordColMap.entrySet()) {
                    ReportCalcVal reportCalcVal = entry.getValue();
                    boolean isNull = true;
                    //如果必填项跨列了
                    if (reportCalcVal.getColSpan() > 1) {
                        for (int i = reportCalcVal.getCol(); i < reportCalcVal.getCol() + reportCalcVal.getColSpan(); i++) {
                            Object cellValue = POIHelper.getCellValue(rowIdx, i, sheet);
                            if (cellValue != null && StringUtils.isNotBlank(cellValue.toString())) {
                                isNull = false;
                            }
                        }
                    } else {
                        Object cellValue = POIHelper.getCellValue(rowIdx, reportCalcVal.getCol(), sheet);
                        if (cellValue != null && StringUtils.isNotBlank(cellValue.toString())) {
                            isNull = false;
                        }
                    }
                    if (isNull) {
                        // rowIdx + 1 turns the zero-based index into the row number shown in the
                        // spreadsheet.
                        throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s，第%2$s行“%3$s”字段不可为空。", "ReportImportDataBizServiceImpl_3", "tmc-fpm-business", new Object[0]), sheet.getSheetName(), rowIdx + 1, reportCalcVal.getDisplayVal()));
                    }
                }
            }
        }
        // validLines holds the zero-based indexes of the non-empty rows, in ascending order.
        context.setValidLines(validLines);
    }

    /**
     * Sorting by name in reverse before max does not change the result, because only the row of
     * the maximum is returned.
     */
    private static int calcColHeight(List<ReportCalcVal> validColDimValList) {
        int colHeight = validColDimValList.stream()
                .filter(reportCalcVal -> reportCalcVal.getDimensionName() != null)
                .sorted(Comparator.comparing(ReportCalcVal::getDimensionName).reversed())
                .max(Comparator.comparing(ReportCalcVal::getRow)).map(ReportCalcVal::getRow).orElse(0);
        return colHeight;
    }

    /**
     * Reads each page-dimension cell as a member number and resolves it through a dimension-number
     * plus member-number key to a member id. The resulting id set must equal a model's key.
     * Headers are fetched again for every sheet.
     */
    private ReportCalcModel findReportCalcModel(FundPlanSystem system, Report report, Sheet sheet, Map<Set<Object>, ReportCalcModel> reportCalcModelMap) {

        List<ReportFormHeader> reportFormHeaderList = reportImportDataService.acquireHeader(report, system);

        // 页面维的元数据
        List<ReportFormHeader> pageDimMetadata = reportFormHeaderList.stream()
                .filter(metadata -> metadata.getImportDataTypeEnum() == ImportDataTypeEnum.PAGE_DIM)
                .collect(Collectors.toList());

        //用维度编码+成员编码作为key
        Map<String, DimMember> dimMemberMap = system.getDimList().stream().flatMap(dimension -> dimension.getAllDimMemberList().stream().map(dimMember ->
                new AbstractMap.SimpleEntry<>(
                        getDimensionMemberMapKey(dimension.getNumber(), dimMember.getNumber()), dimMember)))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        //keySet 内的键保证唯一
        Set<Object> keySet = new HashSet<>(pageDimMetadata.size());
        // Cells that are empty or hold an unknown number are only logged and add nothing to
        // keySet. A partial set then fails the exact match below unless some model has that
        // smaller key.
        for (ReportFormHeader metadata : pageDimMetadata) {
            //获取编码对应的单元格值
            Object cellValue = POIHelper.getCellValue(metadata.getRow(), metadata.getCol(), sheet);
            if (cellValue == null) {
                logger.info(String.format("根据编码匹配页面维失败，当前sheet页：[%s]，行：[%s]，列：[%s]，获取到的单元格数据为空", sheet.getSheetName(), metadata.getRow(), metadata.getCol()));
            } else {
                String key = getDimensionMemberMapKey(metadata.getDimensionNumber(), cellValue.toString());
                if (dimMemberMap.containsKey(key)) {
                    DimMember dimMember = dimMemberMap.get(key);
                    keySet.add(dimMember.getId());
                } else {
                    logger.info(String.format("根据编码匹配页面维失败，当前sheet页：[%s]，行：[%s]，列：[%s]，获取到的单元格数据：[%s]", sheet.getSheetName(), metadata.getRow(), metadata.getCol(), cellValue));
                }
            }
        }
        // An empty set throws even if a model has an empty key, and so does any set without an
        // exact equal key in the map.
        if (CollectionUtils.isNotEmpty(keySet) && reportCalcModelMap.containsKey(keySet)) {
            ReportCalcModel reportCalcModel = reportCalcModelMap.get(keySet);
            return reportCalcModel;
        }

        throw new KDBizException(String.format(ResManager.loadKDString("当前工作表sheet页：%1$s，页面维信息与该编报期间下系统已有的计划编制单据的表“%2$s”不一致，无法导入数据，请确认。", "ReportImportDataBizServiceImpl_4", "tmc-fpm-business", new Object[0]), sheet.getSheetName(), report.getNumber()));

    }

    /**
     * With dimension number "ORG" and member number "C01" the key is "ORG_C01". Both parts must
     * come from the same source as the map keys for a lookup to hit.
     */
    private String getDimensionMemberMapKey(String dimensionNumber, String memberNumber) {
        return dimensionNumber + "_" + memberNumber;
    }

    /**
     * 触发子表的汇总到主表
     *
     * @param report 被操作的报表
     * @param system
     */
    private void sumDataToParent(Report report, FundPlanSystem system) {
        // Only sub-tables roll up; for a main table this method does nothing. The parent is loaded
        // with its template, company and period members, which is enough for summation.
        if (!report.getTemplate().isMainTable()) {
            // 查询主表信息
            Long parentReportId = reportRepository.queryParentReportId(report.getId());
            //加载汇总模板，公司，编报期间属性，用于汇总
            ReportNeedPropDTO propDTO = new ReportNeedPropDTO();
            Set<Long> reportIdSet = new TreeSet<>();
            reportIdSet.add(parentReportId);
            propDTO.setNeedTemplate(true);
            propDTO.setNeedCompanyMember(true);
            propDTO.setNeedPeriodMember(true);
            // The id set has one element, so the first loaded report is the parent.
            Report parentReport = reportRepository.loadSimpleReport(reportIdSet, propDTO).get(0);

            // 子数据清空处理
            boolean subDataEmpty = kd.bos.orm.util.CollectionUtils.isEmpty(report.getReportDataList());
            if (subDataEmpty) {
                ReportDataQueryObject queryObject = new ReportDataQueryObject();
                queryObject.setReportIdS(Lists.newArrayList(report.getId()));
                queryObject.setMainTable(false);
                List<ReportDataQueryResult> subReportDataResults = dataQueryService.queryReportData(queryObject);
                if (!kd.bos.orm.util.CollectionUtils.isEmpty(subReportDataResults)) {
                    List<ReportData> subReportDataList = ReportHelper.convert(subReportDataResults);
                    subReportDataList.forEach(ReportData::clearAmt);
                    report.setReportDataList(subReportDataList);
                    logger.info("summarySubData2Main 子表数据清空，清空主表数据");
                }
            }


            // Summation writes into the parent report's data, which is checked and saved next.
            reportService.sumToParent(parentReport, report, system);

            if (subDataEmpty) {
                // 子数据清空处理
                report.setReportDataList(new ArrayList<>(0));
            }

            ReportHelper.checkReportDataAmt(parentReport);
            // Saves only the parent's report data under its system id; the sub-table itself is
            // saved by the caller after this returns.
            dataSaveService.saveReportData(parentReport.getReportDataList(), parentReport.getSystemId());
        }
    }
}
