package kd.tmc.fpm.business.mvc.repository;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

/**
 * description: 报表模板仓储接口.
 *
 */
public interface ITemplateRepository {

	/**
	 * 根据ID获取报表模板.
	 *
	 * @param id 模板标识
	 * @return 报表模板
	 */
	ReportTemplate loadTemplate(long id);

	/**
	 * 根据报表模板id 回写到模板备份表中
	 *
	 * @return 备份的模板
	 */
	List<ReportTemplate> backupTemplateList(List<Long> templateIds);

	/**
	 * 保存报表模板.
	 *
	 * @param reportTemplate 保存对象模型
	 */
	ReportTemplate saveTemplate(ReportTemplate reportTemplate);

	/**
	 * 根据期间类型获取报表模板.
	 *
	 * @param systemId 系统标识
	 * @param periodType 期间类型标识
	 * @return 模板列表
	 */
	List<ReportTemplate> loadTemplateByPeriodType(long systemId, long periodType);

	/**
	 * 根据ids 获取报表模板.
	 *
	 * @param ids 模板标识
	 * @return 报表模板
	 */
	List<ReportTemplate> loadTemplate(List<Long> ids);


	/**
	 * Loads backup copies of templates, not the live templates.
	 */
	List<ReportTemplate> loadTemplateBak(Collection<Long> templateIds);

	/**
	 * Same backup load as loadTemplateBak, keyed by template id.
	 */
	Map<Long,ReportTemplate> loadTemplateBakMap(Collection<Long> templateIds);

	/**
	 * 加载指定的报表模板备份
	 * @param templateId 模板ID
	 * @return 报表模板
	 */
	ReportTemplate loadTemplateBak(Long templateId);

	/**
	 * 根据编码，得到对应的ReportTemplate对象
	 *
	 * @param number 编码
	 * @return
	 */
	ReportTemplate loadTemplate(String number);

	/**
	 * 根据报表id, 得到备份的ReportTemplate对象
	 * @param reportIds 报表ID
	 * @return
	 */
	Map<Long, ReportTemplate> loadTemplateBakByReportIds(Collection<Long> reportIds);
}
