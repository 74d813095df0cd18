/*
 * Presets data for newly created funds-plan systems in two phases: process picks out the systems
 * being saved that were not loaded from the database, and beforeCommit then saves, for each of
 * them, one dimension per system dimension type plus an org member tied to the org dimension and
 * to the system's org.
 */
package kd.tmc.fpm.business.opservice.basesetting;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 * @description: 新增体系保存时预置系统维度及责任组织成员
 */
public class BodySysManageSaveService extends AbstractTmcBizOppService {

    /**
     * Carries the new systems from process to beforeCommit; process must run first or beforeCommit
     * presets nothing.
     */
    private final List<DynamicObject> newSystems = new ArrayList<>(8);

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Only systems not yet stored are new; they get their presets once the save has given them
        // their ids.
        for (DynamicObject system : dataEntities) {
            if (!system.getDataEntityState().getFromDatabase()) {
                newSystems.add(system);
            }
        }
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);
        for (DynamicObject system : newSystems) {
            // Stays null when no system dimension type is an org dimension, and the member is then
            // saved without a dimension; with several org types the last one wins.
            DynamicObject orgDim = null;
            // 预置维度：每个系统维度类型一个，编码即维度类型
            for (DimensionType dimensionType : DimensionType.getSystemDimensionTypeList()) {
                DynamicObject dim = BusinessDataServiceHelper.newDynamicObject("fpm_dimension");
                dim.set("number", dimensionType.getNumber());
                dim.set("name", DimsionEnums.getDimsionByNumber(dimensionType.getNumber()).getName());
                dim.set("basedata", dimensionType.getNumber());
                dim.set("bodysystem", system);
                // Each dimension is saved on its own before the member, so the member refers to a
                // stored dimension.
                SaveServiceHelper.save(new DynamicObject[]{dim});
                if (dimensionType.isOrgDim()) {
                    orgDim = dim;
                }
            }
            // 责任组织成员
            DynamicObject orgMember = BusinessDataServiceHelper.newDynamicObject("fpm_member");
            orgMember.set("bodysystem", system);
            orgMember.set("dimension", orgDim);
            orgMember.set("dimtype", DimensionType.ORG.getNumber());
            orgMember.set("sourceid", system.getLong("org"));
            SaveServiceHelper.save(new DynamicObject[]{orgMember});
        }
    }
}
