/*
 * Rebuilds the layout entries of analysis and statistic templates from their dimension settings
 * when such a template is saved. For each matching template the old layout rows are dropped. One
 * new row is then written for each dimension setting that is not a detail dimension, copying its
 * dimension, type, hide flag, level, subtotal and expand flags and its member list. Detail-type
 * templates have their dimension levels and sequence renumbered first, so the copied level is the
 * new one.
 */
package kd.tmc.fpm.business.opservice.template;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.common.enums.TemplateUsesEnum;

/**
 * 分析及统计模板保存时，根据维度设置重建布局分录
 */
public class AnalysisTemplateSaveService extends AbstractTmcBizOppService {

    public void process(DynamicObject[] dynamicObjects) throws KDException {
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Templates with any other use are left untouched, their layout included.
            if (TemplateUsesEnum.ANALYSIS.getValue().equals(dynamicObject.getString("templateuses"))
                    || TemplateUsesEnum.STATISTIC.getValue().equals(dynamicObject.getString("templateuses"))) {
                DynamicObjectCollection dimSets = dynamicObject.getDynamicObjectCollection("dimsettingentry");
                DynamicObjectCollection layouts = dynamicObject.getDynamicObjectCollection("layoutentry");
                String templateType = dynamicObject.getString("templatetype");
                // The old rows are dropped before the loop, so any layout edit not held in the
                // dimension settings is lost, and a removed dimension leaves no row behind.
                layouts.clear();
                for (int i = 0; i < dimSets.size(); i++) {
                    DynamicObject dimSet = dimSets.get(i);
                    // For detail templates, column dimensions get level 1 and page dimensions
                    // level 0, others keep theirs, and sequence becomes the position; for example,
                    // settings page, column, row give levels 0, 1 and unchanged, with sequences 0,
                    // 1, 2.
                    if (TemplateType.DETAIL.getNumber().equals(templateType)) {
                        String dimLocation = dimSet.getString("type");
                        if (DimLocation.COL.getNumber().equals(dimLocation)) {
                            dimSet.set("level", 1);
                        } else if (DimLocation.PAGE.getNumber().equals(dimLocation)) {
                            dimSet.set("level", 0);
                        }
                        dimSet.set("sequence", i);
                    }
                    if (!dimSet.getBoolean("isdetaildim")) {
                        DynamicObject layoutRow = new DynamicObject(layouts.getDynamicObjectType());
                        layoutRow.set("layoutdim", dimSet.get("dimbd"));
                        layoutRow.set("dimtype", dimSet.get("type"));
                        layoutRow.set("dimhide", dimSet.get("ishide"));
                        // Members are reloaded as full fpm_member objects from the ids in the
                        // setting's member collection, then turned into a multi-value collection
                        // bound to the new row's expandmember property.
                        DynamicObject[] memArr = TmcDataServiceHelper.load(dimSet.getDynamicObjectCollection("plantemplatemember")
                                .stream().map(item -> item.getDynamicObject("fbasedataid"))
                                .map(DataEntityBase::getPkValue).toArray(), EntityMetadataCache.getDataEntityType("fpm_member"));
                        DynamicObjectCollection memList = TmcDataServiceHelper.generateMultiPropValue(layoutRow, layoutRow.getDynamicObjectType(), "expandmember", memArr);
                        layoutRow.set("expandmember", memList);
                        layoutRow.set("dimlevel", dimSet.get("level"));
                        layoutRow.set("iscontaintotal", dimSet.get("containsubtotal"));
                        layoutRow.set("isexpandmem", dimSet.get("isopen"));
                        layouts.add(layoutRow);
                    }
                }
            }
        }
    }
}
