/*
 * Holds five byte arrays (seed, prf, public seed, root and opt) with the parameters passed to
 * TypedHolder under a true flag. Each array goes through cloneBytes when stored and again when
 * returned by its getter, so callers get the results of those calls rather than the fields
 * themselves.
 */
package ua.quamedex.app.search2;

public final class SeededKeyParams extends TypedHolder {
    public final byte[] seed;
    public final byte[] prf;
    public final byte[] opt;
    public final byte[] pubSeed;
    public final byte[] root;

    /**
     * The constructor takes opt last, although the field is declared third.
     */
    public SeededKeyParams(StateFlag parameters, byte[] seed, byte[] prf, byte[] pubSeed, byte[] root, byte[] opt) {
        super(true, parameters);
        this.seed = TzDiagnosticsUtil.cloneBytes(seed);
        this.prf = TzDiagnosticsUtil.cloneBytes(prf);
        this.pubSeed = TzDiagnosticsUtil.cloneBytes(pubSeed);
        this.root = TzDiagnosticsUtil.cloneBytes(root);
        this.opt = TzDiagnosticsUtil.cloneBytes(opt);
    }

    public final byte[] getSeed() {
        return TzDiagnosticsUtil.cloneBytes(this.seed);
    }

    public final byte[] getPrf() {
        return TzDiagnosticsUtil.cloneBytes(this.prf);
    }

    public final byte[] getOpt() {
        return TzDiagnosticsUtil.cloneBytes(this.opt);
    }

    public final byte[] getPubSeed() {
        return TzDiagnosticsUtil.cloneBytes(this.pubSeed);
    }

    public final byte[] getRoot() {
        return TzDiagnosticsUtil.cloneBytes(this.root);
    }
}
