package kd.tmc.fpm.business.mvc.repository;

import java.io.Serializable;

import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.spread.formula.IFormulaManagerV2;

/**
 * description: 报表仓储接口.
 *
 */
public interface IReportPlanRepositoryV2 extends Serializable {

	/**
	 * 公式管理器
	 * @return 公式管理器
	 */
	IFormulaManagerV2 getFormulaManager();

	/**
	 * 报表模板
	 * @return 报表模板
	 */
	ReportTemplate getReportTemplate();

	/**
	 * 读取体系
	 * @return 体系
	 */
	FundPlanSystem getSystem();

	/**
	 * 公式管理器-写入
	 * @param formulaManager 公式管理器
	 */
	void saveFormulaManger(IFormulaManagerV2 formulaManager);

	/**
	 * 报表模板-写入
	 * @param reportTemplate
	 */
	void saveReportTemplate(ReportTemplate reportTemplate);

	/**
	 * 体系-写入
	 * @param system 体系
	 */
	void saveSystem(FundPlanSystem system);

	/**
	 * 反序列化资料
	 * @param data 序列化数据
	 * @return 反序列化数据模型
	 */
	IReportPlanRepositoryV2 deserialize(String data);

	/**
	 * 缓存IPage缓存服务
	 * @param cacheService 缓存服务
	 */
	void setCacheService(IFpmPageCacheService cacheService);
}
