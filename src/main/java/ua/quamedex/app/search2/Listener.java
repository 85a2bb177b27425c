package ua.quamedex.app.search2;

/**
 * Decodes a structure from buffer at offset, at most length bytes, and returns the bytes consumed.
 */
public interface Listener {
    int parse(int offset, byte[] buffer, int length) throws ProtocolException;
}
