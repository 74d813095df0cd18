// Replacement of the maker's framework.
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Base of the operation plug-ins. The host calls, in this order: getSelector (the fields to load),
 * beforeProcess (outside the transaction, with the data entities the validators let through),
 * process and beforeCommit (inside the transaction, around the operation's own effect), and
 * onReturnOperation (with the finished result).
 */
public abstract class AbstractTmcBizOppService {

    private static final Log LOG = LogFactory.getLog(AbstractTmcBizOppService.class);

    protected OperationResult operationResult = new OperationResult();

    private Map<String, String> operationVariable = new HashMap<>();

    /**
     * The fields that the plug-in reads; subclasses add theirs to this list.
     */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public void beforeProcess(List<ExtendedDataEntity> dataEntities) {
        LOG.info("{} beforeProcess: {} data entities", getClass().getSimpleName(), dataEntities.size());
    }

    public abstract void process(DynamicObject[] dataEntities);

    public void beforeCommit(DynamicObject[] dataEntities) {
        LOG.info("{} beforeCommit: {} data entities", getClass().getSimpleName(), dataEntities.length);
    }

    public void onReturnOperation(IOperationResult result) {
        LOG.info("{} onReturnOperation: success {}", getClass().getSimpleName(), result.isSuccess());
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public Map<String, String> getOperationVariable() {
        return operationVariable;
    }

    public void setOperationVariable(Map<String, String> operationVariable) {
        this.operationVariable = operationVariable;
    }
}
