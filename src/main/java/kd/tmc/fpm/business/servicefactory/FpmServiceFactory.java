/*
 * Maps business service and repository interfaces to lazily created, shared implementation
 * objects. A static table pairs each interface class with its implementation class. getBizService
 * hands every request to one factory object, whose getService first looks in a concurrent instance
 * cache. On a miss it checks that the requested class is an interface with a registered
 * implementation, builds that implementation with its no-argument constructor and caches it. From
 * then on every caller asking for that interface receives the same object, so any state an
 * implementation keeps is shared by all callers in the process.
 */
package kd.tmc.fpm.business.servicefactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;
import kd.tmc.fpm.business.dataproc.query.ControlDataQueryService;
import kd.tmc.fpm.business.dataproc.query.IControlDataQueryService;
import kd.tmc.fpm.business.dataproc.query.IDimensionCombinationQueryService;
import kd.tmc.fpm.business.dataproc.query.IMatchRuleBizBillQueryService;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.MatchRuleBizBillQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.impl.DimensionCombinationQueryServiceImpl;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.IInOutCollectSaveService;
import kd.tmc.fpm.business.dataproc.save.IReportDataSaveService;
import kd.tmc.fpm.business.dataproc.save.ISyncShrekReportDataService;
import kd.tmc.fpm.business.dataproc.save.ReportDataSaveService;
import kd.tmc.fpm.business.dataproc.save.impl.DataSaveServiceImpl;
import kd.tmc.fpm.business.dataproc.save.impl.InOutCollectSaveServiceImpl;
import kd.tmc.fpm.business.dataproc.save.impl.SyncShrekReportDataServiceImpl;
import kd.tmc.fpm.business.domain.service.IControlService;
import kd.tmc.fpm.business.domain.service.IPlanChangeService;
import kd.tmc.fpm.business.domain.service.IReportImportDataService;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.domain.service.ISumPlanService;
import kd.tmc.fpm.business.domain.service.ITemplateService;
import kd.tmc.fpm.business.domain.service.impl.ControlService;
import kd.tmc.fpm.business.domain.service.impl.PlanChangeService;
import kd.tmc.fpm.business.domain.service.impl.ReportImportDataServiceImpl;
import kd.tmc.fpm.business.domain.service.impl.ReportService;
import kd.tmc.fpm.business.domain.service.impl.SumPlanService;
import kd.tmc.fpm.business.domain.service.impl.TemplateService;
import kd.tmc.fpm.business.mvc.repository.IBillControlTraceIdInfoRepository;
import kd.tmc.fpm.business.mvc.repository.IBodySystemRepository;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.repository.IControlRequestUpdateInfoRepository;
import kd.tmc.fpm.business.mvc.repository.IDimMemberRepository;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IInoutCollectRepository;
import kd.tmc.fpm.business.mvc.repository.IPlanChangeRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.IReportVerifyRuleRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.impl.BillControlTraceIdInfoRepository;
import kd.tmc.fpm.business.mvc.repository.impl.BodySystemRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ControlRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ControlRequestUpdateInfoRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimMemberRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.InoutCollectRepository;
import kd.tmc.fpm.business.mvc.repository.impl.PlanChangeRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportVerifyRuleRepository;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.mvc.repository.inspection.IInspectionConfigRepository;
import kd.tmc.fpm.business.mvc.repository.inspection.IInspectionLogRepository;
import kd.tmc.fpm.business.mvc.repository.inspection.impl.InspectionConfigRepository;
import kd.tmc.fpm.business.mvc.repository.inspection.impl.InspectionLogRepository;
import kd.tmc.fpm.business.mvc.service.IControlExecuteManager;
import kd.tmc.fpm.business.mvc.service.IControlExecuteParamPostProcessor;
import kd.tmc.fpm.business.mvc.service.IControlTraceService;
import kd.tmc.fpm.business.mvc.service.IExecuteTimeService;
import kd.tmc.fpm.business.mvc.service.IPlanChangeBizService;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.IReportDataBizService;
import kd.tmc.fpm.business.mvc.service.IReportLinkExecRecordBizService;
import kd.tmc.fpm.business.mvc.service.IReportManageService;
import kd.tmc.fpm.business.mvc.service.IReportOrgCheckService;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.mvc.service.ITemplateManageService;
import kd.tmc.fpm.business.mvc.service.SumPlanDataService;
import kd.tmc.fpm.business.mvc.service.impl.ControlExecuteManagerImpl;
import kd.tmc.fpm.business.mvc.service.impl.ControlExecuteParamPostProcessorImpl;
import kd.tmc.fpm.business.mvc.service.impl.ControlTraceServiceImpl;
import kd.tmc.fpm.business.mvc.service.impl.ExecuteTimeServiceImpl;
import kd.tmc.fpm.business.mvc.service.impl.PlanChangeBizServiceImpl;
import kd.tmc.fpm.business.mvc.service.impl.ReportBizService;
import kd.tmc.fpm.business.mvc.service.impl.ReportDataBizService;
import kd.tmc.fpm.business.mvc.service.impl.ReportLinkExecRecordBizServiceImpl;
import kd.tmc.fpm.business.mvc.service.impl.ReportManageService;
import kd.tmc.fpm.business.mvc.service.impl.ReportOrgCheckServiceImpl;
import kd.tmc.fpm.business.mvc.service.impl.SumPlanBizServiceImpl;
import kd.tmc.fpm.business.mvc.service.impl.SumPlanDataServiceImpl;
import kd.tmc.fpm.business.mvc.service.impl.TemplateManageService;
import kd.tmc.fpm.business.mvc.service.inspection.IInspectionExecuteBizService;
import kd.tmc.fpm.business.mvc.service.inspection.impl.InspectionExecuteBizService;
import kd.tmc.fpm.business.mvc.service.interior.offset.IInternalOffsetService;
import kd.tmc.fpm.business.mvc.service.interior.offset.impl.InternalOffsetServiceImpl;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;
import kd.tmc.fpm.business.service.dimension.impl.CustomDimSeqServiceImpl;
import kd.tmc.fpm.business.service.rpc.IFpmControlRpcService;
import kd.tmc.fpm.business.service.rpc.impl.FpmControlRpcService;
import kd.tmc.fpm.business.service.rules.reportcheck.service.IReportRuleCheck;
import kd.tmc.fpm.business.service.rules.reportcheck.service.impl.ReportRuleCheckService;
import kd.tmc.fpm.business.service.sumreport.service.ISummaryConfigService;
import kd.tmc.fpm.business.service.sumreport.service.impl.SummaryConfigServiceImpl;
import kd.tmc.fpm.olap.service.log.SyncLogSaveService;
import kd.tmc.fpm.olap.service.log.impl.SyncLogSaveServiceImpl;

public class FpmServiceFactory implements BizServiceFactory {
    /**
     * Registry from requested interface to the class getService instantiates for it. It is a plain
     * HashMap that, in this class, is written only inside the static initializer and read
     * afterwards. A second put for the same key would silently replace the earlier implementation.
     */
    private static Map<Class<?>, Class<?>> serviceMap = new HashMap();
    /**
     * Created during class initialization, before the registrations below run. This is harmless
     * because getService reads serviceMap and INSTANCE_MAP at call time rather than copying them.
     */
    private static final BizServiceFactory serviceFactory = new FpmServiceFactory();
    /**
     * Cache of built instances keyed by the interface class the caller asked for, so each
     * interface yields one object. A ConcurrentHashMap lets concurrent getService calls read and
     * insert without extra locking. It is assigned at the end of the static block; no lookup can
     * reach it earlier, because callers must wait for class initialization to finish.
     */
    private static final Map<Class<?>, Object> INSTANCE_MAP;

    static {
        // Each registered implementation is created through Class.newInstance, so it needs an
        // accessible no-argument constructor, or the first lookup of its interface fails. A
        // service missing from this table makes getService throw "interface not register".
        serviceMap.put(IFpmControlRpcService.class, FpmControlRpcService.class);
        serviceMap.put(IReportService.class, ReportService.class);
        serviceMap.put(ITemplateService.class, TemplateService.class);
        serviceMap.put(ISumPlanService.class, SumPlanService.class);
        serviceMap.put(IControlService.class, ControlService.class);
        serviceMap.put(IDimensionRepository.class, DimensionRepository.class);
        serviceMap.put(IControlRepository.class, ControlRepository.class);
        serviceMap.put(IDimMemberRepository.class, DimMemberRepository.class);
        serviceMap.put(IReportRepository.class, ReportRepository.class);
        serviceMap.put(ITemplateRepository.class, TemplateRepository.class);
        serviceMap.put(ISumPlanRepository.class, SumPlanRepository.class);
        serviceMap.put(IReportVerifyRuleRepository.class, ReportVerifyRuleRepository.class);
        serviceMap.put(IInoutCollectRepository.class, InoutCollectRepository.class);
        serviceMap.put(IControlRequestUpdateInfoRepository.class, ControlRequestUpdateInfoRepository.class);
        serviceMap.put(IBillControlTraceIdInfoRepository.class, BillControlTraceIdInfoRepository.class);

        // Business, query and save services are registered the same way as the repositories above;
        // order has no effect, since lookups are by key only.
        serviceMap.put(IReportBizService.class, ReportBizService.class);
        serviceMap.put(IReportManageService.class, ReportManageService.class);
        serviceMap.put(ITemplateManageService.class, TemplateManageService.class);
        serviceMap.put(IReportDataQueryService.class, ReportDataQueryService.class);
        serviceMap.put(IMatchRuleBizBillQueryService.class, MatchRuleBizBillQueryService.class);
        serviceMap.put(IReportImportDataService.class, ReportImportDataServiceImpl.class);
        serviceMap.put(ISumPlanBizService.class, SumPlanBizServiceImpl.class);
        serviceMap.put(IDimensionCombinationQueryService.class, DimensionCombinationQueryServiceImpl.class);
        serviceMap.put(SyncLogSaveService.class, SyncLogSaveServiceImpl.class);
        serviceMap.put(IControlExecuteManager.class, ControlExecuteManagerImpl.class);
        serviceMap.put(IExecuteTimeService.class, ExecuteTimeServiceImpl.class);
        serviceMap.put(IControlTraceService.class, ControlTraceServiceImpl.class);
        serviceMap.put(IDataSaveService.class, DataSaveServiceImpl.class);
        serviceMap.put(IControlExecuteParamPostProcessor.class, ControlExecuteParamPostProcessorImpl.class);
        serviceMap.put(IReportOrgCheckService.class, ReportOrgCheckServiceImpl.class);
        serviceMap.put(IReportDataBizService.class, ReportDataBizService.class);
        serviceMap.put(IReportDataSaveService.class, ReportDataSaveService.class);
        serviceMap.put(IControlDataQueryService.class, ControlDataQueryService.class);
        serviceMap.put(ISyncShrekReportDataService.class, SyncShrekReportDataServiceImpl.class);
        serviceMap.put(IReportLinkExecRecordBizService.class, ReportLinkExecRecordBizServiceImpl.class);
        serviceMap.put(IInternalOffsetService.class, InternalOffsetServiceImpl.class);
        serviceMap.put(IInOutCollectSaveService.class, InOutCollectSaveServiceImpl.class);
        serviceMap.put(IInspectionConfigRepository.class, InspectionConfigRepository.class);
        serviceMap.put(IInspectionExecuteBizService.class, InspectionExecuteBizService.class);
        serviceMap.put(IInspectionLogRepository.class, InspectionLogRepository.class);
        serviceMap.put(ICustomDimSeqService.class, CustomDimSeqServiceImpl.class);
        //方案变更相关服务
        serviceMap.put(IPlanChangeRepository.class, PlanChangeRepository.class);
        serviceMap.put(IPlanChangeService.class, PlanChangeService.class);
        serviceMap.put(IPlanChangeBizService.class, PlanChangeBizServiceImpl.class);
        serviceMap.put(IReportRuleCheck.class, ReportRuleCheckService.class);

        serviceMap.put(SumPlanDataService.class, SumPlanDataServiceImpl.class);
        serviceMap.put(ISummaryConfigService.class, SummaryConfigServiceImpl.class);
        serviceMap.put(IBodySystemRepository.class, BodySystemRepository.class);

        // The capacity of 256 leaves room well beyond the 48 registrations above, so the cache is
        // unlikely to resize as services are first requested.
        INSTANCE_MAP = new ConcurrentHashMap<>(256);
    }

    /**
     * Static entry point for callers without a factory reference. It delegates to the single
     * serviceFactory object, so every caller shares one instance cache; for example, two calls
     * with IReportService.class return the identical ReportService object.
     */
    public static <T> T getBizService(Class<T> clz) {
        return serviceFactory.getService(clz);
    }

    @Override
    public <T> T getService(Class<T> clz) {
        // Fast path for an interface already built. The shown code never removes cache entries, so
        // the get after a successful containsKey finds the stored object. The cast is unchecked:
        // it relies on the registered class actually implementing the requested type.
        if (INSTANCE_MAP.containsKey(clz)) {
            return (T)INSTANCE_MAP.get(clz);
        } else {
            // The requested class is checked before the registry is consulted. Asking for a
            // concrete class therefore fails here even if that class appears as a value in
            // serviceMap, because only keys are looked up.
            if (!clz.isInterface()) {
                throw new KDBizException(clz.getName() + "is not an interface");
            } else {
                // A null result means the interface has no registration, which is reported as a
                // business exception rather than returning null to the caller.
                Class<?> implClazz = serviceMap.get(clz);
                if (implClazz == null) {
                    throw new KDBizException("interface not register");
                } else {
                    try {
                        // The object is built before computeIfAbsent, outside any lock. If two
                        // threads miss the cache at the same time, each may construct one, so
                        // constructor side effects can run more than once.
                        Object newInstance = implClazz.newInstance();
                        // computeIfAbsent keeps whichever instance was stored first and returns it
                        // to both racing callers; the losing thread's newly built object is
                        // discarded. This keeps the one-instance-per-interface rule even under
                        // concurrency.
                        Object instance = INSTANCE_MAP.computeIfAbsent(clz, key -> {
                            return newInstance;
                        });
                        return (T)instance;
                    } catch (Exception e) {
                        throw new KDBizException(e.getMessage());
                    }
                }
            }
        }
    }
}
