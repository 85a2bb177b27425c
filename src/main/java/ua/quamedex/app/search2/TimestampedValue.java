/*
 * Mutable pair of a NodeEntry and a long timestamp.
 */
package ua.quamedex.app.search2;

public final class TimestampedValue {
    public NodeEntry value;
    public long timestamp;

    public TimestampedValue(NodeEntry value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }
}
