// Stand-in of the Kingdee Cosmic platform: the platform's logger.
package kd.bos.logging;

public interface Log {

    void info(String message);

    void info(String message, Throwable t);

    void warn(String message);

    void warn(String message, Throwable t);

    void error(String message);

    void error(String message, Throwable t);

    void error(Throwable t);

    void debug(String message);
}
