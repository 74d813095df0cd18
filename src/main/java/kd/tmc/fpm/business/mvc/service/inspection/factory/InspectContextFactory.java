/*
 * Builds the contexts of an inspection run and of a repair run from their headers. For an
 * inspection it takes three repositories from FpmServiceFactory, copies the header fields, and
 * loads the system, the inspection config, the first enabled control time of the system and the
 * match rules that the config's pre-occupy and actual-occupy rules point to. For a repair it loads
 * only the system and copies the rest of the header as it is. Nothing is cached, so each call
 * queries the repositories again.
 */
package kd.tmc.fpm.business.mvc.service.inspection.factory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.domain.model.inspection.InspectionActualOccupyRule;
import kd.tmc.fpm.business.domain.model.inspection.InspectionConfig;
import kd.tmc.fpm.business.domain.model.inspection.InspectionPreOccupyRule;
import kd.tmc.fpm.business.domain.model.inspection.header.InspectHeader;
import kd.tmc.fpm.business.domain.model.inspection.header.RepairHeader;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.inspection.IInspectionConfigRepository;
import kd.tmc.fpm.business.mvc.service.inspection.context.InspectContext;
import kd.tmc.fpm.business.mvc.service.inspection.context.RepairContext;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * 根据巡检/修复请求头构建巡检上下文与修复上下文
 */
public class InspectContextFactory {

    private InspectContextFactory() {
    }

    /**
     * 加载体系、巡检配置、体系的控制时点及配置所引用的匹配规则
     */
    public static InspectContext getInspectContext(InspectHeader header) {
        IDimensionRepository dimensionRepository = FpmServiceFactory.getBizService(IDimensionRepository.class);
        IControlRepository controlRepository = FpmServiceFactory.getBizService(IControlRepository.class);
        IInspectionConfigRepository inspectionConfigRepository = FpmServiceFactory.getBizService(IInspectionConfigRepository.class);

        InspectContext inspectContext = new InspectContext();
        // Loaded again on every call; nothing is shared between contexts.
        inspectContext.setSystem(dimensionRepository.loadSystem(header.getSystemId()));
        inspectContext.setInspectionType(header.getInspectionType());
        inspectContext.setInspectionScope(header.getInspectionScope());
        inspectContext.setInspectDateRange(header.getInspectDateRange());
        // A null org list from the header becomes an empty list through the setter.
        inspectContext.setInspectReportOrgScope(header.getReportOrgIdList());

        // The config may be null; getMatchRuleIdList then returns no ids and no rules are loaded.
        InspectionConfig inspectionConfig = inspectionConfigRepository.loadInspectionConfig(header.getInspectionConfigId());
        inspectContext.setInspectionConfig(inspectionConfig);

        // 一个体系只有一个启用的控制时点配置
        List<ControlTime> controlTimeList = controlRepository.loadControlTime(header.getSystemId(), true);
        // With no enabled control time the context gets null; with several, only the first is
        // used.
        inspectContext.setControlTime(EmptyUtil.isEmpty(controlTimeList) ? null : controlTimeList.get(0));

        List<Long> matchRuleIdList = getMatchRuleIdList(inspectionConfig);
        // With no rule ids the context keeps its empty default map.
        if (EmptyUtil.isNoEmpty(matchRuleIdList)) {
            Map<Long, BillMatchRule> matchRuleMap = controlRepository.loadBillMatchRule(matchRuleIdList).stream()
                    .collect(Collectors.toMap(BillMatchRule::getId, Function.identity(), (a, b) -> a));
            inspectContext.setMatchRuleMap(matchRuleMap);
        }
        return inspectContext;
    }

    public static RepairContext getRepairContext(RepairHeader header) {
        IDimensionRepository dimensionRepository = FpmServiceFactory.getBizService(IDimensionRepository.class);
        RepairContext repairContext = new RepairContext();
        repairContext.setInspectionLogId(header.getInspectionLogId());
        repairContext.setInspectionScope(header.getInspectionScope());
        // The only lookup made for a repair context.
        repairContext.setSystem(dimensionRepository.loadSystem(header.getSystemId()));
        repairContext.setInspectDateRange(header.getInspectDateRange());
        // Null lists from the header become empty lists through the setters.
        repairContext.setExecRecordIdList(header.getExecRecordIdList());
        repairContext.setControlRepairInfoList(header.getControlRepairInfoList());
        return repairContext;
    }

    private static List<Long> getMatchRuleIdList(InspectionConfig inspectionConfig) {
        if (Objects.isNull(inspectionConfig)) {
            // A new empty list, so the caller's emptiness check simply fails.
            return new ArrayList<>(0);
        }
        // A null or empty rule list adds no ids.
        Stream<Long> preOccupyRuleIds = EmptyUtil.isEmpty(inspectionConfig.getPreOccupyRuleList()) ? Stream.empty()
                : inspectionConfig.getPreOccupyRuleList().stream().map(InspectionPreOccupyRule::getMatchRuleId);
        Stream<Long> actualOccupyRuleIds = EmptyUtil.isEmpty(inspectionConfig.getActualOccupyRuleList()) ? Stream.empty()
                : inspectionConfig.getActualOccupyRuleList().stream().map(InspectionActualOccupyRule::getMatchRuleId);
        // Pre-occupy ids [5, 7, null] and actual-occupy ids [7, 9] give [5, 7, 9]: nulls are
        // dropped and repeats keep their first position.
        return Stream.concat(preOccupyRuleIds, actualOccupyRuleIds).filter(Objects::nonNull).distinct().collect(Collectors.toList());
    }
}
