/*
 * Checks a batch of dimension members before they are enabled. The batch is sorted by level so
 * parents come first, and the ids of members that pass are collected; a period member whose parent
 * is disabled passes only when that parent passed earlier in the same batch. Period members are
 * also rejected once their end date is past, while members of other dimension types always pass.
 */
package kd.tmc.fpm.business.validate.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fpm.business.domain.enums.DimensionType;

public class MemberEnableValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Loads level for the sort, enddate for the date check, and parent so that the parent's
        // enable flag and id can be read.
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("name");
        selector.add("parent");
        selector.add("bodysystem");
        selector.add("dimtype");
        selector.add("parent");
        selector.add("enable");
        selector.add("level");
        selector.add("enddate");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        if (extendedDataEntities.length == 0) {
            return;
        }
        // Taken from the first member and applied to the whole batch.
        String dimType = extendedDataEntities[0].getDataEntity().getString("dimtype");
        List<Long> enableList = new ArrayList<>(extendedDataEntities.length);
        //按层级排序，保证上级节点先于下级处理
        Arrays.sort(extendedDataEntities, (o1, o2) -> {
            // Sorts the caller's array in place by ascending level, e.g. levels 3, 1, 2 become 1,
            // 2, 3; Arrays.sort on objects is stable, so members of equal level keep their order.
            Long level1 = o1.getDataEntity().getLong("level");
            Long level2 = o2.getDataEntity().getLong("level");
            return level1.compareTo(level2);
        });
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            Boolean validate = Boolean.TRUE;
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Long memberId = dataEntity.getLong("id");

            if (DimensionType.PERIOD.getNumber().equals(dimType)) {
                //丨期间成员启用校验丨启用失败，若需更新明细期间成员使用状态，请针对其上级节点进行“启用”处理。
                DynamicObject parent = dataEntity.getDynamicObject("parent");
                // A disabled parent blocks the child unless the parent passed earlier in this
                // batch; e.g. disabled parent P at level 1 and child C at level 2 enabled
                // together: P passes and is listed, so C passes.
                if (parent != null && !parent.getBoolean("enable") &&
                        !enableList.contains(parent.getLong("id"))) {
                    String errorInfo = ResManager.loadKDString("启用失败，若需更新明细期间成员使用状态，请针对其上级节点进行“启用”处理。", "MemberEnableValidator_0", "tmc-fpm-business");
                    addFatalErrorMessage(extendedDataEntity, errorInfo);
                    validate = Boolean.FALSE;
                }

                //丨期间成员启用校验丨启用失败，期间结束日期小于系统当前日时，暂不支持启用操作。
                Date endDate = dataEntity.getDate("enddate");
                // Fails when the current time is after the end date; a period member needs an end
                // date, as Date.compareTo throws on null.
                if (DateUtils.getCurrentTime().compareTo(endDate) > 0) {
                    String errorInfo = ResManager.loadKDString("启用失败，期间结束日期小于系统当前日时，暂不支持启用操作。", "MemberEnableValidator_1", "tmc-fpm-business");
                    addFatalErrorMessage(extendedDataEntity, errorInfo);
                    validate = Boolean.FALSE;
                }
            }
            // Only passing members are listed, so when a still-disabled parent is rejected, its
            // children fail the parent check as well.
            if (validate) {
                enableList.add(memberId);
            }
        }
    }
}
