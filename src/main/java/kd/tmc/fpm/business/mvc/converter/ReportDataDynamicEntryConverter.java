/*
 * Writes one report-data entry row from an EntryReportData. The row passed to the constructor
 * decides the path. A row whose entity type is named "maindimentry" receives the system ID, the
 * amounts, the flags and the plain dimension values. Any other row receives the link to its main
 * row, the remark and the detail-dimension values. Both paths pair each template dimension with
 * its value by list position. The converter keeps that row as state and mutates it in place, so
 * one instance serves one row.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.StringUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.report.EntryReportData;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;
import kd.tmc.fpm.business.service.dimension.impl.CustomDimSeqServiceImpl;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.DimensionMappingHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @description: 填报数据动态实体转换器
 */
public class ReportDataDynamicEntryConverter implements IConverter<DynamicObject, EntryReportData> {

    /**
     * The row that convert fills and returns; only the one-argument constructor sets it.
     */
    private DynamicObject entryDy;
    /**
     * Fixed at construction, so a converter instance always takes the same path in convert.
     */
    private boolean mainEntry;

    public ReportDataDynamicEntryConverter() {
    }

    /**
     * @Description 构造器
     * @Param dy 分录实体
     **/
    public ReportDataDynamicEntryConverter(DynamicObject dy) {
        // dy must not be null, because the next line reads its entity type name.
        this.entryDy = dy;
        // 判断是否为维度主表
        this.mainEntry = Objects.equals(entryDy.getDataEntityType().getName(), "maindimentry");
    }

    @Override
    public DynamicObject convert(EntryReportData entryReportData) {
        ReportData reportData = entryReportData.getReportData();
        // 维度主表转换为主分录
        if (mainEntry) {
            entryDy.set("system", entryReportData.getSystemId());
            // The system ID is copied onto reportData before convertMainEntry, because
            // fillCustomDimVal reads it from reportData and throws when it is empty.
            reportData.setSystemId(entryReportData.getSystemId()); // 把模板所属体系ID放进行数据中

            convertMainEntry(reportData);
        } else {
            // 扩展维度分录转换为明细分录
            convertDetailEntry(reportData);
        }

        // The returned object is the same instance given to the constructor, not a copy.
        return entryDy;
    }

    /**
     * @Description 转换主分录
     */
    private void convertMainEntry(ReportData reportData) {
        entryDy.set("id", reportData.getId());
        entryDy.set("orgplanamt", reportData.getOriginalPlanAmt());
        entryDy.set("reportplanamt", reportData.getReportPlanAmt());
        entryDy.set("planreferenceamt", reportData.getPlanReferenceAmt());
        entryDy.set("planamt", reportData.getPlanAmt());
        entryDy.set("realamt", reportData.getActAmt());
        entryDy.set("lockamt", reportData.getLockAmt());
        entryDy.set("version", reportData.getVersion());
        entryDy.set("origindatarow", reportData.getRow());
        entryDy.set("origindatacol", reportData.getCol());
        entryDy.set("effectflag", reportData.isEffectFlag());
        entryDy.set("offsetamt", reportData.getOffsetAmt());
        entryDy.set("entryreportperiod", reportData.getReportPeriodId());
        // The main-table flag is stored as the string "1" or "0" rather than as a boolean.
        entryDy.set("maintable", reportData.isMainTable() ? "1" : "0");
        // A missing amount unit is stored as an empty string, so this line never calls getNumber
        // on null.
        entryDy.set("amountunit", reportData.getAmountUnit() == null ? "" : reportData.getAmountUnit().getNumber());

        // 存在来源数据时打上标记
        if (CollectionUtils.isNotEmpty(reportData.getSourceIdList())) {
            // The flag is only ever raised here; a row that was already flagged stays flagged even
            // when the source list is empty.
            entryDy.set("smartgelflag", Boolean.TRUE);
        }

        // 动态转换维度
        processMainDim(reportData);
    }

    /**
     * @Description 动态设置主分录维度值
     */
    private void processMainDim(ReportData reportData) {
        // 维度
        List<TemplateDim> dimList = reportData.getDimList();
        // 维度值
        List<Object> dimValList = reportData.getDimValList();
        // Values are matched to dimensions by index, so dimValList must be at least as long as
        // dimList or get(i) throws.
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            DimensionType dimType = templateDim.getDimType();
            // 跳过指标和扩展维度
            if (dimType.isMetric() || dimType.isDetailDim()) {
                continue;
            }
            Object value = dimValList.get(i);
            // 自定义维度单独处理
            if (dimType.isCustomDim()) {
                fillCustomDimVal(value, templateDim, reportData.getSystemId());
            } else {
                // 获取实体字段标识
                String entrySign = getEntrySignByDimType(dimType.getNumber());
                // Dimension types with no entry in the mapping table are skipped without error.
                if (!StringUtils.isEmpty(entrySign)) {
                    entryDy.set(entrySign, value);
                }
            }
        }
    }

    /**
     * @Description 根据枚举number获取实体标识
     **/
    private static String getEntrySignByDimType(String dimType) {
        // Returns null for a type number that has no mapping.
        return ReportPoConverter.TYPE_MAPPING_MAP.get(dimType);
    }

    /**
     * @Description 填充自定义维度值
     **/
    private void fillCustomDimVal(Object value, TemplateDim templateDim, Long systemId) {
        // The sequence map is loaded per system, so a custom dimension cannot be placed without a
        // system ID.
        if (EmptyUtil.isEmpty(systemId)) {
            throw new KDBizException(ResManager.loadKDString("填充自定义维度时缺少体系ID", "ReportDataDynamicEntryConverter_0", "tmc-fpm-business"));
        }

        ICustomDimSeqService iCustomDimSeqService = FpmServiceFactory.getBizService(ICustomDimSeqService.class);
        // The map is loaded again for every custom dimension in the row, because nothing is cached
        // across calls here.
        Map<Long, Integer> customDimSeqMap = iCustomDimSeqService.loadCustomDimSeqMap(systemId);
        // 填报维度存储的是dimension ID
        Integer storeSeq = customDimSeqMap.get(templateDim.getDimensionId());
        // 根据seq取出存储字段
        String storeProperty = CustomDimSeqServiceImpl.seq2ReportCustomPropertyMap.get(storeSeq);
        // fpm_member 成员动态实体
        DynamicObject dynamicObject = TmcDataServiceHelper.newDynamicObject("fpm_member");
        // The stored value is the member ID; a new fpm_member object that carries only that ID
        // acts as the reference to the member.
        dynamicObject.set("id", value);
        // The target field depends on the dimension's sequence number within the system; for
        // example, a dimension with sequence 2 is written to the property that
        // seq2ReportCustomPropertyMap gives for 2.
        entryDy.set(storeProperty, dynamicObject);
    }

    /**
     * @Description 转换明细分录
     */
    private void convertDetailEntry(ReportData reportData) {
        // 维度
        List<TemplateDim> dimList = reportData.getDimList();
        // 维度值
        List<Object> dimValList = reportData.getDimValList();

        // Links this detail row to its main row through the report data ID.
        entryDy.set("maindimdataid", reportData.getId());
        entryDy.set("remark", reportData.getRemark());

        // 获取扩展维度字段匹配改
        Map<String, String> detailExtraFieldsMapping = DimensionMappingHelper.getDetailExtraFieldsMapping(reportData.getSystemId(), "fpm_report");
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            DimensionType dimType = templateDim.getDimType();
            // Only detail dimensions are written here; every other dimension belongs to the main
            // row.
            if (dimType.isDetailDim()) {
                DetailDimType detailDimType = templateDim.getDetailDimType();
                Object value = dimValList.get(i);
                String entrySign;
                // Extra-field detail types take their field name from the system's "fpm_report"
                // mapping, while the other detail types share the main mapping table.
                if (DetailDimType.isExtraField(detailDimType)) {
                    entrySign = detailExtraFieldsMapping.get(detailDimType.getNumber());
                    if (value instanceof Date) {
                        // For extra fields, dates are stored as epoch milliseconds; for example,
                        // 1970-01-01T00:00:01Z becomes 1000.
                        value = ((Date) value).getTime();
                    }
                } else {
                    entrySign = getEntrySignByDimType(detailDimType.getNumber());
                }

                // 处理维度枚举中没有维度
                if (!EmptyUtil.isEmpty(entrySign)) {
                    // A detail type with no field name in either mapping is skipped.
                    entryDy.set(entrySign, value);
                }
            }
        }
    }

    /**
     * @Description 赋值扩展字段
     **/
    private void fillExtraField(Object value, String entrySign) {
        // Stores a date as epoch milliseconds and any other value unchanged.
        if (value instanceof Date) {
            value = ((Date) value).getTime();
        }
        entryDy.set(entrySign, value);
    }
}
