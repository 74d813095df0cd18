/*
 * Contract for a cell-level formula manager that pushes one changed cell through to the formula
 * cells that depend on it, can be turned into a string, and releases its graph memory on destroy.
 */
package kd.tmc.fpm.business.spread.formula;

import java.util.List;

import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CellDataSource;

public interface IFormulaManagerV2 {
	
	/**
	 * 根据单元格更新数据，若返回空则表示没有影响其他公式
	 * @param updateVal
	 * @param dataSource
	 */
	List<CacheCell> updateData(CacheCell updateVal, CellDataSource dataSource);
	
	/**
	 * 序列化成反序列字符串
	 */
	String serialize();
	
	/**
	 * 释放公式管理器内存数据
	 */
	void destroy();

}
