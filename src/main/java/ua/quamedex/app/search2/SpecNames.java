package ua.quamedex.app.search2;

/**
 * Holds no state. Loading the class runs the entry constructors.
 */
public final class SpecNames {
    // The entries are created for their construction only; no reference is kept.
    static {
        new ConfigEntry("threadLocalEcImplicitlyCa");
        new ConfigEntry("ecImplicitlyCa");
        new ConfigEntry("threadLocalDhDefaultParams");
        new ConfigEntry("DhDefaultParams");
        new ConfigEntry("acceptableEcCurves");
        new ConfigEntry("additionalEcParameters");
    }
}
