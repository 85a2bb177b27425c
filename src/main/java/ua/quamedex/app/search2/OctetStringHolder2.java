/*
 * Holds a data byte array next to the flag and seed passed to TypedHolder.
 */
package ua.quamedex.app.search2;

public final class OctetStringHolder2 extends TypedHolder {
    public byte[] data;

    public OctetStringHolder2(boolean isPrivateSeedPresent, Object seed) {
        super(isPrivateSeedPresent, seed);
    }
}
