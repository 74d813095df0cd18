/*
 * Rebuilds formula managers from JSON strings, one method per manager version. Each method passes
 * the concrete DAG class to FpmSerializeUtil.deserializeJson, so the string must hold that class's
 * serialized fields.
 */
package kd.tmc.fpm.business.spread.formula;

import kd.tmc.fpm.business.spread.formula.impl.DAGFormulaManager;
import kd.tmc.fpm.business.spread.formula.impl.DAGFormulaManagerV2;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

public class FormulaManagerFactory {

	/**
	 * 序列化字符串转换成公式管理器
	 * @param serializeString 序列化后的字符串
	 */
	public static IFormulaManagerV2 fromSerializeStringV2(String serializeString) {
		IFormulaManagerV2 formulaManager = FpmSerializeUtil.deserializeJson(serializeString, DAGFormulaManagerV2.class);
		return formulaManager;
	}
	
	/**
	 * 序列化字符串转换成公式管理器
	 * @param serializeString 序列化后的字符串
	 */
	public static IFormulaManager fromSerializeString(String serializeString) {
		IFormulaManager formulaManager = FpmSerializeUtil.deserializeJson(serializeString, DAGFormulaManager.class);
		return formulaManager;
	}

}
