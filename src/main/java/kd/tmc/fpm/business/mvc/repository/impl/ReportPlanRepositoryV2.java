/*
 * Keeps a report's formula manager, template and fund plan system as serialized strings in a page
 * cache. Every key has the form "<pageId>.<mark>.cache", so any instances with the same pageId
 * read and write the same entries. Each getter deserializes a fresh object, and each save method
 * removes the key and then puts the new string. The cacheService field is transient and is rebuilt
 * from pageId by getCacheService whenever it is null, as it is after the no-arg constructor.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.repository.IReportPlanRepositoryV2;
import kd.tmc.fpm.business.spread.formula.FormulaManagerFactory;
import kd.tmc.fpm.business.spread.formula.IFormulaManagerV2;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

public class ReportPlanRepositoryV2 implements IReportPlanRepositoryV2 {

    private Long reportId;
    private String pageId;
    private transient IFpmPageCacheService cacheService;

    /**
     * 用于反序列化
     */
    public ReportPlanRepositoryV2() {
    }

    /**
     * pageId comes from the given cache service, so keys built later match that service's page;
     * cacheService must not be null here.
     */
    public ReportPlanRepositoryV2(Long reportId, IFpmPageCacheService cacheService) {
        this.reportId = reportId;
        this.cacheService = cacheService;
        this.pageId =  cacheService.getPageId();
    }


    /**
     * Returns a newly rebuilt manager on each call; changes to it reach the cache only through
     * saveFormulaManger.
     */
    @Override
    public IFormulaManagerV2 getFormulaManager() {
        String formulaManagerRedisKey = getRedisKey("formula.manager");
        String formulaManagerJson = getCacheService().get(formulaManagerRedisKey);
        IFormulaManagerV2 iFormulaManager = FormulaManagerFactory.fromSerializeStringV2(formulaManagerJson);
        return iFormulaManager;
    }

    @Override
    public ReportTemplate getReportTemplate() {
        String reportTempRedisKey = getRedisKey("report.template");
        String reportTempJson = getCacheService().get(reportTempRedisKey);
        return  FpmSerializeUtil.deserialize(reportTempJson, ReportTemplate.class);
    }

    @Override
    public FundPlanSystem getSystem() {
        String systemRedisKey = getRedisKey("fundplansystem");
        String fundSystemJson = getCacheService().get(systemRedisKey);
        return FpmSerializeUtil.deserialize(fundSystemJson, FundPlanSystem.class);
    }

    @Override
    public void saveFormulaManger(IFormulaManagerV2 manager) {
        String formulaManagerRedisKey = getRedisKey("formula.manager");
        // The old entry is removed before the new string is put under the same key.
        getCacheService().remove(formulaManagerRedisKey);
        setRedisCache(formulaManagerRedisKey, manager.serialize(),"updateFormulaManger");
    }

    @Override
    public void saveReportTemplate(ReportTemplate template) {
        String reportTempRedisKey = getRedisKey("report.template");
        getCacheService().remove(reportTempRedisKey);
        setRedisCache(reportTempRedisKey, FpmSerializeUtil.serialize(template),"saveReportTemplate");
    }

    @Override
    public void saveSystem(FundPlanSystem system) {
        String sysRedisKey = getRedisKey("fundplansystem");
        getCacheService().remove(sysRedisKey);
        setRedisCache(sysRedisKey, FpmSerializeUtil.serialize(system),"saveSystem");
    }

    @Override
    public IReportPlanRepositoryV2 deserialize(String jsonStr) {

        // Builds a new instance from the string and ignores this instance's state; the result's
        // cacheService is null until set or lazily created.
        return FpmSerializeUtil.deserialize(jsonStr, ReportPlanRepositoryV2.class);
    }


    @Override
    public void setCacheService(IFpmPageCacheService cacheService) {
        this.cacheService = cacheService;
    }

    public IFpmPageCacheService getCacheService() {
        // Lazily creates a page cache service for the stored pageId and keeps it for later calls.
        cacheService = cacheService == null ? new FpmPageCacheService(pageId) : cacheService;
        return cacheService;
    }

    private String getRedisKey(String signMark) {
        // For example, pageId "p1" with mark "report.template" gives "p1.report.template.cache".
        String redisKey = String.format("%s.%s.cache", this.pageId, signMark);
        return redisKey;
    }

    private void setRedisCache(String redisKey, String json, String opName) {
        getCacheService().put(redisKey, json);
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }
}
