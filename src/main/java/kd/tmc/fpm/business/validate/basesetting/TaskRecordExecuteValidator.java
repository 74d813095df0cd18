/*
 * Checks a batch of task records before they are executed. The selector also loads status and
 * tasktype. If the batch contains more than one task type, the whole operation stops with an
 * exception; a null type counts as one more distinct value. Otherwise each task that is already
 * done or still handling gets its own error message.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fpm.business.domain.enums.TaskStatus;

/**
 * @description 任务执行校验器
 */
public class TaskRecordExecuteValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("status");
        selector.add("tasktype");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        Set<String> taskTypes = Arrays.stream(dataEntity)
                .map(ExtendedDataEntity::getDataEntity)
                .map(dy -> dy.getString("tasktype"))
                .collect(Collectors.toSet());
        // Throwing, rather than adding per-entity errors, aborts the whole batch at once.
        if (taskTypes.size() > 1) {
            String message = ResManager.loadKDString("只能选择同一任务类型的任务执行。",
                    "TaskRecordExecuteValidator_0", "tmc-fpm-business",
                    new Object[0]);
            throw new KDBizException(message);
        }

        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject entity = extendedDataEntity.getDataEntity();
            String status = entity.getString("status");
            // Status is stored as the enum constant's name, so it is compared with name() rather
            // than with the enum itself.
            if (Objects.equals(status, TaskStatus.DONE.name())) {
                String message = ResManager.loadKDString("执行完成的任务不能再次执行。",
                        "TaskRecordExecuteValidator_1", "tmc-fpm-business",
                        new Object[0]);
                addErrorMessage(extendedDataEntity, message);
            } else if (Objects.equals(status, TaskStatus.HANDLING.name())) {
                String message = ResManager.loadKDString("执行中的任务不能再次执行。",
                        "TaskRecordExecuteValidator_2", "tmc-fpm-business",
                        new Object[0]);
                addErrorMessage(extendedDataEntity, message);
            }
        }
    }
}
