/*
 * Rebuilds the operation business rules that write back control execute times. updateData reads
 * every stored execute time rule through the control repository. It hands the whole list to the
 * reverse write service inside a new transaction and logs the rule count when done.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.model.control.ControlExecTimeRule;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ControlRepository;
import kd.tmc.fpm.business.mvc.service.IUpgradeService;
import kd.tmc.fpm.business.mvc.service.control.executetime.IExecuteTimeAutoReverseWriteOpRuleService;
import kd.tmc.fpm.business.mvc.service.control.executetime.impl.ExecuteTimeAutoReverseWriteOpRuleServiceImpl;

/**
 * 控制执行时机升级：按已有的执行时机配置（全部启用体系），重新生成反写的操作业务规则。
 */
public class ControlExecuteTimeUpgradeServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(ControlExecuteTimeUpgradeServiceImpl.class);

    private final IControlRepository controlRepository = new ControlRepository();

    /**
     * Both collaborators are created directly, one pair per upgrade service instance.
     */
    private final IExecuteTimeAutoReverseWriteOpRuleService reverseWriteOpRuleService = new ExecuteTimeAutoReverseWriteOpRuleServiceImpl();

    @Override
    public void updateData() {
        logger.info("[ControlExecuteTimeUpgradeServiceImpl] >>>> 执行时机升级开始... ");
        List<ControlExecTimeRule> rules = controlRepository.queryControlExecTimeRule();
        // The write-back runs in its own transaction; a failure rolls it back and reaches the
        // caller, which reports it.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                reverseWriteOpRuleService.reverseWrite(rules);
            } catch (Exception e) {
                // Marking rollback before rethrowing keeps partial rule changes from committing
                // when the handle closes.
                txHandle.markRollback();
                logger.error(e.getMessage(), e);
                throw e;
            }
        }
        // The count is of the rules read, and it is logged only when the transaction block ends
        // without an exception.
        logger.info("[ControlExecuteTimeUpgradeServiceImpl] >>>> 执行时机升级结束，共计规则：{}条 ", rules.size());
    }
}
