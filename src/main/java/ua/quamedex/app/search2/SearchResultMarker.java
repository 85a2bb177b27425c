package ua.quamedex.app.search2;

/**
 * Marker interface with no members.
 */
public interface SearchResultMarker {
}
