/*
 * Reads a report template's dimension layout, either converted from a DynamicObject by
 * TemplateVOConverter or taken from a ReportTemplate. It looks up, by location (row, column or
 * page) and level, the dimension id, number or name, or whether the level exists. Every lookup
 * takes the first layout entry whose level equals the requested one. Numbers and names are read
 * from fpm_dimension with a cached single load of only that field. memberOfPosition searches the
 * locations at levels 1 to 3 for a given dimension and builds a field name and an entry name for
 * it.
 */
package kd.tmc.fpm.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.mvc.converter.TemplateVOConverter;
import kd.tmc.fpm.common.enums.DimsionEnums;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * description:
 * 维度布局工具类，用于按位置和层级查找维度信息。
 *
 */

public class DimLayoutHelper {

	/**
	 * 按位置和层级获取维度编码
	 * @param location
	 * @param level
	 * @param dataEntity
	 * @return
	 */
	public static String getDimessionMemberType(DimLocation location, int level, DynamicObject dataEntity) {
		// The DynamicObject is converted to a layout again on every call.
		List<TemplateLayout.LayoutInfo> layoutInfoLst = getLayoutInfoByLocation(location, dataEntity);
		return obtainMemberType(level, layoutInfoLst);
	}

	/**
	 * 按位置和层级获取模板的维度编码
	 * @param location
	 * @param level
	 * @param template
	 * @return
	 */
	public static String getDimessionMemberType(DimLocation location, int level, ReportTemplate template) {
		// If the template has no layout, the list is empty and null is returned.
		List<TemplateLayout.LayoutInfo> layoutInfoLst = getLayoutInfoByLocation(location, template.getDimLayout());
		return obtainMemberType(level, layoutInfoLst);
	}

	/**
	 * Returns 0L when no entry at the location has the level; otherwise it returns the first
	 * matching entry's dimension id as stored.
	 */
	public static Long getDimessionId(DimLocation location, int level, DynamicObject dataEntity) {
		List<TemplateLayout.LayoutInfo> layoutInfoLst = getLayoutInfoByLocation(location, dataEntity);
		Long dimessionId = 0L;
		for (TemplateLayout.LayoutInfo layoutInfo : layoutInfoLst) {
			int currentLevel = layoutInfo.getLevel();
			// 当层级相等时
			if (level == currentLevel) {
				dimessionId = layoutInfo.getDimensionId();
				break;
			}
		}
		return dimessionId;
	}

	public static List<TemplateLayout.LayoutInfo> getLayoutInfoByLocation(DimLocation location, DynamicObject dataEntity) {
		// 封装dimensionLayOut
		TemplateLayout templateLayout = TemplateVOConverter.convertDimLayoutInfo(dataEntity);
		return getLayoutInfoByLocation(location, templateLayout);
	}

	public static List<TemplateLayout.LayoutInfo> getLayoutInfoByLocation(DimLocation location, TemplateLayout templateLayout) {
		// A new list is always returned. It is empty when the layout is null or the location
		// matches none of row, column or page. Locations are compared by their number, not by enum
		// identity.
		List<TemplateLayout.LayoutInfo> layoutInfoLst = new ArrayList<>(0);
		if (templateLayout != null) {
			if (DimLocation.ROW.getNumber().equals(location.getNumber())) {
				layoutInfoLst.addAll(templateLayout.getRowLayout());
			} else if (DimLocation.COL.getNumber().equals(location.getNumber())) {
				layoutInfoLst.addAll(templateLayout.getColLayout());
			} else if (DimLocation.PAGE.getNumber().equals(location.getNumber())) {
				layoutInfoLst.addAll(templateLayout.getPageLayout());
			}
		}
		return layoutInfoLst;
	}

	/**
	 * Scans the locations in DimLocation.values() order and levels 1, 2, 3 within each, and the
	 * first dimension whose number equals positionMember's wins. dimMember is used as a format
	 * string with the level and the lowercased location number, in that order. Returns null when
	 * nothing matches. Every probe converts dataEntity again and may load from the dimension
	 * cache.
	 */
	public static Pair<String, String> memberOfPosition(DynamicObject dataEntity, String dimMember, DimsionEnums positionMember) {
		String attrName = null;
		String entryName = "colentryentity";
		DimLocation[] locations = DimLocation.values();
		int[] levels = {1, 2, 3};
		MutablePair pair = null;
		for (DimLocation dimLocation : locations) {
			// Stops the outer loop once the inner loop has found a match.
			if (null != attrName) {
				break;
			}
			for (int level : levels) {
				String dimessionType = getDimessionMemberType(dimLocation, level, dataEntity);
				if (positionMember.getNumber().equals(dimessionType)) {
					attrName = String.format(dimMember, level, dimLocation.getNumber().toLowerCase());
					// Any location other than column or row maps to "pagedimentry".
					entryName = DimLocation.COL.getNumber().equals(dimLocation.getNumber()) ? "colentryentity" : (
							DimLocation.ROW.getNumber().equals(dimLocation.getNumber()) ? "rowentryentity" : "pagedimentry"
					);
					pair = new MutablePair(attrName, entryName);
					break;
				}
			}
		}
		return pair;
	}

	/**
	 * 查找是否包含某个维度某一层维度。包含则返回true,不包含则返回false
	 *
	 * @param dataEntity
	 * @param location
	 * @param level
	 * @return
	 */
	public static boolean isIncludeDimOfLvNum(DynamicObject dataEntity, DimLocation location, Integer level) {
		// True when any entry at the location has the level. level must not be null, since
		// Integer.compareTo unboxes its argument.
		boolean bool = false;
		List<TemplateLayout.LayoutInfo> layoutInfoLst = getLayoutInfoByLocation(location, dataEntity);
		for (TemplateLayout.LayoutInfo layoutInfo : layoutInfoLst) {
			if (layoutInfo.getLevel().compareTo(level) == 0) {
				bool = true;
				break;
			}
		}
		return bool;
	}

	public static boolean isIncludeDimOfLvNum(ReportTemplate template, DimLocation location, Integer level) {
		// Same check as the DynamicObject overload, but it reads the template's layout directly; a
		// null layout gives false.
		boolean bool = false;
		List<TemplateLayout.LayoutInfo> layoutInfoLst = getLayoutInfoByLocation(location, template.getDimLayout());
		for (TemplateLayout.LayoutInfo layoutInfo : layoutInfoLst) {
			if (layoutInfo.getLevel().compareTo(level) == 0) {
				bool = true;
				break;
			}
		}
		return bool;
	}


	public static String getDimessionName(DimLocation location, int level, DynamicObject dataEntity) {
		List<TemplateLayout.LayoutInfo> layoutInfoLst = getLayoutInfoByLocation(location, dataEntity);
		return obtainMemberName(level, layoutInfoLst);
	}

	private static String obtainMemberType(int level, List<TemplateLayout.LayoutInfo> layoutInfoLst) {
		return obtainMemberInfo(level, layoutInfoLst, "number");
	}

	private static String obtainMemberName(int level, List<TemplateLayout.LayoutInfo> layoutInfoLst) {
		return obtainMemberInfo(level, layoutInfoLst, "name");
	}

	/**
	 * Returns null when no entry has the level, when the entry has no dimension id, or when the
	 * cache load returns no record. Otherwise it returns the requested field as a string.
	 */
	private static String obtainMemberInfo(int level, List<TemplateLayout.LayoutInfo> layoutInfoLst, String memberProp) {
		TemplateLayout.LayoutInfo seekLayoutInfo = null;
		for (TemplateLayout.LayoutInfo layoutInfo : layoutInfoLst) {
			int currentLevel = layoutInfo.getLevel();
			// 当层级相等时
			if (level == currentLevel) {
				seekLayoutInfo = layoutInfo;
				break;
			}
		}
		if (Objects.isNull(seekLayoutInfo) || Objects.isNull(seekLayoutInfo.getDimensionId())) {
			return null;
		}
		DynamicObject dc = TmcDataServiceHelper.loadSingleFromCache(seekLayoutInfo.getDimensionId(), "fpm_dimension", memberProp);
		if (Objects.isNull(dc)) {
			return null;
		}
		return dc.getString(memberProp);
	}
}
