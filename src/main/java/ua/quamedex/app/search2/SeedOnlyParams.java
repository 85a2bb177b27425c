/*
 * Holds a seed byte array, stored via cloneBytes, with the parameters passed to TypedHolder under
 * a false flag.
 */
package ua.quamedex.app.search2;

public final class SeedOnlyParams extends TypedHolder {
    public final byte[] seed;

    public SeedOnlyParams(StateFlag parameters, byte[] seed) {
        super(false, parameters);
        this.seed = TzDiagnosticsUtil.cloneBytes(seed);
    }
}
