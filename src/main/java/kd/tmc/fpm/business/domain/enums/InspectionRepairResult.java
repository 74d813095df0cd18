/*
 * Adapts the three repair results of InspectionRepairResultEnum to ITypeEnum, taking each number
 * from that enum's getValue when the constants are initialized.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.InspectionRepairResultEnum;

public enum  InspectionRepairResult implements ITypeEnum {
    REPAIRED(InspectionRepairResultEnum.REPAIRED),
    PENDING(InspectionRepairResultEnum.PENDING),
    FAILED(InspectionRepairResultEnum.FAILED);
    private String number;

    InspectionRepairResult(InspectionRepairResultEnum repairResultEnum){
        number = repairResultEnum.getValue();
    }

    @Override
    public String getNumber() {
        return number;
    }
    /**
     * True only for REPAIRED; PENDING and FAILED both count as not repaired.
     */
    public boolean isRepaired(){return REPAIRED == this;}
}
