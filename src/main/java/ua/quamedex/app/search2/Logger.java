package ua.quamedex.app.search2;

import java.io.IOException;

/**
 * A named logger with level checks and one method per level; NopLogger drops everything,
 * AuthKeyManager's logger role queues LogEvents.
 */
public interface Logger {
    String getName();
    boolean isEnabled();
    boolean isTraceEnabled();
    boolean isDebugEnabled();
    void log(Object... parts);
    void logMarker(LogMarker marker);
    void logPair(String key, String value);
    void logWarn(String message, LogArgs args);
    void logInfo(String message);
    void logTrace(String message);
    void logDebug(String message);
    void logFail(String message);
    void logNotice(String message);
    void logException(Exception error, String message);
    void logIo(String message, IOException error);
    void logWarnException(Exception error, String message);
    void logError(Exception error, String message);
    void logFatalException(Exception error, String message);
}
