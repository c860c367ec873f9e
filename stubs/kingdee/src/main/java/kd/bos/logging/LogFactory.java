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
        Logger logger = Logger.getLogger(name);
        return new Log() {
            public void info(String message) {
                logger.info(message);
            }

            public void info(String message, Throwable t) {
                logger.log(Level.INFO, message, t);
            }

            public void warn(String message) {
                logger.warning(message);
            }

            public void warn(String message, Throwable t) {
                logger.log(Level.WARNING, message, t);
            }

            public void error(String message) {
                logger.severe(message);
            }

            public void error(String message, Throwable t) {
                logger.log(Level.SEVERE, message, t);
            }

            public void error(Throwable t) {
                logger.log(Level.SEVERE, String.valueOf(t), t);
            }

            public void debug(String message) {
                logger.fine(message);
            }
        };
    }
}
