// Stand-in for the host platform.
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.launcher.Registrations;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.CodeRuleHelper;

/**
 * Runs an entity operation as the host does: the validators registered for the entity and the
 * operation key, then the operation plug-ins, then the operation's own effect on the store.
 */
public class OperationServiceHelper {

    /** Field values that the status operations set: operation key, field, value. */
    private static final Map<String, String[]> STATUS_EFFECTS = Map.of(
            "submit", new String[]{"billstatus", "B"},
            "submitop", new String[]{"billstatus", "B"},
            "unsubmit", new String[]{"billstatus", "A"},
            "audit", new String[]{"billstatus", "C"},
            "unaudit", new String[]{"billstatus", "A"},
            "enable", new String[]{"enable", "1"},
            "disable", new String[]{"enable", "0"});

    /**
     * @param data primary keys of stored rows, or the data entities themselves (for save)
     */
    public static OperationResult executeOperate(String operateKey, String entity, Object[] data, OperateOption option) {
        List<AbstractTmcBizOppValidator> validators = Registrations.validators(entity, operateKey).stream()
                .map(c -> (AbstractTmcBizOppValidator) Registrations.newInstance(c)).collect(Collectors.toList());
        List<AbstractTmcBizOppService> plugins = Registrations.plugins(entity, operateKey).stream()
                .map(c -> (AbstractTmcBizOppService) Registrations.newInstance(c)).collect(Collectors.toList());
        OperationResult result = new OperationResult();
        DynamicObject[] rows = toDataEntities(entity, data);

        List<ExtendedDataEntity> valid = Arrays.stream(rows).map(ExtendedDataEntity::new).collect(Collectors.toList());
        for (AbstractTmcBizOppValidator validator : validators) {
            validator.initialize(option);
            validator.run(valid.toArray(new ExtendedDataEntity[0]));
            if (!validator.getValidateResult().getAllErrorInfo().isEmpty()) {
                result.getValidateResult().addValidateError(validator.getClass().getName(), validator.getValidateResult());
            }
            valid.removeAll(validator.getRefused());
        }
        if (valid.isEmpty()) {
            result.setSuccess(false);
            return result;
        }

        for (AbstractTmcBizOppService plugin : plugins) {
            plugin.setOperationResult(result);
            plugin.setOperationVariable(option.getVariables());
            plugin.beforeProcess(valid);
        }
        DynamicObject[] objects = valid.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        try (TXHandle tx = TX.required()) {
            try {
                String[] effect = STATUS_EFFECTS.get(operateKey);
                if (effect != null) {
                    Arrays.stream(objects).forEach(o -> o.set(effect[0], effect[1]));
                }
                for (AbstractTmcBizOppService plugin : plugins) {
                    plugin.process(objects);
                }
                if ("delete".equals(operateKey)) {
                    Object[] pks = Arrays.stream(objects).map(DynamicObject::getPkValue).toArray();
                    DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("id", "in", pks)});
                } else if ("save".equals(operateKey) || effect != null) {
                    if (effect == null) {
                        number(entity, objects);
                    }
                    SaveServiceHelper.save(objects);
                }
                for (AbstractTmcBizOppService plugin : plugins) {
                    plugin.beforeCommit(objects);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        Arrays.stream(objects).map(DynamicObject::getPkValue).forEach(result.getSuccessPkIds()::add);
        for (AbstractTmcBizOppService plugin : plugins) {
            plugin.onReturnOperation(result);
        }
        return result;
    }

    /**
     * Gives a bill saved without a number one by its coding rule, as the host's save does.
     */
    private static void number(String entity, DynamicObject[] objects) {
        if (EntityMetadataCache.getDataEntityType(entity) instanceof BillEntityType) {
            String billNo = ((BillEntityType) EntityMetadataCache.getDataEntityType(entity)).getBillNo();
            Arrays.stream(objects).filter(o -> StringUtils.isBlank(o.getString(billNo)))
                    .forEach(o -> o.set(billNo, CodeRuleHelper.generateNumber(entity, o, null, null)));
        }
    }

    /**
     * Data entities are taken as given; primary keys are loaded from the store, with every field.
     */
    private static DynamicObject[] toDataEntities(String entity, Object[] data) {
        if (data.length > 0 && data[0] instanceof DynamicObject) {
            return Arrays.stream(data).map(o -> (DynamicObject) o).toArray(DynamicObject[]::new);
        }
        return BusinessDataServiceHelper.load(data, EntityMetadataCache.getDataEntityType(entity));
    }
}
