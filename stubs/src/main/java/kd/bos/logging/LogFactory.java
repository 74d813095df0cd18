// Stand-in for the host platform: the logger factory; logs go to stderr.
package kd.bos.logging;

/**
 * Gives loggers that write to stderr. Arguments fill "{}" places in order.
 */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new StderrLog(clazz.getName());
    }

    public static Log getLog(String name) {
        return new StderrLog(name);
    }

    private static final class StderrLog implements Log {

        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private void write(String level, String message, Object... args) {
            StringBuilder text = new StringBuilder(String.valueOf(message));
            Throwable t = null;
            for (Object arg : args) {
                int at = text.indexOf("{}");
                if (at >= 0) {
                    text.replace(at, at + 2, String.valueOf(arg));
                } else if (arg instanceof Throwable) {
                    t = (Throwable) arg;
                }
            }
            System.err.println(level + " " + name + " - " + text);
            if (t != null) {
                t.printStackTrace();
            }
        }

        public void debug(String message) {
            write("DEBUG", message);
        }

        public void debug(String message, Object... args) {
            write("DEBUG", message, args);
        }

        public void info(String message) {
            write("INFO", message);
        }

        public void info(String message, Object... args) {
            write("INFO", message, args);
        }

        public void warn(String message) {
            write("WARN", message);
        }

        public void warn(String message, Object... args) {
            write("WARN", message, args);
        }

        public void error(String message) {
            write("ERROR", message);
        }

        public void error(String message, Throwable t) {
            write("ERROR", message, t);
        }

        public void error(Throwable t) {
            write("ERROR", String.valueOf(t), t);
        }

        public void error(String message, Object... args) {
            write("ERROR", message, args);
        }

        public boolean isDebugEnabled() {
            // Fixed at false in this stub, unlike the platform logger, where it follows the
            // logging configuration; debug calls still print here, since write does not check it.
            return false;
        }
    }
}
