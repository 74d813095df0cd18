/*
 * Converts execution time control rules and writes them back in a new transaction, under an
 * account-wide lock. beforeProcess takes the lock. process keeps only entities whose plan system
 * is enabled and converts them. It then adds the rules the repository returns for the batch's
 * system ids and passes the combined list to reverseWrite. onReturnOperation releases the lock.
 * The lock object lives in a field, which ties these three callbacks of one operation run
 * together.
 */
package kd.tmc.fpm.business.opservice.basesetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fpm.business.domain.model.control.ControlExecTimeRule;
import kd.tmc.fpm.business.mvc.converter.ControlExecTimeConverter;
import kd.tmc.fpm.business.mvc.repository.IControlRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ControlRepository;
import kd.tmc.fpm.business.mvc.service.control.executetime.IExecuteTimeAutoReverseWriteOpRuleService;
import kd.tmc.fpm.business.mvc.service.control.executetime.impl.ExecuteTimeAutoReverseWriteOpRuleServiceImpl;
import kd.tmc.fpm.business.mvc.service.lock.DLockService;
import kd.tmc.fpm.common.property.ExecuteTimeProp;

/**
 * @description: 执行时间反写控制规则配置的处理
 */
public class WriteControlExecTimeService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(WriteControlExecTimeService.class);

    /**
     * Repository for stored control execution time rules, used to add rules beyond the converted
     * batch.
     */
    private final IControlRepository dimRepo = new ControlRepository();

    private DLockService dLockService;

    private final IExecuteTimeAutoReverseWriteOpRuleService executeTimeAutoReverseWriteOpRuleService = new ExecuteTimeAutoReverseWriteOpRuleServiceImpl();

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // Loads the rule properties the converter reads, plus the plan system reference used for
        // filtering.
        selector.addAll(ExecuteTimeProp.QUERY_RULE_PROPS);
        selector.add("bodysys");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Each entity is checked against the enable flag of its own system.
        Set<Long> batchSystemIds = Arrays.stream(dataEntities)
                .map(dy -> dy.getDynamicObject("bodysys"))
                .filter(Objects::nonNull)
                .map(dy -> dy.getLong("id"))
                .collect(Collectors.toSet());
        // 若体系未启用，不转换本次数据的规则
        Set<Long> enabledSystemIds = QueryServiceHelper.query("fpm_bodysysmanage",
                "id, enable", new QFilter[]{new QFilter("id", "in", batchSystemIds)}).stream()
                .filter(dy -> dy.getBoolean("enable"))
                .map(dy -> dy.getLong("id"))
                .collect(Collectors.toSet());
        // Entities with no system, or whose system is missing from the query or not enabled, are
        // dropped here before conversion.
        DynamicObject[] enabledEntities = Arrays.stream(dataEntities)
                .filter(dy -> dy.getDynamicObject("bodysys") != null
                        && enabledSystemIds.contains(dy.getDynamicObject("bodysys").getLong("id")))
                .toArray(DynamicObject[]::new);
        // A mutable list either way, because the repository's rules are appended next.
        List<ControlExecTimeRule> rules = enabledEntities.length > 0 ?
                ControlExecTimeConverter.batchConverterControlExecTimeRule(enabledEntities) : new ArrayList<>(10);
        Set<Long> excludeSystemIds = Arrays.stream(dataEntities)
                .map(dy -> dy.getDynamicObject("bodysys"))
                .filter(Objects::nonNull)
                .map(dy -> dy.getLong("id"))
                .collect(Collectors.toSet());
        // 要加上非本体系的数据
        rules.addAll(dimRepo.queryControlExecTimeRule(excludeSystemIds));
        // Rollback is marked before rethrowing so the new transaction's close discards partial
        // writes; the exception is logged and still fails the operation.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                executeTimeAutoReverseWriteOpRuleService.reverseWrite(rules);
            } catch (Exception ex) {
                txHandle.markRollback();
                logger.error(ex.getMessage(), ex);
                throw ex;
            }
        }
    }

    @Override
    public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {
        super.beforeProcess(dataEntities);
        // One lock name per account, so all execution time operations in an account queue on the
        // same lock.
        String dLockName = String.format("%s.%s", CacheKeyUtil.getAcctId(), "executeTime");
        dLockService = new DLockService(dLockName);
        try {
            // Waits up to 30000 ms; if an exception is thrown, it is logged and the operation
            // continues.
            dLockService.tryLock(30000L);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
    }

    @Override
    public void onReturnOperation(IOperationResult result) throws KDException {
        super.onReturnOperation(result);
        // Null when beforeProcess did not run for this instance.
        if (Objects.nonNull(dLockService)) {
            dLockService.unLock();
        }
    }
}
