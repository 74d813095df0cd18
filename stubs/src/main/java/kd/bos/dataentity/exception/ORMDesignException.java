// Stand-in for the host platform: an error in the design of entity metadata.
package kd.bos.dataentity.exception;

/**
 * The entity metadata is not as the data layer needs it.
 */
public class ORMDesignException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ORMDesignException(String code, String message) {
        super(message);
    }
}
