/*
 * Holds a Container with a key byte array passed through cloneBytes at construction.
 */
package ua.quamedex.app.search2;

public final class PublicKeyBlob extends TypedHolder {
    public final byte[] data;

    public PublicKeyBlob(Container container, byte[] encyptedKey) {
        super(false, container);
        this.data = TzDiagnosticsUtil.cloneBytes(encyptedKey);
    }
}
