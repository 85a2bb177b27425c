/*
 * Holds a named, flagged entry plus a mutable limit, offset and owner reference.
 */
package ua.quamedex.app.search2;

public final class ConfigEntry extends NamedFlaggedBase {
    public int limit;
    public OwnerInfo owner;
    public int offset;

    public ConfigEntry(String name, boolean alwaysInclude) {
        super(name, alwaysInclude);
    }
}
