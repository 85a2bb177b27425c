package ua.quamedex.app.search2;

/** One recorded log call: its dispatcher and arguments (AuthKeyManager's logger role). */
public final class LogEvent {
    public LogDispatcher dispatcher;
    public Object[] args;
}
