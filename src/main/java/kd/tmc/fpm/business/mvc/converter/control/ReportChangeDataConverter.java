/*
 * Turns one row read from the report change data into a ReportChangeData. Ids, amounts and flags
 * are read from main_entryentity columns using their dotted entry.field names. Dimensions are
 * gathered into two parallel lists, dimList and dimValList, where the entries at the same index
 * belong together. Main dimensions are filled first from the fixed column mapping, with custom
 * dimensions matched through sequence numbers, and detail dimensions are appended after them. The
 * row's template is looked up by original report id in the row data's template map, so that map
 * must hold a template for every report in the data.
 */
package kd.tmc.fpm.business.mvc.converter.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.constant.ReportConstant;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.model.report.ReportRowData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.service.dimension.impl.CustomDimSeqServiceImpl;
import kd.tmc.fpm.business.utils.DimensionMappingHelper;
import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 * @description 报表当前返回的行数据补录到 ReportChangeData中
 */
public class ReportChangeDataConverter implements IConverter<ReportChangeData, ReportRowData> {


    @Override
    public ReportChangeData convert(ReportRowData rowData) {
        Row row = rowData.getRow();
        ReportChangeData reportChangeData = new ReportChangeData();
        reportChangeData.setId(row.getLong(getEntryEntireFieldName("main_entryentity", "id")));
        reportChangeData.setOriginalReportId(row.getLong(getEntryEntireFieldName("main_entryentity", "main_originalreportid")));
        // The report id is read from the same main_originalreportid column as the original report
        // id, so both fields hold the same value.
        reportChangeData.setReportId(row.getLong(getEntryEntireFieldName("main_entryentity", "main_originalreportid")));
        reportChangeData.setOriginalReportDataId(row.getLong(getEntryEntireFieldName("main_entryentity", "main_originalreportdataid")));

        // Main dimensions must be filled first, because fillMainDimensionData creates the two
        // dimension lists when they are null and fillDetailDimensionData only appends to them.
        fillMainDimensionData(reportChangeData, rowData);
        reportChangeData.setPlanAmt(row.getBigDecimal(getEntryEntireFieldName("main_entryentity", "main_planamt")));
        reportChangeData.setOriginalPlanAmt(row.getBigDecimal(getEntryEntireFieldName("main_entryentity", "main_originalplanamt")));
        reportChangeData.setLockAmt(row.getBigDecimal(getEntryEntireFieldName("main_entryentity", "main_lockamt")));
        reportChangeData.setActAmt(row.getBigDecimal(getEntryEntireFieldName("main_entryentity", "main_realamt")));
        reportChangeData.setCurrentAdjustAmt(row.getBigDecimal(getEntryEntireFieldName("main_entryentity", "main_currentadjustamt")));
        reportChangeData.setAdjustedPlanAmt(row.getBigDecimal(getEntryEntireFieldName("main_entryentity", "main_adjustedplanamt")));
        reportChangeData.setRow(row.getInteger(getEntryEntireFieldName("main_entryentity", "main_origindatarow")));
        reportChangeData.setCol(row.getInteger(getEntryEntireFieldName("main_entryentity", "main_origindatacol")));
        reportChangeData.setEffectFlag(row.getBoolean(getEntryEntireFieldName("main_entryentity", "main_effectflag")));
        reportChangeData.setReportPeriodId(row.getLong(getEntryEntireFieldName("main_entryentity", "main_reportperiod")));
        reportChangeData.setMainTable(row.getBoolean(getEntryEntireFieldName("main_entryentity", "main_maintable")));
        reportChangeData.setAmountUnit(AmountUnit.getByNumber(row.getString(getEntryEntireFieldName("main_entryentity", "main_amountunit"))));
        // The remark is the only field here read from detail_entryentity rather than from the main
        // entry.
        reportChangeData.setRemark(row.getString(getEntryEntireFieldName("detail_entryentity", "detail_remark")));

        fillDetailDimensionData(reportChangeData, rowData);

        // 重点特殊维度的补录
        ReportTemplate reportTemplate = rowData.getReportTemplateMap().get(reportChangeData.getOriginalReportId());
        List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();
        // Auxiliary info is computed only for non-detail templates, using the dimensions collected
        // above; for detail templates the field keeps its default.
        if (!reportTemplate.getTemplateType().isDetail()) {
            reportChangeData.setAuxiliaryInfo(
                    ReportHelper.isAuxiliaryInfo(reportChangeData.getDimList(), allTemplateDim)
            );
        }
        return reportChangeData;
    }

    /**
     * Example: ("main_entryentity", "main_planamt") gives "main_entryentity.main_planamt", which
     * is the column name used in the Row.
     */
    private static String getEntryEntireFieldName(String entryName, String fieldName) {
        return String.join(".", entryName, fieldName);
    }

    /**
     * 填充明细维度的数据
     */
    private void fillDetailDimensionData(ReportChangeData reportChangeData, ReportRowData rowData) {
        ReportTemplate reportTemplate = rowData.getReportTemplateMap().get(reportChangeData.getOriginalReportId());
        // Maps each detail dimension type number to the row column that holds its value, for this
        // template's system.
        Map<String, String> detailMappingMap = DimensionMappingHelper.getAdjustDetailMappingWithEntry(reportTemplate.getSystemId());
        List<TemplateDim> dimList = reportChangeData.getDimList();
        List<Object> dimValueList = reportChangeData.getDimValList();
        // These are the detail dimensions defined for this report, or none when the report has no
        // entry in the map.
        List<Dimension> detailDimList = rowData.getDetailDimMap()
                .getOrDefault(reportChangeData.getOriginalReportId(), Collections.emptyList());
        Row row = rowData.getRow();

        for (Map.Entry<String, String> entry : detailMappingMap.entrySet()) {
            String detailNumber = entry.getKey();
            String fieldName = entry.getValue();
            Object value = row.get(fieldName);
            List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim();

            // Only detail dimension types present in the template are kept; a mapping entry with
            // no matching template dimension adds nothing.
            Optional<TemplateDim> dimOptional = allTemplateDim.stream().filter(Objects::nonNull)
                    .filter(o -> o.getDimType() == DimensionType.DETAILDIM
                            && o.getDetailDimType().getNumber().equals(detailNumber))
                    .findAny();
            if (!dimOptional.isPresent()) {
                continue;
            }
            TemplateDim templateDim = dimOptional.get();

            // A matching Dimension must exist in the report's detail list, because get() on an
            // empty Optional throws NoSuchElementException.
            Dimension dimension = detailDimList.stream()
                    .filter(item -> Objects.equals(item.getId(), templateDim.getDimensionId())).findFirst().get();
            MemberType memberType = dimension.getMemberType();
            // Only extra-code detail types with a non-blank value are converted. For a date
            // member, the text is read as epoch milliseconds, so "0" becomes 1970-01-01T00:00Z.
            // For a base-data member, the text id becomes a Long. Every other value, null
            // included, is kept exactly as read.
            if (DetailDimType.isExtraCode(detailNumber) && value != null && !StringUtils.isEmpty(value.toString())) {
                if (MemberType.DATE == memberType) {
                    //日期 long => Date
                    value = new Date(Long.parseLong(value.toString()));
                } else if (MemberType.BASE_DATA == memberType) {
                    //基础资料 String => Long
                    value = Long.valueOf(value.toString());
                }
            }

            // The dimension and its value are appended together so that the two lists stay
            // index-aligned.
            dimList.add(templateDim);
            dimValueList.add(value);
        }
    }

    /**
     * 填充主表维度信息
     */
    private void fillMainDimensionData(ReportChangeData reportChangeData, ReportRowData rowData) {
        // Both lists are created only when dimList is null; getFilterNull returns any list that
        // already exists unchanged.
        if (Objects.isNull(reportChangeData.getDimList())) {
            reportChangeData.setDimList(getFilterNull(reportChangeData.getDimList()));
            reportChangeData.setDimValList(getFilterNull(reportChangeData.getDimValList()));
        }
        List<TemplateDim> dimList = reportChangeData.getDimList();
        List<Object> dimValueList = reportChangeData.getDimValList();
        Row row = rowData.getRow();

        Long originalReportId = reportChangeData.getOriginalReportId();
        ReportTemplate reportTemplate = rowData.getReportTemplateMap().get(originalReportId);

        // Groups the template's non-detail dimensions by dimension type number, so that
        // dealCustomMember can find the custom ones.
        Map<String, List<TemplateDim>> templateMainDimMap = reportTemplate.getAllTemplateDim().stream()
                                                        .filter(item -> item.getDimType() != DimensionType.DETAILDIM)
                                                        .filter(Objects::nonNull)
                                                        .collect(Collectors.groupingBy(o -> o.getDimType().getNumber()));
        // 满同级 拆分用 加载系统下的所有维度类型
        Map<String, List<Long>> dimType2DimIdMap = rowData.getDimType2DimIdMap();

        // Each entry maps a main dimension type number to its column. The custom entry instead
        // lists several comma-separated columns and is handled entirely by dealCustomMember, which
        // returns true so the loop moves on.
        for (Map.Entry<String, String> entry : ReportConstant.MAIN_DIM_ENTRY_ENTIRE_NAME_MAPPING_MAP.entrySet()) {
            if (dealCustomMember(row, dimList, templateMainDimMap, dimValueList, reportTemplate, entry, rowData.getSeqCustomDimMap())) continue;

            String dimensionNumber = entry.getKey();
            String fieldName = entry.getValue();
            Object value = row.get(fieldName);
            // An empty column adds nothing, so that dimension does not appear in either list.
            if (EmptyUtil.isEmpty(value)) {
                continue;
            }
            DimensionType dimensionType = DimensionType.getDimsionByNumber(dimensionNumber);
            // Only summary-use templates may receive a TemplateDim that the template itself does
            // not define.
            boolean fullDim = reportTemplate.getTemplateUse() == TemplateUseType.SUMMARY;
            Optional<TemplateDim> dimOptional = reportTemplate.getAllTemplateDim()
                    .stream()
                    .filter(Objects::nonNull)
                    .filter(o -> o.getDimType() == dimensionType)
                    .findAny();

            // When the template defines this dimension type, any one of its matching TemplateDims
            // is used.
            if (dimOptional.isPresent()) {
                dimList.add(dimOptional.get());
                dimValueList.add(value);
                continue;
            }

            // 非满同级场景下 不用在解析单据时校验
            if (!fullDim || !dimType2DimIdMap.containsKey(dimensionType.getNumber())) {
                continue;
            }

            // Creates a TemplateDim for a summary-use template that lacks this type. It takes the
            // first dimension id loaded for the type in the system, and its name from
            // DimsionEnums, or an empty name when the number is unknown.
            TemplateDim templateDim = new TemplateDim();
            templateDim.setDimType(dimensionType);
            DimsionEnums dimensionByNumber = DimsionEnums.getDimsionByNumber(dimensionType.getNumber());
            templateDim.setDimensionName(dimensionByNumber == null ? "" : dimensionByNumber.getName());
            templateDim.setDimensionId(dimType2DimIdMap.get(dimensionType.getNumber()).get(0));
            dimList.add(templateDim);
            dimValueList.add(value);
        }
    }


    /**
     * Handles only the custom-dimension entry and returns false for every other entry. Null or 0L
     * values are ignored on fixed templates. Null values are skipped in all cases, and so is every
     * column when the template has no custom dimensions and is not for summary use. A column's
     * property name gives a sequence number, and that number gives a dimension id. Each template
     * custom dimension with that id that is not yet in dimList is added together with the value.
     * When nothing matches on a summary-use template, a new custom TemplateDim holding only the
     * type and id is added instead.
     */
    private static boolean dealCustomMember(Row row, List<TemplateDim> dimList, Map<String, List<TemplateDim>> templateDimMap,
                                            List<Object> dimValueList, ReportTemplate reportTemplate, Map.Entry<String, String> mainDimEntry,
                                            Map<Integer, Long> seqCustomDimMap) {
        if (DimensionType.CUSTOM.getNumber().equals(mainDimEntry.getKey())) {
            String widgetSignStr = mainDimEntry.getValue();
            String[] widgetSigns = widgetSignStr.split(",");
            List<TemplateDim> templateDimList = templateDimMap.getOrDefault(mainDimEntry.getKey(), Collections.emptyList());
            for (String widgetSign : widgetSigns) {
                Object value = row.get(widgetSign);

                boolean ignore = (value == null || value.equals(0L)) && TemplateType.FIXED == reportTemplate.getTemplateType();
                if (ignore) continue;
                boolean fullDim = reportTemplate.getTemplateUse() == TemplateUseType.SUMMARY;
                if (Objects.isNull(value) || (CollectionUtils.isEmpty(templateDimList) && !fullDim) || (CollectionUtils.isEmpty(templateDimList) && !fullDim)) {
                    continue;
                }
                // String.split takes a regex, so the dot is escaped. Example: the column "x.y"
                // gives ["x", "y"], and "y" is the key into the property-to-sequence map.
                String[] properties = widgetSign.split("\\.");
                Integer seq = CustomDimSeqServiceImpl.adjustReportCustomProperty2SeqMap.get(properties[1]);
                Long dimId = seqCustomDimMap.get(seq);
                boolean isMatch = false;

                for (TemplateDim dim : templateDimList) {
                    // The contains check stops a TemplateDim from being added twice when several
                    // columns map to the same dimension id.
                    if (!dimList.contains(dim) && Objects.equals(dimId, dim.getDimensionId())) {
                        isMatch = true;
                        dimList.add(dim);
                        dimValueList.add(value);
                    }
                }

                if (!isMatch && fullDim) {
                    TemplateDim templateDim = new TemplateDim();
                    templateDim.setDimType(DimensionType.CUSTOM);
                    templateDim.setDimensionId(dimId);
                    dimValueList.add(value);
                    dimList.add(templateDim);
                }

            }
            return true;
        }
        return false;
    }


    /**
     * Returns the given list unchanged, or a new mutable empty list when it is null, so that the
     * later add calls work.
     */
    private <T> List<T> getFilterNull(List<T> list) {
        return Objects.isNull(list) ? new ArrayList<>(2) : list;
    }
}
