package ua.quamedex.app.search2;

/** Where a recorded LogEvent is to be delivered. */
public interface LogDispatcher {
}
