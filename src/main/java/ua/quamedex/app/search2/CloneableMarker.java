/*
 * Marker type that only extends Cloneable, adding no members.
 */
package ua.quamedex.app.search2;

public interface CloneableMarker extends Cloneable {}
