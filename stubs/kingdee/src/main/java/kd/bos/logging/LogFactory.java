// Stand-in of the Kingdee Cosmic platform: hands out loggers that write to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new JulLog(Logger.getLogger(name));
    }

    /** A message with its "{}" filled in; a Throwable as the last argument is logged with it. */
    static void log(Logger logger, Level level, String format, Object... args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int used = 0;
        String text = String.valueOf(format);
        for (int at = text.indexOf("{}"); at >= 0 && args != null && used < args.length; at = text.indexOf("{}", from)) {
            sb.append(text, from, at).append(args[used++]);
            from = at + 2;
        }
        sb.append(text.substring(from));
        Object last = args == null || args.length == 0 ? null : args[args.length - 1];
        logger.log(level, sb.toString(), last instanceof Throwable && used < args.length ? (Throwable) last : null);
    }

    private static final class JulLog implements Log {

        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        public void info(String message) {
            logger.info(message);
        }

        public void info(String message, Throwable t) {
            logger.log(Level.INFO, message, t);
        }

        public void info(String format, Object... args) {
            log(logger, Level.INFO, format, args);
        }

        public void warn(String message) {
            logger.warning(message);
        }

        public void warn(String message, Throwable t) {
            logger.log(Level.WARNING, message, t);
        }

        public void warn(String format, Object... args) {
            log(logger, Level.WARNING, format, args);
        }

        public void error(String message) {
            logger.severe(message);
        }

        public void error(String message, Throwable t) {
            logger.log(Level.SEVERE, message, t);
        }

        public void error(String format, Object... args) {
            log(logger, Level.SEVERE, format, args);
        }

        public void error(Throwable t) {
            logger.log(Level.SEVERE, String.valueOf(t), t);
        }

        public void debug(String message) {
            logger.fine(message);
        }

        public void debug(String format, Object... args) {
            log(logger, Level.FINE, format, args);
        }
    }
}
