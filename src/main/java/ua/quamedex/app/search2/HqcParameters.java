/*
 * Provides three shared parameter instances; each keeps only its algorithm name.
 */
package ua.quamedex.app.search2;

/** HQC key parameters. */
public final class HqcParameters {
    public static final HqcParameters HQC_128 = new HqcParameters(384, "hqc-128");
    public static final HqcParameters HQC_192 = new HqcParameters(640, "hqc-192");
    public static final HqcParameters HQC_256 = new HqcParameters(640, "hqc-256");

    public final String algorithmName;

    public HqcParameters(int i, String name) {
        algorithmName = name;
    }
}
