package kd.tmc.fpm.business.mvc.repository;

import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;

/**
 * description: DimensionRepository 接口
 *
 */
public interface IDimensionRepository {

	/**
	 * @param systemId
	 * @return System
	 */
	public FundPlanSystem loadSystem(long systemId);
	
	/**
	 * Batch form of loadSystem. The parameter is a set of system ids despite its singular name.
	 */
	public List<FundPlanSystem> loadSystems(Set<Long> systemId);

	/**
	 * @param systemId, dimensionType
	 * @return Dimension
	 */
	public Dimension loadDimension(long systemId, DimensionType dimensionType);

	/**
	 * 加载系统主维度
	 * @param systemId,dimensionType
	 * @return List
	 */
	List<Dimension> loadMainDimensionBySystemId(long systemId, DimensionType dimensionType);

	/**
	 * 加载系统维度
	 * @param systemId
	 * @return List
	 */
	List<Dimension> loadDimensions(long systemId);
	
	/**
	 * 根据预算体系集合加载所有维度
	 * @param systemIds 预算体系id集合
	 * @return
	 */
	List<Dimension> loadDimensionsBySystemId(Set<Long> systemIds);

	/**
	 * .
	 *
	 * @param dimensionIds 维度
	 * @return 返回主维度
	 */
	List<Dimension> loadMainDimension(List<Long> dimensionIds);

	/**
	 * 保存维度，其中的成员会一并保存
	 * @param dimension
	 * @return Dimension
	 */
	public Dimension saveDimension(Dimension dimension);

	/**
	 * 根据id批量加载维度映射
	 * @param ids 映射的id
	 * @return
	 */
	List<DimMemberMapping> loadDimMemberMapping(List<Long> ids);
}
