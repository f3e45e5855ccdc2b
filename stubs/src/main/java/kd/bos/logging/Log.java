package kd.bos.logging;

/** Stand-in for the platform's log. */
public interface Log {
    void info(String message);

    void warn(String message);

    void error(String message);

    void error(Throwable e);

    void error(String message, Throwable e);
}
