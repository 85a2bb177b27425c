/*
 * Provides a shared logger that discards everything: all its log methods have empty bodies, and
 * getName returns the fixed name NOP. It can stand in wherever a Logger is required without
 * producing any output.
 */
package ua.quamedex.app.search2;

import java.io.IOException;
import java.io.Serializable;

/**
 * A logger that does nothing; every level check reports disabled.
 */
public final class NopLogger implements Logger, Serializable {
    /**
     * The class has no state, so this one instance can serve every caller.
     */
    public final static NopLogger INSTANCE = new NopLogger();

    @Override public void log(final Object... parts) { }

    @Override public void logMarker(final LogMarker marker) { }

    @Override public void logInfo(final String message) { }

    @Override public void logPair(final String key, final String value) { }

    @Override public void logWarn(final String message, final LogArgs args) { }

    @Override public void logDebug(final String message) { }

    @Override public void logTrace(final String message) { }

    @Override public void logFail(final String message) { }

    @Override public void logError(final Exception error, final String message) { }

    @Override public void logIo(final String message, final IOException error) { }

    @Override public boolean isEnabled() { return false; }

    @Override public boolean isTraceEnabled() { return false; }

    @Override public boolean isDebugEnabled() { return false; }

    @Override public void logNotice(final String message) { }

    @Override public void logException(final Exception error, final String message) { }

    @Override public void logWarnException(final Exception error, final String message) { }

    @Override public void logFatalException(final Exception error, final String message) { }

    @Override public String getName() { return "NOP"; }

    /**
     * Prints the class name followed by the fixed name, for example a string ending in
     * NopLogger(NOP).
     */
    @Override
    public String toString() { return getClass().getName() + "(" + getName() + ")"; } }
