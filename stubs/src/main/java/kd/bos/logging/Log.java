// Stand-in for the host platform: a logger.
package kd.bos.logging;

/**
 * A logger of one class.
 */
public interface Log {

    void debug(String message);

    void debug(String message, Object... args);

    void info(String message);

    void info(String message, Object... args);

    void warn(String message);

    void warn(String message, Object... args);

    void error(String message);

    void error(String message, Throwable t);

    void error(Throwable t);

    void error(String message, Object... args);

    boolean isDebugEnabled();
}
