package ua.quamedex.app.search2;

import java.io.IOException;
import java.io.Serializable;

/**
 * A logger that does nothing; every level check reports disabled.
 */
public final class NopLogger implements Logger, Serializable {
    /**
     * Shared instance; the class holds no state, so one is enough.
     */
    public final static NopLogger INSTANCE = new NopLogger();

    @Override public void log(final Object... ignored) { }

    @Override public void logMarker(final LogMarker marker) { }

    @Override public void logInfo(final String ignored) { }

    @Override public void logPair(final String ignored, final String ignored2) { }

    @Override public void logWarn(final String ignored, final LogArgs ignored2) { }

    @Override public void logDebug(final String ignored) { }

    @Override public void logTrace(final String ignored) { }

    @Override public void logFail(final String ignored) { }

    @Override public void logError(final Exception ignored, final String ignored2) { }

    @Override public void logIo(final String ignored, final IOException ignored2) { }

    /**
     * All level checks report disabled, so callers that test first skip building messages.
     */
    @Override public boolean isEnabled() { return false; }

    @Override public boolean isTraceEnabled() { return false; }

    @Override public boolean isDebugEnabled() { return false; }

    @Override public void logNotice(final String ignored) { }

    @Override public void logException(final Exception ignored, final String ignored2) { }

    @Override public void logWarnException(final Exception ignored, final String ignored2) { }

    @Override public void logFatalException(final Exception ignored, final String ignored2) { }

    @Override public String getName() { return "NOP"; }

    @Override
    public String toString() { return getClass().getName() + "(" + getName() + ")"; } }
