/*
 * Holds two fixed lookup tables that map dimension type numbers to field names: one for main
 * dimensions such as org, currency, period, subject, company and settlement type, and one for
 * detail dimensions such as counterparty, bank category, contract and plan date. Both are
 * anonymous HashMap subclasses filled by an instance initializer, so they are built once when the
 * class loads and remain mutable.
 */
package kd.tmc.fpm.business.constant;

import java.util.HashMap;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;

public class ExecutePlanConstant {
	/**
	 * @Description 维度编码-维度类型实体映射关系(主维度)
	 */
	public static final Map<String, String> MAINDIM_ENTRY_MAPPING_MAP = new HashMap<String, String>() {

		// The anonymous subclass inherits HashMap's Serializable, so it declares its own serial
		// version id.
		private static final long serialVersionUID = 1L;
		
		{
			// Keys are the number strings of the enum constants, not the constants, so lookups
			// must use getNumber() values.
			put(DimensionType.ORG.getNumber(), "orgmem");
			put(DimensionType.CURRENCY.getNumber(), "currencymem");
			put(DimensionType.PERIOD.getNumber(), "periodmem");
			put(DimensionType.SUBJECTS.getNumber(), "subjectmem");
			put(DimensionType.COMPANY.getNumber(), "companymem");
			put(DimensionType.SETTLEMENT_TYPE.getNumber(), "settletypemem");
		}
	};
	/**
	 * @Description 维度编码-维度类型实体映射关系(明细维度)
	 */
	public static final Map<String, String> DETAILDIM_ENTRY_MAPPING_MAP = new HashMap<String, String>() {

		private static final long serialVersionUID = 1L;
		
		{
			put(DetailDimType.CONNTERPARTY_TYPE.getNumber(), "opusertype");
			put(DetailDimType.COUNTERPARTY_NAME.getNumber(), "opusername");
			put(DetailDimType.BANK_CATE.getNumber(), "bankcate");
			put(DetailDimType.CONTRACT_NO.getNumber(), "contractno");
			put(DetailDimType.CONTRACT_NAME.getNumber(), "contractname");
			put(DetailDimType.PLAN_DATE.getNumber(), "plandate");
			put(DetailDimType.BUSINESS_PARTNER.getNumber(), "businesspartner");
		}
	};
}
