/*
 * Enumerates four source kinds: WATCH_LATER, SAMBA, DLNA and STORAGE.
 */
package ua.quamedex.app.search2;

public enum SourceType {
    WATCH_LATER,
    SAMBA,
    DLNA,
    STORAGE
}
