/* Stand-in for the host platform (kd.bos): a logger; "{}" in a message takes the next argument, a last Throwable is the cause. */
package kd.bos.logging;

public interface Log {

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void debug(String message, Object... args);

    void error(String message, Object... args);
}
