package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;

/**
 * 汇总打回后下级编报的状态, stored in the sumrepulsestatus of a summary param config by the plan
 * status the lower reports take.
 */
public enum SumRepulseStatusType implements ITypeEnum {

    //未生效/未上报
    INEFFECTIVE(ReportPlanStatusEnum.INEFFECTIVE),

    //被打回
    BEBACK(ReportPlanStatusEnum.BEBACK);

    private final String number;

    /**
     * The number is the ReportPlanStatusEnum value that the lower reports take when a summary is
     * sent back.
     */
    SumRepulseStatusType(ReportPlanStatusEnum planStatus) {
        this.number = planStatus.getValue();
    }

    @Override
    public String getNumber() {
        return number;
    }
}
