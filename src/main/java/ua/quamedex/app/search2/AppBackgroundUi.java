package ua.quamedex.app.search2;

/** A media-source dialog step handed to MainActivity (NetworkTask 3/4; J12, issue 10). */
public final class AppBackgroundUi {
}
