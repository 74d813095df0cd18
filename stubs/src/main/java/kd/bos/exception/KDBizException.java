// Stand-in for the host platform: a business exception shown to the user.
package kd.bos.exception;

/**
 * A business rule was broken; the message is meant for the user.
 */
public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
