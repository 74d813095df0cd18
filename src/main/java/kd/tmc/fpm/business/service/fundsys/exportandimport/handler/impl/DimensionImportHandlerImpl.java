/*
 * Imports dimensions ("fpm_dimension") of a body system. beforeHandler maps each incoming system
 * dimension, by number, to the existing dimension of the same number in the target system. skip
 * drops records of unknown type and metrics, leaves non-system dimensions to the base rule, and
 * does not import system dimensions anew. For a period dimension it first generates the current
 * year's period members for each report type of the system. doHandler registers clones and turns
 * dimensions whose related base-data entity has no metadata into custom dimensions.
 */
package kd.tmc.fpm.business.service.fundsys.exportandimport.handler.impl;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.service.fundsys.exportandimport.context.BodySysImportContext;
import kd.tmc.fpm.business.service.fundsys.exportandimport.mapper.DynamicObjectMapper;
import kd.tmc.fpm.business.service.fundsys.exportandimport.period.PeriodMemTree;
import kd.tmc.fpm.business.service.fundsys.exportandimport.period.PeriodParamInfo;
import kd.tmc.fpm.common.enums.OrgReportTypeCycleEnum;
import kd.tmc.fpm.common.enums.OrgReportTypeEnum;
import kd.tmc.fpm.common.enums.WeekEnum;

import org.apache.commons.lang3.tuple.Pair;

public class DimensionImportHandlerImpl extends AbstractBodySystemImportHandler {
    /**
     * Target-system dimensions keyed by number; built only on the first non-empty beforeHandler
     * call and reused afterwards, so later calls keep the first system's dimensions.
     */
    private DynamicObjectMapper dynamicObjectMapper;
    private static final Log logger = LogFactory.getLog(DimensionImportHandlerImpl.class);

    public DimensionImportHandlerImpl(BodySysImportContext bodySysImportContext) {
        super(bodySysImportContext);
    }

    @Override
    protected void doHandler(DynamicObject clone, DynamicObject originalDy) {
        register(this.getId(originalDy), clone);
        setOrCleanBaseData(clone);
        resetProp(clone);
    }

    private void setOrCleanBaseData(DynamicObject clone) {
        // relbasedata's primary key is used as an entity name; when no metadata is found or lookup
        // throws, the dimension becomes CUSTOM and the link is cleared, so the clone never keeps a
        // reference to an unresolved entity.
        DynamicObject relBaseData = clone.getDynamicObject("relbasedata");
        if (EmptyUtil.isNoEmpty(relBaseData)) {
            try {
                String entityName = relBaseData.getPkValue().toString();
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
                if (Objects.isNull(dataEntityType)) {
                    clone.set("basedata", DimensionType.CUSTOM.getNumber());
                    clone.set("relbasedata", null);
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                clone.set("basedata", DimensionType.CUSTOM.getNumber());
                clone.set("relbasedata", null);
            }
        }
    }

    @Override
    public String getHandleEntity() {
        return "fpm_dimension";
    }

    @Override
    protected boolean skip(DynamicObject dynamicObject) {
        // basedata holds the dimension type number, resolved to a DimensionType; an unmatched
        // number yields null.
        String dimensionNumber = dynamicObject.getString("basedata");
        DimensionType dimensionType = DimensionType.getDimsionByNumber(dimensionNumber);
        DynamicObject bodySystem = dynamicObject.getDynamicObject("bodysystem");
        if (Objects.isNull(dimensionType)) {
            logger.info("体系：{}，维度：{}的维度类型为空，不导入", bodySystem.getString("name"), dynamicObject.getString("name"));
            return true;
        }
        if (dimensionType.isMetric()) {
            logger.info("体系：{}，度量值：{}不导入。", bodySystem.getString("name"), dynamicObject.getString("name"));
            return true;
        } else if (!dimensionType.isSystemDim()) {
            logger.info("体系：{}，维度：{}不是系统维度，不跳过导入。", bodySystem.getString("name"), dynamicObject.getString("name"));
            return super.skip(dynamicObject);
        } else {
            // System dimensions already exist in the target system, so they always return true;
            // period dimensions additionally get current-year members generated here.
            if (dimensionType.isPeriodDim()) {
                generateCurrentYear(dynamicObject);
            }
            return true;
        }
    }

    private void generateCurrentYear(DynamicObject dynamicObject) {
        DynamicObject bodySystem = dynamicObject.getDynamicObject("bodysystem");
        // Needs the system already imported and this dimension already registered in the id pool,
        // which beforeHandler does for system dimensions.
        Long systemOldId = this.getId(bodySystem);
        Long newSystemId = this.bodySystemImportIdPool.getIdPool("fpm_bodysysmanage").getId(systemOldId);
        DynamicObjectCollection dynamicObjectCollection = bodySystem.getDynamicObjectCollection("applyrereportentry");
        // Report types come from the source system's applyrereportentry rows, read through the
        // field spelled "rerporttype".
        List<DynamicObject> reportTypeList = dynamicObjectCollection.stream().map(dy -> dy.getDynamicObject("rerporttype")).collect(Collectors.toList());
        Long oldDimensionId = this.getId(dynamicObject);
        Long newDimensionId = this.getIdPool().getId(oldDimensionId);
        for (DynamicObject reportType : reportTypeList) {
            Long oldReportTypeId = this.getId(reportType);
            // Report types must already be imported under "fpm_orgreporttype"; the new report type
            // object supplies the cycle and sub-type.
            DynamicObject reportTypeNewDy = this.bodySystemImportIdPool.getIdPool("fpm_orgreporttype").getDynamicObjectByOldId(oldReportTypeId);
            doGenerateCurrentYear(reportTypeNewDy, newSystemId, newDimensionId);
        }
    }

    /**
     * Turns the report cycle (orgreportcycle) and optional sub-type (orgreporttype) into
     * PeriodParamInfo flags: has-flags pick which period levels exist and in-flags nest the
     * sub-level under the cycle. Example: cycle YEAR with type QUARTER sets hasQuarter and
     * yearInQuarter; cycle YEAR with an empty type sets only hasYear.
     */
    private void doGenerateCurrentYear(DynamicObject reportType, Long systemId, Long dimensionId) {
        String reportCycle = reportType.getString("orgreportcycle");
        String orgReportType = reportType.getString("orgreporttype");
        // weekType is "month" here, so week periods are built as month weeks (hasMonthWeek,
        // monthInMonthWeek, monthWeekInDay).
        String weekType = "month";
        PeriodParamInfo paramInfo = new PeriodParamInfo();
        //核心期间
        if (OrgReportTypeCycleEnum.YEAR.getValue().equals(reportCycle)) {
            if (EmptyUtil.isEmpty(orgReportType)) {
                paramInfo.setHasYear(true);
            } else if (OrgReportTypeEnum.HALFYEAR.getValue().equals(orgReportType)) {
                paramInfo.setHasHalfYear(true);
                paramInfo.setYearInHYear(true);
            } else if (OrgReportTypeEnum.QUARTER.getValue().equals(orgReportType)) {
                paramInfo.setHasQuarter(true);
                paramInfo.setYearInQuarter(true);
            } else if (OrgReportTypeEnum.MONTH.getValue().equals(orgReportType)) {
                paramInfo.setHasMonth(true);
                paramInfo.setYearInMonth(true);
            }
        }
        if (OrgReportTypeCycleEnum.HALFYEAR.getValue().equals(reportCycle)) {
            if (EmptyUtil.isEmpty(orgReportType)) {
                paramInfo.setHasHalfYear(true);
            } else if (OrgReportTypeEnum.QUARTER.getValue().equals(orgReportType)) {
                paramInfo.setHasQuarter(true);
                paramInfo.setHalfYearInQuarter(true);
            } else if (OrgReportTypeEnum.MONTH.getValue().equals(orgReportType)) {
                paramInfo.setHasMonth(true);
                paramInfo.setHalfyearinMonth(true);
            }
        }
        if (OrgReportTypeCycleEnum.QUARTER.getValue().equals(reportCycle)) {
            if (EmptyUtil.isEmpty(orgReportType)) {
                paramInfo.setHasQuarter(true);
            } else if (OrgReportTypeEnum.MONTH.getValue().equals(orgReportType)) {
                paramInfo.setHasMonth(true);
                paramInfo.setQuarterinMonth(true);
            }
        }
        if (OrgReportTypeCycleEnum.MONTH.getValue().equals(reportCycle)) {
            if (EmptyUtil.isEmpty(orgReportType)) {
                paramInfo.setHasMonth(true);
            } else if (OrgReportTypeEnum.DAY.getValue().equals(orgReportType)) {
                paramInfo.setHasDay(true);
                paramInfo.setMonthInDay(true);
            } else if (OrgReportTypeEnum.WEEK.getValue().equals(orgReportType)) {
                if (weekType.equals("year")) {
                    paramInfo.setHasYearWeek(true);
                } else {
                    paramInfo.setHasMonthWeek(true);
                    paramInfo.setMonthInMonthWeek(true);
                }
            } else {
                if (OrgReportTypeEnum.TEN.getValue().equals(orgReportType)) {
                    paramInfo.setMonthInTenday(true);
                    paramInfo.setHastenDay(true);
                }
            }
        }
        if (OrgReportTypeCycleEnum.TEN.getValue().equals(reportCycle)) {
            if (EmptyUtil.isEmpty(orgReportType)) {
                paramInfo.setHastenDay(true);
            } else if (OrgReportTypeEnum.DAY.getValue().equals(orgReportType)) {
                paramInfo.setHasDay(true);
                paramInfo.setTenDayInDay(true);
            }
        }
        if (OrgReportTypeCycleEnum.WEEK.getValue().equals(reportCycle)) {
            if (EmptyUtil.isEmpty(orgReportType)) {
                if (weekType.equals("year")) {
                    paramInfo.setHasYearWeek(true);
                } else {
                    paramInfo.setHasMonthWeek(true);
                }
            } else if (OrgReportTypeEnum.DAY.getValue().equals(orgReportType)) {
                paramInfo.setHasDay(true);
                if (weekType.equals("year")) {
                    paramInfo.setYearWeekInDay(true);
                } else {
                    paramInfo.setMonthWeekInDay(true);
                }
            }
        }
        // A DAY cycle sets hasDay whatever the sub-type is.
        if (OrgReportTypeCycleEnum.DAY.getValue().equals(reportCycle)) {
            paramInfo.setHasDay(true);
        }
        // Weeks start on Monday.
        WeekEnum startNode = WeekEnum.Monday;
        paramInfo.setStartNode(startNode);

        paramInfo.setModel(systemId.toString());
        paramInfo.setReportType(reportType.getLong("id"));
        PeriodMemTree periodTree = new PeriodMemTree(paramInfo);
        periodTree.setDimension(dimensionId);
        // Builds the tree for the calendar year of the current system date. The left value is read
        // as years created and the right as existing years skipped, matching the messages below.
        // When both are empty, nothing is logged.
        Pair<String, String> createInfo = periodTree.createTree(DateUtils.getYear(new Date()), 1);
        String successYear = createInfo.getLeft();
        String errorYear = createInfo.getRight();
        if (EmptyUtil.isNoEmpty(successYear) && EmptyUtil.isEmpty(errorYear)) {
            logger.info("{} 期间成员新增成功", successYear);
        }
        if (EmptyUtil.isNoEmpty(successYear) && EmptyUtil.isNoEmpty(errorYear)) {
            logger.warn("{} 期间成员新增成功；且跳过已存在的财年{}", successYear, errorYear);
        }
        if (EmptyUtil.isEmpty(successYear) && EmptyUtil.isNoEmpty(errorYear)) {
            logger.warn("跳过已存在的财年{}", errorYear);
        }
    }

    @Override
    protected void beforeHandler(List<DynamicObject> dynamicObjectList) {
        if (EmptyUtil.isEmpty(dynamicObjectList)) {
            return;
        }
        DynamicObject dynamicObject = dynamicObjectList.get(0);
        DynamicObject bodySystem = dynamicObject.getDynamicObject("bodysystem");
        Long systemOldId = this.getId(bodySystem);
        Long newSystemId = bodySystemImportIdPool.getIdPool("fpm_bodysysmanage").getId(systemOldId);
        // Built once, filtered to dimensions of the new target system.
        if (Objects.isNull(this.dynamicObjectMapper)) {
            this.dynamicObjectMapper = new DynamicObjectMapper(dy -> dy.getString("number"));
            this.dynamicObjectMapper.init(this.getHandleEntity(), new QFilter("bodysystem", "=", newSystemId));
        }
        for (DynamicObject dy : dynamicObjectList) {
            String baseData = dy.getString("basedata");
            DimensionType dimensionType = DimensionType.getDimsionByNumber(baseData);
            // Only system dimensions are pre-registered; others go through normal import.
            if (dimensionType == null || !dimensionType.isSystemDim()) {
                continue;
            }
            String number = dy.getString("number");
            // Every incoming system dimension is expected to exist by number in the target system;
            // a missing one leaves mapperObjectHolder null and fails on the next line.
            DynamicObjectMapper.MapperObjectHolder mapperObjectHolder = this.dynamicObjectMapper.getMapperObjectHolder(number);
            this.getIdPool().registerNewIdExists(this.getId(dy), mapperObjectHolder.getDynamicObject());
        }
    }

}
