/*
 * Gates the recalculation of plan amounts, marking every report in the batch when the batch as a
 * whole breaks a rule. The batch must hold at most MAX_BILL_SIZE reports and share one report
 * period, and at least one of them must be effective. Each rule returns early, so later rules run
 * only on a batch that passed the earlier ones. After these checks, reports still held by an
 * unfinished distributed transaction are marked one by one.
 */
package kd.tmc.fpm.business.validate.report;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fpm.business.domain.enums.ReportStatus;

/**
 * 重算校验器
 */
public class ReportPlanRecalculateAmtValidator extends AbstractTmcBizOppValidator {

    /**
     * 单据数量最大记录
     */
    private static final int MAX_BILL_SIZE = 50;

    /**
     * 获取单据字段
     *
     * @return 结果
     */
    @Override
    public List<String> getSelector() {
        // Adds to the parent's list the fields used for the period, status and bill number checks.
        List<String> selector = super.getSelector();
        selector.add("bodysys.id");
        selector.add("reportperiod.id");
        selector.add("reportorg.id");
        selector.add("billno");
        selector.add("planstatus");
        return selector;
    }

    /**
     * 校验
     *
     * @param extendedDataEntities 数据对象
     * @throws KDBizException ex
     */
    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Example: 51 selected reports exceed the limit of 50, so all 51 get the message and no
        // further check runs.
        if (extendedDataEntities.length > MAX_BILL_SIZE) {
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("操作失败，批量执行数据修复时，系统限制同一个编报期间下且数量不超过%1$s单，请确认所选单据范围。", "ReportPlanRecalculateAmtValidator_0", "tmc-fpm-business"), MAX_BILL_SIZE));
            }
            return;
        }

        Set<Long> reportPeriodIdSet = Arrays.stream(extendedDataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .map(dy -> dy.getLong("reportperiod.id"))
                .collect(Collectors.toSet());
        // The period rule reuses the size-limit message, since that one text covers both limits.
        if (reportPeriodIdSet.size() > 1) {
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("操作失败，批量执行数据修复时，系统限制同一个编报期间下且数量不超过%1$s单，请确认所选单据范围。", "ReportPlanRecalculateAmtValidator_0", "tmc-fpm-business"), MAX_BILL_SIZE));
            }
            return;
        }

        // This fails only when no report is effective. A batch with just one effective report
        // among several passes this check.
        boolean noneMatchEnableReport = Arrays.stream(extendedDataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .noneMatch(dy -> ReportStatus.ENABLE == ReportStatus.getByVal(dy.getString("planstatus")));
        // An empty batch also lands here, because noneMatch is true on an empty stream, but the
        // loop then marks nothing.
        if (noneMatchEnableReport) {
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("操作失败，请选择已生效的计划表执行数据修复。", "ReportPlanRecalculateAmtValidator_1", "tmc-fpm-business"));
            }
            return;
        }

        // Runs only after all batch-wide checks pass, so the transaction lookup is skipped for a
        // rejected batch.
        validateOtherTxLock(extendedDataEntities);
    }

    /**
     * Report ids are turned into strings because the transaction check compares business ids as
     * strings.
     */
    private void validateOtherTxLock(ExtendedDataEntity[] extendedDataEntities) {
        List<String> businessIdList = Arrays.stream(extendedDataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .map(dataEntity -> dataEntity.getLong("id"))
                .map(String::valueOf)
                .collect(Collectors.toList());
        // An empty id list returns before the transaction lookup is called.
        if (businessIdList.isEmpty()) {
            return;
        }

        // The returned ids are those among the given reports that still have an unfinished
        // distributed transaction.
        List<String> lockBusinessIds = TxCheckUtil.loadUnfinishedTx(businessIdList);
        if (!lockBusinessIds.isEmpty()) {
            // The list is copied into a set so that each report's membership test is a hash
            // lookup.
            Set<String> lockBusinessIdSet = new HashSet<>(lockBusinessIds);
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                Long reportId = dataEntity.getLong("id");
                // Only the reports whose id appears in the locked set are marked; the rest of the
                // batch can proceed.
                if (lockBusinessIdSet.contains(String.valueOf(reportId))) {
                    addErrorMessage(extendedDataEntity,
                            String.format(ResManager.loadKDString("操作失败，计划编制单据 %1$s 还在分布式事务中，不能操作。", "ReportPlanUnAuditValidator_3", "tmc-fpm-business"),
                                    dataEntity.getString("billno")));
                }
            }
        }

    }
}
