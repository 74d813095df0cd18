/*
 * Carries the inputs of one offset run from the data source to the offset strategy. Every field
 * starts null and is filled through its setter, except the group list, which is created empty and
 * has no setter, so grouping code adds to the list it gets back.
 */
package kd.tmc.fpm.business.service.interior.offset.model;

import java.util.ArrayList;
import java.util.List;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRule;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;

/**
 * What one internal offset run of a rule works on: the system, the rule, the summary record and its configuration, the subject configuration, currency and period, and the groups of data to offset.
 */
public class InternalOffsetParam {

    /**
     * AccurateMatchMode resolves match scheme fields against this system's dimensions.
     */
    private FundPlanSystem planSystem;
    private InnerCancelRule innerCancelRule;
    private SumPlanRecord sumPlanRecord;
    private SumPlanParamConfig sumPlanParamConfig;
    private SumPlanParamConfigInfo sumPlanParamConfigInfo;
    /**
     * Must be set before data are filtered or grouped: AccurateMatchMode reads the subject
     * configuration and match scheme through it without a null check.
     */
    private AuxiliaryDataInfo auxiliaryData;

    public FundPlanSystem getPlanSystem() {
        return planSystem;
    }

    public void setPlanSystem(FundPlanSystem planSystem) {
        this.planSystem = planSystem;
    }

    public InnerCancelRule getInnerCancelRule() {
        return innerCancelRule;
    }

    public void setInnerCancelRule(InnerCancelRule innerCancelRule) {
        this.innerCancelRule = innerCancelRule;
    }

    public SumPlanRecord getSumPlanRecord() {
        return sumPlanRecord;
    }

    public void setSumPlanRecord(SumPlanRecord sumPlanRecord) {
        this.sumPlanRecord = sumPlanRecord;
    }

    public SumPlanParamConfig getSumPlanParamConfig() {
        return sumPlanParamConfig;
    }

    public void setSumPlanParamConfig(SumPlanParamConfig sumPlanParamConfig) {
        this.sumPlanParamConfig = sumPlanParamConfig;
    }

    public SumPlanParamConfigInfo getSumPlanParamConfigInfo() {
        return sumPlanParamConfigInfo;
    }

    public void setSumPlanParamConfigInfo(SumPlanParamConfigInfo sumPlanParamConfigInfo) {
        this.sumPlanParamConfigInfo = sumPlanParamConfigInfo;
    }

    public AuxiliaryDataInfo getAuxiliaryData() {
        return auxiliaryData;
    }

    public void setAuxiliaryData(AuxiliaryDataInfo auxiliaryData) {
        this.auxiliaryData = auxiliaryData;
    }

   /** the groups of report data that offset each other */
   private final List<InternalOffsetGroupData> groupDatas = new ArrayList<>(8);

   /**
    * Returns the live list; InternalOffsetContext skips this parameter unless at least one group
    * in it is marked successful.
    */
   public List<InternalOffsetGroupData> getGroupDatas() {
       return groupDatas;
   }
}
