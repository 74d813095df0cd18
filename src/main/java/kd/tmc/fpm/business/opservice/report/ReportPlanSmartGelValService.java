/*
 * Runs smart value fetching for the selected reports. Reports are grouped by fund plan system, and
 * the systems are processed in batches of two. For each batch, the fpm_inoutcollect match rules
 * and the system models are loaded once. Each report is then loaded and filled inside its own
 * distributed lock, and failures are only logged.
 */
package kd.tmc.fpm.business.opservice.report;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.impl.ReportBizService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;

/**
 * 预算方案列表获取数据
 */
public class ReportPlanSmartGelValService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(ReportPlanSmartGelValService.class);

    private IDimensionRepository iDimensionRepository = FpmServiceFactory.getBizService(IDimensionRepository.class);
    private IControlRepository iControlRepository = FpmServiceFactory.getBizService(IControlRepository.class);
    private IReportRepository iReportRepository = FpmServiceFactory.getBizService(IReportRepository.class);
    private IReportBizService iReportBizService = new ReportBizService();

    /**
     * Sets how many systems share one load of rules and system models. For example, five systems
     * give three batches of 2, 2 and 1.
     */
    private static final int SYSTEM_BATCH_SIZE = 2;

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("bodysys.id");
        selector.add("billno");
        selector.add("id");
        return selector;
    }

    public void process(DynamicObject[] dynamicObjects) throws KDException {
        // 1.按体系维度分组
        Map<Long, List<DynamicObject>> systemReportGroupMap = Arrays.stream(dynamicObjects)
                .collect(Collectors.groupingBy(dy -> dy.getLong("bodysys.id"), HashMap::new, Collectors.toList()));

        List<Long> systemIds = new ArrayList<>(systemReportGroupMap.keySet());
        List<List<Long>> systemIdGroup = Lists.partition(systemIds, SYSTEM_BATCH_SIZE);
        for (List<Long> currDealSystemIds : systemIdGroup) {
            Set<Long> currDealSystemIdSet = new HashSet<>(currDealSystemIds);
            // 获取体系配置的匹配规则
            List<BillMatchRule> billMatchRules = iControlRepository.loadPlanMatchRules("fpm_inoutcollect", currDealSystemIds);
            // When a system has more than one rule, the merge function keeps the last one in the
            // list.
            Map<Long, BillMatchRule> systemRuleMap = billMatchRules.stream()
                    .collect(Collectors.toMap(BillMatchRule::getSystemId, Function.identity(), (a, b) -> b));
            // A system that loadSystems does not return is skipped, along with its reports.
            List<FundPlanSystem> fundPlanSystems = iDimensionRepository.loadSystems(currDealSystemIdSet);
            for (FundPlanSystem fundPlanSystem : fundPlanSystems) {
                // A system with no rule gets null here, and systemSmartGetVal returns without
                // doing anything.
                systemSmartGetVal(fundPlanSystem, systemRuleMap.get(fundPlanSystem.getId()), systemReportGroupMap.get(fundPlanSystem.getId()));
            }
        }
    }

    /**
     * Returns early when the system, the rule or the report list is missing. Otherwise it handles
     * each report on its own, so one failure does not stop the others.
     */
    private void systemSmartGetVal(FundPlanSystem fundPlanSystem, BillMatchRule billMatchRule, List<DynamicObject> reportDyList) {
        if(Objects.isNull(fundPlanSystem)
                || Objects.isNull(billMatchRule)
                || EmptyUtil.isEmpty(reportDyList)){
            return;
        }
        List<Long> reportIds = reportDyList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        for (Long reportId : reportIds) {
            // The lock name joins the account id, a fixed tag and the report id. Concurrent runs
            // on the same report in the same account are therefore serialized, while different
            // reports proceed in parallel.
            String dLockName = String.format("%s.%s.%s", CacheKeyUtil.getAcctId(), "listsmartplangetval", reportId);
            // The report is loaded inside the lock, so each run works on the state left by the
            // previous lock holder.
            Supplier<Report> reportSupplier = () -> iReportRepository.loadReport(reportId);
            FpmOperateResult<Void> smartGetValResult = CommonUtils.processInDLock(dLockName, () -> {
                Report report = reportSupplier.get();
                ReportTemplate reportTemplate = report.getTemplate();
                List<TemplateDim> templateDimList = reportTemplate.getAllTemplateDim();
                // The template dimensions come from the report's own template.
                return iReportBizService.smartGetVal(billMatchRule, report, fundPlanSystem, templateDimList, true);
            });
            // A failure is only logged with its messages. The operation result is not marked
            // failed, and the loop continues.
            if(!smartGetValResult.isSuccess()){
                logger.info("list smart plan get val failed, reportId-{}, errMsg-{}",
                        reportId, smartGetValResult.getMessageList());
            }
        }
    }
}
