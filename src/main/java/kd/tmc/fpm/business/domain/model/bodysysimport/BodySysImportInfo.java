/*
 * Holds the values read for one imported body system row: a locale-aware name plus platform data
 * objects for the duty organization, that organization's currency and a rate table. It is a plain
 * mutable holder with no logic, and each field stays null until its setter is called.
 */
package kd.tmc.fpm.business.domain.model.bodysysimport;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class BodySysImportInfo {

    //主体系统名称
    private OrmLocaleValue bodySysName;

    /**
     * Holds the whole data object, not a numeric id, even though the getter name ends in Id.
     */
    private DynamicObject dutyOrgId;


    private DynamicObject dutyOrgCurrencyId;


    private DynamicObject rateTableId;

    public DynamicObject getDutyOrgId() {
        return dutyOrgId;
    }

    public void setDutyOrgId(DynamicObject dutyOrgId) {
        this.dutyOrgId = dutyOrgId;
    }


    public DynamicObject getDutyOrgCurrencyId() {
        return dutyOrgCurrencyId;
    }

    public void setDutyOrgCurrencyId(DynamicObject dutyOrgCurrencyId) {
        this.dutyOrgCurrencyId = dutyOrgCurrencyId;
    }


    public DynamicObject getRateTableId() {
        return rateTableId;
    }

    public void setRateTableId(DynamicObject rateTableId) {
        this.rateTableId = rateTableId;
    }

    public OrmLocaleValue getBodySysName() {
        return bodySysName;
    }

    public void setBodySysName(OrmLocaleValue bodySysName) {
        this.bodySysName = bodySysName;
    }
}
