package kd.tmc.fpm.business.mvc.controller;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;

/**
 * Read access to a fund plan system and its dimensions, keyed by system id.
 */
public interface IFundSystemController {
	/**
	 * 资金系统的组织维度
	 * @param systemId 资金系统ID
	 * @return 组织维度
	 */
	Dimension loadOrgDimensionBySystemId(Long systemId);

	/**
	 * 维度信息（包含自定义维度和非自定义维度）
	 * @param systemId  资金系统ID
	 * @return 维度集合
	 */
	List<Dimension> loadDimensions(Long systemId);

	/**
	 * 根据ID加载资金系统信息
	 * @param systemId  系统ID
	 * @return  资金系统信息
	 */
	FundPlanSystem loadSystem(Long systemId);
}
