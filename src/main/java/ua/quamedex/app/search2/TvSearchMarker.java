/*
 * Marker interface that adds nothing to TvSearchBase.
 */
package ua.quamedex.app.search2;

public interface TvSearchMarker extends TvSearchBase {
}
