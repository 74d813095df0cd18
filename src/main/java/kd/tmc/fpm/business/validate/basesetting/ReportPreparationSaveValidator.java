/*
 * Checks the timing settings of a report-preparation record on save. Fixed-frequency records go
 * through checkFixFrequency, which compares the start and end period types and days. When
 * sub-level definition is allowed, it also compares the controlled-level stop time against the
 * fixed end time. Other records only require that the controlled-level stop time not exceed the
 * default one. getSelector adds every field these checks read.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fpm.business.domain.enums.FixedFrequencyType;

/**
 * description:编报准备保存校验。
 */
public class ReportPreparationSaveValidator extends AbstractTmcBizOppValidator{

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("contrlevelstopreptime");
        selector.add("defaultstopreptime");
        selector.add("isaccreportsubdefine");
        selector.add("fixedfrequency");
        selector.add("fixedfrequencystarttype");
        selector.add("fixedfrequencystartdate");
        selector.add("fixedfrequencyendtype");
        selector.add("fixedfrequencyenddate");
        selector.add("fixedfrequencyendtime");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject dyObj = entity.getDataEntity();
            boolean fixFrequency = dyObj.getBoolean("fixedfrequency");
            if (fixFrequency){
                this.checkFixFrequency(entity);
            } else {
                int defaultStopRepTime = dyObj.getInt("defaultstopreptime");
                int contrLevelStopRepTime = dyObj.getInt("contrlevelstopreptime");
                boolean isAccReportSubDefine = dyObj.getBoolean("isaccreportsubdefine");
                // For example, a default of 5 with a controlled value of 6 fails, while equal
                // values pass.
                if (defaultStopRepTime < contrLevelStopRepTime){
                    addErrorMessage(entity, ResManager.loadKDString("受控层级停报时间应小于等于默认停报时间", "ReportPreparationSaveValidator_0", "tmc-fpm-business"));
                }
            }
        }
    }


    /**
     * 固定期间周期比较规则
     */
    private void checkFixFrequency(ExtendedDataEntity entity) {
        DynamicObject dataEntity = entity.getDataEntity();
        String fixedFrequencyStartDate = dataEntity.getString("fixedfrequencystartdate");
        String fixedFrequencyEndDate = dataEntity.getString("fixedfrequencyenddate");
        String fixedFrequencyStartType = dataEntity.getString("fixedfrequencystarttype");
        String fixedFrequencyEndType = dataEntity.getString("fixedfrequencyendtype");

        // A current-month start with a last-month end is rejected outright, and no further rule
        // runs.
        if(Objects.equals(fixedFrequencyStartType, FixedFrequencyType.CURRENT_MONTH.getNumber())
                && Objects.equals(fixedFrequencyEndType, FixedFrequencyType.LAST_MONTH.getNumber())){
            addErrorMessage(entity, ResManager.loadKDString("期间填报开始月为当月，期间填报结束月不允许为上月，请修改。", "ReportPreparationSaveValidator_5", "tmc-fpm-business"));
            return;
        }
        // Days are compared only when both ends use the same period type; differing types pass
        // without the day or end-time checks.
        if (!Objects.equals(fixedFrequencyStartType, fixedFrequencyEndType)) {
            return;
        }
        // Days are parsed as integers, so a start of "20" and an end of "5" fails; a non-numeric
        // value makes parseInt throw NumberFormatException.
        if (Integer.parseInt(fixedFrequencyStartDate)>Integer.parseInt(fixedFrequencyEndDate)) {
            addErrorMessage(entity, ResManager.loadKDString("固定填报结束时间需大于等于固定填报开始日期，请修改。", "ReportPreparationSaveValidator_6", "tmc-fpm-business"));
            return;
        }
        //校验结束时间报错
        if (!dataEntity.getBoolean("isaccreportsubdefine"))
            return;
        // This is reached only when the types match, the days are ordered and sub-level definition
        // is on; for example, a controlled stop time of 18 against an end time of 17 fails.
        int subLevelStopTime = dataEntity.getInt("contrlevelstopreptime");
        int endTime = dataEntity.getInt("fixedfrequencyendtime");
        if (subLevelStopTime>endTime) {
            addErrorMessage(entity, ResManager.loadKDString("受控层级停报时间应小于等于固定填报结束时间，请修改。", "ReportPreparationSaveValidator_7", "tmc-fpm-business"));
        }
    }



}
