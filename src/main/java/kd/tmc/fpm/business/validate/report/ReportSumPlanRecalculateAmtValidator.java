/*
 * Checks a batch of summary plan bills before a data-repair recalculation is run on them. validate
 * marks every bill in the batch with the same error and stops if there are more than MAX_BILL_SIZE
 * bills, if they span more than one report period, or if none has an enabled plan status.
 * Otherwise it reads the summary config of an enabled bill's original report, maps each bill's org
 * to a level and flags the batch when more than one level appears. It then always runs
 * validateOtherTxLock, which flags each bill that still has an unfinished distributed transaction.
 */
package kd.tmc.fpm.business.validate.report;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.service.sumreport.service.ISummaryConfigService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * description:数据修复校验器
 **/
public class ReportSumPlanRecalculateAmtValidator extends AbstractTmcBizOppValidator {

    /**
     * Resolved once per validator instance; it supplies the summary config used to map orgs to
     * summary levels.
     */
    private ISummaryConfigService iSummaryConfigService = FpmServiceFactory.getBizService(ISummaryConfigService.class);

    /**
     * Upper bound on bills per batch; selecting 6 bills fails the first check in validate.
     */
    private static final int MAX_BILL_SIZE = 5;

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("billstatus");
        selector.add("planstatus");
        selector.add("bodysys" + ".id");
        selector.add("reporttype" + ".id");
        selector.add("reportperiod" + ".id");
        selector.add("originalreportids");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // For example, 6 selected bills exceed the limit of 5, so every bill gets the error and no
        // other check runs.
        if(extendedDataEntities.length>MAX_BILL_SIZE){
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("操作失败，批量执行数据修复时，系统限制需要为同一汇总层级下的相同编报期间的单据，且数量不超过%1$s单，请确认所选汇总单据范围。",
                        "ReportSumPlanRecalculateAmtValidator_0", "tmc-fpm-business"), MAX_BILL_SIZE));
            }
            return;
        }
        // Collects the distinct report period ids; two bills in the same period give a set of size
        // 1 and pass.
        Set<Long> reportPeriodIdSet = Arrays.stream(extendedDataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .map(dy -> dy.getLong("reportperiod" + ".id"))
                .collect(Collectors.toSet());
        if(reportPeriodIdSet.size()>1){
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("操作失败，批量执行数据修复时，系统限制需要为同一汇总层级下的相同编报期间的单据，且数量不超过%1$s单，请确认所选汇总单据范围。",
                        "ReportSumPlanRecalculateAmtValidator_0", "tmc-fpm-business"), MAX_BILL_SIZE));
            }
            return;
        }

        // The check passes as soon as one bill's planstatus maps to ENABLE, so bills that are not
        // enabled may still sit in the batch.
        boolean noneMatchEnableReport = Arrays.stream(extendedDataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .noneMatch(dy -> ReportStatus.ENABLE == ReportStatus.getByVal(dy.getString("planstatus")));
        if(noneMatchEnableReport){
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("操作失败，请选择已生效的计划表执行数据修复。",
                        "ReportSumPlanRecalculateAmtValidator_1", "tmc-fpm-business"));
            }
            return;
        }

        // Only reached when at least one bill is enabled, so findAny always finds a value. The
        // first enabled bill's originalreportids may hold comma-separated ids; the first id is
        // used.
        Long enableSumReportId = Arrays.stream(extendedDataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .filter(dy -> ReportStatus.ENABLE == ReportStatus.getByVal(dy.getString("planstatus")))
                .map(dy -> dy.getString("originalreportids").split(",")[0].trim())
                .map(Long::parseLong).findAny().get();
        // The config of this single report is used to assign levels to every bill in the batch.
        SumPlanParamConfig sumPlanParamConfig = iSummaryConfigService.getSummaryParamConfig(enableSumReportId);
        // Collectors.toMap throws IllegalStateException if two config entries share an org member
        // id.
        Map<Long, Integer> org2LevelMap = sumPlanParamConfig.getConfigInfoList()
                .stream()
                .collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, SumPlanParamConfigInfo::getLevel));
        // An org missing from the config maps to null, and null counts as a level of its own; one
        // org at level 2 plus one unknown org gives {2, null}, size 2, and fails.
        Set<Integer> orgLevelSet = Arrays.stream(extendedDataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .map(dy -> dy.getLong("reportorg" + ".id"))
                .map(org2LevelMap::get)
                .collect(Collectors.toSet());
        // Unlike the earlier checks there is no return here, so the lock check below still runs
        // and can add a second message.
        if (orgLevelSet.size()>1){
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("操作失败，批量执行数据修复时，系统限制需要为同一汇总层级下的相同编报期间的单据，且数量不超过%1$s单，请确认所选汇总单据范围。",
                        "ReportSumPlanRecalculateAmtValidator_0", "tmc-fpm-business"), MAX_BILL_SIZE));
            }
        }
        validateOtherTxLock(extendedDataEntities);
    }

    private void validateOtherTxLock(ExtendedDataEntity[] extendedDataEntities){
        // Ids are turned into strings because TxCheckUtil takes and returns business ids as
        // strings.
        List<String> businessIdList = Arrays.stream(extendedDataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .map(dataEntity -> dataEntity.getLong("id"))
                .map(String::valueOf)
                .collect(Collectors.toList());
        // This is only true when the entity array itself is empty.
        if (businessIdList.isEmpty()) {
            return;
        }
        // 检查是否正在进行其他事务
        List<String> lockBusinessIds = TxCheckUtil.loadUnfinishedTx(businessIdList);
        if (!lockBusinessIds.isEmpty()) {
            // A set gives constant-time lookups in the per-bill loop below.
            Set<String> lockBusinessIdSet = new HashSet<>(lockBusinessIds);
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                Long reportId = dataEntity.getLong("id");
                if (lockBusinessIdSet.contains(String.valueOf(reportId))) {
                    // The bill is named in the message by its billno, which getSelector loads.
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("操作失败，计划编制单据 %1$s 还在分布式事务中，不能操作。", "ReportPlanUnAuditValidator_3", "tmc-fpm-business"), dataEntity.getString("billno")));
                }
            }
        }
    }
}
