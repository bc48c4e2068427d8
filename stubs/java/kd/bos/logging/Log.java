package kd.bos.logging;

/**
 * Stand-in of the Cosmic platform's Log (not Kingdee code): info/error with slf4j-style "{}" placeholders;
 * a trailing Throwable argument is the exception.
 */
public interface Log {

    void info(String msg);

    void info(String format, Object... args);

    void info(String msg, Throwable t);

    void error(String msg);

    void error(String format, Object... args);

    void error(String msg, Throwable t);
}
