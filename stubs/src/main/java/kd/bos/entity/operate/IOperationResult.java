// Stand-in for the host platform.
package kd.bos.entity.operate;

/**
 * The outcome of an entity operation, as handed back to the operation plug-ins.
 */
public interface IOperationResult {

    boolean isSuccess();

    String getMessage();
}
