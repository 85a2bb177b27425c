package ua.quamedex.app.search2;

/** The view an AI search's merged results go to (J6, issue 6). */
public final class SearchTarget {
}
