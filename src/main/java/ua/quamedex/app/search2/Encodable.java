/*
 * Reports its encoded size and writes itself into a byte buffer at an offset.
 */
package ua.quamedex.app.search2;

public interface Encodable {
    int size();

    int writeTo(byte[] buf, int offset);
}
