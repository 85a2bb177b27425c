package ua.quamedex.app.search2;

/**
 * Holds a copy of a byte array.
 * 
 */
public final class OctetStringValue2 extends NamedFlaggedBase
{
    /** The copied byte array */
    public final byte[] octets;

    /**
     * Constructs a new instance holding a copy of the given byte array.
     * 
     * @param octets
     *            The byte array to copy.
     * @param flavor
     *            Flavor text description.
     */
    public OctetStringValue2(final byte[] octets, final String flavor)
    {
        super(flavor, false);
        // The field is final, but the array's elements can still be written through octets.
        this.octets = TzDiagnosticsUtil.cloneBytes(octets);
    }
}
