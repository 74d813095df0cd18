// Stand-in for the host platform: the base of the platform's exceptions.
package kd.bos.exception;

/**
 * An exception raised by the platform.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    public KDException(String message, Throwable cause) {
        super(message, cause);
    }
}
