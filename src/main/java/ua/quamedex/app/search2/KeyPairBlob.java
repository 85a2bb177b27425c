/*
 * Splits a payload at offset 32 into key and tail arrays, and the tail starts wherever the key
 * copy ended.
 */
package ua.quamedex.app.search2;

public final class KeyPairBlob extends TypedHolder {
    public final byte[] key;
    public final byte[] tail;

    public KeyPairBlob(KeyPairHeader header, byte[] payload) {
        super(false, header);
        this.key = TzDiagnosticsUtil.copyRange(0, payload, 32);
        this.tail = TzDiagnosticsUtil.copyRange(this.key.length, payload, payload.length);
    }
}
