package ua.quamedex.app.search2;

/** A media-library file linked to a title (NetworkTask 8; J15, issue 10). */
public final class LocalMediaItem {
}
