/*
 * Queries fpm_report data for control purposes and turns each joined main-entry and detail-entry
 * row into a ReportDataQueryResult. queryReportData builds QFilters from the query object and
 * loads the matching reports to find each report's template and body system. It then maps every
 * main entry id to its ReportTemplate and to the detail dimensions of its system. It reads main
 * entries and detail entries as two DataSets, joins them on the main entry id, and hands the
 * joined rows to convert, which fills amounts, version and position fields and delegates dimension
 * values to the main and detail helpers. queryRelationData reuses queryReportData for a report
 * together with its sub reports and its parent.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.converter.ReportPoConverter;
import kd.tmc.fpm.business.mvc.converter.TemplatePOConverter;
import kd.tmc.fpm.business.mvc.repository.impl.DetailPlanFieldsRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.common.helper.FpmHelper;

/**
 * Holds no instance state; the static maps and the logger are filled once by the static
 * initializer when the class loads, before any method can run.
 */
public class ControlDataQueryService implements IControlDataQueryService {

    // 维度字段Map(由fpm_report单据的分录字段翻译而来)
    private final static Map<String, String> MAINDIM_ENTRY_MAPPING_MAP = new HashMap<>();
    /**
     * Maps each DetailDimType number to a "detailentry.<field>" name; dealDimMemberDataOfDetailDim
     * reads these names directly as column names of the joined row, so each value must match a
     * column selected from detailentry.
     */
    private final static Map<String, String> DETAILDIM_ENTRY_MAPPING_MAP = new HashMap<>();
    private final static Map<String, String> TYPE_MAPPING_MAP = new HashMap<>();

    private static Log logger;


    static {
        // 主维度
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.ORG.getNumber(), String.join(".", "maindimentry", "orgmem"));
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.CURRENCY.getNumber(), String.join(".", "maindimentry", "currencymem"));
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.PERIOD.getNumber(), String.join(".", "maindimentry", "periodmem"));
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.SUBJECTS.getNumber(), String.join(".", "maindimentry", "subjectmem"));
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.COMPANY.getNumber(), String.join(".", "maindimentry", "companymem"));
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.SETTLEMENT_TYPE.getNumber(), String.join(".", "maindimentry", "settletypemem"));
        // CUSTOM maps to three comma-joined extension fields instead of one field name, giving
        // "maindimentry.extmem1,maindimentry.extmem2,maindimentry.extmem3".
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.CUSTOM.getNumber(), String.join(",", String.join(".", "maindimentry", "extmem1"), String.join(".", "maindimentry", "extmem2"), String.join(".", "maindimentry", "extmem3")));


        // 明细维度
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.CONNTERPARTY_TYPE.getNumber(), String.join(".", "detailentry", "opusertype"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.COUNTERPARTY_NAME.getNumber(), String.join(".", "detailentry", "opusername"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.BANK_CATE.getNumber(), String.join(".", "detailentry", "bankcate"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.CONTRACT_NO.getNumber(), String.join(".", "detailentry", "contractno"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.CONTRACT_NAME.getNumber(), String.join(".", "detailentry", "contractname"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.PLAN_DATE.getNumber(), String.join(".", "detailentry", "plandate"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.BANK_ACCOUNT.getNumber(), String.join(".", "detailentry", "bankaccount"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.BUSINESS_PARTNER.getNumber(), String.join(".", "detailentry", "businesspartner"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.EXTRA_1.getNumber(), String.join(".", "detailentry", "detailext1"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.EXTRA_2.getNumber(), String.join(".", "detailentry", "detailext2"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.EXTRA_3.getNumber(), String.join(".", "detailentry", "detailext3"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.EXTRA_4.getNumber(), String.join(".", "detailentry", "detailext4"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.EXTRA_5.getNumber(), String.join(".", "detailentry", "detailext5"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.EXTRA_6.getNumber(), String.join(".", "detailentry", "detailext6"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.EXTRA_7.getNumber(), String.join(".", "detailentry", "detailext7"));
        DETAILDIM_ENTRY_MAPPING_MAP.put(DetailDimType.EXTRA_8.getNumber(), String.join(".", "detailentry", "detailext8"));


        // Detail mappings are put second, so for any key present in both maps the detail mapping
        // is the one kept.
        TYPE_MAPPING_MAP.putAll(MAINDIM_ENTRY_MAPPING_MAP);
        TYPE_MAPPING_MAP.putAll(DETAILDIM_ENTRY_MAPPING_MAP);

        // 初始化日志对象
        logger = LogFactory.getLog(ReportDataQueryService.class);
    }


    @Override
    public List<ReportDataQueryResult> queryReportData(ReportDataQueryObject queryObject) {
        // 1.从参数下获取维度和维度值
        List<Dimension> dimList = queryObject.getDimIdList();
        List<List<Object>> dimValList = queryObject.getDimValList();
        // 2.声明过滤条件集合
        List<QFilter> qFilterList = new ArrayList<>(10);
        // 3.将维度，维度值转换为单据的分录字段及分录字段值
        if (!CollectionUtils.isEmpty(dimList) && !CollectionUtils.isEmpty(dimValList)) {
            // Dimensions and values are paired by index: dimValList.get(i) holds the allowed
            // values for dimList.get(i), so dimValList needs at least as many entries as dimList,
            // and each pair becomes one "in" filter.
            for (int i = 0; i < dimList.size(); i++) {
                Dimension templateDim = dimList.get(i);
                // 按照维度类型区分主维、明细维度
                DimensionType dimType = templateDim.getDimType();
                if (DimensionType.DETAILDIM != dimType) {
                    // 主维
                    String propName = ReportHelper.TYPE_MAPPING_MAP.get(dimType.getNumber());
                    if (EmptyUtil.isNoEmpty(propName)) {
                        qFilterList.add(new QFilter(String.join(".", "maindimentry", propName), "in", dimValList.get(i)));
                    }
                } else {
                    // 明细维
                    DetailDimType detailDimType = templateDim.getDetailDimType();
                    String propName = ReportHelper.TYPE_MAPPING_MAP.get(detailDimType.getNumber());
                    if (EmptyUtil.isNoEmpty(propName)) {
                        qFilterList.add(new QFilter(String.join(".", "detailentry", propName), "in", dimValList.get(i)));
                    }
                }
            }
        }

        // 4.主维分录IDs
        List<Long> idList = queryObject.getIdList();
        // Each filter from here on is optional: a null value or an empty list adds nothing, so
        // these fields only narrow the query when they are set.
        if (!CollectionUtils.isEmpty(idList)) {
            qFilterList.add(new QFilter(String.join(".", "maindimentry", "id"), "in", idList));
        }

        // 数据版本
        List<Integer> versionList = queryObject.getVersionList();
        if (!CollectionUtils.isEmpty(versionList)) {
            qFilterList.add(new QFilter(String.join(".", "maindimentry", "version"), "in", versionList));
        }

        // 5.封装模板、组织、期间的过滤
        Long templateId = queryObject.getTemplateId();
        // templateId filters on the "templatebak" reference, while orgTemplateId below filters on
        // "template"; the single-id and id-list variants for org and period may both be set and
        // are then both applied.
        if (templateId != null) {
            qFilterList.add(new QFilter(String.join(".", "templatebak", "id"), "=", templateId));
        }

        Long orgTemplateId = queryObject.getOrgTemplateId();
        if (orgTemplateId != null) {
            qFilterList.add(new QFilter(String.join(".", "template", "id"), "=", orgTemplateId));
        }

        Long reportOrgId = queryObject.getReportOrgId();
        if (reportOrgId != null) {
            qFilterList.add(new QFilter(String.join(".", "reportorg", "id"), "=", reportOrgId));
        }

        List<Long> reportOrgIds = queryObject.getReportOrgIds();
        if (!CollectionUtils.isEmpty(reportOrgIds)) {
            qFilterList.add(new QFilter(String.join(".", "reportorg", "id"), "in", reportOrgIds));
        }

        Long reportPeriodId = queryObject.getReportPeriodId();
        if (reportPeriodId != null) {
            qFilterList.add(new QFilter(String.join(".", "reportperiod", "id"), "=", reportPeriodId));
        }

        List<Long> reportPeriodIds = queryObject.getReportPeriodIds();
        if (!CollectionUtils.isEmpty(reportPeriodIds)) {
            qFilterList.add(new QFilter(String.join(".", "reportperiod", "id"), "in", reportPeriodIds));
        }

        ReportPlanType reportPlanType = queryObject.getReportPlanType();
        if (!EmptyUtil.isEmpty(reportPlanType)) {
            qFilterList.add(new QFilter("reportplantype", "=", reportPlanType.getNumber()));
        }

        // 有效标记
        Boolean effectFlag = queryObject.getEffectFlag();
        if (effectFlag != null) {
            // Boolean flags are compared as the strings "1" and "0"; for example, effectFlag true
            // adds maindimentry.effectflag = "1".
            qFilterList.add(new QFilter(String.join(".", "maindimentry", "effectflag"), "=", effectFlag ? "1" : "0"));
        }

        List<Long> reportIdS = queryObject.getReportIdS();
        if (!CollectionUtils.isEmpty(reportIdS)) {
            qFilterList.add(new QFilter("id", "in", reportIdS));
        }
        // 主表标记
        Boolean mainTable = queryObject.getMainTable();
        if (mainTable != null) {
            qFilterList.add(new QFilter(String.join(".", "maindimentry", "maintable"), "=", mainTable ? "1" : "0"));
        }
        // 6.查询单据,构建<reportId, templateId>的Map 和 <reportId, bodySysId>
        DynamicObject[] simpleInfoArr = TmcDataServiceHelper.load("fpm_report", String.join(",", "id", "template", "bodysys"), qFilterList.toArray(new QFilter[0]));
        // Both maps are keyed by report id, and the template and body system ids are read through
        // the loaded reference fields.
        Map<Long, Long> reportIdAndTemplateMap = Arrays.stream(simpleInfoArr).collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getLong("template.id")));
        Map<Long, Long> reportIdAndBodySysMap = Arrays.stream(simpleInfoArr).collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getLong("bodysys.id")));
        // 7.根据模板ID取模板详细数据,构建<templateId, ReportTemplate>
        DynamicObject[] templateArr = TmcDataServiceHelper.load(reportIdAndTemplateMap.values().toArray(), MetadataServiceHelper.getDataEntityType("fpm_template"));
        Map<Long, ReportTemplate> templateMap = new HashMap<>(templateArr.length);
        for (DynamicObject templateObj : templateArr) {
            ReportTemplate reportTemplate = TemplatePOConverter.convertToTemplate(templateObj);
            templateMap.put(reportTemplate.getId(), reportTemplate);
        }
        // 7.1.计划明细
        Map<Long, List<Dimension>> planDetailMap = new DetailPlanFieldsRepository().getDetailDimensionGroupBySystemId(new HashSet<>(reportIdAndBodySysMap.values()));
        // 8.构建<mainEntryId, ReportTemplate> 和 <mainEntryId, 明细维度>
        // 8.1.主分录字段组装,动态字段集合
        Map<String, Set<String>> entryPropMap = FpmHelper.getEntryPropertyS("fpm_report", Arrays.asList("maindimentry", "detailentry"));
        Set<String> entryPropertySet = entryPropMap.get("maindimentry");
        String idProp = String.join(".", "maindimentry", "id");
        String mainEntryBodySysProp = String.join(".", "maindimentry", "system");
        // The main-entry field set from getEntryPropertyS is extended in place with the entry id,
        // report id and planstatus, so both the join and convert can read them.
        entryPropertySet.add(idProp);
        entryPropertySet.add("id");
        entryPropertySet.add("planstatus");
        String mainEntryFieldS = String.join(",", entryPropertySet);
        // 8.2.主分录取数,构建DataSet
        DataSet mainEntryDataSet = QueryServiceHelper.queryDataSet("report.queryMainData", "fpm_report", mainEntryFieldS, qFilterList.toArray(new QFilter[0]), "");
        // Iterating a DataSet consumes it, so the copy is read to build the id maps while the
        // original stays unread for the join in step 10.
        DataSet copyData = mainEntryDataSet.copy();
        // 8.3.构建<mainEntryId, ReportTemplate> 和 <mainEntryId, 明细维度>
        Map<Long, ReportTemplate> entryIdAndTemplateMap = new HashMap<>(16);
        Map<Long, List<Dimension>> entryIdAndDetailPlanMap = new HashMap<>(16);
        DataSet mainEntryIdDS = copyData.select(new String[]{idProp, "id", mainEntryBodySysProp});
        // For each main entry, the template is resolved in two steps (report id, then template id)
        // and the detail dimensions by the entry's own system field, not the report's bodysys;
        // entries of the same report therefore share one ReportTemplate.
        while (mainEntryIdDS.hasNext()) {
            Row next = mainEntryIdDS.next();
            Long reportId = next.getLong("id");
            Long currTemplateId = reportIdAndTemplateMap.get(reportId);
            entryIdAndTemplateMap.put(next.getLong(idProp), templateMap.get(currTemplateId));
            entryIdAndDetailPlanMap.put(next.getLong(idProp), planDetailMap.get(next.getLong(mainEntryBodySysProp)));
        }
        // 9.明细字段数据 entry读取,构建DataSet
        Set<String> detailEntryPropertySet = entryPropMap.get("detailentry");
        String detailEntryFieldS = String.join(",", detailEntryPropertySet);
        String mainEntryId = String.join(".", "detailentry", "maindimdataid");
        // Detail entries are selected only by maindimdataid being one of the collected main entry
        // ids, so the original filters reach the detail rows only through that id set.
        DataSet detailEntryDataSet = QueryServiceHelper.queryDataSet("report.queryDetailData"
                , "fpm_report", detailEntryFieldS,
                new QFilter[]{new QFilter(mainEntryId, "in", entryIdAndTemplateMap.keySet())}, "");
        // 10.字段聚合
        List<Object> allFiledList = new ArrayList<>(entryPropertySet);
        allFiledList.addAll(detailEntryPropertySet);
        // The join links each detail row to its main entry through maindimentry.id =
        // detailentry.maindimdataid and keeps the union of main and detail fields; finish() yields
        // the DataSet that convert walks once.
        DataSet reportDataDataSet = mainEntryDataSet.join(detailEntryDataSet).on(idProp, mainEntryId).select(allFiledList.toArray(new String[0])).finish();
        // 11.数据查询对象转换返回
        return convert(reportDataDataSet, entryIdAndTemplateMap, entryIdAndDetailPlanMap);
    }

    @Override
    public List<ReportDataQueryResult> queryRelationData(Long reportId) {
        // 1.查出子表reportIds
        ReportRepository reportRepository = new ReportRepository();
        // Collects the sub reports, then the report itself, then its parent if there is one;
        // subReportIdS is appended to, so querySubReportId must return a modifiable list.
        List<Long> subReportIdS = reportRepository.querySubReportId(reportId);
        logger.info("\u67e5\u627e\u5173\u8054\u6570\u636e-\u5b50\u8868id\uff0c{}", subReportIdS);
        // 2.加上自己
        subReportIdS.add(reportId);
        // 3.查找父表
        Long parentId = reportRepository.queryParentReportId(reportId);
        logger.info("\u67e5\u627e\u5173\u8054\u6570\u636e-\u7236\u8868id\uff0c{}", parentId);
        if (parentId != null) {
            subReportIdS.add(parentId);
        }
        // 4.查询数据
        ReportDataQueryObject reportDataQueryObject = new ReportDataQueryObject();
        // Only reportIdS is set, so no dimension, version, effect, or main-table filter applies,
        // and every entry of these reports is returned.
        reportDataQueryObject.setReportIdS(subReportIdS);
        return this.queryReportData(reportDataQueryObject);
    }

    /**
     * 解析返回查询结果
     * 将每行数据封装到查询结果中
     */
    private List<ReportDataQueryResult> convert(DataSet reportDataDataSet, Map<Long, ReportTemplate> entryIdAndTemplateMap, Map<Long, List<Dimension>> entryIdAndDetailPlanMap) {
        List<ReportDataQueryResult> resultList = new ArrayList<>(16);
        // Dimension basedata-to-id map is loaded for the body system of a SUMMARY row, and reused
        // for later rows until a row belongs to another body system.
        Map<String, Long> dimMap = new HashMap<>(16);
        // Records which body system the cached dimMap was loaded for, so the cache can be checked
        // against the template's system on each row.
        Long dimMapSystemId = null;
        while (reportDataDataSet.hasNext()) {
            Row rowData = reportDataDataSet.next();
            ReportTemplate reportTemplate = entryIdAndTemplateMap.get(rowData.getLong(String.join(".", "maindimentry", "id")));
            List<Dimension> detailDimensions = entryIdAndDetailPlanMap.get(rowData.getLong(String.join(".", "maindimentry", "id")));
            ReportDataQueryResult reportDataQueryResult = new ReportDataQueryResult();
            reportDataQueryResult.setApplyPlanAmt(rowData.getBigDecimal(String.join(".", "maindimentry", "orgplanamt")));
            reportDataQueryResult.setPlanAmt(rowData.getBigDecimal(String.join(".", "maindimentry", "planamt")));
            reportDataQueryResult.setActAmt(rowData.getBigDecimal(String.join(".", "maindimentry", "realamt")));
            reportDataQueryResult.setLockAmt(rowData.getBigDecimal(String.join(".", "maindimentry", "lockamt")));
            reportDataQueryResult.setVersion(rowData.getInteger(String.join(".", "maindimentry", "version")));
            reportDataQueryResult.setSystemId(rowData.getLong(String.join(".", "maindimentry", "system")));
            // 模板维度,维度ID,维度值
            List<Long> dimIdList = new ArrayList<>(16);
            List<TemplateDim> dimList = new ArrayList<>(16);
            List<Object> dimValList = new ArrayList<>(16);
            // 汇总模板时查询体系下的维度ID
            if (reportTemplate.getTemplateUse() == TemplateUseType.SUMMARY && (dimMap.isEmpty() || !Objects.equals(dimMapSystemId, reportTemplate.getSystemId()))) {
                dimMapSystemId = reportTemplate.getSystemId();
                DynamicObjectCollection dimColl = QueryServiceHelper.query("fpm_dimension", "id,basedata", new QFilter[]{new QFilter("bodysystem", "=", reportTemplate.getSystemId())});
                // Maps each dimension's basedata string to its dimension id; toMap throws
                // IllegalStateException if two dimensions of the system share a basedata value.
                dimMap = dimColl.stream().collect(Collectors.toMap(item -> item.getString("basedata"), item -> item.getLong("id")));
            }
            // Main dimensions are appended first and detail dimensions after, into the same
            // dimList and dimValList, so list positions follow that order; only the detail step
            // adds to dimIdList.
            dealDimMemberDataOfMainDim(rowData, dimList, dimValList, dimMap, reportTemplate);
            dealDimMemberDataOfDetailDim(rowData, dimList, dimIdList, dimValList, reportTemplate, detailDimensions);
            reportDataQueryResult.setDimValList(dimValList);
            // 金额单位
            String amountUnitStr = rowData.getString(String.join(".", "maindimentry", "amountunit"));
            // The amount unit stays unset when the column is null or empty.
            if (!StringUtils.isEmpty(amountUnitStr)) {
                reportDataQueryResult.setAmountUnit(AmountUnit.getByNumber(amountUnitStr));
            }

            reportDataQueryResult.setDimIdList(dimIdList);
            reportDataQueryResult.setDimList(dimList);

            reportDataQueryResult.setId(rowData.getLong(String.join(".", "maindimentry", "id")));
            reportDataQueryResult.setReportId(rowData.getLong("id"));
            reportDataQueryResult.setReportPeriodId(rowData.getLong(String.join(".", "maindimentry", "entryreportperiod")));
            reportDataQueryResult.setMainTable(rowData.getBoolean(String.join(".", "maindimentry", "maintable")));
            reportDataQueryResult.setRow(rowData.getInteger(String.join(".", "maindimentry", "origindatarow")));
            reportDataQueryResult.setCol(rowData.getInteger(String.join(".", "maindimentry", "origindatacol")));
            // ReportDataQueryResult加入list
            resultList.add(reportDataQueryResult);
        }
        return resultList;
    }

    /**
     * 数据查询对于主维度的维度字段值依次放入维度\\维度值容器
     */
    private void dealDimMemberDataOfMainDim(Row rowData, List<TemplateDim> dimList, List<Object> dimValList, Map<String, Long> dimMap, ReportTemplate reportTemplate) {
        // Regroups the template dimensions on every call: only non-detail dimensions are kept,
        // grouped by DimensionType number, and the converter gets that grouping together with the
        // row, dimMap and the output lists.
        List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
        // 按维度类型分组非明细维的模板维度
        Map<String, List<TemplateDim>> templateMainDimMap =
                allTemplateDim.stream()
                        .filter(item -> item.getDimType() != DimensionType.DETAILDIM)
                        .collect(Collectors.groupingBy(o -> o.getDimType().getNumber()));

        // 交给转换器处理主维度成员数据
        ReportPoConverter.dealDimMemberDataOfMainDim(rowData, dimList, dimMap, templateMainDimMap, dimValList, reportTemplate);
    }


    /**
     * 数据查询对于详细维度的维度字段值依次放入维度ID\\维度值容器
     */
    private void dealDimMemberDataOfDetailDim(Row rowData, List<TemplateDim> dimList, List<Long> dimIdList, List<Object> dimValList, ReportTemplate reportTemplate, List<Dimension> detailDimList) {
        // 遍历明细维字段映射
        Set<Map.Entry<String, String>> detailDimEntrySet = DETAILDIM_ENTRY_MAPPING_MAP.entrySet();
        // Iteration follows DETAILDIM_ENTRY_MAPPING_MAP, a HashMap, so detail dimensions are
        // appended in the map's iteration order, not the order of the static block; the three
        // output lists are appended together and stay aligned by index.
        for (Map.Entry<String, String> detailDimEntry : detailDimEntrySet) {
            String key = detailDimEntry.getKey();
            String widgetSign = detailDimEntry.getValue();
            // 取字段标签的值
            Object value = rowData.get(widgetSign);
            List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
            // Only the first template dimension whose DetailDimType number equals the key is used;
            // keys the template lacks add nothing to any list.
            List<TemplateDim> dims = allTemplateDim.stream().filter(Objects::nonNull).filter(o -> o.getDimType() == DimensionType.DETAILDIM && o.getDetailDimType().getNumber().equals(key)).collect(Collectors.toList());
            TemplateDim templateDim = dims != null && dims.size() != 0 ? dims.get(0) : null;
            if (templateDim != null) {
                // 取维度定义
                Dimension dimension = detailDimList.stream().filter(item -> item.getId().equals(templateDim.getDimensionId())).findFirst().get();
                MemberType memberType = dimension.getMemberType();
                // Only extra codes with a non-empty value are converted: DATE members hold epoch
                // milliseconds as text and become a Date, and BASE_DATA members become a Long id
                // ("123" becomes 123L); other member types and non-extra keys keep the raw value.
                if (DetailDimType.isExtraCode(key) && value != null && !StringUtils.isEmpty(value.toString())) {
                    if (MemberType.DATE == memberType) {
                        value = new Date(Long.parseLong(value.toString()));
                    } else if (MemberType.BASE_DATA == memberType) {
                        value = Long.valueOf(value.toString());
                    }
                }
                dimList.add(templateDim);
                dimIdList.add(templateDim.getDimensionId());
                dimValList.add(value);
            }

        }
    }

}
