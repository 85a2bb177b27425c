/*
 * Lists three packet outcomes: accepted, stale or duplicate.
 */
package ua.quamedex.app.search2;

public enum PacketStatus {
	ACCEPTED,
	STALE,
	DUPLICATE,
}
