/*
 * Reads header values from a spreadsheet sheet and looks up base data records named in import
 * rows. The report getters read fixed cells of the sheet's second row through getCellValue.
 * loadBaseData turns a number and a name into a filter and loads the match from cache. When
 * nothing matches, it throws a localized business error naming the sheet, the row and the field.
 */
package kd.tmc.fpm.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class ImportDataHelper {

	/**
	 * 从xls获取报表编号
	 * @param sheet
	 * @return
	 */
	public static String getReportNumber(Sheet sheet){
		// POI indexes are zero-based, so this reads the third cell of the second row.
		return getCellValue(sheet,1,2);
	}

	/**
	 * 从xls获取体系编号
	 * @param sheet
	 * @return
	 */
	public static String getSystemNum(Sheet sheet){
		return getCellValue(sheet,1,1);
	}

	/**
	 * 从xls获取期间编号
	 * @param sheet
	 * @return
	 */
	public static String getReportPeriodNum(Sheet sheet){
		// Fifth cell of the second row.
		return getCellValue(sheet,1,4);
	}

	/**
	 * Returns null when the sheet, the row or the cell is missing; otherwise the value POIHelper
	 * reads, as a string.
	 */
	public static String getCellValue(Sheet sheet, int rowIndex, int colIndex){
		if (EmptyUtil.isEmpty(sheet)){
			return null;
		}
		Row row = sheet.getRow(rowIndex);
		if (EmptyUtil.isEmpty(row)){
			return null;
		}
		Cell cell = row.getCell(colIndex);
		if (EmptyUtil.isEmpty(cell)){
			return null;
		}
		Object cellValue = POIHelper.getCellValue(cell);
		return cellValue.toString();
	}

	/**
	 * @param baseDataEntityKey 基础资料对应的实体标识
	 * @param number 编码
	 * @param name 名称
	 * @param selectors
	 * @param rowIndex 操作行
	 * @param sheet 操作sheet页
	 * @return 基础资料对应的动态对象
	 */
	public static DynamicObject loadBaseData(String baseDataEntityKey,String number,String name,String selectors, int rowIndex, Sheet sheet){
		// Passes a null displayName, so errors fall back to the entity's own display name.
		return loadBaseData( baseDataEntityKey,null,number,name,selectors,rowIndex,sheet);
	}

	/**
	 * @param baseDataEntityKey 基础资料对应的实体标识
	 * @param displayName 自定义页面的展示名称
	 * @param number 编码
	 * @param name 名称
	 * @param selectors
	 * @param rowIndex 操作行
	 * @param sheet 操作sheet页
	 * @return
	 */
	public static DynamicObject loadBaseData(String baseDataEntityKey, String displayName, String number, String name, String selectors, int rowIndex, Sheet sheet) {
		// The entity must be base data, or the cast fails; its name and number property names
		// drive both the default selectors and the filter.
		BasedataEntityType basedataEntityType = (BasedataEntityType)MetadataServiceHelper.getDataEntityType(baseDataEntityKey);
		String nameProperty = basedataEntityType.getNameProperty();
		String numberProperty = basedataEntityType.getNumberProperty();
		if (selectors == null) {
			selectors = String.join(",","id",nameProperty,numberProperty);
		}
		DynamicObject baseData;
		QFilter filter = null;
		// Number and name together match the number exactly and the name as a substring; name
		// alone must match exactly.
		if (StringUtils.isNotEmpty(number) && StringUtils.isNotEmpty(name)){
			filter = new QFilter(numberProperty, "=", number).and(new QFilter(nameProperty, "like", "%" + name + "%"));
		}else if (StringUtils.isNotEmpty(number)){
			filter = new QFilter(numberProperty, "=", number);
		}else if (StringUtils.isNotEmpty(name)){
			filter = new QFilter(nameProperty, "=", name);
		}
		baseData = BusinessDataServiceHelper.loadSingleFromCache(baseDataEntityKey,selectors ,new QFilter[]{filter});

		if (baseData == null) {
			if (displayName == null) {
				displayName = basedataEntityType.getDisplayName().getLocaleValue();
			}
			// The message follows the same choice: number with name, number only, otherwise name.
			if (StringUtils.isNotEmpty(number) && StringUtils.isNotEmpty(name)){
				// rowIndex + 1 reports the row one-based, so rowIndex 4 appears as row 5.
				throw new KDBizException(
						String.format(ResManager.loadKDString(
								"sheet页：%1$s，第%2$s行，【%3$s】编码【%4$s】和名称【%5$s】在系统中无法匹配到可用状态下的记录，导入失败。",
								"ImportDataHelper_0",
								"tmc-fpm-business", new Object[0]),sheet.getSheetName(),rowIndex+1,displayName,number,name));
			}
			if (StringUtils.isNotEmpty(number)){
				throw new KDBizException(
						String.format(ResManager.loadKDString(
								"sheet页：%1$s，第%2$s行，【%3$s】编码【%4$s】在系统中无法匹配到可用状态下的记录，导入失败。",
								"ImportDataHelper_1",
								"tmc-fpm-business", new Object[0]),sheet.getSheetName(),rowIndex+1,displayName,number));
			}
			throw new KDBizException(
					String.format(ResManager.loadKDString(
							"sheet页：%1$s，第%2$s行，【%3$s】名称【%4$s】在系统中无法匹配到可用状态下的记录，导入失败。",
							"ImportDataHelper_2",
							"tmc-fpm-business", new Object[0]),sheet.getSheetName(),rowIndex+1,displayName,name));
		}
		return baseData;
	}
}
