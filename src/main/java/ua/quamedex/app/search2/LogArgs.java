package ua.quamedex.app.search2;

/** Arguments a Logger records with a warning. */
public interface LogArgs {
}
