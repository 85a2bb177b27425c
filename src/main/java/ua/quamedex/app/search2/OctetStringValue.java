/*
 * Holds a data byte array next to the flag and seed passed to TypedHolder.
 */
package ua.quamedex.app.search2;

public final class OctetStringValue extends TypedHolder {
    public byte[] data;

    public OctetStringValue(boolean isPrivateSeedPresent, Object seed) {
        super(isPrivateSeedPresent, seed);
    }
}
