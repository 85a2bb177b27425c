package ua.quamedex.app.search2;

/** A marker a Logger records with an event. */
public interface LogMarker {
}
