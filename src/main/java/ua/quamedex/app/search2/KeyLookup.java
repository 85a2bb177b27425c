package ua.quamedex.app.search2;

/** Hands out the Logger for a category. */
public interface KeyLookup {
    Logger lookup(String category);
}
