/*
 * Checked protocol exception with a message and an optional cause, thrown for example on a
 * malformed SMB header.
 */
package ua.quamedex.app.search2;

public final class NodeException extends ProtocolException implements ProtocolMarker, java.io.Serializable {
    public NodeException(String message) {
        super(message);
    }

    public NodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
